package de.elbelio.tourenplaner.common.tour;

import java.util.WeakHashMap;

/**
 * Helper class to recalculate the state when all your pending changes are done.
 * @param <T> type parameter, not used by this class itself.
 */
public abstract class Recalculator<T> {
    /**
     * Weak keys let an Edit that is dropped without being finished leave the map once it is
     * garbage collected; Edit keeps identity equality.
     */
    private final WeakHashMap<Edit,Void> pending=new WeakHashMap<>();
    /**
     * Counts reported changes that are still waiting for the last pending Edit.
     */
    private int finishedWithChange = 0; // To handle changes when no edit is pending

    protected Recalculator() {
    }

    protected abstract void applyChanges();

    public class Edit {
        /**
         * Call applyChanges() if this is the last pending Edit.
         */
        public void done() {
            synchronized (Recalculator.this) {
                pending.remove(this);
                finishedWithChange++;
                if (pending.isEmpty()) {
                    finishedWithChange = 0;
                    // Runs while the Recalculator is locked, once per batch. It also runs when
                    // this Edit was no longer pending but the map is empty.
                    applyChanges();
                }
            }
        }

        /**
         * Just like a done() that call applyChanges() only when this was a pending change of others.
         * Call this when you didn't actually change any state or if there is nested changes in this object.
         */
        public void noopOrNested() {
            synchronized (Recalculator.this) {
                pending.remove(this);
                // Applies only when another Edit or nowOrLater() reported a change during the
                // batch.
                if (pending.isEmpty()&&finishedWithChange>0) {
                    finishedWithChange = 0;
                    applyChanges();
                }
            }
        }
    }

    /**
     * Registers a pending change. The returned Edit must be finished with done() or, if it
     * didn't cause any changes or has nested changes, with noopOrNested().
     * @return the pending Edit
     */
    public synchronized Edit later() {
        Edit edit=new Edit();
        pending.put(edit, null);
        return edit;
    }
    /**
     * Applies the changes directly if nothing is pending, otherwise they are applied
     * when the last pending Edit finishes.
     */
    public synchronized void nowOrLater() {
        if (pending.isEmpty()) {
            applyChanges();
        } else {
            // The change is deferred and applied when the last pending Edit finishes.
            finishedWithChange++;
        }
    }
}
