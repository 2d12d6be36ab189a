/*
 * Manages the BRouter routing data: one download folder for .rd5 tiles and one for .brf profiles,
 * each building a file's URL from a configured base URL plus its key. Region lists, taken from the
 * loaded maps, a tour or the current view, are turned into 5-degree tile keys by
 * requiredBrouterTiles. Those keys are merged with the known tiles into allTiles and published as
 * current, focus and active sets to any open loader dialog. Each TileInfo tracks a queued or
 * running download, and when one ends startNext starts the next flagged tile. Route calculation is
 * delegated to BrouterFrontend, with results handed back on the Swing event thread.
 */
package de.elbelio.tourenplaner.client.gui.brouter;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import de.elbelio.tourenplaner.client.AppDir;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.client.gui.IMapPanelInterface;
import de.elbelio.tourenplaner.common.map.Country;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.MapList;
import de.elbelio.tourenplaner.common.map.Pathlike;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.common.util.OtherUtils;
import de.elbelio.tourenplaner.common.util.WeakrefCleaningIterable;
import de.elbelio.tourenplaner.downloader.Downloadable;
import de.elbelio.tourenplaner.downloader.FolderConfiguration;
import de.elbelio.tourenplaner.downloader.HttpUrlDownloadFactory;
import de.elbelio.tourenplaner.downloader.RunningDownload;
import de.elbelio.tourenplaner.downloader.Sidecar;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrouterEmbedding {
    private static final Logger LOG = LoggerFactory.getLogger(BrouterEmbedding.class);

    public final FolderConfiguration rd5s;
    public final FolderConfiguration profiles;
    /**
     * Starts true so the first checkLoadedFromState builds the tile sets; checkLoadedRegions
     * clears it, after which only alwaysShow forces another pass.
     */
    private boolean needsRefresh = true;
    
    public final BrouterFrontend frontend = new BrouterFrontend(this);
    
    /**
     * all tiles that ever showed up in this folder - vs. all tiles they are actually needed for
     */
    private ImmutableMap<String, TileInfo> allTiles = ImmutableMap.of();
    /**
     * Tiles that are listed because their download is currently running.
     */
    private ImmutableSet<String> priorityBecauseActiveTiles = ImmutableSet.of();
    /**
     * Tiles that are actually needed for the currently loaded set of maps
     */
    private ImmutableSet<String> currentTiles = ImmutableSet.of();
    /**
     * Tiles that are actually needed for the current view extent
     */
    private ImmutableSet<String> focusTiles = ImmutableSet.of();
    /**
     * Open loader dialogs; showDialog adds one and a window listener removes it on close, and
     * setTiles asks each to redraw.
     */
    private final WeakrefCleaningIterable<BrLoaderUI> dialogs = new WeakrefCleaningIterable<>();
    private static BrouterEmbedding defaultInstance = null;

    /**
     * Built from UserSettings on the first call only; later calls return the same instance even if
     * the settings have changed since.
     */
    public static BrouterEmbedding defaultInstance() {
        if (defaultInstance != null) {
            return defaultInstance;
        }
        UserSettings instance = UserSettings.getInstance();
        File rd5Path = getConfiguredPath(instance.key_BROUTER_RD5_DIR.get());
        String rd5base = instance.key_BROUTER_RD5_BASEURL.get();

        File profilePath = getConfiguredPath(instance.key_BROUTER_PROFILE_DIR.get());
        String profileBase = instance.key_BROUTER_PROFILE_BASEURL.get();

        defaultInstance = new BrouterEmbedding(rd5Path, rd5base, profilePath, profileBase);
        return defaultInstance;
    }

    private static File getConfiguredPath(String relativeOrAbsolute) {
        // A path counts as absolute if it starts with a drive letter and colon, a slash or a
        // backslash, so "C:\x" and "/x" are kept as given. Anything else is appended directly to
        // the application directory string.
        Matcher isAbsoluteMatcher = Pattern.compile( "^([A-Za-z]:|/|\\\\)").matcher(relativeOrAbsolute);
        return new File(isAbsoluteMatcher.find() ? relativeOrAbsolute : AppDir.applicationDir() + relativeOrAbsolute);
    }
    
    public BrouterEmbedding(File rd5folder, String rd5BaseUrl, File profilePath, String profileBaseUrl) {
        rd5s = new FolderConfiguration.Builder()
                .setKeyFunc(key -> new FolderConfiguration.UrlAndHeaders(key) {
                    @Override
                    public String getUrl() {
                        // For a key such as "E5_N45" this yields the base URL followed by
                        // "E5_N45.rd5".
                        String url = rd5BaseUrl+this.key+".rd5";
                        return url;
                    }
                })
                .setFilenameMapping(FolderConfiguration.FilenameMapping.suffix(".rd5"))
                .setPath(rd5folder)
                .setDownloadFactory(new HttpUrlDownloadFactory())
                .build();
        profiles = new FolderConfiguration.Builder()
                .setKeyFunc(key -> new FolderConfiguration.UrlAndHeaders(key) {
                    @Override
                    public String getUrl() {
                        String url = profileBaseUrl+this.key+".brf";
                        return url;
                    }
                })
                .setPath(profilePath)
                .setDownloadFactory(new HttpUrlDownloadFactory())
                .build();
        
        // Makes sure each folder exists and promotes finished temporary downloads before anything
        // lists or loads its files.
        rd5s.createIfNecessary(); rd5s.promoteFinishedTemps();
        profiles.createIfNecessary(); profiles.promoteFinishedTemps();
    }
    /**
     * Passes loaded regions that are not part of the tour as the loaded set and the tour regions
     * as the focus set. The non-null tourText makes checkLoadedRegions take the tour regions' full
     * tiles instead of clipping them to the view.
     */
    public void checkLoadedTourRegions(TourenplanerApp tpa, List<Region> tourRegions, String tourText) {
        MapList loadedMaps = tpa.getLoadedMaps();
        List<Region> fromLoadedRegions = new ArrayList<>();
        List<Country> countryList = tpa.getTPEngine().getCountryList();
        for (Country country : countryList) {
            for (Region loadedCandidate : country.getRegions()) {
                if (loadedMaps.isRegionLoaded(loadedCandidate.getID())
                        && tourRegions.stream().noneMatch(r -> r.getID() == loadedCandidate.getID())) {
                    fromLoadedRegions.add(loadedCandidate);
                }
            }
        }
        checkLoadedRegions(tpa, fromLoadedRegions, tourRegions, false, tourText);
        
    }
    public void checkLoadedFromState(TourenplanerApp tpa, TourenplanerEngine tourenplanerEngine, boolean alwaysShow) {
        // Runs on every call so tiles already present in the rd5 folder show up in allTiles even
        // when no refresh follows.
        listAll(tpa);
        if (needsRefresh || alwaysShow) {
            MapList loadedMaps = tpa.getLoadedMaps();
            List<Region> fromLoadedRegions = new ArrayList<>();
            List<Region> fromViewExtent = new ArrayList<>();
            IMapPanelInterface activeMapPanel = tpa.getActiveMapPanel();
            if (activeMapPanel == null) {
                // Without an active map panel nothing is computed and needsRefresh stays true, so
                // a later call retries.
                return;
            }
            Extent viewExtent = activeMapPanel.extentOrNextExtent();
            List<Country> countryList = tourenplanerEngine.getCountryList();
            for (Country country : countryList) {
                for (Region region : country.getRegions()) {
                    if (loadedMaps.containsRegion(region.getID())) {
                        fromLoadedRegions.add(region);
                    } else {
                        Pathlike boundary = region.getBoundary();
                        // Unloaded regions without a boundary are skipped; the others are kept
                        // only if their extent overlaps the view.
                        if (boundary != null && !boundary.getExtent().isDisjunct(viewExtent)) {
                            fromViewExtent.add(region);
                        }
                    }
                }
            }
            checkLoadedRegions(tpa, fromLoadedRegions, fromViewExtent, alwaysShow, null);
        }
    }
    /**
     * Rebuilds allTiles only when the folder knows more keys than allTiles holds. Existing
     * TileInfo objects are reused so their download state and UI callbacks survive. The new map
     * holds exactly the folder's keys in folder order, so a tile known only from a region drops
     * out here.
     */
    private void listAll(TourenplanerApp tpa) {
        ImmutableList<Downloadable> downloadables = rd5s.allKnown();
        if (downloadables.size() > allTiles.size()) {
            Map<String, TileInfo> nextAll = new LinkedHashMap<>();
            for (Downloadable dl : downloadables) {
                TileInfo existing = allTiles.get(dl.key);
                if (existing != null) {
                    nextAll.put(existing.key, existing);
                } else {
                    try {
                        nextAll.put(dl.key, new TileInfo(dl.key));
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
            allTiles = ImmutableMap.copyOf(nextAll);
        }
    }
    public ImmutableSet<String> getPriorityBecauseActiveTiles() {
        return priorityBecauseActiveTiles;
    }
    public ImmutableSet<String> getCurrentTiles() {
        return currentTiles;
    }
    public ImmutableSet<String> getFocusTiles() { return focusTiles; }

    /**
     * Calculates a route; the result is delivered to the receiver on the Swing event thread.
     */
    public void calculate(Position3D position, Position3D position1, BrouterFrontend.Receiver receiver) {
        // The receiver is wrapped so the frontend may deliver from any thread while gpxResult
        // always runs on the event thread.
        frontend.calculate(position, position1, (it, e) -> SwingUtilities.invokeLater(() -> receiver.gpxResult(it, e)));
    }

    public void waitForAll() {
        frontend.waitForAll();
    }

    /**
     * Per-tile download state. unfinishedBusiness means queued or running, running is non-null
     * only while a download is underway, and isEnqueued is the queued-but-not-running case.
     */
    public class TileInfo {
        public final String key;
        public final LinkedHashSet<String> regions = new LinkedHashSet<>();
        public final Downloadable downloadable;
        private volatile boolean unfinishedBusiness;
        /**
         * Set from download callbacks and set to 1 on success; after a failure it keeps the last
         * reported value.
         */
        public double progress;
        private volatile RunningDownload running;
        private final WeakrefCleaningIterable<TilePresentation> uiCallbacks
                = new WeakrefCleaningIterable<TilePresentation>();
        /**
         * Cached result of requestRemoteMeta; stays null until a remote timestamp request
         * succeeds.
         */
        private Sidecar remoteMeta = null;

        TileInfo(String key) throws IOException {
            this.downloadable = rd5s.get(key);
            this.key = key;
        }

        /**
         * Equivalent to {@link #dequeueUnstartedDownload()} when not started,
         * but also pauses an underway download
         */
        public void pause() {
            if (running != null) {
                // Clearing the flag below as well keeps startNext from picking this tile up again.
                running.cancel(false);
                running = null;
            }
            unfinishedBusiness = false;
        }

        public void requestRemoteMeta() {
            // Callbacks are told before the request while no metadata is known yet, and again when
            // it arrives. A failed request leaves remoteMeta unchanged and notifies nobody.
            if (remoteMeta == null) {
                for (TilePresentation cb : uiCallbacks) {
                    cb.remoteInfoUpdated();
                }
            }
            downloadable.getRemoteTimestamp((meta, fail) -> {
                if (meta != null) {
                    remoteMeta = meta;
                    for (TilePresentation cb : uiCallbacks) {
                        cb.remoteInfoUpdated();
                    }
                }
            });
        }

        public void enqueueDownload() {
            unfinishedBusiness = true;
        }

        public void dequeueUnstartedDownload() {
            // A running download keeps its flag; only unstarted or paused tiles are taken out of
            // the queue.
            if (running == null) {
                unfinishedBusiness = false; // also for paused
            }
        }

        public void startDownload() {
            for (TilePresentation cb : uiCallbacks) {
                // Callbacks are reset to zero progress before the download exists, so the UI shows
                // the start at once.
                cb.onProgress(0, 0, 0);
            }
            // Set before the load call because onResult may clear it while loadIfYoungerThan is
            // still running.
            unfinishedBusiness = true;
            running = downloadable.loadIfYoungerThan(Long.MIN_VALUE, new RunningDownload.ClientCallback() {
                @Override
                public void onProgress(double progress, int loadedBytes, int expectedBytes) {
                    TileInfo.this.progress = progress;
                    for (TilePresentation cb : uiCallbacks) {
                        cb.onProgress(progress, loadedBytes, expectedBytes);
                    }
                }

                @Override
                public void onResult(int loadedBytes, boolean finished, IOException orException) {
                    unfinishedBusiness = false;
                    running = null;
                    // The exception message is read but not reported; only success moves progress
                    // to 1.
                    if (orException != null) {
                        orException.getLocalizedMessage();
                    } else {
                        progress = 1;
                    }
                    // The next download is started before the callbacks run so each can be told
                    // whether a follow-up began.
                    boolean startedNext = BrouterEmbedding.this.startNext();
                    for (TilePresentation cb : uiCallbacks) {
                        cb.onResult(loadedBytes, finished, orException, startedNext);
                    }
                }
            });
            // If onResult already fired inside loadIfYoungerThan, the flag is false and running
            // still holds the returned handle from the assignment above. It is cleared here so a
            // finished download does not look active.
            if (!unfinishedBusiness) { // died immediately
                running = null;
            }
        }

        public RunningDownload getRunning() {
            return running;
        }

        public void addUiCallback(TilePresentation tileRenderer) {
            uiCallbacks.add(tileRenderer);
        }

        public Sidecar getRemoteMeta() {
            return remoteMeta;
        }

        public boolean isEnqueued() {
            return unfinishedBusiness && running == null;
        }
    }
    public interface TilePresentation {
        /** Called when remote metadata is requested while none is known, and when it arrives */
        void remoteInfoUpdated();
        void onProgress(double progress, int loadedBytes, int expectedBytes);
        void onResult(int loadedBytes, boolean finished, IOException orException, boolean startedNext);
    }

    public interface BrLoaderUI { void showBrTiles(); }
    /**
     * Starts the first tile in allTiles iteration order whose flag is set and reports whether one
     * was found. When called from onResult, the finishing tile's own flag is already cleared.
     */
    private boolean startNext() {
        for (TileInfo nextCandidate : allTiles.values()) {
            if (nextCandidate.unfinishedBusiness) {
                nextCandidate.startDownload();
                return true;
            }
        }
        return false;
    }
    /**
     * For each region, takes the tiles covering its boundary extent, narrowed to tileSubset when
     * one is given. A known tile, found first among this pass's additions and then in allTiles,
     * gets the region name added and is recorded in keptTiles. An unknown key gets a new TileInfo
     * in addedTiles, so a tile shared by two regions is created once. Returns all matched keys in
     * discovery order.
     */
    private LinkedHashSet<String> buildTileSet(Map<String, TileInfo> addedTiles,
                                               Set<String> keptTiles,
                                               Iterable<Region> candidateRegions,
                                               Set<String> tileSubset) /* increases addedTiles */ {
        LinkedHashSet<String> forCurrentRegions = new LinkedHashSet<>();
        for (Region region : candidateRegions) {
            Pathlike boundary = region.getBoundary();
            Extent extent = boundary.getExtent();
            Set<String> brouterTiles = requiredBrouterTiles(extent);
            if (tileSubset != null) {
                // This relies on requiredBrouterTiles returning a fresh mutable set.
                brouterTiles.retainAll(tileSubset);
            }
            for (String key : brouterTiles) {
                TileInfo existing = addedTiles.get(key);
                if (existing == null) {
                    existing = allTiles.get(key);
                }
                forCurrentRegions.add(key);
                if (existing != null) {
                    // Region names accumulate across calls; nothing here removes a name from a
                    // tile.
                    existing.regions.add(region.getName());
                    keptTiles.add(key);
                } else {
                    try {
                        TileInfo value = new TileInfo(key);
                        value.regions.add(region.getName());
                        addedTiles.put(key, value);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // TODO: Where to report?
                    }
                }
            }
        }
        return forCurrentRegions;
    }
    public void checkLoadedRegions(TourenplanerApp app, List<Region> loadedRegions, List<Region> regionsOfView, boolean alwaysShow, String showFromTour) {
        Map<String, TileInfo> addedTiles = new LinkedHashMap<>();
        Set<String> keptTiles = new HashSet<>();
        LinkedHashSet<String> forCurrentRegions = buildTileSet(addedTiles, keptTiles, loadedRegions, null);
        LinkedHashSet<String> forFocus;

        // For a tour every tile of the focus regions counts; otherwise only those that also cover
        // the panel's current extent.
        if (showFromTour != null) {
            forFocus = buildTileSet(addedTiles, keptTiles, regionsOfView, null);
        } else {
            Extent viewExtent = app.getActiveMapPanel().getExtent();
            Set<String> viewTiles = requiredBrouterTiles(viewExtent);
            forFocus = buildTileSet(addedTiles, keptTiles, regionsOfView, viewTiles);
        }
        // Starting from a copy keeps every known tile. Re-putting an existing key keeps its
        // position, and the tiles from addedTiles are new keys, so they are appended at the end.
        Map<String, TileInfo> nextTiles = new LinkedHashMap<>(allTiles);
        Set<String> nextLeftoverTiles = new HashSet<>();
        for (TileInfo last : allTiles.values()) {
            if (keptTiles.contains(last.key) ) {
                nextTiles.put(last.key, last);
            } else {
                if (last.unfinishedBusiness) {
                    nextTiles.put(last.key, last);
                    nextLeftoverTiles.add(last.key);
                }
            }
        }
        nextTiles.putAll(addedTiles);
        setTiles(nextTiles, forCurrentRegions, forFocus, nextLeftoverTiles);

        showDialog(alwaysShow, showFromTour);

        needsRefresh = false;
    }
    /**
     * Replaces allTiles with fresh TileInfo objects for exactly these keys, so earlier tiles and
     * their download state leave the map. The keys become current tiles, and the focus set is
     * emptied.
     */
    public void forceTiles(String... tiles) throws IOException {
        Map<String,TileInfo> map = new LinkedHashMap<>();
        for (String key : tiles) {
            map.put(key, new TileInfo(key));
        }
        setTiles(map, ImmutableSet.copyOf(tiles), ImmutableSet.of(), ImmutableSet.of());
    }
    private void setTiles(Map<String, TileInfo> nextTiles,
                          Set<String> forCurrentRegions,
                          Set<String> forViewExtent,
                          Set<String> nextLeftoverTiles) {
        allTiles = ImmutableMap.copyOf(nextTiles);
        // This line reads focusTiles before the next line replaces it, so current tiles also
        // include the previous focus. For example, with old focus {E5_N45} and regions giving
        // {E10_N50}, current becomes {E10_N50, E5_N45}.
        currentTiles = ImmutableSet.copyOf(Sets.union(forCurrentRegions, focusTiles));
        focusTiles = ImmutableSet.copyOf(forViewExtent);
        Set<String> nextPriorityActiveTiles = new LinkedHashSet<>();
        // Only tiles with a download actually underway go into the active set; tiles that are
        // merely queued do not.
        for (TileInfo last : allTiles.values()) {
            if (last.unfinishedBusiness && last.running != null) {
                nextTiles.put(last.key, last);
                nextPriorityActiveTiles.add(last.key);
            }
        }
        priorityBecauseActiveTiles = ImmutableSet.copyOf(nextPriorityActiveTiles);
        for (BrLoaderUI dialog : dialogs) {
            dialog.showBrTiles();
        }
    }
    public void showDialog(boolean alwaysShow, String showFromTour) {
        LOG.debug("Show BRouter Dialog");
        // If a dialog is already open, the first one is refreshed and no new dialog is built.
        for (BrLoaderUI dialog : dialogs) {
            dialog.showBrTiles();
            return;
        }
        BrouterUpdateDialog dialog = new BrouterUpdateDialog(TourenplanerApp.getMainWnd(), this, showFromTour);
        // The dialog is created first because updateNecessary decides whether it is shown at all.
        // When it is not needed, it is dropped without being registered.
        if (!alwaysShow && !dialog.updateNecessary()) {
            LOG.info("Kein BRouter update erforderlich");
            return;
        }
        dialogs.add(dialog);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                for (Iterator<BrLoaderUI> it = dialogs.iterator(); it.hasNext();) {
                    if (it.next() == dialog) it.remove();
                }
            }
        });
        dialog.pack();
        OtherUtils.centerDialog(dialog, null);
        dialog.setVisible(true);
    }
    /**
     * Get the set of BRouter raster tiles that are required to cover the
     * given extent.
     */
    static Set<String> requiredBrouterTiles(Extent extent) {
        // Covers the extent with 5-degree cells, each keyed by its lower-left corner. Lon 8.2–13.7
        // and lat 47.1–51.3 give columns 1..2 and rows 9..10, so the keys are E5_N45, E5_N50,
        // E10_N45 and E10_N50. Keys are ordered by longitude, then latitude.
        Position3D ll = extent.getLl();
        Position3D ur = extent.getUr();

        double lonlo = ll.x;
        double lonhi = ur.x;
        double latlo = ll.y;
        double lathi = ur.y;

        // An extent crossing the antimeridian, such as 178 to -178, becomes 178 to 182. That gives
        // columns 35 and 36, keyed E175 and W180.
        if (lonhi<lonlo)
            lonhi+=360.;

        // Latitude bounds are swapped if they arrive reversed, so the row loop below always runs
        // upward.
        if (lathi<latlo) { double tmp = lathi; lathi = latlo; latlo = tmp; }

        LinkedHashSet<String> brouterKeys = new LinkedHashSet<>();

        int lonstart = (int)Math.floor(lonlo/5.);
        int lonend   = (int)Math.floor(lonhi/5.);
        int latstart = (int)Math.floor(latlo/5.);
        int latend   = (int)Math.floor(lathi/5.);

        for(int ilon = lonstart; ilon<=lonend; ilon++) {
            int nlon = ilon*5;
            String slon = null;
            // West is written as a positive number, so lon -3 falls in column -1 and is keyed W5.
            // Columns above 175 after wrapping are mapped back to west.
            if (nlon<0) slon ="W"+ Math.abs(nlon);
            else if (nlon>175) slon ="W"+ Math.abs(nlon-360);
            else slon ="E"+ nlon;
            for(int ilat = latstart; ilat<=latend; ilat++) {
                int nlat = ilat*5;
                String slat = null;
                if (nlat<0) slat ="S"+ Math.abs(nlat);
                else slat ="N"+ nlat;
                brouterKeys.add(slon+"_"+ slat);
            }
        }
        return brouterKeys;
    }

    public boolean isLoading() {
        return rd5s.isLoading();
    }

    /**
     * While the rd5 folder reports a load in progress it returns true without starting anything.
     * Otherwise it starts the first queued tile, so at most one download is started per call.
     */
    public boolean resumeEnqueued() {
        if (isLoading()) {
            return true;
        }
        for (TileInfo tile : allTiles.values()) {
            if (tile.unfinishedBusiness) {
                tile.startDownload();
                return true;
            }
        }
        return false;
    }

    /**
     * Cancels running downloads and unqueues every tile, so neither startNext nor resumeEnqueued
     * picks any up afterwards.
     */
    public void pauseAll() {
        for (TileInfo tile : allTiles.values()) {
            tile.pause();
        }
    }
    public ImmutableMap<String, TileInfo> getAllTiles() {
        return allTiles;
    }
}
