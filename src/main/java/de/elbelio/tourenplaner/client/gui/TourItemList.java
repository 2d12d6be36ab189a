/*
 * Shows a tour's stops as a single-selection list with one row per named item, in columns for
 * name, distance, altitude, climb, gradient, optional time and a marker icon. setData flattens
 * every day of a Tour into the list, building each row item with the distance and climb of the
 * preceding days added in. Selecting a row hands the item to the profile panel and repaints both
 * panels, and a double click zooms the active map panel to its landmark. A right click builds a
 * popup whose entries are registered in menuitems, and actionPerformed dispatches them to handlers
 * that act on the selected item. getContent and saveToFile export the list model as delimited
 * text.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.tour.TourItem;
import de.elbelio.tourenplaner.common.tour.TourItemMarkerType;
import de.elbelio.tourenplaner.common.tour.TourItemMarkerTypeList;
import de.elbelio.tourenplaner.common.util.FormatUtils;
import de.elbelio.tourenplaner.common.util.HourglassReset;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.util.HashMap;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListSelectionModel;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The panel is its own listener: list selection and mouse events come from the list, and action
 * events come from the popup menu items it builds.
 */
public class TourItemList extends JPanel implements ActionListener,
		MouseListener, ListSelectionListener {
	private static final long serialVersionUID = -1l;
	/**
	 * Holds TourItem objects only; the renderer, the mouse handlers and the menu handlers all cast
	 * its values to TourItem.
	 */
	final JList list;
	/**
	 * Set by setData. When true, rows use getNameOrID and getGradient; otherwise they use getName
	 * and getGradientLastNamed. The same switch applies to filtering, rendering and export.
	 */
	boolean showall = false;
	/**
	 * The array last handed to the list; valueChanged indexes it by the selected row. When setData
	 * finds no named items, it empties the list but leaves this array as it was.
	 */
	Object[] data = null;
	/**
	 * Fixed for the panel's life; controls the time column in the export and whether the popup
	 * gets any entries.
	 */
	final boolean hasTime;
	final ProfilePanel profilepanel;
	final TourRoutePanel routepanel;
	/**
	 * One decimal place with grouping, also used for gradients; with English symbols, 1234.56
	 * becomes "1,234.6".
	 */
	final DecimalFormat fmtDistance = new DecimalFormat("###,##0.0");
	/**
	 * No decimal places with grouping; 812.7 becomes "813".
	 */
	final DecimalFormat fmtAltitude = new DecimalFormat("###,##0");
	private static final Font textFont = new Font("SansSerif", Font.PLAIN, 12);
	/**
	 * Filled when a popup is built in maybeShowPoup; actionPerformed looks up the clicked item
	 * here to find its handler and argument.
	 */
	private final HashMap<JMenuItem, UiClick.WithArg> menuitems = new HashMap<>();
	/**
	 * The constructor wires the renderer and listeners; valueChanged checks each of the two panels
	 * for null before using it.
	 */
	public TourItemList(ProfilePanel profilepanel, TourRoutePanel routepanel,
			boolean bHasTime) {
		// Local copy so the renderer lambda captures a value fixed at construction.
		boolean bShowTime = bHasTime;
		this.hasTime = bHasTime;
		this.list = new JList<>();
		this.profilepanel = profilepanel;
		this.routepanel = routepanel;
		// Builds a fresh panel for every cell with fixed preferred widths (180, 60, 60, 60, 50,
		// then 70 and 70 px) so columns line up across rows.
		this.list.setCellRenderer((list, value, index, isSelected,
				cellHasFocus) -> {

					JPanel panel = new JPanel();
					int iLineHeight = 12;
					TourItem touritem = (TourItem) value;
					Landmark landmark = touritem.getLandmark();

					if (isSelected) {
						panel.setBackground(list.getSelectionBackground());
					} else {
						panel.setBackground(Color.white);
					}
					
					Color foreGround=(isSelected)?list.getSelectionForeground():list.getForeground();
					
					// A custom name takes precedence over the landmark's name; only when it is
					// null does showall decide between getName and getNameOrID.
					String s=touritem.getCustomName();
					if (s==null) {
						if (!showall) {
							s=landmark.getName();
						} else {
							s=landmark.getNameOrID();
						}
					}
					// Generated items get a dash prefix and indent so they stand apart from the
					// stops around them.
					if (touritem.getType()==TourItem.TYPE.GENERATED) {
						s="      - "+s;
					}
					JLabel spalte1 = new JLabel(s) {
						public Dimension getPreferredSize() {
							return new Dimension(180, iLineHeight);
						}
					};
					spalte1.setForeground(foreGround);
					spalte1.setFont(textFont);
					panel.add(spalte1);

					JLabel spalte2 = new JLabel(
							fmtDistance.format(touritem.getDistance())
									+ " km") {
						public Dimension getPreferredSize() {
							return new Dimension(60, iLineHeight);
						}
					};
					spalte2.setHorizontalAlignment(SwingConstants.RIGHT);
					spalte2.setForeground(foreGround);
					spalte2.setFont(textFont);
					panel.add(spalte2);

					JLabel spalte3 = new JLabel(
							fmtAltitude.format(landmark.getAltitude()) + " m") {
						public Dimension getPreferredSize() {
							return new Dimension(60, iLineHeight);
						}
					};
					spalte3.setHorizontalAlignment(SwingConstants.RIGHT);
					spalte3.setForeground(foreGround);
					spalte3.setFont(textFont);
					panel.add(spalte3);


					JLabel spalte4 = new JLabel(
							fmtAltitude.format(touritem.getTotalclimb()) + " Hm") {
						public Dimension getPreferredSize() {
							return new Dimension(60, iLineHeight);
						}
					};
					spalte4.setHorizontalAlignment(SwingConstants.RIGHT);
					spalte4.setForeground(foreGround);
					spalte4.setFont(textFont);
					panel.add(spalte4);
						
					// -Double.MAX_VALUE marks "no gradient", and the cell then stays blank.
					s="";
					if (!showall) {
						if (touritem.getGradientLastNamed()!=-Double.MAX_VALUE) {
							s=fmtDistance.format(touritem.getGradientLastNamed())+" %";
						}
					} else {
						if (touritem.getGradient()!=-Double.MAX_VALUE) {
							s=fmtDistance.format(touritem.getGradient())+" %";
						}
					}
					JLabel spalte5 = new JLabel(s) {
						public Dimension getPreferredSize() {
							return new Dimension(50, iLineHeight);
						}
					};
					spalte5.setHorizontalAlignment(SwingConstants.RIGHT);
					spalte5.setForeground(foreGround);
					spalte5.setFont(textFont);
					panel.add(spalte5);
					
					// A positive delay prefixes the time with " P ", so a stop with a pause shows
					// for example " P " followed by its formatted time.
					if (bShowTime) {
						String text=FormatUtils.formatTime(touritem.getTime(),true);
						if (touritem.getDelay()>0) {
							text=" P "+text;
						}
						JLabel spalte6 = new JLabel(text) {
							public Dimension getPreferredSize() {
								return new Dimension(70, iLineHeight);
							}
						};
						spalte6.setHorizontalAlignment(SwingConstants.RIGHT);
						spalte6.setForeground(foreGround);
						spalte6.setFont(textFont);
						panel.add(spalte6);
					}
					
					// A marker column is added in both branches, with or without an icon, so every
					// row keeps the same width.
					TourItemMarkerType markerType=touritem.getMarkerType();
					if (markerType!=null && markerType.symbol!=null) {
						JLabel spalte7 = new JLabel(" ") {
							public Dimension getPreferredSize() {
								return new Dimension(70, iLineHeight);
							}
						};
						// The icon is scaled to 12×12 to fit the 12 px line height; if no icon
						// comes back, the label stays blank.
						ImageIcon icon=TourenplanerApp.getImageIconResized(markerType.symbol, 12, 12);
						if (icon!=null) {
							spalte7.setIcon(icon);
						}
						panel.add(spalte7);
					} else {
						JLabel spalte7 = new JLabel(" ") {
							public Dimension getPreferredSize() {
								return new Dimension(70, iLineHeight);
							}
						};
						panel.add(spalte7);						
					}
					
					return panel;
				});
		// Single selection lets getSelectedValue identify the one item every menu handler acts on.
		this.list.setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);
		this.list.addListSelectionListener(this);
		this.list.addMouseListener(this);

		setLayout(new BorderLayout());
		JScrollPane scrollPane = new JScrollPane(list);
		add(scrollPane, BorderLayout.CENTER);
	}

	/**
	 * getSelectedIndex is -1 when nothing is selected, so the bounds check passes null to the
	 * profile panel; the route panel is repainted either way.
	 */
	public void valueChanged(ListSelectionEvent e) {
		int idx = list.getSelectedIndex();
		System.out.println(list.getSelectedIndex());

		if (this.profilepanel != null) {
			if ((idx >= 0) && (idx < data.length)) {
				TourItem touritem = ((TourItem) data[idx]);
				profilepanel.setCurrentItem(touritem);
			} else {
				profilepanel.setCurrentItem(null);
			}
			this.profilepanel.repaint();
		}
		if (this.routepanel != null) {
			this.routepanel.repaint();
		}
	}

	/**
	 * Reacts only to double clicks, on the current selection. It zooms the active map panel to the
	 * item's landmark and then brings that panel to the front.
	 */
	public void mouseClicked(MouseEvent e) {
		if (e.getClickCount() != 2) {
			return;
		}
		TourItem touritem = (TourItem) list.getSelectedValue();
		if (touritem == null) {
			return;
		}

		TourenplanerApp.getApplicationInstance()
				.getActiveMapPanel(false).zoomToItem(touritem.getLandmark());
		TourenplanerApp.getApplicationInstance().activatePanel(
				TourenplanerApp.getApplicationInstance().getActiveMapPanel(false)
						);
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	/**
	 * Pressed and released both go to the popup check because, in Swing, isPopupTrigger is true on
	 * press on some platforms and on release on others.
	 */
	public void mousePressed(MouseEvent e) {
		maybeShowPoup(e);
	}

	public void mouseReleased(MouseEvent e) {
		maybeShowPoup(e);
	}

	/**
	 * Builds a new popup on every trigger, and only when a row is selected; each entry is
	 * registered in menuitems with its handler and argument.
	 */
	public void maybeShowPoup(MouseEvent e) {
		if (e.isPopupTrigger()) {
			TourItem touritem = (TourItem) list.getSelectedValue();
			if (touritem == null) {
				return;
			}

			JPopupMenu popupMenu = new JPopupMenu();

			// Entries are added only when the panel shows times.
			if (hasTime) {
				JMenuItem menuitem = new JMenuItem(TPStrings
						.get("MENU_TOURITEMLIST_BREAK"));
				menuitem.addActionListener(this);
				popupMenu.add(menuitem);
				menuitems.put(menuitem, new UiClick.WithArg(this::onEditBreak, null));

				popupMenu.addSeparator();

				JMenuItem menuitem2 = new JMenuItem(TPStrings
						.get("MENU_TOURITEMLIST_CHANGENAME"));
				menuitem2.addActionListener(this);
				popupMenu.add(menuitem2);
				menuitems.put(menuitem2, new UiClick.WithArg(this::onEditCustomName, null));

				JMenuItem menuitem2a = new JMenuItem(TPStrings
						.get("MENU_TOURITEMLIST_DELETENAME"));
				menuitem2a.addActionListener(this);
				popupMenu.add(menuitem2a);
				menuitems.put(menuitem2a,  new UiClick.WithArg(this::onDeleteCustomName, null));

				JMenuItem menuitem2b = new JMenuItem(TPStrings
						.get("MENU_TOURITEMLIST_RESETNAME"));
				menuitem2b.addActionListener(this);
				popupMenu.add(menuitem2b);
				menuitems.put(menuitem2b,  new UiClick.WithArg(this::onResetCustomName, null));

				
				popupMenu.addSeparator();

				JMenu subMenu = new JMenu( TPStrings
						.get("MENU_TOURITEMLIST_SETMARKER"));
				ButtonGroup group = new ButtonGroup();
				// A separator goes in wherever the family changes between consecutive marker
				// types; families 1, 1, 2 give a separator before the third entry.
				Integer lastfamily=null;
				for (TourItemMarkerType info : TourItemMarkerTypeList.getMarkerTypeList()) {
					if (lastfamily!=null && !lastfamily.equals(info.family)) {
						subMenu.addSeparator();
					}
					lastfamily=info.family;
					JRadioButtonMenuItem menuitem3 = new JRadioButtonMenuItem(
							info.name);
					group.add(menuitem3);
					menuitem3.addActionListener(this);
					subMenu.add(menuitem3);
					// Preselects the radio item whose id matches the item's current marker, and
					// passes the marker id as a string to onSetListMarkerType.
					if (touritem.getMarkerType() != null
							&& (info.id.equals(touritem.getMarkerType().id))) {
						menuitem3.setSelected(true);
					}
					menuitems.put(menuitem3, new UiClick.WithArg(this::onSetListMarkerType, ""+info.id));
				}

				popupMenu.add(subMenu);

				JMenu subMenu2 = new JMenu( TPStrings
						.get("MENU_TOURITEMLIST_SETMARKERPOS"));
				// Nine positions; the index k is passed as a string and parsed back in
				// onSetListMarkerPosition, and the entry equal to getMarkerPosition is
				// preselected.
				String[] Positions = {
						TPStrings.get("MENU_TOURITEMLIST_SETMARKERPOS1"),
						TPStrings.get("MENU_TOURITEMLIST_SETMARKERPOS2"),
						TPStrings.get("MENU_TOURITEMLIST_SETMARKERPOS3"),
						TPStrings.get("MENU_TOURITEMLIST_SETMARKERPOS4"),
						TPStrings.get("MENU_TOURITEMLIST_SETMARKERPOS5"),
						TPStrings.get("MENU_TOURITEMLIST_SETMARKERPOS6"),
						TPStrings.get("MENU_TOURITEMLIST_SETMARKERPOS7"),
						TPStrings.get("MENU_TOURITEMLIST_SETMARKERPOS8"),
						TPStrings.get("MENU_TOURITEMLIST_SETMARKERPOS9") };
				ButtonGroup group2 = new ButtonGroup();
				for (int k = 0; k < Positions.length; k++) {
					JRadioButtonMenuItem menuitem3 = new JRadioButtonMenuItem(
							Positions[k]);
					group2.add(menuitem3);
					if (touritem.getMarkerPosition() == k) {
						menuitem3.setSelected(true);
					}
					menuitem3.addActionListener(this);
					subMenu2.add(menuitem3);
					menuitems.put(menuitem3,  new UiClick.WithArg(this::onSetListMarkerPosition, ""+k));
				}

				popupMenu.add(subMenu2);
				JMenuItem menuitemB = new JMenuItem(TPStrings
						.get("MENU_TOURITEMLIST_RESETMARKER"));
				menuitemB.addActionListener(this);
				popupMenu.add(menuitemB);
				menuitems.put(menuitemB, new UiClick.WithArg(this::onResetListMarkerType, null));

				
			}

			popupMenu.show(e.getComponent(), e.getX(), e.getY());
		}
	}

	/**
	 * Two passes: the first counts items with a non-empty label so data can be sized exactly, and
	 * the second fills it. Both passes must apply the same skip and filter rules, or the array
	 * would have null slots or overflow.
	 */
	public void setData(Tour tour, boolean showall) {
		TourItem touritem;

		// Clearing first means the early return below leaves an empty list.
		list.setListData(new Object[0]);
		this.showall = showall;
		int count = 0;
		double distanceOffset = 0;
		double totalClimbOffset = 0;
		for (int j = 0; j < tour.getSize(); j++) {
			Day day = tour.getDay(j);

			int idxStart = 0;

			if (j > 0) {
				// Mirrors the same skip in the filling pass below so the counts agree.
				idxStart = 1; // Den ersten Punkt des nachfolgenden Tages
								// auslassen
			}

			for (int i = idxStart; i < day.getTourItems().size(); i++) {
				TourItem touritemp = (TourItem) day.getTourItems().get(i);
				Landmark landmark = touritemp.getLandmark();
				String s = null;
				if (!showall) {
					s = landmark.getName();
				} else {
					s = landmark.getNameOrID();
				}
				if ((s == null) || (s.length() == 0)) {
					continue;
				}

				count++;
			}
		}

		// With no named items, nothing further changes.
		if (count == 0) {
			return;
		}

		data = new Object[count];
		count = 0;
		for (int j = 0; j < tour.getSize(); j++) {
			Day day = tour.getDay(j);

			int idxStart = 0;

			if (j > 0) {
				idxStart = 1; // Den ersten Punkt des nachfolgenden Tages
								// auslassen
			}


			for (int i = idxStart; i < day.getTourItems().size(); i++) {
				TourItem touritemp = (TourItem) day.getTourItems().get(i);
				// Offsets grow after each day, so items of day j carry the summed length and climb
				// of days 0 to j-1; with day lengths 40 and 55 km, day 1 gets offset 40 and day 2
				// gets 95.
				touritem = new TourItem(touritemp, distanceOffset,totalClimbOffset);
				Landmark landmark = touritem.getLandmark();
				String s = null;
				if (!showall) {
					s = landmark.getName();
				} else {
					s = landmark.getNameOrID();
				}
				if ((s == null) || (s.length() == 0)) {
					continue;
				}

				data[count++] = touritem;
			}
			distanceOffset += day.getLength();
			totalClimbOffset += day.getTotalclimb();
		}

		list.setListData(data);
	}


	/**
	 * Writes a header row, then one row per list model element in the same column order. The name
	 * column uses the landmark's name or name/ID, not the custom name shown in the list. The
	 * marker column appears only if some item has a marker, and unmarked items get a single space.
	 */
	public String getContent(String delim, String linefeed) {
		StringBuffer sbRes = new StringBuffer();
		
		boolean bHasMarker=hasMarker();
		
		sbRes.append("Name");		
		sbRes.append(delim);
		sbRes.append(TPStrings.get("COMMON_DISTANCE") + " (km)");
		sbRes.append(delim);
		sbRes.append(TPStrings.get("COMMON_ALTITIUDE") + " (m)");
		sbRes.append(delim);
		sbRes.append(TPStrings.get("COMMON_CLIMB")+ " (m)");
		sbRes.append(delim);
		sbRes.append(TPStrings.get("COMMON_GRADIENT")+ " (%)");
		if (hasTime) {
			sbRes.append(delim);
			sbRes.append(TPStrings.get("COMMON_TIME")+ " (h)");
		}
		if (bHasMarker) {
			sbRes.append(delim);
			sbRes.append(TPStrings.get("COMMON_MARKER"));
		}
		sbRes.append(linefeed);
		
		for (int i = 0; i < list.getModel().getSize(); i++) {
			TourItem touritem = (TourItem) list.getModel().getElementAt(i);
			Landmark landmark = touritem.getLandmark();
			if (!showall) {
				sbRes.append(landmark.getName());
			} else {
				sbRes.append(landmark.getNameOrID());
			}
			sbRes.append(delim);
			sbRes.append(fmtDistance.format(touritem.getDistance()));
			sbRes.append(delim);
			sbRes.append(fmtAltitude.format(landmark.getAltitude()));
			sbRes.append(delim);
			sbRes.append(fmtAltitude.format(touritem.getTotalclimb()));

			String gradient="";
			if (!showall) {
				// The same sentinel rule as the renderer: no gradient gives an empty field.
				if (touritem.getGradientLastNamed()!=-Double.MAX_VALUE) {
					gradient=fmtDistance.format(touritem.getGradientLastNamed());
				}
			} else {
				if (touritem.getGradient()!=-Double.MAX_VALUE) {
					gradient=fmtDistance.format(touritem.getGradient());
				}
			}
			sbRes.append(delim);
			sbRes.append(gradient);

			if (hasTime) {
				sbRes.append(delim);
				sbRes.append(FormatUtils.formatTime(touritem.getTime(), true));
			}
			if (bHasMarker) {
				sbRes.append(delim);
				TourItemMarkerType markertype=touritem.getMarkerType();
				if (markertype==null) {
					sbRes.append(" ");
				} else {
					sbRes.append(markertype.name);
				}
			}
			sbRes.append(linefeed);
		}
		return sbRes.toString();
	}

	/**
	 * Returns true at the first item with a marker; an empty list gives false.
	 */
	public boolean hasMarker() {
		for (int i = 0; i < list.getModel().getSize(); i++) {
			TourItem touritem = (TourItem) list.getModel().getElementAt(i);
			if (touritem.getMarkerType()!=null) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * OutputStreamWriter without a charset encodes with the platform default; any exception is
	 * only printed.
	 */
	public void saveToFile(File outputfile, String delim) {
		try {
			OutputStreamWriter fOut = new OutputStreamWriter(
					new FileOutputStream(outputfile));

			fOut.write(getContent(delim,TourenplanerApp.LINEFEED));
			fOut.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs the handler registered for the clicked menu item. The hourglass cursor is reset in
	 * finally even if the handler throws, and sources with no entry are logged.
	 */
	@Override
	public synchronized void actionPerformed(ActionEvent event) {
		boolean bHandled = false;
		UiClick.WithArg fkt = menuitems.get(event.getSource());
		if (fkt != null) {
			HourglassReset hourglassReset = HourglassReset.hourglassCursor();
			try {
				fkt.click.onClick(event,fkt.arg, fkt.getUuid());
				bHandled = true;
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				hourglassReset.done();
			}
		}
		if (!bHandled) {
			System.out.println("Unbekannte event.getSource(): "
					+ event.getSource().getClass());
		}
	}
	
	
	/**
	 * The modal dialog blocks until it is closed.
	 */
	public void onEditBreak(ActionEvent event, String param, String uuid) {
		TourItem touritem = (TourItem) list.getSelectedValue();
		if (touritem == null) {
			return;
		}
		DelayEditDialog dialog = new DelayEditDialog(touritem);
		dialog.setModal(true);
		dialog.setVisible(true);
	}

	/**
	 * param is the marker id string built in maybeShowPoup; it is resolved through
	 * TourItemMarkerTypeList before both panels repaint.
	 */
	public void onSetListMarkerType(ActionEvent event, String param, String uuid) {
		TourItem touritem = (TourItem) list.getSelectedValue();
		if (touritem == null) {
			return;
		}
		if (param != null) {
			touritem.setMarkerType(TourItemMarkerTypeList.getTourItemMarkerType(param));
			profilepanel.repaint();
			routepanel.repaint();
		}

	}
	
	/**
	 * param is the position index as a string, for example "3" for the fourth entry. No repaint
	 * follows.
	 */
	public void onSetListMarkerPosition(ActionEvent event, String param, String uuid) {
		TourItem touritem = (TourItem) list.getSelectedValue();
		if (touritem == null) {
			return;
		}
		if (param != null) {
			touritem.setMarkerPosition(Integer.parseInt(param));
		}

	}
	/**
	 * A null marker type removes the icon from the row and from the export.
	 */
	public void onResetListMarkerType(ActionEvent event, String param, String uuid) {
		TourItem touritem = (TourItem) list.getSelectedValue();
		if (touritem == null) {
			return;
		}
		touritem.setMarkerType(null);
		profilepanel.repaint();
		routepanel.repaint();
	}
	
	/**
	 * The dialog starts with the custom name or, failing that, the landmark name. An empty answer
	 * clears the custom name, unchanged text leaves it alone, exceptions are ignored, and both
	 * panels repaint after any OK.
	 */
	public void onEditCustomName(ActionEvent event, String param, String uuid) {
		TourItem touritem = (TourItem) list.getSelectedValue();
		if (touritem == null) {
			return;
		}
		String s=touritem.getCustomName();
		if (s==null) {
			s=touritem.getLandmark().getName();
		}
		final String sNameBefore=s;
		
		ValueInputDialog dialog = new ValueInputDialog(
				TourenplanerApp.getMainWnd(),
				"DLG_VALUEINPUT_CUSTOMNAME_HEADER",
				"DLG_VALUEINPUT_CUSTOMNAME", null, 1,
				s);

		dialog.setVisible(true);
		if (!dialog.pressedOK) {
			return;
		}

		try {
			if (dialog.val==null || dialog.val.length()==0) {
				if (sNameBefore!=null) {
					touritem.setCustomName(null);
 
				}
			} else {
				if (!dialog.val.equals(sNameBefore)) {
					touritem.setCustomName(dialog.val);
				}
			}
		} catch (Exception e) {
		}
		profilepanel.repaint();
		routepanel.repaint();
	}

	public void onDeleteCustomName(ActionEvent event, String param, String uuid) {

		TourItem touritem = (TourItem) list.getSelectedValue();
		if (touritem == null) {
			return;
		}
		// A single space is non-null, so the renderer shows it instead of the landmark name, which
		// leaves the row visually unnamed.
		touritem.setCustomName(" ");
		profilepanel.repaint();
		routepanel.repaint();
	}
	
	public void onResetCustomName(ActionEvent event, String param, String uuid) {

		TourItem touritem = (TourItem) list.getSelectedValue();
		if (touritem == null) {
			return;
		}
		// Null makes the renderer fall back to the landmark's name again.
		touritem.setCustomName(null);
		profilepanel.repaint();
		routepanel.repaint();
	}
	
}
