package de.elbelio.tourenplaner.client;

import de.elbelio.tourenplaner.client.gui.IMapPanelInterface;
import de.elbelio.tourenplaner.client.gui.SelectEdit;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.util.MenuCreationHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import javax.swing.JMenu;
import javax.swing.JOptionPane;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Eine .qdtplink-Datei verweist auf eine Tour (.qdtp), z.B. auf dem Server.
 * Sie ist eine Properties-Datei (UTF-8):
 * <pre>
 * qdtp=https://...   Adresse der .qdtp-Datei (http/https) oder Dateipfad, relativ zur .qdtplink-Datei
 * upload=https://... (optional) Adresse, an die die geaenderte Tour wieder hochgeladen wird
 * key=...            (optional) Schluessel der Tour beim Hochladen
 * fileset=tipp       (optional) was hochgeladen wird: tipp (Vorgabe), pass oder none
 * </pre>
 * Die geladene Tour bekommt ein {@link TourAttachment}, das das Menue "Mein QD" erweitert.
 */
public class QdtpLink {

	/**
	 * Liest die Link-Datei, holt die verknuepfte Tour und zeigt sie an.
	 */
	public static void loadIntoUi(File linkfile, TourenplanerApp tpa) {
		Tour loaded = null;
		try {
			Properties link = new Properties();
			try (Reader reader = new InputStreamReader(new FileInputStream(linkfile), StandardCharsets.UTF_8)) {
				link.load(reader);
			}
			String target = link.getProperty("qdtp");
			if (target == null) throw new IOException("qdtp fehlt in " + linkfile);
			File qdtpfile = fetch(target.trim(), linkfile, tpa);

			long oldRoutingMode = UserSettings.getInstance().key_ROUTING_MODE.get();
			boolean oldBrouter = tpa.uiState.isInsertBrouter();
			loaded = QdtpFileFormat.loadTour(qdtpfile, null, tpa);
			UserSettings.getInstance().key_ROUTING_MODE.set(oldRoutingMode);
			tpa.uiState.setInsertBrouter(oldBrouter || tpa.uiState.isInsertQdtp());

			if (loaded != null && link.getProperty("upload") != null) {
				loaded.qdtpLinkAttachment = new TourAttachment(link.getProperty("upload").trim(),
						link.getProperty("key"),
						ExportUi.FileSet.valueOf(link.getProperty("fileset", "tipp").trim()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (loaded == null) {
			JOptionPane.showMessageDialog(tpa.getMainMapPanel(), TPStrings.get("ERROR_QDTPLINK_LOAD", linkfile.getName()),
					TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
			return;
		}

		tpa.setCurrentTour(loaded, tpa.currentDisplayedExtent());
		tpa.getMainMapPanel().setDisablePrint(false);
		IMapPanelInterface panel = tpa.getActiveMapPanel();
		if (panel != null) {
			SelectEdit.showIfHasCur(loaded.getCurrentday());
			panel.repaintMap();
		}
	}

	/**
	 * @return die .qdtp-Datei: eine Adresse wird (mit der Anmeldung des Benutzers) in eine temporaere Datei geladen
	 */
	private static File fetch(String target, File linkfile, TourenplanerApp tpa) throws IOException {
		String lower = target.toLowerCase();
		if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
			File file = new File(target);
			return file.isAbsolute() ? file : new File(linkfile.getAbsoluteFile().getParentFile(), target);
		}
		File tempfile = tpa.getTempFile("qdtplink_", ".qdtp");
		Request request = new Request.Builder().url(target).build();
		try (Response response = tpa.feedbackClient.feedbackOkHttp.get().newCall(request).execute()) {
			if (!response.isSuccessful()) throw new IOException("HTTP " + response.code() + " fuer " + target);
			try (InputStream in = response.body().byteStream()) {
				Files.copy(in, tempfile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		return tempfile;
	}

	/**
	 * Haengt an einer Tour, die ueber eine .qdtplink-Datei geladen wurde: die Tour kann wieder
	 * unter ihrem Schluessel hochgeladen werden.
	 */
	public static class TourAttachment {
		final String uploadUrl;
		final String key;
		final ExportUi.FileSet fileset;

		TourAttachment(String uploadUrl, String key, ExportUi.FileSet fileset) {
			this.uploadUrl = uploadUrl;
			this.key = key;
			this.fileset = fileset;
		}

		/** Fuegt dem Menue "Mein QD" den Eintrag zum Hochladen der geaenderten Tour hinzu. */
		public void extendCloudMenu(MenuCreationHelper mch, JMenu menu, TourenplanerApp tpa) {
			mch.insertTriggerItem(menu, "MENU_QDTPLINK_UPLOAD", null, () -> tpa.onUploadForType(fileset, uploadUrl, key));
		}
	}
}
