/*
 * Holds listeners through weak references, so registration alone doesn't keep a listener alive.
 * Adding and removing both prune collected entries as they scan, and a listener already present is
 * not added twice.
 */
package com.ss.android.common.util;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

public class WeakListenerContainer<T> implements Iterable<T> {

	private Collection<WeakReference<T>> mCollection = new LinkedList<WeakReference<T>>();

	public void addListener(T listener) {
		if (listener != null) {
			Iterator<WeakReference<T>> it = mCollection.iterator();
			boolean add = true;
			while (it.hasNext()) {
				WeakReference<T> wr = it.next();
				T t = wr.get();
				if (t == null) {
					it.remove();
					continue;
				}
				// Identity, not equals, decides duplicates; the scan keeps going to prune the rest
				// of the list.
				if (t == listener) {
					add = false;
				}
			}
			if (add) {
				mCollection.add(new WeakReference<T>(listener));
			}
		}
	}

	public void removeListener(T listener) {
		if (listener != null) {
			Iterator<WeakReference<T>> it = mCollection.iterator();
			while (it.hasNext()) {
				WeakReference<T> wr = it.next();
				T t = wr.get();
				if (t == null || t == listener) {
					it.remove();
				}
			}
		}
	}

	public Iterator<T> iterator() {
		return new WeakIterator(mCollection.iterator());
	}

	private class WeakIterator implements Iterator<T> {
		final Iterator<WeakReference<T>> it;

		public WeakIterator(final Iterator<WeakReference<T>> it) {
			super();
			this.it = it;
		}

		public boolean hasNext() {
			return it.hasNext();
		}

		public T next() {
			final WeakReference<T> wrT = it.next();
			// May return null for a listener collected since the last prune, so callers must skip
			// nulls.
			return wrT != null ? wrT.get() : null;
		}

		public void remove() {
			it.remove();
		}
	}
}
