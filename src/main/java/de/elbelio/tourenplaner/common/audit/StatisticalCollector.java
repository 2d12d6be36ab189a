/*
 * Collects Double measurements for one audit key, split into consecutive named sets. Construction
 * opens a set named "init"; addCheckpoint closes the current set and opens a new one.
 * addInformation feeds values into whichever set is open. toXMLString writes the name, the time of
 * the first value and the last close time, then every set in order.
 */
package de.elbelio.tourenplaner.common.audit;

import de.elbelio.tourenplaner.client.TourenplanerApp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 *
 * Diese Klasse repräsentiert einen Containers fuer Statistiken
 */
public class StatisticalCollector implements InformationCollector {
	private final List<StatisticalInformation> informationsets;
	/**
	 * The open set, or null after close(). Once it is null, both addInformation and addCheckpoint
	 * throw, because close() rejects a missing set.
	 */
	StatisticalInformation current;
	private String name = null;
	/**
	 * Time of the first accepted value; stays null until then.
	 */
	private Date start = null;
	private Date end = null;
	
    final SimpleDateFormat dateformat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    
	public StatisticalCollector() {
		informationsets = new ArrayList<StatisticalInformation>();
		current = new StatisticalInformation("init");
		informationsets.add(current);
	}
	
	/** name */
	
	public void setName(String name) {
		this.name = name;
	}
	
    public void addCheckpoint (String name) throws AuditException {
		// Closing first keeps at most one set open and ends each set just before the next begins.
		// If close throws, no new set is created.
		close();
		current = new StatisticalInformation(name);
		informationsets.add(current);
	}
	
	public void addInformation (Object value, String additionalinformation) throws AuditException {
		if (current == null) throw new AuditException("AUDITEXC_NO_INFORMATIONCOLLECTOR");
		if (current.isClosed()) throw new AuditException("AUDITEXC_INFORMATIONCOLLECTOR_CLOSED");
		// Only Double values are accepted; any other type, including null, throws.
		if (!(value instanceof Double)) throw new AuditException("AUDITEXC_INFORMATIONCOLLECTOR_WRONGTYPE");
		if (start == null) start = Calendar.getInstance().getTime();
		current.addValue((Double)value);
	}
	
	public void close () throws AuditException {
		// end is stamped before the checks, so a failed close still moves the end time.
		end = Calendar.getInstance().getTime();
		if (current == null) throw new AuditException("AUDITEXC_NO_INFORMATIONCOLLECTOR");
		if (current.isClosed()) throw new AuditException("AUDITEXC_INFORMATIONCOLLECTOR_CLOSED");
		current.close();
		current = null;
	}


    public String toXMLString (String indent) {
    	StringBuffer sbRes = new StringBuffer();
    	StatisticalInformation info;
    	
    	sbRes.append(indent).append("<StatisticalCollector>").append(TourenplanerApp.LINEFEED);
    	sbRes.append(indent).append("   <Name>").append(name).append("</Name>").append(TourenplanerApp.LINEFEED);    	
    	// Missing times are written as empty elements.
    	if (start != null) sbRes.append(indent).append("   <Start>").append(dateformat.format(start)).append("</Start>").append(TourenplanerApp.LINEFEED);
    	else sbRes.append(indent).append("   <Start></Start>").append(TourenplanerApp.LINEFEED);
    	if (end != null) sbRes.append(indent).append("   <End>").append(dateformat.format(end)).append("</End>").append(TourenplanerApp.LINEFEED);
    	else sbRes.append(indent).append("   <End></End>").append(TourenplanerApp.LINEFEED);
    	for (int i=0; i<informationsets.size(); i++) {
			info = informationsets.get(i);
			sbRes.append(info.toXMLString(indent+"   "));
		}
		sbRes.append(indent).append("</StatisticalCollector>").append(TourenplanerApp.LINEFEED);
    		
    	return sbRes.toString();
    }

}
