/*
 * Disk-backed tile cache that hands out per-view two-level caches, which by default share one
 * resizable LRU memory cache. It clears all levels when a version string changes. That string
 * lives in a file named validfor in the cache directory; the constructor reads it and
 * purgeIfChanged rewrites it. Views created through twoLevelCacheForView are tracked weakly, so
 * purge can empty their first levels before the disk level.
 */
package de.elbelio.tourenplaner.common.maptile.mapsforge;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.WeakHashMap;

import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.TileBitmap;
import org.mapsforge.map.layer.cache.FileSystemTileCache;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.queue.Job;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QdMfTileCache extends FileSystemTileCache {
    private static final Logger LOG = LoggerFactory.getLogger(QdMfTileCache.class);
    private final int tileSize;
    private final double overdrawFactor;
    private String validfor="";
    private final File validforFile;



    public QdMfTileCache(int capacity, File cacheDirectory, GraphicFactory graphicFactory, int tileSize, double overdrawFactor) {
        // Without a directory the tiles go to a fresh random subfolder of the JVM temp dir, and
        // the last argument is false.
        super(capacity, orTemp(cacheDirectory), graphicFactory, cacheDirectory!=null);

        if (cacheDirectory != null) {
            this.validforFile = new File(cacheDirectory, "validfor");
            if (this.validforFile.exists()) {
                try {
                    this.validfor = Files.asCharSource(validforFile, Charsets.UTF_8).read().trim();
                } catch (IOException e) {
                    // A read failure leaves validfor empty, so the next purgeIfChanged with
                    // non-blank input purges.
                    e.printStackTrace();
                }
            }
        } else {
            this.validforFile=null;
        }

        LOG.debug("QdMfTileCache setup {} in {}", capacity, cacheDirectory);
        this.tileSize=tileSize;
        this.overdrawFactor = overdrawFactor;
    }

    private static File orTemp(File cacheDirectory) {
        return cacheDirectory!=null ? cacheDirectory : new File(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString());
    }

    public PerViewCache twoLevelCacheForView(MapsforgeBackground mapsforgeBackground, TileCache memOverride) {
        TileCache memForReturn;
        if (memOverride != null) {
            memForReturn = memOverride;
        } else {
            // One spare tile per axis plus the overdrawn view size in tiles; e.g. 1000x800 px,
            // overdraw 1.2, tile 256: (2+4.69)*(2+3.75)=38.45, rounded to 38, never below 4.
            int memorySize = (int) Math.max(4, Math.round((2 + mapsforgeBackground.maxWidth * overdrawFactor / tileSize) * (2 + mapsforgeBackground.maxHeight * overdrawFactor / tileSize)));

            // The shared cache only grows, so the largest view seen sets its size for every view.
            if (resizableMemCache.cache.getMaximumSize() < memorySize) {
                resizableMemCache.cache.setMaximumSize(memorySize);
            }
            memForReturn = resizableMemCache;
        }

        PerViewCache perViewCache = new PerViewCache(memForReturn, this, mapsforgeBackground);
        perViewCaches.put(perViewCache, null);
        return perViewCache;
    }

    private final ResizableMemCache resizableMemCache = new ResizableMemCache(10);
    /**
     * Weak keys let views that are no longer referenced drop out without explicit removal.
     */
    private WeakHashMap<PerViewCache, Void> perViewCaches = new WeakHashMap<>();

    @Override
    public void purge() {
        for (PerViewCache perView : perViewCaches.keySet()) {
            // A memory cache shared by several views is cleared once per view holding it.
            perView.memCache.purge();
        }
        super.purge();
    }

    public boolean purgeIfChanged(String newValidFor) {
        // Comparison and stored value are trimmed, but the file gets the untrimmed string; the
        // constructor trims it on reading.
        if (newValidFor.trim().equals(this.validfor)) {
            return false;
        }
        // Purging comes first, so a failed write still leaves empty caches and an updated
        // in-memory value, while the file keeps its old content.
        purge();
        if (this.validforFile != null) {
            try {
                this.validforFile.getParentFile().mkdirs();
                Files.asByteSink(this.validforFile).asCharSink(Charsets.UTF_8).write(newValidFor);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.validfor = newValidFor.trim();
        // true means the caches were purged.
        return true;
    }

    @Override
    public TileBitmap getImmediately(Job key) {
        TileBitmap tileBitmap = super.getImmediately(key);
        return tileBitmap;
    }
}
