/*
 * Runs the data update dialog end to end against a local HTTP server that the JVM uses as its HTTP
 * proxy, so plain HTTP requests from the dialog reach that server. Settings are pointed at a
 * temporary data folder that holds an old version of the file. The modal dialog must download the
 * listed file and close on its own within the timeout. Then the file's new content and the
 * last-update time are checked. The finally block restores the proxy properties and the data
 * folder setting and stops the server.
 */
package de.elbelio.tourenplaner.client.gui;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.client.data.FileDataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Das Daten-Update wie in TourenplanerApp.onMapUpdate: die Datei kommt vom Datenserver, hier
 * ein lokaler Server auf 127.0.0.1, der als HTTP-Proxy eingetragen ist.
 */
class UpdateDialogTest {
	@TempDir
	Path dir;

	@Test
	void updateLoadsTheFilesIntoTheDataFolder() throws Exception {
		// Initializes settings only when getInstance throws, because another test in the same JVM
		// may already have done it.
		try {
			UserSettings.getInstance();
		} catch (RuntimeException notYetInitialized) {
			UserSettings.init(dir.toString());
		}
		UserSettings settings = UserSettings.getInstance();
		String oldDataDir = settings.key_PATH_DATADIR.get();
		File dataDir = dir.resolve("data").toFile();
		dataDir.mkdirs();
		Files.writeString(new File(dataDir, "country.gz").toPath(), "alt");
		// Reset to 0 so the later check for a value above 0 shows the dialog recorded a new update
		// time.
		settings.key_UPDATE_LAST.set(0L);

		// Port 0 lets the system choose a free port, which is read back for the proxy property
		// below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/data/tp/", ex -> {
			// The body echoes the request path, so the written file reveals exactly which path was
			// requested, including the data file version folder.
			byte[] body = ("neu " + ex.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		try {
			settings.key_PATH_DATADIR.set(dataDir.getPath());
			// The folder just stored in the settings must be returned as the valid data directory.
			assertEquals(dataDir, UpdateDialog.getValidDataDirectory());
			FileDataSource source = new FileDataSource(dataDir.getPath());
			// QDFileInfo is an inner class, so it is created through the FileDataSource instance.
			List<FileDataSource.QDFileInfo> files = List.of(source.new QDFileInfo("country", 26, 0));

			UpdateDialog dialog = new UpdateDialog(null, files);
			dialog.pack();
			dialog.setModal(true);
			// setVisible blocks until the modal dialog closes, so the dialog must finish the
			// download and close by itself; assertTimeoutPreemptively fails after 30 seconds
			// instead of hanging.
			assertTimeoutPreemptively(Duration.ofSeconds(30), () -> dialog.setVisible(true));

			// The old content "alt" must be replaced by the body served for the versioned path.
			assertEquals("neu /data/tp/" + TourenplanerApp.DATAFILE_VERSION + "/country.gz",
					Files.readString(new File(dataDir, "country.gz").toPath()));
			assertTrue(settings.key_UPDATE_LAST.get() > 0);
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			settings.key_PATH_DATADIR.set(oldDataDir);
			server.stop(0);
		}
	}
}
