package de.elbelio.tourenplaner.client.undo;

/**
 * Implementations perform one change and return its result together with what reverts it.
 */
public interface Act<R> {
    /**
     * This must be overridden to write the actual Delta
     *
     * @return the result of the action together with the way to revert it
     */
    ResultAndUndo<R> act();
}
