package de.elbelio.tourenplaner.client.undo;

/**
 * this is something you might want to override when rolling out custom recording Undo's<br>
 * its a thing you can undo
 */
public interface Unact {
    /**
     * this might or might not undo
     *
     * @return whether it fired
     */
    boolean unact();
}
