package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.common.util.QDebug;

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

import javax.swing.ToolTipManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GMMapPanelListener
        implements ActionListener, ItemListener, KeyListener, MouseListener, MouseMotionListener, MouseWheelListener {

	private static final Logger LOG = LoggerFactory.getLogger(GMMapPanelListener.class);
    final GMMapPanel m_Panel;
    final MapMousoverListener mouseoverListener;
    private int initialDelay;
	
    public GMMapPanelListener(GMMapPanel panel) {
        this.m_Panel = panel;
        this.mouseoverListener = new MapMousoverListener(panel);
    }

    @Override
    public void mousePressed(MouseEvent e) {
        TourenplanerApp tpa = m_Panel.getTpa();
        if (e.isPopupTrigger()) {
            m_Panel.handleContextMenu(e); 
        } else {
            tpa.uiState.mousePressed(e, m_Panel);
        }
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        if(!e.isPopupTrigger()){
            if (e.getClickCount() == 1) {
                m_Panel.getTpa().uiState.mouseClicked(e, m_Panel);
            } else	if (e.getClickCount()  == 2) {
                m_Panel.getTpa().uiState.mouseDoubleclicked(e, m_Panel);	 
            }
        }
    }

    @Override
    public void mouseEntered(MouseEvent e) {
		ToolTipManager toolTipManager = ToolTipManager.sharedInstance();
		initialDelay = toolTipManager.getInitialDelay();
		toolTipManager.setInitialDelay(0);

        m_Panel.tpa.uiState.clearMouseInteraction();
    }

    @Override
    public void mouseExited(MouseEvent e) { 
		ToolTipManager.sharedInstance().setInitialDelay(initialDelay);
        m_Panel.tpa.uiState.clearMouseInteraction();
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger()) {
            m_Panel.handleContextMenu(e); 
        } else {
            m_Panel.tpa.uiState.mouseReleased(e, m_Panel);
            m_Panel.tpa.uiState.clearMouseInteraction();
        }
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        m_Panel.tpa.uiState.mouseDragged(e, m_Panel);	
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {

        if (e.getWheelRotation() > 0) {
            m_Panel.zoomOut(e.getX(), e.getY());
        } else if (e.getWheelRotation() < 0) {
            m_Panel.zoomIn(e.getX(), e.getY());
        } 
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
    }

    @Override
    public void actionPerformed(ActionEvent e) {

    }

    @Override
    public void mouseMoved(MouseEvent e) {

        QDebug.breakPointActive = false;
        mouseoverListener.onMouseMoved(e);
	
    }

    @Override
    public void keyTyped(KeyEvent e) {
    }

    @Override
    public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() >= KeyEvent.VK_F1 && e.getKeyCode() <= KeyEvent.VK_F12 && e.getModifiersEx() == 0) {
            m_Panel.getTpa().onFunctionKey(null, "F" + (e.getKeyCode() - KeyEvent.VK_F1 + 1));
        }
    }

    @Override
    public void keyReleased(KeyEvent e) {
    }
}
