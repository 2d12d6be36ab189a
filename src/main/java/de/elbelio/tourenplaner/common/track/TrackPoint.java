/*
 * Holds one GPS sample and derives values from its successors: the cached distance to the next
 * point, speed in km/h and gradient in percent, each measured against its own reference point.
 * Double.MIN_VALUE marks a value not yet set or computed, and secondsTillStart uses -1 for the
 * same purpose.
 */
package de.elbelio.tourenplaner.common.track;

import de.elbelio.tourenplaner.common.util.CoordinateUtils;

import java.text.DecimalFormat;
import java.util.Date;

public class TrackPoint {
    
    double lat = Double.MIN_VALUE;
    double lon = Double.MIN_VALUE;
    double elevation = Double.MIN_VALUE;
    double speed = Double.MIN_VALUE;
    double gradient = Double.MIN_VALUE;
    double distanceToNextSpeed = Double.MIN_VALUE;
    double distanceToNextHeight = Double.MIN_VALUE;
    double distanceToNext = Double.MIN_VALUE;
    Date date = null;
    double secondsTillStart = -1;
    double distanceFromStart = Double.MIN_VALUE;
    
    /**
     * nextPoint is the direct successor used for distances; nextPointSpeed and nextPointHeight are
     * the references for speed and gradient and start out as that same successor.
     */
    TrackPoint nextPoint = null;
    TrackPoint nextPointSpeed = null;
    TrackPoint nextPointHeight = null;

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public double getElevation() {
        return elevation;
    }

    public void setElevation(double elevation) {
        this.elevation = elevation;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public double getSecondsTillStart() {
        return secondsTillStart;
    }

    public void setSecondsTillStart(double secondsTillStart) {
        this.secondsTillStart = secondsTillStart;
    }

    public void setNextPoint(TrackPoint nextPoint) {
        this.nextPoint = nextPoint;
        // Only the first call fills the speed and height references, so a reference already set is
        // kept.
        if (nextPointHeight == null) nextPointHeight = nextPoint;
        if (nextPointSpeed == null) nextPointSpeed = nextPoint;        
    }

    public double getDistanceToNext() {
        // Computed on the first call that finds a successor and then cached; without a successor
        // the marker value is returned, and the next call tries again.
        if (distanceToNext == Double.MIN_VALUE) {
            if (nextPoint != null) {
                this.distanceToNext = CoordinateUtils.getRealDistance(this.lat, this.lon, nextPoint.getLat(), nextPoint.getLon());
            }
        }
        return distanceToNext;
    }

    public void setDistanceFromStart(double distanceFromStart) {
        this.distanceFromStart = distanceFromStart;
        
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public double calculateSpeed() {
        return calculateSpeed(0.0);
    }
    
    public double calculateSpeed(double timeshift) {
        double calculatedSpeed = Double.MIN_VALUE;
        if (nextPointSpeed != null) {
            this.distanceToNextSpeed = CoordinateUtils.getRealDistance(this.lat, this.lon, nextPointSpeed.getLat(), nextPointSpeed.getLon());
            double timediff = nextPointSpeed.getSecondsTillStart() + timeshift - this.secondsTillStart;
            if (timediff == 0.0) {
                calculatedSpeed = Double.MAX_VALUE;
            } else {
                // Metres over seconds converted to km/h: 100 m in 20 s gives 100*3600/(1000*20) =
                // 18.0. timeshift is added to the successor's time, and a zero time difference
                // yields Double.MAX_VALUE.
                calculatedSpeed = (this.distanceToNextSpeed*3600.0) / (1000* timediff);
            }
        }
        return calculatedSpeed;
    }
    
    public void calculateGradient() {
        if (nextPointHeight != null) {
            this.distanceToNextHeight = CoordinateUtils.getRealDistance(this.lat, this.lon, nextPointHeight.getLat(), nextPointHeight.getLon());
            double climb = nextPointHeight.getElevation()-this.getElevation();
            // Climb over distance in percent: a 5 m rise over 100 m gives 5.0, and a descent gives
            // a negative value.
            this.gradient = climb*100.0/distanceToNextHeight;
        }
    }
    
    /**
     * fmtSeconds pads to four digits, so 42 prints as 0042; fmtDump prints 5.5 as 05.500.
     */
    private static final DecimalFormat fmtSeconds = new DecimalFormat("0000");
    private static final DecimalFormat fmtDump = new DecimalFormat("00.000");
    private static final DecimalFormat fmtCoordinate = new DecimalFormat("0.000000");
    
    public void dump() {
        System.out.println(
                fmtSeconds.format(secondsTillStart)+" s / "+
                fmtDump.format(distanceFromStart/1000.0)+"  km "+
                "("+fmtCoordinate.format(lat)+", "+fmtCoordinate.format(lon)+") "+
                fmtDump.format(elevation)+" m / "+
                fmtDump.format(speed)+" km/h / "+
                fmtDump.format(gradient)+"%");
    }

    public void dumpSpeedGradientCSV() {
        // Skips points whose speed or height baseline is under 20 m, including those whose
        // distances were never computed and still hold the marker value.
        if (distanceToNextHeight < 20 || distanceToNextSpeed < 20) return;
        System.out.println(
                fmtDump.format(distanceToNextHeight)+";"+
                fmtDump.format(distanceToNextSpeed)+";"+
                fmtDump.format(gradient)+";"+
                fmtDump.format(speed));
    }


    
}
