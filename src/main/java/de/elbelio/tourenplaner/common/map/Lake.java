/*
 * Lake draws a path as a translucent blue filled polygon, with an optional outline. It returns
 * early when the lake's extent lies outside the visible area. Its point list is simplified again
 * only after a large scale change, and vertices closer together than about one pixel are skipped.
 */
package de.elbelio.tourenplaner.common.map;

import de.elbelio.tourenplaner.client.gui.DrawSettings;
import de.elbelio.tourenplaner.common.geom.DouglasPeucker;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

public class Lake extends Path {
	boolean showborder = true;
	public static final Color LAKE_COLOR = new Color(0, 0, 255, 100);

	public boolean isShowborder() {
		return showborder;
	}

	public void setShowborder(boolean showborder) {
		this.showborder = showborder;
	}

	public void draw(Graphics2D g2, DrawSettings settings) {
		float width = 1f;
		// The one-unit stroke is divided by scale so it stays constant on screen; only a negative
		// scale stops drawing here.
		width /= (float)settings.scale;
		if ( width < 0 ) {
			return;
		}

		if (extent == null) {
			getExtent();
		}
		if (extent.isDisjunct(settings.userextent)) {
			return;
		}

		Stroke oldstroke = g2.getStroke();
		Color oldcolor = g2.getColor();
		Paint oldpaint = g2.getPaint();
		
		g2.setStroke(new BasicStroke(width));
		g2.setPaint(LAKE_COLOR);
		GeneralPath gpath = new GeneralPath();
		Point2D scrpos;
		double dist;
		Position3D lastpoint = null;
		Position3D p1;
		if(settings.scale!=0){
			// The cached simplified points are rebuilt only when scale moves beyond a factor of 2
			// from the scale last used. Example: drawscale 4 and scale 9 gives 2.25, so the list
			// is rebuilt; scale 7 gives 1.75, so the cache is kept.
			double change = (settings.scale/drawscale);				
	 		if (change > 2 || change < 0.5 ){
				drawscale = settings.scale;
				drawpoints = DouglasPeucker.reducePointList(points, 2/settings.scale, false);
			}
		}
		if (drawpoints == null) {
			drawpoints = points;
		}
		int pointssize = drawpoints.size();
		
		// This is compared with a squared distance, so no square root is needed. A vertex is kept
		// if it lies more than gradperpixel from the last kept vertex, is the final vertex, or has
		// negative z.
		double maxdrawabledistance = settings.gradperpixel * settings.gradperpixel;  
		
		for (int i = 0; i < pointssize; i++) {
			p1 = (Position3D)drawpoints.get(i);
			scrpos = settings.userToScreen(p1);
			if (i == 0) {
				gpath.moveTo((float)scrpos.getX(), (float)scrpos.getY());
				lastpoint = p1;
			} else {
				dist = ((p1.getX()-lastpoint.getX()) * (p1.getX()-lastpoint.getX())) + ((p1.getY()-lastpoint.getY()) * (p1.getY()-lastpoint.getY())); 
				if (dist > maxdrawabledistance || i == pointssize-1 || p1.getZ() < 0){
					gpath.lineTo((float)scrpos.getX(), (float)scrpos.getY());
					lastpoint = p1;
				}
			}
		}
		gpath.closePath();
		if (showborder) {
			g2.draw(gpath);
		}
		// If filling fails, the lake id is printed and the graphics state below is still restored.
		try{
		g2.fill(gpath);
		} catch(Exception e){
			System.out.println("Lake Ex "+getId());
		}


		// Restoring the caller's stroke, colour and paint keeps later drawing on the same
		// Graphics2D unaffected.
		g2.setStroke(oldstroke);
		g2.setColor(oldcolor);
		g2.setPaint(oldpaint);
	}
	public static final long serialVersionUID = 1;
}
