package de.elbelio.tourenplaner.common.audit;

/**
 *
 * Diese Schnittstelle muessen Klassen erfuellen, die fuer den AuditService genutzt werden.
 */
interface InformationCollector {

	/**
	 * AuditService.registerCollector creates implementations by reflection, so they need a public
	 * no-argument constructor.
	 */
	public void setName(String name);
	public void addInformation(Object value, String additionalinformation) throws AuditException;
	public void addCheckpoint(String name) throws AuditException;
	public String toXMLString(String indent);
	
}
