/*
 * Runs the incremental landmark search behind the app's search field. triggerSearch reads the
 * field text and does one of three things: it jumps straight to a landmark or path given by
 * numeric id, it steps to the next hit when the query is unchanged, or it builds a new ordered hit
 * list. The shared state is the hit list (activeSearch, mirrored by activeSearchSet for
 * de-duplication), activeIdx and activeNormalized. Every id lookup and every new search first
 * clears the previous hit's marks through resetPreviousSearch. Hits in regions that are not loaded
 * yet are held as LazyLandmark, and their region is loaded only when that hit is shown or
 * unmarked.
 */
package de.elbelio.tourenplaner.tools;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Ordering;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.gui.IMapPanelInterface;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.MapList;
import de.elbelio.tourenplaner.common.map.PassInfo;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.RegionMap;
import de.elbelio.tourenplaner.common.util.FormatUtils;
import de.elbelio.tourenplaner.common.util.Nullsafe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchState {
    private static final Logger LOG = LoggerFactory.getLogger(SearchState.class);
    /**
     * Must match the whole text, case-insensitive, with optional colon and surrounding whitespace;
     * e.g. " ID: 42 " yields group "42".
     */
    private static final Pattern patId = Pattern.compile("\\s*id\\s*(?::\\s*)?(\\d+)\\s*", Pattern.CASE_INSENSITIVE);
    /**
     * Same form as patId, but with the keyword "path".
     */
    private static final Pattern patPath = Pattern.compile("\\s*path\\s*(?::\\s*)?(\\d+)\\s*", Pattern.CASE_INSENSITIVE);

    private final TourenplanerApp tpa;
    /**
     * Normalized query the current hit list belongs to; set only when a new search finds hits, and
     * not cleared by resetPreviousSearch.
     */
    private String activeNormalized;

    public SearchState(TourenplanerApp tpa) {
        this.tpa = tpa;
    }
    /**
     * Hit order: passes before other landmarks, first matcher's hits before second's, each group
     * by descending altitude, then passes from unloaded regions.
     */
    private final List<LazyLandmark> activeSearch = new ArrayList<>();
    /**
     * Duplicate check for activeSearch; LazyLandmark equality is by landmark id, so both
     * collections must always be filled and cleared together.
     */
    private final Set<LazyLandmark> activeSearchSet = new HashSet<>();
    /**
     * Index of the shown hit; -1 after a reset.
     */
    private int activeIdx;

    private void feedback(String feedback) {
        tpa.getSearchField().setFeedback(feedback);
    }

    /**
     * Id and path patterns are checked before the name search, so "id 5" is never treated as a
     * name query; pressing again with the same text steps through hits.
     */
    public void triggerSearch() {
        String rawSearch = tpa.getSearchField().getText();
        if (!Nullsafe.hasText(rawSearch)) {
            // reset automatisch
            resetPreviousSearch();
            return;
        }
        final Matcher matId = patId.matcher(rawSearch);
        if (matId.matches()) {
            resetPreviousSearch();
            searchAndViewId(Long.parseLong(matId.group(1)));
            return;
        }
        final Matcher matPath = patPath.matcher(rawSearch);
        if (matPath.matches()) {
            resetPreviousSearch();
            searchAndViewPath(Long.parseLong(matPath.group(1)));
            return;
        }
        String normalizedSearch = FormatUtils.normalizeName(rawSearch);
        // Only a non-empty list with the same query is stepped; an empty result is rebuilt on
        // every trigger.
        if (normalizedSearch.equals(activeNormalized) && !activeSearch.isEmpty()) {
            continueSearch();
            return;
        }
        createActiveSearch(normalizedSearch);
    }
    
    private void searchAndViewId(long id) {
        // Ids of zero or less are ignored silently and leave the feedback unchanged.
        if (id > 0) {
            LOG.info("Search landmark with Id {}", id);
            Landmark landmarkByID = tpa.getLoadedMaps().getLandmarkByID(id);
            if (landmarkByID == null) {
                // "-" means no landmark with this id in the loaded maps.
                feedback("-");
                return;
            }
            zoomToItem(landmarkByID);
        }
    }

    private void searchAndViewPath(long id) {
        if (id > 0) {
            Path path = tpa.getLoadedMaps().getPathByID(id);
            IMapPanelInterface panel = tpa.getActiveMapPanel();
            if (path == null) {
                feedback("--");
                return;
            }
            // The selection is replaced even when no map panel is active; only repaint and zoom
            // need a panel.
            tpa.uiState.resetSelectedPaths();
            tpa.uiState.addSelectedPath(path);
            if (panel != null) {
                panel.repaintMap();
                panel.zoomTo(path.getExtent());
                LOG.info("Search path with Id {}", id);
            }
        }
    }
    
    /**
     * Adds passes from the engine's pass list whose region is not loaded, matched by name or
     * alternative name. The matcher loop is outermost, so all first-matcher hits precede
     * second-matcher hits; within a matcher they follow pass-list order.
     */
    private void addOffRegionLoaders(Iterable<Predicate<String>> matchersOnNormalized) {
        MapList loadedMaps = tpa.getLoadedMaps();
        for (Predicate<String> normalizedColNameMatcher : matchersOnNormalized) {
            for (PassInfo pi : tpa.getTPEngine().getPassList()) {
                long regionId = pi.getRegionId();
                if (loadedMaps.containsRegion(regionId)) {
                    continue;
                }
                String actualName = pi.getName();
                if (!Nullsafe.hasText(actualName)) {
                    continue;
                }
                String normalizedColName = FormatUtils.normalizeName(actualName);
                if (normalizedColNameMatcher.test(normalizedColName)) {
                    addOrIgnore(new LazyLandmark(pi));
                    // Skips the alternative names once the main name matched, so a pass is added
                    // at most once per matcher.
                    continue;
                }
                if (Nullsafe.iterable(pi.getAlternativeNames())
                        .stream().map(FormatUtils::normalizeName).anyMatch(normalizedColNameMatcher)) {
                    addOrIgnore(new LazyLandmark(pi));                    
                }
            }
        }
    }
    
    private void addOrIgnore(LazyLandmark lazyLandmark) {
        // HashSet.add returns false for a duplicate, so a landmark found twice keeps its first,
        // better-ranked position.
        if (activeSearchSet.add(lazyLandmark)) {
            activeSearch.add(lazyLandmark);
        }
    }
    
    /**
     * Two disjoint matchers. The first accepts names starting with the query or containing a word
     * that starts with it. The second accepts names containing it only inside a word. For "joch":
     * "jochberg" and "hohes joch" pass the first, "timmelsjoch" the second. Null names fail both.
     */
    private static ImmutableList<Predicate<String>> getMatchersOnNormalized(String normalizedSearch) {
        return ImmutableList.of(
                (Predicate<String>) normalizedColName ->   normalizedColName != null
                    && (normalizedColName.startsWith(normalizedSearch) || normalizedColName.indexOf(" " + normalizedSearch) > -1)
                , (Predicate<String>) normalizedColName ->   normalizedColName != null
                    && normalizedColName.indexOf(" " + normalizedSearch) < 0 && normalizedColName.indexOf(normalizedSearch) > 0
            );
    }
    
    private void createActiveSearch(String normalizedSearch) {
        // Also sets activeIdx to -1, so an empty result shows "-/-".
        resetPreviousSearch();
     
        final ImmutableList<Predicate<String>> matchersOnNormalized = getMatchersOnNormalized(normalizedSearch);
        final Collection<RegionMap> allMaps = tpa.getLoadedMaps().getAllMaps();
        
        for (Predicate<String> matcherOnNormalized: matchersOnNormalized) {
            addOrIgnoreAll(allMaps.stream()
                    .flatMap(map -> map.getAllLandmarks().stream())
                    .filter(landmark -> landmark.isPass() && (matcherOnNormalized.test(landmark.getNormalizedname()) || landmark.normalizedAlternativenames().anyMatch(matcherOnNormalized)))
                    .sorted(Ordering.natural().reverse().onResultOf(Landmark::getAltitude))
                    .map(landmark -> new LazyLandmark(landmark))
                    );
        }
        // Non-pass landmarks run after all passes, so any pass ranks before any other landmark,
        // whatever the matcher.
        for (Predicate<String> matcherOnNormalized: matchersOnNormalized) {
            addOrIgnoreAll(allMaps.stream()
                    .flatMap(map -> map.getAllLandmarks().stream())
                    .filter(landmark -> !landmark.isPass() && (matcherOnNormalized.test(landmark.getNormalizedname()) || landmark.normalizedAlternativenames().anyMatch(matcherOnNormalized)))
                    .sorted(Ordering.natural().reverse().onResultOf(Landmark::getAltitude))
                    .map(landmark -> new LazyLandmark(landmark))
                    );
        }
        addOffRegionLoaders(matchersOnNormalized);
        
        // With no hits, activeNormalized keeps its old value and activeIdx stays -1.
        if (!activeSearch.isEmpty()) {
            activeIdx = 0;
            activeNormalized = normalizedSearch;
        }
        showUpdatedIndex();
    }

    private void addOrIgnoreAll(Stream<LazyLandmark> stream) {
        stream.forEach(this::addOrIgnore);
    }
    
    /**
     * Zooms to the hit at activeIdx and shows "position/total", e.g. "3/12". A leading "*", as in
     * "*1/4", marks a hit found only through an alternative name, whose names then fill the
     * tooltip.
     */
    private void showUpdatedIndex() {
        if (activeIdx >= 0 && activeIdx < activeSearch.size()) {
            LazyLandmark o = activeSearch.get(activeIdx);
            zoomToItem(o.loadOr());
            String alternativeMatchMarker;
            List<String> strings = o.alternativesMatchHtmlBody();
            if (strings == null) {
                tpa.getSearchField().setToolTipText(TPStrings.get("BUTTON_TOOLTIP_COLSEARCH"));
                alternativeMatchMarker = "";
            } else {
                tpa.getSearchField().setToolTipText("<html>" + Joiner.on("<br>").join(strings) + "</html>");
                alternativeMatchMarker = "*";
            }
            feedback(alternativeMatchMarker + (activeIdx + 1) + "/" + activeSearch.size());
        } else {
            feedback("-/-");
        }
    }

    
    /**
     * Holds either a loaded Landmark or the PassInfo of a region not yet loaded. Identity is the
     * landmark id, so both forms of the same landmark compare equal. It is an inner class because
     * loadOr needs tpa.
     */
    class LazyLandmark {
        private final PassInfo passInfo;
        private Landmark loaded = null;

        public LazyLandmark(PassInfo pi) {
            this.passInfo = pi;
        }
        
        public LazyLandmark(Landmark known) {
            this.passInfo = null;
            this.loaded = known;
        }
        
        /**
         * Uses the region map if another hit already loaded it; otherwise it loads the region
         * through the engine and registers it in MapList. The result is cached in loaded. Null is
         * returned while the region cannot be loaded, and the next call tries again.
         */
        Landmark loadOr() {
            if (loaded == null && passInfo != null) {
                final MapList maps = tpa.getLoadedMaps();
                final long regionId = passInfo.getRegionId();
                RegionMap mapByRegion = maps.getMapByRegion(regionId);
                if (mapByRegion == null) {
                    mapByRegion = tpa.getTPEngine().loadRegion(regionId);
                    if (mapByRegion != null) {
                        maps.addComplete(mapByRegion);
                    }
                }
                if (mapByRegion != null) {
                    loaded = mapByRegion.getLandmarkByID(passInfo.getId());
                    return loaded;
                }
                return null;
            }
            return loaded;
        }

        @Override
        public int hashCode() {
            // Narrows the long id to int; equal ids give equal hashes, which is all equals needs.
            return (int) id();
        }

        private long id() {
            // -1 for an instance with neither source.
            return loaded != null ? loaded.getId() : passInfo == null ? -1 : passInfo.getId();
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof LazyLandmark)) {
                return false;
            }
            LazyLandmark peer = (LazyLandmark) obj;
            return id() == peer.id();
        }

        @Override
        public String toString() {
            return loaded != null ? loaded.getName() : passInfo == null ? "??" : "lazy:" + passInfo.getRegionId() + ":" + passInfo.getId();
        }
                
        /**
         * Returns one HTML string only when the main name fails both matchers and an alternative
         * name passes one; otherwise null. The first alternative matched by the first matcher
         * wins, else the first matched by the second. Example: query "joch", name "alpha",
         * alternatives ["beta", "hochjoch"]: the second matcher hits index 1, giving
         * "alpha<br><br>beta<br><b>hochjoch</b>". Indexes of alternativenames and
         * normalizedAlternativenames are assumed to line up.
         */
        public List<String> alternativesMatchHtmlBody() {
            String regularName, normalizedname;
            List<String> alternativenames;
            List<String> normalizedAlternativenames;
            if (loaded != null) {
                regularName = loaded.getName();
                normalizedname = loaded.getNormalizedname();
                alternativenames = loaded.getAlternativenames();
                normalizedAlternativenames = loaded.getNormalizedAlternativenames();
            } else if (passInfo != null) {
                regularName = Nullsafe.string(passInfo.getName());
                normalizedname = FormatUtils.normalizeName(Nullsafe.string(passInfo.getName()));
                alternativenames = passInfo.getAlternativeNames();
                normalizedAlternativenames = alternativenames == null ? null : alternativenames.stream().map(it -> FormatUtils.normalizeName(Nullsafe.string(it))).collect(Collectors.toList());
            } else {
                return null;
            }
            // Uses the outer search's activeNormalized, which createActiveSearch sets before any
            // hit is shown.
            ImmutableList<Predicate<String>> matchers = getMatchersOnNormalized(activeNormalized);
            if (matchers.stream().anyMatch(m -> m.test(normalizedname))) {
                return null;
            }
            if (normalizedAlternativenames == null || normalizedAlternativenames.isEmpty()) {
                return null;
            }
            int idx = -1;
            outer: for (Predicate<String> matcher : matchers) {
                for (int i = 0; i < normalizedAlternativenames.size(); i++) {
                    if (matcher.test(normalizedAlternativenames.get(i))) {
                        idx = i;
                        break outer;
                    }
                }
            }
            if (idx >= 0) {
                StringBuilder sb = new StringBuilder();
                sb.append(regularName).append("<br>");
                for (int i = 0; i < alternativenames.size(); i++) {
                    sb.append("<br>");
                    if (i == idx) {
                        sb.append("<b>");
                    }
                    sb.append(alternativenames.get(i));
                    if (i == idx) {
                        sb.append("</b>");
                    }
                }
                return ImmutableList.of(sb.toString());
            } else {
                return null;
            }
        }
    }
    
    private void continueSearch() {
        // Wraps around: with 3 hits, index 2 steps to 0. Only called with a non-empty list, so the
        // modulo never divides by zero.
        int next = (activeIdx+1)%activeSearch.size();
        LOG.info("Search landmark '{}': found {}", activeNormalized, activeSearch.get(next));
        // The old hit is unmarked before the index moves, so only one hit carries the search mark.
        resetSearchMark(activeIdx);
        activeIdx = next;
        showUpdatedIndex();
    }


    private void resetSearchMark(int index) {
        if (index >= 0) {
            // loadOr may load a region just to clear its marks.
            Landmark landmark = activeSearch.get(index).loadOr();
            if (landmark != null) {
                landmark.setMarkAsSearchResult(false);
                landmark.setForceTextDraw(false);
            }
        }
    }
    
    /**
     * Marks are set only when a map panel exists. The zoom factor is tighter (0.001 instead of
     * 0.05) when the field holds an id query, since that targets a single landmark.
     */
    private void zoomToItem(final Landmark item) {
        if (item == null) {
            return;
        }
        final IMapPanelInterface panel = tpa.getActiveMapPanel();
        if (panel != null) {
            item.setForceTextDraw(true);
            item.setMarkAsSearchResult(true);
            boolean byIdSpecial = patId.matcher(tpa.getSearchField().getText()).matches();
            panel.zoomToItem(item, byIdSpecial ? 0.001 : 0.05);
        }
    }

    private void resetPreviousSearch() {
        if (!activeSearch.isEmpty()) {
            // Repaints only when a mark was actually cleared.
            if (resetActiveSearchMark()) {
                IMapPanelInterface panel = tpa.getActiveMapPanel();
                if (panel != null) {
                    panel.requestRepaint();
                }
            }
            activeSearch.clear();
            activeSearchSet.clear();
        }
        // Runs even for an empty list, so every path through here leaves activeIdx at -1 and the
        // default tooltip.
        activeIdx = -1;
        tpa.getSearchField().setToolTipText(TPStrings.get("BUTTON_TOOLTIP_COLSEARCH"));
    }

    /**
     * Returns true when a landmark was unmarked, which tells resetPreviousSearch to repaint.
     */
    private boolean resetActiveSearchMark() {
        if (activeIdx >= 0 && activeIdx < activeSearch.size()) {
            LazyLandmark o = activeSearch.get(activeIdx);
            Landmark item = o.loadOr();
            if (item != null) {
                item.setMarkAsSearchResult(false);
                item.setForceTextDraw(false);
                return true;
            }
        }
        return false;
    }

}
