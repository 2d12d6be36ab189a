package de.elbelio.tourenplaner.client.gui;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class GradientPanel extends JPanel  {

	final JPanel canvas;

	
	public GradientPanel() {
		canvas = new JPanel();
		add(canvas, BorderLayout.CENTER);

	}
	
	
}
