/*
 * Modal dialog that collects the options for printing a day's or the tour's map in sections: equal
 * sections by count, or explicit lengths in km, plus image size and page orientation. The intended
 * order is to construct the dialog, optionally call initFromDaySplitSettings, call center, then
 * show it. OK checks the lengths and fills the public result fields. It writes the count, size and
 * orientation into the user settings and the split text onto the day or tour, then clears
 * cancelled. Invalid lengths show a warning and keep the dialog open.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * Modaler Dialog fuer die Karte eines Tages (oder der Tour) in Teilen als PNG: Anzahl oder Laengen der Abschnitte,
 * Bildgroesse und Seitenformat. Die Abschnitte werden am Tag (bzw. an der Tour) als Split-Settings gemerkt:
 * die Anzahl ("4") oder die Laengen der Abschnitte in km, mit ';' getrennt ("40;35;50").
 */
public class RoadbookMapOptionDialog extends JDialog {
	private static final long serialVersionUID = -1L;

	/**
	 * Cleared only when OK passes validation, so Cancel, the close box and every warning case
	 * leave it true.
	 */
	public boolean cancelled = true;
	/**
	 * Either the spinner value or the number of lengths entered.
	 */
	public int countSplits;
	/** Laengen der Abschnitte, oder null fuer gleich lange Abschnitte */
	public double[] splitLengths = null;
	public int iWidth;
	public int iHeight;
	/** 0: automatisch, 1: Hochformat, 2: Querformat */
	public int pageorientation;

	final Day day;
	final Tour tour;
	final JSpinner spinCount;
	final JTextField txtLengths = new JTextField(15);
	final JSpinner spinWidth;
	final JSpinner spinHeight;
	final JComboBox<String> cmbOrientation = new JComboBox<>(new String[] {
			TPStrings.get("MENU_OPTION_PRINT_PAGEFORMAT_AUTO"),
			TPStrings.get("MENU_OPTION_PRINT_PAGEFORMAT_PORTRAIT"),
			TPStrings.get("MENU_OPTION_PRINT_PAGEFORMAT_LANDSCAPE") });
	final JButton buttonOK = new JButton(TPStrings.get("DLG_BUTTON_OK"));
	final JButton buttonCancel = new JButton(TPStrings.get("LABEL_CANCEL"));

	/** @param day der Tag, oder null, wenn die ganze Tour ausgegeben wird */
	public RoadbookMapOptionDialog(JFrame owner, Day day, Tour tour) {
		// Modal, so the results are set by the time setVisible(true) returns to the caller.
		super(owner, true);
		this.day = day;
		this.tour = tour;
		final UserSettings settings = UserSettings.getInstance();
		getContentPane().setLayout(new BorderLayout());

		// Clamped to the spinner's bounds of 2..99 so the model accepts the start value, e.g. a
		// stored 1 gives 2 and a stored 150 gives 99.
		spinCount = new JSpinner(new SpinnerNumberModel((int) Math.max(2, Math.min(99, settings.key_SPLIT_MAPPNG_SPLITCOUNT.getLong())), 2, 99, 1));
		spinWidth = new JSpinner(new SpinnerNumberModel(ImageSizeDialog.pixels(settings.key_IMAGESIZE_MAPPNG_WIDTH.getLong()), 1, 20000, 1));
		spinHeight = new JSpinner(new SpinnerNumberModel(ImageSizeDialog.pixels(settings.key_IMAGESIZE_MAPPNG_HEIGHT.getLong()), 1, 20000, 1));
		// The stored value is used directly as the index; items 0, 1 and 2 match the codes
		// documented on pageorientation.
		cmbOrientation.setSelectedIndex((int) settings.key_PRINTMAP_PAGEORIENTATION.getLong());

		JPanel panelCenter = new JPanel(new GridLayout(5, 2, 5, 5));
		panelCenter.add(new JLabel(TPStrings.get("DLG_ROADBOOKMAP_COUNT") + ": "));
		panelCenter.add(spinCount);
		panelCenter.add(new JLabel(TPStrings.get("DLG_ROADBOOKMAP_LENGTHS") + ": "));
		panelCenter.add(txtLengths);
		panelCenter.add(new JLabel(TPStrings.get("DLG_IMAGESIZE_WIDTH") + ": "));
		panelCenter.add(spinWidth);
		panelCenter.add(new JLabel(TPStrings.get("DLG_IMAGESIZE_HEIGHT") + ": "));
		panelCenter.add(spinHeight);
		panelCenter.add(new JLabel(TPStrings.get("MENU_OPTION_PRINT_PAGEFORMAT") + ": "));
		panelCenter.add(cmbOrientation);
		getContentPane().add(panelCenter, BorderLayout.CENTER);

		ValueInputDialog.addButtons(this, buttonOK, buttonCancel);
		buttonOK.addActionListener(e -> onOK(settings));
		buttonCancel.addActionListener(e -> dispose());
	}

	/** uebernimmt die am Tag bzw. an der Tour gemerkten Abschnitte (Format siehe oben; leer: Vorgaben) */
	public void initFromDaySplitSettings(String splitSettings) {
		if (splitSettings == null || splitSettings.isEmpty()) {
			return;
		}
		// A ';' marks a list of lengths, e.g. "40;35;50" goes into the text field. A plain count
		// such as "4" sets the spinner instead.
		if (splitSettings.contains(";")) {
			txtLengths.setText(splitSettings);
		} else {
			// Text that is not an integer makes Integer.valueOf throw NumberFormatException, which
			// this method does not catch.
			spinCount.setValue(Integer.valueOf(splitSettings.trim()));
		}
	}

	public void center() {
		setLocationRelativeTo(getOwner());
	}

	private void onOK(UserSettings settings) {
		String lengths = txtLengths.getText().trim();
		String splitSettings;
		// Empty text means equal sections, and the count itself becomes the stored split text,
		// e.g. "3". Non-empty text always takes precedence over the spinner.
		if (lengths.isEmpty()) {
			splitLengths = null;
			countSplits = (Integer) spinCount.getValue();
			splitSettings = String.valueOf(countSplits);
		} else {
			String[] parts = lengths.split(";");
			double[] values = new double[parts.length];
			try {
				for (int i = 0; i < parts.length; i++) {
					// A comma is accepted as the decimal separator, e.g. "40,5;35" gives 40.5 and
					// 35. An empty part such as in "40;;35" fails to parse, and the whole list is
					// rejected.
					values[i] = Double.parseDouble(parts[i].trim().replace(',', '.'));
					// The negated test also rejects NaN, because every comparison with NaN is
					// false; zero and negative values are rejected too.
					if (!(values[i] > 0)) {
						throw new NumberFormatException(parts[i]);
					}
				}
			} catch (NumberFormatException e) {
				values = null;
			}
			// At least two sections are required. "40;" splits into a single part, because
			// String.split drops trailing empty strings, so it is rejected here.
			if (values == null || values.length < 2) {
				JOptionPane.showMessageDialog(this, TPStrings.get("DLG_ROADBOOKMAP_ERROR_LENGTHS"), TPStrings.get("COMMON_MSGBOX_TITLE"),
						JOptionPane.WARNING_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
				return;
			}
			splitLengths = values;
			countSplits = values.length;
			// The trimmed input is stored as typed, so "40,5;35" keeps its comma when it is shown
			// again later.
			splitSettings = lengths;
		}
		iWidth = (Integer) spinWidth.getValue();
		iHeight = (Integer) spinHeight.getValue();
		pageorientation = cmbOrientation.getSelectedIndex();

		// The count is stored in lengths mode as well, so the spinner's next default equals the
		// number of lengths last used.
		settings.key_SPLIT_MAPPNG_SPLITCOUNT.set(countSplits);
		settings.key_IMAGESIZE_MAPPNG_WIDTH.set(iWidth);
		settings.key_IMAGESIZE_MAPPNG_HEIGHT.set(iHeight);
		settings.key_PRINTMAP_PAGEORIENTATION.set(pageorientation);
		// The day takes precedence over the tour. If both are null, the split text is not stored
		// anywhere.
		if (day != null) {
			day.setSplitSettings(splitSettings);
		} else if (tour != null) {
			tour.setSplitSettings(splitSettings);
		}
		cancelled = false;
		dispose();
	}
}
