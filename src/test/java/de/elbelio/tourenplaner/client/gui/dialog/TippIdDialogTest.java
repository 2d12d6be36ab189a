package de.elbelio.tourenplaner.client.gui.dialog;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Die Abfrage der Tipp-ID, bedient wie von ExportUi.tourExportTipp. */
class TippIdDialogTest {
	@TempDir
	Path dir;

	/** Zeigt den Dialog wie ExportUi, gibt eine ID ein und bedient ihn dann. */
	private String enterIdAnd(Consumer<TippIdDialog> user) throws Exception {
		// As in ExportUi: shown later on the EDT, awaited by polling, then filled in and operated
		// on the EDT.
		TippIdDialog dialog = new TippIdDialog(dir.toFile());
		dialog.pack();
		SwingUtilities.invokeLater(() -> dialog.setVisible(true));
		while (!dialog.isShowing()) {
			Thread.sleep(10);
		}
		SwingUtilities.invokeAndWait(() -> {
			// The surrounding spaces are trimmed: " 4711_tipp " comes back as "4711_tipp". Cancel
			// leaves idOrNull null.
			dialog.txtId.setText(" 4711_tipp ");
			user.accept(dialog);
		});
		return dialog.idOrNull;
	}

	@Test
	void okReturnsTheEnteredId() throws Exception {
		assertEquals("4711_tipp", enterIdAnd(dialog -> dialog.buttonOK.doClick()));
	}

	@Test
	void cancelReturnsNoId() throws Exception {
		assertNull(enterIdAnd(dialog -> dialog.buttonCancel.doClick()));
	}
}
