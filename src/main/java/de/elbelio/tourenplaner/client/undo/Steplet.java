package de.elbelio.tourenplaner.client.undo;

/**
 * this is the smallest thing i'd like to observe and record
 */
public interface Steplet<R> extends Act<R>, Unact {}
