/*
 * Holds running statistics for one named checkpoint: sum, mean, minimum, maximum, last value and
 * count, plus the times it was opened and closed. addValue updates every figure in one step. close
 * stamps the end time that isClosed reports, and toXMLString writes the figures as indented XML
 * elements.
 */
package de.elbelio.tourenplaner.common.audit;

import de.elbelio.tourenplaner.client.TourenplanerApp;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 *
 * Diese Klasse repräsentiert einen Statistik-Checkpoint
 */
public class StatisticalInformation {
	private final String name;
	private double sum=0;
	/**
	 * Until the first value, avg stays NaN and min and max keep their sentinels. In the XML these
	 * appear as Double.MAX_VALUE and its negative.
	 */
	private double avg=Double.NaN;
	private double min=Double.MAX_VALUE;
	private double max=-Double.MAX_VALUE;
	private double last=0;
	/**
	 * Kept as a double, so the XML shows e.g. 2.0.
	 */
	private double count=0;
	private final Date start;
	private Date end=null;
	
    final SimpleDateFormat dateformat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	
	public StatisticalInformation(String name) {
		this.name = name;
		this.start = Calendar.getInstance().getTime();
	}
	
	public void addValue(double val) {
		// NaN values are dropped without being counted. Example: adding 2 then 4 gives sum 6, avg
		// 3, min 2, max 4, last 4 and count 2.
		if (Double.isNaN(val)) return;
		count+=1;
		sum +=val;
		avg = sum / count;
		min = Math.min(min,val);
		max = Math.max(max,val);
		last = val;
	}
	
	public void close() {
		// A repeated call overwrites the end time. addValue itself does not check for closing; the
		// collector does.
		end = Calendar.getInstance().getTime();
	}
	
	public boolean isClosed() {
		return (end != null);
	}
	
   public String toXMLString (String indent) {
    	StringBuffer sbRes = new StringBuffer();
    	
    	sbRes.append(indent).append("<StatisticalInformation>").append(TourenplanerApp.LINEFEED);
    	sbRes.append(indent).append("   <Name>").append(name).append("</Name>").append(TourenplanerApp.LINEFEED);    	
    	sbRes.append(indent).append("   <Start>").append(dateformat.format(start)).append("</Start>").append(TourenplanerApp.LINEFEED);    	
    	if (end != null) sbRes.append(indent).append("   <End>").append(dateformat.format(end)).append("</End>").append(TourenplanerApp.LINEFEED);
    	else sbRes.append(indent).append("   <End></End>").append(TourenplanerApp.LINEFEED);
    	sbRes.append(indent).append("   <Sum>").append(sum).append("</Sum>").append(TourenplanerApp.LINEFEED);    	
    	sbRes.append(indent).append("   <Avg>").append(avg).append("</Avg>").append(TourenplanerApp.LINEFEED);    	
    	sbRes.append(indent).append("   <Min>").append(min).append("</Min>").append(TourenplanerApp.LINEFEED);    	
    	sbRes.append(indent).append("   <Max>").append(max).append("</Max>").append(TourenplanerApp.LINEFEED);    	
    	sbRes.append(indent).append("   <Last>").append(last).append("</Last>").append(TourenplanerApp.LINEFEED);    	
    	sbRes.append(indent).append("   <Count>").append(count).append("</Count>").append(TourenplanerApp.LINEFEED);    	
		sbRes.append(indent).append("</StatisticalInformation>").append(TourenplanerApp.LINEFEED);
    		
    	return sbRes.toString();
    }
	
}
