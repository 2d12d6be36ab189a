/*
 * Shows a tour's route in a modal 1024 by 768 dialog over the main window, using a TourRoutePanel
 * with its ruler switched on.
 */
package de.elbelio.tourenplaner.client.gui.dialog;

import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.gui.TourRoutePanel;
import de.elbelio.tourenplaner.common.tour.Tour;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JDialog;

public class TourRouteZoomDialog extends JDialog 
{
	private static final long serialVersionUID = -1L;
    final JButton closebutton;

    public TourRouteZoomDialog(TourenplanerApp tpa, Tour tour) 
    {
    	super(TourenplanerApp.getMainWnd(), true);
        this.getContentPane().setLayout(new BorderLayout());
        setSize(1024, 768);
        // The route panel lives only in the content pane; no field keeps it.
        TourRoutePanel routepanel = new TourRoutePanel(tpa, tour);
        routepanel.setShowRuler(true);
        
        this.getContentPane().add(routepanel, BorderLayout.CENTER);
        closebutton = new JButton("Fenster schließen");
        
        this.getContentPane().add(closebutton, BorderLayout.SOUTH);
        // Hides the enclosing dialog by walking up the button's parents to the first JDialog; the
        // dialog is hidden, not disposed, and events whose source is not a component are ignored.
        closebutton.addActionListener(e -> {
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
            });
    }
}
