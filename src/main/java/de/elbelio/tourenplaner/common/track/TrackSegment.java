/*
 * Holds the ordered points of one GPX segment and runs the per-point distance, speed and gradient
 * calculations over them in list order, plus console dumps.
 */
package de.elbelio.tourenplaner.common.track;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TrackSegment {

    final List<TrackPoint> trackpoints = new ArrayList<>();

    double length = Double.MIN_VALUE;
    Date startdate = null;

    public TrackSegment() {
        
    }

    public void addTrackPoint(TrackPoint point) {
        trackpoints.add(point);
    }
    
    public Date getStartdate() {
        return startdate;
    }

    public void setStartdate(Date startdate) {
        this.startdate = startdate;
    }
    
    /**
     * Gives each point the summed distance of the points before it: steps of 100 m and 50 m give
     * 0, 100 and 150. length ends as the running total; for an empty segment it keeps its marker
     * value.
     */
    public void calculateDistance() {
        double distance = 0;
        for(int i = 0; i < trackpoints.size(); i++) {
            TrackPoint point = trackpoints.get(i);
            point.setDistanceFromStart(distance);
            distance += point.getDistanceToNext();
            this.length = distance;
        }
    }

    public void calculateSpeedAndGradient() {
        for(int i = 0; i < trackpoints.size(); i++) {
            TrackPoint point = trackpoints.get(i);
            point.setSpeed(point.calculateSpeed());
            point.calculateGradient();
        }
        
    }

    public void dump() {
        // Stops before the last point, which has no successor within the segment.
        for(int i = 0; i < trackpoints.size()-1; i++) {
            System.out.print(""+i+": ");
            trackpoints.get(i).dump();
        }       
    }

    public void dumpSpeedGradientCSV() {
        for(int i = 0; i < trackpoints.size()-1; i++) {
            trackpoints.get(i).dumpSpeedGradientCSV();
        }       
    }

    public void correctHeightByInterpolation() {
        // Interpolation to be done
        
    }    
}
