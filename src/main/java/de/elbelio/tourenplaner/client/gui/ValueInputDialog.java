package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;

import java.awt.BorderLayout;
import java.text.DecimalFormat;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Modaler Dialog zur Eingabe eines einzelnen Wertes; Titel und Beschriftung sind Schluessel in TPStrings.
 * Nach setVisible(true) steht in pressedOK, ob mit OK geschlossen wurde, und in val der eingegebene Text.
 */
public class ValueInputDialog extends JDialog {
	private static final long serialVersionUID = -1L;

	/** hoechstens so viele Zeichen (0: beliebig viele) */
	public int maxLength = 0;
	public boolean pressedOK = false;
	public String val = null;

	/** 1: Text, 2: Zahl */
	final int type;
	final JTextField txtValue;
	final JButton buttonOK = new JButton(TPStrings.get("DLG_BUTTON_OK"));
	final JButton buttonCancel = new JButton(TPStrings.get("LABEL_CANCEL"));

	/**
	 * @param unit Einheit hinter dem Eingabefeld oder null
	 * @param type 1: Text, 2: Zahl (Komma oder Punkt)
	 */
	public ValueInputDialog(JFrame owner, String titleKey, String labelKey, String unit, int type, String defaultValue) {
		super(owner, TPStrings.get(titleKey), true);
		this.type = type;
		getContentPane().setLayout(new BorderLayout());

		JPanel panelCenter = new JPanel();
		panelCenter.add(new JLabel(TPStrings.get(labelKey) + ": "));
		txtValue = new JTextField(defaultValue, 20);
		panelCenter.add(txtValue);
		if (unit != null) {
			panelCenter.add(new JLabel(unit));
		}
		getContentPane().add(panelCenter, BorderLayout.CENTER);

		addButtons(this, buttonOK, buttonCancel);
		buttonOK.addActionListener(e -> onOK());
		buttonCancel.addActionListener(e -> dispose());
		getRootPane().setDefaultButton(buttonOK);

		pack();
		setLocationRelativeTo(owner);
	}

	public ValueInputDialog(JFrame owner, String titleKey, String labelKey, String unit, int type, double defaultValue) {
		this(owner, titleKey, labelKey, unit, type, new DecimalFormat("0.######").format(defaultValue));
	}

	/** die Knopfleiste unten in einem Dialog (auch fuer die anderen kleinen Dialoge des Pakets) */
	public static void addButtons(JDialog dialog, JButton... buttons) {
		JPanel panelBottom = new JPanel();
		for (JButton button : buttons) {
			panelBottom.add(button);
		}
		dialog.getContentPane().add(panelBottom, BorderLayout.SOUTH);
	}

	private void onOK() {
		String text = txtValue.getText();
		String error = null;
		if (maxLength > 0 && text.length() > maxLength) {
			error = TPStrings.get("DLG_VALUEINPUT_ERROR_MAXLENGTH", maxLength);
		} else if (type == 2) {
			try {
				Double.parseDouble(text.trim().replace(',', '.'));
			} catch (NumberFormatException e) {
				error = TPStrings.get("DLG_VALUEINPUT_ERROR_NUMBER");
			}
		}
		if (error != null) {
			JOptionPane.showMessageDialog(this, error, TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.WARNING_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
			return;
		}
		val = text;
		pressedOK = true;
		dispose();
	}
}
