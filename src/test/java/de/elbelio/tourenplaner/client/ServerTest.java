/*
 * Runs the application's map-data update, user feedback and service client against a StandInServer
 * on a local port, reached through the program's HTTP proxy settings. The setup fills a served
 * folder and a local data folder that differ only in country.gz. It saves the proxy, data-folder
 * and tile-map settings it overwrites, sets the JVM https proxy and trust-store properties, and
 * builds a new TourenplanerApp on the event thread. The three tests share this one app and server,
 * and stop restores the settings and clears the properties.
 */
package de.elbelio.tourenplaner.client;

import static org.junit.jupiter.api.Assertions.*;

import de.elbelio.tourenplaner.client.data.FeedbackInfo;
import de.elbelio.tourenplaner.client.data.FileDataSource;
import de.elbelio.tourenplaner.client.gui.AskForUpdateDialog;
import de.elbelio.tourenplaner.client.qdservice.QdServiceClient;
import de.elbelio.tourenplaner.standin.StandInServer;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Kartendaten-Update und Feedback des Programms gegen den StandInServer,
 * erreicht ueber die Proxy-Einstellungen des Programms (http.proxyHost/http.proxyPort) und fuer https
 * ueber https.proxyHost/https.proxyPort und den Trust-Store des StandInServers.
 */
class ServerTest {
	@TempDir
	static Path dir;
	static StandInServer server;
	static File served, local, records;
	static String oldProxyHost, oldProxyPort, oldDataDir, oldTileMap;

	@BeforeAll
	static void startProgramAndServer() throws Exception {
		// Another test in the same JVM may already have initialised the settings. getInstance
		// throws a RuntimeException otherwise, and then they are created in this test's folder.
		try {
			UserSettings.getInstance();
		} catch (RuntimeException notYetInitialized) {
			UserSettings.init(dir.toString());
		}
		served = dir.resolve("served").toFile();
		local = dir.resolve("data").toFile();
		records = dir.resolve("records").toFile();
		served.mkdirs();
		local.mkdirs();
		// Only country.gz differs between served and local, so the update must offer that file
		// alone. 12_3.gz is identical on both sides.
		Files.writeString(new File(served, "country.gz").toPath(), "neue Laender");
		Files.writeString(new File(served, "12_3.gz").toPath(), "Region 12");
		Files.writeString(new File(local, "country.gz").toPath(), "alt");
		Files.writeString(new File(local, "12_3.gz").toPath(), "Region 12");
		// Port 0 lets the server take a free port, read back with getPort. The records folder
		// receives what the server writes, such as feedback.txt and the trust store. The last
		// argument is the account that the feedback test logs in with.
		server = new StandInServer(0, served, records, "anna:geheim:4711");

		UserSettings settings = UserSettings.getInstance();
		// These settings persist, so they are saved here and written back in stop.
		oldProxyHost = settings.key_HTTP_PROXY_HOST.get();
		oldProxyPort = settings.key_HTTP_PROXY_PORT.get();
		oldDataDir = settings.key_PATH_DATADIR.get();
		oldTileMap = settings.key_VIEW_TILEMAP.get();
		settings.key_HTTP_PROXY_HOST.set("127.0.0.1");
		settings.key_HTTP_PROXY_PORT.set("" + server.getPort());
		settings.key_PATH_DATADIR.set(local.getPath());
		settings.key_VIEW_TILEMAP.set("CLASSIC");
		settings.key_UPDATE_LASTSERIAL.set(TourenplanerApp.DATAFILE_VERSION);
		// https (Anmeldung) ueber die Standard-Properties der JVM: FeedbackClient uebertraegt die Einstellungen nur einmal je JVM
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", "" + server.getPort());
		// The trust store comes from the server's records folder, so https clients accept the
		// server's certificate.
		System.setProperty("javax.net.ssl.trustStore", new File(records, "standin-trust.p12").getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		// ohne die Karten, die andere Tests dieser JVM geladen haben
		TourenplanerEngine.getInstance().resetLoadedMaps();
		// The base path needs a trailing separator. The new app is stored in the static field that
		// getApplicationInstance returns.
		SwingUtilities.invokeAndWait(() -> TourenplanerApp.app = new TourenplanerApp(dir.toString() + File.separator, new String[0]));
	}

	@AfterAll
	static void stop() throws Exception {
		TourenplanerApp.getMainWnd().dispose();
		TourenplanerApp.app = null;
		server.stop();
		UserSettings settings = UserSettings.getInstance();
		settings.key_HTTP_PROXY_HOST.set(oldProxyHost);
		settings.key_HTTP_PROXY_PORT.set(oldProxyPort);
		settings.key_PATH_DATADIR.set(oldDataDir);
		settings.key_VIEW_TILEMAP.set(oldTileMap);
		// Clears all six properties, the http pair included.
		for (String key : new String[] { "http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort",
				"javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword" }) {
			System.clearProperty(key);
		}
	}

	@Test
	void mapUpdateLoadsTheChangedFileIntoTheDataFolder() {
		TourenplanerApp app = TourenplanerApp.getApplicationInstance();
		// The body runs in a separate thread and is aborted after 60 s if the update or the dialog
		// hangs.
		assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
			CountDownLatch done = new CountDownLatch(1);
			// Queued, because onMapUpdate blocks in the modal update dialog. The latch opens once
			// the handler has returned.
			SwingUtilities.invokeLater(() -> {
				app.onMapUpdate(null, null, null);
				done.countDown();
			});
			AskForUpdateDialog ask = null;
			// Polls every 20 ms until the update dialog is showing.
			while (ask == null) {
				Thread.sleep(20);
				for (Window w : Window.getWindows()) {
					if (w instanceof AskForUpdateDialog && w.isShowing())
						ask = (AskForUpdateDialog) w;
				}
			}
			// The files the data source marked for update while the dialog is open.
			List<String> offered = ((FileDataSource) app.getDataSource()).filesThatNeedUpdate.stream()
					.map(FileDataSource.QDFileInfo::getName).collect(Collectors.toList());
			assertEquals(List.of("country.gz"), offered);
			AskForUpdateDialog shown = ask;
			// Pressing the default button accepts the update. The handler then downloads and
			// returns, which releases the latch.
			SwingUtilities.invokeAndWait(() -> shown.getRootPane().getDefaultButton().doClick());
			assertTrue(done.await(30, TimeUnit.SECONDS));
		});
		// The local file now holds the served content.
		assertEquals("neue Laender", assertDoesNotThrow(() -> Files.readString(new File(local, "country.gz").toPath())));
	}

	@Test
	void feedbackOfTheLoggedInUserIsRecordedByTheServer() throws Exception {
		TourenplanerApp app = TourenplanerApp.getApplicationInstance();
		assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
			// After login, setLandmarkSize sends a feedback entry for landmark 815 with value 3.
			assertTrue(app.logIn("anna", "geheim", false));
			assertTrue(app.setLandmarkSize(815, 3));
		});
		// The last line of the server's record file is the newest entry.
		List<String> lines = Files.readAllLines(new File(records, "feedback.txt").toPath());
		FeedbackInfo recorded = FeedbackInfo.fromString(lines.get(lines.size() - 1));
		assertEquals(4711, recorded.submitterId);
		assertEquals("ORTSIZE", recorded.getMode());
		assertEquals(815, recorded.getId());
		assertEquals("3", recorded.getValue());

		// Closing the data source leaves a feedback.gz in the local data folder.
		app.getDataSource().close();
		assertTrue(new File(local, "feedback.gz").isFile());
	}

	@Test
	void qdServiceAnswersOnlyFromAServerWithATrustedCertificate() throws Exception {
		// The service answer the server returns: list 7 with the ids 103 and 106.
		Files.writeString(new File(served, "qdservice.json").toPath(), "{\"lists\":[{\"id\":7,\"cols\":[103,106]}],\"climbed\":[]}");
		// der Proxy der Einstellungen (http.proxyHost/http.proxyPort) gilt auch fuer die https-Adressen des Dienstes
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
		try {
			// The ids come back as longs.
			assertEquals(List.of(103L, 106L), QdServiceClient.getPaesse(4711, 7));
		} finally {
			System.setProperty("https.proxyHost", "127.0.0.1");
			System.setProperty("https.proxyPort", "" + server.getPort());
		}
		// ohne den Trust-Store des StandInServers ist dessen Zertifikat unbekannt, wie das eines Abfangenden
		System.clearProperty("javax.net.ssl.trustStore");
		try {
			assertNull(QdServiceClient.getPaesse(4711, 7));
		} finally {
			System.setProperty("javax.net.ssl.trustStore", new File(records, "standin-trust.p12").getPath());
		}
	}
}
