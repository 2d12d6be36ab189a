/*
 * Small working stand-in for org.geotools.util.LRULinkedHashMap (gt-metadata), written from its callers:
 * ResizableMemCache creates it with its capacity as the maximum number of entries (new LRULinkedHashMap<>(capacity)),
 * reports getMaximumSize() as the capacity, and QdMfTileCache enlarges it with setMaximumSize(int).
 * Entries are kept in access order; past the maximum size the least recently used entries are dropped.
 */
package org.geotools.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class LRULinkedHashMap<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 1L;

    private int maximumSize;

    public LRULinkedHashMap(int maximumSize) {
        super(16, 0.75f, true);
        this.maximumSize = maximumSize;
    }

    public int getMaximumSize() {
        return maximumSize;
    }

    /** Sets the maximum size (it takes effect with the next put). */
    public void setMaximumSize(int maximumSize) {
        this.maximumSize = maximumSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > maximumSize;
    }
}
