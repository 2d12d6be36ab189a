/*
 * Admin tool that runs one of five landmark or path operations, chosen by the mode passed at
 * construction. onRun parses the ID fields and dispatches. Modes 0 and 1 end in replaceLandmarks,
 * which points the paths and locations of the old ID at the new one, copying the old record under
 * the new ID if that ID is missing, and then deletes the old record. The ID range selects the
 * table and the column names through table, idColumn and nameColumn. Messages go both to the SLF4J
 * log and to the dialog's text area.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.util.OtherUtils;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Admin-Dialog für Wegmarken und Wege in der Datenbank. Modus 0: Wegmarke ersetzen,
 * 1: doppelte Wegmarke entfernen, 2: Wegmarke suchen, 3: Wegmarke löschen, 4: Weg suchen.
 * Pässe haben IDs unter 2000000 (Tabelle Paesse), Orte darüber (Tabelle Orte).
 */
public class LandmarkReplacementDialog extends JDialog
{
	private static final long serialVersionUID = -1L;
	private static final Logger LOG = LoggerFactory.getLogger(LandmarkReplacementDialog.class);

	private final TourenplanerApp tpa;
	private final Connection con;
	private final int mode;
	private final JTextField fieldID1 = new JTextField(10);
	private final JTextField fieldID2 = new JTextField(10);
	/**
	 * Added to the panel only in mode 0 and checked by default, so a replacement record is written
	 * unless the user clears it.
	 */
	private final JCheckBox chkReplacementEntry = new JCheckBox(TPStrings.get("DLG_LANDMARKREPL_CREATEENTRY"), true);
	private final JTextArea logArea = new JTextArea(8, 40);

	public LandmarkReplacementDialog(TourenplanerApp tpa, JFrame owner, Connection con, int mode)
	{
		super(owner);
		this.tpa = tpa;
		this.con = con;
		this.mode = mode;
		getContentPane().setLayout(new BorderLayout());

		JPanel panelTop = new JPanel(new GridLayout(0, 2, 5, 5));
		panelTop.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		// The label key is built by appending the mode number, e.g. mode 3 reads
		// "DLG_LANDMARKREPL_MODE3".
		panelTop.add(new JLabel(TPStrings.get("DLG_LANDMARKREPL_MODE" + mode)));
		panelTop.add(new JLabel(""));
		if (mode == 0 || mode == 1) {
			panelTop.add(new JLabel(TPStrings.get(mode == 0 ? "DLG_LANDMARKREPL_OLDID" : "DLG_LANDMARKREPL_KEEPID")));
			panelTop.add(fieldID1);
			panelTop.add(new JLabel(TPStrings.get(mode == 0 ? "DLG_LANDMARKREPL_NEWID" : "DLG_LANDMARKREPL_DUPLICATEID")));
			panelTop.add(fieldID2);
			if (mode == 0) {
				panelTop.add(chkReplacementEntry);
			}
		} else {
			panelTop.add(new JLabel(TPStrings.get(mode == 4 ? "DLG_LANDMARKREPL_PATHID" : "DLG_LANDMARKREPL_LANDMARKID")));
			panelTop.add(fieldID1);
		}
		getContentPane().add(panelTop, BorderLayout.NORTH);

		logArea.setEditable(false);
		getContentPane().add(new JScrollPane(logArea), BorderLayout.CENTER);

		JButton runButton = new JButton(TPStrings.get("DLG_LANDMARKREPL_RUN"));
		runButton.addActionListener(e -> onRun());
		JButton closeButton = new JButton(TPStrings.get("DLG_BUTTON_CLOSE"));
		closeButton.addActionListener(e -> dispose());
		ValueInputDialog.addButtons(this, runButton, closeButton);

		pack();
		OtherUtils.centerDialog(this, owner);
	}

	private void onRun()
	{
		// id2 stays 0 in modes 2 to 4, which use only id1.
		long id1, id2 = 0;
		try {
			// An empty or non-numeric field throws NumberFormatException, which is reported in the
			// area without running anything.
			id1 = Long.parseLong(fieldID1.getText().trim());
			if (mode == 0 || mode == 1) {
				id2 = Long.parseLong(fieldID2.getText().trim());
			}
		}
		catch (NumberFormatException e) {
			log(logArea, TPStrings.get("DLG_LANDMARKREPL_INVALIDID"));
			return;
		}
		switch (mode) {
			case 0:
				replaceLandmarks(logArea, con, id1, id2, chkReplacementEntry.isSelected(), "", "");
				break;
			case 1:
				removeDuplicate(logArea, con, id1, id2);
				break;
			case 2: {
				// Modes 2 and 4 look only at the maps already loaded in the client, not at the
				// database, so an ID that is stored but not loaded is reported as not loaded.
				Landmark mark = TourenplanerEngine.getLandmarkByID(id1);
				if (mark == null) {
					log(logArea, TPStrings.get("DLG_LANDMARKREPL_NOTLOADED", String.valueOf(id1)));
				} else {
					tpa.getMainMapPanel().zoomToItem(mark);
					log(logArea, mark.getNameOrID() + " " + mark.getPosition());
				}
				break;
			}
			case 3:
				deleteLandmark(logArea, con, id1);
				break;
			case 4: {
				Path path = TourenplanerEngine.getLoadedMaps().getPathByID(id1);
				if (path == null) {
					log(logArea, TPStrings.get("DLG_LANDMARKREPL_NOTLOADED", String.valueOf(id1)));
				} else {
					// The selection is cleared first so that only the found path is highlighted
					// before the map zooms to its extent.
					tpa.uiState.resetSelectedPaths();
					tpa.uiState.addSelectedPath(path);
					tpa.getMainMapPanel().zoomTo(path.getExtent());
					log(logArea, path.getStartID() + " - " + path.getEndID());
				}
				break;
			}
			default:
				break;
		}
	}

	private static void log(JTextArea logArea, String text)
	{
		LOG.info(text);
		// A null area lets the static operations run without the dialog; messages then go only to
		// LOG.
		if (logArea != null) {
			logArea.append(text + "\n");
		}
	}

	/**
	 * IDs below 2000000 are passes and IDs from 2000000 up are places, e.g. 1999999 maps to Paesse
	 * and 2000000 to Orte. idColumn and nameColumn use the same threshold and must stay in step
	 * with this method.
	 */
	private static String table(long id)
	{
		return id < 2000000L ? "Paesse" : "Orte";
	}

	private static String idColumn(long id)
	{
		return id < 2000000L ? "PassID" : "OrtsID";
	}

	private static String nameColumn(long id)
	{
		return id < 2000000L ? "Passname" : "Ortsname";
	}

	/**
	 * Checks for a row with this ID in the table its range selects. SQL errors are thrown and
	 * caught by the callers.
	 */
	private static boolean exists(Connection con, long id) throws Exception
	{
		PreparedStatement pstmt = con.prepareStatement("SELECT " + idColumn(id) + " FROM " + table(id) + " WHERE " + idColumn(id) + " = ?");
		pstmt.setLong(1, id);
		ResultSet rset = pstmt.executeQuery();
		boolean rc = rset.next();
		rset.close();
		pstmt.close();
		return rc;
	}

	/**
	 * Ersetzt die Wegmarke oldID durch newID: alle Wege und Locations, die auf oldID verweisen, verweisen
	 * danach auf newID, die Wegmarke oldID wird gelöscht. Gibt es newID noch nicht (z.B. ein neuer Pass aus
	 * einem Ort), wird sie mit den Daten von oldID angelegt.
	 *
	 * @param logArea Ausgabe der Meldungen, kann null sein
	 * @param createReplacementEntry trägt die Ersetzung in LandmarkReplacements ein
	 * @param author Autor des Ersetzungseintrags
	 * @param comment Bemerkung des Ersetzungseintrags
	 * @return true, wenn ersetzt
	 */
	public static boolean replaceLandmarks(JTextArea logArea, Connection con, long oldID, long newID,
			boolean createReplacementEntry, String author, String comment)
	{
		try {
			// If the two IDs were equal, the updates would change nothing and the DELETE below
			// would remove the landmark. Equal IDs are therefore refused just like a missing
			// oldID.
			if (oldID == newID || !exists(con, oldID)) {
				log(logArea, TPStrings.get("DLG_LANDMARKREPL_NOTFOUND", String.valueOf(oldID)));
				return false;
			}
			// A missing newID is created from the old row, possibly in the other table. Example:
			// old 2000123 (Orte) and new 1500 (Paesse) read Ortsname from Orte and write it as
			// Passname into Paesse.
			if (!exists(con, newID)) {
				PreparedStatement pstmt = con.prepareStatement("INSERT INTO " + table(newID) + " (" + idColumn(newID) + ", "
						+ nameColumn(newID) + ", AlternativeNames, Longitude, Latitude, Hoehe, Size, Region) SELECT ?, "
						+ nameColumn(oldID) + ", AlternativeNames, Longitude, Latitude, Hoehe, Size, Region FROM "
						+ table(oldID) + " WHERE " + idColumn(oldID) + " = ?");
				pstmt.setLong(1, newID);
				pstmt.setLong(2, oldID);
				pstmt.executeUpdate();
				pstmt.close();
				log(logArea, TPStrings.get("DLG_LANDMARKREPL_CREATED", String.valueOf(newID), String.valueOf(oldID)));
			}
			// Counts the paths changed at either end; a path that starts and ends at oldID is
			// counted twice.
			int count = 0;
			for (String column : new String[] {"StartID", "EndID"}) {
				PreparedStatement pstmt = con.prepareStatement("UPDATE Wege SET " + column + " = ? WHERE " + column + " = ?");
				pstmt.setLong(1, newID);
				pstmt.setLong(2, oldID);
				count += pstmt.executeUpdate();
				pstmt.close();
			}
			PreparedStatement pstmt;
			// Within the same table only the ID column is rewritten. Locations has a separate
			// column for each kind, so across tables the old kind's column is set to NULL and the
			// new one filled, e.g. place to pass gives OrtsID NULL and PassID newID.
			if (table(oldID).equals(table(newID))) {
				pstmt = con.prepareStatement("UPDATE Locations SET " + idColumn(newID) + " = ? WHERE " + idColumn(oldID) + " = ?");
			} else {
				pstmt = con.prepareStatement("UPDATE Locations SET " + idColumn(oldID) + " = NULL, " + idColumn(newID) + " = ? WHERE " + idColumn(oldID) + " = ?");
			}
			pstmt.setLong(1, newID);
			pstmt.setLong(2, oldID);
			pstmt.executeUpdate();
			pstmt.close();

			// The old row is deleted last, after every path and location reference has been moved
			// to newID.
			pstmt = con.prepareStatement("DELETE FROM " + table(oldID) + " WHERE " + idColumn(oldID) + " = ?");
			pstmt.setLong(1, oldID);
			pstmt.executeUpdate();
			pstmt.close();

			if (createReplacementEntry) {
				pstmt = con.prepareStatement("INSERT INTO LandmarkReplacements (oldID, newID, Author, Bemerkung, Datum) VALUES (?, ?, ?, ?, ?)");
				pstmt.setLong(1, oldID);
				pstmt.setLong(2, newID);
				pstmt.setString(3, author);
				pstmt.setString(4, comment);
				// The timestamp is stored as text in this pattern.
				pstmt.setString(5, new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new Date()));
				pstmt.executeUpdate();
				pstmt.close();
			}
			log(logArea, TPStrings.get("DLG_LANDMARKREPL_REPLACED", String.valueOf(oldID), String.valueOf(newID), String.valueOf(count)));
			return true;
		}
		catch (Exception e) {
			LOG.error("Fehler beim Ersetzen von {} durch {}", oldID, newID, e);
			log(logArea, e.toString());
			return false;
		}
	}

	/**
	 * Entfernt eine von zwei Wegmarken an derselben Stelle: ein Pass bleibt vor einem Ort erhalten,
	 * sonst id1; die andere wird mit Ersetzungseintrag durch sie ersetzt.
	 */
	public static boolean removeDuplicate(JTextArea logArea, Connection con, long id1, long id2)
	{
		// Example: id1 2000500 (place) and id2 1200 (pass) keep 1200 and replace 2000500 with it.
		// Two passes, two places, or a pass in id1 keep id1.
		long keep = (id2 < 2000000L && id1 >= 2000000L) ? id2 : id1;
		long remove = keep == id1 ? id2 : id1;
		// Always writes a replacement record with the author "SYS" and the comment "Duplikat".
		return replaceLandmarks(logArea, con, remove, keep, true, "SYS", "Duplikat");
	}

	private static void deleteLandmark(JTextArea logArea, Connection con, long id)
	{
		try {
			// Removes only the landmark row; paths and locations that refer to it are not changed.
			PreparedStatement pstmt = con.prepareStatement("DELETE FROM " + table(id) + " WHERE " + idColumn(id) + " = ?");
			pstmt.setLong(1, id);
			int count = pstmt.executeUpdate();
			pstmt.close();
			// The affected row count selects the message: 0 means no row had this ID.
			log(logArea, TPStrings.get(count > 0 ? "DLG_LANDMARKREPL_DELETED" : "DLG_LANDMARKREPL_NOTFOUND", String.valueOf(id)));
		}
		catch (Exception e) {
			LOG.error("Fehler beim Löschen von {}", id, e);
			log(logArea, e.toString());
		}
	}
}
