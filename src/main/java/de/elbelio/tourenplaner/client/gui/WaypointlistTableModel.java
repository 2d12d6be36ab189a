/*
 * Swing table model that lists the tour items of one Day, filtered by the public bShow flags, with
 * columns shown in the order given by columnpos. getRowCount rebuilds the tourItems list from
 * day.getTourItems() on every call, and getTourItemAt reads that list. getValueAt ignores the list
 * and rescans the day for the row-th visible item. Each display column maps through columns to a
 * logical column ID, which picks the header, the cell class and the cell content. The model is
 * read-only: setValueAt and the listener methods do nothing.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.TourItem;
import de.elbelio.tourenplaner.common.util.FormatUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

public class WaypointlistTableModel extends AbstractTableModel 
	{
	private static final long serialVersionUID = -1L;

	// Flags für unterschiedliche Waypoint-Anzeigen
	public boolean bShowUnnamed = false;		// "Zwischenpunkte"
	public boolean bShowNamed = true;			// "Wichtige Punkte"
	public boolean bShowPlanning = true;		// "Planungspunkte"
	public boolean bShowCols = false;			// "Sattel/Pass"
	public boolean bShowMarkedMap = false;		// "Kartenmarkierung"
	public boolean bShowMarkedGPS = false;		// "GPS-Punkte"
	public boolean bShowMarkedRoadbook = false;	// Roadbook
	
	// Spaltenindizes der Tabelle
	private final int COL_FlAG_PLANUNG=0;
	/**
	 * Each of these IDs indexes columnnames and columnwidths; the on-screen position comes only
	 * from columnpos.
	 */
	private final int COL_ID=1;
	private final int COL_FlAG_NAMEEDITED=2;
	private final int COL_NAME=3;
	private final int COL_DISTANCE=4;
	private final int COL_ALTITUDE=5;
	private final int COL_CLIMB=6;
	private final int COL_GRADIENT=7;
	private final int COL_TIME=8;
	private final int COL_PAUSE=9;
	private final int COL_FLAG_MAP=10;
	private final int COL_FLAG_COL=11;
	private final int COL_FLAG_GPS=12;
	private final int COL_GPS_TEXT=13;
	private final int COL_FLAG_ROADBOOK=14;
	private final int COL_ROADBOOK_TEXT=15;
	
	// Definition der einzelnen Tabellenspalten
	private final String[] columnnames = {"", "ID", "", "Name", "Distanz (km)", "Höhe (m)", "Hm", "⌀-Steigung", "Durchgangszeit", "Pause", "Kartenmarkierung", "Pass", "GPS", "GPS-Text", "Roadbook", "Roadbook-Kommentar"};
	/**
	 * Indexed by logical column ID, not by display position; the constructor copies each entry
	 * unchanged, including the -1 entries, into columns.
	 */
	public final int[] columnwidths={30,70,30,-1,-1,-1,-1,-1,-1,-1,30,30,30,-1,30,-1};
	/**
	 * Display order: display column 0 shows COL_ID, display column 1 the planning flag, and so on;
	 * each of the 16 IDs appears once, so every column is shown.
	 */
	private final int[] columnpos= {COL_ID,COL_FlAG_PLANUNG,COL_FLAG_COL,COL_FlAG_NAMEEDITED,COL_NAME,COL_FLAG_MAP, COL_FLAG_ROADBOOK, COL_ROADBOOK_TEXT, COL_DISTANCE,COL_ALTITUDE,COL_CLIMB,COL_GRADIENT,COL_TIME, COL_PAUSE, COL_FLAG_GPS, COL_GPS_TEXT};
	/**
	 * columns[i][0] is the logical ID of display column i and columns[i][1] its width, for example
	 * columns[0] = {1, 70}.
	 */
	public final int[][] columns;
	/**
	 * Null until the first getRowCount call, so getTourItemAt needs getRowCount to have run first.
	 */
	ArrayList<TourItem> tourItems=null;
	
	/**
	 * Also formats gradient percentages; one decimal place with grouping, so 1234.56 becomes
	 * 1,234.6 (separators follow the default locale).
	 */
	final DecimalFormat fmtDistance= new DecimalFormat("###,##0.0");
	final DecimalFormat fmtAltitude=new DecimalFormat("###,##0");
	private Day day;

	/** Erzeugt ein neues TableModel für eine Wegpunktliste
	 * @param day
	 */
	public WaypointlistTableModel(Day day)
		{
		super();
		this.day=day;
		// Tabellenpositionen initialisieren
		columns=new int[columnpos.length][2];
		for (int i=0;i<columnpos.length;i++)
			{
			columns[i][0]=columnpos[i];
			columns[i][1]=columnwidths[columnpos[i]];
			}
		}
	
	/** Ändert den aktuellen Tag. Liste wird beim nächsten Anzeigen angepasst.
	 * @param day
	 */
	public void setDay(Day day)
		{this.day=day;}
	
	/** Bestimmt ob ein Wegpunkt angezeigt werden soll oder nicht
	 * @param item
	 * @return
	 */
	public boolean isVisible(TourItem item)
		{
		// Flags combine with OR: an item shows as soon as any enabled category matches, and the
		// checks stop at the first match. With the defaults, named landmarks and SELECTABLE items
		// show.
		boolean rc=false;
		if (bShowUnnamed &&  !item.getLandmark().hasName())		// Zwischenpunkte
			rc=true;
		else if (bShowNamed && item.getLandmark().hasName()) 	// "Wichtige Punkte"
			rc=true;
		else if (bShowPlanning && item.getType()==TourItem.TYPE.SELECTABLE) // Planungspunkte
			rc=true;
		else if (bShowCols && item.getLandmark().getType()==1) 	// "Pässe"
			rc=true;
		else if (bShowMarkedMap && item.getMarkerType()!=null) 	// "Kartenmarkierung"
			rc=true;
		else if (bShowMarkedGPS && item.getGPSMarkerType()!=null)	// "GPS-Punkte"
			rc=true;
		else if (bShowMarkedRoadbook && item.isShowInRoadbook()) 	// Roadbook
			rc=true;
		return rc;
		}
	
	
	@Override
	public int getRowCount()
		{
		// The list is rebuilt on every call, so changes to the flags or to the day through setDay
		// take effect the next time the table asks for its size.
		fillTourItems();
		return tourItems.size();
		}

	private void fillTourItems()
		{
		tourItems=new ArrayList<TourItem>();
		// Keeps the day's order, so row numbers follow the tour sequence.
		for	(TourItem item : day.getTourItems())
			if (isVisible(item))
				tourItems.add(item);
		}

	@Override
	public int getColumnCount()
		{ return columns.length; }

	@Override
	public String getColumnName(int column)
		{ return columnnames[columns[column][0]]; }

	@Override
	public Class getColumnClass(int column)
		{
		// Switches on the logical ID, so the flag columns render as icons wherever columnpos
		// places them.
		switch(columns[column][0])
			{
			case COL_FlAG_PLANUNG:
			case COL_FLAG_COL:
			case COL_FLAG_MAP:
			case COL_FlAG_NAMEEDITED:
			case COL_FLAG_GPS:
			case COL_FLAG_ROADBOOK:
				return ImageIcon.class;
			}
		return String.class;
		}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex)
		{ return false; }
	
	public TourItem getTourItemAt(int row)
		{
		// Rows outside the cached list return null instead of throwing.
		if ((row >=0) && row <tourItems.size())
			return tourItems.get(row);
		return null;
		}

	@Override
	public Object getValueAt(final int row, final int column)
		{
		String text="";
		TourItem currentItem=null;
		// Counts visible items until rowmatch equals row, so row 2 yields the third visible item;
		// if fewer items are visible, currentItem stays null.
		int rowmatch=0;
		for (int i=0;i<day.getTourItems().size()&& currentItem==null;i++)
			{
			TourItem item=day.getTourItems().get(i);
			if (isVisible(item))
				{
				if (rowmatch==row) 
					currentItem=item;
				rowmatch++;
				}
			}
		// Icon columns return an ImageIcon or null directly; the text columns break and fall
		// through to return text.
		switch (columns[column][0])
			{
			case COL_ID: text=String.format("%d", currentItem.getLandmark().getId()); break;
			// A custom name takes precedence over the landmark name; the NAMEEDITED column flags
			// the same condition.
			case COL_NAME: text=currentItem.getCustomName(); 
				if (text==null) text=currentItem.getLandmark().getName();
				break;
			case COL_DISTANCE: text=fmtDistance.format(currentItem.getDistance()); break;
			// A delay of zero or less leaves the cell empty.
			case COL_PAUSE: if (currentItem.getDelay()>0) text=FormatUtils.formatTime(currentItem.getDelay(),true); else text=""; break;
			case COL_ALTITUDE: text=fmtAltitude.format(currentItem.getLandmark().getAltitude()); break;
			case COL_CLIMB: text=fmtAltitude.format(currentItem.getTotalclimb()); break;
			case COL_TIME: text=FormatUtils.formatTime(currentItem.getTime(),true); break;
			case COL_FlAG_PLANUNG:
				if (currentItem.getType()==TourItem.TYPE.SELECTABLE)
					return TourenplanerApp.getImageIcon("bullet_ball_red.gif");
				else return null;
			case COL_FLAG_COL:
				if (currentItem.getLandmark().getType()==1)
					return TourenplanerApp.getImageIcon("bullet_ball_blue.gif");
				else return null;
			case COL_FlAG_NAMEEDITED:
				if (currentItem.getCustomName()!=null)
					return TourenplanerApp.getImageIcon("insert_custom.png");
				else return null;
			case COL_FLAG_GPS:
				if (currentItem.getGPSMarkerType()!=null)
					return TourenplanerApp.getImageIconResized("gps_"+currentItem.getGPSMarkerType()+".png",16,16);
				else return null;
			case COL_GPS_TEXT:
				if (currentItem.getGPSMarkerType()!=null)
					{
					text=currentItem.getGPSName();
					if (text==null) text=currentItem.getLandmark().getNameOrID();
					}
				else text="";
				break;
			case COL_FLAG_ROADBOOK:
				if (currentItem.isShowInRoadbook())
					return TourenplanerApp.getImageIcon("bullet_ball_grey.gif");
				else return null;
			case COL_ROADBOOK_TEXT:
				if (currentItem.isShowInRoadbook())
					{
					text=currentItem.getRoadbookName();
					if (text==null) text=currentItem.getLandmark().getNameOrID();
					}
				else text="";
				break;
			case COL_FLAG_MAP:
				if (currentItem.getMarkerType()!=null)
					return TourenplanerApp.getImageIconResized(currentItem.getMarkerType().symbol,16,16);
				else return null;
				
			case COL_GRADIENT:
				text="";
				// Row 0 never shows a gradient, and a gradient equal to -Double.MAX_VALUE also
				// leaves the cell empty.
				if (row>0)
					{
					if (bShowUnnamed)
						{
						// Wenn wir alle (auch unbenannte) Punkte anzeigen, brauchen wir die normale Steigung
						if (currentItem.getGradient()!=-Double.MAX_VALUE)
							text=fmtDistance.format(currentItem.getGradient())+" %"; 
						}
					else
						{
						// Ansonsten aber die Hm / Strecke zum letzten benannten Punkt anzeigen
						if (currentItem.getGradientLastNamed()!=-Double.MAX_VALUE)
							text=fmtDistance.format(currentItem.getGradientLastNamed())+" %";
						}
					}
				break;
			} // switch(columns[column])
		return text;
		}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex)
		{}

	/**
	 * Listeners are never registered, so the fire methods inherited from AbstractTableModel reach
	 * no one; the table picks up changes only when it queries the model again.
	 */
	@Override
	public void addTableModelListener(TableModelListener l)
		{}

	@Override
	public void removeTableModelListener(TableModelListener l)
		{}
	}
