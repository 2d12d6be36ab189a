/*
 * Command-line maintenance tool that rewrites routes stored in the Wege table and related tables,
 * choosing one job from the -mode argument. main calls init, which is expected to pass the
 * arguments to evaluateArgs, and then calls process, which dispatches on the lowercased mode. The
 * jobs recompute estimated lengths, resample heights from SRTM data, reformat coordinate strings,
 * split one route at given landmarks, and reverse coordinate strings held in a helper table. They
 * share the inherited connection con and statement stmt, and the route and landmark caches that
 * the loadAll methods fill.
 */
package de.elbelio.tourenplaner.tools;

import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Ort;
import de.elbelio.tourenplaner.common.map.Pass;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.tour.Profile;
import de.elbelio.tourenplaner.common.tour.ProfilePoint;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;
import de.elbelio.tourenplaner.common.util.DumpUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class PathTool extends TourenplanerTool {
	private static String MODE_SETPATHNAME = "setpathname";
	private static String MODE_SETREDUCEDPATHS = "setreducedpaths";
	/**
	 * Stays "unknown" when no -mode argument is given, so process only prints the unknown-mode
	 * message.
	 */
	private String mode = "unknown";
	/**
	 * Route ID and semicolon-separated landmark IDs used only by splitPath; if either is still
	 * null there, parsing or tokenizing it throws.
	 */
	private String pathid = null;
	private String splitat = null;

	public PathTool() {
		super("pathtool");
	}

	/**
	 * An exception from init or process is printed and then exit is attempted, and a second
	 * failure is only printed.
	 */
	public static void main(String[] args) {
		PathTool instance = new PathTool();
		try {
			instance.init(args);
			instance.process();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				instance.exit();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
	}

	/**
	 * The mode is already lowercased by evaluateArgs; "updateimported" runs the same length
	 * estimate as "estimatelength".
	 */
	protected void process() throws Exception {
		if ("estimatelength".equalsIgnoreCase(mode))
			estimateLength();
		else if ("splitpath".equalsIgnoreCase(mode))
			splitPath();
		else if ("reversepaths".equalsIgnoreCase(mode))
			reversePaths();
		else if ("setprofile".equalsIgnoreCase(mode))
			setProfile();
		else if ("updateimported".equalsIgnoreCase(mode))
			estimateLength();
		else if ("roundpaths".equalsIgnoreCase(mode))
			roundPaths();
		else
			System.out.println("Unknown mode: " + mode);
	}

	/**
	 * Writes each route's estimated length in km, committing after every row so earlier updates
	 * persist if a later one fails.
	 */
	private void estimateLength() throws Exception {

		List<Path> wege = loadAllPaths();
		List<Ort> landmarks = loadAllLandmarks();
		List<Pass> cols = loadAllCols();
		PreparedStatement pstmt = con.prepareStatement("UPDATE Wege SET LaengeGeschaetzt = ? WHERE ID = ?");
		double newlen;
		for (Path weg : wege) {
			newlen = weg.lengthInKmPrecise();
			// A zero length means the stored points give no distance, so the straight-line
			// distance between the start and end landmarks is used instead.
			if (newlen == 0) {
				Landmark start = getLandmarkByID(weg.getStartID(), landmarks, cols);
				Landmark end = getLandmarkByID(weg.getEndID(), landmarks, cols);
				if (start != null && end != null) {
					Position3D p1 = start.getPosition();
					Position3D p2 = end.getPosition();
					newlen = CoordinateUtils.getRealDistance(p1.getY(), p1.getX(), p2.getY(), p2.getX());
					// The distance is cut to a whole number and divided by 1000, so 12345.67
					// becomes 12.345; if either landmark is missing, the length stays 0.
					newlen = (int) (newlen * 1000.0 / 1000.0) / 1000.0;
				}
			}
			log("Setze Geschätzte Länge für Weg " + weg.getId() + ": " + newlen);
			pstmt.setDouble(1, newlen);
			pstmt.setInt(2, (int) weg.getId());
			if (pstmt.executeUpdate() != 1)
				logError("Kein Datensatz geändert");
			con.commit();
		}
		// Walks back over at most the last nine routes in list order (indices size-1 down to
		// size-9) and overwrites their value with the length rounded to metres.
		for (int i = wege.size() - 1; i > wege.size() - 10 && i >= 0; i--) {
			Path weg = wege.get(i);
			newlen = weg.lengthInKmRoundedToM();
			log("Setze Geschätzte Länge für Weg " + weg.getId() + ": " + newlen);
			pstmt.setDouble(1, newlen);
			pstmt.setInt(2, (int) weg.getId());
			if (pstmt.executeUpdate() != 1)
				logError("Kein Datensatz geändert");
			con.commit();
		}
		pstmt.executeUpdate();
		pstmt.close();
		wege = loadAllPaths();
	}

	/**
	 * Replaces the heights of selected routes with SRTM heights sampled at spacing intervals,
	 * widening the spacing until no step between samples is steeper than 10 percent.
	 */
	private void setProfile() throws Exception {

		List<String> crit = new ArrayList<String>();
		crit.add("Author = 'XY' ");
		List<Path> wege = loadAllPaths(crit);
		Path path;
		String sReducedPath;
		PreparedStatement pstmt;
		double length;
		double interval;
		pstmt = con.prepareStatement("UPDATE Wege SET Stuetzpunkte =?, HoeheQuelle='SRTM' WHERE ID = ?");
		SRTMTool srtmtool = new SRTMTool("C:\\Projekte\\quaeldich\\Daten\\SRTM", null);
		for (Iterator<Path> iter = wege.iterator(); iter.hasNext();) {
			path = iter.next();
			length = path.lengthInKmPrecise();
			// Routes shorter than 0.4 km are left unchanged.
			if (length < 0.4)
				continue;

			path.setHeightToZero();
			interval = Profile.getCorrectedInterval(length, 0.2);
			List<Position3D> points = path.getPoints();
			Position3D lastpos;
			double distance;
			double lastheightdistance;
			double lastheight;
			double gradient;
			double maxgradient;
			double maxgradientpos;
			List<Position3D> temppoints;
			maxgradientpos = 0;
			// Each pass rebuilds temppoints from copies with z set to 0, so only sampled points
			// carry a height and the stored points are not touched until a pass succeeds.
			do {
				lastpos = null;
				distance = 0;
				lastheightdistance = 0;
				lastheight = 0;
				maxgradient = 0;
				temppoints = new ArrayList<Position3D>();
				for (int j = 0; j < points.size(); j++) {
					Position3D pos = new Position3D(points.get(j));
					pos.setZ(0);
					temppoints.add(pos);
					if (lastpos != null)
						distance += CoordinateUtils.getRealDistance(pos, lastpos) / 1000.0;
					// A height is sampled once the distance since the last sample exceeds the
					// interval.
					if (distance - lastheightdistance > interval) {
						try {
							double height = srtmtool.getHeight(pos.getY(), pos.getX());
							// Rounds the height to the nearest metre, for example 412.6 gives 413.
							height = ((int) (height + 0.5));
							pos.setZ(height);

							// No gradient is computed for the first sample or for one following a
							// failed lookup, because lastheight is then 0 or -1.
							if (lastheight > 0) {
								// The height step in metres is turned into km and divided by the
								// km covered: 30 m over 0.25 km gives 0.12, which exceeds 0.1 and
								// forces another pass.
								gradient = (height - lastheight) / 1000;
								gradient = gradient / (distance - lastheightdistance);
								maxgradient = Math.max(maxgradient, Math.abs(gradient));
								maxgradientpos = distance;
							}
							lastheight = height;
						} catch (Exception e) {
							lastheight = -1;
						}
						lastheightdistance = distance;
					}
					if (j > 0)
						lastpos = pos;
				}
				// Each retry multiplies the interval by 1.5; the loop gives up once the interval
				// reaches half the route length.
				if (maxgradient > 0.1) {
					interval = interval * 1.5;
					System.out.println(" ######################  Wiederhole (max: " + maxgradient + "("
							+ maxgradientpos + "), neues Interval: " + interval);
				}
			} while (maxgradient > 0.1 && interval < (length / 2.0));
			// A route still steeper than 10 percent after the last pass is skipped without being
			// written.
			if (maxgradient > 0.1) {
				System.out.println(" $$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$  Skip (max: " + maxgradient + ", Interval: "
						+ interval);
				continue;
			}
			// Clearing and refilling the route's own point list makes getPointsAsKoordinatenString
			// serialize the resampled points.
			points.clear();
			points.addAll(temppoints);

			sReducedPath = path.getPointsAsKoordinatenString();
			pstmt.setString(1, sReducedPath);
			pstmt.setInt(2, (int) path.getId());
			log("Setze gerundeten Pfad für Weg " + path.getId() + ": '" + length + "," + maxgradient + "'");
			if (pstmt.executeUpdate() != 1)
				logError("Kein Datensatz geändert");
			con.commit();
		}
		pstmt.close();
		wege = loadAllPaths();
	}

	/**
	 * Stores the IDs of the path's start and end point objects, so both must be set before the
	 * call.
	 */
	public void updateEndpoints(Path path) throws Exception {
		PreparedStatement pstmt = con.prepareStatement("UPDATE Wege SET StartID = ?, EndID = ? WHERE ID = ?");
		pstmt.setInt(1, (int) path.getStartPoint().getId());
		pstmt.setInt(2, (int) path.getEndPoint().getId());
		pstmt.setInt(3, (int) path.getId());
		pstmt.executeUpdate();
		pstmt.close();
	}

	/**
	 * Rewrites every route's coordinate string as space-separated x,y,z triples.
	 */
	private void roundPaths() throws Exception {
		List<Path> wege = loadAllPaths();
		Path path;
		String sReducedPath;
		Statement stmt;
		stmt = con.createStatement();
		for (Iterator<Path> iter = wege.iterator(); iter.hasNext();) {
			path = iter.next();

			StringBuffer sbNewPath = new StringBuffer(100);
			List<Position3D> points = path.getPoints();
			for (Iterator<Position3D> piter = points.iterator(); piter.hasNext();) {
				Position3D point = piter.next();

				// The pattern gives one to six decimals, so 8 becomes "8.0" and 7.1234567 becomes
				// "7.123457"; replacing commas keeps the decimal point a dot under locales that
				// use a comma.
				DecimalFormat fmt = new DecimalFormat("0.0#####");
				sbNewPath.append(fmt.format(point.x).replaceAll(",", "."));
				sbNewPath.append(",");
				sbNewPath.append(fmt.format(point.y).replaceAll(",", "."));
				sbNewPath.append(",");
				sbNewPath.append(fmt.format(point.getZ()).replaceAll(",", "."));
				sbNewPath.append(" ");
			}
			sReducedPath = sbNewPath.toString();
			log("Setze gerundeten Pfad für Weg " + path.getId() + ": '" + sReducedPath + "'");

			if (stmt.executeUpdate("UPDATE Wege SET Stuetzpunkte ='" + sReducedPath + "' WHERE ID = " + path.getId()) != 1)
				logError("Kein Datensatz geändert");
		}
		stmt.close();
		wege = loadAllPaths();
	}

	/**
	 * Sets all heights of the route to zero and writes its serialized points back to its row.
	 */
	public void setPathToZero(Path path) throws Exception {

		String sReducedPath;
		Statement stmt = con.createStatement();
		path.setHeightToZero();
		sReducedPath = path.getPointsAsKoordinatenString();
		log("Setze gerundeten Pfad für Weg " + path.getId() + ": '" + sReducedPath + "'");
		if (stmt.executeUpdate("UPDATE Wege SET Stuetzpunkte ='" + sReducedPath + "' WHERE ID = " + path.getId()) != 1)
			logError("Kein Datensatz geändert");
		stmt.close();
	}

	/**
	 * Splits the route given by -path at the landmarks listed in -splitat, inserts the pieces as
	 * new rows, and records their IDs in the original row's SplitInto column.
	 */
	private void splitPath() throws Exception {
		String sSQL;
		// These calls fill the hspaths and hslandmarks maps used below.
		loadAllPaths(null);
		loadAllCols(null);
		loadAllLandmarks(null);

		System.out.println(splitat);
		Path path = hspaths.get(Long.parseLong(pathid));
		if (path == null) {
			System.out.println("Pfad " + pathid + " nicht gefunden");
			return;
		} else
			System.out.println("Pfad gefunden: " + path.getName());
		List<Landmark> splitLandmarks = new ArrayList<Landmark>();
		path.setStartPoint(hslandmarks.get(path.getStartID()));
		path.setEndPoint(hslandmarks.get(path.getEndID()));
		Landmark landmark;
		String sOrtsID;
		boolean bAllFound = true;
		StringTokenizer tok = new StringTokenizer(splitat, ";");
		while (tok.hasMoreTokens()) {
			sOrtsID = tok.nextToken();
			landmark = hslandmarks.get(Long.parseLong(sOrtsID));

			if (landmark == null) {
				System.out.println("Ort " + sOrtsID + " nicht gefunden");
				bAllFound = false;
			} else
				System.out.println("Ort gefunden: " + landmark.getNameOrID() + " at " + landmark.getPosition());

			splitLandmarks.add(landmark);
		}
		// Nothing is written unless every listed landmark ID was found.
		if (!bAllFound) {
			System.out.println("Nicht alle Wegmarken gefunden, an denen der Pfad geteilt werden soll!");
			return;
		}
		HashMap<String, Path> hsNewPaths = new HashMap<String, Path>();
		ResultSet rset;
		// New rows take consecutive IDs starting at the current maximum ID plus one.
		int nextpathsid = getNextPathID();
		String SplitIDs = "";
		PreparedStatement pstmt = con.prepareStatement(
				"INSERT INTO Wege (ID, Name, StartID, EndID, Stuetzpunkte, Priority, State) VALUES (?, ?,?,?,?,?,?)");
		List<Path> newPaths = splitPathByLandmark(path, splitLandmarks);
		if (newPaths == null || newPaths.size() == 0)
			return;

		for (Iterator<Path> iter = newPaths.iterator(); iter.hasNext();) {
			Path newPath = iter.next();
			hsNewPaths.put(newPath.getName(), newPath);
			DumpUtils.dumpPath(newPath);

			pstmt.setInt(1, nextpathsid);
			pstmt.setString(2, newPath.getName());
			pstmt.setInt(3, (int) newPath.getStartID());
			pstmt.setInt(4, (int) newPath.getEndID());
			pstmt.setString(5, newPath.getPointsAsKoordinatenString());
			pstmt.setInt(6, (int) newPath.getPriority());
			pstmt.setInt(7, (int) newPath.getState());
			pstmt.executeUpdate();
			nextpathsid++;
		}

		// The pieces are looked up again by their generated names to collect the IDs stored in the
		// database, joined with ";".
		for (String sKeyNew : hsNewPaths.keySet()) {
			rset = stmt.executeQuery("Select ID from Wege where Name = '" + sKeyNew + "'");

			if (rset.next()) {
				if (SplitIDs.length() > 0)
					SplitIDs += ";";
				SplitIDs += rset.getString(1);
			}
			rset.close();
		}
		if (SplitIDs.length() > 0) {
			sSQL = "UPDATE Wege SET SplitInto = '" + SplitIDs + "' Where ID = " + pathid;
			stmt.executeUpdate(sSQL);
		}
		loadAllPaths();
	}

	/**
	 * Splits a path's points at the point nearest each landmark and returns one more path than
	 * there are landmarks, ordered along the path, or null if a landmark is too far away or two
	 * landmarks match the same point.
	 */
	public static List<Path> splitPathByLandmark(Path path, List<Landmark> splitLandmarks) {
		List<Path> newpaths = new ArrayList<Path>();

		double bestdistance;
		int lastminidx = -1;
		Landmark landmark;
		Landmark prevlandmark = null;
		Position3D point;
		Landmark lastlandmark;
		int[] idxsplit = new int[splitLandmarks.size()];

		List<Position3D> points = path.getPoints();

		// Suche für alle splitpoints bestes Matching im Pfad
		for (int i = 0; i < splitLandmarks.size(); i++) {
			bestdistance = 1E15;
			landmark = splitLandmarks.get(i);
			point = landmark.getPosition();

			for (int j = 0; j < points.size(); j++) {
				double dist = CoordinateUtils.getCoordDistance(point, points.get(j));
				if (dist < bestdistance) {
					bestdistance = dist;
					idxsplit[i] = j;
				}
			}
			System.out.println("Best distance für " + landmark.getNameOrID() + ": " + bestdistance + " bei Index: "
					+ idxsplit[i]);
			// A landmark whose nearest point is 0.000015 or more away in coordinate distance stops
			// the whole split.
			if (bestdistance >= 0.000015) {
				System.out.println("Abstand zu groß!");
				return null;
			}
		}
		// prüfen, ob ein Pfad an der gleichen Stelle 2x geteilt werden müßte
		for (int i = 0; i < idxsplit.length; i++) {
			for (int j = 0; j < idxsplit.length; j++) {
				if ((j != i) && idxsplit[i] == idxsplit[j]) {
					System.out.println("Der Pfad müsste 2x an der gleichen Stelle geteilt werden!");
					return null;
				}
			}
		}

		lastlandmark = null;
		// Each pass picks the smallest matched index above the previous one, so pieces follow the
		// point order whatever the order of the landmark list; the extra final pass has no
		// landmark and runs to the last point.
		for (int i = 0; i < idxsplit.length + 1; i++) {
			int minidx = Integer.MAX_VALUE;
			int landmarkindex = -1;
			landmark = null;
			if (i != idxsplit.length) {
				for (int j = 0; j < idxsplit.length; j++) {
					if (idxsplit[j] < minidx && idxsplit[j] > lastminidx) {
						minidx = idxsplit[j];
						landmarkindex = j;
					}
				}
				landmark = splitLandmarks.get(landmarkindex);
			}
			if (landmark != null)
				System.out.println("Splitting at: " + minidx + " for " + landmark.getNameOrID());
			else
				System.out.println("Splitting to end");
			// The pass number suffix keeps names distinct within one call, which splitPath relies
			// on when it keys pieces by name.
			String newPathName = "NEWPATH" + System.currentTimeMillis() + "_" + i;
			Path newPath = new Path();
			newPath.setName(newPathName);
			if (lastminidx == -1)
				lastminidx = 0;
			if (i == 0)
				newPath.setStartID(path.getStartID());
			else
				newPath.setStartID(prevlandmark.getId());

			if (landmark != null)
				newPath.setEndID(landmark.getId());
			else
				newPath.setEndID(path.getEndID());

			if (landmark == null)
				minidx = points.size();

			// Each piece after the first begins with the previous landmark's position and ends
			// with the current one, so neighbouring pieces share that exact coordinate; with 10
			// points and a split at index 4, the second piece holds the landmark followed by
			// points 5 to 9.
			if (lastlandmark != null)
				newPath.add(lastlandmark.getPosition(), null);

			// The matched point itself is not copied; the landmark's position takes its place.
			for (int k = lastminidx + 1; k < minidx; k++)
				newPath.add(points.get(k), null);

			if (landmark != null) {
				newPath.add(landmark.getPosition(), null);
			}
			lastlandmark = landmark;
			lastminidx = minidx;
			prevlandmark = landmark;

			newPath.setPriority(path.getPriority());
			newPath.setState(path.getState());

			newpaths.add(newPath);
		}
		return newpaths;
	}

	/**
	 * Reads every coordinate string from REVERSEPATHS and stores the reversed string in
	 * PATHREVERSED.
	 */
	public void reversePaths() throws Exception {
		String sID, sPath, sSQL;
		List<String> listIDs = new ArrayList<String>();
		List<String> listReversedPaths = new ArrayList<String>();
		String reversedPath;
		ResultSet rset = stmt.executeQuery("SELECT * FROM REVERSEPATHS");
		// All results are collected before any update, because running an update on the same
		// statement would close this open result set.
		while (rset.next()) {
			sID = rset.getString("ID");
			sPath = rset.getString("PATH");
			Path path = new Path();
			path.setPointsFromKoordinatenString(sPath, null);
			path.reverse();
			reversedPath = path.getPointsAsKoordinatenString();

			listIDs.add(sID);
			listReversedPaths.add(reversedPath);
		}
		rset.close();
		for (int i = 0; i < listIDs.size(); i++) {
			sSQL = "UPDATE REVERSEPATHS SET PATHREVERSED = '";
			sSQL += listReversedPaths.get(i);
			sSQL += "' WHERE ID = " + listIDs.get(i);
			System.out.println(sSQL);
			stmt.executeUpdate(sSQL);
		}
		rset = stmt.executeQuery("SELECT * FROM REVERSEPATHS");
		rset.close();
	}

	@Override
	protected void evaluateArgs(String[] args) throws Exception {
		if (args == null)
			return;
		log("Programmargumente:");
		for (int i = 0; i < args.length; i++) {
			if (args[i].toLowerCase().startsWith("-mode:"))
				mode = args[i].toLowerCase().substring("-mode:".length());
			else if (args[i].toLowerCase().startsWith("-path:"))
				pathid = args[i].toLowerCase().substring("-path:".length());
			else if (args[i].toLowerCase().startsWith("-splitat:"))
				splitat = args[i].toLowerCase().substring("-splitat:".length());
			log("arg[" + i + "]=" + args[i], 1);
		}
		logParagraph();
	}

	/**
	 * Returns MAX(ID)+1 from Wege, or -1 after a database error; for an empty table MAX is NULL
	 * and getInt gives 0.
	 */
	public int getNextPathID() {
		int rc = -1;
		try {
			Statement stmt = con.createStatement();
			ResultSet rset = stmt.executeQuery("SELECT MAX(ID)+1 FROM Wege");
			while (rset.next()) {
				rc = rset.getInt(1);
			}
			rset.close();
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return rc;
	}

	/**
	 * Prints "id;min;max" for every route whose profile gradient falls below lowerlimit or rises
	 * above upperlimit.
	 */
	public void findCorruptPaths(double lowerlimit, double upperlimit) {
		try {
			Statement stmt = con.createStatement();
			ResultSet rset = stmt.executeQuery("SELECT ID, Stuetzpunkte FROM Wege order by id ");
			while (rset.next()) {
				Path path = new Path();
				path.setId(rset.getLong(1));
				path.setKoordinaten(rset.getString(2));
				// The application instance sets the endpoints, which getProfile then needs as the
				// start point.
				TourenplanerApp.getApplicationInstance().setPathEndpoints(path, false);
				Profile profile = new Profile();
				double[][] detailedProfile = path.getProfile(path.getStartPoint(), true);
				if (detailedProfile != null) {
					for (double[] element : detailedProfile) {
						// Profile entries whose two values are both near zero are skipped.
						if (!(element[0] < 0.00000001 && element[1] < 0.00000001))
							profile.addProfilePoint(new ProfilePoint(element[0], element[1], null));
					}
				}
				profile.calculateMinimalMaximalGradient();
				if (profile.getMinimalGradient() < lowerlimit || profile.getMaximalGradient() > upperlimit)
					System.out.println("" + path.getId() + ";" + profile.getMinimalGradient() + ";"
							+ profile.getMaximalGradient());
			}

			rset.close();
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
