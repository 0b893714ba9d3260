// Stand-in for the doubango NGN observable list: observers are told of every item added.
package org.doubango.ngn.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class NgnObservableList<T> extends Observable {

	private final List<T> mItems = new ArrayList<T>();

	public void add(T item) {
		synchronized (mItems) {
			mItems.add(item);
		}
		setChanged();
		notifyObservers(item);
	}

	public List<T> filter(NgnPredicate<T> predicate) {
		List<T> result = new ArrayList<T>();
		synchronized (mItems) {
			for (T item : mItems) {
				if (predicate.apply(item)) {
					result.add(item);
				}
			}
		}
		return result;
	}
}
