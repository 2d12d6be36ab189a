package de.elbelio.tourenplaner.common.util;

import java.util.Iterator;
import java.util.List;

/**
 * Turns a list into an iterable, that will return
 * some value, no matter how often it is endlessly-'called-until-null'.
 * This is useful if there is a list of known, nonempty length
 * and the iteration consumer might shorten that list unpredictably,
 * since calls to .next() on an iterator only fail on concurrent modification
 * or if the original length is 0.
 */
public class IndexingIterable<X> implements Iterable<X> {
	final List<X> list;
	
	public IndexingIterable(List<X> list) {
		this.list = list;
	}
	
	public static <X> IndexingIterable<X> of(List<X> list)
	{
		return new IndexingIterable<>(list);
	}

	@Override
	public Iterator<X> iterator() {
		// next() clamps the index to the last element. If the list shrinks from 3 to 2 while idx
		// is 2, it returns element 1 again instead of throwing. It returns null only once the list
		// is empty.
		return new Iterator<X>() {
			int idx=0;
			@Override
			public boolean hasNext() {
				return idx < list.size();
			}

			@Override
			public X next() {
				while (! list.isEmpty())
				{
					try {
						X next = list.get(Math.min(idx, list.size()-1));
						idx++;
						return next;
					} catch (IndexOutOfBoundsException e) {
						e.printStackTrace();
					} 
				}
				return null;
			}
		};
	}
}
