/*
 * Converts between latitude/longitude in degrees and pixel coordinates on a Mercator map whose
 * world is 256 pixels wide at zoom 0, doubling with each level. The constructor precomputes the
 * scale factors and the world-centre origin for each level. Each conversion clamps the zoom to the
 * highest precomputed level, then applies the forward or inverse Mercator formula. One lazily
 * created instance covers 20 levels.
 */
package de.elbelio.tourenplaner.common;

import java.awt.geom.Point2D;

public class MercatorProjection {
    private final double[] pixelsPerLonDegree;
    private final double[] pixelsPerLonRadian;
    private final long[][] bitmapOrigo;
    private final long[] numTiles;

    /**
     * Level i has a world width of 256·2^i pixels; at level 1 that is 512, giving origin
     * (256,256), 512/360 pixels per degree and 512/2π pixels per radian.
     */
    private MercatorProjection(int maxZoomLevel) {
        long numpixels = 256;
        this.pixelsPerLonDegree = new double[maxZoomLevel];
        this.pixelsPerLonRadian = new double[maxZoomLevel];
        this.bitmapOrigo = new long[maxZoomLevel][2];
        this.numTiles = new long[maxZoomLevel];

        for (int i = 0; i < maxZoomLevel; ++i) {
            final long e = numpixels / 2L;
            this.pixelsPerLonDegree[i] = numpixels / 360.0D;
            this.pixelsPerLonRadian[i] = numpixels / 6.283185307179586D;
            this.bitmapOrigo[i][0] = e;
            this.bitmapOrigo[i][1] = e;
            this.numTiles[i] = numpixels;
            numpixels *= 2L;
        }
    }


    private static MercatorProjection theInstance = null;

    /**
     * Created on the first call with levels 0 through 19 and reused afterwards.
     */
    public static MercatorProjection getInstance() {
        if (theInstance == null) {
            theInstance = new MercatorProjection(20);
        }
        return theInstance;
    }


    public void fromLatLngToPixel(double lat, double lng, int zoom, Point2D.Double writeTo) {
        // Zooms beyond the last precomputed level fall back to that level.
        int z = (zoom < this.bitmapOrigo.length) ? zoom : (this.bitmapOrigo.length - 1);
        long[] origo = this.bitmapOrigo[z];
        // A sine of latitude outside ±0.9999 is replaced by 0, so such latitudes get the origin's
        // y instead of an edge value.
        double f = GetNumberInRange(Math.sin(getRadianByDegree(lat)), -0.9999D, 0.9999D);
        writeTo.x = getMathRound(origo[0] + lng * this.pixelsPerLonDegree[z]);
        // y is the origin minus the Mercator term 0.5·ln((1+f)/(1−f)) scaled per radian, so north
        // lies above the centre; latitude 0 at zoom 0 gives y 128.
        writeTo.y = getMathRound(origo[1] + 0.5D * Math.log((1.0D + f) / (1.0D - f)) * -this.pixelsPerLonRadian[z]);
    }

    public long[] fromLatLngToPixel(double lat, double lng, int zoom) {
        return fromLatLngToPixel(lat, lng, zoom, new long[2]);
    }

    /**
     * Same computation as the Point2D form, written into the given array as [x, y] and returned.
     */
    public long[] fromLatLngToPixel(double lat, double lng, int zoom, long[] writeTo) {
        long[] rc = writeTo;
        int z = (zoom < this.bitmapOrigo.length) ? zoom : (this.bitmapOrigo.length - 1);
        long[] origo = this.bitmapOrigo[z];
        double f = GetNumberInRange(Math.sin(getRadianByDegree(lat)), -0.9999D, 0.9999D);
        rc[0] = getMathRound(origo[0] + lng * this.pixelsPerLonDegree[z]);
        rc[1] = getMathRound(origo[1] + 0.5D * Math.log((1.0D + f) / (1.0D - f)) * -this.pixelsPerLonRadian[z]);
        return rc;
    }

    public double[] fromPixelToLatLng(long x, long y, int zoom) {
        return fromPixelToLatLng(x, y, zoom, new double[2]);
    }

    public double[] fromPixelToLatLng(long x, long y, int zoom, double[] tempPair) {
        double[] rc = tempPair;
        int z = (zoom < this.bitmapOrigo.length) ? zoom : (this.bitmapOrigo.length - 1);
        long[] origo = this.bitmapOrigo[z];
        // Inverse Mercator: latitude is 2·atan(e^g) − π/2 converted to degrees, and longitude is
        // the x offset from the origin divided by pixels per degree.
        double g = -(y - origo[1]) / this.pixelsPerLonRadian[z];
        // This array form returns [lat, lng], the reverse of the [x, y] order produced by
        // fromLatLngToPixel.
        rc[0] = getDegreeByRadian(2.0D * Math.atan(Math.exp(g)) - 1.5707963267948966D);
        rc[1] = (x - origo[0]) / this.pixelsPerLonDegree[z];

        return rc;
    }

    public <X extends Point2D.Double> X fromPixelToLatLng(long x, long y, int zoom, X tempPair) {
        X rc = tempPair;
        int z = (zoom < this.bitmapOrigo.length) ? zoom : (this.bitmapOrigo.length - 1);
        long[] origo = this.bitmapOrigo[z];
        double g = -(y - origo[1]) / this.pixelsPerLonRadian[z];
        // The Point2D form stores longitude in x and latitude in y.
        rc.x = (x - origo[0]) / this.pixelsPerLonDegree[z];
        rc.y = getDegreeByRadian(2.0D * Math.atan(Math.exp(g)) - 1.5707963267948966D);

        return rc;
    }

    /*
    rounds half up to a long
    */
    private long getMathRound(double val) {
        // Truncates val + 0.5; for non-negative pixel values this rounds half up, so 127.5 becomes
        // 128.
        return (long) (val + 0.5D);
    }

    private double GetNumberInRange(double val, double lowerLimit, double upperLimit) {
        // Out-of-range values collapse to 0 rather than being clamped to the nearer limit.
        if (val < lowerLimit || val > upperLimit)
            return 0.0D;
        return val;
    }

    private double getRadianByDegree(double degree) {
        return degree / 180.0D * 3.141592653589793D;
    }

    private double getDegreeByRadian(double radian) {
        return 180.0D * radian / 3.141592653589793D;
    }
}
