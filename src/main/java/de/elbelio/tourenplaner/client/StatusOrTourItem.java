package de.elbelio.tourenplaner.client;

import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.TourItem;

/**
 * Ergebnis eines Einfuegens in einen Tag: der eingefuegte TourItem (status OK),
 * oder der Grund, warum keiner eingefuegt wurde.
 */
public interface StatusOrTourItem {

	enum InsertStatus {
		OK,
		/** kein aktueller Punkt, hinter/vor dem eingefuegt werden kann */
		NOCURRENT,
		/** kein Weg zum neuen Punkt gefunden */
		NOPATH,
		/** kein Weg vom neuen Punkt zum naechsten gefunden */
		NONEXTPATH,
		/** kein Weg vom vorigen Punkt zum neuen gefunden */
		NOPREVIOUSPATH,
		/** der aktuelle Punkt gehoert nicht zum Tag */
		CURRENT_NOT_IN_PATH,
		NOPATHITEMSELECTED;

		/** das Ergebnis ohne TourItem fuer diesen Status */
		public final StatusOrTourItem failSingleton = new StatusOrTourItem() {
			@Override
			public InsertStatus status() {
				return InsertStatus.this;
			}

			@Override
			public TourItem asTourItem() {
				return null;
			}
		};
	}

	InsertStatus status();

	/** der eingefuegte TourItem, oder null */
	TourItem asTourItem();

	default boolean is(InsertStatus status) {
		return status() == status;
	}

	/**
	 * Innerhalb einer Undo-Beobachtung des Tages: bei Erfolg wird der neue Punkt der aktuelle,
	 * sonst wird die Aenderung am Tag verworfen.
	 */
	default void commitOrAbort(Day day) {
		TourItem tourItem = asTourItem();
		if (tourItem != null) {
			day.setCur(tourItem);
		} else {
			day.undo.abort();
		}
	}
}
