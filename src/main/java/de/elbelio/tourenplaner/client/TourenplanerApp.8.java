package de.elbelio.tourenplaner.client;

import de.elbelio.tourenplaner.client.data.DBDataSource;
import de.elbelio.tourenplaner.client.data.FileDataSource;
import de.elbelio.tourenplaner.client.data.TourenplanerDataSource;
import de.elbelio.tourenplaner.client.gui.AskForUpdateDialog;
import de.elbelio.tourenplaner.client.gui.DrawSettings;
import de.elbelio.tourenplaner.client.gui.IMapPanelInterface;
import de.elbelio.tourenplaner.client.gui.LandmarkReplacementDialog;
import de.elbelio.tourenplaner.client.gui.LegendPanel;
import de.elbelio.tourenplaner.client.gui.MapPanel;
import de.elbelio.tourenplaner.client.gui.PathInfoDialog;
import de.elbelio.tourenplaner.client.gui.SpeedOptionDialog;
import de.elbelio.tourenplaner.client.gui.UpdateDialog;
import de.elbelio.tourenplaner.client.gui.brouter.BrouterEmbedding;
import de.elbelio.tourenplaner.client.gui.options.DirectoryOptionsDialog;
import de.elbelio.tourenplaner.client.gui.options.ProcessUnconnectedLandmarksDialog;
import de.elbelio.tourenplaner.client.gui.options.StartOptionsDialog;
import de.elbelio.tourenplaner.common.audit.AuditService;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Pathlike;
import de.elbelio.tourenplaner.common.map.RegionMap;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.util.HourglassReset;
import de.elbelio.tourenplaner.common.util.OtherUtils;
import de.elbelio.tourenplaner.common.util.QDSwing;
import de.elbelio.tourenplaner.tools.ElbelioTool;
import de.elbelio.tourenplaner.tools.SearchState;
import java.awt.Color;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.function.Consumer;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JWindow;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TourenplanerApp extends JWindow implements ActionListener {
    private static final Logger LOG = LoggerFactory.getLogger(TourenplanerApp.class);
    public static long DATAFILE_VERSION = 6;

    public final JFrame mainwnd = new JFrame();
    private MapPanel mainMapPanel = null;
    public UiState uiState = new UiState(this);
    private Tour currentTour = new Tour();
    TourenplanerDataSource datasource = null;
    public boolean showScale = false;
    protected static TourenplanerApp app = null;
    private PathInfoDialog pathinfodialog = null;
    private final SearchState searcher = new SearchState(this);

    /**
     * Load a region and repaint the active panel after it is loaded. Unless the
     * active panel shows everywhere, the region is loaded in the background.
     *
     * @param regionId   the ID of the region to load
     * @param sCountry   the country identifier of the region
     * @param focusExtent not used; the extent of the active map panel is used instead
     * @param onTop      callback which is called after the first partial loading.
     * @param onDone     callback which is called after the region is completely loaded.
     */
    private void mapLoadRegion(long regionId, String sCountry,
                               Extent focusExtent,
                               Consumer<RegionMap> onTop,
                               Consumer<RegionMap> onDone) {
        HourglassReset hourglassReset = HourglassReset.hourglassCursor();
        long startLoad = System.currentTimeMillis();
        IMapPanelInterface panel = getActiveMapPanel();
        Extent extent = panel == null ? Extent.everywhere : panel.getExtent();
        loadRegion(sCountry, regionId, extent, map1 -> {
            repaintActivePanel();
            long endLoad = System.currentTimeMillis();
            AuditService.getInstance().addInformation("LoadData.Map", (double) (endLoad - startLoad), null);
            if (onTop != null) {
                onTop.accept(map1);
            }
            hourglassReset.done();
        }, onDone);

    }

    RegionMap loadRegion(String sCountry, long regionid, Extent focusExtent, Consumer<RegionMap> onTop, Consumer<RegionMap> onDone) {
        Consumer<RegionMap> fullCheck = map1 -> {
            if (map1 != null) {
                long count = map1.getLandmarkCount(null);
                long countVisible = map1.getLandmarkCount(uiState.drawsettings);
                if (count == 0) {
                    JOptionPane.showMessageDialog(mainMapPanel,
                            TPStrings.get("ERROR_REGION_EMPTY"),
                            TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE,
                            getImageIcon("information2_48.png"));
                } else if (countVisible == 0) {
                    JOptionPane.showMessageDialog(mainMapPanel,
                            TPStrings.get("ERROR_REGION_NOTVISIBLE"),
                            TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE,
                            getImageIcon("information2_48.png"));
                }
                if (onDone != null) {
                    onDone.accept(map1);
                }
            }
        };
        if (focusExtent == Extent.everywhere) {
            RegionMap map = TourenplanerEngine.getInstance().loadRegion(sCountry, regionid, null);
            if (onTop != null) {
                onTop.accept(map);
            }
            fullCheck.accept(map);
            return map;
        }
        TourenplanerEngine.getInstance().loadRegionInBackground(sCountry, regionid, focusExtent, onTop, fullCheck);
        return null;


    }

    public void onMapReset(ActionEvent e, String sCountry, String uuid) {
        if (!currentTour.isEmpty()) {
            if (!checkSaveTour()) {
                int rc = JOptionPane.showOptionDialog(
                        mainMapPanel,
                        TPStrings.get("MENU_TOUR_RESET_ASK"),
                        TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE,
                        getImageIcon("help2_48.png"), QDSwing.dialogOptionsYesNo(),
                        null);

                if (rc != JOptionPane.YES_OPTION)
                    return;
            }
        }
        TourenplanerEngine.getInstance().resetLoadedMaps();
        File file = currentTour.getCurrentFile();

        QdtpFileFormat.loadTourIntoUi(file, null, this);
        uiState.resetSelectedPaths();

        repaintActivePanel();
    }

    public void onMapLoadAll(ActionEvent e, String sParam, String uuid) {
        long start = System.currentTimeMillis();
        TourenplanerEngine.getInstance().loadAllRegions();
        long end = System.currentTimeMillis();
        LOG.debug("onMapLoadAll :{}", end - start);
        repaintActivePanel();
    }

    public void onMapLoadCountry(ActionEvent e, String sCountry, String uuid) {
        if (sCountry == null)
            return;

        int iState = TourenplanerEngine.getInstance().loadCountry(sCountry, uiState.drawsettings);

        if (iState == 1) {
            JOptionPane.showMessageDialog(mainMapPanel,
                    TPStrings.get("ERROR_COUNTRY_EMPTY"),
                    TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE,
                    getImageIcon("information2_48.png"));
        } else if (iState == 2) {
            JOptionPane.showMessageDialog(mainMapPanel,
                    TPStrings.get("ERROR_COUNTRY_NOTVISIBLE"),
                    TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE,
                    getImageIcon("information2_48.png"));
        }

        repaintActivePanel();
    }

    public void onBrouterUpdate(ActionEvent e, String ignored, String uuid) {
        BrouterEmbedding.defaultInstance().checkLoadedFromState(this, TourenplanerEngine.getInstance(), true);
    }

    public void onMapUpdate(ActionEvent e, String sCountry, String uuid) {

        if (datasource instanceof FileDataSource) {

            FileDataSource filedatasource = (FileDataSource) datasource;
            filedatasource.loadVersions();
            if (filedatasource.connectionError) {
                JOptionPane.showMessageDialog(mainMapPanel,
                        TPStrings.get("MSG_UPDATE_CONNERROR"),
                        TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.OK_OPTION,
                        getImageIcon("information2_48.png"));
            } else if (DATAFILE_VERSION < filedatasource.currentVersion) {
                // Check version
                JOptionPane.showMessageDialog(mainMapPanel,
                        TPStrings.get("MSG_NEWVERSION_AVAILABLE"),
                        TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.OK_OPTION,
                        getImageIcon("information2_48.png"));

            } else if (filedatasource.filesThatNeedUpdate.size() > 0 && UpdateDialog.getValidDataDirectory() != null) {
                AskForUpdateDialog askdialog = new AskForUpdateDialog(mainwnd,
                        filedatasource.filesThatNeedUpdate);
                askdialog.pack();
                askdialog.setModal(true);
                OtherUtils.centerDialog(askdialog, null);
                askdialog.setVisible(true);
                if (askdialog.doUpdate) {
                    UpdateDialog dialog = new UpdateDialog(this,
                            filedatasource.filesThatNeedUpdate);
                    dialog.pack();
                    dialog.setModal(true);
                    dialog.setVisible(true);
                }
            } else { // no update needed
                JOptionPane.showMessageDialog(mainMapPanel,
                        TPStrings.get("MSG_NO_UPDATE_NEEDED"),
                        TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.INFORMATION_MESSAGE,
                        getImageIcon("information2_48.png"));
            }
        }
    }

    public void onSearchLandmark(ActionEvent e, String param, String uuid) {
        searcher.triggerSearch();
    }

    public void onOptionsStart(ActionEvent e, String param, String uuid) {
        StartOptionsDialog dialog = new StartOptionsDialog(mainwnd);
        dialog.setModal(true);
        dialog.setVisible(true);
    }

    public void onOptionsDirectories(ActionEvent e, String param, String uuid) {
        DirectoryOptionsDialog dialog = new DirectoryOptionsDialog(mainwnd);
        dialog.setModal(true);
        dialog.setVisible(true);
    }

    public void onOptionsSpeed(ActionEvent e, String param, String uuid) {
        SpeedOptionDialog dialog = new SpeedOptionDialog(mainwnd);
        dialog.setModal(true);
        dialog.setVisible(true);
    }

    public void onShowProfileLegend() {
        LegendPanel dialogLegend = new LegendPanel(mainwnd);
        dialogLegend.setModal(true);
        dialogLegend.setVisible(true);
    }

    public void onOptionsPlanningMode(ActionEvent e, String param, String uuid) {
        if (param == null)
            return;

        int mode = Integer.parseInt(param);
        UserSettings.getInstance().key_ROUTING_MODE.set(mode);
    }

    public void onAdminShowLandmarkInfo(ActionEvent e, String param, String uuid) {
        Landmark current = uiState.landmarkForNonRouting();

        if (current == null) {
            JOptionPane.showMessageDialog(mainMapPanel,
                    TPStrings.get("ERROR_NO_LANDMARK_SELECTED"),
                    TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE,
                    getImageIcon("information2_48.png"));
        } else {
            JOptionPane.showMessageDialog(mainMapPanel, current.getDetailedInfo(),
                    TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.INFORMATION_MESSAGE,
                    getImageIcon("information2_48.png"));
        }
    }

    public void onAdminShowPathInfo(ActionEvent e, String param, String uuid) {
        List<Path> selectedPaths = uiState.getSelectedPaths();
        if (selectedPaths == null || selectedPaths.size() == 0) {
            JOptionPane.showMessageDialog(mainMapPanel,
                    TPStrings.get("ERROR_NOPATHSSELECTED"),
                    TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE,
                    getImageIcon("information2_48.png"));
        } else if (selectedPaths.size() > 1) {
            JOptionPane.showMessageDialog(mainMapPanel,
                    TPStrings.get("ERROR_MULTIPLE_PATHS_SELECTED"),
                    TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE,
                    getImageIcon("information2_48.png"));
        } else {
            if (pathinfodialog == null) {
                pathinfodialog = new PathInfoDialog(mainwnd);
            }
            pathinfodialog.setPathInfo(selectedPaths.get(0));
            pathinfodialog.pack();
            pathinfodialog.setModal(false);
            pathinfodialog.setVisible(true);
        }
    }

    public void onAdminCopyPathID(ActionEvent e, String param, String uuid) {
        List<Path> selectedPaths = uiState.getSelectedPaths();
        if (selectedPaths == null || selectedPaths.size() == 0) {
            JOptionPane.showMessageDialog(mainMapPanel,
                    TPStrings.get("ERROR_NOPATHSSELECTED"),
                    TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE,
                    getImageIcon("information2_48.png"));
            return;
        }

        String WegeIDs = "";
        for (Pathlike path : selectedPaths) {
            if (WegeIDs.length() > 0)
                WegeIDs = WegeIDs + ", ";
            WegeIDs = WegeIDs + path.getId();

        }
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(WegeIDs), null);
    }

    public void onAdminCopyLandmarkID(ActionEvent e, String param, String uuid) {
        Landmark current = uiState.landmarkForNonRouting();

        if (current == null) {
            JOptionPane.showMessageDialog(mainMapPanel,
                    TPStrings.get("ERROR_NO_LANDMARK_SELECTED"),
                    TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE,
                    getImageIcon("information2_48.png"));
            return;
        }

        Toolkit.getDefaultToolkit().getSystemClipboard()
                .setContents(new StringSelection("" + current.getId()), null);
    }

    public void onProcessUnconnectedLandmarks(ActionEvent e, String param, String uuid) {
        uiState.drawsettings.setMarkPathMode(1);
        DrawSettings.markedPathColor = Color.ORANGE;

        ProcessUnconnectedLandmarksDialog dialog = new ProcessUnconnectedLandmarksDialog(this, mainwnd,
                ((DBDataSource) datasource).con);
        dialog.setVisible(true);
    }

    public void onPathSelected() {
        List<Path> selectedPaths = uiState.getSelectedPaths();
        if (selectedPaths == null || selectedPaths.size() == 0) {
            return;
        }
        if (pathinfodialog == null) {
            return;
        }
        pathinfodialog.setPathInfo(selectedPaths.get(0));
    }

    public void onAdminGenerateSnippets(ActionEvent e, String param, String uuid) {
        File outputdir = getOutputDirectory(TPStrings.get("MSG_SELECT_OUTPUTDIR"), null);
        if (outputdir == null) {
            return;
        } // Nothing set
        String rootdir = outputdir.getAbsolutePath();
        if (!rootdir.endsWith("" + File.separatorChar)) {
            rootdir += File.separatorChar;
        }
        String dir = rootdir + "img";
        File testfile = new File(dir);

        if (!testfile.exists()) {
            testfile.mkdir();
        }
        dir = rootdir + "include";
        testfile = new File(dir);
        if (!testfile.exists()) {
            testfile.mkdir();
        }
        dir = rootdir + "include" + File.separatorChar + "html";
        testfile = new File(dir);
        if (!testfile.exists()) {
            testfile.mkdir();
        }
        dir = rootdir + "qdtp";
        testfile = new File(dir);

        if (!testfile.exists()) {
            testfile.mkdir();
        }
        // Hotelnachbarn
        onMapLoadAll(null, null, null);
        ElbelioTool.maplist = TourenplanerEngine.getLoadedMaps();
        String[] args = new String[2];
        dir = rootdir + "include" + File.separatorChar + "html" + File.separatorChar + "hotelnachbarn";
        testfile = new File(dir);
        if (!testfile.exists()) {
            testfile.mkdir();
        }
        args[0] = "-outdir:" + dir;
        args[1] = "-type:hotelneighbour";

        ElbelioTool.main(args);

        dir = rootdir + "img" + File.separatorChar + "hotellage";
        testfile = new File(dir);
        if (!testfile.exists()) {
            testfile.mkdir();
        }
        args[0] = "-outdir:" + dir;
        args[1] = "-type:hotellocationmap";

        ElbelioTool.main(args);

        dir = rootdir + "img" + File.separatorChar + "hoteldetail";
        testfile = new File(dir);
        if (!testfile.exists()) {
            testfile.mkdir();
        }

        args[0] = "-outdir:" + dir;
        args[1] = "-type:hoteldetailmap";

        ElbelioTool.main(args);
    }

    public void onAdminFindDuplicateWaypoints(ActionEvent e, String param, String uuid) {
        TourenplanerEngine.getLoadedMaps().findDuplicateWaypoint(((DBDataSource) datasource).con);
    }

    public void onAdminReplaceLandmarks(ActionEvent e, String param, String uuid) {
        LandmarkReplacementDialog dialog = new LandmarkReplacementDialog(app, mainwnd,
                ((DBDataSource) datasource).con,
                0);
        dialog.setTitle(TPStrings.get("COMMON_MSGBOX_TITLE"));
        dialog.setResizable(false);
        dialog.setModal(true);
        dialog.pack();
        dialog.setVisible(true);
    }

    public void onAdminCreateColFromLandmark(ActionEvent e, String param, String uuid) {
        boolean createReplacementEntry = false;
        Landmark current = uiState.landmarkForNonRouting();

        if (current == null) {
            JOptionPane.showMessageDialog(mainMapPanel,
                    TPStrings.get("ERROR_NO_LANDMARK_SELECTED"),
                    TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE,
                    getImageIcon("information2_48.png"));
            return;
        }
        int rc = JOptionPane.showOptionDialog(
                mainMapPanel,
                TPStrings.get("ADMIN_CREATEREPLACEMENTENTRY"),
                TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                getImageIcon("help2_48.png"), QDSwing.dialogOptionsYesNo(),
                null);

        if (rc == JOptionPane.YES_OPTION)
            createReplacementEntry = true;

        long newID = 0;
        try {
            Statement stmt = ((DBDataSource) datasource).con.createStatement();
            ResultSet rset = stmt.executeQuery("SELECT MAX(PassID)+1 FROM Paesse");
            if (rset.next()) {
                newID = rset.getInt(1);
            }
            rset.close();
            rset = stmt.executeQuery("SELECT MAX(oldID)+1 FROM Landmarkreplacements WHERE oldID < 2000000");
            if (rset.next()) {
                newID = Math.max(newID, rset.getInt(1));
            }
            rset.close();
            stmt.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (newID > 0) {
            LandmarkReplacementDialog.replaceLandmarks(null, ((DBDataSource) datasource).con,
                    current.getId(), newID, createReplacementEntry, "", "");
        }
    }

    public void onAdminRemoveDuplicateLandmarks(ActionEvent e, String param, String uuid) {
        LandmarkReplacementDialog dialog = new LandmarkReplacementDialog(app, mainwnd,
                ((DBDataSource) datasource).con,
                1);
        dialog.setTitle(TPStrings.get("COMMON_MSGBOX_TITLE"));
        dialog.setResizable(false);
        dialog.setModal(true);
        dialog.pack();
        dialog.setVisible(true);
    }

    public void onFindLandmarkByID(ActionEvent e, String param, String uuid) {
        LandmarkReplacementDialog dialog = new LandmarkReplacementDialog(app, mainwnd,
                ((DBDataSource) datasource).con,
                2);
        dialog.setTitle(TPStrings.get("COMMON_MSGBOX_TITLE"));
        dialog.setResizable(false);
        dialog.setModal(true);
        dialog.pack();
        dialog.setVisible(true);
    }

    public void onFindPathByID(ActionEvent e, String param, String uuid) {
        LandmarkReplacementDialog dialog = new LandmarkReplacementDialog(app, mainwnd,
                ((DBDataSource) datasource).con,
                4);
        dialog.setTitle(TPStrings.get("COMMON_MSGBOX_TITLE"));
        dialog.setResizable(false);
        dialog.setModal(true);
        dialog.pack();
        dialog.setVisible(true);
    }

    public void onDeleteLandmarkByID(ActionEvent e, String param, String uuid) {
        LandmarkReplacementDialog dialog = new LandmarkReplacementDialog(app, mainwnd,
                ((DBDataSource) datasource).con,
                3);
        dialog.setTitle(TPStrings.get("COMMON_MSGBOX_TITLE"));
        dialog.setResizable(false);
        dialog.setModal(true);
        dialog.pack();
        dialog.setVisible(true);
    }

    public void onAdminShowScale(ActionEvent e, String param, String uuid) {
        showScale = !showScale;
        repaintActivePanel();
    }

}
