/*
 * A plain stand-in for BRouter's btools.router.RoutingContext (BRouter is served by no registry),
 * written from its caller BrouterFrontend: holds the routing profile file and the alternative index.
 * The stand-in routes without a profile, so both are only kept.
 */
package btools.router;

public class RoutingContext {
    public String localFunction;
    private int alternativeIdx = 0;

    public void setAlternativeIdx(int idx) {
        alternativeIdx = idx;
    }
}
