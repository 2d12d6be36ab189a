/*
 * Bounded image cache that, once more than maxElements entries are held, evicts the entry stored
 * longest ago; reads don't refresh position.
 */
package de.elbelio.tourenplaner.common.util;

import java.awt.image.BufferedImage;
import java.util.LinkedHashMap;

public class Queue {
    private final int maxElements;
    private final LinkedHashMap<String, BufferedImage> hselements = new LinkedHashMap<>();

    public Queue(int maxElements) {
        this.maxElements = maxElements;
    }

    public BufferedImage getObject(String key) {
        return hselements.get(key);
    }

    public void enqueue(String key, BufferedImage element) {
        // Removing first moves a re-stored key to the newest end, which put alone would not.
        hselements.remove(key);
        hselements.put(key, element);
        if (hselements.size() > maxElements) {
            hselements.remove(hselements.keySet().iterator().next());
        }
    }
}
