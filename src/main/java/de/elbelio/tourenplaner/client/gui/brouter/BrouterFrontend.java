/*
 * Runs BRouter route calculations between two positions on background threads and passes the
 * resulting track, or the error, to a callback. calculate queues calculateOnThread on the current
 * executor. That method builds start and end waypoints in BRouter's integer coordinates, runs the
 * engine with the fastbike profile file and the segment directory from the embedding, and converts
 * the found nodes back to Position3D. When gradient smoothing is enabled, the track is split at
 * its lowest and highest node, and each part's elevations are corrected using that part's average
 * gradient.
 */
package de.elbelio.tourenplaner.client.gui.brouter;

import btools.router.OsmNodeNamed;
import btools.router.OsmPathElement;
import btools.router.OsmTrack;
import btools.router.RoutingContext;
import btools.router.RoutingEngine;

import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;
import de.elbelio.tourenplaner.common.util.ProfileSmoothingHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrouterFrontend {

    static final Logger LOG = LoggerFactory.getLogger(BrouterFrontend.class);

    /**
     * Called on the pool thread exactly once per calculation, either with a path and a null error
     * or with a null path and the exception.
     */
    public interface Receiver {
        void gpxResult(Iterable<Position3D> path, Exception error);
    }

    private final BrouterEmbedding bre;

    public BrouterFrontend(BrouterEmbedding bre) {
        this.bre = bre;
    }

    /**
     * Not final because waitForAll swaps in a new pool.
     */
    ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        int i = 0;

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "QDTP-brouter-" + i++);
        }
    });

    /**
     * A fresh pool is installed before the old one is shut down, so calculate keeps accepting work
     * while this blocks on earlier requests for up to ten minutes. If interrupted, it prints the
     * trace and returns without waiting further.
     */
    void waitForAll() {
        ExecutorService oldExecutor = executor;
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            int i = 0;

            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "QDTP-brouter-2-" + i++);
            }
        });
        oldExecutor.shutdown();
        try {
            oldExecutor.awaitTermination(10, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns immediately; the outcome arrives only through the receiver.
     */
    public void calculate(Position3D position, Position3D endPosition, Receiver receiver) {
        executor.submit(() -> calculateOnThread(position, endPosition, receiver));
    }

    private void calculateOnThread(Position3D position, Position3D endPosition, Receiver receiver) {
        try {
            // Set up the list of waypoints
            List<OsmNodeNamed> waypoints = new ArrayList<OsmNodeNamed>();
            // create routing context
            RoutingContext rc = new RoutingContext();
            // make sure profile name is local path
            rc.localFunction = new File(bre.profiles.getPath(), "fastbike.brf").getCanonicalPath();
            rc.setAlternativeIdx(0);
            readPosition(position, "start", waypoints);
            readPosition(endPosition, "end", waypoints);
            // The segment directory is handed to the engine as a string ending in a separator.
            String canonicalPath = bre.rd5s.getPath().getCanonicalPath() + "/";
            RoutingEngine re = new RoutingEngine(null, null, canonicalPath, waypoints, rc);
            re.quite = true;
            try {
                re.run();

                OsmTrack foundTrack = re.getFoundTrack();
                List<Position3D> path = null;
                if (ProfileSmoothingHelper.smoothBrouterGradient)
                    path = getSmoothPathFromOsm(foundTrack);
                else
                    path = getPathFromOsm(foundTrack);
                receiver.gpxResult(path, null);
                return;
            } catch (RuntimeException e) {
                receiver.gpxResult(null, e);
            }
        } catch (Exception e) {
            e.printStackTrace();
            receiver.gpxResult(null, e);
        }
    }

    private List<Position3D> getPathFromOsm(OsmTrack track) {
        return track.nodes.stream().map(node -> getPositionFromNode(node)).collect(Collectors.toList());
    }

    /**
     * Processes each range between consecutive split indices. For example, {0,3,8,10} gives nodes
     * 0–2, 3–7 and 8–9. Each range is corrected from its own first elevation and its own gradient,
     * and empty ranges are skipped.
     */
    private List<Position3D> getSmoothPathFromOsm(OsmTrack track) {
        int[] splitIdx = getSplitIndex(track);
        List<Position3D> path = new ArrayList<>();
        for (int i = 1; i < splitIdx.length; i++) {
            double p0z = track.nodes.get(splitIdx[i - 1]).getElev();
            Position3D pOld = null;
            double dist = 0;
            double avgGradient = getAverageGradient(track.nodes, splitIdx[i - 1], splitIdx[i] - 1);
            for (int j = splitIdx[i - 1]; j < splitIdx[i]; j++) {
                Position3D p3d = getPositionFromNode(track.nodes.get(j));
                // The running distance is measured from the range start. The first node returns 0,
                // so every range restarts the count.
                dist = correctElev(p0z, pOld, p3d, avgGradient, dist);
                pOld = p3d;
                path.add(p3d);
            }
        }
        return path;
    }

    /**
     * Leaves the first node of a range, or any node in a flat range, unchanged and returns 0.
     * Otherwise it sets z from the distance up to the previous node, then returns that distance
     * plus this step.
     */
    private double correctElev(double startZ, Position3D prevPos, Position3D pos, double avgGradient, double dist) {
        if ((prevPos != null) && (avgGradient != 0)) {
            double d = CoordinateUtils.getRealDistance(prevPos, pos);
            pos.setZ(ProfileSmoothingHelper.correctBrouterElev(startZ, pos, avgGradient, dist));
            return d + dist;
        }
        return 0;
    }

    // Splits the track into segments at its lowest and highest point
    private int[] getSplitIndex(OsmTrack track) {
        // Ties keep the first occurrence. If every elevation is equal, both indices are 0, giving
        // {0,0,0,n}, so all nodes form one final range. With fewer than two nodes, the whole track
        // is one range.
        if (track.nodes.size() >= 2) {
            double minZ = Double.MAX_VALUE;
            double maxZ = -Double.MAX_VALUE;
            int minIdx = 0;
            int maxIdx = 0;
            for (int i = 0; i < track.nodes.size(); i++) {
                double z = track.nodes.get(i).getElev();
                if (z < minZ) {
                    minIdx = i;
                    minZ = z;
                }
                if (z > maxZ) {
                    maxIdx = i;
                    maxZ = z;
                }
            }
            return minIdx < maxIdx ? new int[] { 0, minIdx, maxIdx, track.nodes.size() }
                    : new int[] { 0, maxIdx, minIdx, track.nodes.size() };
        }
        return new int[] { 0, track.nodes.size() };
    }

    private Position3D getPositionFromNode(OsmPathElement node) {
        // Reverses readPosition: BRouter stores micro-degrees shifted by 180 and 90 so they stay
        // non-negative. For example, longitude 10.0 is stored as 190000000 and read back as
        // 9.9999995.
        double lon = (node.getILon() - 0.5) / 1e6 - 180;
        double lat = (node.getILat() - 0.5) / 1e6 - 90;

        double ele = node.getElev();
        return new Position3D(lon, lat, ele);
    }

    private void readPosition(Position3D position, String name, List<OsmNodeNamed> waypoints) {
        OsmNodeNamed n = new OsmNodeNamed();
        // Adding 0.5 before the int cast rounds the shifted, scaled coordinate to the nearest
        // integer.
        n.ilon = (int) ((position.x + 180.) * 1000000. + 0.5);
        n.ilat = (int) ((position.y + 90.0) * 1000000. + 0.5);
        n.name = name;
        waypoints.add(n);
    }

    /**
     * Divides the elevation change by the summed ground distance from idx1 to idx2 inclusive; for
     * example, 50 m of climb over 1000 m gives 0.05. Ranges with fewer than three nodes return 0,
     * which turns correction off for them.
     */
    private double getAverageGradient(List<OsmPathElement> osmPath, int idx1, int idx2) {
        if (idx2 - idx1 >= 2) {
            double dist = 0;
            for (int i = idx1 + 1; i <= idx2; i++) {
                dist += CoordinateUtils.getRealDistance(getPositionFromNode(osmPath.get(i - 1)),
                        getPositionFromNode(osmPath.get(i)));
            }
            return getGradient(dist, osmPath.get(idx1).getElev(), osmPath.get(idx2).getElev());
        }
        return 0;
    }

    private double getGradient(double dist, double p1z, double p2z) {
        double delta = p2z - p1z;
        return delta / dist;
    }

}
