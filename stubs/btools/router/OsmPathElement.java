/*
 * A plain stand-in for BRouter's btools.router.OsmPathElement (BRouter is served by no registry),
 * written from its caller BrouterFrontend: one point of a found track in BRouter's integer
 * coordinates, with its elevation in meters.
 */
package btools.router;

public class OsmPathElement {
    private final int ilon;
    private final int ilat;
    private final double elev;

    OsmPathElement(int ilon, int ilat, double elev) {
        this.ilon = ilon;
        this.ilat = ilat;
        this.elev = elev;
    }

    public int getILon() {
        return ilon;
    }

    public int getILat() {
        return ilat;
    }

    public double getElev() {
        return elev;
    }
}
