/*
 * Builds the map panel's right-click popup menu and runs the action behind whichever entry is
 * clicked. handleContextMenu finds the tour item near the click on the current day and calls
 * poplateMenuFor. That method fills the menu with entries for inserting a new item, entries for
 * acting on the clicked existing item, and debug entries. Entries are created through a
 * MenuCreationHelper that is given this handler and the menuitems map, and actionPerformed looks
 * up the clicked component in that map. Picking a geosynonym peer rebuilds the same popup for that
 * peer and shows it again. Most edits run through the day's undo wrappers, then call onChange or
 * repaint the map later on the event thread.
 */
package de.elbelio.tourenplaner.client.gui;

import com.google.common.collect.ImmutableList;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.client.UiState;
import de.elbelio.tourenplaner.client.UiState.Insertmode;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.common.map.CustomPath;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.TourItem;
import de.elbelio.tourenplaner.common.tour.TourItem.DisconnectedTourItem;
import de.elbelio.tourenplaner.common.tour.TourItem.TYPE;
import de.elbelio.tourenplaner.common.tour.TourItem.TiMatcher;
import de.elbelio.tourenplaner.common.tour.TourItemMarkerType;
import de.elbelio.tourenplaner.common.tour.TourItemMarkerTypeList;
import de.elbelio.tourenplaner.common.tour.TourItemMarkerTypeList.ItemMarkerType;
import de.elbelio.tourenplaner.common.util.MenuCreationHelper;
import de.elbelio.tourenplaner.common.util.MenuCreationHelper.MenuBuilder;
import de.elbelio.tourenplaner.common.util.OtherUtils;
import de.elbelio.tourenplaner.common.util.QDSwing;
import de.elbelio.tourenplaner.common.util.QDebug;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContextMenuHandler implements ActionListener {
	
	private static final Logger LOG = LoggerFactory.getLogger(ContextMenuHandler.class);

	//JMenuItem --> closure
	private final Map<JComponent, UiClick.WithArg> menuitems = new HashMap<>();
	
	private final IMapPanelInterface mapPanel;
	private final UiState uiState;
	private final TourenplanerApp tpa;
	
	/**
	 * The app and uiState are taken from the panel once, here, so later calls use the instances
	 * that existed when the handler was built.
	 */
	public ContextMenuHandler(IMapPanelInterface mapPanel) {
		this.mapPanel=mapPanel;
		this.tpa=mapPanel.getTpa();
		this.uiState=tpa.uiState;
	}
	
	/**
	 * A fresh popup is built on every right-click; clickedItem is null when nothing lies within
	 * DELTA_POS_SCREEN of the click.
	 */
	public void handleContextMenu(MouseEvent event) {
		JPopupMenu popupMenu = new JPopupMenu();
		MenuCreationHelper mch = new MenuCreationHelper(this, menuitems, null);
		Day day = mapPanel.getTpa().getCurrentTour().getCurrentday();
		TourItem clickedItem = mapPanel.selectOnScreen(day, true, true, event, tpa.uiState.DELTA_POS_SCREEN, null);
		// itemIsChosenOne is false because the user has not yet picked among items that share a
		// position.
		poplateMenuFor(event, mch.builder(popupMenu), mch, day, clickedItem, false);
		popupMenu.show(event.getComponent(), event.getX(), event.getY());
	}
		
	
	/**
	 * menuitems is cleared first, so entries left from an earlier build, such as before a peer
	 * switch re-shows the menu, no longer resolve.
	 */
	private void poplateMenuFor(MouseEvent event, MenuBuilder popupMenu, MenuCreationHelper mch, Day day, TourItem clickedItem, boolean itemIsChosenOne) {
		menuitems.clear();		
		popupMenuForNewItems(day, clickedItem, event, popupMenu, mch);
		// Off-day items and empty spots get only the insert and debug entries; the geosynonym list
		// passed here makes popupMenuForExisting add its distance headline.
		if (clickedItem!=null && !clickedItem.isOffDay()) {
			popupMenu.addSeparator();
			popupMenuForExisting(day, clickedItem, itemIsChosenOne, event, popupMenu, clickedItem.getGeosynonyms(day));
		}
		addDebugIfActive(clickedItem, event, mch, popupMenu);
	}	


	//Point / clickedItem -> Neuer Context Item -> nicht clickedItem
	private void popupMenuForNewItems(Day day, TourItem prototype, MouseEvent event, MenuBuilder popupMenu, MenuCreationHelper mch) {
		
		
		// With no region at the click, regionLoaded and regionMissing are both false, so the
		// brouter and custom activation entries can appear below.
		Region region = tpa.findRegion(mapPanel.screenToUser(event));
		boolean regionLoaded = region!=null && TourenplanerEngine.isRegionLoaded(region.getID(), region.getCountry().getID());
		boolean regionMissing = region!=null && !regionLoaded;
		if (regionMissing) {
			popupMenu.add(mch.insertTriggerItem(null, TPStrings.get("NAVMENU_LOAD_REGION_x", region.getName()), "wegenetz.png", ()->{
				long regionId=region.getID();
				tpa.mapLoadRegionOnMapPanel(regionId, region.getCountry().getID(), null);		
			}));
		}

		// Without a clicked item only the load-region entry can appear; the activation entries at
		// the end are skipped as well.
		if (prototype==null) return;
		final Landmark landmark = prototype.getLandmark();
		TourItem cur=day.getCur();

		//insert landmark only if region is loaded or custom mode is active
		if (regionLoaded || uiState.isInsertCustom()) {
			
			List<TourItem> tourItems = day.getTourItems();
			int dayItemCount = tourItems.size();
			// An empty day with no current item offers a single start entry, inserted after
			// nothing.
			if (dayItemCount==0 && cur==null) {
				popupMenu.add(mch.insertTriggerItem(null, TPStrings.get("NAVMENU_START")+TPStrings.get("NAVMENU_INSERT_KEYHINT_FWD"), "Actions-flag-icon_16.png", day.undo.observedRunnable(()->{
					day.addLandmarkFromUi(landmark, Insertmode.INSERT_AFTER).commitOrAbort(day);
				})));
			
			//next to item
			} else if (cur!=null && !cur.isOffDay()) {

				// clickedCur also holds when the clicked item is a geosynonym of cur, so no one
				// inserts a landmark next to itself; clickedEnd and clickedStart compare landmark
				// identity.
				boolean isEnd = cur==day.getEnd();
				boolean isStart = cur==day.getStart();
				boolean clickedCur = cur==prototype || cur.getGeosynonyms(day).contains(prototype);
				boolean clickedEnd = landmark==day.getEnd().getLandmark();
				boolean clickedStart = landmark==day.getStart().getLandmark();
				// With one item, "insert before end" would be the same as a new start, so it needs
				// more than one item.
				if (isEnd) {
					if (!clickedCur) {
						if (!clickedEnd) {
							popupMenu.add(mch.insertTriggerItem( null, TPStrings.get("NAVMENU_NEW_END")+TPStrings.get("NAVMENU_INSERT_KEYHINT_FWD"), "Actions-flag-red-icon_16.png", day.undo.observedRunnable(()->{
								day.addLandmarkFromUi(landmark, Insertmode.INSERT_AFTER).commitOrAbort(day);
							})));
						}
						if (dayItemCount>1) {
							popupMenu.add(mch.insertTriggerItem(null,  TPStrings.get("NAVMENU_INSERT_BEFORE_END")+TPStrings.get("NAVMENU_INSERT_KEYHINT_BWD"), "nav_undo_green.png", day.undo.observedRunnable(()->{
								day.addLandmarkFromUi(landmark, Insertmode.INSERT_BEFORE).commitOrAbort(day);
							})));							
						}
					}
					if (!clickedStart)
						popupMenu.add(mch.insertTriggerItem(null,   TPStrings.get("NAVMENU_NEW_START")+(isStart ? TPStrings.get("NAVMENU_INSERT_KEYHINT_BWD") : ""), "Actions-flag-icon_16.png", day.undo.observedRunnable(()->{
							// cur is moved to the start first so that INSERT_BEFORE places the
							// landmark ahead of the whole day.
							day.setCur(day.getStart());
							day.addLandmarkFromUi(landmark, Insertmode.INSERT_BEFORE).commitOrAbort(day);
						})));
				}

				else if (isStart) {
					
					// Mirror of the end case: insertions before and after the start, with "after
					// start" only when more than one item exists.
					if (!clickedCur) {
						popupMenu.add(mch.insertTriggerItem(null, TPStrings.get("NAVMENU_NEW_START")+TPStrings.get("NAVMENU_INSERT_KEYHINT_BWD"), "Actions-flag-icon_16.png", day.undo.observedRunnable(()->{
							day.addLandmarkFromUi(landmark, Insertmode.INSERT_BEFORE).commitOrAbort(day);
						})));			
						if (dayItemCount>1) {
							popupMenu.add(mch.insertTriggerItem(null, TPStrings.get("NAVMENU_INSERT_AFTER_START")+TPStrings.get("NAVMENU_INSERT_KEYHINT_FWD"), "nav_redo_green.png", day.undo.observedRunnable(()->{
								day.addLandmarkFromUi(landmark, Insertmode.INSERT_AFTER).commitOrAbort(day);
							})));
						}
					}
					
					if (!clickedEnd)
						popupMenu.add(mch.insertTriggerItem(null, TPStrings.get("NAVMENU_NEW_END"), "Actions-flag-red-icon_16.png", day.undo.observedRunnable(()->{
							// cur is moved to the end so that INSERT_AFTER appends behind the
							// whole day.
							day.setCur(day.getEnd());
							day.addLandmarkFromUi(landmark, Insertmode.INSERT_AFTER).commitOrAbort(day);
						})));
				} 

				else {
					// cur lies between start and end, so the menu offers a new end, insertion on
					// either side of cur, and a new start.
					if (!clickedEnd)
						popupMenu.add(mch.insertTriggerItem(null,  TPStrings.get("NAVMENU_NEW_END"), "Actions-flag-red-icon_16.png", day.undo.observedRunnable(()->{
							day.setCur(day.getEnd());
							day.addLandmarkFromUi(landmark, Insertmode.INSERT_AFTER).commitOrAbort(day);
						})));
					
					if (!clickedCur) {
						// The description of cur is built once and shared by the labels of both
						// the "after" and "before" entries.
						String pointDescription =  cur.getNameALaCarte(true,true,true,true,false, true,true,"[]");
						popupMenu.add(mch.insertTriggerItem( null,  TPStrings.get("NAVMENU_INSERT_AFTER_x", pointDescription)+TPStrings.get("NAVMENU_INSERT_KEYHINT_FWD"), "nav_redo_green.png", day.undo.observedRunnable(()->{
							// A non-selectable cur is fixed before inserting beside it.
							if (!cur.isSelectable())
								day.fixWaypoint(cur);
							day.addLandmarkFromUi(landmark, Insertmode.INSERT_AFTER).commitOrAbort(day);
						})));
						popupMenu.add(mch.insertTriggerItem( null,  TPStrings.get("NAVMENU_INSERT_BEFORE_x", pointDescription)+TPStrings.get("NAVMENU_INSERT_KEYHINT_BWD"), "nav_undo_green.png", day.undo.observedRunnable(()->{
							if (!cur.isSelectable())
								day.fixWaypoint(cur);
							day.addLandmarkFromUi(landmark, Insertmode.INSERT_BEFORE).commitOrAbort(day);	
						})));
					}
									
					if (!clickedStart)
						popupMenu.add(mch.insertTriggerItem(null, TPStrings.get("NAVMENU_NEW_START"), "Actions-flag-icon_16.png", day.undo.observedRunnable(()->{
							day.setCur(day.getStart());
							day.addLandmarkFromUi(landmark, Insertmode.INSERT_BEFORE).commitOrAbort(day);
						})));
				}
			} else {
				// This branch covers a day with items but no cur, or a cur that is an off day; the
				// new-end entry appears only when cur is null or disconnected.
				if (cur==null || cur.isDisconnected()) {
					popupMenu.add(mch.insertTriggerItem(null, TPStrings.get("NAVMENU_NEW_END")+TPStrings.get("NAVMENU_INSERT_KEYHINT_FWD"), "Actions-flag-red-icon_16.png", day.undo.observedRunnable(()->{
						// Without an end item, an existing cur is fixed instead of moving cur to
						// the missing end.
						TourItem base=day.getEnd();
						if (base==null && cur!=null)
							day.fixWaypoint(cur);
						else
							day.setCur(base);
						day.addLandmarkFromUi(landmark, Insertmode.INSERT_AFTER).commitOrAbort(day);
					})));
				}
				popupMenu.add(mch.insertTriggerItem(null,   TPStrings.get("NAVMENU_NEW_START")+TPStrings.get("NAVMENU_INSERT_KEYHINT_BWD"), "Actions-flag-icon_16.png", day.undo.observedRunnable(()->{
					TourItem base=day.getStart();
					if (base==null && cur!=null)
						day.fixWaypoint(cur);
					else
						day.setCur(base);
					day.addLandmarkFromUi(landmark, Insertmode.INSERT_BEFORE).commitOrAbort(day);
				})));						
			}
			
			// Smart insertion needs a qdtp landmark, a qdtp routing mode, and two qdtp landmarks
			// in a row among the selectable items. Example: selectable items with landmarks qd,
			// non, qd, qd give test results false, false, false, true, so anyMatch succeeds.
			if (landmark.isQdtp() && tpa.currenRoutingMode().isQdtp && day.getTourItems().stream().filter(TourItem::isSelectable).anyMatch(new Predicate<TourItem>() {
				
				// The predicate is stateful, so its result depends on the sequential order of the
				// stream.
				boolean lastWasQd = false;
				
				@Override
				public boolean test(TourItem item) {
					boolean thisIsQd = item.isSelectable() && item.getLandmark().isQdtp();
					final boolean ret = thisIsQd && lastWasQd;
					lastWasQd=thisIsQd;
					return ret;
				}
			})) {
				popupMenu.add(mch.insertTriggerItem(null,   TPStrings.get("NAVMENU_INSERT_SMART"), "find.png", () -> {
						day.insertAnywhere(landmark);
					}));
			}
		} else if (!regionMissing) {
			//no loaded region here: offer to switch to brouter or custom mode
			popupMenu.add(mch.insertTriggerItem(null, TPStrings.get("NAVMENU_ACTIVATE_BROUTER"), "insert_brouter.png", ()->tpa.onInsertBrouter(null, "enable", null)));
			// Offered only when no region lies at the click and custom insertion is off; both
			// actions pass "enable".
			popupMenu.add(mch.insertTriggerItem(null, TPStrings.get("NAVMENU_ACTIVATE_CUSTOM"), "insert_custom.png", ()->tpa.onInsertCustomLandmark(null, "enable", null)));
		}
	}
	
	
	/**
	 * Active only when the debug setting equals the string "true"; the parameter holds the clicked
	 * item, which may be null.
	 */
	private void addDebugIfActive(TourItem offDay, MouseEvent event, MenuCreationHelper mch,	MenuBuilder popupMenu) {
		if ("true".equals(UserSettings.getInstance().key_DEBUG_UI.get())) {
			popupMenu.addSeparator();
			
			String text="offDay:"+offDay;
			popupMenu.add(mch.insertTriggerItem(null,   "rematch on "+text, "information2.png", ()->{
				int count=0;
				// The dialog repeats until the user chooses anything other than the first button.
				// Closing the dialog returns -1 and also ends the loop.
				while (true) {
		            Object options[] = QDSwing.dialogOptionButtons("rematch","LABEL_CANCEL");
		            int rc = JOptionPane.showOptionDialog(mapPanel.asComponent(), text+" neu matchen?", TPStrings.get ("COMMON_MSGBOX_TITLE"), JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, TourenplanerApp.getImageIcon("help2_48.png"), options, null);
		            if (rc != 0)
		                break;
					Day day = mapPanel.getTpa().getCurrentTour().getCurrentday();
					// Each round re-reads the current day and selects again at the original click
					// with TiMatcher.all, and count numbers the toasts.
					TourItem atPosition = mapPanel.selectOnScreen(day, false, true, event, tpa.uiState.DELTA_POS_SCREEN, TiMatcher.all);
					count++;
					QDebug.toastOnCurrentMap(text+" "+count+":"+atPosition);
				}
			}));
		}
	}
	
	/**
	 * The subject item is chosen like this: a chosen peer is used as is; with no peers, the found
	 * item is used alone; otherwise the day's cur is used if it is among the geosynonyms, else the
	 * last one. Example: geosynonyms [A,B,C] with cur=B give B; with cur elsewhere they give C.
	 */
	private void popupMenuForExisting(Day day, TourItem foundItemMaybePeer, boolean itemIsChosenOne, MouseEvent event, MenuBuilder addTo,  ImmutableList<TourItem> peersIncludingSelectedOrNullIfSubmenu) {
		MenuCreationHelper mch = addTo.mch();
		TourItem subjectItem;
		List<TourItem> peersIncludingSelf;
		if (itemIsChosenOne) {
			subjectItem=foundItemMaybePeer;
			peersIncludingSelf=subjectItem.getGeosynonyms(day);
		} else if (peersIncludingSelectedOrNullIfSubmenu==null || peersIncludingSelectedOrNullIfSubmenu.isEmpty()) {
			subjectItem=foundItemMaybePeer;
			peersIncludingSelf = ImmutableList.of();
		} else {
			ImmutableList<TourItem> geosynonyms = foundItemMaybePeer.getGeosynonyms(day);
			TourItem dayCur = day.getCur();
			if (geosynonyms.contains(dayCur)) {
				subjectItem=dayCur;
				peersIncludingSelf=geosynonyms;
			} else {
				subjectItem = geosynonyms.get(geosynonyms.size()-1);
				peersIncludingSelf=geosynonyms;
			}
		}
		
		// distanceQualifier stays empty here; it is still appended to each label.
		String distanceQualifier="";
		// The headline with the subject's distance appears whenever a peer list was passed, even
		// an empty one.
		if (peersIncludingSelectedOrNullIfSubmenu!=null) {
			String subhead = TPStrings.get("NAVMENU_PEER_AT_x", fmtRoundedIfNotShort(subjectItem.getDistance()));
			addTo.addHeadline(subhead);
		}

		// brouterActive is a constant true, so the brouter reroute entries depend only on their
		// other conditions.
		final boolean brouterActive = true;
		boolean fixItemAdded=false;
		List<TourItem> tourItems = day.getTourItems();
		// A disconnected item with a best fit is fixed at that best fit. The day is read again
		// when the entry is clicked, and the repaint is deferred to the event thread.
		if (subjectItem.isDisconnected() && subjectItem.asDisconnected().bestfit!=null) {
			DisconnectedTourItem detached = subjectItem.asDisconnected();
			Day.BestFit onOpen = detached.bestfit;
			addTo.add(mch.insertTriggerItem(null,   TPStrings.get ("BUTTON_TOOLTIP_FIXITEM")+distanceQualifier, "bullet_ball_green.png", ()->{
				mapPanel.getTpa().getCurrentTour().getCurrentday().fixWaypoint(onOpen);
				SwingUtilities.invokeLater(()->this.mapPanel.repaintMap());
			}));
			fixItemAdded=true;
			// The item at the detached path index decides which reroute entry is offered. A custom
			// path leads to the qdtp entry, offered only when neither bounding selectable item has
			// a custom landmark.
			TourItem oldNextTi= tourItems.get(detached.pathIndex);
			if (oldNextTi.getPathBefore() instanceof CustomPath) {
				final int oldBeforeIdx = day.findMatchingIndex(detached.pathIndex, 0, TourItem::isSelectable);
				final int oldAfterIdx = day.findMatchingIndex(detached.pathIndex-1, Integer.MAX_VALUE, TourItem::isSelectable);
				if (!tourItems.get(oldBeforeIdx).getLandmark().isCustom() && !tourItems.get(oldAfterIdx).getLandmark().isCustom()) {
					addTo.add(mch.insertTriggerItem(null,   TPStrings.get("MENU_CTX_REROUTE_QDTP")+distanceQualifier, "insert_qdtp.png", ()->{
						day.switchToQdtp(oldBeforeIdx, oldAfterIdx);
						SwingUtilities.invokeLater(()->this.mapPanel.repaintMap());
					}));
				}
			} else {
				if (brouterActive && onOpen!=null) {
					int oldBeforeIdx = day.findMatchingIndex(onOpen.pathIndex, 0, TourItem::isSelectable);
					int oldAfterIdx = day.findMatchingIndex(onOpen.pathIndex-1, Integer.MAX_VALUE, TourItem::isSelectable);
					// The label shows the stretch length and where it starts. Example: bounding
					// items at distances 12.0 and 15.5 give "3.5" at "12.0".
					addTo.add(mch.insertTriggerItem(null,TPStrings.get("MENU_CTX_REROUTE_BROUTER_x_AT_y", fmtRoundedIfNotShort(tourItems.get(oldAfterIdx).getDistance() - tourItems.get(oldBeforeIdx).getDistance()), fmtRoundedIfNotShort(tourItems.get(oldBeforeIdx).getDistance())), "insert_brouter.png", ()->{
						day.switchToBrouter(oldBeforeIdx, oldAfterIdx);
						 SwingUtilities.invokeLater(()->this.mapPanel.repaintMap());
					}));
				}
			}
		} 
		
		// Selectable items can be deleted, and the others fixed. fixItemAdded prevents a second
		// fix entry after the best-fit one.
		if (subjectItem.getType()==TYPE.SELECTABLE) {
			addTo.add(mch.insertTriggerItem(null,  TPStrings.get ("BUTTON_TOOLTIP_DELETEITEM")+distanceQualifier, "delete.png", ()->{
				removeWaypoint(subjectItem);
			}));
		} else if (!fixItemAdded) {
			addTo.add(mch.insertTriggerItem(null,   TPStrings.get ("BUTTON_TOOLTIP_FIXITEM")+distanceQualifier, "bullet_ball_green.png", ()->{
				day.fixWaypoint(subjectItem);
				SwingUtilities.invokeLater(()->this.mapPanel.repaintMap());
			}));
		}
		
		// The brouter reroute is offered for non-selectable items that the best-fit branch did not
		// cover. Items missing from the day's list are skipped, since the index would be negative.
		if ((!subjectItem.isDisconnected() || subjectItem.asDisconnected().bestfit==null) && subjectItem.getType()!=TYPE.SELECTABLE && brouterActive) {
			int ctxidx = tourItems.indexOf(subjectItem);
			if (ctxidx>=0) {
				final int oldBeforeIdx = day.findMatchingIndex(ctxidx, 0, TourItem::isSelectable);
				final int oldAfterIdx = day.findMatchingIndex(ctxidx-1, Integer.MAX_VALUE, TourItem::isSelectable);
				addTo.add(mch.insertTriggerItem(null, TPStrings.get("MENU_CTX_REROUTE_BROUTER_x_AT_y", fmtRoundedIfNotShort(tourItems.get(oldAfterIdx).getDistance() - tourItems.get(oldBeforeIdx).getDistance()), fmtRoundedIfNotShort(tourItems.get(oldBeforeIdx).getDistance())), "insert_brouter.png", ()->{
					day.switchToBrouter(oldBeforeIdx, oldAfterIdx);
					 SwingUtilities.invokeLater(()->this.mapPanel.repaintMap());
				}));
			}
		}

		
		// The checkbox starts from the item's current roadbook flag, and the handler toggles that
		// flag.
		boolean state=subjectItem.isShowInRoadbook();
		addTo.add(mch.insertCheckBoxMenuItem(null, state, TPStrings.get ("MENU_VIEW_SHOWIN_ROADBOOK")+distanceQualifier+" ...", (e,a,u)->onShowInRoadbook(e, a, u, subjectItem)));
		
		JMenu gpsMarkSub = new JMenu(TPStrings.get ("MENU_VIEW_MARKIN_MAP_GPS")+distanceQualifier);
		addTo.add(gpsMarkSub);		
		ButtonGroup group = new ButtonGroup();	
		// Five marker types share one radio group, and the button whose type equals the item's
		// marker type starts selected.
		EnumSet<ItemMarkerType> markers = EnumSet.of(ItemMarkerType.CATERING, ItemMarkerType.WATER, ItemMarkerType.TIMING, ItemMarkerType.WARN, ItemMarkerType.SUMMIT);
		for (ItemMarkerType marker : markers) {
			TourItemMarkerType type = TourItemMarkerTypeList.getTourItemMarkerType(marker);
			// The type id is handed to the helper alongside the handler, and onMarkInMapAndGps
			// resolves its param back to a marker type.
			mch.insertRadioButtonSymbolMenuItem(gpsMarkSub, group, type.equals(subjectItem.getMarkerType()), type.name, type.symbol, type.id.toString(), (e,a,u)->onMarkInMapAndGps(e, a, u, subjectItem));
		}
		addTo.add(mch.insertMenuItem(null, TPStrings.get ("MENU_VIEW_RESET_ALL_MARKS")+distanceQualifier, (e,a,u)->onResetAllMarks(e, a, u, subjectItem)));
		
		// The peer list appears only when more than one item shares the position.
		if (peersIncludingSelf.size()>1) {
			ButtonGroup group1 = new ButtonGroup();
			addTo.addSeparator();
			for (TourItem peer : peersIncludingSelf) {
				// Icon order: the item's roadbook marker icon, else green for the current
				// selectable item, red for other selectable items, and grey for non-selectable
				// ones.
				ImageIcon symbol=null;
				if (peer.getMarkerType()!=null) {
					symbol=peer.getMarkerType().roadbookSmall;
				}
				if (symbol==null) {
					if (peer.isSelectable()) {
						if (peer==day.getCur())
							symbol=ImageProvider.getImageIcon("bullet_ball_green.png");
						else
							symbol=ImageProvider.getImageIcon("bullet_ball_red.png");
					} else {
						symbol=ImageProvider.getImageIcon("bullet_ball_grey.png");
					}
				}
				String txt = TPStrings.get ("NAVMENU_PEER_AT_x", fmtRoundedIfNotShort(peer.getDistance()));
				// Picking a peer clears the menu, moves cur to the peer only if cur was among the
				// peers, then rebuilds with the peer as the chosen one. The cast requires addTo to
				// wrap a JPopupMenu, as handleContextMenu builds it.
				JRadioButtonMenuItem menuItem = mch.insertRadioButtonSymbolMenuItem(null, group1, peer==foundItemMaybePeer, txt, null, null, (e,a,u)->{
					addTo.clear();
					if (peersIncludingSelf.contains(day.getCur())) {
						day.setCur(peer);
					}
					poplateMenuFor(event, addTo, mch, day, peer, true);
					((JPopupMenu)addTo.raw()).show(event.getComponent(), event.getX(), event.getY());
				});
				menuItem.setIcon(symbol);
				addTo.add(menuItem);
			}
		}
	}
	
	
	
	/**
	 * This pattern groups thousands and always keeps one decimal: 1234.56 becomes "1,234.6" with
	 * locale-dependent separators, and 0.04 becomes "0.0".
	 */
	static final DecimalFormat fmtDistance = new DecimalFormat("###,##0.0");
	static String fmtRoundedIfNotShort(double d) {
		return fmtDistance.format(d);
	}
	
	/**
	 * The day is read when the entry is clicked, and the deletion is recorded as an undo delta.
	 */
	private void removeWaypoint(TourItem contextItem) {
		Day day = this.mapPanel.getTpa().getCurrentTour().getCurrentday();
		day.undo.observeDelta(()->day.deleteTourItem(contextItem, uiState));
	}
	
	/**
	 * Marker, GPS marker, roadbook flag and all three names are cleared, but the day is notified
	 * only if a marker had been set.
	 */
	public void onResetAllMarks(ActionEvent event, String param, String uuid, TourItem contextItem) {
		if (contextItem != null) {
			boolean hadMarker=contextItem.getMarkerType()!=null || contextItem.getGPSMarkerType()!=null;
			contextItem.setMarkerType(null);
			contextItem.setGPSMarkerType(null);
			contextItem.setShowInRoadbook(false);
			contextItem.setRoadbookName(null);
			contextItem.setGPSName(null);
			contextItem.setCustomName(null);
			LOG.debug("Item {} ist in Karte und GPS nicht mehr markiert", contextItem.getLandmark().getNameOrID());
			if (hadMarker) {
				Day day = this.mapPanel.getTpa().getCurrentTour().getCurrentday();
				day.onChange();
			}
		}
	}

	/**
	 * A cancelled name prompt leaves the flag unchanged; the day comes from the application
	 * singleton, not from the panel.
	 */
	public void onShowInRoadbook(ActionEvent event, String param, String uuid, TourItem contextItem) {
		if (contextItem != null && checkCustomName(contextItem)) { 
			contextItem.setShowInRoadbook(!contextItem.isShowInRoadbook());
			LOG.debug("Item {} wird im Roadbook angezeigt", contextItem.getLandmark().getNameOrID());
			TourenplanerApp.getApplicationInstance().getCurrentTour().getCurrentday().onChange();
		}
	}
	
	/**
	 * Choosing the type the item already has does nothing. A new marker also turns roadbook
	 * display on, and a null type clears the GPS marker.
	 */
	public void onMarkInMapAndGps(ActionEvent event, String param, String uuid, TourItem contextItem) {
		TourItemMarkerType type = TourItemMarkerTypeList.getTourItemMarkerType(param);
		if (contextItem != null && (contextItem.getMarkerType()==null || contextItem.getMarkerType()!=type) && checkCustomName(contextItem)) {
			contextItem.setMarkerType(type);
			contextItem.setGPSMarkerType(type==null ? null : type.symbolTCX);
			contextItem.setShowInRoadbook(true);	
			Day day = this.mapPanel.getTpa().getCurrentTour().getCurrentday();
			day.onChange();
		}
	}

	/**
	 * The prompt appears only when both the landmark name and the roadbook name are empty, and it
	 * returns false only when the user cancels.
	 */
	private boolean checkCustomName(TourItem item) {
		if (OtherUtils.isEmpty(item.getLandmark().getName()) && OtherUtils.isEmpty(item.getRoadbookName())) {
			ValueInputDialog dialog = new ValueInputDialog(TourenplanerApp.getMainWnd(), "DLG_VALUEINPUT_CUSTOMNAME_HEADER", "DLG_VALUEINPUT_CUSTOMNAME", null, 1, "");
			dialog.setVisible(true);
			if (!dialog.pressedOK) {
				return false;
			}
			// The entered value becomes the custom, roadbook and GPS name at once.
			item.setCustomName(dialog.val);
			item.setRoadbookName(dialog.val);
			item.setGPSName(dialog.val);
		}
		return true;
	}
	
	
	/**
	 * Resolves the clicked component to its stored action and runs it with the stored argument and
	 * UUID.
	 */
	@Override
	public void actionPerformed(ActionEvent event) {
		boolean bHandled = false;
		
		UiClick.WithArg fkt = menuitems.get(event.getSource());
		// Clearing happens before the action runs, because a peer switch refills menuitems while
		// it runs and clearing afterwards would remove the new entries.
		menuitems.clear();
		if (fkt!=null) {
			try {
				fkt.click.onClick(event, fkt.arg, fkt.getUuid());
				bHandled=true;
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		}
		
		// An action that threw leaves bHandled false, so it is logged as an unknown source even
		// though it was found.
		if (!bHandled){
			LOG.error("Unbekannte event.getSource(): {}", event.getSource().getClass());
		}
		
	}
}
