/*
 * Mapsforge tile renderer layer that, after each draw, copies the per-view cache's completeness
 * flag onto the background. Callers can then tell whether the frame was drawn from tiles that were
 * all in memory when the working set was set.
 */
package de.elbelio.tourenplaner.common.maptile.mapsforge;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.awt.graphics.AwtGraphicFactory;
import org.mapsforge.map.layer.hills.HillsRenderConfig;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class QdTileRendererLayer extends TileRendererLayer {
    private static final Logger LOG = LoggerFactory.getLogger(QdTileRendererLayer.class);

    public QdTileRendererLayer(MapsforgeBackground mapsforgeBackground, PerViewCache tileCache, HillsRenderConfig hillsCfg, MapsForgeConfig config) {
        super(
                tileCache,
                config.getMapDataStore(),
                mapsforgeBackground.model.mapViewPosition,
                false, true, false,
                AwtGraphicFactory.INSTANCE, hillsCfg);
        this.mapsforgeBackground = mapsforgeBackground;
    }

    private final MapsforgeBackground mapsforgeBackground;


    @Override
    public void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
        super.draw(boundingBox, zoomLevel, canvas, topLeftPoint);
        // Read after super.draw, so the flag describes the frame just drawn.
        boolean wasDrawingFromComplete = mapsforgeBackground.tileCache.wasWorkingSetCompleteAtStart();
        if (wasDrawingFromComplete) mapsforgeBackground.wasDrawingFromComplete = true;
        else mapsforgeBackground.wasDrawingFromComplete = false;
    }
}
