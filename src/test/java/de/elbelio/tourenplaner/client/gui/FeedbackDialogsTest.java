/*
 * Shows the login and place-height feedback dialogs modally, as the application does, fills and
 * confirms them from the event thread, and checks the results the dialogs hold once setVisible has
 * returned.
 */
package de.elbelio.tourenplaner.client.gui;

import static org.junit.jupiter.api.Assertions.*;

import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Pass;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Anmeldung und Feedback, bedient wie von TourenplanerApp.testLogin und onFeedbackSetOrtsHoehe. */
class FeedbackDialogsTest {

	/** Zeigt den modalen Dialog wie sein Aufrufer und bedient ihn, sobald er sichtbar ist. */
	static void showAndDo(JDialog dialog, Runnable user) throws Exception {
		// A modal setVisible(true) blocks its caller, so it is queued on the event thread, and
		// this thread polls until the window is actually on screen before acting.
		SwingUtilities.invokeLater(() -> dialog.setVisible(true));
		while (!dialog.isShowing()) {
			Thread.sleep(10);
		}
		// The actions run on the event thread inside the modal loop; an assertion failing there
		// comes back as an InvocationTargetException and fails the test. The OK click closes the
		// dialog so the queued setVisible can return.
		SwingUtilities.invokeAndWait(user);
	}

	@Test
	void loginReturnsTheEnteredAccount() throws Exception {
		LoginDialog dialog = new LoginDialog(null);
		// Preset before showing, as the caller does; the text field must display the preset name,
		// and clicking the unticked cookie box turns storeCookie to true.
		dialog.username = "anna";
		dialog.storeCookie = false;
		dialog.setModal(true);
		dialog.pack();
		showAndDo(dialog, () -> {
			assertEquals("anna", dialog.txtUsername.getText());
			dialog.txtPassword.setText("geheim");
			dialog.chkStoreCookie.doClick();
			dialog.buttonOK.doClick();
		});
		assertTrue(dialog.bOK);
		assertEquals("anna", dialog.username);
		assertEquals("geheim", dialog.password);
		assertTrue(dialog.storeCookie);
	}

	@Test
	void placeHeightFeedbackReturnsValueAndComment() throws Exception {
		// The pass's altitude 2429 is what the value field must show initially, before it is
		// overwritten with 2436.
		Landmark mark = new Pass(8.41, 46.57, 2429);
		mark.setName("Furkapass");
		FeedbackDialog dialog = new FeedbackDialog(null, "ORT", "ORTHOEHE", mark);
		dialog.pack();
		dialog.setModal(true);
		showAndDo(dialog, () -> {
			assertEquals("2429", dialog.txtValue.getText());
			dialog.txtValue.setText("2436");
			dialog.txtComment.setText("laut Passschild");
			dialog.buttonOK.doClick();
		});
		assertTrue(dialog.bOK);
		assertEquals(2436, (int) dialog.newVal);
		assertEquals("laut Passschild", dialog.sComment);
	}
}
