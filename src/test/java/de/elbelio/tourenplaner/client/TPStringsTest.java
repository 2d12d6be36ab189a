package de.elbelio.tourenplaner.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class TPStringsTest {

	/** so benennt SplitLandmark einen geteilten Weg: Entfernung, von wo, wohin */
	@Test
	void textMitArgumenten() {
		assertEquals("2,5 km von Bormio Richtung Stilfser Joch",
				TPStrings.get("SPLITPATH_DIST_X_FROM_Y_TO_Z", "2,5 km", "Bormio", "Stilfser Joch"));
	}

	/** TourenplanerEngine.loadCountriesAndRegions behält den Namen aus den Daten, wenn es keine Übersetzung gibt */
	@Test
	void fehlenderSchluesselGibtNull() {
		// A missing key yields null from getOrNull, which callers test for.
		assertNull(TPStrings.getOrNull("COUNTRY_Atlantis"));
	}
}
