/*
 * Modeless window that shows a GradientLegendPanel with a Close button. It is sized from the
 * legend's preferred size of 600 by 100 pixels.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * Dialog mit der Legende der Steigungsfarben des Hoehenprofils.
 */
public class LegendPanel extends JDialog {
	private static final long serialVersionUID = -1L;

	public LegendPanel(JFrame owner) {
		super(owner, TPStrings.get("DLG_LEGEND_TITLE"));
		getContentPane().setLayout(new BorderLayout());

		GradientLegendPanel legend = new GradientLegendPanel();
		legend.setPreferredSize(new Dimension(600, 100));
		getContentPane().add(legend, BorderLayout.CENTER);

		JButton closeButton = new JButton(TPStrings.get("DLG_BUTTON_CLOSE"));
		closeButton.addActionListener(e -> dispose());
		ValueInputDialog.addButtons(this, closeButton);
		// pack has to run after the legend and buttons are added, because it sizes the window from
		// their preferred sizes.
		pack();
		setLocationRelativeTo(owner);
	}
}
