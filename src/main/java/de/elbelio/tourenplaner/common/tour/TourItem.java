/*
 * Ties a landmark to the path leading to it and carries the data of one tour stop: accumulated
 * distance and climb, gradient, time, names, and roadbook and GPS markers. A Day holds these items
 * in a list. getGeosynonyms scans that list for items at the same place and caches the shared
 * result in every peer it finds. DisconnectedTourItem stands for a landmark off the route, either
 * appended at the end or split into an existing path, with its distance and climb derived from the
 * item that follows it. withMetaCopy and the copy constructor carry metadata from one item to
 * another, and the draw methods render the landmark together with a highlight image.
 */
package de.elbelio.tourenplaner.common.tour;

import com.google.common.collect.ImmutableList;
import com.waldura.tw.DijkstraEngine;

import de.elbelio.tourenplaner.client.StatusOrTourItem;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.client.gui.DrawSettings;
import de.elbelio.tourenplaner.common.MercatorProjection;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Pathlike;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.map.SplitLandmark;
import de.elbelio.tourenplaner.common.map.SplitPath;
import de.elbelio.tourenplaner.common.util.Nullsafe;
import de.elbelio.tourenplaner.common.util.OtherUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class TourItem implements StatusOrTourItem {

	static final TourItemMarkerType summitType=TourItemMarkerTypeList.getTourItemMarkerType(TourItemMarkerTypeList.ItemMarkerType.SUMMIT);

	/** warning: might be null */
	public String getNameALaCarte(boolean selectRoadbookname,boolean selectLandmarkName,boolean selectMarkerIconName,boolean accumulatedKm,boolean accumulatedHm,boolean optionKmLeading,boolean selectUiString,String worstCaseFallback) {
		// Sources are tried in a fixed order: roadbook name, landmark name, marker name, then the
		// distance and climb text, then the UI string, and finally the fallback. The first source
		// that is enabled and has text wins.
		if (selectRoadbookname) {
			String s=getRoadbookName();
			if (Nullsafe.hasText(s))
				return s;
		}
		if (selectLandmarkName) {
			String s=landmark.getName();
			if (Nullsafe.hasText(s))
				return s;
		}
		if (selectMarkerIconName) {
			if (getMarkerType()!=null) {
				String s=markerType.name;
				if (Nullsafe.hasText(s))
					return s;
			}
		}
		// Off days skip the distance and climb text entirely. When both are requested but the
		// climb is 0, the km-only branch is used instead.
		if (!isOffDay()) {
			if (accumulatedKm && accumulatedHm && getTotalclimb()>0) {
				// Below 9.95 km one decimal is shown, for example 7.34 km with 250 Hm gives "7.3
				// km 250 Hm". From 9.95 on, one decimal would already print 10.0, so whole km are
				// used, for example 12.6 gives "13 km 250 Hm". String.format takes its decimal
				// separator from the default locale.
				return String.format(
					(getDistance()<9.95 ?
						(optionKmLeading ? "km %1.1f %1.0f Hm" : "%1.1f km %1.0f Hm")
							:
						(optionKmLeading ? "km %1.0f %1.0f Hm" : "%1.0f km %1.0f Hm")
					),
					getDistance(),getTotalclimb());
			} else if (accumulatedKm) {
				return String.format(
					getDistance()<9.95 ?
						(optionKmLeading ? "km %1.1f" : "%1.1f km")
							:
						(optionKmLeading ? "km %1.0f" : "%1.0f km")
					,getDistance());
			} else if (accumulatedHm) {
				return String.format("%1.0f Hm",getTotalclimb());
			}
		}
		// finally: if there are no relevant  nested restrictions from the ones labeled above
		if (selectUiString) {
			String s=landmark.getNameOrUiString();
			if (Nullsafe.hasText(s))
				return s;
		}
		return worstCaseFallback;
	}
	
	/**
	 * copy all properties form given foreign ti. Depending on own data use likey sensible values 
	 * from that ti.
	 * @param that
	 */
	public TourItem withMetaCopy(TourItem that) {
		if (that==null)
			return this;
		// The flag becomes true only when the source is a pass (landmark type 1) and at least one
		// of its GPS symbol or marker differs from the summit default.
		boolean passWithDifferentSymbol=false;
		boolean wasPass = that.landmark.getType()==1;
		// Each symbol is merged through Nullsafe.fallback unless the source is a pass still
		// carrying the default summit symbol.
		if (!wasPass
			||
		    !TourItemMarkerTypeList.GPSMarkerType.Summit.getName().equals(that.gpsMarkerType)) {
			gpsMarkerType = Nullsafe.fallback(gpsMarkerType,that.gpsMarkerType);
			passWithDifferentSymbol |= wasPass;
		}
		if (!wasPass
			||
		    !summitType.equals(that.markerType)) {
			markerType = Nullsafe.fallback(markerType,that.markerType);
			passWithDifferentSymbol |= wasPass;
		}
		if (wasPass && !passWithDifferentSymbol) {
			// summit pass on summit pass is not very useful from mixing itemmarkers and legends
			// and in that special case one can keep their names for marker 
			return this;
		}
		// These steps are reached for every non-pass source, and for a pass source whose symbols
		// were customised. Distance, climb and the roadbook flag are overwritten outright, while
		// the names are merged.
		customName = Nullsafe.fallback(customName,that.customName);
		roadbookName = Nullsafe.fallback(roadbookName,that.roadbookName);
		gpsName = Nullsafe.fallback(gpsName, that.gpsName);
		showInRoadbook = that.showInRoadbook;
		distance = that.distance;
		totalclimb = that.totalclimb;
		
		return this;
	}

	public boolean isOffDay() {
		return false;
	}
	public boolean isDisconnected() {
		return false;
	}
	public DisconnectedTourItem asDisconnected() {
		return null;
	}

	public static class DisconnectedTourItem extends TourItem  {
		/** if=-1 this should be appended at the end */
		public final int pathIndex;
		/** the disconnected peers + this one should be contained for unique view */
		private ImmutableList<TourItem> peers=null;
		// debugging analysis
		public final Day.BestFit bestfit;


		/**
		 * An appended item (pathIndex -1) counts as an off day, so getNameALaCarte prints no km or
		 * Hm text for it.
		 */
		@Override public boolean isOffDay() {
			return pathIndex<0;
		}
		@Override
		public boolean isDisconnected() {
			return true;
		}
		@Override
		public DisconnectedTourItem asDisconnected() {
			return this;
		}
			
		/**
		 * there already is an underlying ti
		 * @param landmark
		 */
		public DisconnectedTourItem(Landmark landmark) {
			super(landmark, null, TYPE.DISCONNECTED,DijkstraEngine.DjkMode.none);
			// this should be appended at the end
			pathIndex = -1;
			bestfit=null;
			peers=null;
		}
		private DisconnectedTourItem(Day.BestFit bestfit) {
			// Position, distance and climb come straight from the best fit. Its peers list is
			// filled in afterwards by disconnectedPeers.
			super(bestfit.splitMark, null, TYPE.DISCONNECTED,DijkstraEngine.DjkMode.none);
			this.pathIndex = bestfit.pathIndex;
			this.setDistance(bestfit.distance);
			this.setTotalclimb(bestfit.climb);
			this.bestfit=bestfit;
		}
		@Override
		public ImmutableList<TourItem> getGeosynonyms(Day day) {
			// Peers set by disconnectedPeers take precedence over the day-based search.
			if (peers!=null)
				return peers;
			return super.getGeosynonyms(day);
		}
		/**
		 * generate split mark from already existing underlying ti which is not contained at its original position
		 * @param splitMark
		 */
		public DisconnectedTourItem(SplitLandmark splitMark, TourItem tourItemAfterUnderlyingPath, Day day) {
			super(splitMark, null, TYPE.DISCONNECTED,DijkstraEngine.DjkMode.none);
			// The index is that of the following item in the day's list; indexOf gives -1 if that
			// item is absent.
			pathIndex = day.getTourItems().indexOf(tourItemAfterUnderlyingPath);
			bestfit=null;
			SplitPath missingPath = splitMark.getPathTo(tourItemAfterUnderlyingPath.landmark);
			// Subtracts the split-off part of the path, for example a following item at 40.0 km
			// with a missing path of 2.5 km gives 37.5 km. Climb is reduced in the same way.
			setDistance(tourItemAfterUnderlyingPath.getDistance() - missingPath.lengthInKmPrecise());
			setTotalclimb(tourItemAfterUnderlyingPath.getTotalclimb()-missingPath.getClimb(splitMark));
		}
		@Override
		public String toString() {
			return super.toString()+
				(pathIndex<0 ? "" : "(before:ti:" + pathIndex+")")+
				(bestfit==null ? "" : "(split:"+bestfit.distance+")");
		}
	}
	public static TourItem disconnected(Landmark rcItem) {
		return new DisconnectedTourItem(rcItem);
	}
	/**
	 * Builds one item per best fit, then gives each item the same immutable list, so any peer's
	 * getGeosynonyms returns the whole group. The list has to be built before it can be assigned,
	 * which is why two loops are needed.
	 */
	public static ImmutableList<TourItem> disconnectedPeers(List<Day.BestFit> bestFits) {
		ImmutableList.Builder<TourItem> peers = ImmutableList.builderWithExpectedSize(bestFits.size());
		for (Day.BestFit bestFit: bestFits) {
			peers.add(new DisconnectedTourItem(bestFit));
		}
		ImmutableList<TourItem> built=peers.build();
		for (TourItem b : built) {
			((DisconnectedTourItem)b).peers=built;
		}
		return built;
	}
	public InsertStatus status() {
		return InsertStatus.OK;
	}
	public TourItem asTourItem() {
		return this;
	}
	/**
	 * The result is cached in the field and returned as is until resetGeosynonyms clears it. That
	 * reset clears only this item, while peers keep the shared list.
	 */
	public ImmutableList<TourItem> getGeosynonyms(Day day) {
		if (geosynonyms!=null)
			return geosynonyms;

		List<TourItem> builder = new ArrayList<>();

		SplitLandmark slm=null;
		Pathlike.DistanceReturn distanceReturn=null;
		// Only a split landmark takes part in the on-path search below. Any other landmark finds
		// peers only by identity.
		if (landmark instanceof SplitLandmark) {
			slm = (SplitLandmark)landmark; // can be used to check if this is cabable of having geosynonyms
			distanceReturn = new Pathlike.DistanceReturn(); // will be used in closest point tests
		}
		boolean ignoreNextSplits=false;
		for (TourItem ti : day.getTourItems()) {
			// Landmarks are compared by reference, so only the same landmark instance counts as a
			// peer.
			if (ti.landmark==landmark) {
				// homogenous peers
				builder.add(ti);
				// The item directly after an identical-landmark peer is excluded from the split
				// test.
				ignoreNextSplits=true;
			} else if (slm!=null) {
				// split has only candidates peers in homogenous geometry 
				if (ignoreNextSplits) {
					ignoreNextSplits=false;
					continue;
				}
				// disconnected have only candidates peers in split on the same ways
				if (ti.pathTo.underlyingQdtpPath() == ti.pathTo.underlyingQdtpPath()) {
					// findClosestNear fills the shared distanceReturn, whose distanceOnPath is
					// read right after. A peer split is created only when the point lies exactly
					// on the path, with a squared distance of 0.
					Point2D.Double closestNear = ti.pathTo.findClosestNear(slm.getPosition(),distanceReturn);
					if (closestNear!=null && closestNear.distanceSq(slm.getPosition())==0) {
						SplitLandmark peerSplit= new SplitLandmark(slm.getPosition(), ti.pathTo, distanceReturn.distanceOnPath);
						builder.add(new DisconnectedTourItem(peerSplit, ti, day));
					}
				}
			}
		}
		
		// Fewer than two entries means the item has no synonym besides itself, and that outcome is
		// cached as an empty list.
		if (builder.size() < 2) {
			// "NONE"
			geosynonyms=ImmutableList.of();
		} else {
			geosynonyms=ImmutableList.copyOf(builder);
			// Every collected peer receives the same list, so a later call on a peer returns
			// without scanning.
			for (TourItem ti : builder) {
				ti.geosynonyms=geosynonyms; // cache in peers
			}
		}
		return geosynonyms;
	}
	public void resetGeosynonyms() {
		geosynonyms=null;
	}
	
	public static final DecimalFormat fmtDistance = new DecimalFormat("###,##0.0");
	private final Landmark landmark;
	private Pathlike pathTo;
	private final TYPE type;
	
	public TourItem copyWithType(TYPE type) {
		// An item without an incoming path gets a dummy start path. The metadata is then copied
		// onto the new item from this one.
		return new TourItem(
				landmark,
				pathTo!=null ? pathTo : Pathlike.dummyPathForStartTourItem(landmark),
				type,
				getRoutingMode())
				.withMetaCopy(this);
	}
	
	public Landmark getFromLandmark() {
		// Requires a non-null incoming path and returns the landmark at its far end.
		return pathTo.otherEnd(landmark);
	}
	
	public enum TYPE {UNKNOWN,SELECTABLE,GENERATED,INTERPOLATED,DISCONNECTED}
	/**
	 * Both constructors replace this default: the first derives the mode from djkMode and the
	 * path, and the second copies it.
	 */
	private DijkstraEngine.DjkMode routingMode=UserSettings.getInstance().key_ROUTING_MODE.getMode();

	private double distance=0;
	private double totalclimb=0;
	/**
	 * The gradients start at -Double.MAX_VALUE until set.
	 */
	private double gradient=-Double.MAX_VALUE;
	private double gradientLastNamed=-Double.MAX_VALUE;
	private double time=0;
	private long delay=0;
	private String customName=null;
	private String roadbookName=null;
	private String gpsName=null;
	private boolean showInRoadbook=false;
	private ImmutableList<TourItem> geosynonyms=null;
	private TourItemMarkerType markerType=null;
	private int position=0;

	private String gpsMarkerType=null;

	public TourItem(Landmark landmark, Pathlike pathTo, TYPE type, DijkstraEngine.DjkMode djkMode) {
		this.landmark = landmark;
		this.pathTo = pathTo;
		this.type = type;
		// A type-1 landmark starts out shown in the roadbook, with summit GPS and roadbook
		// markers.
		if (this.landmark.getType()==1) {
			showInRoadbook=true;
			gpsMarkerType=TourItemMarkerTypeList.GPSMarkerType.Summit.getName();
			markerType=TourItemMarkerTypeList.getTourItemMarkerType(TourItemMarkerTypeList.ItemMarkerType.SUMMIT);
		}
		this.routingMode = djkMode.selfOrMatchingPath(pathTo);
	}
	
	/**
	 * Time, delay, marker position and the geosynonym cache are not copied and keep their
	 * defaults. The marker type is copied through its copy constructor.
	 */
	public TourItem(TourItem item,double distanceoffset, double totalclimboffset) {
		this.pathTo = item.pathTo;
		this.landmark = item.landmark;
		this.type = item.type;
		this.gradient = item.gradient;
		this.gradientLastNamed=item.gradientLastNamed;
		this.customName=item.customName;
		this.roadbookName=item.roadbookName;
		this.showInRoadbook=item.showInRoadbook;
		this.gpsMarkerType=item.getGPSMarkerType();
		this.gpsName = item.gpsName;
		this.routingMode=item.routingMode;
		if (item.markerType!=null) {
			this.markerType=new TourItemMarkerType(item.markerType);
		}
		this.distance = item.distance + distanceoffset;
		this.totalclimb = item.totalclimb + totalclimboffset;
	}

	public Landmark getLandmark() { return landmark; }

	public boolean isSelectable() { return type == TourItem.TYPE.SELECTABLE; }

	public TYPE getType() { return type; }

	public double getDistance() { return distance; }

	public void setDistance(double distance) { this.distance = distance; }

	public double getTotalclimb() { return totalclimb; }

	public void setTotalclimb(double totalclimb) { this.totalclimb = totalclimb; }

	public double getGradient() { return gradient; }

	public void setGradient(double gradient) { this.gradient = gradient; }

	public double getGradientLastNamed() { return gradientLastNamed; }

	public void setGradientLastNamed(double gradientLastNamed) { this.gradientLastNamed = gradientLastNamed; }

	public double getTime() { return time; }
	
	public void setTime(double time) { this.time = time; }

	public long getDelay() { return delay; }

	public void setDelay(long delay) { this.delay = delay; }

	public void setCustomName(String name) { this.customName=name; }

	public String getCustomName() { return customName; }

	/** @return true if the name was unchanged, otherwise false */
	public boolean setRoadbookName(String name) {
		String before=roadbookName;
		roadbookName = name;
		// Objects.equals also treats two nulls as unchanged.
		return Objects.equals(before, name);
	}

	public String getRoadbookName() { return roadbookName; }

	public boolean isShowInRoadbook() { return showInRoadbook; }

	public void setShowInRoadbook(boolean val) { this.showInRoadbook=val; }

	public void setGPSName(String name) { this.gpsName=name; }

	public String getGPSName() { return gpsName; }

	public DijkstraEngine.DjkMode getRoutingMode() { return routingMode; }

	public Pathlike getPathBefore() { return pathTo; }

	public void draw(Graphics2D g2, DrawSettings settings, BufferedImage forcedImg) {
		Color oldPassColor = settings.passColor;
		// The settings object is shared, so its pass color is switched to blue only while the
		// landmark is drawn and then restored.
		settings.passColor=Color.BLUE;
		landmark.draw(g2,settings,null,null,null);
		settings.passColor=oldPassColor;
		BufferedImage img=forcedImg;
		if (img==null) {
			// Without a forced image, only selectable and interpolated items get a highlight, and
			// the small version is used when the scale is below 1000.
			if ((type==TourItem.TYPE.SELECTABLE)||(type==TourItem.TYPE.INTERPOLATED)) {
				img = 
					settings.scale<1000 ? 
					settings.imgHighlightedSmall : 
					settings.imgHighlighted
					;
			}
		}
		if (img!=null) {
			Position3D scrpos = landmark.getScreenpos();
			// Centres the image on the landmark, for example a screen x of 100 with a 16 px wide
			// image is drawn at x 92.
			g2.drawImage(img, (int)scrpos.x - img.getWidth()/2,(int)scrpos.y - img.getHeight()/2, null);
		}
	}
	public void drawGM(Graphics2D g2, DrawSettings settings, MercatorProjection projection,int zoomlevel,
			long offsetx, long offsety, BufferedImage forcedImg) {
		
		Color oldPassColor = settings.passColor;
		settings.passColor=Color.BLUE;
		// Unlike draw, this passes the forced image on to the landmark as well. The screen
		// position is read only after the landmark has been drawn.
		landmark.drawGM(g2,settings,projection,zoomlevel,null,null,null,offsetx,offsety,false,forcedImg,null);
		settings.passColor=oldPassColor;
		BufferedImage img=forcedImg;
		if (img==null) {
			if ((type==TourItem.TYPE.SELECTABLE)||(type==TourItem.TYPE.INTERPOLATED)) {
				img = 
					settings.scale<1000 ? 
					settings.imgHighlightedSmall : 
					settings.imgHighlighted
					;
			}
		}
		if (img!=null) {
			Position3D scrpos = landmark.getScreenpos();
			g2.drawImage(img, (int)scrpos.x - img.getWidth()/2,(int)scrpos.y - img.getHeight()/2, null);
		}
	}
	
	public void setMarkerType(TourItemMarkerType markerType) {
		this.markerType=markerType;
	}
	public TourItemMarkerType getMarkerType() {
		return markerType;
	}
	public void setGPSMarkerType(String GPSmarkerType) {
		this.gpsMarkerType=GPSmarkerType;
	}
	public String getGPSMarkerType() {
		return gpsMarkerType;
	}

	public void setMarkerPosition(int position) { this.position=position; }

	public int getMarkerPosition() { return position; }
	
	
	public String getHtmlToolTipText (boolean addHtmlTag) {
		StringBuilder sb=new StringBuilder();
		
		// With the HTML wrapper omitted, the table is preceded by an <hr> so it can be appended to
		// other tooltip HTML. If the item is not shown in the roadbook, the text holds only the
		// wrapper, or is empty.
		sb.append(addHtmlTag ? "<html><style type=\"text/css\">.atooltip {background-color:#88ffffff;color:#555555}</style><body class=\"atooltip\">" : "");
		
		if (showInRoadbook) {
			sb.append(addHtmlTag ? "" : "<hr>").append("<table>");
			if (OtherUtils.isValid(customName))
				sb.append("<tr><td colspan=\"2\"><b>").append(customName).append("</b></td>");
			if (markerType!=null) {
				sb.append("<tr><td><b>").append(markerType.name).append("</b></td><td>")
				.append("wird im Roadbook angezeigt").append("</td>");
			} else {
					sb.append("<tr><td colspan=\"2\">").append("wird im Roadbook angezeigt").append("</td>");
			}
			sb.append("</table>");
		}
		
		sb.append(addHtmlTag ? "</body></html>" : "");
		return sb.toString();
	}

	public interface TiMatcher extends Predicate<TourItem> {
		boolean matches(TourItem tourItem);
		@Override
		default boolean test(TourItem tourItem) { return tourItem!=null && matches(tourItem); }
		static final TiMatcher all = x->true;
		static final TiMatcher selectable = TourItem::isSelectable;
	}

	@Override 
	public String toString() {
		// Optional parts such as names and a non-zero marker position appear only when they are
		// set.
		return 
		    "TourItem{" +landmark.shortStringName()+" "+type+" "+
			 (pathTo==null ? "" : pathTo.toStringFor(getLandmark()))+
			 (Nullsafe.hasText(customName) ? ", customName='" + customName + '\'' : "")+
			 (Nullsafe.hasText(roadbookName) ? ", roadbookName='" + roadbookName + '\'' : "")+
			 (position != 0 ? ", position=" + position : "")+ '}';
	}
	
}
