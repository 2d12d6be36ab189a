/*
 * Opens an embedded Derby connection to the database qddata. The application directory becomes the
 * Derby system home, both as a JVM-wide system property and as a connection property.
 */
package de.elbelio.tourenplaner.client.data;

import de.elbelio.tourenplaner.client.AppDir;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

public class DerbyDataSource extends DBDataSource
{
	private DBStructure current = null;
	private DBStructure required = null;

	@Override
	protected Connection getConnection() throws Exception
	{
		String derbyHome = AppDir.applicationDir();
		System.setProperty("derby.system.home", derbyHome);

		Properties props = new Properties();
		props.setProperty("directory", derbyHome);
		props.setProperty("user", "APP");
		props.setProperty("password", "<DB_PASSWORD>");

		// Loading the driver class registers it with DriverManager before the connection is
		// requested.
		Class.forName("org.apache.derby.jdbc.EmbeddedDriver");
		return DriverManager.getConnection("jdbc:derby:qddata",props);
	}
}
