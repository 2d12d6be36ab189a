/*
 * Keeps map items in a tree of nested bounding boxes so that a query extent can skip whole
 * subtrees. A Group collects the ForRegion roots built for one RegionMap; each root turns a Map
 * source into items through its extract function and wraps them in a ForReadonly node. add nests
 * that node under the first existing node whose box holds both of its corners, or else appends it
 * to the root. appendChild keeps depth, parent, the root's deepest level and its counters in step,
 * and matching walks the tree depth first, returning a node's items after those of its children.
 */
package de.elbelio.tourenplaner.common.map;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BoundingContainer<X extends Extent.Contributor> {
	private static final Logger LOG=LoggerFactory.getLogger(BoundingContainer.class);
	/**
	 * Items owned by this node; for ForReadonly they have already passed the root's allowed
	 * filter.
	 */
	final List<X> items;
	final List<Group.ForRegion<X>.ForReadonly> children;
	/**
	 * Box around this node's items and all appended children; it only ever grows.
	 */
	final Extent extent=new Extent();
	final String name;
	protected BoundingContainer<X> parent=null;
	/**
	 * Distance from the root, which has 0; matching indexes its child-position stack by this
	 * value.
	 */
	protected int depth=0;
	abstract Group.ForRegion<X> root();
	
	@Override
	public String toString() {
		return describe("", new StringBuilder())
				.toString();
	}

	/**
	 * Recursive dump of item and child counts, indenting each level by one more space than its
	 * parent.
	 */
	public StringBuilder describe(String prefix, StringBuilder sb) {
		sb.append(prefix)
				.append("[")
				.append(items.size())
				.append(":")
				.append(children.size())
				.append("\n");
		for(X i : items) {
			sb.append(prefix)
					.append(" - ")
					.append(i)
					.append("\n");
		}
		for(Group.ForRegion<X>.ForReadonly c : children) {
			c.describe(" "+prefix,sb);
		}
		sb.append(prefix)
				.append("]\n");
		return sb;
	}

	protected abstract boolean canBeReturned(X candidate);
	
	protected BoundingContainer(List<X> items, String name, List<Group.ForRegion<X>.ForReadonly> children) {
		super();
		this.items = items;
		this.name = name;
		this.children = children;
	}
	
	/**
	 * Builds a node from the splitter's map and recurses into its sub-splitters before attaching
	 * it, so its box already covers them; it is attached only if it ended up with items or
	 * children.
	 */
	public void addSplitter(MapSplitter splitter) {
		Map source = splitter.buildSerializableMap();
		Group.ForRegion<X> root = root();
		source.nickname = root.name+":split:"+splitter.key;
		Group.ForRegion<X>.ForReadonly toAdd = root.new ForReadonly(splitter.key,root.extract.apply(source));
		// Set before recursing so that grandchildren get the right depth and the root's deepest
		// value stays correct.
		toAdd.depth = depth + 1;
		for(MapSplitter subSplitter : splitter.children) {
			toAdd.addSplitter(subSplitter);
		}
		if(toAdd.items.size() > 0 || toAdd.children.size() > 0) {
			extent.include(toAdd.extent);
			appendChild(toAdd);
		}
	}

	/**
	 * Links a child and fixes its depth and parent and raises root.deepest, which sizes the stack
	 * in matching; a child put into the list without this call would break that sizing.
	 */
	protected void appendChild(Group.ForRegion<X>.ForReadonly toAdd) {
		BoundingContainer<X> parent = this;
		parent.children.add(toAdd);
		parent.extent.include(toAdd.extent);
		toAdd.depth = parent.depth + 1;
		Group.ForRegion<X> root = root();
		root.deepest = Math.max(root.deepest, toAdd.depth);
		toAdd.parent = this;
		root.totalSources++;
		root.totalItems+=toAdd.items.size();
	}

	/**
	 * Indents two spaces per depth level and prints the name only at depth 0.
	 */
	public void describe(StringBuilder sb) {
		for(int i = 0; i < depth; i++) {
			sb.append("  ");
		}
		if(depth == 0) {
			sb.append(name);
		}
		sb.append(": ")
			.append(items.size());
		for(Group.ForRegion<X>.ForReadonly c : children) {
			sb.append("\n");
			c.describe(sb);
		}
	}

	/**
	 * Hands toAdd to the first child, in insertion order, whose box contains both its lower-left
	 * and upper-right corners; that child repeats the search, so the node sinks to the deepest
	 * enclosing box. Because contains excludes the upper bound, a node sharing a child's
	 * upper-right corner is not nested there.
	 */
	protected boolean tryToNestInChildren(Group.ForRegion<X>.ForReadonly toAdd) {
		Extent addExtent = toAdd.extent;
		for(Group.ForRegion<X>.ForReadonly child : children) {
			if(!child.extent.isValid()) {
				return true;
			}
			if(child.extent.contains(addExtent.getLl()) && child.extent.contains(addExtent.getUr())) {
				child.add(toAdd);
				return true;
			}
		}
		return false;
	}

	/**
	 * Lazy depth-first query over this container and its descendants that skips every child whose
	 * box is disjoint from allowedExtent. hasNext does the search and caches the hit, so next
	 * returns only what the preceding hasNext found.
	 */
	public Iterable<X> matching(Extent allowedExtent) {
		return ()-> new Iterator<>() {
			// Slot d holds the index of the next sibling to try at depth d after climbing back;
			// root().deepest+1 slots cover every depth appendChild has recorded.
			int[] nextChildStack = new int[root().deepest+1];
			BoundingContainer<X> current = BoundingContainer.this;
			int nextItem = 0;
			int nextChild = 0;
			X peek;
			boolean peekTaken = true;
			boolean nomore = false;

			@Override
			public boolean hasNext() {
				if(!peekTaken) {
					return true;
				}
				if(nomore) { 
					return false;
				}
				while(!nomore) {
					// Descends into the first overlapping child and keeps going down, so a node's
					// items come only after all its overlapping children have been visited.
					while(nextChild < current.children.size()) {
						Group.ForRegion<X>.ForReadonly deeper = current.children.get(nextChild++);
						if(!deeper.extent.isDisjunct(allowedExtent)) {
							nextChildStack[current.depth] = nextChild;
							current = deeper;
							nextItem = 0;
							nextChild = 0;
						}
					}
					while(nextItem < current.items.size()) {
						X candidate = current.items.get(nextItem++);
						if(current.canBeReturned(candidate) && candidate.atLeastPartiallyInExtent(allowedExtent)) {
							this.peek = candidate;
							peekTaken=false;
							return true;
						}
					}
					// Reaching depth 0 with its items used up ends the search.
					if(current.depth<=0) {
						nomore = true;
						return false;
					}
					// Children's parent fields point at the node they were appended to, so when
					// this iterator started on a view that only shares those children, such as
					// ImmutableSubset, climbing out of a top-level child must return to the
					// starting container instead.
					current = current.depth == BoundingContainer.this.depth + 1 ? BoundingContainer.this : current.parent;
					nextChild=nextChildStack[current.depth];
					nextItem=0;
				}
				return false; // prevent a complaining javac
			}

			@Override
			public X next() {
				peekTaken = true;
				return peek;
			}
		};
	}

	/**
	 * Registry of the ForRegion roots for one RegionMap; each root adds itself in its constructor.
	 */
	public static class Group implements Iterable<Group.ForRegion<?>> {
		private final RegionMap map;
		private final List<ForRegion<?>> members = new ArrayList<>();

		public Group(RegionMap map) {
			this.map = map;
		}

		@Override
		public Iterator<ForRegion<?>> iterator() {
			return members.iterator();
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("[");
			for(ForRegion<?> l : this) {
				sb.append("\n");
				l.describe(sb);
			}
			sb.append("]\n");
			return sb.toString();
		}

		public class ForRegion<X extends Extent.Contributor> extends BoundingContainer<X> {
			/**
			 * Items that are never returned from the children of this region.
			 */
			final Set<X> hidden;

			/**
			 * Conversion method from a {@link de.elbelio.tourenplaner.common.map.Map}
			 * to a list of items to store in {@link BoundingContainer#items}.
			 * This will be used for all children of this root as well.
			 * */
			private final Function<Map, List<X>> extract;

			/**
			 * Returns true if an item is allowed for the query.
			 * */
			final Predicate<X> allowed;

			/** Statistics **/
			int totalSources = 0;
			int totalItems = 0;
			/** Statistics **/
			private int deepest = 0;

			/** View without own items that shares the children of this ForRegion. */
			public final BoundingContainer<X> immutablePart;

			/**
			 * Sources that yield no allowed items are dropped before nesting.
			 */
			public void add(Map source) {
				ForRegion<X>.ForReadonly toAdd = new ForReadonly(source.nickname,extract.apply(source));
				if(toAdd.items.isEmpty()) {
					return;
				}
				add(toAdd);
			}

			/**
			 * The root's box starts as the region boundary's extent, and immutablePart is built
			 * last because its constructor copies that box and takes the children list reference.
			 */
			ForRegion(String nickName, List<X> addeds, Set<X> hidden, Function<Map, List<X>> extract, Predicate<X> allowed) {
				super(addeds, map.nickname+nickName, new ArrayList<>());
				this.hidden = hidden;
				this.extract = extract;
				this.allowed = allowed;
				extent.include(map.getRegion().getBoundary().getExtent());
				members.add(this);
				immutablePart = new ImmutableSubset(map.nickname+nickName);
			}


			@Override
			ForRegion<X> root() {
				return this;
			}


			@Override
			protected boolean canBeReturned(X candidate) {
				return allowed.test(candidate);
			}

			/**
			 * Nodes with no items have an invalid box and are ignored; nodes wholly outside the
			 * region are logged and dropped; nodes partly outside are logged item by item but
			 * still appended to the root.
			 */
			public void add(ForRegion<X>.ForReadonly toAdd) {
				if(!toAdd.extent.isValid()) {
					return;
				}
				// now check intersection
				Extent addExtent = toAdd.extent;
				if(extent.isDisjunct(addExtent)) {
					LOG.warn("completely out of region bounds map content! {} in {}",toAdd.name,name);
				} else {
					if(tryToNestInChildren(toAdd)) {
						return;
					}
					if(extent.contains(addExtent.getLl()) && extent.contains(addExtent.getUr())) {
						// completely inside the region extent
					} else {
						LOG.warn("partially out of region bounds map content! {} in {}",toAdd.name,name);
						for(X it : toAdd.items) {
							if(!it.completelyInExtent(extent)) {
								LOG.warn("                               map content! {} in {} : {}",toAdd.name, name, it);
							}
						}
					}
					appendChild(toAdd);
				}
			}

			class ForReadonly extends BoundingContainer<X>{
				ForReadonly(String sourceName, List<X> items) {
					super(filtered(items),sourceName,new ArrayList<>());
					for(X item : this.items) {
						item.includeIn(extent);
					}
				}

				@Override
				ForRegion<X> root() {
					return ForRegion.this;
				}

				public void add(ForRegion<X>.ForReadonly toAdd) {
					if(tryToNestInChildren(toAdd)) {
						return;
					}
					appendChild(toAdd);

				}

				@Override
				protected boolean canBeReturned(X candidate) {
					// Hidden items are withheld only by ForReadonly nodes; the root itself checks
					// allowed instead.
					return !hidden.contains(candidate);
				}
			}

			/**
			 * Returns the input list itself when the predicate keeps every item, otherwise a new
			 * list.
			 */
			private List<X> filtered(List<X> unfiltered) {
				List<X> collected = unfiltered.stream().filter(allowed).collect(Collectors.toList());
				if(collected.size()==unfiltered.size()) {
					return unfiltered;
				} else {
					return collected;
				}
			}

			/**
			 * Item-less view sharing the root's children list, so nodes appended later are
			 * visible; its box is a copy of the root's box taken at construction.
			 */
			public class ImmutableSubset extends BoundingContainer<X> {
				protected ImmutableSubset(String name) {
					super(ImmutableList.of(), "immutablesubset:"+ForRegion.this.name+":"+name, ForRegion.this.children);
					extent.include(ForRegion.this.extent);
				}

				@Override
				ForRegion<X> root() {
					return ForRegion.this;
				}

				@Override
				protected boolean canBeReturned(X candidate) {
					return true;
				}
			}
		}
	}
}
