package de.elbelio.tourenplaner.common.map;

/**
 * Provides IDs for MapObjects
 * PathIDs start from 5000000
 */
public class MapObjectIDProvider {
	
    private static long nextPathID = 5000000;
	
	public static long getNextPathID() {
		// Returns the current value, then increments it: 5000000 first, then 5000001.
		return nextPathID++;
	}
}
