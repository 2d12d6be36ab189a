/*
 * Gives a map path its geometry, which comes from the point list that subclasses return from
 * getPoints, and derives length, bounding extent, climb, height and gradient profiles,
 * nearest-point matches and tooltip HTML from that list, and draws it with Graphics2D. Several
 * results are cached in transient fields (calculatedLen, extent, drawpoints with drawscale,
 * markedProfiles): each is filled lazily on first use and must be cleared through its reset method
 * after the points change. The start and end landmarks are held separately and may be null until
 * links are resolved, so methods that read their ids or altitudes need them set first. Subclasses
 * supply the id, the points and the height data, and may override the no-op hooks correctHeight
 * and setMinMaxHeight, which height-dependent methods here call first.
 */
package de.elbelio.tourenplaner.common.map;

import com.google.common.collect.Lists;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.client.gui.DrawSettings;
import de.elbelio.tourenplaner.client.gui.ImageProvider;
import de.elbelio.tourenplaner.common.geom.DouglasPeucker;
import de.elbelio.tourenplaner.common.tour.GradientColorScheme;
import de.elbelio.tourenplaner.common.tour.GradientProfileSection;
import de.elbelio.tourenplaner.common.tour.Profile;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;
import de.elbelio.tourenplaner.common.util.Debug;
import de.elbelio.tourenplaner.common.util.ProfileSmoothingHelper;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * represents a path between two junctions.
 * 
 * Attention: equals ist _not_ overwritten, so the fields of a path could be different even if it has the same id.
 * 
 */
public abstract class Pathlike implements Extent.Contributor {
	private static final Logger LOG=LoggerFactory.getLogger(Pathlike.class);
	/**
	 * Transient, so both ends come back null after Java deserialization until they are set again.
	 * Some methods compare ends by identity (getPointsDirected, otherEnd, gePositionByDistance)
	 * and others by id (getClimb, getProfile).
	 */
	protected  transient Landmark startPoint = null;
	protected  transient Landmark endPoint = null;
	
	// predefines
	protected static final BasicStroke dashStroke = new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 1, new float[] { 3, 3 }, 0);
	/**
	 * Round-capped 2-unit on/off pattern used for ferry or forbidden paths; dashStroke above, with
	 * 3-on/3-off, is used for paths whose state lies between 1 and 49.
	 */
	protected static final BasicStroke dottedStroke = new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1, new float[] { 2 }, 0);
	
	/**
	 * Cached bounding box built by getExtent; null means not yet computed, and resetExtent clears
	 * it.
	 */
	protected transient Extent extent = null;
	public transient boolean touchedByDijkstra = false;
	
	
	/** a path that has a start/endpoint equal to the given Landmark. */ 
	public static Pathlike dummyPathForStartTourItem(Landmark newmark) {
		// Passes the same landmark as both ends, giving a path that starts and ends at that
		// landmark.
		Pathlike dummyPathForFirst = new CustomPath(newmark, newmark);
		return dummyPathForFirst;
	}
	
	
	@Override
	public String toString() {
		// Passing null means no swap happens, so the link is always shown as "->".
		return toStringFor(null);
	}
	
	/**
	 * Builds a short debug label: the id is shortened through Debug.headString and tailString with
	 * lengths 2 and 3, followed by the point count in brackets, then the start and end landmarks
	 * joined by "->". When the path is viewed toward its start, the ends are swapped and the arrow
	 * becomes "~>".
	 */
	public String toStringFor(Landmark to) {
		Position3D first = getPoints().isEmpty() ? null :  getPoints().get(0);
		Position3D last  = getPoints().isEmpty() ? null :  getPoints().get(getPoints().size()-1);
		
		String link = "-";
		Landmark lastM = endPoint;
		Landmark firstM = startPoint;
		
		// Identity check: the swap only happens when "to" is the very start landmark object.
		if (to != null && to == firstM) {
			link="~";
			// swap for display
			Position3D tmp = last; last = first; first=tmp;
			Landmark tmpM = lastM; lastM = firstM; firstM=tmpM;
			}
		
		String idstr = this.getId()+"";
		StringBuilder sb = new StringBuilder();
		sb.append("[")
			.append(Debug.headString(idstr, 2))
			.append('~')
			.append(Debug.tailString(idstr, 3))
			.append("[").append(getPoints().size()).append("]=");
		sb.append(firstM==null ? "(null)" : firstM.shortString());
		// A "!" after a landmark flags that its position does not equal the first (or last) point
		// of the list.
		if (firstM != null && !firstM.position.equals(first)) { sb.append("!"); }
		sb.append(link).append(">");
		sb.append(lastM==null ? "(null)" : lastM.shortString());
		if (lastM != null && !lastM.position.equals(last)) { sb.append("!"); }
		return sb.append("]").toString();
	}
	
	// *** Methods that should be delivered by subclasses ***
	
	/** WARNING: may return null when loaded before link resolution */
	public Landmark getStartPoint() {
		return startPoint;
	}
	/**
	 * The setters only assign and do not clear cached length, extent or marked profiles.
	 */
	public void setStartPoint(Landmark startPoint) {
		this.startPoint = startPoint;
	}
	/** WARNING: may return null when loaded before link resolution */
	public Landmark getEndPoint() {
		return endPoint;
	}
	public void setEndPoint(Landmark endPoint) {
		this.endPoint = endPoint;
	}
	
	/**
	 * Returns null for a null or empty list instead of throwing; getLastPosition below follows the
	 * same rule.
	 */
	public Position3D getFirstPosition() {
		List<Position3D> points = getPoints();
		if (points == null) return null;
		if (points.size() == 0) return null;
		return points.get(0);		
	}
	public Position3D getLastPosition() {
		List<Position3D> points = getPoints();
		if (points == null) return null;
		if (points.size() == 0) return null;
		return points.get(points.size()-1);		
	}
	
	/**
	 * @return [0] the tooltip text, [1] the gradient at the given position (only if height information is available)
	 */
	public Object[] getHTMLToolTipText(MatchPosition pointOnPath) {
		// Slot 0 receives the text. Slot 1 receives the absolute gradient as a Double, and stays
		// null whenever the plain no-height tooltip is returned.
		Object[] rc = new Object[] { null, null };
		// Only height mode 2 (full profile data, per the getHeightmode doc) gets a
		// gradient-coloured tooltip.
		if (getHeightmode() != 2)
			return getNoHeightHtmlToolTip(rc);
		
		// Builds a one-path Profile starting at startPoint and splits it into gradient sections
		// with a step of 0.1, which the index below treats as 100 each.
		Profile profile = new Profile();
		profile.addPath(this, startPoint, 0.0, true);
		List<GradientProfileSection> gradientprofile = profile.getGradientProfile(0.1, true);
		
		/* Abschnitte zu je 100 m */
		int idx = (int)(pointOnPath.pathlen / 100.0D);
		// Index from pathlen / 100, e.g. pathlen 350 gives section 3. It is clamped to the last
		// section and then to 0. An empty profile first yields -1, then 0, and the size check
		// below then returns the plain tooltip.
		if (idx >= gradientprofile.size())
			idx = gradientprofile.size()-1;
		if (idx < 0)
			idx = 0;
		if (gradientprofile.size() == 0)
			return getNoHeightHtmlToolTip(rc);
		
		// The colour and the displayed value use the absolute gradient, so climbs and descents of
		// equal steepness look the same.
		GradientProfileSection section = gradientprofile.get(idx);
		double gradient = Math.abs(section.getGradient());
		GradientColorScheme scheme = new GradientColorScheme();
		Color backgroundcolor = scheme.getColor(gradient);
		DecimalFormat fmt = new DecimalFormat("#,##0.0");
		
		/* Alpha-Anteil abschneiden */
		String rgb = Integer.toHexString(backgroundcolor.getRGB());
		// getRGB packs alpha into the top byte. For an opaque colour the hex string has eight
		// digits starting with the alpha pair, so dropping two characters leaves RRGGBB.
		rgb = rgb.substring(2);
		
		StringBuilder sb = new StringBuilder();
		sb.append("<html><style type=\"text/css\">.atooltip {background-color:#");
		sb.append(rgb);
		// The text is white when the background's green component is below 100, and black
		// otherwise.
		String foreground = Integer.toHexString((backgroundcolor.getGreen() < 100 ? Color.WHITE : Color.BLACK).getRGB()).substring(2);
		sb.append("88;color:#").append(foreground);
		sb.append(";}</style><table class=\"atooltip\">");
		// The id row appears only when the user setting for showing ids in tooltips is on.
		if (UserSettings.getInstance().key_TOOLTIP_SHOW_ID.getBoolean())
			sb.append("<tr><td colspan=\"2\"><b>").append(getId()).append("</td></tr>");
		sb.append("<tr><td>");
		sb.append(TPStrings.get("COMMON_ALTITIUDE"));
		sb.append(":</td><td>");
		sb.append(fmt.format(pointOnPath.position.getZ()) + " m");
		sb.append("</td></tr>");
		sb.append("<tr><td>");
		sb.append(TPStrings.get("COMMON_GRADIENT"));
		sb.append(":</td><td>");
		sb.append(fmt.format(gradient) + " %");
		sb.append("</td></tr></table>");
		sb.append("</html>");
		
		rc[0] = sb.toString();
		rc[1] = gradient;
		return rc;
	}
	
	/**
	 * Fills only slot 0 of the given array: with the setting on, an HTML table holding the id and
	 * the no-height message; otherwise the bare message text. Slot 1 is left as the caller passed
	 * it.
	 */
	private Object[] getNoHeightHtmlToolTip(Object[] rc) {
		if (UserSettings.getInstance().key_TOOLTIP_SHOW_ID.getBoolean()) {
			StringBuilder sb = new StringBuilder();
			sb.append("<html><table>")
				.append("<tr><td><b>").append(getId()).append("</b></td></tr>")
				.append("<tr><td>").append(TPStrings.get("MSG_NOHEIGHTINFO")).append("</td></tr>")
				.append("</table></html>");
			rc[0] = sb.toString();
		}
		else
			rc[0] = TPStrings.get("MSG_NOHEIGHTINFO");
		return rc;
	}
	
	/** numeric id of the path */ 
	public abstract long getId();

	/** in km */
	public final double getLaenge() {
		// Same value as lengthInKmPrecise: the cached raw length divided by 1000, not rounded.
		return estimateLength(true, false);
	}

	/**
	 * Default -1. draw treats -1 as unclassified and paints the path red when marking of
	 * unclassified paths is on.
	 */
	public long getPriority() {
		return -1;
	}

	/**
	 * Default 0. In draw, states from 1 up to the accepted threshold can be hidden, and states
	 * 1..49 are dashed; 0 bypasses both checks.
	 */
	public long getState() {
		return 0;
	}
	
	/**
	 * A null list means the path's own list from getPoints, which must then be modifiable.
	 */
	public boolean add(Position3D o, List<Position3D> pointlist) {
		if (pointlist == null)
			return getPoints().add(o);
		return pointlist.add(o);
	}
	
	/** for internal use */
	public boolean replace(Position3D objToReplace, Position3D objReplace, List<Position3D> pointlist) {
		// Replaces the first element equal to objToReplace. The result is true only when the
		// element it replaced is non-null, so a missing element gives false in both branches.
		Position3D obj=null;

		if (pointlist == null) {
			int idx = getPoints().indexOf(objToReplace);
			if (idx==-1)
				return false;
			obj = getPoints().set(idx, objReplace);
		}
		else {
			int idx = pointlist.indexOf(objToReplace);
			if (idx!=-1)
				obj = pointlist.set(idx, objReplace);
		}
		
		return obj != null;
	}
	
	/**
	 * @return all points including start and end as TP Coordinate = lon, lat (the same order than Mercator X, Y).
	 */
	public abstract List<Position3D> getPoints();
	
	/**
	 * @return all main points starting at the given point and including start and end. As TP Coordinates (the same order than Mercator X, Y). If the argument equals startPoint or endPoint in an edge, it returns the main list (it may not be edited!)
	 */
	public List<Position3D> getPointsDirected(Landmark from) {
		// Ends are compared by identity, and startPoint is tested first, so a path whose two ends
		// are the same landmark returns the forward list. The reverse case is a Guava reversed
		// view over the same list, not a copy.
		List<Position3D> rc = getPoints();
		
		if (from == startPoint) return rc;
		if (from == endPoint) return Lists.reverse(rc);
		
		// The exception is only printed, not thrown, so execution continues into the
		// distance-based fallback below.
		new RuntimeException("why did we try to getPointsDirected from a separte landmark?").printStackTrace();
		if (from == null || rc.size() < 2) return rc;
		
		Position3D posfrom = from.getPosition();
		Position3D pos1 = rc.get(0);
		Position3D pos2 = rc.get(rc.size()-1);
		
		double dist1 = CoordinateUtils.getCoordDistance(posfrom, pos1);
		double dist2 = CoordinateUtils.getCoordDistance(posfrom, pos2);
		
		// Reverses only when the list's last point is strictly closer to from than its first
		// point; equal distances keep the forward order.
		if (dist2 < dist1) return Lists.reverse(rc);
		
		return rc;
	}
	
	/**
	 * Mirrors getPointsDirected with endPoint tested first. For a foreign landmark it reverses the
	 * list oriented away from the nearer end, so the result ends at that end.
	 */
	public List<Position3D> getPointsDirectedTo(Landmark to) {
		List<Position3D> rc = getPoints();
		
		if (to == endPoint) return rc;
		if (to == startPoint) return Lists.reverse(rc);
		
		return Lists.reverse(getPointsDirected(to));
	}
	
	/**
	 * Scale at which drawpoints was last simplified; -1 means never. Dividing a positive scale by
	 * -1 gives a negative ratio, which always triggers a recompute in setDrawPoints.
	 */
	transient double drawscale = -1;
	/**
	 * Simplified copy of the points for the current zoom, or the full list when simplification has
	 * not run.
	 */
	protected transient List<Position3D> drawpoints = null;
	/**
	 * Applies the visibility filters in order (mark mode, zoom above 30000, accepted state and
	 * ferry, extent), then picks colour and stroke, draws the simplified line, overlays steep
	 * sections and the one-way arrow, and finally restores the stroke and colour. A forced colour
	 * skips the mark-mode and zoom filters.
	 */
	public void draw(Graphics2D g2, DrawSettings settings, Color forcecolor, Float forcewidth, Stroke forcestroke, boolean bTestExtent) {
		// In mark mode a marked path gets the marked colour; with suppression on, an unmarked one
		// is not drawn at all.
		if (forcecolor == null && settings.getMarkPathMode() != 0)
		{
			if (isMarked(settings.getMarkPathMode(), settings))
				forcecolor = DrawSettings.markedPathColor;
			else if (settings.isSuppressNonHighlightedPaths())
				return;
		}
		// Runs only when no colour is forced and the scale exceeds 30000. Every rejection here and
		// below logs at debug level and returns before the graphics state is changed.
		if (forcecolor == null && settings.scale > 30000.0) {
			if (!settings.showAllPaths && getPriority() <= 30 && settings.scale < 300.0)
			{
				LOG.debug("PATH NOT VISIBLE: settings.scale");
				return;
			}
			/* zeige Pfad nicht, wenn er am Start oder Endpunkt kein Ort ist */
			if (getStartPoint() instanceof UserLandmark || getEndPoint() instanceof UserLandmark)
			{
				LOG.debug("PATH NOT VISIBLE: UserLandmark");
				return;
			}
		}
		// When not-accepted roads are hidden, the path is skipped if its state is positive but
		// below the user's accepted state, or if it is a ferry and ferries are not accepted.
		if (!settings.isShowNotAcceptedRoads())
		{
			if (getState() > 0 && getState() < UserSettings.getInstance().key_PATH_ACCEPTEDSTATE.get())
			{
				LOG.debug("PATH NOT VISIBLE: ACCEPTEDSTATE");
				return;
			}
			if (getFerry() == 1 && !UserSettings.getInstance().key_PATH_ACCEPTFERRY.getBoolean())
			{
				LOG.debug("PATH NOT VISIBLE: FERRY");
				return;
			}
		}
		
		// Fills the extent cache if needed. An invalid extent never causes a skip, so such paths
		// are still drawn.
		if (extent == null) getExtent();
		if (bTestExtent&& extent.isValid() && extent.isDisjunct(settings.userextent)) return;
		
		// The width only affects the default solid stroke; dotted and dashed strokes keep their
		// fixed width of 1.
		float width = forcewidth != null ? forcewidth : 1;
		
		/* Vermerk, ob der Weg mit Prioritaet klassifiziert wurde */ 
		if (settings.isMarkNotclassifiedPaths() && getPriority() == -1)
			forcecolor = Color.red;
	
		// Saved here and restored at the end of the method; all returns above happen before either
		// is changed.
		Stroke oldstroke = g2.getStroke();
		Color oldcolor = g2.getColor();
		
		/* Farbe setzen */ 
		if (forcecolor != null)
		{
			// A forced colour wins, including the marked colour or the red for unclassified paths
			// set above. Otherwise ferry or forbidden paths are light gray and all others gray.
			g2.setColor(forcecolor);
		}
		else if (getFerry() == 1 || getForbidden() == 1)
			g2.setColor(Color.lightGray);
		else
			g2.setColor(Color.gray);
	
		/* Linienstil setzen */ 
		if (forcestroke != null)
		{
			// Precedence: a forced stroke, then dotted for ferry or forbidden, then dashed for
			// state 1..49, then solid with the chosen width.
			g2.setStroke(forcestroke);
		}
		else if (getFerry() == 1 || getForbidden() == 1)
			g2.setStroke(dottedStroke);
		else if (getState() > 0 && getState() < 50)
			/* zeichne Pfade mit schlechtem Status gestrichelt */
			g2.setStroke(dashStroke);
		else
			g2.setStroke(new BasicStroke(width));
			
		// Refreshes drawpoints if the zoom changed enough; the base line is drawn from this
		// simplified list.
		setDrawPoints(settings);
		List<Position3D> currentlist = drawpoints;
		// Kept squared so drawSection can compare it with distanceSq without a square root. The
		// factor 5 there means a point is drawn once it lies more than about 2.24 times
		// gradperpixel from the last drawn point.
		double maxdrawabledistance = settings.gradperpixel * settings.gradperpixel;
		
		// Zeichnet den Weg
		drawSection(g2, settings, 0, currentlist.size(), currentlist, maxdrawabledistance);
		
		// Steep sections are compiled once with a step of 0.1 and the user's limit, then reused. A
		// changed limit only takes effect after resetMarkedProfiles.
		if (UserSettings.getInstance().key_VIEW_SHOW_STEEP_ROADS.getBoolean())
		{
			if (markedProfiles == null)
				compileMarkedProfiles(0.1, UserSettings.getInstance().key_VIEW_SHOW_STEEP_ROADS_LIMIT.getDouble());
			if (markedProfiles != null)
			{
				g2.setStroke(settings.highlightGradientStroke);
				g2.setColor(Color.orange);
				// The section indices refer to the full getPoints list, so the overlay is drawn
				// from that list rather than from the simplified drawpoints.
				for (int i=0; i<markedProfiles.length; i++)
				{
					/* zeichnet die steilen Abschnitte in orange */ 
					drawSection(g2, settings, markedProfiles[i].idxStart, markedProfiles[i].idxEnd, getPoints(), maxdrawabledistance);
				
					/* zeichne Kennzeichen für steile Abschnitte */ 
					if (settings.scale >= 5000)
					{
						// Direction markers appear only at scale 5000 or more; below that, only
						// the orange overlay is drawn.
						Position3D pos = markedProfiles[i].markpos;
						Point2D scrpos = settings.userToScreen(pos);
						Point2D scrposX = settings.userToScreen(markedProfiles[i].directionPos);
						
						double imgFactorX = 0.5D;
						double imgFactorY = 0.5D;
						// Screen y grows downward, so atan2(dx, -dy) gives degrees clockwise from
						// screen-up toward directionPos. A target straight to the right gives 90.
						// Direction 2 turns the marker by 180.
						double angle = Math.atan2(scrposX.getX()-scrpos.getX(), scrpos.getY()-scrposX.getY())*180.0D/Math.PI;
						if (markedProfiles[i].iDirection == 2)
							angle += 180;
						
						drawRotatedImage(g2, scrpos, imgFactorX, imgFactorY, angle, markedProfiles[i].bVerySteep?"SteigungDoppelt.gif":"Steigung.gif");
						
					}
				}
			}
		}
		
		// The one-way arrow sits at the start landmark for one-way value 2 and at the end landmark
		// for any other nonzero value, and only at scale 30000 or more.
		if (UserSettings.getInstance().key_VIEW_SHOW_ONEWAYS.getBoolean() && getOneWay() != 0)
		{
			if (settings.scale >= 30000)
			{
				Landmark startLandmark = getOneWay()==2 ? getStartPoint() : getEndPoint();
				Position3D arrowPoint = startLandmark.position;
				Point2D scrpos = settings.userToScreen(arrowPoint);
				Position3D dirPoint = findDirPoint(scrpos, settings);
				Point2D dirpos = settings.userToScreen(dirPoint);
				
				double imgFactorX = 0.5D;
				double imgFactorY = 0.0D;
				// Angle from dirpos toward the anchor, clockwise from screen-up. A dirpos straight
				// below the anchor gives 0. imgFactorY 0 pivots the image at its top centre.
				double angle = Math.atan2(scrpos.getX()-dirpos.getX(), dirpos.getY()-scrpos.getY())*180D/Math.PI;
				drawRotatedImage(g2, scrpos, imgFactorX, imgFactorY, angle, "OneWay.gif" );
			}
		}
		
		// Restores what was saved before drawing; the image helper restores the transform itself.
		g2.setStroke(oldstroke);
		g2.setColor(oldcolor);
	}


	/**
	 * Walks inward from the anchor end until a point lies 7 or more pixels from pos on either
	 * screen axis, and returns it. For one-way 2 it walks forward from index 0; otherwise backward
	 * from the end. With points 3, 5 and 12 pixels away it returns the third; if none is far
	 * enough, it returns the opposite end point.
	 */
	private Position3D findDirPoint(Point2D pos, DrawSettings settings) {
		int size = getPoints().size();
		
		/*
		 * bei OneWayRichtung 2 --> vom Startknoten zum unterschiedlichen Punkt
		 * sonst --> vom Endknoten zum unterschiedlichen Punkt
		 */ 
		if (getOneWay()==2)
		{
			int i=1;
			Position3D dir=getPoints().get(i-1);
			Point2D dirpos = pos;
			/* falls dirpos = pos (kann passieren) oder ganz nah an den Endpunkten liegt, nehme den nächsten Punkt
			 * beachte die Begrenzung i < size
			 */
			while (Math.abs(pos.getX()-dirpos.getX()) < 7 && 
					Math.abs(pos.getY()-dirpos.getY()) < 7 &&
					i<size)
			{
				dir = getPoints().get(i);
				dirpos = settings.userToScreen(dir);
				i++;
			}
			return dir;
		}
		else
		{
			// Mirror of the branch above: starts with the last point and walks down to index 0,
			// returning the first point when every point is within 7 pixels.
			int i=getPoints().size()-2;

			Position3D dir=getPoints().get(i+1);
			Point2D dirpos = pos;
			/* falls dirpos = pos (kann passieren) oder ganz nah an den Endpunkten liegt, nehme den nächsten Punkt
			 * beachte die Begrenzung i >= 0
			 */
			while (Math.abs(pos.getX()-dirpos.getX()) < 7 && 
					Math.abs(pos.getY()-dirpos.getY()) < 7 &&
					i>=0)
			{
				dir = getPoints().get(i);
				dirpos = settings.userToScreen(dir);
				i--;
			}
			return dir;
		}
	}

	/**
	 * Loads the image by name and builds a new transform that keeps only the translation of the
	 * current one, dropping any scale or rotation. The image is placed so its pivot (width ×
	 * imgFactorX, height × imgFactorY) lands on scrpos, then rotated about that pivot; factors
	 * 0.5/0.5 centre the image on the point.
	 */
	private void drawRotatedImage(Graphics2D g2, Point2D scrpos, double imgFactorX, double imgFactorY, double angle, String image) {
		BufferedImage img = ImageProvider.getBufferedImage(image); 		
		
		AffineTransform oldat = g2.getTransform();
		
		AffineTransform at = new AffineTransform();
		
		double x = scrpos.getX()-img.getWidth()*imgFactorX + oldat.getTranslateX();
		double y = scrpos.getY()-img.getHeight()*imgFactorY + oldat.getTranslateY();
		at.translate(x, y);
		at.rotate(angle*Math.PI/180.0D, img.getWidth()*imgFactorX, img.getHeight()*imgFactorY);
		
		g2.setTransform(at);
		g2.drawImage(img, 0, 0, null);
		
		g2.setTransform(oldat);			
	}

	/**
	 * Draws from idxFrom up to, but not including, idxTo. Points closer than the threshold to the
	 * last drawn point are skipped, except index idxTo-1, which is always drawn to when it lies
	 * inside the list. Segments lying wholly above the top edge are dropped, and segments crossing
	 * it are clipped at y = 0.
	 */
	public void drawSection(Graphics2D g2, DrawSettings settings, int idxFrom, int idxTo, List<Position3D> currentlist, double maxdrawabledistance) {
		// An out-of-range start index draws nothing; an idxTo beyond the list is bounded by the
		// loop condition.
		if (idxFrom < 0 || idxFrom >= currentlist.size()) return;
		Position3D p1 = currentlist.get(idxFrom);
		Position3D test,p2;
		for (int i=idxFrom+1; i<idxTo && i<currentlist.size(); i++)
		{
			test = currentlist.get(i);

			if (i==idxTo-1)
				p2 = test;
			else if (p1.distanceSq(test) > 5.0D*maxdrawabledistance)
				p2=test;
			else
				p2 = null;

			if (p2 == null)
				continue;
			
			// Projects only the two points of the segment actually drawn.
			Point2D scrpos = settings.userToScreen(p1);
			Point2D scrpos2 = settings.userToScreen(p2);
			
			/* kein Zeichnen im negativen Punktebereich */
			if (!(scrpos.getY() < 0) || !(scrpos2.getY() <= 0))
			{
				/* wenn beide Endpunkte im sichtbaren Bereich sind, einfach zeichnen */
				if (!(scrpos.getY() < 0) && !(scrpos2.getY() <= 0))
				{
					g2.draw(new Line2D.Double(scrpos.getX(), scrpos.getY(), scrpos2.getX(), scrpos2.getY()));
				}
				else {
					// falls y<0, welcher Punkt ist unten, welcher oben ?
					if (scrpos2.getY()<0.1D)
					{
						// Swaps so that scrpos is the point at or above the top edge. The 0.1
						// threshold also counts points just below y = 0 as the outside end.
						Point2D temp = scrpos;
						scrpos = scrpos2;
						scrpos2 = temp;
					}
					// Clips at y = 0: frac is the share of the segment from scrpos to the
					// crossing. For y going from -10 to 30, frac is 0.25 and newx lies a quarter
					// of the way along in x.
					if (scrpos.getY()<0.1D)
					{
						double deltay = scrpos2.getY()-scrpos.getY();
						double deltax = scrpos2.getX()-scrpos.getX();
						double frac = -scrpos.getY()/deltay;
						double newx = scrpos.getX() + frac*deltax;
						g2.draw(new Line2D.Double(newx, 0, scrpos2.getX(), scrpos2.getY()));					
					}
				}
			}
				
			// p1 only advances when a segment was handled, so the skip distance is always measured
			// from the last drawn point.
			p1 = p2;
		}
	}
	
	/**
	 * Recomputes the simplified list when the scale has changed by more than a factor of 2 in
	 * either direction since the last run, using 1/scale as the Douglas-Peucker tolerance. From
	 * 10000, a change to 15000 keeps the list and 25000 rebuilds it. Scale 0 never simplifies.
	 */
	public List<Position3D> setDrawPoints(DrawSettings settings)
	{
		if (settings.scale != 0)
		{
			double change = settings.scale / drawscale;
			if (change > 2.0D || change < 0.5D)
			{
				drawscale = settings.scale;
				drawpoints = DouglasPeucker.reducePointList(getPoints(), 1/settings.scale, false);
			}
		}
		if (drawpoints == null)
			drawpoints = getPoints();
		return drawpoints;
	}
	
	/**
	 * Clearing both fields makes the next setDrawPoints with a nonzero scale rebuild the list.
	 */
	public void resetDrawPoints()
	{
		drawpoints = null;
		drawscale = -1;
	}
	
	/**
	 * Rounds the raw length before dividing, so a raw 1234.6 becomes 1235 and then 1.235.
	 */
	public double lengthInKmRoundedToM() {
		return estimateLength(true, true);
	}
	
	public double lengthInKmPrecise() {
		return estimateLength(true, false);
	}
	
	public double lengthInMetersUnrounded() {
		return estimateLength(false, false);
	}
	
	/**
	 * estimates the length by iterating over al x-y coordinates and adding up
	 * the distances between the single points. The raw length is cached.
	 * 
	 * @param inKilometers if true, the resulting length will be divided by 1000 before returning
	 * @param roundToMeters if true, returns the full meters only
	 * @return path length
	 */
	public double estimateLength(boolean inKilometers, boolean roundToMeters) {
		// The raw sum is computed once and stored in calculatedLen. Rounding and the division by
		// 1000 are applied to a copy on every call, so the cache stays unrounded. Segments whose
		// distance is NaN add nothing, and lists with fewer than two points give 0, which is
		// cached too. Only resetLengthAndAltitude clears the cache.
		double len=0;
		if (calculatedLen<0)
		{
		int i;
		List<Position3D> points = getPoints();
		for (i=0; i<points.size()-1; i++) {
			Position3D p1 = points.get(i);
			Position3D p2 = points.get(i+1);
			
			double simplelen= CoordinateUtils.getRealDistance(p1.getY(), p1.getX(), p2.getY(), p2.getX());
			if (!Double.isNaN(simplelen)) 
				len += simplelen;
		}
		calculatedLen=len;
		} 
		else
			len = calculatedLen;
		
		if (roundToMeters) len= Math.round(len);
		if (inKilometers) len = len / 1000;
		return len;
	}
	/**
	 * -1 marks the length as not yet computed; any negative value counts as unset.
	 */
	protected transient double calculatedLen=-1;
	
	/**
	 * sets points. (Does not respect any special rules like preserve start and end points).
	 * Should automatically cope with the different precisions inside an point-string.
	 */
	public void setPointsFromKoordinatenString(String koordinaten, List<Position3D> pointlist) {
		setPointsFromKoordinatenString(koordinaten, pointlist, null, null);
	}
	
	/**
	 * sets points. Should automatically cope with the different precisions inside an point-string AND
	 * with less exactly inserted start/end points
	 */
	
	public void setPointsFromKoordinatenString(String koordinaten, List<Position3D> pointlist, Position3D start, Position3D end) {
		// Appends to the given list, or to the path's own list when it is null, and never clears
		// it first. A null string adds nothing, not even start or end.
		if (koordinaten == null) return;
		
		int count = 0;
		double dist;
		String s;
		Position3D next = null;
		
		// The start position is added before any parsed point.
		if (start != null) add(start, pointlist);
		
		try
		{
			StringTokenizer tok = new StringTokenizer(koordinaten, " ");
			while (tok.hasMoreTokens()) {
				s = tok.nextToken();
				s = s.trim();
				if (s.length()==0) continue;
				
				next = new Position3D(s); 
				
				// The first parsed point is skipped when it lies closer than 0.001 to start, so
				// start takes its place instead of doubling it.
				if (count==0 && start != null) {
					dist = CoordinateUtils.getCoordDistance(start, next);
					if (dist >= 0.001) {
						add(next, pointlist);
					}
				} else {
					add(next, pointlist);
				}
				count++;
			}
		}
		catch (Exception e)
		{
			// zweiter Versuch mit Zeilenumbruch als Trenner
			try {
				// Runs only if the space-separated pass threw. count and next keep the values they
				// had when the failure happened.
				StringTokenizer tok = new StringTokenizer(koordinaten, "\n");
				while (tok.hasMoreTokens()) {
					s = tok.nextToken();
					s = s.trim();
					if (s.length()==0) continue;
					
					next = new Position3D(s);
					if (count==0 && start != null) {
						dist = CoordinateUtils.getCoordDistance(start, next);
						if (dist >= 0.001) {
							add(next, pointlist);
						}
					} else 
						add(next, pointlist);
					count++;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				System.out.println("#### Exception für Path: " + getId());
			}
		}
		
		// If the last parsed point is within 0.001 of end, end replaces it (the first equal
		// element in the list); otherwise end is appended. With no parsed point, end simply
		// follows start.
		if (end!=null) {
			if (next != null)
			{
				dist = CoordinateUtils.getCoordDistance(end, next);
				if (dist < 0.001)
				{
					replace(next, end, pointlist);
				}
				else
				{
					add(end, pointlist);
				}
			} else
			{
				add(end, pointlist);
			}
		}
	}
	
	/**
	 * outputs points as string.
	 */
	public String getPointsAsKoordinatenString() {
		// Writes space-separated x,y,z triples with one to six fraction digits. For (9.1234567,
		// 53.5, 0) it writes "9.123457,53.5,0.0", the same shape the string parser above reads
		// back.
		StringBuilder rc = new StringBuilder(100);

		List<Position3D> points = getPoints();
		DecimalFormat fmtPosition = new DecimalFormat("##0.0#####");
		for (Position3D position3D : points) {
			if (rc.length()>0)
				rc.append(' ');
			Position3D point = position3D;
			// DecimalFormat uses the default locale's decimal separator, so any comma is turned
			// into a dot to keep the comma free as the field separator.
			String s = fmtPosition.format(point.getX()).replaceAll(",", ".");
			rc.append(s);
			rc.append(',');
			s = fmtPosition.format(point.getY()).replaceAll(",", ".");
			rc.append(s);
			rc.append(',');
			s = fmtPosition.format(point.getZ()).replaceAll(",", ".");
			rc.append(s);
		}
		
		return rc.toString();
	}

	public String getName() {
		return "";
	}
	
	public String getAuthor() {
		return "";
	}
	
	/**
	 * Both id getters dereference the landmark fields directly, so the ends must be resolved
	 * first.
	 */
	public long getStartID() {
		return startPoint.getId();
	}
	public long getEndID() {
		return endPoint.getId();
	}

	/**
	 * Returns Double.MAX_VALUE when findClosestNear finds nothing, which happens for paths with
	 * fewer than two points.
	 */
	public double getMinimalDistance(Point2D.Double point) {
 		double rc = Double.MAX_VALUE;
 		
 		Point2D.Double pos = findClosestNear(point, null);
 		if (pos!=null)
 			rc = CoordinateUtils.getRealDistance(point,pos);
 		
		return rc;
	}
	
	public Pathlike underlyingQdtpPath() {
		return null;
	}

	/** holder for the distance along the path */
	public static class DistanceReturn {
		public double distanceOnPath;

		@Override
		public String toString() {
			return "distanceOnPath:"+distanceOnPath;
		}
	}

	public static class PointReturn {
		public double distanceOnPath;
		public Point2D.Double pointOnPath;
		public Landmark fitsLandmark;

		@Override
		public String toString() {
			return "distanceOnPath:"+distanceOnPath+" @"+pointOnPath+(fitsLandmark==null?"":("|"+fitsLandmark));

		}
	}
	/** finds the closest point on the path; fills in the distance along the path if a holder is given */
	public Point2D.Double findClosestNear(Point2D.Double point, DistanceReturn optionalDistanceHolder) {
		 		
 		// For each segment, computes the foot of the perpendicular from point to the segment's
 		// line. The foot is used when it lies inside the segment's bounding box; otherwise the
 		// segment falls back to an endpoint. The minimum is tracked with getCoordDistance, while
 		// distanceOnPath uses getRealDistance along the path up to the candidate.
 		double mindistance = Double.MAX_VALUE;  		
 		Position3D rc = null;
 		
 		boolean wantDistance = optionalDistanceHolder!=null;
 		List<Position3D> points = getPoints();
 		if (points.size()<2) return null;
 		
 		Position3D p1 = null;
 		
 		double distAcc = 0;

 		double p1PDist = 0;
		for (Position3D p2 : points) {
 			double p2PDist = CoordinateUtils.getCoordDistance(point, p2);
 			if (p1 == null) { 
 				// first - no point before start
 				mindistance=p2PDist;
 				rc=p2;
 			}
 			else {
	 			double dist = Double.MAX_VALUE;
	 			double Sx,Sy;
	 			// A vertical segment has an undefined slope, so the foot takes the segment's x and
	 			// the point's y; the horizontal case below is symmetric.
	 			if (p1.getX()==p2.getX()) {
	 				// lot is horizontal - but pathlike is vertical: intersection is line
	 				Sx = p1.getX();
	 				Sy = point.getY();
	 			}
	 			else if (p1.getY()==p2.getY()) {
	 				// lot is vertical - but pathlike is horizontal: intersection is line
	 				Sx = point.getX();
	 				Sy = p1.getY();
	 			}
	 			else {
		 			/* berechnet die Gerade y=m1*x + t1 zwischen zwei Datenpunkten */
		 			double X2 = p2.getX()-p1.getX(); 
		 			double Y2 = p2.getY()-p1.getY();
		 			
		 			// m1 is the segment slope, m2 the perpendicular slope, and t1, t2 the
		 			// intercepts of the two lines. For segment (0,0)-(2,2) and point (2,0): m1 =
		 			// 1, m2 = -1, t1 = 0, t2 = 2, so Sx = 2/2 = 1 and Sy = 2/2 = 1, giving foot
		 			// (1,1).
		 			double m1 = Y2 / X2;
		 			
		 			double m2 = -1.0D / m1;
		 			
		 			double t1 = p1.getY() - m1*p1.getX();
		 			double t2 = point.getY() - m2 * point.getX();
		 			
		 			Sx = (t2-t1)/(m1-m2);
		 			Sy = (m1 * t2 - m2 * t1)/(m1-m2);
	 			}
	 				
	 			Position3D candidate;
				// A foot outside the segment's bounding box does not lie on the segment itself.
				if (Sx < p1.getX() && Sx < p2.getX() || Sx > p1.getX() && Sx > p2.getX() ||
						Sy < p1.getY() && Sy < p2.getY() ||	Sy > p1.getY() && Sy > p2.getY())
	 			{
	 				// nearest distance is start or end Point
	 				if (p1PDist < p2PDist) {
	 					candidate = p1;
	 				}
	 				else {
	 					candidate = p2;
	 					dist = p2PDist;
	 				}
	 			}	else {
	 				candidate = new Position3D(Sx,Sy);
	 				dist = CoordinateUtils.getCoordDistance(point,candidate);
	 			}
				
	 			if (dist<mindistance) {
	 				mindistance = dist;
	 				rc = candidate;
	 				if (wantDistance) {
	 					// The distance along the path is only rewritten when this segment improves
	 					// the minimum, so it belongs to the returned point.
	 					optionalDistanceHolder.distanceOnPath = distAcc + CoordinateUtils.getRealDistance(p1, rc); 
	 				}
	 			}
	 			if (wantDistance) {
					distAcc += CoordinateUtils.getRealDistance(p1, p2);
				}
 			}
 			
 			// save last point for next plane 			
 			p1=p2;
 			p1PDist = p2PDist;
 		}
 		
 		return rc;
	}

	/**
	 * Same perpendicular-foot search as findClosestNear, but records the indices of the two points
	 * around the best match. In height mode 2 it also records the interpolated altitude and
	 * pathlen, the distance from the path start to the match. correctHeight runs first so
	 * subclasses can update altitudes before the interpolation.
	 */
	public MatchPosition getMatchPosition(Position3D point) {
		double mindistance = Double.MAX_VALUE;  		
 		MatchPosition rc = null; 	
 		
 		correctHeight();
 		
 		double len = 0.0D;

 		List<Position3D> actpoints = getPoints(); 
 		if (actpoints.size()<2) return null;
 		rc = new MatchPosition();
		for (int i=0; i<actpoints.size()-1; i++) {
 			Position3D p1 = actpoints.get(i);
 			Position3D p2 = actpoints.get(i+1);
 			
 			// len holds the path length up to p1, adding the previous segment at each step after
 			// the first.
 			if (i>0)
 				len += CoordinateUtils.getRealDistance(actpoints.get(i-1),p1);
 				
 			double dist = Double.MAX_VALUE;
 			double Sx,Sy;
 			if (p1.getX()==p2.getX()) {
 				Sx = p1.getX();
 				Sy = point.getY();
 			}
 			else if (p1.getY()==p2.getY()) {
 				Sx = point.getX();
 				Sy = p1.getY();
 			}
 			else {
	 			/* berechnet die Gerade y=m1*x + t1 zwischen zwei Datenpunkten */
	 			double X2 = p2.getX()-p1.getX(); 
	 			double Y2 = p2.getY()-p1.getY();
	 			
	 			double m1 = Y2 / X2;
	 			
	 			double m2 = -1.0D / m1;
	 			
	 			double t1 = p1.getY() - m1*p1.getX();
	 			double t2 = point.getY() - m2 * point.getX();
	 			
	 			Sx = (t2-t1)/(m1-m2);
	 			Sy = (m1 * t2 - m2 * t1)/(m1-m2);
 			}
 				
 			if (Sx < p1.getX() && Sx < p2.getX() || Sx > p1.getX() && Sx > p2.getX() ||
 					Sy < p1.getY() && Sy < p2.getY() ||	Sy > p1.getY() && Sy > p2.getY())
 			{
 				// nearest distance is start or end Point 				
 				dist = Math.min(dist, CoordinateUtils.getCoordDistance(point, p1));
 				Sx = p1.getX();
 				Sy = p1.getY();
 				double dist2 = Math.min(dist, CoordinateUtils.getCoordDistance(point, p2));
 				if (dist2 < dist) {
 					dist = dist2;
	 				Sx = p2.getX();
	 				Sy = p2.getY();
 				}
 			}
 			else
 			{
 				dist = CoordinateUtils.getCoordDistance(point,new Position3D(Sx,Sy));
 			}
 			
 			if (dist<mindistance) {
 				mindistance = dist;
 				rc.position = new Position3D(Sx,Sy);
 				rc.iTrackpointIndexBefore = i;
 				rc.iTrackpointIndexAfter = i+1;

 				if (getHeightmode() == 2) {
 					double x2 = CoordinateUtils.getRealDistance(p1, p2);
 					double x1 = CoordinateUtils.getRealDistance(p1, rc.position);
 					rc.hasAltitude = true;
	 				// Lineare Interpolation der Höhe
	 				double altitude = p1.getZ()+(p2.getZ()-p1.getZ())*x1/x2;
	 				rc.position.setZ(altitude);
	 				rc.pathlen = len+x1;
 				}
 			}
 		}
 		
 		// position stays null only when no segment produced a distance below MAX_VALUE.
 		if (rc.position == null) return null;
 		return rc;
	}

	/**
	 * The local extent shadows the field until the final assignment. If an NPE interrupts the
	 * loop, the partial box is still cached.
	 */
	public Extent getExtent() {
		if (extent != null) return extent;
		Extent extent = new Extent();
		List<Position3D> points = getPoints();
		try {
			for(Position3D pos : points) {
				extent.include(pos);
			}
		}catch (NullPointerException npe) {
			// Logs the path id, the points and the upper-right corner, then falls through so the
			// partial extent is returned.
			System.out.println("npe extent.ur = null Pfad: "+this.getId()+":"+points+" : "+extent.getUr());
		}
		return this.extent = extent;
	}
	
	/**
	 * Clears the cached extent and drawpoints; drawscale is left as it is.
	 */
	public void resetExtent() {
		extent=null;
		drawpoints=null;
	}

	/**
	 * Forces the next estimateLength to re-sum the points and lets subclasses refresh their height
	 * range through setMinMaxHeight.
	 */
	public void resetLengthAndAltitude() {
		calculatedLen=-1;
		setMinMaxHeight();
	}

	/**
	 * Walks a chain of paths from start. Each path must touch the current landmark by id, and its
	 * other end becomes the next start. Any path with a missing end or no shared landmark makes
	 * the whole result 0. Only rises between landmark altitudes are summed. For altitudes 100,
	 * 150, 120, 0, 180 the result is 50 + 60 = 110, because the 0 is skipped and the last valid
	 * 120 is used instead.
	 */
	public static double getClimb(List<? extends Pathlike> pathlist, Landmark start) {
		double climb = 0;
		double lastvalidheight=0;
		
		if (pathlist==null) return 0;
		
		for (Pathlike path: pathlist) {
			if (path.getStartPoint()==null || path.getEndPoint()==null) 
				return 0;
			Landmark next = null;
			if (path.getStartPoint().getId()==start.getId())
				next = path.getEndPoint();
			else if (path.getEndPoint().getId()==start.getId())
				next = path.getStartPoint();
				
			if (next==null) return 0;
			
			// A start altitude below 0.0001 counts as unknown and is replaced by the last valid
			// height, which starts at 0.
			double startheight = start.getAltitude();
			if (startheight < 0.0001D) startheight = lastvalidheight; 
			
			// A next landmark with altitude 0 or less neither adds climb nor updates the last
			// valid height.
			if (next.getAltitude()>0) {
				double diff = next.getAltitude() - startheight;
				if (diff > 0) climb += diff;
				lastvalidheight = next.getAltitude();
			}
			
			start = next;
		}
		
		return climb;
	}
	/**
	 * Height mode 1 uses only the rise between the two end landmarks, floored at 0. Any other mode
	 * walks the points, through calcSmoothClimb or calcClimb depending on the static smoothing
	 * flag. Any start whose id differs from startPoint's is treated as the reverse direction.
	 */
	public double getClimb(Landmark start) {
 		
 		correctHeight();
 		
 		double rc = 0;
 		if (getHeightmode() == 1) {
 			if (start.getId()==startPoint.getId())
 				rc = Math.max(endPoint.getAltitude() - startPoint.getAltitude(),0);
 			else
 				rc = Math.max(startPoint.getAltitude() - endPoint.getAltitude(), 0); 				
 		}
 		else {
 			boolean direct = start.getId()==startPoint.getId();
 			if (ProfileSmoothingHelper.smoothProfileGradient) {
 				rc = calcSmoothClimb(direct);
 			} else {
 				rc = calcClimb(direct);
 			}
 		}
 		
 		return rc;
	}
	/**
	 * Counts a rise only when a point is more than 2 above the lowest level since the last counted
	 * rise, while any drop lowers that level; near-zero altitudes are skipped. Start 100, points
	 * 101, 99, 103, 102, 110, end 110 gives 4 + 8 = 12, and the final max with the net rise of 10
	 * keeps 12.
	 */
	private double calcClimb(boolean direct) {
		double rc = 0;
		if (direct) {
			double lastheight = startPoint.getAltitude();
			for (Position3D pos : getPoints()) {
				if (Math.abs(pos.getZ())>0.00000001D) {
					if (pos.getZ()-lastheight>2) {
						rc += pos.getZ()-lastheight;
						lastheight = pos.getZ();
					}
					else if (pos.getZ()<lastheight) {
						lastheight = pos.getZ();
					}
				}
			}
			
			if (endPoint.getAltitude()-lastheight>2) {
				rc += endPoint.getAltitude()-lastheight;
			}
			
			rc = Math.max(rc,(endPoint.getAltitude()-startPoint.getAltitude()));
		}
		else {
			// Mirror of the direct branch, walking from the end landmark backwards to the start
			// landmark.
			double lastheight = endPoint.getAltitude();
			for (int i=getPoints().size()-1; i>=0; i--) {
				Position3D pos = getPoints().get(i);
				if (Math.abs(pos.getZ())>0.00000001D) {
					if (pos.getZ()-lastheight>2) {
						rc += pos.getZ()-lastheight;
						lastheight = pos.getZ();
					}
					else if (pos.getZ()<lastheight) {
						lastheight = pos.getZ();
					}
				}
			}
			
			if (startPoint.getAltitude()-lastheight>2) {
				rc += startPoint.getAltitude()-lastheight;
			}
			
			rc = Math.max(rc,(startPoint.getAltitude()-endPoint.getAltitude()));
		}
		return rc;
	}
	/**
	 * Same threshold-of-2 climb count as calcClimb, but each nonzero altitude first goes through
	 * ProfileSmoothingHelper.correctProfileElev with the first altitude, the average gradient and
	 * the accumulated distance.
	 */
	private double calcSmoothClimb(boolean direct) {
		double rc = 0;
		double dist;
		if (direct) {
			// Read before getAverageGradient runs adaptZeroAltitude, so p0z holds the first
			// point's altitude before any zero-filling.
			double p0z = getPoints().get(0).getZ();
			Position3D pOld = null;
			dist = 0;
			double avgGradient = getAverageGradient(0, getPoints().size()-1);
			double lastheight = startPoint.getAltitude();
			for (Position3D pos : getPoints()) {
				if (Math.abs(pos.getZ())>0.00000001D) {
					dist += CoordinateUtils.getRealDistance(pOld, pos);
					double z = ProfileSmoothingHelper.correctProfileElev(p0z, pos, avgGradient, dist);
					if (z-lastheight>2) {
						rc += z-lastheight;
						lastheight = z;
					}
					else if (z<lastheight)
						lastheight = z;
				}
				pOld = pos;
			}
			
			if (endPoint.getAltitude()-lastheight>2) {
				rc += endPoint.getAltitude()-lastheight;
			}
			
			rc = Math.max(rc,(endPoint.getAltitude()-startPoint.getAltitude()));
		}
		else {
			double p0z = getPoints().get(getPoints().size()-1).getZ();
			Position3D pOld = null;
			dist = 0;
			double avgGradient = getAverageGradient(getPoints().size()-1, 0);
			double lastheight = endPoint.getAltitude();
			for (int i=getPoints().size()-1; i>=0; i--) {
				Position3D pos = getPoints().get(i);
				if (Math.abs(pos.getZ())>0.00000001D) {
					dist += CoordinateUtils.getRealDistance(pOld, pos);
					double z = ProfileSmoothingHelper.correctProfileElev(p0z, pos, avgGradient, dist);
					if (z-lastheight>2) {
						rc += z-lastheight;
						lastheight = z;
					}
					else if (z<lastheight)
						lastheight = z;
				}
				pOld = pos;
				}
			
			if (startPoint.getAltitude()-lastheight>2) {
				rc += startPoint.getAltitude()-lastheight;
			}
			
			rc = Math.max(rc,(startPoint.getAltitude()-endPoint.getAltitude()));
		}
		return rc;
	}
	/**
	 * Returns the altitude change from idx1 to idx2 divided by the path length between them, in
	 * either index order; points fewer than two steps apart give 0. From index 0 at 100 to index 4
	 * at 120 over a length of 400, it returns 0.05. It first rewrites zero altitudes at both ends
	 * of the point list.
	 */
	private double getAverageGradient(int idx1, int idx2) {
		adaptZeroAltitude();
		if (idx2 > idx1) {
			if (idx2-idx1<2)
				return 0;
			else {
				double length = calcLength(getPoints(),idx1,idx2);
				return (getPoints().get(idx2).getZ() - getPoints().get(idx1).getZ())/length;
			}
		} else if (idx1 > idx2) {
			if (idx1-idx2<2)
				return 0;
			else {
				double length = calcLength(getPoints(),idx2,idx1);
				return (getPoints().get(idx2).getZ() - getPoints().get(idx1).getZ())/length;
			}
		}
		return 0;
	}
	/**
	 * Replaces the leading run of zero altitudes with the start landmark's altitude and the
	 * trailing run with the end landmark's; zeros in the interior are left alone. This changes the
	 * shared Position3D objects in place. If every point is zero, the first loop fills all of them
	 * and the second stops at once, unless the start altitude is itself zero.
	 */
	private void adaptZeroAltitude() {
		int i;
		for (i=0; i<getPoints().size(); i++) {
			if (Math.abs(getPoints().get(i).getZ())<=0.00000001D) 
					getPoints().get(i).setZ(startPoint.getAltitude());
			else break;
		}
		
		for (i=getPoints().size()-1; i>=0; i--) {
			if (Math.abs(getPoints().get(i).getZ())<=0.00000001D)
				getPoints().get(i).setZ(endPoint.getAltitude());
			else break;
		}
	}
	/**
	 * Sums segment lengths from idx1 to idx2 inclusive; idx1 must not exceed idx2, or the sum is
	 * 0.
	 */
	private double calcLength(List<Position3D> path, int idx1, int idx2) {
		double length=0;
		for (int i=idx1+1; i<=idx2; i++)
			length += CoordinateUtils.getRealDistance(path.get(i-1),path.get(i));
		return length;
	}
	/**
	 * Returns the distance along the points at which the counted climb, using calcClimb's
	 * threshold of 2, first exceeds the given climb. Length is only summed between points with
	 * positive altitude. If the climb is never exceeded, or in height mode 1, the full raw length
	 * from estimateLength is returned.
	 */
	public double getLaengeForClimb(Landmark start, double climb) {
 		
 		double rc = 0;
 		double len = 0D;
 		
 		correctHeight();
 			if (getHeightmode() == 1) {
 				if (start.getId()==startPoint.getId())
 					rc = Math.max(endPoint.getAltitude() - startPoint.getAltitude(),0);
 				else
 					rc = Math.max(startPoint.getAltitude() - endPoint.getAltitude(), 0); 				
 			}
 			else {
 				
 				if (start.getId()==startPoint.getId()) {
	 				double lastheight = startPoint.getAltitude();
	 				Position3D lastpos = null;
	 				for (Position3D pos : getPoints()) {
	 					// Unlike calcClimb, any altitude at or below 0.00000001 is skipped,
	 					// including negative ones.
	 					if (pos.getZ()<=0.00000001D) continue;
	 					
	 					if (pos.getZ()-lastheight>2) {
	 						rc += pos.getZ()-lastheight;
	 						lastheight = pos.getZ();
	 					}
	 					else if (pos.getZ()<lastheight) {
	 						lastheight = pos.getZ();
	 					}
	 					if (lastpos != null)
	 						len += CoordinateUtils.getRealDistance(pos, lastpos);
	 					lastpos = pos;
	 					if (rc>climb)
	 						return len;
	 				}
	 				
 				}
 				else {
	 				double lastheight = endPoint.getAltitude();
	 				Position3D lastpos = null;
					for (int i = getPoints().size()-1; i >= 0; i--) {
						Position3D pos = getPoints().get(i);
						if (pos.getZ()<=0.00000001D) continue;
						
						if (pos.getZ()-lastheight>2) {
							rc += pos.getZ()-lastheight;
							lastheight = pos.getZ();
						}
						else if (pos.getZ()<lastheight) {
							lastheight = pos.getZ();
						}
						if (lastpos != null)
							len += CoordinateUtils.getRealDistance(pos, lastpos);
						lastpos = pos;
						if (rc>climb)
							return len;
					}
 				}
 			}
 			
 		return estimateLength(false, false);
	}


	/**
	 * No-op here. It runs before getClimb, getMatchPosition, getLaengeForClimb,
	 * compileMarkedProfiles and, when asked, getProfile, so an override can adjust altitudes
	 * before they are read.
	 */
	public  void correctHeight() {
	}
	
	public void setMinMaxHeight() {
	}
	
	/**
	 * gibt das Höhenprofil zurück Länge in km, Höhe in m.
	 * 
	 * @param begin
	 * @param bCorrectHeight
	 *            {@code true} - vorher wird correctHeight() aufgerufen
	 * @return ein double Array [länge[0], höhe[1]] in km und m
	 */
	public double[][] getProfile(Landmark begin, boolean bCorrectHeight) {
 		// Returns one row per point, each holding distance in km from begin and altitude. When
 		// begin's id differs from the start's id, it uses a reversed copy and swaps the ends. Only
 		// points apart from both the begin and end positions and with nonzero altitude get a row.
 		// Rows are filled from index 0, so unused trailing rows stay {0, 0}.
 		Landmark start = startPoint;
 		if (start==null) start=begin;
 		boolean bDebug = false;
 		
 		DecimalFormat fmtDebug = null;
 		DecimalFormat fmtDebug2 = null;
 		
 		List<Position3D> pathpoints;
 		int j;
 		
 		if (bCorrectHeight) correctHeight();
 		
 		Landmark end = endPoint;
		if (end == null) {
			Position3D pos = getPoints().get(getPoints().size()-1);
 			end = new Ort(new Position3D(pos.getX(), pos.getY(), pos.getZ()));
 			end.setName("Ende");
 		} 		
		
 		if (begin == null) return null;
 		
 		
 		pathpoints = getPoints();
 		// Ends are matched by id here. A null startPoint is replaced by begin above, which then
 		// always matches.
 		if (begin.getId()!=start.getId()) {
	 		pathpoints = new ArrayList<Position3D>(getPoints().size());
	 		for (j=getPoints().size()-1; j>=0; j--) {
	 			pathpoints.add(getPoints().get(j));
	 		}
	 		Landmark help = end;
	 		end = start;
	 		start = help;
	 	}
 		
 		int pointcount = pathpoints.size(); 		
 		if (pointcount <= 0) return null;
 		
 		// Sized for every point, although skipped points leave their rows at the end of the array
 		// unused.
 		double[][] rc = new double[pointcount][2];
 		
 		double dist = 0;
 		Position3D pos, lastpos;
 		
 		lastpos = begin.getPosition();
 		double distFirst = 0, distLast;
 		j=0;
		for (int i = 0; i < pathpoints.size(); i++) {
			pos = pathpoints.get(i);
			
			distFirst = 0;
			if (begin != null)
				distFirst = CoordinateUtils.getRealDistance(pos, begin.getPosition());
			distLast = 0;
			if (end != null)
				distLast = CoordinateUtils.getRealDistance(pos, end.getPosition());
			
			dist += CoordinateUtils.getRealDistance(pos, lastpos);
			// Distance keeps growing for skipped points, so a row's distance is always measured
			// from begin. A point lying exactly on begin, such as the first one, gets no row.
			if (distFirst > 0.00000001D && distLast > 0.00000001D && Math.abs(pos.getZ()) > 0.00000001D)
			{
				rc[j][0] = dist / 1000.0D;
				rc[j][1] = pos.getZ();
				j++;
			}
			
			lastpos = pos;
		}
		
		if (end != null)
			dist += CoordinateUtils.getRealDistance(end.getPosition(), lastpos);

 		return rc;
	}

	/**
	 * Runs correctHeight on the path itself and returns the same instance.
	 */
	public static Pathlike prepareAllSelfmutating(Pathlike originalPath) {
		originalPath.correctHeight();
		return originalPath;
	}

	/** 
	 * @return 0 if path has no height information (unknown). 1 if the path has only start and end
	 * height information (fake height). 2 if realMaxHeight and realMinHeight are set with profile
	 * height information from an external data source.
	 */
	public abstract int getHeightmode();

	public abstract double getMaxheight();

	public abstract double getMinheight();
	
	/**
	 * With the default false, draw hides the path whenever a mark mode is active and
	 * non-highlighted paths are suppressed.
	 */
	public boolean isMarked(int markmode, DrawSettings settings) {
		return false;
	}

	/**
	 * In draw, 0 means no arrow, 2 anchors the arrow at the start landmark, and any other value
	 * anchors it at the end.
	 */
	public short getOneWay() {
		return 0;
	}
	
	public short getForbidden() {
		return 0;
	}
	
	public short getCobblestone() {
		return 0;
	}
	
	public boolean excludeFromRouting() {
		return false;
	}
	
	public short getFerry() {
		return 0;
	}
	
	/**
	 * One steep run over getPoints indices idxStart..idxEnd inclusive, with its direction, a
	 * very-steep flag, the marker position at half the run's length, and a far point along the
	 * local heading that sets the marker's rotation. bIgnore flags entries merged into a
	 * neighbour.
	 */
	public class MarkedProfileInformation {
		int idxStart=-1;
		int idxEnd=-1;
		/** 1 --&gt; Richtung Startpunkt --&gt; Endpunkt ; 2 --&gt; Richtung Endpunkt --&gt; Startpunkt */
		int iDirection=0;
		boolean bIgnore=false;
		boolean bVerySteep=false;
		
		Position3D markpos = null;
		Position3D directionPos = null;
		
	}

	/**
	 * Null means not compiled; draw compiles it on demand and resetMarkedProfiles clears it.
	 */
	protected transient MarkedProfileInformation[] markedProfiles = null;
	/**
	 * Returns without compiling when startPoint is null, leaving the field null so draw tries
	 * again on the next call. Gradient sections come from a one-path Profile with the given step,
	 * and only sections steeper than limit are kept.
	 */
	public void compileMarkedProfiles(double stepwidth, double limit) {
		if(startPoint == null)
			return;
		
		correctHeight();
		
		Profile profile = new Profile();
		profile.addPath(this, startPoint, 0, true);
		List<GradientProfileSection> gradientprofile = profile.getGradientProfile(stepwidth, true);
		
		List<MarkedProfileInformation> tempInfos = new ArrayList<MarkedProfileInformation>();
		for (GradientProfileSection section: gradientprofile) {
			double gradient = section.getGradient();
			double absGradient = Math.abs(gradient);

			// Section bounds are turned into point indices: the begin leans to the earlier point
			// and the end to the later one, and min/max keeps them ordered.
			if (absGradient > limit) {
				int idx1 = getPointIndexFromLength(section.getBegin(), true);
				int idx2 = getPointIndexFromLength(section.getEnd(), false);
				
				int idxBefore = Math.min(idx1, idx2);
				int idxAfter = Math.max(idx1, idx2);
								
				MarkedProfileInformation info = new MarkedProfileInformation();
				info.idxStart = idxBefore;
				info.idxEnd = idxAfter;
				// Direction 2 marks a section that falls by more than the limit going from start
				// to end; any other kept section rises and gets 1.
				if (-gradient > limit)
				{
					info.iDirection = 2;
				} else
				{
					info.iDirection = 1;
				}
				// With limit 10, gradients above 15 in absolute value use the double-arrow image.
				if (absGradient > 1.5*limit)
					info.bVerySteep = true;
				tempInfos.add(info);
				LOG.debug("Idx {} - {}",idxBefore,idxAfter); 
			}
		}

		/* füge Pfade, die nach einander und in gleicher Richtung stehen, zum Selben zusammen */
		for (int i=tempInfos.size()-1; i>0; i--)
		{
			// Walks backwards so removing index i does not shift the entries still to visit. An
			// entry that starts at or before its predecessor's end and has the same direction is
			// folded into it: [3..7] and [6..10] become [3..10], and the very-steep flag carries
			// over.
			MarkedProfileInformation info = tempInfos.get(i);
			MarkedProfileInformation info2 = tempInfos.get(i-1);
			if (info.idxStart <= info2.idxEnd && info.iDirection == info2.iDirection)
			{
				info2.idxEnd = info.idxEnd;
				if (info.bVerySteep)
				{
					info2.bVerySteep = true;
				}
				info.bIgnore = true;
				tempInfos.remove(i);
			}
		}
		
		// Merged entries were already removed above, so every remaining entry has bIgnore false
		// and fills the slot at its own index.
		markedProfiles = new MarkedProfileInformation[tempInfos.size()];
		for (int i=0; i<tempInfos.size(); i++)
		{
			MarkedProfileInformation info = tempInfos.get(i);
			if (!info.bIgnore)
				markedProfiles[i] = info;
		}
		
		/* Berechnung der Pfadlänge für den Bereich der steilen Sektionen */
		/* Berechnung des Punktes in der Mitte der steilen Sektionen
		 * für die Darstellung der Richtung des Gradienten
		 */
		for (int i=0; i<markedProfiles.length; i++)
		{
			// The first pass measures the run's total length. The second takes the first point at
			// or beyond half that length as markpos.
			double dist = 0.0D;
			
			Position3D posBefore = null;
			List<Position3D> points = getPoints();
			/* bestimme die Hälfte des Pfades der steilen Sektion */
			for (int j=markedProfiles[i].idxStart; j<=markedProfiles[i].idxEnd; j++)
			{
				if (j == markedProfiles[i].idxStart)
					posBefore = points.get(j);
				else
				{
					dist += CoordinateUtils.getRealDistance(posBefore, points.get(j));
					posBefore = points.get(j);
				}
			}
			double halfdist = dist/2.0D;
			
			/* Markierung in die Mitte des Weges setzen */
			dist = 0.0D;
			for (int j=markedProfiles[i].idxStart; j<=markedProfiles[i].idxEnd && markedProfiles[i].markpos == null; j++)
			{
				if (j == markedProfiles[i].idxStart)
					posBefore = points.get(j);
				else
				{
					dist += CoordinateUtils.getRealDistance(posBefore, points.get(j));
					posBefore = points.get(j);
					
					// The loop condition stops the walk once markpos is set, so only the first
					// point past half the length is used.
					if (dist >= halfdist)
					{
						markedProfiles[i].markpos = posBefore;
						
						double x,y;
						if (j<points.size()-1)
						{
							Position3D helppos = points.get(j+1);
							
							x = helppos.getX() - posBefore.getX();
							y = helppos.getY() - posBefore.getY();
							markedProfiles[i].directionPos = points.get(j+1);
						}
						else
						{
							Position3D helppos = points.get(j-1);
							
							x = posBefore.getX() - helppos.getX();
							y = posBefore.getY() - helppos.getY();
						}
						// Pushes the direction point 20 steps along the local segment so the
						// screen angle stays stable when zoomed out. From markpos (10, 50) with
						// next point (10.001, 50.002), it gives (10.02, 50.04).
						markedProfiles[i].directionPos = new Position3D(posBefore.getX()+20*x, posBefore.getY()+20*y);
					}
				}
			}
		}
	}
	
	
	/** return the index of the next Punkt at given Kilometer Punkt of path */
	protected int getPointIndexFromLength(double length, boolean bBefore) {
		double dist = 0.0D;
		int idx = 0;
		
		/* gesamte Entfernungsangabe zu Meter wandeln */ 
		length *= 1000.0D;
				
		if (!bBefore) idx = getPoints().size()-1;
		
		for (int i=0; i<getPoints().size()-1; i++)
		{
			Position3D p1 = getPoints().get(i);
			Position3D p2 = getPoints().get(i+1);
			
			double singledist= CoordinateUtils.getRealDistance(p1.getY(), p1.getX(), p2.getY(), p2.getX());
			if (!Double.isNaN(singledist)) 
				dist += singledist;
			
			// Strictly greater, so a length landing exactly on a point's running sum is resolved
			// by the next segment.
			if (dist > length)
			{
				if (bBefore)
					return Math.max(0, i-1);
				else
					return Math.min(getPoints().size() - 1, i);
			}
		}
			
		return idx;
	}
	public void resetMarkedProfiles() {
		markedProfiles = null;
	}

	/**
	 * The three Extent.Contributor methods all work on the cached box from getExtent;
	 * completelyInExtent requires both its lower-left and upper-right corners inside.
	 */
	@Override
	public void includeIn(Extent extent) {
		extent.include(this.getExtent());
		
	}

	@Override
	public boolean atLeastPartiallyInExtent(Extent extent) {
		return ! extent.isDisjunct(this.getExtent());
	}

	@Override
	public boolean completelyInExtent(Extent extent) {		
		return extent.contains(this.getExtent().getLl()) && extent.contains(this.getExtent().getUr());
	}
	
	/**
	 * Picks points spaced more than 20 apart by getRealDistance, forms successive vectors from
	 * them in raw x/y coordinates, and sums their turning angles in radians. The sum is divided by
	 * getLaenge, the length in km. A right-angle turn adds about 1.571, and paths with fewer than
	 * three points return 0.
	 */
	public double getSerpentinitaet() {
		double sumalpha = 0.0D;
		
		if (getPoints().size() < 3) return 0;
		
		Position3D p1 = getPoints().get(0);
		Position3D temp;
		Position3D p2=null, p3=null;
		
		double v1_x,v2_x,v1_y,v2_y,v1_Betrag,v2_Betrag;
		
		int i=1;
		double dist;
		
		while (i < getPoints().size() && p2 == null)
		{
			temp = getPoints().get(i);
			dist = CoordinateUtils.getRealDistance(p1, temp);
			if (dist > 20)
				p2 = temp;
			i++;
		}
		while (i < getPoints().size() && p3 == null)
		{
			temp = getPoints().get(i);
			dist = CoordinateUtils.getRealDistance(p2, temp);
			if (dist > 20)
				p3 = temp;
			i++;
		}
		
		// Runs while a full triple is available; each pass shifts the triple forward by one and
		// searches for the next point more than 20 from the new middle.
		for (; i < getPoints().size() && p2 != null && p3 != null; i++)
		{
			v1_x = p2.x-p1.x;
			v1_y = p2.y-p1.y;
			v2_x = p3.x-p2.x;
			v2_y = p3.y-p2.y;
			
			v1_Betrag = Math.sqrt(v1_x*v1_x+v1_y*v1_y);
			v2_Betrag = Math.sqrt(v2_x*v2_x+v2_y*v2_y);
			/* zu kurze Vektoren: Berechnung überspringen */
			if (v1_Betrag < 0.000001 || v1_Betrag < 0.000001)
				continue;
			
			double val = (v1_x*v2_x+v1_y*v2_y)/(v1_Betrag*v2_Betrag);
			// The cosine is clamped to [-1, 1] because rounding can push it just outside, where
			// acos would return NaN.
			double alpha = Math.acos(Math.max(-1.0D, Math.min(1.0D, val)));
			if (Double.isNaN(alpha))
				continue;
			sumalpha += alpha;
			
			p1 = p2;
			/* sammle Punkte auf, bis genug Distanz vorhanden ist */
			p2=p3;
			p3=null;
			while (i < getPoints().size() && p3 == null)
			{
				temp = getPoints().get(i);
				dist = CoordinateUtils.getRealDistance(p2, temp);
				if (dist > 20)
					p3 = temp;
				i++;
			}
		}
		
		// getLaenge is the cached raw length divided by 1000.
		double serpentinitaet = sumalpha / getLaenge();
		
		return serpentinitaet;
	}
	
	/** gibt die Entfernung des nächstgelegenen Punktes auf dem Pfad an. Ist start der Endpunkt des Pfades,
	 * wird die Entfernung vom Ende des Pfades aus berechnet, anderenfalls vom Startpunkt aus
	 * @param pos2
	 * @param start
	 */
	public double getDistanceOnPath(Point2D.Double pos2, Landmark start) {
 		
 		// Uses the nearest vertex, not the nearest point on a segment, and returns the running
 		// length up to it; ties keep the earlier vertex. When start has the end landmark's id, the
 		// result is measured from the end. With vertices at 0, 100 and 250 and the nearest at 100,
 		// the result is 100, or 150 from the end.
 		double rc = 0;
 		double len = 0D;
 		
 		
 		double bestpointdist = Double.MAX_VALUE;
 		
 		boolean fromEnd = start != null && getEndPoint() != null && start.getId() == getEndPoint().getId();
 		
		Position3D p1 = getPoints().get(0);
		for (int i=1; i<getPoints().size(); i++) {
			Position3D p2 = getPoints().get(i);
			
			double pointdist = CoordinateUtils.getRealDistance(pos2, p1);
			
			if (pointdist<bestpointdist) {
				rc=len;
				bestpointdist = pointdist;
			}
			
			double simplelen= CoordinateUtils.getRealDistance(p1.getY(), p1.getX(), p2.getY(), p2.getX());
			if (!Double.isNaN(simplelen)) 
				len += simplelen;
			
			p1 = p2;
		}
		if (CoordinateUtils.getRealDistance(pos2, p1)<bestpointdist)
			rc=len;
		
		if (fromEnd)
			rc = len-rc;
 		
 		return rc;
	}
	
	/** gibt nächstgelegenen Punkt auf dem Pfad jenseits von Entfernung minLen von einem Pfadende an. Falls fromEnd gesetzt ist, wird die Entfernung vom
	 * Ende des Pfades aus berechnet, anderenfalls vom Startpunkt aus
	 * @param position
	 * @param minLen - die Grenze, hinter welcher wir den Pfad abfragen
	 * @param fromEnd
	 */
	public double getDistanceOnPath(Point2D.Double position, double minLen, boolean fromEnd) {
 		
 		
 		// Like the variant above, but only vertices whose running length from the start strictly
 		// exceeds minLen count, so the first vertex never does. If none qualifies, rc stays 0, and
 		// fromEnd then returns the full length.
 		double rc = 0;
 		double len = 0D;
  		
 		double bestpointdist = Double.MAX_VALUE;
 		
		Position3D p1 = getPoints().get(0);
		for (int i=1; i<getPoints().size(); i++) {
			Position3D p2 = getPoints().get(i);
			
			double pointdist = CoordinateUtils.getRealDistance(position, p1);
			
			if (pointdist<bestpointdist) {
				if (len > minLen)
				{
					rc=len;
					bestpointdist = pointdist;
				}
			}
			
			pointdist= CoordinateUtils.getRealDistance(p1, p2);
			if (!Double.isNaN(pointdist)) 
				len += pointdist;
			
			p1 = p2;
		}
		if (len > minLen && CoordinateUtils.getRealDistance(position, p1)<bestpointdist)
			rc=len;
		
		
		if (fromEnd)
			rc = len-rc;
 		
 		return rc;
	}
	
	public double getDistanceOnPath(Point2D.Double pos2) {
		return getDistanceOnPath(pos2, getStartPoint());
	}
	
	/**
	 * A base equal to the end landmark, by identity, turns the distance into one measured from the
	 * start: pathlen - pointMeters. Values at or below 0 return the start landmark's position, and
	 * values at or beyond the length return the end's.
	 */
	public Position3D gePositionByDistance(double pointMeters, Landmark baseOfDistance, Double optionalKnownLenghtInMeters) {
		boolean reverse = getEndPoint()==baseOfDistance;

		double pathlen = optionalKnownLenghtInMeters!=null ? optionalKnownLenghtInMeters : estimateLength(false, false);
		// A known length passed by the caller is used instead of estimateLength and is not checked
		// against it.
		if (reverse) pointMeters = pathlen - pointMeters;
		
		if (pointMeters <= 0) return startPoint.getPosition();
		if (pointMeters >= pathlen) return endPoint.getPosition();

		double metersEarlierSteps = 0;
		Position3D p1 = null;
		List<Position3D> points = getPoints();
		for (Position3D p2 : points) {

			if (p1==null) { // if first loop
				p1=p2; continue;
			}
			
			// compute segment length 
			double stepMeters= CoordinateUtils.getRealDistance(p1.getY(), p1.getX(), p2.getY(), p2.getX());		
			
			if (Double.isNaN(stepMeters)) {
				p1 = p2;
				continue;
			}
			
			double metersIncludingStep = metersEarlierSteps+stepMeters;

			// this segment or one step before? 				
			
			if (metersIncludingStep==pointMeters) { // exactly on a node
				return p2;
			}
			if (metersIncludingStep > pointMeters) {
				// Linear interpolation in x, y and z: 25 along a 100-long segment from (0,0,10) to
				// (1,1,20) gives (0.25, 0.25, 12.5).
				double fraction =  (pointMeters - metersEarlierSteps) / stepMeters;
				Position3D interpolated = new Position3D(p1.x+(p2.x-p1.x)*fraction,p1.y+(p2.y-p1.y)*fraction,p1.z+(p2.z-p1.z)*fraction);
				return interpolated;
			}			
			
			metersEarlierSteps=metersIncludingStep;
			p1 = p2;
		}
 		
 		return endPoint.position;
	}
	
	/**
	 * interpolates between profile points to return an estimated altitude.
	 * 
	 * @param distance in meters from the start of this pathlike
	 * @return an estimated altitude
	 */
	public double getAltitudeByDistance(double distance) {
		// Distance is measured from the start. At or beyond the cached raw length, the end
		// landmark's altitude is returned.
		if (distance <=0) return startPoint.getPosition().getZ();
		if (distance >= estimateLength(false, false)) return endPoint.getPosition().getZ();

		double acc = 0;
		Position3D p1 = null;
		
		for (Position3D p2 : getPoints()) {
			if (p1==null) {
				// first Point -> no distance or interpolation needed
				p1=p2; continue;
			}
			
			// compute segment length 
			double simplelen= CoordinateUtils.getRealDistance(p1.getY(), p1.getX(), p2.getY(), p2.getX());		
			
			if (Double.isNaN(simplelen)) {
				p1 = p2;
				continue;
			}
			
			double nextacc = acc + simplelen;
			
			// this segment or one step before? 				
			
			if (nextacc==distance) { // exactly on a node
				return p2.z;
			}
			if (nextacc > distance) { // the requested distance lies within this segment
				// For a 100-long segment rising from 200 to 240, a distance 30 into it gives 212.
				double fraction =  (distance - acc) / simplelen;
				return p1.z+(p2.z-p1.z)*fraction;
			}			
			
			acc=nextacc;
			p1 = p2;
		}
		
		// fallback linearly interpolating between start and end altitude
		
		if (getLaenge()==0) return startPoint.getAltitude();
		
		return startPoint.getAltitude() + (endPoint.getAltitude() - startPoint.getAltitude()) * (distance / getLaenge());
	}
	
	/**
	 * Only height mode 2 is searched. Among equal maxima the earliest point wins, and an empty
	 * list gives null.
	 */
	public Position3D getHighestPoint() {
		if (getHeightmode() != 2) return null;
		
			double maxaltitude = -Double.MAX_VALUE;
			Position3D highestpoint = null;
			for (Position3D point : getPoints()) {
				if (point.getZ() > maxaltitude) {
					maxaltitude = point.getZ();
					highestpoint = point;
				}
			}

			return highestpoint;
		}

	/**
	 * Splits the path into sections of the given interval (in km, optionally corrected through
	 * Profile.getCorrectedInterval) and returns [section length, gradient in percent] pairs. Each
	 * section end's altitude is interpolated on the segment that crosses it, and the last point
	 * closes a shorter remainder section. A start other than startPoint, by identity, uses a
	 * reversed copy.
	 */
	public List<double[]> getGradientProfile(double maxlength, Landmark start, double interval, boolean bCorrect) {
		List<double[]> rc = new ArrayList<double[]>();
		double sectionStart = 0;
		double sectionEnd;
		double startHeight = 0;
		double Altitude;
		double gradient;
		double dist = 0;
		double lastDistance = 0;
		double[] section;
		Position3D lastpos = null;
		double sectionLength;
		
		if (LOG.isDebugEnabled()) {
			LOG.debug("++++++++++++++++++++++++++++++++++++++++  Start getGradientProfile");
			LOG.debug("++ Intervall: {}",interval);
			LOG.debug("++ Ges.Länge: {}",maxlength);
		}
		if (bCorrect) {
			interval = Profile.getCorrectedInterval(maxlength, interval);
			LOG.debug("++ korrigiertes Intervall: {}",interval);
		}
		
		// Reversed into a copy so that distance and altitude run away from the requested start.
		List<Position3D> pathpoints = getPoints();
		if(start != getStartPoint())
		{
			pathpoints = new ArrayList<Position3D>();
			for(int i = getPoints().size()-1;i >= 0;i--)
				pathpoints.add(getPoints().get(i));
		}
		// From here on the interval is compared with running distances from getRealDistance, so it
		// is scaled by 1000.
		interval *= 1000.0;
		
		for(int i = 0;i < pathpoints.size();i++) {
			Position3D pos = pathpoints.get(i);
			if(i == 0) {
				startHeight = pos.getZ();
				lastpos = pos;
			}
			else {
				dist += CoordinateUtils.getRealDistance(lastpos, pos);
				if(!(Math.abs(dist-lastDistance) < 0.001)) {
					// Emits as many full sections as fit before the current point. With an
					// interval of 100 and points at 0 (altitude 100) and 250 (altitude 110),
					// sections end at altitudes 104 and 108, each 4%, and the 50-long remainder at
					// the last point is also 4%.
					if(Math.abs(dist-sectionStart) > interval) {					
						do {
							sectionEnd = sectionStart + interval;
							Altitude = lastpos.getZ()+(pos.getZ()-lastpos.getZ())/(dist-lastDistance)*(sectionEnd-lastDistance);
							sectionLength = sectionEnd-sectionStart;
							gradient = 0;
							if(sectionLength > 0.00000001D)
								gradient = (Altitude-startHeight)/sectionLength;
							section = new double[2];
							section[0] = sectionLength;
							section[1] = gradient*100.0;
							rc.add(section);
							sectionStart = sectionEnd;
							startHeight = Altitude;
						} while(dist-sectionStart > interval);
					}
					// Index tests use getPoints, which has the same size as pathpoints. Points
					// less than 0.001 beyond the previous distance are skipped entirely, including
					// this closing step.
					if(i == getPoints().size()-1) {
						if(dist-sectionStart > 0.00000001D) {						
							sectionEnd = dist;
							sectionLength = sectionEnd-sectionStart;
							gradient = 0;
							if(sectionLength > 0.00000001D)
								gradient = (pos.getZ()-startHeight)/sectionLength;
							section = new double[2];
							section[0] = sectionLength;
							section[1] = gradient*100.0;
							rc.add(section);
						}
					}
				}
				lastpos = pos;
				lastDistance = dist;
			}
		}
		LOG.debug("++++++++++++++++++++++++++++++++++++++++  Ende getGradientProfile");
		return rc;
	}
	 
	 
	 
	 /**
	  * Transient and false for instances created with new; only readObject sets it to true.
	  */
	 private transient boolean isDeserialized=false;
	 /**
	  * Called by Java serialization for this class's fields. Transient fields such as the ends,
	  * the caches and drawscale come back as 0, false or null, so drawscale reads 0 rather than
	  * -1.
	  */
	 private void readObject(ObjectInputStream in)
	     throws IOException, ClassNotFoundException {
	 			in.defaultReadObject();
	 			isDeserialized = true;
	 }
	 public boolean isDeserialized() {
	  return isDeserialized; 
	 }


	/**
	 * Compares by identity against the getters. Returns null for a landmark that is neither end,
	 * and the same landmark when both ends are that landmark.
	 */
	public Landmark otherEnd(Landmark thisEnd) {
		Landmark startPoint = getStartPoint();
		Landmark endPoint = getEndPoint();
		if (thisEnd==startPoint) return endPoint;
		if (thisEnd==endPoint) return startPoint;
		return null;
	}

	/**
	 * The points go to Path as a new ArrayList that holds the same Position3D objects as this
	 * path's list.
	 */
	public Path asPersistablePath() {
		return new Path(this, new ArrayList<Position3D>(getPoints()));
	}	

}
