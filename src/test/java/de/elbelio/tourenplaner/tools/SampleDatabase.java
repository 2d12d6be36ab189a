package de.elbelio.tourenplaner.tools;

import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.client.data.DerbyDataSource;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fuer die Tests der Werkzeuge: die Beispieldaten (stubs/sampledata.sql nach schema.sql) in einer Derby-Datenbank
 * im Speicher oder in MariaDB, und daraus die Datendateien wie "Datendateien erzeugen" im Admin-Modus.
 */
public final class SampleDatabase {

	private SampleDatabase() {
	}

	public static Connection create(String name) throws Exception {
		// With create=true an existing in-memory database of the same name is opened again with
		// its data, so callers pass distinct names.
		return load(DriverManager.getConnection("jdbc:derby:memory:" + name + ";create=true"));
	}

	/** die Beispieldaten in der MariaDB-Datenbank tourdb_test, die .ci/run anlegt; ihre Tabellen werden vorher geloescht */
	public static Connection createMariaDb() throws Exception {
		// The same database and user that PathToolTest hands to main through system properties.
		Connection con = DriverManager.getConnection("jdbc:mysql://localhost:3306/tourdb_test", "tourdb_user", "DB_PASSWORD_PLACEHOLDER");
		try (InputStream in = SampleDatabase.class.getResourceAsStream("/de/elbelio/tourenplaner/schema.sql");
			 Statement stmt = con.createStatement()) {
			// The table names are taken from the CREATE TABLE lines of the schema. IF EXISTS lets
			// the first run pass on an empty database.
			Matcher table = Pattern.compile("CREATE TABLE (\\w+)").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			while (table.find()) {
				stmt.execute("DROP TABLE IF EXISTS " + table.group(1));
			}
		}
		return load(con);
	}

	private static Connection load(Connection con) throws Exception {
		try (InputStream in = SampleDatabase.class.getResourceAsStream("/de/elbelio/tourenplaner/schema.sql");
			 Statement stmt = con.createStatement()) {
			// The schema is split at every semicolon, so it must hold none inside a literal. The
			// sample data is split only at a semicolon before a line break, because values like
			// ";20;;9;" contain semicolons. The path is relative, so the tests run from the
			// project folder.
			execute(stmt, new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";"));
			// in den Beispieldaten endet jede Anweisung mit einem Semikolon am Zeilenende
			execute(stmt, Files.readString(Paths.get("stubs/sampledata.sql")).split(";\\s*\\n"));
		}
		return con;
	}

	private static void execute(Statement stmt, String[] statements) throws Exception {
		for (String sql : statements) {
			// Chunks that hold only "--" comment lines or whitespace are skipped. One example is
			// the text after the last semicolon.
			if (!sql.replaceAll("(?m)^--.*$", "").trim().isEmpty()) {
				stmt.execute(sql);
			}
		}
	}

	/** schreibt die Datendateien (Version 6) nach dir/6 und liefert diesen Ordner; UserSettings muss initialisiert sein */
	public static File writeDataFiles(Connection con, File dir) {
		DerbyDataSource db = new DerbyDataSource();
		db.con = con;
		// The engine is a single shared instance. Its maps are reset before and after so this data
		// source does not leak into later callers.
		TourenplanerEngine engine = TourenplanerEngine.getInstance();
		engine.setDatasource(db);
		engine.resetLoadedMaps();
		engine.loadAllRegions();
		engine.serialize(dir.getPath(), true, 6);
		engine.resetLoadedMaps();
		// serialize writes into a subfolder named after the version, here "6".
		return new File(dir, "6");
	}

	/** eine eintaegige Tour (.qdtp) ueber die Wegmarken mit den gegebenen IDs, wie der Tourenplaner sie speichert */
	public static void writeTour(File file, String title, long... landmarkIds) throws Exception {
		StringBuilder items = new StringBuilder();
		// Item indices start at 1. Routing mode 0 is the shortest-path mode of DjkMode.
		for (int i = 0; i < landmarkIds.length; i++) {
			items.append("<item><index>").append(i + 1).append("</index><id>").append(landmarkIds[i])
					.append("</id><type>SELECTED</type><routingmode>0</routingmode></item>\n");
		}
		// Written in ISO-8859-1 to match the declared encoding. The title goes in unescaped.
		Files.writeString(file.toPath(), "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"yes\"?>\n"
				+ "<elbelio-tourenplaner-tour>\n<info>\n<fileversion>9</fileversion>\n<daycount>1</daycount>\n<title>" + title
				+ "</title>\n</info>\n<regions>\n<region><country>I</country><id>7</id></region>\n</regions>\n<days>\n<day>\n"
				+ "<index>1</index>\n<title>" + title + "</title>\n<items>\n" + items + "</items>\n</day>\n</days>\n"
				+ "</elbelio-tourenplaner-tour>\n", StandardCharsets.ISO_8859_1);
	}

	/** loescht die Dateien und Ordner, die ein fester Windows-Pfad unter Linux als Namen im aktuellen Ordner anlegt */
	public static void deleteFromCurrentFolder(String windowsPathPrefix) {
		// A prefix match, so log files with any suffix after the fixed path are removed too.
		for (File f : new File(".").listFiles((dir, name) -> name.startsWith(windowsPathPrefix))) {
			f.delete();
		}
	}

	/** der erste Wert der ersten Zeile */
	public static String value(Connection con, String sql) throws Exception {
		try (Statement stmt = con.createStatement(); ResultSet rset = stmt.executeQuery(sql)) {
			// null both when there is no row and when the first value is SQL NULL.
			return rset.next() ? rset.getString(1) : null;
		}
	}

	public static void update(Connection con, String... sqls) throws Exception {
		try (Statement stmt = con.createStatement()) {
			for (String sql : sqls) {
				stmt.executeUpdate(sql);
			}
		}
	}
}
