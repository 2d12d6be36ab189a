/*
 * Shows a Swing map panel in Mercator projection at an integer zoom level and draws planning data
 * on top of it: paths, landmarks, borders, imported tracks, tour days and extra layers. The
 * visible area is held as the corner positions ul and lr plus the box extent. Navigation methods
 * either recompute these at once or leave a pending forcePos or forceExtent, which printMap and
 * reshape apply before drawing. printMap draws the background into one buffer, either from a
 * Mapsforge renderer or from 256-pixel tiles of the current provider, then draws vectors through
 * paintQdtp into a second buffer, and composites both onto the target graphics. Screen and
 * geographic coordinates are converted through MercatorProjection world pixels, offset by the
 * pixel position of ul.
 */
package de.elbelio.tourenplaner.client.gui;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.gson.Gson;

import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.client.gui.layer.MapPanelLayer;
import de.elbelio.tourenplaner.client.gui.layer.PrintSectionsLayer;
import de.elbelio.tourenplaner.common.MercatorProjection;
import de.elbelio.tourenplaner.common.QuadTreeTileSystem;
import de.elbelio.tourenplaner.common.map.Border;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.MapList;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Pathlike;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.common.map.RegionMap;
import de.elbelio.tourenplaner.common.map.SplitPath;
import de.elbelio.tourenplaner.common.maptile.LoadedTile;
import de.elbelio.tourenplaner.common.maptile.MapTileLoaderObserver;
import de.elbelio.tourenplaner.common.maptile.MapTileProvider;
import de.elbelio.tourenplaner.common.maptile.MapTileProviderList;
import de.elbelio.tourenplaner.common.maptile.mapsforge.MapsforgeBackground;
import de.elbelio.tourenplaner.common.maptile.mapsforge.ThrowawayMemCache;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;
import de.elbelio.tourenplaner.common.util.ImageUtils;
import de.elbelio.tourenplaner.common.util.Nullsafe;
import de.elbelio.tourenplaner.common.util.OtherUtils;
import de.elbelio.tourenplaner.dataimport.ImportedData;
import de.elbelio.tourenplaner.dataimport.ImportedPath;
import de.elbelio.tourenplaner.tools.ZoomLevelStyle;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.color.ColorSpace;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.RescaleOp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JToolTip;
import javax.swing.SwingUtilities;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.model.Model;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply the tile-loader observer and may override emptyTopForPontedit,
 * maybeSupprressVectorsG2D, isDrawRoadbookMarkers and memcacheOverride to change layout and
 * drawing.
 */
public abstract class GMMapPanel extends JPanel implements IMapPanelInterface
{
	private static final long	serialVersionUID	= -1;
	private static final Logger LOG = LoggerFactory.getLogger(GMMapPanel.class);

	/**
	 * All writes go through setCurrentZoom, which caps the value at the provider's maxzoom; the
	 * lower limit is enforced only by ensureCurrentZoomIsInBounds and the zoom methods.
	 * calculateBoundsFromExtent treats each step as doubling the pixel size of the world.
	 */
	private int currentZoom = 14;

	/**
	 * Groups thousands and keeps at most one decimal, so 0.5 prints as 0.5 and 1.0 prints as 1,
	 * with separators from the default locale.
	 */
	final DecimalFormat fmtRuler = new DecimalFormat("###,##0.#");

	/**
	 * Layers are painted in insertion order from this list, while the map only serves lookups by
	 * key. Adding a key twice replaces the map entry but leaves both layers in the list, so both
	 * are still painted.
	 */
	private final ArrayList<MapPanelLayer> listLayer = new ArrayList<>();
	private final HashMap<String, MapPanelLayer> hsLayer = new HashMap<>();

	/**
	 * Pending centre set by panTo or by the zoom methods when no cursor is given. printMap
	 * recentres on it and then clears it, and reshape uses it as the centre while it is set.
	 */
	protected java.awt.geom.Point2D.Double forcePos = null;
	/**
	 * Pending box to fit. It is cleared only when a fit succeeds, so it stays pending while the
	 * panel is too small for the reserved top band.
	 */
	protected Extent forceExtent = null;
	/**
	 * Set by zoomIn and zoomOut and cleared at the end of paintComponent, so further zoom requests
	 * are dropped until the panel has painted once.
	 */
	protected boolean isZooming = false;

	/**
	 * Corners of the view with x as longitude and y as latitude; ul is the top-left pixel and lr
	 * the bottom-right. Both are final and are only changed through setLocation, so every holder
	 * of these objects sees each update.
	 */
	protected final Position3D ul = new Position3D(0, 0);
	protected final Position3D lr = new Position3D(10, 10);

	/**
	 * Bounding box of ul and lr. Unlike them, it is replaced by a new object on each bounds
	 * recalculation, so a caller holding an earlier reference keeps the old box.
	 */
	protected Extent extent = new Extent();

	/**
	 * Rubber-band rectangle last drawn by rectZoom and the drag start from setStartPos; -1 is the
	 * reset state set by resetRectZoom.
	 */
	private int yZoom = -1;
	private int xZoom = -1;
	private int zoomWidth = -1;
	private int zoomHeight = -1;
	private int xstartpos = -1;
	private int ystartpos = -1;

	private final ContextMenuHandler cmh;

	/**
	 * When this is non-null, the background comes from this renderer, and the zoom methods use its
	 * fixed limits instead of the provider's.
	 */
	protected MapsforgeBackground mapsforge;

	private static final Stroke solidStroke = new BasicStroke(1);
	/**
	 * One unit of dash followed by one unit of gap, 5 pixels each, with round caps and joins.
	 */
	private static final Stroke dashedStroke = new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1, new float[] { 5, 5 }, 0);

	/** Druckt einen Pfad ins Bild - komische Raumoptimierungen inside
	 */
	public static boolean drawPath(Graphics2D g2, Pathlike path, Extent tileExtent, int zoomlevel, MercatorProjection projection, long offsetx, long offsety, Stroke forcestroke, long[] tempPair1, long[] tempPair2,
			java.awt.geom.Path2D.Double gpTempOpt) {
		// aber die müssen nur existieren dann ...
		// und dürfen nicht auf denselben Wert/Objekt zielen
		if (tempPair1 == tempPair2 || (tempPair1 == null || tempPair2 == null)) {
			// Both arrays receive output from fromLatLngToPixel, and two projected points are held
			// at once (the extent corners, then the segment ends). If one array were shared, the
			// second projection would overwrite the first point.
			throw new RuntimeException("tempPair1 and tempPair2 must be distinct and nonnull!");
		}

		// A path with an invalid extent draws nothing and returns false.
		final Extent pathExtent = path.getExtent();
		if (!pathExtent.isValid()) {
			return false;
		}
		if (tileExtent != null) { //ok, its being used and for tile-loading its null!
			// Skips paths that lie wholly outside the view. printLoadedMaps passes null here
			// because its matching call has already filtered by the view.
			if (pathExtent.isDisjunct(tileExtent)) {
				return false;
			}
		}

		// Becomes true only when at least one segment is added to the polyline; the single-line
		// branch leaves it false.
		boolean rc = false;

		// bei forcestroke = null wird der Strich je nach Zustand des Paths bestimmt
		if (forcestroke != null) {
			g2.setStroke(forcestroke);
		}else if ((path.getState() > 0) && (path.getState() < 50)) {
			// Without a forced stroke, a path state from 1 to 49 gets the dashed stroke and any
			// other state the solid one.
			g2.setStroke(dashedStroke);
		}else{
			g2.setStroke(solidStroke);
		}


		// note that we can start painting anywhere, not necessarily visible at all ... the path is not necessarily completely within the extent!

		final long[] extP1 = projection.fromLatLngToPixel(pathExtent.getLl().getY(), pathExtent.getLl().getX(), zoomlevel, tempPair1);
		// The two projected extent corners give the path's size in screen pixels, which decides
		// between the polyline and the single-line drawing.
		final long[] extP2 = projection.fromLatLngToPixel(pathExtent.getUr().getY(), pathExtent.getUr().getX(), zoomlevel, tempPair2);

		// Absolute values are needed because ll and ur project in opposite vertical order: a
		// higher latitude yields a smaller y pixel.
		final long fullExtentX = Math.abs(extP2[0] - extP1[0]);
		final long fullExtentY = Math.abs(extP2[1] - extP1[1]);
		boolean bStepAlreadyReset = false;

		//Fallbackfix: extent should not be zero...
		if(fullExtentX!=0 || fullExtentY!=0){
			// A polyline is drawn for paths with other than two points that span more than 3
			// pixels in some direction. A two-point path or a tiny one becomes one straight line
			// from its first to its last point, and an extent of zero pixels in both directions
			// draws nothing.
			if (path.getPoints().size() != 2 && (fullExtentX > 3 || fullExtentY > 3)) {
				java.awt.geom.Path2D.Double gp;
				// Reusing the caller's Path2D avoids one allocation per path; reset discards the
				// segments of the previous path.
				if (gpTempOpt == null) {
					gp = new java.awt.geom.Path2D.Double();
				}else{
					gpTempOpt.reset();
					gp = gpTempOpt;
				}

				final List<Position3D> points = path.getPoints();

				// Thins the points to about one per pixel of the larger extent side. For example,
				// 1000 points over 100 pixels give step 10, so about every tenth point is drawn.
				// With fewer points than pixels the division gives 0, which is raised to 1 so
				// every point is used.
				int step = (int) ((double) points.size() / (double) Math.max(fullExtentX, fullExtentY));
				if (step == 0) {
					step = 1;
				}

				// Starting at Long.MIN_VALUE means no real projected pixel can match, so the first
				// endpoint is always kept.
				long lastx = Long.MIN_VALUE;
				long lasty = Long.MIN_VALUE;

				final int lastIdx = points.size() - 1;
				int k = 0;
				int iGPCount = 0;
				while (k < lastIdx) {
					// The first point is only needed for moveTo, so tempPair1 can be reused for
					// later projections.
					if (k == 0) {
						final Position3D p1 = points.get(0);
						final long[] scrP1 = projection.fromLatLngToPixel(p1.getY(), p1.getX(), zoomlevel, tempPair1);
						long x1 = scrP1[0] - offsetx;
						long y1 = scrP1[1] - offsety;
						gp.moveTo(x1, y1);
					}

					// Clamping to lastIdx makes the final vertex the path's last point even when
					// step does not divide the point count.
					k = Math.min(lastIdx, k + step); // and unused final step of course

					final Position3D p2 = points.get(k);

					final long[] scrP2 = projection.fromLatLngToPixel(p2.getY(), p2.getX(), zoomlevel, tempPair2);
					final long x2 = scrP2[0] - offsetx;
					final long y2 = scrP2[1] - offsety;

					if (lastx == x2 && lasty == y2) //not only an optimization, but it is possible that gp is never drawn otherwise (Paths gebogen am Nordpol)
					{
						continue;
					}

					lastx = x2;
					lasty = y2;

					gp.lineTo(x2, y2);
					iGPCount++;
					rc = true;

					if (step > 2 && k > (points.size() - 2 - step) && k < points.size() - 1) //next step would lead us over the end and there is an unspecial point lying around at the end of the path
					{
						step = (points.size() - 1) - k; //jump exactly there, example: 8 Points, k will be 6 now, stepsize also 6 => size -1 == 7
						// Trace for 20 points and step 5: k runs 5, 10, 15. At k = 15 the test 15
						// > 20 - 2 - 5 holds, step becomes 4, and the next k is 19, the last
						// index, which ends the loop. On a second visit, step becomes the full
						// size and the clamp jumps straight to the end.
						if (bStepAlreadyReset) {
							step = points.size();
						} //we have been here already => paranoid case => jump to the end
						bStepAlreadyReset = true;
					}
				}
				// Nothing is drawn when the loop added no lineTo, for example when the path has
				// fewer than two points.
				if (iGPCount > 0) {
					g2.draw(gp);
				}
			}else{
				// The first and last points are taken whatever lies between them, so a tiny
				// many-point path collapses to its chord.
				final Position3D p1 = path.getPoints().get(0);
				final Position3D p2 = path.getPoints().get(path.getPoints().size() - 1);

				final long[] scrP1 = projection.fromLatLngToPixel(p1.getY(), p1.getX(), zoomlevel, tempPair1);
				final long[] scrP2 = projection.fromLatLngToPixel(p2.getY(), p2.getX(), zoomlevel, tempPair2);
				g2.draw(new Line2D.Double(scrP1[0] - offsetx, scrP1[1] - offsety, scrP2[0] - offsetx, scrP2[1] - offsety));

			}
		}
		return rc;
	}

	/**
	 * This is called from the constructor before any subclass constructor body runs, so
	 * implementations must not rely on subclass fields. The observer is handed to tile providers
	 * and to the Mapsforge background.
	 */
	protected abstract MapTileLoaderObserver defineMapTileLoaderObserver();

	/**
	 * Combined with OR into the show-only-current-stage flag on every vector paint, so it can
	 * force that mode but never switch it off.
	 */
	public boolean bForceOnlyCurrentStage=false;


	public final Font rulerfont=new Font("SansSerif", Font.BOLD, 12);

	/**
	 * Twenty-one values for indices 0 to 20. The first nine are 250 and the rest decrease down to
	 * 0.03.
	 */
	public static final ImmutableList<Double> scaleForLimit = ImmutableList.of(
			250.0d,
			250.0d,
			250.0d,
			250.0d,
			250.0d,
			250.0d,
			250.0d,
			250.0d,
			250.0d,
			160.0d,
			80.0d,
			40.0d,
			20.0d,10.0d,3.0d,1.0d,0.5d,0.25d,0.125d,0.0625d,0.03d
	);

	//TODO einsparen
	public final TourenplanerApp tpa;

	/**
	 * When true, the suppress-map, suppress-planner-map and suppress-stage view settings are not
	 * read. ForUi passes switchBySettings as true, so it honours them.
	 */
	private final boolean ignoreVisibilitySettings;
	final GMMapPanelListener listener;

	/**
	 * Panel variant that honours the view settings, keeps 30 pixels free at the top when fitting
	 * an extent, and asks for a repaint whenever the tile loader reports, whether or not loading
	 * is complete.
	 */
	public static class ForUi extends GMMapPanel
	{

		public ForUi(TourenplanerApp tpa)
		{
			super(tpa, true);
		}

		@Override
		protected int emptyTopForPontedit()
		{
			return 30;
		}

		@Override
		protected MapTileLoaderObserver defineMapTileLoaderObserver()
		{
			return (completeOrNot) -> this.requestRepaint();
		}

	}

	/**
	 * overlays() returns this same instance on every call.
	 */
	final MapOverlay overlayManager= new MapOverlay(this, 0);

	@Override
	public MapOverlay overlays() {
		return overlayManager;
	}

	/**
	 * The tile observer is obtained before the listeners are attached, and the print-section layer
	 * is registered first, so it is painted before any layer added later. The initial extent
	 * covers the app's stored, region or fallback extent, while ul and lr keep their start values
	 * until the first bounds recalculation.
	 */
	public GMMapPanel(TourenplanerApp tpa, boolean switchBySettings) {
		this.tpa=tpa;

		this.ignoreVisibilitySettings=!switchBySettings;

		this.tileEventHandler=defineMapTileLoaderObserver();

		this.listener = new GMMapPanelListener(this);

		addMouseListener(listener);
		addKeyListener(listener);
		addMouseMotionListener(listener);
		addMouseWheelListener(listener);

		addLayer("PRINTSECTION", new PrintSectionsLayer(this));

		cmh = new ContextMenuHandler(this);

		extent.include(tpa.getStoredOrRegionOrFallbackExtent());
	}

	public void addLayer(String key, MapPanelLayer layer) {
		listLayer.add(layer);
		hsLayer.put(key, layer);
	}

	/**
	 * Returns null for a key that was never added.
	 */
	public MapPanelLayer getLayer(String key) {
		return hsLayer.get(key);
	}


	@Override
	public Extent getExtent()
	{
		return extent;
	}

	/** For non-trivial(!) use cases only*/
	@Override
	public Extent extentOrNextExtent(){
		return (forceExtent!=null && forceExtent.isValid()) ? forceExtent : extent;
	}

	public int getCurrentZoom() {
		return currentZoom;
	}

	/**
	 * Two off-screen buffers: backgroundBuf receives map tiles or the Mapsforge rendering, and
	 * qdtpBuf receives the vector overlay. printMap composites them in that order.
	 */
	WindowBuffer.MFWindowBuffer backgroundBuf = new WindowBuffer.MFWindowBuffer();
	WindowBuffer qdtpBuf = new WindowBuffer(true);

	@Override
	public void paint(Graphics g) {
		super.paint(g);
	}

	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		final Graphics2D g2 = (Graphics2D) g;

		// Clears the whole panel first, so areas the buffers do not cover show the background
		// colour and not the previous frame.
		g2.clearRect(0, 0, getWidth(), getHeight());

		final double actTransparency = UserSettings.getInstance().key_VIEW_MAPTRANSPARENCY.getDouble();

		// No tour, day or enforcer is passed, so the loaded map data and, depending on settings,
		// the app's current tour are drawn through both buffers.
		printMap(g2, getWidth(), getHeight(), null, null, null, false, actTransparency, false, false, null);

		// The zoom guard is released only after a full paint, which allows the next zoom step.
		isZooming = false;
	}

	/**
	 * Converts an image into the grey colour space; it is used by ImageUtils.greyScale for
	 * printing in greyscale.
	 */
	private static final ColorConvertOp grayScaleConversionOp = new ColorConvertOp(ColorSpace.getInstance(ColorSpace.CS_GRAY), null);

	private final MapTileLoaderObserver tileEventHandler;

	public void printMap(Graphics2D parentG2d, int width, int height, Tour tourToPrint, Day dayToPrint, List<Day> otherDays, boolean bGreyscale, double mapTransparency, boolean useCurrentDayColour,
			boolean drawMarker, MapTileLoadEnforcer enforcer)
	{
		// Reading the field once keeps the same provider for the whole paint, even if
		// tpa.currentMapTileProvider changes meanwhile.
		final MapTileProvider provider = tpa.currentMapTileProvider; //local copy, sure!

		// With neither a provider nor a Mapsforge background, nothing is painted at all, not even
		// vectors.
		if (provider == null && mapsforge==null) {
			return;
		}

		final MapTileLoaderObserver repaintAggregator = tileEventHandler;

		// A pending centre takes priority over a pending extent and is always consumed. The extent
		// is kept for a later paint when it cannot be fitted yet.
		if (forcePos != null) {
			calculateBoundsFromPosition(forcePos, width, height);
			forcePos = null;
		}else if (forceExtent != null) {
			if (calculateBoundsFromExtent(forceExtent, width, height)) {
				forceExtent = null;
			}
		}

		final Graphics2D g2dMapsforge;
		final Graphics2D g2dTiles;
		Graphics2D g2dVectors;

		final String copyright;
		final GMDrawSettings gmdrawsettings;

		if (mapsforge != null)
		{
			// Mapsforge draws into backgroundBuf itself. updateBackgroundModel must run before
			// paint so that the renderer sees the current zoom and centre.
			mapsforge.checkConfig();

			copyright = "openstreetmaps";
			gmdrawsettings = MapTileProviderList.getInstance().getDrawSettings();

			updateBackgroundModel();

			g2dMapsforge= backgroundBuf.getPaintTo(this, width, height, parentG2d);
			g2dTiles = null;
			g2dVectors = qdtpBuf.getPaintTo(this, width, height, parentG2d);
			g2dVectors = maybeSupprressVectorsG2D(g2dVectors);

			// The renderer is asked to paint only when the buffer handed out a graphics.
			if (g2dMapsforge!=null) {
				mapsforge.paint();
			}

		} else
		{
			g2dMapsforge = null;

			copyright = provider.copyright;
			gmdrawsettings = provider.getDrawSettings();

			// zoomlevel can be too small because of data invinsibility
			ensureCurrentZoomIsInBounds(width, height);

			// World pixel of the view's top-left corner at the current zoom; every tile position
			// below is derived from it.
			final long[] pixel = MercatorProjection.getInstance().fromLatLngToPixel(ul.getY(), ul.getX(), currentZoom);

			// Splits the top-left pixel into whole 256-pixel tiles and a remainder; the lat-named
			// values come from index 0, the x pixel. Example: x = 70000 gives 273 tiles and 70000
			// - 69888 = 112 pixels left over, so the first column is drawn at offsetX = -112, and
			// pixel_x = 69888 is the tile-aligned pixel used for quad keys.
			long latTileCount = pixel[0] / 256;
			long latTileOffset = pixel[0] - (latTileCount * 256);

			long lonTileCount = pixel[1] / 256;
			long lonTileOffset = pixel[1] - (lonTileCount * 256);

			long pixel_x = pixel[0] - latTileOffset;
			long pixel_y = pixel[1] - lonTileOffset;

			int offsetX = (int) -latTileOffset;
			int offsetY = (int) -lonTileOffset;

			// With an enforcer, tiles and vectors go straight to the caller's graphics and skip
			// the buffers, so one paint produces the finished image.
			if(enforcer!=null){
				g2dTiles = parentG2d;
				g2dVectors = parentG2d;
			}else{
				g2dTiles = backgroundBuf.getPaintTo(this, width, height, parentG2d);
				g2dVectors = qdtpBuf.getPaintTo(this, width, height, parentG2d);
			}

			g2dVectors = maybeSupprressVectorsG2D(g2dVectors);

			if (g2dTiles!=null) {
				// The suppress-map setting replaces the tiles with plain white and leaves only the
				// vectors visible.
				if (!ignoreVisibilitySettings && UserSettings.getInstance().key_VIEW_SUPPRESSMAP.getBoolean()){
					g2dTiles.setColor(Color.white);
					final Rectangle rect = new Rectangle(0, 0, getWidth(), getHeight());
					g2dTiles.fill(rect);
				}else{
					paintOnlineTiles(width, height, bGreyscale, mapTransparency, enforcer, provider, repaintAggregator, latTileCount, lonTileCount, pixel_x, pixel_y, offsetX, offsetY, g2dTiles);
				}
			}
		}

		// A null graphics from the vector buffer skips all vector drawing for this paint.
		if (g2dVectors != null) {
			paintQdtp(width, height, tourToPrint, dayToPrint, otherDays, useCurrentDayColour, drawMarker, enforcer, gmdrawsettings, copyright, g2dVectors);
		}

		final RescaleOp rop;
		// Fades the background toward white: each colour channel becomes c * t + (1 - t) * 256.
		// With t = 0.6, black 0 becomes 102, and white 255 comes out above 255 and clips to 255.
		// At 0.99 or more no op is built. Three factors leave any alpha channel unchanged.
		if (mapTransparency < .99) {
			float self = (float) mapTransparency;
			float rest = 1 - self;
			float offset = rest * 256;
			float[] scales = new float[] { self, self, self };
			float[] offsets = new float[] { offset, offset, offset };
			rop = new RescaleOp(scales, offsets, null);
		}else {
			rop = null;
		}

		// With an enforcer and a tile provider, everything has already been drawn into parentG2d.
		// Otherwise the background buffer is drawn through the fade, and the vector buffer is
		// drawn on top with source-over blending.
		if (enforcer == null || mapsforge !=null) {
			backgroundBuf.paintTo(parentG2d, rop);

			parentG2d.setComposite(AlphaComposite.SrcOver);

			qdtpBuf.paintTo(parentG2d, null);
		}
	}

	/**
	 * Hook for subclasses to swap or drop the vector graphics; returning null skips all vector
	 * drawing.
	 */
	protected Graphics2D maybeSupprressVectorsG2D(Graphics2D g2d) {
		return g2d;
	}

	/**
	 * One settings object is reused across paints; paintQdtp overwrites its scale, labels and
	 * screen fields each time.
	 */
	private final DrawSettings drawsettings = new DrawSettings();

	MapTileProvider currentMapTileProvider;


	private void paintQdtp(int width, int height, Tour tourToPrint, Day dayToPrint, List<Day> otherDays, boolean useCurrentDayColour, boolean drawMarker, MapTileLoadEnforcer enforcer, GMDrawSettings gmdrawsettings,
			final String copyright, Graphics2D g2)
	{
		drawCopyright(g2, copyright, width, height);
		drawRuler(g2,width, height);

		final Extent tileExtent = new Extent();
		tileExtent.include(ul);
		tileExtent.include(lr);

		// Pixels per degree of longitude for a 256-pixel width. A view 0.5° wide gives 512;
		// crossroads in printLoadedMaps need 600 or more, which means a view narrower than about
		// 0.43°.
		drawsettings.scale = 256.0d / (tileExtent.getUr().getX() - tileExtent.getLl().getX());
		// An empty area and a zero count start a fresh record of placed text labels for this
		// paint.
		drawsettings.textLabels = new Area(new Rectangle(0, 0, 0, 0));
		drawsettings.textLabelCount = 0;
		drawsettings.setConnectionStateMode(17);
		drawsettings.setShowNotAcceptedRoads(tpa.uiState.drawsettings.isShowNotAcceptedRoads()); //if it should happen that show only current stage would get overwritten by forceOnly, stage drawings would be black, but we don't want sooo much anyway
		drawsettings.setShowOnlyCurrentStage(tpa.uiState.drawsettings.isShowOnlyCurrentStage() || bForceOnlyCurrentStage);

		drawsettings.screenwidth = width;
		drawsettings.screenheight = height;
		drawsettings.screenextent.getLl().setLocation(0, 0);
		drawsettings.screenextent.getUr().setLocation(width, height);

		final MercatorProjection projection = MercatorProjection.getInstance();
		// World pixel of ul; each drawGM and drawPath call subtracts it to turn world pixels into
		// panel pixels.
		final long[] offset = projection.fromLatLngToPixel(ul.getY(), ul.getX(), currentZoom);
		final long offsetx = offset[0];
		final long offsety = offset[1];

		// Scratch arrays shared by every drawPath call in this paint, so that each segment does
		// not allocate.
		final long[] tempPair1 = new long[2];
		final long[] tempPair2 = new long[2];

		// Loaded map data is drawn only for plain map views; printing a given day or tour leaves
		// it out.
		if (dayToPrint == null && tourToPrint == null) {
			ZoomLevelStyle style = new ZoomLevelStyle();
			// With the suppress-planner-map setting, only the pass landmarks are drawn, without
			// roads or borders.
			if (!ignoreVisibilitySettings && UserSettings.getInstance().key_VIEW_SUPPRESSTPMAP.getBoolean()) {
				printLoadedPasses(g2, style, drawsettings, gmdrawsettings);
			}else {
				final Color before = gmdrawsettings.map_path_color;
				if (currentZoom > 6) { // zeige nur ca 500km bis 1000km - und nich mehr ;) (also nich mehr ist ;))
					if (currentZoom <= 10) { // hideable for map usage
						// zeige Wege noch vor passes evtl durchsichtig und leicht grau, blasser als Pässe
						int alpha = 128;
						// The fade grows with distance from zoom 10: zoom 10 keeps 128, 9 gives
						// 64, 8 gives 32 and 7 gives 16. Above zoom 10 the colour is unchanged,
						// and at zoom 6 or below nothing is drawn.
						if (currentZoom == 9) {
							alpha = 64;
						}else if (currentZoom == 8) {
							alpha = 32;
						}else if (currentZoom == 7) {
							alpha = 16;
						}
						gmdrawsettings.map_path_color = new Color(before.getRed(), before.getGreen(), before.getBlue(), alpha);
					}
					printLoadedMaps(g2, style, drawsettings, gmdrawsettings, tempPair1, tempPair2);
					// The colour is changed directly on the draw-settings object, not on a copy,
					// so it is restored here before anything else reads it.
					gmdrawsettings.map_path_color = before;
				}
			}
		}

		// Each tagged landmark is drawn with a pin at size 10, and its own size is put back
		// afterwards because the landmark objects themselves are changed.
		final List<Landmark> taggedLandmarks = tpa.uiState.taggedLandmarks;
		for (final Landmark item : taggedLandmarks) {
			if (isInExtent(item.getPosition())) {
				final int oldsize = item.getSize();
				item.setSize(10);
				item.drawGM(g2, drawsettings, projection, currentZoom, null, null, null, offsetx, offsety, false, ImageProvider.getBufferedImage("pin_orange.gif"), null);
				item.setSize(oldsize);
			}
		}

		final ImportedData importdata = tpa.importeddata;
		if (importdata != null && importdata.isVisible()) {
			final List<ImportedPath> listGPS = importdata.getImportedPaths();
			final ImportedPath selected = importdata.getSelectedPath();

			// -1 means all imported paths are shown; any other value shows only the first N.
			int iShowUpTo = importdata.getVisibleUpTo();
			if (iShowUpTo == -1) {
				iShowUpTo = listGPS.size();
			}

			for (int i = 0; i < iShowUpTo; i++) {
				final Pathlike path = listGPS.get(i).getPath();
				// The selected path is skipped here and drawn last, so it lies on top of the
				// others.
				if (selected == null || selected.getPath() != path) {
					// Even and odd indices alternate between two colours, so neighbouring tracks
					// can be told apart.
					if(i%2 == 0){
						g2.setColor(gmdrawsettings.gps_nonselectedpath_color);
					}else {
						g2.setColor(gmdrawsettings.gps_nonselectedpath_color2);
					}
					drawPath(g2, path, tileExtent, currentZoom, projection, offsetx, offsety, gmdrawsettings.getStroke("STROKE_NONSELECTEDGPS"), tempPair1, tempPair2, null);
				}
			}

			// The selected track can be hidden through isSuppressPath while the other tracks stay
			// visible.
			if (selected != null && !importdata.isSuppressPath()) {
				g2.setColor(gmdrawsettings.gps_selectedpath_color);
				drawPath(g2, selected.getPath(), tileExtent, currentZoom, projection, offsetx, offsety, gmdrawsettings.getStroke("STROKE_SELECTEDGPS"), tempPair1, tempPair2, null);
			}
		}

		// Uses the app's UI draw settings rather than this paint's local ones.
		final Landmark gpsEditLandmark = tpa.uiState.gpsEditLandmark;
		if (gpsEditLandmark != null) {
			gpsEditLandmark.drawGM(g2, tpa.uiState.drawsettings, projection, currentZoom, null, null, null, offsetx, offsety, false, ImageProvider.getBufferedImage("bullet_ball_grey.gif"), null);
		}

		// With the suppress-stage setting, only an explicitly passed tour or day is drawn; if
		// neither is passed, no stage is drawn.
		if (!ignoreVisibilitySettings && UserSettings.getInstance().key_VIEW_SUPPRESSSTAGE.getBoolean()) {
			if (tourToPrint != null) {
				// Each day is made the tour's current day before it is drawn, and the previous
				// current day is restored after the loop.
				final Day oldcurrent = tourToPrint.getCurrentday();
				for (int i = 0; i < tourToPrint.getSize(); i++) {
					final Day day = tourToPrint.getDay(i);
					tourToPrint.setCurrentday(day);
					day.drawGM(false, enforcer != null, useCurrentDayColour, drawMarker, currentZoom, tileExtent, drawsettings, gmdrawsettings, offsetx, offsety, projection, g2);
				}
				tourToPrint.setCurrentday(oldcurrent);
			}else if (dayToPrint != null) {
				// The other days are drawn first and the chosen day last, so the chosen day is
				// drawn over them.
				for(Day other : Nullsafe.iterable(otherDays)){
					if (other == dayToPrint) {
						continue;
					}
					other.drawGM(false, enforcer != null, false, false, currentZoom, tileExtent, drawsettings, gmdrawsettings, offsetx, offsety, projection, g2);
				}
				dayToPrint.drawGM(true, enforcer != null, useCurrentDayColour, drawMarker, currentZoom, tileExtent, drawsettings, gmdrawsettings, offsetx, offsety, projection, g2);
			}
		}else {
			// Without the setting, the app's current tour is drawn, unless a day is passed, in
			// which case that day is drawn over the other days.
			final Tour tour = tpa.getCurrentTour();

			if (dayToPrint != null) {
				for (Day other : Nullsafe.iterable(otherDays)) {
					if(other == dayToPrint){continue;}
					other.drawGM(false, enforcer != null, false, false, currentZoom, tileExtent, drawsettings, gmdrawsettings, offsetx, offsety, projection, g2);
				}
				dayToPrint.drawGM(true, enforcer != null, true, true, currentZoom, tileExtent, drawsettings, gmdrawsettings, offsetx, offsety, projection, g2);
			}else {
				tour.drawGM(tour.getCurrentday(), g2, drawsettings, tileExtent, currentZoom, projection, offsetx, offsety, gmdrawsettings, enforcer != null, isDrawRoadbookMarkers());
			}
		}

		// Selected map paths are drawn after the tours in their own colour and stroke, so a
		// selection stays visible over stages.
		List<Path> selectedPaths = tpa.uiState.getSelectedPaths();
		if (selectedPaths.size() > 0) {
			g2.setColor(gmdrawsettings.map_selectedpath_color);
			final Stroke selectedPathStroke = gmdrawsettings.getStroke("STROKE_SELECTEDPATH");
			for (final Path path : selectedPaths) {
				drawPath(g2, path, tileExtent, currentZoom, projection, offsetx, offsety, selectedPathStroke, tempPair1, tempPair2, null);
			}
		}

		// Active layers are drawn last and so cover everything else.
		for (final MapPanelLayer layer : listLayer) {
			if (layer.isActive()) {
				layer.printGMMap(g2, width, height);
			}
		}
	}

	protected boolean isDrawRoadbookMarkers(){
		return true;
	}

	private void paintOnlineTiles(int width, int height, boolean bGreyscale, double mapTransparency, MapTileLoadEnforcer enforcer, final MapTileProvider provider, MapTileLoaderObserver repaintAggregator,
			long latTileCount, long lonTileCount, long pixel_x, long pixel_y, int offsetX, int offsetY, Graphics2D g2ForMap)
	{
		// Hill shading is fetched only when the setting is on; its tiles are drawn over each base
		// tile at the same position.
		final boolean isMapShading = UserSettings.getInstance().key_VIEW_MAPSHADING.getBoolean();
		final MapTileProvider hillshadeprovider = isMapShading ? MapTileProviderList.getInstance().hillshadeProvider : null;

		int idx_x = 0;

		// One scratch image and its graphics are reused for all tiles in this pass.
		BufferedImage tempImage = null;
		Graphics2D tempGraphics = null;

		final RescaleOp rop;
		// Four factors also rescale alpha: an opaque pixel stays at 255, while a fully transparent
		// one gets alpha of about 102 when t is 0.6.
		if (mapTransparency < .99) {
			float self = (float) mapTransparency;
			float rest = 1 - self;
			float offset = rest * 256;
			float[] scales = new float[] { self, self, self, self};
			float[] offsets = new float[] { offset, offset, offset, offset};
			rop = new RescaleOp(scales, offsets, null);
		}else {
			rop = null;
		}

		// Walks 256-pixel columns from the partly hidden first tile until a column would start
		// past the width. With offsetX -112 and width 800, tiles are placed at -112, 144, 400 and
		// 656, four columns in all.
		for (long lat = latTileCount; offsetX < width; idx_x++, lat++, offsetX += 256) {
			int idx_y = 0;
			// every column starts at the same vertical tile offset
			int offsetY2 = offsetY;
			// Rows work like columns; idx_x and idx_y give the tile's pixel offset from the
			// aligned origin.
			for (long lon = lonTileCount; offsetY2 < height; idx_y++, lon++, offsetY2 += 256) {

				// The quad key is built from the tile-aligned world pixel of this cell.
				final String quadkey = QuadTreeTileSystem.PixelXYToQuadKey(pixel_x + (idx_x * 256), pixel_y + (idx_y * 256), currentZoom);
				// The provider may return null, and then this cell gets no base tile; hill shading
				// is still tried for the cell.
				final LoadedTile tile = provider.getImage(lat, lon, quadkey, currentZoom, repaintAggregator, enforcer);

				if (tile != null)
				{
					// Only a tile with status 2 is drawn; with an enforcer, any other status
					// counts as a failure while painting.
					if (tile.getStatus() == 2)
					{
						final Icon icon = tile.getIcon();
						// With status 2 but no icon, an enforcer records a failure; without one,
						// the cell stays empty.
						if (icon == null) {
							// failed loading
							if (enforcer != null) {
								enforcer.onFailWhilePainting();
							}
						}else{
							Image image = tile.getIcon().getImage();

							if (image != null)
							{
								if (bGreyscale) {
									image = ImageUtils.greyScale(image, GMMapPanel.grayScaleConversionOp);
								}

								// Image.getWidth(null) returns -1 while the width is not yet
								// known, and such images are skipped.
								if (image.getWidth(null) != -1) {
									if (rop != null) {
										// drawImage with a BufferedImageOp needs a BufferedImage,
										// so the tile is first copied into a reusable ARGB image,
										// which is allocated again only when the tile size
										// changes.
										if (tempImage == null || tempImage.getWidth() != image.getWidth(null) || tempImage.getHeight() != image.getHeight(null)) {
											tempImage = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
											if(tempGraphics!=null) {
												tempGraphics.dispose();
											}
											tempGraphics = tempImage.createGraphics();
										}else {
											// When the size is the same, the buffer is cleared
											// with the CLEAR rule so that transparent parts of
											// this tile do not show the previous tile; SRC_OVER is
											// then restored for the copy.
											tempGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.CLEAR));
											tempGraphics.setColor(Color.BLACK);
											tempGraphics.fillRect(0, 0, image.getWidth(null), image.getHeight(null));
											tempGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER));
										}
										tempGraphics.drawImage(image, 0, 0, image.getWidth(null), image.getHeight(null), null);
										g2ForMap.drawImage(tempImage, rop, offsetX, offsetY2);
									} else {
										g2ForMap.drawImage(image, offsetX, offsetY2, null);
									}
								}
							}
						}
					} else if (enforcer != null)
					{
						LOG.debug("not status loaded for {}", tile.imgID);
						enforcer.onFailWhilePainting();
					}
				}

				// The shade tile uses the same key and position and is drawn after the base tile,
				// so it covers it.
				LoadedTile shadeTile = hillshadeprovider == null ? null : hillshadeprovider.getImage(lat, lon, quadkey, currentZoom, repaintAggregator, enforcer);
				if (shadeTile != null && shadeTile.getStatus() == 2) {
					final Icon icon = shadeTile.getIcon();
					if (icon == null) {
						// This skips only the shade for this cell and moves on to the next row.
						continue;
					}

					Image image = shadeTile.getIcon().getImage();
					if (image != null) {
						if (bGreyscale) {
							image = ImageUtils.greyScale(image, GMMapPanel.grayScaleConversionOp);
						}

						if (image.getWidth(null) != -1) {
							if (rop != null) {
								if (tempImage == null || tempImage.getWidth() != image.getWidth(null) || tempImage.getHeight() != image.getHeight(null)) {
									tempImage = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
									tempGraphics = tempImage.createGraphics();
								}else {
									tempGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.CLEAR));
									tempGraphics.setColor(Color.BLACK);
									tempGraphics.fillRect(0, 0, image.getWidth(null), image.getHeight(null));
									tempGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER));
								}
								tempGraphics.drawImage(image, 0, 0, image.getWidth(null), image.getHeight(null), null);
								g2ForMap.drawImage(tempImage, rop, offsetX, offsetY2);
							} else {
								g2ForMap.drawImage(image, offsetX, offsetY2, null);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Draws the loaded map data in three passes over the region maps: paths, then landmarks, then
	 * region and country borders. The stroke and colour of g2 are restored at the end.
	 */
	private boolean printLoadedMaps(Graphics2D g2, ZoomLevelStyle style, DrawSettings settings, GMDrawSettings gmdrawsettings, long[] tempPair1, long[] tempPair2) {
		boolean rc = false;
		boolean bSat = true;

		final MercatorProjection projection = MercatorProjection.getInstance();
		final long[] offset = projection.fromLatLngToPixel(ul.getY(), ul.getX(), currentZoom);
		final UserSettings userSettings = UserSettings.getInstance();

		final long offsetx = offset[0];
		final long offsety = offset[1];

		final Stroke oldstroke = g2.getStroke();
		final Color oldcolor = g2.getColor();

		final Extent tileExtent = new Extent();
		tileExtent.include(ul);
		tileExtent.include(lr);

		final MapList mapList = TourenplanerEngine.getLoadedMaps();
		final Iterable<RegionMap> maplist = mapList.getAllMaps();
		final Iterable<Border> borderlist = TourenplanerEngine.getInstance().getBorderlist();
		final Iterable<Region> regionlist = TourenplanerEngine.getInstance().getRegionList();

		final DrawSettings mappanel_drawsettings = tpa.uiState.drawsettings;
		// DRAW PATHS

		// markieren:
		int markPathMode = mappanel_drawsettings.getMarkPathMode();

		final Path2D.Double gpTempOpt = new Path2D.Double();

		final BasicStroke strokePath = gmdrawsettings.getStroke("STROKE_PATH");
		final BasicStroke strokeHighlighted = gmdrawsettings.getStroke("STROKE_HIGHLIGHTEDPATH");
		final BasicStroke strokeUnpaved = gmdrawsettings.getStroke("STROKE_UNPAVEDPATH");

		for (final RegionMap map : maplist) {
			final Extent regionextent = map.getRegion().getBoundary().getExtent();

			// Regions whose boundary box misses the view are skipped entirely.
			if (!tileExtent.isDisjunct(regionextent)) {
				Stroke forceStroke = null;

				// matching returns only the paths that overlap the view, which is why drawPath
				// later gets a null extent.
				for (final Pathlike path : map.hierarchicals().paths.matching(tileExtent)) {
					if (path instanceof SplitPath) //cut off display of paths while editing
					{
						continue;
					}

					// Unless not-accepted roads are shown, paths whose state lies between 1 and
					// the accepted-state setting are hidden, and so are ferries when ferries are
					// not accepted.
					if (!settings.isShowNotAcceptedRoads() && ((path.getState() > 0 && path.getState() < userSettings.key_PATH_ACCEPTEDSTATE.get()) || (path.getFerry() == 1 && !userSettings.key_PATH_ACCEPTFERRY.getBoolean()))) {
						continue;
					}

					boolean bDontDrawRegular = false;

					// With a mark mode set, marked paths get the highlight colour and stroke.
					// Unmarked ones are either hidden or drawn normally, depending on
					// isSuppressNonHighlightedPaths.
					if (markPathMode != 0) {
						if (path.isMarked(markPathMode, mappanel_drawsettings)) {
							g2.setColor(gmdrawsettings.map_highlightedpath_color);
							forceStroke = strokeHighlighted;
							bDontDrawRegular = true;
						}else if (mappanel_drawsettings.isSuppressNonHighlightedPaths()) {
							continue;
						}
					}

					if (!bDontDrawRegular) {
						// States from 1 to 49 use the unpaved colour and stroke, the same range
						// drawPath dashes by default.
						if ((path.getState() > 0) && (path.getState() < 50)) {
							g2.setColor(gmdrawsettings.map_unpavedpath_color);
							forceStroke = strokeUnpaved;
						}else {
							g2.setColor(gmdrawsettings.map_path_color);
							forceStroke = strokePath;
						}
					}
					drawPath(g2, path, null, currentZoom, projection, offsetx, offsety, forceStroke, tempPair1, tempPair2, gpTempOpt);
				}
			}
		}
		// DRAW LANDMARKS

		for (final RegionMap map : maplist) {
			final Extent regionextent = map.getRegion().getBoundary().getExtent();

			if (!tileExtent.isDisjunct(regionextent)) {
				final Color oldcolor2 = g2.getColor();

				// Cols always show their text, cities only when map_site_showtext is set, and
				// crossroads follow below.
				for (final Landmark mark : map.hierarchicals().cols.matching(tileExtent)) {
					mark.drawGM(g2, settings, projection, currentZoom, Color.white, gmdrawsettings.col_text_color, gmdrawsettings.col_text_backgroundcolor, offsetx, offsety, true, null, gmdrawsettings);
				}

				for(final Landmark mark : map.hierarchicals().cities.matching(tileExtent)){
					mark.drawGM(g2, settings, projection, currentZoom, Color.white, style.passColor, null, offsetx, offsety, gmdrawsettings.map_site_showtext, null, gmdrawsettings);
				}

				// Crossroads appear only at a scale of 600 or more, a view narrower than about
				// 0.43° of longitude. Bit 0x100 of the UI text mode decides whether their text is
				// drawn.
				if(settings.scale >= 600.0d) {
					boolean bShowText=(tpa.uiState.drawsettings.getTextDisplayMode() & 0x100)!=0;
					// Copies the UI text mode into this paint's settings, where it stays for later
					// drawing in this paint.
					settings.setTextDisplayMode(tpa.uiState.drawsettings.getTextDisplayMode());

					for(final Landmark mark : map.hierarchicals().crossroads.matching(tileExtent)){
						mark.drawGM(g2, settings, projection, currentZoom, Color.white, style.passColor, null, offsetx, offsety, bShowText, null, gmdrawsettings);
					}
				}

				g2.setColor(oldcolor2);
			}
		}


		// DRAW BORDER

		if (gmdrawsettings.map_border_draw) {
			// Borders are drawn only when map_border_draw is set: region outlines from zoom 8 and
			// country borders from zoom 4 upward.
			g2.setColor(gmdrawsettings.map_regionborder_color);
			Stroke regionStroke = gmdrawsettings.getStroke("STROKE_REGIONBORDER");

			if (currentZoom >= 8){
				for (final Region region : Nullsafe.iterable(regionlist)) {
					final Pathlike path = region.getBoundary();

					if (path.getExtent() != null && path.getExtent().isValid()) {
						drawPath(g2, path, tileExtent, currentZoom, projection, offsetx, offsety, regionStroke, tempPair1, tempPair2, null);
					}
				}
			}
			if (currentZoom >= 4) {
				g2.setColor(gmdrawsettings.map_border_color);
				regionStroke = gmdrawsettings.getStroke("STROKE_BORDER");

				for (final Border path : Nullsafe.iterable(borderlist)) {
					if (path.getExtent() != null && path.getExtent().isValid()) {
						drawPath(g2, path, tileExtent, currentZoom, projection, offsetx, offsety, regionStroke, tempPair1, tempPair2, null);
					}
				}
			}
		}

		g2.setStroke(oldstroke);
		g2.setColor(oldcolor);

		return false;
	}

	/**
	 * Draws only the landmarks of type 1 from the loaded maps, at full text, for the
	 * suppress-planner-map view.
	 */
	private boolean printLoadedPasses(Graphics2D g2, ZoomLevelStyle style, DrawSettings settings, GMDrawSettings gmdrawsettings) {
		boolean rc = false;

		boolean bSat = true;

		final MercatorProjection projection = MercatorProjection.getInstance();
		final long[] offset = projection.fromLatLngToPixel(ul.getY(), ul.getX(), currentZoom);
		final long offsetx = offset[0];
		final long offsety = offset[1];

		final Color oldcolor = g2.getColor();

		final Extent tileExtent = new Extent();
		tileExtent.include(ul);
		tileExtent.include(lr);

		final MapList mapList = TourenplanerEngine.getLoadedMaps();
		final Iterable<RegionMap> maplist = mapList.getAllMaps();

		for (final RegionMap map : maplist) {
			final Extent regionextent = map.getRegion().getBoundary().getExtent();

			if (!tileExtent.isDisjunct(regionextent)) {
				final List<Landmark> landmarks = map.getAllLandmarks();
				final Color oldcolor2 = g2.getColor();
				for (final Landmark value : Nullsafe.iterable(landmarks)) {
					final Landmark mark = value;

					// passes only
					if (mark.getType() == 1) {
						// The test uses the panel's extent, whose box is the same as the view box
						// built from ul and lr.
						if (extent.contains(mark.getPosition())) {
							mark.drawGM(	g2,
											settings,
											projection,
											currentZoom,
											Color.white,
											gmdrawsettings.col_text_color,
											gmdrawsettings.col_text_backgroundcolor,
											offsetx,
											offsety,
											true,
											null,
											gmdrawsettings);
						}
					}
				}
				g2.setColor(oldcolor2);
			}
		}

		g2.setColor(oldcolor);

		return rc;
	}

	/**
	 * Fits ext into the panel and applies the result: ul and lr are changed in place, extent is
	 * replaced, and the zoom is set through setCurrentZoom. Returns false, changing nothing, when
	 * the static fit returns null.
	 */
	public boolean calculateBoundsFromExtent(Extent ext, int width, int height) {

		// -> currentZoom, ul,lr,extent
		final BoundsRecalcResult res = calculateBoundsFromExtent(currentZoom, ext, width, height, emptyTopForPontedit());
		if (res == null) {
			return false;
		}

		this.extent = res.getAsExtentAndWriteToUlLr(ul, lr);

		setCurrentZoom(res.zoom);

		return true;
	}

	protected int emptyTopForPontedit() {
		return 0;
	}

	/**
	 * Immutable result of a fit: the zoom and the two corners as returned by the projection, so
	 * that applying it later needs no further calculation.
	 */
	public static class BoundsRecalcResult
	{
		private final double ulLat;
		private final double ulLng;
		private final double lrLat;
		private final double lrLng;

		private final int zoom;

		/**
		 * Element 1 of each array goes into the first field of each pair and element 0 into the
		 * second. getAsExtentAndWriteToUlLr passes them to setLocation in that order, so element 1
		 * becomes x (longitude) and element 0 becomes y (latitude), the same mapping screenToUser
		 * uses.
		 */
		public BoundsRecalcResult(int currentZoom, double[] ul, double[] lr) {
			this.zoom = currentZoom;
			this.ulLat = ul[1];
			this.ulLng = ul[0];
			this.lrLat = lr[1];
			this.lrLng = lr[0];
		}

		/**
		 * Writes the corners into the given positions in place, so passing the panel's ul and lr
		 * updates them, and returns a new extent spanning both. A null argument gets a fresh
		 * position that only goes into the returned extent.
		 */
		public Extent getAsExtentAndWriteToUlLr(Position3D ul, Position3D lr)
		{
			if (ul == null) {
				ul = new Position3D(ulLat, ulLng);
			}else {
				ul.setLocation(ulLat, ulLng);
			}
			if (lr == null) {
				lr = new Position3D(lrLat, lrLng);
			}else {
				lr.setLocation(lrLat, lrLng);
			}
			final Extent extent = new Extent();
			extent.include(ul);
			extent.include(lr);

			return extent;
		}

		public int getZoom() {
			return zoom;
		}

		@Override
		public String toString() {
			// Serialises the private fields with Gson, which gives a readable dump of zoom and
			// corners.
			return new Gson().toJson(this);
		}
	}

	/**
	 * Works out a zoom and view corners that fit ext into width by heightWithEmpty pixels,
	 * centred, with emptyTop pixels kept free at the top. Starts from currentZoom and returns null
	 * for a null extent, missing corners or a band taller than the panel.
	 */
	public static BoundsRecalcResult calculateBoundsFromExtent(int currentZoom, Extent ext, int width, int heightWithEmpty, int emptyTop) {
		if (ext == null) {
			return null;
		}

		// Extent fitting uses only the height below the reserved band.
		final int height = heightWithEmpty - emptyTop;
		if (height < 0) {
			return null;
		}
		final Position3D ll = ext.getLl();
		final Position3D ur = ext.getUr();

		if (ll == null || ur == null) {
			return null;
		}

		long pixel[] = MercatorProjection.getInstance().fromLatLngToPixel(ll.getY(), ll.getX(), currentZoom);
		long pixel2[] = MercatorProjection.getInstance().fromLatLngToPixel(ur.getY(), ur.getX(), currentZoom);

		double distx = (double) Math.abs(pixel[0] - pixel2[0]);
		double disty = (double) Math.abs(pixel[1] - pixel2[1]);

		// Zooms out until the extent fits: each step halves both pixel distances and lowers the
		// zoom by one. Example at zoom 14, with an extent of 3000 × 1000 pixels and an area of 800
		// × 600: 1500 × 500 at zoom 13, then 750 × 250 at zoom 12, which fits. An exact fit also
		// ends the loop.
		while ((distx >= (double) (width) + 0.001d) || (disty >= (double) (height) + 0.001d)) {
			distx /= 2d;
			disty /= 2d;
			currentZoom--;
		}

		// Then zooms in while both distances are under half the area, up to zoom 19, so a small
		// extent fills at least half the width or height. In the example 750 < 400 fails, so the
		// zoom stays at 12.
		while ((distx < ((double) width / 2d) - 0.001d) && (disty < ((double) height / 2d) - 0.001d) && currentZoom < 19) {
			distx *= 2d;
			disty *= 2d;
			currentZoom++;
		}

		// Reprojects at the chosen zoom to get the real pixel distances used for centring.
		pixel = MercatorProjection.getInstance().fromLatLngToPixel(ll.getY(), ll.getX(), currentZoom);
		pixel2 = MercatorProjection.getInstance().fromLatLngToPixel(ur.getY(), ur.getX(), currentZoom);

		distx = (double) Math.abs(pixel[0] - pixel2[0]);
		disty = (double) Math.abs(pixel[1] - pixel2[1]);

		// Pixel of the north-west corner (ll.x, ur.y), the top-left because a higher latitude has
		// a smaller y. The centring margins in the example are (800 - 750) / 2 = 25 and (600 -
		// 250) / 2 = 175.
		final long[] pixel3 = MercatorProjection.getInstance().fromLatLngToPixel(ur.getY(), ll.getX(), currentZoom);
		final int offsetX = (int) ((((double) width - distx) / 2d));
		final int offsetY = (int) ((((double) height - disty) / 2d));

		// The top edge sits emptyTop pixels above the centred top, and the bottom edge lies height
		// pixels below it, so the view spans the whole panel with the reserved band above the
		// fitted extent.
		final double ul[] = MercatorProjection.getInstance().fromPixelToLatLng(pixel3[0] - offsetX, pixel3[1] - offsetY - emptyTop, currentZoom);
		final double lr[] = MercatorProjection.getInstance().fromPixelToLatLng(pixel3[0] - offsetX + width, pixel3[1] - offsetY + height, currentZoom);

		//hier kemma alles bis auf currentZoom weg - rundungsfehler die die karte rezentrieren könnten
		final BoundsRecalcResult res = new BoundsRecalcResult(currentZoom, ul, lr);

		return res;
	}

	/**
	 * Centres the view on pos at the current zoom without changing the zoom, then lets the
	 * autoloader react to the new extent.
	 */
	private void calculateBoundsFromPosition(java.awt.geom.Point2D.Double pos, int width, int height) {
		final long pixel[] = MercatorProjection.getInstance().fromLatLngToPixel(pos.getY(), pos.getX(), currentZoom);

		// Integer halving puts the extra pixel of an odd size on the right or bottom: for a width
		// of 801, 400 pixels lie left of the centre and 401 right of it.
		final double ul[] = MercatorProjection.getInstance().fromPixelToLatLng(pixel[0] - width / 2, pixel[1] - height / 2, currentZoom);
		final double lr[] = MercatorProjection.getInstance().fromPixelToLatLng(pixel[0] - width / 2 + width, pixel[1] - height / 2 + height, currentZoom);

		this.ul.setLocation(ul[1], ul[0]);
		this.lr.setLocation(lr[1], lr[0]);

		extent = new Extent();
		extent.include(this.ul);
		extent.include(this.lr);

		autoloader.checkAutoRegionLoad(currentZoom, extent);
	}

	/**
	 * A provider in the app removes the Mapsforge background. With no provider, a background is
	 * created once, on the shared backgroundBuf and tile observer, and kept on later calls.
	 */
	public void updateTileProvider(Dimension maxDimension) {
		this.currentMapTileProvider=tpa.currentMapTileProvider;
		if(currentMapTileProvider!=null) {
			setMapsforgeBackground(null);
		} else if (mapsforge == null) {
			MapsforgeBackground background = new MapsforgeBackground(tpa.mapsForgeConfig, maxDimension, backgroundBuf, memcacheOverride(), tileEventHandler);
			setMapsforgeBackground(background);
		}
	}

	/**
	 * Hook for subclasses; its value goes into the MapsforgeBackground constructor and is null
	 * here.
	 */
	TileCache memcacheOverride() {
		return null;
	}

	/**
	 * Counts tile loads for a paint that must be complete. Loaders report each load as pending and
	 * later as succeeded, failed or retried, and whenPendingDone runs its callbacks once the
	 * pending count drops to zero. All methods that change state synchronise on the enforcer.
	 */
	public static class MapTileLoadEnforcer
	{
		protected MapTileLoadEnforcer(ThrowawayMemCache tileCache) {
			this.tileCache=tileCache;
		}

		/**
		 * Failures reported by the loader, failures seen while painting, finished loads, and loads
		 * still outstanding.
		 */
		private int failed = 0; // just "failed" loading
		private int failedFromCacheOrLive = 0; // reported while painting
		private int succeeded = 0;
		private int pending = 0;

		public final ThrowawayMemCache tileCache;

		@Override
		public String toString()
		{
			// Shows finished loads over all loads seen. For example, 3 pending, 1 failed and 6
			// succeeded print 7 / 10 failed:1. Failures seen while painting are not part of this
			// text.
			return "MapTileLoadEnforcer#" + Integer.toHexString(System.identityHashCode(this)) + "[" + (failed + succeeded) + " / " + (pending + failed + succeeded) + " failed:" + failed + "]";
		}

		/**
		 * Takes the larger of the two failure counters, not their sum: 2 load failures and 5 paint
		 * failures report 5.
		 */
		protected synchronized int getFailed() {
			return Math.max(failed, failedFromCacheOrLive);
		}

		/**
		 * Does not touch pending, so it never triggers the waiting callbacks.
		 */
		public synchronized void onFailWhilePainting() {
			failedFromCacheOrLive++;

			LOG.debug("failed from cache or live {}", this);
		}

		public synchronized void onFailedToLoad() {
			failed++;

			LOG.debug("failed to load {}", this);

			pending--;
			checkPending();
		}

		/**
		 * Runs when pending is zero or below: it wakes every thread waiting on this enforcer's
		 * monitor, then runs the queued callbacks. The list is detached first, so each callback
		 * runs once, while the lock is held, on the thread that reported.
		 */
		private synchronized void checkPending() {
			if (pending <= 0) {
				this.notifyAll();

				if (onPendings != null) {
					final List<Runnable> todo = onPendings;
					onPendings = null;

					for (final Runnable r : todo) {
						r.run();
					}
				}
			}
		}

		public synchronized void onSucceededToLoad() {
			succeeded++;
			pending--;

			LOG.debug("onSucceededToLoad {}", this);

			checkPending();
		}

		/**
		 * Ends a pending load without counting it as success or failure.
		 */
		public synchronized void onStartedRetry() {
			pending--;

			LOG.debug("onStartedRetry {}", this);
			checkPending();
		}

		public synchronized void onPending() {
			pending++;

			LOG.debug("onPending {}", this);
		}

		private List<Runnable> onPendings = null;

		/**
		 * With no loads pending, the callback runs at once on the caller's thread. Otherwise it is
		 * queued and runs in checkPending once the count drops.
		 */
		public synchronized void whenPendingDone(Runnable runnable)
		{
			if (pending == 0) {
				runnable.run();
				return;
			}
			if (onPendings == null) {
				onPendings = Lists.newArrayList(runnable);
			}else {
				onPendings.add(runnable);
			}
		}

	}

	/**
	 * Steps one zoom level out, anchored at the cursor when one is given, and otherwise around the
	 * current centre.
	 */
	@Override
	public void zoomOut(int xPos, int yPos) {

		if (isZooming) {
			return;
		}

		if(mapsforge==null){
			MapTileProvider provider = tpa.currentMapTileProvider;
			if(provider==null){
				return;
			}
			// With tiles, the provider's minzoom is the floor, and outstanding downloads are
			// cancelled before the view changes.
			if (currentZoom == provider.minzoom) {
				return;
			}
			MapTileProvider.cancelAll();
		}else{
			// With Mapsforge, zoom 0 is the floor.
			if(currentZoom<1){
				return;
			}
		}

		isZooming = true;

		// Keeps the geographic point under the cursor in place: it is read before the zoom
		// changes, the view is centred on it at the new zoom, then centred on the point mirrored
		// through the centre. Example on 800 × 600 with the cursor at (600, 150): the mirror is
		// (200, 450), 200 pixels left of and 150 below the centre, so the cursor point ends up
		// back at (600, 150).
		if(xPos!=-1&&yPos!=-1) {
			final java.awt.geom.Point2D pos = screenToUser(new java.awt.geom.Point2D.Float(xPos, yPos));
			setCurrentZoom(currentZoom - 1);

			calculateBoundsFromPosition(new Position3D(pos.getX(), pos.getY()), getWidth(), getHeight());

			final int width_2=getWidth()/2;
			final int height_2=getHeight()/2;

			final int deltax=width_2-xPos;
			final int deltay=height_2-yPos;

			final java.awt.geom.Point2D pos2 = screenToUser(new java.awt.geom.Point2D.Float(width_2+deltax, height_2+deltay));
			calculateBoundsFromPosition(new Position3D(pos2.getX(), pos2.getY()), getWidth(), getHeight());
		}else{
			// Without a cursor, only the centre is stored; printMap applies it with the new zoom
			// at the next paint.
			forcePos=new Position3D((lr.x + ul.x) / 2.0, (ul.y + lr.y) / 2.0);
			setCurrentZoom(currentZoom - 1);
		}
		SwingUtilities.invokeLater(this::repaint); // zu instant repaint kann dazu führen, daß die Karte weiß bleibt!
	}

	private final RegionsAutoLoader autoloader=new RegionsAutoLoader(this);

	/**
	 * Caps the zoom at the current provider's maxzoom; with Mapsforge or no provider, the value is
	 * taken as it is.
	 */
	public void setCurrentZoom(int zoom) {
		final MapTileProvider provider = tpa.currentMapTileProvider;
		if(provider!=null) {
			zoom = Math.min(zoom, provider.maxzoom);
		}
		this.currentZoom = zoom;
	}

	/**
	 * Mirrors zoomOut one level in; the provider's maxzoom or Mapsforge zoom 19 is the ceiling.
	 */
	@Override
	public void zoomIn(int xPos, int yPos) {
		if(isZooming){
			return;
		}

		if(mapsforge==null){
			MapTileProvider provider = tpa.currentMapTileProvider;
			if(provider==null){ return; }
			if (currentZoom == provider.maxzoom) {
				return;
			}
			// cancel completely, because download for a viewport that turned invisible by now is pointless
			MapTileProvider.cancelAll();
		}else{
			if(currentZoom>18){
				return;
			}
		}

		isZooming = true;

		if(xPos!=-1&&yPos!=-1) {
			final java.awt.geom.Point2D pos = screenToUser(new java.awt.geom.Point2D.Float(xPos, yPos));
			setCurrentZoom(currentZoom + 1);
			calculateBoundsFromPosition(new Position3D(pos.getX(), pos.getY()), getWidth(), getHeight());

			final int width_2=getWidth()/2;
			final int height_2=getHeight()/2;

			final int deltax=width_2-xPos;
			final int deltay=height_2-yPos;

			final java.awt.geom.Point2D pos2 = screenToUser(new java.awt.geom.Point2D.Float(width_2+deltax, height_2+deltay));
			calculateBoundsFromPosition(new Position3D(pos2.getX(), pos2.getY()), getWidth(), getHeight());
		}else{
			forcePos=new Position3D((lr.x + ul.x) / 2.0, (ul.y + lr.y) / 2.0);
			setCurrentZoom(currentZoom + 1);
		}
		repaint(); // mit repaintMapPanel gibts was, was den Zoom ziemlich in den Boden stampft ...
	}

	@Override
	public void zoomTo(Extent ext) {
		// Records the extent to fit at the next paint; an invalid extent leaves the current view
		// unchanged but still repaints.
		setZoomExtent(ext);
		repaint();
	}

	public void setZoomExtent(Extent ext) {
		if (ext != null && ext.isValid()) {
			forceExtent = ext;
		}
	}

	@Override
	public void zoomToItem(Landmark mark) {
		// Only pans to the landmark and keeps the current zoom; a null landmark does nothing.
		if (mark != null) {
			panTo(mark.getPosition());
		}
	}

	@Override
	public void zoomToItem(Landmark item, double marginDegrees) {
		// Fits a square of ±marginDegrees around the landmark. For example, a margin of 0.05 fits
		// a box 0.1° wide and 0.1° high, which the fit then centres.
		final Position3D center = item.getPosition();
		final Position3D pos1 = new Position3D(center.getX() - marginDegrees, center.getY() - marginDegrees);
		final Position3D pos2 = new Position3D(center.getX() + marginDegrees, center.getY() + marginDegrees);
		zoomTo(new Extent(pos1, pos2));
	}

	@Override
	public void panTo(java.awt.geom.Point2D.Double pos) {
		// Clearing forceExtent makes sure a pending fit cannot override the pan at the next paint.
		forcePos = pos;
		forceExtent = null;
		requestRepaint();
	}

	@Override
	public void repaintMap() {
		// Marks the vector buffer dirty so that changed data is redrawn, not just the cached
		// overlay.
		qdtpBuf.dirty();
		requestRepaint();
	}

	@Override
	public <X extends java.awt.geom.Point2D.Double> X screenToUser(double x, double y, X writeTo) {
		// Adds the screen offset to ul's world pixel and projects back. Fractional screen
		// coordinates are truncated to whole pixels.
		final MercatorProjection projection = MercatorProjection.getInstance();
		final long[] pixel = projection.fromLatLngToPixel(ul.getY(), ul.getX(), currentZoom);
		final double[] pos = projection.fromPixelToLatLng(pixel[0] + (long) x, pixel[1] + (long) y, currentZoom);
		writeTo.setLocation(pos[1], pos[0]);
		return writeTo;
	}

	@Override
	public <X extends java.awt.geom.Point2D.Double> X userToScreen(double x, double y, X writeTo) {

		// Inverse of screenToUser: the point's world pixel minus ul's world pixel gives its panel
		// position.
		final long[] pixel = MercatorProjection.getInstance().fromLatLngToPixel(ul.getY(), ul.getX(), currentZoom);
		final long[] pixelPos = MercatorProjection.getInstance().fromLatLngToPixel(y, x, currentZoom);
		writeTo.setLocation(pixelPos[0] - pixel[0], pixelPos[1] - pixel[1]);
		return writeTo;

	}

	/**
	 * Ground distance, in metres, covered by one pixel horizontally at panel row y, measured
	 * between two neighbouring pixels at the same latitude. In this projection it shrinks toward
	 * the poles.
	 */
	@Override
	public double perPixelMetersLon(long y, java.awt.geom.Point2D.Double pair) {

		if (pair == null) {
			pair = new java.awt.geom.Point2D.Double();
		}

		final MercatorProjection projection = MercatorProjection.getInstance();
		final long[] offset = projection.fromLatLngToPixel(ul.getY(), ul.getX(), currentZoom);
		pair = projection.fromPixelToLatLng(offset[0], offset[1] + y, currentZoom, pair);

		final double zero = pair.x;

		pair = projection.fromPixelToLatLng(offset[0] + 1, offset[1] + y, currentZoom, pair);

		final double one = pair.x;

		final double meters = CoordinateUtils.getRealDistance(pair.y, zero, pair.y, one);

		return meters;
	}

	/**
	 * Same two pixels as perPixelMetersLon, but returns the longitude difference in degrees, which
	 * does not depend on the row.
	 */
	@Override
	public double perPixelDegLon(long y, java.awt.geom.Point2D.Double pair) {

		if (pair == null) {
			pair = new java.awt.geom.Point2D.Double();
		}

		final MercatorProjection projection = MercatorProjection.getInstance();
		final long[] offset = projection.fromLatLngToPixel(ul.getY(), ul.getX(), currentZoom);
		pair = projection.fromPixelToLatLng(offset[0], offset[1] + y, currentZoom, pair);

		final double zero = pair.x;

		pair = projection.fromPixelToLatLng(offset[0] + 1, offset[1] + y, currentZoom, pair);

		final double one = pair.x;

		return one - zero;
	}

	@Override
	public void setStartPos(int xpos, int ypos) {
		xstartpos = xpos;
		ystartpos = ypos;
	}

	@Override
	public void dragGraphic(float x1, float x2, float y1, float y2) {
		// The differences are subtracted directly from the centre's longitude and latitude, so
		// callers must pass user coordinates, not screen pixels.
		final double dif_x = (x2 - x1);
		final double dif_y = (y2 - y1);

		final Position3D center = new Position3D(((lr.getX() + ul.getX()) / 2.0) - dif_x, ((ul.getY() + lr.getY()) / 2.0) - dif_y);
		panTo(center);
	}

	@Override
	public void resetRectZoom() {
		yZoom = -1;
		xZoom = -1;
		zoomWidth = -1;
		zoomHeight = -1;
		xstartpos = -1;
		ystartpos = -1;
	}

	@Override
	public void rectZoom(MouseEvent me) {
		final Graphics g = getGraphics();
		g.setXORMode(getBackground());
		g.setColor(Color.RED);
		g.drawRect(xZoom, yZoom, zoomWidth, zoomHeight); // drawen
		g.drawRect(xZoom + 1, yZoom + 1, zoomWidth, zoomHeight); // drawen

		// Dragging right keeps the start as the left edge and stops two pixels short of the panel
		// edge. Example: a start at x 100 and the mouse at 300 on an 800-pixel panel give xZoom
		// 100 and width 199.
		if (xstartpos < me.getX()) {
			xZoom = xstartpos;
			if (me.getX() >= getWidth()) {
				zoomWidth = getWidth() - xstartpos - 2;
			}else {
				zoomWidth = me.getX() - xstartpos - 1;
			}
		}else {
			// Dragging left makes the mouse position plus one the left edge, clamped at 0.
			if (me.getX() <= 0) {
				xZoom = 0;
			}else {
				xZoom = me.getX() + 1;
			}
			zoomWidth = xstartpos - me.getX();
		}

		// The vertical rules mirror the horizontal ones, using the panel height.
		if (ystartpos < me.getY()) {
			yZoom = ystartpos;
			if (me.getY() >= getHeight()) {
				zoomHeight = getHeight() - yZoom - 2;
			}else {
				zoomHeight = me.getY() - yZoom - 1;
			}
		}else {
			if (me.getY() <= 0) {
				yZoom = 0;
			}else {
				yZoom = me.getY() + 1;
			}
			zoomHeight = ystartpos - me.getY();
		}
		g.drawRect(xZoom, yZoom, zoomWidth, zoomHeight); // drawen
		g.drawRect(xZoom + 1, yZoom + 1, zoomWidth, zoomHeight); // drawen
		g.dispose();
	}

	public boolean isInExtent(Position3D pos) {
		return extent.contains(pos);
	}

	/**
	 * Below minzoom, the zoom is raised and the provider's initial extent is fitted, which may
	 * change the zoom again. Above maxzoom, it is only capped, and the corners are not recomputed.
	 */
	public void ensureCurrentZoomIsInBounds(int width, int height) {
		final MapTileProvider provider = tpa.currentMapTileProvider;
		if(provider==null){
			return;
		}
		if (currentZoom < provider.minzoom) {
			setCurrentZoom(provider.minzoom);
			if (provider.initialextent != null && provider.initialextent.isValid()) {
				calculateBoundsFromExtent(provider.initialextent, width, height);
			}
		}else if (currentZoom > provider.maxzoom) {
			setCurrentZoom(provider.maxzoom);
		}
	}

	/**
	 * Adds a fixed credit to the provider's text, or uses the credit alone when the text is empty,
	 * and right-aligns it 20 pixels from the right edge and bottom.
	 */
	private void drawCopyright(Graphics2D g2 ,String copyright ,int width, int height) {
		if (OtherUtils.isEmpty(copyright)) {
			copyright = "mapmaker.example";
		}else {
			copyright += ", mapmaker.example";
		}
		copyright = "© " + copyright;


		g2.setFont(rulerfont);
		double textwidth = g2.getFontMetrics(g2.getFont()).stringWidth(copyright);
		float xPos = width - 20f - (float) textwidth;

		// A light grey halo from four one-pixel shifts, with black on top, keeps the text readable
		// on any background.
		g2.setColor(Color.lightGray);
		g2.drawString(copyright, xPos - 1, height - 20);
		g2.drawString(copyright, xPos, height - 19);
		g2.drawString(copyright, xPos, height - 21);
		g2.drawString(copyright, xPos + 1, height - 20);
		g2.setColor(Color.black);
		g2.drawString(copyright, xPos, height - 20);
	}

	private void drawRuler(Graphics2D g2,int screenwidth, int screenheight) {

		// Pixels per degree of longitude across the view, the same value getScaleForLimit returns.
		final double extentwidth = extent.getUr().getX() - extent.getLl().getX();
		final double scale = screenwidth / extentwidth;

		double dist;

		// Picks a round distance for the scale. Example: 800 pixels over 0.1° give 8000, which is
		// above 6000, so each ruler segment stands for 1 km.
		if (scale > 24000d) {
			dist = 0.2d;
		}else if (scale > 12000d) {
			dist = 0.5d;
		}else if (scale > 6000d) {
			dist = 1.0d;
		}else if (scale > 3000d) {
			dist = 2.0d;
		}else if (scale > 1500d) {
			dist = 5.0d;
		}else if (scale > 700d) {
			dist = 10.0d;
		}else if (scale > 350d) {
			dist = 20.0d;
		}else if (scale > 140d) {
			dist = 50.0d;
		}else if (scale > 70d) {
			dist = 100.0d;
		}else if (scale > 35d) {
			dist = 200.0d;
		}else {
			dist = 500.0d;
		}

		// The ruler is anchored 20 pixels from the left and bottom; the point is converted to map
		// coordinates and back to find its screen position.
		final java.awt.geom.Point2D.Double pos = screenToUser(new java.awt.geom.Point2D.Float(20, screenheight - 20));
		// The length in pixels comes from CoordinateUtils.getRulerLength at the ruler's latitude,
		// multiplied by the scale.
		final double rulerlength = CoordinateUtils.getRulerLength(dist, pos.y) * scale;

		float height;

		float width = 1.0f / (float) scale;
		height = 5.0f;

		final java.awt.Stroke oldstroke = g2.getStroke();
		g2.setStroke(new BasicStroke(width));
		final Point2D scrpos = userToScreen(pos);
		g2.setColor(Color.white);

		// Stacking rectangles whose height drops from 5 to 0.5 in steps of 0.5 fills the first
		// segment white; the black outline is drawn over it afterwards.
		while (height > 0) {
			g2.draw(new Rectangle2D.Double(scrpos.getX(), scrpos.getY(), rulerlength, height));

			height -= 0.5;
		}

		height = 5.0f;

		g2.setColor(Color.black);
		g2.draw(new Rectangle2D.Double(scrpos.getX(), scrpos.getY(), rulerlength, height));

		height = 5.0f;

		// The second segment, of the same length, is filled black, which gives a two-part white
		// and black bar.
		while (height > 0) {
			g2.draw(new Rectangle2D.Double(scrpos.getX() + rulerlength, scrpos.getY(), rulerlength, height));

			height -= 0.5;
		}

		g2.setStroke(oldstroke);

		String s = fmtRuler.format(dist) + " km";
		// The showScale option appends the raw scale value to the label.
		if (tpa.showScale) {
			s += ", Skalierungsfaktor:  " + fmtRuler.format(scale);
		}

		g2.setFont(rulerfont);
		g2.setColor(Color.lightGray);

		g2.drawString(s, 19f, screenheight - 30);
		g2.drawString(s, 20f, screenheight - 29);
		g2.drawString(s, 20f, screenheight - 31);
		g2.drawString(s, 21f, screenheight - 30);

		g2.setColor(Color.black);
		g2.drawString(s, 20f, screenheight - 30);
	}

	public void handleContextMenu(MouseEvent event) {
		cmh.handleContextMenu(event);
	}

	/**
	 * On resize, a pending extent is fitted to the new size when possible. Otherwise the view
	 * keeps its zoom and is rebuilt around a centre.
	 */
	@Override
	public void reshape(int x, int y, int w, int h) {
		super.reshape(x, y, w, h);

		if (forceExtent != null) {
			if (calculateBoundsFromExtent(forceExtent, w, h)) {
				autoloader.checkAutoRegionLoad(currentZoom, extent);
				forceExtent = null;
			}
		}else{
			final java.awt.geom.Point2D pos;
			if (forcePos != null) {
				pos = forcePos;
			}else {
				// The centre is read with the old ul but the new size, so the point w/2, h/2 from
				// the old top-left becomes the new centre. The top-left corner therefore stays in
				// place, up to rounding, as the panel grows or shrinks.
				pos = screenToUser(new java.awt.geom.Point2D.Float(w / 2f, h / 2f));
			}

			calculateBoundsFromPosition(new Position3D(pos.getX(), pos.getY()), w, h);
		}
	}

	public MapsforgeBackground getMapsforgeBackground() {
		return mapsforge;
	}

	/**
	 * Setting a background syncs its model to the current zoom and centre at once; null switches
	 * painting back to tiles.
	 */
	public void setMapsforgeBackground(MapsforgeBackground background) {
		mapsforge = background;
		if (background != null) {
			updateBackgroundModel();
		}
	}

	private void updateBackgroundModel() {
		Model model = mapsforge.model;

		// The background runs one zoom level below this panel, with 0 as the floor: zoom 14 sets
		// level 13, and zoom 0 stays at 0.
		byte mfZoomLevelDesired = (byte) Math.max(0, currentZoom - 1);
		byte mfZoomLevelCurrent = model.mapViewPosition.getZoomLevel();

		// The model is only written when a value differs, so repeated paints of an unchanged view
		// do not update it.
		if (mfZoomLevelDesired!=mfZoomLevelCurrent) {
			model.mapViewPosition.setZoomLevel(mfZoomLevelDesired, false);
		}
		final double lat = (this.ul.getY() + this.lr.getY()) / 2d;

		// normalize the longitude into [-180, 180]
		double lon;
		// Brings the centre longitude into [-180, 180] by whole turns: -200 becomes 160 and 190
		// becomes -170.
		for(lon = (this.ul.getX() + this.lr.getX()) / 2d; lon < -180d; lon += 360d) {

		}

		while (lon > 180d)
		{
			lon -= 360d;
		}

		LatLong center = model.mapViewPosition.getCenter();
		if(center.getLatitude()!=lat || center.getLongitude()!=lon) {
			model.mapViewPosition.setCenter(new LatLong(lat,lon));
		}

	}

	@Override
	public Component asComponent()
	{
		return this;
	}

	@Override
	public TourenplanerApp getTpa() {
		return tpa;
	}

	@Override
	public double getScaleForLimit()
	{
		// Pixels per degree of longitude for the current panel width; a view 0.1° wide on 800
		// pixels gives 8000.
		final double extentwidth = extent.getUr().getX() - extent.getLl().getX();
		final double scale = this.getWidth() / extentwidth;
		return scale;
	}

	/**
	 * requestRepaint is routed through this aggregator instead of calling repaint directly.
	 */
	IMapPanelInterface.RepaintAggregator<GMMapPanel> aggregator = new IMapPanelInterface.RepaintAggregator<>(this);

	@Override
	public void requestRepaint()
	{
		aggregator.requestRepaint();
	}

	/**
	 * One transparent tooltip without a border is created per panel and returned for every
	 * createToolTip call.
	 */
	JToolTip gmTooltip = new JToolTip(){
		{
			setBorder(null);
			setBackground(new Color(255,255,255,0));
			setOpaque(false);
		}
	};

	@Override
	public JToolTip createToolTip(){
		return gmTooltip;
	}

	@Override
	public String toString()
	{
		return defaultToString();
	}

	/**
	 * Returns the extent still waiting to be fitted, or null when none is pending; unlike
	 * extentOrNextExtent, it does not check validity.
	 */
	@Override
	public Extent pendingExtent()
	{
		return forceExtent;
	}
}
