/*
 * Builds a one-day tour in the constructor: a start place and a pass joined by a three-point path.
 * Each test writes that day with CRSTool and reads the output back. The first test parses the file
 * with GarminHstImport and compares every point: coordinates to 1e-6 and elevation to 0.05 m, so
 * the middle point's 1600.5 m must survive writing. The second test writes the same day twice,
 * with the last flag true and false. It compares course and course-point names in the
 * TrainingCenterDatabase XML namespace. UserSettings are initialised once per class, and only when
 * no instance exists yet.
 */
package de.elbelio.tourenplaner.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.waldura.tw.DijkstraEngine;

import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.common.map.Ort;
import de.elbelio.tourenplaner.common.map.Pass;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Pathlike;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.tour.TourItem;
import de.elbelio.tourenplaner.dataimport.gps.GarminHstImport;

import java.io.File;
import java.nio.file.Files;
import java.util.GregorianCalendar;
import java.util.List;

import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CRSToolTest {
	private static final Namespace TCX = Namespace.getNamespace("http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2");

	@TempDir
	File tmp;

	@BeforeAll
	static void settings() throws Exception {
		// A RuntimeException from getInstance is taken to mean the settings are not set up yet.
		// They are then initialised in a fresh temporary directory; otherwise an instance set up
		// by an earlier test is reused.
		try {
			UserSettings.getInstance();
		} catch (RuntimeException notYet) {
			UserSettings.init(Files.createTempDirectory("qdtp-settings").toString());
		}
	}

	/**
	 * These are instance fields; under JUnit's default per-method lifecycle each test gets a fresh
	 * tour and path.
	 */
	private final Tour tour = Tour.createEmpty(null);
	private final Day day = tour.getDay(0);
	private final Path path = new Path();

	CRSToolTest() {
		Ort start = new Ort(new Position3D(10.51, 46.26, 1258));
		start.setName("Ponte di Legno");
		Pass pass = new Pass(10.58, 46.26, 1883);
		pass.setName("Passo del Tonale");
		path.setStartPoint(start);
		path.setEndPoint(pass);
		// The point list holds the start and pass positions themselves plus one point between
		// them, giving the three points the read-back size check expects.
		path.getPoints().add(start.getPosition());
		path.getPoints().add(new Position3D(10.55, 46.25, 1600.5));
		path.getPoints().add(pass.getPosition());
		// The first item only carries a dummy path at the start place; the real path belongs to
		// the second item, the pass.
		day.getTourItems().add(new TourItem(start, Pathlike.dummyPathForStartTourItem(start), TourItem.TYPE.SELECTABLE, DijkstraEngine.DjkMode.none));
		day.getTourItems().add(new TourItem(pass, path, TourItem.TYPE.SELECTABLE, DijkstraEngine.DjkMode.none));
	}

	@Test
	void dayWrittenAsCrsIsReadBackByGarminHstImport() throws Exception {
		File file = new File(tmp, "tag.crs");
		CRSTool.perThread.mainOrLocal().writeDayCRS(tour, day, file, -1, 20, new GregorianCalendar(), "Tonale", false);

		GarminHstImport reader = new GarminHstImport();
		reader.setFilename(file.getPath());
		assertEquals(true, reader.doImport());
		assertEquals(1, reader.getPaths().size());
		List<Position3D> read = reader.getPaths().get(0).getPoints();
		assertEquals(path.getPoints().size(), read.size());
		for (int i = 0; i < read.size(); i++) {
			assertEquals(path.getPoints().get(i).getX(), read.get(i).getX(), 1e-6);
			assertEquals(path.getPoints().get(i).getY(), read.get(i).getY(), 1e-6);
			assertEquals(path.getPoints().get(i).getZ(), read.get(i).getZ(), 0.05);
		}
	}

	@Test
	void garminFriendlyShortensCourseAndPointNames() throws Exception {
		File friendly = new File(tmp, "friendly.tcx");
		File full = new File(tmp, "full.crs");
		// With the flag true, "Tonalepass Rundtour" is expected back as "Tonalepass Rund" (its
		// first 15 characters) and "Passo del Tonale" as "Pd Tonale". With the flag false, both
		// names stay whole.
		CRSTool.perThread.mainOrLocal().writeDayCRS(tour, day, friendly, -1, 20, new GregorianCalendar(), "Tonalepass Rundtour", true);
		CRSTool.perThread.mainOrLocal().writeDayCRS(tour, day, full, -1, 20, new GregorianCalendar(), "Tonalepass Rundtour", false);

		Element course = course(friendly);
		assertEquals("Tonalepass Rund", course.getChildText("Name", TCX));
		Element point = course.getChild("CoursePoint", TCX);
		assertEquals("Pd Tonale", point.getChildText("Name", TCX));
		// The pass is written as a course point of type Summit.
		assertEquals("Summit", point.getChildText("PointType", TCX));

		course = course(full);
		assertEquals("Tonalepass Rundtour", course.getChildText("Name", TCX));
		assertEquals("Passo del Tonale", course.getChild("CoursePoint", TCX).getChildText("Name", TCX));
	}

	/**
	 * Parses the file with JDOM and walks from the root to Courses and then to the first Course,
	 * all in the TCX namespace.
	 */
	private static Element course(File file) throws Exception {
		return new SAXBuilder().build(Files.newInputStream(file.toPath())).getRootElement()
				.getChild("Courses", TCX).getChild("Course", TCX);
	}
}
