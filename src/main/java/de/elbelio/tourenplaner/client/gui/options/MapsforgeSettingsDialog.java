/*
 * Edits the Mapsforge settings: three folder rows for maps, elevation data and themes, plus a
 * check box for the persistent tile cache. The constructor fills the fields from MapsForgeConfig
 * and from the settings inherited from TPOptionsDialog. onOK writes the folders back, with blank
 * fields as null, stores the config, saves the cache flag, runs onChanged and then disposes.
 */
package de.elbelio.tourenplaner.client.gui.options;

import de.elbelio.tourenplaner.client.AppDir;
import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.common.maptile.mapsforge.MapsForgeConfig;
import de.elbelio.tourenplaner.common.util.Nullsafe;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Die Einstellungen für die Mapsforge-Karten: Ordner der Karten, der Höhendaten (Schummerung)
 * und der Themes sowie der dauerhafte Kachel-Cache. Nach OK werden sie übernommen, gespeichert
 * und der Aufrufer benachrichtigt (z.B. um das Menü mit den Themes neu aufzubauen).
 */
public class MapsforgeSettingsDialog extends TPOptionsDialog {
	private static final long serialVersionUID = -1;

	private final MapsForgeConfig mapsForgeConfig;
	private final Runnable onChanged;
	final JTextField txtMapsFolder, txtDemFolder, txtThemeFolder;
	final JCheckBox chkCachePersistent;

	public MapsforgeSettingsDialog(final Frame owner, MapsForgeConfig mapsForgeConfig, Runnable onChanged) {
		super(owner);
		this.mapsForgeConfig = mapsForgeConfig;
		this.onChanged = onChanged;
		this.setTitle(TPStrings.get("MENU_VIEW_MAPSFORGE_CONFIGURE"));

		JPanel panelCenter = new JPanel();
		// The panel has a fixed preferred size, and each row is sized to fit inside it: label 200
		// + field 430 + button 20 = 650 wide.
		panelCenter.setPreferredSize(new Dimension(700, 130));
		txtMapsFolder = addFolderRow(panelCenter, "DLG_MAPSFORGE_MAPFOLDER", mapsForgeConfig.getMapsFolder());
		txtDemFolder = addFolderRow(panelCenter, "DLG_MAPSFORGE_DEMFOLDER", mapsForgeConfig.getDemFolder());
		txtThemeFolder = addFolderRow(panelCenter, "DLG_MAPSFORGE_THEMEFOLDER", mapsForgeConfig.getThemeFolder());
		chkCachePersistent = new JCheckBox(TPStrings.get("DLG_MAPSFORGE_CACHEPERSISTENT"), settings.key_MAPSFORGE_CACHE_PERSISTENT.get());
		chkCachePersistent.setPreferredSize(new Dimension(660, 20));
		panelCenter.add(chkCachePersistent);
		this.getContentPane().add(panelCenter, BorderLayout.CENTER);
	}

	private JTextField addFolderRow(JPanel panelCenter, String labelKey, String folder) {
		JPanel row = new JPanel(new BorderLayout());
		final JLabel label = new JLabel(TPStrings.get(labelKey) + ": ");
		label.setPreferredSize(new Dimension(200, 20));
		final JTextField text = new JTextField(Nullsafe.string(folder));
		text.setPreferredSize(new Dimension(430, 20));
		final JButton btnSelect = new JButton("...");
		btnSelect.setPreferredSize(new Dimension(20, 20));
		btnSelect.addActionListener(e -> {
			String current = text.getText().trim();
			// The chooser starts at the relativized current text, or with null when the field is
			// blank. A null result, such as after cancelling, keeps the old text.
			File dir = TourenplanerApp.getOutputDirectory(TPStrings.get(labelKey) + ": ", current.isEmpty() ? null : AppDir.relativize(current));
			if (dir != null) {
				text.setText(dir.getAbsolutePath());
			}
		});
		row.add(label, BorderLayout.WEST);
		row.add(text, BorderLayout.CENTER);
		row.add(btnSelect, BorderLayout.EAST);
		panelCenter.add(row);
		return text;
	}

	private static String folderOrNull(JTextField text) {
		String folder = text.getText().trim();
		// A blank field becomes null, so an unset folder is not passed on as an empty string.
		return folder.isEmpty() ? null : folder;
	}

	@Override
	void onOK() {
		mapsForgeConfig.setMapsFolder(folderOrNull(txtMapsFolder));
		mapsForgeConfig.setDemFolder(folderOrNull(txtDemFolder));
		mapsForgeConfig.setThemeFolder(folderOrNull(txtThemeFolder));
		// The config and the cache flag are both saved before onChanged runs, so the callback
		// already sees the new values.
		mapsForgeConfig.store(settings);
		settings.key_MAPSFORGE_CACHE_PERSISTENT.set(chkCachePersistent.isSelected());
		onChanged.run();
		dispose();
	}
}
