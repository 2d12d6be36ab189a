package de.elbelio.tourenplaner.common.map;

/**
 * Basisklasse jedes Kartenobjekts.
 */
public abstract class MapObject {
}
