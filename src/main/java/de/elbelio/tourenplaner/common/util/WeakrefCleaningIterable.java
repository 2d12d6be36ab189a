/*
 * Wraps a linked list of weak references and iterates over only the referents that have not yet
 * been garbage collected. Both hasNext and next unlink every cleared reference they pass over, so
 * the list is pruned during ordinary iteration.
 */
package de.elbelio.tourenplaner.common.util;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Liste, deren nicht mehr benötigte Elemente (deren Referenz bereits zur
 * Garbage Collection frei ist) sich beim Durchlaufen der Liste selbst aus der
 * Liste entfernen.
 */

public class WeakrefCleaningIterable<X> implements Iterable<X> {
	/**
	 * Holds only weak references, so an element stays reachable here only while some other code
	 * still holds a strong reference to it.
	 */
	private final LinkedList<WeakReference<X>> wrapped;

	public boolean add(X x) {
		// Null elements are rejected and reported as not added.
		return x != null && wrapped.add(new WeakReference<X>(x));
	}

	public WeakrefCleaningIterable() {
		this( new LinkedList<WeakReference<X>>() );
	}

	public WeakrefCleaningIterable(final LinkedList<WeakReference<X>> wrapped) {
		super();
		this.wrapped = wrapped;
	}

	@Override
	public Iterator<X> iterator() {
		return new Iterator<X>() {
			final ListIterator<WeakReference<X>> it = wrapped.listIterator();

			@Override
			public boolean hasNext() {
				while(it.hasNext()) {
					final WeakReference<X> next = it.next();
					// For a live element the cursor steps back, so that the following next call
					// returns this same element.
					if (next.get() != null) {
						it.previous();
						return true;
					}
					it.remove();
				}
				return false;
			}

			@Override
			public void remove() {
				it.remove();
			}

			@Override
			public X next() {
				while(it.hasNext()) {
					final X next = it.next().get();
					if (next != null)
						return next;
					it.remove();
				}
				// Once only cleared references remain, this returns null rather than throwing.
				return null;
			}
		};
	}
}
