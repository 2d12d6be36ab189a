/*
 * Loads a TrueType font from the classpath root once, when the class initializes, and hands out
 * derived plain fonts, caching one per point size.
 */
package de.elbelio.tourenplaner.common.util;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class FontAwesome {
	
private static Font font=null;
static  {
	InputStream is=FontAwesome.class.getResourceAsStream("/fontawesome-webfont.ttf");
	try {
		font=Font.createFont(Font.TRUETYPE_FONT,is);
	} catch(FontFormatException | IOException e) {
		// Turning the failure into a RuntimeException makes class initialization fail, so any
		// later use of the class throws.
		throw new RuntimeException(e);
	} finally {
		try {
			is.close();
		} catch(IOException e) { e.printStackTrace(); }
	}
}

private static HashMap<Integer,Font> sizes=new HashMap<>();

/**
 * The first request for a size derives and stores the font; later requests return the same
 * instance.
 */
public static Font regular(int pt) {
	Font derived=sizes.get(pt);
	if(derived!=null) return derived;
	derived=font.deriveFont(Font.PLAIN,pt);
	sizes.put(pt,derived);
	return derived;
}

}
