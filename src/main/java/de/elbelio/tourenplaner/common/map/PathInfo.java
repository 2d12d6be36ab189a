/*
 * Collects display statistics for one path-like object into public fields in a single constructor
 * pass. These cover point count, length, endpoint ids and names, climbs, gradients, heights, the
 * author's display name and a localized state text. The ratios derived from length stay at zero
 * unless length is positive.
 */
package de.elbelio.tourenplaner.common.map;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.common.util.OtherUtils;

import java.util.HashMap;

public class PathInfo {

	public final long pathid;
	public long startid = -1;
	public long endid = -1;

	public String startname = "";
	public String endname = "";

	public final long pointcount;
	public final double length;
	public double precision = 0.0;
	public final double serpentinitaet;
	public double ascent1 = 0.0; // sinnvoll
	public double ascent2 = 0.0; // meistens "falsche Richtung"
	public final boolean hasHeightInformation;
	public double avgGradient = 0.0;
	public double maxGradient = 0.0;
	public double minGradient = 0.0;
	public final double minHeight;
	public final double maxHeight;
	public String size = "";
	public String priority = "";

	public String state;
	public String author;

	public PathInfo(Pathlike path) {
		pathid = path.getId();
		pointcount = path.getPoints().size();
		length = path.getLaenge();
		// Points per unit of length: 500 points over a length of 25.0 gives 20.0.
		if (length > 0.0) precision = pointcount / length;
		serpentinitaet = path.getSerpentinitaet(); // does this actually give useful output for mountain biking routes?

		Landmark start = path.getStartPoint();
		if (start != null) {
			startid = start.getId();
			startname = start.getName();
			// The climb is measured from the start landmark here and from the end landmark below;
			// both stay 0 when that landmark is missing.
			ascent1 = path.getClimb(start);
		}
		Landmark end = path.getEndPoint();
		if (end != null) {
			endid = end.getId();
			endname = end.getName();
			ascent2 = path.getClimb(end);
		}

		if (length > 0.0) {
			// Climb from the start divided by length: 300 over 10000 gives 0.03.
			avgGradient = ascent1 / length; // TODO: use climb(start) with advanced pathlike
		}
		minHeight = path.getMinheight();
		maxHeight = path.getMaxheight();

		// replace the author key with its display name, if known
		author = path.getAuthor();
		// An author key with no entry in the map, or a missing map, keeps the raw key.
		HashMap<String, String> authornames = TourenplanerApp.getApplicationInstance().getAuthorNames();
		if (authornames != null) {
			String name = authornames.get(author);
			if (name != null) author = name;
		}

		// Only height mode 2 counts as having height data.
		hasHeightInformation = path.getHeightmode() == 2;

		// The key is built from the state value; an empty lookup result falls back to the
		// undefined-state text.
		state = TPStrings.get("PATH_STATE_" + path.getState());
		if (OtherUtils.isEmpty(state)) state = TPStrings.get("PATH_STATE_UNDEFINED");
	}
}
