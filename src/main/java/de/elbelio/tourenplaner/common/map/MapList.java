/*
 * Keeps the region maps currently in memory and sends most queries (drawing, total extent, lookups
 * by ID, searches in an extent, pick tests, radius searches) to each of them in turn, returning
 * the first or best hit. Two insertion-ordered maps keyed by region ID are kept. byId holds every
 * loaded map, byIdOnlyComplete only those added through addComplete, and remove clears both.
 * Adding a complete map links paths with missing endpoints to landmarks of the other loaded maps,
 * in both directions. The class also serves as the routing graph by casting route nodes to
 * Landmark.
 */
package de.elbelio.tourenplaner.common.map;

import com.google.common.collect.ImmutableList;
import com.waldura.tw.RouteNode;
import com.waldura.tw.RoutesMap;

import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.client.gui.DrawSettings;
import de.elbelio.tourenplaner.client.gui.GMMapPanel;
import de.elbelio.tourenplaner.client.gui.IMapPanelInterface;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.util.ArrayLists;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapList implements RoutesMap {
    private static final Logger LOG = LoggerFactory.getLogger(MapList.class);

	/** region - karten, die gerade im speicher sind, mit region.id als key */
	private final LinkedHashMap<Long, RegionMap> byId = new LinkedHashMap<Long, RegionMap>();

	/**
	 * Subset of byId holding only maps registered through addComplete; completedRegion reads it,
	 * so a region added only partially counts as loaded but not complete.
	 */
	private final LinkedHashMap<Long, RegionMap> byIdOnlyComplete = new LinkedHashMap<Long, RegionMap>();

	/**
	 * Set by every constructor call, so the most recently constructed MapList wins; getInstance
	 * returns null until one has been built.
	 */
	private static MapList theInstance = null;
	
	/** hilfs-feld zum markieren und wiederfinden von einem gef. ort aus einem map-file. */
	private Landmark previousFoundItem = null;
    private String previousSearchString = null;

	public MapList() {
		setInstance(this);
	}

	public static MapList getInstance() {
		return theInstance;
	}

	public static void setInstance(MapList maplist) {
		theInstance = maplist;
	}

	public Collection<RegionMap> getAllMaps() {
		// Returns the live values view of byId, so callers see later adds and removes and iterate
		// in insertion order.
		return byId.values();
	}

	public void addComplete( RegionMap map ) {
        // The duplicate test only looks at complete maps, so a region that was added partially can
        // still be added as complete; the put into byId then replaces the partial map.
        if (byIdOnlyComplete.containsKey( map.getRegion().getID()) ) {
            LOG.error("region {} already loaded! {}", map.getRegion().getID(), map.getRegion());
            return;
        }
        byIdOnlyComplete.put( map.getRegion().getID(), map);
		byId.put( map.getRegion().getID(), map);
        // Runs after both puts; findUnresolvedPaths skips the map itself by identity and only
        // matches it against the other loaded maps.
        findUnresolvedPaths(map);
	}
	public void addPartial( RegionMap map ) {
		// A partial add is refused for any region already in byId, complete or partial. It neither
		// marks the region complete nor resolves missing path endpoints.
		if (byId.containsKey(map.getRegion().getID())) {
            LOG.error("region {} already loaded! {}", map.getRegion().getID(), map.getRegion());
            return;
		}
		byId.put(map.getRegion().getID(), map);
	}

	/**
	 * Loescht die uebergebene Karte von der Liste.
	 */
	public void remove(RegionMap map) {
		byId.remove(map.getRegion().getID());
        byIdOnlyComplete.remove(map.getRegion().getID());
	}

	public void drawClassicMap(Graphics2D g2, DrawSettings settings) {
		// The found item is drawn with the highlight fonts swapped into the shared settings, and
		// the normal fonts are put back before the maps are drawn.
		if( previousFoundItem != null ) {
			Font oldfont = settings.passTextFont;
			Font oldortfont = settings.ortTextFont;
			settings.passTextFont = settings.passTextFontHi;
			settings.ortTextFont = settings.ortTextFontHi;
			previousFoundItem.draw( g2, settings, null, null, null );
			settings.passTextFont = oldfont;
			settings.ortTextFont = oldortfont;
		}		
		
		for (RegionMap map: byId.values()) {
			// Each region is drawn inside its own try block, so an exception in one map is printed
			// and the remaining maps are still drawn.
			try{
				map.drawClassicMap(g2, settings);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	public Extent getExtent() {
		// Starts from a new Extent and widens it by each region boundary; with no maps loaded the
		// new Extent is returned as created.
		Extent extent=new Extent();
		for (RegionMap map: byId.values()) {
			extent.include(map.getRegion().getBoundary().getExtent());
		}
		return extent;
	}

	/**
	 * Versucht einen in gewisser Weise nächstgelegenen Landmark zu finden
	 */
	public Landmark guessBestLandmarkFit(double x, double y, int xScreenpos, int yScreenpos,
			DrawSettings drawsettings, IMapPanelInterface mappanel, Extent searchArea) {
		// The search runs in stages: hotels first, then landmarks with the level arguments 1, 2, 3
		// and 6, the last three only while nothing has been kept. A candidate is dropped when it
		// is not visible under drawsettings or when its screen position lies more than 10 pixels
		// from the click on either axis. Example: click at (200,150), candidate projected to
		// (205,162): x differs by 5, y by 12, so it is dropped.
		Landmark rcItem=null;
        // Screen positions are computed with the application's active map panel when there is one,
        // otherwise with the panel passed in.
        IMapPanelInterface iPanel = TourenplanerApp.getApplicationInstance().getActiveMapPanel();

        if(iPanel == null) {
            //Lokales Panel wird benutzt
            iPanel = mappanel;
        }
        boolean bIgnoreDrawn = false;
        if( mappanel instanceof GMMapPanel) {
            bIgnoreDrawn = true;
        }

        // Hoechste Prioritaet besitzt ein dargestelltes Hotel
		for (RegionMap element : byId.values()) {
			// The filters run inside the loop, so a candidate rejected after one region is not
			// handed to the next region as the current best.
			rcItem = element.guessBestHotelFit(x,y,rcItem);
			if( rcItem != null && !rcItem.isVisible(drawsettings)) {
				rcItem = null;
			}
			if( rcItem != null) {
				Point2D screenpos = iPanel.userToScreen(rcItem.getPosition());
				if( Math.abs(screenpos.getX() - xScreenpos) > 10) {
					rcItem = null;
				} else if( Math.abs(screenpos.getY() - yScreenpos) > 10) {
					rcItem = null;
				}
			}
		}
        // Anschliessend ein Ort gleich welcher Groesse
		for (RegionMap element : byId.values()) {
			// This stage runs even when a hotel was kept; the hotel is passed in as the current
			// best, and the region decides whether a landmark replaces it.
			rcItem = element.guessBestLandmarkFit(x,y,rcItem,1, bIgnoreDrawn, searchArea);
			if( rcItem != null && !rcItem.isVisible(drawsettings)) {
				rcItem = null;
			}
			if( rcItem != null) {
				Point2D screenpos = iPanel.userToScreen(rcItem.getPosition());
				if( Math.abs(screenpos.getX() - xScreenpos) > 10) {
					rcItem = null;
				} else if( Math.abs(screenpos.getY() - yScreenpos) > 10) {
					rcItem = null;
				}
			}
		}
		// In this and the following stages the visibility and distance filters run once, after all
		// regions have been asked.
		if( rcItem==null) {
			for (RegionMap element : byId.values()) {
				rcItem = element.guessBestLandmarkFit(x,y,rcItem,2, bIgnoreDrawn, searchArea);
			}
			if( rcItem != null && !rcItem.isVisible(drawsettings)) {
				rcItem = null;
			}
			if( rcItem != null) {
				Point2D screenpos = iPanel.userToScreen(rcItem.getPosition());
				if( Math.abs(screenpos.getX() - xScreenpos) > 10) {
					rcItem = null;
				} else if( Math.abs(screenpos.getY() - yScreenpos) > 10) {
					rcItem = null;
				}
			}
		}
		if( rcItem==null) {
			for (RegionMap element : byId.values()) {
				rcItem = element.guessBestLandmarkFit(x,y,rcItem,3, bIgnoreDrawn, searchArea);
			}
			if( rcItem != null && !rcItem.isVisible(drawsettings)) {
				rcItem = null;
			}
			if( rcItem != null) {
				Point2D screenpos = iPanel.userToScreen(rcItem.getPosition());
				if( Math.abs(screenpos.getX() - xScreenpos) > 10) {
					rcItem = null;
				} else if( Math.abs(screenpos.getY() - yScreenpos) > 10) {
					rcItem = null;
				}
			}
		}
		if( rcItem==null) {
			for (RegionMap element : byId.values()) {
				rcItem = element.guessBestLandmarkFit(x,y,rcItem,6, bIgnoreDrawn, searchArea);
			}
			// A hit at this stage prints a stack trace as a warning but is then filtered like the
			// other stages.
			if( rcItem != null) {
				(new RuntimeException("this is unexpected, there should not be any TYP_USER in maplist")).printStackTrace();
				if( !rcItem.isVisible(drawsettings)) {
					rcItem = null;
				}
			}
			if( rcItem != null) {
				Point2D screenpos = iPanel.userToScreen(rcItem.getPosition());
				if( Math.abs(screenpos.getX() - xScreenpos) > 10) {
					rcItem = null;
				} else if( Math.abs(screenpos.getY() - yScreenpos) > 10) {
					rcItem = null;
				}
			}
		}
		return rcItem;
	}

	/**
	 * Sucht den Weg, der am naechsten beim Punkt anywhere liegt.<br>
	 * Wenn bUseRealDistance == false, dann wird ueber den Normalabstand aus der Geometrie gemessen,<br>
	 * sonst echte Distanz. Erwartet Maximale Distanz in der Einheit Grad oder Meter;<br>
	 */
	public Path guessBestPathFit(Point2D.Double anywhere,
			double allowedMetersOrDegrees, boolean bUseRealDistance, HashSet<? super Path> hsPathsToIgnore
			, boolean includeMissingEndpoints, Pathlike.PointReturn pointReturn){
		Path rcPath = null;
		
		// Each region receives the best path found so far and may replace it; the search area is
		// built from the same point and tolerance for every region.
		for (RegionMap element : byId.values()) {
			rcPath = element.guessBestPathFit( anywhere, rcPath, allowedMetersOrDegrees
					, bUseRealDistance
					, Extent.getSearchArea( anywhere, allowedMetersOrDegrees, bUseRealDistance)
					, hsPathsToIgnore, includeMissingEndpoints, pointReturn);
		}
		// With a hit and a pointReturn, both endpoints are measured against
		// pointReturn.pointOnPath. If both are within tolerance the nearer one wins, with ties
		// going to the end point. If only one is within tolerance, that one wins. If neither is,
		// fitsLandmark is left as it was. Example with tolerance 50: start 30, end 20 gives the
		// end point; start 30, end 80 gives the start point.
		if( rcPath != null && pointReturn != null) {
			double startDist;
			double endDist;
			
			// The distance function matches the unit of allowedMetersOrDegrees: real distance for
			// meters, coordinate distance for degrees.
			if( bUseRealDistance) {
				startDist = CoordinateUtils.getRealDistance( rcPath.startPoint.position, pointReturn.pointOnPath);
				endDist = CoordinateUtils.getRealDistance( rcPath.endPoint.position, pointReturn.pointOnPath);
			} 
			else {
				startDist = CoordinateUtils.getCoordDistance( rcPath.startPoint.position, pointReturn.pointOnPath);
				endDist = CoordinateUtils.getCoordDistance( rcPath.endPoint.position, pointReturn.pointOnPath);
			}
			if( startDist < allowedMetersOrDegrees && endDist < allowedMetersOrDegrees) {
				if( endDist <= startDist) {
					pointReturn.fitsLandmark = rcPath.endPoint;
				} else {
					pointReturn.fitsLandmark = rcPath.startPoint;
				}
			} else if( endDist < allowedMetersOrDegrees) {
				pointReturn.fitsLandmark = rcPath.endPoint;
			} else if( startDist < allowedMetersOrDegrees) {
				pointReturn.fitsLandmark = rcPath.startPoint;
			} 
		}
		return rcPath;

	}

	
	public boolean containsRegion(long regionid) {
		return byId.containsKey(regionid);
	}

	public boolean completedRegion(long regionid) {
		return byIdOnlyComplete.containsKey(regionid);
	}

	/**
	 * Returns the hit from the first region, in insertion order, that knows the ID.
	 */
	public Landmark getLandmarkByID( long lID ) {
		for (RegionMap regionMap : byId.values()) {
			Landmark rc = regionMap.getLandmarkByID( lID);
			if( rc != null ) {
				return rc;
			}
		}
		return null;
	}

	public void findLandmarksInExtent(Extent extent, List<Landmark> liste, int type) {
		for (RegionMap element : byId.values()) {
			element.findLandmarksInExtent(extent, liste, type);
		}
	}

	public void findPathsInExtent(Extent extent, List<Path> liste) {
		for (RegionMap element : byId.values()) {
			element.findPathsInExtent(extent, liste);
		}
	}
	
	public void findDuplicateWaypoint(Connection con) {
		for (RegionMap element : byId.values()) {
			element.findDuplicateWaypoint(con);
		}
	}

	public Path getPathByID( long lID ) {
		for (RegionMap regionMap : byId.values()) {
			Path rc = regionMap.getPathByID( lID);
			if( rc != null ) {
				return rc;
			}
		}

		return null;
	}

    /**
     * For each other loaded map, paths of the new map that lack endpoints are matched against that
     * map's landmarks, and that map's unresolved paths are matched against the new map. The count
     * of unresolved paths of the new map is logged before and after.
     */
    public synchronized void findUnresolvedPaths(RegionMap map) {
        int before = map.getMissingendpoints().size();
        for (RegionMap existingOrSelf : byId.values()) {
            if (existingOrSelf == map ) { continue; }

            // check neue landmarken gegen alte in alten listen
            tryResolveMissingListForNewMap(map, existingOrSelf);
            // check alte landmarken gegen neue in neuen listen
            tryResolveMissingListForNewMap(existingOrSelf, map);
        }
        LOG.debug("findUnresolvedPaths {} -> {} in {}", before, map.getMissingendpoints().size(), map.nickname);
    }

    /**
     * The first argument owns the missing list. Landmarks are looked up in the owner first, then
     * in the other map. When both ends are found, the path is wired to both landmarks, registered
     * with them and added to the owner's permanent paths.
     */
    private void tryResolveMissingListForNewMap(RegionMap existingOrSelf, RegionMap map) {
        ArrayList<Path> missinglist = existingOrSelf.getMissingendpoints();
        // Walks backwards and only nulls out resolved entries, so indices stay valid during the
        // loop; the nulls are removed in one pass afterwards.
        for (int j=missinglist.size()-1; j>=0; j--) {
            Path path = missinglist.get(j);
            if (path == null) {
                continue;
            }
            Landmark start = existingOrSelf.getLandmarkByID( path.getStartID());
            if (start == null) {
                start = map.getLandmarkByID( path.getStartID());
            }
            Landmark end = existingOrSelf.getLandmarkByID( path.getEndID());
            if (end == null) {
                end = map.getLandmarkByID( path.getEndID());
            }


            if (start != null && end != null) {
                path.setStartPoint( start);
                path.setEndPoint( end);
                start.registerPath( path);
                end.registerPath( path);
                existingOrSelf.addPermanentPath(path);
                missinglist.set(j, null);
            }
        }
        ArrayLists.removeNulls(missinglist);
    }

    public RegionMap getRegion(long regionid) {
		return byId.get(regionid);
	}

	/**
	 * Liefert die Region zur als String uebergebenen ID, oder null, wenn sie nicht geladen ist.
	 */
	public Region getRegionByID(String id) {
        // Long.parseLong throws NumberFormatException for a null or non-numeric id, so only an
        // unloaded region yields null.
        long lID = Long.parseLong(id);

		RegionMap region = getRegion(lID );
		if (region != null) {
			return region.getRegion();
		} else {
			return null;
		}
	}

	public boolean isRegionLoaded(long regionid) {
		if (getRegion(regionid) != null) {
			return true;
		} else {
			return false;
		}
	}

	/** Liefert eine String-Liste der geladenen Regionen, durch Semikolon getrennt. */
	public String getRegionsAsString() {
		// The separator is written before every entry except the first. A map without a region
		// still leaves an empty slot, for example "12;;15".
		StringBuilder sbLoadedRegions = new StringBuilder();
		String sep = "";
		for (RegionMap regionMap : byId.values()) {
			sbLoadedRegions.append( sep);
			Region region = regionMap.getRegion();
			if (region != null) {
				sbLoadedRegions.append( region.getID());
			}
			sep = ";";
		}
		return sbLoadedRegions.toString();
	}

	@Override
	public Pathlike getRoutingCompliantPath(RouteNode start, RouteNode end) {
		// Both RoutesMap methods cast the route nodes to Landmark; any other RouteNode type throws
		// ClassCastException.
		return ((Landmark)start).getRoutingCompliantPath((Landmark)end);
	}

    @Override
    public Iterable<Landmark> getDestinations(RouteNode routeNode) {
        return ((Landmark)routeNode).listReachable();
    }

    /**
     * Liefert die Liste aller in den RegionMaps vorhandenen Paesse.
     *
     * @param list Liste der Paesse, oder null um eine neue zu erzeugen.
     * @return Liste der Paesse
     */
	public List<Pass> listAllCols(List<Pass> list) {
		// A null argument gets a new list; otherwise the given list is appended to and returned.
		if( list == null) {
			list = new ArrayList<Pass>();
		}
		for (RegionMap map: byId.values()) {
			map.listAllCols(list);
		}
		return list;
	}

	/**
	 * Liefert eine Liste mit den Hotels aller geladenen Maps!
	 * @param liste Liste zum existierenden befuellen. null fuer eine neue Liste.
	 * @return Eine Liste aller Hotels. Wenn die uebergebene Liste nicht null war, so ist das die, die du bekommst.
	 */
	public List<Facility> listAllHotels( List<Facility> liste ) {
		if( liste == null ) liste = new ArrayList<Facility>();

		for (RegionMap map: byId.values()) {
			map.listAllHotels( liste );
		}
		return liste;
	}

    /**
     * Liefert eine Liste mit den Karten, die den uebergebenen Pfad beinhalten!
     *
     * @param path Zu suchender Path.
     * @return Eine Liste der Karten, oder die leere Liste.
     */
	public List<RegionMap> getMapsContainingPath(Path path) {
		List<RegionMap> rc = new ArrayList<RegionMap>();
		for (RegionMap map: byId.values()) {
			if( map.containsPath( path)) {
				rc.add( map);
			}
		}
		return rc;
	}

	/**
	 * Linear scan comparing each map's region ID, whereas getRegion uses the key; the add methods
	 * key every map by its region ID.
	 */
	public RegionMap getMapByRegion(long regionid) {
		for (RegionMap map: byId.values()) {
			if( map.getRegion().getID() == regionid) {
				return map;
			}
		}
		return null;
	}

	/**
	 * Versucht in den geladenen Karten einen zum gegebenen Pfad hoechstwahrscheinlich aequivalenten Path zu finden.
	 * @param refpath Zu vergleichender Path
	 * @param tolerance Toleranz
	 * @return Den gefundenen Path. Wenn nicht vorhanden, dann null.
	 */
	public Path findExistingPath(Path refpath, double tolerance) {
		for (RegionMap map: byId.values()) {
			Path rc = map.findExistingPath(refpath, tolerance);
			if( rc != null ) return rc;
		}
		return null;
	}

    /** Findet heraus, ob in den momentan geladenen Karten User-Orte vorhanden sind */
	public boolean hasUserLandmarks() {
		for (RegionMap map: byId.values()) {
			if (map.hasUserLandmarks()) return true;
		}
		return false;
	}

	/** Setzt das Feld wiedergefundene Profile zurueck. */
	public void resetMarkedProfiles() {
		for (RegionMap element : byId.values()) {
			element.resetMarkedProfiles();
		}
	}

	/**
	 * Depth-first walk along the path graph from mark. Every path at a reached landmark is
	 * collected, but the walk crosses a path only while the accumulated length plus its length
	 * stays within radius, measured in the unit of getLaenge. Example with radius 5: a path of
	 * length 3 is added and crossed; a following path of length 4 is added but not crossed, since
	 * 7 exceeds 5.
	 */
	public HashSet<Pathlike> getPathsInRadius2(Landmark mark, double radius) {
		HashSet<Pathlike> hsPaths = new HashSet<Pathlike>();
		double len = 0;
		addPathsInRadius( mark, 0, radius, hsPaths);
		return hsPaths;
	}

	private void addPathsInRadius(Landmark mark, double len, double radius, HashSet<Pathlike> hsPaths) {
		for (Pathlike path: mark.getPaths()) {
			// Each path is expanded at most once, from whichever landmark reached it first; this
			// also stops cycles.
			if( hsPaths.contains( path)) continue;
			hsPaths.add( path);
			if( radius >= len + path.getLaenge()) {
				Landmark othermark = path.getStartPoint();
				// The far end is the start point unless that is missing or has the same ID as
				// mark, in which case the end point is taken.
				if( othermark == null || othermark.getId() == mark.getId()) {
					othermark = path.getEndPoint();
				}
				if( othermark != null) {
					addPathsInRadius( othermark, len + path.getLaenge(), radius, hsPaths);
				}
			}
		}
	}

    /**
     * First collects the paths reachable by the graph walk. Then it takes paths from each region's
     * hierarchical index inside an extent around mark, with an endpoint closer than the radius.
     * These are sorted into 10 bands by their nearest endpoint. A banded path is accepted only if
     * a Dijkstra route from one of its endpoints to mark is shorter than the radius.
     */
    public HashSet<Pathlike> getPathsInRadius( Landmark mark, double radius) {
		// sammelt die Wege, die entlang des Graphen im Radius liegen
		HashSet<Pathlike> hsPaths = getPathsInRadius2(mark, radius);
		// nachdem meterangaben erwartet werden, muss radius hier mit 1000 mulitpliziert
		// werden
		radius *= 1000;

		// Suchbereich um den Ort
		Extent ext = Extent.guessExtentWithMinimumDistance(mark.getPosition(), radius);

		// Sammel-Typ fuer die Wege, die geprueft werden muessen
		List<ArrayList<Path>> listBrutto = new ArrayList<ArrayList<Path>>(10);
		for( int i=0;i<10;i++) {
			listBrutto.add(new ArrayList<Path>());
		}

		for (RegionMap map: byId.values()) {
			for (Path path: map.hierarchicals().paths.matching(ext)) {
				if( hsPaths.contains( path)) continue;

				// Position innerhalb der Liste bestimmen
				double dist1 = Double.MIN_VALUE;
				double dist2 = Double.MAX_VALUE;
				
				if( path.getStartPoint() != null) {
					dist1 = CoordinateUtils.getRealDistance( mark.getPosition(), path.getStartPoint().getPosition());
				}
				if( path.getEndPoint() != null) {
					dist2 = CoordinateUtils.getRealDistance( mark.getPosition(), path.getEndPoint().getPosition());
				}
				if( dist1 < radius || dist2 < radius) {
					// Band index from the share of the radius. Example: radius 2000 m, nearest
					// endpoint 730 m gives 10*730/2000 = 3.65, so band 3. The clamp keeps the
					// index at most 9.
					int idx = (int) (10 * (Math.min( dist1, dist2)) / radius);
					if( idx >= listBrutto.size()) {
						idx = listBrutto.size()-1;
					}
					listBrutto.get(idx).add(path);
				}
			}
		}
		
		// Bands are processed from farthest to nearest. Paths already added along an earlier route
		// are in hsPaths and skip their own Dijkstra run.
		for(int i = listBrutto.size()-1; i>=0; i--) {
			for (Path path: listBrutto.get(i)) {
				if( hsPaths.contains( path)) continue;

				boolean bFit=false;
				List<Pathlike> bestPath = ImmutableList.of();
				if( path.getStartPoint() != null) {
					bestPath = Day.findBestPathDijkstra(path.getStartPoint(), mark,
							TourenplanerEngine.getLoadedMaps());
					if( bestPath.size() > 0) {
						double len = 0;
						for (Pathlike routedpath: bestPath) {
							len += routedpath.getLaenge();
						}
						// The route length in getLaenge units is multiplied by 1000 to compare it
						// with the radius in meters.
						if( len * 1000 < radius) {
							bFit = true;
						}
					}
				}
				// The end point is tried only when the start point gave no fitting route; its
				// route then replaces bestPath.
				if( !bFit && path.getEndPoint() != null) {
					bestPath = Day.findBestPathDijkstra(path.getEndPoint(), mark,
							TourenplanerEngine.getLoadedMaps());
					if( bestPath.size() > 0) {
						double len = 0;
						for (Pathlike routedpath: bestPath) {
							len += routedpath.getLaenge();
						}
						if( len * 1000 < radius) {
							bFit = true;
						}
					}
				}

				if( bFit) {
					hsPaths.add( path);
					for (Pathlike best: bestPath) {
						hsPaths.add( best);
						// Besides each path on the route, every path attached to its two landmarks
						// is added too.
						hsPaths.addAll( best.getStartPoint().getPaths());
						hsPaths.addAll( best.getEndPoint().getPaths());
					}
				}
			}
		}
		return hsPaths;
	}

    /**
     * Clears the touchedByDijkstra flag on every path of every loaded map;
     * getTouchedByDijkstraCount and dumpTouchedByDijkstra read the same flag.
     */
    public void resetTouchedByDijkstra() {
        for(RegionMap map : getAllMaps()) {
            List<Path> paths = map.getAllPaths();
            for(Path path : paths) {
                path.touchedByDijkstra = false;
            }
        }
    }
    public long getTouchedByDijkstraCount() {
        long rc = 0;
        for(RegionMap map : getAllMaps()) {
            List<Path> paths = map.getAllPaths();
            for(Path o : paths) {
                if (o.touchedByDijkstra) rc++;
            }
        }
        return rc;
    }
    public void dumpTouchedByDijkstra() {
        for(RegionMap map : getAllMaps()) {
            List<Path> paths = map.getAllPaths();
            for(Path o : paths) {
                if (o.touchedByDijkstra) {
                    System.out.println("Touched: " + o.getId());
                }
            }
        }
    }
}
