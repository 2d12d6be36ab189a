/*
 * Tests profile generation for the approaches to a pass. The first test runs
 * SnippetGeneration.main from a generated config file against sample data files and an in-memory
 * database. It then checks the gradient image, the KML and GPX files written, and the rows in
 * anfahrt and anfahrt_author. The second test builds a ProfileGenerator directly and checks how it
 * sorts tour files into new and update tasks when the table holds an approach whose file is gone.
 */
package de.elbelio.tourenplaner.tools.generation;

import static de.elbelio.tourenplaner.tools.SampleDatabase.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.common.audit.AuditService;
import de.elbelio.tourenplaner.tools.SampleDatabase;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SnippetGeneration, Profile der Anfahrten: KML, GPX, Steigungsbilder und die Zeile in der Tabelle anfahrt */
class SnippetGenerationTest {

	@TempDir
	File tmp;

	@Test
	void anfahrtProfilesAreWrittenAndRecorded() throws Exception {
		File app = new File(tmp, "app");
		app.mkdir();
		UserSettings.init(app.getPath());
		AuditService.init();
		Connection con = SampleDatabase.create("snippets");
		File data = SampleDatabase.writeDataFiles(con, tmp);
		File qdtp = new File(tmp, "qdtp");
		qdtp.mkdir();
		// The name anfahrt_103_3 gives pass 103 and approach 3, which reappear in the output names
		// 103_3 and in the anfahrt row; the tour runs from place 2000004 to pass 103.
		SampleDatabase.writeTour(new File(qdtp, "anfahrt_103_3.qdtp"), "Gavia von Santa Caterina", 2000004, 103);
		// ohne Pass- und Anfahrtsnummer im Namen: uebergangen
		SampleDatabase.writeTour(new File(qdtp, "anfahrt_gavia_neu.qdtp"), "Gavia", 2000004, 103);
		File out = new File(tmp, "profile");
		File conf = new File(tmp, "snippet.conf");
		StringBuilder props = new StringBuilder();
		// jdbc_conn names the in-memory database created above, so the generator writes to the
		// same data the test reads afterwards.
		props.append("general.dataroot=").append(data.getPath()).append('\n')
				.append("general.approot=").append(app.getPath()).append('\n')
				.append("general.logdir=").append(new File(tmp, "log").getPath()).append('\n')
				.append("general.jdbc_conn=jdbc:derby:memory:snippets\n")
				.append("profilegen.qdtproot=").append(qdtp.getPath()).append('\n')
				.append("profilegen.output=").append(out.getPath()).append('\n');
		// Switches off every other generation step, so that only the approach profiles are
		// produced.
		for (String other : new String[] { "PassQDTP", "PassKML", "PassXML", "TPLocations", "Neighbour", "HotelNeighbour",
				"LocationMap", "DetailMap", "HotelLocationMap", "HotelDetailMap", "Regions" }) {
			props.append("general.generate").append(other).append("=false\n");
		}
		// Backslashes are doubled because the properties format reads a backslash as an escape,
		// which would mangle Windows paths.
		Files.writeString(conf.toPath(), props.toString().replace("\\", "\\\\"));

		SnippetGeneration.main(new String[] { "-conf:" + conf.getPath(), "-nosystemredirect" });

		// The 600 in the file name is the image width in pixels.
		assertEquals(600, ImageIO.read(new File(out, "103_3_gradient_600.gif")).getWidth());
		assertTrue(Files.readString(new File(out, "103_3.kml").toPath()).contains("Gavia von Santa Caterina"));
		String gpx = Files.readString(new File(out, "103_3.gpx").toPath());
		assertTrue(gpx.contains("<trkpt lat=\"46.3432999\" lon=\"10.4877996\">"), gpx);
		// Only the tour file named with pass and approach numbers is recorded, so the table holds
		// one row.
		assertEquals("1", value(con, "SELECT COUNT(*) FROM anfahrt"));
		assertEquals("2000004", value(con, "SELECT start_id FROM anfahrt WHERE pass_id = 103 AND anfahrt_id = 3"));
		assertEquals("103", value(con, "SELECT end_id FROM anfahrt WHERE pass_id = 103 AND anfahrt_id = 3"));
		// The recorded length in km is checked to within 0.01.
		assertEquals(8.06, Double.parseDouble(value(con, "SELECT length FROM anfahrt WHERE anfahrt_id = 3")), 0.01);
		assertEquals("Radler Veltlin", value(con, "SELECT author FROM anfahrt_author WHERE anfahrt_id = 3"));
	}

	@Test
	void anfahrtRecordedWithoutTourFileIsNotUpdated() throws Exception {
		Connection con = SampleDatabase.create("snippetsorphan");
		// Anfahrt 9 steht in der Tabelle, ihre Datei gibt es nicht mehr
		con.createStatement().execute("INSERT INTO anfahrt (pass_id, anfahrt_id, lastupdate) VALUES (103, 9, '2020-01-01')");
		File qdtp = new File(tmp, "qdtp");
		qdtp.mkdir();
		// Files exist for approaches 1 to 4, but not for approach 9, which is already in the
		// table.
		for (int anfahrt = 1; anfahrt <= 4; anfahrt++) {
			SampleDatabase.writeTour(new File(qdtp, "anfahrt_103_" + anfahrt + ".qdtp"), "Gavia", 2000004, 103);
		}
		// The generator gets only the connection and the two folder settings, not a config file.
		Generation generation = new Generation();
		generation.conn = con;
		generation.applicationConfig.setProperty("profilegen.qdtproot", qdtp.getPath());
		generation.applicationConfig.setProperty("profilegen.output", new File(tmp, "profile").getPath());
		ProfileGenerator generator = new ProfileGenerator(30, 0.3, generation);

		generator.getGenerationTasks();

		// All four files are new because the table holds none of them; approach 9, which has no
		// file, must not turn into a null update task.
		assertEquals(4, generator.newGenerationTasks.size());
		assertFalse(generator.updateGenerationTasks.contains(null));
	}
}
