package de.elbelio.tourenplaner.common.audit;

/**
 *
 * Diese Klasse repraesentiert eine Ausnahmesituation auf dem AuditService
 */
public class AuditException extends Exception {

    	/** ID fuer die Serialisierung */
    private static final long serialVersionUID = (long) -1;

    /**
     * Konstruktor
     * @param sKey der Resourcen-Schlüssel
     */
    public AuditException (String sKey) {
        // The message is a resource key such as AUDITEXC_INFORMATIONCOLLECTOR_CLOSED, not display
        // text.
        super (sKey);
    }
}
