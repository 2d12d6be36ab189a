package de.elbelio.tourenplaner.common.geom;

import de.elbelio.tourenplaner.common.map.Pathlike;
import de.elbelio.tourenplaner.common.map.Position3D;

import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Linienvereinfachung nach Douglas-Peucker.
 * Abstaende werden in den Koordinaten der Punkte gemessen (x, y; die Hoehe zaehlt nicht).
 * Anfangs- und Endpunkt bleiben immer erhalten.
 */
public class DouglasPeucker {

	/**
	 * Verringert die Punktzahl des Pfades um den Faktor (1.05 = 5% weniger Punkte).
	 * Der Pfad wird veraendert.
	 */
	public void reduce(Pathlike path, double factor) {
		reduceToMaxCount(path, (long) (path.getPoints().size() / factor));
	}

	/**
	 * Reduziert die Punkte des Pfades auf hoechstens maxcount Punkte (mindestens Anfang und Ende);
	 * es bleiben die Punkte, die am weitesten von der vereinfachten Linie abweichen.
	 * Der Pfad wird veraendert.
	 */
	public void reduceToMaxCount(Pathlike path, long maxcount) {
		List<Position3D> points = path.getPoints();
		int size = points.size();
		if (size <= 2 || size <= maxcount) return;

		boolean[] keep = new boolean[size];
		keep[0] = true;
		keep[size - 1] = true;
		long kept = 2;

		// Abschnitte nach groesster Abweichung: der schlechteste Abschnitt wird zuerst geteilt
		PriorityQueue<Segment> queue = new PriorityQueue<>((a, b) -> Double.compare(b.maxDistSq, a.maxDistSq));
		Segment first = Segment.of(points, 0, size - 1);
		if (first != null) queue.add(first);
		while (kept < maxcount && !queue.isEmpty()) {
			Segment seg = queue.poll();
			keep[seg.idxMax] = true;
			kept++;
			Segment left = Segment.of(points, seg.from, seg.idxMax);
			if (left != null) queue.add(left);
			Segment right = Segment.of(points, seg.idxMax, seg.to);
			if (right != null) queue.add(right);
		}

		List<Position3D> result = new ArrayList<>((int) kept);
		for (int i = 0; i < size; i++) {
			if (keep[i]) result.add(points.get(i));
		}
		points.clear();
		points.addAll(result);
		path.resetExtent();
		path.resetLengthAndAltitude();
	}

	/**
	 * Vereinfacht eine Punktliste fuer die Darstellung. Die Liste selbst bleibt unveraendert.
	 *
	 * @param points die Punkte
	 * @param tolerance zulaessige Abweichung in den Koordinaten der Punkte
	 * @param highestQuality {@code false}: vorher werden Punkte, die naeher als tolerance am letzten
	 *        behaltenen Punkt liegen, ausgelassen (schnell); {@code true}: nur Douglas-Peucker
	 * @return eine neue Liste mit den verbleibenden Punkten
	 */
	public static List<Position3D> reducePointList(List<Position3D> points, double tolerance, boolean highestQuality) {
		if (points == null || points.size() <= 2) return points;
		double sqTolerance = tolerance * tolerance;
		List<Position3D> work = highestQuality ? points : reduceRadialDistance(points, sqTolerance);

		int size = work.size();
		boolean[] keep = new boolean[size];
		keep[0] = true;
		keep[size - 1] = true;
		List<int[]> stack = new ArrayList<>();
		stack.add(new int[] { 0, size - 1 });
		while (!stack.isEmpty()) {
			int[] range = stack.remove(stack.size() - 1);
			Segment seg = Segment.of(work, range[0], range[1]);
			if (seg != null && seg.maxDistSq > sqTolerance) {
				keep[seg.idxMax] = true;
				stack.add(new int[] { seg.from, seg.idxMax });
				stack.add(new int[] { seg.idxMax, seg.to });
			}
		}

		List<Position3D> result = new ArrayList<>();
		for (int i = 0; i < size; i++) {
			if (keep[i]) result.add(work.get(i));
		}
		return result;
	}

	private static List<Position3D> reduceRadialDistance(List<Position3D> points, double sqTolerance) {
		List<Position3D> result = new ArrayList<>();
		Position3D prev = points.get(0);
		result.add(prev);
		Position3D point = prev;
		for (int i = 1; i < points.size(); i++) {
			point = points.get(i);
			if (point.distanceSq(prev) > sqTolerance) {
				result.add(point);
				prev = point;
			}
		}
		if (prev != point) result.add(point);
		return result;
	}

	/** Ein Abschnitt from..to mit dem Punkt groesster Abweichung dazwischen. */
	private static class Segment {
		final int from, to, idxMax;
		final double maxDistSq;

		private Segment(int from, int to, int idxMax, double maxDistSq) {
			this.from = from;
			this.to = to;
			this.idxMax = idxMax;
			this.maxDistSq = maxDistSq;
		}

		/** @return null, wenn zwischen from und to kein Punkt liegt */
		static Segment of(List<Position3D> points, int from, int to) {
			if (to - from < 2) return null;
			Position3D a = points.get(from);
			Position3D b = points.get(to);
			int idxMax = from + 1;
			double maxDistSq = -1;
			for (int i = from + 1; i < to; i++) {
				Position3D p = points.get(i);
				double distSq = Line2D.ptSegDistSq(a.getX(), a.getY(), b.getX(), b.getY(), p.getX(), p.getY());
				if (distSq > maxDistSq) {
					maxDistSq = distSq;
					idxMax = i;
				}
			}
			return new Segment(from, to, idxMax, maxDistSq);
		}
	}
}
