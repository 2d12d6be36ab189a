package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.common.audit.AuditService;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.MapList;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Pathlike;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.map.Relief;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;
import de.elbelio.tourenplaner.dataimport.ImportedData;
import de.elbelio.tourenplaner.dataimport.ImportedPath;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * This panel shows the maps and draws the used icons on it and handles the
 * repaint-procedure for all items. The MouseHandling is done in
 * {@link MapPanelListener}. By selecting land marks and right-clicks,
 * {@link ContextMenuHandler} handles the rest of the functionality. Reading in
 * further maps is handled in {@link RegionsAutoLoader}.
 */
public class MapPanel extends TourenplanerMapPanel implements IMapPanelInterface {
	private static final long serialVersionUID = -1L;
	private final Stack<Extent> lastViews = new Stack<>();
	/** references the central script-object tpa */
	public final TourenplanerApp tpa;
	private final ContextMenuHandler cmh;

	public boolean buttonZoomIn = false;
	public boolean buttonZoomOut = false;
	private final float zoomInLevel = 0.2f;
	private final float zoomOutLevel = 0.2f;
	private int yZoom = -1;
	private int xZoom = -1;
	private int zoomWidth = -1;
	private int zoomHeight = -1;
	private int xstartpos = -1;
	private int ystartpos = -1;
	GeneralPath arrowLeft = null;

	@Override
	public MapOverlay overlays() {
		return overlayManager;
	}

	GeneralPath arrowRight = null;
	GeneralPath arrowTop = null;
	GeneralPath arrowDown = null;
	/**
	 * Flag used to disable painting
	 */
	private boolean disablePrint = false;
	private static final BasicStroke dashSelectedPathStroke = new BasicStroke(2.0f, BasicStroke.CAP_SQUARE,
			BasicStroke.JOIN_MITER, 1.0f, new float[] { 15f, 30f }, 0.0f);
	final MapPanelListener listener;
	final MapOverlay overlayManager = new MapOverlay(this, 0);
	private final RegionsAutoLoader autoloader = new RegionsAutoLoader(this);

	/**
	 * Create the map panel for the given application
	 * 
	 * @param tpa
	 *            the central application object
	 */
	public MapPanel(TourenplanerApp tpa) {
		this.tpa = tpa;
		// A single listener handles mouse, key, motion and wheel events.
		listener = new MapPanelListener(this);
		this.addMouseListener(listener);
		this.addKeyListener(listener);
		this.addMouseMotionListener(listener);
		this.addMouseWheelListener(listener);
		tpa.uiState.drawsettings.setShowOnlyCurrentStage(
				UserSettings.getInstance().key_VIEW_ONLYCURRENTSTAGE.getBoolean());
		showRuler = true;
		cmh = new ContextMenuHandler(this);
		// The stored, region or fallback extent is copied into a fresh Extent for this panel.
		extent = new Extent().copyFrom(tpa.getStoredOrRegionOrFallbackExtent());
	}

	/**
	 * Returns the Dimension for "Packing". AWT uses that dimension, when the
	 * panel should be packed in a window
	 */
	@Override
	public Dimension getPreferredSize() {
		return new Dimension(1024, 768);
	}

	/**
	 * Disable/Enable painting
	 * 
	 * @param disablePrint
	 *            true to suppress painting
	 */
	public void setDisablePrint(boolean disablePrint) {
		this.disablePrint = disablePrint;
	}

	/**
	 * This is the central method to draw the screen. It is called on any repaint
	 * event, so it should paint anything to draw on the map, which needs to be
	 * permanently drawn.
	 */
	@Override
	public void paintComponent(Graphics g) {
		// While painting is disabled, nothing is drawn at all, not even the cleared background.
		if (!this.disablePrint) {
			long startPaintComponent = System.currentTimeMillis();
			// ensure that scale is valid
			calcTransformation(-1, -1);
			Graphics2D g2 = (Graphics2D) g;

			Object oldAntiAliasingHint = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			DrawSettings drawsettings = tpa.uiState.drawsettings;
			drawsettings.scale = scale;
			drawsettings.offsetx = offsetx;
			drawsettings.offsety = offsety;
			drawsettings.gradperpixel = 1 / scale;
			drawsettings.screenwidth = getWidth();
			drawsettings.screenheight = getHeight();
			drawsettings.screenextent.getLl().x = 0;
			drawsettings.screenextent.getLl().y = 0;
			drawsettings.screenextent.getUr().x = getWidth();
			drawsettings.screenextent.getUr().y = getHeight();
			// userextent has to be recomputed after the screen size is set, because the accuracy
			// value and the region autoloader depend on it.
			drawsettings.userextent = drawsettings.screenToUser(drawsettings.screenextent);

			// The accuracy is taken at the latitude of the lower-left corner of the visible
			// extent.
			drawsettings.accuracy = CoordinateUtils.lonPerMeter(drawsettings.userextent.getLl().getY());

			g2.clearRect(0, 0, getWidth(), getHeight());

			if (drawsettings.isShowRelief()) {
				Relief relief = Relief.getInstance();
				relief.draw(this, g2, getExtent());
			}

			paintLandscape(g2, drawsettings);
			// The autoloader runs after the landscape has been painted, and receives the zoom
			// level truncated to an int.
			autoloader.checkAutoRegionLoad((int) drawsettings.approximateZoomLevel(), this.extent);

			paintNavigationArrows(g2);

			// The label area and count are reset on every paint, so nothing from the previous
			// frame carries over into drawClassicMap.
			drawsettings.textLabels = new Area(new Rectangle(0, 0, 0, 0));
			drawsettings.textLabelCount = 0;

			long startPaintComponentMap = System.currentTimeMillis();
			MapList.getInstance().drawClassicMap(g2, drawsettings);
			long endPaintComponentMap = System.currentTimeMillis();

			// Tagged landmarks are drawn at a fixed size of 10, and each landmark's own size is
			// restored straight afterwards.
			for (Landmark item : tpa.uiState.taggedLandmarks) {
				int oldsize = item.getSize();
				item.setSize(10);
				item.draw(g2, drawsettings, ImageProvider.getBufferedImage("pin_orange.gif"), null, null);
				item.setSize(oldsize);
			}

			// Draw imported coordinate paths
			ImportedData importdata = tpa.importeddata;
			if ((importdata != null) && importdata.isVisible()) {
				List<ImportedPath> listGPS = importdata.getImportedPaths();
				ImportedPath selected = importdata.getSelectedPath();
				Float width3 = 2f;

				int iShowUpTo;

				// -1 means all imported paths are shown. Any other value must not exceed the list
				// size.
				iShowUpTo = importdata.getVisibleUpTo();
				if (iShowUpTo == -1) {
					iShowUpTo = listGPS.size();
				}

				for (int i = 0; i < iShowUpTo; i++) {
					Pathlike path = listGPS.get(i).getPath();
					// The selected path is matched by identity and skipped here. It is drawn in
					// red after the loop so that it ends up on top, unless suppressPath is set.
					if ((selected == null) || (selected.getPath() != path)) {
						// Neighbouring imported paths alternate between two greens so they can be
						// told apart.
						if (i % 2 == 0) {
							path.draw(g2, drawsettings, Color.GREEN, width3, null, true);
						} else {
							path.draw(g2, drawsettings, new Color(128, 255, 128), width3, null, true);
						}
					}
				}
				if ((selected != null) && !importdata.isSuppressPath()) {
					selected.getPath().draw(g2, drawsettings, Color.RED, width3, null, true);
				}
			}

			if (tpa.uiState.gpsEditLandmark != null) {
				tpa.uiState.gpsEditLandmark.draw(g2, drawsettings,
						ImageProvider.getBufferedImage("bullet_ball_grey.gif"), null, null);
			}

			// The drawing order sets the stacking: the tour goes over the imported paths, the last
			// hotel over the tour, and the selected paths over everything.
			Tour tour = tpa.getCurrentTour();
			tour.draw(g2, drawsettings, true);

			// and paint current hotel toplevel afterwards:
			Landmark lasthotel = tpa.uiState.getLasthotel();
			if (lasthotel != null) {
				BufferedImage img;
				// Above a scale of 2.4e3 the medium hotel icon is used instead of the small one.
				if (drawsettings.scale > 2.4e3) {
					img = ImageProvider.getBufferedImage("school_medium_selected.gif");
				} else {
					img = ImageProvider.getBufferedImage("school_selected.gif");
				}
				lasthotel.draw(g2, drawsettings, img, Color.blue, null);
			}

			// Paint the currently seleceted paths
			for (Path path : tpa.uiState.getSelectedPaths()) {
				path.draw(g2, drawsettings, Color.blue, 2f, dashSelectedPathStroke, true);
			}

			long endPaintComponent = System.currentTimeMillis();
			// The caller's antialiasing hint is restored so other painting on this Graphics is
			// unaffected.
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntiAliasingHint);
			// The "Map" figure covers only drawClassicMap, while "Total" covers the whole paint.
			AuditService.getInstance().addInformation("MapPanel.paintComponent.Map",
					(double) (endPaintComponentMap - startPaintComponentMap), null);
			AuditService.getInstance().addInformation("MapPanel.paintComponent.Total",
					(double) (endPaintComponent - startPaintComponent), null);
		}
	}

	/**
	 * Paints the navigation arrows on the map on the fixed outer edge bounded by
	 * /textarrowmargin/
	 * 
	 * @param g2
	 *            the Graphics for drawing
	 */
	private void paintNavigationArrows(Graphics2D g2) {
		DrawSettings drawsettings = tpa.uiState.drawsettings;
		Point2D.Float p;
		int arrowmargin = 20;
		int arrowsize = 15;

		// The arrows are rebuilt on every paint so that hit testing in testNavigationArrows
		// matches the current panel size. Until the first paint they are null, and no click is
		// treated as a navigation click.
		this.arrowLeft = new GeneralPath();
		p = new Point2D.Float(arrowmargin, drawsettings.screenheight / 2.0f);
		// The tip sits arrowsize beyond the base. For the left arrow the tip is at x 5, and the
		// base is at x 20 spanning y ±15 around the vertical centre.
		this.arrowLeft.moveTo(p.x - arrowsize, p.y);
		this.arrowLeft.lineTo(p.x, p.y + arrowsize);
		this.arrowLeft.lineTo(p.x, p.y - arrowsize);
		this.arrowLeft.closePath();
		g2.draw(this.arrowLeft);

		this.arrowRight = new GeneralPath();
		p = new Point2D.Float(drawsettings.screenwidth - arrowmargin, drawsettings.screenheight / 2.0f);
		this.arrowRight.moveTo(p.x + arrowsize, p.y);
		this.arrowRight.lineTo(p.x, p.y + arrowsize);
		this.arrowRight.lineTo(p.x, p.y - arrowsize);
		this.arrowRight.closePath();
		g2.draw(this.arrowRight);

		this.arrowTop = new GeneralPath();
		p = new Point2D.Float(drawsettings.screenwidth / 2.0f, arrowmargin);
		this.arrowTop.moveTo(p.x, p.y - arrowsize);
		this.arrowTop.lineTo(p.x + arrowsize, p.y);
		this.arrowTop.lineTo(p.x - arrowsize, p.y);
		this.arrowTop.closePath();
		g2.draw(this.arrowTop);

		this.arrowDown = new GeneralPath();
		p = new Point2D.Float(drawsettings.screenwidth / 2.0f, drawsettings.screenheight - arrowmargin);
		this.arrowDown.moveTo(p.x, p.y + arrowsize);
		this.arrowDown.lineTo(p.x + arrowsize, p.y);
		this.arrowDown.lineTo(p.x - arrowsize, p.y);
		this.arrowDown.closePath();
		g2.draw(this.arrowDown);
	}

	/**
	 * Zoom out around the given position; the shown extent grows by /zoomOutLevel/
	 * 
	 * @param xPos
	 *            the xScreen coordinate the mouse position (-1 for none)
	 * @param yPos
	 *            the yScreen coordinate the mouse position (-1 for none)
	 */
	@Override
	public void zoomOut(int xPos, int yPos) {
		double lastxMax;
		double lastxMin;
		double lastyMax;
		double lastyMin;
		double dx1, dx2, dy1, dy2;
		Point2D.Double pos;
		// Zoom out is refused once scale falls below 50, because 50 * 0.2 = 10.
		if ((scale * zoomOutLevel) < 10) {
			return;
		}
		lastxMin = this.ll.getX();
		lastxMax = this.ur.getX();
		lastyMin = this.ll.getY();
		lastyMax = this.ur.getY();
		double dif_x = lastxMax - lastxMin;
		double dif_y = lastyMax - lastyMin;

		if ((xPos != -1) && (yPos != -1)) {
			pos = screenToUser(new Point2D.Double(xPos, yPos));
		} else {
			pos = new Point2D.Double((float) (lastxMin + (lastxMax - lastxMin) / 2.0),
					(float) (lastyMin + (lastyMax - lastyMin) / 2.0));
		}
		// The fractions record where pos sits inside the extent, so it keeps the same relative
		// place after zooming. For example, with the extent 0..10 and pos 2, dx1 is 0.2 and dx2 is
		// 0.8. The new extent is -0.4..11.6, which is 12 wide, and (2 + 0.4) / 12 is still 0.2.
		dx1 = (pos.x - lastxMin) / dif_x;
		dx2 = (lastxMax - pos.x) / dif_x;
		dy1 = (pos.y - lastyMin) / dif_y;
		dy2 = (lastyMax - pos.y) / dif_y;
		lastxMin -= zoomOutLevel * dif_x * dx1;
		lastxMax += zoomOutLevel * dif_x * dx2;
		lastyMin -= zoomOutLevel * dif_y * dy1;
		lastyMax += zoomOutLevel * dif_y * dy2;

		this.ll = new Position3D(lastxMin, lastyMin);
		this.ur = new Position3D(lastxMax, lastyMax);
		zoomTo(new Extent(ll, ur));
	}

	/**
	 * Zoom in around the given position; the shown extent shrinks by /zoomInLevel/
	 * 
	 * @param xPos
	 *            the xScreen coordinate the mouse position (-1 for none)
	 * @param yPos
	 *            the yScreen coordinate the mouse position (-1 for none)
	 */
	@Override
	public void zoomIn(int xPos, int yPos) {
		double lastxMax;
		double lastxMin;
		double lastyMax;
		double lastyMin;
		double dx1, dx2, dy1, dy2;
		Point2D.Double pos;
		// Zoom in is refused beyond a scale of 1e7. This limit and the zoom-out limit keep scale
		// inside a bounded range.
		if (scale > 1e7) {
			return;
		}
		lastxMin = this.ll.getX();
		lastxMax = this.ur.getX();
		lastyMin = this.ll.getY();
		lastyMax = this.ur.getY();
		double dif_x = lastxMax - lastxMin;
		double dif_y = lastyMax - lastyMin;

		if ((xPos != -1) && (yPos != -1)) {
			pos = screenToUser(new Point2D.Double(xPos, yPos));
		} else {
			pos = new Point2D.Double((float) (lastxMin + (lastxMax - lastxMin) / 2.0),
					(float) (lastyMin + (lastyMax - lastyMin) / 2.0));
		}
		// Mirror of zoomOut. With the extent 0..10 and pos 2, the new extent is 0.4..8.4, which is
		// 8 wide, and (2 - 0.4) / 8 is still 0.2, so the point under the mouse stays put.
		dx1 = (pos.x - lastxMin) / dif_x;
		dx2 = (lastxMax - pos.x) / dif_x;
		dy1 = (pos.y - lastyMin) / dif_y;
		dy2 = (lastyMax - pos.y) / dif_y;
		lastxMin += zoomInLevel * dif_x * dx1;
		lastxMax -= zoomInLevel * dif_x * dx2;
		lastyMin += zoomInLevel * dif_y * dy1;
		lastyMax -= zoomInLevel * dif_y * dy2;
		this.ll = new Position3D(lastxMin, lastyMin);
		this.ur = new Position3D(lastxMax, lastyMax);
		zoomTo(new Extent(ll, ur));
	}

	/**
	 * Zoom to the given extent and repaint
	 * 
	 * @param extent
	 *            the new extent for display
	 */
	@Override
	public void zoomTo(Extent extent) {
		zoomOrPan(extent, true);
	}

	@Override
	protected int emptyTopForPontedit() {
		return 30;
	}

	/**
	 * Set the shown extent and remember it in the view history
	 * 
	 * @param extent
	 *            the new extent for display
	 * @param repaint
	 *            whether the map should be repainted
	 */
	@Override
	public void zoomOrPan(Extent extent, boolean repaint) {
		// An extent that is null or lacks a corner is silently ignored. In that case there is no
		// history entry and no repaint.
		if ((extent != null) && (extent.getLl() != null) && (extent.getUr() != null)) {
			// first store a small step-backwards stack to speed up "Zoom to the last extend"
			this.ll = extent.getLl();
			this.ur = extent.getUr();
			this.lastViews.push(extent);
			// The stack grows to 201 entries, and then the 10 oldest are dropped, leaving 191.
			// Stack.remove(0) removes from the bottom, not the top.
			if (this.lastViews.size() > 200) {
				// If there are more than 200 steps in the stack, remove the 10 first steps to
				// have enough space but not to oversize the stack
				for (int i = 0; i < 10; i++) {
					this.lastViews.remove(0);
				}
			}
			if (repaint) {
				repaintMap();
			}
		}
	}

	/**
	 * Zoom the Map to the given Item with a default distance
	 * 
	 * @param item
	 *            the landmark to zoom
	 */
	@Override
	public void zoomToItem(Landmark item) {
		zoomToItem(item, 0.05);
	}

	/**
	 * Pan the map to the given coordinates
	 * 
	 * @param place
	 *            the new center of the map
	 */
	@Override
	public void panTo(Point2D.Double place) {
		Position3D midpoint = this.getExtent().getMidpoint();
		// Both corners shift by the same amount, which keeps the size of the extent and puts place
		// at the centre.
		Extent extent = new Extent(
				new Position3D(ll.x + place.x - midpoint.x, ll.y + place.y - midpoint.y),
				new Position3D(ur.x + place.x - midpoint.x, ur.y + place.y - midpoint.y));
		zoomTo(extent);
	}

	/**
	 * Zoom the Map to the given Item. The distance may be changed in the
	 * calling function to adjust the zoom factor
	 * 
	 * @param item
	 *            the landmark to zoom
	 * @param extent
	 *            the distance to keep to the landmark
	 */
	@Override
	public void zoomToItem(Landmark item, double extent) {
		// baut Extent
		Position3D center = item.getPosition();
		// extent is a half-width in user units. The default of 0.05 gives a square 0.1 wide around
		// the landmark.
		this.ll = new Position3D(center.getX() - extent, center.getY() - extent);
		this.ur = new Position3D(center.getX() + extent, center.getY() + extent);
		zoomTo(new Extent(ll, ur));
	}

	/**
	 * Move the map by a tenth of the screenwidth/screenheight depending on direction
	 * 
	 * @param mode
	 *            the mode (1 right, 2 left, 3 up, 4 down)
	 */
	public void moveMap(int mode) {
		double dx, dy;

		// ll and ur are copied so that the panel's corners are not changed before zoomTo. An
		// unknown mode still calls zoomTo with the unchanged extent, which adds a history entry
		// and repaints.
		Position3D ll = new Position3D(this.ll.getX(), this.ll.getY());
		Position3D ur = new Position3D(this.ur.getX(), this.ur.getY());
		// The step is a tenth of the shown extent. For example, an extent 2.0 wide moves by 0.2.
		dx = (ur.getX() - ll.getX()) / 10;
		dy = (ur.getY() - ll.getY()) / 10;

		if (mode == 1) { // right
			ll.setLocation(ll.getX() + dx, ll.getY());
			ur.setLocation(ur.getX() + dx, ur.getY());
		} else if (mode == 2) { // left
			ll.setLocation(ll.getX() - dx, ll.getY());
			ur.setLocation(ur.getX() - dx, ur.getY());
		} else if (mode == 3) { // up
			ll.setLocation(ll.getX(), ll.getY() + dy);
			ur.setLocation(ur.getX(), ur.getY() + dy);
		} else if (mode == 4) { // down
			ll.setLocation(ll.getX(), ll.getY() - dy);
			ur.setLocation(ur.getX(), ur.getY() - dy);
		}
		zoomTo(new Extent(ll, ur));
	}

	/**
	 * No border around extent in order to preserve 
	 * original Scale
	 */
	@Override
	public double getBorderFac() {
		// A factor of 0 adds no border, so the requested extent keeps its scale.
		return 0;
	}

	@Override
	public Component asComponent() {
		return this;
	}

	/**
	 * Save start position of MouseEvent to decide, if a rectangular zoom is needed
	 * or a normal click/center.
	 * 
	 * @param xpos
	 * @param ypos
	 */
	@Override
	public void setStartPos(int xpos, int ypos) {
		this.xstartpos = xpos;
		this.ystartpos = ypos;
	}

	/**
	 * Moves the screen with new start and end position determined by the dragged
	 * mouse
	 * 
	 * @params x1/x2/y1/y2 are the Position of the start and the end of the drag
	 */
	@Override
	public void dragGraphic(float x1, float x2, float y1, float y2) {
		// The offsets are subtracted directly from the corners, so they must be in user
		// coordinates. The extent moves opposite to the drag, which makes the map follow the
		// mouse. Note the parameter order x1, x2, y1, y2.
		double dif_x = x2 - x1;
		double dif_y = y2 - y1;
		this.ll = new Position3D(this.ll.getX() - dif_x, this.ll.getY() - dif_y);
		this.ur = new Position3D(this.ur.getX() - dif_x, this.ur.getY() - dif_y);
		zoomTo(new Extent(this.ll, this.ur));
	}

	@Override
	public void resetRectZoom() {
		this.yZoom = -1;
		this.xZoom = -1;
		this.zoomWidth = -1;
		this.zoomHeight = -1;
		this.xstartpos = -1;
		this.ystartpos = -1;

	}

	/**
	 * draw the current Rectangle for Zoom
	 * 
	 * @param me
	 *            MouseEvent of the mouse movement
	 */
	@Override
	public void rectZoom(MouseEvent me) {
		Graphics g = getGraphics();
		// XOR mode makes a second draw of the same rectangle erase it. The first pair of draws
		// removes the rectangle from the previous call, and the second pair draws the new one.
		// resetRectZoom must run before each new drag, because its -1 width and height make the
		// first erase draw nothing.
		g.setXORMode(getBackground()); // XOR for easy removal of rectangle
		g.setColor(Color.RED);
		// first remove zoomWindow, then draw a new one
		// draw thicker for better visibility
		g.drawRect(this.xZoom, this.yZoom, this.zoomWidth, this.zoomHeight);
		g.drawRect(this.xZoom + 1, this.yZoom + 1, this.zoomWidth, this.zoomHeight);

		// The rectangle is clamped to the panel. For example, with a start of 100 and the mouse at
		// 150 you get xZoom 100 and width 49. With the mouse at 60 you get xZoom 61 and width 40.
		if (this.xstartpos < me.getX()) {
			this.xZoom = this.xstartpos;
			if (me.getX() >= getWidth()) {
				this.zoomWidth = getWidth() - this.xstartpos - 2;
			} else {
				this.zoomWidth = me.getX() - this.xstartpos - 1;
			}
		} else {
			if (me.getX() <= 0) {
				this.xZoom = 0;
			} else {
				this.xZoom = me.getX() + 1;
			}

			this.zoomWidth = this.xstartpos - me.getX();
		}
		if (this.ystartpos < me.getY()) {
			this.yZoom = this.ystartpos;
			if (me.getY() >= getHeight()) {
				this.zoomHeight = getHeight() - this.yZoom - 2;
			} else {
				this.zoomHeight = me.getY() - this.yZoom - 1;
			}
		} else {
			if (me.getY() <= 0) {
				this.yZoom = 0;
			} else {
				this.yZoom = me.getY() + 1;
			}
			this.zoomHeight = this.ystartpos - me.getY();
		}
		g.drawRect(this.xZoom, this.yZoom, this.zoomWidth, this.zoomHeight);
		g.drawRect(this.xZoom + 1, this.yZoom + 1, this.zoomWidth, this.zoomHeight);
		g.dispose();
	}

	/**
	 * Test, if the given position is on a navigation arrow. If so, move the map.
	 * 
	 * @param xScreenpos
	 *            the x screen coordinate
	 * @param yScreenpos
	 *            the y screen coordinate
	 * @return true if the map was moved
	 */
	boolean testNavigationArrows(int xScreenpos, int yScreenpos) {
		// Arrow-to-mode mapping: left → 2, right → 1, top → 3, down → 4. This must stay in line
		// with moveMap.
		if ((arrowLeft != null) && arrowLeft.contains(xScreenpos, yScreenpos)) {
			moveMap(2);
			return true;
		} else if ((arrowRight != null) && arrowRight.contains(xScreenpos, yScreenpos)) {
			moveMap(1);
			return true;
		} else if ((arrowTop != null) && arrowTop.contains(xScreenpos, yScreenpos)) {
			moveMap(3);
			return true;
		} else if ((arrowDown != null) && arrowDown.contains(xScreenpos, yScreenpos)) {
			moveMap(4);
			return true;
		}
		return false;
	}

	/**
	 * Repaint the map
	 */
	@Override
	public void repaintMap() {
		// Repaints go through the aggregator instead of calling repaint directly.
		requestRepaint();
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////////////
	// //////////////////////////////////// CONNECT POI WITH ROUTE ///////////////////////////////////////
	// /////////////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Check if a selected position item is connected with a path or not Show the path, if there is only one possible Path For every other
	 * situation do nothing
	 * 
	 * @param itemId
	 *            the Landmark-ID of the item to test
	 * @return true if a path has been selected
	 */
	public boolean testItemConnected(long itemId) {
		// get landmark
		Landmark mark = TourenplanerEngine.getLoadedMaps().getLandmarkByID(itemId);
		if (mark == null) {
			return false;
		}

		// get some overall-infos for test
		Extent testextent = new Extent(mark.getPosition(), mark.getPosition());
		testextent = testextent.getExtentWithMargin(0.001); // 111 meter well... this is not really good, but for now it seems ok
		List<Path> pathlist = new ArrayList<Path>();
		TourenplanerEngine.getLoadedMaps().findPathsInExtent(testextent, pathlist);
		Path bestpath = null;
		double bestdistance = Double.MAX_VALUE;
		for (Path test : pathlist) {
			double dist = test.getMinimalDistance(mark.getPosition());
			if (dist < bestdistance) {
				bestpath = test;
				bestdistance = dist;
			}
		}
		// The selection is cleared before the distance and endpoint tests, so a false result from
		// either test leaves no path selected.
		tpa.uiState.resetSelectedPaths();
		if (bestpath != null) {
			// test if the path is not too far away
			Point2D.Double point = mark.getPosition();
			Point2D.Double pos = bestpath.findClosestNear(point, null);

			double dist = CoordinateUtils.getRealDistance(mark.getPosition(), pos);
			// A nearest path more than 20 away, as measured by getRealDistance, counts as not
			// connected.
			if (dist > 20) {
				return false;
			}
			// test if there is already a hotel item at this location
			Landmark start = bestpath.getStartPoint();
			Landmark end = bestpath.getEndPoint();
			// A landmark that is already an endpoint of the nearest path is not reported as
			// connected to it.
			if ((start.getId() == itemId) || (end.getId() == itemId)) {
				// bit unsure here see no a good solution, but it handles the problem, that a PI
				// is "connected", to a path, where it is already attached to one of the endpoints
				return false;
			}

			// add found path and repaint
			tpa.uiState.addSelectedPath(bestpath);
			// set Day, TourOverview Tab will get updated from this
			tpa.getCurrentTour().getCurrentday().setDisconnectedItem(mark);
			// make sure that the selected path is rendered
			repaintMap();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Test if an existing path is taken in order to connect two Points via existing Paths
	 * 
	 * @param startId
	 *            the Landmark-ID of the starting point
	 * @param endId
	 *            the Landmark-ID of the ending point
	 * @param selectedPath
	 *            the Path (already user-selected) of the path the user wants to take
	 */
	public boolean testExistingPath(long startId, long endId, Path selectedPath) {
		return testExistingPath(startId, endId, selectedPath, true);
	}

	/**
	 * Test if an existing path is taken in order to connect two Points via existing Paths
	 * 
	 * @param startId
	 *            the Landmark-ID of the starting point
	 * @param endId
	 *            the Landmark-ID of the ending point
	 * @param selectedPath
	 *            the Path (already user-selected) of the path the user wants to take
	 */
	public boolean testExistingPath(long startId, long endId, Path selectedPath, boolean clearSelected) {
		// get landmark
		Landmark startmark = TourenplanerEngine.getLoadedMaps().getLandmarkByID(startId);
		if (startmark == null) {
			return false;
		}
		Landmark endmark = TourenplanerEngine.getLoadedMaps().getLandmarkByID(endId);
		if (endmark == null) {
			return false;
		}

		// get existing paths into pathlist
		List<Path> pathlist = new ArrayList<Path>();
		// Only paths inside the extent of selectedPath are considered, so selectedPath must not be
		// null.
		TourenplanerEngine.getLoadedMaps().findPathsInExtent(selectedPath.getExtent(), pathlist);

		// search for paths, which connect the two locations, remove all others from
		// list
		List<Path> existingPaths = new ArrayList<Path>();
		for (Path test : pathlist) {
			// A path connects the two landmarks in either direction.
			if (((test.getStartID() == startId) && (test.getEndID() == endId))
					|| ((test.getStartID() == endId) && (test.getEndID() == startId))) {
				existingPaths.add(test);
			}
		}

		// With clearSelected false, the matches are added to the existing selection, which lets
		// callers collect several legs.
		if (clearSelected) {
			tpa.uiState.resetSelectedPaths();
		}
		if (!existingPaths.isEmpty()) {
			if (existingPaths.size() == 1) {
				tpa.uiState.addSelectedPath(existingPaths.get(0));
			} else {
				addFittingPath(selectedPath, startmark, endmark, existingPaths);
			}
			return true;
		} else {
			return false;
		}
	}

	private void addFittingPath(Path selectedPath, Landmark startmark, Landmark endmark, List<Path> existingPaths) {
		// There are more than one Path?
		// check, which one fits best to the selected given Path
		// take middle of selectedPath for orientation

		Position3D middle = new Position3D((startmark.getPosition().x + endmark.getPosition().x) / 2,
				(startmark.getPosition().y + endmark.getPosition().y) / 2);
		Point2D.Double pos = selectedPath.findClosestNear(middle, null);

		// now check the distances to all the current Paths on the position of next
		// point
		double minDelta = Double.MAX_VALUE;
		Path bestFittingPath = null;
		for (Path test : existingPaths) {
			Point2D.Double pos1 = test.findClosestNear(middle, null);
			double dist = CoordinateUtils.getRealDistance(pos, pos1);
			if (dist < minDelta) {
				minDelta = dist;
				bestFittingPath = test;
			}
		}
		if (bestFittingPath != null) {
			tpa.uiState.addSelectedPath(bestFittingPath);
		}
	}

	/**
	 * @param b
	 *            whether the ruler is shown
	 */
	@Override
	public void setShowRuler(boolean b) {
		this.showRuler = b;
	}

	/**
	 * @return the central application object
	 */
	@Override
	public TourenplanerApp getTpa() {
		return this.tpa;
	}

	@Override
	public double getScaleForLimit() {
		return scale;
	}

	/**
	 * Show the context-menu with possible actions depending on the selected items
	 * and/or paths
	 */
	@Override
	public void handleContextMenu(MouseEvent e) {
		this.cmh.handleContextMenu(e);
	}

	IMapPanelInterface.RepaintAggregator<MapPanel> aggregator = new IMapPanelInterface.RepaintAggregator<>(
			this);
	@Override
	public void requestRepaint() {
		aggregator.requestRepaint();
	}
	
	@Override
	public String toString() {
		return this.defaultToString();
	}

	@Override
	public Extent pendingExtent() {
		return null;
	}
}
