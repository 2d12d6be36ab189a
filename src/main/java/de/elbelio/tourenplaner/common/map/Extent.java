/*
 * Axis-aligned box in x and y, with x as longitude and y as latitude in the factory methods,
 * stored as a lower-left and an upper-right Position3D corner. Both corners are null until the
 * first include, and isValid needs both; include only widens the box and changes the corner
 * objects in place. contains, isDisjunct and containsAll return false for an invalid box, and the
 * shared everywhere instance overrides include, copyFrom and the margin methods so they leave it
 * as it is.
 */
package de.elbelio.tourenplaner.common.map;

import de.elbelio.tourenplaner.common.util.CoordinateUtils;
import de.elbelio.tourenplaner.common.util.Nullsafe;

import java.awt.geom.Point2D;
import java.io.Serializable;

public class Extent implements Serializable {
	private Position3D ll=null;
	private Position3D ur=null;
	
	/**
	 * Picks metres or latitude degrees for how far the box reaches from p1 in each direction.
	 */
	public static Extent getSearchArea(Point2D.Double p1, double allowedMetersOrDegrees, boolean bUseRealDistance) {
		Extent searchArea;
		if(bUseRealDistance)
			searchArea = aroundPointInMeters(p1, allowedMetersOrDegrees);
		else
			searchArea = aroundPointInLatDegrees(p1, allowedMetersOrDegrees);
		return searchArea;
	}

	/**
	 * Shifts both corners by the gap between midpoints, keeping the size; needs a valid box since
	 * getMidpoint returns null otherwise.
	 */
	public void recenterTo(Position3D newCenter) {
		Position3D old = getMidpoint();
		double dx = newCenter.x - old.x;
		double dy = newCenter.y - old.y;
		ll.x =ll.x + dx;
		ur.x = ur.x + dx;
		ll.y = ll.y + dy;
		ur.y = ur.y + dy;
	}

	public Extent() {}

	/**
	 * Stores the given corner objects themselves and normalises them: ur is reset to ll and its
	 * old coordinates are included. Example: ll (3,5), ur (1,8) gives ll (1,5), ur (3,8), so the
	 * passed ur object is changed.
	 */
	public Extent(Position3D ll, Position3D ur) {
		this.ll= ll;
		this.ur= ur;
		// make ll the lower left and ur the upper right corner
		double urx= ur.x;
		double ury= ur.y;
		ur.x= ll.x;
		ur.y= ll.y;
		include(urx, ury);
	}

	/**
	 * The latitude margin uses a constant per-metre factor and the longitude margin one that
	 * depends on the centre's latitude, so both reach the same ground distance.
	 */
	public static Extent aroundPointInMeters(Point2D.Double center, double marginInMeters) {
		double latMargin = CoordinateUtils.latPerMeter * marginInMeters;
		double lonMargin = CoordinateUtils.lonPerMeter(center.y) * marginInMeters;
		return new Extent(
				new Position3D(center.x - lonMargin, center.y - latMargin, 0.0),
				new Position3D(center.x + lonMargin, center.y + latMargin, 0.0)
		);
	}

	/**
	 * The longitude margin is the latitude margin scaled by lonPerMeter/latPerMeter, so both sides
	 * span the same ground distance.
	 */
	public static Extent aroundPointInLatDegrees(Point2D.Double center, double allowedMissInLat) {
		double latMargin = allowedMissInLat;
		double lonMargin = (allowedMissInLat * CoordinateUtils.lonPerMeter(center.y))/ CoordinateUtils.latPerMeter;

		return new Extent(
				new Position3D(center.x - lonMargin, center.y - latMargin, 0.0),
				new Position3D(center.x + lonMargin, center.y + latMargin, 0.0)
		);
	}
	/**
	 * Compares corner x and y exactly and ignores z; two null extents, or corners null on both
	 * sides, count as equal.
	 */
	public static boolean areIdentical(Extent a, Extent b) {
		if(a == null && b == null) {
			return true;
		}
		if(a == null || b == null) {
			return false;
		}
		if(a.ll == null && b.ll == null) {}
		else if(a.ll == null || b.ll==null) { return false;}
		else {
			if(a.ll.x != b.ll.x) { return false; }
			if(a.ll.y != b.ll.y) { return false; }
		}
		if(a.ur == null && b.ur == null) {}
		else if(a.ur == null || b.ur==null) {return false;}
		else {
			if(a.ur.x != b.ur.x) { return false; }
			if(a.ur.y != b.ur.y) { return false; }
		}
		return true;
	}
	public void include(Position3D p) {
		if(p == null) {
			return;
		}
		include(p.x, p.y);
	}
	/**
	 * The first point creates separate ll and ur objects; later points widen them in place.
	 */
	public void include(double x,double y) {
		if(ll==null) { ll= new Position3D(x,y); }
		else {
			ll.x=Math.min(ll.x,x);
			ll.y=Math.min(ll.y,y);
		}
		if(ur==null) { ur= new Position3D(x,y); }
		else {
			ur.x=Math.max(ur.x,x);
			ur.y=Math.max(ur.y,y);
		}
	}
	public void include(Extent e) {
		if(e == null) {
			return;
		}
		include(e.getLl());
		include(e.getUr());
	}
	
	/**
	 * Absolute margin in coordinate units on every side; an invalid box yields a new empty extent.
	 */
	public Extent getExtentWithMargin(double margin) {
		if(!isValid()) {
			return new Extent();
		}
		return new Extent(
			new Position3D(ll.x-margin,ll.y-margin),
			new Position3D(ur.x+margin,ur.y+margin)
		);
	}

	/**
	 * The margin is a fraction of width or height added on each side: width 10 with marginx 0.1
	 * grows by 1 each way to 12. An invalid box or a margin of 0.4 or more in magnitude returns an
	 * unchanged copy.
	 */
	public Extent getExtentWithRelativeMargin(double marginx, double marginy) {
		if(!(isValid() && Math.abs(marginx) < 0.4 && Math.abs(marginy) < 0.4)) {
			return new Extent().copyFrom(this);
		}
		double widthmargin=(ur.x-ll.x)*marginx;
		double heightmargin=(ur.y-ll.y)*marginy;
		return new Extent(
			new Position3D(ll.x-widthmargin,ll.y-heightmargin),
			new Position3D(ur.x+widthmargin,ur.y+heightmargin)
		);
	}

	public Position3D getLl() {
		return ll;
	}

	public Position3D getUr() {
		return ur;
	}
	/**
	 * Default map extent.
	 */
	public static final Extent defaultExtent = parse("(5.0, 45.0) - (17.0, 55.0)");

	/**
	 * Falls back to defaultExtent for null, blank or unparseable text.
	 */
	public static Extent parse(String s, Extent defaultExtent) {
		if(Nullsafe.hasText(s)) {
			Extent ret = parse(s);
			if(ret != null) {
				return ret;
			}
		}
		return defaultExtent;
	}

	/**
	 * Splits at the first " - " and parses each half as a Position3D; text without that separator
	 * gives null.
	 */
	public static Extent parse(String s) {
		if(s != null) {
			if(s.length() > 0) {
				int idx = s.indexOf(" - ");
				if(idx != -1) {
					return new Extent(
						new Position3D(s.substring(0,idx)),
						new Position3D(s.substring(idx+3))
					);
				}
			}
		}
		return null;
	}
	
	/**
	 *
	 * convert format is
	 * (ll.x,ll.y) - (ur.x,ur.y)
	 *
	 */
	@Override
	public String toString() {
		StringBuilder rc = new StringBuilder();
		rc.append("(");
		if(ll == null) {
			rc.append("null");
		} else {
			rc.append(ll.getX()).append(",").append(ll.getY());
		}
		rc.append(") - (");
		if(ur == null) {
			rc.append("null");
		} else {
			rc.append(ur.getX()).append(",").append(ur.getY());
		}
		rc.append(")");
		return rc.toString();
	}

	public boolean isValid() {
		if(ll != null && ur != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Half-open test: lower edges are inside, upper edges are not, so the ur corner itself is
	 * outside.
	 */
	public boolean contains(Point2D.Double pos) {
		if(!isValid()) {
			return false;
		}
		if(ll.getX()<=pos.getX() && pos.getX()<ur.getX() && ll.getY() <= pos.getY() && pos.getY()<ur.getY()) {
			return true;
		}
		return false;
	}

	/**
	 * Boxes that only touch along an edge are not disjoint; an invalid box on either side gives
	 * false.
	 */
	public boolean isDisjunct(Extent ext) {
		if(!isValid()) {
			return false;
		}
		if(!ext.isValid()) {
			return false;
		}
		if(ll.x > ext.ur.x) { return true; }
		if(ur.x < ext.ll.x) { return true; }
		if(ll.y > ext.ur.y) { return true; }
		if(ur.y < ext.ll.y) { return true; }
		return false;
	}
	
	/**
	 * Inclusive: equal edges still count as contained.
	 */
	public boolean containsAll(Extent ext) {
		if(!isValid()) {
			return false;
		}
		if(!ext.isValid()) {
			return false;
		}
		if(ll.x > ext.ll.x) { return false; }
		if(ur.x < ext.ur.x) { return false; }
		if(ll.y > ext.ll.y) { return false; }
		if(ur.y < ext.ur.y) { return false; }
		return true;
	}

	/**
	 * Needs a valid box; a zero width divides by zero in floating point.
	 */
	public double getHeightToWidthRatio() {
		double width = ur.getX()-ll.getX();
		double height = ur.getY()-ll.getY();
		return height/width;
	}

	public Position3D getMidpoint() {
		if(!isValid()) {
			return null;
		}
		return new Position3D((ur.getX()+ll.getX())/2,(ur.getY()+ll.getY())/2);
	}

	/**
	 * Returns 0 instead of dividing when the box is invalid or has zero height.
	 */
	public double getWidthHeightRatio() {
		double rc = 0.0;
		if(isValid()) {
			double width = Math.abs(ur.getX()-ll.getX());
			double height = Math.abs(ur.getY()-ll.getY());
			if(height > 0) {
				rc = width/height;
			}
		}

		return rc;
	}
	
	public double getWidth() {
		return Math.abs(ll.x-ur.x);
	}
	
	public double getHeight() {
		return Math.abs(ll.y-ur.y);
	}
	/**
	 * Measures the top edge, the bottom edge and the right side with getRealDistance and returns
	 * the longest.
	 */
	public double getRealLongestSide() {
		double rc_x1 = CoordinateUtils.getRealDistance(ur, new Position3D(ll.x,ur.y));
		double rc_x2 = CoordinateUtils.getRealDistance(ll, new Position3D(ur.x,ll.y));
		double rc = Math.max(rc_x1, rc_x2);
		rc = Math.max(rc, CoordinateUtils.getRealDistance(ur, new Position3D(ur.x,ll.y)));
		return rc;
	}

	/**
	 * distance is multiplied by 1000 before being used as metres.
	 */
	public static Extent guessExtentWithMinimumDistance(Position3D center, double distance) {
		return Extent.aroundPointInMeters(center, 1000*distance);
	}

	/**
	 * Reuses existing corner objects when present and copies z too, so other's corners are never
	 * shared; a null other clears this box.
	 */
	public Extent copyFrom(Extent other) {
		if(other == null) {
			ll=null;
			ur=null;
			return this;
		}
		if(other.ll == null) {
			ll=null;
		} else {
			if(ll == null) {
				ll = new Position3D(other.ll);
			} else {
				ll.x=other.ll.x;
				ll.y=other.ll.y;
				ll.z=other.ll.z;
			}
		}
		if(other.ur == null) {
			ur=null;
		} else {
			if(ur == null) {
				ur = new Position3D(other.ur);
			} else {
				ur.x=other.ur.x;
				ur.y=other.ur.y;
				ur.z=other.ur.z;
			}
		}
		return this;
	}

	/**
	 * Spans every finite double; its overrides give fixed results and turn include and copyFrom
	 * into no-ops, so this shared instance keeps its bounds.
	 */
	public static final Extent everywhere=new Extent() {{
		include(-Double.MAX_VALUE,-Double.MAX_VALUE);
		include(Double.MAX_VALUE,Double.MAX_VALUE);
	}

		@Override
		public boolean contains(Point2D.Double pos) {
			return true;
		}

		@Override
		public boolean isDisjunct(Extent ext) {
			return false;
		}

		@Override
		public Extent getExtentWithMargin(double margin) {
			return this;
		}

		@Override
		public Extent getExtentWithRelativeMargin(double marginx, double marginy) {
			return this;
		}

		@Override
		public void include(Position3D p) {}

		@Override
		public void include(Extent e) {}

		@Override
		public boolean isValid() {
			return true;
		}

		@Override
		public double getHeightToWidthRatio() {
			return 1.;
		}

		@Override
		public Position3D getMidpoint() {
			return new Position3D(0., 0.);
		}

		@Override
		public double getWidthHeightRatio() {
			return 1.;
		}

		@Override
		public double getRealLongestSide() {
			return Double.MAX_VALUE;
		}

		@Override
		public Extent copyFrom(Extent other) {
			return this;
		}
	};

	/**
	 * Implemented by items stored in BoundingContainer: includeIn widens a node's box,
	 * atLeastPartiallyInExtent filters matching results, and completelyInExtent picks the items
	 * logged when a source reaches outside its region.
	 */
	interface Contributor {
		void includeIn(Extent e);
		boolean atLeastPartiallyInExtent(Extent allowedExtent);
		boolean completelyInExtent(Extent allowedExtent);
	}
	public static final long serialVersionUID=1;
}
