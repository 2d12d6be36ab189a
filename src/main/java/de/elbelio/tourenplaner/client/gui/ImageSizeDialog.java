/*
 * Asks for the pixel width and height of a map image in a modal dialog. Both spinners start from
 * the stored settings, which pixels first clamps into 1..20000. Only OK copies the spinner values
 * into iWidth and iHeight, writes them back to the settings and clears isCancelled. Callers read
 * the public fields after the dialog returns; Cancel or closing the window leaves isCancelled true
 * and both sizes at 0.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.UserSettings;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Modaler Dialog fuer die Groesse (Pixel) der Karte, die als PNG gespeichert wird;
 * Vorgabe und Ergebnis in den Einstellungen imagesize.mappng.width/height.
 */
public class ImageSizeDialog extends JDialog {
	private static final long serialVersionUID = -1L;

	public int iWidth;
	public int iHeight;
	/**
	 * Starts true, so every way of closing other than OK, including the window's close box, counts
	 * as a cancel.
	 */
	public boolean isCancelled = true;

	final JSpinner spinWidth;
	final JSpinner spinHeight;
	final JButton buttonOK = new JButton(TPStrings.get("DLG_BUTTON_OK"));
	final JButton buttonCancel = new JButton(TPStrings.get("LABEL_CANCEL"));

	public ImageSizeDialog(JFrame owner) {
		// Modal, so setVisible(true) blocks the caller until dispose and the result fields are set
		// by the time it returns.
		super(owner, true);
		final UserSettings settings = UserSettings.getInstance();
		getContentPane().setLayout(new BorderLayout());

		JPanel panelCenter = new JPanel(new GridLayout(2, 2, 5, 5));
		spinWidth = new JSpinner(new SpinnerNumberModel(pixels(settings.key_IMAGESIZE_MAPPNG_WIDTH.getLong()), 1, 20000, 1));
		spinHeight = new JSpinner(new SpinnerNumberModel(pixels(settings.key_IMAGESIZE_MAPPNG_HEIGHT.getLong()), 1, 20000, 1));
		panelCenter.add(new JLabel(TPStrings.get("DLG_IMAGESIZE_WIDTH") + ": "));
		panelCenter.add(spinWidth);
		panelCenter.add(new JLabel(TPStrings.get("DLG_IMAGESIZE_HEIGHT") + ": "));
		panelCenter.add(spinHeight);
		getContentPane().add(panelCenter, BorderLayout.CENTER);

		ValueInputDialog.addButtons(this, buttonOK, buttonCancel);
		buttonOK.addActionListener(e -> {
			iWidth = (Integer) spinWidth.getValue();
			iHeight = (Integer) spinHeight.getValue();
			settings.key_IMAGESIZE_MAPPNG_WIDTH.set(iWidth);
			settings.key_IMAGESIZE_MAPPNG_HEIGHT.set(iHeight);
			isCancelled = false;
			dispose();
		});
		buttonCancel.addActionListener(e -> dispose());
		setLocationRelativeTo(owner);
	}

	/** eine gespeicherte Bildgroesse, in den Bereich der Eingabefelder gelegt */
	static int pixels(long stored) {
		// Example: stored 0 gives 1, 30000 gives 20000 and 800 stays 800. The clamp keeps the
		// start value inside the spinner bounds, which the SpinnerNumberModel constructor
		// requires. It also makes the cast to int lossless.
		return (int) Math.max(1, Math.min(20000, stored));
	}
}
