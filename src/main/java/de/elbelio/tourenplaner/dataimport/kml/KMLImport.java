/*
 * Imports placemarks from a KML file, or from the first entry of a zip archive, into the Orte and
 * WEGE tables. Parsing walks the XML tree and fills the shared lists orte (point placemarks) and
 * wege (line placemarks). loadKMLFile then gives each entry a new ID from the data source and
 * works out the regions it lies in. It skips points that duplicate a known landmark, links each
 * path to the nearest existing landmarks, and inserts the rows through statements prepared in the
 * constructor. It returns the set of regions touched.
 */
package de.elbelio.tourenplaner.dataimport.kml;

import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.client.data.DBDataSource;
import de.elbelio.tourenplaner.client.data.TourenplanerDataSource;
import de.elbelio.tourenplaner.common.map.Country;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.MapList;
import de.elbelio.tourenplaner.common.map.Ort;
import de.elbelio.tourenplaner.common.map.Pass;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.common.map.RegionMap;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;
import de.elbelio.tourenplaner.common.util.FormatUtils;
import de.elbelio.tourenplaner.tools.SRTMTool;
import de.elbelio.tourenplaner.tools.TourenplanerTool;

import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Text;
import org.jdom2.input.SAXBuilder;

public class KMLImport {


	final TourenplanerDataSource datasource;

	/**
	 * Both statements are prepared once per instance and re-bound for every inserted row; they
	 * stay null if preparing them fails.
	 */
	PreparedStatement pstmtOrte = null;
	PreparedStatement pstmtPaths = null;

	Connection con = null;
	Statement stmt = null;

	/**
	 * Filled only by evaluatePlacemark while parsing and only read afterwards by loadKMLFile;
	 * nothing here clears them.
	 */
	final List<OrtsData> orte = new ArrayList<>();
	final List<PathData> wege = new ArrayList<PathData>();
	
	public KMLImport(final TourenplanerDataSource datasource) {
		this.datasource = datasource;
		try {
			// The data source must be a DBDataSource: a failing cast throws ClassCastException,
			// which the SQLException handler below does not catch.
			con = ((DBDataSource) datasource).con;
			stmt = con.createStatement();
			pstmtOrte = con.prepareStatement(
		"INSERT INTO Orte (OrtsID,Ortsname, Longitude, Latitude, Region, Hoehe) VALUES (?,?,?,?,?,?)");
			pstmtPaths = con.prepareStatement(
		"INSERT INTO WEGE (ID,  StartID, EndID, LaengeGeschaetzt, Stuetzpunkte, Region) VALUES (?,?,?,?,?,?)");
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Returns every region a new point or path falls into, or an empty set if regions or landmarks
	 * cannot be loaded.
	 */
	public HashSet<Region> loadKMLFile(final String gpxfile, final MapList loadedMaps, final List<Country> countrylist) {
		final HashSet<Region> affectedRegions = new HashSet<Region>();
		try {
			ZipFile file = null;
			InputStream in = null;
			// Only a name ending in ".kml" is read as plain XML; any other name, for example
			// "tour.kmz", is opened as a zip and only its first entry is parsed.
			if (gpxfile.endsWith(".kml")) {
				in = new FileInputStream(gpxfile);
			}
			else {
				file = new ZipFile(gpxfile);
				Enumeration<? extends ZipEntry> entries = file.entries();
				if (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					in = file.getInputStream(entry);
				}
			}
			final SAXBuilder parser = new SAXBuilder();
			// keine externen Entities aufloesen
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			final Document doc = parser.build(in);
			
			final Element root = doc.getRootElement();
			// Parsing must finish before the insert loops below, because they read only what
			// evaluatePlacemark collected into orte and wege.
			processChildren(root, 0);

			in.close();
			if (file!= null)
				file.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The next free IDs are fetched once and then incremented locally, so the rows of one
		// import get consecutive IDs.
		int nextortsid = datasource.getNextOrtsID();
		int nextpathsid = datasource.getNextPathID();

		final List<Landmark> newLandmarks = new ArrayList<Landmark>();
		final List<Landmark> alllandmarks = new ArrayList<Landmark>();

		List<Region> regionen;

		final List<Ort> allOrt;
		final List<Pass> allCol;

		try {
			regionen = datasource.loadAllRegions(null);
			allOrt = loadAllLandmarks();
			allCol = loadAllCols();
			alllandmarks.addAll(allOrt);
			alllandmarks.addAll(allCol);
		} catch (Exception e1) {
			e1.printStackTrace();
			// Nothing has been inserted or added to affectedRegions yet, so this returns an empty
			// set.
			return affectedRegions;
		}

		Iterator<OrtsData> iterator = orte.iterator();
		while (iterator.hasNext()) {
			boolean bIdenticalLandmarkFound = false;
			OrtsData data = iterator.next();
			try {
				// The ID is used up even when the marker is skipped further down, so the inserted
				// IDs can have gaps.
				int ortsid = nextortsid++;

				Ort mark = new Ort(new Position3D(data.longitude, data.latitude, 0.0));
				mark.setName(data.name);
				mark.setId(ortsid);
				if ((data.name == null) || (data.name.length() == 0))
					mark.setType(3);
				else
					mark.setType(2);
				
				newLandmarks.add(mark);
				// The mark joins alllandmarks before the duplicate and name checks, so the path
				// endpoints below are matched against it whether or not its row is written.
				alllandmarks.add( mark);

				final Iterator<Region> iterRegion = regionen.iterator();
				// Each matching region ID is wrapped in semicolons; for example, regions 4 and 7
				// give ";4;;7;".
				String sRegion = "";
				
				while (iterRegion.hasNext()) {
					final Region region = iterRegion.next();
					if (region.isInRegion(mark.getPosition())) {
						RegionMap map = null;
						// Maps are checked only when loadedMaps is given; a map loaded here is
						// added to loadedMaps, so later markers in the same region reuse it.
						if (loadedMaps != null) {
							map = loadedMaps.getMapByRegion(region.getID());
							if (map == null) {
								map = datasource.loadMap(region.getCountryID(), region.getID(), loadedMaps, countrylist, null, null);
								loadedMaps.addComplete(map);
							}
						}
						
						if (map != null) {
							if (map.hasIdenticalLandmark(mark.getPosition())) {
								bIdenticalLandmarkFound = true;
							}
						}
						// The region is recorded as affected even when a duplicate was found,
						// because it is added before the skip below.
						affectedRegions.add(region);
						sRegion += ";" + region.getID() +";";
					}
				} // while Regionen		
				if (bIdenticalLandmarkFound) {
					continue; // zum naechsten Marker
				}

				// Namen etwas verbessern
				if (data.name != null) {
					// The name is compared in lower case; a name containing this word drops the
					// marker entirely, while "ohne name" and "untitled" only blank the name.
					if (data.name.toLowerCase().indexOf("h"+ (char) (0x00e4)+"ufung") > -1)
						continue; // zum naechsten Marker
					if (data.name.toLowerCase().indexOf("ohne name") > -1)
						data.name = ""; // nicht einfuegen
					else if (data.name.toLowerCase().indexOf("untitled") > -1)
						data.name = ""; // nicht einfuegen
				}

				// Höhe, soweit vorhanden, einfügen
				try {
					// The height is looked up only when the SRTM root setting is non-empty;
					// otherwise it keeps the value parsed from the name, or 0. A new SRTMTool is
					// created for every marker.
					String root = UserSettings.getInstance().key_ADMIN_SRTMROOT.get();
					if ((root != null) && (root.length() > 0)) {
						final SRTMTool srtmtool = new SRTMTool(root, ((DBDataSource)datasource).con);
						data.height = srtmtool.getHeight(data.latitude, data.longitude);
					}
				}
				catch (Exception e) {
 					e.printStackTrace();
				}
				// A height the tool cannot supply comes back as NaN and is stored as 0.
				if (Double.isNaN(data.height))
					data.height = 0;
					
				// The parameter order matches the column list of the INSERT prepared in the
				// constructor.
				pstmtOrte.setInt(1, ortsid);
				pstmtOrte.setString(2, data.name);
				pstmtOrte.setDouble(3, data.longitude);
				pstmtOrte.setDouble(4, data.latitude);
				pstmtOrte.setString(5, sRegion);
				pstmtOrte.setDouble(6, data.height); // Höhe

				pstmtOrte.executeUpdate();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		
		// Paths einfügen
		Iterator<PathData> iterator2 = wege.iterator();
		while (iterator2.hasNext()) {
			// The ID is taken before anything that can fail, so a failed insert still uses up its
			// ID.
			final int pathid = nextpathsid++;
				
			PathData data = iterator2.next();
			
			int startid = -1;
			int endid = -1;
			final Path path = new Path();
			path.setKoordinaten(data.coordinates);
			final List<Position3D> points = path.getPoints();
			// Endpoints are guessed only for two or more points; otherwise both IDs stay -1 and
			// start and end come back null.
			if (points.size() >= 2) {
				Position3D point = points.get(0);
				// guessLandmarkID takes latitude (Y) first, then longitude (X).
				startid = TourenplanerTool.guessLandmarkID(point.getY(), point.getX(), alllandmarks);
				point = points.get(points.size()- 1);
				endid = TourenplanerTool.guessLandmarkID(point.getY(), point.getX(), alllandmarks);
			}
			// can return null
			final Landmark start = TourenplanerTool.getLandmarkByID(startid, allOrt, allCol);
			final Landmark end = TourenplanerTool.getLandmarkByID(endid, allOrt, allCol);
			
			path.setStartPoint(start);
			path.setEndPoint(end);
			final Iterator<Region> iterRegion = regionen.iterator();
			String sRegion = "";
			while (iterRegion.hasNext()) {
				final Region region = iterRegion.next();
				if (region.isInRegion(path)) {
					affectedRegions.add(region);
					sRegion += ";" + region.getID() +";";
				}
			}
			
			final double newlen = path.lengthInKmPrecise();
			
			/*
			 * Wenn als Länge 0 ermittelt wurde, dann wird als Entfernung die Luftlinie verwendet. Das ist nicht korrekt, da die Strecke ja auch Kurven beinhaltet,
			 * aber besser als 0
			 */
			double newlen2 = newlen;
			// The straight-line fallback needs both endpoints resolved; if either is null the
			// length stays 0.
			if ((newlen == 0) && (start != null) && (end != null)) {
				Position3D p1 = start.getPosition();
				Position3D p2 = end.getPosition();
				newlen2 = CoordinateUtils.getRealDistance(p1.getY(), p1.getX(), p2.getY(), p2.getX());
				// runden auf m
				newlen2 = (int) (newlen2 * 1000 / 1000) / (double) 1000;
			}

			try { 

				pstmtPaths.setInt(1, pathid);
				pstmtPaths.setInt(2, startid);
				pstmtPaths.setInt(3, endid);
				pstmtPaths.setDouble(4, newlen2);
				// The raw coordinate text is stored, with the leading newlines already stripped by
				// PathData.
				pstmtPaths.setString(5, data.coordinates);
				pstmtPaths.setString(6, sRegion);
					
				pstmtPaths.executeUpdate();
			} catch (SQLException e) {
				e.printStackTrace();
			}			
		}		
		return affectedRegions;
	}

	/**
	 * bearbeitet rekursiv die Unterknoten
	 * @throws Exception
	 */
	public void processChildren( final Element current, final int depth) throws Exception {
		String name;

		final List<Element> children = current.getChildren();

		for (Element child : children) {
			name = child.getName();

			if ("Placemark".equals(name)) {
				evaluatePlacemark(child);
			}
			else {
				processChildren(child, depth + 1);
			}
		}
	}

	/**
	 * A placemark with both a LineString and a Point prints an error, and the later one sets the
	 * type. A NumberFormatException or a missing token in the Point coordinates propagates up to
	 * loadKMLFile and ends the parse.
	 */
	private void evaluatePlacemark(Element placemark) {
		final Iterator<Element> iterator = placemark.getChildren().iterator();
		String itemname = "";
		String coordinates = "";
		String position = "";
		int type = 0;
		while (iterator.hasNext()) {
			final Element child = iterator.next();
			
			final String name = child.getName();
			if ("name".equals(name)) {
				itemname = getInhalt(child);
				itemname = (itemname == null) ? "" : itemname.trim();
			}
			else if ("LineString".equals(name)) {
				if (type != 0)
					System.out.println("ERROR: , type already set");
				type = 2; // Weg
				coordinates = getChildValue(child, "coordinates");
			}
			else if ("Point".equals(name)) {
				if (type != 0)
					System.out.println("ERROR: , type already set");
				type = 1;	// Ort
				position = getChildValue(child, "coordinates");
			}
		}
		if (type == 1) {
			// KML lists the coordinates as "longitude,latitude[,altitude]", so "13.4,52.5,0" gives
			// longitude 13.4 and latitude 52.5; any altitude is ignored.
			final StringTokenizer tok = new StringTokenizer(position, ",");
			double dblLongitude = Double.valueOf(tok.nextToken());
			double dblLatitude = Double.valueOf(tok.nextToken());
			orte.add(new OrtsData(itemname, dblLongitude, dblLatitude));
			System.out.println("Point: " + itemname + ", " + position);
		}
		else if (type == 2) {
			wege.add(new PathData(itemname, coordinates));
			System.out.println("Path: " + itemname + ", " + coordinates);
		}
	}

	/**
	 * Returns the text of the last direct child with the given name, or "" if there is none.
	 */
	private String getChildValue(Element elem, String attname) {
		final Iterator<Element> iterator = elem.getChildren().iterator();
		String rc = "";
		while (iterator.hasNext()) {
			final Element child = iterator.next();
			final String name = child.getName();
			if (attname.equals(name)) {
				if (rc.length() > 0)
					System.out.println("ERROR: duplicate value for: " + attname);
				rc = getInhalt(child);
			}
		}
		
		return rc;		
	}

	
	/**
	 * Hilfsfunktion:
	 * auch der Inhalt eines Elements ist ein Unterknoten, der String in diesem
	 * wird dabei nicht direkt gefunden, sondern muss aus der Unterliste
	 * abgefragt werden.
	 */
	private String getInhalt(final Element element) {
		// Returns the last Text node among the element's content, or null when the element holds
		// no text.
		String rc = null;
		final Iterator<Content> listiterator = element.getContent().iterator();

		while (listiterator.hasNext()) {
			Object obj = listiterator.next();
			if (obj instanceof Text) {
				rc = ((Text) obj).getText();
			}
		} // while
		return rc;
	}

	/**
	 * Laden aller Orte aus der DB.
	 * 
	 * @return lister der geladenen Orte
	 * @throws Exception
	 */
	protected List<Ort> loadAllLandmarks() throws Exception {

		final List<Ort> listOrte = new ArrayList<>();

		String sSQL = "SELECT * FROM Orte ORDER BY OrtsID";
		
		// This reuses the shared Statement from the constructor, so it must be called after the
		// constructor has succeeded.
		ResultSet rset = stmt.executeQuery(sSQL);

		while (rset.next()) {
			// The ID is read as int and widened to long for setId.
			long PassID = rset.getInt("OrtsID");
			String Passname = rset.getString("Ortsname");
			double longitude = rset.getDouble("Longitude");
			double latitude = rset.getDouble("Latitude");
			int hoehe = rset.getInt("Hoehe");
			String region = rset.getString("Region");

			final Ort ort = new Ort(new Position3D(longitude, latitude, 0.0));
			ort.setName(FormatUtils.decodeHTMLCodes(Passname));
			ort.setAltitude(hoehe);
			ort.setId(PassID);
			ort.setRegion(region);
			
			listOrte.add(ort);
		}

		rset.close();
		
		return listOrte;
	}

	/**
	 * Laden aller Paesse aus der DB.
	 * 
	 * @return Liste der geladenen Paesse
	 * @throws Exception
	 */
	protected List<Pass> loadAllCols() throws Exception {
		// Same shape as loadAllLandmarks, but builds Pass objects from the Paesse table.
		final List<Pass> listPaesse = new ArrayList<>();

		String sSQL = "SELECT * FROM Paesse ORDER BY PassID";
		
		ResultSet rset = stmt.executeQuery(sSQL);

		while (rset.next()) {
			long PassID = rset.getInt("PassID");
			String Passname = rset.getString("Passname");
			double longitude = rset.getDouble("Longitude");
			double latitude = rset.getDouble("Latitude");
			int hoehe = rset.getInt("Hoehe");
			String region = rset.getString("Region");

			final Pass pass = new Pass(longitude, latitude, 0.0);
			pass.setName(FormatUtils.decodeHTMLCodes(Passname));
			pass.setAltitude(hoehe);
			pass.setId(PassID);
			pass.setRegion(region);
			
			listPaesse.add(pass);
		}

		rset.close();
		
		return listPaesse;
	}


	/**
	 * Holds one parsed point until it is inserted; name and height may still be changed by
	 * loadKMLFile.
	 */
	private class OrtsData {
		String name;
		final double latitude;
		final double longitude;
		double height = 0;
		
		public OrtsData(String name, double longitude, double latitude) {
			// The match is case-sensitive; for example, "Gipfel, höhe: 1234" gives the name
			// "Gipfel" and height 1234.0. Unparsable text leaves the height at 0, and name must
			// not be null.
			int idxheight = name.indexOf(", höhe:");
			if (idxheight != -1) {
				String sHeight = name.substring(idxheight + ", höhe:".length()).trim();
				name = name.substring(0, idxheight).trim();
				try {
					height = Double.parseDouble(sHeight);
				}
				catch (Exception e) {
					// nicht konvertierbar
				}
			}
			
			this.name = name;
			this.latitude = latitude;
			this.longitude = longitude;
		}
	}
	private class PathData {
		final String coordinates;
	
		public PathData( String name, String coordinates) {
			// Only leading "\n" characters are removed, not spaces or "\r"; the name parameter is
			// not kept.
			while (coordinates.startsWith("\n"))
				coordinates = coordinates.substring(1);
			this.coordinates = coordinates;
		}		
	}

}
