/*
 * Represents a user landmark placed at a given distance along an existing path, splitting that
 * path into a part back to its start and a part on to its end. haveToStartAndEnd creates the two
 * SplitPath halves lazily on first need and adds them to the landmark's paths. The path lookups
 * map the original path's end landmarks to these halves. The display name describes the position
 * relative to the named ends of the path.
 */
package de.elbelio.tourenplaner.common.map;

import com.google.common.collect.ImmutableList;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.common.util.Nullsafe;

import java.awt.geom.Point2D;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SplitLandmark extends UserLandmark {

	private final static Logger LOG = LoggerFactory.getLogger(SplitLandmark.class);

	public static final long serialVersionUID = 1L;

	@Override
	public String getNameOrUiString() {
		// Labels by distance from the nearer named end, naming the other end too when both have
		// names. For example, 3.2 km to start A and 5 km to end B gives the pattern with "3.2 km",
		// A and B. With no named end, or a distance not above zero, it uses the inherited name.
		Landmark startMark = haveToStartAndEnd().pathToStart().otherEnd(this);
		Landmark endMark = haveToStartAndEnd().pathToEnd().otherEnd(this);
		Landmark relFrom = null;
		Landmark relTo = null;
		double distTo = -1;
		if (Nullsafe.hasText(startMark.name) && Nullsafe.hasText(endMark.name)) {
			if (haveToStartAndEnd().pathToStart().lengthInKmPrecise() < haveToStartAndEnd().pathToEnd()
					.lengthInKmPrecise()) {
				distTo = haveToStartAndEnd().pathToStart().lengthInKmPrecise();
				relFrom = startMark;
				relTo = endMark;
			} else {
				distTo = haveToStartAndEnd().pathToEnd().lengthInKmPrecise();
				relFrom = endMark;
				relTo = startMark;
			}
		} else if (Nullsafe.hasText(startMark.name)) {
			distTo = haveToStartAndEnd().pathToStart().lengthInKmPrecise();
			relFrom = startMark;
		} else if (Nullsafe.hasText(endMark.name)) {
			distTo = haveToStartAndEnd().pathToEnd().lengthInKmPrecise();
			relFrom = endMark;
		} else {
			return super.getNameOrUiString();
		}
		if (distTo > 0) {
			String distString = String.format(Locale.getDefault(), "%.1f km", distTo);
			if (relFrom == null || relTo == null) {
				if (relFrom != null) {
					return TPStrings.get("SPLITPATH_DIST_X_FROM_Y", distString, relFrom.name);
				} else {
					return super.getNameOrUiString();
				}
			}
			return TPStrings.get("SPLITPATH_DIST_X_FROM_Y_TO_Z", distString, relFrom.name, relTo.name);
		} else {
			return super.getNameOrUiString();
		}
	}

	/**
	 * I am responsible to know, that the argument path is containing me
	 */
	public final transient Pathlike knownToBeOnPath;
	public final double distanceOnPath;

	public SplitLandmark(Point2D.Double position, Pathlike knownToBeOnPath, double distanceOnPath) {
		this(position.x, position.y, knownToBeOnPath, distanceOnPath);

	}

	public SplitLandmark(double x, double y,
			Pathlike knownToBeOnPath, double distanceOnPath) {
		// The altitude is read from the path at distanceOnPath, inside the super call since that
		// call must come first.
		super(x, y, Pathlike
				.prepareAllSelfmutating(knownToBeOnPath).getAltitudeByDistance(distanceOnPath));
		this.knownToBeOnPath = knownToBeOnPath;
		this.distanceOnPath = distanceOnPath;
		// at least type 6, or higher if one of the path ends has a higher type
		setType(
				Math.max(6,
						Math.max(knownToBeOnPath.startPoint.getType(),
								knownToBeOnPath.endPoint.getType())));
	}

	/**
	 * Left empty, so the split paths stay registered.
	 */
	@Override
	public void deregisterPath(Pathlike path) {
	}

	@Override
	public String toString() {
		// distanceOnPath is divided by getLaenge()*1000, so a distance of 250 on a length of 1
		// prints 25.000%.
		return "SplitLandmark{" + getId() + " " + position + String.format(Locale.US, " @%2.3f%% between ",
				100.0 * distanceOnPath / (knownToBeOnPath.getLaenge() * 1000.0)) + knownToBeOnPath.startPoint + " and "
				+ knownToBeOnPath.endPoint + "}";
	}

	@Override
	public boolean isCustom() {
		return true;
	}

	@Override
	public boolean isSplit() {
		return true;
	}

	private transient SplitPath toStart = null;

	public SplitPath pathToStart() {
		return haveToStartAndEnd().toStart;
	}

	private transient SplitPath toEnd = null;

	public SplitPath pathToEnd() {
		return haveToStartAndEnd().toEnd;
	}

	/**
	 * Splits only while toStart is null; both halves are set together, so later calls return the
	 * same pair.
	 */
	private SplitLandmark haveToStartAndEnd() {
		if (toStart == null) {
			final SplitPath.SplitPair split = SplitPath.splitIntoDelegatings(knownToBeOnPath, this, distanceOnPath);
			toStart = split.first;
			toEnd = split.second;
			paths.add(toStart);
			paths.add(toEnd);
		}
		return this;
	}

	@Override
	public SplitPath getPathTo(Landmark mark) {
		// Compared by identity; any landmark other than the two path ends gets null.
		if (mark == knownToBeOnPath.startPoint) {
			return haveToStartAndEnd().toStart;
		}
		if (mark == knownToBeOnPath.endPoint) {
			return haveToStartAndEnd().toEnd;
		}
		return null;
	}

	public SplitPath getPathOther(Landmark mark) {
		if (mark == knownToBeOnPath.startPoint) {
			return haveToStartAndEnd().toEnd;
		}
		if (mark == knownToBeOnPath.endPoint) {
			return haveToStartAndEnd().toStart;
		}
		return null;
	}

	@Override
	public Iterable<Landmark> listReachable() {
		return ImmutableList.<Landmark>of(knownToBeOnPath.startPoint, knownToBeOnPath.endPoint);
	}

	public Landmark materializeIfCustom() {
		// On a CustomPath, a new CustomLandmark at the same position replaces this; otherwise the
		// landmark itself is returned.
		if (knownToBeOnPath instanceof CustomPath) {
			return new CustomLandmark(position.x, position.y, position.z);
		} else {
			return this;
		}
	}

	@Override
	public boolean isQdtp() {
		return pathToStart().underlyingQdtpPath() != null;
	}
}
