package de.elbelio.tourenplaner.client;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import de.elbelio.tourenplaner.client.data.TourenplanerDataSource;
import de.elbelio.tourenplaner.client.gui.DrawSettings;
import de.elbelio.tourenplaner.client.gui.GPSPathEditDialog;
import de.elbelio.tourenplaner.client.gui.IMapPanelInterface;
import de.elbelio.tourenplaner.client.gui.MapPanel;
import de.elbelio.tourenplaner.client.gui.QFileDialog;
import de.elbelio.tourenplaner.client.gui.dialog.PathProfileDialog;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Pathlike;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.common.map.RegionMap;
import de.elbelio.tourenplaner.common.map.UserLandmark;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;
import de.elbelio.tourenplaner.common.util.HourglassReset;
import de.elbelio.tourenplaner.common.util.OtherUtils;
import de.elbelio.tourenplaner.common.util.QDSwing;
import de.elbelio.tourenplaner.dataimport.ImportWriter;
import de.elbelio.tourenplaner.dataimport.ImportedData;
import de.elbelio.tourenplaner.dataimport.ImportedPath;
import de.elbelio.tourenplaner.dataimport.csv.CSVImport;
import de.elbelio.tourenplaner.dataimport.gps.GPSImport;
import de.elbelio.tourenplaner.dataimport.gps.GPXImport;
import de.elbelio.tourenplaner.dataimport.gps.GarminHstImport;
import de.elbelio.tourenplaner.dataimport.gps.GoogleEarthKMLImport;
import de.elbelio.tourenplaner.dataimport.gps.QDImport;
import de.elbelio.tourenplaner.dataimport.kml.KMLImport;
import de.elbelio.tourenplaner.tools.FITDecoder;
import de.elbelio.tourenplaner.tools.GarminMapGenerator;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JWindow;
import javax.swing.filechooser.FileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TourenplanerApp extends JWindow implements ActionListener {

    private static final Logger LOG = LoggerFactory.getLogger(TourenplanerApp.class);

    private static final String[] GPS_EXTENSIONS = new String[]{".kml", ".kmz", ".gpx", ".tcx", ".hst", ".crs", ".fit"};

    public final JFrame mainwnd = new JFrame();

    private MapPanel mainMapPanel = null;

    /**
     * current UI state
     */
    public UiState uiState = new UiState(this);

    /**
     * GPS data
     */
    public ImportedData importeddata = null;

    /**
     * GPS track edit dialog box
     */
    private GPSPathEditDialog editdialog = null;

    TourenplanerDataSource datasource = null;

    public void onAdminSetPathToZeroInterval(ActionEvent e, String param, String itemUuid) {
        List<Path> paths = uiState.getSelectedPaths();
        if (paths.size() == 0) {
            // just the reminder to select at least one path
            JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_NOPATHSSELECTED"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
        } else if (paths.size() != 1) {
            JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_MULTIPLE_PATHS_SELECTED"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
        }
    }

    public void onAdminImportKML(ActionEvent e, String param, String itemUuid) {
        final QFileDialog selection = QFileDialog.filesReadDialogOnlyExisting(new File(UserSettings.getInstance().key_PATH_IMPORTGPXDIR.get()), "Google Earth files (*.kml, *.kmz)", ImmutableList.of("kml", "kmz"));
        if (!selection.isPresent()) {
            return;
        }
        // save directory for the next time
        UserSettings.getInstance().key_PATH_IMPORTGPXDIR.set(selection.firstOrNull().getParent());

        for (File file : selection.selected()) {
            final String filename = file.getAbsolutePath();
            KMLImport kmlimport = new KMLImport(datasource);
            HashSet<Region> affectedRegions = kmlimport.loadKMLFile(filename, TourenplanerEngine.getLoadedMaps(), TourenplanerEngine.getInstance().getCountryList());
            if (affectedRegions != null) {
                for (Region region : affectedRegions) {
                    TourenplanerEngine.getInstance().reloadRegion(region);
                }
            }
        }
    }

    public void onAdminNormalisePath(ActionEvent e, String param, String itemUuid) {
        List<Path> selectedPaths = uiState.getSelectedPaths();
        if (selectedPaths == null) {
            // just the reminder to select at least one path
            JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_NOPATHSSELECTED"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
        } else {
            for (Pathlike path : selectedPaths) {
                LOG.debug(GarminMapGenerator.normalizePath(path, 5));
            }
        }
    }

    public void onAdminDeletePath(ActionEvent e, String param, String itemUuid) {
        List<Path> selectedPaths = uiState.getSelectedPaths();
        if (selectedPaths == null) {
            // just the reminder to select at least one path
            JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_NOPATHSSELECTED"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
        } else {
            boolean quiet = param != null && (param.indexOf("quiet") > -1); // quiet mode: no question
            int rc = 0; // stays zero in quiet mode
            if (!quiet)
                rc = JOptionPane.showOptionDialog(this, TPStrings.get("ADMIN_REALLYDELETEPATH"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, getImageIcon("help2_48.png"), QDSwing.dialogOptionsYesNo(), null);
            if (rc == 0) {
                List<RegionMap> allchangedmaps = new ArrayList<>();
                for (Path path : selectedPaths) {
                    ImportWriter importwriter = new ImportWriter(datasource);
                    importwriter.init();
                    importwriter.deletePath(path);
                    List<RegionMap> maps = TourenplanerEngine.getLoadedMaps().getMapsContainingPath(path);
                    for (int j = 0; j < maps.size(); j++) {
                        RegionMap map = maps.get(j);
                        map.deletePath(path);
                        if (quiet && !allchangedmaps.contains(map)) {
                            allchangedmaps.add(map);
                        }
                    }
                }

                uiState.resetSelectedPaths();
                if (param != null && (param.indexOf("noreload") == -1)) {
                    for (RegionMap map : allchangedmaps) {
                        // reload the whole region
                        TourenplanerEngine.getLoadedMaps().remove(map);
                        loadRegion(map.getRegion().getCountry().getID(), map.getRegion().getID(), Extent.everywhere, reloaded -> repaintActivePanel(), null);
                    }
                }

                repaintActivePanel();
            }
        }
    }

    public void onAdminDumpPath(ActionEvent e, String param, String itemUuid) {
        List<Path> selectedPaths = uiState.getSelectedPaths();
        if (selectedPaths == null) {
            // just the reminder to select at least one path
            JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_NOPATHSSELECTED"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
        } else if (selectedPaths.size() > 1) {
            // just the reminder to select at most one path
            JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_MULTIPLE_PATHS_SELECTED"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
        } else {
            Pathlike path = selectedPaths.get(0);
        }
    }

    public void onAdminShowPathProfile(ActionEvent e, String param, String itemUuid) {
        List<Path> selectedPaths = uiState.getSelectedPaths();
        if (selectedPaths == null) {
            // just the reminder to select at least one path
            JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_NOPATHSSELECTED"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
        } else if (selectedPaths.size() > 1) {
            // just the reminder to select at most one path
            JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_MULTIPLE_PATHS_SELECTED"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
        } else {
            // the profile dialog
            PathProfileDialog profiledialog = new PathProfileDialog(mainwnd, selectedPaths);
            profiledialog.setTitle(TPStrings.get("COMMON_MSGBOX_TITLE"));
            profiledialog.setResizable(false);
            profiledialog.setModal(true);
            profiledialog.setVisible(true);
        }
    }

    public void onAdminSplitPath(ActionEvent e, String param, String itemUuid) {
        // we need one and only one path selected for being split
        List<Path> selectedPaths = uiState.getSelectedPaths();
        // and we need one landmark to split at
        Landmark currentitem = uiState.landmarkForNonRouting();

        if ((selectedPaths == null) || (selectedPaths.size() == 0)) {
            // just the reminder to select at least one path
            JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_NOPATHSSELECTED"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
            return;
        }
        if (selectedPaths.size() > 1) {
            // just the reminder to select at most one path
            JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_MULTIPLE_PATHS_SELECTED"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
            return;
        }
        if (currentitem == null) {
            // just the reminder to mark an exact position between the startpoint and the endpoint
            JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("MSG_GOOGLEEARTH_HOWTO"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
            return;
        }

        // distance between the landmark and the closest point of the path
        Path path = selectedPaths.get(0);
        Point2D.Double point = currentitem.getPosition();
        Point2D.Double posMinimal = path.findClosestNear(point, null);
        double dist = CoordinateUtils.getRealDistance(currentitem.getPosition(), posMinimal);

        if (dist > 100.0) {
            int rc = JOptionPane.showOptionDialog(this, TPStrings.get("QUESTION_SPLITPATH_LONGDISTANCE"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, getImageIcon("help2_48.png"), QDSwing.dialogOptionsYesNo(), null);
            if (rc == 1) {
                return;
            }
        }
        if ((path.getId() > 0) && (currentitem instanceof UserLandmark)) {
            JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ADMIN_NOSPLITATUSERLANDMARKS"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
            return;
        }
        path.prepareSplitAtWaypoint(currentitem);


        List<Path> splitpaths = path.splitAtWaypointNeu(currentitem);
        if ((splitpaths != null) && (splitpaths.size() == 2)) {
            ImportWriter importwriter = new ImportWriter(datasource);
            importwriter.init();
            for (Path newpath : splitpaths) {
                // copy author and state of the old path to the new ones
                newpath.setAuthor(path.getAuthor());
                newpath.setState(path.getState());
                // split paths without start or end point are not saved
                if (newpath.getStartPoint() == null || newpath.getEndPoint() == null) {
                    continue;
                }
                //   save the new ones
                importwriter.savePath(newpath);
                // and we register the paths
                TourenplanerEngine.getInstance().registerPath(newpath, true);
            }
            // now really delete the old path from the database
            onAdminDeletePath(e, "quiet,noreload", null);
            uiState.resetSelectedPaths();
            TourenplanerEngine.getInstance().deregisterPath(path);

            repaintActivePanel();
        } else {
            // the path could not be split at this position
            JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_PATH_CANNOT_BESPLIT"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
        }
    }

    public void onAdminResetGPX(ActionEvent e, String param, String itemUuid) {
        importeddata = null;
        uiState.gpsEditLandmark = null;
        repaintActivePanel();
        if (editdialog != null) {
            editdialog.dispose();
            editdialog = null;
        }
    }

    public void onAdminLoadCSV(ActionEvent e, String param, String itemUuid) {
        Optional<File> selection = QFileDialog.fileReadDialog(
                new File(UserSettings.getInstance().key_PATH_LOADGPXDIR.get()),
                null, "CSV files (*.csv, *.txt)", ImmutableList.of("csv", "txt"), QFileDialog.requireExistingFile);
        if (!selection.isPresent()) {
            return;
        }
        // save directory for the next time
        UserSettings.getInstance().key_PATH_LOADGPXDIR.set(selection.get().getParent());

        final String filename = selection.get().getAbsolutePath();


        CSVImport csvimport = new CSVImport(datasource);
        csvimport.loadCSVFile(filename);

        importeddata = new ImportedData();
        List<ImportedPath> list = new ArrayList<>();
        list.add(new ImportedPath(csvimport.path));
        importeddata.setImportedPaths(list);

        IMapPanelInterface panel = getActiveMapPanel();
        if (panel != null) {
            panel.zoomTo(importeddata.getExtent());
        }

    }

    public void onAdminLoadGPSFile(ActionEvent e, String param, String itemUuid) {
        QFileDialog selection = QFileDialog.filesReadDialogOnlyExisting(
                new File(UserSettings.getInstance().key_PATH_LOADGPXDIR.get()),
                String.format("GPS files (%s)", getGpsExtensions()),
                Arrays.stream(GPS_EXTENSIONS).map(x -> x.startsWith(".") ? x.substring(1) : x).collect(Collectors.toList())
        );
        if (!selection.isPresent()) {
            return;
        }
        // save directory for the next time
        UserSettings.getInstance().key_PATH_LOADGPXDIR.set(selection.firstOrNull().getParent());

        List<String> absolutePaths = selection.selected().stream().map(File::getAbsolutePath).collect(Collectors.toList());
        loadGpsFile(absolutePaths, "0".equals(param));
    }

    private String getGpsExtensions() {
        final StringBuilder sb = new StringBuilder();
        for (String ext : GPS_EXTENSIONS) {
            sb.append(ext);
            sb.append(", ");
        }
        sb.setLength(sb.length() - 2);
        return sb.toString();
    }

    private void loadGpsFile(List<String> filenames, boolean clearData) {
        final HourglassReset hourglassReset = HourglassReset.hourglassCursor();

        this.uiState.drawsettings.setMarkPathMode(1);
        DrawSettings.markedPathColor = Color.ORANGE;

        for (int i = 0; i < filenames.size(); i++) {
            String filename = filenames.get(i);
            LOG.info("Loading GPS file: {}", filename);

            final String fname = filename.toLowerCase();
            GPSImport gpsimport;
            if (fname.endsWith(".kmz") || fname.endsWith(".kml")) {
                gpsimport = new GoogleEarthKMLImport();
            } else if (fname.endsWith(".gpx")) {
                gpsimport = new GPXImport();
            } else if (fname.endsWith(".hst") || fname.endsWith(".tcx") || fname.endsWith(".crs")) {
                gpsimport = new GarminHstImport();
            } else if (fname.endsWith(".fit")) {
                gpsimport = new FITDecoder();
            } else {
                JOptionPane.showMessageDialog(
                        mainMapPanel, TPStrings.get("ERROR_FILETYPE_NOTFOUND"), TPStrings.get("COMMON_MSGBOX_TITLE"),
                        JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png")
                );
                hourglassReset.done();
                return;
            }
            gpsimport.setFilename(filename);
            if (!gpsimport.doImport()) {
                continue;
            }
            boolean bClearGPSData = clearData && i == 0;
            if (bClearGPSData || (importeddata == null)) {
                importeddata = new ImportedData();
            }
            importeddata.setImportedPathsFromPathList(gpsimport.getPaths(), bClearGPSData);
            File file = new File(filename);
            importeddata.setFilename(file.getName());
            importeddata.setFilepath(file.getAbsolutePath());

            IMapPanelInterface panel = getActiveMapPanel();
            if (panel != null) {
                panel.zoomTo(importeddata.getExtent());
            }
        }
        if (UserSettings.getInstance().key_GPSDIALOG_SHOW.getBoolean()) {
            onAdminEditGPX(null, null, null);
        }
        hourglassReset.done();
    }

    public void onShowGPS_GPX(ActionEvent e, String param, String itemUuid) {
        onShowGPS(OtherUtils.getFileFilter(".gpx", "GPS Exchange Format (*.gpx)"), new GPXImport());
    }

    public void onShowGPS_KML(ActionEvent e, String param, String itemUuid) {
        onShowGPS(OtherUtils.getFileFilter(new String[]{".kml", ".kmz"}, "Google Earth files (*.kml, *.kmz)"), new GoogleEarthKMLImport());
    }

    public void onShowGPS_TCX(ActionEvent e, String param, String itemUuid) {
        onShowGPS(OtherUtils.getFileFilter(new String[]{".tcx", ".hst", ".crs"}, "Garmin Format (*.tcx, *.hst, *.crs))"), new GarminHstImport());
    }

    public void onShowGPS(FileFilter filter, GPSImport gpsimport) {
        String loadDir = UserSettings.getInstance().key_PATH_LOADGPXDIR.get();
        if (loadDir == null || "C:\\QD\\Daten".equals(loadDir) && !new File("C:\\QD\\Daten").isDirectory()) {
            loadDir = UserSettings.getInstance().key_PATH_TOURENDIR.get();
        }
        Optional<File> selection = QFileDialog.fileReadDialog(
                new File(loadDir),
                null, filter.getDescription(), QFileDialog.extensionsFromDescription(filter.getDescription()), QFileDialog.requireExistingFile);
        if (!selection.isPresent()) {
            return;
        }
        // save directory for the next time
        UserSettings.getInstance().key_PATH_LOADGPXDIR.set(selection.get().getParent());

        final String filename = selection.get().getAbsolutePath();
        gpsimport.setFilename(filename);
        if (!gpsimport.doImport()) {
            return;
        }

        importeddata = new ImportedData();
        importeddata.setImportedPathsFromPathList(gpsimport.getPaths(), true);
        Pathlike.getClimb(gpsimport.getPaths(), null);
        File file = new File(filename);
        importeddata.setFilename(file.getName());
        importeddata.setFilepath(file.getAbsolutePath());

        IMapPanelInterface panel = getActiveMapPanel();
        if (panel != null) {
            panel.zoomTo(importeddata.getExtent());
        }
    }

    public void onAdminLoadQDImport(ActionEvent e, String param, String itemUuid) {
        QFileDialog selection = QFileDialog.filesReadDialogOnlyExisting(
                new File(UserSettings.getInstance().key_PATH_LOADGPXDIR.get()),
                "QD Import Format (*.qdtp_imp)", ImmutableList.of("qdtp_imp")
        );
        if (!selection.isPresent()) {
            return;
        }
        // save directory for the next time
        UserSettings.getInstance().key_PATH_LOADGPXDIR.set(Iterables.getLast(selection.selected()).getParent());

        this.uiState.drawsettings.setMarkPathMode(1);
        DrawSettings.markedPathColor = Color.ORANGE;
        for (int i = 0; i < selection.selected().size(); i++) {
            File file = selection.selected().get(i);
            final String filename = file.getAbsolutePath();

            GPSImport gpsimport = new QDImport();
            gpsimport.setFilename(filename);
            if (!gpsimport.doImport()) {
                continue;
            }

            boolean bClearGPSData = false;
            if (!"1".equals(param) && i == 0) {
                bClearGPSData = true;
            }
            if (bClearGPSData || (importeddata == null)) {
                importeddata = new ImportedData();
            }
            importeddata.setImportedPathsFromPathList(gpsimport.getPaths(), bClearGPSData);
            importeddata.setFilename(file.getName());
            importeddata.setFilepath(file.getAbsolutePath());

            IMapPanelInterface panel = getActiveMapPanel();
            if (panel != null) {
                panel.zoomTo(importeddata.getExtent());
            }
        }
        onAdminEditGPX(null, null, null);
    }

    public void onAdminShowGPX(ActionEvent e, String param, String itemUuid) {
        if (importeddata == null) {
            return;
        }
        de.elbelio.tourenplaner.dataimport.gps.GPXTool gpxtool = new de.elbelio.tourenplaner.dataimport.gps.GPXTool();

        List<ImportedPath> list = importeddata.getImportedPaths();
        for (ImportedPath element : list) {
            gpxtool.addPath(element.getPath());
        }

        if (!"1".equals(param)) {
            importeddata = new ImportedData();
            importeddata.setImportedPathsFromPathList(gpxtool.getPaths(), !"1".equals(param));
            IMapPanelInterface panel = getActiveMapPanel();
            if (panel != null) {
                panel.zoomTo(importeddata.getExtent());
            }
        }
        // and create a kml file from the data
        final List<Path> paths = gpxtool.getPaths();
        if (paths.size() != 0) {
            String title = null;
            if (UserSettings.getInstance().key_GPSDIALOG_SHOW.getBoolean()) {
                // title from the affected regions
                gpxtool.compileCumulations();
                Set<Region> hsaffectedRegions = findAffectedRegions(paths);
                title = gpxtool.getGETitle(hsaffectedRegions);
            }
            saveKMLFile(gpxtool, title, null, false);
        } else {
            JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_NOPATHS_INCLUDED"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
        }
    }
}
