/*
 * Keeps undo and redo stacks of steplets for one day's tour items. observeDelta snapshots the
 * items and the current item, runs the DayDelta inside a deferred recalculation, then diffs before
 * against after into a DeltaSteplet. That steplet is pushed without re-running it, which clears
 * the redo stack. undo and redo pop a steplet, unact or act it inside another deferred
 * recalculation, move it to the other stack and refresh the buttons and the pane. The shared
 * nonrecording instance just runs deltas and records nothing.
 */
package de.elbelio.tourenplaner.client.undo;

import com.google.common.collect.ImmutableList;

import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.gui.SelectEdit;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Recalculator;
import de.elbelio.tourenplaner.common.tour.TourItem;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class allows for undo and redo for TourItems
 * <p>
 * The recording mechanism used instead hooks on the recalculator
 */
public class Undo {
    public static final Logger LOG = LoggerFactory.getLogger(Undo.class);

    /**
     * no need to actually run Undo's when i can just tell it nothing is recorded
     */
    public static final Undo nonrecording = new Undo() {
        @Override
        public void undo() {
        }

        @Override
        public void redo() {
        }

        @Override
        protected void updateUndoButtons() {
        }

        @Override
        public boolean hasUndo() {
            return false;
        }

        @Override
        public boolean hasRedo() {
            return false;
        }

        @Override
        public void observeDelta(DayDelta dayDelta) {
            dayDelta.cause();
        }
    };

    /**
     * this doesn't actually do anything,
     */
    public static final Unact noop = () -> false;
    /**
     * actions currently in queue
     */
    protected final Deque<Steplet<?>> undoStack = new ArrayDeque<>();
    /**
     * actions on hold
     */
    protected final Deque<Steplet<?>> redoQueue = new ArrayDeque<>();
    protected final TourenplanerApp tpa;
    protected final Day day;

    /**
     * Used only for nonrecording; day and tpa stay null.
     */
    private Undo() {
        // nonrecording constructor
        tpa = null;
        day = null;
    }

    /**
     * recording constructor
     */
    public Undo(Day day, TourenplanerApp tpa) {
        this.day = day;
        this.tpa = tpa;
    }

    /**
     * set while an observed delta is running
     */
    protected boolean alreadyStarted = false;

    /**
     * To abort an Observe callback from an Act-implementation
     */
    public void abort() {
        // Only valid while observeDelta is running a delta; the flag is read once cause returns.
        if (!alreadyStarted) throw new RuntimeException("no undo running!");
        aborted = true;
    }

    /**
     * abort-handler
     */
    protected boolean aborted = false;

    public Runnable observedRunnable(DayDelta dayDelta) {
        return () -> observeDelta(dayDelta);
    }

    /**
     * send a tourdelta through this. i'll observe your changes and record them as an undoable step.
     * <p>
     * After this Call returned, you expect the recalculator to be in an after state.
     */
    public void observeDelta(DayDelta dayDelta) {
        // The copied list and the current item serve both to roll back an aborted delta and as the
        // before state for diffing.
        final ImmutableList<TourItem> tiBefore = ImmutableList.copyOf(day.getTourItems());
        final TourItem curBefore = day.getCur();
        // A delta started while another is being observed just runs; its changes land in the outer
        // step, because the outer diff is taken after the outer cause returns.
        if (alreadyStarted) {
            LOG.error("nested delta??? it might actually be fine to just dayDelta.cause(), but it's not really expected, therefore this logging", new RuntimeException("this is unexpected but might be fine"));
            dayDelta.cause();
            return;
        }
        alreadyStarted = true;
        aborted = false;


        // Recalculation is deferred until edit.done, which is called on both the abort path and
        // the normal path.
        final Recalculator<Day>.Edit edit = day.recalc.later();
        try {
            dayDelta.cause();
        } catch (RuntimeException t) {
            t.printStackTrace();
        }

        alreadyStarted = false;
        // On abort the list and the current item are restored from the snapshot, and nothing is
        // recorded.
        if (aborted) {
            aborted = false;
            day.getTourItems().clear();
            day.getTourItems().addAll(tiBefore);
            day.setCur(curBefore);
            edit.done();
            return;
        }
        edit.done();

        TourItem curAfter = day.getCur();
        if (curAfter != curBefore) {
            SelectEdit.showIfHasCur(day);
        }
        // unchanged is: for all perserved entries, the same instance of TourItem is present at the same index as in the before list
        final List<TourItem> tiAfter = day.getTourItems();
        // Items are compared by identity; firstChanged becomes the first index within the common
        // length where the lists differ.
        int firstChanged = -1;
        for (int i = 0, minSize = Math.min(tiBefore.size(), tiAfter.size()); i < minSize; i++) {
            TourItem before = tiBefore.get(i);
            TourItem after = tiAfter.get(i);
            if (after != before) {
                firstChanged = i;
                break;
            }
        }
        int earliestUnchangedFromEndInBefore = Integer.MAX_VALUE;
        // If the common prefix matches, only a size difference counts, with the change running
        // from the shorter length to the end; [a,b] to [a,b,c] gives firstChanged 2, an empty
        // before slice and the after slice [c].
        if (firstChanged == -1) {
            if (tiBefore.size() != tiAfter.size()) {
                firstChanged = tiAfter.size() < tiBefore.size() ? tiAfter.size() : tiBefore.size();
                earliestUnchangedFromEndInBefore = tiBefore.size();
            }
        }
        // Neither the items nor their order changed; a change of the current item alone is not
        // recorded.
        if (firstChanged == -1) {
            if (curBefore == curAfter) {
                return;
            }
            return;
        }
        final int grownBy = tiAfter.size() - tiBefore.size();
        // Walks back from the ends, pairing before index i with after index i+grownBy, to find
        // where the common suffix starts, stopping at firstChanged on either side. For example,
        // [a,b,c,d] to [a,x,c,d] gives firstChanged 1, grownBy 0 and a suffix start of 2, so the
        // slices are [b] and [x].
        if (earliestUnchangedFromEndInBefore == Integer.MAX_VALUE) {
            earliestUnchangedFromEndInBefore = tiBefore.size();
            for (int i = tiBefore.size() - 1; i >= 0; i--) {
                TourItem before = tiBefore.get(i);
                int ig = i + grownBy;
                if (ig < firstChanged || i < firstChanged) break;
                if (ig >= tiAfter.size()) break;
                TourItem after = tiAfter.get(ig);
                if (after != before) break;
                earliestUnchangedFromEndInBefore = i;
            }
        }

        // The after slice ends at the suffix start shifted by grownBy, clamped to firstChanged so
        // the range never inverts.
        DeltaSteplet delta = new DeltaSteplet(//
                day, firstChanged, //
                ImmutableList.copyOf(tiBefore.subList(firstChanged, earliestUnchangedFromEndInBefore)), //
                ImmutableList.copyOf(tiAfter.subList(firstChanged, Math.max(firstChanged, earliestUnchangedFromEndInBefore + grownBy))), //
                curBefore, curAfter);
        // The delta has already happened, so it is only pushed; every newly recorded step drops
        // the redo history.
        pushWithoutPerforming(delta);
    }


    public boolean hasUndo() {
        return !undoStack.isEmpty();
    }

    public boolean hasRedo() {
        return !redoQueue.isEmpty();
    }

    /**
     * @param steplet pushes it to the undoStack but doesn't perform the action
     */
    private void pushWithoutPerforming(Steplet<?> steplet) {
        undoStack.push(steplet);
        clearRedo();
    }

    protected void updateUndoButtons() {
        if (tpa != null) tpa.updateUndoButtons();
    }

    private void clearRedo() {
        redoQueue.clear();
        updateUndoButtons();
    }

    public void undo() {
        // A steplet whose unact reports that it did not fire is popped but not moved to redo, so
        // it leaves both stacks.
        if (undoStack.isEmpty()) return;
        final Recalculator<Day>.Edit recalc = day.recalc.later();
        Steplet<?> pop = undoStack.pop();
        boolean success = pop.unact();
        if (success) {
            redoQueue.push(pop);
            updateUndoButtons();
        }
        recalc.done();
        if (tpa != null)
            tpa.repaintActivePane();
    }

    public void redo() {
        if (redoQueue.isEmpty()) return;

        final Recalculator<Day>.Edit recalc = day.recalc.later();
        Steplet<?> pop = redoQueue.pop();
        // The act result is ignored; the steplet goes back onto the undo stack regardless.
        pop.act();
        undoStack.push(pop);
        updateUndoButtons();
        recalc.done();
        if (tpa != null)
            tpa.repaintActivePane();
    }

    /**
     * Returns the most recent recorded step, or null when the stack is empty.
     */
    public Steplet<?> peekLatest() {
        return undoStack.peek();
    }

}
