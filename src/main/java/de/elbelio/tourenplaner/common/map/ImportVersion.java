/*
 * Serializable record of an import version's id, date string and author, with a helper that
 * reformats the stored date for display.
 */
package de.elbelio.tourenplaner.common.map;

import java.io.Serializable;

public class ImportVersion implements Serializable {

	public int versionID = -1;
	public String datum = null;
	public String author = null;
	
	public static final long serialVersionUID = 1;
	
	public ImportVersion() {
	}
	
	public void setDatum(String sDate) {
		datum = sDate;
	}
	
	/**
	 * Rearranges fixed character positions of datum: 6–7, 4–5 and 0–3 joined by dots, then 9–10
	 * and 11–12 joined by a colon. A null datum, or one shorter than 13 characters, throws.
	 */
	public String getFormattedDate() {
		StringBuffer rc = new StringBuffer();
		rc.append(datum.substring(6, 8));
		rc.append(".");
		rc.append(datum.substring(4, 6));
		rc.append(".");
		rc.append(datum.substring(0, 4));
		rc.append(" ");
		rc.append(datum.substring(9, 11));
		rc.append(":");
		rc.append(datum.substring(11, 13));
		return (rc.toString());
	}
	
	public int getVersionID() {
		return (versionID);
	}
	
	public void setVersionID(int versionID) {
		this.versionID = versionID;
	}

}
