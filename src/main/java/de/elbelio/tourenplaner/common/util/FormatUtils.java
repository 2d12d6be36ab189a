package de.elbelio.tourenplaner.common.util;

import java.text.DecimalFormat;

public class FormatUtils {

	/**
	 * At least two digits, with grouping: 5 gives "05" and 1234 gives "1,234", using the locale's
	 * separator.
	 */
	private static final DecimalFormat fmtTime=new DecimalFormat("#,#00");	
	
	
/**
 * decode the &apos; HTML code within an input string and return a string with all of them substituted
 */
	
public static String decodeHTMLCodes(String in) {
	if(in==null) return null;
	String rc=in;
	/* &apos; */
	if(rc.indexOf("&apos;")>=0) {
		// replaceAll takes a regex. This pattern has no special characters.
		rc=rc.replaceAll("&apos;","'");
	}
return rc;
}

	/**
	 * Make a string "my-funny name?" into "my funny name" -- trimmed, lower case,
	 * umlauts and accented letters transliterated, minus replaced by a blank,
	 * other punctuation except apostrophes and dots removed.
	 */

public static String normalizeName(String in) {
	// in must not be null, because trim runs before decodeHTMLCodes checks for null.
	in=decodeHTMLCodes(in.trim());
	// Lower-casing first means only the lower-case forms need cases below.
	in=in.toLowerCase();
	StringBuilder sb=new StringBuilder();
	for(int i=0;i<in.length();i++) {
		char ch=in.charAt(i);
		switch(ch) {
			case '(':
			case ')':
			case '\u00B4': break; //drop parentheses and acute accents
			case '\u00DF': sb.append("ss"); break;
			case '-': {sb.append(' ');break;} //normalize 
			case '\'': {sb.append(ch);break;} //keep apostrophes
			case '.': {sb.append(ch);break;} //keep: N.Y.C.
			case '\u00E0':
			case '\u00E1':
			case '\u00E2':
			case '\u00E3':
			case '\u00E5': sb.append('a');break;
			case '\u00E4':
			case '\u00E6': sb.append("ae");break;
			case '\u00E7': sb.append('c');break; //Cedilla
			case '\u00E8':
			case '\u00E9':
			case '\u00EA':
			case '\u00EB': sb.append('e');break;
			case '\u00EC':
			case '\u00ED':
			case '\u00EE':
			case '\u00EF': sb.append('i');break;
			case '\u00F1': sb.append('n');break; //ENYE
			case '\u00F2':
			case '\u00F3':
			case '\u00F4':
			case '\u00F5':
			case '\u00F8': sb.append('o');break;
			case '\u00F6': sb.append("oe");break;
			case '\u00F9':
			case '\u00FA':
			case '\u00FB': sb.append('u');break;
			case '\u00FC': sb.append("ue");break;
			case '\u00FD':
			case '\u00FF': sb.append('y');break;
			case '\u0160': //Caron
			case '\u0161': sb.append('s');break;
			case '\u0159': sb.append('r');break; //Caron
			// Letters and digits of any script are kept. Each whitespace character becomes one
			// blank, and all other characters are dropped.
			default: {
				if (Character.isLetterOrDigit(ch)) {
					sb.append(ch);
				} else if(Character.isWhitespace(ch)){
					sb.append(' ');            	
				}
			}
		}
	}        	
	return sb.toString();
}

	public static String formatTime(double seconds,boolean showSeconds) {
		StringBuffer sb=new StringBuffer();
		// 3725 seconds gives 1 hour, 2 minutes and 5 seconds, shown as "01:02:05".
		int hours=(int)(seconds/3600); seconds-=hours*3600.0;
		int minutes=(int)(seconds/60); seconds-=minutes*60.0;
		sb.append(fmtTime.format(hours)); sb.append(":");
		sb.append(fmtTime.format(minutes));
		if(showSeconds) { sb.append(":");sb.append(fmtTime.format((int)seconds)); }
		return sb.toString();
	}

	public static String toStringAsCDATA(String in) {
		// Wraps the text in CDATA unless it already contains a CDATA start. Null and empty input
		// both give "".
		StringBuffer sbRes=new StringBuffer();
		if(in==null) in="";
		if("".equals(in)) return in;
		int idx=in.indexOf("<![CDATA[");
		if(idx==-1) {
			sbRes.append("<![CDATA[");
			sbRes.append(in);
			sbRes.append("]]>");
			return sbRes.toString();
		}
		return in;
	}
	
	public static String toStringFromCDATA(String in) {
		if(in==null) return in;
		// Keeps only the text between the first CDATA start and the next "]]>". Without a closing
		// marker, everything after the start is kept.
		int idx=in.indexOf("<![CDATA[");
		if(idx!=-1) {
			in=in.substring(idx+"<![CDATA[".length());
			idx=in.indexOf("]]>");
			if(idx>=0) in=in.substring(0,idx);
		}
		return in;
	}


}
