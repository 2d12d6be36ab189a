/*
 * Straight two-point path between two landmarks, with height bounds taken from their altitudes.
 */
package de.elbelio.tourenplaner.common.map;

import com.google.common.collect.ImmutableList;

import java.util.List;

public class CustomPath extends Pathlike {
	/**
	 * Set only in the constructor here: exactly the start and end positions as they were then.
	 */
	protected ImmutableList<Position3D> points;
	/**
	 * Each instance draws a fresh id from MapObjectIDProvider when created.
	 */
	final long id = MapObjectIDProvider.getNextPathID();


	public CustomPath(Landmark start, Landmark end) {
		setStartPoint(start);
		setEndPoint(end);
		points = ImmutableList.of(start.getPosition(), end.getPosition());
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public List<Position3D> getPoints() {
		return points;
	}

	@Override
	public int getHeightmode() {
		return 1;
	}

	/**
	 * Bounds come from the endpoint landmarks' current altitudes, not from the stored points.
	 */
	@Override
	public double getMaxheight() {
		return Math.max(startPoint.getAltitude(), endPoint.getAltitude());
	}

	@Override
	public double getMinheight() {
		return Math.min(startPoint.getAltitude(), endPoint.getAltitude());
	}
}
