/*
 * Keeps one process-wide registry of named statistics collectors and routes measurements to them
 * by key. init() must run first: it builds the single instance and registers the collectors for
 * map painting and data loading; until then getInstance() returns null. Callers then send
 * checkpoints and values under a key. dump prints each collector's XML to standard output in
 * registration order.
 */
package de.elbelio.tourenplaner.common.audit;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 *
 * Service zur Messung der Performance bzw. Sammlung von statistischen Daten
 */
public class AuditService {

	private static AuditService theInstance = null;
	
	private final Map<String,InformationCollector> hsCollectors;
	/**
	 * Collectors are looked up by key in the map; the list keeps registration order for dump.
	 */
	private final List<String> listCollectors;

	private AuditService() { 
		hsCollectors = new Hashtable<String,InformationCollector>();
		listCollectors = new ArrayList<String>();
	}
	
	public static void init() {
		// Each call replaces the instance, discarding every collector and all the data gathered so
		// far.
		theInstance = new AuditService();
        theInstance.registerCollector("MapPanel.paintComponent.Total", "StatisticalCollector");
        theInstance.registerCollector("MapPanel.paintComponent.Landscape", "StatisticalCollector");
        theInstance.registerCollector("MapPanel.paintComponent.Landscape.Lakes", "StatisticalCollector");
        theInstance.registerCollector("MapPanel.paintComponent.Landscape.Borders", "StatisticalCollector");
        theInstance.registerCollector("MapPanel.paintComponent.Map", "StatisticalCollector");
        theInstance.registerCollector("MapPanel.paintComponent.relief", "StatisticalCollector");
        theInstance.registerCollector("LoadData.Countries", "StatisticalCollector");
        theInstance.registerCollector("LoadData.Lakes", "StatisticalCollector");
        theInstance.registerCollector("LoadData.Borders", "StatisticalCollector");
        theInstance.registerCollector("LoadData.Regionborders", "StatisticalCollector");
        theInstance.registerCollector("LoadData.Map", "StatisticalCollector");
        theInstance.registerCollector("LoadData.Relief", "StatisticalCollector");
	}
	
	public static AuditService getInstance() {
		return theInstance;
	}
	
	public void registerCollector(String key, String classname) {
		try {
			// The class is looked up by simple name inside the audit package. It must have a
			// public no-argument constructor and implement InformationCollector; any failure is
			// printed, and the key stays unregistered.
			Class<?> c = Class.forName("de.elbelio.tourenplaner.common.audit."+classname);
			Object obj = c.newInstance();
			InformationCollector collector = (InformationCollector)obj;
			collector.setName(key);
			// Registering a key twice replaces the map entry but adds the key to the list again,
			// so dump(null) prints that collector twice.
			hsCollectors.put(key, collector);
			listCollectors.add(key);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public List<String> listCollectors() {
		// Returns the live internal list, not a copy.
		return listCollectors;
	}
	
	public void addCheckpoint(String key, String sName) {
		InformationCollector collector = hsCollectors.get(key);
		try {
			// Unknown keys are ignored without notice, as in addInformation.
			if (collector != null) collector.addCheckpoint(sName);
		}
		catch (AuditException e) {
			e.printStackTrace();
		}
	}
	
    public synchronized void addInformation(String key, Object value, String additionalinformation) {
		try {
			InformationCollector collector = hsCollectors.get(key);
			if (collector != null) collector.addInformation(value, additionalinformation);
		}
		catch (AuditException ae) {
			ae.printStackTrace();
		}
    }

    public synchronized void dump(String collectorname) {
		if (collectorname != null) {
			// A non-null name must be a registered key, since the lookup result is used without a
			// null check.
			InformationCollector collector = hsCollectors.get(collectorname);
			System.out.println(collector.toXMLString(""));
		}
		else {
			for (Object listCollector : listCollectors) {
				InformationCollector collector = hsCollectors.get(listCollector);
				System.out.print(collector.toXMLString(""));
			}
		}
	}
	

   
}
