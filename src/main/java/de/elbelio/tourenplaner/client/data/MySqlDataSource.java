/*
 * Opens a MySQL JDBC connection from one comma-separated user setting, using its first three
 * fields as host/database, user and password.
 */
package de.elbelio.tourenplaner.client.data;

import de.elbelio.tourenplaner.client.UserSettings;

import java.sql.Connection;
import java.sql.DriverManager;

public class MySqlDataSource extends DBDataSource
{
	@Override
	protected Connection getConnection() throws Exception
	{
		Class.forName("com.mysql.cj.jdbc.Driver");
		// Einstellung im Format: host/datenbank,benutzer,passwort
		String[] mysqlServerInfos = UserSettings.getInstance().key_MYSQL_SERVER.get().split(",");
		// A setting with fewer than three fields throws ArrayIndexOutOfBoundsException.
		return DriverManager.getConnection("jdbc:mysql://" + mysqlServerInfos[0],
								              mysqlServerInfos[1],mysqlServerInfos[2]);
	}
}
