package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.common.tour.GradientColorScheme;

import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

public class GradientLegendPanel extends JPanel{
	
	
	public GradientLegendPanel() {
	}

	public void paintComponent(Graphics g) {
		GradientColorScheme gradientColorScheme = new GradientColorScheme();
		gradientColorScheme.print((Graphics2D) g,getWidth(),getHeight());
		
	}

}
