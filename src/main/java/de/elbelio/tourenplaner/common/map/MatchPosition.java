package de.elbelio.tourenplaner.common.map;

public class MatchPosition {

	/** position returned from match */
	public Position3D position = null;

	/** altitude of returned position, possibly interpolated between two trackpoints */
	public double altitude = 0.0;

	double gradient = 0.0;
	/**
	 * These flags tell whether gradient and altitude hold real values.
	 */
	boolean hasAltitude = false;
	boolean hasGradient = false;

	/** distance (approximated for speed reasons) between start and position */
	public double pathlen = 0.0;

	/**
	 * -1 means no trackpoint was matched on that side.
	 */
	int iTrackpointIndexBefore = -1;
	int iTrackpointIndexAfter = -1;
}
