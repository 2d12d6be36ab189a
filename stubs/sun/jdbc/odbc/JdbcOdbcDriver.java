/*
 * Small working stand-in for the JDBC-ODBC bridge (sun.jdbc.odbc.JdbcOdbcDriver) that Java 8 and later
 * no longer ship, written from its callers (TourenplanerTool loads it and connects to "jdbc:odbc:Elbelio").
 * As an ODBC data source is configured outside the program, so is the database behind "jdbc:odbc:NAME" here:
 * the system property "odbc.NAME.url" gives the JDBC URL that the connection is handed on to, optional
 * "odbc.NAME.user" and "odbc.NAME.password" give user and password (user/password passed to connect()
 * take precedence). The connection passes everything on to the target's, but ignores commit() and rollback()
 * in auto-commit mode, as ODBC does.
 */
package sun.jdbc.odbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class JdbcOdbcDriver implements Driver
{
	private static final String PREFIX = "jdbc:odbc:";

	static {
		try {
			DriverManager.registerDriver(new JdbcOdbcDriver());
		}
		catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException
	{
		if (!acceptsURL(url)) {
			return null;
		}
		String name = url.substring(PREFIX.length());
		int pos = name.indexOf(';');
		if (pos >= 0) {
			name = name.substring(0, pos);
		}
		String target = System.getProperty("odbc." + name + ".url");
		if (target == null) {
			throw new SQLException("ODBC-Datenquelle nicht konfiguriert: " + name + " (Systemeigenschaft odbc." + name + ".url fehlt)");
		}
		Properties props = new Properties();
		String user = System.getProperty("odbc." + name + ".user");
		String password = System.getProperty("odbc." + name + ".password");
		if (user != null) {
			props.setProperty("user", user);
		}
		if (password != null) {
			props.setProperty("password", password);
		}
		if (info != null) {
			props.putAll(info);
		}
		Connection con = DriverManager.getConnection(target, props);
		// in auto-commit mode ODBC's end of a transaction has no effect: commit() and rollback() do nothing there
		return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class }, (proxy, method, args) -> {
			if ((method.getName().equals("commit") || method.getName().equals("rollback") && args == null) && con.getAutoCommit()) {
				return null;
			}
			try {
				return method.invoke(con, args);
			}
			catch (InvocationTargetException e) {
				throw e.getCause();
			}
		});
	}

	@Override
	public boolean acceptsURL(String url)
	{
		return url != null && url.startsWith(PREFIX);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
	{
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion()
	{
		return 1;
	}

	@Override
	public int getMinorVersion()
	{
		return 0;
	}

	@Override
	public boolean jdbcCompliant()
	{
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		throw new SQLFeatureNotSupportedException();
	}
}
