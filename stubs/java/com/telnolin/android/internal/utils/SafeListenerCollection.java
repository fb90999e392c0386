// Stand-in for the SDK's com.telnolin.android.internal.utils.SafeListenerCollection: a listener
// list that may change while it is iterated, where one failing listener does not stop the others.
package com.telnolin.android.internal.utils;

import java.util.concurrent.CopyOnWriteArrayList;

public final class SafeListenerCollection<T> {

	private final CopyOnWriteArrayList<T> listeners = new CopyOnWriteArrayList<T>();

	private SafeListenerCollection() {
	}

	public static <T> SafeListenerCollection<T> newInstance() {
		return new SafeListenerCollection<T>();
	}

	public void add(T listener) {
		listeners.addIfAbsent(listener);
	}

	public void remove(T listener) {
		listeners.remove(listener);
	}

	public void iterate(ListenerTask<T> task) {
		for (T listener : listeners) {
			try {
				task.doRun(listener);
			} catch (RuntimeException e) {
				Log.e("Listener " + listener + " has thrown", e);
			}
		}
	}

	public static abstract class ListenerTask<T> {
		protected abstract void doRun(T listener);
	}
}
