package de.elbelio.tourenplaner.common.map;

import de.elbelio.tourenplaner.client.gui.DrawSettings;
import de.elbelio.tourenplaner.common.util.Nullsafe;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.io.Serializable;
import java.util.List;

public class Region implements Serializable {
	private long ID;

	private String name;

	private String countryID = null;

	/**
	 * Transient, so country is null after deserialization while countryID keeps the link.
	 */
	private transient Country country = null;

	private long showTextLimit = 0;
	private long quaeldichid = -1;

	/** Absolute Koordinaten */
	private Position3D nameposition = null;

	/** Relative Bildkoordinaten, berechnet in draw-Methode */
	protected transient Position3D screenpos = new Position3D(0.0, 0.0);
	protected transient boolean isVisible = false;

	/** Absolute Koordinaten */
	private Pathlike // Weg-ähnliches
			boundary = null;
	/**
	 * Built once from the boundary on the first containment test and reused afterwards.
	 * setBoundary does not reset it.
	 */
	private transient GeneralPath gp = null;

	/** Color for regionpath and regionname. */
	public transient static final Color REGIONCOLOR = new Color(155, 154, 204, 255);

	/** Font for regionname. */
	public transient static final Font regionFont = new Font("SansSerif", Font.BOLD, 14);

	public static final long serialVersionUID  = 1;

	public Region(long ID, String name) {
		this.ID = ID;
		this.name = name;
	}

	/** gibt die ID der Region zurück. */
	public long getID() {
		return ID;
	}

	/** gibt den Namen der Region zurück. */
	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** gibt das zur Region gehörende Land zurück. */
	public Country getCountry() {
		return country;
	}

	/** setzt das zur Region gehörende Land. */
	public void setCountry(Country country) {
		this.country = country;
		// country must not be null, since its id is read here.
		this.countryID = country.getID();
	}

	/** gibt die ID des zur Region gehörenden Landes zurück. */
	public String getCountryID() {
		return countryID;
	}

	/** gibt als Weg die Regionsgrenze zurück. */
	public Pathlike getBoundary() {
		return boundary;
	}

	public void setBoundary(Pathlike boundary) {
		this.boundary = boundary;
	}

	public void setNameposition(Position3D nameposition) {
		this.nameposition = nameposition;
	}

	public void setShowTextLimit(long showTextLimit) {
		this.showTextLimit = showTextLimit;
	}

	public long getQuaeldichid() {
		return quaeldichid;
	}

	public void setQuaeldichid(long quaeldichid) {
		this.quaeldichid = quaeldichid;
	}

	/** Methode zum Zeichnen der Region */
	public void draw(Graphics2D g2, DrawSettings settings, Color forcecolor) {
		// show nothing if no valid region has been tagged especially for amenities on region border
		if (nameposition != null && name != null && name.length() != 0 && settings.isTextDisplayRegion()) {
			// show only if region name is not available if zoomed-in
			if (showTextLimit > 0L) {
				// A positive showTextLimit replaces the default minimum scale of 150. Below that
				// scale the name is not drawn.
				if (settings.scale < showTextLimit) return;
			}
			else if (settings.scale < 150) return;

			screenpos = new Position3D(settings.userToScreen(nameposition));
			double textwidth = g2.getFontMetrics(g2.getFont()).stringWidth(name) / 2.0;
			double textheight = g2.getFontMetrics(g2.getFont()).getHeight();
			// textwidth already holds half the string width, so the text starts half its width
			// left of the name position, shifted 5 pixels right, and one line below.
			double x = screenpos.x + 5 - 1 * textwidth;
			double y = screenpos.y + textheight;
			Rectangle rect = new Rectangle((int) x - 1, (int) y - 1, (int) textwidth + 2, (int) textheight + 2);

			// isVisible changes only here or when the name is drawn. An early return leaves its
			// previous value.
			if (rect.x < 0 || rect.y < 0 || rect.x > settings.screenwidth || rect.y > settings.screenheight)
				// FIXME: while rendering outside-view is clipped, hittest returning true still adds marker and region
				isVisible = false;
			else {
				// Font and color are restored afterwards so later drawing is unaffected.
				Font oldfont = g2.getFont();
				Color oldcolor = g2.getColor();
				g2.setColor(REGIONCOLOR);
				if (forcecolor != null) {
					g2.setColor(forcecolor);
				}
				g2.setFont(regionFont);
				String s = name;
				if (Nullsafe.hasText(name)) {
					s = "(" + name + ")";
				}
				g2.drawString(s, (float) x, (float) y);
				g2.setFont(oldfont);
				g2.setColor(oldcolor);
				isVisible = true;
			}
		}
	}

	public boolean isInRegion(Point2D.Double position) {
		// A cheap extent test comes first. The polygon test then checks a 0.001 by 0.001 box at
		// the point.
		if (boundary == null) return false;
		Extent extent = boundary.getExtent();
		if (extent != null && !extent.contains(position)) return false;
		getGeneralPath();
		if (gp.intersects(position.getX(), position.getY(), 0.001, 0.001)) return true; // todo: rounded start and end points
		return false;
	}

	private GeneralPath getGeneralPath() {
		if (gp == null) {
			gp = new GeneralPath();
			List<Position3D> points = boundary.getPoints();
			for (int i = 0; i < points.size(); i++) {
				Position3D p = points.get(i);
				if (i == 0)
					gp.moveTo((float) p.x, (float) p.y);
				else
					gp.lineTo((float) p.x, (float) p.y);
			}
			// closePath joins the last point to the first, so the boundary need not repeat its
			// start.
			gp.closePath();
		}
		return gp;
	}

	// TODO: this is incredibly slow, there's just no reason any path should be different from its
	// origin region (or the separating "next" region). We should test by place, so just use the
	// parent-child relationships we already have and preseed that information when loading
	// serialized landmarks
	public boolean isInRegion(Pathlike path) {
		if (boundary == null) return false;
		Extent extent = boundary.getExtent();
		if (extent != null) {
			Extent pathextent = path.getExtent();
			// A path counts as inside when any of its points touches the polygon. An invalid path
			// extent skips the quick rejection.
			if (pathextent != null && pathextent.isValid() && extent.isDisjunct(path.getExtent()))
				return false;
		}
		if (gp == null) {
			gp = new GeneralPath();
			List<Position3D> points = boundary.getPoints();
			for (int i = 0; i < points.size(); i++) {
				Position3D p = points.get(i);
				if (i == 0)
					gp.moveTo((float) p.x, (float) p.y);
				else
					gp.lineTo((float) p.x, (float) p.y);
			}
			gp.closePath();
		}
		for (Position3D position : path.getPoints()) // todo: rounded start and end points
			if (gp.intersects(position.getX(), position.getY(), 0.001, 0.001))
				return true;
		return false;
	}

	/**
	 * A null or empty sCountry searches every country. It never returns null, but falls back to a
	 * placeholder region with the requested id.
	 */
	public static Region identify(long regionid, List<Country> countryList, String sCountry) {
		for (Country country : countryList) {
			if (sCountry != null && sCountry.length() > 0 && !sCountry.equals(country.getID())) continue;
			List<Region> regions = country.getRegions();
			for (Region testregion : regions) {
				if (regionid == testregion.getID()) {
					return testregion;
				}
			}
		}
		return new Region(regionid, "[region not found]");
	}
}
