/*
 * Builds the data files from a fresh sample database, then runs TPXmlGenerator.main on them with
 * -type:Pass. It checks that Passo di Gavia appears with its attributes and that no place entries
 * are written. UserSettings and AuditService are set up first because writeDataFiles needs an
 * initialised UserSettings.
 */
package de.elbelio.tourenplaner.tools;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.common.audit.AuditService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** TPXmlGenerator: tp-locations-XML der Paesse aus einem Ordner mit Datendateien */
class TPXmlGeneratorTest {

	@TempDir
	File tmp;

	@Test
	void passesOfTheDataFolderAreWritten() throws Exception {
		File data = new File(tmp, "6");
		// writeDataFiles writes into tmp/6, the same folder that data names.
		UserSettings.init(data.getPath());
		AuditService.init();
		SampleDatabase.writeDataFiles(SampleDatabase.create("tpxml"), tmp);
		File out = new File(tmp, "paesse.xml");

		TPXmlGenerator.main(new String[] { "-data:" + data.getPath(), "-out:" + out.getPath(), "-type:Pass" });

		String xml = Files.readString(out.toPath(), StandardCharsets.ISO_8859_1);
		assertTrue(xml.contains("tp-id=\"103\" LocationID=\"103\" typ=\"Pass\" lon=\"10.4878\" lat=\"46.3433\" name=\"Passo di Gavia\" altitude=\"2621.0\""), xml);
		assertFalse(xml.contains("typ=\"Ort\""), xml);
	}
}
