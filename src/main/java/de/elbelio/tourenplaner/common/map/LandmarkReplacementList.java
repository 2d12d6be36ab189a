/*
 * Maps old landmark ids to replacement ids; getReplacement returns the mapped id, or the given id
 * unchanged when none is stored.
 */
package de.elbelio.tourenplaner.common.map;

import java.util.HashMap;

public class LandmarkReplacementList extends HashMap<Long,Long> {
	
	public long getReplacement(long oldid) {
		Long replace = get(oldid);
		if (replace != null) {
			return ((long) replace.longValue());
		}
		return (oldid);
	}

	public static final long serialVersionUID = 1;
}
