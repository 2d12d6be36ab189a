package de.elbelio.tourenplaner.client.undo;

/**
 * A change to a day; Undo.observeDelta runs it and records the difference it makes.
 */
public interface DayDelta {
    /**
     * After this Call returned, you expect the recalculator to be in an after state.
     */
    void cause();
}
