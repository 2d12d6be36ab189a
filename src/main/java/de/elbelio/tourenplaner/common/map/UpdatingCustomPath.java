/*
 * Builds a custom path between two landmarks whose points, length and height range come from a
 * routed track: a known track is applied directly, otherwise a routing calculation is started. The
 * result is applied later on the Swing event thread, which snaps custom end landmarks onto the
 * track's ends and then notifies the optional callback. Until then the height getters fall back to
 * the end landmarks' altitudes.
 */
package de.elbelio.tourenplaner.common.map;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import de.elbelio.tourenplaner.client.gui.brouter.BrouterEmbedding;
import de.elbelio.tourenplaner.client.gui.brouter.BrouterFrontend;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdatingCustomPath extends CustomPath {

    private static final Logger LOG = LoggerFactory.getLogger(UpdatingCustomPath.class);

    /**
     * NaN until a track is applied, which also switches getHeightmode from 1 to 3.
     */
    private double minheight = Double.NaN;
    private double maxheight = Double.NaN;

    public UpdatingCustomPath(Landmark start, Landmark end, OnBrouterResult onBrouterResult, Iterable<Position3D> optionalKnownPath) {
        super(start, end);
        BrouterFrontend.Receiver receiver = (path, failure) -> {
            // A null or empty track is ignored and the fallback values stay; the failure argument
            // is not inspected.
            if (path != null && !Iterables.isEmpty(path)) {
                SwingUtilities.invokeLater(() -> {
                    Position3D last = null;
                    double len = 0;
                    maxheight = 0;
                    // The first point sets both bounds, to its own z for a custom start landmark
                    // or to the start landmark's altitude otherwise; each later point widens them.
                    for (Position3D cur : path) {
                        if (last != null) {
                            // Sums real distances between consecutive points, e.g. three points 40
                            // m and 60 m apart give 100.
                            len += CoordinateUtils.getRealDistance(last, cur);
                            minheight = Math.min(minheight, cur.z);
                            maxheight = Math.max(maxheight, cur.z);
                        } else {
                            Landmark startPoint = getStartPoint();
                            if (startPoint instanceof CustomLandmark) {
                                startPoint.set(cur);
                                startPoint.setType(7);
                                LOG.debug("S H: {}", startPoint.getAltitude());
                                minheight = cur.z;
                                maxheight = cur.z;
                            } else {
                                minheight = startPoint.getAltitude();
                                maxheight = startPoint.getAltitude();
                            }
                        }
                        last = cur;
                    }
                    if (last != null) {
                        Landmark endPoint = getEndPoint();
                        if (endPoint instanceof CustomLandmark) {
                            endPoint.set(last);
                            endPoint.setType(7);
                            LOG.debug("E H: {}", endPoint.getAltitude());
                        }
                    }
                    // Length, extent, profiles and points are all replaced before the callback
                    // runs, so the callback sees the new track.
                    calculatedLen = len;
                    resetExtent();
                    resetMarkedProfiles();
                    points = ImmutableList.copyOf(path);
                    if (onBrouterResult != null) {
                        onBrouterResult.onResult();
                    }
                });
            }
        };
        if (optionalKnownPath != null) {
            // A known track goes through the same receiver, so it too is applied only once the
            // event thread reaches it, after this constructor returns.
            receiver.gpxResult(optionalKnownPath, null);
        } else {
            BrouterEmbedding.defaultInstance().calculate(start.getPosition(), end.getPosition(), receiver);
        }
    }

    @Override
    public int getHeightmode() {
        if (!Double.isNaN(maxheight)) {
            return 3;
        }
        return 1;
    }

    @Override
    public double getMaxheight() {
        if (!Double.isNaN(maxheight)) {
            return maxheight;
        }
        return Math.max(startPoint.getAltitude(), endPoint.getAltitude());
    }

    @Override
    public double getMinheight() {
        if (!Double.isNaN(minheight)) {
            return minheight;
        }
        return Math.min(startPoint.getAltitude(), endPoint.getAltitude());
    }

    public interface OnBrouterResult {
        void onResult();
    }
}
