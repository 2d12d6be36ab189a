package de.elbelio.tourenplaner.common.tour;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Steigungsprofil: die Abschnitte reichen vom Start bis zum letzten Profilpunkt, jeder Meter einmal. */
class ProfileTest {

	/**
	 * Values come in pairs of distance in kilometres and altitude; an odd count runs past the end
	 * of the array.
	 */
	private static Profile profile(double... distanceAndAltitude) {
		Profile profile = new Profile();
		for (int i = 0; i < distanceAndAltitude.length; i += 2)
			profile.addProfilePoint(new ProfilePoint(distanceAndAltitude[i], distanceAndAltitude[i + 1], null));
		return profile;
	}

	private static double length(List<GradientProfileSection> sections) {
		return sections.stream().mapToDouble(GradientProfileSection::getLength).sum();
	}

	@Test
	void gradientSectionsCoverTheWholeProfile() {
		// 250 m in einem Stueck: zwei volle Abschnitte zu 100 m und der Rest bis zum Endpunkt
		List<GradientProfileSection> sections = profile(0, 100, 0.25, 125).getGradientProfile(0.1, false);
		assertEquals(0.25, length(sections), 1e-9);
		assertEquals(125, sections.get(sections.size() - 1).getEndheight(), 1e-9);
		// kuerzer als ein Abschnitt: genau ein Abschnitt
		assertEquals(1, profile(0, 100, 0.05, 105).getGradientProfile(0.1, false).size());
	}
}
