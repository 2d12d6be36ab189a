package de.elbelio.tourenplaner.common.maptile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.UserSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Kartendefinitionen speichern ("Kartendefinition speichern") und wieder laden */
class MapTileProviderListTest {

	@TempDir
	File tmp;

	@Test
	void savedMapDefinitionsLoadAgain() throws Exception {
		// The settings are created in a temp folder only if no other test in the JVM has done so.
		try {
			UserSettings.getInstance();
		} catch (RuntimeException notYet) {
			UserSettings.init(Files.createTempDirectory("qdtp-settings").toString());
		}
		try (InputStream in = TourenplanerApp.class.getResourceAsStream("mapdefinitions.xml")) {
			assertTrue(MapTileProviderList.initProviderList(in));
		}
		// Index 0 is the first provider in the list that was just loaded.
		MapTileProvider provider = MapTileProviderList.getInstance().listMapTileProvider.get(0);
		provider.name = "Höhen & Wege";
		provider.copyright = "© OpenStreetMap & Mitwirkende";
		provider.referer = "https://karte.example/?lang=de&layer=relief";
		File file = new File(tmp, "mapdefinition.xml");
		// dump returns true on success. Its file is the input for the second load.
		assertTrue(MapTileProviderList.getInstance().dump(file.getPath()));

		try (InputStream in = new FileInputStream(file)) {
			assertTrue(MapTileProviderList.initProviderList(in));
		}
		MapTileProvider loaded = MapTileProviderList.getInstance().listMapTileProvider.get(0);
		assertEquals("Höhen & Wege", loaded.name);
		assertEquals("© OpenStreetMap & Mitwirkende", loaded.copyright);
		assertEquals("https://karte.example/?lang=de&layer=relief", loaded.referer);
	}
}
