/*
 * Unbounded in-memory tile cache on a plain HashMap that never evicts and reports
 * Integer.MAX_VALUE as its capacity. It fits the memOverride parameter of twoLevelCacheForView.
 * Access goes through synchronized methods, get and getImmediately behave alike, and setWorkingSet
 * is ignored.
 */
package de.elbelio.tourenplaner.common.maptile.mapsforge;

import java.util.HashMap;
import java.util.Set;

import org.mapsforge.core.graphics.TileBitmap;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.queue.Job;
import org.mapsforge.map.model.common.Observable;
import org.mapsforge.map.model.common.Observer;

public class ThrowawayMemCache implements TileCache {

    /**
     * Grows with every distinct job put until purge or destroy clears it; putting the same job
     * again replaces its bitmap.
     */
    HashMap<Job, TileBitmap> cache = new HashMap<>();

    @Override
    public synchronized boolean containsKey(Job job) {
        return cache.containsKey(job);
    }

    @Override
    public synchronized TileBitmap get(Job job) {
        return cache.get(job);
    }

    private final Observable observable = new Observable();

    @Override
    public void addObserver(Observer observer) {
        observable.addObserver(observer);
    }

    @Override
    public void removeObserver(Observer observer) {
        observable.removeObserver(observer);
    }

    @Override
    public synchronized void destroy() {
        purge();
    }

    @Override
    public int getCapacity() {
        return Integer.MAX_VALUE;
    }

    @Override
    public int getCapacityFirstLevel() {
        return Integer.MAX_VALUE;
    }

    @Override
    public synchronized TileBitmap getImmediately(Job job) {
        return cache.get(job);
    }

    @Override
    public synchronized void purge() {
        cache.clear();
    }

    @Override
    public synchronized void put(Job job, TileBitmap tileBitmap) {
        cache.put(job, tileBitmap);
    }

    @Override
    public void setWorkingSet(Set<Job> set) {

    }
}
