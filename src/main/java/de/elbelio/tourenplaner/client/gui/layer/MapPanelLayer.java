package de.elbelio.tourenplaner.client.gui.layer;

import java.awt.Graphics2D;

/**
 * Eine Ebene, die GMMapPanel ueber die Karte zeichnet, solange sie aktiv ist.
 */
public abstract class MapPanelLayer {

	protected boolean active = true;

	public boolean isActive() {
		return active;
	}

	/**
	 * Zeichnet die Ebene
	 */
	public abstract void printGMMap(Graphics2D g2, int width, int height);
}
