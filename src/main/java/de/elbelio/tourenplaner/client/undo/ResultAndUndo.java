/*
 * Bundles an action's result with the Unact that reverts it and a text describing the step.
 */
package de.elbelio.tourenplaner.client.undo;

public class ResultAndUndo<R> {
    final R result;
    final Unact revert;
    final String description;
    public ResultAndUndo(String description, R result, Unact revert) {
        this.result = result;
        this.revert = revert;
        this.description = description;
    }
}
