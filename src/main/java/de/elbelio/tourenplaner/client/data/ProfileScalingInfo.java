package de.elbelio.tourenplaner.client.data;

import de.elbelio.tourenplaner.common.tour.Profile;

/**
 * Beschreibt die Skalierung eines Höhenprofils
 * 
 *
 */

public class ProfileScalingInfo
{
	public double offset;// Distanz von 0m-Höhenlinie zum Ursprung
	public double height;// Oberkante Höhenprofil
	public final double step;// Abstand Höhenlinien

	public final boolean	startAtZero;

	/**
	 * Berechne Profildaten für DisplayProfile
	 * 
	 * @param profile
	 * @param startAtZero
	 */
	public ProfileScalingInfo(Profile profile,boolean startAtZero)
	{
		// Without a profile, a 0 to 500 m range is used.
		this(profile != null ? profile.getMaxheight():500,profile != null ? profile.getMinheight():0,startAtZero);
	}

	/**
	 * Berechne Profildaten für DisplayProfile
	 * 
	 * @param maxAltitude
	 * @param minAltitude
	 * @param startAtZero
	 */
	public ProfileScalingInfo(double maxAltitude,double minAltitude,boolean startAtZero)
	{
		// The altitudes may be passed in either order.
		double actualMax = Math.max(maxAltitude,minAltitude);
		double actualMin = Math.min(maxAltitude,minAltitude);
		this.startAtZero = startAtZero;

		// Only a positive minimum drops to zero. A negative minimum stays the base even with
		// startAtZero.
		offset = ((startAtZero) && (actualMin > 0)) ? 0:actualMin;// wenn startAtZero =false wird das Profil an min orientiert.
		step = getProfileStep(actualMax - offset);

		// Example: min 130, max 870, no startAtZero gives a span of 740 and a step of 100. Offset
		// becomes 100 and height becomes 800, so height counts from the offset.
		offset = Math.floor(offset / step) * step;
		height = Math.ceil((actualMax - offset) / step) * step;
	}

	private double getProfileStep(double profileSpan)
	{
		if (profileSpan > 2000) return 400;
		if (profileSpan > 1000) return 200;
		if (profileSpan > 500) return 100;
		if (profileSpan > 200) return 50;
		return 20;
	}

	@Override
	public String toString()
	{
		return "ProfileScalingInfo(offset=" + offset + ", height=" + height + ", step=" + step + ", startAtZero="
		        + startAtZero + ")";
	}
}
