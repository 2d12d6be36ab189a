package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.MapList;
import de.elbelio.tourenplaner.common.map.MatchPosition;
import de.elbelio.tourenplaner.common.map.Pathlike;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.TourItem;

import java.awt.Color;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import javax.swing.JPanel;
import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapMousoverListener {
	private static final Logger LOG = LoggerFactory.getLogger(MapMousoverListener.class);

	final TourenplanerApp tpa;
	final IMapPanelInterface panel;
	private final JPanel component;

	public MapMousoverListener(GMMapPanel panel) {
		this(panel.tpa, panel, panel);
	}

	public MapMousoverListener(MapPanel panel) {
		this(panel.tpa, panel, panel);
	}

	/**
	 * Finds map contents to show in a tooltip when the mouse cursor is moved over
	 * an item. Resets the mouse-over marker of the current day (see {@link Day#resetMouseOverMarker})
	 * and provides the tooltip as HTML text (see {@link #onMouseMoved}).
	 * 
	 * @param tpa a reference to the application.
	 * @param panel the map.
	 * @param component the JPanel whose helptext is set using {@link JPanel#setToolTipText(String)}.
	 */
	private MapMousoverListener(TourenplanerApp tpa, IMapPanelInterface panel, JPanel component) {
		this.tpa = tpa;
		this.panel = panel;
		this.component = component;
	}

	private final int anyButtonDown = InputEvent.BUTTON1_DOWN_MASK | InputEvent.BUTTON2_DOWN_MASK | InputEvent.BUTTON3_DOWN_MASK;
	private int lastTipX = 0;
	private int lastTipY = 0;

	/** Updates the tooltip text of the component for the mouse position of the event.
	 * @param e the mouse event
	 */
	public void onMouseMoved(MouseEvent e) {
		// Same pixel as the last shown tip: nothing to update. lastTipX/Y only change when a tip
		// was found.
		if (e.getX() == lastTipX && e.getY() == lastTipY) {
			return;
		}
		String text = textForEvent(e);
		if(text == null) {
			// Clears the tip only after moving more than 4 px (sum of x and y) from the last tip.
			// Example: 3 right and 2 down gives 5 and clears.
			if (4 < Math.abs(lastTipX - e.getX()) + Math.abs(lastTipY - e.getY())) {
				component.setToolTipText(null);
			}
		} else {
			lastTipX = e.getX();
			lastTipY = e.getY();
			if(!text.startsWith("<html")) {
				text = "<html><style type=\"text/css\">.atooltip {background-color:#AAAAAA;}</style><body class=\"atooltip\">" + text + "</body></html>";
			}
			// The position comment makes the text differ per position, so repeated identical
			// content still counts as a new tip.
			text += "<!--" + e.getX() + ":" + e.getY() + "-->";
			component.setToolTipText(text);
		}
	}

	/** Returns null if ignored or nothing to show; otherwise returns HTML with tooltip data. */
	public String textForEvent(MouseEvent e) {
		// No tooltip while any mouse button is held, e.g. while dragging.
		if((e.getModifiersEx() & anyButtonDown) != 0) {
			return null;
		}
		return textForCoords(e.getX(), e.getY());
	}
	
	public String textForCoords(int x, int y) {
		// Uses the application instance, which is null until startup finishes, not the tpa field.
		TourenplanerApp tpa = TourenplanerApp.getApplicationInstance();
		if (tpa == null) {
			//not yet initialized fully
			return null;
		}
		Day day = tpa.getCurrentTour().getCurrentday();
		if (day != null && day.getMouseOverMarker() != null) {
			day.resetMouseOverMarker();
			panel.requestRepaint();
		}

		Landmark rcItem = null;
		TourItem item = null;
		Pathlike rcPath = null;

		Point2D.Double p = panel.screenToUser(x, y, new Point2D.Double());
		Extent screenrect = new Extent(panel.screenToUser(x - 10, y - 10, new Position3D(0,0)), panel.screenToUser(x + 10, y + 10, new Position3D(0,0)));

		double scaleClassic = panel.getScaleForLimit();

		// Within 5 px of the last lookup, reuse the remembered item instead of searching again.
		if (tpa.uiState.lasttooltipitem != null && Math.abs(tpa.uiState.lasttooltip_x - x) < 5 && Math.abs(tpa.uiState.lasttooltip_y - y) < 5) {
			rcItem = tpa.uiState.lasttooltipitem; item = tpa.uiState.lastTourItem;
		} else if (scaleClassic > 1000.0) {
			tpa.uiState.lasttooltipitem = null;
			DrawSettings drawsettings = tpa.uiState.drawsettings;
			rcItem = MapList.getInstance().guessBestLandmarkFit(p.x, p.y, x, y, drawsettings, this.panel, screenrect);
			if (rcItem != null) {
				item = tpa.getCurrentTour().findTourItem(rcItem);
				// For type 3 the landmark is dropped but its tour item is kept, so the item branch
				// below may answer.
				if (rcItem.getType() == 3) {
					rcItem = null;
				}
			}
			// Path tolerance is 10 pixels, converted to degrees of longitude at row y.
			rcPath = MapList.getInstance().guessBestPathFit(p, panel.perPixelDegLon(y, null) * 10, false, null, false, null);

			// Remember the position to reuse the last tooltip item nearby
			tpa.uiState.lasttooltip_x = x;
			tpa.uiState.lasttooltip_y = y;
		}

		// Return tooltip data in some form
		if (rcItem != null) {
			// UIManager is global, so this colour applies to all later tooltips.
			UIManager.put("ToolTip.foreground", Color.black);
			String itemHtml = item == null ? "" : item.getHtmlToolTipText(false);
			tpa.uiState.lasttooltipitem = rcItem;
			tpa.uiState.lastTourItem = item;

			return rcItem.getHTMLToolTipText(itemHtml);
		}
		if (item != null && item.isShowInRoadbook()) {
			return item.getHtmlToolTipText(true);
		}
		if (rcPath != null) {
			MatchPosition pointOnPath = rcPath.getMatchPosition(new Position3D(p.x, p.y,0));
			if(pointOnPath!=null) {
				Point2D pathPointScr = panel.userToScreen(new Position3D(pointOnPath.position.getX(), pointOnPath.position.getY()));
				// Squared distance: 25 means 5 pixels.
				double dist = pathPointScr.distanceSq(new Point2D.Double(x, y));
				//Popup maximum this far from the path
				if(dist > 25) {
					pointOnPath = null;
				}
			}
			if(pointOnPath!=null) {
				// info[0] is the HTML text and info[1] a Double that selects the text colour.
				Object[] info = rcPath.getHTMLToolTipText(pointOnPath);
				//White text if info[1] is at least 10, black text otherwise
				UIManager.put("ToolTip.foreground", info[1] != null && ((Double)info[1]).doubleValue() >= 10 ? Color.white : Color.black);
				if(info[0] != null) {
					return (String) info[0];
				}
			}
		}
		return null;
	}
}
