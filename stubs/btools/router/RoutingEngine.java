/*
 * A plain stand-in for BRouter's btools.router.RoutingEngine (BRouter, a routing engine that no
 * registry serves), written from its caller BrouterFrontend. It does not read the rd5 segment
 * files: run() builds a track of straight segments between the given waypoints, interpolated
 * about every 100 m. The waypoints carry no elevation and no elevation data is read, so every
 * point has elevation 0.
 */
package btools.router;

import java.util.List;

public class RoutingEngine {
    private static final double STEP_METERS = 100.0;
    private static final double EARTH_RADIUS = 6371000.0;

    private final String segmentDir;
    private final List<OsmNodeNamed> waypoints;
    private final RoutingContext routingContext;
    private OsmTrack foundTrack;

    /** true: no progress output */
    public boolean quite = false;

    public RoutingEngine(String outfileBase, String logfileBase, String segmentDir, List<OsmNodeNamed> waypoints, RoutingContext rc) {
        this.segmentDir = segmentDir;
        this.waypoints = waypoints;
        this.routingContext = rc;
    }

    public void run() {
        if (!quite) {
            System.out.println("routing " + waypoints.size() + " waypoints (segments " + segmentDir + ", profile " + routingContext.localFunction + ")");
        }
        OsmTrack track = new OsmTrack();
        for (int i = 1; i < waypoints.size(); i++) {
            OsmNodeNamed from = waypoints.get(i - 1);
            OsmNodeNamed to = waypoints.get(i);
            int steps = Math.max(1, (int) Math.ceil(distance(from, to) / STEP_METERS));
            for (int k = 0; k < steps; k++) {
                double f = (double) k / steps;
                track.nodes.add(new OsmPathElement(
                        (int) Math.round(from.ilon + f * (to.ilon - from.ilon)),
                        (int) Math.round(from.ilat + f * (to.ilat - from.ilat)),
                        0.0));
            }
        }
        OsmNodeNamed last = waypoints.get(waypoints.size() - 1);
        track.nodes.add(new OsmPathElement(last.ilon, last.ilat, 0.0));
        foundTrack = track;
    }

    public OsmTrack getFoundTrack() {
        return foundTrack;
    }

    // great circle distance in meters
    private static double distance(OsmNodeNamed a, OsmNodeNamed b) {
        double lat1 = Math.toRadians(a.ilat / 1e6 - 90);
        double lat2 = Math.toRadians(b.ilat / 1e6 - 90);
        double dlat = lat2 - lat1;
        double dlon = Math.toRadians((b.ilon - a.ilon) / 1e6);
        double h = Math.sin(dlat / 2) * Math.sin(dlat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dlon / 2) * Math.sin(dlon / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(h));
    }
}
