/*
 * Runs ElbelioTool.main for two output types and checks the files it writes into a temporary
 * directory. Both tests place maps in TourenplanerEngine's loaded maps and assign that collection
 * to the static ElbelioTool.maplist before calling main. passqdtp gets one hand-built map with a
 * single pass, id 4711, and the output file name carries that id. tplocations loads the sample
 * database's data files and expects a pass name containing an ampersand to be escaped in the XML.
 */
package de.elbelio.tourenplaner.tools;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.common.audit.AuditService;
import de.elbelio.tourenplaner.common.map.Pass;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.common.map.RegionMap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ElbelioToolTest {
	@TempDir
	File tmp;

	@Test
	void passqdtpWritesOneFilePerPassOfTheLoadedMaps() throws Exception {
		RegionMap map = new RegionMap(new Region(990001, "Testregion"), "test:");
		Pass pass = new Pass(8.41, 46.57, 2429);
		pass.setId(4711);
		pass.setName("Furkapass");
		map.addPermanentLandmark(pass);
		TourenplanerEngine.getLoadedMaps().addComplete(map);
		// maplist is static, so it keeps pointing at the engine's loaded maps for any later test
		// in the same JVM.
		ElbelioTool.maplist = TourenplanerEngine.getLoadedMaps();

		ElbelioTool.main(new String[] {"-outdir:" + tmp.getPath(), "-type:passqdtp"});

		File written = new File(tmp, "passportal.example_col_4711.qdtp");
		String content = new String(Files.readAllBytes(written.toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(content.contains("<name>Furkapass</name>"), content);
	}

	@Test
	void tplocationsEscapesAnAmpersandInAPassName() throws Exception {
		try {
			UserSettings.getInstance();
		} catch (RuntimeException notYet) {
			UserSettings.init(tmp.getPath());
		}
		AuditService.init();
		Connection con = SampleDatabase.create("elbelio");
		con.createStatement().execute("UPDATE Paesse SET Passname = 'Gavia & Dosegu' WHERE PassID = 103");
		SampleDatabase.writeDataFiles(con, tmp);
		TourenplanerEngine.getInstance().loadAllRegions();
		ElbelioTool.maplist = TourenplanerEngine.getLoadedMaps();

		ElbelioTool.main(new String[] {"-outdir:" + tmp.getPath(), "-type:tplocations"});

		File written = new File(tmp, "tp-locations.xml");
		// Parsing with a DOM builder throws, and so fails the test, if the file is not well-formed
		// XML; a bare ampersand would cause that.
		DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(written);
		String content = new String(Files.readAllBytes(written.toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(content.contains("name=\"Gavia &amp; Dosegu\""), content);
	}
}
