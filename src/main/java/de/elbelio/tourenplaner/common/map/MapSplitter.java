/*
 * Partitions landmarks and paths into a quadtree of rectangular cells, so that each cell can be
 * built into its own Map. A root node is made either from a region or from an explicit boundary
 * with its items. split() divides a node's extent into four equal quadrants and moves each item
 * into the first quadrant that contains it. Items that fit in no quadrant stay in the parent.
 * toFixedSplits splits to a set depth, toDynamicSplits splits until cells are small enough, and
 * both return the nodes to build.
 */
package de.elbelio.tourenplaner.common.map;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapSplitter {
	protected final static Logger LOG = LoggerFactory.getLogger(MapSplitter.class);
	/**
	 * Quadrant digits from the root down, one digit per level; the root uses the empty string, so
	 * a cell two levels down might be "32".
	 */
	public final String key;
	public final int depth;
	protected List<Landmark> landmarks = new ArrayList<>();
	protected List<Path> paths = new ArrayList<>();
	protected final Extent extent = new Extent();
	/**
	 * Reused as split()'s return value and cleared at the start of every split(), so a caller must
	 * copy the list before the next call.
	 */
	public final List<MapSplitter> children = new ArrayList<>();
	protected Map built;

	/**
	 * Returns the cached Map, which does not reflect changes made to this node's lists after it
	 * was built.
	 */
	public Map buildOrGetSerializableMap() {
		if (built != null)
			return built;
		return buildSerializableMap();
	}

	public Map buildSerializableMap() {
		Map map = new Map(landmarks, ImmutableList.of(), paths, ImmutableList.of(), ImmutableMap.of());
		// Widens the map's maximum extent by the whole cell area, not just the area its items
		// cover.
		map.maxExtent.include(extent);
		this.built = map;
		return map;
	}

	/**
	 * The depth guard reuses the count threshold: with threshold 50, a node at depth 51 stays
	 * whole and logs an error with a stack trace.
	 */
	boolean shouldBeDividedEvenMore(int threshold) {
		if (landmarks.size() + paths.size() <= threshold)
			return false;
		if (depth > threshold) {
			LOG.error("excessive map split (depth exceeding threshold " + threshold + "), packing " + paths.size() + " paths and " + landmarks.size() + " places into a single node", new RuntimeException());
			return false;
		}
		return true;
	}

	boolean containsMoreThan(int threshold) {
		if (landmarks.size() + paths.size() > threshold)
			return true;
		return false;
	}

	/**
	 * Child nodes start with an empty extent, which split() fills in.
	 */
	MapSplitter(String key, int depth) {
		this.key = key;
		this.depth = depth;
	}

	public MapSplitter(RegionMap regionMap) {
		Region region = regionMap.getRegion();
		this.depth = 0;
		this.key = "";
		extent.include(region.getBoundary().getExtent());
		paths.addAll(regionMap.getAllPaths());
		landmarks.addAll(regionMap.getAllLandmarks());
	}

	public MapSplitter(Extent boundary, Iterable<Path> pathsToInclude, Iterable<Landmark> landmarksToInclude) {
		this.depth = 0;
		this.key = "";
		extent.include(boundary);
		Iterables.addAll(paths, pathsToInclude);
		Iterables.addAll(landmarks, landmarksToInclude);
	}

	/**
	 * Splits breadth-first exactly splitlevel times; with level 2 there are up to 16 leaves, keyed
	 * "11" to "44". With level 0 only this node is returned.
	 */
	public List<MapSplitter> toFixedSplits(int splitlevel) {
		MapSplitter root = this;
		ArrayList<MapSplitter> todo = Lists.newArrayList(root);
		ArrayList<MapSplitter> nextTodo = Lists.newArrayList();
		for (int i = 0; i < splitlevel; ++i) {
			for (MapSplitter cur : todo) {
				List<MapSplitter> split = cur.split();
				nextTodo.addAll(split);
				// Items left behind in an intermediate node are moved into the root, so they still
				// get rendered.
				if (cur != root && cur.containsMoreThan(0)) {
					LOG.warn("while splitting {}{} keeping {} paths and {} landmarks in root", root.key, cur.key, cur.paths.size(), cur.landmarks.size());
					root.paths.addAll(cur.paths);
					root.landmarks.addAll(cur.landmarks);
				}
			}
			todo.clear();
			todo.addAll(nextTodo);
			nextTodo.clear();
		}
		ArrayList<MapSplitter> done = Lists.newArrayList();
		done.addAll(todo);
		if (todo.size() > 1)
			// make sure any stray paths that did not end up in any child will be rendered
			done.add(root);
		return done;
	}

	/**
	 * Splits, level by level, every node for which shouldBeDividedEvenMore holds; a node that no
	 * longer needs splitting is kept if it is the root or has items.
	 */
	public List<MapSplitter> toDynamicSplits(int listLimit) {
		MapSplitter root = this;
		ArrayList<MapSplitter> todo = Lists.newArrayList(root);
		ArrayList<MapSplitter> done = Lists.newArrayList();
		ArrayList<MapSplitter> nextTodo = Lists.newArrayList();
		while (!todo.isEmpty()) {
			for (MapSplitter cur : todo) {
				if (cur.shouldBeDividedEvenMore(listLimit)) {
					List<MapSplitter> split = cur.split();
					nextTodo.addAll(split);
					if (split.size() > 0 || cur.containsMoreThan(0))
						// doesn't actually make sense to render empty squares
						done.add(cur);
				}
				else if (cur == root || cur.containsMoreThan(0))
					done.add(cur);
			}
			todo.clear();
			todo.addAll(nextTodo);
			nextTodo.clear();
		}
		return done;

	}

	/**
	 * Returns only non-empty quadrants; an invalid extent yields no children and leaves all items
	 * in place.
	 */
	protected List<MapSplitter> split() {
		List<MapSplitter> ret = children;
		children.clear();
		if (!extent.isValid()) {
			return ret;
		}
		// Half sizes: for x from 0 to 10, width is 5, so the quadrants start at x 0 and x 5.
		double width = (extent.getUr().getX() - extent.getLl().getX()) / 2;
		double height = (extent.getUr().getY() - extent.getLl().getY()) / 2;
		int quadrantNumber = 0;
		for (int i = 0; i < 2; ++i) {
			for (int j = 0; j < 2; ++j) {
				// i picks the x half and j the y half, so 1 is low x and low y, 2 is low x and
				// high y, 3 is high x and low y, and 4 is high x and high y.
				quadrantNumber++;
				MapSplitter sub = new MapSplitter(key + quadrantNumber, depth + 1);
				sub.extent.include(extent.getLl().getX() + width * i, extent.getLl().getY() + height * j);
				sub.extent.include(sub.extent.getLl().x + width, sub.extent.getLl().y + height);

				// iterate backwards to allow in-place removal / nulling
				for (int l = landmarks.size() - 1; l >= 0; l--) {
					Landmark cur = landmarks.get(l);
					// Setting the slot to null marks the item as taken, so later quadrants skip
					// it; an item on a shared border goes to the first quadrant that contains it.
					if (cur != null && sub.extent.contains(cur.getPosition())) {
						landmarks.set(l, null);
						sub.landmarks.add(cur);
					}
				}
				for (int l = paths.size() - 1; l >= 0; l--) {
					Path cur = paths.get(l);
					// Paths are placed by the midpoint of their extent, so a long path can reach
					// outside its cell.
					if (cur != null && sub.extent.contains(cur.getExtent().getMidpoint())) {
						paths.set(l, null);
						sub.paths.add(cur);
					}
				}
				if (sub.containsMoreThan(0))
					ret.add(sub);
			}
		}
		// Replaces the lists with compacted copies that hold only the items no quadrant took.
		landmarks = landmarks.stream().filter(Objects::nonNull).collect(Collectors.toList());
		paths = paths.stream().filter(Objects::nonNull).collect(Collectors.toList());
		return ret;
	}

}
