/*
 * Writes approach tour files from the sample database into subfolders of a shared temporary folder
 * and runs the calculator's directory batch over them. The generated profile and gradient images
 * are checked by their dimensions. A second folder with a badly named file checks that the run
 * stops. The static setup reconfigures the shared engine once, and both tests use that engine
 * state.
 */
package de.elbelio.tourenplaner.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.client.data.DerbyDataSource;
import de.elbelio.tourenplaner.tools.SampleDatabase;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SQZCalculator mit TourenTool: Profil- und Steigungsbilder zu den "Anfahrt"-Dateien eines Ordners.
 * SQZCalculator laedt beim Start die Datendateien aus seinem festen Ordner; hier liefern danach die Beispieldaten die Karten.
 */
class SQZCalculatorTest {

	@TempDir
	static File tmp;

	@BeforeAll
	static void maps() throws Exception {
		// Touching the static field forces class initialization now; otherwise it would happen on
		// first use inside a test, after the sample maps were set up.
		assertEquals(1.0, SQZCalculator.FACTOR_A); // laedt die Klasse
		DerbyDataSource db = new DerbyDataSource();
		db.con = SampleDatabase.create("sqz");
		TourenplanerEngine engine = TourenplanerEngine.getInstance();
		engine.setDatasource(db);
		// Clearing the loaded maps before loading all regions makes the maps loaded next come from
		// the sample database.
		engine.resetLoadedMaps();
		engine.loadAllRegions();
	}

	@Test
	void anfahrtFilesGetProfileAndGradientImages() throws Exception {
		File dir = new File(tmp, "anfahrten");
		dir.mkdir();
		// The numbers after "anfahrt_" in each file name are parsed by the calculator, as the
		// failing-name test shows.
		SampleDatabase.writeTour(new File(dir, "anfahrt_103_3.qdtp"), "Gavia von Santa Caterina", 2000004, 103);
		SampleDatabase.writeTour(new File(dir, "anfahrt_106_4.qdtp"), "Mortirolo von Grosio", 2000006, 106);

		SQZCalculator.printDirectory(dir.getPath() + File.separator);

		// wie unter Windows: der Ausgabeordner heisst "output\"
		File output = new File(dir, "output\\");
		for (String anfahrt : new String[] { "anfahrt_103_3", "anfahrt_106_4" }) {
			for (String kind : new String[] { "profile", "gradient" }) {
				// Each file and kind yields three GIFs, 1024 wide, 600 wide and a 150 x 50
				// thumbnail, so twelve images are checked for the two files.
				assertEquals(1024, ImageIO.read(new File(output, anfahrt + "_" + kind + ".gif")).getWidth());
				assertEquals(600, ImageIO.read(new File(output, anfahrt + "_" + kind + "_600.gif")).getWidth());
				BufferedImage small = ImageIO.read(new File(output, anfahrt + "_" + kind + "_150.gif"));
				assertEquals(150, small.getWidth());
				assertEquals(50, small.getHeight());
			}
		}
	}

	@Test
	void fileNameWithoutPassAndAnfahrtNumberStopsTheRun() throws Exception {
		File dir = new File(tmp, "falsch");
		dir.mkdir();
		SampleDatabase.writeTour(new File(dir, "gavia_neu.qdtp"), "Gavia", 2000004, 103);

		// "gavia_neu" has no numbers where they are expected, so parsing throws
		// NumberFormatException, which printDirectory passes on instead of catching.
		assertThrows(NumberFormatException.class, () -> SQZCalculator.printDirectory(dir.getPath() + File.separator));
	}
}
