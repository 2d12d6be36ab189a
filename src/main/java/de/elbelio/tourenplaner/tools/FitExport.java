/*
 * Converts one planned day of a tour into a Garmin FIT course file. writeDayFile skips days
 * without items and hands the day to writeDay. writeDay writes, in this order, a file-id message,
 * a course message, one lap summary, a timer start event, the track records and course points
 * built by calculateTouritemEvents, and a timer stop event, then closes the writer. Timing comes
 * from the base date plus the day's number in seconds, and from SpeedCalculator estimates spread
 * over each path by distance. The with... setters return this, so they can be chained before the
 * write call.
 */
package de.elbelio.tourenplaner.tools;

import com.garmin.fit.CourseMesg;
import com.garmin.fit.CoursePoint;
import com.garmin.fit.CoursePointMesg;
import com.garmin.fit.DateTime;
import com.garmin.fit.Event;
import com.garmin.fit.EventMesg;
import com.garmin.fit.EventType;
import com.garmin.fit.FileIdMesg;
import com.garmin.fit.LapMesg;
import com.garmin.fit.Mesg;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.Sport;
import com.garmin.fit.SubSport;
import com.google.common.collect.Lists;

import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.common.SpeedCalculator;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Pathlike;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.TourItem;
import de.elbelio.tourenplaner.common.tour.TourItemMarkerType;
import de.elbelio.tourenplaner.common.tour.TourItemMarkerTypeList;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;
import de.elbelio.tourenplaner.common.util.Nullsafe;
import de.elbelio.tourenplaner.common.util.OtherUtils;

import java.awt.geom.Point2D;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FitExport {
	private static final Logger LOG = LoggerFactory.getLogger(FitExport.class);
	
	/**
	 * Base time for the export. It defaults to the moment the exporter is created and is replaced
	 * by withDatetime.
	 */
	Date dateTime = new Date();
	
	private String garminFriendlyTitle;
	/**
	 * Stored inverted: withAutoprefix(true) sets it false, and writeDay passes !noautoprefix on to
	 * RoadbookNaming.getCompactTitle.
	 */
	private boolean noautoprefix = true;

	public void writeDayFile(Day day, File writeTo) {
		List<TourItem> tourItems = day.getTourItems();
		// A day without items writes no file at all. This also guarantees that writeDay and
		// calculateTouritemEvents have a first item to call get(0) on.
		if(tourItems.isEmpty())
			return;
		
		writeDay(day, new FitWritey.File(writeTo));
	}
	
	public FitExport withDatetime(GregorianCalendar cal) {
		dateTime = cal.getTime();
		return this;
	}

	public FitExport withTitle(String garminFriendlyTitle) {
		this.garminFriendlyTitle = garminFriendlyTitle;
		return this;
	}

	public FitExport withAutoprefix(boolean autoprefix) {
		this.noautoprefix = !autoprefix;
		return this;
	}
	
	// Checks whether any item of the day already carries an explicit climb category
	private static class Prescan {
		/**
		 * True once any item's GPS marker type matches Hors_Category or Category_1 to Category_3.
		 * calculateTouritemEvents then writes SUMMIT markers as plain SUMMIT instead of deriving a
		 * category from altitude.
		 */
		private final boolean hasGpsColCategories;

		Prescan(Day day) {
			boolean hasGpsColCategories = false;
			for (TourItem ti : day.getTourItems()) {
				String gpsMarkerTypeString = ti.getGPSMarkerType();
				// After the first match the lookup is skipped, and the flag stays true for the
				// rest of the loop.
				TourItemMarkerTypeList.GPSMarkerType gpsMarkerType = hasGpsColCategories ? null :
						TourItemMarkerTypeList.GPSMarkerType.matchesNameOrJavaname(gpsMarkerTypeString);
				
				if(!hasGpsColCategories &&
						(
								gpsMarkerType == TourItemMarkerTypeList.GPSMarkerType.Hors_Category ||
								gpsMarkerType == TourItemMarkerTypeList.GPSMarkerType.Category_1 ||
								gpsMarkerType == TourItemMarkerTypeList.GPSMarkerType.Category_2 ||
								gpsMarkerType == TourItemMarkerTypeList.GPSMarkerType.Category_3 )) {
					hasGpsColCategories = true;
				}
			}
			this.hasGpsColCategories = hasGpsColCategories;
		}
	}

	/**
	 * Writes the day as a FIT course and closes the encoder.
	 * 
	 * @param day
	 * @param encoder
	 */
	private void writeDay(Day day, FitWritey encoder) {
		List<TourItem> tourItems = day.getTourItems();
		
		Prescan prescan = new Prescan(day);
		
		/* 3.1 File ID Message */
		/* TODO?is required? */
		long dayInTour = day.getDayInTour();
		
		// Each day is offset from the base time by its dayInTour in seconds. For example, day 3
		// starts 3000 ms after dateTime, so days exported with the same base get distinct start
		// times.
		Date startTime = new Date(dateTime.getTime() + (dayInTour * 1000));
		
		FileIdMesg msg = new FileIdMesg();
		msg.setType(com.garmin.fit.File.COURSE);
		msg.setManufacturer(255);
		/* Garmin codes in Global profile? */
		msg.setProduct(0);
		msg.setSerialNumber(1003002L);
		msg.setTimeCreated(new DateTime(startTime));
		encoder.write(msg);
		
		
		/* 4.1 Course Message */
		/* TODO ?is required? */
		CourseMesg courseMsg = new CourseMesg();
		String compactTitle = RoadbookNaming.getCompactTitle(day, !noautoprefix, garminFriendlyTitle);

		courseMsg.setName(compactTitle);
		
		courseMsg.setSport(Sport.CYCLING);
		courseMsg.setSubSport(SubSport.ROAD);
		encoder.write(courseMsg);
		
		/* 4.3 Record Message */
		
		/* 4.5.2 Course Point Message */
		List<Mesg> tourItemEvents = calculateTouritemEvents(tourItems, prescan, startTime);
		// The end time is the timestamp of the last generated record or course point. With none
		// generated, the lap ends at its start and has zero duration.
		Mesg lastMesg = tourItemEvents.isEmpty() ? null : tourItemEvents.get(tourItemEvents.size() - 1);
		DateTime endTime;
		if(lastMesg instanceof CoursePointMesg) {
			CoursePointMesg point = (CoursePointMesg) lastMesg;
			endTime = point.getTimestamp();
		} else if(lastMesg instanceof RecordMesg) {
			RecordMesg record = (RecordMesg) lastMesg;
			endTime = record.getTimestamp();
		} else {
			endTime = new DateTime(startTime);
		}
		
		/* 4.2 Lap Message */
		LapMesg lapMsg = new LapMesg();
		// FIT DateTime timestamps count whole seconds, so the duration is in seconds. For example,
		// a last record 5400 s after the start gives a 5400 s lap, which is used for elapsed,
		// timer and moving time alike.
		float duration = endTime.getTimestamp() - new DateTime(startTime).getTimestamp();
		
		lapMsg.setStartTime(new DateTime(startTime));
		lapMsg.setTimestamp(new DateTime(startTime));
		lapMsg.setTotalElapsedTime(duration);
		lapMsg.setTotalTimerTime(duration);
		
		// Start and end positions come from the first and last item's landmark, not from the track
		// points.
		lapMsg.setStartPositionLat((latFrom(tourItems.get(0).getLandmark().getPosition())));
		lapMsg.setStartPositionLong((lonFrom(tourItems.get(0).getLandmark().getPosition())));
		
		lapMsg.setEndPositionLat((latFrom(tourItems.get(tourItems.size()-1).getLandmark().getPosition())));
		lapMsg.setEndPositionLong((lonFrom(tourItems.get(tourItems.size()-1).getLandmark().getPosition())));
		
		// The day length is scaled by 1000 to match the metre distances written into the records.
		lapMsg.setTotalDistance((float)(day.getLength()*1000));
		lapMsg.setTotalAscent((int) day.getTotalclimb());
		
		lapMsg.setTotalMovingTime(duration);
		
		encoder.write(lapMsg);
		
		
		/* 4.7 Event Message */
		EventMesg startEventMsg = new EventMesg();
		startEventMsg.setEvent(Event.TIMER);
		startEventMsg.setEventType(EventType.START);
		startEventMsg.setTimestamp(new DateTime(startTime));
		encoder.write(startEventMsg);
		
		// Records and course points keep the order in which they were generated, so each course
		// point follows the records of the path leading to it.
		for (Mesg mesg : tourItemEvents) {
			encoder.write(mesg);
		}
		
		EventMesg stopEventMsg = new EventMesg();
		stopEventMsg.setEvent(Event.TIMER);
		stopEventMsg.setEventType(EventType.STOP_ALL);
		stopEventMsg.setTimestamp(endTime);
		encoder.write(stopEventMsg);
		
		// writeDay owns the writer and closes it here, so each FitWritey instance serves one day.
		encoder.close();
	}


	/**
	 * Walks the items in order. For each item's path from the previous item, it emits one
	 * RecordMesg per path point with interpolated time and cumulative distance. For items shown in
	 * the roadbook it then emits a CoursePointMesg. Both kinds are returned together in the order
	 * they were emitted.
	 */
	private List<Mesg> calculateTouritemEvents(List<TourItem> tourItems, Prescan prescan, Date startTime) {
		List<Mesg> interleaved = new ArrayList<>();
		List<RecordMesg> recMsgs = new ArrayList<>();
		List<CoursePointMesg> courseMsgs = new ArrayList<>();
		
		// TODO Export suboptimal - no way of importing back all values that were used to calculate
		SpeedCalculator speedCalculator = new SpeedCalculator(
				UserSettings.getDoubleFromStringArray(UserSettings.getInstance().key_SPEEDCALC_V0, 0),
				UserSettings.getDoubleFromStringArray(UserSettings.getInstance().key_SPEEDCALC_CLIMB, 0),
				UserSettings.getDoubleFromStringArray(UserSettings.getInstance().key_SPEEDCALC_VMAX, 0));

		// curTime carries over from one path to the next. An item whose pathBefore is null adds no
		// records, and its course point takes the current time.
		long curTime = startTime.getTime();
		Landmark prevMark = tourItems.get(0).getLandmark();
		Position3D prevPoint = prevMark.getPosition();
		double totalDist = 0;
		
		// Both start at the first item's landmark. They feed the climb estimate for SUMMIT markers
		// on passes.
		Landmark lastLowMark = prevMark;
		Landmark lastPassOrStart = prevMark;
		
		for (TourItem item : tourItems) {
			Pathlike pathTo = item.getPathBefore();
			Landmark landmark = item.getLandmark();

			if(pathTo != null) {
				// The duration is estimated for the whole path, travelling from its other end
				// towards this item's landmark.
				int durationMillis = speedCalculator.estimateDuration(pathTo, pathTo.otherEnd(landmark));
				double lengthEstimate = pathTo.lengthInMetersUnrounded();

				long timeBeforePath = curTime;
				// The value -1 marks that the first point of this path has not been handled yet.
				double accumulatedDistInPath = -1;

				List<Position3D> points = pathTo.getPoints();
				// Paths have a fixed point order. When this item's landmark is the path's start,
				// the path was travelled end to start.
				if(landmark == pathTo.getStartPoint()) {
					// path runs towards the previous item, walk it backwards
					points = Lists.reverse(points);
				}
				
				for (Position3D point : points) {
					// Distance is measured from the previously emitted point, which for a path's
					// first point is the last point of the preceding path.
					double sphericalDistance = CoordinateUtils.getRealDistance(point.getY(), point.getX(), prevPoint.getY(), prevPoint.getX());

					if(accumulatedDistInPath < 0) {
						// first point of path: the gap from the previous point counts before the path starts
						accumulatedDistInPath = 0;
						totalDist += sphericalDistance;
						// The first point's gap is added to totalDist and shifts the time base.
						// For example, a 20 m gap on a 2000 m path estimated at 600000 ms adds
						// 6000 ms before the path's own timing starts.
						timeBeforePath += durationMillis * sphericalDistance / lengthEstimate;
					} else {
						accumulatedDistInPath += sphericalDistance;
					}
					// Time inside the path is proportional to the distance covered: 500 m into a
					// 2000 m path estimated at 600000 ms gives 150000 ms.
					long millisSinceStartOfPath = Math.round(durationMillis * (accumulatedDistInPath / lengthEstimate));
					curTime = timeBeforePath + millisSinceStartOfPath;
					
					prevPoint = point;

					RecordMesg msg = new RecordMesg();
					msg.setTimestamp(new DateTime(new Date(curTime)));
					msg.setPositionLat(latFrom(point));
					msg.setPositionLong(lonFrom(point));
					msg.setAltitude((float) point.getZ());
					
					// The cumulative distance is everything before this path plus the progress
					// within it.
					msg.setDistance((float) (totalDist + accumulatedDistInPath));
					interleaved.add(msg);
					recMsgs.add(msg);
				}
				// Math.max keeps a path with no points from subtracting the -1 marker.
				totalDist += Math.max(0, accumulatedDistInPath);
			}
				
			if(item.isShowInRoadbook()) {
				// Names are tried in this order: the roadbook name if it is shorter than 15
				// characters, then the GPS name, the landmark name and finally the full roadbook
				// name. firstNonblank takes the first nonblank result.
				String name = OtherUtils.firstNonblank(
						() -> Nullsafe.string(item.getRoadbookName()).length() < 15 ? item.getRoadbookName() : null,
						item::getGPSName,
						landmark::getName,
						item::getRoadbookName
						);
				
				// For landmarks of type 1, this replaces whichever name was chosen above.
				if(item.getLandmark().getType() == 1) {
					// shorten the name to 15 chars
					name = RoadbookNaming.packColName(item.getLandmark(), 15);
				}
				CoursePoint type = CoursePoint.GENERIC;
				TourItemMarkerType markerType = item.getMarkerType();
				
				// An explicit GPS marker type takes precedence, and values without a case here
				// leave the type GENERIC.
				TourItemMarkerTypeList.GPSMarkerType gpsMarkerType = TourItemMarkerTypeList.GPSMarkerType.matchesNameOrJavaname(item.getGPSMarkerType());
				if(gpsMarkerType != null) {
					switch(gpsMarkerType) {
					case Danger:
						type = CoursePoint.DANGER;
						break;
					case Summit:
						type = CoursePoint.SUMMIT;
						break;
					case Hors_Category:
						type = CoursePoint.HORS_CATEGORY;
						break;
					case Category_1:
						type = CoursePoint.FIRST_CATEGORY;
						break;
					case Category_2:
						type = CoursePoint.SECOND_CATEGORY;
						break;
					case Category_3:
						type = CoursePoint.THIRD_CATEGORY;
						break;
					case Valley:
						type = CoursePoint.VALLEY;
						break;
					case Food:
						type = CoursePoint.FOOD;
						break;
					case Water:
						type = CoursePoint.WATER;
						break;
					case Sprint:
						type = CoursePoint.SPRINT;
						break;
					default:
						break;
					}
				}
				// The general marker type is consulted only when the GPS marker type gave no
				// specific course point type.
				if(type == CoursePoint.GENERIC && markerType != null) {
					// TODO Remove this unsorted mix
					if(markerType.id == TourItemMarkerTypeList.ItemMarkerType.CATERING) {
						type = CoursePoint.FOOD;
					} else if(markerType.id == TourItemMarkerTypeList.ItemMarkerType.START) {
						type = CoursePoint.SEGMENT_START;
					} else if(markerType.id == TourItemMarkerTypeList.ItemMarkerType.ZIEL) {
						type = CoursePoint.SEGMENT_END;
					} else if(markerType.id == TourItemMarkerTypeList.ItemMarkerType.WARN) {
						type = CoursePoint.DANGER;
					} else if(markerType.id == TourItemMarkerTypeList.ItemMarkerType.SUMMIT) {
						// Explicit categories elsewhere in the day, or a summit that is not a
						// pass, give a plain SUMMIT, so derived and explicit categories are not
						// mixed.
						if(prescan.hasGpsColCategories ||
								!landmark.isPass()) {
							type = CoursePoint.SUMMIT;
						} else {
							// derive the climb category from the height above the last low point
							double climb = landmark.getAltitude() - lastLowMark.getAltitude();
							if(climb > 1500) {
								type = CoursePoint.HORS_CATEGORY;
							} else if(climb > 1000) {
								type = CoursePoint.FIRST_CATEGORY;
							} else if(climb > 600) {
								type = CoursePoint.SECOND_CATEGORY;
							} else if(climb > 300) {
								type = CoursePoint.THIRD_CATEGORY;
							} else{
								type = CoursePoint.FOURTH_CATEGORY;
							}
						}
					} else if(markerType.id == TourItemMarkerTypeList.ItemMarkerType.WATER) {
						type = CoursePoint.WATER; // TODO check
					} 
				}
				
				if(type != CoursePoint.GENERIC || !name.isEmpty()) {
					// Only mark a CoursePoint when either name or type can be put into it.
					CoursePointMesg msg = new CoursePointMesg();
					// The course point takes the time of the last record of its path, which is
					// when the landmark is reached.
					msg.setTimestamp(new DateTime(new Date(curTime))); // TODO place somewhere in between?
					msg.setPositionLat(latFrom(landmark.getPosition()));
					msg.setPositionLong(lonFrom(landmark.getPosition()));
					msg.setName(name);
					msg.setType(type);
					// At this point totalDist includes the whole path leading to this item.
					msg.setDistance((float)   totalDist);
	
					interleaved.add(msg);
					courseMsgs.add(msg);
				}
			}
			
			// This runs after the course point is built, so a pass is never its own low point.
			// Only named landmarks with positive altitude count. For example, from a start at 400,
			// a town at 300 becomes the low point, and a pass at 1200 then yields a climb of 900.
			// After that pass, a town at 500, which is below 1200, becomes the new low point.
			if(landmark.hasName() && landmark.getAltitude() > 0) {
				// track the lowest named point since the last pass
				if(landmark.getAltitude() < lastPassOrStart.getAltitude()) {
					lastLowMark = landmark;
				} else if(lastLowMark.getAltitude() == 0) {
					lastLowMark = landmark;
				} else if(landmark.getAltitude() < lastLowMark.getAltitude()) {
					lastLowMark = landmark;
				}
			}
			
			if(landmark.isPass()) {
				// Each pass becomes the reference against which later low points are compared.
				lastPassOrStart = landmark;
			}
			
			prevMark = landmark;
		}
		
		return interleaved;
	}

	/**
	 * Uses X as longitude. FIT semicircles are 2^31/180 per degree, so 10 degrees gives 119304647
	 * after the int cast truncates.
	 */
	int lonFrom(Point2D.Double pos) {
		double lon = pos.getX();
		// degrees to semicircles
		int semicircles = (int) (lon * (Math.pow(2, 31) / 180));
		return semicircles;
	}

	/**
	 * Uses Y as latitude, with the same scaling as lonFrom.
	 */
	int latFrom(Point2D.Double pos) {
		double lat = pos.getY();
		// degrees to semicircles
		int semicircles = (int) (lat * (Math.pow(2, 31) / 180));
		return semicircles;
	}

}
