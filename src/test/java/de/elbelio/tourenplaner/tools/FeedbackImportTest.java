/*
 * Writes FeedbackInfo lines to a text file, imports them with FeedbackImport.doImport into a
 * freshly created sample database and reads the FeedbackInfos table back. Each line comes from
 * FeedbackInfo.toString with an author number (12 or 13), which is expected in the Author column.
 * Imported rows are expected to carry state "N" and a non-empty send date. A value containing "#"
 * must arrive whole, and a file that does not exist makes doImport return false.
 */
package de.elbelio.tourenplaner.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbelio.tourenplaner.client.data.FeedbackInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FeedbackImportTest {

	@TempDir
	File tmp;

	@Test
	void importsFeedbackLinesAsNewEntries() throws Exception {
		Connection con = SampleDatabase.create("feedbackimport");
		File file = new File(tmp, "feedback.txt");
		Files.write(file.toPath(), List.of(
				new FeedbackInfo("PFAD", "PATHSTATE", 4711, "3").toString(12),
				new FeedbackInfo("ORT", "ORTSIZE", 2000001, "4").toString(13)), StandardCharsets.UTF_8);

		assertTrue(FeedbackImport.doImport(file.getPath(), con));

		try (Statement stmt = con.createStatement();
			 ResultSet rset = stmt.executeQuery("SELECT Type, Subtype, ObjektID, ValueString, Author, State, DateSent FROM FeedbackInfos ORDER BY ObjektID")) {
			assertTrue(rset.next());
			assertEquals("PFAD", rset.getString(1));
			assertEquals("PATHSTATE", rset.getString(2));
			assertEquals(4711, rset.getInt(3));
			assertEquals("3", rset.getString(4));
			assertEquals(12, rset.getInt(5));
			assertEquals("N", rset.getString(6));
			assertFalse(rset.getString(7).isEmpty());
			// The second row only has its subtype checked; the final next() returning false shows
			// the two lines produced exactly two rows.
			assertTrue(rset.next());
			assertEquals("ORTSIZE", rset.getString(2));
			assertFalse(rset.next());
		}
		con.close();
	}

	@Test
	void commentWithHashIsImportedWhole() throws Exception {
		Connection con = SampleDatabase.create("feedbackimporthash");
		File file = new File(tmp, "feedback.txt");
		// Hoehenmeldung wie FileDataSource.setLandmarkHeight: Hoehe]_[Kommentar
		Files.write(file.toPath(), List.of(new FeedbackInfo("ORT", "ORTHOEHE", 2000001, "1225]_[Schild #2 am Ortseingang").toString(12)),
				StandardCharsets.UTF_8);

		assertTrue(FeedbackImport.doImport(file.getPath(), con));

		try (Statement stmt = con.createStatement();
			 ResultSet rset = stmt.executeQuery("SELECT ValueString FROM FeedbackInfos")) {
			assertTrue(rset.next());
			// Both the "]_[" separator between height and comment and the "#" inside the comment
			// must survive, so neither may cut the value short.
			assertEquals("1225]_[Schild #2 am Ortseingang", rset.getString(1));
		}
		con.close();
	}

	@Test
	void missingFileFails() throws Exception {
		Connection con = SampleDatabase.create("feedbackimportmissing");
		assertFalse(FeedbackImport.doImport(new File(tmp, "fehlt.txt").getPath(), con));
		con.close();
	}
}
