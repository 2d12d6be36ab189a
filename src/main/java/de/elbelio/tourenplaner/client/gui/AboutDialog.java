package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.data.TourenplanerDataSource;
import de.elbelio.tourenplaner.common.map.ImportVersion;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Info-Dialog: Programmname, Version (haengt der Aufrufer an lblVersion an), Stand der Kartendaten, Copyright.
 */
public class AboutDialog extends JDialog {
	private static final long serialVersionUID = -1L;

	public final JLabel lblVersion = new JLabel(TPStrings.get("DLG_ABOUT_VERSION") + " ");
	public final JLabel lblCopyright = new JLabel();

	public AboutDialog(JFrame owner, TourenplanerDataSource datasource) {
		super(owner);
		getContentPane().setLayout(new BorderLayout());

		// Four rows match the four labels added below, one component per row.
		JPanel panelCenter = new JPanel(new GridLayout(4, 1, 5, 5));
		panelCenter.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
		panelCenter.add(new JLabel(TPStrings.get("DLG_ABOUT_PROGRAM")));
		panelCenter.add(lblVersion);
		List<ImportVersion> versions = datasource.listVersions();
		// Uses the ID of the last entry in the list, e.g. with three versions the third one's ID;
		// with an empty list "-" is shown.
		String data = versions.isEmpty() ? "-" : String.valueOf(versions.get(versions.size() - 1).getVersionID());
		panelCenter.add(new JLabel(TPStrings.get("DLG_ABOUT_DATAVERSION", data)));
		panelCenter.add(lblCopyright);
		getContentPane().add(panelCenter, BorderLayout.CENTER);

		JButton closeButton = new JButton(TPStrings.get("DLG_BUTTON_CLOSE"));
		closeButton.addActionListener(e -> dispose());
		ValueInputDialog.addButtons(this, closeButton);
		pack();
		setLocationRelativeTo(owner);
	}
}
