/*
 * Opens the JDBC connection for the data source to the Access file named by
 * TourenplanerApp.DBPATH.
 */
package de.elbelio.tourenplaner.client.data;

import de.elbelio.tourenplaner.client.TourenplanerApp;

import java.sql.Connection;
import java.sql.DriverManager;

public class AccessDataSource extends DBDataSource
{
	@Override
	protected Connection getConnection() throws Exception
	{
		// Access-Datei (Parameter -dbpath:) über UCanAccess
		Class.forName("net.ucanaccess.jdbc.UcanaccessDriver");
		// The driver class is loaded by name before this call so that DriverManager can resolve
		// the ucanaccess URL.
		return DriverManager.getConnection("jdbc:ucanaccess://" + TourenplanerApp.DBPATH);
	}
}
