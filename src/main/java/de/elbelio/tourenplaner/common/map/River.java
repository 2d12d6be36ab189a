/*
 * Draws a river path as a translucent blue line whose width is estimated from its first segments
 * and scaled with the map. The point list is reduced with Douglas-Peucker when the scale moves
 * more than a factor of two from the last reduction. Points closer than about a pixel to the last
 * drawn point are skipped.
 */
package de.elbelio.tourenplaner.common.map;

import de.elbelio.tourenplaner.client.gui.DrawSettings;
import de.elbelio.tourenplaner.common.geom.DouglasPeucker;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

public class River extends Path {

	public static final Color RIVER_COLOR = new Color(0,0,255,100);

	public static final long serialVersionUID = 1L;

	float riverwidth=0f;

	public void draw(Graphics2D g2, DrawSettings settings) {
		if (riverwidth== 0.0) getRiverWidth();
		float width=riverwidth;
		width *= (float)settings.scale;
		if (width < 0f) return;

		if (width > 25) width=25f;

		if (extent == null) getExtent();
		if (extent.isDisjunct(settings.userextent)) return;

		Stroke oldstroke = g2.getStroke();
		Color oldcolor = g2.getColor();
		Paint oldpaint = g2.getPaint();

		g2.setStroke(new BasicStroke(width));
		g2.setPaint(RIVER_COLOR);
		GeneralPath gpath = new GeneralPath();
		Position3D lastpoint=null;
		// A tolerance of 2/scale keeps about two screen pixels of detail. For example, scale going
		// from 1 to 3 triggers a new reduction, while going to 1.5 does not.
		if (settings.scale != 0.0) {
			double change = settings.scale/drawscale;
			if ((change > 2.0)||(change < 0.5)) {
				drawscale=settings.scale;
				drawpoints = DouglasPeucker.reducePointList(points, 2/settings.scale, false);
			}
		}

		if (drawpoints == null) drawpoints=points;

		int pointssize = drawpoints.size();
		// Squared, because it is compared with squared coordinate distances below; the last point
		// and points with negative z are always kept.
		double maxdrawabledistance = settings.gradperpixel * settings.gradperpixel;



		for (int i=0; i < pointssize; i++) {
			Position3D point = drawpoints.get(i);
			Point2D scrpos=settings.userToScreen(point);
			if (i==0) {
				gpath.moveTo((float)scrpos.getX(), (float)scrpos.getY());
				lastpoint=point;
			} else {
				double dist=(point.getX()-lastpoint.getX())*(point.getX()-lastpoint.getX())+(point.getY()-lastpoint.getY())*(point.getY()-lastpoint.getY());
				if ((dist > maxdrawabledistance)|| (i == pointssize -1) || (point.getZ() < 0)) {
					gpath.lineTo((float)scrpos.getX(), (float)scrpos.getY());
					lastpoint=point;
				}
			}
		}

		g2.draw(gpath);
		g2.setStroke(oldstroke);
		g2.setColor(oldcolor);
		g2.setPaint(oldpaint);

	}

	/**
	 * Sums the real distance over the first three segments and divides it by 200000, so 60000
	 * gives 0.3; it then removes points 2 and 1 from the list.
	 */
	private void getRiverWidth() {
		riverwidth=1;
		if (points.size() < 4) return;
		double dist=0.0;
		Position3D pos1=points.get(0);
		for (int i=1;i<4;i++) {
			Position3D pos2=points.get(i);
			dist+=CoordinateUtils.getRealDistance(pos1, pos2);
			pos1=pos2;
		}
		riverwidth=(float)(dist/100000/2);
		for (int i=2; i>0; i--) {
			points.remove(i);
		}
	}

}
