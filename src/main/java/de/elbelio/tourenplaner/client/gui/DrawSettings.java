/*
 * Holds the mutable drawing state of the map view: zoom scale, pan offset, fonts, colors, marker
 * images, label bookkeeping and a set of display switches. Most switches are private with getters,
 * setters and, for some, invert methods that flip the flag, while many other values are public
 * fields that are read and written directly. The coordinate methods convert between screen pixels
 * and user coordinates using only scale and offsetx/offsety, with the y axis negated, so the
 * offsets and scale must be set before points are converted. The marker images are loaded through
 * ImageProvider each time an instance is created.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Position3D;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Stroke;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

/**
 *         Einstellungen für die Kartenansicht
 */
public class DrawSettings {

	/** Zoom */
	public double scale = 1;
	/** Grad pro Pixel */
	public double gradperpixel = 0;
	/** Offset */
	public double offsetx = 0, offsety = 0;
	//	Größe der Icons
	public int LandmarkSize = 8;
	//	Größe der Icons
	public int OrtSize = 8;
	//	Größe der Icons
	public int PassSize = 8;
	/**
	 * Each label font comes as a plain 12 point base, a bold 12 point "Hi" variant and, for two of
	 * them, a plain 9 point small variant.
	 */
	public Font passTextFont = new Font("SansSerif", Font.PLAIN, 12);
	public Font ortTextFont = new Font("SansSerif", Font.PLAIN, 12);
	public final Font passTextFontHi = new Font("SansSerif", Font.BOLD, 12);
	public final Font ortTextFontHi = new Font("SansSerif", Font.BOLD, 12);
	public Font passTextFont_small = new Font("SansSerif", Font.PLAIN, 9);
	public final Font ortTextFont_small = new Font("SansSerif", Font.PLAIN, 9);
	/**
	 * krzColor has an alpha of 128, so it is drawn about half transparent; its Hi variant below
	 * has the same four components.
	 */
	public Color ortsColor = new Color(0x02, 0xbe, 0xfd), passColor = new Color(0xfa, 0x8e, 0x0),
			krzColor = new Color(180, 180, 180, 128);
	public Color ortsColorHi = new Color(0x19, 0x76, 0xd1), passColorHi = new Color(0xb8, 0x00, 0x47),
			krzColorHi = new Color(180, 180, 180, 128);
	public final Color passColorText = new Color(0x19, 0x76, 0xd1), krzColorText = Color.DARK_GRAY, ortsColorText = Color.DARK_GRAY;
	public Color landmarkTextColor = new Color(0x02, 0xbe, 0xfd);
	public static final Color DARKGREEN = new Color(0, 128, 0);
	public final Color highlightColForeground = Color.LIGHT_GRAY;
	public final Color highlightColBackground = Color.RED;
	public final Color highlightClimbedColBackground = DARKGREEN;
	public Color highlightGradient = new Color(128, 128, 255);
	public final Stroke highlightGradientStroke = new BasicStroke(3);
	/**
	 * Static, so this color is shared by every DrawSettings instance and a change through one
	 * instance affects all of them.
	 */
	public static Color markedPathColor = new Color(255, 128, 0);
	public float borderwidth = 2; // Landmarks und Region
	public float regionborderwidth = 1; // Regionen
	public final Stroke regionstroke = null;
	public Color selectedColorText = Color.RED;
	// Anzeige beim Zeichnen
	private int textDisplayMode = 17;
	private int connectionStateMode = 1;
	// Anzeige der Paesse
	private int markPathMode = 0;
	private String markAuthor = null;
	private boolean showOnlyElbelio = false, showOrtSize = false, showHotels = true, showShops = false;
	// Alternative Anzeige der Textmarken vs. Ausschluss bei Duplikaten
	private boolean textDisplayRegion = true;
	// Paesse von Quäldich marken
	private boolean markElbelioPaesse = true;
	// Regione anzeigen
	private boolean showRegionBoundaries = true;
	// Andere Paesse unterdruecken
	public boolean suppressNonHighlightedPaths = false;
	// Seen anzeigen
	private boolean showLakes = true;

	private boolean showPathIDs = false;
	// Relief anzeigen
	private boolean showRelief = true;

	// nicht akzeptierte Strassen auch anzeigen
	private boolean showNotAcceptedRoads = false;
//	Nur die Route der aktuellen Etappe anzeigen
	private boolean showOnlyCurrentStage = false;

	private boolean markNotclassifiedPaths = false;
	private boolean markNotclassifiedLandmarks = false;
	public boolean showAllPaths = false;
	/**
	 * The imported-version bounds default to 1 and Integer.MAX_VALUE, so at the default the upper
	 * bound admits every int.
	 */
	public int markMinImportedVersion = 1;
	public int markMaxImportedVersion = Integer.MAX_VALUE;

//	Images
	public BufferedImage imgOrt = ImageProvider.getBufferedImage("bullet_ball_grey.gif");
	public BufferedImage imgOrtOhneName = ImageProvider.getBufferedImage("3.gif");

//	Images Marker
	//	Selektierte Elemente
	public final BufferedImage imgHighlighted = ImageProvider.getBufferedImage("bullet_ball_red.png");
	/**
	 * Loads the same file as imgHighlighted, but as a separate image object.
	 */
	public final BufferedImage imgHighlightedSmall = ImageProvider.getBufferedImage("bullet_ball_red.png");
	//	Kandidaten
	public final BufferedImage imgSelectableCurrent = ImageProvider.getBufferedImage("bullet_ball_green.png");
	//	Keine Kandidaten
	public final BufferedImage imgNonselectableCurrent = ImageProvider.getBufferedImage("bullet_ball_grey.png");
	// Hervorgehoben
	public final BufferedImage imgYellowBullet = ImageProvider.getBufferedImage("bullet_ball_yellow.png");
	// Kleiner Punkt
	public final BufferedImage imgSmalGreyBullet = ImageProvider.getBufferedImage("bullet_ball_grey_verysmall.gif");
	//	Start- und Zielpunkt
	public final BufferedImage imgSelectedItemPeer = ImageProvider.getBufferedImage("bullet_ball_transparent.png");

	// AKtuelle Labels auf der Karte
	public Area textLabels = null;
	// Anzahl der Labels auf der Karte
	public int textLabelCount = 0;

	// Resize
	public int screenwidth = 10000;
	public int screenheight = 10000;

	// Zur Merkerung der Zoomfaktoren:
	public final Extent screenextent = new Extent(new Position3D(0, 0), new Position3D(0, 0));

	// Zur Merkerung der Zoomfaktoren:
	public Extent userextent = new Extent(new Position3D(0, 0), new Position3D(0, 0));

	public double accuracy = 0;

	public int getTextDisplayMode() {

		return textDisplayMode;
	}

	public void setTextDisplayMode(int textDisplayMode) {

		this.textDisplayMode = textDisplayMode;
	}

	/**
	 * Sets or clears the given bits without touching the others, so several flags can be passed at
	 * once. Example: with mode 17, (1, false) gives 17 & ~1 = 16, and then (4, true) gives 16 | 4
	 * = 20.
	 */
	public void setTextDisplayMode(int textDisplayMode, boolean bSelected) {
		if (bSelected)
			this.textDisplayMode |= textDisplayMode;
		else
			this.textDisplayMode &= ~textDisplayMode;
	}

	public boolean isTextDisplayRegion() {

		return textDisplayRegion;
	}

	public void setTextDisplayRegion(boolean textDisplayRegion) {

		this.textDisplayRegion = textDisplayRegion;
	}

	public int getConnectionStateMode() {

		return connectionStateMode;
	}

	public void setConnectionStateMode(int connectionStateMode) {

		this.connectionStateMode = connectionStateMode;
	}

	public void setShowOnlyElbelio(boolean showOnlyElbelio) {

		this.showOnlyElbelio = showOnlyElbelio;
	}

	public boolean getShowOnlyElbelio() {

		return showOnlyElbelio;
	}

	public void setShowOrtSize(boolean showOrtSize) {

		this.showOrtSize = showOrtSize;
	}

	public boolean getShowOrtSize() {

		return showOrtSize;
	}

	public boolean isShowHotels() {

		return showHotels;
	}

	public void setShowHotels(boolean showHotels) {

		this.showHotels = showHotels;
	}

	public boolean isShowShops() {

		return showShops;
	}

	public void setShowShops(boolean showShops) {

		this.showShops = showShops;
	}

	public boolean isShowRegionBoundaries() {

		return showRegionBoundaries;
	}

	public void setShowRegionBoundaries(boolean showRegionBoundaries) {

		this.showRegionBoundaries = showRegionBoundaries;
	}

	/**
	 * Flips the flag, so two calls in a row restore the previous state.
	 */
	public void invertShowRegionBoundaries() {

		showRegionBoundaries = !showRegionBoundaries;
	}

	public boolean isSuppressNonHighlightedPaths() {

		return suppressNonHighlightedPaths;
	}

	public void setSuppressNonHighlightedPaths(boolean suppressNonHighlightedPaths) {

		this.suppressNonHighlightedPaths = suppressNonHighlightedPaths;
	}

	public void invertSuppressNonHighlightedPaths() {

		this.suppressNonHighlightedPaths = !this.suppressNonHighlightedPaths;
	}

	public boolean isShowLakes() {
		return showLakes;
	}

	public void setShowLakes(boolean showLakes) {
		this.showLakes = showLakes;
	}

	public void invertShowLakes() {
		this.showLakes = !this.showLakes;
	}

	public boolean isShowRelief() {
		return showRelief;
	}

	public void setShowRelief(boolean showRelief) {
		this.showRelief = showRelief;
	}

	public void invertShowRelief() {
		this.showRelief = !this.showRelief;
	}

	public boolean isShowNotAcceptedRoads() {
		return showNotAcceptedRoads;
	}

	public void setShowNotAcceptedRoads(boolean showNotAcceptedRoads) {
		this.showNotAcceptedRoads = showNotAcceptedRoads;
	}

	public void invertShowNotAcceptedRoads() {
		this.showNotAcceptedRoads = !this.showNotAcceptedRoads;
	}

	public boolean isShowOnlyCurrentStage() {
		return showOnlyCurrentStage;
	}

	public void setShowOnlyCurrentStage(boolean showOnlyCurrentStage) {
		this.showOnlyCurrentStage = showOnlyCurrentStage;
	}

	public void invertShowOnlyCurrentStage() {
		this.showOnlyCurrentStage = !this.showOnlyCurrentStage;
	}

	public boolean isMarkElbelioPaesse() {

		return markElbelioPaesse;
	}

	public void setMarkElbelioPaesse(boolean markElbelioPaesse) {

		this.markElbelioPaesse = markElbelioPaesse;
	}

	public boolean isMarkNotclassifiedPaths() {
		return markNotclassifiedPaths;
	}

	public void setMarkNotclassifiedPaths(boolean markNotclassifiedPaths) {
		this.markNotclassifiedPaths = markNotclassifiedPaths;
	}

	public boolean isMarkNotclassifiedLandmarks() {
		return markNotclassifiedLandmarks;
	}

	public void setMarkNotclassifiedLandmarks(boolean markNotclassifiedLandmarks) {
		this.markNotclassifiedLandmarks = markNotclassifiedLandmarks;
	}

	/**
	 * Inverse of userToScreen: divides by scale, adds the offset, and negates y because screen y
	 * grows downward while user y grows upward. Example: scale 2, offset (10, 50), screen (100,
	 * 40) gives x = 100/2 + 10 = 60 and y = -40/2 + 50 = 30. A scale of 0 yields infinite or NaN
	 * coordinates. The float intermediates narrow the result to single precision before it is
	 * widened into the returned double.
	 */
	public Point2D.Double screenToUser(Point2D ptSrc) {
		float x = (float) ((ptSrc.getX() / scale) + offsetx);
		float y = (float) ((-ptSrc.getY() / scale) + offsety);
		return new Point2D.Double(x, y);
	}

	/**
	 * Allocates a new point per call; use the two-argument overload to reuse a point in loops.
	 */
	public Point2D.Double userToScreen(Point2D ptSrc) {
		return userToScreen(ptSrc, new Point2D.Double());
	}

	/**
	 * Applies the scale and offset
	 *
	 * @param ptSrc
	 *            the point to transform
	 * @param writeto
	 *            the point which is returned
	 *
	 * @return same as writeto
	 */
	public Point2D.Double userToScreen(Point2D ptSrc, Point2D.Double writeto) {
		// Subtracts the offset, multiplies by scale and negates y. Example: scale 2, offset (10,
		// 50), user (60, 30) gives x = (60-10)*2 = 100 and y = -((30-50)*2) = 40, which
		// round-trips with screenToUser.
		writeto.x = (ptSrc.getX() - offsetx) * scale;
		writeto.y = -((ptSrc.getY() - offsety) * scale);
		return writeto;
	}

	/**
	 * Wandlung von Bildschirm- in Nutzerkoordinaten
	 */
	public Extent screenToUser(Extent extSrc) {
		// Both corners are passed through include on a fresh Extent instead of being assigned as
		// lower-left and upper-right, since the negated y maps the screen's lower-left corner to
		// the larger user y.
		Extent ext = new Extent();
		ext.include(new Position3D(screenToUser(extSrc.getLl())));
		ext.include(new Position3D(screenToUser(extSrc.getUr())));
		return ext;
	}

	public void setMarkPathMode(int markPathMode) {

		this.markPathMode = markPathMode;
	}

	public int getMarkPathMode() {

		return markPathMode;
	}

	public String getMarkAuthor() {

		return markAuthor;
	}

	public void setMarkAuthor(String markAuthor) {

		this.markAuthor = markAuthor;
	}

	public void setMarkMaxImportedVersion(int markMaxImportedVersion) {

		this.markMaxImportedVersion = markMaxImportedVersion;
	}

	public int getMarkMinImportedVersion() {

		return markMinImportedVersion;
	}

	public void setMarkMinImportedVersion(int markMinImportedVersion) {

		this.markMinImportedVersion = markMinImportedVersion;
	}

	/**
	 * Natural logarithm scaled by 1.5: scale 1 gives 0, and a scale of about 7.39 (e squared)
	 * gives 3; a scale of 0 gives negative infinity and a negative scale gives NaN.
	 */
	public double approximateZoomLevel() {
		// returns an approximate zoom level derived from the scale
		return 1.5 * Math.log(scale);
	}
}
