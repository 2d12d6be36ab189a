/*
 * A plain stand-in for BRouter's btools.router.OsmNodeNamed (BRouter is served by no registry),
 * written from its caller BrouterFrontend: a named waypoint in BRouter's integer coordinates
 * (ilon = (lon+180)*1e6, ilat = (lat+90)*1e6).
 */
package btools.router;

public class OsmNodeNamed {
    public int ilon;
    public int ilat;
    public String name;
}
