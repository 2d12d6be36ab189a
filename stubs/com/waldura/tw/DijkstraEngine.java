package com.waldura.tw;

import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.common.SpeedCalculator;
import de.elbelio.tourenplaner.common.map.CustomPath;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Pathlike;
import de.elbelio.tourenplaner.common.map.UpdatingCustomPath;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * Kleiner funktionierender Ersatz fuer com.waldura.tw.DijkstraEngine (Dijkstra-Bibliothek, die kein
 * Repository anbietet), aus den Aufrufern geschrieben. Sucht im RoutesMap den besten Weg von einem
 * Knoten zu einem anderen; was "bester" heisst, sagt {@link #mode}:
 * kuerzester (Laenge), schnellster (Fahrzeit nach den Geschwindigkeits-Einstellungen)
 * oder mit den wenigsten Hoehenmetern (bei gleichen Hoehenmetern der kuerzere).
 * Danach liefert {@link #getPredecessor(RouteNode)} die Kette vom Ziel zurueck zum Start.
 */
public class DijkstraEngine {

	/** Routing-Modus; modeNum steht in user.settings und in den .qdtp-Dateien */
	public enum DjkMode {
		shortest(0, true),
		fastest(1, true),
		minimalClimb(2, true),
		/** Luftlinie (CustomPath), kein Routing */
		none(3, false),
		/** Routing durch BRouter (UpdatingCustomPath) */
		external(4, false);

		public final int modeNum;
		/** true, wenn ueber das Wegenetz des Tourenplaners geroutet wird */
		public final boolean isQdtp;

		DjkMode(int modeNum, boolean isQdtp) {
			this.modeNum = modeNum;
			this.isQdtp = isQdtp;
		}

		public static DjkMode parse(Long modeNum) {
			for (DjkMode mode : values()) {
				if (mode.modeNum == modeNum) return mode;
			}
			return MODE_SHORTEST;
		}

		public static DjkMode parse(String modeNum) {
			return parse(Long.valueOf(modeNum.trim()));
		}

		/** der Modus selbst, oder der zum Weg passende, wenn der Weg nicht aus dem Wegenetz stammt */
		public DjkMode selfOrMatchingPath(Pathlike path) {
			if (path instanceof UpdatingCustomPath) return external;
			// der Dummy-Weg eines Startpunkts (Start = Ende) behaelt den Modus
			if (path instanceof CustomPath && path.getStartPoint() != path.getEndPoint()) return none;
			return this;
		}
	}

	public static final DjkMode MODE_SHORTEST = DjkMode.shortest;
	public static final DjkMode MODE_FASTEST = DjkMode.fastest;
	public static final DjkMode MODE_MINIMAL_CLIMB = DjkMode.minimalClimb;

	public DjkMode mode = MODE_SHORTEST;

	private final RoutesMap map;
	private final Map<RouteNode, Double> shortestDistances = new HashMap<>();
	private final Map<RouteNode, RouteNode> predecessors = new HashMap<>();
	private SpeedCalculator speedCalculator;

	public DijkstraEngine(RoutesMap map) {
		this.map = map;
	}

	private static class Entry {
		final RouteNode node;
		final double distance;

		Entry(RouteNode node, double distance) {
			this.node = node;
			this.distance = distance;
		}
	}

	/** berechnet die besten Wege ab start, bis destination erreicht ist */
	public void execute(RouteNode start, RouteNode destination) {
		shortestDistances.clear();
		predecessors.clear();
		if (mode == DjkMode.fastest) {
			UserSettings settings = UserSettings.getInstance();
			speedCalculator = new SpeedCalculator(
				UserSettings.getDoubleFromStringArray(settings.key_SPEEDCALC_V0, 0),
				UserSettings.getDoubleFromStringArray(settings.key_SPEEDCALC_CLIMB, 0),
				UserSettings.getDoubleFromStringArray(settings.key_SPEEDCALC_VMAX, 0));
		}

		Set<RouteNode> settled = new HashSet<>();
		PriorityQueue<Entry> unsettled = new PriorityQueue<>(Comparator.comparingDouble(e -> e.distance));
		shortestDistances.put(start, 0.0);
		unsettled.add(new Entry(start, 0.0));

		while (!unsettled.isEmpty()) {
			Entry entry = unsettled.poll();
			RouteNode node = entry.node;
			if (!settled.add(node)) continue;
			if (node == destination) break;

			for (RouteNode next : map.getDestinations(node)) {
				if (next == null || settled.contains(next)) continue;
				Pathlike path = map.getRoutingCompliantPath(node, next);
				if (path == null) continue;
				double distance = entry.distance + weight(path, (Landmark) node);
				Double known = shortestDistances.get(next);
				if (known == null || distance < known) {
					shortestDistances.put(next, distance);
					predecessors.put(next, node);
					unsettled.add(new Entry(next, distance));
				}
			}
		}
	}

	/** Kosten des Wegs, wenn er ab from befahren wird */
	private double weight(Pathlike path, Landmark from) {
		switch (mode) {
			case fastest:
				return speedCalculator.estimateDuration(path, from) / 1000.0;
			case minimalClimb:
				// Hoehenmeter zaehlen, die Laenge (km) entscheidet nur bei gleichen Hoehenmetern
				return path.getClimb(from) + path.getLaenge() / 1000.0;
			default:
				return path.getLaenge();
		}
	}

	/** der Vorgaenger auf dem besten Weg zum Knoten, oder null (Start oder nicht erreicht) */
	public RouteNode getPredecessor(RouteNode node) {
		return predecessors.get(node);
	}
}
