package com.waldura.tw;

/**
 * Kleiner funktionierender Ersatz fuer com.waldura.tw.RouteNode (Renaud Walduras Dijkstra-Bibliothek,
 * die kein Repository anbietet), aus den Aufrufern geschrieben: ein Knoten im Wegenetz
 * (im Tourenplaner ein Landmark).
 */
public interface RouteNode extends Comparable<RouteNode> {
}
