/*
 * Reads a UTF-8 file line by line and trims each line, skipping blank ones. Each remaining line is
 * parsed with FeedbackInfo.fromString and written as one row through a single prepared statement
 * on the caller's connection. All rows share one received timestamp, taken before reading starts.
 * Any exception ends the import, logs how many rows were already written, and returns false; those
 * rows are not removed here.
 */
package de.elbelio.tourenplaner.tools;

import de.elbelio.tourenplaner.client.data.FeedbackInfo;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Importiert die Feedback-Datei des Servers (je Zeile eine FeedbackInfo im Format von
 * FeedbackInfo.toString(userid)) in die Tabelle FeedbackInfos, Status 'N' (neu).
 */
public class FeedbackImport
{
	private static final Logger LOG = LoggerFactory.getLogger(FeedbackImport.class);

	public static boolean doImport(String file, Connection con)
	{
		// Hours, minutes and seconds are joined with '-' rather than ':'.
		String received = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new Date());
		int count = 0;
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
			 PreparedStatement pstmt = con.prepareStatement("INSERT INTO FeedbackInfos (Type, Subtype, ObjektID, ValueString, ValueLong, ValueDouble, DateSent, DateReceived, Author, CommentAuthor, State) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'N')")) {
			String sZeile;
			while ((sZeile = in.readLine()) != null) {
				sZeile = sZeile.trim();
				if (sZeile.length() == 0) {
					continue;
				}
				FeedbackInfo info = FeedbackInfo.fromString(sZeile);
				pstmt.setString(1, info.getObjecttype());
				pstmt.setString(2, info.getMode());
				// The cast to int keeps only the low 32 bits of the id; the same applies to the
				// submitter id below.
				pstmt.setInt(3, (int)info.getId());
				pstmt.setString(4, info.getValue());
				// ValueLong and ValueDouble are always 0; the feedback value is stored only as
				// text in ValueString.
				pstmt.setInt(5, 0);
				pstmt.setDouble(6, 0.0);
				pstmt.setString(7, info.submittedTime);
				pstmt.setString(8, received);
				pstmt.setInt(9, (int)info.submitterId);
				// CommentAuthor starts empty.
				pstmt.setString(10, "");
				pstmt.executeUpdate();
				count++;
			}
		}
		catch (Exception e) {
			LOG.error("Fehler beim Feedback-Import aus {} (nach {} Einträgen)", file, count, e);
			return false;
		}
		LOG.info("{} Feedback-Einträge aus {} importiert", count, file);
		return true;
	}
}
