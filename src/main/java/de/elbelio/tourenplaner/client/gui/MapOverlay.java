package de.elbelio.tourenplaner.client.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

import org.jdesktop.swingx.StackLayout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Adds JComponents like a stack over the map area to show information similar to a notification or toast.
 * 
 * Usage: Create an object, pass it somewhere to place messages at its locations.
 */
public class MapOverlay {
	private static final Logger LOG = LoggerFactory.getLogger(MapOverlay.class);

	final JPanel background;
	final BorderLayout layout;
	final JPanel overlay;
	private final int gap;
	final StackLayout stackLayout;
	
	/** @param overlayed a panel to add messages to. Its layout is replaced by a
			{@link StackLayout} and the overlay is added on top */
	public MapOverlay(JPanel overlayed, int gap) {
		this.gap = gap;
		this.background = overlayed;
		this.layout = new BorderLayout();
		this.overlay = new JPanel(this.layout, false);
		this.stackLayout = new StackLayout();
		// The panel's previous layout is replaced. The overlay goes on top of the stack.
		overlayed.setLayout(stackLayout);
		overlayed.add(this.overlay, StackLayout.TOP);
		layout.setHgap(gap);
		layout.setVgap(gap);
		//Overlay is transparent so that the map shows below components
		overlay.setOpaque(false);
		//Don't put elements, especially with random width, against a butt wall 
		overlay.setBorder(new EmptyBorder(gap, gap, gap, gap));
	}

	private BorderList north;
	private BorderList south;

	/**
	 * Each list is created on first use and added to its border region of the overlay then.
	 */
	BorderList north () {
		if (this.north == null) {
			this.north = new BorderList(BorderLayout.NORTH);
		}
		return this.north;
	}
	BorderList south () {
		if (this.south == null) {
			this.south = new BorderList(BorderLayout.SOUTH);
		}
		return this.south;
	}

	//TODO add other edges, corners, strategies...

	public class BorderList {
		final GridLayout mgr;
		final JPanel panel;
		HashMap<String, JComponent> namedElements = new HashMap<>();

		BorderList(String whereAmI) {
			// One column with any number of rows, so messages stack vertically.
			mgr = new GridLayout(0,1);
			this.panel = new JPanel();
			this.panel.setLayout(mgr);
			this.panel.setOpaque(false);
			mgr.setVgap(gap);
			overlay.add(this.panel, whereAmI);
		}

		public void updateNamed(String key, JComponent occupant) {
			// Forgets entries whose component no longer sits in this panel.
			namedElements.entrySet().removeIf(kv->(kv.getValue().getParent()!=panel));
			JComponent toReplace = namedElements.get(key);
			if (toReplace == occupant) {
				//The same item - do nothing, not even repaint
				//Also true for both null
				return;
			}
			if (toReplace != null) {
				int index = -1;
				// Reads the children under the AWT tree lock so the index matches a consistent
				// list.
				synchronized (panel.getTreeLock()) {
					Component[] components = panel.getComponents();
					for (int i = 0; i < components.length; i++) {
						if (components[i] == toReplace) {
							index = i;
							break;
						}
					}
				}
				// Replaces at the same index so the message keeps its place. An entry not found
				// falls through to append or remove.
				if (index > -1) {
					//updating within the same list -> easier redraw, keep position
					panel.remove(index);
					if (occupant != null) {
						panel.add(occupant, index);
						namedElements.put(key, occupant);
						overlay.updateUI();
						// tempBounds is reused. getBounds fills it, and only that rectangle is
						// repainted.
						panel.repaint(occupant.getBounds(tempBounds));
					} else {
						JComponent before = namedElements.remove(key);
						overlay.updateUI();
						if (before != null) {
							panel.repaint(before.getBounds(tempBounds));
						} else {
							panel.repaint();
						}
					}
					return;
				}
			}
			if (occupant != null) {
				panel.add(occupant);
				namedElements.put(key, occupant);
				overlay.updateUI();
				panel.repaint(occupant.getBounds(tempBounds));
			} else {
				JComponent before = namedElements.remove(key);
				overlay.updateUI();
				panel.repaint(before.getBounds(tempBounds));
			}
		}

		private final Rectangle tempBounds = new Rectangle();
	}
	
	
	/**
	 * Shows text at the bottom for millis ms. The key is text plus timestamp, so the same text can
	 * show more than once; two equal texts in the same millisecond share a key.
	 */
	public void toast(int millis, final String text) {
		long now = System.currentTimeMillis();
		//Can show the same text more than once, identify separately
		final String key = text + now;

		south().updateNamed(key, new JLabel(text) {
			{
				setBackground(Color.lightGray);
				setOpaque(true);
				LOG.debug("TOAST show " + key);
				// One-shot Swing timer that removes the label on the event thread.
				Timer timer = new Timer(millis, e-> {
					LOG.debug("TOAST hide " + key);
					south().updateNamed(key, null);
					background.repaint();
				});
				timer.setRepeats(false);
				timer.start();
				//Repaint the background once the label has been added
				SwingUtilities.invokeLater(background::repaint);
			};
		});
	}
}
