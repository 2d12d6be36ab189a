/*
 * Lists the import versions as "ID (date)" and preselects the one equal to the stored highlight
 * minimum. Each finished selection takes effect at once. It writes the version ID into the live
 * draw settings and into the user settings, and repaints the active map panel. There is no OK or
 * Cancel; Close only hides the dialog. bSince only selects the title, and both modes write the
 * same setting.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.common.map.ImportVersion;
import de.elbelio.tourenplaner.common.util.Nullsafe;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Auswahl der Importversion für das Hervorheben von Wegen "ab Version" bzw. "bis Version":
 * die gewählte Version wird sofort in die Zeichen-Einstellungen und die UserSettings übernommen.
 */
public class SelectImportVersionDialog extends JDialog {
	private static final long serialVersionUID = -1L;

	public SelectImportVersionDialog(JFrame owner, boolean bSince) {
		super(owner);
		setTitle(TPStrings.get(bSince ? "MENU_VIEW_HIGHLIGHT_PATH_IMPORTVERSION" : "MENU_VIEW_HIGHLIGHT_PATH_IMPORTVERSION_TO"));
		final UserSettings settings = UserSettings.getInstance();
		final JList<String> list = new JList<>();
		final List<ImportVersion> versions = Nullsafe.iterable(TourenplanerEngine.getInstance().getImportVersionList());
		String[] lines = new String[versions.size()];
		// Stays -1 if no version matches the stored setting, which leaves the list with nothing
		// selected.
		int selected = -1;
		for (int i = 0; i < lines.length; i++) {
			ImportVersion version = versions.get(i);
			lines[i] = version.getVersionID() + "  (" + version.getFormattedDate() + ")";
			// Compares the int version ID with the setting's long value.
			if (version.getVersionID() == settings.key_VIEW_HIGHLIGHTPATHS_MIN.getLong()) {
				selected = i;
			}
		}
		list.setListData(lines);
		list.setSelectedIndex(selected);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Shows 15 rows before the list scrolls.
		list.setVisibleRowCount(15);
		getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);

		list.addListSelectionListener(e -> {
			int idx = list.getSelectedIndex();
			// Skips the intermediate events fired while the mouse is dragged, and the -1 of a
			// cleared selection, so the settings change once per finished choice.
			if (e.getValueIsAdjusting() || idx < 0)
				return;
			// "bis Version" wird in Path.isMarked ebenfalls mit der Mindestversion verglichen
			int versionID = versions.get(idx).getVersionID();
			TourenplanerApp tpa = TourenplanerApp.getApplicationInstance();
			tpa.uiState.drawsettings.setMarkMinImportedVersion(versionID);
			settings.key_VIEW_HIGHLIGHTPATHS_MIN.set(versionID);
			IMapPanelInterface panel = tpa.getActiveMapPanel();
			// No map panel may be active; the setting is still stored and applies on the next
			// repaint.
			if (panel != null)
				panel.requestRepaint();
		});

		final JButton closeButton = new JButton(TPStrings.get("DLG_BUTTON_CLOSE"));
		// Hides instead of disposing, so the same instance and its list can be shown again.
		closeButton.addActionListener(e -> setVisible(false));
		JPanel buttonPane = new JPanel();
		buttonPane.add(closeButton);
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
	}
}
