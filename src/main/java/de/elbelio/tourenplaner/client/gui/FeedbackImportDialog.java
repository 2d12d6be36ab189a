/*
 * Loads the FeedbackInfos rows whose State is in the given list into a read-only table. The user
 * then acts on the selected row. Show zooms the main map to the place or path by its object ID.
 * Apply writes the value into the Paesse, Orte or Wege table and then marks the feedback 'A'.
 * Reject marks it 'R'. Every action works on the selected row and does nothing without a
 * selection. Marking removes the row from the table.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.util.OtherUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bearbeitung des importierten Feedbacks (Tabelle FeedbackInfos) mit den angegebenen Status (z.B. "'N'"):
 * ein Eintrag wird auf der Karte gezeigt, in die Datenbank übernommen (Status 'A') oder abgelehnt (Status 'R').
 */
public class FeedbackImportDialog extends JDialog
{
	private static final long serialVersionUID = -1L;
	private static final Logger LOG = LoggerFactory.getLogger(FeedbackImportDialog.class);

	/**
	 * Column positions in the model, in the same order as the header names and the SELECT columns.
	 */
	private static final int COL_TYPE = 0, COL_SUBTYPE = 1, COL_ID = 2, COL_VALUE = 3, COL_DATE = 4, COL_AUTHOR = 5;

	private final TourenplanerApp tpa;
	private final Connection con;
	private final DefaultTableModel model;
	private final JTable table;

	/**
	 * states is placed as is inside the IN ( ... ) clause, so it must be a comma-separated list of
	 * quoted SQL values such as "'N'".
	 */
	public FeedbackImportDialog(TourenplanerApp tpa, JFrame owner, Connection con, String states)
	{
		super(owner);
		this.tpa = tpa;
		this.con = con;
		getContentPane().setLayout(new BorderLayout());

		model = new DefaultTableModel(new Object[] {TPStrings.get("DLG_FEEDBACK_COL_TYPE"), TPStrings.get("DLG_FEEDBACK_COL_SUBTYPE"),
				TPStrings.get("DLG_FEEDBACK_COL_ID"), TPStrings.get("DLG_FEEDBACK_COL_VALUE"), TPStrings.get("DLG_FEEDBACK_COL_DATE"),
				TPStrings.get("DLG_FEEDBACK_COL_AUTHOR")}, 0) {
			private static final long serialVersionUID = -1L;

			// All cells are read-only; the table is only used for selecting a row.
			@Override
			public boolean isCellEditable(int row, int column)
			{
				return false;
			}
		};
		try {
			Statement stmt = con.createStatement();
			ResultSet rset = stmt.executeQuery("SELECT Type, Subtype, ObjektID, ValueString, DateSent, Author FROM FeedbackInfos WHERE State IN ("
					+ states + ") ORDER BY DateReceived, DateSent");
			while (rset.next()) {
				// ObjektID and Author are stored as Long, which the casts in the action methods
				// rely on; a read error logs and keeps the rows read so far.
				model.addRow(new Object[] {rset.getString(1), rset.getString(2), rset.getLong(3), rset.getString(4),
						rset.getString(5), rset.getLong(6)});
			}
			rset.close();
			stmt.close();
		}
		catch (Exception e) {
			LOG.error("Fehler beim Lesen der FeedbackInfos", e);
		}
		table = new JTable(model);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.setPreferredSize(new Dimension(700, 400));
		getContentPane().add(scrollPane, BorderLayout.CENTER);

		JButton showButton = new JButton(TPStrings.get("DLG_FEEDBACK_SHOW"));
		showButton.addActionListener(e -> showSelected());
		JButton applyButton = new JButton(TPStrings.get("DLG_FEEDBACK_APPLY"));
		applyButton.addActionListener(e -> applySelected());
		JButton rejectButton = new JButton(TPStrings.get("DLG_FEEDBACK_REJECT"));
		rejectButton.addActionListener(e -> setSelectedState("R"));
		JButton closeButton = new JButton(TPStrings.get("DLG_BUTTON_CLOSE"));
		closeButton.addActionListener(e -> dispose());
		ValueInputDialog.addButtons(this, showButton, applyButton, rejectButton, closeButton);

		pack();
		OtherUtils.centerDialog(this, owner);
	}

	private void showSelected()
	{
		int row = table.getSelectedRow();
		if (row < 0) {
			return;
		}
		long id = (Long)model.getValueAt(row, COL_ID);
		// Type "ORT" is looked up as a landmark, every other type as a path in the loaded maps.
		if ("ORT".equals(model.getValueAt(row, COL_TYPE))) {
			Landmark mark = TourenplanerEngine.getLandmarkByID(id);
			if (mark != null) {
				tpa.getMainMapPanel().zoomToItem(mark);
			}
		} else {
			Path path = TourenplanerEngine.getLoadedMaps().getPathByID(id);
			if (path != null) {
				// The selection is cleared first so that only this path is highlighted.
				tpa.uiState.resetSelectedPaths();
				tpa.uiState.addSelectedPath(path);
				tpa.getMainMapPanel().zoomTo(path.getExtent());
			}
		}
	}

	/** Schreibt den Wert des gewählten Feedbacks in Paesse/Orte bzw. Wege */
	private void applySelected()
	{
		int row = table.getSelectedRow();
		if (row < 0) {
			return;
		}
		String subtype = (String)model.getValueAt(row, COL_SUBTYPE);
		long id = (Long)model.getValueAt(row, COL_ID);
		String value = (String)model.getValueAt(row, COL_VALUE);
		String sql;
		if ("ORTSIZE".equals(subtype) || "ORTHOEHE".equals(subtype)) {
			String column = "ORTSIZE".equals(subtype) ? "Size" : "Hoehe";
			// The ID range picks the table, e.g. ID 1999999 updates Paesse.PassID and 2000000
			// updates Orte.OrtsID.
			sql = id < 2000000L ? "UPDATE Paesse SET " + column + " = ? WHERE PassID = ?" : "UPDATE Orte SET " + column + " = ? WHERE OrtsID = ?";
			// ORTHOEHE: Höhe]_[Kommentar
			int pos = value.indexOf("]_[");
			if (pos >= 0) {
				value = value.substring(0, pos);
			}
		} else if ("PATHSTATE".equals(subtype)) {
			sql = "UPDATE Wege SET State = ? WHERE ID = ?";
		} else if ("PATH_FERRY".equals(subtype)) {
			sql = "UPDATE Wege SET Ferry = ? WHERE ID = ?";
		} else if ("PATH_ONEWAY".equals(subtype)) {
			sql = "UPDATE Wege SET Oneway = ? WHERE ID = ?";
		} else if ("PATH_FORBIDDEN".equals(subtype)) {
			sql = "UPDATE Wege SET Forbidden = ? WHERE ID = ?";
		} else if ("PATH_EXCLUDEFROMROUTING".equals(subtype)) {
			sql = "UPDATE Wege SET ExcludeFromRouting = ? WHERE ID = ?";
		} else {
			LOG.warn("Feedback {} kann nicht übernommen werden", subtype);
			// Unknown subtypes are only logged; the feedback keeps its state.
			return;
		}
		try {
			PreparedStatement pstmt = con.prepareStatement(sql);
			// The value must be an integer; otherwise the exception is logged, and the row stays
			// pending with the same state.
			pstmt.setInt(1, Integer.parseInt(value.trim()));
			pstmt.setLong(2, id);
			pstmt.executeUpdate();
			pstmt.close();
		}
		catch (Exception e) {
			LOG.error("Fehler beim Übernehmen von {} für {}", subtype, id, e);
			return;
		}
		// The feedback is marked accepted only after the update succeeded.
		setSelectedState("A");
	}

	private void setSelectedState(String state)
	{
		int row = table.getSelectedRow();
		if (row < 0) {
			return;
		}
		try {
			// The model holds no key column, so the row is matched on all six shown values; every
			// matching row gets the new state.
			PreparedStatement pstmt = con.prepareStatement("UPDATE FeedbackInfos SET State = ? WHERE Type = ? AND Subtype = ? AND ObjektID = ? AND DateSent = ? AND Author = ?");
			pstmt.setString(1, state);
			pstmt.setString(2, (String)model.getValueAt(row, COL_TYPE));
			pstmt.setString(3, (String)model.getValueAt(row, COL_SUBTYPE));
			pstmt.setLong(4, (Long)model.getValueAt(row, COL_ID));
			pstmt.setString(5, (String)model.getValueAt(row, COL_DATE));
			pstmt.setLong(6, (Long)model.getValueAt(row, COL_AUTHOR));
			pstmt.executeUpdate();
			pstmt.close();
			// Removed only after the update ran, so the table keeps showing rows whose state could
			// not be written.
			model.removeRow(row);
		}
		catch (Exception e) {
			LOG.error("Fehler beim Setzen des Status", e);
		}
	}
}
