/*
 * Modal dialog that asks for the tip ID. The label shows the absolute path of parentDir. OK, or
 * Enter through the default button, stores the trimmed text in idOrNull and disposes. Cancel
 * disposes and leaves idOrNull null.
 */
package de.elbelio.tourenplaner.client.gui.dialog;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.common.util.OtherUtils;

import java.awt.BorderLayout;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Fragt die Tipp-ID für den Tipp-Export ab; die Dateien landen im Unterordner mit der
 * Nummer der ID unter dem angezeigten Ordner. {@link #idOrNull} bleibt bei Abbruch {@code null}.
 */
public class TippIdDialog extends JDialog {
	private static final long serialVersionUID = -1L;

	public String idOrNull = null;

	final JTextField txtId = new JTextField(20);
	final JButton buttonOK = new JButton(TPStrings.get("DLG_BUTTON_OK"));
	final JButton buttonCancel = new JButton(TPStrings.get("DLG_BUTTON_CANCEL"));

	public TippIdDialog(File parentDir) {
		super(TourenplanerApp.getMainWnd(), true);
		setTitle(TPStrings.get("DLG_TIPPID_TITLE"));
		JPanel panelCenter = new JPanel(new BorderLayout(5, 5));
		panelCenter.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		panelCenter.add(new JLabel(TPStrings.get("DLG_TIPPID_LABEL", parentDir.getAbsolutePath())), BorderLayout.NORTH);
		panelCenter.add(txtId, BorderLayout.CENTER);
		getContentPane().add(panelCenter, BorderLayout.CENTER);

		JPanel buttonPane = new JPanel();
		buttonPane.add(buttonOK);
		buttonPane.add(buttonCancel);
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(buttonOK);

		buttonOK.addActionListener(e -> {
			// A blank entry gives "" rather than null, so callers must check for an empty string
			// as well as for null.
			idOrNull = txtId.getText().trim();
			dispose();
		});
		buttonCancel.addActionListener(e -> dispose());
	}

	public void center() {
		OtherUtils.centerDialog(this, null);
	}
}
