/*
 * Renders the mapsforge map into a window buffer for one view. The constructor wires a listening
 * canvas whose tile callback marks the buffer for reuse and notifies the tile observer. It then
 * takes a per-view cache from the shared config cache and calls init, which builds the tile
 * renderer layer for the current theme and records the config version. paint draws the visible
 * area for the model's map position; checkConfig reruns init whenever the config version has
 * changed.
 */
package de.elbelio.tourenplaner.common.maptile.mapsforge;

import de.elbelio.tourenplaner.client.gui.WindowBuffer;
import de.elbelio.tourenplaner.common.maptile.MapTileLoaderObserver;

import java.awt.Dimension;
import java.awt.Toolkit;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.model.Model;
import org.mapsforge.map.rendertheme.InternalRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.util.MapPositionUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapsforgeBackground {
	private static final Logger LOG = LoggerFactory.getLogger(MapsforgeBackground.class);
	public final Model model;
	private final ListeningCanvas drawingCanvas;
	public final int maxWidth;
	public final int maxHeight;
	private final WindowBuffer.MFWindowBuffer buffer;
	final PerViewCache tileCache;
	final MapTileLoaderObserver tileEventHandler;
	/**
	 * Config version that init last built for; checkConfig compares it with config.getVersion.
	 */
	long configuredForVersion = Long.MIN_VALUE;
	private QdTileRendererLayer tileRendererLayer;

	public boolean wasDrawingFromComplete() {
		return wasDrawingFromComplete;
	}

	/**
	 * Only cleared in this class; paint returns whatever value it holds after the renderer layer's
	 * draw.
	 */
	boolean wasDrawingFromComplete = false;
	private MapsForgeConfig config;

	public MapsforgeBackground(
			MapsForgeConfig config,
			Dimension maxSize,
			WindowBuffer.MFWindowBuffer buffer,
			TileCache memcache,
			MapTileLoaderObserver tileEventHandler
	) {
		// Without a given size, the screen size serves as the maximum.
		if (maxSize == null) {
			maxSize = Toolkit.getDefaultToolkit().getScreenSize();
		}
		this.config = config;
		this.maxWidth = maxSize.width;
		this.maxHeight = maxSize.height;
		this.buffer = buffer;
		this.tileEventHandler = tileEventHandler;
		this.model = new Model();
		this.drawingCanvas = ListeningCanvas.FACTORY.createCanvas().withTileListener(
				(complete, bitmap, left, top, destWidth, destHeight) -> {
					buffer.reuseOnNextPaint();
					this.tileEventHandler.onTileAvailable(complete);
				}
		);
		this.tileCache = config.fileCache.twoLevelCacheForView(this, memcache);
		init();
	}

	boolean fullDrawOnNext = false;

	void init() {
		fullDrawOnNext = true;
		// Fixes the tile size at 512 pixels; paint reads it back to compute the bounding box and
		// top-left point.
		model.displayModel.setFixedTileSize(512);
		// A new layer is built on every init, so a config change replaces the theme, cache binding
		// and hillshading setup together.
		this.tileRendererLayer = new QdTileRendererLayer(this, tileCache, config.hillsCfg, config);
		tileRendererLayer.setDisplayModel(model.displayModel);
		XmlRenderTheme renderTheme = config.getSelectedTheme();
		if (renderTheme == null) {
			renderTheme = InternalRenderTheme.DEFAULT;
		}
		tileRendererLayer.setXmlRenderTheme(renderTheme);
		buffer.setDirty();
		// Recording the version keeps checkConfig from re-initialising again until the config
		// changes.
		configuredForVersion = config.getVersion();
	}

	/**
	 * Binds the buffer's mapsforge bitmap to the canvas, derives the visible bounding box and
	 * top-left pixel from position, canvas size and tile size, and lets the layer draw. A true
	 * result also marks the buffer for reuse on the next paint.
	 */
	public boolean paint() {
		wasDrawingFromComplete = false;
		final Bitmap bitmap = buffer.getMapsforgeBuf();
		drawingCanvas.setBitmap(bitmap);
		MapPosition mapPosition = model.mapViewPosition.getMapPosition();
		org.mapsforge.core.model.Dimension canvasDimension = drawingCanvas.getDimension();
		int tileSize = model.displayModel.getTileSize();
		BoundingBox boundingBox = MapPositionUtil.getBoundingBox(mapPosition, canvasDimension, tileSize);
		Point topLeftPoint = MapPositionUtil.getTopLeftPoint(mapPosition, canvasDimension, tileSize);
		tileRendererLayer.draw(boundingBox, mapPosition.zoomLevel, drawingCanvas, topLeftPoint);
		if (wasDrawingFromComplete) {
			buffer.reuseOnNextPaint();
		}
		return wasDrawingFromComplete;
	}

	public void checkConfig() {
		if (config.getVersion() != configuredForVersion) {
			init();
		}
	}

	public final Object waitOn = new Object();
}
