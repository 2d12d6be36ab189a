/*
 * Edits the speed profiles held by a SpeedCalculationHelper. The editable combo lists the profile
 * names, and choosing one fills the three value fields. Delete removes the named profile from the
 * helper and the combo. OK parses and checks the values, stores the profile in the helper, saves
 * all profiles and recalculates the current tour. saveProfiles is called only from OK.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.tools.SpeedCalculationHelper;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Dialog fuer die Geschwindigkeitsprofile (Geschwindigkeit in der Ebene, Steigleistung, Hoechstgeschwindigkeit
 * bergab), aus denen die Fahrzeiten geschaetzt werden; gespeichert in den Einstellungen speedcalc.*,
 * das gewaehlte Profil zuerst.
 */
public class SpeedOptionDialog extends JDialog {
	private static final long serialVersionUID = -1L;

	/**
	 * The helper's profiles are read once when the dialog is built; the combo and the fields
	 * follow from them.
	 */
	final SpeedCalculationHelper helper = new SpeedCalculationHelper();
	final JComboBox<String> cmbProfile = new JComboBox<>();
	final JTextField txtV0 = new JTextField(8);
	final JTextField txtClimb = new JTextField(8);
	final JTextField txtVMax = new JTextField(8);
	final JButton buttonOK = new JButton(TPStrings.get("DLG_BUTTON_OK"));
	final JButton buttonCancel = new JButton(TPStrings.get("LABEL_CANCEL"));
	final JButton buttonDelete;

	public SpeedOptionDialog(JFrame owner) {
		super(owner, TPStrings.get("DLG_SPEED_TITLE"));
		getContentPane().setLayout(new BorderLayout());

		cmbProfile.setEditable(true);
		helper.getItems().forEach(cmbProfile::addItem);
		// The current profile is selected and shown before the listener is attached, so
		// showProfile has to be called explicitly here.
		cmbProfile.setSelectedItem(helper.getSelected().getName());
		showProfile();
		cmbProfile.addActionListener(e -> showProfile());
		buttonDelete = new JButton(TPStrings.get("DLG_SPEED_DELETE"));
		buttonDelete.addActionListener(e -> deleteProfile());

		JPanel panelCenter = new JPanel(new GridLayout(4, 2, 5, 5));
		panelCenter.add(new JLabel(TPStrings.get("DLG_SPEED_PROFILE") + ": "));
		panelCenter.add(cmbProfile);
		panelCenter.add(new JLabel(TPStrings.get("DLG_SPEED_V0") + ": "));
		panelCenter.add(txtV0);
		panelCenter.add(new JLabel(TPStrings.get("DLG_SPEED_CLIMB") + ": "));
		panelCenter.add(txtClimb);
		panelCenter.add(new JLabel(TPStrings.get("DLG_SPEED_VMAX") + ": "));
		panelCenter.add(txtVMax);
		getContentPane().add(panelCenter, BorderLayout.CENTER);

		ValueInputDialog.addButtons(this, buttonOK, buttonDelete, buttonCancel);
		buttonOK.addActionListener(e -> onOK());
		buttonCancel.addActionListener(e -> dispose());

		pack();
		setLocationRelativeTo(owner);
	}

	/** zeigt die Werte des gewaehlten Profils; ein neu eingetippter Name behaelt die angezeigten Werte */
	private void showProfile() {
		SpeedCalculationHelper.ProfileInfo info = helper.getItem(String.valueOf(cmbProfile.getSelectedItem()));
		if (info != null) {
			txtV0.setText(String.valueOf(info.getV0()));
			txtClimb.setText(String.valueOf(info.getClimb()));
			txtVMax.setText(String.valueOf(info.getVMax()));
		}
	}

	private void deleteProfile() {
		String name = String.valueOf(cmbProfile.getSelectedItem());
		// At least one profile is always kept, and a typed name that the helper does not know is
		// ignored.
		if (helper.getItems().size() > 1 && helper.getItem(name) != null) {
			helper.removeItem(name);
			cmbProfile.removeItem(name);
		}
	}

	private void onOK() {
		// Reads the editor's text rather than the selected item, so a newly typed name is used
		// even without pressing Enter.
		String name = String.valueOf(cmbProfile.getEditor().getItem()).trim();
		double v0, climb, vMax;
		try {
			v0 = Double.parseDouble(txtV0.getText().trim().replace(',', '.'));
			climb = Double.parseDouble(txtClimb.getText().trim().replace(',', '.'));
			vMax = Double.parseDouble(txtVMax.getText().trim().replace(',', '.'));
		} catch (NumberFormatException e) {
			// Any field that fails to parse sets all three values to 0, so the check below shows a
			// single warning.
			v0 = climb = vMax = 0;
		}
		// '|' trennt die Profile in den Einstellungen
		if (name.isEmpty() || name.contains("|") || !(v0 > 0 && climb > 0 && vMax > 0)) {
			JOptionPane.showMessageDialog(this, TPStrings.get("DLG_SPEED_ERROR"), TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.WARNING_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
			return;
		}
		helper.setItem(helper.new ProfileInfo(name, v0, climb, vMax, true));
		helper.saveProfiles();
		// die Fahrzeiten der Tour folgen den neuen Geschwindigkeiten
		TourenplanerApp app = TourenplanerApp.getApplicationInstance();
		// Without an application instance, only the profiles are saved and no tour is
		// recalculated.
		if (app != null) {
			app.getCurrentTour().recalcTour(true);
		}
		dispose();
	}
}
