/*
 * Holds the colours, line widths, dash patterns and on/off flags for drawing country and region
 * borders, the road network, planned tour stages, loaded GPS tracks and pass names, and builds
 * Java2D strokes from them. Drawing code reads the public fields directly and asks getStroke for a
 * stroke by ID. Strokes are built lazily from the current width and dash fields and cached until
 * resetStrokes empties the cache. The static helpers turn strings into colours, floats, booleans
 * and dash arrays, falling back to a given default or to a solid line. dump writes the settings as
 * nested tags in formats those helpers read back, either in full or only where they differ from a
 * default instance.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TourenplanerApp;

import java.awt.BasicStroke;
import java.awt.Color;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Instances are mutable and not synchronised; each line style is kept as a colour, a width, a dash
 * array used for strokes, and a name written by dump.
 */
public class GMDrawSettings {
	/**
	 * Per-instance cache from stroke ID to stroke, filled on first request by getStroke and
	 * emptied only by resetStrokes; being private and created in each constructor, it is never
	 * shared with a copy.
	 */
	private final HashMap<String, BasicStroke> hsStrokes;   // Namen sind "STROKE_BORDER", "STROKE_REGIONBORDER", "STROKE_PATH",
	                                                        // "STROKE_HIGHLIGHTEDPATH", "STROKE_UNPAVEDPATH", "STROKE_SELECTEDPATH",
	                                                        // "STROKE_SELECTEDSTAGE", "STROKE_NONSELECTEDSTAGE",
	                                                        // "STROKE_SELECTEDGPS", "STROKE_NONSELECTEDGPS"
	
	// Settings
	
	// Grenzen und Regionengrenzen anzeigen
	public boolean map_border_draw;
	
	// Farbe, Strichstaerke und Linientyp fuer Laendergrenzen
	public Color   map_border_color;
	/**
	 * Width in user-space units, passed unchanged as the BasicStroke width by createStroke.
	 */
	public float   map_border_linewidth;
	/**
	 * Dash array handed to createStroke; null means a solid line, and setSafeLinestyle produces
	 * the arrays for the named styles.
	 */
	public float[] map_border_linetype;
	/**
	 * Label that dump writes under the tag map_border_linetype; nothing in this class derives the
	 * array from this name or the name from the array, so callers must set both.
	 */
	public String  map_border_linetypename;
	
	// Farbe, Strichstaerke und Linientyp fuer Regionengrenzen
	public Color   map_regionborder_color;
	public float   map_regionborder_linewidth;
	public float[] map_regionborder_linetype;
	public String  map_regionborder_linetypename;
	
	// Farbe, Strichstaerke und Linientyp fuer asphaltierten Weg
	public Color   map_path_color;
	public float   map_path_linewidth;
	public float[] map_path_linetype;
	public String  map_path_linetypename;
	
	// Farbe, Strichstaerke und Linientyp fuer nicht asphaltierten Weg
	public Color   map_unpavedpath_color;
	public float   map_unpavedpath_linewidth;
	public float[] map_unpavedpath_linetype;
	public String  map_unpavedpath_linetypename;
	
	// Farbe, Strichstaerke und Linientyp fuer grosser Weg, wenn nicht befahrene Wege ausgeblendet sind
	public Color   map_highlightedpath_color;
	public float   map_highlightedpath_linewidth;
	public float[] map_highlightedpath_linetype;
	public String  map_highlightedpath_linetypename;
	
	// Farbe, Strichstaerke und Linientyp fuer ausgewaehlten Weg
	public Color   map_selectedpath_color;
	public float   map_selectedpath_linewidth;
	public float[] map_selectedpath_linetype;
	public String  map_selectedpath_linetypename;
	
	// Anzeige von Passnamen (cols)
	public boolean map_col_showtext;
	
	// Anzeige von Ortsnamen (sites)
	public boolean map_site_showtext;
	
	// Farbe, Strichstaerke und Linientyp fuer ausgewaehlte Etappe (selected stage)
	public Color   tour_selectedstage_color;
	public float   tour_selectedstage_linewidth;
	public float[] tour_selectedstage_linetype;
	public String  tour_selectedstage_linetypename;
	
	// Farbe, Strichstaerke und Linientyp fuer nicht ausgewaehlte Etappe (non selected stage)
	public Color   tour_nonselectedstage_color;
	public float   tour_nonselectedstage_linewidth;
	public float[] tour_nonselectedstage_linetype;
	public String  tour_nonselectedstage_linetypename;
	
	// Farbe, Strichstaerke und Linientyp fuer ausgewaehlte geladene GPS-Daten (selected gps data)
	public Color   gps_selectedpath_color;
	public float   gps_selectedpath_linewidth;
	public float[] gps_selectedpath_linetype;
	public String  gps_selectedpath_linetypename;
	
	// Farbe, Strichstaerke und Linientyp fuer nicht ausgewaehlte geladene GPS-Daten (non selected gps data)
	public Color   gps_nonselectedpath_color;
	/**
	 * Second colour for unselected GPS data, copied and dumped like the others but not used by any
	 * code in this class.
	 */
	public Color   gps_nonselectedpath_color2;
	public float   gps_nonselectedpath_linewidth;
	public float[] gps_nonselectedpath_linetype;
	public String  gps_nonselectedpath_linetypename;
	
	// Textfarben Passnamen
	public Color col_text_color;
	public Color col_text_backgroundcolor;
	
	// Farben hervorgehobener Passname
	public Color col_highlight_foreground_color;
	public Color col_climbed_highlight_foreground_color;
	public Color col_highlight_background_color;
	public Color col_climbed_highlight_background_color;
	
	
	/**
	 * Default settings: borders yellow at width 2.0, roads blue at 1.0, the selected stage and
	 * selected GPS track red, other stages orange, other GPS tracks green; all start solid except
	 * the unpaved road dash, and the stroke cache starts empty.
	 */
	public GMDrawSettings () {
		// Strokes
		hsStrokes = new HashMap<String, BasicStroke>();
		
		// Grenzen und Regionengrenzen anzeigen
		map_border_draw = true;
		
		// Farbe, Strichstaerke und Linientyp fuer Laendergrenzen
		map_border_color       = Color.yellow;
		map_border_linewidth   = 2.0f;
		map_border_linetype    = null;
		map_border_linetypename = "SOLID";
		
		// Farbe, Strichstaerke und Linientyp fuer Regionengrenzen
		map_regionborder_color       = Color.yellow;
		map_regionborder_linewidth   = 2.0f;
		map_regionborder_linetype    = null;
		map_regionborder_linetypename = "SOLID";
		
		// Farbe, Strichstaerke und Linientyp fuer asphaltierten Weg
		map_path_color       = Color.blue;
		map_path_linewidth   = 1.0f;
		map_path_linetype    = null;
		map_path_linetypename    = "SOLID";
		
		// Farbe, Strichstaerke und Linientyp fuer nicht asphaltierten Weg
		map_unpavedpath_color       = Color.blue;
		map_unpavedpath_linewidth   = 1.0f;
		// Alternates 5 units drawn and 5 units left out, the same array setSafeLinestyle returns
		// for DASH.
		map_unpavedpath_linetype    = new float[]{5.0f, 5.0f};
		map_unpavedpath_linetypename = "SOLID";
		
		// Farbe, Strichstaerke und Linientyp fuer grosser Weg, wenn nicht befahrene Wege ausgeblendet sind
		map_highlightedpath_color       = Color.blue;
		map_highlightedpath_linewidth   = 1.0f;
		map_highlightedpath_linetype    = null;
		map_highlightedpath_linetypename = "SOLID";
		
		// Farbe, Strichstaerke und Linientyp fuer ausgewaehlten Weg
		map_selectedpath_color       = Color.blue;
		map_selectedpath_linewidth   = 1.0f;
		map_selectedpath_linetype    = null;
		map_selectedpath_linetypename = "SOLID";
		
		// Passnamen anzeigen
		map_col_showtext = true;
		
		// Ortsnamen anzeigen
		map_site_showtext = false;
		
		// Farbe, Strichstaerke und Linientyp fuer ausgewaehlte Etappe (selected stage)
		tour_selectedstage_color       = Color.red;
		tour_selectedstage_linewidth   = 1.0f;
		tour_selectedstage_linetype    = null;
		tour_selectedstage_linetypename = "SOLID";
		
		// Farbe, Strichstaerke und Linientyp fuer nicht ausgewaehlte Etappe (non selected stage)
		tour_nonselectedstage_color       = Color.orange;
		tour_nonselectedstage_linewidth   = 1.0f;
		tour_nonselectedstage_linetype    = null;
		tour_nonselectedstage_linetypename = "SOLID";
		
		// Farbe, Strichstaerke und Linientyp fuer ausgewaehlte geladene GPS-Daten
		gps_selectedpath_color       = Color.red;
		gps_selectedpath_linewidth   = 1.0f;
		gps_selectedpath_linetype    = null;
		gps_selectedpath_linetypename = "SOLID";
		
		// Farbe, Strichstaerke und Linientyp fuer nicht ausgewaehlte geladene GPS-Daten
		gps_nonselectedpath_color       = Color.green;
		// Light green (128, 255, 128), lighter than gps_nonselectedpath_color.
		gps_nonselectedpath_color2      = new Color(128, 255, 128);
		gps_nonselectedpath_linewidth   = 1.0f;
		gps_nonselectedpath_linetype    = null;
		gps_nonselectedpath_linetypename = "SOLID";
		
		// Textfarben Passnamen
		col_text_color                      = new Color(  0, 255, 255);
		col_text_backgroundcolor            = Color.lightGray;
		col_highlight_foreground_color      = Color.LIGHT_GRAY;
		col_climbed_highlight_foreground_color = Color.LIGHT_GRAY;
		col_highlight_background_color      = Color.RED;
		// Dark green (0, 128, 0) as the background for highlighted names of climbed passes.
		col_climbed_highlight_background_color = new Color(  0, 128, 0);
	}
	
	/**
	 * Copies every setting field by plain assignment, so Color, String and float[] references are
	 * shared with the template. Changing an element of a linetype array therefore affects both
	 * instances, while assigning a new array or Color affects only one. The stroke cache starts
	 * empty, so strokes are rebuilt from the copied values. Because references are shared, calling
	 * dump on an unchanged copy with the template as defaultSettings writes only the enclosing
	 * tags.
	 */
	public GMDrawSettings (GMDrawSettings template) {
		// Strokes
		hsStrokes = new HashMap<String, BasicStroke>();
		
		// Grenzen und Regionengrenzen anzeigen
		map_border_draw = template.map_border_draw;
		
		// Farbe, Strichstaerke und Linientyp fuer Laendergrenzen
		map_border_color       = template.map_border_color;
		map_border_linewidth   = template.map_border_linewidth;
		// Same array object as in the template, not a copy.
		map_border_linetype    = template.map_border_linetype;
		map_border_linetypename = template.map_border_linetypename;
		
		// Farbe, Strichstaerke und Linientyp fuer Regionengrenzen
		map_regionborder_color       = template.map_regionborder_color;
		map_regionborder_linewidth   = template.map_regionborder_linewidth;
		map_regionborder_linetype    = template.map_regionborder_linetype;
		map_regionborder_linetypename = template.map_regionborder_linetypename;
		
		// Farbe, Strichstaerke und Linientyp fuer asphaltierten Weg
		map_path_color       = template.map_path_color;
		map_path_linewidth   = template.map_path_linewidth;
		map_path_linetype    = template.map_path_linetype;
		map_path_linetypename    = template.map_path_linetypename;
		
		// Farbe, Strichstaerke und Linientyp fuer nicht asphaltierten Weg
		map_unpavedpath_color       = template.map_unpavedpath_color;
		map_unpavedpath_linewidth   = template.map_unpavedpath_linewidth;
		map_unpavedpath_linetype    = template.map_unpavedpath_linetype;
		map_unpavedpath_linetypename = template.map_unpavedpath_linetypename;
		
		// Farbe, Strichstaerke und Linientyp fuer grosser Weg, wenn nicht befahrene Wege ausgeblendet sind
		map_highlightedpath_color       = template.map_highlightedpath_color;
		map_highlightedpath_linewidth   = template.map_highlightedpath_linewidth;
		map_highlightedpath_linetype    = template.map_highlightedpath_linetype;
		map_highlightedpath_linetypename = template.map_highlightedpath_linetypename;
		
		// Farbe, Strichstaerke und Linientyp fuer ausgewaehlten Weg
		map_selectedpath_color       = template.map_selectedpath_color;
		map_selectedpath_linewidth   = template.map_selectedpath_linewidth;
		map_selectedpath_linetype    = template.map_selectedpath_linetype;
		map_selectedpath_linetypename = template.map_selectedpath_linetypename;
		
		// Passnamen anzeigen
		map_col_showtext = template.map_col_showtext;
		
		// Ortsnamen anzeigen
		map_site_showtext = template.map_site_showtext;
		
		// Farbe, Strichstaerke und Linientyp fuer ausgewaehlte Etappe (selected stage)
		tour_selectedstage_color       = template.tour_selectedstage_color;
		tour_selectedstage_linewidth   = template.tour_selectedstage_linewidth;
		tour_selectedstage_linetype    = template.tour_selectedstage_linetype;
		tour_selectedstage_linetypename = template.tour_selectedstage_linetypename;
		
		// Farbe, Strichstaerke und Linientyp fuer nicht ausgewaehlte Etappe (non selected stage)
		tour_nonselectedstage_color       = template.tour_nonselectedstage_color;
		tour_nonselectedstage_linewidth   = template.tour_nonselectedstage_linewidth;
		tour_nonselectedstage_linetype    = template.tour_nonselectedstage_linetype;
		tour_nonselectedstage_linetypename = template.tour_nonselectedstage_linetypename;
		
		// Farbe, Strichstaerke und Linientyp fuer ausgewaehlte geladene GPS-Daten
		gps_selectedpath_color       = template.gps_selectedpath_color;
		gps_selectedpath_linewidth   = template.gps_selectedpath_linewidth;
		gps_selectedpath_linetype    = template.gps_selectedpath_linetype;
		gps_selectedpath_linetypename = template.gps_selectedpath_linetypename;
		
		// Farbe, Strichstaerke und Linientyp fuer nicht ausgewaehlte geladene GPS-Daten
		gps_nonselectedpath_color       = template.gps_nonselectedpath_color;
		gps_nonselectedpath_color2      = template.gps_nonselectedpath_color2;
		gps_nonselectedpath_linewidth   = template.gps_nonselectedpath_linewidth;
		gps_nonselectedpath_linetype    = template.gps_nonselectedpath_linetype;
		gps_nonselectedpath_linetypename = template.gps_nonselectedpath_linetypename;
		
		// Textfarben Passnamen
		col_text_color                      = template.col_text_color;
		col_text_backgroundcolor            = template.col_text_backgroundcolor;
		col_highlight_foreground_color      = template.col_highlight_foreground_color;
		col_climbed_highlight_foreground_color = template.col_climbed_highlight_foreground_color;
		col_highlight_background_color      = template.col_highlight_background_color;
		col_climbed_highlight_background_color = template.col_climbed_highlight_background_color;
	}
	
	/**
	 * Parses a colour in either "#rrggbb" form or comma form "r,g,b[,a]" with decimal components
	 * from 0 to 255. Null, blank or unparsable input returns defVal, and a parse failure also
	 * prints a message to standard output. Example: "255,128,0" gives Color(255,128,0) with alpha
	 * 255, and "#00FF00" gives (0,255,0).
	 */
	public static Color colorFromString (String in, Color defVal) {
		Color rc = defVal;
		if (in == null) return rc;
		in = in.trim();
		// A string of only whitespace is empty after trimming and also yields the default.
		if (in.length() == 0) return rc;
		if (in.startsWith("#")) {
			// in der Form #rrggbb
			try {
				// Color.decode reads the "#"-prefixed number as hex; a malformed value throws
				// NumberFormatException, which leaves rc at the default.
				rc = Color.decode(in.trim());
			} catch (NumberFormatException nfe) {
				System.out.println("Unknown Color: '" + in + "'");
			}
		} else {
			// in der Form rgb, also mit ',' getrennte Zahlen
			try {
				// Tokens are not trimmed, so "255, 128, 0" fails at Integer.parseInt(" 128") and
				// the default is returned; only "255,128,0" parses.
				StringTokenizer tok = new StringTokenizer(in, ",");
				int red = Integer.parseInt(tok.nextToken());
				int green = Integer.parseInt(tok.nextToken());
				int blue = Integer.parseInt(tok.nextToken());
				// A fourth token is taken as alpha; any tokens after it are ignored, so
				// "1,2,3,4,5" gives Color(1,2,3,4).
				if (tok.hasMoreTokens()) {
					// mit alpha
					int alpha = Integer.parseInt(tok.nextToken());
					rc = new Color(red, green, blue, alpha);
				} else {
					rc = new Color(red, green, blue);
				}
			} catch (Exception e) {
				System.out.println("Unknown Color: '" + in + "'");
			}
		}
		return rc;
	}
	
	/**
	 * Writes the comma form that colorFromString reads, for example Color(0,128,0) as "0,128,0";
	 * null gives null.
	 */
	public static String colorToString (Color color) {
		if (color == null) return null;
		StringBuffer sbRes = new StringBuffer();
		sbRes.append(Integer.toString(color.getRed()));
		sbRes.append(",");
		sbRes.append(Integer.toString(color.getGreen()));
		sbRes.append(",");
		sbRes.append(Integer.toString(color.getBlue()));
		int alpha = color.getAlpha();
		// Alpha is added only when the colour is not fully opaque, so Color(0,0,255,128) becomes
		// "0,0,255,128" and round-trips with its alpha.
		if (alpha != 255) {
			sbRes.append(",");
			sbRes.append(Integer.toString(alpha));
		}
		return sbRes.toString();
	}
	
	/**
	 * Parses after trimming; "  1.5 " gives 1.5f. Null input throws NullPointerException inside
	 * the try, so null, like "abc", prints a message and returns defVal.
	 */
	public static float setSafeFloat (String in, float defVal) {
		float rc = defVal;
		try {
			rc = Float.parseFloat(in.trim());
		} catch(Exception e) {
			System.out.println("Unknown Float: '" + in + "'");
		}
		return rc;
	}
	
	/**
	 * Accepts F, false, 0 as false and T, true, 1 as true, ignoring case and surrounding
	 * whitespace; null or any other text keeps defVal. dumpBoolean writes T or F, which this reads
	 * back.
	 */
	public static boolean setSafeBoolean (String in, boolean defVal) {
		boolean rc = defVal;
		if (in != null) in = in.trim();
		if ("F".equalsIgnoreCase(in)) rc = false;
		else if ("false".equalsIgnoreCase(in)) rc = false;
		else if ("0".equalsIgnoreCase(in)) rc = false;
		else if ("T".equalsIgnoreCase(in)) rc = true;
		else if ("true".equalsIgnoreCase(in)) rc = true;
		else if ("1".equalsIgnoreCase(in)) rc = true;
		return rc;
	}
	
	/**
	 * Maps a style name, ignoring case and surrounding whitespace, to a dash array of alternating
	 * drawn and blank lengths; for example DASHDOT is 10 drawn, 5 blank, 1 drawn, 5 blank. SOLID,
	 * null and unknown names all give null, which createStroke turns into a solid line. Each call
	 * returns a new array.
	 */
	public static float[] setSafeLinestyle (String in) {
		float[] rc = null;
		if (in != null) in = in.trim();
		if ("SOLID".equalsIgnoreCase(in)) rc = null;
		else if ("DASH".equalsIgnoreCase(in)) rc = new float[]{5.0f, 5.0f};
		else if ("LONGDASH".equalsIgnoreCase(in)) rc = new float[]{10.0f, 10.0f};
		else if ("DASHDOT".equalsIgnoreCase(in)) rc = new float[]{10.0f, 5.0f, 1.0f, 5.0f};
		else if ("DASHDOTDOT".equalsIgnoreCase(in)) rc = new float[]{10.0f, 5.0f, 1.0f, 5.0f, 1.0f, 5.0f};
		else if ("DASHDOTDOTDOT".equalsIgnoreCase(in)) rc = new float[]{10.0f, 5.0f, 1.0f, 5.0f, 1.0f, 5.0f, 1.0f, 5.0f};
		else if ("DOT".equalsIgnoreCase(in)) rc = new float[]{1.0f, 5.0f};
		return rc;
	}
	
	// Strokes
	public BasicStroke getStroke (String ID) {
		// Returns the cached stroke if present; otherwise it builds one from the current width and
		// dash fields for that ID and caches it.
		BasicStroke rc = hsStrokes.get(ID);
		// Cache miss: the stroke reflects the field values at this moment, and later changes to
		// those fields are ignored until resetStrokes.
		if (rc == null) {
			if ("STROKE_BORDER".equals(ID)) rc = createStroke(map_border_linewidth, map_border_linetype);
			else if ("STROKE_REGIONBORDER".equals(ID)) rc = createStroke(map_regionborder_linewidth, map_regionborder_linetype);
			else if ("STROKE_PATH".equals(ID)) rc = createStroke(map_path_linewidth, map_path_linetype);
			else if ("STROKE_HIGHLIGHTEDPATH".equals(ID)) rc = createStroke(map_highlightedpath_linewidth, map_highlightedpath_linetype);
			else if ("STROKE_UNPAVEDPATH".equals(ID)) rc = createStroke(map_unpavedpath_linewidth, map_unpavedpath_linetype);
			else if ("STROKE_SELECTEDPATH".equals(ID)) rc = createStroke(map_selectedpath_linewidth, map_selectedpath_linetype);
			else if ("STROKE_SELECTEDSTAGE".equals(ID)) rc = createStroke(tour_selectedstage_linewidth, tour_selectedstage_linetype);
			else if ("STROKE_NONSELECTEDSTAGE".equals(ID)) rc = createStroke(tour_nonselectedstage_linewidth, tour_nonselectedstage_linetype);
			else if ("STROKE_SELECTEDGPS".equals(ID)) rc = createStroke(gps_selectedpath_linewidth, gps_selectedpath_linetype);
			else if ("STROKE_NONSELECTEDGPS".equals(ID)) rc = createStroke(gps_nonselectedpath_linewidth, gps_nonselectedpath_linetype);
			// For an unknown ID rc is still null and null is stored; HashMap allows that, get
			// returns null again, and the caller receives null on every call.
			hsStrokes.put(ID, rc);
		}
		return rc;
	}
	
	/**
	 * Must be called after changing any linewidth or linetype field, or getStroke keeps returning
	 * strokes built from the old values; colours are not cached and need no reset.
	 */
	public void resetStrokes() {
		hsStrokes.clear();
	}
	
	private BasicStroke createStroke (float width, float[] lineType) {
		// Round caps, mitred joins with miter limit 1.0 (the smallest BasicStroke accepts with
		// JOIN_MITER) and dash phase 0, so each dash pattern starts at the beginning of a drawn
		// segment.
		return new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, 1.0f, lineType, 0.0f);
	}
	
	/**
	 * Writes a drawsettings element to out, with one line per setting indented four spaces more
	 * than prefix. If defaultSettings is null, every dumped field is written together with blank
	 * lines and explanatory XML comments between groups. Otherwise only fields whose value differs
	 * from defaultSettings are written. The four pass highlight colours and the dash arrays
	 * themselves are never written, only the linetype names.
	 */
	public void dump(OutputStreamWriter out, String prefix, GMDrawSettings defaultSettings) throws Exception {
		if (prefix == null) prefix = "";
		// A null prefix is treated as empty, so child lines are indented by exactly four spaces.
		String childprefix = prefix + "    ";
		out.write(prefix);
		out.write("<drawsettings>");
		out.write(TourenplanerApp.LINEFEED);
		
		// Grenzen und Regionengrenzen anzeigen
		dumpText(out, childprefix, "");
		if (defaultSettings == null) dumpText(out, childprefix, "<!-- Anzeige der Laender- (border) und Regionengrenzen (regionborder) -->");
		// Differences are tested with !=: by value for booleans and floats, but by reference for
		// Color and String fields, so an equal colour in a different Color object still counts as
		// different and is written.
		if ((defaultSettings == null) || (defaultSettings.map_border_draw != map_border_draw)) dumpBoolean(out, childprefix, "map_border_draw", map_border_draw);
		if ((defaultSettings == null) || (defaultSettings.map_border_color != map_border_color)) dumpColor(out, childprefix, "map_border_color", map_border_color);
		if ((defaultSettings == null) || (defaultSettings.map_border_linewidth != map_border_linewidth)) dumpFloat(out, childprefix, "map_border_linewidth", map_border_linewidth);
		// The name is written under the tag ending in _linetype, not _linetypename; the float
		// array itself is not written.
		if ((defaultSettings == null) || (defaultSettings.map_border_linetypename != map_border_linetypename)) dumpText(out, childprefix, "map_border_linetype", map_border_linetypename);
		if ((defaultSettings == null) || (defaultSettings.map_regionborder_color != map_regionborder_color)) dumpColor(out, childprefix, "map_regionborder_color", map_regionborder_color);
		if ((defaultSettings == null) || (defaultSettings.map_regionborder_linewidth != map_regionborder_linewidth)) dumpFloat(out, childprefix, "map_regionborder_linewidth", map_regionborder_linewidth);
		if ((defaultSettings == null) || (defaultSettings.map_regionborder_linetypename != map_regionborder_linetypename)) dumpText(out, childprefix, "map_regionborder_linetype", map_regionborder_linetypename);
		
		// Anzeige des Wegenetzes (asphaltierte bzw. nicht asphaltierte Wege)
		if (defaultSettings == null) {
			dumpText(out, childprefix, "");
			dumpText(out, childprefix, "");
			dumpText(out, childprefix, "<!-- Anzeige des Wegenetzes (asphaltierte bzw. nicht asphaltierte Wege) -->");
		}
		if ((defaultSettings == null) || (defaultSettings.map_path_color != map_path_color)) dumpColor(out, childprefix, "map_path_color", map_path_color);
		if ((defaultSettings == null) || (defaultSettings.map_path_linewidth != map_path_linewidth)) dumpFloat(out, childprefix, "map_path_linewidth", map_path_linewidth);
		if ((defaultSettings == null) || (defaultSettings.map_path_linetypename != map_path_linetypename)) dumpText(out, childprefix, "map_path_linetype", map_path_linetypename);
		if ((defaultSettings == null) || (defaultSettings.map_unpavedpath_color != map_unpavedpath_color)) dumpColor(out, childprefix, "map_unpavedpath_color", map_unpavedpath_color);
		if ((defaultSettings == null) || (defaultSettings.map_unpavedpath_linewidth != map_unpavedpath_linewidth)) dumpFloat(out, childprefix, "map_unpavedpath_linewidth", map_unpavedpath_linewidth);
		if ((defaultSettings == null) || (defaultSettings.map_unpavedpath_linetypename != map_unpavedpath_linetypename)) dumpText(out, childprefix, "map_unpavedpath_linetype", map_unpavedpath_linetypename);
		if ((defaultSettings == null) || (defaultSettings.map_highlightedpath_color != map_highlightedpath_color)) dumpColor(out, childprefix, "map_highlightedpath_color", map_highlightedpath_color);
		if ((defaultSettings == null) || (defaultSettings.map_highlightedpath_linewidth != map_highlightedpath_linewidth)) dumpFloat(out, childprefix, "map_highlightedpath_linewidth", map_highlightedpath_linewidth);
		if ((defaultSettings == null) || (defaultSettings.map_highlightedpath_linetypename != map_highlightedpath_linetypename)) dumpText(out, childprefix, "map_highlightedpath_linetype", map_highlightedpath_linetypename);
		
		// Ort anzeigen
		if (defaultSettings == null) {
			dumpText(out, childprefix, "");
			dumpText(out, childprefix, "");
			dumpText(out, childprefix, "<!-- Anzeige von Ortsnamen -->");
		}
		// Place names come before pass names in the output, the reverse of the field order, so a
		// reader must not rely on position.
		if ((defaultSettings == null) || (defaultSettings.map_site_showtext != map_site_showtext)) dumpBoolean(out, childprefix, "map_site_showtext", map_site_showtext);

		// Passname anzeigen
		if (defaultSettings == null) {
			dumpText(out, childprefix, "");
			dumpText(out, childprefix, "");
			dumpText(out, childprefix, "<!-- Anzeige von Passnamen -->");
		}
		if ((defaultSettings == null) || (defaultSettings.map_col_showtext != map_col_showtext)) dumpBoolean(out, childprefix, "map_col_showtext", map_col_showtext);
		// Pass name text colours are dumped, but the four highlight colours are not, so they keep
		// their defaults in anything read back from this output alone.
		if ((defaultSettings == null) || (defaultSettings.col_text_color != col_text_color)) dumpColor(out, childprefix, "col_text_color", col_text_color);
		if ((defaultSettings == null) || (defaultSettings.col_text_backgroundcolor != col_text_backgroundcolor)) dumpColor(out, childprefix, "col_text_backgroundcolor", col_text_backgroundcolor);

		// Ausgewaehltes Wegstueck anzeigen
		if (defaultSettings == null) {
			dumpText(out, childprefix, "");
			dumpText(out, childprefix, "");
			dumpText(out, childprefix, "<!-- Anzeige eines ausgewaehlten Wegstueckes -->");
		}
		if ((defaultSettings == null) || (defaultSettings.map_selectedpath_color != map_selectedpath_color)) dumpColor(out, childprefix, "map_selectedpath_color", map_selectedpath_color);
		if ((defaultSettings == null) || (defaultSettings.map_selectedpath_linewidth != map_selectedpath_linewidth)) dumpFloat(out, childprefix, "map_selectedpath_linewidth", map_selectedpath_linewidth);
		if ((defaultSettings == null) || (defaultSettings.map_selectedpath_linetypename != map_selectedpath_linetypename)) dumpText(out, childprefix, "map_selectedpath_linetype", map_selectedpath_linetypename);
		
		// geplante Tour (Etappe) anzeigen
		if (defaultSettings == null) {
			dumpText(out, childprefix, "");
			dumpText(out, childprefix, "");
			dumpText(out, childprefix, "<!-- Anzeige einer geplanten Tour (ausgewaehlte und nicht ausgewaehlte Etappe) -->");
		}
		if ((defaultSettings == null) || (defaultSettings.tour_selectedstage_color != tour_selectedstage_color)) dumpColor(out, childprefix, "tour_selectedstage_color", tour_selectedstage_color);
		if ((defaultSettings == null) || (defaultSettings.tour_selectedstage_linewidth != tour_selectedstage_linewidth)) dumpFloat(out, childprefix, "tour_selectedstage_linewidth", tour_selectedstage_linewidth);
		if ((defaultSettings == null) || (defaultSettings.tour_selectedstage_linetypename != tour_selectedstage_linetypename)) dumpText(out, childprefix, "tour_selectedstage_linetype", tour_selectedstage_linetypename);
		if ((defaultSettings == null) || (defaultSettings.tour_nonselectedstage_color != tour_nonselectedstage_color)) dumpColor(out, childprefix, "tour_nonselectedstage_color", tour_nonselectedstage_color);
		if ((defaultSettings == null) || (defaultSettings.tour_nonselectedstage_linewidth != tour_nonselectedstage_linewidth)) dumpFloat(out, childprefix, "tour_nonselectedstage_linewidth", tour_nonselectedstage_linewidth);
		if ((defaultSettings == null) || (defaultSettings.tour_nonselectedstage_linetypename != tour_nonselectedstage_linetypename)) dumpText(out, childprefix, "tour_nonselectedstage_linetype", tour_nonselectedstage_linetypename);
		
		// gefahrene Tour (geladene GPS-Daten) anzeigen
		if (defaultSettings == null) {
			dumpText(out, childprefix, "");
			dumpText(out, childprefix, "");
			dumpText(out, childprefix, "<!-- Anzeige geladener GPS-Daten (ausgewaehltes und nicht ausgewaehltes Teilstueck) -->");
		}
		if ((defaultSettings == null) || (defaultSettings.gps_selectedpath_color != gps_selectedpath_color)) dumpColor(out, childprefix, "gps_selectedpath_color", gps_selectedpath_color);
		if ((defaultSettings == null) || (defaultSettings.gps_selectedpath_linewidth != gps_selectedpath_linewidth)) dumpFloat(out, childprefix, "gps_selectedpath_linewidth", gps_selectedpath_linewidth);
		if ((defaultSettings == null) || (defaultSettings.gps_selectedpath_linetypename != gps_selectedpath_linetypename)) dumpText(out, childprefix, "gps_selectedpath_linetype", gps_selectedpath_linetypename);
		if ((defaultSettings == null) || (defaultSettings.gps_nonselectedpath_color != gps_nonselectedpath_color)) dumpColor(out, childprefix, "gps_nonselectedpath_color", gps_nonselectedpath_color);
		// The second unselected-GPS colour has its own tag and is compared like the other colours.
		if ((defaultSettings == null) || (defaultSettings.gps_nonselectedpath_color2 != gps_nonselectedpath_color2)) dumpColor(out, childprefix, "gps_nonselectedpath_color2", gps_nonselectedpath_color2);
		if ((defaultSettings == null) || (defaultSettings.gps_nonselectedpath_linewidth != gps_nonselectedpath_linewidth)) dumpFloat(out, childprefix, "gps_nonselectedpath_linewidth", gps_nonselectedpath_linewidth);
		if ((defaultSettings == null) || (defaultSettings.gps_nonselectedpath_linetypename != gps_nonselectedpath_linetypename)) dumpText(out, childprefix, "gps_nonselectedpath_linetype", gps_nonselectedpath_linetypename);
		
		// The closing tag uses the unindented prefix to match the opening tag.
		out.write(prefix);
		out.write("</drawsettings>");
		out.write(TourenplanerApp.LINEFEED);
	}
	
	/**
	 * Writes one tag with the same comma form as colorToString, so colorFromString reads it back.
	 * The colour must be non-null because its components are read directly; a null prefix writes
	 * no indentation.
	 */
	public void dumpColor(OutputStreamWriter out, String prefix, String id, Color color) throws Exception {
		if (prefix != null) out.write(prefix);
		out.write("<");
		out.write(id);
		out.write(">");
		out.write(Integer.toString(color.getRed()));
		out.write(",");
		out.write(Integer.toString(color.getGreen()));
		out.write(",");
		out.write(Integer.toString(color.getBlue()));
		int alpha = color.getAlpha();
		// Alpha is written only when the colour is not fully opaque.
		if (alpha != 255) { 
			out.write(",");
			out.write(Integer.toString(alpha));
		}
		out.write("</");
		out.write(id);
		out.write(">");
		out.write(TourenplanerApp.LINEFEED);
	}
	
	/**
	 * Float.toString gives, for example, "2.0" for 2.0f, which setSafeFloat parses back to the
	 * same value.
	 */
	public void dumpFloat(OutputStreamWriter out, String prefix, String id, float val) throws Exception {
		if (prefix != null) out.write(prefix);
		out.write("<");
		out.write(id);
		out.write(">");
		out.write(Float.toString(val));
		out.write("</");
		out.write(id);
		out.write(">");
		out.write(TourenplanerApp.LINEFEED);
	}
	
	/**
	 * Writes T or F, the short forms that setSafeBoolean accepts.
	 */
	public void dumpBoolean(OutputStreamWriter out, String prefix, String id, boolean val) throws Exception {
		if (prefix != null) out.write(prefix);
		out.write("<");
		out.write(id);
		out.write(">");
		if (val) out.write("T");
		else out.write("F");
		out.write("</");
		out.write(id);
		out.write(">");
		out.write(TourenplanerApp.LINEFEED);
	}
	
	/**
	 * Writes text as a whole line after the prefix; with an empty text it writes only the
	 * indentation and a line feed, which dump uses as a blank separator.
	 */
	public void dumpText(OutputStreamWriter out, String prefix, String text) throws Exception {
		if (prefix != null) out.write(prefix);
		out.write(text);
		out.write(TourenplanerApp.LINEFEED);
	}

	/**
	 * Wraps text in a tag named id; the text is written exactly as given, and null text is passed
	 * straight to the writer.
	 */
	public void dumpText(OutputStreamWriter out, String prefix, String id, String text) throws Exception {
		if (prefix != null) out.write(prefix);
		out.write("<");
		out.write(id);
		out.write(">");
		out.write(text);
		out.write("</");
		out.write(id);
		out.write(">");
		out.write(TourenplanerApp.LINEFEED);
	}
}
