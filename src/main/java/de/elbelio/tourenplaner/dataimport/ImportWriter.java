/*
 * Writes imported paths into a relational database. init borrows the connection of a DBDataSource,
 * prepares the insert and delete statements, caches all regions and reads the highest stored
 * version number. createNewVersion raises that number and records it, and savePath stamps each
 * inserted path with it as its Created value. So init must run first, and createNewVersion must
 * run before savePath when a new import begins. Failures in init, createNewVersion and deletePath
 * are only printed, while savePath rethrows them.
 */
package de.elbelio.tourenplaner.dataimport;

import de.elbelio.tourenplaner.client.data.DBDataSource;
import de.elbelio.tourenplaner.client.data.TourenplanerDataSource;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Pathlike;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ImportWriter {
	final TourenplanerDataSource datasource;
	Connection con = null;
	Statement stmt = null;
	List<Region> regionen = null;
	PreparedStatement pstmtPaths = null;
	PreparedStatement pstmtDeletePath = null;

	public int lastImportVersion = 0;


	public ImportWriter (TourenplanerDataSource datasource) {
		super();
		this.datasource = datasource;
	}

	public void init() {
		try {
			// The cast fails unless the data source is a DBDataSource; that error is caught below,
			// leaving the statements null.
			con = ((DBDataSource)datasource).con;
			stmt = con.createStatement();
			pstmtPaths = con.prepareStatement ("INSERT INTO Wege"
					+ " (ID, StartID, EndID, LaengeGeschaetzt, Stuetzpunkte, Region, Author, State, Created)"
					+ " VALUES (?,?,?,?,?,?,?,?,?)");
			pstmtDeletePath = con.prepareStatement ("DELETE FROM Wege WHERE ID = ?");
			regionen = datasource.loadAllRegions (null);

			ResultSet rset = stmt.executeQuery ("SELECT MAX(VersionID) From Version");
			// MAX over an empty Version table still yields one row holding NULL, which getInt
			// reads as 0, so the first created version is 1.
			if (rset.next()) {
				lastImportVersion = rset.getInt(1);
			}
			rset.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}


	public void createNewVersion() {
		try {
			// The shared counter is raised before the insert, so later saved paths use the new
			// version even if the insert fails.
			lastImportVersion++;
			Calendar now = Calendar.getInstance();
			StringBuffer sbNow = new StringBuffer();
			sbNow.append(now.get (Calendar.YEAR));
			// Calendar.MONTH counts from zero, hence the +1; each field is zero-padded to two
			// digits, giving yyyyMMdd-HHmmss.
			int iVal = now.get (Calendar.MONTH) + 1;
			if (iVal < 10) {
				sbNow.append ("0");
			}
			sbNow.append(iVal);
			iVal = now.get (Calendar.DATE);
			if (iVal < 10) {
				sbNow.append ("0");
			}
			sbNow.append(iVal);
			sbNow.append ("-");
			iVal = now.get (Calendar.HOUR_OF_DAY);
			if (iVal < 10)  {
				sbNow.append ("0");
			}
			sbNow.append (iVal);
			iVal = now.get (Calendar.MINUTE);
			if (iVal < 10)  {
				sbNow.append ("0");
			}
			sbNow.append (iVal);
			iVal = now.get (Calendar.SECOND);
			if (iVal < 10)  {
				sbNow.append ("0");
			}
			sbNow.append (iVal);
			String date = sbNow.toString();

			stmt.executeUpdate ("INSERT INTO Version (VersionID, Datum) VALUES (" + lastImportVersion + ",'" + date + "')");

		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public List<Region> savePath (Path path) {
		List<Region> affectedRegions = new ArrayList<Region>();
		// The ID is drawn before the insert and written into the path only once the insert
		// succeeds.
		int nextpathid = datasource.getNextPathID();

		StringBuilder sRegion = new StringBuilder();
		StringBuilder sCountry = new StringBuilder();
		for (Region region : regionen) {
			if (region.isInRegion (path)) {
				// Each matching region ID is wrapped in semicolons, so regions 3 and 7 give
				// ";3;;7;".
				sRegion.append(";").append(region.getID()).append(";");
				sCountry.append (region.getCountry());
				affectedRegions.add (region);
			}
		}

		Landmark start = path.getStartPoint();
		Landmark end = path.getEndPoint();
		double newlen = path.lengthInKmPrecise();
		// A path with zero computed length falls back to the straight-line distance between its
		// endpoints.
		if (newlen == 0.0 && start != null && end != null) {
			Position3D p1 = start.getPosition();
			Position3D p2  = end.getPosition();
			newlen = CoordinateUtils.getRealDistance(p1.getY(),p1.getX(),p2.getY(),p2.getX());
			newlen= ((int)(newlen * 1000 / 1000)) / 1000.0;
		}

		try {
			pstmtPaths.setInt (1, nextpathid);
			pstmtPaths.setInt (2, (int)start.getId());
			pstmtPaths.setInt (3, (int)end.getId());
			pstmtPaths.setDouble (4, newlen);
			pstmtPaths.setString (5, path.getPointsAsKoordinatenString());
			pstmtPaths.setString (6, sRegion.toString());
			String sAuthor = path.getAuthor();
			if (sAuthor != null && sAuthor.length() > 0) {
				pstmtPaths.setString (7, sAuthor);
			}
			else {
				// A null or empty author is stored as SQL NULL.
				pstmtPaths.setNull (7, Types.CHAR);
			}
			pstmtPaths.setInt (8, (int)path.getState());
			pstmtPaths.setInt (9,lastImportVersion);

			pstmtPaths.executeUpdate();
			path.setId(nextpathid);

		}
		catch (SQLException e) {
			e.printStackTrace();
			// Wrapping in an unchecked exception stops the caller's import loop.
			throw new RuntimeException(e);
		}
		return affectedRegions;
	}

	public void deletePath (Pathlike path) {
		try {
			// A missing ID simply deletes no row.
			pstmtDeletePath.setInt (1, (int)path.getId());
			pstmtDeletePath.executeUpdate();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
	}

}
