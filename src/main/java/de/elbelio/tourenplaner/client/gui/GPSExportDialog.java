/*
 * Asks for the name and start time before a day is exported for GPS devices. When showReduce is
 * true it also offers the speed and a limit on the number of points. Initial values come from
 * UserSettings and are clamped into the spinner ranges. OK copies the start time into cal, stores
 * the speed and limit settings only when they were shown, clears isCancelled and closes. The
 * caller checks isCancelled before reading txtBezeichnung and cal.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.UserSettings;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerDateModel;
import javax.swing.SpinnerNumberModel;

/**
 * Dialog vor dem Export eines Tages fuer GPS-Geraete: Bezeichnung und Startzeit, fuer GPX/TCX auch die
 * Geschwindigkeit (gpsexport.speed) und die Begrenzung der Punktzahl (gpsexport.reducewaypoints[.count]).
 */
public class GPSExportDialog extends JDialog {
	private static final long serialVersionUID = -1L;

	public final JTextField txtBezeichnung;
	/** Startzeit der Tour */
	public GregorianCalendar cal = new GregorianCalendar();
	/**
	 * Stays true for Cancel and for closing the window; only OK clears it.
	 */
	public boolean isCancelled = true;

	/**
	 * A SpinnerDateModel created without arguments starts at the current date and time.
	 */
	final JSpinner spinStart = new JSpinner(new SpinnerDateModel());
	final JSpinner spinSpeed;
	final JCheckBox chkReduce;
	final JSpinner spinCount;
	final JButton buttonOK = new JButton(TPStrings.get("DLG_BUTTON_OK"));
	final JButton buttonCancel = new JButton(TPStrings.get("LABEL_CANCEL"));

	/** @param showReduce Geschwindigkeit und Punktbegrenzung anbieten */
	public GPSExportDialog(JFrame owner, String description, boolean modal, boolean showReduce) {
		super(owner, modal);
		final UserSettings settings = UserSettings.getInstance();
		getContentPane().setLayout(new BorderLayout());

		txtBezeichnung = new JTextField(description, 25);
		spinStart.setEditor(new JSpinner.DateEditor(spinStart, "dd.MM.yyyy HH:mm"));
		// The stored speed is clamped to 1..99, e.g. 0 shows as 1 and 150 as 99.
		spinSpeed = new JSpinner(new SpinnerNumberModel((int) Math.max(1, Math.min(99, settings.key_GPS_EXPORT_SPEED.get())), 1, 99, 1));
		chkReduce = new JCheckBox(TPStrings.get("DLG_GPSEXPORT_REDUCE"), settings.key_GPS_EXPORT_REDUCEWAYPOINTS.getBoolean());
		long count = settings.key_GPS_EXPORT_REDUCEWAYPOINTS_COUNT.getLong();
		// A stored limit below 10 falls back to 500, and larger values are capped, e.g. 250000
		// shows as 100000.
		spinCount = new JSpinner(new SpinnerNumberModel((int) (count < 10 ? 500 : Math.min(100000, count)), 10, 100000, 10));

		// Four or two rows, matching the label/field pairs added below.
		JPanel panelCenter = new JPanel(new GridLayout(showReduce ? 4 : 2, 2, 5, 5));
		panelCenter.add(new JLabel(TPStrings.get("DLG_GPSEXPORT_NAME") + ": "));
		panelCenter.add(txtBezeichnung);
		panelCenter.add(new JLabel(TPStrings.get("DLG_GPSEXPORT_START") + ": "));
		panelCenter.add(spinStart);
		if (showReduce) {
			panelCenter.add(new JLabel(TPStrings.get("DLG_GPSEXPORT_SPEED") + ": "));
			panelCenter.add(spinSpeed);
			panelCenter.add(chkReduce);
			panelCenter.add(spinCount);
		}
		getContentPane().add(panelCenter, BorderLayout.CENTER);

		ValueInputDialog.addButtons(this, buttonOK, buttonCancel);
		buttonOK.addActionListener(e -> {
			cal.setTime((Date) spinStart.getValue());
			// When the extra fields are hidden, the stored settings are left untouched.
			if (showReduce) {
				settings.key_GPS_EXPORT_SPEED.set((Integer) spinSpeed.getValue());
				settings.key_GPS_EXPORT_REDUCEWAYPOINTS.set(chkReduce.isSelected());
				settings.key_GPS_EXPORT_REDUCEWAYPOINTS_COUNT.set((Integer) spinCount.getValue());
			}
			isCancelled = false;
			dispose();
		});
		buttonCancel.addActionListener(e -> dispose());
		setLocationRelativeTo(owner);
	}
}
