/*
 * Drives three export option dialogs through their package-visible fields and buttons without
 * showing them. It checks the values each dialog exposes after OK and what a new instance shows
 * when reopened. Settings must exist before any dialog is built, so the class-level setup borrows
 * the value-dialog test's initialization. The image-size and speed cases rely on values kept
 * beyond one dialog object. The roadbook case relies on split settings stored on the same Day
 * instance.
 */
package de.elbelio.tourenplaner.client.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.common.tour.Day;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** ImageSizeDialog, RoadbookMapOptionDialog und SpeedOptionDialog, bedient wie von ihren Aufrufern. */
class ExportOptionDialogsTest {

	/**
	 * Runs once before all tests so that UserSettings.getInstance(), which the speed case reads
	 * back, does not fail on a fresh JVM.
	 */
	@BeforeAll
	static void settings() {
		ValueDialogsTest.settings();
	}

	@Test
	void imageSizeIsReturnedAndRememberedCancelIsACancel() {
		// A null owner means no parent window is needed; the dialog is never made visible, and
		// doClick runs the OK listeners synchronously on this thread.
		ImageSizeDialog dialog = new ImageSizeDialog(null);
		dialog.spinWidth.setValue(800);
		dialog.spinHeight.setValue(600);
		dialog.buttonOK.doClick();
		assertFalse(dialog.isCancelled);
		assertEquals(800, dialog.iWidth);
		assertEquals(600, dialog.iHeight);

		// A fresh instance must already show the confirmed width 800, proving the choice outlives
		// the first dialog object; Cancel then sets the cancel flag.
		dialog = new ImageSizeDialog(null);
		assertEquals(800, dialog.spinWidth.getValue());
		dialog.buttonCancel.doClick();
		assertTrue(dialog.isCancelled);
	}

	@Test
	void roadbookSplitsAreReturnedAndKeptAtTheDay() throws Exception {
		Day day = new Day(null, null);
		RoadbookMapOptionDialog dialog = new RoadbookMapOptionDialog(null, day, null);
		// Loading the day's split settings is a separate step after construction, and every dialog
		// instance in this test does it before its fields are read or changed.
		dialog.initFromDaySplitSettings(day.getSplitSettings());
		// Lengths are separated by semicolons and use a decimal comma, so "35,5" must come back as
		// 35.5, and three entries give countSplits 3.
		dialog.txtLengths.setText("40;35,5;50");
		dialog.cmbOrientation.setSelectedIndex(2);
		dialog.buttonOK.doClick();
		assertFalse(dialog.cancelled);
		assertEquals(3, dialog.countSplits);
		assertArrayEquals(new double[] {40, 35.5, 50}, dialog.splitLengths);
		assertEquals(2, dialog.pageorientation);

		// wieder geoeffnet: die Abschnitte des Tages; gleich lange Abschnitte
		dialog = new RoadbookMapOptionDialog(null, day, null);
		dialog.initFromDaySplitSettings(day.getSplitSettings());
		assertEquals("40;35,5;50", dialog.txtLengths.getText());
		// With the lengths field emptied, the spinner's equal-split count applies: splitLengths
		// becomes null, countSplits takes 4, and the next dialog for the same day shows 4 again.
		dialog.txtLengths.setText("");
		dialog.spinCount.setValue(4);
		dialog.buttonOK.doClick();
		assertNull(dialog.splitLengths);
		assertEquals(4, dialog.countSplits);
		dialog = new RoadbookMapOptionDialog(null, day, null);
		dialog.initFromDaySplitSettings(day.getSplitSettings());
		assertEquals(4, dialog.spinCount.getValue());

		// ein einzelner Abschnitt ist keine Teilung
		dialog.txtLengths.setText("40");
		// The single length 40 is refused with a message box; the background closer dismisses it
		// so doClick can return, and join waits until the closer has seen it or given up.
		boolean[] shown = {false};
		Thread closer = ValueDialogsTest.closeNextMessage(shown);
		dialog.buttonOK.doClick();
		closer.join();
		assertTrue(shown[0]);
		// The refused input leaves the dialog flagged as cancelled instead of accepted.
		assertTrue(dialog.cancelled);
	}

	@Test
	void speedProfileIsSavedAsTheSelectedOne() {
		SpeedOptionDialog dialog = new SpeedOptionDialog(null);
		// After OK the chosen profile must sit at index 0 of each speed settings array, with the
		// comma value "32,5" stored as 32.5.
		dialog.cmbProfile.setSelectedItem("Rennrad");
		dialog.txtV0.setText("32,5");
		dialog.txtClimb.setText("800");
		dialog.txtVMax.setText("65");
		dialog.buttonOK.doClick();

		UserSettings settings = UserSettings.getInstance();
		assertEquals("Rennrad", UserSettings.getStringFromStringArray(settings.key_SPEEDCALC_PROFILES, 0));
		assertEquals(32.5, UserSettings.getDoubleFromStringArray(settings.key_SPEEDCALC_V0, 0));
		assertEquals(800, UserSettings.getDoubleFromStringArray(settings.key_SPEEDCALC_CLIMB, 0));
		assertEquals(65, UserSettings.getDoubleFromStringArray(settings.key_SPEEDCALC_VMAX, 0));
	}
}
