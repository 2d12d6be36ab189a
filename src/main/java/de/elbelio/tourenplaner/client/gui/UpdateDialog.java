/*
 * Downloads the data files listed in filesToUpdate one after another into the writable data
 * directory, and shows the current file name and a byte-based progress bar. The
 * FolderConfiguration built in the constructor maps each file key to a URL under DATA_URL. Opening
 * the window starts the chain in loadNext, and each download result hops to the event thread to
 * start the next file. After the last file, the time and data version go into UserSettings and the
 * dialog disposes itself. A cancel or a failure stops the chain and disposes without recording
 * anything.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.client.data.FileDataSource;
import de.elbelio.tourenplaner.downloader.FolderConfiguration;
import de.elbelio.tourenplaner.downloader.HttpUrlDownloadFactory;
import de.elbelio.tourenplaner.downloader.RunningDownload;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lädt die Datendateien, für die es auf dem Server neuere Stände gibt (siehe
 * {@link FileDataSource#loadVersions()}), nacheinander in das Datenverzeichnis.
 * Der Download beginnt, sobald der Dialog angezeigt wird; danach schließt er sich.
 */
public class UpdateDialog extends JDialog {
	private static final long serialVersionUID = -1L;
	private static final Logger LOG = LoggerFactory.getLogger(UpdateDialog.class);

	/** Verzeichnis der Daten auf dem Server, wie die version.xml in FileDataSource.loadVersions */
	static final String DATA_URL = "http://www.routeplanner.example/data/tp/" + TourenplanerApp.DATAFILE_VERSION + "/";

	private final List<FileDataSource.QDFileInfo> filesToUpdate;
	private final FolderConfiguration dataFolder;
	/**
	 * The range is 0..1000, so the bar shows permille of all bytes, not a count of files.
	 */
	private final JProgressBar progressBar = new JProgressBar(0, 1000);
	private final JLabel lblFile = new JLabel(" ");
	/**
	 * Sum of the declared sizes of all files to update, and the denominator of the progress value.
	 */
	private long totalBytes = 0;
	/**
	 * Sum of the declared sizes of the files already finished, added only after each successful
	 * result.
	 */
	private long doneBytes = 0;
	/**
	 * Index in filesToUpdate of the next file to start; it only grows.
	 */
	private int next = 0;
	/**
	 * Once set, loadNext and onFailure return at once, so late results of a cancelled download
	 * neither start another file nor show an error.
	 */
	private boolean cancelled = false;
	/**
	 * The download in progress, kept so that onCancel can stop it; it is null until the first file
	 * starts.
	 */
	private RunningDownload running;
	/** der Downloader hält seine Callbacks nur schwach */
	private RunningDownload.ClientCallback callback;

	public UpdateDialog(TourenplanerApp tpa, List<FileDataSource.QDFileInfo> filesToUpdate) {
		super(TourenplanerApp.getMainWnd());
		this.filesToUpdate = filesToUpdate;
		for (FileDataSource.QDFileInfo info : filesToUpdate) {
			totalBytes += info.getSize();
		}
		// Each key resolves to DATA_URL followed by the key, for example key "a.dat.gz" gives
		// DATA_URL + "a.dat.gz".
		dataFolder = new FolderConfiguration.Builder()
				.setKeyFunc(key -> new FolderConfiguration.UrlAndHeaders(key) {
					@Override
					public String getUrl() {
						return DATA_URL + this.key;
					}
				})
				.setPath(getValidDataDirectory())
				.setDownloadFactory(new HttpUrlDownloadFactory())
				.build();

		setTitle(TPStrings.get("DLG_UPDATE_TITLE"));
		JPanel panelCenter = new JPanel(new BorderLayout(5, 5));
		panelCenter.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		panelCenter.add(lblFile, BorderLayout.NORTH);
		progressBar.setStringPainted(true);
		progressBar.setPreferredSize(new Dimension(400, 20));
		panelCenter.add(progressBar, BorderLayout.CENTER);
		getContentPane().add(panelCenter, BorderLayout.CENTER);

		final JButton buttonCancel = new JButton(TPStrings.get("DLG_BUTTON_CANCEL"));
		buttonCancel.addActionListener(e -> onCancel());
		JPanel buttonPane = new JPanel();
		buttonPane.add(buttonCancel);
		getContentPane().add(buttonPane, BorderLayout.SOUTH);

		// Closing the window must not just dispose, because onCancel also has to set cancelled and
		// stop the running download.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				// The first download starts only once the dialog is on screen, so the label and
				// the bar are visible from the start.
				loadNext();
			}

			@Override
			public void windowClosing(WindowEvent e) {
				onCancel();
			}
		});
	}

	/**
	 * @return das Datenverzeichnis der Datei-Datenquelle, wenn dort geschrieben werden kann, sonst {@code null}
	 */
	public static File getValidDataDirectory() {
		// The data directory counts only if it exists as a directory and is writable; otherwise
		// the result is null.
		File dir = new File(new FileDataSource().directory);
		return dir.isDirectory() && dir.canWrite() ? dir : null;
	}

	/** Startet den Download der nächsten Datei; nach der letzten wird das Update vermerkt. */
	private void loadNext() {
		if (cancelled)
			return;
		// This is reached after the last file succeeds, and at once for an empty list, which then
		// only records the update and closes.
		if (next == filesToUpdate.size()) {
			UserSettings settings = UserSettings.getInstance();
			settings.key_UPDATE_LAST.set(System.currentTimeMillis());
			settings.key_UPDATE_LASTSERIAL.set(TourenplanerApp.DATAFILE_VERSION);
			dispose();
			return;
		}
		// The post-increment advances next before the download starts, so a repeated call never
		// loads the same file twice.
		final FileDataSource.QDFileInfo info = filesToUpdate.get(next++);
		// Dateiname wie in FileDataSource.loadVersions
		String filename = info.getName().endsWith(".gz") ? info.getName() : info.getName() + ".gz";
		lblFile.setText(TPStrings.get("DLG_UPDATE_LOADING", filename));
		callback = new RunningDownload.ClientCallback() {
			@Override
			public void onProgress(double fraction, int soFar, int total) {
				// Example: totalBytes 2000, doneBytes 500 and soFar 500 give 1000 * 1000 / 2000 =
				// 500. Math.max keeps the divisor at least 1 when every size is 0.
				SwingUtilities.invokeLater(() -> progressBar.setValue((int) (1000.0 * (doneBytes + soFar) / Math.max(totalBytes, 1))));
			}

			@Override
			public void onResult(int statusCode, boolean wasAborted, IOException ioe) {
				// Results are handled on the event thread, so doneBytes, next and cancelled are
				// only changed there, in order with onCancel.
				SwingUtilities.invokeLater(() -> {
					if (ioe != null) {
						onFailure(filename, ioe);
					} else {
						doneBytes += info.getSize();
						loadNext();
					}
				});
			}
		};
		// A synchronous IOException while starting takes the same failure path as one reported
		// later through onResult.
		try {
			running = dataFolder.get(filename).loadIfYoungerThan(Long.MIN_VALUE, callback);
		} catch (IOException e) {
			onFailure(filename, e);
		}
	}

	private void onFailure(String filename, IOException e) {
		if (cancelled)
			return;
		// On failure nothing is written to UserSettings, so the last successful update stays
		// recorded and the remaining files are not tried.
		LOG.error("Update von {} fehlgeschlagen", filename, e);
		JOptionPane.showMessageDialog(this, TPStrings.get("MSG_UPDATE_FAILED", filename), TPStrings.get("COMMON_MSGBOX_TITLE"),
				JOptionPane.ERROR_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
		dispose();
	}

	private void onCancel() {
		// The flag is set before cancelling, so a result the cancelled download still delivers is
		// ignored by loadNext and onFailure.
		cancelled = true;
		if (running != null) {
			running.cancel(false);
		}
		dispose();
	}
}
