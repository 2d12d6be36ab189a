/*
 * Collects a user name, a password and a choice about storing the login. Each time
 * setVisible(true) runs, it copies the caller's username and storeCookie into the inputs. onOK
 * copies the inputs back into the public fields, sets bOK and disposes the dialog. The result
 * fields are valid only once bOK is true.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Anmeldung am Feedback-Konto. Der Aufrufer setzt {@link #username} und {@link #storeCookie}
 * vor dem Anzeigen und liest nach OK ({@link #bOK}) Benutzername, Passwort und die
 * Wahl, ob die Anmeldung gespeichert werden soll, zurück.
 */
public class LoginDialog extends JDialog {
	private static final long serialVersionUID = -1L;

	/**
	 * Stays false on Cancel or on closing the window. In that case username and storeCookie keep
	 * the caller's values and password stays null.
	 */
	public boolean bOK = false;
	public String username;
	public String password;
	public boolean storeCookie;

	final JTextField txtUsername = new JTextField(20);
	final JPasswordField txtPassword = new JPasswordField(20);
	final JCheckBox chkStoreCookie = new JCheckBox(TPStrings.get("DLG_LOGIN_STORECOOKIE"));
	final JButton buttonOK = new JButton(TPStrings.get("DLG_BUTTON_OK"));
	final JButton buttonCancel = new JButton(TPStrings.get("DLG_BUTTON_CANCEL"));

	public LoginDialog(JFrame owner) {
		super(owner);
		JPanel panelCenter = new JPanel(new GridLayout(0, 2, 5, 5));
		panelCenter.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		panelCenter.add(new JLabel(TPStrings.get("DLG_LOGIN_USERNAME") + ": "));
		panelCenter.add(txtUsername);
		panelCenter.add(new JLabel(TPStrings.get("DLG_LOGIN_PASSWORD") + ": "));
		panelCenter.add(txtPassword);
		panelCenter.add(chkStoreCookie);
		getContentPane().add(panelCenter, BorderLayout.CENTER);

		JPanel buttonPane = new JPanel();
		buttonPane.add(buttonOK);
		buttonPane.add(buttonCancel);
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		// Pressing Enter in either text field triggers OK.
		getRootPane().setDefaultButton(buttonOK);

		buttonOK.addActionListener(e -> onOK());
		buttonCancel.addActionListener(e -> dispose());
	}

	/** Übernimmt die vom Aufrufer gesetzten Werte in die Felder. */
	@Override
	public void setVisible(boolean b) {
		if (b) {
			// Copied on every showing, so values the caller sets after construction reach the
			// fields. A null username clears the field.
			txtUsername.setText(username);
			chkStoreCookie.setSelected(storeCookie);
		}
		super.setVisible(b);
	}

	private void onOK() {
		// The name is trimmed, but the password is taken exactly as typed, including any spaces.
		username = txtUsername.getText().trim();
		// getPassword returns a char array, which is turned into a String for the caller.
		password = new String(txtPassword.getPassword());
		storeCookie = chkStoreCookie.isSelected();
		bOK = true;
		dispose();
	}
}
