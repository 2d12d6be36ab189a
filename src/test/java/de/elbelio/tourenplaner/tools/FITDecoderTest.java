/*
 * Builds a day from Bonn to Oelberg over a three-point path, writes it with FitExport and decodes
 * the file with FITDecoder, which must report exactly one path. The expected points are the dummy
 * start path's points followed by the real path's points, in that order. Coordinates must match to
 * 1e-6 and elevations to 0.2 m, so the middle point's 210.4 m has to come back within that margin.
 * UserSettings are initialised once per class, and only when no instance exists yet.
 */
package de.elbelio.tourenplaner.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.waldura.tw.DijkstraEngine;

import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.common.map.Ort;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Pathlike;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.tour.TourItem;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FITDecoderTest {
	@TempDir
	File tmp;

	@BeforeAll
	static void settings() throws Exception {
		// If getInstance throws, the settings are set up in a new temporary directory; if they
		// already exist, they are left as they are.
		try {
			UserSettings.getInstance();
		} catch (RuntimeException notYet) {
			UserSettings.init(Files.createTempDirectory("qdtp-settings").toString());
		}
	}

	@Test
	void fitFileWrittenByFitExportIsReadBack() {
		Tour tour = Tour.createEmpty(null);
		Day day = tour.getDay(0);
		Ort start = new Ort(new Position3D(7.10, 50.70, 60));
		start.setName("Bonn");
		Ort end = new Ort(new Position3D(7.20, 50.65, 460));
		end.setName("Oelberg");
		Path path = new Path();
		path.setStartPoint(start);
		path.setEndPoint(end);
		path.getPoints().add(start.getPosition());
		path.getPoints().add(new Position3D(7.15, 50.68, 210.4));
		path.getPoints().add(end.getPosition());
		// Kept in a variable because its points form the head of the expected list.
		Pathlike first = Pathlike.dummyPathForStartTourItem(start);
		day.getTourItems().add(new TourItem(start, first, TourItem.TYPE.SELECTABLE, DijkstraEngine.DjkMode.none));
		day.getTourItems().add(new TourItem(end, path, TourItem.TYPE.SELECTABLE, DijkstraEngine.DjkMode.none));

		File file = new File(tmp, "tag.fit");
		// The exporter is configured through withDatetime and withTitle before writeDayFile writes
		// the day.
		new FitExport().withDatetime(new GregorianCalendar()).withTitle("Siebengebirge").writeDayFile(day, file);

		FITDecoder decoder = new FITDecoder();
		decoder.setFilename(file.getPath());
		assertEquals(true, decoder.doImport());
		assertEquals(1, decoder.getPaths().size());
		// FitExport schreibt einen Record je Punkt der Wege, auch des Startpunkts
		List<Position3D> expected = new ArrayList<>(first.getPoints());
		expected.addAll(path.getPoints());
		List<Position3D> read = decoder.getPaths().get(0).getPoints();
		assertEquals(expected.size(), read.size());
		for (int i = 0; i < read.size(); i++) {
			assertEquals(expected.get(i).getX(), read.get(i).getX(), 1e-6);
			assertEquals(expected.get(i).getY(), read.get(i).getY(), 1e-6);
			assertEquals(expected.get(i).getZ(), read.get(i).getZ(), 0.2);
		}
	}
}
