/*
 * Lists the passes and places in the database that are not disabled and at which no path starts or
 * ends. The list is non-modal and filled once in the constructor. ids and listModel are parallel:
 * index i in both refers to the same landmark. Selecting an entry zooms the main map to that
 * landmark, if the engine knows it. Delete removes the row from the database and then from both
 * lists, and updates the count label.
 */
package de.elbelio.tourenplaner.client.gui.options;

import de.elbelio.tourenplaner.client.gui.ValueInputDialog;
import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.util.OtherUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listet die Wegmarken (Pässe und Orte) der Datenbank, an denen kein Weg beginnt oder endet; die gewählte
 * wird auf der Karte gezeigt (wenn geladen) und kann gelöscht werden.
 */
public class ProcessUnconnectedLandmarksDialog extends JDialog
{
	private static final long serialVersionUID = -1L;
	private static final Logger LOG = LoggerFactory.getLogger(ProcessUnconnectedLandmarksDialog.class);

	private final TourenplanerApp tpa;
	private final Connection con;
	/**
	 * Parallel to listModel, index by index, so every removal must change both lists at the same
	 * index.
	 */
	private final List<Long> ids = new ArrayList<>();
	private final DefaultListModel<String> listModel = new DefaultListModel<>();
	private final JList<String> list = new JList<>(listModel);
	private final JLabel lblCount = new JLabel();

	public ProcessUnconnectedLandmarksDialog(TourenplanerApp tpa, JFrame owner, Connection con)
	{
		super(owner, TPStrings.get("DLG_UNCONNECTED_TITLE"), false);
		this.tpa = tpa;
		this.con = con;
		getContentPane().setLayout(new BorderLayout());

		// Passes are listed first, then places, each group ordered by ID.
		loadLandmarks("Paesse", "PassID", "Passname");
		loadLandmarks("Orte", "OrtsID", "Ortsname");
		lblCount.setText(TPStrings.get("DLG_UNCONNECTED_COUNT", String.valueOf(ids.size())));
		getContentPane().add(lblCount, BorderLayout.NORTH);

		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.addListSelectionListener(e -> {
			if (!e.getValueIsAdjusting()) {
				showSelected();
			}
		});
		JScrollPane scrollPane = new JScrollPane(list);
		scrollPane.setPreferredSize(new Dimension(350, 400));
		getContentPane().add(scrollPane, BorderLayout.CENTER);

		JButton deleteButton = new JButton(TPStrings.get("DLG_UNCONNECTED_DELETE"));
		deleteButton.addActionListener(e -> deleteSelected());
		JButton closeButton = new JButton(TPStrings.get("DLG_BUTTON_CLOSE"));
		closeButton.addActionListener(e -> dispose());
		ValueInputDialog.addButtons(this, deleteButton, closeButton);

		pack();
		OtherUtils.centerDialog(this, owner);
	}

	private void loadLandmarks(String table, String idColumn, String nameColumn)
	{
		try {
			Statement stmt = con.createStatement();
			// A row is kept if disabled is null or not '1', and no row in Wege uses its ID as
			// StartID or EndID.
			ResultSet rset = stmt.executeQuery("SELECT " + idColumn + ", " + nameColumn + " FROM " + table
					+ " WHERE (disabled Is Null OR Not disabled = '1') AND NOT EXISTS (SELECT ID FROM Wege WHERE Wege.StartID = "
					+ table + "." + idColumn + " OR Wege.EndID = " + table + "." + idColumn + ") ORDER BY " + idColumn);
			while (rset.next()) {
				long id = rset.getLong(1);
				String name = rset.getString(2);
				ids.add(id);
				// The label is "id - name" with the name trimmed, or just the ID for a null or
				// blank name. For example, 17 with " Foo " gives "17 - Foo".
				listModel.addElement(id + (name != null && name.trim().length() > 0 ? " - " + name.trim() : ""));
			}
			rset.close();
			stmt.close();
		}
		catch (Exception e) {
			// On an error the failure is only logged, and the entries read before it stay in the
			// list.
			LOG.error("Fehler beim Lesen aus {}", table, e);
		}
	}

	private void showSelected()
	{
		int index = list.getSelectedIndex();
		if (index < 0) {
			return;
		}
		Landmark mark = TourenplanerEngine.getLandmarkByID(ids.get(index));
		// A landmark the engine does not return is skipped without zooming.
		if (mark != null) {
			tpa.getMainMapPanel().zoomToItem(mark);
		}
	}

	private void deleteSelected()
	{
		int index = list.getSelectedIndex();
		if (index < 0) {
			return;
		}
		long id = ids.get(index);
		try {
			// The table is chosen by the ID alone: IDs below 2000000 are deleted from Paesse, all
			// others from Orte.
			PreparedStatement pstmt = con.prepareStatement(id < 2000000L
					? "DELETE FROM Paesse WHERE PassID = ?" : "DELETE FROM Orte WHERE OrtsID = ?");
			pstmt.setLong(1, id);
			pstmt.executeUpdate();
			pstmt.close();
			// The list entries are removed only after executeUpdate returns; if it throws, the
			// list and the count stay unchanged.
			ids.remove(index);
			listModel.remove(index);
			lblCount.setText(TPStrings.get("DLG_UNCONNECTED_COUNT", String.valueOf(ids.size())));
		}
		catch (Exception e) {
			LOG.error("Fehler beim Löschen von {}", id, e);
		}
	}
}
