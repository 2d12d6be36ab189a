/*
 * Removes nulls from an ArrayList in place, keeping the order of the rest, and reports whether
 * anything was removed.
 */
package de.elbelio.tourenplaner.common.util;

import java.util.ArrayList;

public class ArrayLists {

	/**
	 * Static methods for (in-place)-modifying ArrayLists...
	 */

	
	public static <X> boolean removeNulls(ArrayList<X> list) {
		int before = list.size();
		int w = 0;
		for(int r=0;r<before;r++) {
			X p = list.get(r);
			if(p!=null) list.set(w++,p);
		}
		while(list.size()>w) list.remove(list.size()-1);
		return list.size()<before;
	}

}
