/*
 * Shows the pause of one tour item as hours and minutes in two spinners. OK writes them back as
 * seconds and then has the whole current tour recalculated, so the times of the following points
 * move.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.common.tour.TourItem;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Dialog fuer die Pause an einem Tourpunkt (Stunden und Minuten; gespeichert in Sekunden im TourItem).
 */
public class DelayEditDialog extends JDialog {
	private static final long serialVersionUID = -1L;

	final TourItem touritem;
	final JSpinner spinHours;
	final JSpinner spinMinutes;
	final JButton buttonOK = new JButton(TPStrings.get("DLG_BUTTON_OK"));
	final JButton buttonCancel = new JButton(TPStrings.get("LABEL_CANCEL"));

	public DelayEditDialog(TourItem touritem) {
		this.touritem = touritem;
		setTitle(TPStrings.get("DLG_DELAY_TITLE"));
		getContentPane().setLayout(new BorderLayout());

		// Stored seconds are truncated to whole minutes, e.g. 5400 s becomes 90 min, shown as 1 h
		// 30 min; leftover seconds are dropped.
		long minutes = touritem.getDelay() / 60;
		// Hours are capped at 99 to fit the spinner range.
		spinHours = new JSpinner(new SpinnerNumberModel((int) Math.min(99, minutes / 60), 0, 99, 1));
		spinMinutes = new JSpinner(new SpinnerNumberModel((int) (minutes % 60), 0, 59, 5));
		JPanel panelCenter = new JPanel();
		panelCenter.add(new JLabel(TPStrings.get("DLG_DELAY_LABEL") + ": "));
		panelCenter.add(spinHours);
		panelCenter.add(new JLabel(TPStrings.get("DLG_DELAY_HOURS")));
		panelCenter.add(spinMinutes);
		panelCenter.add(new JLabel(TPStrings.get("DLG_DELAY_MINUTES")));
		getContentPane().add(panelCenter, BorderLayout.CENTER);

		ValueInputDialog.addButtons(this, buttonOK, buttonCancel);
		buttonOK.addActionListener(e -> onOK());
		buttonCancel.addActionListener(e -> dispose());

		pack();
		setLocationRelativeTo(null);
	}

	private void onOK() {
		// The L suffixes make the sum a long, e.g. 1 h 30 min gives 3600 + 1800 = 5400 seconds.
		touritem.setDelay(((Integer) spinHours.getValue()) * 3600L + ((Integer) spinMinutes.getValue()) * 60L);
		// die Zeiten der folgenden Punkte verschieben sich
		TourenplanerApp app = TourenplanerApp.getApplicationInstance();
		// Without a running application instance the delay is still stored but no recalculation
		// happens.
		if (app != null) {
			app.getCurrentTour().recalcTour(true);
		}
		dispose();
	}
}
