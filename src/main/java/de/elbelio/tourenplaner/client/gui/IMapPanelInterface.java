package de.elbelio.tourenplaner.client.gui;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.common.map.CustomLandmark;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.MapList;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Pathlike;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.map.RegionMap;
import de.elbelio.tourenplaner.common.map.SplitLandmark;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.tour.TourItem;
import de.elbelio.tourenplaner.common.util.Nullsafe;
import de.elbelio.tourenplaner.common.util.QDebug;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Map panel operations: zooming, panning, repainting and selecting tour items on screen.
 * <p>
 * {@link #current()} returns the active map panel of {@link TourenplanerApp}, or a no-op dummy if there is none.
 */
public interface IMapPanelInterface extends IMapPanelCoordinatesSupport {

	void zoomIn(int xPos, int yPos);

	void zoomOut(int xPos, int yPos);

	void zoomTo(Extent extent);
	void zoomToItem(Landmark mark);
	void zoomToItem(Landmark mark, double multiplyExtent);

	/** Pans instead of zooming if preferred and the target extent fits into the current view once recentered. */
	default void zoomOrPan(Extent to, boolean preferPan) {
		// Identity comparison: asking for the very extent object that is already current or
		// pending does nothing.
		if( to != null && to.isValid() && to != extentOrNextExtent()) {
			if( !preferPan ) {
				zoomTo(to);
			} else {
				// Recentres a separate Extent instance, not the panel's own, to test whether the
				// target fits at the current zoom.
				Extent candidate = new Extent().copyFrom( getExtent() );
				if( !candidate.isValid() ) {
					zoomTo(to);
				} else {
					Position3D dayCenter = to.getMidpoint();
					candidate.recenterTo(dayCenter);
					if( candidate.containsAll(to) )
						panTo(dayCenter);
					else
						zoomTo(to);
				}
			}
		}
	}

	default void zoomOrPan(Extent to, boolean always, boolean evenIfPartiallyVisible, boolean preferPan) {
		zoomOrPan(extentOrNextExtent(), to, always, evenIfPartiallyVisible, preferPan);
	}
	/**
	 *
	 * @param always always center / zoom
	 * @param evenIfPartiallyVisible false to keep zoom if currently partially visible
	 * @param preferPan whether to prefer panning over zooming
	 */
	default void zoomOrPan(Extent fallback, Extent to, boolean always, boolean evenIfPartiallyVisible, boolean preferPan) {
		// An invalid target falls back to showing the fallback extent. An invalid fallback zooms
		// straight to the target.
		if( to == null || !to.isValid() ) {
			zoomOrPan(fallback, false);
		} else if( fallback == null || !fallback.isValid() ) {
			zoomTo(to);
		} else {
			if( always ) {
				zoomOrPan(to, preferPan);
			} else {
				if( fallback.containsAll(to) ) {
					zoomOrPan(fallback, false);
				} else {
					// A target already partly visible keeps the current view unless
					// evenIfPartiallyVisible is set.
					if( !evenIfPartiallyVisible && !fallback.isDisjunct(to) ) {
						zoomOrPan(fallback, false);
					} else {
						zoomOrPan(to, preferPan);
					}
				}
			}
		}
	}

	default boolean panIf( Point2D.Double position, double minFromBorder ) {

		if( position == null ) {
			return false;
		}
		Extent visible = getExtent();
		// A value of 0 or less pans only when the position is outside the view. A value of 1 or
		// more pans unless the position equals the midpoint exactly. Values in between pan once
		// the position leaves a centred inner box.
		if( minFromBorder <= 0.0) {
			if( visible.contains(position) ) {
				return false;
			}
		} else if( minFromBorder >= 1.0) {
			if( position.equals( visible.getMidpoint() ) ) {
				return false;
			}
		} else {
			double minFromCenter = 1.0 - minFromBorder;
			double wAroundMid = minFromCenter * visible.getWidth() / 2.0;
			double hAroundMid = minFromCenter * visible.getHeight() / 2.0;
			// decreasing inwards box around center
			Position3D midpoint = visible.getMidpoint();
			// The inner box keeps the view's midpoint and spans (1 - minFromBorder) of its width
			// and height. For example, minFromBorder 0.2 on a view 1000 wide gives a box 800 wide,
			// so only the outer 100 on each side causes a pan.
			Extent visCheck = new Extent(new Position3D(midpoint.x - wAroundMid, midpoint.y + hAroundMid), new Position3D(midpoint.x + wAroundMid, midpoint.y - hAroundMid) );
			if( visCheck.contains(position) ) {
				return false;
			}
		}

		panTo(position);
		return true;
	}

	void setStartPos(int xpos, int ypos);

	void rectZoom(MouseEvent mouseEvent);

	void panTo(Point2D.Double position);

	void repaintMap();

	/** Requests a repaint of the map. */
	void requestRepaint();

	/**
	 * Return the current extent.
	 */
	Extent getExtent();

	/** If there is a valid pending extent, return it, else return current extent (identical to {@link #getExtent()}). */
	default Extent extentOrNextExtent() {
		Extent pending = pendingExtent();
		return pending == null || !pending.isValid() ? getExtent() : pending;
	}

	/**
	 * If there is a pending (queued) next extent, return it; else <code>null</code>.
	 */
	Extent pendingExtent();

	Component asComponent();

	TourenplanerApp getTpa();

	/**
	 * Better toString to avoid per default using toString of subclass/superclass.
	 *
	 * @return "[null component (dummy)]" without component, the id of this panel if the component has no parent,
	 * otherwise the component path.
	 */
	default String defaultToString() {
		Component component = asComponent();
		if( component == null ) {
			return "[null component (dummy)]";
		}
		Container parent = component.getParent();
		if( parent == null ) {
			String idstr = QDebug.id(this);
			return "["+idstr+"]";
		}
		return QDebug.eagerComponentPath(component, 4);
	}

	void dragGraphic(float xStart, float xEnd, float yStart, float yEnd);

	void resetRectZoom();

	double getScaleForLimit();

	static IMapPanelInterface current() {
		IMapPanelInterface mappanel = TourenplanerApp.getApplicationInstance().getActiveMapPanel();
		if( mappanel != null)
			return mappanel;
		// The no-op panel is created anew on each call, so its identity must not be compared or
		// cached. Coordinate conversions return writeTo unchanged.
		return new IMapPanelInterface() {
			@Override
			public void zoomIn(int xPos, int yPos) {}

			@Override
			public void zoomOut(int xPos, int yPos) {}

			@Override
			public void zoomTo(Extent extent) {}

			@Override
			public void zoomToItem(Landmark mark) {}
			@Override
			public void zoomToItem(Landmark mark, double multiplyExtent) {}

			@Override
			public void setStartPos(int xpos, int ypos) {}

			@Override
			public void rectZoom(MouseEvent mouseEvent) {}

			@Override
			public void panTo(Point2D.Double position) { }

			@Override
			public void repaintMap() {}

			@Override
			public Extent getExtent() { return new Extent(); }

			@Override
			public Component asComponent() {
				return null;
			}
			@Override
			public String defaultToString() { return "[dummy]"; }

			@Override
			public TourenplanerApp getTpa() { return TourenplanerApp.getApplicationInstance(); }

			@Override
			public void dragGraphic(float xStart, float xEnd, float yStart, float yEnd) {}

			@Override
			public void resetRectZoom() {}

			@Override
			public double getScaleForLimit() { return 0; }

			@Override
			public void requestRepaint() {}

			@Override
			public MapOverlay overlays() { return null; }

			@Override
			public <X extends Point2D.Double> X screenToUser(double x, double y, X writeTo) { return writeTo; }

			@Override
			public <X extends Point2D.Double> X userToScreen(double x, double y, X writeTo){ return writeTo; }

			@Override
			public double perPixelMetersLon(long y, Point2D.Double pair) { return 0; }

			@Override
			public double perPixelDegLon(long y, Point2D.Double pair) { return 0; }

			@Override
			public Extent pendingExtent() { return null; }
		};
	}


	/**
	 * An aggregating repainter to prevent more than one repaint per event.
	 * <p>
	 * Outside the event thread only a single repaint will be queued, for any number of preceding invocations to {@link #requestRepaint()}.
	 */
	public static class RepaintAggregator<M extends Component> implements Runnable {

		final Component component;
		final AtomicInteger todos = new AtomicInteger(0);
		private static final Logger LOG = LoggerFactory.getLogger(IMapPanelInterface.RepaintAggregator.class);

		public RepaintAggregator(M component) {
			this.component = component;
		}

		public void requestRepaint() {
			boolean allowInlineRepaintOnMain = true;
			if (allowInlineRepaintOnMain && SwingUtilities.isEventDispatchThread()) {
				// repaint right away and drop all pending requests
				todos.getAndSet(0);
				component.repaint();
			} else {
				int got = todos.incrementAndGet();
				// Only the request that raises the counter from 0 posts a runnable. Later requests
				// just count, and that one run repaints for all of them.
				if (got < 2) {
					// only submit to event thread when there is no pending work submitted already
					SwingUtilities.invokeLater(this);
				}
			}
		}

		/** The delayed repaint, only executed if a request is still pending. */
		@Override
		public void run() {
			// Clearing before repainting means requests arriving during the repaint post a fresh
			// run rather than being lost.
			int got = todos.getAndSet(0);
			if (got > 0)  {
				component.repaint();
			}
		}
	}

	public static void describeVerticallyAbove(Graphics2D g2, boolean currentlySelected, Font annotationFont, TourItem startTI, Point2D.Double scrpos){
		String hnb = "   km";
		String hbr = "  (km";
		String text = startTI.isSelectable() ? "    km " + TourItem.fmtDistance.format(startTI.getDistance()) : "   (km " + TourItem.fmtDistance.format(startTI.getDistance()) + ")";
		final AffineTransform before = g2.getTransform();
		final Font fontBefore = g2.getFont();
		final Color colorBefore = g2.getColor();
		final Stroke strokeBefore = g2.getStroke();
		// Rotating by -90° around the anchor makes the label read upwards from the item.
		g2.rotate(Math.toRadians(-90), scrpos.x, scrpos.y);
		g2.setFont(annotationFont);
		FontMetrics fontMetrics = g2.getFontMetrics();
		Rectangle2D hbrBounds = fontMetrics.getStringBounds(hbr, g2);
		Rectangle2D hnbBounds = fontMetrics.getStringBounds(hnb, g2);
		Rectangle2D stringBounds;
		stringBounds = hbrBounds;
		// Shift along the text is the width difference between the two sample strings. Its sign
		// flips between selectable and non-selectable labels.
		double width = startTI.isSelectable() ? hnbBounds.getWidth() - hbrBounds.getWidth() : hbrBounds.getWidth() - hnbBounds.getWidth();
		g2.translate((int) (scrpos.x - width), (int) scrpos.y + stringBounds.getHeight() / 4);
		Shape outline = g2.getFont().createGlyphVector(g2.getFontRenderContext(), text).getOutline();
		// The outline is first stroked 4 wide in translucent white as a halo, then filled in the
		// state colour on top.
		g2.setColor(threeQuartersWhite);
		g2.setStroke(new BasicStroke(4));
		g2.draw(outline);
		if(startTI.isSelectable()){
			g2.setColor(currentlySelected ? textColorSelected: textColorSelectable);
		} else {
			g2.setColor(currentlySelected ? textColorCandidate : textColorCandidateable);
		}
		g2.fill(outline);
		// Stroke, colour, font and transform are restored so that later drawing on the shared
		// Graphics2D is unaffected.
		g2.setStroke(strokeBefore);
		g2.setColor(colorBefore);
		g2.setFont(fontBefore);
		g2.setTransform(before);
	}

	Color threeQuartersWhite = new Color(255, 255, 255, 191);
	Color textColorSelected = new Color(0x65DD44);
	Color textColorSelectable = new Color(0xFF9064);
	Color textColorCandidate = new Color(0x989898);
	Color textColorCandidateable = new Color(0xC4C4C4);

	/**
	 * Finds the tour item at the clicked screen position: first on the given day (or all days), then on a path
	 * of the day, and if allowed a disconnected item on a map path, a landmark or a custom position.
	 * @param day the day to search first, may be <code>null</code>
	 * @param allDays whether to search the other days of the tour too
	 * @param fallbackToOffDay whether to return items not on the tour
	 * @param event the mouse event with the screen position
	 * @param maxDistance maximum distance in pixels
	 * @param dayWaypointRule rule for tour items to match, <code>null</code> for all
	 * @return the found tour item, or <code>null</code>
	 */
	default TourItem selectOnScreen(Day day, boolean allDays, boolean fallbackToOffDay, MouseEvent event, int maxDistance, TourItem.TiMatcher dayWaypointRule) {

		int x = event.getX();
		int y = event.getY();
		TourItem.TiMatcher tiMatcher = dayWaypointRule == null ? TourItem.TiMatcher.all : dayWaypointRule;

		final Point2D.Double pixelPos = new Point2D.Double(x, y);
		// Squared pixel distances are compared throughout, so no square roots are needed.
		double maxDistanceSq = maxDistance * maxDistance;
		final TourItem cur = day != null ? day.getCur() : null;
		TourItem withinBeeline = null;
		final Position3D temp = new Position3D(0, 0);
		// The day's current item wins outright if it is within the radius and matches the rule.
		if(day != null && cur != null) {
			double distanceSq = userToScreen(cur.getLandmark().getPosition(), temp).distanceSq(pixelPos);
			if(distanceSq <= maxDistanceSq && tiMatcher.matches(cur)) {
				return cur;
			}
		}

		Extent dayExt = getExtent();
		Extent clickMapExt = new Extent();
		IMapPanelInterface mapPanel = this;
		// These are the click square's corners, ±maxDistance pixels, in map coordinates. The
		// square is a cheap prefilter before exact pixel distances are computed.
		clickMapExt.include(mapPanel.screenToUser(x - maxDistance, y - maxDistance, temp));
		clickMapExt.include(mapPanel.screenToUser(x - maxDistance, y + maxDistance, temp));
		clickMapExt.include(mapPanel.screenToUser(x + maxDistance, y - maxDistance, temp));
		clickMapExt.include(mapPanel.screenToUser(x + maxDistance, y + maxDistance, temp));

		Tour tour = day != null ? day.tour : mapPanel.getTpa().getCurrentTour() ;

		// No day and no allDays gives an empty iteration. With allDays, the given day comes first
		// and is not repeated.
		final Iterable<Day> dayOrDaysIterable =
				day == null ? ( allDays ? tour.getDays() : ImmutableList.<Day>of() )
				: allDays ? Iterables.concat(ImmutableList.<Day>of(day), Iterables.filter(tour.getDays(), d1->d1!=day) )
				: ImmutableList.<Day>of(day);

		double bestDistanceSq = Double.MAX_VALUE;

		// ImmutableSet keeps insertion order, so selectable items are tried first. bestDistanceSq
		// is not reset between passes, so the second pass replaces a hit only with a strictly
		// closer item.
		for( TourItem.TiMatcher preferSelectable : ImmutableSet.<TourItem.TiMatcher>of( TourItem::isSelectable, TourItem.TiMatcher.all ) ) {
			for (Day d : dayOrDaysIterable) {
				for (TourItem item : d.getTourItems()) {
					if ( !preferSelectable.matches(item) || !tiMatcher.matches(item)) {
						continue;
					}
					Position3D pos = item.getLandmark().getPosition();
					if (!clickMapExt.contains(pos))
						continue;
					// userToScreen writes into the shared temp, so the distance must be taken
					// before the next conversion overwrites it.
					Point2D.Double itemScreen = mapPanel.userToScreen(pos, temp);
					double itemDistSq = itemScreen.distanceSq(pixelPos);
					if (itemDistSq <= maxDistanceSq && itemDistSq < bestDistanceSq) {
						bestDistanceSq = itemDistSq;
						withinBeeline = item;
					}
				}
				// A hit on the given day stops the search over the remaining days in this pass.
				// Other days are only searched when the given day has no hit.
				if( withinBeeline != null && d == day) {
					break;
				}
			}
		}
		if(withinBeeline != null && day != null) {
			ImmutableList<TourItem> peers = withinBeeline.getGeosynonyms(day);
			// Items at the same place on this day are treated as one. The current item wins,
			// otherwise a selectable peer replaces a non-selectable hit.
			if ( peers.contains( cur ) ) {
				withinBeeline = cur;
			} else {
				if( !withinBeeline.isSelectable() ) {
					Optional<TourItem> firstSelectable = Iterables.tryFind(peers, TourItem::isSelectable);
					if ( firstSelectable.isPresent() ) {
						withinBeeline = firstSelectable.get();
					}
				}
			}
			return withinBeeline;
		}
		else {
			Point2D.Double mapPoint = mapPanel.screenToUser(event);
			// Points on the day's path are only searched when the click square overlaps the
			// visible extent.
			if(day != null && dayExt.isValid() && !clickMapExt.isDisjunct(dayExt)) {
				Point2D.Double clickpos = mapPoint;
				List<Day.BestFit> bestFits = day.getBestFits(clickpos, pos1 -> {
					if(!clickMapExt.contains(pos1)){
						return false;
					}
					Position3D screenpos1 = mapPanel.userToScreen(pos1, temp);
					double distanceSq1 = screenpos1.distanceSq(pixelPos);
					if(distanceSq1 > maxDistanceSq) {
						return false;
					}
					return true;
				});
				if(Nullsafe.nonempty( bestFits )) {
					final TourItem split = TourItem.DisconnectedTourItem.disconnectedPeers(bestFits).get(0);
					if (tiMatcher.matches(split))
						return split;
				}
			}

			if(!fallbackToOffDay)
				return null;

			final Pathlike.PointReturn pointRet = new Pathlike.PointReturn();
			// Search tolerance in degrees is twice the click radius. For example, 0.0001 degrees
			// per pixel and 10 pixels gives 0.002.
			double degreesMaxWithMargin = mapPanel.mouseDegPerLonPixelAtLatPixel( y ) * maxDistance * 2.0;
			Path candidatePath = MapList.getInstance().guessBestPathFit(mapPoint, degreesMaxWithMargin, false, null, true, pointRet);
			if (candidatePath != null )
			{
				// The path's own landmark is preferred over a split point when it is within the
				// click radius.
				if( pointRet.fitsLandmark != null ) {
					Point2D.Double tempOfFitsLandmark = mapPanel.userToScreen(pointRet.fitsLandmark.getPosition(), temp);
					double fitsLmDistanceSq = tempOfFitsLandmark.distanceSq(pixelPos);
					if (fitsLmDistanceSq <= maxDistanceSq) {
						final TourItem.DisconnectedTourItem ti = new TourItem.DisconnectedTourItem(pointRet.fitsLandmark);
						return ti;
					}
				}

				Point2D.Double tempOfFitsLandmark = mapPanel.userToScreen(pointRet.pointOnPath, temp);
				double fitsLmDistanceSq = tempOfFitsLandmark.distanceSq(pixelPos);
				if( fitsLmDistanceSq <= maxDistanceSq ) {
					SplitLandmark landmark = new SplitLandmark( pointRet.pointOnPath, candidatePath, pointRet.distanceOnPath );
					final TourItem.DisconnectedTourItem ti = new TourItem.DisconnectedTourItem(landmark);
					return ti;
				}
			}

			double bestDistanceSq1 = Double.MAX_VALUE;
			Landmark closest = null;
			for (RegionMap region: MapList.getInstance().getAllMaps()){
				for (Landmark candidate: region.hierarchicals().allLandmarks.matching(clickMapExt)){
					Point2D.Double screenpos = mapPanel.userToScreen(candidate.getPosition(), temp);
					double distanceSq = screenpos.distanceSq(pixelPos);
					if(distanceSq > maxDistanceSq)
						continue;
					if(distanceSq < bestDistanceSq1){
						closest = candidate;
						bestDistanceSq1 = distanceSq;
					}
				}
			}
			if(closest != null){
				TourItem.DisconnectedTourItem ti = new TourItem.DisconnectedTourItem(closest);
				return ti;
			}
			// This is the last resort, so with fallbackToOffDay set a non-null item is always
			// returned.
			final TourItem.DisconnectedTourItem ti = new TourItem.DisconnectedTourItem(new CustomLandmark(mapPoint.x, mapPoint.y, 0));
			return ti;
		}
	}

	MapOverlay overlays();

	// Utility methods
	default double mouseMetersPerLonPixelAtLatPixel( int y ) {
		Position3D writeTo = new Position3D(0.0, 0.0);
		double metersPerPixel = perPixelMetersLon(y, writeTo);
		return metersPerPixel;
	}

	/**
	 * The scratch point is discarded; only the returned degrees per longitude pixel at row y
	 * matter.
	 */
	default double mouseDegPerLonPixelAtLatPixel( int y ) {
		Position3D writeTo = new Position3D(0.0, 0.0);
		double metersPerPixel = perPixelDegLon(y, writeTo);
		return metersPerPixel;
	}

}
