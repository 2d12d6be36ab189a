/*
 * Instances are created on the first mainOrLocal call in each thread; the one for the event
 * dispatch thread is kept in a field, the others in a lazily created ThreadLocal.
 */
package de.elbelio.tourenplaner.tools;

import java.util.function.Supplier;

import javax.swing.SwingUtilities;

// supplies one instance for the event dispatch thread and one instance per other thread
public class ThreadInstanceSupplier<X> {
	private final Supplier<X> supplier;
	private X mainThreadInstance;

	ThreadInstanceSupplier(Supplier<X> supplier) {
		this.supplier = supplier;
	}

	private ThreadLocal<X> lastThreads = null;

	public X mainOrLocal() {
		if (SwingUtilities.isEventDispatchThread()) {
			if (mainThreadInstance == null) {
				mainThreadInstance = supplier.get();
			}
			return mainThreadInstance;
		}
		if (lastThreads == null) {
			lastThreads = new ThreadLocal<>();
		}
		X reused = lastThreads.get();
		// A null result from the supplier is never cached, so the supplier runs again on the next
		// call.
		if (reused != null) {
			return reused;
		}
		X next = supplier.get();
		lastThreads.set(next);
		return next;
	}
}
