/*
 * Base for the options dialogs: it sizes the dialog, centres it over the main window, adds OK and
 * Cancel buttons along the bottom and gives subclasses the shared UserSettings instance. OK calls
 * the subclass's onOK, which stores its values and disposes; Cancel only disposes.
 */
package de.elbelio.tourenplaner.client.gui.options;

import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.UserSettings;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * This is the base class for the settings dialogs.
 */
public abstract class TPOptionsDialog extends JDialog {
	private static final long serialVersionUID = -1;

	public final int HEIGHT = 200;
	public final int WIDTH = 400;
	private final JButton buttonOK;
	private final JButton buttonCancel;
	final UserSettings settings;

	public TPOptionsDialog(final Frame owner) {
		super(owner);
		this.setSize(WIDTH, HEIGHT);
		settings = UserSettings.getInstance();

		// The main window must already exist, since its size and location are read without a null
		// check.
		final Frame mainwnd = TourenplanerApp.getMainWnd();
		final Dimension dim = mainwnd.getSize();
		final Point p = mainwnd.getLocation();
		// Centres a 400 by 200 box over the main window: a 1000 by 800 window at (100, 50) gives
		// (100 + 300, 50 + 300) = (400, 350).
		final Point newpos = new Point(p.x + (int) (dim.getWidth() - (double) WIDTH) / 2, p.y + (int) (dim.getHeight() - (double) HEIGHT) / 2);
		this.setLocation(newpos);

		getContentPane().setLayout(new BorderLayout());

		final JPanel panelBottom = new JPanel();
		buttonOK = new JButton("OK");
		buttonOK.setMnemonic('O');
		buttonCancel = new JButton("Abbrechen");
		buttonCancel.setMnemonic('A');
		panelBottom.add(buttonOK);
		panelBottom.add(buttonCancel);
		getContentPane().add(panelBottom, BorderLayout.SOUTH);

		buttonOK.addActionListener(e -> onOK());
		buttonCancel.addActionListener(e -> onCancel());
	}

	/**
	 * Called by the OK button; implementations store their values and call dispose themselves.
	 */
	abstract void onOK();

	private void onCancel() {
		dispose();
	}
}
