/*
 * Holds a name, an id, a region id and alternative names. The no-argument constructor sets
 * nothing, so the name and the name list stay null and both ids stay zero.
 */
package de.elbelio.tourenplaner.common.map;

import java.util.List;

public class PassInfo {

	private String name;
	private long id;
	private long regionId;

	private List<String> alternativeNames;

	public String getName() {
		return name;
	}

	public long getId() {
		return id;
	}

	public long getRegionId() {
		return regionId;
	}

	public List<String> getAlternativeNames() {
		return alternativeNames;
	}


	// do not call
	public PassInfo() {
	}

	public PassInfo(String name, long id, long regionId, List<String> alternativeNames) {
		this.name = name;
		this.id = id;
		this.regionId = regionId;
		this.alternativeNames = alternativeNames;
	}
}
