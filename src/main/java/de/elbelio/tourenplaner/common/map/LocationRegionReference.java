/*
 * Serializable link from an elbelio id to a string qdtp id; LocationReferenceList stores it only
 * when the id is positive and the qdtp id is non-null.
 */
package de.elbelio.tourenplaner.common.map;

import java.io.Serializable;

public class LocationRegionReference implements Serializable {

	private static final long serialVersionUID = 6684147330820609076L;

	private long elbelioID = 0;
	private String qdtpID = null;

	public long getElbelioID() {
		return elbelioID;
	}
	public void setElbelioID(long elbelioID) {
		this.elbelioID = elbelioID;
	}
	
	public String getQdtpID() {
		return qdtpID;
	}
	public void setQdtpID(String qdtpID) {
		this.qdtpID = qdtpID;
	}
	

}
