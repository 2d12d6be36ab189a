/*
 * Routes mouse, wheel and key events from a map panel to zooming, the context menu, navigation
 * arrows, function-key handling or the application's UI state object. Enter and exit share the
 * saved tooltip delay in initialDelay, so an exit restores whatever the preceding enter stored.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.common.util.QDebug;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

public class MapPanelListener implements ActionListener, ItemListener, KeyListener,
		MouseListener, MouseMotionListener, MouseWheelListener {

	final MapPanel m_Panel;
	final MapMousoverListener mouseoverListener;
	private int initialDelay;

	public MapPanelListener(MapPanel panel) {
		this.m_Panel = panel;
		mouseoverListener = new MapMousoverListener(panel);
	}

	@Override
	public void actionPerformed(ActionEvent e) {

	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		// A zero rotation is ignored; positive rotation zooms out and negative zooms in, both
		// centred on the pointer position.
		if(e.getWheelRotation() == 0)
			return;
		if(e.getWheelRotation() > 0)
			m_Panel.zoomOut(e.getX(), e.getY());
		else
			m_Panel.zoomIn(e.getX(), e.getY());
	}

	@Override
	public void itemStateChanged(ItemEvent e) {

	}

	@Override
	public void mousePressed(MouseEvent e) {
		TourenplanerApp tpa = m_Panel.getTpa();
		// The popup trigger is tested on both press and release because AWT platforms differ on
		// which of the two events carries it.
		if(e.isPopupTrigger()) {
			m_Panel.handleContextMenu(e);
		} else if(e.getY()<0){
			// presses above the panel belong to the tab bar
			tpa.tabbedPane.dispatchEvent(SwingUtilities.convertMouseEvent((Component) e.getSource(), e, tpa.tabbedPane));
		} else {
			tpa.uiState.mousePressed(e, m_Panel);
		}

	}

	@Override
	public void mouseClicked(MouseEvent e) {
		// A click that hits a navigation arrow is consumed here and never reaches the UI state.
		if(m_Panel.testNavigationArrows(e.getX(), e.getY()) == true) {
			return;
		}
		if(!e.isPopupTrigger()) {
			// Only single and double clicks are forwarded; higher click counts are dropped.
			if(e.getClickCount() == 1){
				m_Panel.getTpa().uiState.mouseClicked(e,m_Panel);
			} else if(e.getClickCount() == 2){
				m_Panel.getTpa().uiState.mouseDoubleclicked(e,m_Panel);
			}
		}

	}

	/**
	 * show tooltips without delay while the mouse is over the panel
	 */
	@Override
	public void mouseEntered(MouseEvent e) {
		ToolTipManager toolTipManager = ToolTipManager.sharedInstance();
		// The tooltip manager is shared by the whole application, so the current delay is kept
		// here for mouseExited to restore.
		initialDelay = toolTipManager.getInitialDelay();
		toolTipManager.setInitialDelay(0);
		// Both entering and leaving the panel reset the UI state's mouse interaction.
		m_Panel.getTpa().uiState.clearMouseInteraction();
	}

	@Override
	public void mouseExited(MouseEvent e) {
		ToolTipManager toolTipManager = ToolTipManager.sharedInstance();
		toolTipManager.setInitialDelay(initialDelay);
		m_Panel.getTpa().uiState.clearMouseInteraction();
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if(e.isPopupTrigger())
			m_Panel.handleContextMenu(e);
		else {
			// The release is handed to the UI state before the interaction is cleared, so the
			// state can still see the gesture it is finishing.
			m_Panel.getTpa().uiState.mouseReleased(e, m_Panel);
			m_Panel.getTpa().uiState.clearMouseInteraction();
		}

	}

	@Override
	public void keyTyped(KeyEvent e) {

	}

	@Override
	public void keyPressed(KeyEvent e) {
		// Only F1 to F12 with no modifier held are handled, so Shift+F5 is ignored; the name comes
		// from the offset, e.g. VK_F5 yields "F5".
		if (e.getKeyCode() >= KeyEvent.VK_F1 && e.getKeyCode() <= KeyEvent.VK_F12 && e.getModifiersEx() == 0) {
			m_Panel.getTpa().onFunctionKey(null, "F" + (e.getKeyCode() - KeyEvent.VK_F1 + 1));
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {

	}

	@Override
	public void mouseDragged(MouseEvent e) {
		m_Panel.getTpa().uiState.mouseDragged(e, m_Panel);
	}

	/**
	 * register new interaction state depending on mouse position
	 */
	@Override
	public void mouseMoved(MouseEvent evt) {
		QDebug.breakPointActive = false;
		mouseoverListener.onMouseMoved(evt);
	}
}
