/*
 * UserLandmark subtype with a fixed type code and ids drawn from a static counter.
 */
package de.elbelio.tourenplaner.common.map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomLandmark extends UserLandmark {

	private static final Logger LOG = LoggerFactory.getLogger(CustomLandmark.class);
	public static final long serialVersionUID = 1;
	/**
	 * Shared by all instances and incremented on each construction, so ids rise by one in creation
	 * order.
	 */
	private static long nextID = 6000000;

	public CustomLandmark(double lon, double lat, double alt) {
		super(lon, lat, alt);
		setType(6);
		setId(nextID++);
	}

	@Override
	public void deregisterPath(Pathlike path) {
		super.deregisterPath(path);
	}


	@Override
	public String toString() {
		return "CustomLandmark{"
				+ getId() + " " + position + '}';
	}

	@Override
	public boolean isCustom() {
		return true;
	}

	/**
	 * True only if the type was later changed to 7, since the constructor sets 6.
	 */
	@Override
	public boolean isBRouter() {
		return getType() == 7;
	}
}
