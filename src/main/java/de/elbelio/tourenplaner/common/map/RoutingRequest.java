package de.elbelio.tourenplaner.common.map;

/**
 * Describes a routing request.
 */
public class RoutingRequest {

	private final Iterable<Position3D> path;

	private RoutingRequest(Iterable<Position3D> path) {
		this.path = path;
	}

	/**
	 * Both constants have a null path. callBrouter is an anonymous subclass, so the two differ by
	 * identity and class.
	 */
	public static final RoutingRequest directLine = new RoutingRequest(null);
	/**
	 * Have brouter calculate the actual result.
	 */
	public static final RoutingRequest callBrouter = new RoutingRequest(null) {};
}
