/*
 * Loads gzip-compressed, Java-serialized map data (countries, regions, lakes, rivers, borders,
 * passes and more) from one local data directory, and sends user corrections as feedback to a
 * remote endpoint. A region map is built from a top file plus the tile files of the finest split
 * level. Tiles outside a focus extent go to a background task in order of distance. loadMap then
 * links each path to its endpoint landmarks and reapplies stored feedback. Accepted feedback is
 * kept per mode in one shared map, read from feedback.gz by open and written back by close.
 * loadVersions reads a server version list, replaces the feedback and statistics URLs, and works
 * out which local files need an update and how many bytes that is.
 */
package de.elbelio.tourenplaner.client.data;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Ordering;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import de.elbelio.tourenplaner.client.AppDir;
import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.common.map.Border;
import de.elbelio.tourenplaner.common.map.Country;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.ImportVersion;
import de.elbelio.tourenplaner.common.map.Lake;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.LandmarkReplacementList;
import de.elbelio.tourenplaner.common.map.LocationReferenceList;
import de.elbelio.tourenplaner.common.map.LocationRegion;
import de.elbelio.tourenplaner.common.map.Map;
import de.elbelio.tourenplaner.common.map.MapList;
import de.elbelio.tourenplaner.common.map.PassInfo;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Path2;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.common.map.RegionMap;
import de.elbelio.tourenplaner.common.map.River;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;
import de.elbelio.tourenplaner.common.util.OtherUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Text;
import org.jdom2.input.SAXBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Datenquelle für die Daten-Gz-Files
 * 
 */
public class FileDataSource implements TourenplanerDataSource {
    private static final Logger LOG = LoggerFactory.getLogger(FileDataSource.class);
    /**
     * Already normalized by cleanupDirectory and ending with a separator, so every loader appends
     * a bare file name such as "country.gz" directly.
     */
    public final String directory;
    /**
     * Filled by loadVersions from the file_info entries of the version list. It is replaced by a
     * new list on each call, so after a failed call it can be empty or only partly filled.
     */
    public List<QDFileInfo> fileinfos = new ArrayList<>();
    /**
     * Subset of fileinfos whose local file is missing, differs in size, or is older than the
     * current data format. Recomputed only after the version list has been parsed successfully.
     */
    public List<QDFileInfo> filesThatNeedUpdate = new ArrayList<>();
    /**
     * Sum of getSize() over filesThatNeedUpdate. For example, two outdated files listed with 1024
     * and 2048 bytes give 3072.
     */
    public long updateBytes = 0;

    /**
     * Reset to false at the start of each loadVersions call. Set to true when any exception ends
     * that call, including parse errors and not only network failures.
     */
    public boolean connectionError = false;

    /**
     * Keyed by the feedback mode string ("ORTSIZE", "PATHSTATE", "PATH_ONEWAY", ...). Each set
     * holds the feedback the server accepted. The whole map is serialized to and from feedback.gz,
     * and the methods of this class that touch it directly are synchronized.
     */
    private HashMap<String, HashSet<FeedbackInfo>> hsFeedbackInfos = new HashMap<>();
    /**
     * Die aktuelle Versionsnummer, die auf dem Server liegt (bezogen auf das
     * aktuelle Datafile_version-Format!)
     */
    public long currentVersion = -1;

    /**
     * Static, so it is shared by all instances; loadVersions replaces it with the feedbackurl
     * element of the version list. sendFeedback appends "OBJECTTYPE=..." directly, so the value
     * has to end with the query separator.
     */
    public static String FEEDBACK_URL = "http://www.routeplanner.example/TPServer/Feedback?";
    /**
     * Replaced by loadVersions with the statisticsurl element of the version list, in the same way
     * as FEEDBACK_URL.
     */
    public static String STATISTICS_URL = "http://www.routeplanner.example/TPServer/Statistics?";

    /**
     * Creates a FileDataSource from the value in the settingsproperties. If no
     * value or a invalid value is found (empty or doesn't exist), the directory
     * where the TP is installed is used
     */
    public FileDataSource() {
        // Uses the data directory configured in the user settings. cleanupDirectory turns an empty
        // or relative value into the application's own data directory.
        this(UserSettings.getInstance().key_PATH_DATADIR.get());
    }

    /**
     * Creates a FileDataSource, where the data reside in the given directory
     * 
     * @param directory directory with the data
     */
    public FileDataSource(String directory) {
        // Normalizes once here so that every later file access can just concatenate directory and
        // file name.
        this.directory = cleanupDirectory(directory);
    }


    /**
     * Reduces the given directory to make it more easy. If the given directory
     * doesn't end with the correct separator, this is appended. Same, if it
     * simply doesn't end with "data/" "data/" would be appended automatically.
     * If the user has chose to use the application-local data, the
     * applicationdirectory is used.
     * 
     * @param directory oder originale directory
     * @return the cleaned up directory, that can be used immediately.
     */
    private static String cleanupDirectory(String directory) {
        directory = AppDir.relativize(directory);

        // The startsWith(".") test runs on the relativized value. Null, empty or dot-relative
        // paths all fall back to "<application dir>/data/".
        if (directory == null || directory.length() == 0 || directory.startsWith(".")) {
            directory = AppDir.applicationDir();
            if (!directory.endsWith("" + File.separatorChar))
                directory = directory + File.separatorChar;
            directory = directory + "data" + File.separatorChar;
        }

        // A trailing separator is needed before "country.gz" is appended below.
        if (!directory.endsWith("" + File.separatorChar))
            directory = directory + File.separatorChar;
        // country.gz serves as the marker for a valid data directory. Example: "/maps/" has no
        // country.gz but "/maps/data/country.gz" exists, so "/maps/data/" is returned.
        File testCountry = new File(directory + "country.gz");
        if (!testCountry.exists()) {
            String testdirectory = directory + "data" + File.separatorChar;
            testCountry = new File(testdirectory + "country.gz");
            if (!testCountry.exists()) {
                // When neither candidate holds country.gz, only an error is logged and the
                // unchanged directory is returned. Each later read then fails on its own and logs
                // its own error.
                LOG.error("Unable to load data from " + directory);
            } else
                directory = testdirectory;
        }
        return directory;
    }

    @Override
    public boolean open(boolean bServer) {
        // Version loading and feedback loading happen only on the client side; with bServer true,
        // open does nothing but return true.
        if (!bServer) {
            // Lade die Versionsübersicht
            new Thread(() -> {
                // The worker body loads the version list and only afterwards posts the UI
                // notification through invokeLater, so the notification runs on the Swing event
                // thread after versions are known.
                loadVersions();
                // Fordere danach ein Update an
                SwingUtilities.invokeLater(() -> TourenplanerApp.getApplicationInstance().onUpdatedRemoteVersions());
            }, "versionloader");

            // Lade hsFeedbackInfos
            loadFeedbackInfo();
        }

        return true;
    }

    /**
     * Persists the feedback map so that accepted feedback can be reapplied to maps loaded in a
     * later session.
     */
    @Override
    public void close() {
        // Speichere hsFeedbackInfos
        saveFeedbackInfo();
    }

    @Override
    public RegionMap loadMap(String countryid, long regionid, MapList loadedmaps, List<Country> countryList,
            Extent focusExtent,
            Consumer<RegionMap> whenComplete) {
        // Region.identify resolves the numeric region id against the country list. Tiles outside
        // focusExtent may still be loading in the background when this returns.
        RegionMap map = loadRegionFromFiles(directory, Region.identify(regionid, countryList, countryid), focusExtent,
                whenComplete);
        // Landmarks of type 1 are only counted here for the log message; the map is not changed.
        List<Landmark> cols = map.getLandmarkByType(1);
        LOG.info("{} cols in region {} found", cols.size(), regionid);
        // Runs after all immediately loaded parts are integrated and before the landmark lookups
        // by ID below.
        map.rebuildHashmaps();

        List<Path> paths = map.getAllPaths();
        // Iterates backwards because paths.remove(i) shifts every later element. Going downwards
        // keeps the indexes still to be visited valid.
        for (int i = paths.size() - 1; i >= 0; i--) {
            Path path = paths.get(i);
            // The value read from the file into the height mode field is moved to the import
            // version ID, and the height mode is then set to -1.
            path.setImportVersionID(path.getHeightmode());
            path.setHeightmode(-1);
            Landmark start = map.getLandmarkByID(path.getStartID());
            // Falls back to the already loaded maps, so a path whose endpoint lies in a
            // neighbouring, already loaded region still gets linked.
            if (start == null)
                start = loadedmaps.getLandmarkByID(path.getStartID());
            Landmark end = map.getLandmarkByID(path.getEndID());
            if (end == null)
                end = loadedmaps.getLandmarkByID(path.getEndID());
            // A path with an endpoint found in neither place is taken out of the path list and
            // parked in the map's missing-endpoints list instead of being linked.
            if (start == null || end == null) {
                paths.remove(i);
                map.getMissingendpoints().add(path);
            } else {
                path.setStartPoint(start);
                path.setEndPoint(end);

                // Both endpoints register the path, so each landmark knows every path that starts
                // or ends at it.
                start.registerPath(path);
                end.registerPath(path);
            }
        }
        // Runs last so that stored feedback sees the linked paths and the landmarks of this map.
        applyFeedbackInfos(map);
        return map;
    }

    /**
     * Lädt die Region aus dem Verzeichnis dir: zuerst regionid.gz, danach die
     * Teildateien regionid_N.gz des feinsten Splitlevels. Teile, die nicht im
     * focusExtent liegen, werden in einem eigenen Thread nachgeladen.
     * 
     * @param dir          directory with the data
     * @param region       region to load
     * @param focusExtent  Bereich, der sofort geladen wird (null: alles)
     * @param whenComplete Callback nach dem Laden
     * @return die zusammengesetzte Karte
     */
    public static RegionMap loadRegionFromFiles(String dir, Region region, Extent focusExtent,
            Consumer<RegionMap> whenComplete) {
        long regionid = region.getID();
        // "files:" is passed as the map's source label. The top part and every tile are integrated
        // into this one map.
        RegionMap map = new RegionMap(region, "files:");

        // Needed because callers may pass a directory that was not normalized by cleanupDirectory.
        if (!dir.endsWith("" + File.separatorChar))
            dir = dir + File.separatorChar;
        String filename = regionid + ".gz";
        // Lade zunächst Top-Teil
        try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(new File(dir,
                filename))))) {
            LOG.debug("Lese top: {} {}", dir, filename);
            Map root = (Map) in.readObject();
            root.nickname = "root:" + filename;
            map.integrateMap(root);

        } catch (Exception e) {
            // A missing or unreadable top file is only logged; loading continues with the tile
            // files.
            LOG.error("Fehler beim Lesen von: {}", filename, e);
        }

        // Filtere alle Files, die mit regionid_ beginnen
        String regex = "" + regionid + "_\\d+\\.gz";
        // One Matcher is reused through reset for each name. For region 42 "42_013.gz" matches,
        // but "42.gz" and "420_1.gz" do not, because matches() needs the whole name.
        Matcher pattern = Pattern.compile(regex).matcher("");
        File fdir = new File(dir);
        String[] fileParts = fdir.list((f, s) -> {
            if (!pattern.reset(s).matches())
                return false;
            return true;
        });
        // Number of digits in a tile index at the finest split level; it stays 0 when there are no
        // tile files.
        int splitlevel = 0;

        if (fileParts.length > 0) {
            // Finde heraus, welches der feinste Splitlevel ist
            int maxlength = 0;
            // The prefix is the same for every part, so the longest name has the most index
            // digits. Example: "42_1.gz" (7 chars) and "42_013.gz" (9 chars) give maxlength 9,
            // index "013" and splitlevel 3.
            for (String filePart1 : fileParts) {
                if (filePart1.length() > maxlength) {
                    maxlength = filePart1.length();
                    int idx = filePart1.lastIndexOf("_");

                    // "_d{1,splitlevel].gz"
                    String sIndex = filePart1.substring(idx + 1, filePart1.length() - 3);
                    splitlevel = sIndex.length();
                }
            }

            List<String> newFileParts = new ArrayList<>();
            List<String> delayedFileParts = new ArrayList<>();
            // Kept parallel to delayedFileParts, whose size can never exceed fileParts.length, so
            // index i of both always refers to the same tile.
            double[] delayedFilePartsDistance = new double[fileParts.length];

            // Nur die File-Parts, die maxlength lang sind (feinster Splitlevel),
            // werden geladen
            for (String filePart : fileParts)
                if (filePart.length() == maxlength)
                    newFileParts.add(filePart);

            // Maps an index string of the given split level to that tile's extent. It stays null
            // when the region has no extent.
            HashMap<String, Extent> hsSplitExtents = null;
            Extent regionextent = region.getBoundary().getExtent();
            if (regionextent != null)
                hsSplitExtents = RegionMap.splitExtentByQuadrants(regionextent, splitlevel);

            for (String newFilePart : newFileParts) {
                filename = newFilePart;
                int idx = filename.lastIndexOf("_");

                // "_d{1,splitlevel].gz"
                String sIndex = filename.substring(idx + 1, filename.length() - 3);
                Extent extent = null;
                if (hsSplitExtents != null)
                    extent = hsSplitExtents.get(sIndex);

                // With no focus extent every tile is loaded right away; otherwise only tiles that
                // overlap the focus are.
                if (focusExtent == null || !extent.isDisjunct(focusExtent)) {
                    try {
                        LOG.debug("Lese sofort: {}/{}", dir, filename);
                        // Each tile is read and integrated synchronously; a failing tile is logged
                        // and skipped without stopping the others.
                        ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(new File(dir, filename))));
                        Map partmap = (Map) in.readObject();
                        in.close();
                        partmap.nickname = "imm:" + filename;
                        map.integrateMap(partmap);
                    } catch (Exception e) {
                        LOG.error("Fehler beim Lesen von: {}", filename, e);
                    }
                } else {
                    delayedFileParts.add(newFilePart);
                    // Distance between the lower-left corners of the focus and of the tile, stored
                    // at the same index as the tile name just added.
                    delayedFilePartsDistance[delayedFileParts.size() - 1] = CoordinateUtils
                            .getRealDistance(focusExtent.getLl(), extent.getLl());
                }
            }

            // letzter Step: lade diejenigen Kacheln nach, die gerade nicht
            // benötigt werden
            if (delayedFileParts.size() > 0) {
                // Kacheln werden aufsteigend nach dem Abstand ihrer unteren linken
                // Ecke zu der des Fokusbereichs nachgeladen
                List<String> newDelayedFileParts = new ArrayList<>(delayedFileParts.size());
                // Sorts indexes instead of names so that each distance stays matched to its tile.
                // Example: distances [5.0, 1.2, 3.4] give the order [1, 2, 0].
                List<Integer> indexesToOrder = new ArrayList<>(delayedFileParts.size());
                for (int i = 0; i < delayedFileParts.size(); i++)
                    indexesToOrder.add(i, i);
                ImmutableList<Integer> byDistanceIndexes = Ordering.natural()
                        .onResultOf((Integer i) -> delayedFilePartsDistance[i])
                        .immutableSortedCopy(indexesToOrder);
                for (int i = 0; i < delayedFileParts.size(); i++)
                    newDelayedFileParts.add(i, delayedFileParts.get(byDistanceIndexes.get(i)));

                // The background task receives the sorted names, the shared map and the callback.
                // In this branch the callback is left to that task, and the map is returned while
                // it is still being filled.
                Thread a = new Thread(new DelayedFileLoaderTask(newDelayedFileParts, dir, map, whenComplete));
                a.start();
            } else {
                // With nothing delayed, the hierarchy is repackaged and the callback runs
                // synchronously before the map is returned.
                map.repackageHierarchy();

                if (whenComplete != null) {
                    whenComplete.accept(map);
                }
            }

        } else {
            // Same completion as above for a region that has no tile files, only the top part.
            map.repackageHierarchy();

            if (whenComplete != null) {
                whenComplete.accept(map);
            }
        }

        // May return before the delayed tiles have been integrated; whenComplete marks the point
        // where loading has finished.
        return map;
    }

    @Override
    public List<Country> listCountries() {
        // Returns an empty list, not null, when country.gz cannot be read.
        String filename = directory + "country.gz";
        List<Country> listCountries;
        try {
            ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(filename)));
            listCountries = (List<Country>) in.readObject();
            in.close();
        } catch (Exception e) {
            LOG.error("Fehler beim Lesen von: {}", filename, e);
            listCountries = new ArrayList<>();
        }

        // Stelle die Verknüpfung Region -> Country wieder her
        for (Country country : listCountries)
            for (Region region : country.getRegions())
                region.setCountry(country);

        return listCountries;
    }

    @Override
    public List<Region> listRegions(Country country, List<String> criteria) {
        // The regions come from the country object itself; the criteria are not used.
        return country.getRegions();
    }

    @Override
    public List<PassInfo> listPaesse() {
        List<PassInfo> listPaesse = new ArrayList<>();

        // The pass file is optional: a missing file gives an empty list without any error log.
        String filename = directory + "paesse.json.gz";
        if (new File(filename).exists()) {
            try {
                // The root of the JSON document must be an array; each element is mapped to a
                // PassInfo with default Gson rules.
                JsonArray paesse = (JsonArray) JsonParser
                        .parseReader(new BufferedReader(new InputStreamReader(
                                new GZIPInputStream(Files.newInputStream(Paths.get(filename))), Charsets.UTF_8)));

                Gson gson = new Gson();

                for (JsonElement pass : paesse) {
                    listPaesse.add(gson.fromJson(pass, PassInfo.class));
                }
            } catch (Exception e) {
                // Passes converted before an exception stay in the returned list.
                LOG.error("Fehler beim Lesen von: {}", filename, e);
            }
        }
        return listPaesse;
    }

    @Override
    public List<Lake> listLakes() {
        // An unreadable lake file gives an empty list, not null.
        String filename = directory + "lake.gz";
        List<Lake> listLakes;
        try {
            ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(filename)));
            listLakes = (List<Lake>) in.readObject();
            in.close();
        } catch (Exception e) {
            LOG.error("Fehler beim Lesen von: {}", filename, e);
            listLakes = new ArrayList<>();
        }
        return listLakes;
    }

    @Override
    public List<River> listRiver() {
        // An unreadable river file gives an empty list, not null.
        String filename = directory + "rivers.gz";
        List<River> listRivers;
        try {
            ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(filename)));
            listRivers = (List<River>) in.readObject();
            in.close();
        } catch (Exception e) {
            LOG.error("Fehler beim Lesen von: {}", filename, e);
            listRivers = new ArrayList<>();
        }
        return listRivers;
    }

    @Override
    public List<Border> listBorders() {
        // Unlike lakes and rivers, an unreadable border file returns null, so callers must handle
        // null.
        List<Border> listBorders = null;
        String filename = directory + "border.gz";
        try {
            ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(filename)));
            listBorders = (List<Border>) in.readObject();
            in.close();
        } catch (Exception e) {
            LOG.error("Fehler beim Lesen von: {}", filename, e);
        }
        return listBorders;
    }

    @Override
    public List<Landmark> listImportantCities() {
        // Returns null when importantcities.gz cannot be read.
        List<Landmark> list = null;
        String filename = directory + "importantcities.gz";
        try {
            ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(filename)));
            list = (List<Landmark>) in.readObject();
            in.close();
        } catch (Exception e) {
            LOG.error("Fehler beim Lesen von: {}", filename, e);
        }
        return list;
    }

    @Override
    public LandmarkReplacementList listLandmarkReplacements() {
        // Returns null when landmarkreplacements.gz cannot be read.
        LandmarkReplacementList list = null;
        String filename = directory + "landmarkreplacements.gz";
        try {
            ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(filename)));
            list = (LandmarkReplacementList) in.readObject();
            in.close();
        } catch (Exception e) {
            LOG.error("Fehler beim Lesen von: {}", filename, e);
        }
        return list;
    }

    @Override
    public boolean setLandmarkSize(long id, int size) {
        // Fetching the set first creates it if needed, so it can be filled once the server
        // accepts.
        HashSet<FeedbackInfo> ortsSizeInfos = getFeedbackInfos("ORTSIZE");

        FeedbackInfo info = new FeedbackInfo("ORT", "ORTSIZE", id, String.valueOf(size));
        // Only after the server answers OK is the entry stored and the engine's live landmark
        // updated. On failure an error dialog is shown and false is returned.
        if (sendFeedback(info)) {
            // OK, hat geklappt, schreiben wir die Info in die Liste, die der
            // Client beim Zeichnen benutzt
            ortsSizeInfos.add(info);

            // update auch im TPE
            Landmark mark = TourenplanerEngine.getLandmarkByID(id);
            if (mark != null) {
                mark.setSize(size);
            }

            LOG.info(String.format("Feedback zu Landmark %d: %d übermittelt", id, size));
            return true;
        } else
            return showFeedbackNotSucessfull();
    }

    /**
     * Shows a modal error dialog over the main map panel and always returns false, so the setters
     * can return its result directly.
     */
    private boolean showFeedbackNotSucessfull() {
        JOptionPane.showMessageDialog(TourenplanerApp.getApplicationInstance().getMainMapPanel(),
                "Dein Feedback konnten nicht an den Tourdienst-Server übermittelt werden. Bitte versuche es später noch einmal!",
                TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE,
                TourenplanerApp.getImageIcon("information2_48.png"));
        return false;
    }

    @Override
    public boolean setLandmarkHeight(long id, int height, String comment) {
        HashSet<FeedbackInfo> ortsHoeheInfos = getFeedbackInfos("ORTHOEHE");

        // The value is "height]_[comment" with newline runs replaced. Example: height 812 and
        // comment "a\r\nb" give "812]_[a__<>__b".
        FeedbackInfo info = new FeedbackInfo("ORT", "ORTHOEHE", id, String.valueOf(height) + "]_[" + correctNewlines(comment));
        if (sendFeedback(info)) {
            // OK, hat geklappt, schreiben wir die Info in die Liste, die der
            // Client beim Zeichnen benutzt
            ortsHoeheInfos.add(info);

            // update auch im TPE
            Landmark mark = TourenplanerEngine.getLandmarkByID(id);
            if (mark != null) {
                mark.setAltitude(height);
            }

            LOG.info(String.format("Feedback zu Landmark-Height %d: %d übermittelt", id, height));
            return true;
        } else
            return showFeedbackNotSucessfull();
    }

    @Override
    public boolean setLandmarkName(long ID, String newName, String comment) {
        return false;
    }

    /**
     * Creates and stores an empty set on first use of a mode, so it never returns null and callers
     * can add to the result at once.
     */
    private synchronized HashSet<FeedbackInfo> getFeedbackInfos(String mode) {
        HashSet<FeedbackInfo> rc = hsFeedbackInfos.get(mode);
        if (rc == null) {
            rc = new HashSet<>();
            hsFeedbackInfos.put(mode, rc);
        }
        return rc;
    }

    /**
     * Setzt die Feedback-Infos in die Karte ein, die beim letzten Beenden der TP noch
     * nicht wirksam geworden sind und nun wirksam werden
     *
     * @param map Map in der die Feedbacks eingesetzt werden sollen
     */
    private synchronized void applyFeedbackInfos(RegionMap map) {
        // Applies entries of four modes: ORTSIZE, PATHSTATE, PATH_EXCLUDEFROMROUTING and
        // PATH_ONEWAY. An entry older than keepTime, or one the loaded data already matches, is
        // removed; otherwise it is applied and kept.
        long now = System.currentTimeMillis();
        // 4 Wochen
        long keepTime = 2419200000L;

        // OrtsSize-Infos anwenden und wenn sie angewendet wurden oder sie veraltet
        // sind, können FeedbackInfos zur Löschung eingetragen werden
        HashSet<FeedbackInfo> ortsSizeInfos = getFeedbackInfos("ORTSIZE");
        if (ortsSizeInfos != null) {
            List<FeedbackInfo> listObsolete = new ArrayList<>();
            for (FeedbackInfo info : ortsSizeInfos) {
                // Example: an entry stored 30 days ago is older than keepTime and is dropped
                // without being applied.
                if (now - info.getTime() > keepTime)
                    listObsolete.add(info);
                else {
                    // Landmarks that are not in this map are left alone, and their entries stay
                    // stored for maps loaded later.
                    Landmark mark = map.getLandmarkByID(info.getId());
                    if (mark != null) {
                        // The value was stored as String.valueOf(size), so it parses back to an
                        // int.
                        int newval = Integer.parseInt(info.getValue());
                        if (mark.getSize() == newval) {
                            // Die neue Info ist schon in den Daten enthalten
                            listObsolete.add(info);
                        } else {
                            // Anwenden
                            mark.setSize(newval);
                        }
                    }
                }
            }

            // Veraltete entfernen
            for (FeedbackInfo element : listObsolete) {
                FeedbackInfo info = element;
                ortsSizeInfos.remove(info);
            }
        }

        // PathState-Infos anwenden und wenn sie angewendet wurden oder sie veraltet
        // sind, können FeedbackInfos zur Löschung eingetragen werden
        HashSet<FeedbackInfo> pathStateInfos = getFeedbackInfos("PATHSTATE");
        if (pathStateInfos != null) {
            List<FeedbackInfo> listObsolete = new ArrayList<>();
            for (FeedbackInfo info : pathStateInfos) {
                if (now - info.getTime() > keepTime)
                    listObsolete.add(info);
                else {
                    // Entries for paths outside this map stay stored untouched.
                    Path path = map.getPathByID(info.getId());
                    if (path != null) {
                        int newval = Integer.parseInt(info.getValue());
                        if (path.getState() == newval) {
                            // Die neue Info ist schon in den Daten enthalten
                            listObsolete.add(info);
                        } else {
                            // Anwenden
                            path.setState(newval);
                        }
                    }
                }
            }

            // Veraltete entfernen
            for (FeedbackInfo element : listObsolete) {
                FeedbackInfo info = element;
                pathStateInfos.remove(info);
            }
        }

        // PathExcludeFromRouting-Infos anwenden und wenn sie angewendet wurden oder sie
        // veraltet
        // sind, können FeedbackInfos zur Löschung eingetragen werden
        HashSet<FeedbackInfo> pathExcludeFromRoutingInfos = getFeedbackInfos("PATH_EXCLUDEFROMROUTING");
        if (pathExcludeFromRoutingInfos != null) {
            List<FeedbackInfo> listObsolete = new ArrayList<>();
            for (FeedbackInfo info : pathExcludeFromRoutingInfos) {
                if (now - info.getTime() > keepTime)
                    listObsolete.add(info);
                else {
                    Path path = map.getPathByID(info.getId());
                    if (path != null) {
                        int newval = Integer.parseInt(info.getValue());
                        // A value of 1 means the path is excluded from routing and any other value
                        // means it is included. The state is written as additional data "EXRT"
                        // with "1" or "0".
                        if (newval == 1) {
                            if (path.excludeFromRouting()) {
                                // Die neue Info ist schon in den Daten enthalten
                                listObsolete.add(info);
                            } else {
                                // Anwenden
                                path.addAdditionalData("EXRT", "1");
                            }
                        } else {
                            if (!path.excludeFromRouting()) {
                                // Die neue Info ist schon in den Daten enthalten
                                listObsolete.add(info);
                            } else {
                                // Anwenden
                                path.addAdditionalData("EXRT", "0");
                            }
                        }
                    }
                }
            }

            // Veraltete entfernen
            for (FeedbackInfo element : listObsolete) {
                FeedbackInfo info = element;
                pathExcludeFromRoutingInfos.remove(info);
            }
        }

        // Path  oneway-Infos anwenden und wenn sie angewendet wurden oder sie
        // veraltet sind, können FeedbackInfos zur Löschung eingetragen werden
        HashSet<FeedbackInfo> pathOnewayInfos = getFeedbackInfos("PATH_ONEWAY");
        if (pathOnewayInfos != null) {
            List<FeedbackInfo> listObsolete = new ArrayList<>();
            for (FeedbackInfo info : pathOnewayInfos) {
                if (now - info.getTime() > keepTime)
                    listObsolete.add(info);
                else {
                    Path path = map.getPathByID(info.getId());
                    if (path != null) {
                        int newval = Integer.parseInt(info.getValue());
                        // getOneWay is compared with the stored int, but the setter needs a Path2
                        // and a short.
                        if (path.getOneWay() == newval) {
                            // Die neue Info ist schon in den Daten enthalten
                            listObsolete.add(info);
                        } else {
                            // Anwenden
                            ((Path2) path).setOneWay((short) newval);
                        }
                    }
                }
            }

            // Veraltete entfernen
            for (FeedbackInfo element : listObsolete) {
                FeedbackInfo info = element;
                pathOnewayInfos.remove(info);
            }
        }
    }

    @Override
    public boolean setPathState(long id, int state) {
        // Same flow as setLandmarkSize, with object type "PFAD" and the engine's live path updated
        // on success.
        HashSet<FeedbackInfo> pathStateInfos = getFeedbackInfos("PATHSTATE");

        FeedbackInfo info = new FeedbackInfo("PFAD", "PATHSTATE", id, String.valueOf(state));
        if (sendFeedback(info)) {
            // OK, hat geklappt, schreiben wir die Info in die Liste, die der
            // Client beim Zeichnen benutzt
            pathStateInfos.add(info);

            // update auch im TPE
            Path path = TourenplanerEngine.getPathByID(id);
            if (path != null) {
                path.setState(state);
            }

            LOG.info(String.format("Feedback zu Path %d: %d übermittelt", id, state));
            return true;
        } else
            return showFeedbackNotSucessfull();
    }

    @Override
    public boolean setPathFerry(long id, int state) {
        // Stored under mode "PATH_FERRY"; the engine's path is cast to Path2 to set the ferry
        // flag.
        HashSet<FeedbackInfo> pathStateInfos = getFeedbackInfos("PATH_FERRY");

        FeedbackInfo info = new FeedbackInfo("PFAD", "PATH_FERRY", id, String.valueOf(state));
        if (sendFeedback(info)) {
            // OK, hat geklappt, schreiben wir die Info in die Liste, die der
            // Client beim Zeichnen benutzt
            pathStateInfos.add(info);

            // update auch im TPE
            Path2 path = (Path2) TourenplanerEngine.getPathByID(id);
            if (path != null) {
                path.setFerry((short) state);
            }

            LOG.info(String.format("Feedback zu Ferry %d: %d übermittelt", id, state));
            return true;
        } else
            return showFeedbackNotSucessfull();
    }

    @Override
    public boolean setPathOneWay(long id, int state) {
        // Stored under "PATH_ONEWAY", the same mode applyFeedbackInfos reapplies on later map
        // loads.
        HashSet<FeedbackInfo> pathStateInfos = getFeedbackInfos("PATH_ONEWAY");

        FeedbackInfo info = new FeedbackInfo("PFAD", "PATH_ONEWAY", id, String.valueOf(state));
        if (sendFeedback(info)) {
            // OK, hat geklappt, schreiben wir die Info in die Liste, die der
            // Client beim Zeichnen benutzt
            pathStateInfos.add(info);

            // update auch im TPE
            Path2 path = (Path2) TourenplanerEngine.getPathByID(id);
            if (path != null) {
                path.setOneWay((short) state);
            }

            LOG.info(String.format("Feedback zu Einbahn %d: %d übermittelt", id, state));
            return true;
        } else
            return showFeedbackNotSucessfull();
    }

    @Override
    public boolean setPathForbidden(long id, int state) {
        // Stored under "PATH_FORBIDDEN"; the engine's path is cast to Path2 to set the forbidden
        // flag.
        HashSet<FeedbackInfo> pathStateInfos = getFeedbackInfos("PATH_FORBIDDEN");

        FeedbackInfo info = new FeedbackInfo("PFAD", "PATH_FORBIDDEN", id, String.valueOf(state));
        if (sendFeedback(info)) {
            // OK, hat geklappt, schreiben wir die Info in die Liste, die der
            // Client beim Zeichnen benutzt
            pathStateInfos.add(info);

            // update auch im TPE
            Path2 path = (Path2) TourenplanerEngine.getPathByID(id);
            if (path != null) {
                path.setForbidden((short) state);
            }

            LOG.info(String.format("Feedback zu verbotener Straße %d: %d übermittelt", id, state));
            return true;
        } else
            return showFeedbackNotSucessfull();
    }

    @Override
    public boolean setPathExcludeFromRouting(long id, int state) {
        // Stored under "PATH_EXCLUDEFROMROUTING". The live path gets "EXRT" set to the state as
        // text, the same key applyFeedbackInfos writes.
        HashSet<FeedbackInfo> pathStateInfos = getFeedbackInfos("PATH_EXCLUDEFROMROUTING");

        FeedbackInfo info = new FeedbackInfo("PFAD", "PATH_EXCLUDEFROMROUTING", id, String.valueOf(state));
        if (sendFeedback(info)) {
            // OK, hat geklappt, schreiben wir die Info in die Liste, die der
            // Client beim Zeichnen benutzt
            pathStateInfos.add(info);

            // update auch im TPE
            Path2 path = (Path2) TourenplanerEngine.getPathByID(id);
            if (path != null) {
                path.addAdditionalData("EXRT", String.valueOf(state));
            }

            LOG.info(String.format("Feedback zu Routingausschluss %d: %d übermittelt", id, state));
            return true;
        } else
            return showFeedbackNotSucessfull();
    }

    @Override
    public boolean setPathAuthor(long ID, String author) {
        return false;
    }

    @Override
    public boolean setPathPriority(long ID, int priority) {
        return false;
    }

    @Override
    public int getNextOrtsID() {
        return 0;
    }

    @Override
    public int getNextPathID() {
        return 0;
    }

    @Override
    public List<Region> loadAllRegions(List<String> criteria) throws Exception {
        return null;
    }

    @Override
    public List<String[]> getAuthorStatistics() {
        // Returns null when authorstats.gz cannot be read.
        List<String[]> list = null;
        String filename = directory + "authorstats.gz";
        try {
            ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(filename)));
            list = (List<String[]>) in.readObject();
            in.close();
        } catch (Exception e) {
            LOG.error("Fehler beim Lesen von: {}", filename, e);
        }
        return list;
    }

    @Override
    public HashMap<String, String> getAuthorNames() {
        // Returns null when authors.gz cannot be read.
        HashMap<String, String> authorNames = null;
        String filename = directory + "authors.gz";
        try {
            ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(filename)));
            authorNames = (HashMap<String, String>) in.readObject();
            in.close();
        } catch (Exception e) {
            LOG.error("Fehler beim Lesen von: {}", filename, e);
        }
        return authorNames;
    }

    public void loadVersions() {
        connectionError = false;
        LOG.info("loadVersions,  Directory: '{}'", directory);

        try {
            // The proxy settings are written into JVM-wide system properties and so affect every
            // later HTTP URL connection in the process.
            String proxyHost = UserSettings.getInstance().key_HTTP_PROXY_HOST.get();
            String proxyPort = UserSettings.getInstance().key_HTTP_PROXY_PORT.get();

            if (OtherUtils.isValid(proxyHost)) {
                Properties systemSettings = System.getProperties();
                systemSettings.put("http.proxyHost", proxyHost);
                // The port is set only together with a valid host and only when it is non-empty.
                if ((proxyPort != null) && (proxyPort.length() > 0)) {
                    systemSettings.put("http.proxyPort", proxyPort);
                }
                System.setProperties(systemSettings);
            }

            // The data format version is part of the URL path, so the list that is fetched belongs
            // to the format this client reads.
            URL datasheeturl = new URL(
                    "http://www.routeplanner.example/data/tp/" + TourenplanerApp.DATAFILE_VERSION + "/version.xml");

            fileinfos = new ArrayList<>();
            InputStream in = datasheeturl.openStream();
            SAXBuilder parser = new SAXBuilder();

            Document doc = parser.build(in);
            org.jdom2.Element root = doc.getRootElement();
            List<org.jdom2.Element> children = root.getChildren();
            String name;
            String size;
            String id;
            // Each child is read by its sub-elements name, size and id; the child's own element
            // name then decides what is done with them.
            for (org.jdom2.Element child : children) {
                name = null;
                size = null;
                id = null;
                String childname = child.getName();
                for (Element att : child.getChildren()) {
                    String attname = att.getName();
                    if ("name".equals(attname))
                        name = getInhalt(att);
                    else if ("size".equals(attname))
                        size = getInhalt(att);
                    else if ("id".equals(attname))
                        id = getInhalt(att);
                }
                // A file_info entry with a missing or non-numeric size or id makes Long.parseLong
                // throw, which ends the whole load in the catch below.
                if ("file_info".equals(childname))
                    fileinfos.add(new QDFileInfo(name, Long.parseLong(size), Long.parseLong(id)));
                else if ("currentversion".equals(childname))
                    currentVersion = Long.parseLong(child.getText());
                else if ("feedbackurl".equals(childname))
                    FEEDBACK_URL = child.getText();
                else if ("statisticsurl".equals(childname))
                    STATISTICS_URL = child.getText();
            }

            in.close();

            // Reset only after the list was parsed, so a failed fetch keeps the previous update
            // list and byte count.
            filesThatNeedUpdate = new ArrayList<>();
            updateBytes = 0;

            // A stored serial of 0 or less turns off the version criterion below, leaving only the
            // missing-file and size checks.
            long lastserial = UserSettings.getInstance().key_UPDATE_LASTSERIAL.get();
            for (int i = 0; i < this.fileinfos.size(); i++) {
                QDFileInfo fileinfo = fileinfos.get(i);
                String s = directory + fileinfo.getName();
                // Names in the version list may lack ".gz"; the suffix is added before the local
                // file is checked.
                if (!s.endsWith(".gz"))
                    s += ".gz";
                File file = new File(s);

                // Update nötig, wenn die Datei fehlt, ihre Größe abweicht oder
                // die Datenversion neuer als die zuletzt geladene ist
                if (!file.exists() || file.length() != fileinfo.getSize()
                        || (lastserial > 0 && TourenplanerApp.DATAFILE_VERSION > lastserial)) {
                    if (LOG.isDebugEnabled()) {
                        String sReason = "";
                        if (!file.exists())
                            LOG.debug("New: '{}' , Reason: does not exist", s);
                        else {
                            if (Math.abs(file.length() - fileinfo.getSize()) > 1)
                                sReason = "Size: " + Math.abs(file.length() - fileinfo.getSize());
                            else if (lastserial > 0 && TourenplanerApp.DATAFILE_VERSION > lastserial)
                                sReason = "lastserial: " + lastserial + " - " + TourenplanerApp.DATAFILE_VERSION;
                            LOG.debug("Update: '{}', new: {}, old: {}, Reason: {}", s,
                                    fileinfo.getSize(), file.length(), sReason);
                        }
                    }
                    filesThatNeedUpdate.add(fileinfo);
                    updateBytes += fileinfo.getSize();
                }
            }

        } catch (Exception e) {
            // Any failure, network or parse, counts as being offline.
            connectionError = true;
            // Die Versionsübersicht konnte nicht gelesen werden, also
            // gehen wir davon aus, dass wir offline sind
            LOG.error("ERROR in loadVersions: {} {}", e.getCause(), e.getMessage());
        }
    }

    /**
     * Returns the text of the last Text node directly inside the element, or null if there is
     * none. Example: <name>a<b/>c</name> gives "c".
     */
    public static String getInhalt(org.jdom2.Element element) {
        String rc = null;
        List<Content> list = element.getContent();
        Iterator<Content> listiterator = list.iterator();
        Object obj;
        while (listiterator.hasNext()) {
            obj = listiterator.next();
            if (obj instanceof Text)
                rc = ((Text) obj).getText();
        }
        return rc;
    }

    /**
     * An inner, non-static class, so each instance keeps a reference to the FileDataSource that
     * created it. It holds one file_info entry of the version list.
     */
    public class QDFileInfo {
        final String name;
        final long size;
        final long regionid;

        public QDFileInfo(String name, long size, long regionid) {
            super();
            this.name = name;
            this.size = size;
            this.regionid = regionid;
        }

        public String getName() {
            return name;
        }

        public long getSize() {
            return size;
        }

        /**
         * The region is looked up in the engine on each call, by the id read from the version
         * list.
         */
        public Region getRegion() {
            return TourenplanerEngine.getInstance().getRegionByID(regionid);
        }

        @Override
        public String toString() {
            return "FileDataSource.QDFileInfo(name=" + this.getName() + ", size=" + this.getSize() + ", regionid="
                    + this.regionid + ")";
        }

    }

    private synchronized void loadFeedbackInfo() {
        String filename = directory + "feedback.gz";
        File test = new File(filename);
        // Without a feedback file the map keeps its current contents, an empty map on a fresh
        // instance.
        if (!test.exists())
            return;
        try {
            ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(filename)));
            // Replaces the whole map with the stored one. On a read failure the previous map stays
            // and the error goes into the application's error info list.
            hsFeedbackInfos = (HashMap<String, HashSet<FeedbackInfo>>) in.readObject();
            in.close();
        } catch (Exception e) {
            List<String> errorInfo = TourenplanerApp.getApplicationInstance().errorInfo;
            errorInfo.add("Fehler beim Lesen von: " + filename);
            errorInfo.add("    " + e.toString());
            errorInfo.add("    " + e.getStackTrace()[0].toString());
            e.printStackTrace();
        }
    }

    private synchronized void saveFeedbackInfo() {
        String filename = directory + "feedback.gz";
        try {
            // Overwrites feedback.gz completely with the current map each time.
            ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(filename)));
            out.writeObject(hsFeedbackInfos);
            out.close();
        } catch (Exception e) {
            LOG.error("Fehler beim Schreiben von: " + filename);
            List<String> errorInfo = TourenplanerApp.getApplicationInstance().errorInfo;
            errorInfo.add("Fehler beim Schreiben von: " + filename);
            errorInfo.add("    " + e.toString());
            errorInfo.add("    " + e.getStackTrace()[0].toString());
            e.printStackTrace();
        }
    }

    public static boolean sendFeedback(FeedbackInfo info) {
        boolean rc = false;
        // Only the value is URL-encoded, with the one-argument URLEncoder.encode that uses the
        // platform default charset. The installation id is sent as QID.
        String url = FEEDBACK_URL + "OBJECTTYPE=" + info.getObjecttype() + "&ID=" + info.getId() + "&MODE="
                + info.getMode()
                + "&VAL=" + URLEncoder.encode(info.getValue()) + "&QID="
                + TourenplanerApp.getApplicationInstance().getElbelioId();
        try {
            String proxyHost = UserSettings.getInstance().key_HTTP_PROXY_HOST.get();
            String proxyPort = UserSettings.getInstance().key_HTTP_PROXY_PORT.get();
            // Sets the same JVM-wide proxy properties as loadVersions, here with a plain non-empty
            // test on the host.
            if (proxyHost != null && proxyHost.length() > 0) {
                Properties systemSettings = System.getProperties();
                systemSettings.put("http.proxyHost", proxyHost);
                if ((proxyPort != null) && (proxyPort.length() > 0)) {
                    systemSettings.put("http.proxyPort", proxyPort);
                }
                System.setProperties(systemSettings);
            }

            URL loginURL = new URL(url);
            InputStream in = loginURL.openStream();
            long time = System.currentTimeMillis();

            LineNumberReader inreader = new LineNumberReader(new InputStreamReader(in));

            String sZeile;
            // Stops at the first line that is "OK" (case-insensitive, trimmed), at end of stream,
            // or once 2000 ms have passed since the connection opened. The time is checked only
            // between lines.
            while ((sZeile = inreader.readLine()) != null && !rc && (System.currentTimeMillis() - time < 2000)) {
                sZeile = sZeile.trim();
                if ("OK".equalsIgnoreCase(sZeile)) {
                    rc = true;
                }
            }
            if (!rc)
                LOG.info("Feedback ({}) timed out", url);

            in.close();
        } catch (Exception e) {
            // Any exception is recorded in the application's error info list and leads to a false
            // result.
            List<String> errorInfo = TourenplanerApp.getApplicationInstance().errorInfo;
            errorInfo.add("Fehler beim Feedback-Senden: " + url);
            errorInfo.add("    " + e.toString());
            errorInfo.add("    " + e.getStackTrace()[0].toString());
            e.printStackTrace();
        }
        return rc;
    }

    @Override
    public LocationReferenceList listLocationReferences() {
        // Entries are copied into a fresh list; when the file cannot be read, the empty initial
        // list is copied and an empty result is returned.
        LocationReferenceList list = new LocationReferenceList();
        LocationReferenceList rc = new LocationReferenceList();

        String filename = directory + "locationreferences.gz";
        try {
            ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(filename)));
            list = (LocationReferenceList) in.readObject();
            in.close();
        } catch (Exception e) {
            LOG.error("Fehler beim Lesen von: {}", filename, e);
        }
        list.forEach(rc::add);

        return rc;
    }

    @Override
    public List<LocationRegion> listLocationRegions() {
        // Returns null when locationRegions.gz cannot be read.
        List<LocationRegion> list = null;
        String filename = directory + "locationRegions.gz";
        try {
            ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(filename)));
            list = (List<LocationRegion>) in.readObject();
            in.close();
        } catch (Exception e) {
            LOG.error("Fehler beim Lesen von {}: {}", filename, e);
        }
        return list;
    }

    @Override
    public void saveFeedbackInfo(FeedbackInfo info) {
    }

    @Override
    public List<ImportVersion> listVersions() {
        // Returns an empty list when versions.gz cannot be read; only the file name is logged,
        // without the exception.
        List<ImportVersion> list = new ArrayList<>();

        String filename = directory + "versions.gz";
        try {
            ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(filename)));
            list = (List<ImportVersion>) in.readObject();
            in.close();
        } catch (Exception e) {
            LOG.error("Fehler beim Lesen von: " + filename);
        }

        return list;
    }

    /**
     * Collapses each run of CR and LF characters into one "__<>__" marker so the text fits into
     * one line. Example: "a\r\nb\n\nc" gives "a__<>__b__<>__c".
     */
    public String correctNewlines(String in) {
        StringBuffer sbOut = new StringBuffer();
        char ch;
        boolean bHabeNewline = false;

        for (int i = 0; i < in.length(); i++) {
            ch = in.charAt(i);
            if (ch == '\r' || ch == '\n') {
                // The flag suppresses a second marker for the following characters of the same
                // line-break run, such as the LF of a CRLF pair.
                if (!bHabeNewline) {
                    sbOut.append("__<>__");
                }
                bHabeNewline = true;
            } else {
                bHabeNewline = false;
                sbOut.append(ch);
            }
        }
        return sbOut.toString();
    }
}
