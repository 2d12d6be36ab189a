package com.waldura.tw;

import de.elbelio.tourenplaner.common.map.Pathlike;

/**
 * Kleiner funktionierender Ersatz fuer com.waldura.tw.RoutesMap (Dijkstra-Bibliothek, die kein Repository
 * anbietet), aus den Aufrufern geschrieben: das Wegenetz, ueber das die DijkstraEngine sucht
 * (im Tourenplaner die MapList).
 */
public interface RoutesMap {

	/** der Weg, auf dem man von start direkt nach end fahren darf, oder null */
	Pathlike getRoutingCompliantPath(RouteNode start, RouteNode end);

	/** die direkt erreichbaren Nachbarn eines Knotens */
	Iterable<? extends RouteNode> getDestinations(RouteNode node);
}
