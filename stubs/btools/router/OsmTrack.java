/*
 * A plain stand-in for BRouter's btools.router.OsmTrack (BRouter is served by no registry),
 * written from its caller BrouterFrontend: the points of a found track.
 */
package btools.router;

import java.util.ArrayList;
import java.util.List;

public class OsmTrack {
    public List<OsmPathElement> nodes = new ArrayList<>();
}
