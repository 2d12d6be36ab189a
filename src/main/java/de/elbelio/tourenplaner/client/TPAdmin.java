/*
 * Reads the author list from the admin database that is opened when an instance is created. The
 * result of opening is kept in valid, and callers can check isValid before querying. getAuthorInfo
 * reads its rows through the connection of that data source.
 */
package de.elbelio.tourenplaner.client;

import de.elbelio.tourenplaner.client.data.AccessDataSource;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Zugriff auf die Admin-Datenbank (Access-Datei TourenplanerApp.DBPATH) im Admin-Modus */
public class TPAdmin
{
	private static final Logger LOG = LoggerFactory.getLogger(TPAdmin.class);

	private final AccessDataSource admindb = new AccessDataSource();
	/**
	 * Set once in the constructor from admindb.open(false) and never changed afterwards.
	 */
	private final boolean valid;

	public TPAdmin()
	{
		valid = admindb.open(false);
	}

	public boolean isValid()
	{
		return valid;
	}

	/**
	 * Liefert die Autoren: je Autor {ID, Name, qdID, MitHoehen ("y"/"n")}
	 */
	public List<String[]> getAuthorInfo()
	{
		// On any error the rows read so far are returned and the error is logged, so an empty list
		// can mean either no authors or a failure.
		List<String[]> rc = new ArrayList<>();
		try {
			Statement stmt = admindb.con.createStatement();
			ResultSet rset = stmt.executeQuery("SELECT ID, Name, qdID, MitHoehen FROM Author ORDER BY Name");
			while (rset.next()) {
				// All four columns are read as strings, including ID and the "y"/"n" flag, in the
				// order of the SELECT.
				rc.add(new String[] {rset.getString(1), rset.getString(2), rset.getString(3), rset.getString(4)});
			}
			rset.close();
			stmt.close();
		}
		catch (Exception e) {
			LOG.error("Fehler beim Lesen der Autoren", e);
		}
		return rc;
	}
}
