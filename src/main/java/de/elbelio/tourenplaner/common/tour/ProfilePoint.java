/*
 * Holds one point of an elevation profile: its distance along the profile and its altitude. It can
 * link to a tour item, which supplies the marker and name, and to the source coordinate it was
 * built from. It also carries flags for detailed height and for section borders.
 */
package de.elbelio.tourenplaner.common.tour;

import de.elbelio.tourenplaner.common.map.Position3D;

public class ProfilePoint {
	private double distance;
	private double altitude;

	/**
	 * Package-private, so Profile.getGradientProfile reads it directly.
	 */
	boolean hasDetailedHeight = false;
	private Position3D srcPoint = null;
	private boolean isSectionBorder = false;
	public final TourItem touritem; // Optional

	public ProfilePoint(final double distance, final double altitude, TourItem touritem) {
		this.distance = distance;
		this.altitude = altitude;
		this.touritem = touritem;
	}

	public void setSectionBorder(boolean sectionBorder) {
		this.isSectionBorder = sectionBorder;
	}

	public double getDistance() {
		return this.distance;
	}

	public void setDistance(double newdistance) {
		this.distance = newdistance;
	}
	
	public double getAltitude() {
		return this.altitude;
	}	
	
	public void setAltitude(double val) {
		this.altitude = val;
	}

	public Position3D getSrcPoint() {
		return srcPoint;
	}

	public void setSrcPoint(Position3D srcPoint) {
		this.srcPoint = srcPoint;
	}
	
	public void setHasDetailedHeight(boolean hasDetailedHeight) {
		this.hasDetailedHeight = hasDetailedHeight;
	}
	
	public TourItem getTourItem() {
		return this.touritem;
	}

	/**
	 * Null for points without a tour item, such as intermediate path points.
	 */
	public TourItemMarkerType getMarkerType() {
		if (touritem==null) {
			return null;
		}
		
		return touritem.getMarkerType();
	}
	
	/**
	 * Null without a tour item, or when roadBookNamesOnly is set and the item is hidden from the
	 * roadbook.
	 */
	public String getPointName(boolean roadBookNamesOnly) {
		if (touritem==null || (roadBookNamesOnly && !touritem.isShowInRoadbook())) {
			return null;
		}
		return touritem.getNameALaCarte(true, true, true, false, false, false, false, null);
	}
}
