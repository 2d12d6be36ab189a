/*
 * Base class for command-line tools that read map data from a database over JDBC and log their
 * progress. A subclass calls init, which opens a log file, connects and passes the arguments to
 * evaluateArgs, and calls exit to close the connection and the log. The load methods build a
 * SELECT with an optional WHERE clause from caller-supplied criteria and map each row to Ort,
 * Pass, Facility, Path, Country or Region objects. Orte and Pässe are also stored in hslandmarks,
 * which loadAllPaths uses to attach each path to its endpoints, so landmarks must be loaded before
 * paths. The log writer is static and is shared by all instances.
 */
package de.elbelio.tourenplaner.tools;

import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.common.map.Country;
import de.elbelio.tourenplaner.common.map.Facility;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Ort;
import de.elbelio.tourenplaner.common.map.Pass;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.common.util.FormatUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Basisklasse für Werkzeuge, die Kartendaten aus der Datenbank laden */
public abstract class TourenplanerTool {

	/**
	 * Set by connectDB and reset to null by closeDB.
	 */
	protected Connection con = null;
	/**
	 * Shared statement used by the loaders for Orte, Pässe, Facilities and Wege; the Country and
	 * Region loaders create their own statements.
	 */
	protected Statement stmt = null;
	protected PreparedStatement pstmtInsertOrt = null;
	protected PreparedStatement pstmtMaxOrtsID = null;
	private String JDBCDriverName = "sun.jdbc.odbc.JdbcOdbcDriver";
	private String JDBCConnectionstring = "jdbc:odbc:Elbelio";
	private final String appSignature;
	
	/**
	 * Null when the log file could not be opened; log then writes only to the console.
	 */
	private static OutputStreamWriter fLog = null;

	/**
	 * Filled by loadAllLandmarks and loadAllCols and keyed by id, so an Ort and a Pass with the
	 * same id overwrite each other, with the later load winning.
	 */
	final HashMap<Long, Landmark> hslandmarks = new HashMap<Long,Landmark>();
	/**
	 * Filled by loadAllPaths, keyed by path id.
	 */
	final HashMap<Long, Path> hspaths = new HashMap<Long,Path>();

	public TourenplanerTool(String appSignature){
		this.appSignature = appSignature;
	}
	
	/**
	 * Autocommit is switched on, so each statement is committed on its own.
	 */
	private void connectDB() throws Exception {
		Class.forName(JDBCDriverName);
		con = DriverManager.getConnection(JDBCConnectionstring);
		con.setAutoCommit(true);
		stmt = con.createStatement();
	}

	private void closeDB() throws Exception {
		stmt.close();
		con.close();
		con = null;
	}
	
	/**
	 * The log file name is the directory, then "<signature>_" when a signature is set, then the
	 * current milliseconds and ".log".
	 */
	public void init(String[] args) throws Exception {
		System.out.println("init: 0");
		String filename = "C:\\Projekte\\quaeldich\\Daten\\log\\";
		if(!filename.endsWith("\\")){
			filename += "\\";
		}
		if(appSignature != null && appSignature.length()>0){
			filename += appSignature;
			filename += "_";
		}
		
		filename += System.currentTimeMillis();
		filename += ".log";

		System.out.println("init: 0");
		// A log file that cannot be opened does not stop init; logging continues on the console
		// only.
		try {
			fLog = new OutputStreamWriter(new FileOutputStream(filename));
		} catch (Exception e) {
			fLog = null;
		}
		// Connection errors propagate to the caller. evaluateArgs runs only after the connection
		// exists, so subclasses can query the database from it.
		connectDB();
		if (args != null) {
			evaluateArgs(args);
		}
	}
	
	/**
	 * Must follow a successful init, because closeDB dereferences stmt.
	 */
	public void exit() throws Exception {
		closeDB();
		// Logdatei schließen
		if (fLog != null) {
			fLog.close();
		}
	}

	protected abstract void evaluateArgs(String[] args) throws Exception;
	
	protected List<Ort> loadAllLandmarks() throws Exception{
		return loadAllLandmarks(null);
	}
	
	/**
	 * Criteria are concatenated without separators, so each must carry its own connector, for
	 * example ["Region='X'", " AND Hoehe>1000"] gives "SELECT * FROM Orte WHERE Region='X' AND
	 * Hoehe>1000 ORDER BY OrtsID". A null or empty list adds no WHERE.
	 */
	protected List<Ort> loadAllLandmarks(List<String> criteria) throws Exception {
		ArrayList<Ort> listOrte = new ArrayList<Ort>();
		String sSQL = "SELECT * FROM Orte";
		if (criteria != null && criteria.size() > 0) {
			sSQL = sSQL + " WHERE ";
			for (String criterion : criteria) {
				sSQL = sSQL + criterion;
			}
		}
		sSQL = sSQL + " ORDER BY OrtsID";

		log(sSQL);
		ResultSet rset = stmt.executeQuery(sSQL);
		while (rset.next()) {
			long PassID = rset.getInt("OrtsID");
			String Passname = rset.getString("Ortsname");
			double longitude = rset.getDouble("Longitude");
			double latitude = rset.getDouble("Latitude");
			int hoehe = rset.getInt("Hoehe");
			String region = rset.getString("Region");
			// The position gets altitude 0; the height column is stored separately through
			// setAltitude.
			Ort ort = new Ort(new Position3D(longitude, latitude, 0));
			ort.setName(FormatUtils.decodeHTMLCodes(Passname));
			ort.setAltitude(hoehe);
			ort.setId(PassID);
			ort.setRegion(region);
			listOrte.add(ort);
			hslandmarks.put(PassID, ort);
		}
		rset.close();
		log("" + listOrte.size() + " Orte geladen");
		logParagraph();
		return listOrte;
	}

	protected ArrayList<Pass> loadAllCols() throws Exception {
		return loadAllCols(null);
	}
	
	protected ArrayList<Pass> loadAllCols(List<String> criteria) throws Exception {
		ArrayList<Pass> listPaesse = new ArrayList<Pass>();
		StringBuilder sSQL = new StringBuilder("SELECT * FROM Paesse");
		if (criteria != null && criteria.size() > 0) {
			sSQL.append(" WHERE ");
			for (String criterion : criteria) {
				sSQL.append(criterion);
			}
		}
		sSQL.append(" ORDER BY PassID");

		log(sSQL.toString());
		ResultSet rset = stmt.executeQuery(sSQL.toString());
		while (rset.next()) {
			long PassID = rset.getInt("PassID");
			String Passname = rset.getString("Passname");
			double longitude = rset.getDouble("Longitude");
			double latitude = rset.getDouble("Latitude");
			int hoehe = rset.getInt("Hoehe");
			String region = rset.getString("Region");
			// Unlike Ort, a Pass gets the height both in its constructor and through setAltitude.
			Pass pass = new Pass(longitude, latitude, hoehe);
			pass.setName(FormatUtils.decodeHTMLCodes(Passname));
			pass.setAltitude(hoehe);
			pass.setId(PassID);
			pass.setRegion(region);
			listPaesse.add(pass);
			hslandmarks.put(PassID, pass);
		}
		rset.close();
		log("" + listPaesse.size() + " Pässe geladen");
		logParagraph();
		return listPaesse;
	}
	
	public ArrayList<Facility> loadAllHotels(List<String> criteria) throws Exception {
		ArrayList<Facility> listPaesse = new ArrayList<Facility>();
		StringBuilder sSQL = new StringBuilder("SELECT * FROM Facilities");
		if (criteria != null && criteria.size() > 0) {
			sSQL.append(" WHERE ");
			for (String criterion : criteria) {
				sSQL.append(criterion);
			}
		}
		sSQL.append(" ORDER BY ID");

		log(sSQL.toString());
		ResultSet rset = stmt.executeQuery(sSQL.toString());
		while (rset.next()) {
			long id = rset.getInt("id");
			String name = rset.getString("name");
			String type = rset.getString("type");
			double longitude = rset.getDouble("Longitude");
			double latitude = rset.getDouble("Latitude");
			String region = rset.getString("Region");
			Facility mark = new Facility(longitude, latitude, 0);
			// Type "s" maps to 5 and "h" to 4, case-insensitively; any other type is reported on
			// the console, skipped and not counted. Facilities are not put into hslandmarks.
			if("s".equalsIgnoreCase(type)){
				mark.setType(5);
			}else if("h".equalsIgnoreCase(type)){
				mark.setType(4);
			}else{
				System.out.println("Unknown type '"+type+"' for facility id: "+id);
				continue;
			}
			mark.setUrl(rset.getString("url"));
			mark.setDescription(rset.getString("description"));
			mark.setName(FormatUtils.decodeHTMLCodes(name));
			mark.setId(id);
			mark.setRegion(region);
			listPaesse.add(mark);
		}
		rset.close();
		log("" + listPaesse.size() + " Facilities geladen");
		logParagraph();
		return listPaesse;
	}
	
	protected ArrayList<Path> loadAllPaths() throws Exception {
		return loadAllPaths(null);
	}
	
	/** Alle Wege laden.
	 * @throws Exception */
	protected ArrayList<Path> loadAllPaths(List<String> criteria) throws Exception {
		ArrayList<Path> listWege = new ArrayList<Path>();
		boolean bDebug = false;
		StringBuilder sSQL = new StringBuilder("SELECT * FROM Wege ");
		if (criteria != null && criteria.size() > 0) {
			sSQL.append(" WHERE ");
			for (String criterion : criteria) {
				sSQL.append(criterion);
			}
		}
		sSQL.append(" ORDER BY id");

		log(sSQL.toString());
		ResultSet rset = stmt.executeQuery(sSQL.toString());
		while (rset.next()) {
			long ID = rset.getInt("ID");
			long StartID = rset.getInt("StartID");
			long EndID = rset.getInt("EndID");
			String Stuetzpunkte = rset.getString("Stuetzpunkte");
			double laenge = rset.getDouble("Laenge");
			// A stored length near zero (below 0.0001) falls back to the LaengeGeschaetzt column.
			if (Math.abs(laenge) < 0.0001) {
				laenge = rset.getDouble("LaengeGeschaetzt");
			}
			String Autor = rset.getString("author");

			boolean bHabeEndpunkte = true;
			boolean bHabeStuetzpunkte = false;
			// Rows without both a positive start id and a positive end id are skipped entirely.
			if (StartID > 0 && EndID > 0) {
				if (Stuetzpunkte != null) {
					Stuetzpunkte = Stuetzpunkte.trim();
					if (Stuetzpunkte.length() > 0) {
						bHabeStuetzpunkte = true;
					}
				}

				// If either endpoint is not in hslandmarks, the path is still created and stored,
				// but without endpoints and without being registered on any landmark.
				Landmark StartPass = hslandmarks.get(StartID);
				if (StartPass == null) {
					bHabeEndpunkte = false;
				}
				Landmark EndPass = hslandmarks.get(EndID);
				if (EndPass == null) {
					bHabeEndpunkte = false;
				}
				Path NeuerWeg = new Path();
				NeuerWeg.setLaengeForStored(laenge);
				NeuerWeg.setId(ID);
				NeuerWeg.setStartID(StartID);
				NeuerWeg.setEndID(EndID);
				NeuerWeg.setAuthor(Autor);
				if (bHabeEndpunkte) {
					NeuerWeg.setStartPoint(StartPass);
					NeuerWeg.setEndPoint(EndPass);
					// Both landmarks keep a reference back to the path.
					StartPass.registerPath(NeuerWeg);
					EndPass.registerPath(NeuerWeg);
				}
				if (bHabeStuetzpunkte) {
					// If the support points cannot be parsed, only the path id is printed and the
					// path is kept without points.
					try{
						NeuerWeg.setPointsFromKoordinatenString(Stuetzpunkte, null);
					}catch(Exception e){
						System.out.println(NeuerWeg.getId());
					}
				}
				hspaths.put(NeuerWeg.getId(), NeuerWeg);
				listWege.add(NeuerWeg);
			}
		}
		rset.close();
		log("" + listWege.size() + " Wege geladen");
		logParagraph();
		return listWege;
	}

	/**
	 * Searches linearly and returns null if the selected list is null or holds no match; for
	 * example id 42 is looked up in cols and id 1000005 in landmarks.
	 */
	public static Landmark getLandmarkByID(long id, List<Ort> landmarks, List<Pass> cols){
		Landmark rc = null;
		List<? extends Landmark> listtosearch;
		// IDs unter 1000000 sind Pässe, alle anderen Orte
		if(id<1000000L){
			listtosearch = cols;
		}else{
			listtosearch = landmarks;
		}
		if(listtosearch == null){
			return null;
		}
		
		for (Landmark mark : listtosearch) {
			if(mark.getId() == id){
				return mark;
			}
		}
		return rc;
	}
	

	public HashMap<String,Country> loadAllCountries(ArrayList<String> criteria) throws Exception {
		HashMap<String,Country> rc = new HashMap<String,Country>();
		StringBuilder sSQL = new StringBuilder("SELECT * FROM Laender");
		if (criteria != null && criteria.size() > 0) {
			sSQL.append(" WHERE ");
			for (String criterion : criteria) {
				sSQL.append(criterion);
			}
		}
		sSQL.append(" order by Name");
		
	  // A new statement rather than the shared one; rows with the same ID overwrite each other in
	  // the map, and this loader writes nothing to the log.
	  Statement stmt = con.createStatement();
		ResultSet rset = stmt.executeQuery(sSQL.toString());
		while (rset.next()) {
			String id = rset.getString("ID");
			String name = rset.getString("Name");
			rc.put(id, new Country(id, name));
		}
		rset.close();
		return rc;
	}
	

	public List<Region> loadAllRegions(List<String> criteria,Map<String,Country> hsCountries) throws Exception {
		ArrayList<Region> rc = new ArrayList<>();
		StringBuilder sSQL = new StringBuilder("SELECT * FROM Regionen");
		if (criteria != null && criteria.size() > 0) {
			sSQL.append(" WHERE ");
			for (String criterion : criteria) {
				sSQL.append(criterion);
			}
		}
		sSQL.append(" order by Region");
		
		Statement stmt = con.createStatement();
		ResultSet rset = stmt.executeQuery(sSQL.toString());
		while (rset.next()) {
			long ID = rset.getLong("ID");
			String sRegion = rset.getString("region");
			String sBoundary = rset.getString("boundary");
			String sCountry = rset.getString("Land");
			// One leading and one trailing semicolon are stripped before the lookup, so ";CH;"
			// becomes "CH"; a key not present in hsCountries leaves the region's country null.
			if(sCountry.startsWith(";")){
				sCountry = sCountry.substring(1);
			}
			if(sCountry.endsWith(";")){
				sCountry = sCountry.substring(0,sCountry.length()-1);
			}
			Region region = new Region(ID, sRegion);
			Country country = hsCountries.get(sCountry);
			region.setCountry(country);
			// A non-empty boundary string is turned into a Path and used as the region's outline.
			if(sBoundary!=null && sBoundary.length()>0){
				Path path = new Path();
				path.setKoordinaten(sBoundary);
				region.setBoundary(path);
			}
			rc.add(region);
		}
		rset.close();
		return rc;
	}
	
	/**
	 * Finds the landmark nearest to a coordinate by Euclidean distance in degrees, pairing
	 * longitude with the position's Y and latitude with its X; the result is the id cast to int.
	 * -1 is returned for an empty list or when the best distance exceeds 0.01, so a best match at
	 * 0.005 returns its id while one at 0.02 returns -1.
	 */
	public static int guessLandmarkID(double longitude, double latitude, List<Landmark> landmarks){
		double min = 1000;
		int rc = -1;
		double checked=1000;
		String bestguess ="";
		for (Landmark pass : landmarks) {
			double dist = (longitude-pass.getPosition().getY())*(longitude-pass.getPosition().getY());
			dist += (latitude-pass.getPosition().getX())*(latitude-pass.getPosition().getX());
			dist = Math.sqrt(dist);
			if(dist<min){
				// checked keeps the previous best distance at the time of the last improvement and
				// is printed only for diagnostics.
				checked = min;
				min = dist;
				rc = (int)pass.getId();
				bestguess = pass.getName();
			}
		}

		System.out.println("    "+bestguess+" ; "+checked+"; "+min);
		if(min>0.01){
			rc = -1;
		}
		return rc;
	}
	
	protected static void logError(String sLog) throws IOException {
		log("ERROR: " + sLog, 0);
	}

	protected static void log(String sLog) throws IOException {
		log(sLog, 0);
	}

	/**
	 * Each line gets an "HH:mm:ss ; " prefix and four spaces per indent level, and is flushed to
	 * the file right away and echoed to the console.
	 */
	protected static void log(String sLog, int iIndent) throws IOException {
		// Logfile führen
		GregorianCalendar today = (GregorianCalendar) GregorianCalendar.getInstance();
		SimpleDateFormat dateformat = new SimpleDateFormat("HH:mm:ss ; ");
		String s = dateformat.format(today.getTime());
		StringBuffer sbres = new StringBuffer(s);
		for (int i = 0; i < iIndent; i++) {
			sbres.append("    ");
		}
		sbres.append(sLog);
		sbres.append(TourenplanerApp.LINEFEED);
		s = sbres.toString();
		if (fLog != null) {
			fLog.write(s);
			fLog.flush();
		}
		System.out.print(s);
	}

	/**
	 * The separator is written to the file without a flush, so it reaches the disk with the next
	 * log call or when the writer is closed.
	 */
	protected static void logParagraph() throws IOException {
		final String s = "==================================================================================\r\n";
		if (fLog != null) {
			fLog.write(s);
		}
		System.out.print(s);
	}
}
