/*
 * Extracts element contents from XML or HTML text by plain string search for start, self-closing
 * and end tags, without a parser. getElementsAsHashmap finds each tag name in turn with
 * getFirstTag and then locates it the same way getElementsAsList does. getInhalt instead reads
 * text from an already parsed JDOM element. Problems are printed to standard output or as stack
 * traces, never thrown.
 */
package de.elbelio.tourenplaner.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom2.Content;
import org.jdom2.Element;
import org.jdom2.Text;

public class XMLUtils {

	/* Liefert eine Hashmap, die qas XML (bzw. HTML) in einem String verarbeitet */
	public static Map<String,String> getElementsAsHashmap (String XMLString) {
		/* Gibt eine Map mit allen Elementen zurueck */
		Map<String,String> hsResult = new HashMap<>();

		// Search offset; each pass moves it past the element just read. For example,
		// "<a>1</a><b/>" yields {a=1, b=} with offsets 0, 8 and 12, and then getFirstTag finds no
		// further '<'.
		int idxcurrent = 0;
		try {
			do {
				/* Tag ermitteln */
				String nextTag = getFirstTag(XMLString, idxcurrent);
				if (nextTag == null || nextTag.length() <= 0) {
					// The loop ends when no further tag is found, including the case where
					// getFirstTag reports a missing end tag.
					break;
				}

				String starttag = "<" + nextTag + ">";
				String starttag2 = "<" + nextTag + "/>";  /* Tag ohne Wert */
				String endtag = "</" + nextTag + ">";
				String content;

				int idxstart = XMLString.indexOf (starttag, idxcurrent);
				int idxstart2 = XMLString.indexOf (starttag2, idxcurrent);
				int idxend;
				int idxStartEndtag;
				if (idxstart == -1) {
					idxstart = idxstart2;
					if (idxstart == -1) {
						content = "";
					}
				} else {
					// A self-closing form that appears before the first full start tag takes
					// precedence.
					if (idxstart2 != -1 && idxstart2 < idxstart) {
						content = "";
					}
				}

				if (idxstart2 != -1) {
					idxstart = Math.min (idxstart, idxstart2);
				}

				idxend = XMLString.indexOf (">", idxstart);

				idxStartEndtag = XMLString.indexOf (endtag, idxend);
				// The self-closing form comes first, so the element is empty and the search
				// resumes just past its '>'.
				if (idxstart == idxstart2) {
					content = "";
					idxcurrent = idxend + 1;
				} else if (idxStartEndtag == -1) {
					System.out.println ("Missing Endtag " + endtag + " in " + XMLString);
					content = "";
					idxcurrent = XMLString.length();
				} else {
					idxcurrent = idxStartEndtag + endtag.length();
					content = XMLString.substring (idxend + 1, idxStartEndtag);
				}

				// Keys are lower-cased, and for a repeated tag only the first content is kept.
				nextTag = nextTag.toLowerCase();
				if (hsResult.get(nextTag) != null) {
					System.out.println ("Tag " + nextTag + " mehrfach in XMLString vorhanden!");
				} else {
					hsResult.put (nextTag, content);
				}
			} while (true);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return hsResult;
	}

	/* Liefert eine Liste, falls das xml-Tag (bzw. HTML-Tag) mehr als einmal vorhanden ist */
	public static List<String> getElementsAsList (String XMLString, String tagname) {
		List<String> listResult = new ArrayList<>();
		// Null or empty input gives an empty list.
		if (XMLString == null || XMLString.length() == 0) return listResult;

		int idxcurrent = 0;
		boolean bFound;
		String starttag = "<" + tagname + ">";
		String starttag2 = "<" + tagname + "/>";  /* Tag ohne Wert */
		String endtag = "</" + tagname + ">";
		String content;

		int idxstart;
		int idxstart2;
		int idxend;
		int idxStartEndtag;
		try {
			// Collects every occurrence in document order. For example, with tagname p,
			// "<p>x</p><p/>" gives [x, ""]. The loop stops when neither form of the tag occurs
			// after idxcurrent.
			do {
				idxstart = XMLString.indexOf (starttag, idxcurrent);
				idxstart2 = XMLString.indexOf (starttag2, idxcurrent);
				if (idxstart == -1) {
					idxstart = idxstart2;
					if (idxstart == -1) {
						content = "";
					}
				} else {
					if (idxstart2 != -1 && idxstart2 < idxstart) {
						content = "";
					}
				}
				if (idxstart2 != -1) {
					idxstart = Math.min (idxstart, idxstart2);
				}
				if (idxstart != -1) {
					idxend = XMLString.indexOf (">", idxstart);

					idxStartEndtag = XMLString.indexOf (endtag, idxend);
					if (idxstart == idxstart2) {
						content = "";
						idxcurrent = idxend + 1;
					} else if (idxStartEndtag == -1) {
						System.out.println ("Missing Endtag " + endtag + " in " + XMLString);
						content = "";
						// A missing end tag pushes the offset to the end of the string, so the
						// next pass finds nothing and the loop ends.
						idxcurrent = XMLString.length();
					} else {
						idxcurrent = idxStartEndtag + endtag.length();
						content = XMLString.substring (idxend + 1, idxStartEndtag);
					}

					listResult.add(content);
					bFound = true;
				} else {
					bFound = false;
				}

			} while (bFound);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return listResult;
	}

	/* Liefert das erste xml-Tag (bzw. HTML-Tag) ab dem beginindex */
	public static String getFirstTag (String XMLString, int beginindex) {
		/* Erster Char muss '<' sein, danach bis zum naechsten '>' lesen */
		int idxstart;
		// The name is all the text between '<' and '>', so a tag that has attributes keeps them in
		// the returned name.
		String rc;
		idxstart = XMLString.indexOf ('<', beginindex);
		if (idxstart == -1) {
			return null;
		}
		// Skips a leading "<?...?>" declaration by moving on to the next '<'.
		if (XMLString.charAt(idxstart + 1) == '?') {  /* XML-Beginn */
			idxstart = XMLString.indexOf ('<', idxstart + 1);
		}
		int idxend = XMLString.indexOf ('>', idxstart);
		rc = XMLString.substring (idxstart + 1, idxend);
		if (rc.endsWith ("/")) {
			// A self-closing tag "<x/>" returns "x" without checking for an end tag.
			return rc.substring(0,rc.length() - 1);
		}
		String endTag = "</" + rc + ">";
		// The end tag is searched anywhere in the string, not only after the start tag.
		if (XMLString.indexOf(endTag) == -1) {
			System.out.println ("Missing Endtag " + endTag + " in " + XMLString);
			rc = null;		
		}
		return rc;
	}
	
	/**
	 * Reads only the first occurrence of the tag, searching from the start of the string. It
	 * returns "" when the tag is absent or when its self-closing form comes first.
	 */
	public static String getContent (String XMLString, String tag) {
		String content;
		String starttag = "<" + tag + ">";
		String starttag2 = "<" + tag + "/>";  /* Tag ohne Wert */
        String endtag = "</" + tag + ">";
        
        int idxstart = XMLString.indexOf (starttag);
        int idxstart2 = XMLString.indexOf (starttag2);
        if (idxstart == -1) {
        	idxstart = idxstart2;
        	if (idxstart == -1) {
        		return "";
        	}
        } else {
        	if (idxstart2 != -1 && idxstart2 < idxstart) {
        		return "";
        	}
        }
        
        if (idxstart2 != -1) {
        	idxstart = Math.min (idxstart, idxstart2);
        }

        int idxend = XMLString.indexOf (">", idxstart);
        
        // Unlike getElementsAsList, the end tag is searched from the start of the string rather
        // than after the start tag.
        int idxStartEndtag = XMLString.indexOf(endtag);
        if (idxStartEndtag == -1) {
            System.out.println ("Missing Endtag " + endtag + " in " + XMLString);
            content = "";
        } else {
            content = XMLString.substring (idxend + 1, idxStartEndtag);
        }

		return content;       
	}
	
    /**
     * Returns the text of the last Text child of the element, or null if it has no direct text
     * content.
     */
    public static String getInhalt (Element element) {
        String rc = null;
		List<Content> list = element.getContent();
		Iterator<Content> listiterator = list.iterator();
		Object obj;
		while(listiterator.hasNext()) {
		    obj= listiterator.next();
		    if(obj instanceof Text) {
		    	rc = ((Text)obj).getText();
		    }
		}
		return rc;
    }

}
