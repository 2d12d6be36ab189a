/*
 * Keeps one region's landmarks, facilities and paths in lists plus id-keyed hash maps, merges
 * loaded part maps into them, answers nearest-item and extent queries, and draws them. Elements
 * added since the last repackaging are tracked in addedLandmarks and addedPaths. Deleted
 * deserialized paths are tracked in removedPermanentPaths. The lazily built Hierarchicals
 * containers receive these change lists together with the integrated part maps. integrateMap
 * registers a part map's landmarks first, then retries paths still waiting for endpoints, then
 * wires the new paths to their endpoints. repackageHierarchy folds the change lists into a freshly
 * split hierarchy and swaps it in under the map's lock.
 */
package de.elbelio.tourenplaner.common.map;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Sets;

import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.client.gui.DrawSettings;
import de.elbelio.tourenplaner.client.gui.LandmarkReplacementDialog;
import de.elbelio.tourenplaner.common.util.ArrayLists;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;
import de.elbelio.tourenplaner.common.util.IndexingIterable;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegionMap {

    private static final Logger LOG = LoggerFactory.getLogger(RegionMap.class);
    /**
     * Enthält alle Landmarken der Region
     */
    private final List<Landmark> allLandmarks = new ArrayList<>();
    /**
     * HashByID aller bekannten Landmarken
     */
    private final HashMap<Long, Landmark> hslandmarks = new HashMap<>();
    /**
     * Enthält alle Facilitys der Region
     */
    private List<Facility> facilities = new ArrayList<>();
    /**
     * HashByID der bekannten Facilitys
     */
    private final HashMap<Long, Facility> hsfacilities = new HashMap<>();
    /**
     * Alle Wege der Region
     */
    private final List<Path> allPaths = new ArrayList<>();
    /**
     * HashByID der bekannten Wege
     */
    private final HashMap<Long, Path> hspaths = new HashMap<>();
    /**
     * Alle Wege deren Destinations nicht bekannt sind
     */
    private final ArrayList<Path> missingendpoints = new ArrayList<>();
    /**
     * Region, zu der diese Karte gehört
     */
    private final Region region;
    /**
     * Alle intern benötigten Extents (zur schnellen Suche)
     */
    private final HashMap<Integer, Extent> extents = new HashMap<>();

    /**
     * Deserialized elements deleted since the last repackaging; each ForRegion container receives
     * these sets, repackageHierarchy subtracts them from the old immutable part, and the add
     * methods drop an element from them when it is added again.
     */
    private final HashSet<Landmark> removedPermanentLandmarks = new HashSet<>();
    private final HashSet<Path> removedPermanentPaths = new HashSet<>();
    /**
     * List of added Landmarks and Paths
     */
    private final ArrayList<Path> addedPaths = new ArrayList<>();
    /**
     * Together with addedPaths, the elements added since the last repackaging; repackageHierarchy
     * merges both into the new split and then clears them.
     */
    private final ArrayList<Landmark> addedLandmarks = new ArrayList<>();

    /**
     * Name prefix for the hierarchy containers of this map
     */
    public final String nickname;

    /**
     * Per-category containers, each built from the same change lists, a selector taking landmarks
     * or paths out of a part map, and a filter: all landmarks, all paths, passes, type 2 landmarks
     * (cities) and type 3 landmarks (crossroads). integrateMap and repackageHierarchy iterate over
     * the group to feed its containers.
     */
    public class Hierarchicals extends BoundingContainer.Group {
        public final ForRegion<Landmark> allLandmarks = new ForRegion<>(
                nickname + ":allmarks",
                addedLandmarks, removedPermanentLandmarks,
                m -> m.landmarks, lm -> true);
        public final ForRegion<Path> paths = new ForRegion<>(
                nickname + ":paths",
                addedPaths, removedPermanentPaths,
                m -> m.paths, path -> true);
        public final ForRegion<Landmark> cols = new ForRegion<>(
                nickname + ":cols",
                addedLandmarks, removedPermanentLandmarks,
                m -> m.landmarks, Landmark::isPass);
        public final ForRegion<Landmark> cities = new ForRegion<>(
                nickname + ":cities",
                addedLandmarks, removedPermanentLandmarks,
                m -> m.landmarks, m -> m.getType() == 2);
        public final ForRegion<Landmark> crossroads = new ForRegion<>(
                nickname + ":crossroads",
                addedLandmarks, removedPermanentLandmarks,
                m -> m.landmarks, m -> m.getType() == 3);

        /**
         * Private, so groups are created only by hierarchicals() or repackageHierarchy; passing
         * RegionMap.this ties the group to this map.
         */
        private Hierarchicals() {
            super(RegionMap.this);
        }
    }

    /**
     * Null until hierarchicals() first builds it; repackageHierarchy later replaces the whole
     * group.
     */
    private Hierarchicals hierarchicals = null;
    /**
     * Part maps integrated so far; repackageHierarchy replaces them with the serializable maps
     * built from its splits.
     */
    private final ArrayList<Map> sourceMaps = new ArrayList<>();

    public Hierarchicals hierarchicals() {
        if (hierarchicals == null) {
            hierarchicals = new Hierarchicals();
        }
        return hierarchicals;
    }

    public RegionMap(Region region, String prefix) {
        super();
        this.region = region;
        // For example, prefix "r" and region id 7 give "r7", so the container names become
        // "r7:paths", "r7:cols" and so on.
        this.nickname = prefix + region.getID();
    }

    /**
     * Every landmark goes into allLandmarks and the id map; a repeated id replaces the map entry
     * while the list keeps both objects. Only custom landmarks count as added, and only non-custom
     * ones are cleared from the deletion set.
     */
    public synchronized void addLandmark(Landmark mark) {
        allLandmarks.add(mark);
        if (mark.isCustom()) {
            addedLandmarks.add(mark);
        }
        hslandmarks.put(mark.getId(), mark);
        if (!mark.isCustom()) {
            removedPermanentLandmarks.remove(mark); // previously deleted landmark, now re-added: remove from deletion records
        }
    }

    /**
     * Unlike addLandmark, this records the mark as added and clears it from the deletion set
     * whatever isCustom returns.
     */
    public synchronized void addPermanentLandmark(Landmark mark) {
        allLandmarks.add(mark);
        addedLandmarks.add(mark);
        hslandmarks.put(mark.getId(), mark);
        removedPermanentLandmarks.remove(mark); // previously deleted landmark, now re-added: remove from deletion records
    }

    /**
     * Rebuilds the three id maps from the lists, so for duplicate ids the later list entry wins.
     * Pending paths live only in missingendpoints, not in allPaths, so they drop out of hspaths
     * here.
     */
    public synchronized void rebuildHashmaps() {
        hslandmarks.clear();
        for (Landmark mark : allLandmarks) {
            hslandmarks.put(mark.getId(), mark);
        }
        hsfacilities.clear();
        for (Facility facility : facilities) {
            hsfacilities.put(facility.getId(), facility);
        }
        hspaths.clear();
        for (Path path : allPaths) {
            hspaths.put(path.getId(), path);
        }
    }


    /**
     * A path lacking an endpoint goes to missingendpoints instead of the lists; either way it is
     * put in the id map, so getPathByID still finds it.
     */
    public synchronized void addTempPath(Path path) {
        if (path.getStartPoint() == null || path.getEndPoint() == null) {
            // this shouldn't happen, should it?
            registerMissingEndpointPath(path);
        } else {
            addedPaths.add(path);
            allPaths.add(path);
        }
        hspaths.put(path.getId(), path);
    }

    public synchronized void addPermanentPath(Path path) {
        // Adds the path only if its id is new, or if an equal path is waiting in missingendpoints,
        // which is how integrateMap promotes a pending path once both endpoints are resolved.
        if (!hspaths.containsKey(path.getId()) || missingendpoints.contains(path)) {
            hspaths.put(path.getId(), path);
            if (path.getStartPoint() == null || path.getEndPoint() == null) {
                registerMissingEndpointPath(path);
            } else {
                allPaths.add(path);
                addedPaths.add(path);
            }
        }
        // Runs even when the path was already known, so re-adding a deleted permanent path always
        // clears its deletion record.
        removedPermanentPaths.remove(path); // previously deleted path, now re-added: remove from deletion records
    }

    private void registerMissingEndpointPath(Path path) {
        missingendpoints.add(path);
    }

    /**
     * Looks only in the id map and returns null for an unknown id.
     */
    public Landmark getLandmarkByID(long lID) {
        return hslandmarks.get(lID);
    }


    /**
     * Full scan of allLandmarks into a new list; an unused type gives an empty list.
     */
    public List<Landmark> getLandmarkByType(int type) {
        return allLandmarks.stream().filter(lm -> lm.getType() == type).collect(Collectors.toList());
    }

    /**
     * A repeated id replaces the map entry, but both objects stay in facilities.
     */
    public void addFacility(Facility facility) {
        facilities.add(facility);
        hsfacilities.put(facility.getId(), facility);
    }

    /**
     * Appends to the caller's list without clearing it; a type of -1 matches every type. This is a
     * full scan of allLandmarks, not a hierarchy lookup.
     */
    public void findLandmarksInExtent(Extent extent, List<Landmark> liste, int type) {
        for (Landmark mark : allLandmarks) {
            if (type != -1 && mark.getType() != type) {
                continue;
            }
            if (extent.contains(mark.getPosition())) {
                liste.add(mark);
            }
        }
    }

    /**
     *
     * @param extent Der zugrundeliegende Extent
     * @param liste Die Liste zum Reinschreiben
     */
    public void findPathsInExtent(Extent extent, List<Path> liste) {
        // Any path whose extent overlaps the given one qualifies, so paths that only cross the
        // border are included.
        for (Path path : allPaths) {
            if (!(path.getExtent().isDisjunct(extent))) {
                liste.add(path);
            }
        }
    }

    /**
     * Each unordered pair is compared once because j starts at i + 1, so n landmarks cost n(n-1)/2
     * distance computations; for example, 1000 landmarks give 499500. Pairs closer than 0.0001
     * coordinate units are only printed, while pairs at exactly zero distance are also passed to
     * LandmarkReplacementDialog.removeDuplicate with a null first argument and the given
     * connection.
     */
    public void findDuplicateWaypoint(Connection con) {
        for (int i = 0; i < allLandmarks.size(); i++) {
            Landmark mark = allLandmarks.get(i);
            for (int j = i + 1; j < allLandmarks.size(); j++) {
                Landmark mark2 = allLandmarks.get(j);
                double dist = CoordinateUtils.getCoordDistance(mark.getPosition(),
                        mark2.getPosition());

                if (dist < 0.0001) {
                    System.out.println("Duplicate: " + mark.getId() + " - "
                            + mark2.getId() + " : " + dist);
                }
                if (dist == 0) {
                    System.out.println("Removing Duplicate: " + mark.getId() + " - "
                            + mark2.getId() + " : " + dist);
                    LandmarkReplacementDialog.removeDuplicate(null, con,
                            mark.getId(), mark2.getId());
                }
            }
        }
    }

    /**
     * Unlike containsPath, this also finds pending paths that addTempPath or addPermanentPath put
     * in the id map.
     */
    public Path getPathByID(long lID) {
        return hspaths.get(lID);
    }

    /**
     * Returns the live list, so changes made through it bypass the id maps and the change lists.
     */
    public List<Path> getAllPaths() {
        return allPaths;
    }

    public List<Landmark> getAllLandmarks() {
        return allLandmarks;
    }

    /**
     * With null settings every landmark counts; otherwise only visible ones do, so 5 landmarks
     * with 3 visible give 3.
     */
    public long getLandmarkCount(DrawSettings settings) {
        if (settings == null) {
            return (long) allLandmarks.size();
        }
        long count = 0;
        for (int i = 0; i < allLandmarks.size(); i++) {
            Landmark lm = allLandmarks.get(i);
            if (lm.isVisible(settings)) {
                count++;
            }
        }
        return count;
    }

    public void drawClassicMap(Graphics2D g2, DrawSettings settings) {

        // When the region has a boundary and that boundary, widened by getExtentWithMargin(0.1),
        // misses the visible box, nothing is drawn. Without a boundary the check is skipped.
        Extent visibleBox = settings.userextent;
        Extent extent;
        if (region.getBoundary() != null) {
            extent = region.getBoundary().getExtent().getExtentWithMargin(0.1);
            if (extent.isDisjunct(visibleBox)) {
                return;
            }
        }

        // TODO: Add flag for O_OT-Check

        // "Kack"-Wege zeichnen
        for (Path p: hierarchicals().paths.matching(visibleBox)) {
            // Regular paths come from the hierarchy filtered by the visible box and pass false as
            // the last argument. Pending paths in missingendpoints pass true and are drawn with no
            // box filtering.
            p.draw(g2, settings, null,
                    null,
                    null, false);
        }
        for (Path missingendpoint : missingendpoints) {
            missingendpoint.draw(g2, settings, null,
                    null,
                    null, true);
        }

        // Landmarks mit erzwungener Textausgabe zeichnen
        for (Landmark mark : hierarchicals().allLandmarks.matching(visibleBox)) {
            // Among landmarks in view, only those with forced text are drawn here. Passes, cities
            // and crossroads follow in their own loops, and later drawing paints over earlier
            // drawing.
            if (mark.isForceTextDraw()) {
                mark.draw(g2, settings, null, null, null);
            }
        }

        // Facilities zeichnen
        for (Facility facility : facilities) {
            // Facilities are drawn in blue from the full list, with no filtering by the visible
            // box.
            facility.draw(g2, settings, null, Color.BLUE, null);
        }

        // Pässe zeichnen
        for (Landmark mark : hierarchicals().cols.matching(visibleBox)) {
            mark.draw(g2, settings, null, null, null);
        }

        // Orte zeichnen
        for (Landmark mark : hierarchicals().cities.matching(visibleBox)) {
            mark.draw(g2, settings, null, null, null);
        }

        // Kreuzungen zeichnen
        // Vorsicht: Wird sehr viele Elemente zeichnen. Erst ab 1:600 erlauben...
        if (settings.scale >= 600) {
            for (Landmark mark : hierarchicals().crossroads.matching(visibleBox)) {
                mark.draw(g2, settings, null, null, null);
            }
        }

        // Hotels zeichnen
        for (Facility facility : facilities) {
            facility.draw(g2, settings, null, Color.BLUE, null);
        }


    }

    /**
     * Sucht das nächstliegende Hotel (oder evtl. das Best-Fit )
     *
     * @param x        Längengrad, logischerweise
     * @param y        Breitengrad, logischerweise
     * @param bestfit  Eine schon gesetzte Landmark (kann null sein)
     * @return Die Landmark, die am nächsten oder am passendsten ist, ggf. = bestfit
     */
    public Landmark guessBestHotelFit(double x, double y, Landmark bestfit) {
        // Returns bestfit unchanged when the region lacks a valid boundary extent or the point
        // lies outside it.
        if (region == null || region.getBoundary() == null || region.getBoundary().getExtent() == null || !region.getBoundary().getExtent().isValid()) {
            return bestfit;
        }
        if (!region.getBoundary().extent.contains(new Position3D(x, y))) {
            return bestfit;
        }
        Landmark rcItem = bestfit;
        // 1e15 stands for no candidate yet. With a non-null bestfit, that landmark's distance
        // becomes the bar, and because the comparison is strict, ties keep the earlier item.
        double bestFitDistance = 1e15;
        Position3D p1 = new Position3D(x, y);
        if (rcItem != null) {
            bestFitDistance = CoordinateUtils.getCoordDistance(rcItem.getPosition(),
                    p1);
        }
        for (Facility facilitie : facilities) {
            Landmark item = facilitie;

            // Facilities whose bWasDrawn flag is unset are skipped.
            if (!item.bWasDrawn) {
                continue;
            }
            double dist = CoordinateUtils.getCoordDistance(item.getPosition(),
                    p1);

            if (dist < bestFitDistance) {
                rcItem = item;
                bestFitDistance = dist;
            }

        }
        return rcItem;
    }

    /**
     *
     * @param type         -1 für alle
     * @param ignoreDrawn  alle Landmarks, auch wenn nicht gezeichnet
     */
    public Landmark guessBestLandmarkFit(double x, double y, Landmark bestfit, int type, boolean ignoreDrawn, Extent searchArea) {
        if (region == null || region.getBoundary() == null || region.getBoundary().getExtent() == null || !region.getBoundary().getExtent().isValid()) {
            return bestfit;
        }
        if (!region.getBoundary().extent.contains(new Position3D(x, y))) {
            return bestfit;
        }
        Landmark rcItem = bestfit;
        double bestFitDistance = 1e15;
        Position3D p1 = new Position3D(x, y);
        if (rcItem != null) {
            bestFitDistance = CoordinateUtils.getCoordDistance(rcItem.getPosition(), p1);
        }
        // With a search area, types 1, 2 and 3 use the matching hierarchy container narrowed by
        // the area, and type 6 scans addedLandmarks. Any other type, or a null area, falls back to
        // a full, unnarrowed scan of allLandmarks.
        Iterable<Landmark> toSearch = null;
        if (searchArea != null) {
            if (type == 1) {
                toSearch = hierarchicals().cols.matching(searchArea);
            } else if (type == 2) {
                toSearch = hierarchicals().cities.matching(searchArea);
            } else if (type == 3) {
                toSearch = hierarchicals().crossroads.matching(searchArea);
            } else if (type == 6) {
                toSearch = IndexingIterable.of(addedLandmarks);
            }
        }
        if (toSearch == null) {
            toSearch = IndexingIterable.of(allLandmarks);
        }
        for (Landmark item : toSearch) {
            // Precedence groups this as (!ignoreDrawn && !bWasDrawn) || (type != -1 && type
            // mismatch). For example, ignoreDrawn true with type -1 accepts every item. The type
            // check also applies to the type 6 list of added landmarks.
            if (!ignoreDrawn && !item.bWasDrawn || type != -1 && item.getType() != type) {
                continue;
            }
            double dist = CoordinateUtils.getCoordDistance(item.getPosition(), p1);
            if (dist < bestFitDistance) {
                rcItem = item;
                bestFitDistance = dist;
            }
        }
        return rcItem;
    }

    /**
     * Guesses the best fitting path for the given point. If bestSoFar is not null, already good'n.
     *
     * @param p1                   - The point of which to find the nearest path
     * @param bestSoFar               - A path to recycle, can be null
     * @param bUseRealDistance        Measure real distances instead of coordinate distances
     * @param hsPathsToIgnore         A list of paths which can't be used
     */
    public Path guessBestPathFit(Point2D.Double p1, Path bestSoFar, double allowedMetersOrDegrees, boolean bUseRealDistance, Extent searchArea, HashSet<? super Path> hsPathsToIgnore, boolean includeMissingEndpoints, Pathlike.PointReturn pointReturn) {
        // MAX_VALUE stands for no candidate yet. distanceReturn is allocated only when the caller
        // wants the point and on-path distance back, and it is then passed to findClosestNear.
        double bestfitdistance = Double.MAX_VALUE;
        Pathlike.DistanceReturn distanceReturn = pointReturn == null ? null : new Pathlike.DistanceReturn();
        if (region == null || region.getBoundary() == null || region.getBoundary().getExtent() == null || !region.getBoundary().getExtent().isValid()) {
            return bestSoFar;
        }
        // Unlike the landmark searches, this tests the region against the search area rather than
        // against the point.
        if (region.getBoundary().extent.isDisjunct(searchArea)) {
            return bestSoFar;
        }

        // A supplied bestSoFar sets the bar through its closest point to p1, measured with the
        // same metric as the candidates. pointReturn is not filled for it and changes only if
        // another path wins.
        if (bestSoFar != null) {
            Point2D.Double pointOnPath = bestSoFar.findClosestNear(p1, null);
            if (bUseRealDistance) {
                bestfitdistance = CoordinateUtils.getRealDistance(p1, pointOnPath);
            } else {
                bestfitdistance = CoordinateUtils.getCoordDistance(p1, pointOnPath);
            }
        }

        Iterable<Path> toSearch = hierarchicals().paths.matching(searchArea);
        for (Path path : toSearch) {
            // Skips paths without endpoints, ignored paths, and paths whose valid extent is
            // disjunct from the area; a path with an invalid extent is still examined.
            if (path.getStartPoint() == null || path.getEndPoint() == null || hsPathsToIgnore != null && hsPathsToIgnore.contains(path) || path.getExtent().isValid() && path.getExtent().isDisjunct(searchArea)) {
                continue;
            }
            Point2D.Double pointOnPath = path.findClosestNear(p1, distanceReturn);
            if (pointOnPath == null) {
                continue;
            }

            double dist;
            if (bUseRealDistance) {
                dist = CoordinateUtils.getRealDistance(p1, pointOnPath);
            } else {
                dist = CoordinateUtils.getCoordDistance(p1, pointOnPath);
            }
            // A candidate must be strictly inside allowedMetersOrDegrees (meters with
            // bUseRealDistance, coordinate units otherwise) and strictly closer than the best so
            // far. The negated comparison also rejects NaN. For example, with limit 50 and best
            // 30, a candidate at 30 is skipped and one at 29 wins.
            if (dist >= allowedMetersOrDegrees || !(dist < bestfitdistance)) {
                continue;
            }

            bestfitdistance = dist;
            bestSoFar = path;
            if (pointReturn != null) {
                // The point and the on-path distance are overwritten only together with bestSoFar,
                // so they belong to the last path that won.
                pointReturn.pointOnPath = pointOnPath;
                pointReturn.distanceOnPath = distanceReturn.distanceOnPath;
            }

        }
        // Pending paths are examined only on request. Here a valid extent must contain the point
        // itself rather than overlap the area, and null entries are skipped.
        if (includeMissingEndpoints) {
            for (Path path : missingendpoints) {
                if (path == null || path.getExtent().isValid() && !path.getExtent().contains(p1)) {
                    continue;
                }
                Point2D.Double p2 = path.findClosestNear(p1, distanceReturn);
                if (p2 == null) {
                    continue;
                }
                double dist = bUseRealDistance ? CoordinateUtils.getRealDistance(p1, p2) : CoordinateUtils.getCoordDistance(p1, p2);
                if (dist >= allowedMetersOrDegrees || !(dist < bestfitdistance)) {
                    continue;
                }
                bestfitdistance = dist;
                bestSoFar = path;
                if (pointReturn != null) {
                    pointReturn.pointOnPath = p2;
                    pointReturn.distanceOnPath = distanceReturn.distanceOnPath;
                }
            }
        }


        return bestSoFar;
    }

    public Region getRegion() {
        return this.region;
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<Path> getMissingendpoints() {
        return missingendpoints;
    }

    /**
     * Retrieved alle Landmarken des Typs 1 in einer neuen List
     */
    public List<Pass> listAllCols(List<Pass> list) {
        if (list == null) {
            list = new ArrayList<>();
        }
        for (Landmark item : allLandmarks) {
            if (item.getType() == 1 && item instanceof Pass) {
                list.add((Pass) item);
            }
        }
        return list;
    }

    /**
     * Retrieved alle Landmarken des Typs 2 in einer neuen List
     */
    public List<Ort> listAllOrte(List<Ort> list) {
        if (list == null) {
            list = new ArrayList<>();
        }
        for (Landmark item : allLandmarks) {
            if (item.getType() == 2 && item instanceof Ort) {
                list.add((Ort) item);
            }
        }
        return list;
    }

    /**
     * Retrieved alle Facilities des Typs 4 in einer neuen List
     */
    public List<Facility> listAllHotels(List<Facility> list) {
        if (list == null) {
            list = new ArrayList<>();
        }
        // Scans facilities only, not allLandmarks, keeping type 4.
        for (Facility item : facilities) {
            if (item.getType() == 4) {
                list.add((Facility) item);
            }
        }
        return list;
    }

    /**
     * Prüft, ob ein Pfad mit derselben ID schon da ist
     *
     * @param path
     */
    public boolean containsPath(Path path) {
        // Linear scan of allPaths comparing ids, so paths held only in missingendpoints or hspaths
        // are not found.
        for (Path path1 : allPaths) {
            if (path.getId() == path1.getId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sucht in der Region, ob ein Weg existiert
     *
     * @param refpath
     * @param tolerance
     */
    public Path findExistingPath(Path refpath, double tolerance) {
        // Considers paths that join the same two endpoint ids in either direction, then accepts
        // one whose relative length difference |len - reflen| / reflen is below tolerance. For
        // example, reflen 10, len 10.3 and tolerance 0.05 give 0.03, which matches. The loop stops
        // once rc is set.
        Path rc = null;
        double reflen = refpath.lengthInKmPrecise();
        for (int i = 0; i < allPaths.size() && rc == null; i++) {
            Path path = allPaths.get(i);
            if (!((path.getStartPoint().getId() == refpath.getStartPoint()
                    .getId() && path.getEndPoint().getId() == refpath
                    .getEndPoint().getId()) || (path.getStartPoint()
                    .getId() == refpath.getEndPoint().getId() && path
                    .getEndPoint().getId() == refpath.getStartPoint().getId()))) {
                continue;
            }
            double len = path.getLaenge();
            double abw = Math.abs((len - reflen) / reflen);
            if (abw < tolerance) {
                rc = path;
            }
        }
        return rc;
    }

    /**
     * Sucht in der Region, ob eine ähnliche Landmark (Umkreis 10 Meter)existiert
     *
     * @param pos
     */
    public boolean hasIdenticalLandmark(Position3D pos) {
        // Uses getRealDistance, the metric for which the Javadoc gives the 10 as meters; the first
        // landmark closer than that returns true.
        for (Landmark item : allLandmarks) {
            double dist = CoordinateUtils.getRealDistance(pos, item.getPosition());
            if (dist < 10) {
                return true;
            }
        }
        return false;
    }

    /**
     * Überführt ein Extent in eine Liste von Extents (pro Quadrant ein Extent)
     *
     * @param extent      Der Startextent
     * @param splitLevel  Anzahl der Stufen (1=Ersetzt extent durch 4, 2 = 16 Stck, 3 = 64 stck
     * @return Eine HashMap mit allen Extents + Positionscode
     */
    public static HashMap<String, Extent> splitExtentByQuadrants(Extent extent, int splitLevel) {
        // Starts from one entry under the empty key. Each level replaces every extent by four
        // halves, keyed by appending a digit from 1 to 4 to the parent's key.
        HashMap<String, Extent> hsExtents = new HashMap<>();
        hsExtents.put("", extent);

        for (int iLevel = 0; iLevel < splitLevel; iLevel++) {
            HashMap<String, Extent> hsNewExtents = new HashMap<>();
            for (String sExtentIndex : hsExtents.keySet()) {
                Extent ext = hsExtents.get(sExtentIndex);
                double width = (ext.getUr().getX() - ext.getLl().getX()) / 2;
                double height = (ext.getUr().getY() - ext.getLl().getY()) / 2;
                int iCount = 0;
                // i steps along x and j along y, so 1 is low x and low y, 2 is low x and high y, 3
                // is high x and low y, and 4 is high x and high y. For example, (0,0)-(4,4) at
                // level 1 gives "2" = (0,2)-(2,4), and at level 2 gives "23" = (1,2)-(2,3).
                for (int i = 0; i < 2; i++) {
                    for (int j = 0; j < 2; j++) {
                        iCount++;
                        Position3D ll = new Position3D(ext.getLl().getX() + width * i, ext.getLl().getY() + height * j);
                        Position3D ur = new Position3D(ll.getX() + width, ll.getY() + height);

                        String sNewMapIndex = sExtentIndex + iCount;
                        Extent newExtent = new Extent(ll, ur);
                        hsNewExtents.put(sNewMapIndex, newExtent);
                    }

                }
            }
            // Only the finest level is kept, so n levels yield 4^n entries, for example 64 for 3
            // levels; level 0 returns the input under "".
            hsExtents = hsNewExtents;
        }
        return hsExtents;
    }

    public void deletePath(Path path) {
        // A path whose id is not in the id map is ignored entirely. The list removals below match
        // by equals.
        if (hspaths.remove(path.getId()) == null) {
            return; // path is unknown (even from hashmap)
        }
        // markieren, dass der Weg gelöscht wurde
        // TODO: weg aus liste positioner entfernen
        addedPaths.remove(path);
        allPaths.remove(path);
        // Only deserialized paths are recorded as permanent deletions, for repackageHierarchy to
        // subtract from the old hierarchy; other paths are simply dropped.
        if (path.isDeserialized()) {
            removedPermanentPaths.add(path);
        }
        Landmark start = path.getStartPoint();
        // Endpoints are looked up by id in this map, so the path is deregistered from the landmark
        // stored here, which may be a different object from the one the path holds.
        if (start != null) {
            Landmark mark = getLandmarkByID(start.getId());
            if (mark != null) {
                mark.deregisterPath(path);
            }
        }
        Landmark end = path.getEndPoint();
        if (end != null) {
            Landmark mark = getLandmarkByID(end.getId());
            if (mark != null) {
                mark.deregisterPath(path);
            }
        }
    }

    public boolean hasUserLandmarks() {
        for (Landmark landmark : allLandmarks) {
            if (landmark instanceof UserLandmark) {
                return true;
            }
        }
        return false;
    }

    public void resetMarkedProfiles() {
        // Covers allPaths only; pending paths in missingendpoints keep their marked profiles.
        for (Path path : allPaths) {
            path.resetMarkedProfiles();
        }
    }

    synchronized public void integrateMap(Map partmap) {
        // Fetched up front as a fallback for endpoints held by other loaded maps.
        MapList loadedmaps = TourenplanerEngine.getLoadedMaps();

        // Landmarks go first so that the path steps below can resolve endpoints from this part
        // map. A failure on one landmark is printed and the rest continue.
        for (Landmark test : partmap.landmarks) {
            try {
                addLandmark(test);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        int fixed = 0;
        // Paths pending from earlier integrations get another try now that more landmarks are
        // known. Slots are set to null rather than removed so the index loop stays valid, and the
        // list is compacted once afterwards.
        for (int i = 0; i < missingendpoints.size(); i++) {
            Path missing = missingendpoints.get(i);
            // The id map holds a different object with this id, so the pending copy is dropped.
            if (hspaths.containsKey(missing.id) && hspaths.get(missing.id) != missing) {
                missingendpoints.set(i, null);
                fixed++;
            } else {
                // TODO: Add edgecase-ignoring for roads which aren't bid-connected
                if (missing.startPoint == null) {
                    // Only missing ends are filled, and only from this map's own landmarks, not
                    // from loadedmaps.
                    missing.startPoint = hslandmarks.get(missing.startID);
                }
                if (missing.endPoint == null) {
                    missing.endPoint = hslandmarks.get(missing.endID);
                }
                if (missing.startPoint != null && missing.endPoint != null) {
                    missing.startPoint.registerPath(missing);
                    missing.endPoint.registerPath(missing);
                    // Called while the path is still in missingendpoints, which lets
                    // addPermanentPath accept an id it may already know; the slot must be nulled
                    // only after this call.
                    addPermanentPath(missing);
                    missingendpoints.set(i, null);
                    fixed++;
                }
            }
        }
        if (fixed > 0) {
            ArrayLists.removeNulls(missingendpoints);
        }

        for (Path path : partmap.paths) {
            // Paths whose id is already in the id map are skipped.
            if (hspaths.containsKey(path.id)) {
                continue;
            }
            // The incoming heightmode is kept as the import version id before it is overwritten.
            path.setImportVersionID(path.getHeightmode());
            path.setHeightmode(-1);// Alle Wege auf Raster zurücksetzen

            long startID = path.getStartID();
            long endID = path.getEndID();
            // Endpoints resolve from this map first, then from any loaded map. If either end is
            // still unknown, the path waits in missingendpoints for a later integrateMap.
            Landmark start = getLandmarkByID(startID), end = getLandmarkByID(endID);
            if (start == null) {
                start = loadedmaps.getLandmarkByID(startID);
            }
            if (end == null) {
                end = loadedmaps.getLandmarkByID(endID);
            }
            if (start == null || end == null) {
                registerMissingEndpointPath(path);
                continue;
            }

            path.setStartPoint(start);
            path.setEndPoint(end);
            // Both endpoints register the path before it is stored, which deletePath relies on to
            // deregister it from each end.
            start.registerPath(path);
            end.registerPath(path);
            addPermanentPath(path);
        }

        sourceMaps.add(partmap);
        // Each hierarchy container receives the part map, so extent queries include its content.
        for (BoundingContainer.Group.ForRegion<?> h : hierarchicals()) {
            h.add(partmap);
        }
    }

    public void repackageHierarchy() {
        // Values below 10 skip repackaging entirely and leave the current hierarchy in place.
        int tuningParameter = UserSettings.getInstance().key_MAP_NETWORK_SUBDIVIDE_MAX_ELEMENTS_PER_NODE.get().intValue();
        if (tuningParameter < 10)
            return;

        // The new group is filled outside the lock and published only at the end, so queries keep
        // using the old group meanwhile.
        Hierarchicals newHierarchicals = new Hierarchicals();
        Hierarchicals oldHierarchicals = hierarchicals();

        // create one splitter for these regions
        Stopwatch stoppie = Stopwatch.createStarted();
        MapSplitter splitter;
        // Snapshotting and clearing the change lists happen under the map lock, so synchronized
        // adders cannot slip in between; the splitting afterwards runs without the lock.
        synchronized (this) {
            System.out.println("stoppie:repackage:start "+stoppie);
            // Starts from everything in the old immutable part, removes permanent deletions and
            // appends additions; the LinkedHashSet keeps first-seen order and collapses
            // duplicates.
            LinkedHashSet<Path> paths = Sets.newLinkedHashSet(oldHierarchicals.paths.immutablePart.matching(Extent.everywhere));
            paths.removeAll(removedPermanentPaths);
            paths.addAll(addedPaths);
            addedPaths.clear();
            removedPermanentPaths.clear();

            LinkedHashSet<Landmark> landmarks = Sets.newLinkedHashSet(oldHierarchicals.allLandmarks.immutablePart.matching(Extent.everywhere));
            landmarks.removeAll(removedPermanentLandmarks);
            landmarks.addAll(addedLandmarks);
            addedLandmarks.clear();
            removedPermanentLandmarks.clear();

            splitter = new MapSplitter(region.getBoundary().extent, paths, landmarks);
            System.out.println("stoppie:repackage:splitter built "+stoppie);
        }
        System.out.println("stoppie:repackage:splitter build done "+stoppie);
        List<MapSplitter> splits = splitter.toDynamicSplits(tuningParameter);
        System.out.println("stoppie:repackage:splitter toDynamicSplits "+splits.size()+" "+stoppie);

        // Every container of the new group receives the same splitter before the group is
        // published.
        for (BoundingContainer.Group.ForRegion<?> container : newHierarchicals) {
            container.addSplitter(splitter);
        }
        System.out.println("stoppie:repackage:splitter newHierarchicals made "+stoppie);

        // The source maps and the hierarchy are swapped together under the lock, so readers
        // holding the lock see a matching pair.
        synchronized (this) {
            sourceMaps.clear();
            splits.stream().map(MapSplitter::buildSerializableMap).forEach(sourceMaps::add);
            sourceMaps.addAll(splits.parallelStream().map(MapSplitter::buildOrGetSerializableMap).collect(Collectors.toList()));
            hierarchicals = newHierarchicals;
        }
    }
}
