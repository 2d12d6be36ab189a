/*
 * Serializable pair that links an elbelio id with a qdtp id, both 0 by default;
 * LocationReferenceList stores it only when both are positive.
 */
package de.elbelio.tourenplaner.common.map;

import java.io.Serializable;

public class LocationReference implements Serializable {
	private static final long serialVersionUID = 865005952771223344L;

	private long elbelioID = 0;
	private long qdtpID = 0;

	public long getElbelioID() {
		return elbelioID;
	}
	public void setElbelioID(long elbelioID) {
		this.elbelioID = elbelioID;
	}
	
	public long getQdtpID() {
		return qdtpID;
	}
	public void setQdtpID(long qdtpID) {
		this.qdtpID = qdtpID;
	}
	

	
}
