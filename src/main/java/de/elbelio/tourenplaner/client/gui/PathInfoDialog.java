/*
 * Shows one path's key figures as an HTML table inside a single label. setPathInfo builds a
 * PathInfo from the path, formats each value into a row and replaces the label text. Close only
 * hides the dialog, so the same instance can be refilled and shown for the next path. Until
 * setPathInfo is called, the label is empty.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.PathInfo;

import java.awt.BorderLayout;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Zeigt die Kenndaten eines Weges (Admin-Modus); wird für jeden neu gewählten Weg
 * mit {@link #setPathInfo(Path)} wiederverwendet.
 */
public class PathInfoDialog extends JDialog {
	private static final long serialVersionUID = -1L;

	private final JLabel lblInfo = new JLabel();

	public PathInfoDialog(JFrame owner) {
		super(owner);
		setTitle(TPStrings.get("MENU_INFO_PATHINFO"));
		lblInfo.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		getContentPane().add(lblInfo, BorderLayout.CENTER);

		final JButton closeButton = new JButton(TPStrings.get("DLG_BUTTON_CLOSE"));
		// Hides instead of disposing, so the instance and its label stay usable for the next
		// setPathInfo.
		closeButton.addActionListener(e -> setVisible(false));
		JPanel buttonPane = new JPanel();
		buttonPane.add(closeButton);
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
	}

	public void setPathInfo(Path path) {
		PathInfo info = new PathInfo(path);
		StringBuilder sb = new StringBuilder("<html><table>");
		row(sb, "DLG_PATHINFO_ID", String.valueOf(info.pathid));
		row(sb, "DLG_PATHINFO_START", info.startid + " - " + info.startname);
		row(sb, "DLG_PATHINFO_END", info.endid + " - " + info.endname);
		// Locale.GERMAN prints a decimal comma, e.g. a length of 12.346 shows as "12,35 km".
		row(sb, "DLG_PATHINFO_LENGTH", String.format(Locale.GERMAN, "%.2f km", info.length));
		row(sb, "DLG_PATHINFO_POINTS", info.pointcount + String.format(Locale.GERMAN, " (%.1f / km)", info.precision));
		row(sb, "DLG_PATHINFO_SERPENTINES", String.format(Locale.GERMAN, "%.2f", info.serpentinitaet));
		row(sb, "DLG_PATHINFO_ASCENT", String.format(Locale.GERMAN, "%.0f m / %.0f m", info.ascent1, info.ascent2));
		// avgGradient is divided by 10 before it is shown, e.g. 65 shows as "6,5 %". "%%" prints a
		// literal percent sign.
		row(sb, "DLG_PATHINFO_AVGGRADIENT", String.format(Locale.GERMAN, "%.1f %%", info.avgGradient / 10.0));
		row(sb, "DLG_PATHINFO_HEIGHTS", String.format(Locale.GERMAN, "%.0f m - %.0f m", info.minHeight, info.maxHeight));
		// The boolean is shown as the localized yes or no text.
		row(sb, "DLG_PATHINFO_HEIGHTINFO", TPStrings.get(info.hasHeightInformation ? "OPTION_YES" : "OPTION_NO"));
		row(sb, "DLG_PATHINFO_STATE", info.state);
		row(sb, "DLG_PATHINFO_AUTHOR", info.author);
		lblInfo.setText(sb.append("</table></html>").toString());
	}

	private static void row(StringBuilder sb, String key, String value) {
		// Each row puts the localized label with a colon in the first cell and the value in the
		// second.
		sb.append("<tr><td>").append(TPStrings.get(key)).append(":</td><td>").append(value).append("</td></tr>");
	}
}
