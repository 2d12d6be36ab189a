package de.elbelio.tourenplaner.common.util;

import com.google.common.base.Strings;

public class Debug {

	
	/**
	 * toString an object - use the last 'len' characters only. prefix with dots if shorter than 'len'. 'len' minus signs if null
	 */
	public static String tailString(Object o,int len) {
		if(o==null) return Strings.repeat("-", len);
		String in=o.toString();
		int length=in.length();
		if(length>len) return in.substring(length-len);
		else if(length==len) return in;
		return Strings.repeat(".", len-length)+in;
	}
	
	/**
	 * Mirror of tailString: keeps the first len characters and pads with dots on the right.
	 */
	public static String headString(Object o,int len) {
		if(o==null) return Strings.repeat("-", len);
		String in=o.toString();
		int length=in.length();
		if(length>len) return in.substring(0, len);
		else if(length==len) return in;
		return in+Strings.repeat(".", len-length);
	}
	
	public static String oid(Object o,int n) {		
		// Last n digits of the identity hash, dot-padded. Hash 12345 with n 3 gives "@345".
		return "@"+tailString(o==null?null:""+System.identityHashCode(o),n);
	}
}
