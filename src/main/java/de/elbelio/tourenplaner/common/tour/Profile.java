/*
 * Builds an elevation profile as a list of distance/altitude points, taken from a day's tour items
 * and the paths between them or directly from a path's coordinates. It also tracks the highest and
 * lowest height and the total length. The point list and these extremes persist across calls until
 * reset(), so several days can be appended by feeding each call's returned length back as the next
 * starting distance. getGradientProfile resamples the points into sections of about equal length,
 * and the gradient extremes and the two scoring methods are computed from those sections. Points
 * are walked in list order, so they must be added in order of distance.
 */
package de.elbelio.tourenplaner.common.tour;

import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Pathlike;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Profile {
	private static final Logger LOG = LoggerFactory.getLogger(Day.class);
	/**
	 * Tolerance in km below which a section length counts as zero.
	 */
	private static double MINDIST = 0.00001;
	final List<ProfilePoint> profilePoints = new ArrayList<>();
	/**
	 * Sentinel start values, so the first real height replaces them.
	 */
	double maxheight = -500;
	double minheight = 10000;
	double maxlength = 0.0;
	
	/**
	 * Set by calculateMinimalMaximalGradient from 0, so the minimum never exceeds 0 and the
	 * maximum is never below 0.
	 */
	double minimalGradient=0;
	double maximalGradient=0;
	
	final DecimalFormat fmtHoeheDetail = new DecimalFormat("##0.00000");
	
	private Day day = null;
	
	/**
	 * Restores the sentinels but keeps the assigned day.
	 */
	public void reset() {
		this.profilePoints.clear();
		this.maxheight = -500;
		this.minheight = 10000;
		this.maxlength = 0.0;
		this.minimalGradient=0;
		this.maximalGradient=0;
	}
	
	public void setDay(Day day) {
		this.day = day;	
	}

	public Day getDay() {
		return this.day;
	}
	
	/**
	 * For each tour item, first appends the detail points of the path leading to it, then a point
	 * for the item itself at the path's end. Both are offset by totaldistance plus the km already
	 * covered this day. Returns only this day's km, so the caller passes totaldistance plus the
	 * result for the next day.
	 */
	public double addDay(final Day day, final double totaldistance) {
		Landmark lastitem = null;
		double distance = 0;
		final List<TourItem> tourItems = day.getTourItems();
		final int itemcount = tourItems.size(); 
		for(int i = 0; i < itemcount; ++i) {
			TourItem touritem = tourItems.get(i);
			final Landmark item = touritem.getLandmark();
			final double altitude = item.getAltitude();

			// Füge Tagesverbindung in das Profil ein
			final Pathlike path = touritem.getPathBefore();
			// lastitem is null for the first item, so that path gets no preceding landmark.
			distance += addPath(path, lastitem, totaldistance+ distance, true);				
			
			ProfilePoint point = new ProfilePoint(totaldistance + distance, altitude, touritem );
			if (path.getHeightmode()==2) {
				point.setHasDetailedHeight(true);
			}

			if (i==0 || i == itemcount-1) {
				point.setSectionBorder(true);
			}
			addPoint(point);

			lastitem = item;
			// Höhenangaben Tagesverbindung und Punkt
			this.maxheight = Math.max(this.maxheight, altitude);
			// Altitudes within 0.1 of zero are treated as unknown for the minimum but still count
			// for the maximum.
			if (Math.abs(altitude) > 0.1) {
				this.minheight = Math.min(this.minheight, altitude);
			}
			this.maxlength = Math.max(this.maxlength, (totaldistance + distance));
		}
		// Recomputed over all points gathered so far, not only this day's points.
		calculateMinimalMaximalGradient();
		return distance;
	}

	
	/**
	 * Füge die Profilpunkte eines Wegs (Pathlike) in das Tourenprofil ein
	 * @param path
	 * @return Länge des Wegs in km
	 */
	public double addPath(Pathlike path, Landmark lastitem, double totaldistance,
			boolean bCorrectPath) {
		// Each profile row holds an offset within the path in km and an altitude. A path height of
		// -1 means unknown and is ignored. Returns the path's precise length rather than the last
		// row's offset.
		double distance = 0;
		// Höhenangaben Tagesverbindung und Punkt
		double h = path.getMaxheight();
		if (h!=-1) {
			this.maxheight = Math.max(this.maxheight, h);
		}
		h = path.getMinheight();
		if (h!=-1) {
			this.minheight = Math.min(this.minheight, h);
		}
		
		// Detailierte Höhe schon bekannt?
		double[][] detailedProfile = path.getProfile(lastitem, bCorrectPath);
		if (detailedProfile!=null) {
			for (double[] element : detailedProfile) {
				// An all-zero row is skipped rather than plotted as a point at sea level.
				if (Math.abs(element[0])<0.00000001 && 
						Math.abs(element[1])<0.00000001) {
					continue;
				}
				ProfilePoint detpoint = new ProfilePoint(totaldistance+ distance + element[0],
						element[1], null);
				if (path.getHeightmode()==2) {
					detpoint.setHasDetailedHeight(true);
				}
				addPoint(detpoint);
			}
		}
		
		distance += path.lengthInKmPrecise();
		// Gesamtlänge des Profils
		this.maxlength = Math.max(this.maxlength, totaldistance + distance);		
		
		return distance;
	}
	
	/**
	 * Baue ein Tourenprofil aus den reinen Koordinaten eines Paths 
	 * (Falls keine automatische Koordinatenabfrage eines Channels/GraphHopper durchgeführt werden soll)
	 * @param path
	 * @return Position im Profil
	 */
	public double addPathDirect(Path path) {
		double distance = 0;
		path.parseHeightInformation();
		this.maxheight = Math.max(this.maxheight, path.getMaxheight());
		this.minheight = Math.min(this.minheight, path.getMinheight());
		
		Position3D lastpos = null;
		for (Position3D pos : path.getPoints()) {
			if (lastpos!=null) {
				distance += CoordinateUtils.getRealDistance(lastpos.getY(), lastpos.getX(), pos.getY(), pos.getX())/1000.0;			
			}
			if (pos.getZ()>0) {
				ProfilePoint profilepoint = new ProfilePoint(distance, pos.getZ(), null);
				profilepoint.setSrcPoint(pos);
				addPoint(profilepoint);
			}				
			lastpos = pos;
		}
		
		this.maxlength = distance;
		return distance;
	}

	
	private boolean addPoint(ProfilePoint p) {
		return this.profilePoints.add(p);
	}
	
	public void addProfilePoint(ProfilePoint point) {
		addPoint(point);
	}

	public double getMaxheight() {
		return this.maxheight;
	}
	public double getMinheight() {
		return this.minheight;
	}
	public double getMaxlength() {
		return this.maxlength;
	}
	public int getSize() {
		return this.profilePoints.size();
	}

	public ProfilePoint get(int i) {
		return this.profilePoints.get(i);
	}

	public List<ProfilePoint> getProfilePoints() {
		// Returns the live list, so changes made through it alter this profile.
		return this.profilePoints;
	}

	public void remove(int i) {
		this.profilePoints.remove(i);
	}
	
	// 	Breche den Faktor so herunter, dass alle Abschnitte gleich groß sind
	public static double getCorrectedInterval(double length, double interval) {
		double rc = interval;
		int count = (int)(length / interval);
		if (count > 1) {
			final double testWeniger = ((count)*interval);
			final double testMehr = ((count+1)*interval);
			if (testMehr-length<length-testWeniger) {
				count++;
			}
			rc = length/count;
		}
		return rc;
	}

	/**
	 * When a point lies more than faktor past the current section start, the gap is cut into
	 * floor(gap/faktor) sections of length faktor, with altitude interpolated linearly toward that
	 * point. The remainder carries over to the next point. Example: start 0 at 100 m, point at
	 * 0.25 with 110 m, faktor 0.1. This gives 0–0.1 (100→104) and 0.1–0.2 (104→108), and the next
	 * section starts at 0.2 with 108. The altitudes of points closer than faktor are not used.
	 */
	public List<GradientProfileSection> getGradientProfile(double faktor, boolean bEqualWidth) {
		List<GradientProfileSection> rc = new ArrayList<GradientProfileSection>();
		if (this.profilePoints.size()>0) {
			if (bEqualWidth) {
				faktor = getCorrectedInterval(this.maxlength, faktor);
			}
			GradientProfileSection section;
			double sectionStart = 0;
			double startHeight = this.profilePoints.get(0).getAltitude(); 
			for (int i=1; i<this.profilePoints.size(); ++i) {
				final ProfilePoint point = this.profilePoints.get(i);
				final double pointEnd = point.getDistance();
				if (Math.abs(pointEnd-sectionStart)>faktor) {
					// Teile die Strecke bis zum Punkt in gleich lange Abschnitte auf
					final double loopStart = sectionStart;
					final double loopTotal = (pointEnd-loopStart);
					final int iterations = (int) Math.floor((loopTotal)/faktor);
					final double lenInSteps = (faktor*iterations);
					final double altBeforeLoop = startHeight;
					final double altDeltaInLoopTotal = point.getAltitude()-altBeforeLoop;
					final double altDeltaInSteps = (lenInSteps/loopTotal)*altDeltaInLoopTotal;
					for (int step=0; step<iterations; ++step) {
						final double sectionEndFraction = (double)(step+1)/iterations;
						double sectionEnd = loopStart+lenInSteps*sectionEndFraction;
						double altitude = altBeforeLoop + (sectionEndFraction)*altDeltaInSteps;
						section = new GradientProfileSection(sectionStart, sectionEnd,
								startHeight, altitude, point.hasDetailedHeight);
						rc.add(section);
						sectionStart = sectionEnd;
						startHeight = altitude;					
					}
					// At the last point, a remainder above MINDIST becomes a short final section
					// flagged true.
					if (i==this.profilePoints.size()-1 && pointEnd-sectionStart>MINDIST) {
						section = new GradientProfileSection(sectionStart, pointEnd,
								startHeight, point.getAltitude(), point.hasDetailedHeight, true);
						rc.add(section);
					}
				}
				// Abbruch bzw. kurzes Intervallende am Ende
				else if (i==this.profilePoints.size()-1) {
					// Too short for any section, so one section spans from 0 to the end.
					if (rc.isEmpty()) {
						section = new GradientProfileSection(0, point.getDistance(),								
								startHeight, point.getAltitude(), point.hasDetailedHeight, true);
						rc.add(section);
						return rc;
					} else if ((point.getDistance()-sectionStart < MINDIST)) {
						// Lösche letzten Abschnitt, um Nullabschnitte am Ende zu vermeiden
						// und füge Endpunkt dem letzten Abschnitt hinzu
						final GradientProfileSection lastSection = rc.get(rc.size()-1);
						rc.remove(rc.size()-1);
						sectionStart = lastSection.getBegin();
						startHeight = lastSection.getStartheight();											
					} 
					// A remainder under MINDIST was merged into the previous section, which is
					// rebuilt here up to the end point.
					section = new GradientProfileSection(sectionStart, point.getDistance(),
							startHeight, point.getAltitude(), point.hasDetailedHeight, true);
					rc.add(section);
				}
			}
		}
		return rc;
	}
	
	/**
	 * Uses sections of about 0.1 km. It returns the sum of (length × gradient)² / 10 over uphill
	 * sections only, while the extremes include downhill sections.
	 */
	public double calculateMinimalMaximalGradient() {
		minimalGradient=0;
		maximalGradient=0;
		List<GradientProfileSection> gradients = getGradientProfile(0.1, true);
		double val = 0;
		for (GradientProfileSection section : gradients) {
			if (section.getGradient()>0) {
				double valSection = section.getLength()*section.getGradient();
				val += (valSection*valSection)/10.0;
			}
			minimalGradient = Math.min(section.getGradient(), minimalGradient);
			maximalGradient = Math.max(section.getGradient(), maximalGradient);
		}
		return val;
	}

	public double getMaximalGradient() {
		return maximalGradient;
	}

	public double getMinimalGradient() {
		return minimalGradient;
	}

	
	
	/**
	 * The slope is the height change over length, divided by 10, and sections no longer than
	 * MINDIST are skipped. rc[1] is the sum of slope² × length over uphill sections, divided by
	 * 10. rc[0] adds the fixed factor times the sum of g(slope) × length.
	 */
	public double[] calculateSQZ() {
		double valD = 0.0;
		double valL = 0.0;
		double rc[] = {0.0, 0.0}; 
		List<GradientProfileSection> values = getGradientProfile(0.1, true);
		for (GradientProfileSection section : values) {
			double length = section.getEnd()-section.getBegin();
			if (Math.abs(length)>MINDIST) {
			  	double steigung = (section.getEndheight()-section.getStartheight())/length;
			  	steigung = (steigung/10.0);
			  	// S= Sum(s*s*Len) nur für positive Steigungen
			  	if (steigung>0){
			  		valD += steigung*steigung*length;
			  	}
			  	// Z=Sum(L * g(steigung))
			  	valL += g(steigung)*length;
			}
		}
	   	rc[0] = (valD/10.0)+1.8328445747800586*valL;
	   	rc[1] = (valD/10.0);
	   	return rc;
	}
	
	/**
	 * Weight is 1 for level or uphill, falls linearly to 0 at -6, and is 0 below that; for
	 * example, -3 gives 0.5.
	 */
	public static double g(double steigung) {
		if (steigung<-6.0)
			return 0.0;
		else if (steigung>=0) 
			return 1.0; 
		else 
			return 1.0+ (1/6.0)*steigung;
	}


}
