/*
 * Empty panel that declares only a serial version id.
 */
package de.elbelio.tourenplaner.client.gui;

import javax.swing.JPanel;

public class ProfileStatisticsPanel extends JPanel {

	private static final long serialVersionUID = -1L;

}
