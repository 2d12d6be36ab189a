/*
 * Keeps one stage of a tour as an ordered list of tour items, where each item pairs a landmark
 * with the path that leads to it from the previous item, and the first item carries a dummy start
 * path. Editing methods insert, delete, fix, split, reverse or reroute items, most of them inside
 * undo.observeDelta, and then request recalc. The recalc step recomputes length, climb, altitudes,
 * extent, checksum, profile and schedule, then notifies the owning tour and the DayListeners.
 * Routing goes through getBestPath, which picks an updating external path, a straight custom path
 * or findBestPathDijkstra. A second group of alternative* fields holds a previewed detour that
 * tryAlternative builds and applyAlternative splices into the list. Drawing methods render paths,
 * items, selection, geosynonym labels and roadbook markers for both the plain map and the GM
 * (Mercator tile) map.
 */
package de.elbelio.tourenplaner.common.tour;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.waldura.tw.DijkstraEngine;
import com.waldura.tw.RouteNode;

import de.elbelio.tourenplaner.client.StatusOrTourItem;
import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.client.UiState;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.client.data.ProfileScalingInfo;
import de.elbelio.tourenplaner.client.gui.DrawSettings;
import de.elbelio.tourenplaner.client.gui.GMDrawSettings;
import de.elbelio.tourenplaner.client.gui.GMMapPanel;
import de.elbelio.tourenplaner.client.gui.IMapPanelInterface;
import de.elbelio.tourenplaner.client.gui.ImageProvider;
import de.elbelio.tourenplaner.client.gui.SelectEdit;
import de.elbelio.tourenplaner.client.undo.Steplet;
import de.elbelio.tourenplaner.client.undo.Undo;
import de.elbelio.tourenplaner.common.MercatorProjection;
import de.elbelio.tourenplaner.common.SpeedCalculator;
import de.elbelio.tourenplaner.common.map.CustomLandmark;
import de.elbelio.tourenplaner.common.map.CustomPath;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.MapList;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Pathlike;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.map.SplitLandmark;
import de.elbelio.tourenplaner.common.map.SplitPath;
import de.elbelio.tourenplaner.common.map.UpdatingCustomPath;
import de.elbelio.tourenplaner.common.map.UserLandmark;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;
import de.elbelio.tourenplaner.common.util.HourglassReset;
import de.elbelio.tourenplaner.common.util.Logs;
import de.elbelio.tourenplaner.common.util.Nullsafe;
import de.elbelio.tourenplaner.common.util.QDSwing;
import de.elbelio.tourenplaner.common.util.QDebug;
import de.elbelio.tourenplaner.tools.TippExport;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 1 Tag hat eine Liste der Knoten, die in diesem Tag liegen plus
 * die Strecken, die jeweils Start- und Zielknoten verbinden
 */
public class Day implements Iterable<TourItem> {
	private final static Logger LOG = LoggerFactory.getLogger(Day.class);

	/**
	 * Default stroke widths for drawPaths: the current day gets WIDTH_2, and because that is
	 * greater than 1 it also gets the blue outline pass; other days get WIDTH_1 and no outline.
	 */
	private static final Float WIDTH_1 = 1F;
	private static final Float WIDTH_2 = 2F;

	/**
	 * Owning tour; used to test whether this is the current day, to find this day's 1-based index,
	 * and to trigger the tour's own recalculation after this day's recalc.
	 */
	public final Tour tour;
	/**
	 * A non-recording Undo when the constructor receives no TourenplanerApp, so observeDelta edits
	 * still run but nothing is recorded.
	 */
	public final Undo undo;
	private int daynumber=0;
	private String title ="";
	private String description ="";
	private String splitSettings = "";
	private long   checksum=0;
    /**
     * -1 means unset; drawGM only forces a stroke width from this value when it is greater than 0.
     */
    private float  linewidth = -1;
	/**
	 * null means no override, so drawPathsGM falls back to the selected or non-selected stage
	 * colour from GMDrawSettings.
	 */
	private Color   linecolor = null;
	/**
	 * Core item list: index 0 is the start, and every later item's getPathBefore connects the
	 * previous item's landmark to its own. getTourItems and iterator hand out this live list, so
	 * outside callers can change it directly.
	 */
	private final List<TourItem> touritems=new ArrayList<TourItem>() {
        private static final long serialVersionUID = -1L;

        @Override public TourItem remove(int index) { return super.remove(index); }
    };
	private final List<Pathlike> forcedpaths=new ArrayList<Pathlike>();

	/**
	 * Landmark where a previewed detour passes through; set by tryAlternative, and used by
	 * applyAlternative to pick the item to select when the whole list is replaced.
	 */
	Landmark	alternativeDropMark = null;
	/**
	 * Items of the previewed detour, in the same shape as touritems: each item's path leads from
	 * the previous item's landmark to its own.
	 */
	private final List<TourItem>alternativeTourItems=new ArrayList<TourItem>();
    /**
     * Index in alternativeTourItems of the item ending at the drop mark; -1 when there is none,
     * and then applyAlternative selects the day's start instead.
     */
    private int alternativeDropIdx = -1;
	public TourItem		alternativeItemBefore = null;
	public TourItem		alternativeItemAfter = null;
	/**
	 * Length and climb of the stretch the preview would replace, summed in tryAlternative;
	 * getAlternativeHTMLString subtracts them from alternativeDistance and alternativeClimb.
	 */
	private double		alternativeOriginalDistance = 0;
	private double		alternativeOriginalClimb = 0;
	private double		alternativeDistance  = 0;
	private double		alternativeClimb     = 0;
	/**
	 * Screen or map point of the last preview; cleared with the rest of the preview state.
	 */
	public Point2D.Double alternativePos = null;
	/**
	 * Profile of the detour alone, built by appendToAlternative and rescaled at the end of
	 * tryAlternative.
	 */
	public final Profile alternativeProfile = new Profile();

	/**
	 * Selected item. It can be an item that is not in touritems, such as a disconnected item set
	 * by setDisconnectedItem.
	 */
	private TourItem currentTourItem=null;   //als Merker fuer die selektierte Klickposition in der Karte
	private Extent		extent  = new Extent();
	/**
	 * The following fields are derived values; recalc.applyChanges, calculateMinMaxGradient and
	 * calcSchedule overwrite them, so setting them anywhere else does not persist.
	 */
	private double    	length  = 0;
	private double      lengthMitHoehen = 0;
	private double		maxAltitude  = 0;
	private double      minAltitude  = 0;
	private double      totalclimb  = 0;
	private double      minGradient = 0;
	private double      maxGradient = 0;
	/**
	 * Section size passed to profile.getGradientProfile when the min and max gradients and the
	 * schedule are computed.
	 */
	private double      gradientScale = 0.1;
	private double      sqz  = 0;
	private double      qdhaerte = 0;
	private double      rideTime = 0;
	private double      avgSpeed = 0;  //in km/h
	/**
	 * Names of the new and next landmark, filled only when insertAfter fails with NONEXTPATH;
	 * addLandmarkInternal clears both before every insert.
	 */
	private String statusHint1 = null;
	private String statusHint2 = null;

	/**
	 * Formats with grouping and one decimal, for example 1234.56 becomes 1,234.6 in an English
	 * locale; fmtAltitude rounds to whole numbers.
	 */
	final DecimalFormat fmtDistance = new DecimalFormat("###,##0.0");
	final DecimalFormat fmtAltitude = new DecimalFormat("###,##0");
	/**
	 * Rebuilt from scratch by each recalc; getProfile rebinds it to this day before handing it
	 * out.
	 */
	Profile profile = new Profile();
	ContributionList contributionlist = new ContributionList();
	/**
	 * Notified in insertion order by onChange; haveDayListener prevents the same listener from
	 * being added twice.
	 */
	private final List<DayListener> listener = new ArrayList<DayListener>();

    /**
     * Position under the mouse on the track; drawGM paints a crosshair there when not in print
     * mode.
     */
    private Landmark mouseOverMarker=null;
    private double   mouseOverMarkerDistance=0;
    private int      mouseOverMarkerPathidx = -1;

    /**
     * May be null, as in the constructor's non-recording case; the drawing code checks it before
     * reading uiState.
     */
    private final TourenplanerApp tpa;

	/**
	 * Explicit modified flag; isModified also reports a change when the undo history has moved
	 * since the last setModified(false).
	 */
	private       boolean modified;

	/**
	 * Inserts viaLM into the stretch between two consecutive selectable items where the detour
	 * from one to the other through viaLM is shortest. The search and the splice run inside one
	 * undo delta, and an abort leaves the item list untouched.
	 */
	public void insertAnywhere(Landmark viaLM) {
		undo.observeDelta(() -> {
			DijkstraEngine.DjkMode djMode = tpa.currenRoutingMode();
			List<Pathlike> bestab = null;
			List<Pathlike> bestbc = null;
			double bestDist = Double.MAX_VALUE;
			int bestfrom = -1;
			int bestto = -1;
			// Walks pairs of consecutive selectable indices: with selectable items at 0, 3 and 7
			// it tests (0,3) and then (3,7), and it stops when findMatchingIndex finds no further
			// selectable item.
			for (int curSelIdx=0, nextSelIdx=0;
				 (nextSelIdx = findMatchingIndex(curSelIdx, Integer.MAX_VALUE, TourItem.TiMatcher.selectable)) >= 0;
				 curSelIdx=nextSelIdx) {
				Landmark fromLM, toLM;
				{
					TourItem from=touritems.get(curSelIdx), to=touritems.get(nextSelIdx);
					 fromLM = from.getLandmark();
					 toLM = to.getLandmark(); }

				{
					// Only stretches whose two ends are both routable landmarks are considered; a
					// pair that yields no route on either leg is also skipped.
					if (!fromLM.isQdtp() || !toLM.isQdtp()) continue;

					List<Pathlike> ab =  getBestPath(fromLM, viaLM, MapList.getInstance(), djMode);
					if (ab.isEmpty()) continue;
					List<Pathlike> bc =  getBestPath(viaLM, toLM, MapList.getInstance(), djMode);
					if (bc.isEmpty()) continue;
					double distab = ab.stream().mapToDouble(p -> p.estimateLength(false, false)).sum();
					double distbc = bc.stream().mapToDouble(p -> p.estimateLength(false, false)).sum();
					double distSum = distab+distbc;
					// Uses <= so that when two stretches tie on distance, the later one wins.
					if (distSum <=bestDist) {
						bestDist = distSum;
						bestab = ab;
						bestbc = bc;
						bestfrom = curSelIdx;
						bestto = nextSelIdx;
					}
				}

			}
			if (bestab != null) {
				TourItem base = touritems.get(bestfrom);
				// The subList is a live view covering the old items after bestfrom up to and
				// including bestto. Clearing it also removes the old end item, which the last item
				// built from bestbc re-creates as selectable.
				List<TourItem> replace = touritems.subList(bestfrom + 1, bestto + 1);
				List<TourItem> diversion = new ArrayList<>(bestab.size() + bestbc.size());

				// Each path's otherEnd from the previous landmark gives the next landmark, so the
				// two path lists must form unbroken chains that start at the base item.
				TourItem prev=base, viaTi=null;
				{
					for (Iterator<Pathlike> iterator = bestab.iterator(); iterator.hasNext(); ) {
						Pathlike pl = iterator.next();
						boolean isLast = !iterator.hasNext();
						Landmark toMark = pl.otherEnd(prev.getLandmark());
						if (toMark == null) {
							LOG.error("missing other landmark in {} from {}", pl, prev.getLandmark());
							// Aborts before replace.clear, so touritems is still unchanged when
							// the delta is discarded.
							undo.abort();
							return;
						}
						// The last leg of the first list ends at viaLM, so that item becomes
						// selectable and is remembered as the new selection.
						TourItem.TYPE type = isLast ? TourItem.TYPE.SELECTABLE : TourItem.TYPE.GENERATED;
						TourItem ti = new TourItem(toMark, pl, type, djMode);
						diversion.add(ti);
						if (isLast) viaTi = ti;
						prev=ti;
					}
				}

				{
					for (Iterator<Pathlike> iterator = bestbc.iterator(); iterator.hasNext(); ) {
						Pathlike pl = iterator.next();
						boolean isLast = !iterator.hasNext();
						Landmark toMark = pl.otherEnd(prev.getLandmark());
						if (toMark == null) {
							LOG.error("missing other landmark in {} from {}", pl, prev.getLandmark());
							undo.abort();
							return;
						}
						TourItem.TYPE type = isLast ? TourItem.TYPE.SELECTABLE : TourItem.TYPE.GENERATED;
						TourItem ti = new TourItem(toMark, pl, type, djMode);
						diversion.add(ti);
						prev=ti;
					}
				}

				replace.clear();
				replace.addAll(diversion);
				// Selects the inserted via item; for an interactive day this also refreshes the
				// selection editor and the listeners.
				this.setCur(viaTi);

			}
		});
	}

	private boolean alreadyInteractive = false;

	/**
	 * interactive day updates the selection editor and its listeners when the selection changes
	 */
	public Day makeInteractive() {
		// Sets a flag that is never cleared here and returns this so it can be chained, as split
		// does for the new day; only interactive days make setCur update the selection editor and
		// listeners.
		alreadyInteractive = true;
		return this;
	}

	public boolean isInteractive() {
		return alreadyInteractive;
	}

	//Konstruktor fuer neuen (leeren) Tag
    public Day(Tour t, TourenplanerApp tpa) {
        // Starts empty and unmodified; with a null app the undo is non-recording, so edits cannot
        // be undone.
        this.tpa = tpa;
        tour=t;
        modified = false;
        this.undo = tpa==null ? Undo.nonrecording : new Undo(this, tpa);
    }

	public int getDaynumber() { return daynumber; }

	public void setDaynumber(int n) { daynumber=n; }

	/**
	 * These accessors return null on an empty day instead of failing.
	 */
	public Landmark getStartLandmark() {
		if (touritems.size()>0) return getStart().getLandmark();
		return null;
	}
	public TourItem getStart() {
		if (touritems.size()>0) return touritems.get(0);
		return null;
	}
	public TourItem getEnd() {
    	if (touritems.size()>0) return touritems.get(touritems.size()-1);
		return null;
	}
	public Landmark getEndLandmark() {
		if (touritems.size()>0) return touritems.get(touritems.size()-1).getLandmark();
		return null;
	}
	/**
	 * Selects a disconnected item that wraps the landmark; it is not put into touritems.
	 */
	public void setDisconnectedItem(Landmark landmark) {
		this.setCur(TourItem.disconnected(landmark));
	}
	public TourItem getCur() { return currentTourItem; }

	/**
	 * For an interactive day the selection editor is refreshed on every call, but listeners get
	 * onChange only when the selected object actually changes by identity.
	 */
	public void setCur(TourItem cur) {
		boolean changed = currentTourItem!=cur;
		currentTourItem=cur;
		if (isInteractive()) {
			SelectEdit.showIfHasCur(this);
			if (changed) onChange();
		}
	}

	public Extent getExtent() { return extent;}
	public double getLength() { return length; }

	public double getLengthMitHoehen() {
		return lengthMitHoehen;
	}

	public double getMaxAltitude() {
		return maxAltitude;
	}

	public double getMinAltitude() {
		return minAltitude;
	}

	public double getTotalclimb() { return totalclimb; }
    /**
     * Reports a change when the flag is set, or when the latest undo step differs from the one
     * remembered at the last setModified(false). If none was remembered, or the weak reference has
     * been cleared, the comparison is against null, so any recorded step counts as a change.
     */
    public boolean isModified() {
		return modified || undo.peekLatest()!=Nullsafe.mappedOrNull(unmodifiedStepletPeek, Reference::get);
		}

	/**
	 * Held weakly so that remembering the saved state does not keep an undo step reachable.
	 */
	private WeakReference<Steplet<?>> unmodifiedStepletPeek=null;
	/**
	 * Clearing the flag also snapshots the latest undo step, which is the baseline later calls to
	 * isModified compare against.
	 */
	public void setModified(boolean modified) {
		this.modified = modified;
		if (!modified) {
			Steplet<?> steplet = undo.peekLatest();
			if (steplet==null)
				unmodifiedStepletPeek=null;
			else
				unmodifiedStepletPeek=new WeakReference<>(steplet);
		}
	}
	public void setModified() {
		this.modified = true;
	}


	/**
     * // TODO: Ausgangspunkt in Info einarbeiten, da insbesondere bei
     * // letztem Tag oft die Etappen nicht am Ort starten!
	 * Distanz in km bei gegebener Hoehe
	 */
	public double getClimbDistance(double climb) {
		// Walks the legs from the start and adds up climb until the next leg would pass the
		// requested climb, then adds only the part of that leg needed for the remainder. Example:
		// legs with climbs 100 and 200 and a request of 250 add all of leg one, then the length
		// for 150 of leg two's climb. Needs at least one item, because getStart() is dereferenced.
		double len=0, sum=0;
		Landmark start = this.getStart().getLandmark();
		for (int i=1; i<touritems.size(); i++) {
			TourItem item=touritems.get(i);
			Landmark next = item.getLandmark();
			Pathlike path = item.getPathBefore();
			if (path!=null) {
				double pathclimb = path.getClimb(start);
				// The test is strictly greater, so reaching the requested climb exactly at a leg
				// end moves on to the next leg.
				if (pathclimb+sum>climb) {
					// The partial piece is divided by 1000 before being added, while whole legs
					// are added just as getLaenge returns them.
					len+=path.getLaengeForClimb(start, climb-sum)/1000.0;
					return len;
				}
				sum+=pathclimb;
				len+=path.getLaenge();
			}
			start = next;
		}
		// When the requested climb is never reached, the whole length of all legs is returned.
		return len;
	}
	
	public Profile getProfile() {
		// The shared profile object is re-pointed at this day on each access.
		profile.setDay(this);
		return profile;
	}
	
	public List<TourItem> getTourItems() { return touritems; }
	public long getChecksum() { return checksum; }
	public List<Pathlike> getForcedpaths() { return forcedpaths; }
	public String getStatusHint1(){
		return statusHint1;
	}
	public String getStatusHint2(){
		return statusHint2;
	}
	public String getTitle() { return title; }


	/**
	 * Swaps an item for a copy with another type at the same index. It returns null when the item
	 * is not in the list and the same object when the type already matches, so callers must use
	 * the returned item.
	 */
	public TourItem replaceWithType(TourItem oldCur, TourItem.TYPE newType) {
		int idx = touritems.indexOf(oldCur);
		if (idx==-1) return null;
		if (oldCur.getType()==newType) {
			return oldCur;
		}
		TourItem ret = oldCur.copyWithType(newType);
		touritems.set(idx,ret);
		return ret;
	}
	/**
	 * Makes a point on an existing path a real waypoint. The item at pathIndex keeps its landmark
	 * and metadata but gets the piece from the split to it, and a new selectable item at the split
	 * is inserted before it with the piece from the previous landmark. Example: A then B over path
	 * AB becomes A, S over AS, B over SB.
	 */
	public TourItem fixWaypoint(BestFit onOpenTrack) {
		Day day = this;
		day.undo.observeDelta(() -> {
					TourItem oldItem = touritems.get(onOpenTrack.pathIndex);
					SplitPath pathToNext = onOpenTrack.splitMark.getPathTo(oldItem.getLandmark());
					// materializeIfCustom turns the split pieces into stored paths before they are
					// put into items.
					day.touritems.set(onOpenTrack.pathIndex, new TourItem(oldItem.getLandmark(), pathToNext.materializeIfCustom(), oldItem.getType(), oldItem.getRoutingMode()).withMetaCopy(oldItem));
					SplitPath pathToSplit = onOpenTrack.splitMark.getPathOther(oldItem.getLandmark());
					TourItem fixedItem = new TourItem(onOpenTrack.splitMark.materializeIfCustom(), pathToSplit.materializeIfCustom(), TourItem.TYPE.SELECTABLE, oldItem.getRoutingMode());
					// Inserting at pathIndex pushes the updated old item one place back, so the
					// split item sits between its predecessor and it.
					day.touritems.add(onOpenTrack.pathIndex, fixedItem);
					day.setCur(fixedItem);
					day.recalc.nowOrLater();
					// Called after the new item is selected and a recalculation is requested.
					fixedItem.getGeosynonyms(day);
				}
		);
		// Returns whatever is selected once the undo delta finishes, which is the new split item
		// unless the delta did not complete.
		return day.getCur();
	}
	/**
	 * Turns an unselected item into a waypoint. On an empty day a disconnected item becomes the
	 * start; otherwise a disconnected item needs a BestFit to locate it on the track, and an item
	 * already in the list just has its type changed to selectable.
	 */
	public void fixWaypoint(TourItem unselected) {
		if (unselected.isDisconnected()){
			if (touritems.isEmpty()) {
				this.undo.observeDelta(()-> {
					TourItem startItem = unselected.copyWithType(TourItem.TYPE.SELECTABLE);
					touritems.add(startItem);
					setCur(startItem);
				});
				return;
			}
			// LANDMARK is already at this position of the day
			BestFit bestfit = unselected.asDisconnected().bestfit;
			// Without a BestFit there is no position on the track to split at, so the call fails
			// with an exception instead of guessing.
			if (bestfit!=null) {
				this.fixWaypoint(bestfit);
				return;
			}
			throw new RuntimeException("DisconnectedTourItem require a bestFit to be fixed!");
		}
		this.undo.observeDelta(() -> {
			TourItem tourItem = replaceWithType(unselected, TourItem.TYPE.SELECTABLE);
			setCur(tourItem);
			recalc.nowOrLater();
		});
	}

	/**
	 * Replaces everything after oldBeforeIdx up to and including oldAfterIdx with one updating
	 * external path. The end item keeps its landmark and metadata, is selectable and switches to
	 * external routing mode.
	 */
	public void switchToBrouter(int oldBeforeIdx, int oldAfterIdx) {
		this.undo.observeDelta(()->{
			TourItem oldBefore = getTourItems().get(oldBeforeIdx);
			TourItem oldAfter = getTourItems().get(oldAfterIdx);
			if (oldAfter==null || oldBefore==null) return;
			// The recalc callback lets the updating path request a recalculation of this day when
			// its geometry arrives later.
			UpdatingCustomPath brouterPath = new UpdatingCustomPath(oldBefore.getLandmark(), oldAfter.getLandmark(), recalc::nowOrLater, null);
			replaceSubList(ImmutableList.of(brouterPath),oldBeforeIdx,oldAfterIdx,oldBefore.getLandmark(), TourItem.TYPE.SELECTABLE, DijkstraEngine.DjkMode.external);
		});
	}

	/**
	 * Reroutes the same span with the app's current routing mode; if no route is found the list
	 * stays unchanged inside the undo delta.
	 */
	public void switchToQdtp(int oldBeforeIdx, int oldAfterIdx) {
		this.undo.observeDelta(()->{
			TourItem oldBefore = getTourItems().get(oldBeforeIdx);
			TourItem oldAfter = getTourItems().get(oldAfterIdx);
			if (oldAfter==null || oldBefore==null) return;
			List<Pathlike> bestPath = getBestPath(oldBefore.getLandmark(), oldAfter.getLandmark(), MapList.getInstance(), tpa.currenRoutingMode());
			if (bestPath.size()==0) return;
			replaceSubList(bestPath,oldBeforeIdx,oldAfterIdx,oldBefore.getLandmark(), TourItem.TYPE.SELECTABLE, tpa.currenRoutingMode());
		});
	}

	/**
	 * Short key parsed from a stage title: a number of one or two digits plus an optional variant
	 * made of one letter or a run of plus or minus signs.
	 */
	public static class ShortDayKey {
		public final int number;
		public final String variant;

		@Override public String toString() { return "["+number+variant+"]"; }

		private ShortDayKey(int number, String variant) {
			this.number = number;
			this.variant = Nullsafe.string(variant);
		}

		/**
		 * Accepts an optional leading e or E, one or two digits, then either one letter or one to
		 * five plus or minus signs, then nothing or a colon or whitespace followed by anything.
		 * Examples: "12b: Pass" gives 12 and b, "E3" gives 3 with an empty variant, "7++ x" gives
		 * 7 and ++, and "123" does not match.
		 */
		private static final Pattern dayExtractor = Pattern.compile("^(?:\\s*[eE])?\\s*(\\d\\d?)([A-Za-z]?|[+-]{1,5})([:\\s].*)?$");
		/**
		 * Returns null for a null or non-matching title; the second group always takes part in a
		 * match, so the variant passed on is never null.
		 */
		public static ShortDayKey of(String title) {
			if (title==null) return null;
			Matcher matcher = dayExtractor.matcher(title);
			if (!matcher.matches()) return null;
			return new ShortDayKey(Integer.parseInt(matcher.group(1)),matcher.group(2));
		}
	}
	public ShortDayKey getShortDayFromTitle() { return shortDayKey; }
	/**
	 * Cache refreshed by setTitle, so titles set any other way are not reflected.
	 */
	private ShortDayKey shortDayKey=null;

	public void setTitle(String shortTitle) {
		this.title = shortTitle;
		shortDayKey = ShortDayKey.of(shortTitle);
	}
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public float getLinewidth() { return linewidth; }

	public void setLinewidth(float linewidth) { this.linewidth = linewidth; }

	public Color getLinecolor() {
		return linecolor;
	}

	public void setLinecolor(Color c) {
		this.linecolor = c;
	}

	public String getSplitSettings() { return splitSettings; }
	public void setSplitSettings(String splitSettings) { this.splitSettings = splitSettings; }

	public ContributionList getContributionlist() {return contributionlist;}

	public void resetMouseOverMarker() {
		mouseOverMarker = null;
		mouseOverMarkerDistance = 0;
		mouseOverMarkerPathidx = -1;
	}

	/**
	 * Redraws only when the marker moves by more than 1e-10 in x or y, or when an existing marker
	 * is cleared. A call at the same position keeps the old distance and path index.
	 */
	public void setMouseOverMarker(Landmark mouseOverMarker, double mouseOverMarkerDistance, int pathidx) {
        if (mouseOverMarker != null) {
            if (this.mouseOverMarker == null ||
                    Math.abs(this.mouseOverMarker.getPosition().getX() - mouseOverMarker.getPosition().getX()) > 0.0000000001 ||
                    Math.abs(this.mouseOverMarker.getPosition().getY() - mouseOverMarker.getPosition().getY()) > 0.0000000001) {
				this.mouseOverMarker = mouseOverMarker;
                this.mouseOverMarkerDistance = mouseOverMarkerDistance;
                this.mouseOverMarkerPathidx = pathidx;
                onChange();
            } //else : nicht neu zeichnen
        } else if (this.mouseOverMarker != null) {
			this.mouseOverMarker = mouseOverMarker;
            this.mouseOverMarkerDistance = mouseOverMarkerDistance;
            this.mouseOverMarkerPathidx = pathidx;
            onChange();
        }
    }
	public Landmark getMouseOverMarker() { return mouseOverMarker; }
	public double getMouseOverMarkerDistance() { return mouseOverMarkerDistance; }

	/**
	 * Collects every item whose landmark id equals that of the selected item, the selection
	 * included; a selection must exist, because its landmark is read without a null check.
	 */
	public List<TourItem> getItemsSharingLandmarkWithCurrent() {
		List<TourItem> list = new ArrayList<>();

        //suche Item mit Node-ID hcur und trage in Liste ein
		long id = currentTourItem.getLandmark().getId() ;
		for(TourItem item : touritems)
			if(item.getLandmark().getId()==id)
				list.add(item);
		return list;
	}

	/**
	 * File loading always appends after the current item, uses the maps loaded in the engine and
	 * may force a given path for the last leg.
	 */
	public StatusOrTourItem addLandmarkFromFile(Landmark newmark, Pathlike forcepath, TourItem.TYPE typeForLast, DijkstraEngine.DjkMode dijkstraMode) {
		return addLandmarkInternal(newmark, TourenplanerEngine.getLoadedMaps(), UiState.Insertmode.INSERT_AFTER, forcepath, typeForLast, dijkstraMode);
	}

	/**
	 * UI inserts use the global map list and the app's routing mode, and mark the new item
	 * selectable.
	 */
	public StatusOrTourItem addLandmarkFromUi(Landmark newmark, UiState.Insertmode direction) {
		return addLandmarkInternal(newmark, MapList.getInstance(), direction, null, TourItem.TYPE.SELECTABLE, tpa.currenRoutingMode());
	}

	/**
	 * Adds a landmark relative to the selection. On an empty day a differing selection first
	 * becomes the start and the call repeats itself to add newmark after it; otherwise newmark
	 * itself becomes the start. On a non-empty day, adding the landmark already selected changes
	 * nothing and returns the NOCURRENT failure.
	 */
	public StatusOrTourItem addLandmarkInternal(Landmark newmark, MapList maps, UiState.Insertmode insertmode, Pathlike forcepath, TourItem.TYPE typeForLast, DijkstraEngine.DjkMode dijkstraMode) {
		StatusOrTourItem rc = StatusOrTourItem.InsertStatus.NOCURRENT.failSingleton;
		statusHint1 = statusHint2 = null;
		if (touritems.size() == 0) {
			TourItem emptyTourSelection = this.getCur();
			// ist der markierte Punkt selbst die neue Wegmarke, wird sie unten zum Start
			if (emptyTourSelection!=null && emptyTourSelection.getLandmark().getId() != newmark.getId()) {
				// The start item gets a dummy path, because no leg leads into the first landmark.
				Pathlike dummyPathForFirst = Pathlike.dummyPathForStartTourItem(emptyTourSelection.getLandmark());
				TourItem startItem = new TourItem(emptyTourSelection.getLandmark(), dummyPathForFirst, typeForLast, dijkstraMode);
				touritems.add(startItem);
				setCur(startItem);
				// The repeat call runs the non-empty branch, drops forcepath and does its own
				// recalculation, so the early return skips the one below.
				return addLandmarkInternal(newmark, maps, insertmode, null, TourItem.TYPE.SELECTABLE, dijkstraMode);
			}
			Pathlike dummyPathForFirst = Pathlike.dummyPathForStartTourItem(newmark);
			TourItem tourItem = new TourItem(newmark, dummyPathForFirst, typeForLast, dijkstraMode);
			touritems.add(tourItem);
			setCur(tourItem);
			rc = tourItem;
		} else {
			TourItem curTi = getCur();
			if(curTi != null && curTi.getLandmark().getId() == newmark.getId()) {
				//Es wird ein Landmark "angehaengt", auf dem des schon der selektierte Punkt ist
				// deswegen darf nicht verlaengert werden
			} else {
				//Das neue Landmark wird angehaengt
				if (insertmode==UiState.Insertmode.INSERT_AFTER)
					rc=insertAfter(currentTourItem, newmark, maps, forcepath, typeForLast, dijkstraMode);
				else
					rc=insertBefore(currentTourItem, newmark, maps, typeForLast, dijkstraMode);
			}
		}
		// Runs even when nothing was inserted, so a failed or refused insert still triggers a
		// recalculation.
		setModifiedAndRecalculate();
		return rc;
	}

	/**
	 * Requests a recalculation and refreshes the selection editor; the modified flag is not
	 * changed here.
	 */
	private void setModifiedAndRecalculate() {
		recalc.nowOrLater();
		SelectEdit.updateIfMatches(this);
	}

	/**
	 * Inserts a new landmark after the given item, routing to it and, when a selectable item
	 * follows, from it on to that item. Both legs are found before anything is changed, so a
	 * failure leaves the list as it was.
	 */
	private StatusOrTourItem insertAfter(TourItem currentTourItem, Landmark newitem, MapList maps, Pathlike forcepath, TourItem.TYPE typeForLast, DijkstraEngine.DjkMode dijkstraMode) {
		//Neuen Marker als letztes
		if (currentTourItem==null) return StatusOrTourItem.InsertStatus.NOCURRENT.failSingleton;
		Landmark startmark=currentTourItem.getLandmark();

		//idx von current-landmark
		int currIdx = touritems.indexOf(currentTourItem);
		// pathidx is the index after which new items go; it is recomputed after the first leg is
		// inserted.
		int pathidx = currIdx;
		if (pathidx ==-1)
			return StatusOrTourItem.InsertStatus.CURRENT_NOT_IN_PATH.failSingleton;

		//Pruefen, ob das erste Landmark verbunden ist. Falls nicht, kann das neue Landmark angehaengt werden
		// hat das erste Landmark aber einen Vorgaenger (es ist in der Liste der touritems), dann ist das
	    // erste Landmark automatisch verbunden
		if (pathidx ==0 && touritems.size()==1  && dijkstraMode.isQdtp && !startmark.isConnected() && !(startmark instanceof UserLandmark)) {
		    int dropOld = JOptionPane.showOptionDialog(TourenplanerApp.getMainWnd(),
		        TPStrings.get("YESNO_NOTCONNECTED_START_X_TO_Y",
		        startmark.getNameOrUiString(),
		        newitem.getNameOrUiString()),
		        TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,
		        TourenplanerApp.getImageIcon("help2_48.png"), QDSwing.dialogOptionButtons("YESNO_NOTCONNECTED_START_NEW_SELECTION", "YESNO_NOTCONNECTED_START_KEEP"), null);
		    //new point is created at resulting current position
		    if (dropOld!=JOptionPane.YES_OPTION) {
				//als neuen Standort angeben
				Pathlike dummyPathForFirst = Pathlike.dummyPathForStartTourItem(newitem);
				// Only the answer equal to YES_OPTION, the first button, keeps the old start; any
				// other result, including closing the dialog, replaces the start with the new
				// landmark and returns it.
				TourItem startItem =new TourItem(newitem, dummyPathForFirst, typeForLast, dijkstraMode);
				touritems.set(0, startItem);
				setCur(startItem);
				return startItem;
		    }
		    return currentTourItem;
		}

		// Next selectable item after the current one; the generated items in between are rebuilt
		// when the new landmark is inserted.
		int idxnext = findMatchingIndex(pathidx, touritems.size(), TourItem::isSelectable);
		Landmark nextmark = null;
		TourItem nextItem = null;
		if (idxnext!=-1) {
			nextItem = touritems.get(idxnext);
			nextmark = nextItem.getLandmark();
		}

		//Pruefen, ob das neue Landmark überhaupt eingefügt werden soll
		if (nextItem != null && newitem.getId() == nextmark.getId()) {
			// Adding the landmark that already follows as the next selectable item is a no-op and
			// returns that item.
			return nextItem;
		}

        //Neuen besten Weg ermitteln
		List<Pathlike> bestPath;
		//TODO: check if instanceof UserLandmark isCustom

		if (nextmark == null && forcepath != null) {
			// A forced path is used directly only when appending at the end; with a following item
			// the first leg is routed normally.
			bestPath = new ArrayList<>();
			bestPath.add(forcepath);
		} else {
			bestPath = getBestPath(startmark, newitem, maps, dijkstraMode);
		}

		if (bestPath.size() == 0) {
			return StatusOrTourItem.InsertStatus.NOPATH.failSingleton;
		}

		// try the path from the new to the next landmark already now, so we can fail without modifying anything
		List<Pathlike> bestNextPath = null;
		// With a following item and a forced path, the forced path becomes the second leg instead
		// of a routed one.
		if (nextmark != null) {
			LOG.debug("Suche besten weg für zweiten Abschnitt von {} nach {}", newitem.getNameOrID(), nextmark.getNameOrID());
			//TODO: check if instanceof UserLandmark isCustom
			if (forcepath != null) {
				bestNextPath = new ArrayList<>();
				bestNextPath.add(forcepath);
			} else {
				bestNextPath = getBestPath(newitem, nextmark, maps, dijkstraMode);
			}
		}

		// Both failure states, no next mark and an empty route, report NONEXTPATH and leave the
		// landmark names in the status hints.
		if (idxnext != -1 && (bestNextPath == null || bestNextPath.isEmpty())) {
			LOG.debug("Keinen Weg für den zweiten Abschnitt gefunden!");
			statusHint1 = newitem.getNameOrID();
			statusHint2 = nextmark.getNameOrID();
			return StatusOrTourItem.InsertStatus.NONEXTPATH.failSingleton;
		} else {
			//Nachfolgene touritems aus der Liste loeschen, da neuer Weg eingefuegt wird
			for (int i = idxnext - 1; i > pathidx; i--) {
				// Removes the generated items between current and next selectable from the back,
				// so the pending indices stay valid; with pathidx 2 and idxnext 5 it removes 4 and
				// then 3. With idxnext -1 the loop does not run.
				TourItem itemToRemove = touritems.get(i);
				Landmark m = itemToRemove.getLandmark();
				LOG.debug("Entferne: {} an {}", m.getNameOrID(), i);
				//TODO Geosynonym-list clearen
				touritems.remove(i);
			}
			StatusOrTourItem createdItem;
			if (idxnext == -1) {
				if (forcepath != null) {
					bestPath = new ArrayList<>();
					bestPath.add(forcepath);
				}
				// Passing the list size as insert index makes every new item go to the end.
				createdItem = insertPathAfter(bestPath, touritems.size(), startmark, null, typeForLast, dijkstraMode);
			} else {
				// remember for when we have inserted before bestNextPath
				if (forcepath != null) {
					// The forced path is set again here, so the later insertPathAfter call uses it
					// for the second leg.
					bestNextPath = new ArrayList<>();
					bestNextPath.add(forcepath);
				}

				// remember how many items had to be appended but _not_ inserted
				int pathIdxFromLast = touritems.size() - pathidx;

				// The count of items from pathidx to the end does not change when items are
				// inserted before them. Example: size 6 and pathidx 2 give 4; after three new
				// items size is 9, so pathidx becomes 5, the index of the new landmark's item.
				createdItem = insertPathAfter(bestPath, pathidx, startmark, null, typeForLast, dijkstraMode);

				// update pathidx for new insertion start for the next (unchanged) item
				pathidx = touritems.size() - pathIdxFromLast;

				// The old next item is passed as the one to replace, so the last item of the
				// second leg takes its place and copies its metadata instead of duplicating it.
				insertPathAfter(bestNextPath, pathidx, newitem, nextItem, typeForLast, dijkstraMode);
			}
			return createdItem;
		}
	}
	/**
	 * Inserts via before the current item. When a selectable item precedes the current one this is
	 * an insert after that item; otherwise via becomes the new start of the day.
	 */
	private StatusOrTourItem insertBefore(TourItem currentTourItem, Landmark via, MapList maps, TourItem.TYPE typeForLast, DijkstraEngine.DjkMode dijkstraMode) {
		if (currentTourItem==null) return StatusOrTourItem.InsertStatus.NOCURRENT.failSingleton;
		Landmark to=currentTourItem.getLandmark();
		int toIdx = touritems.indexOf(currentTourItem);
		if (toIdx ==-1) return StatusOrTourItem.InsertStatus.CURRENT_NOT_IN_PATH.failSingleton;


		int fromIdx = findMatchingIndex(toIdx, -1, TourItem::isSelectable);
		if(fromIdx!=-1) {
			TourItem before = touritems.get(fromIdx);
			return insertAfter(before, via, maps, null, typeForLast, dijkstraMode);
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug("===Before====== {}", this);
			LOG.debug("new  Item: {}", Logs.lazy(via::shortStringName));
			LOG.debug("to   Item: {}", Logs.lazy(to::shortStringName));
			LOG.debug("- - - - - - - - - - - - - - - - - - - -");
		}
		// the setCurrent op will insert one new _previous_ selectable element in the tour
		//    - in any case it has to be the very beginning of the new tour
		List<Pathlike> connectionViaTo = getBestPath(via, to, maps, dijkstraMode);
		// The route into the current item is built with insert index -1, so new items start at
		// index 0, and the last one replaces the current item when it sits at that position.
		// Example: [C] with legs V to X to C becomes [X, C'] and then [V, X, C'].
		if (connectionViaTo.size()==0) return StatusOrTourItem.InsertStatus.NOPATH.failSingleton;
		insertPathAfter(connectionViaTo, -1, via, currentTourItem, typeForLast, dijkstraMode);
		TourItem newStart = new TourItem(via, Pathlike.dummyPathForStartTourItem(via), TourItem.TYPE.SELECTABLE, dijkstraMode);
		touritems.add(0, newStart);
		return newStart;
	}

	/**
	 * Chooses the kind of connection: external mode gives one updating path, mode none a straight
	 * custom path, custom landmarks a custom path from createCustomPath, and everything else a
	 * Dijkstra route.
	 */
	private List<Pathlike> getBestPath(Landmark startmark, Landmark endmark, MapList maps, DijkstraEngine.DjkMode dijkstraMode) {
		if (dijkstraMode==DijkstraEngine.DjkMode.external)
			return ImmutableList.of(new UpdatingCustomPath(startmark,endmark,recalc::nowOrLater,null));
		if (dijkstraMode==DijkstraEngine.DjkMode.none)
			return ImmutableList.of(new CustomPath(startmark,endmark));

		if (endmark instanceof CustomLandmark || startmark instanceof CustomLandmark)
			return ImmutableList.of(createCustomPath(startmark, endmark));
		else
			return findBestPathDijkstra(startmark, endmark, maps, dijkstraMode);
	}
	/**
	 * Builds items from a chain of paths, inserting them from idxInsert+1 on. Middle items are
	 * generated and the last has typeForLast; if itemToReplaceWithLast sits where the last would
	 * go, it is replaced in place with its metadata copied. It returns the last item, or the
	 * NOPATH failure for a null or empty list.
	 */
	private StatusOrTourItem insertPathAfter(List<Pathlike> pathlist, int idxInsert, Landmark startmark, TourItem itemToReplaceWithLast, TourItem.TYPE typeForLast, DijkstraEngine.DjkMode djkMode) {
		if (pathlist==null) return StatusOrTourItem.InsertStatus.NOPATH.failSingleton;
		else {
			int cur = idxInsert + 1;
			Landmark lastmark = startmark; //refers also to the route start, for building up the actual items without gaps
			TourItem ti = null;
			for (int k = 0; k < pathlist.size(); k++) {
				Pathlike path = pathlist.get(k);
				// The paths must form a chain from startmark, because each one's otherEnd from the
				// previous landmark yields the next item's landmark.
				lastmark = path.otherEnd(lastmark);
				boolean isLast = k + 1 == pathlist.size();
				if (!isLast) {
					ti = new TourItem(lastmark, path, TourItem.TYPE.GENERATED, djkMode);
				} else {
					ti = new TourItem(lastmark, path, typeForLast, djkMode);
					if (itemToReplaceWithLast != null && cur<touritems.size() && itemToReplaceWithLast==touritems.get(cur)) {
						ti.withMetaCopy(itemToReplaceWithLast);
						touritems.set(cur, ti);
						return ti;
					}
				}
				// Positions at or past the end append, so an insert index equal to the list size
				// works like a plain append.
				if (cur >= touritems.size()) touritems.add(ti);
				else {
					LOG.debug("Füge ein: {} an {}", lastmark.getNameOrID(), cur);
					touritems.add(cur, ti);
				}
				cur++;
			}
			if (ti!=null) {
				return ti;
			}
		}
		return StatusOrTourItem.InsertStatus.NOPATH.failSingleton;
	}
	/**
	 * Replaces items highestUnchangedBefore+1 through changedEnd with items built from pathlist,
	 * the last of which must end on the landmark of the item at changedEnd. A negative
	 * highestUnchangedBefore builds a fresh start item as well.
	 */
	private StatusOrTourItem replaceSubList(List<Pathlike> pathlist, int highestUnchangedBefore, int changedEnd, Landmark startmark, TourItem.TYPE typeForLast, DijkstraEngine.DjkMode djkMode) {
		// The span must hold at least one item; otherwise nothing changes.
		if (changedEnd<=highestUnchangedBefore) {
			LOG.warn("replaceEnd {} <= lastKept {} ", changedEnd,highestUnchangedBefore);
			return StatusOrTourItem.InsertStatus.NOPATH.failSingleton;
		}
		List<TourItem> newSublist = new ArrayList<TourItem>(pathlist.size()+1);

		Landmark nextEndMark = startmark;
		for (Iterator<Pathlike> iterator = pathlist.iterator(); iterator.hasNext(); ) {
			Pathlike p = iterator.next();
			nextEndMark = p.otherEnd(nextEndMark);
			if (highestUnchangedBefore<0)
				newSublist.add(new TourItem(startmark, Path.dummyPathForStartTourItem(startmark), TourItem.TYPE.SELECTABLE, djkMode));
			if (nextEndMark==null) return StatusOrTourItem.InsertStatus.NOPATH.failSingleton;
			boolean isLast = !iterator.hasNext();
			if (isLast) {
				// The last new item keeps the metadata of the item it replaces, and an end
				// landmark that differs by identity aborts before touritems is touched.
				TourItem itemToReplaceWithLast = changedEnd<touritems.size() ? touritems.get(changedEnd) : null;
				if (itemToReplaceWithLast!=null && itemToReplaceWithLast.getLandmark()!=nextEndMark) {
					LOG.warn("end mark of new subpath {} differs from the item mark that should only change path, but not mark (had {})", nextEndMark, itemToReplaceWithLast.getLandmark());
					return StatusOrTourItem.InsertStatus.NOPATH.failSingleton;
				}
				newSublist.add(new TourItem(nextEndMark, p, typeForLast, djkMode).withMetaCopy(itemToReplaceWithLast));
			} else {
				newSublist.add(new TourItem(nextEndMark, p, TourItem.TYPE.GENERATED, djkMode));
			}
		}
		if (highestUnchangedBefore<0) { // insert and change before start
			// The last new item replaces index 0 and the rest of the new items are put in front of
			// it.
			touritems.set(0,newSublist.remove(newSublist.size()-1));
			touritems.addAll(0,newSublist);
		}
		else {
			// When changedEnd is past the list, the new items are appended.
			if (changedEnd>=touritems.size()) { // insert at end
				touritems.addAll(newSublist);
			}
			else {
				int firstChanged = highestUnchangedBefore+1;
				int replaceCount = changedEnd-highestUnchangedBefore;
				// change changedItems with insert / delete
				int growing = newSublist.size()-replaceCount;
				// Adjusts the list length first and then overwrites. Example: span 3 to 5 and 5
				// new items give growing 2, so two placeholders go in at 5 and indices 3 to 7 are
				// then set; with 1 new item, indices 3 and 4 are removed and index 3 is set.
				if (growing>0) {
					touritems.addAll(changedEnd, newSublist.subList(0,growing));
				}
				else if (growing<0) {
					touritems.subList(changedEnd+growing,changedEnd).clear();
				}
				for (int i=0; i<newSublist.size(); i++) {
					TourItem n = newSublist.get(i);
					touritems.set(firstChanged+i,n);
				}
			}
		}
		return StatusOrTourItem.InsertStatus.NOPATH.failSingleton;

	}

    /**
     * Berechne den kuerzesten Weg von startmark zu endmark
     */

    public static List<Pathlike> findBestPathDijkstra(Landmark startmark, Landmark endmark, MapList maps){
		// Uses the routing mode from the user settings.
		return findBestPathDijkstra(startmark, endmark, maps, UserSettings.getInstance().key_ROUTING_MODE.getMode());
	}
	/**
	 * Returns the chain of paths from startmark to endmark. Two points on the same split path get
	 * that split directly; otherwise the engine runs on the map list and the route is read back
	 * through predecessors.
	 */
	public static List<Pathlike> findBestPathDijkstra(Landmark startmark, Landmark endmark, MapList maps, DijkstraEngine.DjkMode dijkstraMode){
		{
			SplitPath withinSameSplit = SplitPath.sharedSplitConnection(startmark, endmark);

			if (withinSameSplit!=null)
				return ImmutableList.of(withinSameSplit);
		}

		boolean debug=false;

		// The hourglass cursor and the temporary split registrations are both undone in the
		// finally block, even when routing throws.
		HourglassReset hourglassReset = HourglassReset.hourglassCursor();

		// Clears markers a previous search left on the maps before the engine runs again.
		maps.resetTouchedByDijkstra();

		DijkstraEngine engine = new DijkstraEngine(maps);
		engine.mode = dijkstraMode;
		List<Runnable> toUnregister = new ArrayList<Runnable>();
		// Split landmarks that lie on existing paths are registered only for this search, so the
		// engine can reach them; the collected runnables unregister them afterwards.
		SplitPath.registerTemporarily(startmark, toUnregister);
		SplitPath.registerTemporarily(endmark, toUnregister);
		try {
			engine.execute(startmark, endmark);

			//'Lese' den Graph rueckwerts
			List<RouteNode> listnodes = new ArrayList<RouteNode>();
			// Walks backwards from endmark; if the engine recorded no predecessor for it, the list
			// holds only endmark and the result is empty.
			RouteNode city = endmark;
			while (city != null) {
				listnodes.add(city);
				city = (RouteNode) engine.getPredecessor(city);
			}
			Collections.reverse(listnodes);
			//neuen Weg bauen
			List<Pathlike> listpaths = new ArrayList<Pathlike>();
			for (int i = 0; i < listnodes.size() - 1; i++) {
				Landmark mark1 = (Landmark) listnodes.get(i);
				Landmark mark2 = (Landmark) listnodes.get(i + 1);
				// Consecutive nodes without a direct path between them are skipped, not reported.
				Pathlike path = mark1.getPathTo(mark2);
				if (path != null) {
					listpaths.add(path);
				}
			}
			return listpaths;


		} finally {
			for (Runnable runnable : toUnregister) {
				runnable.run();
			}
			hourglassReset.done();
		}

	}

	/**
	 * Draw list to image
	 */
	public void draw(Graphics2D g2, DrawSettings settings, boolean bDrawSelected, boolean drawMarker) {
		// Draws the day on the plain map. With markers requested, the current day's selected view
		// paints them beneath everything and other views paint them on top. The highlight fonts
		// are swapped in for items and restored at the end.
		int zoomApprox = (int)settings.approximateZoomLevel();
		boolean drawMarkersBeneath=false;
		boolean drawMarkersOnTop=drawMarker;
		if (bDrawSelected && this.isCurrentDay() && drawMarker) {
			drawMarkersBeneath = true;
			drawMarkersOnTop = false;
		}

		if (drawMarkersBeneath)
			drawRoadbookMarkers(g2, settings, null, zoomApprox, 0,0, Color.RED, true);

		drawPaths(g2, settings, null, null);
		drawAlternative(g2, settings);

		Font oldfont = settings.passTextFont;
		Font oldortfont = settings.ortTextFont;
		// currently TourItems do not do text decorations in stagesettings
		// this thus won't have any effect, but might in the future
		settings.passTextFont = settings.passTextFontHi;
		settings.ortTextFont = settings.ortTextFontHi;
		// Non-selectable items are drawn first and selectable ones last, so selectable bullets end
		// up on top.
		for (TourItem item : Iterables.concat(
							Iterables.filter(touritems, it -> !it.isSelectable()),
							Iterables.filter(touritems, TourItem::isSelectable)))
		{
			// Other days use the yellow bullet; in the current day the selected item gets the
			// current image and the rest pass null.
			BufferedImage img=null;
			if (!this.isCurrentDay())
				img = settings.imgYellowBullet; //TODO Geosynonym
			else if (item==currentTourItem && bDrawSelected)
				img = settings.imgSelectableCurrent;
			item.draw(g2, settings, img );
		}

		drawStartEndItem(g2);

		if (bDrawSelected && currentTourItem != null) {
			if (tpa!=null) {
				// An extra grey point shown by the UI state is drawn in the non-selectable current
				// style before the actual selection.
				Landmark displacedGrey = tpa.uiState.displacedFromKeyInertedOrNull();
				if (displacedGrey!=null) {
					BufferedImage pointImage = settings.imgNonselectableCurrent;
					displacedGrey.draw(g2, settings, pointImage, DrawSettings.DARKGREEN, settings.passTextFontHi);
				}
			}

			Landmark lm = currentTourItem.getLandmark();
			BufferedImage pointImage;
			if (currentTourItem.isSelectable()) pointImage = settings.imgSelectableCurrent;
			else pointImage = settings.imgNonselectableCurrent;
			// Geosynonym labels appear only from approximate zoom level 6 on, after the landmark's
			// screen position has been refreshed.
			if (zoomApprox>=6) {
				lm.updateScreenpos(settings);
				drawGeosynonyms(this, currentTourItem, settings, g2, lm.getScreenpos());
			}
			lm.draw(g2, settings, pointImage, DrawSettings.DARKGREEN, settings.passTextFontHi);
		}

		if (drawMarkersOnTop) {
			drawRoadbookMarkers(g2, settings, null, zoomApprox, 0,0,Color.RED,false);
		}

		settings.passTextFont = oldfont;
		settings.ortTextFont = oldortfont;
	}


	/**
	 * Draw marker for start and end of day
	 */
	private void drawStartEndItem(Graphics2D g2) {
		// A day with one item gets only the start image; the end image needs at least two items.
		if (touritems.size()>0)
			drawItemImage(g2, getStart(), "start.gif");
		if (touritems.size()>1)
			drawItemImage(g2, touritems.get(touritems.size()-1), "end.gif");
	}

	private void drawItemImage(Graphics2D g2,TourItem item, String image) {
		Position3D screenpos = item.getLandmark().getScreenpos();
		BufferedImage img = ImageProvider.getBufferedImage(image);
		// Places the image 3 pixels left of the point with its bottom edge on the point.
		g2.drawImage(img,(int)screenpos.x-3,(int)screenpos.y-img.getHeight(),null);
	}

	/**
	 * Draw paths from start to end
	 */
	private void drawPaths(Graphics2D g2, DrawSettings settings, Color forcecolor, Float forcewidth) {
		// Needs at least two items, because the first item's path is only the dummy start path.
		if (touritems.size()<2) return;
		Landmark start=getStart().getLandmark();

		// A forced width wins; otherwise the current day gets WIDTH_2 and any other day WIDTH_1.
		Float width = forcewidth!=null ? forcewidth : (this==tour.getCurrentday() ? WIDTH_2 : WIDTH_1);
		Color color=forcecolor!=null ? forcecolor : this.isCurrentDay() ? Color.RED : Color.ORANGE;

		// Only widths above 1 get a blue outline 2 pixels wider drawn first; custom straight-line
		// paths are left without it.
		if (width>1) {
			//Umrandung
			for (int i = 1; i < touritems.size(); i++) {
				TourItem tourItem = touritems.get(i);
				Landmark next = tourItem.getLandmark();
				Pathlike path = tourItem.getPathBefore();
				if (path!=null && !(path instanceof CustomPath)) {
					Color outlineColor = Color.BLUE;
					Stroke outlineStroke=null;
					path.draw(g2, settings, outlineColor, width + 2, outlineStroke, false);
				}
				start = next;

			}
		}

		//Berechnete Pfade
		 for (int i = 1; i < touritems.size(); i++) {
			 // Second pass draws every leg in the day colour, red for the current day and orange
			 // otherwise, over the outlines.
			 TourItem tourItem = touritems.get(i);
			 Landmark next = tourItem.getLandmark();
			 Pathlike path = tourItem.getPathBefore();
			 if (path!=null)
			 path.draw(g2, settings, color, width, null, false);
			 start = next;
		}
	}

	/**
	 * Layer on which drawGM paints roadbook markers relative to the track and the selection.
	 */
	private enum MarkerLayer {
		none,beneathTrack,beneathSelector,aboveAll;
	}
    /**
     * @param bDrawSelected 	is the day selected?
     * @param printMode			is printModus active?
     * @param forceColor 		should the selected-stage colour be used?
     */
    public void drawGM(boolean bDrawSelected, boolean printMode, boolean forceColor, boolean drawRoadbookMarkers,
                       int zoomlevel, Extent tileExtent, DrawSettings settings, GMDrawSettings gmsettings,
                       long offsetx, long offsety, MercatorProjection projection, Graphics2D g2) {

		// Draws the day on the GM tile map in layers: track outlines, track, preview detour, then,
		// outside print mode, items, selection, start and end images and the mouse-over crosshair.
		// A positive day line width becomes the forced stroke width.
		Float forceWidth = linewidth>0 ? linewidth : null;
		// No markers when not requested, on top of everything in print mode or when not selected,
		// and beneath the selection when the day is selected.
		MarkerLayer markerLayer;
		//Ebene, auf der die Roadbook-Marker gezeichnet werden
		if (!drawRoadbookMarkers) {
			markerLayer = MarkerLayer.none;
		} else if (printMode) {
			markerLayer = MarkerLayer.aboveAll;
		} else if (bDrawSelected) {
			markerLayer = MarkerLayer.beneathSelector;
		} else {
			markerLayer = MarkerLayer.aboveAll;
		}

		Color interactiveColor  =null;
		// Only the selected, non-print, force-colour case frames the markers in the selected-stage
		// colour; all others pass null.
		if (!printMode && bDrawSelected && forceColor) {
			// let the selected day shine beneath the current point
			interactiveColor = gmsettings.tour_selectedstage_color;
		}

		if (markerLayer==MarkerLayer.beneathTrack)
			drawRoadbookMarkers(g2, settings, projection, zoomlevel, offsetx, offsety, interactiveColor,false);
		// The day's own line colour, when set, overrides the selected and non-selected stage
		// colours.
		drawPathsGM(g2, settings, gmsettings,linecolor, forceWidth, tileExtent, zoomlevel, projection, offsetx, offsety,forceColor,printMode);
		drawAlternativeGM(g2, gmsettings, linecolor, forceWidth, tileExtent, zoomlevel, projection, offsetx, offsety);

		if (!printMode) {
			if (markerLayer==MarkerLayer.beneathSelector)
				drawRoadbookMarkers(g2, settings, projection, zoomlevel, offsetx, offsety, interactiveColor,false);


			Font oldfont = settings.passTextFont;
			Font oldortfont = settings.ortTextFont;
			settings.passTextFont = settings.passTextFontHi;
			settings.ortTextFont = settings.ortTextFontHi;
			// Non-selectable items are painted before selectable ones, so the selectable bullets
			// land on top.
			for (TourItem item : Iterables.concat(
					Iterables.filter(touritems, it -> !it.isSelectable()),
					Iterables.filter(touritems, TourItem::isSelectable))) {
				if (item.getType() == TourItem.TYPE.SELECTABLE) {
					BufferedImage img = null;
					if (!this.isCurrentDay())
						img = settings.imgYellowBullet;
					item.drawGM(g2, settings, projection, zoomlevel, offsetx, offsety, img);
				} else if (this.isCurrentDay() && item.getLandmark()!=null && item.getLandmark().hasName()) {
					// Named intermediate points of the current day get a grey bullet, other
					// non-selectable points none.
					BufferedImage imgNamedLandmark = ImageProvider.getBufferedImage("bullet_ball_grey.gif");
					item.drawGM(g2, settings, projection, zoomlevel, offsetx, offsety, imgNamedLandmark);
				} else {
					item.drawGM(g2, settings, projection, zoomlevel, offsetx, offsety, null);
				}
			}
			if (bDrawSelected && currentTourItem != null) {
				if (tpa!=null) {
					Landmark displacedGrey = tpa.uiState.displacedFromKeyInertedOrNull();
					if (displacedGrey!=null) {
						BufferedImage pointImage = settings.imgNonselectableCurrent;
						displacedGrey.drawSymbolsGM(g2, null, pointImage, null, -1, zoomlevel, projection, offsetx, offsety);
					}
				}
				Landmark lm = currentTourItem.getLandmark();
				BufferedImage pointImage;
				if (currentTourItem.isSelectable()) pointImage = settings.imgSelectableCurrent;
				else pointImage = settings.imgNonselectableCurrent;

				// At zoom 6 and above the landmark is projected to pixels, shifted by the tile
				// offset into its own screen position object, and the geosynonym labels are drawn
				// there.
				if (zoomlevel>=6) {
					Position3D position = lm.getPosition();
					Position3D screenpos = lm.getScreenpos();
					projection.fromLatLngToPixel(position.getY(), position.getX(), zoomlevel, screenpos);
					screenpos.addOffset(-offsetx,-offsety);
					drawGeosynonyms(this, currentTourItem, settings, g2, screenpos);
				}
				lm.drawSymbolsGM(g2, null, pointImage, null, -1, zoomlevel, projection, offsetx, offsety);
			}
			// Start and end images are drawn only for the current day on the GM map.
			if (this.isCurrentDay()) drawStartEndItem(g2);

            Landmark mouseOverItem = getMouseOverMarker();
            if (mouseOverItem != null) {
				mouseOverItem.drawSymbolsGM(g2, null, ImageProvider.getBufferedImage("crosshair.png"), null, -1, zoomlevel, projection, offsetx, offsety);
			}

			settings.passTextFont = oldfont;
			settings.ortTextFont = oldortfont;
		}

		// Markers on the top layer are drawn last, even in print mode.
		if (markerLayer==MarkerLayer.aboveAll) {
			drawRoadbookMarkers(g2, settings, projection, zoomlevel, offsetx, offsety,interactiveColor,false);
		}
	}

	/**
	 * Labels every item that shares the item's location, side by side 15 pixels apart and shifted
	 * so the item's own label sits at screenpos. Example: three peers with the item at index 1
	 * start at -15, so the labels land at -15, 0 and +15.
	 */
	private void drawGeosynonyms(Day day, TourItem item, DrawSettings settings, Graphics2D g2, Point2D.Double screenpos) {
		ImmutableList<TourItem> geosynonyms = item.getGeosynonyms(this);
		// Without peers, an item that has a distance along the day, or is the start, is labelled
		// on its own.
		if (geosynonyms.isEmpty() && (item.getDistance()>0 || touritems.size()>0 && item==getStart())) {
			geosynonyms=ImmutableList.of(item);
		}
		if (geosynonyms.isEmpty()) return;
		AffineTransform before = g2.getTransform();
		int xPerPeer=15;
		int curPeerIdx=geosynonyms.indexOf(item);
		g2.translate(-1 * curPeerIdx * xPerPeer,0);
		// Labels at the day's start or end landmark are raised 10 pixels more, clear of the start
		// and end images.
		if (day.getEndLandmark()==item.getLandmark() || day.getStartLandmark()==item.getLandmark()) g2.translate(0,-10);
		for (TourItem peer : geosynonyms) {
			IMapPanelInterface.describeVerticallyAbove(g2, peer==item, settings.passTextFontHi, peer, screenpos);
			g2.translate(xPerPeer,0);
		}
		// Restores the transform changed by the translations above.
		g2.setTransform(before);
	}

	/**
	 * Draws one marker per item in a rotated order: items 1 to the end first and then item 0, so
	 * [A, B, C] is drawn B, C, A and the start marker ends up on top.
	 */
	public void drawRoadbookMarkers(Graphics2D g2, DrawSettings settings, MercatorProjection projection, int zoomlevel,
	                                long offsetx, long offsety, Color overrideFrameColor,
	                                boolean updateScreenPos) {
		for (TourItem item : Iterables.skip(Iterables.concat(touritems, Iterables.limit(touritems,1)),1)) {
			drawSingleMarker(g2, settings, projection, zoomlevel, offsetx, offsety, item, overrideFrameColor, updateScreenPos);
		}
	}

    /**
     * Draws a roadbook marker: a 20-pixel icon in a framed white circle, shifted by
     * getMarkerPosition into one of eight directions, with a triangle pointing back at the point.
     * Without an explicit marker type only the start and the last item get START or ZIEL symbols.
     */
    private void drawSingleMarker(Graphics2D g2, DrawSettings settings, MercatorProjection projection, int zoomlevel, long offsetx, long offsety, TourItem item, Color overrideFrameColor, boolean updateScreenPos) {
		int size=20;
		int halfsize=size/2;
		int arrowwidth=10;
		int diagonalarrowwidth=7;
		int circlewidth=6;
		int halfcirclewidth=circlewidth/2;
		double dist = 1.8;

		TourItemMarkerType markerType = item.getMarkerType();
		if (markerType==null) {
			if (getStart() == item) markerType = TourItemMarkerTypeList.getTourItemMarkerType(TourItemMarkerTypeList.ItemMarkerType.START);
			else if (touritems.get(touritems.size() - 1) == item) markerType = TourItemMarkerTypeList.getTourItemMarkerType(TourItemMarkerTypeList.ItemMarkerType.ZIEL);
		}
		if(markerType!=null && markerType.symbol != null) {
			int positionOffsetX = 0;
			int positionOffsetY = 0;
			int[] triangleX = null;
			int[] triangleY = null;
			int[] triangle2X = null;
			int[] triangle2Y = null;
			// don't like this depending on projection and offsets...
			if(projection!=null)
				item.getLandmark().setScreenPosGM(projection, zoomlevel, offsetx, offsety);
			// With a projection the GM screen position is set; updateScreenPos also recomputes it
			// for the plain map.
			if (updateScreenPos)
				item.getLandmark().updateScreenpos(settings);
			Position3D screenpos = item.getLandmark().getScreenpos();
			// Position 0 keeps the marker on the point; 1 to 8 shift it one size in a direction
			// and build an outer triangle plus an inner one 2 pixels further out, which the white
			// fill later covers to form a frame.
			switch (item.getMarkerPosition()) {
				case 0:
					break;
				case 1: // links
					positionOffsetX = -size;
					triangleX = new int[]{(int) screenpos.x, (int) screenpos.x + positionOffsetX, (int) screenpos.x + positionOffsetX};
					triangleY = new int[]{(int) screenpos.y, (int) screenpos.y - halfsize, (int) screenpos.y + halfsize};
					triangle2X = new int[]{(int) screenpos.x - 2, (int) screenpos.x + positionOffsetX - 2, (int) screenpos.x + positionOffsetX - 2};
					triangle2Y = new int[]{(int) screenpos.y, (int) screenpos.y - halfsize, (int) screenpos.y + halfsize};
					break;
				case 2: // rechts
					positionOffsetX = size;
					triangleX = new int[]{(int) screenpos.x, (int) screenpos.x + positionOffsetX, (int) screenpos.x + positionOffsetX};
					triangleY = new int[]{(int) screenpos.y, (int) screenpos.y - halfsize, (int) screenpos.y + halfsize};
					triangle2X = new int[]{(int) screenpos.x + 2, (int) screenpos.x + positionOffsetX + 2, (int) screenpos.x + positionOffsetX + 2};
					triangle2Y = new int[]{(int) screenpos.y, (int) screenpos.y - halfsize, (int) screenpos.y + halfsize};
					break;
				case 3: // oben
					positionOffsetY = -size;
					triangleX = new int[]{(int) screenpos.x, (int) screenpos.x - halfsize, (int) screenpos.x + halfsize};
					triangleY = new int[]{(int) screenpos.y, (int) screenpos.y + positionOffsetY, (int) screenpos.y + positionOffsetY};
					triangle2X = new int[]{(int) screenpos.x, (int) screenpos.x - halfsize, (int) screenpos.x + halfsize};
					triangle2Y = new int[]{(int) screenpos.y - 2, (int) screenpos.y + positionOffsetY - 2, (int) screenpos.y + positionOffsetY - 2};
					break;
				case 4: // unten
					positionOffsetY = size;
					triangleX = new int[]{(int) screenpos.x, (int) screenpos.x - halfsize, (int) screenpos.x + halfsize};
					triangleY = new int[]{(int) screenpos.y, (int) screenpos.y + positionOffsetY, (int) screenpos.y + positionOffsetY};
					triangle2X = new int[]{(int) screenpos.x, (int) screenpos.x - halfsize, (int) screenpos.x + halfsize};
					triangle2Y = new int[]{(int) screenpos.y + 2, (int) screenpos.y + positionOffsetY + 2, (int) screenpos.y + positionOffsetY + 2};
					break;
				case 5: // links oben
					positionOffsetX = -size;
					positionOffsetY = -size;
					triangleX = new int[]{(int) screenpos.x, (int) screenpos.x + positionOffsetX - diagonalarrowwidth, (int) screenpos.x + positionOffsetX + diagonalarrowwidth};
					triangleY = new int[]{(int) screenpos.y, (int) screenpos.y + positionOffsetY + diagonalarrowwidth, (int) screenpos.y + positionOffsetY - diagonalarrowwidth};
					triangle2X = new int[]{(int) screenpos.x - 2, (int) screenpos.x + positionOffsetX - diagonalarrowwidth - 2, (int) screenpos.x + positionOffsetX + diagonalarrowwidth - 2};
					triangle2Y = new int[]{(int) screenpos.y - 2, (int) screenpos.y + positionOffsetY + diagonalarrowwidth - 2, (int) screenpos.y + positionOffsetY - diagonalarrowwidth - 2};
					break;
				case 6: // rechts oben
					positionOffsetX = size;
					positionOffsetY = -size;
					triangleX = new int[]{(int) screenpos.x, (int) screenpos.x + positionOffsetX - diagonalarrowwidth, (int) screenpos.x + positionOffsetX + diagonalarrowwidth};
					triangleY = new int[]{(int) screenpos.y, (int) screenpos.y + positionOffsetY - diagonalarrowwidth, (int) screenpos.y + positionOffsetY + diagonalarrowwidth};
					triangle2X = new int[]{(int) screenpos.x + 2, (int) screenpos.x + positionOffsetX - diagonalarrowwidth + 2, (int) screenpos.x + positionOffsetX + diagonalarrowwidth + 2};
					triangle2Y = new int[]{(int) screenpos.y - 2, (int) screenpos.y + positionOffsetY - diagonalarrowwidth - 2, (int) screenpos.y + positionOffsetY + diagonalarrowwidth - 2};
					break;
				case 7: // links unten
					positionOffsetX = -size;
					positionOffsetY = size;
					triangleX = new int[]{(int) screenpos.x, (int) screenpos.x + positionOffsetX - diagonalarrowwidth, (int) screenpos.x + positionOffsetX + diagonalarrowwidth};
					triangleY = new int[]{(int) screenpos.y, (int) screenpos.y + positionOffsetY - diagonalarrowwidth, (int) screenpos.y + positionOffsetY + diagonalarrowwidth};
					triangle2X = new int[]{(int) screenpos.x - 2, (int) screenpos.x + positionOffsetX - diagonalarrowwidth - 2, (int) screenpos.x + positionOffsetX + diagonalarrowwidth - 2};
					triangle2Y = new int[]{(int) screenpos.y + 2, (int) screenpos.y + positionOffsetY - diagonalarrowwidth + 2, (int) screenpos.y + positionOffsetY + diagonalarrowwidth + 2};
					break;
				case 8: // rechts unten
					positionOffsetX = size;
					positionOffsetY = size;
					triangleX = new int[]{(int) screenpos.x, (int) screenpos.x + positionOffsetX - diagonalarrowwidth, (int) screenpos.x + positionOffsetX + diagonalarrowwidth};
					triangleY = new int[]{(int) screenpos.y, (int) screenpos.y + positionOffsetY + diagonalarrowwidth, (int) screenpos.y + positionOffsetY - diagonalarrowwidth};
					triangle2X = new int[]{(int) screenpos.x + 2, (int) screenpos.x + positionOffsetX - diagonalarrowwidth + 2, (int) screenpos.x + positionOffsetX + diagonalarrowwidth + 2};
					triangle2Y = new int[]{(int) screenpos.y + 2, (int) screenpos.y + positionOffsetY + diagonalarrowwidth + 2, (int) screenpos.y + positionOffsetY - diagonalarrowwidth + 2};
					break;
				default:
					break;
			}

			ImageIcon icon = TourenplanerApp.getImageIconResized(markerType.symbol,size,size);
			if(icon != null) {
				g2.setColor(overrideFrameColor==null ? Color.lightGray : overrideFrameColor);
				// pos is the icon's top-left corner. Example for position 2 at point (100,50): pos
				// is (110,40), and the 26-pixel frame circle drawn from (107,37) is centred at
				// (120,50), 20 pixels right of the point.
				Position3D pos = new Position3D(screenpos.x - halfsize + positionOffsetX, screenpos.y - halfsize + positionOffsetY);
				g2.drawOval((int) pos.x - 3,(int) pos.y - 3, size + 6, size + 6);
				if(triangleX != null)
					g2.fillPolygon(new Polygon(triangleX, triangleY, triangleX.length));
				g2.setColor(Color.white);
				// The white disc is 1 pixel inside the frame oval, so only a 1-pixel ring of the
				// frame colour stays visible.
				g2.fillOval((int) pos.x - 3 + 1,(int) pos.y - 3 + 1, size + 6 - 2, size + 6 - 2);
				if(triangle2X!=null)
					g2.fillPolygon(new Polygon(triangle2X, triangle2Y, triangle2X.length));
				g2.drawImage(icon.getImage(), (int) pos.x , (int) pos.y, null);

				// The roadbook name is printed only when zoomed in far enough, never for the
				// start, and only when it differs from the landmark's own name.
				if(settings.scale>4000 || zoomlevel>12) { /* pixel-based vs zoomlevel ??? TODO */
					if (item != getStart() && Nullsafe.hasText(item.getRoadbookName()) && !item.getRoadbookName().equals(item.getLandmark().getName()))
						drawItemText(item.getRoadbookName(), screenpos, g2);
				}
			}
		}
	}

	/**
	 * Writes text 10 pixels right of the point and a third of its height below, as blue glyphs
	 * over a 4-pixel white outline so they stay readable on any background. Transform, colour and
	 * stroke are restored afterwards; the font is not changed.
	 */
	private void drawItemText(String text, Position3D scrpos,Graphics2D g2) {
		AffineTransform beforeWithTranslation = g2.getTransform();
		Color colorBefore = g2.getColor();
		Stroke strokeBefore = g2.getStroke();

		FontMetrics fontMetrics = g2.getFontMetrics();
        Rectangle2D stringBounds = fontMetrics.getStringBounds(text, g2);
		//TODO: text-anti-aliasing
		g2.translate((int)(scrpos.x+10), (int)(scrpos.y+stringBounds.getHeight()/3));
		Font theFont = g2.getFont();
        GlyphVector glyphVector = theFont.createGlyphVector(g2.getFontRenderContext(),text);

        Shape outline = glyphVector.getOutline();
		g2.setColor(Color.WHITE);
		g2.setStroke(new BasicStroke(4.0f));
		g2.draw(outline);
		g2.setColor(Color.BLUE);
		g2.fill(outline);

		g2.setStroke(strokeBefore);
		g2.setColor(colorBefore);
		g2.setTransform(beforeWithTranslation);
	}

	/**
	 * Draw paths from start to end GM MAP MODE
	 */
	private void drawPathsGM(	Graphics2D g2, DrawSettings drawSettings, GMDrawSettings gmsettings,
								Color forcecolor, Float forcewidth,
								Extent tileExtent, int zoomlevel,
								MercatorProjection projection,
								long offsetx, long offsety, boolean useCurrentDayColour, boolean printMode) {
		// Two passes over the legs. The first draws widened outlines behind some paths, the second
		// draws the track itself; legs whose extent is invalid or outside the tile are skipped.
		if (touritems.size()<2) return;

		Color color;
		BasicStroke stroke;
		// The selected-stage look applies to the current day outside print mode, or to any day
		// when the caller forces it.
		if ((isCurrentDay() && !printMode) || useCurrentDayColour) {
			//selected, which can be another day for eg POI nearby
			color = gmsettings.tour_selectedstage_color;
			stroke = gmsettings.getStroke("STROKE_SELECTEDSTAGE");
		} else {
			//non-selected
			color = gmsettings.tour_nonselectedstage_color;
			stroke = gmsettings.getStroke("STROKE_NONSELECTEDSTAGE");
		}
		if (forcecolor!=null) color=forcecolor;
		// A forced width replaces the configured stroke entirely, including its dash pattern.
		if (forcewidth!=null) stroke=new BasicStroke(forcewidth);
		BasicStroke outlineStroke = null;
		BasicStroke outlineStrokeBase = null;
		//3D/Altitude not necessary for rendering
		long[] tempPair1 = new long[2];
		// Scratch arrays reused across all drawPath calls to avoid allocating per leg.
		long[] tempPair2 = new long[2];
		Landmark last = null;
		for (TourItem touritem : touritems) {
			Landmark next = touritem.getLandmark();
			if (last == null) {
				last = next;
				continue;
			}
			Pathlike path = touritem.getPathBefore();
			last = next;
			if (path == null) continue;
			Extent pathExtent = path.getExtent();
			if (pathExtent!=null && (!pathExtent.isValid() || pathExtent.isDisjunct(tileExtent))) continue;
			// configured to display selectable paths with outline...
			UserSettings settings = UserSettings.getInstance();
			// Outlines are drawn only outside print mode and with a positive configured outline
			// width. The XOR selects which paths: with the routed-outline setting on, only
			// non-updating paths; with it off, only updating external paths or splits of them.
			if (!printMode && path!=null && settings.key_OUTLINE_WIDTH.getLong()>0 && settings.key_OUTLINE_QDTP_PATHS.get() ^ (path instanceof UpdatingCustomPath || path instanceof SplitPath && ((SplitPath) path).originalPath instanceof UpdatingCustomPath)) {
				Color markColor;
				BasicStroke nextOurlineStrokeBase;
				int markPathMode = drawSettings.getMarkPathMode();
				// Outline colour: highlighted when the mark mode matches the path, unpaved for a
				// state between 1 and 49, otherwise the normal path colour.
				if (markPathMode!=0 && path.isMarked(markPathMode,drawSettings)) {
					markColor = gmsettings.map_highlightedpath_color;
					nextOurlineStrokeBase = gmsettings.getStroke("STROKE_HIGHLIGHTEDPATH");
				}
				else if (path.getState()>0 && path.getState()<50) {
					markColor = gmsettings.map_unpavedpath_color;
					nextOurlineStrokeBase = gmsettings.getStroke("STROKE_UNPAVEDPATH");
				}
				else {
					markColor = gmsettings.map_path_color;
					nextOurlineStrokeBase = gmsettings.getStroke("STROKE_PATH");
				}
				g2.setColor(markColor);
				// The outline stroke is rebuilt only when the base stroke changes identity; it is
				// the base stroke widened by the configured outline width, with butt caps.
				if (outlineStroke==null || outlineStrokeBase != nextOurlineStrokeBase) {
					outlineStroke = new BasicStroke(nextOurlineStrokeBase.getLineWidth() + settings.key_OUTLINE_WIDTH.getLong(), BasicStroke.CAP_BUTT, nextOurlineStrokeBase.getLineJoin(), nextOurlineStrokeBase.getMiterLimit(), nextOurlineStrokeBase.getDashArray(), nextOurlineStrokeBase.getDashPhase());
					outlineStrokeBase = nextOurlineStrokeBase;
				}
				GMMapPanel.drawPath(g2, path, tileExtent, zoomlevel, projection, offsetx, offsety, outlineStroke, tempPair1, tempPair2, null);
			}
		}
		// Second pass draws each leg in the chosen colour and stroke over the outlines.
		g2.setColor(color);
		Landmark last2 = null;
		for (TourItem touritem : touritems) {
			Landmark next = touritem.getLandmark();
			if (last2 == null) {
				last2 = next;
				continue;
			}
			Pathlike path = touritem.getPathBefore();
			last2 = next;
			if (path!=null) {
				Extent pathExtent = path.getExtent();
				if (!pathExtent.isValid() || pathExtent.isDisjunct(tileExtent)) continue;
				GMMapPanel.drawPath(g2, path, tileExtent, zoomlevel, projection, offsetx, offsety, stroke, tempPair1, tempPair2, null);
			}
		}
	}

	private void drawAlternative(Graphics2D g2, DrawSettings settings) {
		// The preview detour is drawn as a 5-pixel blue line with alpha 120, so the real track
		// stays visible beneath it.
		Color color = new Color(0,0,255,120);
		Stroke stroke = new BasicStroke(5);
		g2.setColor(color);
		for (TourItem altItem : alternativeTourItems) {
			Pathlike path = altItem.getPathBefore();
			if (path!=null)
				path.draw(g2, settings, color, null, stroke, false);
		}
	}
	/**
	 * Draws the preview detour on the GM map with the same translucent blue 5-pixel stroke; the
	 * colour and width parameters are not used here.
	 */
	private void drawAlternativeGM(Graphics2D g2, GMDrawSettings gmsettings, Color forcecolor, Float forcewidth, Extent tileExtent, int zoomlevel, MercatorProjection projection, long offsetx, long offsety) {
		//3D/Altitude not necessary for rendering
		long[] tempPair1 = new long[2];
		long[] tempPair2 = new long[2];
		Color color = new Color(0, 0, 255, 120);
		Stroke stroke = new BasicStroke(5);
		g2.setColor(color);
		for (TourItem altItem : alternativeTourItems) {
			Pathlike path = altItem.getPathBefore();
			if (path != null) {
				GMMapPanel.drawPath(g2, path, tileExtent, zoomlevel, projection, offsetx, offsety, stroke, tempPair1, tempPair2, null);
			}
		}
	}


	/**
	 * Appends every leg after the start to the caller's list, in order, skipping null paths; the
	 * start item's dummy path is never added.
	 */
	public void getPaths(List<Pathlike> list) {
		if (touritems.size()<2) return;
		for (int i = 1; i < touritems.size(); i++) {
			Pathlike path = touritems.get(i).getPathBefore();
			if (path!=null)
				list.add(path);
		}
	}

	/**
     * Erstellt aus allen Paths einen Path und
	 * gibt ihn zurueck
     */
    public Path getTotalPath() {
		// Concatenates the points of every leg, each oriented toward its item's landmark, into one
		// new path named with the day label and index. Paths whose start and end landmark are the
		// same object add nothing.
		Path newpath = new Path();
		List<Position3D> points = newpath.getPoints();

		for (TourItem tourItem : touritems) {
			Pathlike path = tourItem.getPathBefore();
			if (path != null && path.getStartPoint() != path.getEndPoint()) {
				List<Position3D> pathpoints = path.getPointsDirectedTo(tourItem.getLandmark());
				points.addAll(pathpoints);
			}
		}
		newpath.setName(TPStrings.get("MENU_DAY") + " " + getDayInTour());
		return newpath;
	}

	/**
	 * Recalculator whose applyChanges rebuilds every derived value from touritems; callers request
	 * it with nowOrLater.
	 */
	public final Recalculator<Day> recalc = new Recalculator<Day>() {
		protected void applyChanges() { //expensive
			// Every derived value is reset first, so stale sums never carry over; minAltitude
			// starts high and is replaced by the start altitude.
			extent = new Extent();
			length    = 0;
			lengthMitHoehen = 0;
			maxAltitude = 0;
			minAltitude = 100000;
			totalclimb  = 0;

			checksum=0;

			double lastNamedpathlength=0;

			profile.reset();
			contributionlist = new ContributionList();

			// An empty day returns here, after the resets, without notifying the tour, the
			// listeners or the selection editor.
			if (touritems.size()==0) return;

			// Custom landmarks get filled-in altitudes before any of them are read into the
			// profile or the min and max.
			setAltitudeForCustomLandmarks();

			profile.addDay(Day.this, 0);

			Landmark prev = getStart().getLandmark();
			extent.include(prev.getPosition());
			maxAltitude = prev.getAltitude();
			minAltitude = prev.getAltitude();
			double lastheight = prev.getAltitude();
			double lastNamedheight = lastheight;
			// Checksum is a plain sum of landmark ids and point counts, so it follows item changes
			// but not the order of items.
			checksum+=prev.getId();
			for (TourItem item : touritems) {
				item.resetGeosynonyms();
				Landmark next = item.getLandmark();
				// The first pass sees the start, whose landmark equals prev, and skips it; so is
				// any item whose landmark is the same object as the previous one, which then keeps
				// its old distance and gradient.
				if(next == prev) continue;
				Landmark cur = prev;

				checksum+=next.getId();

				String sName = next.getName();
				double gradient = -Double.MAX_VALUE;
				double gradientLastNamed = -Double.MAX_VALUE;
				double pathlength=0;
				Pathlike path = item.getPathBefore();
				if (path == null) {
					LOG.debug("disconnected:{}->{}",cur.getId(), next.getId());
				} else {
					List<Position3D> points = path.getPoints();
					for (Position3D point : points) {
						extent.include(point);
					}
					checksum+=points.size();

					pathlength = path.getLaenge();
					length += pathlength;
					// Only paths with height mode 2 count toward lengthMitHoehen; all legs count
					// toward length.
					if (path.getHeightmode()==2) lengthMitHoehen +=pathlength;
					// Climb is taken in travel direction, from the previous landmark.
					totalclimb += path.getClimb(cur);
					contributionlist.addContribution(path.getAuthor(), pathlength);
					maxAltitude = Math.max(maxAltitude, path.getMaxheight());

					if (path.getMinheight()!=-1) {
						minAltitude = Math.min(minAltitude, path.getMinheight());
					} // else not set (eg -1 in custom)
					LOG.trace("{} Hmin: {}, Hmax: {} -> Hmin: {}, Hmax: {}", path.getClass().getSimpleName(), path.getMinheight(), path.getMaxheight(), minAltitude, maxAltitude);
				}
				//Hoehenprofil
				extent.include(next.getPosition());
				if(next.getAltitude() > maxAltitude)
					maxAltitude = next.getAltitude();
				if(next.getAltitude() < minAltitude)
					minAltitude = next.getAltitude();
				LOG.trace("Mark ({}) H: {} -> Hmin: {}, Hmax: {}", next.getNameOrID(), next.getAltitude(), minAltitude, maxAltitude);

				//zurueckgelegte Strecke so weit, bis Pfad einen Namen besitzt
				lastNamedpathlength+=pathlength;
				// Gradient is the altitude change divided by ten times the leg length; legs under
				// 1 get the -Double.MAX_VALUE marker for none. Example: a rise of 50 over length
				// 2.5 gives 50/25 = 2.
				if(pathlength > 0) {
						if(pathlength < 1)
							gradient = -Double.MAX_VALUE;
						else
							gradient = (next.getAltitude() - lastheight) / (pathlength * 10);
					// For named landmarks a second gradient is measured back to the last named
					// landmark, using the length run since then.
					if (sName!=null && sName.length()>0) {
						if(lastNamedpathlength < 1)
							gradientLastNamed = -Double.MAX_VALUE;
						else
							gradientLastNamed = (next.getAltitude() - lastNamedheight) / (lastNamedpathlength * 10);
						lastNamedheight = next.getAltitude();
						lastNamedpathlength=0;
					}
				}
				// Zero altitudes are treated as missing, so the reference height for the next
				// gradient stays at the last non-zero one.
				if(Math.abs(next.getAltitude()) > 0.00000001) lastheight=next.getAltitude();
				// Each item stores the cumulative length and climb reached at it; getBestFits and
				// calcSchedule rely on these values.
				item.setDistance(length);
				item.setTotalclimb(totalclimb);
				item.setGradient(gradient);
				if (sName!=null && sName.length()>0)
					item.setGradientLastNamed(gradientLastNamed);

				prev = next;
			}
			contributionlist.setPercentage(length);

			// The gradient sections found here feed the schedule next, so this order must stay.
			List<GradientProfileSection> gradientprofile = calculateMinMaxGradient();

			calcSchedule(gradientprofile);

			// calculateSQZ returns two values: the first goes to sqz, the second to qdhaerte.
			double[] sqzs = profile.calculateSQZ();
			sqz = sqzs[0];
			qdhaerte = sqzs[1];

			LOG.debug("Day ({}) Hmin: {}, HMax: {}   {}", touritems.size(), minAltitude, maxAltitude, Day.this);
			// The trace text is built only when debug logging is on.
			LOG.debug("{}", Logs.lazy(()->{
				StringBuilder sb=new StringBuilder();
				for (TourItem ti : touritems) {
					sb.append("\n  ")
							.append(ti.getPathBefore().toStringFor(ti.getLandmark()))
							.append("  => ")
							.append(ti.getLandmark().shortString())
							.append(" ")
							.append(ti.getType()== TourItem.TYPE.SELECTABLE ? ""+ TourItem.TYPE.SELECTABLE : (""+ti.getType()).substring(0,2));
				}
				return sb.toString();
			}));


			LOG.debug("Day extent LL{}, UR{}", extent.getLl(), extent.getUr());
			// The tour is recalculated after the day, because tour totals depend on the day values
			// just set.
			tour.recalc.nowOrLater();
			onChange();
			SelectEdit.updateIfMatches(Day.this);
		}
	};


    /**
     * 1-based position of this day in the tour, or -1 when the tour does not list it.
     */
    public int getDayInTour() {
		int idx = tour.getDays().indexOf(this);
		if (idx>=0) return idx+1;
		return -1;
	}

	/**
	 * Wrapper for selection lists whose display text is this day's long description.
	 */
	public class SelectorItem {
    	public Day day() { return Day.this; }
    	public String toString() { return day().toLongString(); }
	}
	public final SelectorItem selectorItem = new SelectorItem();

    /**
     * Debug text: the short title, the item count, then each selectable landmark in parentheses,
     * with the selected one wrapped in angle brackets. Between them, "-N c-" gives the number of
     * legs since the previous selectable item and the connection kind: b for updating external, |
     * for straight custom, q for routed.
     */
    public String toString() {
		StringBuilder sb = new StringBuilder().append("{");
		sb.append(toShortString());
		sb.append(":").append(touritems.size());
		sb.append(":[");
		int skipped=0;
		Landmark last = null;
		StringBuilder sbSub = new StringBuilder();
		for (TourItem ti : touritems) {
			Landmark cur = ti.getLandmark();
			Pathlike path = ti.getPathBefore();
			if (path!=null && (path.getEndPoint()!=cur && path.getStartPoint()!=cur || last!=null && (path.getEndPoint()!=last && path.getStartPoint()!=last)))
				sbSub.append("[").append(last.shortString()).append("->").append(cur.shortString())
						.append("!=")
						.append(path.getStartPoint().shortString()).append("->").append(path.getEndPoint().shortString())
						.append("]");
			// Non-selectable items are only counted; after each selectable item the count restarts
			// at 1, so N equals the number of legs since the previous selectable.
			if (ti.getType()!= TourItem.TYPE.SELECTABLE) {
				skipped++; last=cur; continue;
			}
			if (path!=null && path.getStartPoint()!=path.getEndPoint()) {
				String conn;
				if (path.getStartPoint()==path.getEndPoint()) {
					conn="=";
				}
				else if (path instanceof UpdatingCustomPath)
					conn="b";
				else if (path instanceof CustomPath)
					conn="|";
				else
					conn="q";
				sb.append("-");
				sb.append(skipped).append(conn);
				sb.append("-");
			}
			skipped=1;
			String land = cur.shortString();
			if (ti==currentTourItem) sb.append("<");
			sb.append("(");
			sb.append(land);
			sb.append(")");
			if (ti==currentTourItem) sb.append(">");
			last=cur;
			sbSub.setLength(0);
		}
		sb.append("]}");
		return sb.toString();
	}

    /**
     * Long label: stage word, then either the short key from the title or "#index" with the title.
     * Without a title it uses the first and last named landmarks, searched from each end toward
     * the middle; with six items, forward over 0 to 4 and backward over 5 to 2. Length and climb
     * are appended when items exist.
     */
    public String toLongString() {
	    StringBuilder sb = new StringBuilder();

	    //return shortened String for woRb-Days with <number><suffix> and conventional short titles
	    sb.append(TPStrings.get("LABEL_STAGE")).append(" ");
		ShortDayKey key = getShortDayFromTitle();
	    if (key!=null) {    // 99c -> {99,'c'}
            sb.append(key.number).append(Nullsafe.string(key.variant));
        } else {
	        sb.append('#').append(getDayInTour());
		    if (Nullsafe.hasText(title)) {
			    sb.append( " ");
			    sb.append(title);
		    }
		    else if (touritems.size()>1) {
				String firstName = Nullsafe.mappedOrNull(findMatching(-1, touritems.size()/2 + 1, ti -> Nullsafe.hasText(ti.getLandmark().getName())), named -> named.getLandmark().getName());
				String lastName = Nullsafe.mappedOrNull(findMatching(touritems.size(), touritems.size()/2 - 1, ti -> Nullsafe.hasText(ti.getLandmark().getName())), named -> named.getLandmark().getName());
			    boolean hasFirstName = Nullsafe.hasText(firstName);
			    boolean hasLastName = Nullsafe.hasText(lastName);
			    // Equal first and last names are shown once; only a last name is shown after an
			    // arrow.
			    if (hasFirstName && hasLastName) {
				    sb.append( " ");
				    sb.append(firstName);
				    if (!firstName.equals(lastName)) {
					    sb.append(" - ");
					    sb.append(lastName);
				    }
			    } else if (hasFirstName) {
				    sb.append(" ");
				    sb.append(firstName);
			    } else if (hasLastName) {
				    sb.append(" => ");
				    sb.append(lastName);
			    }

		    }
	    }

		if (touritems.size() > 0) {
			sb.append(" (");
			sb.append(fmtDistance.format(this.getLength()));
			sb.append(" km");
			sb.append(", ");
			sb.append(fmtAltitude.format(this.getTotalclimb()));
			sb.append(" Hm");
			sb.append(")");
		}
	    return sb.toString();
    }
	/**
	 * Short label: the title key, else the title, else "#index", plus length and climb when items
	 * exist.
	 */
	public String toShortString() {
		StringBuilder rc = new StringBuilder();
		ShortDayKey key = getShortDayFromTitle();
		if (key!=null) {
			rc.append(key.number).append(Nullsafe.string(key.variant));
		} else {
			if (Nullsafe.hasText(title)) {
				rc.append(title);
			}
			else {
				rc.append('#').append(getDayInTour());
			}
		}

		if (touritems.size() > 0) {
			rc.append(" (");
            rc.append(fmtDistance.format(this.getLength()));
			rc.append(" km");
			rc.append(", ");
			rc.append(fmtAltitude.format(this.getTotalclimb()));
			rc.append(" Hm");
			rc.append(")");
		}
		return rc.toString();
	}

    /**
     * Return String fuer Titel der Kml-Datei
     */
    public String getKMLTitle() {
		// KML title with day index and start and end names; the length and climb are appended even
		// for an empty day.
		StringBuffer rc = new StringBuffer(TPStrings.get("MENU_DAY")+" ");
		rc.append(getDayInTour());
		if (touritems.size() > 0) {
			Landmark start = getStart().getLandmark();
			Landmark end = touritems.get(touritems.size() - 1).getLandmark();
			rc.append(": ");
			rc.append(start.getNameOrID());
			rc.append(" - ");
			rc.append(end.getNameOrID());
		}
		rc.append(" (");
        rc.append(fmtDistance.format(this.getLength()));
		rc.append(" km");
        rc.append(" , ");
        rc.append(fmtAltitude.format(this.getTotalclimb()));
		rc.append(" Hm");
		rc.append(")");
		return rc.toString();
	}

	/**
	 * Reverses the day in place: the new start gets a dummy path, and each later item takes the
	 * path and routing mode that led into the item before it. Example: [A, B via pAB, C via pBC]
	 * becomes [C, B via pBC, A via pAB]. The change is not recorded in undo here.
	 */
	public void reverse() {
		if (touritems.isEmpty()) return;

		TourItem oldCur = this.getCur();
		TourItem newCur = null;

		List<TourItem> reversedtouritems = ImmutableList.copyOf(touritems).reverse();
		touritems.clear();
		Iterator<TourItem> it = reversedtouritems.iterator();
		TourItem first = it.next();
		// The new start is always selectable, whatever type the old last item had.
		touritems.add(new TourItem(first.getLandmark(), Pathlike.dummyPathForStartTourItem(first.getLandmark()), TourItem.TYPE.SELECTABLE, first.getRoutingMode()));
		// The selection moves to the rebuilt item that wraps the old selected object.
		if (first==oldCur) newCur = touritems.get(touritems.size()-1);
		TourItem previous = first;
		while (it.hasNext()) {
			TourItem next = it.next();
			touritems.add(new TourItem(next.getLandmark(),
					previous.getPathBefore(),
					next.getType(), previous.getRoutingMode()));
			previous = next;
			if (newCur==null && next==oldCur) newCur = touritems.get(touritems.size()-1);
		}
		recalc.nowOrLater();
		this.setCur(newCur);
	}

	public boolean isEndpoint(TourItem item) {
		if (touritems.size()==0) return false;
		return item==touritems.get(touritems.size()-1);
	}
	public boolean isStartpoint(TourItem item) {
		if (touritems.size()==0) return false;
		return item==getStart();
	}

	/**
	 * Splits the day at splititem. The split item and everything after it go to a new day, where
	 * it becomes the selectable start but keeps its incoming path; this day keeps items up to and
	 * including it. Returns null when nothing is selected or when splititem is the last item.
	 */
	public Day split(TourItem splititem) {
	    if (this.getCur()==null) return null;
	    
		int iSplit;
		for (iSplit=0; iSplit<touritems.size(); iSplit++) {
			TourItem item = touritems.get(iSplit);
			if (item==splititem) break;
		}
		if (iSplit==touritems.size()-1) return null;

		// Holds the tour's recalculation back while both days change; noopOrNested below releases
		// it.
		Recalculator<Tour>.Edit tourCalc = tour.recalc.later();
		//neuen Tag erzeugen
		Day newday = new Day(tour, tpa);
		//alle Items ab iSplit aus old in new kopieren
		for (int i=iSplit; i<touritems.size(); i++) {
			TourItem item = touritems.get(i);
			if (i==iSplit) {
				TourItem itemnew = new TourItem(item.getLandmark(), item.getPathBefore(), TourItem.TYPE.SELECTABLE, splititem.getRoutingMode());
				item = itemnew;
			}
			newday.getTourItems().add(item);
			newday.recalc.nowOrLater();
		}
		//Items aus old loeschen (von hinten nach vorn)
		for (int i=touritems.size()-1; i>iSplit; i--) {
			// Removes from the back, leaving the split item as this day's last item.
			touritems.remove(i);
		}
		setCur(null);

		//letztes touritem selektierbar machen
		touritems.set(touritems.size()-1, touritems.get(touritems.size()-1).copyWithType(TourItem.TYPE.SELECTABLE));
		// The kept last item is made selectable, because it is now this day's end point.
		this.recalc.nowOrLater();

		tourCalc.noopOrNested();

		// The new day is made interactive so its selection changes reach the editor and listeners.
		return newday.makeInteractive();
	}

	/**
	 * The selection is cleared before the items, so no listener sees a selection that is no longer
	 * in the list.
	 */
	public void reset() {
		setCur(null);
		touritems.clear();
		recalc.nowOrLater();
	}


	public boolean isCurrentDay() {
		return tour.getCurrentday()==this;
	}

	public boolean deleteCurrentItem(UiState uiState) {
		return deleteTourItem(getCur(), uiState);
	}

	public boolean deleteTourItem(TourItem cursorTourItem, UiState uiState) {
		return deleteTourItemNeu(cursorTourItem,uiState);
	}

	/**
	 * Returns the item at findMatchingIndex, or null when none matches.
	 */
	public TourItem findMatching(int base, int to, TourItem.TiMatcher accept) {
		int index = findMatchingIndex(base, to, accept);
		if (index<0) return null;
		return touritems.get(index);
	}
	public TourItem findMatchingClosestBefore(TourItem from, TourItem.TiMatcher accept) {
		return findMatchingClosest(from, false, accept);
	}
	public TourItem findMatchingClosestAfter(TourItem from, TourItem.TiMatcher accept) {
		return findMatchingClosest(from, true, accept);
	}
	/**
	 * When from is not in the list, a forward search starts before index 0 and a backward one
	 * after the last index, so the whole list is searched.
	 */
	private TourItem findMatchingClosest(TourItem from, boolean forward, TourItem.TiMatcher accept) {
		int base = touritems.indexOf(from);
		if (base<0) base = forward ? -1 : touritems.size();
		return findMatching(base, forward ? Integer.MAX_VALUE : 0, accept);
	}

	/**
	 * Searches from base toward to, base excluded and to included, clamped to the list. Example
	 * with 5 items: base 2 and to MAX_VALUE check 3 and 4; base 2 and to 0 check 1 and 0. Equal
	 * base and to, or a null matcher, give -1.
	 */
	public int findMatchingIndex(int base, int to, TourItem.TiMatcher accept) {
		if (base==to) return -1;
		if (accept==null) return -1;
		if (to>base) {
			int limit=Math.min(touritems.size()-1,to);
			for (int i=base+1; i<=limit; i++) {
				TourItem item = touritems.get(i);
				if (accept.matches(item)) return i;
			}
		}
		else {
			int limit = Math.max(0,to);
			for (int i=base-1; i>=limit; i--) {
				TourItem item = touritems.get(i);
				if (accept.matches(item)) return i;
			}
		}
		return -1;
	}


	/**
	 * Deletes an item in one of three ways depending on whether it is the start, the last item or
	 * one in the middle. Every branch that changes the list requests a recalculation and returns
	 * true; a null item, an empty day or an item not in the list return false.
	 */
	private boolean deleteTourItemNeu(TourItem toDelete, UiState uiState) {
		if (toDelete==null || touritems.isEmpty()) return false;
		MapList maps = TourenplanerEngine.getLoadedMaps();

		if (getStart()==toDelete) {
			// Tracks whether any removed or replaced object was the selection, so it can move to
			// the new start.
			boolean deletedOrReplacedCur = currentTourItem == touritems.remove(0);

			// Generated items after a deleted start are dropped too, so the day begins at a
			// selectable point again.
			while (touritems.size()>0 && getStart().getType()== TourItem.TYPE.GENERATED) {
				deletedOrReplacedCur |= currentTourItem == touritems.remove(0);
			}
			if (touritems.size()>0) {
				TourItem oldFirstToGenerateTo = getStart();
				Landmark oldLM = oldFirstToGenerateTo.getLandmark();
				// The remaining first item is rebuilt with a dummy path, since nothing leads into
				// the start any more.
				TourItem newFirstToGenerateTo = new TourItem(oldLM, Pathlike.dummyPathForStartTourItem(oldLM), oldFirstToGenerateTo.getType(), oldFirstToGenerateTo.getRoutingMode());

				deletedOrReplacedCur |= currentTourItem == touritems.set(0, newFirstToGenerateTo);
				if (deletedOrReplacedCur)
					setCur(getStart());
			} else {
				setCur(null);
			}
			setModifiedAndRecalculate();
			return true;
		} else if (touritems.get(touritems.size()-1)==toDelete) {
			// Deleting the end also drops the generated items before it, so the day ends at a
			// selectable point.
			touritems.remove(touritems.size()-1);
			//Stopper werden nicht angezeigt
			TourItem touritem = touritems.get(touritems.size() - 1);
			while (touritem!=null && touritem.getType()== TourItem.TYPE.GENERATED) {
				touritems.remove(touritems.size()-1);
				touritem = touritems.get(touritems.size() - 1);
			}
			if (currentTourItem==toDelete || currentTourItem==null) {
				if (touritem!=null) setCur(touritem);
				else setCur(null);
			}
			setModifiedAndRecalculate();
			return true;
		} else {

			// A middle deletion removes everything between the selectable neighbours, the item and
			// its generated items, and then reconnects the neighbours.
			int iCursor = touritems.indexOf(toDelete);
			if (iCursor < 0) return false;

			// Neighbour indices are clamped to the list bounds before the items are read.
			int iPred = Math.max(0, findMatchingIndex(iCursor, 0, TourItem::isSelectable));
			int iSucc = Math.min(touritems.size() - 1, findMatchingIndex(iCursor, touritems.size(), TourItem::isSelectable));

			TourItem pred = touritems.get(iPred);
			TourItem succ = touritems.get(iSucc);

			boolean customBefore = !toDelete.getRoutingMode().isQdtp;
			boolean customAfter = !succ.getRoutingMode().isQdtp;

			// The removal is a view clear, after which the successor sits directly after the
			// predecessor.
			List<TourItem> removeSublist = touritems.subList(iPred + 1, iSucc);
			removeSublist.clear();
			iSucc = iPred + 1;

			{
				// When both neighbours share a landmark no new leg is built; the predecessor takes
				// the successor's metadata and both stay in the list.
				if (pred.getLandmark() == succ.getLandmark()) {
					pred.withMetaCopy(succ);
					if (currentTourItem == toDelete) {
						setCur(pred);
						setModifiedAndRecalculate();
					}
					return true;
				}
				DijkstraEngine.DjkMode successorMode = succ.getRoutingMode();
				// An external successor keeps its mode; otherwise the user's configured routing
				// mode is used.
				DijkstraEngine.DjkMode routingMode = !successorMode.isQdtp
						? successorMode
						: UserSettings.getInstance().key_ROUTING_MODE.getMode();
				//dem Pfad zwischen Vorgaenger und nachfolgenden einen weg
				List<Pathlike> bestPath = !customBefore
						&& !customAfter
						&& uiState.isInsertQdtp() && routingMode.isQdtp
						? Day.findBestPathDijkstra(pred.getLandmark(), succ.getLandmark(), maps)
						: ImmutableList.of();
				List<TourItem> toInsert = new ArrayList<TourItem>();
				if (bestPath == null) bestPath = ImmutableList.of();
				if (bestPath.isEmpty()) {
					Landmark lastLandmark = pred.getLandmark();
					Landmark nextLandmark = succ.getLandmark();
					// An external mode on either side makes the fallback an updating path, which
					// requests a recalculation when it changes.
					boolean useBrouter = toDelete.getRoutingMode() == DijkstraEngine.DjkMode.external || succ.getRoutingMode() == DijkstraEngine.DjkMode.external;
					CustomPath result;
					if (useBrouter) {
						result = new UpdatingCustomPath(lastLandmark, nextLandmark, recalc::nowOrLater, null);
					} else {
						result = new CustomPath(lastLandmark, nextLandmark);
					}
					bestPath = ImmutableList.of(result);

				} else {
					Landmark start = pred.getLandmark();
					// All legs but the last become generated items; each endpoint is found by
					// comparing landmark ids with the running start.
					for (int i = 0; i < bestPath.size() - 1; i++) {
						Pathlike path = bestPath.get(i);
						if (path.getStartPoint().getId() == start.getId())
							start = path.getEndPoint();
						else
							start = path.getStartPoint();
						toInsert.add(new TourItem(start, path, TourItem.TYPE.GENERATED, routingMode));
					}
				}

				touritems.addAll(iSucc, toInsert);
				iSucc += toInsert.size();

				// A single updating path means the reconnection is external, so the successor's
				// mode changes to match.
				if (bestPath.size() == 1 && bestPath.get(0) instanceof UpdatingCustomPath) {
					routingMode = DijkstraEngine.DjkMode.external; //update to proper mode
				}
				// The successor is rebuilt with the last leg and its own type and metadata.
				TourItem newSucc = new TourItem(succ.getLandmark(), bestPath.get(bestPath.size()-1), succ.getType(), routingMode).withMetaCopy(succ);
				touritems.set(iSucc, newSucc);

				if (currentTourItem == toDelete) {
					setCur(pred);
				}
				setModifiedAndRecalculate();
				return true;
			}
		}

	}

	private CustomPath createCustomPath(Landmark lastLandmark, Landmark nextLandmark) {
		
		// Uses an updating path only when an app instance exists and its UI is in external insert
		// mode.
		boolean useBrouter = TourenplanerApp.getApplicationInstance() != null && TourenplanerApp.getApplicationInstance().uiState.isInsertBrouter();
		
		if(useBrouter)
			return new UpdatingCustomPath(lastLandmark, nextLandmark, recalc::nowOrLater, null);
		else
			return new CustomPath(lastLandmark, nextLandmark);
	}

	/**
	 * Distinct non-empty region ids of the item landmarks, in order of first appearance.
	 */
	public List<String> getRegionIDs() {
	    List<String> list = new ArrayList<String>();
	    HashSet<String> hsRegions = new HashSet<>();
	    for(TourItem item : getTourItems()) {
	        String region = item.getLandmark().getRegion();
	        if(Nullsafe.hasText(region) && hsRegions.add(region))
	            list.add(region);
        }
        return list;
    }

	public double getMaxGradient() { return maxGradient; }

	public double getMinGradient() { return minGradient; }

	public double getSQZ() { return sqz; }

	public double getQDHaerte() { return qdhaerte; }
	
	public double getRideTime() {
	    return rideTime;
    }
	
	public double getAvgSpeed() {
	    return avgSpeed;
    }

	/**
	 * Scans the gradient sections for their extremes; an empty profile leaves both at 0.
	 */
	public List<GradientProfileSection> calculateMinMaxGradient() {
		List<GradientProfileSection> gradientprofile = profile.getGradientProfile(gradientScale, false);
		minGradient = Double.MAX_VALUE;
		maxGradient = Double.MIN_VALUE;
		for(GradientProfileSection section : gradientprofile) {
			double gradient = section.getGradient();
			if(gradient < minGradient)
				minGradient = gradient;
			if(gradient > maxGradient)
				maxGradient = gradient;
		}
		if(minGradient == Double.MAX_VALUE)
			minGradient = 0;
		if(maxGradient == Double.MIN_VALUE)
			maxGradient = 0;
		return gradientprofile;
	}
	
	// Note: gradientprofile has to be set
	public void calcSchedule(List<GradientProfileSection> gradientprofile) {
	    // Assigns each item an arrival time from the gradient sections, estimated speeds and
	    // per-item delays. The times are in seconds, given the 3600 factor and the km/h average
	    // below.
	    UserSettings settings = UserSettings.getInstance();
	    SpeedCalculator calc = new SpeedCalculator(
	        UserSettings.getDoubleFromStringArray(settings.key_SPEEDCALC_V0, 0),
	        UserSettings.getDoubleFromStringArray(settings.key_SPEEDCALC_CLIMB, 0),
	        UserSettings.getDoubleFromStringArray(settings.key_SPEEDCALC_VMAX, 0) );
	    double time = 0;
	    rideTime = 0;
	    avgSpeed = 0;
	    // The start's own delay is counted before the first leg begins.
	    if(touritems.size()>0) {
	        TourItem item = getStart();
	        time += item.getDelay();
	        item.setTime(time);
	    }
	    for(int i = 1; i < touritems.size(); ++i) {
	        TourItem item = touritems.get(i);
	        TourItem lastitem = touritems.get(i-1);
	        double timeForSection = 0;
	        for(int j = 0; j < gradientprofile.size(); ++j) {
	            GradientProfileSection section = gradientprofile.get(j);
	            // Finds the section holding the previous item's distance, takes time to that
	            // section's end, adds whole sections ending by this item, then the part of the
	            // next section up to the item. Example: sections [0,2), [2,5) and [5,9) and a leg
	            // from 1.5 to 6 give 0.5, 3 and 1 at each section's speed.
	            if(lastitem.getDistance() >= section.getBegin() && lastitem.getDistance() < section.getEnd()) {
	                double speed = calc.estimateSpeed(section.getGradient());
	                double dist = section.getEnd() - lastitem.getDistance();
	                timeForSection = 3600 * dist / speed;
	                // ueber mehrere gradientprofile sections?
	                for(++j; j < gradientprofile.size() && gradientprofile.get(j).end <= item.getDistance(); ++j)
	                {
	                    section = gradientprofile.get(j);
	                    speed = calc.estimateSpeed(section.getGradient());
	                    dist = section.getEnd() - section.getBegin();
	                    timeForSection += 3600 * dist / speed;
	                }
	                // letzte section
	                if(j < gradientprofile.size()) {
	                    // When a leg ends inside its first section this distance is negative; for
	                    // a leg from 1.5 to 1.8 in [0,2) it is 0.5 minus 0.2, so 0.3 is timed.
	                    section = gradientprofile.get(j);
                        speed = calc.estimateSpeed(section.getGradient());
                        dist = item.getDistance() - section.getBegin();
                        timeForSection += 3600 * dist / speed;
	                }
	                // Pushing j past the end stops the outer section scan after the first matching
	                // section.
	                j = gradientprofile.size() +1; // Abbruch
	            }
	        }
	        time += timeForSection;
	        rideTime += timeForSection;
	        item.setTime(time);
	        // An item's delay is added after its arrival time is stored, so it moves every later
	        // time but not its own.
	        time += item.getDelay();
	    }
	    if(rideTime > 0) {
	        avgSpeed = getLength()/rideTime;
	        // Length per second becomes length per hour.
	        avgSpeed *= 3600; // per second -> per hour
	    }
	}
    
	/**
	 * Gives landmarks without their own altitude a value: leading ones copy the first known
	 * altitude, trailing ones the last known, and ones in between are interpolated along path
	 * length. Routable landmarks in between are only logged, never changed.
	 */
	public void setAltitudeForCustomLandmarks() {
		// Non-custom, external and split landmarks count as having a real altitude.
		final TourItem.TiMatcher hasAltitude = tm -> {
			Landmark mark = tm.getLandmark();
			if (!mark.isCustom()) return true;
			if (mark.isBRouter()) return true;
			if (mark.isSplit()) return true;
			return false;
		};

		// fill non-calculable altitudes at start with next kown
		int idxFirstNonCustom=0;
		double afterCustomAltitude = 0;
		for (int i = 0; i < touritems.size(); i++) {
			TourItem touritem = touritems.get(i);
			if (hasAltitude.matches(touritem)) {
				afterCustomAltitude = touritem.getLandmark().getAltitude();
				idxFirstNonCustom=i;
				break;
			}
		}
		// When no item has an altitude the index stays 0 and nothing is filled at the start.
		if (idxFirstNonCustom>0 && idxFirstNonCustom<touritems.size()) {
			for (int i = 0; i < idxFirstNonCustom; i++) {
				touritems.get(i).getLandmark().setAltitude(afterCustomAltitude);
			}
		}

		// fill non-calculable altitudes at end with previous known
		int idxLastNonCustom=touritems.size()-1;
		double beforeCustomAltitude=0;
		// The backward search stops before index 0, so the start item is not a candidate here.
		for (int i = touritems.size() - 1; i > 0; i--) {
			TourItem touritem = touritems.get(i);
			if (hasAltitude.matches(touritem)) {
				beforeCustomAltitude = touritem.getLandmark().getAltitude();
				idxLastNonCustom=i;
				break;
			}
		}
		if (idxLastNonCustom>=0 && idxLastNonCustom<touritems.size()-1) {
			for (int i = touritems.size() - 1; i > idxLastNonCustom; i--) {
				touritems.get(i).getLandmark().setAltitude(beforeCustomAltitude);
			}
		}

		// fill non-calculable altitudes in between by interpolation
		for (int sampleIdx=idxFirstNonCustom+1; sampleIdx<idxLastNonCustom; sampleIdx++) {
			TourItem sampleItem = touritems.get(sampleIdx);
			if (!hasAltitude.matches(sampleItem)) {
				int idxWithAltiEarlier = findMatchingIndex(sampleIdx, 0, hasAltitude);
				int idxWithAltiLater = findMatchingIndex(sampleIdx, Integer.MAX_VALUE, hasAltitude);
				// Interpolation runs only with a known altitude on both sides; otherwise the point
				// is left as is.
				if (idxWithAltiEarlier>=0 && idxWithAltiLater>=0) {
					double altiEarlier = touritems.get(idxWithAltiEarlier).getLandmark().getAltitude();
					double altiLater = touritems.get(idxWithAltiLater).getLandmark().getAltitude();
					double altiDelta = altiLater-altiEarlier;
					{
						double distBetween=0;
						// Total length between the two known points, used as the denominator for
						// each item's share.
						for (int i=idxWithAltiEarlier+1; i<=idxWithAltiLater; i++) { TourItem touritem = touritems.get(i); distBetween+=touritem.getPathBefore().getLaenge(); }
						double distDone=0;
						for (int i=idxWithAltiEarlier+1; i<idxWithAltiLater; i++) {
							TourItem touritem = touritems.get(i);
							distDone += touritem.getPathBefore().getLaenge();
							// Example: known altitudes 100 and 200 with legs of length 1 and 3
							// give the middle item 100 plus 0.25 times 100, or 125. A zero total
							// length puts every item halfway.
							double fractionOfDelta = distBetween==0 ? 0.5 : distDone/distBetween;
							double altiHere = altiEarlier + fractionOfDelta*altiDelta;

							Landmark landmark = touritem.getLandmark();
							if (landmark.isQdtp()) LOG.error("would set altitude for if it wasn't isQdtp():{} from {} to interpolated {} (fractionOfDelta:{} * altiDelta:{})", landmark, landmark.getAltitude(), altiHere, fractionOfDelta, altiDelta);
							else {
								LOG.debug("non-qdtp set altitude for landmark:{} from {} to interpolated {} (fractionOfDelta:{} * altiDelta:{})", landmark, landmark.getAltitude(), altiHere, fractionOfDelta, altiDelta);
								landmark.setAltitude(altiHere);
							}
						}
						// All items up to the later known point are handled in one go, so the scan
						// resumes there.
						sampleIdx = idxWithAltiLater;
					}
				}
			}
		}
	}

	public void addDayListener(DayListener newListener) {
		LOG.debug("DayListener add to {} {} ++ {}",QDebug.id(listener), listener.size(), newListener);
		listener.add(newListener);
	}
	public void removeDayListener(DayListener oldListener) {
		int oldSize = listener.size();
		listener.remove(oldListener);
		LOG.debug("DayListener remove from {} {}>{} -- {}",QDebug.id(listener),oldSize,listener.size(), oldListener);
	}

	/**
	 * Adds the listener only when it is not already registered.
	 */
	public void haveDayListener(DayListener newOrOldListener) {
        if (!listener.contains(newOrOldListener))
            addDayListener(newOrOldListener);
    }
	/**
	 * Listener benachrichtigen, dass Eigenschaft geaendert wurde
	 */
	 public void onChange() {
	 	// Iterates the live listener list, so a listener must not add or remove listeners from
	 	// within onDayChange, as the ArrayList iterator would then throw
	 	// ConcurrentModificationException.
	 	LOG.debug("DayListener onChange iterating {} {}",QDebug.id(listener),listener.size());
		for (DayListener element : listener) {
			LOG.debug("DayListener onChange {}::{}",QDebug.id(listener),QDebug.id(element));
			element.onDayChange(this);
		}
	 }

	/**
	 * One closest hit of a point on the track: the split landmark on the path, its cumulative
	 * distance and climb from the day start, and the index of the item whose incoming path was
	 * hit.
	 */
	public static class BestFit {
		public final SplitLandmark splitMark;
		public final double distance;
		public final int pathIndex;
		public final double climb;

		public BestFit(SplitLandmark userLandmark, double distance, double climb, int pathIndex) {
			this.splitMark=userLandmark;
			this.distance=distance;
			this.pathIndex=pathIndex;
			this.climb=climb;
		}
		@Override public String toString() { return "BestFit{"+"pathIndex="+pathIndex+" distance="+distance+" splitMark="+splitMark+'}'; }
	}

	/**
	 * Finds the closest point on each item's incoming path that passes pointCondition and keeps
	 * every hit tied at the smallest real distance. Each hit's distance and climb add the part
	 * from the item's from-landmark to the previous item's stored cumulative values, so a
	 * recalculation must have run first.
	 */
	public List<BestFit> getBestFits(Point2D.Double point, Predicate<Point2D.Double> pointCondition) {
		// calculate distance from first selectable item.. this can 0 or better larger if the first item is non-selectable but extrapolated
		double distBefore=0;
		double climbBefore=0;
		Position3D clickpos = new Position3D(point.x,point.y);
		double mindistance=Double.MAX_VALUE;
		List<BestFit> bestFits = new ArrayList<>();
		Pathlike.DistanceReturn distRet = new Pathlike.DistanceReturn();
		for (int i=0; i<touritems.size(); i++) {
			TourItem item = touritems.get(i);
			Pathlike path = item.getPathBefore();
			// Every item, the start's dummy included, needs a non-null incoming path here.
			Point2D.Double nearbyPos = path.findClosestNear(clickpos, distRet);
			if (nearbyPos!=null && pointCondition.test(nearbyPos)) {
				double distClickToNearby = CoordinateUtils.getRealDistance(nearbyPos, clickpos);
				if (distClickToNearby<=mindistance) {
					// A strictly closer hit discards the earlier ties; an equal one is added next
					// to them.
					if (distClickToNearby<mindistance) {
						bestFits.clear();
						mindistance=distClickToNearby;
					}
					SplitLandmark userLandmark = new SplitLandmark(nearbyPos.x, nearbyPos.y, path, distRet.distanceOnPath);
					SplitPath subPath = userLandmark.getPathTo(item.getFromLandmark());
					double subDist = subPath.lengthInKmPrecise();
					double subClimb = subPath.getClimb(item.getFromLandmark());
					double bestfitdistance = distBefore+subDist;
					double bestfitClimb = climbBefore+subClimb;
					bestFits.add(new BestFit(userLandmark, bestfitdistance, bestfitClimb, i));
				}
			}
			// Cumulative values are read from the item after its check, so the next path's hit
			// builds on them.
			distBefore=item.getDistance();
			climbBefore=item.getTotalclimb();
		}
		return bestFits;
	}

	/**
	 * Returns the landmark at the given distance in km along the day: the start for negative
	 * input, a path endpoint on an exact match, a new UserLandmark inside a path, and the end
	 * landmark past the total length.
	 */
	public Landmark getLandmarkByDistance(double distanceKm) {
		if (distanceKm<0)
			return this.getStartLandmark();
		double distanceMeters=distanceKm*1000L;
		double doneMeters=0;
		for (TourItem item : touritems) {
			Pathlike path = item.getPathBefore();
			double nextlen = path.lengthInMetersUnrounded();
			double nextDone = doneMeters + nextlen;
			if (nextDone==distanceMeters) return path.getEndPoint();
			if (nextDone>distanceMeters) {
				// Distance into this leg is measured from the item's from-landmark in travel
				// direction; a null position falls through to the next leg.
				Position3D pos = path.gePositionByDistance(distanceMeters-doneMeters,path.otherEnd(item.getLandmark()), nextlen);
				if (pos!=null) return new UserLandmark(pos);
			}
			doneMeters = nextDone;
		}
		return this.getEndLandmark();
	}

	/**
	 * Clears the preview and notifies listeners so the preview disappears from the map.
	 */
	public void resetAlternative() {
		resetAlternativeWithoutOnChange();
		onChange();
	}
	private void resetAlternativeWithoutOnChange() {
		alternativeDropMark = null;
		alternativeTourItems.clear();
		alternativeDropIdx=-1;
		alternativeProfile.reset();
		alternativeItemBefore = null;
		alternativeItemAfter = null;
		alternativeOriginalDistance = 0;
		alternativeOriginalClimb = 0;
		alternativeDistance = 0;
		alternativeClimb = 0;
		alternativePos = null;
	}

	public boolean hasAlternative() {
		if (alternativeTourItems.size()>0) return true;
		return false;
	}

	/**
	 * Splices the previewed detour into the day. If neither bracketing item is still in the list,
	 * the preview replaces all items; otherwise the range between them is replaced, after skipping
	 * a common prefix and suffix.
	 */
	public void applyAlternative() {
		int idxLeaveOld = touritems.indexOf(alternativeItemBefore);
		int idxJoinOld = touritems.indexOf(alternativeItemAfter);
		if (idxJoinOld<0 && idxLeaveOld<0) {
			if (alternativeTourItems.isEmpty())
				return;
			touritems.clear();
			touritems.addAll(alternativeTourItems);
			TourItem found = Iterables.find(alternativeTourItems, it -> it.getLandmark() == alternativeDropMark, null);
			setCur(found);
			return;
		}
		else {
			// A missing join item means the detour runs to the end of the day.
			if (idxJoinOld<0) idxJoinOld = touritems.size()-1;
			boolean divergedBegin=idxLeaveOld<0;
			boolean divergedEnd=idxJoinOld>=touritems.size();
			int keepAtStart = 0;
			int keepAtEnd = 0;
			// Counts leading and trailing items the preview and the list share, comparing
			// landmarks by identity and requiring the types to differ, and stops when the two
			// counts meet or exceed the preview size.
			while (!divergedBegin || !divergedEnd) {
				if (idxLeaveOld+keepAtStart>=idxJoinOld-keepAtEnd) break;
				if (keepAtStart+1>=alternativeTourItems.size() || keepAtEnd>= alternativeTourItems.size()) break;
				if (!divergedBegin) {
					TourItem tiO = touritems.get(idxLeaveOld+1 + keepAtStart);
					TourItem tiA = alternativeTourItems.get(keepAtStart+1);
					if (tiO.getLandmark()==tiA.getLandmark() && (tiO.getType()!=tiA.getType())) {
						//!!!TODO: brouter type not differentiated from selection match
						keepAtStart++;
					}
					else divergedBegin=true;

				}
				if (!divergedEnd) {
					TourItem tiO = touritems.get(idxJoinOld - keepAtEnd);
					TourItem tiA = alternativeTourItems.get(alternativeTourItems.size()-1 - keepAtEnd);
					if (tiO.getLandmark()==tiA.getLandmark() && (tiO.getPathBefore().otherEnd(tiO.getLandmark())==tiA.getPathBefore().otherEnd(tiA.getLandmark())) && (tiO.getType()!=tiA.getType())) {
						//!!!TODO: brouter type not differentiated from selection match
						keepAtEnd++;
					}
					else divergedEnd=true;
				}
			}

			// Replaced range runs from after the leave item plus the kept prefix to the join item
			// minus the kept suffix, inclusive; the matching middle of the preview replaces it.
			List<TourItem> replacedPart = touritems.subList(idxLeaveOld + 1 + keepAtStart, idxJoinOld + 1 - keepAtEnd);
			List<TourItem> replaceWith = alternativeTourItems.subList(keepAtStart, alternativeTourItems.size() - keepAtEnd);
			int replaceWithSize = replaceWith.size();
			// detect already installed brouter path
			for (int i=0; i<replaceWithSize; i++) {
				TourItem it = replaceWith.get(i);
				Pathlike alterantiveBefore = it.getPathBefore();
				// A straight custom leg becomes an updating external one when the UI inserts
				// external paths, or when the old leg at the matching end of the replaced range
				// was already updating.
				if (alterantiveBefore instanceof CustomPath) {
					boolean replaceWithUpdating = tpa.uiState.isInsertBrouter();
					if (!replaceWithUpdating && !replacedPart.isEmpty()) {
						Pathlike replacedToCheck;
						if (i==0) replacedToCheck = replacedPart.get(0).getPathBefore();
						else replacedToCheck = replacedPart.get(replacedPart.size()-1).getPathBefore();
						if (replacedToCheck instanceof UpdatingCustomPath) replaceWithUpdating=true;
					}
					if (replaceWithUpdating) {
						CustomPath before = (CustomPath) alterantiveBefore;
						UpdatingCustomPath updatingCustomPath = new UpdatingCustomPath(before.getStartPoint(), before.getEndPoint(), recalc::nowOrLater, null);
						replaceWith.set(i,new TourItem(it.getLandmark(), updatingCustomPath, it.getType(), DijkstraEngine.DjkMode.external).withMetaCopy(it));
					}
				}
			}
			replacedPart.clear();
			replacedPart.addAll(replaceWith);
			// Selects the item at the drop mark, or the start when the preview has none.
			if (alternativeDropIdx>=0) {
				this.setCur(alternativeTourItems.get(alternativeDropIdx));
			}
			else {
				this.setCur(this.getStart());
			}
		}
	}

	/**
	 * Builds a preview detour through a dropped point without touching touritems. Bracketing
	 * selectable items are found around a path or an item, the original length and climb between
	 * them are summed, and legs from the first to the drop and from the drop to the second are
	 * routed or drawn straight. Returns the drop landmark, or null when no preview was built.
	 */
	public Landmark tryAlternative(int aroundPathIdx, int aroundItemIdx, Pathlike dropPath, Point2D.Double alternativePos, double distanceOnDropPathPath) {
		resetAlternativeWithoutOnChange();

		int idxSelectedBefore=-1;
		int idxSelectedAfter=-1;
		TourItem copyFrom = null;
		if (aroundPathIdx!=-1) {
			// Around a path, before is the selectable item strictly before aroundPathIdx and after
			// is the first selectable at or after it, because the search starts from
			// aroundPathIdx-1.
			idxSelectedBefore = findMatchingIndex(aroundPathIdx, 0, TourItem::isSelectable);
			idxSelectedAfter = findMatchingIndex(aroundPathIdx-1, Integer.MAX_VALUE, TourItem::isSelectable);
		} else if (aroundItemIdx!=-1) {
			idxSelectedBefore = findMatchingIndex(aroundItemIdx, 0, TourItem::isSelectable);
			// Around an item, that item's metadata is later copied onto the preview item that ends
			// at the drop.
			copyFrom = touritems.get(aroundItemIdx);
			idxSelectedAfter = findMatchingIndex(aroundItemIdx, Integer.MAX_VALUE, TourItem::isSelectable);
		}
		TourItem selectedBefore = idxSelectedBefore<0 ? null : touritems.get(idxSelectedBefore);
		TourItem selectedAfter = idxSelectedAfter<0 ? null : touritems.get(idxSelectedAfter);
		alternativeItemBefore=selectedBefore;
		alternativeItemAfter=selectedAfter;

		// Without a selectable item on either side there is nothing to bracket the detour, so no
		// preview is built.
		if (selectedBefore==null && selectedAfter==null) {
			// we can't ask to replace the whole tour
			return null;
		}

		int idxCalculateFrom = idxSelectedBefore;
		if (idxSelectedBefore==-1) idxCalculateFrom=0;
		int idxCalculateTo = idxSelectedAfter;
		if (idxSelectedAfter==-1) idxCalculateTo = touritems.size()-1;
		// Sums length and climb over the stretch the preview would replace; a missing side extends
		// the stretch to the day's start or end.
		for (int i=idxCalculateFrom; i<idxCalculateTo; i++) {
			TourItem item = touritems.get(i);
			TourItem item2 = touritems.get(i+1);
			Pathlike path = item2.getPathBefore();
			alternativeOriginalDistance += path.getLaenge();
			alternativeOriginalClimb += path.getClimb(item.getLandmark());
		}

		if (dropPath!=null) {
			// Positions are compared by reference, so only the same position object as
			// alternativePos reuses an existing endpoint; anything else becomes a new split on the
			// dropped path.
			if (dropPath.getStartPoint().getPosition()==alternativePos) {
				alternativeDropMark = dropPath.getStartPoint();
			} else if(dropPath.getEndPoint().getPosition()==alternativePos) {
				alternativeDropMark = dropPath.getEndPoint();
			} else {
			    if (dropPath!=dropPath.underlyingQdtpPath()) {
					// drops on non-qdtp paths get no special handling
				}
				alternativeDropMark = new SplitLandmark(alternativePos, dropPath, distanceOnDropPathPath);
			}
			this.alternativePos= alternativePos;
			alternativeDropIdx = -1;

			MapList maps = TourenplanerEngine.getLoadedMaps();

			if (selectedBefore!=null) {
				// A failed route falls back to a straight custom leg, so the preview always
				// reaches the drop point.
				List<Pathlike> bestPath = findBestPathDijkstra(
						selectedBefore.getLandmark(), alternativeDropMark,
						maps);
				Landmark cur = selectedBefore.getLandmark();
				if (bestPath.isEmpty()) {
					// fallback
					CustomPath simulated = new CustomPath(cur, alternativeDropMark);
					appendToAlternative(cur, alternativeDropMark, simulated,true);
				}
				else {
					// A one-split route may end on a split landmark other than the drop mark; the
					// drop mark is then swapped for the split endpoint at the same position, so
					// the items connect.
					if (bestPath.size()==1 && bestPath.get(0) instanceof SplitPath) {
						SplitPath split = (SplitPath)bestPath.get(0);
						if (split.getEndPoint()!=alternativeDropMark && split.getEndPoint()!=alternativeDropMark) {
							LOG.debug("changing alternativeDropMark to actual split");
							if (split.getEndPoint().getPosition().equals(alternativeDropMark.getPosition())) { LOG.debug("changing alternativeDropMark to actual split: end"); alternativeDropMark = split.getEndPoint(); }
							else if (split.getStartPoint().getPosition().equals(alternativeDropMark.getPosition())) { LOG.debug("changing alternativeDropMark to actual split: start"); alternativeDropMark = split.getStartPoint(); }
							else LOG.debug("changing alternativeDropMark to actual split: no match???");
						}
					}
					for (Pathlike found : bestPath) {
						Landmark next = found.otherEnd(cur);
						if (next==null) {
							break;
						}
						// Only the leg ending at the drop mark becomes selectable; intermediate
						// legs are generated.
						appendToAlternative(cur, next, found, next==alternativeDropMark);
						cur=next;
					}
					alternativeDropIdx = alternativeTourItems.size()-1;
				}
				if (!alternativeTourItems.isEmpty())
					alternativeTourItems.get(alternativeTourItems.size()-1).withMetaCopy(copyFrom);
			}
			if (selectedAfter!=null) {
				List<Pathlike> bestPath = findBestPathDijkstra(alternativeDropMark, selectedAfter.getLandmark(),
						maps);
				Landmark end = selectedAfter.getLandmark();

				// With no item before, the drop mark itself becomes the preview's start via a
				// dummy path.
				if (selectedBefore==null) {
					// always insert drop landmark, even if no Pathsuggestions for paths are found
					appendToAlternative(alternativeDropMark, alternativeDropMark, Pathlike.dummyPathForStartTourItem(alternativeDropMark),true);
				}

				if (!bestPath.isEmpty()) {
					Landmark cur=alternativeDropMark;
					for (Pathlike found : bestPath) {
						Landmark next = found.otherEnd(cur);
						if (next==null) {
							break;
						}
						appendToAlternative(cur, next, found, next==end);
						cur=next;
					}

				}
				else {
					CustomPath simulated = new CustomPath(alternativeDropMark, end);
					appendToAlternative(alternativeDropMark, end, simulated,true);
				}
			}
		}
		else {
			this.alternativePos = alternativePos;
			// Without a dropped path the drop is a free custom landmark joined by straight legs.
			alternativeDropMark = new CustomLandmark(alternativePos.x, alternativePos.y, Position3D.zFromPoint2D(alternativePos));
			if (selectedBefore!=null && selectedAfter!=null) {
				Landmark from = selectedBefore.getLandmark();
				Landmark to = selectedAfter.getLandmark();
				CustomPath pathBefore = new CustomPath(from, alternativeDropMark);
				CustomPath pathAfter  = new CustomPath(alternativeDropMark, to);
				double beforeAlti = from.getAltitude(), afterAlti = to.getAltitude();
				double beforeLen = pathBefore.lengthInKmPrecise(), afterLen = pathAfter.lengthInKmPrecise();
				double ourAlti;
				// Altitude is interpolated by leg length. Example: 100 at the start, 300 at the
				// end, and legs of 1 and 3 give 100 plus 200 times 0.25, or 150.
				if (beforeLen==0) ourAlti=beforeAlti;
				else if (afterLen==0) ourAlti=afterAlti;
				else ourAlti = beforeAlti + (afterAlti-beforeAlti)*(beforeLen/(beforeLen+afterLen));
				alternativeDropMark.setAltitude(ourAlti);
				appendToAlternative(from, alternativeDropMark, pathBefore, true);
				appendToAlternative(alternativeDropMark, to, pathAfter, true);
			}
			else if (selectedBefore!=null) {
				Landmark from = selectedBefore.getLandmark();
				alternativeDropMark.setAltitude(from.getAltitude()); // with Brouter cursor set right on the straight line, there is? no elevation for the new item
				appendToAlternative(from, alternativeDropMark, new CustomPath(from, alternativeDropMark), true);
			}
			else {
				Landmark to = selectedAfter.getLandmark();
				alternativeDropMark.setAltitude(to.getAltitude()); // with Brouter cursor set right on the straight line, there is? no elevation for the new item
				appendToAlternative(alternativeDropMark, alternativeDropMark, Pathlike.dummyPathForStartTourItem(alternativeDropMark), true);
				appendToAlternative(alternativeDropMark, to, new CustomPath(alternativeDropMark, to), true);
			}
		}

		// Stretches the preview profile so its distances span the original length. Example:
		// original 10 and detour 12.5 give a factor of 0.8, so a point at 5 moves to 4. Point 0 is
		// left alone.
		if (alternativeDistance>0 && alternativeOriginalDistance>0) {
			double correctionFactor = alternativeOriginalDistance/alternativeDistance;
			for (int i=1; i< alternativeProfile.getSize(); i++) {
				ProfilePoint point = alternativeProfile.get(i);
				point.setDistance(point.getDistance()*correctionFactor);
			}
		}

		// Listeners are notified whether or not a preview was built, so an earlier preview is
		// cleared from view either way.
		if (alternativeTourItems.size() > 0) {
			onChange();
			return alternativeDropMark;
		} else {
			onChange();
			return null;
		}
	}

	/**
	 * Appends one preview leg: the item, its profile points starting at the preview distance so
	 * far, then the running length and climb.
	 */
	private void appendToAlternative(Landmark from, Landmark to, Pathlike found, boolean selectable) {

		TourItem.TYPE type = selectable ? TourItem.TYPE.SELECTABLE : TourItem.TYPE.GENERATED;
		// Preview items take the routing mode from the user settings, not from the items they
		// replace.
		DijkstraEngine.DjkMode djkMode = UserSettings.getInstance().key_ROUTING_MODE.getMode();
		alternativeTourItems.add(new TourItem(to, found, type, djkMode));
		alternativeProfile.addPath(found, from, alternativeDistance, false);
		alternativeDistance+=found.getLaenge();
		alternativeClimb += found.getClimb(from);
	}

	/**
	 * Text of the detour's change in length and climb. Example: 12.5 against 10 km and 120 against
	 * 150 Hm give "+ 2.5 km /  -30 Hm".
	 */
	public String getAlternativeHTMLString() {
		StringBuffer rc = new StringBuffer();
		double detour = alternativeDistance - alternativeOriginalDistance;
		if(detour >= 0)
			rc.append("+ ");
		else
			rc.append(" -");
		rc.append(fmtDistance.format(Math.abs(detour)));
		rc.append(" km / ");
		double climb = alternativeClimb - alternativeOriginalClimb;
		if(climb >= 0)
			rc.append("+ ");
		else
			rc.append(" -");

		rc.append(fmtAltitude.format(Math.abs(climb)));
		rc.append(" Hm");
		return rc.toString();
	}

	@Override
	public Iterator<TourItem> iterator() {
		// Iterates the live item list, so removing through this iterator changes the day.
		return touritems.iterator();
	}

	/**
	 * Runnable that restores the markers and roadbook flags captured by markStartEndItems.
	 */
	public interface UndoMarkStartEndItems extends Runnable {
	}
	/**
	 * Gives the first and last item START and ZIEL markers when they have none and shows them in
	 * the roadbook, then returns an action that restores the previous markers and flags. On a
	 * one-item day the same item ends with ZIEL; an empty day returns a no-op.
	 */
	public UndoMarkStartEndItems markStartEndItems() {
		if (touritems.isEmpty()) return () -> {};
		TourItem firstItem = this.getStart();
		TourItem lastItem = touritems.get(touritems.size() - 1);

		TourItemMarkerType firstBeforeMT = firstItem.getMarkerType();
		TourItemMarkerType lastBeforeMT = lastItem.getMarkerType();

		boolean firstBeforeSIRB = firstItem.isShowInRoadbook();
		boolean lastBeforeSIRB = lastItem.isShowInRoadbook();

		if(firstBeforeMT==null) markItem(firstItem, TourItemMarkerTypeList.ItemMarkerType.START);
		if(lastBeforeMT==null) markItem(lastItem, TourItemMarkerTypeList.ItemMarkerType.ZIEL);
		return () -> {
			firstItem.setMarkerType(firstBeforeMT);
			lastItem.setMarkerType(lastBeforeMT);
			firstItem.setShowInRoadbook(firstBeforeSIRB);
			lastItem.setShowInRoadbook(lastBeforeSIRB);
		};
	}

	/**
	 * Marking also sets the modified flag, which the returned restore action does not reset.
	 */
	private void markItem(TourItem item, TourItemMarkerTypeList.ItemMarkerType markType) {
		item.setMarkerType(TourItemMarkerTypeList.getTourItemMarkerType(markType));
		item.setShowInRoadbook(true);
		setModified(true);
	}

	/**
	 * Samples width points along the day for export: the start, width-2 evenly spaced interior
	 * points and the end, each as latitude, longitude, altitude and distance. Example: width 5
	 * over 8 km gives 0, 2, 4, 6 and 8.
	 */
	public List<TippExport.MouseoverJsonLine> calcMouseoverJson(int width) {
		double total = this.getLength();
		List<TippExport.MouseoverJsonLine> ret = new ArrayList<>(width);
		if (touritems.isEmpty()) return ret;
		Position3D	start = this.getStart().getLandmark().getPosition();
		ret.add(new TippExport.MouseoverJsonLine(start.getY(),start.getX(),start.getZ(),0));
		// With width 1 or less the interior loop does not run, so only start and end are returned.
		int nonendpoints = width-1;
		for (int i=1; i<nonendpoints; i++) {
			double done =  total*i/nonendpoints;
			Landmark byDistance = this.getLandmarkByDistance(done);
			if (byDistance!=null) {
				Position3D position = byDistance.getPosition();
				ret.add(new TippExport.MouseoverJsonLine(position.getY(),position.getX(),position.getZ(), done));
			}
		}
		Position3D end = touritems.get(touritems.size() - 1).getLandmark().getPosition();
		ret.add(new TippExport.MouseoverJsonLine(end.getY(),end.getX(),end.getZ(),total));
		return ret;
	}

	public ProfileScalingInfo getProfileScalingInfo(){
		// With uniform scaling off the profile scales on its own.
		if (!UserSettings.getInstance().key_PROFILE_UNIFORM_STAGE_SCALING.getBoolean())
			return new ProfileScalingInfo(this.profile,false);
		// With uniform scaling on, the largest altitude span of any day in the tour is added to
		// this profile's minimum height, so every stage uses the same vertical range.
		double maxDiff=0;
		for (Day day : tour.getDays()) {
			double lo = day.getMinAltitude();
			double hi = day.getMaxAltitude();
			maxDiff = Math.max(hi-lo, maxDiff);
		}
		return new ProfileScalingInfo(profile.minheight+maxDiff,profile.minheight,false);
	}
}
