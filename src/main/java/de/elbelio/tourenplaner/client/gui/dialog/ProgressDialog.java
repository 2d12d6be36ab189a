/*
 * A modal progress dialog for work running on another thread. The worker reports progress through
 * progress(), which can be called from any thread. Both the Cancel button and closing the window
 * call cancellable.cancel() and then hide the dialog. The dialog is only hidden, not disposed.
 */
package de.elbelio.tourenplaner.client.gui.dialog;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.common.util.OtherUtils;
import de.elbelio.tourenplaner.common.util.Progress;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Modaler Fortschrittsdialog für eine Arbeit auf einem anderen Thread; "Abbrechen"
 * bricht sie über das übergebene {@link Progress.Cancellable} ab.
 */
public class ProgressDialog extends JDialog {
	private static final long serialVersionUID = -1L;

	/**
	 * The range is 0..1000, so fraction 0.25 becomes 250 and the bar shows permille.
	 */
	private final JProgressBar progressBar = new JProgressBar(0, 1000);

	public ProgressDialog(String title, String message, Progress.Cancellable cancellable) {
		super(TourenplanerApp.getMainWnd(), title, true);
		JPanel panelCenter = new JPanel(new BorderLayout(5, 5));
		panelCenter.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		panelCenter.add(new JLabel(message), BorderLayout.NORTH);
		progressBar.setStringPainted(true);
		panelCenter.add(progressBar, BorderLayout.CENTER);
		getContentPane().add(panelCenter, BorderLayout.CENTER);

		final JButton buttonCancel = new JButton(TPStrings.get("DLG_BUTTON_CANCEL"));
		JPanel buttonPane = new JPanel();
		buttonPane.add(buttonCancel);
		getContentPane().add(buttonPane, BorderLayout.SOUTH);

		buttonCancel.addActionListener(e -> {
			cancellable.cancel();
			// Hiding the modal dialog returns control to whoever called setVisible(true).
			setVisible(false);
		});
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Closing the window is routed through the button, so it cancels exactly like
				// Cancel does.
				buttonCancel.doClick();
			}
		});
		pack();
		OtherUtils.centerDialog(this, null);
	}

	/** @param fraction erledigter Anteil 0.0 ... 1.0; darf von jedem Thread aufgerufen werden */
	public void progress(double fraction) {
		// The bar is only touched on the event thread.
		SwingUtilities.invokeLater(() -> progressBar.setValue((int) (1000 * fraction)));
	}
}
