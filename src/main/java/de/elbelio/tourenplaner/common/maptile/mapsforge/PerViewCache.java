/*
 * Wraps a two-level mapsforge tile cache for one map view and locks on the second-level cache
 * around each delegated read, write and purge, so several views can share that second level.
 * setWorkingSet records which requested tiles are still missing from the first level. put removes
 * each arriving tile from that pending set and tells the background's tile event handler whether
 * the set is now empty. The completeness flag captured at setWorkingSet time stays readable until
 * the next call.
 */
package de.elbelio.tourenplaner.common.maptile.mapsforge;

import java.util.HashSet;
import java.util.Set;

import org.mapsforge.core.graphics.TileBitmap;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.cache.TwoLevelTileCache;
import org.mapsforge.map.layer.queue.Job;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PerViewCache extends TwoLevelTileCache {
    private static final Logger LOG = LoggerFactory.getLogger(PerViewCache.class);

    /**
     * memCache is package-visible so the owning file cache can purge every view's first level;
     * secondLevelCache is also the lock object shared by views built on the same second level.
     */
    final TileCache memCache; final private TileCache secondLevelCache;
     private final MapsforgeBackground mapsforgeBackground;
    private boolean workingSetWasCompleteAtSet = false;
    /**
     * Jobs of the current working set not yet in memCache; put shrinks it as tiles arrive.
     */
    private HashSet<Job> pendingWorkingSet = new HashSet<>();


    public PerViewCache(TileCache firstLevelTileCache, TileCache secondLevelTileCache, MapsforgeBackground mapsforgeBackground) {
        super(firstLevelTileCache, secondLevelTileCache);
        memCache = firstLevelTileCache;
        secondLevelCache = secondLevelTileCache;
        this.mapsforgeBackground = mapsforgeBackground;
    }

    @Override
    public synchronized void setWorkingSet(Set<Job> workingSet) {
        super.setWorkingSet(workingSet);
        pendingWorkingSet.clear();
        pendingWorkingSet.addAll(workingSet);
        // An empty working set leaves containsAll true, so it counts as complete.
        boolean containsAll = true;
        for (Job job : workingSet) {
            boolean alreadyAvailable = memCache.containsKey(job);
            if (alreadyAvailable) {
                pendingWorkingSet.remove(job);
            } else {
                if (containsAll) containsAll = false;
            }
        }
        workingSetWasCompleteAtSet = containsAll;
    }

    public synchronized boolean wasWorkingSetCompleteAtStart() {
        return workingSetWasCompleteAtSet;
    }


    @Override
    public synchronized void put(Job key, TileBitmap bitmap) {
        // Same lock as get, getImmediately and purge, so another view sharing this second level
        // never sees a half-finished write.
        synchronized (secondLevelCache) {
            super.put(key, bitmap);
        }
        int todo=pendingWorkingSet.size();
        // Removing a job outside the working set changes nothing, so only tiles of the current set
        // move the handler's flag towards true.
        pendingWorkingSet.remove(key);
        if (mapsforgeBackground.tileEventHandler != null) {
            mapsforgeBackground.tileEventHandler.onTileAvailable(pendingWorkingSet.isEmpty());
        }
    }

    @Override
    public TileBitmap get(Job key) {
        TileBitmap bitmap;
        // Taken without the method-level lock, so reads are serialized only against other users of
        // the second-level cache.
        synchronized (secondLevelCache) {
            bitmap = super.get(key);
        }
        return bitmap;
    }

    @Override
    public TileBitmap getImmediately(Job key) {
        TileBitmap immediately;
        synchronized (secondLevelCache) {
            immediately = super.getImmediately(key);
        }
        return immediately;
    }

    @Override
    public void purge() {
        synchronized (secondLevelCache) {
            super.purge();
        }
    }
}
