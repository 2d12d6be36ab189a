/*
 * Shows the feedback terms as read-only wrapped text with accept and decline buttons. Accept sets
 * bOK and closes the dialog. Decline only closes it.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Fragt die Zustimmung zu den Bedingungen für Feedback ab; {@link #bOK} ist nach
 * "Zustimmen" gesetzt.
 */
public class FeedbackAgreementDialog extends JDialog {
	private static final long serialVersionUID = -1L;

	/**
	 * Stays false on decline and when the window is closed any other way.
	 */
	public boolean bOK = false;

	public FeedbackAgreementDialog(JFrame owner) {
		super(owner);
		JTextArea text = new JTextArea(TPStrings.get("DLG_FEEDBACKAGREEMENT_TEXT"), 10, 50);
		text.setEditable(false);
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		// Not opaque so the text area takes the dialog's background and reads like a label.
		text.setOpaque(false);
		text.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		getContentPane().add(text, BorderLayout.CENTER);

		final JButton buttonOK = new JButton(TPStrings.get("DLG_FEEDBACKAGREEMENT_ACCEPT"));
		final JButton buttonCancel = new JButton(TPStrings.get("DLG_FEEDBACKAGREEMENT_DECLINE"));
		JPanel buttonPane = new JPanel();
		buttonPane.add(buttonOK);
		buttonPane.add(buttonCancel);
		getContentPane().add(buttonPane, BorderLayout.SOUTH);

		buttonOK.addActionListener(e -> {
			bOK = true;
			dispose();
		});
		buttonCancel.addActionListener(e -> dispose());
	}
}
