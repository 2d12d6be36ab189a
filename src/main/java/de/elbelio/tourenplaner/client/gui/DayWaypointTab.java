/*
 * Builds a Swing tab that lists one day's tour points in a table, with a header row of view check
 * boxes on the left and save and copy buttons on the right. Clicking a check box copies its state
 * into a show flag on the table model and repaints. The buttons and every popup menu item are
 * registered in one map from component to a UiClick.WithArg, and actionPerformed finds the clicked
 * source there and calls the stored handler with its argument. The popup handlers change the
 * TourItem of the selected row or rows and then repaint. The list can be written as
 * semicolon-separated text to a file or as tab-separated text to the clipboard.
 */
package de.elbelio.tourenplaner.client.gui;

import com.google.common.collect.ImmutableList;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.DayListener;
import de.elbelio.tourenplaner.common.tour.TourItem;
import de.elbelio.tourenplaner.common.tour.TourItemMarkerType;
import de.elbelio.tourenplaner.common.tour.TourItemMarkerTypeList;
import de.elbelio.tourenplaner.common.util.FormatUtils;
import de.elbelio.tourenplaner.common.util.HourglassReset;
import de.elbelio.tourenplaner.common.util.OtherUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * Bauen des Panels "Wegpunkte" (Tab im Tagesbericht)
 */
public class DayWaypointTab extends JPanel implements DayListener, ActionListener {
	private static final long serialVersionUID = -1;

	/**
	 * Current day. setDay replaces it, and onListSave uses its day number in the proposed file
	 * name.
	 */
	private Day day;
	private final JLabel lblItems = new JLabel(TPStrings.get("MENU_VIEW") + ":");
	private final JCheckBox chkWithoutNames =  new JCheckBox(TPStrings.get("LABEL_SHOW_POINT_WITHOUT_NAMES"), false);
	private final JCheckBox chkWithNames = new JCheckBox(TPStrings.get("LABEL_SHOW_POINT_WITH_NAMES"), true);
	private final JCheckBox chkPlanning = new JCheckBox(TPStrings.get("LABEL_SHOW_PLANNING_POINTS"), true);
	private final JCheckBox chkCols = new JCheckBox(TPStrings.get("LABEL_SHOW_COLS"), false);
	private final JCheckBox chkMapMarker =  new JCheckBox(TPStrings.get("LABEL_SHOW_MAP_MARKER"), false);
	private final JCheckBox chkGPSMarker =  new JCheckBox(TPStrings.get("LABEL_SHOW_GPS_MARKER"), false);
	private final JCheckBox chkRoadbookMarker =  new JCheckBox(TPStrings.get("LABEL_SHOW_ROADBOOK_MARKER"), false);
	/**
	 * One decimal with grouping, using the default locale's symbols: 1234.56 gives "1,234.6" in an
	 * English locale and "1.234,6" in a German one.
	 */
	final DecimalFormat fmtDistance = new DecimalFormat("###,##0.0");
    /**
     * Whole numbers with grouping: 1850.4 gives "1,850" in an English locale.
     */
    final DecimalFormat fmtAltitude = new DecimalFormat("###,##0");
	private final JTable tableWaypoints;
	private final WaypointlistTableModel model;
	final JScrollPane scrollPane;
    private final JButton buttonCopyList;
    private final JButton buttonSaveList;

    /**
     * Dispatch table for actionPerformed, mapping each registered button or menu item to its
     * handler and argument. A source that has no entry here is not handled.
     */
    private final Map<AbstractButton, UiClick.WithArg> menuitems = new HashMap<>();

	private final JCheckBox chkShowMap = new JCheckBox(TPStrings.get("LABEL_SHOWMAP"), true);
	private final JCheckBox chkShowRelief = new JCheckBox(TPStrings.get("LABEL_SHOWRELIEF"), true);

	public DayWaypointTab(Day day) {
		this.day = day;
		// Both buttons go through buildButton, which registers them in menuitems with a null
		// argument, so their clicks reach onListSave and onListCopy.
		buttonSaveList = buildButton("disk_blue.gif", this::onListSave, null, TPStrings.get("BUTTON_SAVE_WAYPOINTS"));
		buttonCopyList = buildButton("copy.png", this::onListCopy, null, TPStrings.get("BUTTON_COPY_WAYPOINTS"));
		JPanel kopfzeile=new JPanel();
		kopfzeile.setLayout(new BorderLayout());
		JPanel panellinks=new JPanel();
		panellinks.add(lblItems);
		panellinks.add(chkWithoutNames);
		panellinks.add(chkWithNames);
		panellinks.add(chkPlanning);
		panellinks.add(chkCols);
		panellinks.add(chkMapMarker);
		panellinks.add(chkGPSMarker);
		panellinks.add(chkRoadbookMarker);
		kopfzeile.add(panellinks,BorderLayout.WEST);
		JPanel panelrechts=new JPanel();
		panelrechts.add(buttonSaveList);
		panelrechts.add(buttonCopyList);
		kopfzeile.add(panelrechts,BorderLayout.EAST);
		model = new WaypointlistTableModel(day);
		tableWaypoints = new JTable();
		tableWaypoints.setModel(model);
		// Opens the point popup only when a row is selected. The trigger is checked on both press
		// and release because platforms differ on which of the two events reports it. A
		// double-click opens the same popup. The menu is rebuilt each time, so its radio buttons
		// show the item's current state.
		tableWaypoints.addMouseListener(new MouseAdapter() {
				@Override public void mousePressed(MouseEvent mouseEvent) {
					if (mouseEvent.isPopupTrigger()) {
						TourItem item = getSelectedTourItem();
						if (item != null) {
							buildPopupMenu(item).show(mouseEvent.getComponent(), mouseEvent.getX(), mouseEvent.getY());
						}
					}
				}
				@Override public void mouseReleased(MouseEvent mouseEvent) {
					if (mouseEvent.isPopupTrigger()) {
						TourItem item = getSelectedTourItem();
						if (item != null) {
							buildPopupMenu(item).show(mouseEvent.getComponent(), mouseEvent.getX(), mouseEvent.getY());
						}
					}
				}
				@Override public void mouseClicked(MouseEvent mouseEvent) {
					if (mouseEvent.getClickCount() == 2) {
						TourItem item = getSelectedTourItem();
						if (item != null) {
							buildPopupMenu(item).show(mouseEvent.getComponent(), mouseEvent.getX(), mouseEvent.getY());
						}
					}
				}
			});
		// The fixed preferred height makes the vertical scroll range independent of how many rows
		// the model has.
		tableWaypoints.setPreferredSize(new Dimension(2000, 20000));
		scrollPane = new JScrollPane(tableWaypoints, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		setLayout(new BorderLayout());
		add(kopfzeile,BorderLayout.NORTH);
		add(scrollPane,BorderLayout.CENTER);
		// One listener serves all the check boxes. It matches the event source to a check box,
		// copies that box's selection into the matching model flag, and repaints the whole tab so
		// the table is drawn with the new flag. Sources with no branch here change nothing.
		MouseListener mouseListener = new MouseAdapter() {
			@Override public void mouseClicked(MouseEvent e) {
				boolean bNeedRedraw = false;
				if (e.getSource() == chkWithoutNames) {
					model.bShowUnnamed = chkWithoutNames.isSelected(); bNeedRedraw = true;
				} else if (e.getSource() == chkWithNames) {
					model.bShowNamed = chkWithNames.isSelected(); bNeedRedraw = true;
				} else if (e.getSource() == chkPlanning) {
					model.bShowPlanning = chkPlanning.isSelected(); bNeedRedraw = true;
				} else if (e.getSource() == chkCols) {
					model.bShowCols = chkCols.isSelected(); bNeedRedraw = true;
				} else if (e.getSource() == chkMapMarker) {
					model.bShowMarkedMap = chkMapMarker.isSelected(); bNeedRedraw = true;
				} else if (e.getSource() == chkGPSMarker) {
					model.bShowMarkedGPS = chkGPSMarker.isSelected(); bNeedRedraw = true;
				} else if (e.getSource() == chkRoadbookMarker) {
					model.bShowMarkedRoadbook = chkRoadbookMarker.isSelected(); bNeedRedraw = true;
				}
				if (bNeedRedraw) {
					DayWaypointTab.this.repaint();
				}
			}
		};
		chkWithoutNames.addMouseListener(mouseListener); chkWithNames.addMouseListener(mouseListener);
		chkPlanning.addMouseListener(mouseListener); chkCols.addMouseListener(mouseListener);
		chkMapMarker.addMouseListener(mouseListener); chkGPSMarker.addMouseListener(mouseListener); chkRoadbookMarker.addMouseListener(mouseListener);
		chkShowMap.addMouseListener(mouseListener); chkShowRelief.addMouseListener(mouseListener);

	}
	
	/**
	 * Looks up the clicked component in menuitems and runs its handler under an hourglass cursor.
	 * The cursor is reset in finally, so it comes back even when the handler throws. A thrown
	 * exception is printed and leaves bHandled false, so the console message below is printed for
	 * that case too.
	 */
	@Override public void actionPerformed(ActionEvent event) {
		boolean bHandled = false;
		UiClick.WithArg fkt = menuitems.get(event.getSource());
		if (fkt != null) {
			HourglassReset hourglassReset = HourglassReset.hourglassCursor();
			try {
				// Passes the event, the argument stored at registration (for example a marker id
				// or a position index as text), and the uuid held by the WithArg.
				fkt.click.onClick(event,fkt.arg,fkt.getUuid());
				bHandled = true;
			}
			catch (Exception e2) {
				e2.printStackTrace();
			}
			finally {
				hourglassReset.done();
			}
		}
		if (!bHandled) System.out.println("Unbekannte event.getSource(): " + event.getSource().getClass());
	}
	
	/**
	 * Creates an icon button whose clicks come back to actionPerformed. uiClick.withArg(arg)
	 * bundles the handler with its fixed argument, and that bundle is the entry actionPerformed
	 * later looks up.
	 */
	public JButton buildButton(String iconname, UiClick uiClick, String arg, String tooltip) {
		JButton button = new JButton(TourenplanerApp.getImageIcon(iconname));
		button.addActionListener(this);
		button.setToolTipText(tooltip);
		menuitems.put(button,uiClick.withArg(arg));
		return button;
	}

    /**
	 * Einstellen neuer Tagesdaten
	 * @param day
	 */
	public void setDay(Day day) {
		// The identity check skips the model update when the same Day instance is set again. Any
		// other value, including null, is stored and handed on to the model.
		if (this.day==day) return;
		this.day=day;
		model.setDay(day);
	}
	
	/* (non-Javadoc)
	 * @see de.elbelio.tourenplaner.common.tour.DayListener#onDayChange(de.elbelio.tourenplaner.common.tour.Day)
	 */
	@Override public void onDayChange(Day day) {
	}
	
	/**
	 * Liefert das Popup-Menu für einen ausgewählten Tourpunkt
	 * 
	 * @param touritem
	 * @return das Menu
	 */
	private JPopupMenu buildPopupMenu(TourItem touritem) {
		// Builds a new menu for the given point. Every item gets this class as its action listener
		// and a menuitems entry naming its handler, so a click is routed through actionPerformed.
		// The marker sections preselect the radio item that matches the point's current marker
		// type, position or GPS marker type.
		JPopupMenu popupMenu = new JPopupMenu();

		// Menu: Änderungen
		JMenuItem menuitem=new JMenuItem(TPStrings.get("MENU_TOURITEMLIST_BREAK"));
		menuitem.addActionListener(this); popupMenu.add(menuitem);
		menuitems.put(menuitem, new UiClick.WithArg(this::onEditBreak,null));
		
		popupMenu.addSeparator();
		
		JMenuItem menuitem2 = new JMenuItem(TPStrings.get("MENU_TOURITEMLIST_CHANGENAME"));
		menuitem2.addActionListener(this); popupMenu.add(menuitem2);
		menuitems.put(menuitem2, new UiClick.WithArg(this::onEditCustomName,null));
		
		JMenuItem menuitem2a = new JMenuItem(TPStrings.get("MENU_TOURITEMLIST_DELETENAME"));
		menuitem2a.addActionListener(this); popupMenu.add(menuitem2a);
		menuitems.put(menuitem2a, new UiClick.WithArg(this::onDeleteCustomName,null));
		
		JMenuItem menuitem2b = new JMenuItem(TPStrings.get("MENU_TOURITEMLIST_RESETNAME"));
		menuitem2b.addActionListener(this); popupMenu.add(menuitem2b);
		menuitems.put(menuitem2b, new UiClick.WithArg(this::onResetCustomName,null));

		popupMenu.addSeparator();
		
		JMenu subMenu=new JMenu(TPStrings.get("MENU_TOURITEMLIST_SETMARKER"));
		ButtonGroup group = new ButtonGroup();
		// Remembers the previous entry's family so that a separator is added only where the family
		// changes. With families 1, 1, 2 one separator goes before the third entry. Since
		// lastfamily starts as null, no separator comes first.
		Integer lastfamily = null;
		for (TourItemMarkerType info: TourItemMarkerTypeList.getMarkerTypeList()) {
			if (lastfamily != null && !lastfamily.equals(info.family)) subMenu.addSeparator();
			lastfamily = info.family;

			Icon icon = TourenplanerApp.getImageIcon(info.symbol);
			JRadioButtonMenuItem menuitem3 = new JRadioButtonMenuItem(info.name,icon);
			group.add(menuitem3);
			menuitem3.addActionListener(this); subMenu.add(menuitem3);
			// Compares by id. The same id, turned into text, becomes the item's argument, and
			// onSetListMarkerType looks the type up again from that text.
			if (touritem != null && touritem.getMarkerType() != null && info.id.equals(touritem.getMarkerType().id)) menuitem3.setSelected(true);
			menuitems.put(menuitem3, new UiClick.WithArg(this::onSetListMarkerType,""+info.id));
		}
		popupMenu.add(subMenu);
		
		subMenu=new JMenu(TPStrings.get("MENU_TOURITEMLIST_SETMARKERPOS"));
		// The order of these nine labels defines the marker position values 0 to 8 that
		// getMarkerPosition is compared with.
		String Positions[] = {  TPStrings.get("MENU_TOURITEMLIST_SETMARKERPOS1"),  TPStrings.get("MENU_TOURITEMLIST_SETMARKERPOS2"),
										TPStrings.get("MENU_TOURITEMLIST_SETMARKERPOS3"),  TPStrings.get("MENU_TOURITEMLIST_SETMARKERPOS4"),
										TPStrings.get("MENU_TOURITEMLIST_SETMARKERPOS5"),  TPStrings.get("MENU_TOURITEMLIST_SETMARKERPOS6"),
										TPStrings.get("MENU_TOURITEMLIST_SETMARKERPOS7"),  TPStrings.get("MENU_TOURITEMLIST_SETMARKERPOS8"),
										TPStrings.get("MENU_TOURITEMLIST_SETMARKERPOS9") };
		ButtonGroup group2 = new ButtonGroup();
		for (int k=0;k<Positions.length;k++) {
			JRadioButtonMenuItem menuitem3 = new JRadioButtonMenuItem(Positions[k]);
			group2.add(menuitem3);
			if (touritem != null && touritem.getMarkerPosition() == k) menuitem3.setSelected(true);
			menuitem3.addActionListener(this); subMenu.add(menuitem3);
			// The argument is the index as text. For the third label it is "2", which
			// onSetListMarkerPosition turns back into 2 with Integer.parseInt.
			menuitems.put(menuitem3, new UiClick.WithArg(this::onSetListMarkerPosition,""+k));
		}
		popupMenu.add(subMenu);

		JMenuItem menuitem4=new JMenuItem(TPStrings.get("MENU_TOURITEMLIST_RESETMARKER"));
		menuitem4.addActionListener(this); popupMenu.add(menuitem4);
		menuitems.put(menuitem4, new UiClick.WithArg(this::onResetListMarkerType,null));

		popupMenu.addSeparator();
		
		subMenu=new JMenu(TPStrings.get("MENU_TOURITEMLIST_SETGPSMARKER"));
		String[] gpsmarkerTypes = TourItemMarkerTypeList.getGPSMarkerTypes();
		for (String gpsmarkerType:gpsmarkerTypes) {
			// The icon file is named after the type, "gps_" + type + ".png", and is scaled to 16
			// by 16 pixels.
			JRadioButtonMenuItem menuitem3 = new JRadioButtonMenuItem(gpsmarkerType, TourenplanerApp.getImageIconResized("gps_"+gpsmarkerType+".png",16,16));
			group.add(menuitem3);
			menuitem3.addActionListener(this); subMenu.add(menuitem3);
			if (touritem != null && touritem.getGPSMarkerType()!=null && gpsmarkerType.equals(touritem.getGPSMarkerType())) menuitem3.setSelected(true);
			// The argument is the GPS marker type name itself, which onSetListGPSMarkerType stores
			// unchanged.
			menuitems.put(menuitem3, new UiClick.WithArg(this::onSetListGPSMarkerType,""+gpsmarkerType));
		}
		popupMenu.add(subMenu);

		JMenuItem menuitem5=new JMenuItem(TPStrings.get("MENU_TOURITEMLIST_RESETGPSMARKER"));
		menuitem5.addActionListener(this); popupMenu.add(menuitem5);
		menuitems.put(menuitem5, new UiClick.WithArg(this::onResetListGPSMarkerType,null));

		JMenuItem menuitem5a = new JMenuItem(TPStrings.get("MENU_TOURITEMLIST_CHANGEGPSNAME"));
		menuitem5a.addActionListener(this); popupMenu.add(menuitem5a);
		menuitems.put(menuitem5a, new UiClick.WithArg(this::onEditGPSName,null));

		JMenuItem menuitem5b = new JMenuItem(TPStrings.get("MENU_TOURITEMLIST_RESETGPSNAME"));
		menuitem5b.addActionListener(this); popupMenu.add(menuitem5b);
		menuitems.put(menuitem5b, new UiClick.WithArg(this::onResetGPSName,null));

		popupMenu.addSeparator();
		
		ButtonGroup group3 = new ButtonGroup();
		// The point is read here without a null check. Both callers build the menu only after
		// checking that the selected item is not null.
		JRadioButtonMenuItem menuitem6 = new JRadioButtonMenuItem(TPStrings.get("MENU_TOURITEMLIST_SHOWINROADBOOK"), touritem.isShowInRoadbook());
		menuitem6.addActionListener(this); popupMenu.add(menuitem6);
		// This item and the next share onSetShowInRoadbook. A null argument means show and "0"
		// means hide.
		menuitems.put(menuitem6, new UiClick.WithArg(this::onSetShowInRoadbook,null));

		JRadioButtonMenuItem menuitem6d = new JRadioButtonMenuItem(TPStrings.get("MENU_TOURITEMLIST_SHOWNOTINROADBOOK"), !touritem.isShowInRoadbook());
		menuitem6d.addActionListener(this); popupMenu.add(menuitem6d);
		menuitems.put(menuitem6d, new UiClick.WithArg(this::onSetShowInRoadbook,"0"));

		JMenuItem menuitem6a = new JMenuItem(TPStrings.get("MENU_TOURITEMLIST_CHANGEROADBOOKNAME"));
		menuitem6a.addActionListener(this); popupMenu.add(menuitem6a);
		menuitems.put(menuitem6a, new UiClick.WithArg(this::onEditRoadbookName,null));

		JMenuItem menuitem6c = new JMenuItem(TPStrings.get("MENU_TOURITEMLIST_RESETROADBOOKNAME"));
		menuitem6c.addActionListener(this); popupMenu.add(menuitem6c);
		menuitems.put(menuitem6c, new UiClick.WithArg(this::onResetRoadbookName,null));

		return popupMenu;
	}	
	
	/**
	 * Liefert den ausgewählten Tourpunkt
	 * @return ausgewählter Tourpunkt
	 */
	public TourItem getSelectedTourItem() {
		// Uses the row reported by getSelectedRow, which is the lowest selected index. Callers
		// treat a null result as no selection.
		return model.getTourItemAt(tableWaypoints.getSelectedRow());
	}
	
	/**
	 * Liefert die ausgewählten Tourpunkte
	 * @return ausgewählte Tourpunkte
	 */
	public List<TourItem> getSelectedTourItems() {
		// Collects the points of all selected rows in index order. Handlers that work on several
		// points use this list.
		int[] selected = tableWaypoints.getSelectedRows();
		List<TourItem> list = new ArrayList<TourItem>();
		for (int element:selected) {
			list.add(model.getTourItemAt(element));
		}
		return list;
	}
	
	/**
	 *  Menu-Aktion: Pause hinzufügen/editieren
	 */
	public void onEditBreak(ActionEvent event,String param,String uuid) {
		// The dialog is modal, so setVisible blocks until it closes. The repaint afterwards
		// therefore shows the edited break.
		TourItem touritem = getSelectedTourItem();
		if (touritem != null) {
			DelayEditDialog dialog=new DelayEditDialog(touritem);
			dialog.setModal(true);
			dialog.setVisible(true);
			this.repaint();
		}
	}
	
	/**
	 *  Menu-Aktion: Markierungs-Typ für alle ausgewählten Tourpunkte setzen
	 */
	public void onSetListMarkerType(ActionEvent event,String param,String uuid) {
		// Applies to every selected row, unlike the marker position, which only changes the lowest
		// selected row. A null argument ends the method without a repaint.
		if (param == null) return;
		// Looks the type up again from the id text for each point, so the points receive the type
		// object returned by TourItemMarkerTypeList.
		for (TourItem touritem: getSelectedTourItems()) touritem.setMarkerType(TourItemMarkerTypeList.getTourItemMarkerType(param));
		this.repaint();
	}

	/**
	 *  Menu-Aktion: Markierungs-Position setzen
	 */
	public void onSetListMarkerPosition(ActionEvent event,String param,String uuid) {
		if (param == null) return;
		TourItem touritem = getSelectedTourItem();
		// Changes only the row from getSelectedRow, even when several rows are selected.
		if (touritem != null) touritem.setMarkerPosition(Integer.parseInt(param));
		this.repaint();
	}

	/**
	 *  Menu-Aktion: Markierungs-Typ löschen
	 */
	public void onResetListMarkerType(ActionEvent event,String param,String uuid) {
		// Setting the marker type to null clears it on every selected point. Once no row has a
		// marker, the export leaves out its marker column.
		for (TourItem touritem: getSelectedTourItems()) touritem.setMarkerType(null);
		this.repaint();
	}
	
	/**
	 *  Menu-Aktion: GPS-Markierungs-Typ setzen
	 */
	public void onSetListGPSMarkerType(ActionEvent event,String param,String uuid) {
		if (param == null) return;
		List<TourItem> touritems = getSelectedTourItems();
		// The argument is the type name from the menu and is stored as given on each selected
		// point.
		for (TourItem touritem: touritems) touritem.setGPSMarkerType(param);
		this.repaint();
	}

	/**
	 *  Menu-Aktion: GPS-Markierungs-Typ löschen
	 */
	public void onResetListGPSMarkerType(ActionEvent event,String param,String uuid) {
		for (TourItem touritem: getSelectedTourItems()) touritem.setGPSMarkerType(null);
		this.repaint();
	}

	/**
	 * Menu-Aktion: Namen für Liste ändern (überschreiben)
	 */
	public void onEditCustomName(ActionEvent event,String param,String uuid) {
		TourItem touritem = getSelectedTourItem();
		if (touritem == null) return;
		// The dialog starts with the custom name, or with the landmark name when there is none.
		// That start value is kept as sNameBefore so the result can be compared with it.
		String s = touritem.getCustomName();
		if (s==null) s = touritem.getLandmark().getName();
		String sNameBefore=s;
		ValueInputDialog dialog=new ValueInputDialog(TourenplanerApp.getMainWnd(),"DLG_VALUEINPUT_CUSTOMNAME_HEADER","DLG_VALUEINPUT_CUSTOMNAME",null,1,s);
		dialog.setVisible(true);
		if (dialog.pressedOK) {
			try {
				// Empty input removes the custom name. Input that differs from the start value is
				// stored. Unchanged input stores nothing. For example, with landmark "Pass" and no
				// custom name, pressing OK without editing leaves the custom name null instead of
				// copying "Pass" into it.
				if (OtherUtils.isEmpty(dialog.val)) {
					if (sNameBefore != null) touritem.setCustomName(null);
				} else {
					if (!dialog.val.equals(sNameBefore)) {
						touritem.setCustomName(dialog.val);
					}
				}
			} catch (Exception e) {}
		}
		this.repaint();
	}
	
	/**
	 * Menu-Aktion: Namen für Liste als "nicht verwenden" setzen
	 */
	public void onDeleteCustomName(ActionEvent event,String param,String uuid) {
		TourItem touritem = getSelectedTourItem();
		if (touritem == null) return;
		// A single space marks the name as not used, which is different from null, where the
		// landmark name is used. Because the value is not null, the export writes that space in
		// the name column.
		touritem.setCustomName(" ");
		this.repaint();
	}

	/**
	 * Menu-Aktion: Namen für Liste reseten
	 */
	public void onResetCustomName(ActionEvent event,String param,String uuid) {
		TourItem touritem = getSelectedTourItem();
		if (touritem == null) return;
		// Null brings back the landmark name. The export then uses getNameOrID for this row.
		touritem.setCustomName(null);
		this.repaint();
	}
	
	public void onSetShowInRoadbook(ActionEvent event,String param,String uuid) {
		// Any argument other than "0", including null, counts as show, so the null argument of the
		// first roadbook item sets true.
		boolean newval = !"0".equals(param);
		for (TourItem touritem: getSelectedTourItems()) touritem.setShowInRoadbook(newval);
		this.repaint();
	}
	
	/**
	 *  Menu-Aktion: Namen für Roadbook ändern (überschreiben)
	 */
	public void onEditRoadbookName(ActionEvent event,String param,String uuid) {
		TourItem touritem = getSelectedTourItem();
		if (touritem != null) {
			String s = touritem.getRoadbookName();
			// Prefills the dialog with the roadbook name, or with the landmark name when none is
			// set, and keeps that value for the comparison below.
			if (s==null) s = touritem.getLandmark().getName();
			String sNameBefore=s;
			
			ValueInputDialog dialog=new ValueInputDialog(TourenplanerApp.getMainWnd(),"DLG_VALUEINPUT_CUSTOMNAME_HEADER","DLG_VALUEINPUT_CUSTOMNAME",null,1,s);
			dialog.setVisible(true);
			if (dialog.pressedOK) {
				try {
					// Empty input clears the roadbook name but does not change whether the point
					// is shown in the roadbook.
					if (dialog.val == null || dialog.val.length()==0) {
						if (sNameBefore != null) {
							touritem.setRoadbookName(null);  
						}
					} else {
						if (!dialog.val.equals(sNameBefore)){
							touritem.setRoadbookName(dialog.val);
							// Entering a new roadbook name also turns on showing the point in the
							// roadbook.
							touritem.setShowInRoadbook(true);
						}
					}
				} catch (Exception e) {}
			}
			this.repaint();
		}
	}
	
	/**
	 *  Menu-Aktion: Namen für Roadbook zurücksetzen
	 */
	public void onResetRoadbookName(ActionEvent event,String param,String uuid) {
		TourItem touritem = getSelectedTourItem();
		if (touritem == null) return;
		touritem.setRoadbookName(null);
		this.repaint();
	}

	/**
	 * Menu-Aktion: Namen für GPS ändern (überschreiben)
	 */
	public void onEditGPSName(ActionEvent event,String param,String uuid) {
		TourItem touritem = getSelectedTourItem();
		if (touritem == null) return;
		String s = touritem.getGPSName();
		if (s==null) s = touritem.getLandmark().getName();
		String sNameBefore=s;
		
		ValueInputDialog dialog=new ValueInputDialog(TourenplanerApp.getMainWnd(),"DLG_VALUEINPUT_CUSTOMNAME_HEADER","DLG_VALUEINPUT_CUSTOMNAME",null,1,s);
		// Only the GPS name dialog is given a maxLength, set here to 10. The custom and roadbook
		// name dialogs are not.
		dialog.maxLength = 10;
		dialog.setVisible(true);
		if (dialog.pressedOK) {
			try {
				// Same rule as the other name edits: empty input clears the name, changed input is
				// stored, and unchanged input leaves it as it was.
				if (dialog.val == null || dialog.val.length()==0) {
					if (sNameBefore != null) touritem.setGPSName(null);
				} else {
					if (!dialog.val.equals(sNameBefore)) {
						touritem.setGPSName(dialog.val);
					}
				}
			} catch (Exception e) {}
		}
		this.repaint();
	}
	
	/**
	 * Menu-Aktion: Namen für GPS zurücksetzen
	 */
	public void onResetGPSName(ActionEvent event,String param,String uuid) {
		TourItem touritem = getSelectedTourItem();
		if (touritem == null) return;
		touritem.setGPSName(null);
		this.repaint();
	}
	
    /**
     * Liefert die Wegpunkteliste als Text mit dem angegebenen Trenner und Zeilenumbruch
     */
	private String getWaypointlistContent(String delim,String linefeed) {
		// Writes a header line and then one line for every model row, with fields joined by delim
		// and each line ending in linefeed. The marker column appears only when hasMarker finds at
		// least one row with a marker, and rows without one write a single space there, so every
		// line has the same number of fields.
		StringBuffer sbRes = new StringBuffer();
		boolean hasTime = true;
		boolean bHasMarker = hasMarker();
		// Spaltenueberschriften (Feldnamen:) setzen
		sbRes.append("Name"); sbRes.append(delim);
		sbRes.append(TPStrings.get("COMMON_DISTANCE")+" (km)"); sbRes.append(delim);
		sbRes.append(TPStrings.get("COMMON_ALTITIUDE")+" (m)"); sbRes.append(delim);
		sbRes.append(TPStrings.get("COMMON_CLIMB")+" (m)"); sbRes.append(delim);
		sbRes.append(TPStrings.get("COMMON_TIME")+" (h)");
		if (bHasMarker) {
			sbRes.append(delim);
			sbRes.append(TPStrings.get("COMMON_MARKER"));
		}
		sbRes.append(linefeed);		
		// Felder schreiben, erstes Feld: Name
		for (int i=0; i<model.getRowCount();i++) {
			TourItem touritem = model.getTourItemAt(i);
			Landmark landmark = touritem.getLandmark();
			// A custom name wins over the landmark's name or id, even when it is the single space
			// set by onDeleteCustomName.
			if (touritem.getCustomName() != null) sbRes.append(touritem.getCustomName());
			else sbRes.append(landmark.getNameOrID());
			sbRes.append(delim);
			// Values go through the locale-dependent formats above, so a row might read
			// "Pass;12.3;1,850;640;…" in an English locale.
			sbRes.append(fmtDistance.format(touritem.getDistance()));
			sbRes.append(delim);
			sbRes.append(fmtAltitude.format(landmark.getAltitude()));
			sbRes.append(delim);
			sbRes.append(fmtAltitude.format(touritem.getTotalclimb()));
			sbRes.append(delim);
			sbRes.append(FormatUtils.formatTime(touritem.getTime(),true));
			if (bHasMarker) {
				sbRes.append(delim);
				TourItemMarkerType markertype = touritem.getMarkerType();
				if (markertype == null) sbRes.append(" ");
				else sbRes.append(markertype.name);
			}
			sbRes.append(linefeed);
		}
		return sbRes.toString();
	}
	
	/**
	 * Prüfen, ob die Wegpunkteliste wenigstens einen benutzten Marker enthält
	 * @return true => mindestens ein Marker vergeben
	 */
	public boolean hasMarker() {
		// Prüfen, ob wenigstens ein Punkt einen Marker hat
		for (int i=0; i<model.getRowCount();i++) {
			// Returns at the first point that has a marker type, so it scans every row only when
			// none has one.
			TourItem touritem = model.getTourItemAt(i);
			if (touritem.getMarkerType() != null) return true;
		}
		return false;
	}

    /**
     * Sichern der Wegpunkteliste in eine Datei
     */
	public void onListSave(ActionEvent event,String param,String uuid) {
		// Opens a save dialog in the stored tour directory and proposes the label plus the day
		// number with ".csv", for example "<label> 3.csv" for day 3. The dialog accepts csv and
		// txt.
		Optional<File> selection = QFileDialog.fileWriteDialog(
			new File(UserSettings.getInstance().key_PATH_TOURENDIR.get()),
			TPStrings.get("LABEL_WAYPOINTS_OF_DAY") + " " + day.getDayInTour() + ".csv",
			"CSV "+TPStrings.get("LABEL_FILES")+" (*.csv, *.txt)",
			ImmutableList.of("csv","txt"),
			QFileDialog.requireFileAskForReplace);
		if (selection.isPresent()) {
			// Saves the chosen folder before writing, so the next save dialog opens there even
			// when writing then fails.
			UserSettings.getInstance().key_PATH_TOURENDIR.set(selection.get().getParent());
			String filename =  selection.get().getAbsolutePath();
			try {
				// The writer uses the platform default charset. Exceptions are only printed, and
				// no message is shown to the user.
				OutputStreamWriter fOut=new OutputStreamWriter(new FileOutputStream(filename));
				// Semicolons separate the fields in the file, and lines end with the application's
				// LINEFEED.
				fOut.write(getWaypointlistContent(";",TourenplanerApp.LINEFEED));
				fOut.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

    /**
     * Kopieren der Wegpunkteliste in die Zwischenablage
     */
	public void onListCopy(ActionEvent event,String param,String uuid) {
		// For the clipboard, fields are separated by tabs and lines end with "\n", so a paste into
		// a spreadsheet splits into columns. No clipboard owner is given.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(getWaypointlistContent("\t","\n")), null);
	}	

}
