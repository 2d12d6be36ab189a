/*
 * Dialog for choosing the paths of external programs and the tour directory kept in the user
 * settings. The constructor builds one label row per setting, reading its current value from the
 * settings and showing a placeholder when it is empty; which rows exist depends on the operating
 * system. Each "..." button opens a chooser through TourenplanerApp and writes the chosen path to
 * the settings at once, so Cancel does not undo it. onOK only stores the Windows standard-browser
 * flag, clearing the browser path when that flag is set.
 */
package de.elbelio.tourenplaner.client.gui.options;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.common.util.OtherUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.swingx.util.OS;

/**
 * The DirectoryOptionsDialog is the dialog which lets you configure different dirs like
 * browser path, GoogleEarth path, pdf viewer path
 */
public class DirectoryOptionsDialog extends TPOptionsDialog {
	private static final long serialVersionUID = -1;

	final JLabel pathBrowser;
	/**
	 * Built only on Linux and macOS, like pathPdfViewer and the matching path strings; null on
	 * other systems.
	 */
	JLabel pathGE = null;
	final JLabel pathTouren;
	JLabel pathPdfViewer = null;
	/**
	 * The value last shown and written; it is also passed to the chooser as its starting point.
	 */
	String sBrowserPath;
	String sGEPath = null;
	String pdfViewerPath = null;
	String sTourenPath;
	/**
	 * Created only on Windows, so it is null on other systems; selectBrowserDir checks for that.
	 */
	JCheckBox chkUseStandardBrowser = null;
	JCheckBox chkSelectLastDir = null;

	/**
	 * The constructor for DirectoryOptionsDialog.
	 * 
	 * @param owner
	 *            - The owner java.awt.Frame
	 */
	public DirectoryOptionsDialog(final Frame owner) {
		super(owner);
		this.setTitle(TPStrings.get("DLG_PATHS_TITLE"));
		// Wider than the base dialog's 400 pixels so a 230-pixel label, a 430-pixel path and the
		// 20-pixel button fit in one 680-pixel row.
		this.setSize(700, 200);

		JPanel panelCenter = new JPanel();
		JPanel row1 = new JPanel();
		row1.setLayout(new BorderLayout());

		final JLabel lblBrowser = new JLabel(TPStrings.get("DLG_PATHS_BROWSER") + ": ");
		lblBrowser.setPreferredSize(new Dimension(230, 20));
		// The browser and tour-path labels are built on every system, which is why they can be
		// final.
		pathBrowser = new JLabel("");
		pathBrowser.setPreferredSize(new Dimension(430, 20));
		sBrowserPath = settings.key_PATH_BROWSER.get();
		// A null or empty setting shows the "no selection" placeholder instead of a blank label.
		if(sBrowserPath != null && sBrowserPath.length() > 0) {
			pathBrowser.setText(sBrowserPath);
		} else {
			pathBrowser.setText("<" + TPStrings.get("DLG_PATHS_NOSELECTION") + ">");
		}

		final JButton btnSelectBrowserPath = new JButton("...");
		btnSelectBrowserPath.setPreferredSize(new Dimension(20, 20));

		row1.add(lblBrowser, BorderLayout.WEST);
		row1.add(pathBrowser, BorderLayout.CENTER);
		row1.add(btnSelectBrowserPath, BorderLayout.EAST);
		btnSelectBrowserPath.addActionListener(e -> DirectoryOptionsDialog.this.selectBrowserDir());
		panelCenter.add(row1);

		// The standard-browser option row is added only on Windows.
		if(OS.isWindows() || OS.isWindowsXP() || OS.isWindows2003()) {
			JPanel row2 = new JPanel();
			row2.setLayout(new BorderLayout());

			chkUseStandardBrowser = new JCheckBox(TPStrings.get("DLG_PATHS_USESTANDARDBROWSER"), settings.key_PATH_USESTANDARDBROWSER.getBoolean());
			row2.add(chkUseStandardBrowser, BorderLayout.WEST);

			final JLabel dummy = new JLabel("");
			dummy.setPreferredSize(new Dimension(350, 20));
			// A spacer fills the centre so the checkbox stays at the left edge of its row.
			row2.add(dummy, BorderLayout.CENTER);

			panelCenter.add(row2);
		}

		// The rows for the GOOGLEEARTH and PDFVIEWER settings exist only on Linux and macOS; on
		// Windows their labels and path strings stay null.
		if(OS.isLinux() || OS.isMacOSX()) {
			JPanel row3 = new JPanel();
			row3.setLayout(new BorderLayout());

			final JLabel lblGoogleEarth = new JLabel(TPStrings.get("DLG_PATHS_GOOGLEEARTH") + ": ");
			lblGoogleEarth.setPreferredSize(new Dimension(230, 20));
			pathGE = new JLabel("");
			pathGE.setPreferredSize(new Dimension(430, 20));
			sGEPath = settings.key_PATH_GOOGLEEARTH.get();
			if(sGEPath != null && sGEPath.length() > 0) {
				pathGE.setText(sGEPath);
			} else {
				pathGE.setText("<" + TPStrings.get("DLG_PATHS_NOSELECTION") + ">");
			}
			final JButton btnSelectGEPath = new JButton("...");
			btnSelectGEPath.setPreferredSize(new Dimension(20, 20));

			row3.add(lblGoogleEarth, BorderLayout.WEST);
			row3.add(pathGE, BorderLayout.CENTER);
			row3.add(btnSelectGEPath, BorderLayout.EAST);
			btnSelectGEPath.addActionListener(e -> DirectoryOptionsDialog.this.selectGoogleEarth());
			panelCenter.add(row3);

			final JPanel rowPdfViewer = new JPanel();
			rowPdfViewer.setLayout(new BorderLayout());

			final JLabel lblPdfViewer = new JLabel("PDF-Viewer: ");
			lblPdfViewer.setPreferredSize(new Dimension(230, 20));
			pathPdfViewer = new JLabel("");
			pathPdfViewer.setPreferredSize(new Dimension(430, 20));
			pdfViewerPath = settings.key_PATH_PDFVIEWER.get();
			if(OtherUtils.isValid(pdfViewerPath)) {
				pathPdfViewer.setText(pdfViewerPath);
			} else {
				pathPdfViewer.setText("<" + TPStrings.get("DLG_PATHS_NOSELECTION") + ">");
			}
			final JButton btnSelectPdfViewerPath = new JButton("...");
			btnSelectPdfViewerPath.setPreferredSize(new Dimension(20, 20));

			rowPdfViewer.add(lblPdfViewer, BorderLayout.WEST);
			rowPdfViewer.add(pathPdfViewer, BorderLayout.CENTER);
			rowPdfViewer.add(btnSelectPdfViewerPath, BorderLayout.EAST);
			btnSelectPdfViewerPath.addActionListener(e -> DirectoryOptionsDialog.this.selectPdfViewer());
			panelCenter.add(rowPdfViewer);
		}

		JPanel row4 = new JPanel();
		row4.setLayout(new BorderLayout());

		final JLabel lblTouren = new JLabel(TPStrings.get("DLG_PATHS_TOURPATH") + ": ");
		lblTouren.setPreferredSize(new Dimension(230, 20));
		pathTouren = new JLabel("");
		pathTouren.setPreferredSize(new Dimension(430, 20));
		// The tour directory row is shown on every system.
		sTourenPath = settings.key_PATH_TOURENDIR.get();
		if(OtherUtils.isValid(sTourenPath)) {
			pathTouren.setText(sTourenPath);
		} else {
			pathTouren.setText("<" + TPStrings.get("DLG_PATHS_NOSELECTION") + ">");
		}
		final JButton btnSelectTourenPath = new JButton("...");
		btnSelectTourenPath.setPreferredSize(new Dimension(20, 20));

		row4.add(lblTouren, BorderLayout.WEST);
		row4.add(pathTouren, BorderLayout.CENTER);
		row4.add(btnSelectTourenPath, BorderLayout.EAST);
		btnSelectTourenPath.addActionListener(e -> DirectoryOptionsDialog.this.selectTourenPath());
		panelCenter.add(row4);

		JPanel row5 = new JPanel();
		row5.setLayout(new BorderLayout());

		chkSelectLastDir = new JCheckBox(TPStrings.get("DLG_PATHS_USE_LAST_SAVING_TRIP_PATH"), settings.key_TRIP_PATH_UPDATE.getBoolean());
		chkSelectLastDir.setPreferredSize(new Dimension(430, 20));
		// The checkbox writes its state to the settings on each click rather than in onOK.
		chkSelectLastDir.addActionListener(e -> DirectoryOptionsDialog.this.selectLastDir());

		row5.add(chkSelectLastDir);
		panelCenter.add(row5);

		this.getContentPane().add(panelCenter, BorderLayout.CENTER);
	}

	private void selectBrowserDir() {
		// A null result leaves the field, the label and the setting unchanged.
		File dir = TourenplanerApp.selectExecutableFile(TPStrings.get("DLG_PATHS_SELECTBROWSER") + ": ", sBrowserPath);
		if(dir != null) {
			sBrowserPath = dir.getAbsolutePath();
			pathBrowser.setText(sBrowserPath);
			// Stored straight away, so the new path stays in effect even if the dialog is then
			// closed with Cancel.
			settings.key_PATH_BROWSER.set(sBrowserPath);
			// the checkbox only exists on Windows
			if(chkUseStandardBrowser != null) {
				chkUseStandardBrowser.setSelected(false);
			}
		}
	}

	private void selectGoogleEarth() {
		File dir = TourenplanerApp.selectExecutableFile(TPStrings.get("DLG_PATHS_SELECTGOOGLEEARTH") + ": ", sGEPath);
		if(dir != null) {
			sGEPath = dir.getAbsolutePath();
			pathGE.setText(sGEPath);
			settings.key_PATH_GOOGLEEARTH.set(sGEPath);
		}
	}

	private void selectPdfViewer() {
		// Same pattern as the browser choice, starting the chooser from the stored PDF viewer
		// path.
		File dir = TourenplanerApp.selectExecutableFile(TPStrings.get("DLG_PATHS_SELECTGOOGLEEARTH") + ": ", pdfViewerPath);
		if(dir != null) {
			pdfViewerPath = dir.getAbsolutePath();
			pathPdfViewer.setText(pdfViewerPath);
			settings.key_PATH_PDFVIEWER.set(pdfViewerPath);
		}
	}

	private void selectTourenPath() {
		// Uses the directory chooser rather than the executable chooser, starting from the current
		// tour path.
		File dir = TourenplanerApp.getOutputDirectory(TPStrings.get("DLG_PATHS_SELECTTOURPATH") + ": ", sTourenPath);
		if(dir != null) {
			sTourenPath = dir.getAbsolutePath();
			pathTouren.setText(sTourenPath);
			settings.key_PATH_TOURENDIR.set(sTourenPath);
		}
	}

	private void selectLastDir() {
		settings.key_TRIP_PATH_UPDATE.set(chkSelectLastDir.isSelected());
	}

	@Override
	void onOK() {
		if(OS.isWindows() || OS.isWindowsXP() || OS.isWindows2003()) {
			// On Windows the checkbox always exists here, because the constructor creates it under
			// the same condition.
			settings.key_PATH_USESTANDARDBROWSER.set(chkUseStandardBrowser.isSelected());
			if(chkUseStandardBrowser.isSelected()) {
				// Choosing the standard browser empties the stored browser path, overriding any
				// path picked earlier in this dialog.
				settings.key_PATH_BROWSER.set("");
			}
		}

		dispose();
	}
}
