/*
 * A Swing dialog shows an enlarged copy of a profile panel in a horizontally scrolling pane, with
 * buttons to widen or narrow the panel, to grow the dialog to the main window's size, and to hide
 * it. The constructor copies the day, profile, gradient scale and mode from the given master
 * panel. It then overwrites static ProfilePanel settings that every profile panel shares. The
 * field initializers capture the earlier values, and setVisible(false) writes them back and
 * repaints the owner, so closing must go through setVisible(false) to undo the global change.
 */
package de.elbelio.tourenplaner.client.gui.dialog;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.gui.ProfilePanel;
import de.elbelio.tourenplaner.common.util.OtherUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

public class ProfileZoomDialog extends JDialog 
{
	private static final long serialVersionUID = -1L;
    final JPanel buttonPane = new JPanel();
    final JButton zoomInButton;
    final JButton zoomOutButton;
    final JButton closeButton;
    final JButton maximizeButton;
    
    final JScrollPane scrollPane;
    final ProfilePanel profilePanel;
    // the settings shared by all profile panels, as they were before this dialog changed them
    private final Font oldProfileFont = ProfilePanel.profileFont;
    private final int oldTextOffsetLeft = ProfilePanel.textOffsetLeft;
    private final int oldTextOffsetRight = ProfilePanel.textOffsetRight;
    private final int oldTextMinDistance = ProfilePanel.textMinDistance;
    private final boolean oldGloballyNoNames = ProfilePanel.globallyNoNames;

    public ProfileZoomDialog(TourenplanerApp tpa, ProfilePanel master, boolean bModal) 
    {
    	// Field initializers run right after this super call, so the old static values are read
    	// before the assignments below overwrite them.
    	super(TourenplanerApp.getMainWnd(), bModal);
        this.getContentPane().setLayout(new BorderLayout());
        setSize(1024, 768);
        OtherUtils.centerDialog(this, null);
        
        this.profilePanel = new ProfilePanel();
        if(master!=null)
        {
        	this.profilePanel.setDay(master.getProfile().getDay());
        	this.profilePanel.setProfile(master.getProfile());
        }
        this.profilePanel.setbHighResolution(true);
        // These statics are shared, so panels outside this dialog also draw with these values
        // until the dialog is hidden.
        ProfilePanel.profileFont = new Font(Font.SANS_SERIF, Font.PLAIN, 16);
        ProfilePanel.textOffsetLeft = 12;
        ProfilePanel.textOffsetRight = 6;
        ProfilePanel.textMinDistance = 12;
        
        // master kann null sein
        if(master!=null)
        {
        	this.profilePanel.setGradientScale(master.getGradientScale());
        	this.profilePanel.setMode(master.getMode());
        }
        ProfilePanel.globallyNoNames = true;
        
        // Vertical scrolling is off because zoomIn sets the panel height to fit the viewport
        // height.
        scrollPane = new JScrollPane(this.profilePanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        this.getContentPane().add(scrollPane, BorderLayout.CENTER);

        this.zoomInButton = new JButton("Zoom in");
        zoomInButton.addActionListener(e -> zoomIn(e));
        this.buttonPane.add(zoomInButton);
        
        this.zoomOutButton = new JButton("Zoom out");
        zoomOutButton.addActionListener(e -> zoomOut(e));
        this.buttonPane.add(zoomOutButton);
        
        this.maximizeButton = new JButton(TPStrings.get("DLG_BUTTON_MAXIMIZE"));
        this.buttonPane.add(maximizeButton);
        maximizeButton.addActionListener(e -> maximizeWindow());
        
        this.closeButton = new JButton(TPStrings.get("DLG_BUTTON_CLOSE"));
        this.buttonPane.add(closeButton);
        closeButton.addActionListener(e -> closeWindow(e));
        
        this.getContentPane().add(buttonPane, BorderLayout.SOUTH);
    }
    
    private void zoomIn(ActionEvent event)
    {
        Dimension dim = this.profilePanel.getSize();
        Dimension dimScroll = this.scrollPane.getSize();
        // For example, a panel 800 wide in a 1000x600 pane zooms to 1000x597, and 1000 is not
        // greater than 1000, so no scrollbar room is taken; the next zoom gives 1250 wide and
        // 597-15=582 high.
        double newwidth = dim.getWidth()*getZoomInFactor(event);
        double newheight = dimScroll.getHeight()-3; // Rand schaffen
        
        // The horizontal scrollbar will appear and take height, so 15 pixels are kept free for it.
        if(newwidth>dimScroll.getWidth())
        {
        	// Platz für Scrollbar machen
        	newheight -= 15;
        }
        
        Dimension newdim = new Dimension();
        newdim.setSize(newwidth, newheight);
        
        this.profilePanel.setPreferredSize(newdim);
        this.profilePanel.revalidate();
    }

    /**
     * Without Ctrl the factor is 1.25; with Ctrl it is the panel's getSectionWidthRation, floored
     * at 1 so a Ctrl zoom-in never narrows the panel.
     */
    private double getZoomInFactor(ActionEvent event) 
    {
    	int modifiers=event.getModifiers();;
    	double factor = 1.25;
    	if ((modifiers & ActionEvent.CTRL_MASK)!=0) 
    	{
    		double ratio = this.profilePanel.getSectionWidthRation();
    		factor = (ratio<1) ? 1 : ratio;
    	}
		return factor;
	}

    /**
     * With Ctrl the factor is 1.25*5=6.25, so a 1000-wide panel narrows to 160.
     */
    private double getZoomOutFactor(ActionEvent event) 
    {
    	int modifiers=event.getModifiers();;
    	double factor = 1.25;
    	if ((modifiers & ActionEvent.CTRL_MASK)!=0) 
    	{
    		factor *= 5;
    	}
		return factor;
	}

    private void zoomOut(ActionEvent event) 
    {
        Dimension dim = this.profilePanel.getSize();
        Dimension newdim = new Dimension();
        // Only the width is divided; the current height is kept.
        newdim.setSize(dim.getWidth()/getZoomOutFactor(event), dim.getHeight());
        this.profilePanel.setPreferredSize(newdim);
        this.profilePanel.revalidate();
	}

	/**
	 * Walks up the parent chain from the button that fired to the nearest enclosing JDialog and
	 * hides it, which runs the restoring setVisible override below. If the source is not a
	 * Component, nothing happens.
	 */
	private void closeWindow(ActionEvent e)
    {
        if(e.getSource() instanceof Component)
        {
        	Component parent = (Component)e.getSource();
        	
        	do
        	{
        		parent = parent.getParent();
        	}
        	while(parent!=null && !(parent instanceof JDialog));
        	
        	if(parent!=null)
        	{
        		parent.setVisible(false);
        	}
        	return;
        }
    }

	@Override
	public void setVisible(boolean b)
	{
		super.setVisible(b);
		// Restores the values captured when this dialog was built, on each hide, and repaints the
		// owner so its panels redraw with them.
		if(!b)
		{
			ProfilePanel.profileFont = oldProfileFont;
			ProfilePanel.textOffsetLeft = oldTextOffsetLeft;
			ProfilePanel.textOffsetRight = oldTextOffsetRight;
			ProfilePanel.textMinDistance = oldTextMinDistance;
			ProfilePanel.globallyNoNames = oldGloballyNoNames;
			getOwner().repaint();
		}
	}

	/**
	 * Sizes the dialog to the main window and centers it again, because the size change moves its
	 * center.
	 */
	private void maximizeWindow() 
	{
        this.setSize(TourenplanerApp.getMainWnd().getSize());
        OtherUtils.centerDialog(this, null);
	}
}
