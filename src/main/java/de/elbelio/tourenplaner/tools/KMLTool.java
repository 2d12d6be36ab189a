/*
 * Imports paths from a KML file into the Wege database table, and writes tours, days, single
 * paths, landmarks and GPS analysis results out as KML documents. On import, readKMLFile parses
 * the file and processChildren and evaluatePlacemark fill the instance lists listOrte and
 * listWege; importPathCoordinates then writes back only the paths whose name starts with
 * QUAELDICHID=, each with a thinned copy of its points and its length. Every static writer follows
 * the same order: wrap the stream in a buffered UTF-8 writer, call writeHeader, write folders of
 * placemarks through writePath and writeTourItem, then call writeFooter and close. The style ids
 * written by writeHeader must match the styleUrl values that the placemarks use, such as
 * style_kreuzung, style_ort and style_path_i.
 */
package de.elbelio.tourenplaner.tools;

import com.google.common.collect.ImmutableList;
import com.google.common.xml.XmlEscapers;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Ort;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.tour.TourItem;
import de.elbelio.tourenplaner.common.tour.TourItemMarkerType;
import de.elbelio.tourenplaner.common.tour.TourItemMarkerTypeList;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;
import de.elbelio.tourenplaner.common.util.OtherUtils;
import de.elbelio.tourenplaner.common.util.XMLUtils;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

/**
 * The superclass constructor receives the tool name kmltool. The parse methods and
 * importPathCoordinates share the two instance lists, which are never cleared, so a second import
 * on the same instance also processes the paths from the first file again.
 */
public class KMLTool extends TourenplanerTool {
	/**
	 * Set by evaluateArgs from -kmlfile: or directly by importPathCoordinates; readKMLFile ends
	 * the process when it is still null.
	 */
	private String kmlfile = null;
	/**
	 * Lower-cased text after -mode: as parsed in evaluateArgs.
	 */
	private String mode = null;
	private final String MODE_FINDPATHS = "findpaths";

	/**
	 * One Ort per Point placemark, in document order.
	 */
	private final List<Ort> listOrte = new ArrayList<Ort>();
	/**
	 * One Path per LineString placemark and one merged Path per MultiGeometry placemark, in
	 * document order.
	 */
	private final List<Path> listWege = new ArrayList<Path>();

	private final boolean bDebug = false;

	public KMLTool() {
		super("kmltool");
	}

	/**
	 * The superclass init receives the arguments; the import then uses whatever kmlfile holds
	 * after that call. On any failure the stack trace is printed, the message is logged and exit
	 * is attempted; a second failure during that prints the first exception again.
	 */
	public static void main(String[] args) {
		KMLTool instance = new KMLTool();
		try {
			instance.init(args);
			instance.importPathCoordinates(instance.kmlfile);

			// Prints CoordinateUtils.lonPerMeter for each whole latitude from 35 to 60 inclusive,
			// which is 26 lines; the step of 1.0 is exact in double, so the last value 60.0 is
			// reached.
			for (double lat = 35.0d; lat <= 60.0d; lat += 1.0d) {
				System.out.println("" + lat + ": " + CoordinateUtils.lonPerMeter(lat));
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				log(e.getMessage());
				instance.exit();
			} catch (Exception ex2) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns only the paths that were written to the database. Any exception is printed and the
	 * paths updated up to that point are returned, so a caller cannot tell a partial import from a
	 * complete one.
	 */
	public List<Path> importPathCoordinates(String file) {
		List<Path> imported = new ArrayList<>();
		kmlfile = file;
		try {
			readKMLFile();
			// Uses the connection con from the tool base. The statement is prepared once and
			// reused: all four parameters are set again for every matching path before
			// executeUpdate.
			PreparedStatement pstmt = con.prepareStatement("UPDATE Wege SET Stuetzpunkte = ?, StuetzpunkteReduziert = ?, LaengeGeschaetzt = ? WHERE ID = ?");
			for (Path path : listWege) {
				String name = path.getName();
				if (name != null && name.startsWith("QUAELDICHID=")) {
					// Everything after the prefix becomes the row key; for example,
					// QUAELDICHID=1234 gives the string "1234". writePathlistKML emits names in
					// this form, so its output can be read back here.
					String ID = name.substring("QUAELDICHID=".length());
					double len = path.lengthInKmPrecise();
					pstmt.setString(1, path.getPointsAsKoordinatenString());
					// maxPoints starts at 0, so the estimate below always runs and decides the
					// target point count.
					int maxPoints = 0;
					boolean bDebug = false;
					if (maxPoints <= 0) {
						double estimatedlength = path.lengthInKmPrecise();
						if (estimatedlength > 0.0001) {
							// Allows one kept point per 2 km, rounded half up. For example, 7.3 km
							// gives 3.65 + 0.5 = 4.15, so 4 points; 0.9 km gives 0. Lengths at or
							// below 0.0001 leave 0 as well.
							maxPoints = (int) (estimatedlength / 2.0d + 0.5d);
							System.out.println("Geschätzte Länge: " + estimatedlength);
							System.out.println("Anzahl Stützpunkte: " + maxPoints);
						}
					}
					// Raises the target to at least 2 so both ends of the path can remain; the 0.9
					// km case above ends up with 2 points.
					maxPoints = Math.max(2, maxPoints);
					StringBuilder sbReducedPath = new StringBuilder(100);
					List<Position3D> points = path.getPoints();
					// The removals work on a copy, so the path's own point list keeps its full
					// detail for the list this method returns.
					List<Position3D> neuerWeg = new ArrayList<>(points);
					// Each pass removes exactly one point, so the loop runs size minus maxPoints
					// times; a path already at or below the target is stored unchanged. The
					// branches that follow never remove the first or the last point: a shortest
					// first segment removes point 1, and a shortest last segment removes the
					// second-to-last point.
					while (neuerWeg.size() > maxPoints) {
						// Index des Punktes mit kleinstem Abstand zu den Nachbarn suchen
						int idxKleinsterAbstand = -1;
						// Starts at 1e12, far above any squared difference of coordinate values,
						// so the first segment always becomes the initial minimum.
						double dblKleinsterAbstand = 1000000000.0d * 1000.0d;
						double dblAbstandDavor = 0.0d;
						double dblAbstandDanach = 0.0d;
						double dblLetzterAbstand = 0.0d;
						// Finds the shortest segment i to i+1 by squared distance in raw x/y
						// units, not metres; comparison needs no square root. When the loop ends,
						// dblAbstandDavor holds the segment before the shortest one, or 0 when
						// there is none.
						for (int i = 0; i < neuerWeg.size() - 1; i++) {
							Position3D p1 = neuerWeg.get(i);
							Position3D p2 = neuerWeg.get(i + 1);
							double Abstand = (p2.x - p1.x) * (p2.x - p1.x) + (p2.y - p1.y) * (p2.y - p1.y);
							if (Abstand < dblKleinsterAbstand) {
								dblKleinsterAbstand = Abstand;
								// Holds the segment just before the new minimum; for i = 0 this is
								// the initial 0.
								dblAbstandDavor = dblLetzterAbstand;
								idxKleinsterAbstand = i;
							} else if (i == idxKleinsterAbstand + 1) {
								dblAbstandDanach = Abstand;
							}
							dblLetzterAbstand = Abstand;
						}
						// idxKleinsterAbstand steht nun für den Index des Punktes, der zu den anderen kleinsten Abstand hat
						// bei idxKleinsterAbstand oder idxKleinsterAbstand+1
						if (idxKleinsterAbstand == 0) {
							// erster Punkt -> immer löschen
							neuerWeg.remove(1);
						} else if (idxKleinsterAbstand == neuerWeg.size() - 2) {
							// letzter Punkt -> immer löschen
							neuerWeg.remove(neuerWeg.size() - 2);
						} else if (dblAbstandDavor < dblAbstandDanach) {
							// For an interior shortest segment, removes the end point on the side
							// of the shorter neighbouring segment. For example, with lengths 4, 1,
							// 9 around the minimum, 4 < 9 removes point idx, which merges the
							// segments of length 4 and 1.
							neuerWeg.remove(idxKleinsterAbstand);
						} else {
							// Otherwise, including when the two neighbours are equal, removes
							// point idx+1, which merges the shortest segment with the one after
							// it.
							neuerWeg.remove(idxKleinsterAbstand + 1);
						}
					}
					// The pattern gives between one and five decimals, for example 8.123456
					// becomes 8.12346 and 8 becomes 8.0. DecimalFormat follows the default locale,
					// which may use a comma as the decimal separator, so commas are replaced by
					// dots.
					DecimalFormat fmt = new DecimalFormat("0.0####");
					// neuer Weg mit reduzierter Punktanzahl
					for (Position3D p1 : neuerWeg) {
						sbReducedPath.append(fmt.format(p1.x).replaceAll(",", "."));
						sbReducedPath.append(",");
						sbReducedPath.append(fmt.format(p1.y).replaceAll(",", "."));
						// Each point is written as x,y,0 followed by a space; the third value is
						// always 0 here.
						sbReducedPath.append(",0 ");
					}
					pstmt.setString(2, sbReducedPath.toString());
					pstmt.setDouble(3, len);
					pstmt.setString(4, ID);
					pstmt.executeUpdate();
					imported.add(path);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return imported;
	}

	@Override
	protected void evaluateArgs(String[] args) throws Exception {
		if (args == null) {
			return;
		}
		log("Programmargumente:");
		for (int i = 0; i < args.length; i++) {
			if (args[i].toLowerCase().startsWith("-mode:")) {
				mode = args[i].toLowerCase().substring("-mode:".length());
			} else if (args[i].toLowerCase().startsWith("-kmlfile:")) {
				kmlfile = args[i].substring("-kmlfile:".length());
			}
			log("arg[" + i + "]=" + args[i], 1);
		}
		logParagraph();
	}

	private void readKMLFile() throws Exception {
		// Without a file the whole process exits with status -1 instead of throwing.
		if (kmlfile == null) {
			log("Keine KML-Datei angegeben");
			System.exit((-1));
		}
		log("Einlesen von: " + kmlfile);
		InputStream in = new FileInputStream(kmlfile);
		SAXBuilder parser = new SAXBuilder();
		// keine externen Entitäten oder DTDs laden
		parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// Must run after the features are set, because the builder applies them while parsing.
		Document doc = parser.build(in);
		Element root = doc.getRootElement();
		// Fills listOrte and listWege as a side effect.
		processChildren(root, 0);
		in.close();
	}

	/**
	 * Walks the tree depth first. A Placemark is handed to evaluatePlacemark and not descended
	 * into further, so a Placemark inside another Placemark is never visited. JDOM's getName
	 * returns the local name, so matches ignore the KML namespace.
	 */
	public void processChildren(Element current, int depth) throws Exception {
		List<Element> children = current.getChildren();
		for (Object o : children) {
			Element child = (Element) o;
			if ("Placemark".equals(child.getName())) {
				evaluatePlacemark(child);
			} else {
				processChildren(child, depth + 1);
			}
		}
	}

	/**
	 * Looks only at direct children. If both Point and LineString appear, the coordinates come
	 * from whichever comes later, but the Point branch wins. A MultiGeometry adds its merged path
	 * to listWege right away, and this placemark only supplies its name.
	 */
	private void evaluatePlacemark(Element element) throws Exception {
		List<Element> children = element.getChildren();
		Iterator<Element> iterator = children.iterator();
		String name = "";
		String coordinates = "";
		boolean isPoint = false;
		boolean isPath = false;
		Path multiPath = null;
		while (iterator.hasNext()) {
			Element child = iterator.next();
			if ("name".equals(child.getName())) {
				name = XMLUtils.getInhalt(child);
			}
			if ("Point".equals(child.getName())) {
				isPoint = true;
				coordinates = getInhaltFromChild(child, "coordinates");
			}
			if ("LineString".equals(child.getName())) {
				isPath = true;
				coordinates = getInhaltFromChild(child, "coordinates");
			}
			if ("MultiGeometry".equals(child.getName())) {
				int sizeBefore = listWege.size();
				evaluateMultiGeometry(child);
				if (listWege.size() > sizeBefore) {
					// evaluateMultiGeometry appends at most one path, so the first new entry is
					// the merged one.
					multiPath = listWege.get(sizeBefore);
				}
			}
		}
		if (isPoint) {
			// Splits runs of ';;' with a space and turns a literal &apos; left in the text into an
			// apostrophe.
			name = name.replaceAll(";;", "; ;");
			name = name.replaceAll("&apos;", "'");
			// KML point coordinates read as lon,lat[,alt]. Only the first two tokens are parsed,
			// as x and y; the altitude token is ignored and z is set to 0.
			StringTokenizer tok = new StringTokenizer(coordinates, ",");
			double x = Double.valueOf(tok.nextToken()).doubleValue();
			double y = Double.valueOf(tok.nextToken()).doubleValue();
			Ort ort = new Ort(new Position3D(x, y, 0.0));
			ort.setName(name);
			listOrte.add(ort);
		} else if (isPath) {
			Path path = new Path();
			path.setKoordinaten(coordinates);
			path.setName(name);
			listWege.add(path);
		} else if (multiPath != null) {
			multiPath.setName(name);
		} else {
			log("Found unknown: " + name);
		}
	}

	/**
	 * Joins the LineString sections directly under the MultiGeometry into one path, in document
	 * order. If there are none, nothing is added.
	 */
	private void evaluateMultiGeometry(Element element) {
		List<Element> children = element.getChildren();
		Iterator<Element> iterator = children.iterator();
		List<Path> listSections = new ArrayList<Path>();
		while (iterator.hasNext()) {
			Element child = iterator.next();
			if ("LineString".equals(child.getName())) {
				String coordinates = getInhaltFromChild(child, "coordinates");
				Path path = new Path();
				path.setKoordinaten(coordinates);
				listSections.add(path);
			}
		}
		if (listSections.size() > 0) {
			Path path = new Path();
			// The merged path is filled through the list that getPoints returns, so this relies on
			// that list being the path's own storage.
			List<Position3D> pathpoints = path.getPoints();
			Position3D lastpos = null;
			for (Path section : listSections) {
				List<Position3D> points = section.getPoints();

				for (Position3D pos : points) {
					if (lastpos != null) {
						// Skips a point that getRealDistance puts below 0.001 from the last kept
						// point, which drops the repeated joint where one section starts at the
						// previous section's end.
						if (CoordinateUtils.getRealDistance(pos, lastpos) < 0.001d) {
							continue;
						}
					}
					pathpoints.add(pos);
					lastpos = pos;
				}
			}
			listWege.add(path);
		}
	}

	/**
	 * Returns the text of the first direct child with exactly this name, or null when there is
	 * none.
	 */
	private String getInhaltFromChild(Element element, String name) {
		List<Element> children = element.getChildren();
		for (Element child : children) {
			if (child.getName().equals(name)) {
				return XMLUtils.getInhalt(child);
			}
		}
		return null;
	}

	/**
	 * Writes a complete one-placemark document. The header gets no extent, so no document-level
	 * LookAt is written. Closing the writer also closes the caller's stream.
	 */
	public static void writeLandmarkKML(Landmark item, OutputStream out, String title) throws Exception {
		OutputStreamWriter fKMLOut = new OutputStreamWriter(new BufferedOutputStream(out), StandardCharsets.UTF_8);
		writeHeader(fKMLOut, item.getNameOrID(), null);
		fKMLOut.write("<Placemark>");       fKMLOut.write(TourenplanerApp.LINEFEED);
		// A non-null title replaces the landmark's name or ID as the placemark name.
		fKMLOut.write("   <name>");         if (title != null) fKMLOut.write(xmlText(title)); else fKMLOut.write(xmlText(item.getNameOrID())); fKMLOut.write("</name>");       fKMLOut.write(TourenplanerApp.LINEFEED); fKMLOut.write("<visibility>1</visibility>");      fKMLOut.write(TourenplanerApp.LINEFEED);
		// The description stays empty; the position read here feeds the LookAt and the Point
		// below.
		fKMLOut.write("   <description>"); Position3D pos = item.getPosition();                                                  fKMLOut.write("   </description>");
		fKMLOut.write("   <LookAt>");       fKMLOut.write(TourenplanerApp.LINEFEED);
		fKMLOut.write("      <longitude>"+pos.getX()+"</longitude>"); fKMLOut.write(TourenplanerApp.LINEFEED);
		fKMLOut.write("      <latitude>" +pos.getY()+"</latitude> ");  fKMLOut.write(TourenplanerApp.LINEFEED);
		fKMLOut.write("      <altitude>0</altitude>"); fKMLOut.write(TourenplanerApp.LINEFEED);
		// A fixed viewing range of 5000, wider than the 1000 used for each marker in
		// writeTourItem.
		fKMLOut.write("      <range>5000.0</range>"); fKMLOut.write(TourenplanerApp.LINEFEED);
		fKMLOut.write("      <tilt>0</tilt>"); fKMLOut.write(TourenplanerApp.LINEFEED);
		fKMLOut.write("      <heading>0.0</heading>"); fKMLOut.write(TourenplanerApp.LINEFEED);
		fKMLOut.write("      <gx:altitudeMode>relativeToSeaFloor</gx:altitudeMode>"); fKMLOut.write(TourenplanerApp.LINEFEED);
		fKMLOut.write("   </LookAt>");      fKMLOut.write(TourenplanerApp.LINEFEED);
		fKMLOut.write("   <Point>");        fKMLOut.write(TourenplanerApp.LINEFEED);
		fKMLOut.write("      <coordinates>" + pos.getX() + "," + pos.getY() + "</coordinates>");  fKMLOut.write(TourenplanerApp.LINEFEED);
		fKMLOut.write("   </Point>");       fKMLOut.write(TourenplanerApp.LINEFEED);
		fKMLOut.write("   <styleUrl>#style_ort</styleUrl>");      fKMLOut.write(TourenplanerApp.LINEFEED);
		fKMLOut.write("</Placemark>");      fKMLOut.write(TourenplanerApp.LINEFEED);
		writeFooter(fKMLOut);
		fKMLOut.close();
	}

	/**
	 * The camera is taken from the first path's extent only, so later paths may lie outside the
	 * initial view. An empty list writes a header without a LookAt and no placemarks. With bCodeID
	 * true and no title, every placemark is named QUAELDICHID=<id>, the form importPathCoordinates
	 * reads.
	 */
	public static void writePathlistKML(List<? extends Path> list, OutputStream out, String title) throws Exception {
		OutputStreamWriter fKMLOut = new OutputStreamWriter(new BufferedOutputStream(out), StandardCharsets.UTF_8);
		Extent ext = null;
		if (list.size() > 0) {
			ext = list.get(0).getExtent();
		}
		writeHeader(fKMLOut, title, ext);
		for (Path path : list) {
			writePath(path, fKMLOut, true, null, true);
		}
		writeFooter(fKMLOut);
		fKMLOut.close();
	}

	/**
	 * The same title names both the document and the single placemark.
	 */
	public static void writePathKML(Path path, String title, OutputStream out) throws Exception {
		OutputStreamWriter fKMLOut = new OutputStreamWriter(new BufferedOutputStream(out), StandardCharsets.UTF_8);
		Extent ext = null;
		if (path != null) {
			ext = path.getExtent();
		}
		writeHeader(fKMLOut, title, ext);
		writePath(path, fKMLOut, false, title, true);
		writeFooter(fKMLOut);
		fKMLOut.close();
	}

	/**
	 * Each day's path uses style_path_i, where i is the day index. The header receives
	 * tour.getSize() as the day count so that exactly these styles exist.
	 */
	public static void writeTourKML(Tour tour, OutputStream out, boolean withRoadbookIcons) throws Exception {
		OutputStreamWriter fKMLOut = new OutputStreamWriter(new BufferedOutputStream(out), StandardCharsets.UTF_8);
		String title = tour.getTitle();
		if (title != null) {
			// The fixed suffix is added only to a non-empty title; a null or empty title makes
			// writeHeader fall back to its default name.
			if (title.length() > 0) title = title +" - powered by tourportal.example";
		}
		Extent ext = null;
		// The initial camera frames the first day only, when there is one.
		Day firstday = tour.getDay(0);
		if (firstday != null) {
			ext = firstday.getExtent();
		}
		writeHeader(fKMLOut, title, "ffffaa55", tour.getSize(), ext);
		fKMLOut.write("<Folder>");  fKMLOut.write(TourenplanerApp.LINEFEED);
		fKMLOut.write("<name>Tagesstrecken</name>");  fKMLOut.write(TourenplanerApp.LINEFEED);
		fKMLOut.write("<visibility>1</visibility>");  fKMLOut.write(TourenplanerApp.LINEFEED);
		Path totalpath = new Path();
		List<Position3D> totalpathlist = totalpath.getPoints();
		for (int i = 0; i < tour.getSize(); i++) {
			Day day = tour.getDay(i);
			Path path = day.getTotalPath();
			writePath(path, fKMLOut, false, day.getKMLTitle(), null, "style_path_"+i, true);
			List<Position3D> pathlist = path.getPoints();
			// Day paths are appended in order without removing the point repeated where one day
			// ends and the next begins.
			totalpathlist.addAll(pathlist);
		}
		fKMLOut.write("</Folder>");  fKMLOut.write(TourenplanerApp.LINEFEED);
		// Gesamtstrecke
		if (tour.getSize() > 1 && tour.isContinuous()) {
			fKMLOut.write("<Folder>");  fKMLOut.write(TourenplanerApp.LINEFEED);
			fKMLOut.write("<name>"+TPStrings.get("LABEL_COMPLETE_TRIP")+"</name>"); fKMLOut.write(TourenplanerApp.LINEFEED);
			fKMLOut.write("<visibility>0</visibility>");  fKMLOut.write(TourenplanerApp.LINEFEED);
			writePath(totalpath, fKMLOut, false, TPStrings.get("LABEL_COMPLETE_TRIP")+" " + tour.getDistanceAndClimb(), false);
			fKMLOut.write("</Folder>");  fKMLOut.write(TourenplanerApp.LINEFEED);
		}
		// Marker
		writeRoadbookMarkers(tour, null, fKMLOut);
		// writeRoadbookMarkers closes its folder without a line feed, so one is added here.
		fKMLOut.write(TourenplanerApp.LINEFEED);
		writeFooter(fKMLOut);
		fKMLOut.close();
	}

	/**
	 * @param tour
	 * @param optionalDaySelector Kann {@code null} sein um alle Tage zu exportieren, oder {@code i >= 0}, um nur den Tag mit Nummer {@code i + 1} zu exportieren
	 * @param fKMLOut
	 * @throws Exception
	 */
	private static void writeRoadbookMarkers(final Tour tour, final Integer optionalDaySelector, final OutputStreamWriter fKMLOut) throws Exception {
		fKMLOut.write("<Folder>");  fKMLOut.write(TourenplanerApp.LINEFEED);
		fKMLOut.write("<name>Orte</name>");  fKMLOut.write(TourenplanerApp.LINEFEED);
		fKMLOut.write("<visibility>1</visibility>");  fKMLOut.write(TourenplanerApp.LINEFEED);
		HashSet<String> hsItemsWritten = new HashSet<String>();
		for (Day day: (optionalDaySelector == null ? tour.getDays() : ImmutableList.of(tour.getDay(optionalDaySelector.intValue())))) {
			for (TourItem item: day.getTourItems()) {
				final Landmark landmark = item.getLandmark();
				if (item.isShowInRoadbook()) {
					String prefix = ""; // Markersymbol in Roadbook-Text, falls noetig
					TourItemMarkerType markerType = item.getMarkerType();
					if (markerType != null) {
						TourItemMarkerTypeList.ItemMarkerType type = markerType.id;
						switch (type) {
							case INFO: prefix = TPStrings.get("MENU_TOURITEM_MARKER_INFO") + ": "; break;
							case ZWISCHENZIEL: prefix = TPStrings.get("MENU_TOURITEM_MARKER_ZWISCHENZIEL") + ": "; break;
							case CATERING: prefix = TPStrings.get("MENU_TOURITEM_MARKER_CATERING") + ": "; break;
							case DOWN: prefix = TPStrings.get("MENU_TOURITEM_MARKER_DOWN") + ": "; break;
							case UP: prefix = TPStrings.get("MENU_TOURITEM_MARKER_UP") + ": "; break;
							case WARN: prefix = TPStrings.get("MENU_TOURITEM_MARKER_WARN") + ": "; break;
							// Marker types other than the six listed, and a null marker type,
							// produce no prefix.
							default: prefix = "";
						}
					}
					// Takes the first non-blank of the roadbook name, the GPS name and the
					// landmark name, placed after the marker prefix.
					final String text = prefix + OtherUtils.firstNonblank(item.getRoadbookName(), item.getGPSName(), landmark.getName());
					final String dedup = landmark.getId() + "#" + text;
					if (!hsItemsWritten.contains(dedup)) {
						writeTourItem(landmark, text, fKMLOut);
						hsItemsWritten.add(dedup);
					}
				}
			}
		}
		fKMLOut.write("</Folder>");  
	}

	/**
	 * The camera is taken from the first path's extent. pathColor colours style_kreuzung, which
	 * every path here uses. A day count of -1 writes no per-day styles.
	 */
	public static void writeGPXKML(de.elbelio.tourenplaner.dataimport.gps.GPXTool gpx, OutputStream out,
			boolean bAllItems, String pathColor, String title) throws Exception {
		OutputStreamWriter fKMLOut = new OutputStreamWriter(new BufferedOutputStream(out), StandardCharsets.UTF_8);
		Extent ext = null;
		List<Path> pathlist = gpx.getPaths();
		if (pathlist.size() > 0) {
			ext = pathlist.get(0).getExtent();
		}
		writeHeader(fKMLOut, title, pathColor, -1, ext);
		fKMLOut.write("<Folder>");  fKMLOut.write(TourenplanerApp.LINEFEED);
		fKMLOut.write("<name>Orte</name>");  fKMLOut.write(TourenplanerApp.LINEFEED);
		fKMLOut.write("<visibility>1</visibility>");  fKMLOut.write(TourenplanerApp.LINEFEED);
		List<? extends Landmark> marklist = gpx.getTouchedPoints();
		for (Landmark mark : marklist) {
			// Touched points and local extrema are filtered by this id threshold unless bAllItems
			// is set; cumulation points below are always written.
			if (bAllItems || mark.getId() >= 3000000) {
				writeTourItem(mark, null, fKMLOut);
			}
		}
		marklist = gpx.getLocalExtrema();
		for (Landmark mark : marklist) {
			if (bAllItems || mark.getId() >= 3000000) {
				writeTourItem(mark, null, fKMLOut);
			}
		}
		marklist = gpx.getCumulationPoints();
		for (Landmark mark : marklist) {
			writeTourItem(mark, null, fKMLOut);
		}
		fKMLOut.write("</Folder>");  fKMLOut.write(TourenplanerApp.LINEFEED);
		// Wege
		fKMLOut.write("<Folder>");  fKMLOut.write(TourenplanerApp.LINEFEED);
		fKMLOut.write("<name>Wege</name>");  fKMLOut.write(TourenplanerApp.LINEFEED);
		fKMLOut.write("<visibility>1</visibility>");  fKMLOut.write(TourenplanerApp.LINEFEED);
		for (int i = 0; i < pathlist.size(); i++) {
			Path path = pathlist.get(i);
			// Paths are numbered from 1 in list order, with their length after the number.
			String name = "Path "+(i + 1)+": " + path.lengthInKmRoundedToM() + " km";  
			writePath(path, fKMLOut, false, name, true);
		}
		fKMLOut.write("</Folder>");  fKMLOut.write(TourenplanerApp.LINEFEED);
		writeFooter(fKMLOut);
		fKMLOut.close();
	}

	public static void writeDayKML(Tour tour, Day day, OutputStream out, String link, String linkdescription) throws Exception {
		// Returns before wrapping the stream, so nothing is written and the caller's stream stays
		// open.
		if (day == null) return;
		OutputStreamWriter fKMLOut = new OutputStreamWriter(new BufferedOutputStream(out), StandardCharsets.UTF_8);
		String title = tour.getTitle();
		if (title != null) {
			if (title.length() > 0) title = title +" - powered by tourportal.example";
		}
		Extent ext = day.getExtent();
		writeHeader(fKMLOut, title, ext);
		fKMLOut.write("<Folder>");  fKMLOut.write(TourenplanerApp.LINEFEED);
		fKMLOut.write("<name>Wege</name>");  fKMLOut.write(TourenplanerApp.LINEFEED);
		fKMLOut.write("<visibility>1</visibility>");  fKMLOut.write(TourenplanerApp.LINEFEED);
		Path path = day.getTotalPath();
		String description = null;
		if (link != null) {
			description = "<![CDATA[<a href=\"";
			// The link is escaped for an attribute; for example, a&b becomes a&amp;b. The text
			// goes through the content escaper. The whole anchor sits in CDATA because writePath
			// writes the description unescaped.
			description = description + (link == null ? null : XmlEscapers.xmlAttributeEscaper().escape(link));
			description = description + "\">";
			description = description + xmlText(linkdescription);
			description = description + "</a>]]>";
		}
		writePath(path, fKMLOut, false, day.getKMLTitle(), description, "style_kreuzung", true);
		fKMLOut.write("</Folder>");  fKMLOut.write(TourenplanerApp.LINEFEED);
		// Marker
		writeRoadbookMarkers(tour, day.getDaynumber(), fKMLOut);
		writeFooter(fKMLOut);
		fKMLOut.close();
	}

	@SuppressWarnings("static-method")
	private static void writeTourItem(Landmark item, String textOverride, OutputStreamWriter fKMLOut) throws Exception {
		fKMLOut.write("<Placemark>");                           fKMLOut.write(TourenplanerApp.LINEFEED);
		fKMLOut.write("   <name>");         fKMLOut.write(xmlText(textOverride != null ? textOverride : item.getName()));    fKMLOut.write("</name>");           fKMLOut.write(TourenplanerApp.LINEFEED); fKMLOut.write("<visibility>1</visibility>"); fKMLOut.write(TourenplanerApp.LINEFEED);
		fKMLOut.write("   <description>"); Position3D pos = item.getPosition();                            fKMLOut.write("   </description>");
		fKMLOut.write("   <LookAt>");       fKMLOut.write(TourenplanerApp.LINEFEED);
		fKMLOut.write("      <longitude>"+pos.getX()+"</longitude>"); fKMLOut.write(TourenplanerApp.LINEFEED);
		fKMLOut.write("      <latitude>" +pos.getY()+"</latitude> "); fKMLOut.write(TourenplanerApp.LINEFEED);
		fKMLOut.write("      <altitude>0</altitude>"); fKMLOut.write(TourenplanerApp.LINEFEED);
		fKMLOut.write("      <range>1000.0</range>"); fKMLOut.write(TourenplanerApp.LINEFEED);
		fKMLOut.write("      <tilt>0</tilt>"); fKMLOut.write(TourenplanerApp.LINEFEED);
		fKMLOut.write("      <heading>0.0</heading>"); fKMLOut.write(TourenplanerApp.LINEFEED);
		fKMLOut.write("      <gx:altitudeMode>relativeToSeaFloor</gx:altitudeMode>"); fKMLOut.write(TourenplanerApp.LINEFEED);
		fKMLOut.write("   </LookAt>");      fKMLOut.write(TourenplanerApp.LINEFEED);
		fKMLOut.write("   <Point>");        fKMLOut.write(TourenplanerApp.LINEFEED);
		fKMLOut.write("      <coordinates>"+pos.getX()+","+pos.getY()+"</coordinates>");  fKMLOut.write(TourenplanerApp.LINEFEED);
		fKMLOut.write("   </Point>");       fKMLOut.write(TourenplanerApp.LINEFEED);
		fKMLOut.write("   <styleUrl>#style_ort</styleUrl>");      fKMLOut.write(TourenplanerApp.LINEFEED);
		fKMLOut.write("</Placemark>");      fKMLOut.write(TourenplanerApp.LINEFEED);
	}

	/**
	 * Uses style_kreuzung and no description.
	 */
	private static void writePath(Path path, OutputStreamWriter fKMLOut, boolean bCodeID, String title, boolean visible) throws Exception {
		writePath(path, fKMLOut, bCodeID, title, null, "style_kreuzung", visible);
	}

	/**
	 * A given title is escaped. Without one, the name is the path id, prefixed with QUAELDICHID=
	 * when bCodeID is set. An unprefixed id of -1 becomes the rounded length instead, for example
	 * 12.345 km. Generated names are written without escaping.
	 */
	private static void writePath(Path path, OutputStreamWriter fKMLOut, boolean bCodeID, String title, String description, String style, boolean visible) throws Exception {
		fKMLOut.write("<Placemark>");                           fKMLOut.write(TourenplanerApp.LINEFEED);
		fKMLOut.write("   <name>");         if (title == null) {
			String name = ""; 
			if (bCodeID) name = name + "QUAELDICHID=";
			name = name + String.valueOf(path.getId());
			if ("-1".equals(name)) name = "" + path.lengthInKmRoundedToM() + " km";
			fKMLOut.write(  name);
		} else fKMLOut.write(xmlText(title));
		fKMLOut.write(    "</name>");       fKMLOut.write(TourenplanerApp.LINEFEED);
		Extent ext = path.getExtent();
		if (ext != null) {
			if (ext.isValid()) {
				fKMLOut.write("   <LookAt>");       fKMLOut.write(TourenplanerApp.LINEFEED);
				Position3D midpoint = ext.getMidpoint();
				fKMLOut.write("      <longitude>" + midpoint.getX() + "</longitude>"); fKMLOut.write(TourenplanerApp.LINEFEED);
				fKMLOut.write("      <latitude>" + midpoint.getY() + "</latitude> ");  fKMLOut.write(TourenplanerApp.LINEFEED);
				// The camera is centred on the extent's midpoint with a range of 1.5 times the
				// longest side; for example, 20000 gives 30000.0. It is skipped when the extent is
				// null or invalid.
				double longestSide = ext.getRealLongestSide() * 1.5;
				fKMLOut.write("      <range>" + longestSide + "</range>");     fKMLOut.write(TourenplanerApp.LINEFEED);
				fKMLOut.write("      <altitude>0</altitude>");                 fKMLOut.write(TourenplanerApp.LINEFEED);
				fKMLOut.write("      <heading>0.0</heading>");                 fKMLOut.write(TourenplanerApp.LINEFEED);
				fKMLOut.write("      <tilt>0</tilt>");                         fKMLOut.write(TourenplanerApp.LINEFEED);
				fKMLOut.write("      <gx:altitudeMode>relativeToSeaFloor</gx:altitudeMode>"); fKMLOut.write(TourenplanerApp.LINEFEED);
				fKMLOut.write("   </LookAt>");      fKMLOut.write(TourenplanerApp.LINEFEED);
			}
		}
		fKMLOut.write("<visibility>"); if (visible) {fKMLOut.write("1");} else {fKMLOut.write("0");} fKMLOut.write("</visibility>"); fKMLOut.write(TourenplanerApp.LINEFEED);
		// The description is written as given without escaping, so callers pass ready markup such
		// as the CDATA anchor from writeDayKML.
		fKMLOut.write("   <description>"); if (description != null) fKMLOut.write(description);  fKMLOut.write("   </description>");
		fKMLOut.write("   <LineString>");               fKMLOut.write(TourenplanerApp.LINEFEED);
		fKMLOut.write("      <tessellate>1</tessellate>");         fKMLOut.write(TourenplanerApp.LINEFEED);
		// Uses the same coordinate string format that importPathCoordinates stores as the full
		// point list.
		fKMLOut.write("      <coordinates>" + path.getPointsAsKoordinatenString() + "</coordinates>"); fKMLOut.write(TourenplanerApp.LINEFEED);
		fKMLOut.write("   </LineString>");              fKMLOut.write(TourenplanerApp.LINEFEED);
		fKMLOut.write("   <styleUrl>#"+style+"</styleUrl>");     fKMLOut.write(TourenplanerApp.LINEFEED);
		fKMLOut.write("</Placemark>");                  fKMLOut.write(TourenplanerApp.LINEFEED);
	}

	private static void writeHeader(OutputStreamWriter fKMLOut, String title, Extent ext) throws Exception {
		// Uses the default line colour for style_kreuzung and writes no per-day styles.
		writeHeader(fKMLOut, title, "ffffaa55", -1, ext);
	}

	private static String xmlText(String text) {
		// The content escaper handles &, < and >; null passes through as null.
		return text == null ? null : XmlEscapers.xmlContentEscaper().escape(text);
	}

	/**
	 * Ten line colours for per-day styles, chosen by day index modulo 10, so the eleventh day (i =
	 * 10) reuses the first.
	 */
	private static final String[] daypathColor = new String[]{
		"ffffaa55",
		"ff00ffff",
		"ff7fff00",
		"ff00aaff",
		"ffff55ff",
		"ff00aa00",
		"ff0000ff",
		"ffffffaa",
		"ff00aaaa",
		"ff7f55aa",};

	private static void writeHeader(OutputStreamWriter fKMLOut, String title, String pathColor, int daycount, Extent ext) throws Exception {
		fKMLOut.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		// The gx namespace is declared because every LookAt written here uses gx:altitudeMode.
		fKMLOut.write("<kml xmlns=\"http://earth.google.com/kml/2.1\"  xmlns:gx=\"http://www.google.com/kml/ext/2.2\"> ");
		fKMLOut.write("<Document>");
		// A null or empty title gives the fixed default document name.
		fKMLOut.write("   <name>");         if (title == null || title.length() <= 0) fKMLOut.write("tourportal.example - das Portal für Rennradfahrer"); else fKMLOut.write(xmlText(title)); fKMLOut.write("</name>");
		// The document-level camera is written only for a non-null, valid extent, using the same
		// 1.5 times longest-side range as writePath.
		if (ext != null) {
			if (ext.isValid()) {
				fKMLOut.write("   <LookAt>");       fKMLOut.write(TourenplanerApp.LINEFEED);
				Position3D midpoint = ext.getMidpoint();
				fKMLOut.write("      <longitude>"+midpoint.getX()+"</longitude>"); fKMLOut.write(TourenplanerApp.LINEFEED);
				fKMLOut.write("      <latitude>" +midpoint.getY()+"</latitude> ");  fKMLOut.write(TourenplanerApp.LINEFEED);
				double longestSide = ext.getRealLongestSide() * 1.5;
				fKMLOut.write("      <range>"+longestSide+"</range>"); fKMLOut.write(TourenplanerApp.LINEFEED);
				fKMLOut.write("      <altitude>0</altitude>"); fKMLOut.write(TourenplanerApp.LINEFEED);
				fKMLOut.write("      <heading>0.0</heading>"); fKMLOut.write(TourenplanerApp.LINEFEED);
				fKMLOut.write("      <tilt>0</tilt>"); fKMLOut.write(TourenplanerApp.LINEFEED);
				fKMLOut.write("      <gx:altitudeMode>relativeToSeaFloor</gx:altitudeMode>"); fKMLOut.write(TourenplanerApp.LINEFEED);
				fKMLOut.write("   </LookAt>");      fKMLOut.write(TourenplanerApp.LINEFEED);
			}
		}
		// The fixed styles are written without line feeds. Only style_kreuzung takes the pathColor
		// parameter; the others use constant colours.
		fKMLOut.write("   <Style id=\"style_pass\">");
		fKMLOut.write("       <IconStyle>");
		fKMLOut.write("           <Icon>");
		fKMLOut.write("               <href>root://icons/palette-3.png</href>");
		fKMLOut.write("               <y>64</y>");
		fKMLOut.write("               <w>32</w>");
		fKMLOut.write("               <h>32</h>");
		fKMLOut.write("           </Icon>");
		fKMLOut.write("       </IconStyle>");
		fKMLOut.write("       <LineStyle>");
		fKMLOut.write("           <color>ffffaa55</color>");
		fKMLOut.write("           <width>3</width>");
		fKMLOut.write("       </LineStyle>");
		fKMLOut.write("       <LabelStyle>");
		fKMLOut.write("           <color>ffff5555</color>");
		fKMLOut.write("       </LabelStyle>");
		fKMLOut.write("   </Style>");
		fKMLOut.write("   <Style id=\"style_pass_elbelio\">");
		fKMLOut.write("       <IconStyle>");
		fKMLOut.write("           <Icon>");
		fKMLOut.write("               <href>root://icons/palette-3.png</href>");
		fKMLOut.write("               <y>96</y>");
		fKMLOut.write("               <w>32</w>");
		fKMLOut.write("               <h>32</h>");
		fKMLOut.write("           </Icon>");
		fKMLOut.write("       </IconStyle>");
		fKMLOut.write("       <LineStyle>");
		fKMLOut.write("           <color>ffffaa55</color>");
		fKMLOut.write("           <width>3</width>");
		fKMLOut.write("       </LineStyle>");
		fKMLOut.write("       <LabelStyle>");
		fKMLOut.write("           <color>ffff5555</color>");
		fKMLOut.write("       </LabelStyle>");
		fKMLOut.write("   </Style>");
		fKMLOut.write("   <Style id=\"style_hochpunkt\">");
		fKMLOut.write("       <IconStyle>");
		fKMLOut.write("           <Icon>");
		fKMLOut.write("               <href>root://icons/palette-3.png</href>");
		fKMLOut.write("               <y>64</y>");
		fKMLOut.write("               <w>32</w>");
		fKMLOut.write("               <h>32</h>");
		fKMLOut.write("           </Icon>");
		fKMLOut.write("       </IconStyle>");
		fKMLOut.write("       <LineStyle>");
		fKMLOut.write("           <color>ffffaa55</color>");
		fKMLOut.write("           <width>3</width>");
		fKMLOut.write("       </LineStyle>");
		fKMLOut.write("       <LabelStyle>");
		fKMLOut.write("           <color>ffffaa55</color>");
		fKMLOut.write("       </LabelStyle>");
		fKMLOut.write("   </Style>");
		fKMLOut.write("   <Style id=\"style_hochpunkt_elbelio\">");
		fKMLOut.write("       <IconStyle>");
		fKMLOut.write("           <Icon>");
		fKMLOut.write("               <href>root://icons/palette-3.png</href>");
		fKMLOut.write("               <y>96</y>");
		fKMLOut.write("               <w>32</w>");
		fKMLOut.write("               <h>32</h>");
		fKMLOut.write("           </Icon>");
		fKMLOut.write("       </IconStyle>");
		fKMLOut.write("       <LineStyle>");
		fKMLOut.write("           <color>ffffaa55</color>");
		fKMLOut.write("           <width>3</width>");
		fKMLOut.write("       </LineStyle>");
		fKMLOut.write("       <LabelStyle>");
		fKMLOut.write("           <color>ffffaa55</color>");
		fKMLOut.write("       </LabelStyle>");
		fKMLOut.write("   </Style>");
		fKMLOut.write("   <Style id=\"style_ort\">");
		fKMLOut.write("       <IconStyle>");
		fKMLOut.write("           <Icon>");
		fKMLOut.write("               <href>root://icons/palette-4.png</href>");
		fKMLOut.write("               <x>32</x>");
		fKMLOut.write("               <y>128</y>");
		fKMLOut.write("               <w>32</w>");
		fKMLOut.write("               <h>32</h>");
		fKMLOut.write("           </Icon>");
		fKMLOut.write("       </IconStyle>");
		fKMLOut.write("       <LineStyle>");
		fKMLOut.write("           <color>ffffaa55</color>");
		fKMLOut.write("           <width>3</width>");
		fKMLOut.write("       </LineStyle>");
		fKMLOut.write("       <LabelStyle>");
		fKMLOut.write("           <color>ffff5555</color>");
		fKMLOut.write("       </LabelStyle>");
		fKMLOut.write("   </Style>");
		fKMLOut.write("   <Style id=\"style_kreuzung\">");
		fKMLOut.write("       <IconStyle>");
		fKMLOut.write("           <Icon>");
		fKMLOut.write("               <href>root://icons/palette-4.png</href>");
		fKMLOut.write("               <y>128</y>");
		fKMLOut.write("               <w>32</w>");
		fKMLOut.write("               <h>32</h>");
		fKMLOut.write("           </Icon>");
		fKMLOut.write("       </IconStyle>");
		fKMLOut.write("       <LineStyle>");
		fKMLOut.write("           <color>"+pathColor+"</color>");
		fKMLOut.write("           <width>3</width>");
		fKMLOut.write("       </LineStyle>");
		fKMLOut.write("       <LabelStyle>");
		fKMLOut.write("           <color>ffff5555</color>");
		fKMLOut.write("       </LabelStyle>");
		fKMLOut.write("   </Style>");
		// A day count of 0 or less writes no per-day styles. For example, a count of 3 writes
		// style_path_0 to style_path_2 with the first three colours.
		if (daycount > 0) {
			for (int i = 0; i < daycount; i++) {
				fKMLOut.write("   <Style id=\"style_path_"+i+"\">");
				fKMLOut.write("       <IconStyle>");
				fKMLOut.write("           <Icon>");
				fKMLOut.write("               <href>root://icons/palette-4.png</href>");
				fKMLOut.write("               <y>128</y>");
				fKMLOut.write("               <w>32</w>");
				fKMLOut.write("               <h>32</h>");
				fKMLOut.write("           </Icon>");
				fKMLOut.write("       </IconStyle>");
				fKMLOut.write("       <LineStyle>");
				fKMLOut.write("           <color>" + daypathColor[i % daypathColor.length] + "</color>");
				fKMLOut.write("           <width>3</width>");
				fKMLOut.write("       </LineStyle>");
				fKMLOut.write("       <LabelStyle>");
				fKMLOut.write("           <color>ffff5555</color>");
				fKMLOut.write("       </LabelStyle>");
				fKMLOut.write("   </Style>");
			}
		}
	}

	/**
	 * Closes the Document and kml elements opened by writeHeader, so it must come last and only
	 * after writeHeader. The writer itself stays open for the caller to close.
	 */
	private static void writeFooter(OutputStreamWriter fKMLOut) throws Exception {
		fKMLOut.write("</Document>");
		fKMLOut.write("</kml>");
	}
}
