/*
 * Swing panel holding a tabbed pane with a gradient profile tab and a statistics tab, both backed
 * by panels created with the instance.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.common.map.Path;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class SalitePanel extends JPanel {

private static final long serialVersionUID = -1L;
private final JTabbedPane tabbedPane;
final GradientPanel gradientPanel = new GradientPanel();
final ProfileStatisticsPanel statisticsPanel = new ProfileStatisticsPanel();

	public SalitePanel(List<Path> pathList) {

		tabbedPane = new JTabbedPane();
		tabbedPane.add("Steigungsprofil", gradientPanel);
		tabbedPane.add("Statistik", statisticsPanel);
		add(tabbedPane, BorderLayout.CENTER);
	}
}
