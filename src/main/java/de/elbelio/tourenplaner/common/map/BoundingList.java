/*
 * Type-parameterised interface that declares no methods.
 */
package de.elbelio.tourenplaner.common.map;

public interface BoundingList<X> {
}
