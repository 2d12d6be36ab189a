/*
 * Draws an altitude-over-distance chart of a tour profile, both on screen and into print pages and
 * images. Instance methods read the user settings and their own force flags, then pass everything
 * to the static, class-synchronized printProfile or printProfileNew. Those compute margins and
 * scales, then call the static draw helpers in a fixed order: clear, validity check, axes and
 * labels, level lines, profile fill, name lines, markers, names, caption. paintComponent keeps the
 * returned margins and x scale, and contains uses them to turn a mouse x into a distance for the
 * day's mouse-over landmark, which a click then sends to the associated map panel. The gradient
 * scale, colour scheme, font and section widths are static and so shared by all panels.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.client.data.ProfileScalingInfo;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.GradientColorScheme;
import de.elbelio.tourenplaner.common.tour.GradientProfileSection;
import de.elbelio.tourenplaner.common.tour.Profile;
import de.elbelio.tourenplaner.common.tour.ProfilePoint;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.tour.TourItem;
import de.elbelio.tourenplaner.common.tour.TourItemMarkerType;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;
import de.elbelio.tourenplaner.common.util.OtherUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.text.DecimalFormat;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProfilePanel extends JPanel implements Printable {
	private static final long serialVersionUID = -1L;
	private static final Logger LOG=LoggerFactory.getLogger(ProfilePanel.class);
	/**
	 * Mantissas of the step sequence 0.1, 0.2, 0.5, 1, 2, 5, 10, ... that getLengthStep walks
	 * through; getMarkerStep matches a step against the first two entries to choose the minor tick
	 * spacing.
	 */
	private static final double[] factors = {1.0,2.0,5.0};
	/**
	 * Suffixes at which splitName breaks a long single-word name. Entries are tested in array
	 * order and the first match wins, so "bergpass" is tried before "pass". endsWith is
	 * case-sensitive, so only lowercase endings match.
	 */
	private static final String[] SPLIT_NAMES= {
		"bergpass","pass","höhe","berg","sattel","joch","alm","hof","stein","straße","strasse","bergpaß","paß"
		};
	private Profile profile = null;
	private Day day = null;
	/**
	 * Both profile colours are identical, so the GradientPaint built from them in
	 * drawGradientProfile yields one uniform fill colour.
	 */
	public static final Color PROFILE_COLOR_1 = new Color(0, 0, 255, 255);
	public static final Color PROFILE_COLOR_2 = new Color(0, 0, 255, 255);
	/**
	 * Dashed one-pixel stroke for the white lines under named points; MARKER_STROKE is the
	 * two-pixel dashed variant used for the mouse-over and current-item lines.
	 */
	public static final Stroke ITEM_STROKE = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 1, new float[]{3}, 0);
	public static final Stroke MARKER_STROKE = new BasicStroke(2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 1, new float[]{3}, 0);
	private boolean forceStartAtZero = false;
	private boolean forceShowNoNames = false;
	private boolean forceShowNoAlitutdeLines = false;
	private boolean bHighResolution = false;
	/**
	 * Selects the fill in drawProfileByMode: 1 colours sections by gradient, 2 colours rising and
	 * falling segments, and any other value draws a plain filled area with an outline.
	 */
	private int mode=1;
	/**
	 * Static, so one value is shared by every panel. It is passed to getGradientProfile and is
	 * also read directly by getLengthStep, which only accepts distance steps larger than it.
	 */
	private static double gradientScale=0.1;
	private static final DecimalFormat fmtAltitude = new DecimalFormat("###,##0");
	private static final DecimalFormat fmtLength = new DecimalFormat("###,##0");
	private static final DecimalFormat fmtLengthDetailed = new DecimalFormat("###,##0.0");
	/**
	 * Public and mutable. It is used by drawNames and optimizeTopMargin, and setProfilePointFont
	 * scales its size per marker type.
	 */
	public static Font profileFont=new Font("SansSerif", Font.PLAIN, 12);
	public static final Font copyrightFont=new Font("SansSerif", Font.BOLD, 9);
	public static int textOffsetLeft=4;
	public static int textOffsetRight=4;
	/**
	 * Minimum horizontal pixel gap between two drawn names; a name closer than this to the last
	 * drawn one is skipped, although its icon is still drawn.
	 */
	public static int textMinDistance=8;
	/**
	 * Highlight region bounds in profile distance units; -1 means no region. A region is drawn
	 * only when both bounds are zero or more.
	 */
	private double highlightRegionMin = -1.0;
	private double highlightRegionMax = -1.0;
	private Profile alternativeProfile = null;
	private static final Color highlightColor = new Color(187,224,227);
	private static final Color highlightColorTransparent = new Color(187,224,227,128);
	private TourItem currentItem=null;
	/**
	 * Created on the first gradient-mode draw and then shared by all panels.
	 */
	private static GradientColorScheme colorscheme=null;
	/**
	 * Suppresses only the white lines in drawVerticalWhiteLines; drawNames does not read this
	 * flag.
	 */
	public static boolean globallyNoNames=false;
	/**
	 * Distance of the blue mouse-over line. It is drawn only when greater than zero, so a marker
	 * at distance 0 never shows.
	 */
	public double distMouseOverMarker=-1.0;
	/**
	 * Margins and x scale from the last successful paintComponent. contains uses them to map a
	 * mouse x to a distance, and these defaults apply until the first paint.
	 */
	double lastleftmargin=55.0;
	double lastrightmargin=15.0;
	double lastscalex=1.0;
	public GMMapPanel associatedMappanel=null;
	/**
	 * Landmark of the previous single click; a second click on the same position zooms instead of
	 * only panning.
	 */
	private Landmark lastClickedLandmark=null;
	/**
	 * Text width of "-20.0" and pixel width of the first section, both set by the last
	 * gradient-mode draw of any panel; getSectionWidthRation divides them.
	 */
	private static double testWidth=0.0;
	private static double sectionWidth=0.0;
	
	public ProfilePanel() {
		ComponentListener comp = new ComponentListener() {
			@Override
			public void componentHidden(ComponentEvent e) {
			}

			@Override
			public void componentMoved(ComponentEvent e) {
			}

			@Override
			public void componentResized(ComponentEvent e) {
			}

			@Override
			public void componentShown(ComponentEvent e) {
			}
		};
		this.addComponentListener(comp);
    // Every click, single or double and with any button, goes to onDoubleClicked, which branches
    // on click count and button itself.
    MouseListener mouseListener = new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        onDoubleClicked(e.getX(),e.getY(),e);
        }
    	};
    addMouseListener(mouseListener);
		}

	public void setProfile(Profile profile) {
		this.profile = profile;
		}

	public Profile getProfile() {
		return this.profile;
		}

	public void setDay(Day day) {
		this.day=day;
		}

	public void setCurrentItem(TourItem item) {
		this.currentItem=item;
		}
	
	public TourItem getCurrentItem() {
		return this.currentItem;
		}
		
	public void setbHighResolution(boolean mode) {
		this.bHighResolution=mode;
		}

	public int getMode() {
		return this.mode;
		}
	
	public void setMode(int mode) {
		this.mode=mode;
		}
	
	@Override
	public int print(Graphics g, PageFormat pageFormat, int pageIndex) throws PrinterException {
		// The chart always fits on one page; shifting to the imageable origin keeps it inside the
		// printable area.
		if(pageIndex>=1) return NO_SUCH_PAGE;
		((Graphics2D) g).translate(pageFormat.getImageableX(), pageFormat.getImageableY());
		// Prints at a fixed 300 by 300 size with scaling from the profile alone. Passing false for
		// bscreen leaves the page uncleared and suppresses the current-item line; there is no
		// mouse marker and no highlight.
		printProfile(
			g,
			getShowNames(),
			true,
			getShowAltitudeLines(),
			this.profile,
			false,
			300,300,
			new ProfileScalingInfo(profile,getStartatzero()),
			bHighResolution,
			mode,
			gradientScale,
			currentItem,
			null,
			-1.0,
			-1.0,
			-1.0,
			null
			);
		return PAGE_EXISTS;
		}

	/**
	 * Renders through the static getImage with this panel's settings, so the image gets the
	 * on-screen clearing and current-item line.
	 */
	public BufferedImage getImage(int width, int height) {
		return getImage(
			width,height,
			getShowNames(),
			true,
			getShowAltitudeLines(),
			this.profile,
			new ProfileScalingInfo(profile,getStartatzero()),
			this.bHighResolution,
			this.mode,
			gradientScale,
			this.currentItem,
			false
			);
		}

	/**
	 * Uses printProfileNew, which adds the day's climb row and shows only roadbook names. The
	 * image is returned even when that call draws the error text and returns null.
	 */
	public BufferedImage getImageNew(int width, int height) {
		boolean showNames=getShowNames();
		boolean bShowLevel=getShowAltitudeLines();
		boolean startatzero=this.getStartatzero();
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2=img.createGraphics();
		Paint oldpaint=g2.getPaint();
		g2.setPaint(Color.white);
		g2.setBackground(Color.white);
		// A TYPE_INT_RGB image starts out black, so it is painted white before the chart is drawn
		// on it.
		g2.fill3DRect(0, 0, width, height, true);
		g2.setPaint(oldpaint);
		printProfileNew(
			g2,
			showNames,
			true,
			bShowLevel,
			profile,
			true,
			width,height,
			startatzero,
			this.bHighResolution,
			this.mode,
			gradientScale,
			this.currentItem,
			-1.0,
			false
			);
		g2.dispose();
	  return img;
		}

	/**
	 * Static image export. bscreen is true, so the area is cleared with the white background and
	 * the current-item line is drawn.
	 */
	public static BufferedImage getImage(
			int width, int height,
			boolean showNames, boolean showAxes, boolean bShowLevel,
			Profile profile, ProfileScalingInfo scalingInfo,
			boolean bHighResolution, int mode, double gradientScale,
			TourItem currentItem, boolean bTotalClimb
		) {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2=img.createGraphics();
		Paint oldpaint=g2.getPaint();
		g2.setPaint(Color.white);
		g2.setBackground(Color.white);
		g2.fill3DRect(0, 0, width, height, true);
		g2.setPaint(oldpaint);
		printProfile(
			g2,
			showNames,
			showAxes,
			bShowLevel,
			profile,
			true,
			width,height,
			scalingInfo,
			bHighResolution,
			mode,
			gradientScale,
			currentItem,
			null,
			-1.0,
			-1.0,
			-1.0,
			null
			);
		g2.dispose();
	  return img;
		}
	
	/**
	 * The force flag overrides the user setting; once set it cannot be cleared.
	 */
	public boolean getStartatzero() {
		if(this.forceStartAtZero) return true;
		return UserSettings.getInstance().key_PROFILE_SETZEROALTITUDE.getBoolean();
		}

	public boolean getShowNames() {
		if(this.forceShowNoNames) return false;
		return UserSettings.getInstance().key_PROFILE_SHOWNAMES.getBoolean();
		}

	/**
	 * The force flag here makes the method return true, not false.
	 */
	public boolean getShowAltitudeLines() {
		if(this.forceShowNoAlitutdeLines) return true;
		return UserSettings.getInstance().key_PROFILE_SHOWALTITUDELINES.getBoolean();
		}

	/**
	 * Swing calls contains for hit testing during mouse movement. Besides the normal test, this
	 * updates the day's mouse-over landmark: an x inside the plot maps to distance (x -
	 * lastleftmargin) / lastscalex. For example, with margin 55 and scale 4 pixels per unit, x =
	 * 255 gives distance 50. If no landmark is found, or x is outside the plot, the marker is
	 * reset.
	 */
	@Override
	public boolean contains(int x,int y) {
		Landmark mark=null;
		if(x >= 0 && y >= 0 && x <= getWidth() && y <= getHeight() && day!=null && x > lastleftmargin && x < getWidth() - lastrightmargin) {
			double distance=(x-lastleftmargin)/lastscalex;
			mark=this.day.getLandmarkByDistance(distance);
			if(mark != null) day.setMouseOverMarker(mark, distance, -1);
			}
		if(mark == null && day!=null) day.resetMouseOverMarker();
		return super.contains(x,y);
		}

	/**
	 * Acts on the landmark that contains last set. A left double click at zoom below 13 centres
	 * the map on it and sets zoom 13. Any other click centres the map. If the landmark is at the
	 * same position as the previously clicked one (within 1e-6), it also zooms in for the left
	 * button and out for any other button.
	 */
	public void onDoubleClicked(int xScreenpos,int yScreenpos,MouseEvent e) {
		Landmark mark = this.day != null ? this.day.getMouseOverMarker() : null;
		if(mark != null && this.associatedMappanel !=null) {
			Position3D position=mark.getPosition();
      if(e.getClickCount()>1 && e.getButton()==MouseEvent.BUTTON1 && this.associatedMappanel.getCurrentZoom() < 13) {
      	this.associatedMappanel.panTo(position);
      	this.associatedMappanel.setCurrentZoom(13);
      	}
      else {
				if(this.lastClickedLandmark != null && CoordinateUtils.getRealDistance(this.lastClickedLandmark.getPosition(),position) < 1e-6) {
					this.associatedMappanel.panTo(position);
					if(e.getButton() == MouseEvent.BUTTON1) this.associatedMappanel.zoomIn(-1, -1);
					else this.associatedMappanel.zoomOut(-1, -1);
					}
				else this.associatedMappanel.panTo(position);
				// Only updated on this branch, so the zoom-to-13 double click does not count as a
				// previous click.
				this.lastClickedLandmark=mark;
        }
			}
		}
	
	/**
	 * Immutable result of printProfile that paintComponent keeps for mapping mouse positions.
	 */
	static class MarginsAndScale {
		final double leftMargin;
		final double rightMargin;
		final double scaleX;
		MarginsAndScale( double leftMargin, double rightMargin, double scaleX) {
			this.leftMargin=leftMargin;
			this.rightMargin=rightMargin;
			this.scaleX=scaleX;
			}
		}
	
	@Override
	public void paintComponent(Graphics g) {
		// Uses getProfileScalingInfo, which prefers the day's altitude range, so panels of one day
		// can share a vertical scale.
		MarginsAndScale rc = 
			printProfile(
				g,
				getShowNames(),
				true,
				getShowAltitudeLines(),
				this.profile,
				true,
				getWidth(),getHeight(),
				getProfileScalingInfo(),
				bHighResolution,
				mode,
				gradientScale,
				currentItem,
				this,
				this.distMouseOverMarker,
				this.highlightRegionMin,
				this.highlightRegionMax,
				this.alternativeProfile
			);
		// A null result (no profile or invalid profile) keeps the previous mapping values.
		if(rc != null) {
			lastleftmargin = rc.leftMargin;
			lastrightmargin = rc.rightMargin;
			lastscalex = rc.scaleX;
			}
		}

	/**
	 * Variant of printProfile that always shows axes, optimizes the top margin for roadbook names
	 * and adds a climb row under the distance axis when the profile has a day. It returns {left
	 * margin, right margin, x scale}: all zeros, with nothing drawn, when the profile is null, and
	 * null when the profile is invalid.
	 */
	public static synchronized double[] printProfileNew(
			Graphics g,
			boolean showNames, boolean showAxes, boolean bShowLevel,
			final Profile profile, boolean bscreen, int width, int height,
			boolean startatzero,
			boolean bHighResolution, int mode, double gradientScale,
			final TourItem currentItem, final double distMouseOverMarker,
			boolean bTotalClimb
			) {
		double[] rc=new double[3];
		if(profile==null) return rc;
		Graphics2D g2 = (Graphics2D) g;
		Font oldfont = g2.getFont();
		Object oldAntiAliasingHint=g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		boolean bShowTransparent=UserSettings.getInstance().key_PROFILE_PRINTTRANSPARENT.getBoolean();
		boolean bShowGradientDownwards=UserSettings.getInstance().key_PROFILE_SHOWGRADIENTDOWN.getBoolean();
		boolean bDrawClimb=profile.getDay() != null;
		// The climb row takes 30 extra pixels below the distance labels.
		int climbmargin=bDrawClimb ? 30 : 0; 
		int topmargin=20;
		int bottommargin=27+climbmargin;
		int leftmargin=55;
		int rightmargin=15;
		ProfileScalingInfo psi=new ProfileScalingInfo(profile,startatzero);
		LOG.debug("W: {}, H: {}, PO: {}, PH: {}, S: {}",width,height,psi.offset,psi.height,psi.step);
		// Pixels per distance unit. For example, width 600 and length 106 give (600-55-15)/106 =
		// 5.
		double scalex=(width-leftmargin-rightmargin) / profile.getMaxlength();
		boolean roadbookNamesOnly=true;
		topmargin=optimizeTopMargin(profile,height,g2,oldfont,topmargin,bottommargin,psi,roadbookNamesOnly);
		double scaley=(height-topmargin-bottommargin)/psi.height;
		clearPanel(bscreen, width, height, g2);
		if(! isProfileValid(profile)) {
			drawErrorInfo(width, height, g2);
			return null;
			}
		g2.setColor(Color.black);
		g2.setStroke(new BasicStroke(1));
		drawAxes(width, height, g2, topmargin, bottommargin, leftmargin, rightmargin);
		if(showAxes) {
			drawAltitudeMarks(width, height, g2, bottommargin, leftmargin, rightmargin, psi, scaley);
			// The distance step is passed on so that climb labels use the same decimal format
			// choice.
			double lengthstep=drawDistances(profile, bHighResolution, height, g2, bottommargin, leftmargin, scalex);
			drawClimb(profile, width, height, g2, bDrawClimb, climbmargin, bottommargin, leftmargin, rightmargin, scalex, lengthstep);
			}
		drawAltitudeLines(bShowLevel, width, height, g2, bottommargin, leftmargin, rightmargin, psi, scaley);
		boolean gradientTextDrawn=drawProfileByMode(profile, height, mode, gradientScale, g2, bShowTransparent,
			bShowGradientDownwards, bottommargin, leftmargin, psi, scaley, scalex);
		Color oldcolor= g2.getColor();
		Stroke oldstroke = g2.getStroke();
		drawVerticalWhiteLines(showNames, profile, height, g2, bottommargin, leftmargin, psi.offset, scaley, scalex, oldstroke,roadbookNamesOnly);
		drawMouseOverMarker(height, distMouseOverMarker, g2, topmargin, bottommargin, leftmargin, scalex, oldstroke);
		g2.setColor(PROFILE_COLOR_1);
		drawActualWayPoint(bscreen, height, currentItem, g2, topmargin, bottommargin, leftmargin, scalex);
		drawActualWayPoint(bscreen, height, currentItem, g2, topmargin, bottommargin, leftmargin, scalex);
		g2.setColor(oldcolor);
		g2.setStroke(oldstroke);
		if(showNames) {
			drawNames(profile, height, g2, oldfont, bottommargin, leftmargin, psi.offset, scalex, scaley, roadbookNamesOnly);
			}
		drawCopyright(showAxes, width, height, mode, g2, bottommargin, rightmargin, gradientTextDrawn);
		g2.setFont(oldfont);
		g2.setColor(oldcolor);
		g2.setStroke(oldstroke);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntiAliasingHint);
		fillResult(rc, leftmargin, rightmargin, scalex);
		return rc;
		}

	private static void drawProfileBoundaryLine(Profile profile, int height, Graphics2D g2, double bottommargin, double leftmargin,
			ProfileScalingInfo psi, double scalex, double scaley, Paint oldpaint, double highlightRegionMin) {
		ProfilePoint startpoint=profile.get(0);
		double startlength=(startpoint.getDistance()+highlightRegionMin)*scalex;
		double startheight=(startpoint.getAltitude()-psi.offset)*scaley;
		for(ProfilePoint point:profile.getProfilePoints()) {
			ProfilePoint p = point;
			double length=(p.getDistance()+highlightRegionMin)*scalex;
			double pointheight=(p.getAltitude()-psi.offset)*scaley;
			g2.draw(new Line2D.Double(leftmargin+startlength,height-startheight-bottommargin,leftmargin+length,height-pointheight-bottommargin));
			startlength=length;
			startheight=pointheight;
			}
		g2.setPaint(oldpaint);
		}

	/**
	 * Each named point gets text rotated 270 degrees so it reads upward. The text is anchored
	 * textOffsetLeft pixels right of the point and 5 pixels above it, lifted further by the icon
	 * height. Names longer than 12 characters may be split into two lines, placed half a font size
	 * above and below the anchor. The transform and font are restored after every point.
	 */
	private static void drawNames(Profile profile, int height, Graphics2D g2, Font oldfont,
			double bottommargin, double leftmargin, double profileoffset, double scalex, double scaley, boolean roadbookNamesOnly) {
		g2.setColor(Color.black);
		g2.setStroke(new BasicStroke(1));
		g2.setFont(profileFont);
		AffineTransform oldtransform=g2.getTransform();
		double lastlength=0.0;
		for(ProfilePoint p:profile.getProfilePoints()) {
			String name=getPointName(roadbookNamesOnly, p);
			if(OtherUtils.isValid(name)) {
				ImageIcon iconSymbol=getProfilePointImage(p);
				Point2D iconMetrics=getProfilePointImageMetrics(iconSymbol);
				setProfilePointFont(g2, p);
				double length=leftmargin+p.getDistance()*scalex + textOffsetLeft;
				double pointheight=height-bottommargin-(p.getAltitude()-profileoffset)*scaley - 5.0;
				int addMinDist=0;
				// lastlength is the x of the last drawn name, so closely spaced names are thinned
				// out left to right.
				if(length-lastlength > textMinDistance + addMinDist) {
					AffineTransform trans = AffineTransform.getRotateInstance(
							Math.toRadians(270), length, pointheight - iconMetrics.getY() - 5);
					g2.transform(trans);
					String[] nameSplit=splitName(name);
					if(nameSplit.length > 1) {
						int delta=((g2.getFont().getSize()-1)/2);
						g2.drawString(nameSplit[0],(float) length,(float) (pointheight - iconMetrics.getY() - delta - 5));
						g2.drawString(nameSplit[1],(float) length,(float) (pointheight - iconMetrics.getY() + delta - 5));
						addMinDist=delta;
						}
					else {
						g2.drawString(name,(float) length,(float) (pointheight - iconMetrics.getY() - 5));
						addMinDist=0;
						}
					g2.setTransform(oldtransform);
					lastlength=length;
					}
				if(iconSymbol !=null)
					g2.drawImage(iconSymbol.getImage(),(int)(length-iconMetrics.getX()/2.0-3),(int)( pointheight - iconMetrics.getY()),null); 
				if(p.getMarkerType() != null)
					g2.setFont(profileFont);
				}
			g2.setFont(oldfont);
			g2.setTransform(oldtransform);
			} // For all ProfilePoints 
		}

	private static String getPointName(boolean roadbookNamesOnly, ProfilePoint p) {
		String name=p.getPointName(roadbookNamesOnly);
		return name;
		}

	/**
	 * Draws the climb row: a rotated "Hm" caption, then a tick under the distance axis wherever
	 * the day's cumulative climb reaches a multiple of the climb step, each with a rotated label.
	 * The first label, "0", gets no tick. setTransform replaces the whole transform with the
	 * rotation instead of adding to it.
	 */
	private static void drawClimb(Profile profile, int width, int height, Graphics2D g2, boolean bDrawClimb, double climbmargin,
			double bottommargin, double leftmargin, double rightmargin, double scalex, double lengthstep) {
		if(bDrawClimb) {
			double climb, climbdistance, markdist;
			String s="Hm";
			double textwidth=g2.getFontMetrics(g2.getFont()).stringWidth(s);
			double textheight=12.0;
			g2.setColor(Color.gray);
			int x=(int) (leftmargin-8.0);
			int y=(int) (height - bottommargin + climbmargin+22.0);
			AffineTransform oldtransform = g2.getTransform();
	    AffineTransform trans = AffineTransform.getRotateInstance(
	    		Math.toRadians(270), x, y);
      g2.setTransform(trans);
			g2.drawString(s, x, y);
      g2.setTransform(oldtransform);
      double totalclimb=profile.getDay().getTotalclimb();
      double climbStep=getClimbStep(totalclimb);
      for(climb=0.0;climb < totalclimb; climb+=climbStep) {
      	climbdistance=0.0;
        if(climb>1e-8) climbdistance=profile.getDay().getClimbDistance(climb);
        markdist=climbdistance*scalex;
        if(climb>0.0) g2.draw(new Line2D.Double(leftmargin+markdist,height-bottommargin+15.0,leftmargin+markdist,height-bottommargin));
        s="";
				if(lengthstep < 0.9999) s=fmtLengthDetailed.format(climb);
				else s=fmtLength.format(climb);
				textwidth=g2.getFontMetrics(g2.getFont()).stringWidth(s);
				x=(int) (leftmargin + markdist + 6.0);
				y=(int) (height - bottommargin + climbmargin+12.0+10.0);
        oldtransform=g2.getTransform();
        trans = AffineTransform.getRotateInstance(
  	    		Math.toRadians(270), x, y);
				g2.setTransform(trans);
				g2.drawString(s, x, y);
	      g2.setTransform(oldtransform);
      	}
      // After the loop, climb is one step past the last labelled value, so this steps back to it.
      // The total is labelled at the right edge only when it exceeds that value by more than 30 %
      // of a step. For example, total 1450 with step 100 leaves 50 > 30 and adds the label; total
      // 1430 leaves 30 and does not.
      climb=climb-climbStep;
      if(totalclimb-climb>0.3*climbStep) {
        g2.draw(new Line2D.Double(width-rightmargin,height-bottommargin+15.0,width-rightmargin,height-bottommargin));
        s="";
				if(lengthstep < 0.9999) s=fmtLengthDetailed.format(totalclimb);
				else s=fmtLength.format(totalclimb);
				textwidth=g2.getFontMetrics(g2.getFont()).stringWidth(s);
				x=(int) (width - rightmargin + 6.0);
				y=(int) (height - bottommargin + climbmargin+12.0+10.0);
	      oldtransform=g2.getTransform();
		    trans = AffineTransform.getRotateInstance(
			    Math.toRadians(270), x, y);
					g2.setTransform(trans);
					g2.drawString(s, x, y);
		      g2.setTransform(oldtransform);
        }
			g2.setColor(Color.black);
			} // if DrawClimb
		}

	/**
	 * Climb label spacing: 50 below 700, 100 from 700 up to 2000 inclusive, 200 above.
	 */
	private static double getClimbStep(double totalclimb) {
		if(totalclimb < 700.0) return 50;
		else if(totalclimb <= 2000.0) return 100.0;
		return 200.0;
		}

	/**
	 * Names of 12 characters or fewer stay whole. Longer names with hyphen, space or underscore
	 * separators break at the separator after the middle word: "Passo dello Stelvio" has 3 parts,
	 * p = 1, pos = -1+6+6 = 11, giving "Passo dello" and "Stelvio". Empty parts from doubled
	 * separators still add 1, which keeps pos aligned. A single word breaks before the first
	 * matching suffix, with a hyphen added to the first part.
	 */
	private static String[] splitName(String name) {
		if(name!=null && name.length()>12) {
			String[] s=name.split("[- _]");
			int splitLen = s.length;
			if(splitLen>=2) {
				int p=(splitLen-1)/2;
				int pos=-1;
				for(int i=0;i<=p;i++) {
					pos+=s[i].length()+1;
					}
				return new String[] {name.substring(0,pos),name.substring(pos+1)};
				}
			else {
				for(String h:SPLIT_NAMES) {
					if(name.endsWith(h)) {
						int pos=name.length()-h.length();
						return new String[] {name.substring(0,pos)+"-",name.substring(pos)};
						}
					}
				}
			}
		return new String[] {name};
		}

	/**
	 * Returns the top margin that lets the highest rotated label fit above its point.
	 * metersPerPixel holds pixels per altitude unit. Each named point limits it to (available
	 * height - text width - icon width) / (altitude - offset). The resulting plot height is never
	 * less than half the available height or 20 pixels. Example: height 300, margins 20 and 27
	 * give 253 pixels; range 1000 gives 0.253; a point at the top with 100-pixel text gives 0.153,
	 * so the plot is 153 pixels and the top margin is 300-153-27 = 120.
	 */
	private static int optimizeTopMargin(Profile profile, int height, Graphics2D g2, Font oldfont, int topmargin,
			int bottommargin, ProfileScalingInfo psi, boolean roadbookNamesOnly) {
		final int availableHeight=height-(topmargin+bottommargin);
		int minHillsPixels=20;
		minHillsPixels=Math.max(20,availableHeight/2);
		double metersPerPixel=availableHeight/psi.height;
		g2.setFont(profileFont);
		for(ProfilePoint p:profile.getProfilePoints()) {
			String name=getPointName(roadbookNamesOnly, p);
			if(OtherUtils.isValid(name)) {
				setProfilePointFont(g2, p);
				final FontMetrics fontMetrics = g2.getFontMetrics(g2.getFont());
				// Rotated text extends vertically, so its string width plus the icon width is the
				// vertical space the label needs.
				final int symbolwidth=(int) Math.ceil(getProfilePointImageMetrics(p).getX());
				int textwidth=0;
				String[] nameSplit=splitName(name);
				if(nameSplit.length > 1) {
					int first = fontMetrics.stringWidth(nameSplit[0]);
					int second= fontMetrics.stringWidth(nameSplit[1]);
					textwidth=Math.max(first, second) + symbolwidth;
					}
				else textwidth= fontMetrics.stringWidth(name) + symbolwidth;
				if(p.getMarkerType() != null)
					g2.setFont(profileFont);
				double availablePixels=(availableHeight - textwidth);
				double minRequiredMetersPerPixel=availablePixels / (p.getAltitude() - psi.offset);
				if(metersPerPixel > minRequiredMetersPerPixel) metersPerPixel=minRequiredMetersPerPixel;
				}
			}
		g2.setFont(oldfont);
		int heightWithoutTextOfHighestAllowed=(int) (metersPerPixel * psi.height);
		int retTopMargin = height - (Math.max(minHillsPixels, heightWithoutTextOfHighestAllowed) + bottommargin);
		return retTopMargin;
		}

	/**
	 * Centres the localized no-tour message in the drawing area.
	 */
	private static void drawErrorInfo(int width, int height, Graphics2D g2) {
		String s = TPStrings.get("ERROR_NOTOUR_COMBO");
		double textwidth = g2.getFontMetrics(g2.getFont()).stringWidth(s);
		int x = width / 2 - (int) (textwidth / 2.0);
		int y = height / 2;
		g2.drawString(s, x, y);
		}

	/**
	 * Only screen and image drawing clear the area, using the background colour; print drawing
	 * draws over the page as it is.
	 */
	private static void clearPanel(boolean bscreen, int width, int height, Graphics2D g2) {
		if(bscreen) g2.clearRect(0, 0, width, height);
		}

	private static void fillResult(double[] rc, double leftmargin, double rightmargin, double scalex) {
		rc[0] = leftmargin;
		rc[1] = rightmargin;
		rc[2] = scalex;
		}

	/**
	 * A zero or negative distance means no marker. Only the stroke is restored here; the caller
	 * resets the colour.
	 */
	private static void drawMouseOverMarker(int height, double distMouseOverMarker, Graphics2D g2, double topmargin,
			double bottommargin, double leftmargin, double scalex, Stroke oldstroke) {
		if(distMouseOverMarker>0.0) {
			g2.setStroke(MARKER_STROKE);
			g2.setColor(Color.blue);
			double length=distMouseOverMarker*scalex;
			g2.draw(new Line2D.Double(leftmargin+length,height-bottommargin,leftmargin+length,topmargin));
			g2.setStroke(oldstroke);
			}
		}

	private static void drawAltitudeLines(
			boolean bShowLevel, int width, int height, Graphics2D g2, double bottommargin, double leftmargin, double rightmargin,
			ProfileScalingInfo psi, double scaley) {
		double markheight;
		if(bShowLevel) {
			Color colorLines=new Color(192,192,192,128);
			// The 1e-4 tolerance keeps the top line, which accumulated floating-point steps could
			// otherwise just miss.
			for(double h=psi.offset; h<=psi.offset+psi.height+1e-4;h+=psi.step) {
				markheight=height-(h-psi.offset)*scaley-bottommargin;
				g2.setColor(colorLines);
				g2.draw(new Line2D.Double(leftmargin,markheight,width-rightmargin,markheight));
				}
			}
		}

	/**
	 * Draws ticks for every level on both side axes, with labels only on the left, right-aligned 8
	 * pixels from the axis. A label is skipped when it would overlap the previous, lower one:
	 * levels go upward, so y falls and must stay more than one text height above the last label.
	 */
	private static void drawAltitudeMarks(
			int width, int height, Graphics2D g2, double bottommargin, double leftmargin, double rightmargin,
			ProfileScalingInfo psi, double scaley) {
		FontMetrics fontMetrics = g2.getFontMetrics(g2.getFont());
		int textHeight=fontMetrics.getHeight();
		double markheight;
		String s;
		double textwidth;
		double marklen=3.0;
		int x;
		int y;
		int lastTextY=Integer.MAX_VALUE;
		double lasth=Double.NaN;
		// The h != lasth test stops the loop when the step is too small to change h, which would
		// otherwise loop forever.
		for(double h=psi.offset; h<=psi.offset+psi.height+1e-4 && h!=lasth ;h+=psi.step) {
			lasth=h;
			markheight=height-(h-psi.offset)*scaley-bottommargin;
			g2.draw(new Line2D.Double(leftmargin-6.0,markheight,leftmargin+marklen,markheight));
			g2.draw(new Line2D.Double(width - rightmargin-marklen,markheight,width - rightmargin+6.0,markheight));
			y=(int) (markheight+4.0);
			if(y+textHeight < lastTextY) {
				s=fmtAltitude.format(h);
				textwidth=fontMetrics.stringWidth(s);
				x = (int)( leftmargin-8.0-textwidth +0.5);
				g2.drawString(s,x,y);
				lastTextY=y;
				}
			}
		}

	private static void drawAxes(int width, int height, Graphics2D g2, double topmargin, double bottommargin, double leftmargin,
			double rightmargin) {
		// y-Axis
		g2.draw(new Line2D.Double(leftmargin,height-bottommargin,leftmargin,topmargin));
		// x-Axis
		g2.draw(new Line2D.Double(leftmargin,height-bottommargin,width-rightmargin,height-bottommargin));
		// right
		g2.draw(new Line2D.Double(width-rightmargin,height-bottommargin,width-rightmargin,topmargin));
		}

	private static final BasicStroke px1Stroke=new BasicStroke(1);
	/**
	 * Main drawing routine for the screen, images and printing. Without axes all margins are zero
	 * and the profile fills the area. With axes, the top margin is optimized only when names are
	 * shown. A null profile clears the whole area, even when printing, and returns null; an
	 * invalid profile draws the error text and returns null.
	 */
	public static synchronized MarginsAndScale printProfile(
			Graphics g,
			boolean showNames, boolean showAxes, boolean bShowLevel,
			final Profile profile, boolean bscreen, int width, int height,
			ProfileScalingInfo psi,
			boolean bHighResolution, int mode, double gradientScale,
			TourItem currentItem, final ProfilePanel container, final double distMouseOverMarker,
			double highlightRegionMin, double highlightRegionMax, Profile alternativeProfile
			) {
		boolean roadbookNamesOnly=false;
		if(profile==null) {
			clearPanel(true, width, height, (Graphics2D) g);
			return null;
			}
		LOG.debug("Hmin: {}, HMax: {}",profile.getMinheight(),profile.getMaxheight());
		Graphics2D g2 = (Graphics2D) g;
		Font oldfont=g2.getFont();
		boolean bShowTransparent=UserSettings.getInstance().key_PROFILE_PRINTTRANSPARENT.getBoolean();
		boolean bShowGradientDownwards=UserSettings.getInstance().key_PROFILE_SHOWGRADIENTDOWN.getBoolean();
		Object oldAntiAliasingHint=g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int topmargin=20;
		int bottommargin=27;
		int leftmargin=55;
		int rightmargin=20;
		LOG.debug(String.format("W: %d, H: %d, PO: %.0f, PH: %.0f, S: %.0f",width,height,psi.offset,psi.height,psi.step));
		if(!showAxes) {
			leftmargin=0;
			bottommargin=0;
			rightmargin=0;
			topmargin=0;
			}
		else {
			if(!showNames) topmargin=20;
			else topmargin=optimizeTopMargin(profile,height,g2,oldfont,topmargin,bottommargin,psi,roadbookNamesOnly);
			}
		double scaley=(height-topmargin-bottommargin)/psi.height;
		clearPanel(bscreen, width, height, g2);
		if(! isProfileValid(profile)) {
			drawErrorInfo(width, height, g2);
			return null;
			}
		g2.setColor(Color.black);
		g2.setStroke(px1Stroke);
		LOG.debug("W: {}, H: {}, T: {}, B: {}, L: {}, R: {}",width,height,topmargin,bottommargin,leftmargin,rightmargin);
		double scalex=(width-leftmargin-rightmargin) / profile.getMaxlength();
		if(showAxes) {
			drawAxes(width, height, g2, topmargin, bottommargin, leftmargin, rightmargin);
			drawAltitudeMarks(width, height, g2, bottommargin, leftmargin, rightmargin, psi, scaley);
			drawDistances(profile, bHighResolution, height, g2, bottommargin, leftmargin, scalex);
			}
		
		drawAltitudeLines(bShowLevel, width, height, g2, bottommargin, leftmargin, rightmargin, psi, scaley);
		boolean gradientTextDrawn=drawProfileByMode(profile, height, mode, gradientScale, g2, bShowTransparent,
			bShowGradientDownwards, bottommargin, leftmargin, psi, scaley, scalex);
		Color oldcolor= g2.getColor();
		Stroke oldstroke = g2.getStroke();
		drawVerticalWhiteLines(showNames, profile, height, g2, bottommargin, leftmargin, psi.offset, scaley, scalex, oldstroke,false);
		// Check highlightRegionMin and highlightRegionMax
		if(highlightRegionMin>=0.0 && highlightRegionMax>=0.0) {
			g2.setColor(highlightColor);
			g2.setStroke(px1Stroke);
			double length1=highlightRegionMin*scalex;
			double length2=highlightRegionMax*scalex;
			Paint oldpaint=g2.getPaint();
			g2.setPaint(highlightColorTransparent);
			// Pixel coordinates are truncated to int here, so the box can be up to a pixel off
			// from the edge lines drawn as doubles.
			g2.fill3DRect((int) (leftmargin+length1), topmargin, (int)(length2-length1), height-bottommargin-topmargin, true);
			g2.setPaint(oldpaint);
			g2.draw(new Line2D.Double(leftmargin+length1,height-bottommargin,leftmargin+length1,topmargin));
			g2.draw(new Line2D.Double(leftmargin+length2,height-bottommargin,leftmargin+length2,topmargin));
			if(alternativeProfile != null && alternativeProfile.getSize()!=0) {
				g2.setColor(Color.red);
		  	ProfilePoint startpoint=alternativeProfile.get(0);
		  	double startlength=(startpoint.getDistance()+highlightRegionMin)*scalex;
		  	double startheight=(startpoint.getAltitude()-psi.offset)*scaley;
		  	for(int i=1;i<alternativeProfile.getSize();i++) {
		  		ProfilePoint p = alternativeProfile.get(i);
		    	double length=(p.getDistance()+highlightRegionMin)*scalex;
		    	double pointheight=(p.getAltitude()-psi.offset)*scaley;
		    	g2.draw(new Line2D.Double(leftmargin+startlength,height-startheight-bottommargin,leftmargin+length,height-pointheight-bottommargin));
		    	startlength=length;
		    	startheight=pointheight;
					}
				}
			}
		drawMouseOverMarker(height, distMouseOverMarker, g2, topmargin, bottommargin, leftmargin, scalex, oldstroke);
		g2.setColor(PROFILE_COLOR_1);
		drawActualWayPoint(bscreen, height, currentItem, g2, topmargin, bottommargin, leftmargin, scalex);
		drawActualWayPoint(bscreen, height, currentItem, g2, topmargin, bottommargin, leftmargin, scalex);
		g2.setColor(oldcolor);
		g2.setStroke(oldstroke);
		if(showNames) {
			drawNames(profile, height, g2, oldfont, bottommargin, leftmargin, psi.offset, scalex, scaley,roadbookNamesOnly);
			}
		drawCopyright(showAxes, width, height, mode, g2, bottommargin, rightmargin, gradientTextDrawn);
		g2.setFont(oldfont);
		g2.setColor(oldcolor);
		g2.setStroke(oldstroke);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntiAliasingHint);
		return new MarginsAndScale(leftmargin, rightmargin, scalex);
		}

	/**
	 * Only mode 1 can return true, which means gradient labels were drawn along the base;
	 * drawCopyright then lifts its text to clear them.
	 */
	private static boolean drawProfileByMode(Profile profile, int height, int mode, double gradientScale, Graphics2D g2, boolean bShowTransparent,
			boolean bShowGradientDownwards, double bottommargin, double leftmargin, ProfileScalingInfo psi, double scaley,
			double scalex) {
		if(mode == 1) {
			return drawProfileModeGradient(profile, height, gradientScale, g2, bShowTransparent, bShowGradientDownwards, bottommargin, leftmargin, psi, scaley, scalex);
			}
		else if(mode == 2) {
			drawProfileModeUpDown(profile, height, g2, bottommargin, leftmargin, psi, scaley, scalex);
			}
		else {
			Paint oldpaint = g2.getPaint();
			drawGradientProfile(profile, height, g2, bottommargin, leftmargin, psi, scaley, scalex);
			// Draw border line
			drawProfileBoundaryLine(profile, height, g2, bottommargin, leftmargin, psi, scalex, scaley, oldpaint,0.0);
			}
		return false;
		}

	/**
	 * Fills a trapezoid down to the base for each segment: blue when the altitude rises or stays
	 * level, yellow when it falls. Segments narrower than one pixel are not drawn and do not
	 * advance the start point, so the next drawn trapezoid spans from the last drawn point and
	 * merges them.
	 */
	private static void drawProfileModeUpDown(Profile profile, int height, Graphics2D g2, double bottommargin, double leftmargin,
			ProfileScalingInfo psi, double scaley, double scalex) {
		Paint oldpaint = g2.getPaint();
		double lastlength = profile.get(0).getDistance();
		double lastpointheight = profile.get(0).getAltitude();
		for(int i = 1;i<profile.getSize(); i++) {
			ProfilePoint p = profile.get(i);
			double length = p.getDistance();
			double pointheight = p.getAltitude();
			double delta = pointheight - lastpointheight;
			g2.setPaint( (delta >= 0.0) ? PROFILE_COLOR_1 : Color.yellow);
 			double x1 = leftmargin + lastlength * scalex;
 			double x2 = leftmargin + length * scalex;
 			if(x2-x1>1.0) {
				double y0 = height - bottommargin;
				double y1 = height - bottommargin - (lastpointheight - psi.offset) * scaley;
				double y2 = height - bottommargin - (pointheight - psi.offset) * scaley;
				GeneralPath gpath=new GeneralPath();
				gpath.moveTo(x1,y0);
				gpath.lineTo(x2,y0);
				gpath.lineTo(x2,y2);
				gpath.lineTo(x1,y1);
				gpath.lineTo(x1,y0);
				g2.fill(gpath);
				lastpointheight = pointheight;
				lastlength = length;
 				} // if(x2-x1>1.0)
 			} 
		g2.setPaint(oldpaint);
		}

	/**
	 * Fills each gradient section as a trapezoid coloured by its gradient and draws a separator at
	 * its end in the same colour. Gradient values are then printed centred over each complete
	 * section, but only if the first section with non-zero width is wider than the text "-20.0".
	 * Returns whether labels were printed.
	 */
	private static boolean drawProfileModeGradient(Profile profile, int height, double gradientScale, Graphics2D g2,
			boolean bShowTransparent, boolean bShowGradientDownwards, double bottommargin, double leftmargin, ProfileScalingInfo psi,
			double scaley, double scalex) {
		boolean retValue=false;
		List<GradientProfileSection> gradientprofile=profile.getGradientProfile(gradientScale, false);
		if(colorscheme==null) colorscheme=new GradientColorScheme();
		Paint oldpaint=g2.getPaint();
		sectionWidth=0.0;
		for(GradientProfileSection section:gradientprofile) {
				double gradient=getGradient(bShowGradientDownwards, section);
				g2.setPaint(getColorFromSchema(bShowTransparent, section, gradient));
				double x1 = leftmargin + (section.getBegin()) * scalex;
				double x2 = leftmargin + (section.getEnd()) * scalex;
				double y0 = height - bottommargin;
				double y1 = height - bottommargin - (section.getStartheight() - psi.offset) * scaley;
				double y2 = height - bottommargin - (section.getEndheight() - psi.offset) * scaley;
				if(x2-x1>1.0) {
					GeneralPath gpath=new GeneralPath();
					gpath.moveTo(x1,y0);
					gpath.lineTo(x2,y0);
					gpath.lineTo(x2,y2);
					gpath.lineTo(x1,y1);
					gpath.lineTo(x1,y0);
					g2.fill(gpath);
	     		}
				// sectionWidth is reset to zero above, so it takes the width of the first section
				// with non-zero width; getSectionWidthRation reads it later.
				if(sectionWidth==0) { // Width of first section
					sectionWidth=(section.getEnd()-section.getBegin())*scalex;
					}
				g2.draw(new Line2D.Double(leftmargin+section.getEnd()*scalex,height-bottommargin,leftmargin+section.getEnd()*scalex,height-bottommargin-(section.getEndheight()-psi.offset)*scaley));
			}
		g2.setPaint(oldpaint);
		FontMetrics fontMetrics = g2.getFontMetrics(g2.getFont());
		testWidth= fontMetrics.stringWidth("-20.0");
		if(sectionWidth>testWidth) { // Print Gradient
			retValue=true;
			for(GradientProfileSection section:gradientprofile) {
				if(! section.isIncomplete()) {
				  String sGradient = fmtLengthDetailed.format(section.getGradient());
				  double textwidth=g2.getFontMetrics(g2.getFont()).stringWidth(sGradient);
				  double x=((leftmargin + (section.getBegin()) * scalex)+(leftmargin + (section.getEnd()) * scalex))/2.0-textwidth/2.0;
				  double y=height - bottommargin - 4.0;
				  g2.setColor(getGradientColor(section, bShowGradientDownwards, bShowTransparent));
				  g2.drawString(sGradient, (float)x, (float) y);
					}
				}
			}
		g2.setPaint(oldpaint);
		return retValue;
		}

	/**
	 * With downward gradients shown, descents use their absolute value and so get the same colours
	 * as equal ascents.
	 */
	private static double getGradient(boolean bShowGradientDownwards, GradientProfileSection section) {
		return bShowGradientDownwards ? Math.abs(section.getGradient()) : section.getGradient();
		}

	/**
	 * Label colour: above 9.5 % it is white for transparent sections without detailed height and
	 * light gray otherwise; at 9.5 % or less it is gray.
	 */
	private static Color getGradientColor(GradientProfileSection section, boolean bShowGradientDownwards, boolean showTransparent) {
		if(getGradient(bShowGradientDownwards, section)>9.5) {
			return showTransparent && !section.isHasDetailedHeight() ? Color.WHITE : Color.LIGHT_GRAY;
			}
		return Color.GRAY;
		}

	/**
	 * Sections without detailed height use alpha 64 when transparent printing is on.
	 */
	private static Color getColorFromSchema(boolean bShowTransparent, GradientProfileSection section,double gradient) {
		if(bShowTransparent && !section.isHasDetailedHeight()) {
			return colorscheme.getColor(gradient,(short)64);
			}
		return colorscheme.getColor(gradient);
		}

	/**
	 * Builds one area from the base at the left margin, up to the first point, along all points,
	 * and down to the base under the last point. The paint runs from the base to the top of the
	 * scaled altitude range.
	 */
	private static void drawGradientProfile(Profile profile, int height, Graphics2D g2, double bottommargin, double leftmargin,
			ProfileScalingInfo psi, double scaley, double scalex) {
		GradientPaint paint = new GradientPaint(0,(float)(height-bottommargin),PROFILE_COLOR_1,0,(float)(height - psi.height * scaley - bottommargin),PROFILE_COLOR_2);
		g2.setPaint(paint);
		GeneralPath gpath = new GeneralPath();
		gpath.moveTo(leftmargin, height - bottommargin);
		for(int i=0; i<profile.getSize(); i++) {
			ProfilePoint p = profile.get(i);
			double length = p.getDistance() * scalex;
			double pointheight = (p.getAltitude() - psi.offset) * scaley;
			if(i == 0) {
				gpath.lineTo(leftmargin, height - pointheight - bottommargin);
				}
			gpath.lineTo(leftmargin+length, height - pointheight - bottommargin);
			if(i == profile.getSize()-1) {
				gpath.lineTo(leftmargin+length, height-bottommargin);
				}
			}
		g2.fill(gpath);
		gpath.closePath();
		}

	/**
	 * Draws 3-pixel minor ticks at the marker step and 8-pixel major ticks at the length step,
	 * with labels centred under the major ticks. Labels use one decimal when the step is below 1.
	 * The step is returned for the climb row.
	 */
	private static double drawDistances(Profile profile, boolean bHighResolution, int height, Graphics2D g2, double bottommargin, double leftmargin,
			double scalex) {
		double dist,markdist;
		double profilelength=profile.getMaxlength();
		double lengthstep=getLengthStep(scalex,profile.getMaxlength(),bHighResolution);
		double markerstep=getMarkerStep(lengthstep);
		for(dist=0.0;dist <= profilelength; dist+=markerstep) {
			markdist=dist*scalex;
			g2.draw(new Line2D.Double(leftmargin+markdist,height-bottommargin+3.0,leftmargin+markdist,height-bottommargin));
			}
		for(dist=0.0;dist <= profilelength; dist+=lengthstep) {
			markdist=dist*scalex;
			g2.draw(new Line2D.Double(leftmargin+markdist,height-bottommargin+8.0,leftmargin+markdist,height-bottommargin));
			String s="";
			if(lengthstep < 0.9999) s=fmtLengthDetailed.format(dist);
			else s=fmtLength.format(dist);
			double textwidth=g2.getFontMetrics(g2.getFont()).stringWidth(s);
			int x=(int) (leftmargin + markdist - textwidth/2.0);
			int y=(int) (height - bottommargin + 20.0);
			g2.drawString(s, x, y);
			}
		return lengthstep;
		}

	/**
	 * Draws the localized caption near the lower right inside the plot: gray in mode 1, white in
	 * other modes. It sits 18 pixels above the base when gradient labels were drawn and 10
	 * otherwise.
	 */
	private static void drawCopyright(boolean showAxes, int width, int height, int mode, Graphics2D g2, double bottommargin,
			double rightmargin, boolean gradientTextDrawn) {
		if(showAxes) {
			g2.setFont(copyrightFont);
			g2.setColor(mode != 1 ? Color.white : Color.GRAY);
			double textwidth=g2.getFontMetrics(g2.getFont()).stringWidth(TPStrings.get("COMMON_MSGBOX_TITLE"));
			g2.drawString(TPStrings.get("COMMON_MSGBOX_TITLE"), (float) (width - rightmargin - textwidth - 10.0), 
					(float) (height - bottommargin - (gradientTextDrawn ? 18.0 : 10.0)));
			}
		}

	/**
	 * Red dashed line at the current item's distance, drawn only on screen and in images.
	 */
	private static void drawActualWayPoint(boolean bscreen, int height, TourItem currentItem, Graphics2D g2, double topmargin, double bottommargin, double leftmargin,
			double scalex) {
		if(bscreen && currentItem != null) {
			g2.setStroke(MARKER_STROKE);
			double length = currentItem.getDistance() * scalex;
			g2.setColor(Color.red);
			g2.draw(new Line2D.Double(leftmargin+length,height-bottommargin,leftmargin+length,topmargin));
			}
		}

	/**
	 * White dashed line from the base up to each named point, drawn over the profile fill. Points
	 * whose tour item has a custom name of a single space are skipped.
	 */
	private static void drawVerticalWhiteLines(boolean showNames, Profile profile, int height, Graphics2D g2, double bottommargin, double leftmargin,
			double profileoffset, double scaley, double scalex, Stroke oldstroke, boolean roadbookNamesOnly) {
		if(showNames && !globallyNoNames) {
			g2.setStroke(ITEM_STROKE);
			g2.setColor(Color.white);
			for(ProfilePoint p:profile.getProfilePoints()) {
				String name=getPointName(roadbookNamesOnly, p);
				if(OtherUtils.isValid(name)) {
					TourItem touritem=p.getTourItem();
					if(touritem==null || ! " ".equals(touritem.getCustomName())) {
						double length=p.getDistance()*scalex;
						double pointheight=(p.getAltitude()-profileoffset)*scaley;
						g2.draw(new Line2D.Double(leftmargin+length,height-bottommargin,leftmargin+length,height-pointheight-bottommargin));
						}
					}
				}
			g2.setStroke(oldstroke);
			}
		}
	
	/**
	 * One-way switch; nothing shown resets it.
	 */
	public void forceStartAtZero() {
		this.forceStartAtZero=true;
		}
	
	public void forceShowNoNames() {
		this.forceShowNoNames=true;
		}
	
	/**
	 * Changes the static scale, so it affects every panel on its next draw.
	 */
	public void setGradientScale(double d) {
		gradientScale=d;
		}

	public double getGradientScale() {
		return gradientScale;
		}
	
	public boolean hasValidProfile() {
		return isProfileValid(profile);
		}
	
	/**
	 * A profile needs at least two points, a length of at least 0.0001 and a maximum height of at
	 * least 0.0001; one whose highest altitude is zero or below is rejected.
	 */
	public static boolean isProfileValid(Profile profile) {
		if(profile == null) return false;
		if(profile.getSize()<2 || profile.getMaxlength() < 0.0001 || profile.getMaxheight() < 0.0001) return false;
		return true;
		}

	/**
	 * Walks the sequence 0.2 (high resolution) or 0.5, then 1, 2, 5, 10, ... until the step is at
	 * least the minimum pixel gap apart and larger than gradientScale. The gap is 30 pixels for
	 * high-resolution profiles shorter than 100, otherwise 50. Example: scale 5, normal resolution
	 * gives 2.5, 5, 10, 25, then 50 pixels, so the step is 10. If xScale is not positive, only the
	 * gradientScale condition applies.
	 */
	private static double getLengthStep(double xScale, double maxLemngth, boolean highResolution) {
		double minStepDist = maxLemngth < 100.0 && highResolution ? 30.0 : 50.0;
		double factor = 0.1;
		int idx=highResolution ? 1 : 2;
		while((xScale > 0.0 && (factors[idx]*factor*xScale) < minStepDist) || (factors[idx]*factor + 0.0001)<=gradientScale) {
			idx++;
			if(idx >= factors.length) {
				idx=0;
				factor *= 10.0;
				}
			}
		return factors[idx]*factor;
		}

	/**
	 * Finds the power of ten at which the step reads 1, 2 or 5, then splits it into minor steps: 1
	 * becomes 0.2, 2 becomes 0.5 and 5 becomes 1 of that power. Step 10 has factor 10 and ratio 1,
	 * giving minor ticks every 2; step 5 gives every 1.
	 */
	private static double getMarkerStep(double lengthstep) {
		double factor = 0.1;
		while(Math.round(lengthstep/factor) >= 10) factor *= 10.0; 
		if(Math.abs(lengthstep / factor - factors[0]) < 0.0001) return 0.2*factor;
		else if(Math.abs(lengthstep / factor - factors[1]) < 0.0001) return 0.5*factor;
		return factor;
		}
	
	/**
	 * Distances are in profile units. The alternative profile's distances are relative to min;
	 * repaint shows the change at once.
	 */
	public void setHighlightRegion(double min, double max, Profile profile) {
		this.highlightRegionMin = min;
		this.highlightRegionMax = max;
		this.alternativeProfile = profile;
		repaint();
		}

	public void resetHighlightRegion() {
		this.highlightRegionMin = -1.0;
		this.highlightRegionMax = -1.0;
		this.alternativeProfile = null;
		repaint();
		}

	/**
	 * Without a marker type the current font stays. Otherwise a SansSerif font with the marker's
	 * face and the base size times its factor, truncated, is set.
	 */
	private static void setProfilePointFont(Graphics2D g2, ProfilePoint p) {
		TourItemMarkerType markerType=p.getMarkerType();
		if(markerType != null) {
			Font newFont=new Font("SansSerif",markerType.fontFace,(int) (profileFont.getSize() * markerType.fontSizeFactor));
			g2.setFont(newFont);
			}
		}
	
	private static Point2D getProfilePointImageMetrics(ProfilePoint p) {
		return getProfilePointImageMetrics(getProfilePointImage(p));
		}

	/**
	 * Returns (0,0) when there is no icon, so callers can position text without null checks.
	 */
	private static Point2D getProfilePointImageMetrics(ImageIcon icon) {
		Point2D result=new Point2D.Double(0.0,0.0);
		if(icon!=null) result.setLocation(icon.getIconWidth(), icon.getIconHeight());
		return result;
		}

	private static ImageIcon getProfilePointImage(ProfilePoint p) {
		TourItemMarkerType markerType=p.getMarkerType();
		if(markerType != null && markerType.symbol != null)
			return TourenplanerApp.getImageIcon(markerType.symbol);
		return null;
		}

	/**
	 * Reads static values from the last gradient-mode draw of any panel. Before a first section
	 * with non-zero width has been drawn, sectionWidth is zero and the result is Infinity or NaN.
	 */
	public double getSectionWidthRation() {
		return testWidth/sectionWidth;
		}

	/**
	 * Scaling comes from the day if set, otherwise from this profile's altitude range, otherwise
	 * from the application's current tour.
	 */
	public ProfileScalingInfo getProfileScalingInfo() {
		if(day != null)
			return day.getProfileScalingInfo();
		if(profile != null)
			return new ProfileScalingInfo(profile.getMaxheight(),profile.getMinheight(),UserSettings.getInstance().key_PROFILE_SETZEROALTITUDE.getBoolean());
		Tour tour=TourenplanerApp.getApplicationInstance().getCurrentTour();
		return new ProfileScalingInfo(tour.getMaxAltitude(),tour.getMinAltitude(),UserSettings.getInstance().key_PROFILE_SETZEROALTITUDE.getBoolean());
		}
	}
