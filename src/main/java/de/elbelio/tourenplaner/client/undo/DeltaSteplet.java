/*
 * Records one observed change to a day's tour items as a replaced run. Starting at firstChanged,
 * act swaps the items in sublistBefore for those in sublistAfter, and unact swaps them back. Both
 * directions go through replace, which overwrites the overlapping positions first and then removes
 * or inserts the rest. Each direction also moves the day's current item between curBefore and
 * curAfter.
 */
package de.elbelio.tourenplaner.client.undo;

import com.google.common.collect.ImmutableList;

import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.TourItem;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DeltaSteplet implements Steplet<Void> {
    public static final Logger LOG = LoggerFactory.getLogger(DeltaSteplet.class);

    final ResultAndUndo<Void> resultAndUndo;

    private final Day day;
    private final int firstChanged;
    private final ImmutableList<TourItem> sublistBefore;
    private final ImmutableList<TourItem> sublistAfter;
    private final TourItem curBefore;
    private final TourItem curAfter;

    /**
     * attribute constructor
     */
    public DeltaSteplet(Day day, int firstChanged, ImmutableList<TourItem> sublistBefore,
                        ImmutableList<TourItem> sublistAfter, TourItem curBefore, TourItem curAfter) {
        this.day = day;
        this.firstChanged = firstChanged;
        this.sublistBefore = sublistBefore;
        this.sublistAfter = sublistAfter;
        this.curBefore = curBefore;
        this.curAfter = curAfter;
        // The result is null and the revert handle is this steplet itself, so the same undo entry
        // built here is returned by every act call; the description reads like "delta @2 -1 +3".
        resultAndUndo = new ResultAndUndo<>("delta @" + firstChanged + " -" + sublistBefore.size() + " +" + sublistAfter.size(), null, this);
    }

    @Override
    public ResultAndUndo<Void> act() {
        LOG.debug("reacting {}", this);
        replace(sublistBefore, sublistAfter);
        TourItem cur = day.getCur();
        // The current item is only overwritten when it is unset, no longer in the list, or still
        // the one the change started from, so a different valid selection made since is kept.
        if (cur == null || !day.getTourItems().contains(cur) || curBefore == cur)
            day.setCur(curAfter);
        return resultAndUndo;
    }

    @Override
    public boolean unact() {
        LOG.debug("unacting {}", this);
        replace(sublistAfter, sublistBefore);
        TourItem cur = day.getCur();
        // Mirror of act: the selection returns to curBefore only if it is unset, gone from the
        // list, or still curAfter.
        if (cur == null || !day.getTourItems().contains(cur) || curAfter == cur)
            day.setCur(curBefore);
        return true;
    }

    /**
     * a stupid little method to replace a sublist by a different sublist
     *
     */
    private void replace(ImmutableList<TourItem> toRemove, ImmutableList<TourItem> toAdd) {
        // cur walks the day's list from firstChanged while i indexes both sublists. For example,
        // at index 2, replacing [a,b,c] by [x] sets index 2 to x and then removes index 3 twice,
        // dropping b and c.
        int i = 0, cur = firstChanged;
        List<TourItem> tourItems = day.getTourItems();
        for (int afterReplaces = Math.min(toRemove.size(), toAdd.size()); i < afterReplaces; i++, cur++)
            tourItems.set(cur, toAdd.get(i));

        for (; i < toRemove.size(); i++)
            tourItems.remove(cur);

        // Extra items are inserted after those already placed, so [x,y,z] replacing [a] sets index
        // 2 to x, then inserts y at 3 and z at 4.
        while (i < toAdd.size()) {
            tourItems.add(cur, toAdd.get(i));
            i++;
            cur++;
        }
    }

    @Override
    public String toString() {
        return "[recorded @" + firstChanged + " " + sublistBefore + "=>" + sublistAfter + (curBefore == curAfter ? "" : " " + curBefore + "->" + curAfter) + "]";
    }
}
