/*
 * A serializable list of LocationReference and LocationRegionReference entries that also keeps
 * transient hash indexes for looking up a location id by qdtp id. add filters out invalid entries
 * and fills the indexes. readResolve rebuilds those indexes after deserialization.
 */
package de.elbelio.tourenplaner.common.map;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class LocationReferenceList extends ArrayList<Serializable> implements Serializable {

	public static final long serialVersionUID = -5212757548810196413L;
	
	/**
	 * hsQDTPIDs is keyed by location id and hsLocationIDs by qdtp id; the getters read only the
	 * qdtp-keyed maps. A repeated key keeps the latest entry.
	 */
	private final transient HashMap<Long, Long> hsLocationIDs = new HashMap<>(); 
	private final transient HashMap<Long, Long> hsQDTPIDs = new HashMap<>();
	
	private final transient HashMap<String, Long> hsLocationRegionIDs = new HashMap<>();
	private final transient HashMap<Long, String> hsQDTPRegionIDs = new HashMap<>();

	/**
	 * Other types, non-positive ids and a null region qdtp id are not stored, and add returns
	 * false for them.
	 */
	@Override
	public boolean add(Serializable o) {
		boolean rc = false;
		if (o instanceof LocationReference) {
			LocationReference ref = ((LocationReference)o);
			if(ref.getElbelioID() > 0 && ref.getQdtpID() > 0) { 
				Long locationID = ref.getElbelioID();
				Long qdtpID = ref.getQdtpID();
				hsQDTPIDs.put(locationID, qdtpID);
				hsLocationIDs.put(qdtpID, locationID);
				rc = super.add(ref);
			}
		}

		else if ( o instanceof LocationRegionReference) {
			LocationRegionReference ref = ((LocationRegionReference)o);
			if(ref.getElbelioID() > 0 && ref.getQdtpID() != null) { 
				Long locationID = ref.getElbelioID();
				String qdtpID = ref.getQdtpID();
				hsQDTPRegionIDs.put(locationID, qdtpID);
				hsLocationRegionIDs.put(qdtpID, locationID);
				rc = super.add(ref);
			}
		}

		return rc;
	}
	
	/**
	 * Returns null for an unknown qdtp id.
	 */
	public Long getLocationID(long QdtpID) {
			return hsLocationIDs.get(QdtpID);
	}
	
	public Long getLocationRegionID(String QdtpID) {
			return hsLocationRegionIDs.get(QdtpID);
	}

	/**
	 * Field initializers do not run for a deserialized ArrayList subclass, so the index maps would
	 * be null. Re-adding every element into a new list fills them again.
	 */
	private Object readResolve() {
		LocationReferenceList list = new LocationReferenceList();
		for (Serializable o : this) {
			list.add(o);
		}
		return list;
	}

}
