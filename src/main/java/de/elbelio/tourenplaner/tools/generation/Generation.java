/*
 * Holds the configuration, the log writer and the database connection that the generators share.
 * log stamps each message with the time of day through a common helper. The protected fields start
 * empty or null, so a subclass has to supply them.
 */
package de.elbelio.tourenplaner.tools.generation;

import de.elbelio.tourenplaner.common.util.CommonUtils;

import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Properties;

public class Generation {
    protected OutputStreamWriter fLog = null;

    protected final Properties applicationConfig = new Properties();

    protected Connection conn = null;

    private final SimpleDateFormat log_date = new SimpleDateFormat("HH:mm:ss");

    /**
     * Wert eines Konfigurationsparameters
     *
     */
    public String getProperty(String key) {
	// Returns null for a missing key, and the generators' property helpers then fall back to their
	// defaults.
	return applicationConfig.getProperty(key);
    }

    /**
     * Schreibe einen Absatz ins Logfile
     *
     */
    public void logParagraph() {
	log("---------------");
    }

    /**
     * Schreibe eine Logmeldung in logFile
     *
     */
    public void log(String sMessage) {
	CommonUtils.log(fLog, sMessage, log_date);
    }

    public Connection getJDBCConnection() {
	return conn;
    }

}
