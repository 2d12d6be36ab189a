/*
 * Turns mouse input on the map panel into selection, route replanning, rectangle zoom, panning and
 * landmark insertion for the current day of the current tour, and keeps the insert settings these
 * actions use. A press records where it started and picks the tour item to drag. A drag then asks
 * the day for an alternative route through the landmark under the pointer. A release either
 * applies that alternative inside the day's undo, finishes a shift-zoom, or goes on to insert or
 * select. Key-held insert modes are stacked by pushInsertmode/popInsertmode, which may make the
 * day's start or end item current for a while. clearMouseInteraction resets the shared drag fields
 * when a release was missed.
 */
package de.elbelio.tourenplaner.client;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import de.elbelio.tourenplaner.client.StatusOrTourItem.InsertStatus;
import de.elbelio.tourenplaner.client.gui.DrawSettings;
import de.elbelio.tourenplaner.client.gui.GPSPathEditDialog;
import de.elbelio.tourenplaner.client.gui.IMapPanelInterface;
import de.elbelio.tourenplaner.client.gui.SelectEdit;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.MapList;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Pathlike;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.common.map.SplitLandmark;
import de.elbelio.tourenplaner.common.map.UserLandmark;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.tour.TourItem;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;
import de.elbelio.tourenplaner.common.util.OsCompatibility;
import de.elbelio.tourenplaner.common.util.QDSwing;
import de.elbelio.tourenplaner.dataimport.ImportedData;
import de.elbelio.tourenplaner.dataimport.ImportedPath;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UiState {

	private static final Logger LOG = LoggerFactory.getLogger(UiState.class);

	/**
	 * Click behaviour chosen for the map. The button choice is kept in insertmode, and key-held
	 * overrides are kept in insertmodeOverrides.
	 */
	public enum Insertmode {
		/**
		 * <b>'Neutral'</b> mode: Just selects the touritem under the cursor (or nearest) as the current touritem, without changing it's position in the tour.
		 */
		INSERT_NONE,
		/**
		 * Insert landmark positioned near the cursor after an existing item, as the current item. 
		 */
		INSERT_AFTER,
		/**
		 * Insert landmark positioned near the cursor before an existing item as the current item.
		 */
		INSERT_BEFORE,
		/**
		 * When clicking or framing paths with LMB, selet these and show the tools menu for the "SelectedPaths".
		 */
		SELECT_PATH
	}

	private final TourenplanerApp tpa;
	/**
	 * Determines the method of insertion ('insertBrouter' and 'insertQDTP' determine the things that will be inserted)
	 */
	private Insertmode insertmode = Insertmode.INSERT_NONE;
	/**
	 * Modes pushed while keys are held, with the newest at the head. pushInsertmode removes an
	 * earlier copy before pushing, so each mode appears at most once.
	 */
	private final ArrayDeque<Insertmode> insertmodeOverrides = new ArrayDeque<>();
	/**
	 * Snap radius in screen pixels, read once from user settings. It is the pick distance for
	 * selectOnScreen, the geosynonym hit test and the path search in mouseClicked.
	 */
	public final int DELTA_POS_SCREEN;
	/**
	 * While true, a plain (non-insert) release on an empty day that has a current item asks
	 * whether to start the tour there.
	 */
	protected boolean askForTourStart = true;
	public boolean disableOrtSelection=false;				// dirty...

	// browse support
	private Landmark lasthotel=null;
	/**
	 * Paths picked in path-select mode. mouseClicked replaces or extends this list, and every
	 * insertItem call empties it.
	 */
	private final List<Path> selectedPaths = new ArrayList<>();
	public final List<Landmark> taggedLandmarks = new ArrayList<>();
	/**
	 * Point on a visible imported GPS path nearest a release that hit no tour item. Selecting a
	 * path or inserting a landmark sets it back to null.
	 */
	public Landmark gpsEditLandmark=null;

	private boolean insertCustom = false;
	private boolean insertBrouter = false;
	/**
	 * Enabled by default. While true, drags only replan through landmarks pinned to their path,
	 * and clicks in a region that is not loaded load it instead of inserting.
	 */
	private boolean insertQdtp = true;
	

	public final DrawSettings drawsettings = new DrawSettings();

	public TourItem lastTourItem=null;

	public Landmark lasttooltipitem=null;
	public long lasttooltip_x=-1;
	public long lasttooltip_y=-1;

	public UiState(TourenplanerApp tpa) {
		this.tpa = tpa;
		UserSettings.getInstance().key_DEBUG_UI.get();


		// Fixed for the lifetime of this object, so changing the setting later has no effect here.
		DELTA_POS_SCREEN=UserSettings.getInstance().key_MAP_CLICK_SNAP_PIXELS.getInt();
	}

	/**
	 * Changes only the button mode. Key-held overrides in insertmodeOverrides are unaffected.
	 */
	public void setInsertmode(final Insertmode insertMode) {
		insertmode=insertMode;
	}
	
	/**
	 * The day's real current item (null or an off-day) that pushInsertmode displaced; null when no
	 * substitution is in effect.
	 */
	private TourItem keyInsertCurSubstituteDiscoTi=null;
	/**
	 * The start or end item that pushInsertmode made current in place of the displaced item.
	 */
	private TourItem keyInsertCurSubstituteStartEnd=null;
	/**
	 * Moves the mode to the head of the override stack. For INSERT_AFTER/INSERT_BEFORE on a
	 * non-empty day whose current item is null or an off-day, it makes the end item (after) or
	 * start item (before) current, so a following insert lands at that end of the day.
	 */
	public void pushInsertmode(final Insertmode insertMode) {
		insertmodeOverrides.remove(insertMode);
		insertmodeOverrides.push(insertMode);
		
		if ((insertMode==Insertmode.INSERT_AFTER) || (insertMode==Insertmode.INSERT_BEFORE)) {
			final Day day=tpa.getCurrentTour().getCurrentday();
			if ((day!=null) && (!day.getTourItems().isEmpty())) {
			
				final TourItem cur=day.getCur();
				if ((cur==null) || (cur.isOffDay())) {
					// don't want to remember the offday as current item -> use a start or end item as a mark
					keyInsertCurSubstituteStartEnd=(insertMode==Insertmode.INSERT_AFTER)?day.getEnd():day.getStart();
					keyInsertCurSubstituteDiscoTi=cur;
					day.setCur(keyInsertCurSubstituteStartEnd);	// TODO force?
				}
			}
		}
		
	}
	/**
	 * Removes the mode wherever it sits in the stack, not only at the head. The displaced item is
	 * restored only if the substitute is still current, so a selection made in the meantime is
	 * kept. When the displaced item was null, nothing is restored and the substitute reference
	 * stays set.
	 */
	public void popInsertmode(final Insertmode insertMode) {
		insertmodeOverrides.remove(insertMode);

		if (keyInsertCurSubstituteDiscoTi!=null) {
			final Day day=tpa.getCurrentTour().getCurrentday();
			final TourItem cur=day.getCur();
			if (cur==keyInsertCurSubstituteStartEnd) {
				day.setCur(keyInsertCurSubstituteDiscoTi);
			}
			keyInsertCurSubstituteDiscoTi=null;
			keyInsertCurSubstituteStartEnd=null;
		}
	}

	/**
	 * Returns the button mode only; key-held overrides are read with getKeyInsertMode.
	 */
	public Insertmode getButtonInsertMode() {
		return insertmode;
	}

	/**
	 * Alt held at the time of the event forces insert-before; otherwise only the button mode
	 * INSERT_BEFORE does. Key-held overrides are not consulted.
	 */
	public boolean isInsertBefore(final MouseEvent event) {
		{
			final int modifiers = event.getModifiersEx();
			if ((modifiers & MouseEvent.ALT_DOWN_MASK)>0)
				return true;

		}

		final UiState.Insertmode insertmode=getButtonInsertMode();
		if(insertmode==UiState.Insertmode.INSERT_BEFORE){
			return true;
		}
		return false;
	}

	/**
	 * ArrayDeque.peek returns null when no override is held.
	 */
	public Insertmode getKeyInsertMode() {
		return insertmodeOverrides.peek();
	}

	public void setAskForTourStart(final boolean askForTourStart) {
		this.askForTourStart=askForTourStart;
	}
	public boolean getAskForTourStart() {
		return this.askForTourStart;
	}

	// start item was selectable or null, mouse is still down
	/**
	 * Mouse button is still down (temporary selection)
	 */
	TourItem startDragCur=null;
	/**
	 * Mouse button is still down (temporary selection)
	 */
	Point dragStartedAtAndNotOverThreshold=null;
	/** Mouse has been moved since click on previous mouse button press*/
	boolean hasDragged=false;
	/**
	 * Result of the latest day.tryAlternative during a drag. A non-null value triggers a repaint.
	 */
	Landmark lastDragTemp=null;

	/**
	 * Replans only when mousePressed grabbed an item and path-select is off. Within 10 pixels of
	 * the press it does nothing. After that it looks for a QDTP landmark other than the dragged
	 * one under the pointer and asks the day for an alternative route through it, starting from
	 * idxPathStartPlanning or idxTourItemStartPlanning. Otherwise, a shift drag resizes the zoom
	 * rectangle and a plain left drag pans the map.
	 */
	public void mouseDragged(final MouseEvent event,final IMapPanelInterface mapPanel) {
		hasDragged=true;

		if ((startDragPlanning!=null) && !isPathSelect(event)) {
			// For example, a press at (100,100) and a drag to (106,107) is about 9.2 pixels away
			// and is ignored. Once the threshold is crossed the field is nulled, so later small
			// moves still replan, and mouseReleased takes the null as proof the threshold was
			// passed.
			if ((dragStartedAtAndNotOverThreshold!=null) && (dragStartedAtAndNotOverThreshold.distance(event.getX(), event.getY())<10)) {
				return;
			}
			dragStartedAtAndNotOverThreshold=null;

			final Tour tour = tpa.getCurrentTour();
			final Day day = tour.getCurrentday();
			boolean bNeedRepaint = false;

			//2do the real case when they are two paths beneath the mouse cursor will probably not work

			lastDragTemp = null;
			
			// The filter skips the dragged landmark itself and admits only QDTP landmarks, so any
			// target found differs from the drag source.
			final TourItem newdropTi = mapPanel.selectOnScreen(day, true, true, event, DELTA_POS_SCREEN, (c)-> {
				return ((c.getLandmark()!=startDragPlanning) && (c.getLandmark().isQdtp()));
			});
					
			if (newdropTi!=null) {
				
				
					final Landmark l = newdropTi.getLandmark();


					// Because the filter admits only QDTP landmarks, the branch depends on
					// isInsertQdtp(). When it is true the alternative is pinned to the landmark's
					// path; when it is false a null path lets the day route to the position
					// freely.
					if (isInsertQdtp() && l.isQdtp()) {
						if ( l.isSplit()) {
							// A split landmark carries the path it lies on and its distance along
							// it, which fix the alternative exactly on that path.
							final SplitLandmark sl=(SplitLandmark)l;
							lastDragTemp = day.tryAlternative(idxPathStartPlanning,idxTourItemStartPlanning, sl.knownToBeOnPath, sl.getPosition(), sl.distanceOnPath);
						} else {
							// A non-split landmark without paths yields no alternative, so
							// lastDragTemp stays null and the map is not repainted.
							if (!l.getPaths().isEmpty()) {
								// two non-split landmarks should never be on one path
								lastDragTemp = day.tryAlternative(idxPathStartPlanning,idxTourItemStartPlanning, l.getPaths().get(0), l.getPosition(), Double.NaN);
							}
						}
	
					} else {
						// with insertQDTP disabled, allow routing to any landmark, not only to qdtp landmarks.
						lastDragTemp = day.tryAlternative(idxPathStartPlanning,idxTourItemStartPlanning, (Pathlike)null, l.getPosition(), Double.NaN);
					}
			}

			// Repaints only when the day produced an alternative to show.
			if (bNeedRepaint || lastDragTemp!=null)
				mapPanel.repaintMap();

		} else {

			// Shift held during a drag updates the zoom rectangle that mouseReleased turns into an
			// extent.
			if ( (event.getModifiers() & InputEvent.SHIFT_MASK) == InputEvent.SHIFT_MASK) {
				mapPanel.rectZoom(event);
			} else if (event.getModifiers()==InputEvent.BUTTON1_MASK){

				// Every pan call passes the original press point and the current point, so the
				// offset is measured from the press rather than from the previous sample.
				if (m_StartPoint==null) {
					m_StartPoint=mapPanel.screenToUser(new Point2D.Float(event.getX(),event.getY()));
				} else {
					m_EndPoint=mapPanel.screenToUser(new Point2D.Float(event.getX(),event.getY()));
					// TODO: perf: it would be fast enough to just compute a delta to the original startpoint
					mapPanel.dragGraphic((float)m_StartPoint.getX(), (float)m_EndPoint.getX(),(float)m_StartPoint.getY(), (float)m_EndPoint.getY());
				}
			}
		}
	}
	
	/**
	 * May be called externally to reset all mouse interaction, in case a modal dialog prevented us from detecting the release of a button etc
	 */
	public void clearMouseInteraction() {
		// Resets every drag, zoom and release-toggle field so the next press starts fresh.
		// toggleGeosynonymsOnRightIfCur, the key-insert substitutes and the path selection are
		// left as they are.
		startDragPlanning = null;
		startDragItem = null;
		startDragCur = null;
		dragStartedAtAndNotOverThreshold = null;
		lastDragTemp = null;
		idxPathStartPlanning=-1;
		idxTourItemStartPlanning=-1;
		hasDragged = false;
		m_StartPoint = null;
		m_StartPointScreen=null;
		m_EndPoint = null;
		itemOnRelease=null;
	}

	/**
	 * True while the day's current item is the start/end substitute placed by pushInsertmode.
	 */
	public boolean isJustAKeyInsertCur() {
		final TourItem cur=this.tpa.getCurrentTour().getCurrentday().getCur();
		return (cur!=null) && (cur==keyInsertCurSubstituteStartEnd);
	}
	
	/**
	 * TODO: The result might pick without maxdistance restriction and maybe should use substitute homes?
	 * @return A landmark to display and use for comparison of distances or null. 
	 */
	public Landmark landmarkForNonRouting() {
		// While the substitute is current and a displaced item exists, this returns the displaced
		// item's landmark, so displays and distance comparisons use the item that was current
		// before rather than the start/end mark.
		final Day day=this.tpa.getCurrentTour().getCurrentday();
		if (day==null)
			return null;
		final TourItem cur=day.getCur();
		if (cur==null)
			return null;
		
		if ((cur==keyInsertCurSubstituteStartEnd) && (keyInsertCurSubstituteDiscoTi!=null))
			return keyInsertCurSubstituteDiscoTi.getLandmark();
		return cur.getLandmark();
	}

	/**
	 * TODO never assume the current item will be the same (think of inserts by mouse that change the value)
	 * @return landmark instance if not current instance, or null
	 */
	public Landmark displacedFromKeyInertedOrNull() {
		// Same test as landmarkForNonRouting, but returns null whenever no displaced item stands
		// behind the current one.
		final Day day=this.tpa.getCurrentTour().getCurrentday();
		if (day==null)
			return null;
		final TourItem cur=day.getCur();
		if (cur==null)
			return null;
		if ((cur==keyInsertCurSubstituteStartEnd) && (keyInsertCurSubstituteDiscoTi!=null))
			return keyInsertCurSubstituteDiscoTi.getLandmark();
		return null;
	}

	/**
	 * Landmark of the item grabbed on press. A non-null value enables drag replanning, and
	 * mouseReleased clears it after applying the alternative.
	 */
	Landmark startDragPlanning=null;
	TourItem startDragItem=null;
	/**
	 * Where replanning starts. mousePressed sets idxTourItemStartPlanning to -1 whenever it uses
	 * the path index, and sets idxPathStartPlanning to -1 whenever it uses the item index.
	 */
	int idxPathStartPlanning=-1;
	int idxTourItemStartPlanning=-1;

	/**
	 * Press position in map (user) coordinates, used for panning and as one corner of the zoom
	 * extent.
	 */
	Point2D.Double m_StartPoint = null;

	/**
	 * Press position in screen pixels, used for the 15-pixel zoom threshold and the moved-or-not
	 * test on release.
	 */
	Point2D.Double m_StartPointScreen = null;

	Point2D.Double m_EndPoint = null;
	
	/**
	 * After mouse release to switch between geosynonyms (on disconnected tourItems)
	 */
	TourItem itemOnRelease=null;

	public boolean isInsertCustom() {
		return this.insertCustom;
	}

	public boolean isInsertBrouter() {
		return this.insertBrouter;
	}

	public boolean isInsertQdtp() {
		return this.insertQdtp;
	}
	
	public void setInsertCustom(final boolean insertCustom) {
		this.insertCustom = insertCustom;
	}
	

	public void setInsertBrouter(final boolean insertbrouter) {
		this.insertBrouter = insertbrouter;
	}

	public void setInsertQdtp(final boolean insertqdtp) {
		this.insertQdtp = insertqdtp;
	}

	public Landmark getLasthotel() {
		return lasthotel;
	}

	/**
	 * Returns the live list, so callers that change it change the selection itself, as
	 * mouseClicked does.
	 */
	public List<Path> getSelectedPaths() {
		return selectedPaths;
	}

	public void resetSelectedPaths() {
		selectedPaths.clear();
	}

	public void addSelectedPath(final Path path){
		selectedPaths.add(path);
	}

	/**
	 * Acts only in path-select mode; other clicks are handled on release. It finds the path
	 * nearest the click across the whole current region. Without Ctrl/Meta the selection is
	 * replaced; with it the path is added. A path already selected is not added twice, and
	 * onPathSelected fires only for a newly added path.
	 */
	public void mouseClicked(final MouseEvent event, final IMapPanelInterface mapPanel) {
		final int xScreenpos = event.getX();
		final int yScreenpos = event.getY();

		// Negative coordinates lie outside the map; mousePressed forwards presses with y<0 to the
		// tabbed pane.
		if (yScreenpos < 0 || xScreenpos < 0){
			return;
		}

		final MapList maps=MapList.getInstance();

		{
			final int modifiers = event.getModifiersEx();
			if (isPathSelect(event)) {				
				// Find the path in the whole current region (not only the visible part)
				final Point2D.Double p1 = mapPanel.screenToUser(xScreenpos,yScreenpos, new Point2D.Double());
				// The tolerance is the snap radius converted to meters at the click's screen row.
				// For example, at 25 m per pixel with a radius of 8 pixels, a path within 200 m
				// qualifies.
				final Path path=maps.guessBestPathFit(p1,
						mapPanel.mouseMetersPerLonPixelAtLatPixel(event.getY())*DELTA_POS_SCREEN, true,  null, false, null);

				if (path!=null) {

					final List<Path> selectedairwaycorridors = getSelectedPaths();

					// Uses the Ctrl/Meta mask from OsCompatibility, so the add-to-selection key
					// follows the platform.
					if( (modifiers & (OsCompatibility.KE_CTRLMETA_DOWN_MASK)) == 0) {
						selectedairwaycorridors.clear();
					}

					if (selectedairwaycorridors.contains(path)) {
						// Prior selection only
					} else {
						// TODO: new dialog to select/deselect in list?
						selectedairwaycorridors.add(path);
						tpa.onPathSelected();
					}
					
					// Selecting a path drops any GPS edit position and closes the edit popup.
					this.gpsEditLandmark=null;
					SelectEdit.hide();

					mapPanel.repaintMap();
				}
				return;
			}
		}

	}

	/**
	 * @return true if left clicking or framing will select paths instead of placing landmarks
	 */
	private boolean isPathSelect(final MouseEvent event) {
		final int modifiers = event.getModifiersEx();
		final boolean shiftPressed=(modifiers & MouseEvent.SHIFT_DOWN_MASK)>0;
		final boolean altPressed=(modifiers & MouseEvent.ALT_DOWN_MASK)>0;
		if (shiftPressed && altPressed) {
			return true;
		}
		if	( (getButtonInsertMode()==Insertmode.SELECT_PATH) ) {
			if (altPressed)
				return false;
			return true;
		}
		
		return false;
	}

	
	/**
	 * If mousePressed prepared a geosynonym to switch to, it is made current and nothing else
	 * happens. Otherwise a click in an unloaded region loads that region. Failing both, the
	 * nearest item within the snap radius becomes current; when nothing is near, the current item
	 * becomes null.
	 */
	private void mouseReleaseToSelect(final MouseEvent e, final IMapPanelInterface mapPanel) {
		final Day day=tpa.getCurrentTour().getCurrentday();

		if (itemOnRelease!=null) {
			day.setCur(itemOnRelease);
			mapPanel.repaintMap();
			return;
		}

		if (mouseClickToLoad(mapPanel, mapPanel.screenToUser(e))) 
			return;

		final TourItem ti = mapPanel.selectOnScreen(day, true, true, e, DELTA_POS_SCREEN, 
				null); 
		day.setCur(ti);
		mapPanel.repaintMap();
	}

	/**
	 * Dont allow to select landmarks or route and report distance outside region we have lowres coordinates...
	 * @return true if we reported but not routed
	 */
	private boolean mouseClickToLoad(final IMapPanelInterface mapPanel, final Point2D.Double p1) {
		// Active only with QDTP insertion. A point in a known region that is not loaded requests
		// loading by the id string "country,region" and returns true so the caller stops. Outside
		// any region, or in a loaded one, it returns false.
		if (isInsertQdtp()) {
			final Region r = tpa.findRegion(new Position3D(p1.x,p1.y));
			if ((r!=null) && (!TourenplanerEngine.isRegionLoaded(r.getID(),r.getCountry().getID()))) {
				tpa.onMapLoadRegion(null, r.getCountry().getID() + "," +r.getID(),null);
				mapPanel.repaintMap();
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The reference item is startDragCur (the current item before mousePressed replaced it) or,
	 * failing that, the day's current item. The target is the nearest item under the pointer other
	 * than the current one. With no target, the release looks for a visible imported GPS path
	 * instead.
	 */
	private void mouseReleaseToInsert(final MouseEvent event, final IMapPanelInterface mapPanel) {
		final Day day = tpa.getCurrentTour().getCurrentday();

		if (mouseClickToLoad(mapPanel, mapPanel.screenToUser(event))) {
			return;
		}
		
		Landmark toMark = null;
		final TourItem curBefore = (startDragCur!=null)?startDragCur:day.getCur();
		
		final TourItem ti = mapPanel.selectOnScreen(day, true, true, event, DELTA_POS_SCREEN, 
				(t) -> {return (t!=day.getCur());});
		if (ti!=null) {
			toMark = ti.getLandmark();
		}

		// Effectively final copy so that the undo lambda can capture it.
		final Landmark toMark2 = toMark;

		
		// The changes made inside this lambda, such as anchor conversion and insertion, are
		// recorded by the day's undo as one delta.
		day.undo.observeDelta(()->{
		
			boolean bNeedRepaint = false;
			if (toMark2 != null) {
				TourItem inserted=null;
				final TourItem oldCur=curBefore;
				if (oldCur==null){
					inserted = insertItem(tpa, mapPanel.asComponent(), toMark2,false);
				} else {

					final TourItem.TYPE typeBefore=oldCur.getType();
	
					TourItem newCur=oldCur;
					final boolean insertBefore = isInsertBefore(event);
	
	
					// A generated item is replaced with a selectable one so that it can serve as
					// the insertion anchor.
					if (typeBefore==TourItem.TYPE.GENERATED) {
						newCur = day.replaceWithType(oldCur, TourItem.TYPE.SELECTABLE);
					} else if (typeBefore==TourItem.TYPE.DISCONNECTED) {
						final TourItem.DisconnectedTourItem discoTi= oldCur.asDisconnected();
						final int pathIndex= discoTi.pathIndex;
						if (pathIndex < 0){
							// auto created a disco at zero / as after insert of a landmark before day start event,
							// if the day was empty before. 
	
							// not bestfit to our tour (will insert(0)) but might be at a position nearer to this new landmark.
							if (!day.getTourItems().isEmpty()) {
								newCur=null;	// forces default start/end anyway
							} else {
								// if we are inserting qdtp, allow use as start
								newCur = new TourItem(oldCur, 0d, 0d);
							}
						} else {
							newCur = day.fixWaypoint(discoTi.bestfit);
						}
					}

	
	
					// For example, a release with Alt held inserts before, so the day's start item
					// becomes the anchor; without Alt, the end item does.
					if (newCur==null){
						if (insertBefore){
							newCur = day.getStart();
						} else {
							newCur = day.getEnd();
						}
					}
					// TODO: Should move "disco" current and warn about new landmark would be an appropriate style
					// for replacing as disco, if not only user edit.
					if(newCur != day.getCur()){
						day.setCur(newCur);
					}

	
	
					inserted = insertItem(tpa, mapPanel.asComponent(), toMark2,insertBefore);
					
					// insertItem has already aborted its own undo mark on failure. Aborting here
					// as well discards the anchor changes made above, such as type replacement,
					// waypoint fixing and setCur.
					if ( inserted==null) {
						if (typeBefore!=null) {
							// remove the move
							day.undo.abort();
						}
					}

					bNeedRepaint = true;

					this.gpsEditLandmark=null; // TODO: if i was inserting a position and a new marker now occupies this position, i should also assume insert
				}
			} 


			// Opens the edit popup when the current item changed and has a path leading into it.
			if (day.getCur()!=null && day.getCur()!=curBefore && day.getCur().getPathBefore()!=null)
				SelectEdit.showOnUpdates();

			if (toMark2==null) {
				ImportedPath bestfitpath=null;
				double bestfitdistance=Double.MAX_VALUE;
				
				final ImportedData importdata=tpa.importeddata;
				if ((importdata!=null) && importdata.isVisible()) {
					final Point2D.Double p1 = mapPanel.screenToUser(event);
					final List<ImportedPath> listGPS = importdata.getImportedPaths();

					// getVisibleUpTo returns -1 when every imported path is visible; otherwise
					// only the first N paths are checked.
					int iShowUpTo = importdata.getVisibleUpTo();	// -1 = all visible
					if (iShowUpTo==-1)
						iShowUpTo=listGPS.size();
					for (int i=0;i<iShowUpTo;i++) {

						final ImportedPath importedpath=listGPS.get(i);
						final Pathlike pathlike=importedpath.getPath();
						// Distance from the click to the closest point on each imported path; the
						// smallest wins.
						final double distance = CoordinateUtils.getRealDistance(p1, pathlike.findClosestNear(p1,null));
						if (distance<bestfitdistance) {
							bestfitdistance=distance;
							bestfitpath=importedpath;
						}
					}

					// The limit is twice the snap radius, compared with getRealDistance. For
					// example, with a radius of 8 any fit at 16 or more is discarded after
					// printing a stack trace.
					final int limit=DELTA_POS_SCREEN*2;
					if (bestfitpath!=null && bestfitdistance>=limit) {
						new RuntimeException("bestfitdistance is not in screen coordinates, this is madness! bestfitdistance:"+bestfitdistance+" >= limit:"+limit).printStackTrace();
						bestfitpath=null;
					}
					
					if (bestfitpath!=null) {
						Pathlike pathlike=bestfitpath.getPath();
						final Point2D.Double minDistancePositon=pathlike.findClosestNear(p1,null);
						// The edit marker sits at the closest point on the path with altitude 0,
						// and the current item is cleared so the GPS position becomes the focus.
						gpsEditLandmark=new UserLandmark(minDistancePositon.getX(),minDistancePositon.getY(),0);
						day.setCur(null);
						bNeedRepaint = true;
					}
				}
			}

			
			// The edit popup stays only while a selectable item is current.
			if (day.getCur()==null || !day.getCur().isSelectable()) {
				SelectEdit.hide();
			}

			if (bNeedRepaint)
				mapPanel.repaintMap();
		});
	}

	/**
	 * Insert a new TourItem into current day before or after the current tour item, according to this class' state.
	 */
	public TourItem insertItem(final TourenplanerApp tpa,final Component component, final Landmark rcItem, final boolean bInsertBefore) {
		getSelectedPaths().clear();

		final Tour tour = tpa.getCurrentTour();
		final Day currentday = tour.getCurrentday();
		if(currentday == null){
			return null;
		}


		TourItem ret=null;

		final StatusOrTourItem res;
		if (bInsertBefore ) {
			res=currentday.addLandmarkFromUi(rcItem, UiState.Insertmode.INSERT_BEFORE);
		} else {
			res=currentday.addLandmarkFromUi(rcItem, UiState.Insertmode.INSERT_AFTER);
		}


		String msg = null;
		// is() and status() comparisons are used interchangeably to test the insert status.
		if(res.is(InsertStatus.NOPATHITEMSELECTED))
		{
			msg = TPStrings.get("ERROR_INSERT_LANDMARK_NOPATHITEM_SELECTED");
		}
		else if(res.status()==InsertStatus.NOPATH)
		{
			// A landmark with no paths at all gets the not-connected text; a landmark that has
			// paths but no route gets the no-path text.
			msg = rcItem.getPaths() == null || rcItem.getPaths().size()==0 ?
					TPStrings.get("ERROR_INSERT_LANDMARK_NOTCONNECTED"):
						TPStrings.get("ERROR_INSERT_LANDMARK_NOPATH");
		}
		else if(res.status()==InsertStatus.CURRENT_NOT_IN_PATH)
		{
			// The wording depends on whether the insert went before or after the current item.
			if(bInsertBefore){
				msg = TPStrings.get("ERROR_INSERT_LANDMARK_NOTINDAY");
			}else{
				msg = TPStrings.get("ERROR_INSERT_LANDMARK_NOTINDAY2");
			}
		}
		else if(res.status()==InsertStatus.NONEXTPATH || (res.status()==InsertStatus.NOPREVIOUSPATH))
		{
			// The message is assembled as MSG1_a, an optional "(hint1) ", MSG1_b, then MSG1_c for
			// a missing next path or MSG1_d for a missing previous path, MSG1_e, an optional
			// "(hint2) ", and MSG1_f. An empty or null hint is left out together with its
			// parentheses.
			final String statushint1 = currentday.getStatusHint1();
			final String statushint2 = currentday.getStatusHint2();
			final StringBuilder sbRes = new StringBuilder();
			
			
			sbRes.append(TPStrings.get("ERROR_INSERT_LANDMARK_MSG1_a"));
			sbRes.append(" ");

			if(statushint1 != null && statushint1.length() > 0)
			{
				sbRes.append("(");
				sbRes.append(statushint1);
				sbRes.append(") ");
			}
			sbRes.append(TPStrings.get("ERROR_INSERT_LANDMARK_MSG1_b"));

			if(res.is(InsertStatus.NONEXTPATH)){
				sbRes.append(TPStrings.get("ERROR_INSERT_LANDMARK_MSG1_c"));
			}else{
				sbRes.append(TPStrings.get("ERROR_INSERT_LANDMARK_MSG1_d"));
			}
			
			sbRes.append(" ");
			sbRes.append(TPStrings.get("ERROR_INSERT_LANDMARK_MSG1_e"));
			sbRes.append(" ");

			if(statushint2 != null && statushint2.length() > 0)
			{
				sbRes.append("(");
				sbRes.append(statushint2);
				sbRes.append(") ");
			}
			
			sbRes.append(TPStrings.get("ERROR_INSERT_LANDMARK_MSG1_f"));
			msg = sbRes.toString();
		}
		else if(res.is(InsertStatus.OK)){
			final TourItem tourItem = res.asTourItem();
			// The new item becomes current, so a following insert chains after or before it.
			currentday.setCur(tourItem);
			
			ret=tourItem;
			
		}

		if(msg != null){
			// On an empty day there is nothing to zoom to, so only a warning is shown. Otherwise
			// the dialog offers to zoom to the current day, which happens when Yes is chosen.
			if(currentday.getTourItems().isEmpty()){
				JOptionPane.showMessageDialog(component,msg,TPStrings.get("COMMON_MSGBOX_TITLE"),JOptionPane.WARNING_MESSAGE , TourenplanerApp.getImageIcon("information2_48.png"));
			}else{
				final int i=JOptionPane.showOptionDialog(component,
						msg
						+"\n\n"
						+TPStrings.get("ERROR_INSERT_LANDMARK_ZOOM_QUESTION"),
						TPStrings.get("COMMON_MSGBOX_TITLE"),
						JOptionPane.YES_NO_OPTION,
						JOptionPane.WARNING_MESSAGE,
						TourenplanerApp.getImageIcon("information2_48.png"), null,null);
				if(i == JOptionPane.YES_OPTION){
					tpa.onZoomCurrentDay(null, null, null);
				}
			}
		}

		// Clears the remembered tooltip landmark so that a stale tooltip is not reused after the
		// tour changed.
		lasttooltipitem=null;

		// Without a result, the undo mark set for this insert is discarded.
		if (ret!=null) {
			tpa.updateDaypanelTitle(currentday);
		} else {
			// Remove mark
			currentday.undo.abort();
		}

		return ret;
	}

	public void mouseDoubleclicked(final MouseEvent event, final IMapPanelInterface mapPanel) {
	}


	
	/**
	 * Item whose second right press steps to the next geosynonym. Any press without the right
	 * button resets it.
	 */
	private TourItem toggleGeosynonymsOnRightIfCur=null;

	/**
	 * Records the press and picks the drag source. A disconnected current item with geosynonyms is
	 * preferred when the press falls within the snap radius; otherwise the item under the pointer
	 * is used. It also prepares itemOnRelease so that a click without a drag switches between
	 * geosynonyms, makes the grabbed item current, and remembers the previous current item in
	 * startDragCur.
	 */
	public void mousePressed(final MouseEvent event, final IMapPanelInterface mapPanel) {
		mapPanel.asComponent().requestFocus();

		// Presses above the map are converted into the tabbed pane's coordinates and handed to it.
		if(event.getY()<0){
			tpa.tabbedPane.dispatchEvent(SwingUtilities.convertMouseEvent((Component)event.getSource(), event, tpa.tabbedPane));
			return;
		}

		final int modifiersEx = event.getModifiersEx();
		final boolean isLeftClick = ((modifiersEx & MouseEvent.BUTTON1_DOWN_MASK) != 0);
		final boolean isMiddleClick = ((modifiersEx & MouseEvent.BUTTON2_DOWN_MASK) != 0);
		final boolean isRightClick = ((modifiersEx & MouseEvent.BUTTON3_DOWN_MASK) != 0);
		// Any press that is not a right press ends right-click cycling.
		if (!isRightClick) {
			this.toggleGeosynonymsOnRightIfCur=null;
		}
		if (isMiddleClick) {
			return;
		}
		
		// A shift press starts a rubber-band zoom and grabs no item.
		if ( (event.getModifiers() & InputEvent.SHIFT_MASK) == InputEvent.SHIFT_MASK) {
			m_StartPointScreen = new Point2D.Double(event.getX(), event.getY());
			m_StartPoint = mapPanel.screenToUser(m_StartPointScreen);
			m_EndPoint = null;
			mapPanel.setStartPos(event.getX(), event.getY());
			return;
		}

		final Day day = mapPanel.getTpa().getCurrentTour().getCurrentday();
		// current item
		final TourItem cur = day.getCur();
		
		
		// A non-left press while a selectable item is current does nothing, so the selection is
		// kept.
		if ( (!isLeftClick) && (cur!=null) && (cur.isSelectable()) ) {
			return;
		}
		
		m_StartPointScreen = new Point2D.Double(event.getX(), event.getY());
		m_StartPoint = mapPanel.screenToUser(m_StartPointScreen);
		m_EndPoint = null;
		mapPanel.setStartPos(event.getX(), event.getY());

	
	
		final int maxDistancePixels=DELTA_POS_SCREEN;
		
		// For example, with three geosynonyms and the current item at index 2, a release without a
		// drag switches to index (2+1)%3 = 0.
		if (cur!=null && cur.isDisconnected()) {
			final ImmutableList<TourItem> geosynonyms = cur.getGeosynonyms(day);
			if (!geosynonyms.isEmpty()) {
				final Position3D pos = cur.getLandmark().getPosition();
				final Point2D.Double itemScreen=mapPanel.userToScreen(pos);
				final double distSq=itemScreen.distanceSq( m_StartPointScreen );
				// Squared distances avoid a square root; a radius of 8 pixels means distSq must be
				// below 64.
				if (distSq < (maxDistancePixels*maxDistancePixels)) {
					if (isRightClick) {
						toggleOnRightclickOrPrepareToggling(day, cur);
					}
					dragStartedAtAndNotOverThreshold = new Point(event.getX(), event.getY());
					idxPathStartPlanning = cur.asDisconnected().pathIndex;					
					startDragItem = cur;
					startDragPlanning = cur.getLandmark();
					idxTourItemStartPlanning = -1;
					LOG.debug("startDrag at path {} to {}",idxPathStartPlanning, startDragPlanning.getId());

					final int ixItemHere = geosynonyms.indexOf(cur);
					final int ixItemAfter = (ixItemHere+1) % geosynonyms.size();
					itemOnRelease = geosynonyms.get(ixItemAfter);

					mapPanel.repaintMap();
					return;
				}
			}
		}
		

		TourItem ti = mapPanel.selectOnScreen(day, false, false, event, DELTA_POS_SCREEN, 
				TourItem.TiMatcher.all);
		
		if (ti!=null) {
			final ImmutableList<TourItem> peers = ti.getGeosynonyms(day);
			// When the current item is among the hit item's peers, it stays the drag source and
			// the next peer is prepared for release.
			final int peerIndexOfCur=peers.indexOf(cur);
			if (peerIndexOfCur>=0) {
				ti=cur;
				itemOnRelease = peers.get((peerIndexOfCur+1)%peers.size());
			
			} else if ((cur!=null) && cur.isSelectable()) {
				// other items are positioned in the distance, prefer a selectable one and the closest
				double bestDist=Double.MAX_VALUE;
				// Picks the peer closest in tour distance to the current item, limited to
				// selectable peers when any exist; because of <=, later peers win ties. For
				// example, with the current item at 10 km and peers at 4 km and 13 km, the 13 km
				// peer wins.
				final boolean preferSelectable=peers.stream().anyMatch(TourItem::isSelectable);
				for (final TourItem p: peers) {
					if (preferSelectable && !p.isSelectable())
						continue;
					final double abs=Math.abs(p.getDistance()-cur.getDistance());
					
					if (abs<=bestDist) {
						ti=p;
						bestDist=abs;
					}
				}
				itemOnRelease=ti;
				
			} else if (!peers.isEmpty()) {
				// if nothing else found, use any
				Optional<TourItem> firstSelectable = Iterables.tryFind(peers, TourItem::isSelectable);
				ti = firstSelectable.isPresent()?firstSelectable.get():peers.get(0);
				itemOnRelease=ti;
			}

			// The first right press on an item marks it; a second right press on the same item
			// advances to its next geosynonym and makes that current.
			if (isRightClick && !peers.isEmpty()) {
				ti=toggleOnRightclickOrPrepareToggling(day,ti);
			}
			
			startDragPlanning = ti.getLandmark();
			startDragItem = ti;
			dragStartedAtAndNotOverThreshold = new Point(event.getX(), event.getY());
			
			// Split disconnected items plan from their path index. All others plan from their
			// index in the day's item list, which indexOf gives as -1 for items that are not in
			// it.
			if (ti.isDisconnected() && ti.getLandmark().isSplit()) {
				TourItem.DisconnectedTourItem discoTi=ti.asDisconnected();
				idxPathStartPlanning = discoTi.pathIndex;
				idxTourItemStartPlanning = -1;
			} else {
				// simple optimization: we don't need our own start/end or UnresolvedItems as a 'fix' or first item of  trying to plan
				idxPathStartPlanning = -1;
				idxTourItemStartPlanning = day.getTourItems().indexOf(ti);
			}			
		}

		// The grabbed item becomes current so it is highlighted during the drag; startDragCur
		// keeps the previous current item as the insert reference.
		if (startDragItem!=null) {
			SelectEdit.showOnUpdates();
			startDragCur = day.getCur();
			day.setCur(startDragItem);
			
			mapPanel.repaintMap();
		}
	}
	
	/**
	 * A first call with an item records it and returns it unchanged. A call with the recorded item
	 * advances to its next geosynonym (wrapping around), makes that current, records it and
	 * returns it, so repeated right presses cycle. If the item is not in its own geosynonym list,
	 * indexOf gives -1 and the cycle starts at index 0.
	 */
	private TourItem toggleOnRightclickOrPrepareToggling(final Day day, final TourItem candate) {
		if (this.toggleGeosynonymsOnRightIfCur==candate) {
			final ImmutableList<TourItem> geosynonyms = candate.getGeosynonyms(day);
			final int ixItemHere = geosynonyms.indexOf(candate);
			final int ixItemAfter = (ixItemHere+1)%geosynonyms.size();
			final TourItem next = geosynonyms.get(ixItemAfter);
			this.toggleGeosynonymsOnRightIfCur=next;
			day.setCur(next);
			return next;
		}
		this.toggleGeosynonymsOnRightIfCur=candate;
		return candate;
	}
	
	/**
	 * After a drag it finishes a shift-zoom or applies the planned alternative. Without a drag,
	 * path-select releases only load regions, and other releases insert or select.
	 */
	public void mouseReleased(final MouseEvent event,final IMapPanelInterface mapPanel) {
		mapPanel.resetRectZoom();

		final Day day = tpa.getCurrentTour().getCurrentday();

		if (hasDragged) {

			// Zooms only when both axes moved more than 15 pixels; a 20×10 pixel rectangle zooms
			// nothing.
			if ( (event.getModifiers() & InputEvent.SHIFT_MASK) == InputEvent.SHIFT_MASK) {
				final Point2D.Float EndPointScreen = new Point2D.Float(event.getX(), event.getY());

				// only zoom if mouse is release at a distance of at least 15 pixels
				if( (Math.abs(m_StartPointScreen.getX() - EndPointScreen.getX()) > 15) &&
						(Math.abs(m_StartPointScreen.getY() - EndPointScreen.getY()) > 15)  ){
					m_EndPoint=mapPanel.screenToUser(EndPointScreen);
					// Taking the minimum and maximum corners gives a valid extent whatever
					// direction the rectangle was dragged.
					final Position3D ll =new Position3D(
							Math.min(m_StartPoint.getX(), m_EndPoint.getX()),
							Math.min(m_StartPoint.getY(), m_EndPoint.getY()));
					final Position3D ur =new  Position3D(
							Math.max(m_StartPoint.getX(), m_EndPoint.getX()),
							Math.max(m_StartPoint.getY(), m_EndPoint.getY()));
					mapPanel.zoomTo(new Extent(ll,ur));
				}

				mapPanel.repaintMap();
			}

			if (startDragPlanning != null) {

				if (dragStartedAtAndNotOverThreshold==null) {
					
					// Applies the alternative as one undo step only when both X and Y differ from
					// the press point, then clears the drag source and the alternative.
					if ((m_StartPointScreen.getX()!=event.getX()) && (m_StartPointScreen.getY()!=event.getY())) {
					
						day.undo.observeDelta(day::applyAlternative);
						startDragPlanning=null;
						
						day.resetAlternative();
						mapPanel.repaintMap();
						LOG.debug("Tour modified: {}" , tpa.getCurrentTour().isModified());
					}
				}
			}
			return;
		}

		// A path-select release only triggers region loading; the selection itself is made by
		// mouseClicked.
		if(isPathSelect(event)) {
			mouseClickToLoad(mapPanel, mapPanel.screenToUser(event));
			return;
		}

		{

			final int modifiers = event.getModifiersEx();
			
			// Inserts when the button mode is not INSERT_NONE or when Ctrl/Meta or Alt is held.
			// SELECT_PATH with Alt alone therefore ends up here as an insert.
			boolean isInsert = (insertmode != Insertmode.INSERT_NONE) || ((modifiers & OsCompatibility.IE_CTRLMETA_DOWN_MASK)>0) || ((modifiers & MouseEvent.ALT_DOWN_MASK)>0);

			if (!isInsert) {
				// Asks only when asking is enabled, the day is empty, an item is current and no
				// GPS path edit dialog is open. Yes turns the release into an insert, No stops
				// further asking, and closing the dialog does neither.
				if (tpa.getAskForTourStart() && day.getTourItems().size()==0 && (day.getCur()!=null) && (GPSPathEditDialog.currentinstance==null)) {
					final String msg= TPStrings.get("QUESTION_START_X_IMGRED_IMGGREEN", 
							TPStrings.get(tpa.getCurrentTour().getSize()>1?"MENU_DAY":"MENU_TOUR"),
							getClass().getResource("/de/elbelio/tourenplaner/client/images/bullet_ball_red.png"),
							getClass().getResource("/de/elbelio/tourenplaner/client/images/bullet_ball_green.png")
					);
					int rc = JOptionPane.showOptionDialog(mapPanel.asComponent(), msg, 
							TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, 
							TourenplanerApp.getImageIcon("help2_48.png"),
							QDSwing.dialogOptionButtons( TPStrings.get("OPTION_YES"),
									TPStrings.get("OPTION_NO")),
							TPStrings.get("OPTION_YES")
							);
					if (rc == JOptionPane.YES_OPTION ) {
						isInsert=true;
					} else if (rc == JOptionPane.NO_OPTION ){
						tpa.setAskForTourStart(false);
					}
				}
			}
	
			if (isInsert) {
				mouseReleaseToInsert(event,mapPanel);
			} else {
				mouseReleaseToSelect(event,mapPanel);
			}			
		}
	}


}
