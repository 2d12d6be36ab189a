package de.elbelio.tourenplaner.common.tour;

public interface DayListener {

    /**
     * Called with the day that is now current.
     */
    void onDayChange(Day currentDay);

}
