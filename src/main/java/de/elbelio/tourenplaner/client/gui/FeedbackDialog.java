/*
 * Lets the user propose a new value and a comment for one object value, e.g. the height of a
 * place. The current value comes from the landmark's altitude. The labels are chosen by the object
 * type and mode keys. OK parses the value; only when it parses are newVal, sComment and bOK set
 * and the dialog closed.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.common.map.Landmark;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Feedback zu einem Wert eines Objekts, z.B. Objekttyp "ORT" mit Art "ORTHOEHE" (Höhe eines Ortes):
 * zeigt den aktuellen Wert, nimmt den neuen Wert und einen Kommentar entgegen.
 * Nach OK ({@link #bOK}) stehen sie in {@link #newVal} und {@link #sComment}.
 */
public class FeedbackDialog extends JDialog {
	private static final long serialVersionUID = -1L;

	public boolean bOK = false;
	/**
	 * Holds the landmark's altitude from construction on, so it already has a value even if OK is
	 * never pressed.
	 */
	public double newVal;
	public String sComment;

	final JTextField txtValue;
	final JTextArea txtComment = new JTextArea(4, 30);
	final JButton buttonOK = new JButton(TPStrings.get("DLG_BUTTON_OK"));
	final JButton buttonCancel = new JButton(TPStrings.get("DLG_BUTTON_CANCEL"));

	public FeedbackDialog(JFrame owner, String sObjectType, String sMode, Landmark mark) {
		super(owner);
		setTitle(TPStrings.get("DLG_FEEDBACK_TITLE"));
		// bisher gibt es nur die Ortshöhe als Wert
		newVal = mark.getAltitude();
		// Shown rounded, e.g. an altitude of 1234.6 appears as "1235".
		txtValue = new JTextField(String.valueOf(Math.round(newVal)), 10);

		JPanel panelCenter = new JPanel(new BorderLayout(5, 5));
		panelCenter.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		// Any number of rows with two columns; the comment label has no partner in this grid,
		// because its text area goes in the center below.
		JPanel rows = new JPanel(new GridLayout(0, 2, 5, 5));
		// The label key is built from the argument, e.g. "ORT" gives DLG_FEEDBACK_ORT.
		rows.add(new JLabel(TPStrings.get("DLG_FEEDBACK_" + sObjectType) + ": "));
		rows.add(new JLabel(mark.getNameOrID()));
		rows.add(new JLabel(TPStrings.get("DLG_FEEDBACK_" + sMode) + ": "));
		rows.add(txtValue);
		rows.add(new JLabel(TPStrings.get("DLG_FEEDBACK_COMMENT") + ": "));
		panelCenter.add(rows, BorderLayout.NORTH);
		txtComment.setLineWrap(true);
		txtComment.setWrapStyleWord(true);
		panelCenter.add(new JScrollPane(txtComment), BorderLayout.CENTER);
		getContentPane().add(panelCenter, BorderLayout.CENTER);

		JPanel buttonPane = new JPanel();
		buttonPane.add(buttonOK);
		buttonPane.add(buttonCancel);
		getContentPane().add(buttonPane, BorderLayout.SOUTH);

		buttonOK.addActionListener(e -> onOK());
		buttonCancel.addActionListener(e -> dispose());
	}

	private void onOK() {
		try {
			// A comma is accepted as decimal separator, e.g. " 1234,5 " parses as 1234.5.
			newVal = Double.parseDouble(txtValue.getText().trim().replace(',', '.'));
		} catch (NumberFormatException e) {
			JOptionPane.showMessageDialog(this, TPStrings.get("MSG_FEEDBACK_NONUMBER"), TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.WARNING_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
			// On a bad number the dialog stays open and bOK stays false.
			return;
		}
		sComment = txtComment.getText();
		bOK = true;
		dispose();
	}
}
