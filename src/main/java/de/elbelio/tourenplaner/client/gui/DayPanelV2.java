/*
 * Shows one Day as three tabs in this order: map, info and course points. setDay moves the four
 * listeners, this panel and its three tabs, from the old day to the new one. On each day change
 * the info tab is retitled with length and climb, and the application is asked to update the day
 * panel title.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.DayListener;

import java.text.DecimalFormat;

import javax.swing.JTabbedPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows a Day as tabs (map, info, course points) in the main window.
 *
 */
public class DayPanelV2 extends JTabbedPane implements DayListener {
	private final static Logger LOG=LoggerFactory.getLogger(DayPanelV2.class);
	private static final long serialVersionUID=-1;

	final TourenplanerApp tpa;
	private Day day;
	public final DayMapTab mapTab;
	private final DayWaypointTab waypointTab;
	private final DayInfoTab infoTab;

	private static final DecimalFormat fmtDistance=new DecimalFormat("###,##0.0");
	private static final DecimalFormat fmtAltitude=new DecimalFormat("###,##0");

	public DayPanelV2(Day day, TourenplanerApp tpa) {
		super();
		this.tpa=tpa;

		mapTab=new DayMapTab(day, tpa);
		add(TPStrings.get("COMMON_MAP"),mapTab);
		// Initial zoom only when the day has a valid extent.
		Extent extent=day.getExtent();
		if (extent.isValid())
			mapTab.getMappanel().setZoomExtent(extent);

		infoTab=new DayInfoTab(tpa, day);
		add(TPStrings.get("COMMON_INFO"),infoTab);

		waypointTab=new DayWaypointTab(day);
		add(TPStrings.get("COMMON_COURSEPOINTS"),waypointTab);
		// this.day is still null here, so only registration happens, not removal.
		setDay(day);
	}

	public DayInfoTab getInfoTab() {
		return infoTab;
	}

	public IMapPanelInterface getMapPanel() {
		return mapTab.getMappanel();
	}

	/**
	 * Update the tab title of the {@link DayInfoTab}
	 */
	@Override
	public void onDayChange(Day day) {
		// Index 1 is the info tab because of the add order in the constructor.
		setTitleAt(1,getTabInfo());
		tpa.updateDaypanelTitle(day);
	}

	public void setDay(Day day) {
		// Removing all four listeners stops the previous day from updating these tabs.
		if (this.day!=null) {
			this.day.removeDayListener(waypointTab);
			this.day.removeDayListener(infoTab);
			this.day.removeDayListener(mapTab);
			this.day.removeDayListener(this);
		}
		this.day=day;
		mapTab.setDay(day);
		infoTab.setDay(day);
		waypointTab.setDay(day);
		day.addDayListener(this);
		day.addDayListener(mapTab);
		day.addDayListener(infoTab);
		day.addDayListener(waypointTab);
	}

	public Day getDay() {
		return day;
	}

	public String getTabTitle() {
		return day.toShortString();
	}

	/**
	 * For example, length 1234.56 and climb 850 give "<info label> (1,234.6 km, 850 Hm)". Grouping
	 * and decimal symbols follow the default locale.
	 */
	public String getTabInfo() {
		StringBuffer rc=new StringBuffer(TPStrings.get("COMMON_INFO"));
		rc.append(" (");
		rc.append(fmtDistance.format(day.getLength()));
		rc.append(" km");
		rc.append(", ");
		rc.append(fmtAltitude.format(day.getTotalclimb()));
		rc.append(" Hm");
		rc.append(")");
		return rc.toString();
	}
}
