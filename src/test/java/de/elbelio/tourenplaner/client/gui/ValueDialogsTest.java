/*
 * Tests the value input and delay edit dialogs by setting their fields and clicking their buttons
 * without showing them. It also provides two helpers that other dialog tests call: settings
 * initialization, and a background thread that detects and dismisses the next message dialog.
 * Refused input opens a modal JOptionPane during doClick. Each such click is therefore preceded by
 * starting the closer and followed by joining it.
 */
package de.elbelio.tourenplaner.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.waldura.tw.DijkstraEngine;

import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.map.UserLandmark;
import de.elbelio.tourenplaner.common.tour.TourItem;

import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** ValueInputDialog und DelayEditDialog, bedient wie von ihren Aufrufern (Felder setzen, OK druecken). */
class ValueDialogsTest {

	/**
	 * Also called from other test classes; falls back to the system temporary directory for
	 * settings when none were initialized in this JVM.
	 */
	@BeforeAll
	static void settings() {
		try {
			UserSettings.getInstance();
		} catch (RuntimeException notYet) {
			UserSettings.init(System.getProperty("java.io.tmpdir"));
		}
	}

	/** schliesst die naechste Meldung (JOptionPane) und liefert, ob eine kam */
	static Thread closeNextMessage(boolean[] shown) {
		// Polls all windows every 50 ms, at most 100 rounds (about five seconds), for a showing
		// dialog whose first content component is a JOptionPane, and disposes it on the event
		// thread, which ends the modal loop blocking the clicking thread.
		Thread closer = new Thread(() -> {
			// shown[0] is both the result and the stop flag; if no message appears, the loop ends
			// after 100 rounds with it still false, which the caller's assertion reports.
			for (int i = 0; i < 100 && !shown[0]; i++) {
				for (Window w : Window.getWindows()) {
					if (w.isShowing() && w instanceof JDialog d && d.getContentPane().getComponent(0) instanceof JOptionPane) {
						shown[0] = true;
						SwingUtilities.invokeLater(d::dispose);
					}
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					// An interrupt ends the polling early and leaves shown[0] as it is.
					return;
				}
			}
		});
		closer.start();
		return closer;
	}

	@Test
	void gpsNameLongerThanMaxLengthIsRefused() throws Exception {
		// The maximum length is set on the field after construction: "Passo dello Stelvio" has 19
		// characters, above the limit 10, so OK shows a message and pressedOK stays false.
		ValueInputDialog dialog = new ValueInputDialog(null, "DLG_VALUEINPUT_CUSTOMNAME_HEADER", "DLG_VALUEINPUT_CUSTOMNAME", null, 1, "Stelvio");
		dialog.maxLength = 10;
		dialog.txtValue.setText("Passo dello Stelvio");
		boolean[] shown = {false};
		Thread closer = closeNextMessage(shown);
		dialog.buttonOK.doClick();
		closer.join();
		assertTrue(shown[0]);
		assertFalse(dialog.pressedOK);

		// "Stelvio P." has exactly 10 characters, so a length equal to maxLength is accepted.
		dialog.txtValue.setText("Stelvio P.");
		dialog.buttonOK.doClick();
		assertTrue(dialog.pressedOK);
		assertEquals("Stelvio P.", dialog.val);
	}

	@Test
	void numberIsCheckedAndTakenWithComma() throws Exception {
		ValueInputDialog dialog = new ValueInputDialog(null, "DLG_VALUEINPUT_STEEP_HEADER", "DLG_VALUEINPUT_STEEP_LIMIT", "%", 2, 10.0);
		// The initial 10.0 may be shown with a comma or a point depending on formatting, so the
		// text is normalized before parsing.
		assertEquals(10.0, Double.parseDouble(dialog.txtValue.getText().replace(',', '.')));
		dialog.txtValue.setText("zehn");
		boolean[] shown = {false};
		Thread closer = closeNextMessage(shown);
		dialog.buttonOK.doClick();
		closer.join();
		assertTrue(shown[0]);
		assertFalse(dialog.pressedOK);

		dialog.txtValue.setText("12,5");
		dialog.buttonOK.doClick();
		assertTrue(dialog.pressedOK);
		// val is text, so it is normalized the same way before being compared with 12.5.
		assertEquals(12.5, Double.parseDouble(dialog.val.replace(',', '.')));
	}

	@Test
	void delayIsShownAndSetInSeconds() {
		TourItem item = new TourItem(new UserLandmark(new Position3D(10.45, 46.53)), null, TourItem.TYPE.SELECTABLE, DijkstraEngine.MODE_SHORTEST);
		// The delay is kept in seconds: 600 s shows as 10 minutes, adding 1 hour gives 60 + 10 =
		// 70 minutes, and OK writes 4200 s to the item.
		item.setDelay(10 * 60);
		DelayEditDialog dialog = new DelayEditDialog(item);
		assertEquals(10, dialog.spinMinutes.getValue());
		dialog.spinHours.setValue(1);
		dialog.buttonOK.doClick();
		assertEquals(70 * 60, item.getDelay());

		// Cancel must leave the item at 4200 s although the hours spinner was set to 3.
		dialog = new DelayEditDialog(item);
		dialog.spinHours.setValue(3);
		dialog.buttonCancel.doClick();
		assertEquals(70 * 60, item.getDelay());
	}
}
