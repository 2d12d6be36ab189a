package de.elbelio.tourenplaner.client;

import de.elbelio.tourenplaner.client.data.TourenplanerDataSource;
import de.elbelio.tourenplaner.client.gui.AboutDialog;
import de.elbelio.tourenplaner.client.gui.DayPanelV2;
import de.elbelio.tourenplaner.client.gui.GMMapPanel;
import de.elbelio.tourenplaner.client.gui.GPSPathEditDialog;
import de.elbelio.tourenplaner.client.gui.MapPanel;
import de.elbelio.tourenplaner.client.gui.TourPanel;
import de.elbelio.tourenplaner.client.gui.UiClick;
import de.elbelio.tourenplaner.common.audit.AuditService;
import de.elbelio.tourenplaner.common.map.Country;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Pathlike;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.common.map.RegionMap;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.util.MenuCreationHelper;
import de.elbelio.tourenplaner.common.util.Nullsafe;
import de.elbelio.tourenplaner.common.util.OsCompatibility;
import de.elbelio.tourenplaner.common.util.QDSwing;
import de.elbelio.tourenplaner.dataimport.ImportWriter;
import de.elbelio.tourenplaner.dataimport.ImportedData;
import de.elbelio.tourenplaner.dataimport.ImportedPath;
import de.elbelio.tourenplaner.tools.KMLTool;
import de.elbelio.tourenplaner.tools.PathTool;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JWindow;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TourenplanerApp extends JWindow implements ActionListener {
  private static final Logger  LOG                 = LoggerFactory.getLogger(TourenplanerApp.class);
  public  static final String  VERSION             = "1.3.2".startsWith("x") ? getVersionString("1.3.2") : String.format("%d.%d.%d", Integer.valueOf(1), Integer.valueOf(3), Integer.valueOf(2));
  public final JFrame mainwnd = new JFrame();
  private final JMenu daySelectMenu = new JMenu();
  private JMenu cloudMenu = new JMenu();
  private JMenu cloudMenuPopup = new JMenu();
  private final Map<JComponent, UiClick.WithArg> menuitems = new HashMap<JComponent, UiClick.WithArg>();
  private final Map<String, JMenuItem> functionMenus = new HashMap<String, JMenuItem>();
  private MapPanel mainMapPanel = null;
  private GMMapPanel    gmmappanel  = null;
  public JTabbedPane tabbedPane = null;
  private Tour        currentTour        = new Tour();
  public ImportedData  importeddata   = null;
  private GPSPathEditDialog editdialog = null;
  TourenplanerDataSource      datasource = null;
  private final HashMap<Integer, DayPanelV2> dayPanels          = new HashMap<Integer, DayPanelV2>();
  public boolean               isAdminMode  = false;
  private  boolean             isGPSMode    = true;
  private  boolean             isFeedback   = true;
  public static String         LINEFEED     = "\r\n";
  private FeedbackClient.LoginData elbelioUser = null;
  public final List<String>    errorInfo    = new ArrayList<String>();


  private TourPanel  tourPanel;

  public void saveKMLFile(de.elbelio.tourenplaner.dataimport.gps.GPXTool gpxtool, String title, String filename, boolean bquiet) {
    try {
      File tempfile;

      if (filename == null)
        tempfile = getTempFile("tourplan_", ".kml");
      else
        tempfile = new File(filename);
      KMLTool.writeGPXKML(gpxtool, new FileOutputStream(tempfile), true, "ff7fff00", title);
      if (!bquiet)
        startGoogleEarth(tempfile.getAbsolutePath());
    } catch (Exception e) {
      e.printStackTrace();
      JOptionPane.showMessageDialog(mainMapPanel, 
                                    TPStrings.get("ERROR_SHOW_IN_GOOGLEEARTH"), 
                                    TPStrings.get("COMMON_MSGBOX_TITLE"), 
                                    JOptionPane.ERROR_MESSAGE, 
                                    getImageIcon("information2_48.png")
                                   );
    } // try
  } // saveKMLFile

  public HashSet<Region> findAffectedRegions(List<? extends Pathlike> pathlist) {
    final HashSet<Region> affectedRegions = new HashSet<Region>();

    for (Country country : TourenplanerEngine.getInstance().getCountryList()) {
      List<Region> regions;

      regions = country.getRegions();
      for (Region region : regions) {
        final Extent regionextent = region.getBoundary().getExtent();

        if ((regionextent == null) || (regionextent.isValid() == false))
          continue;
        boolean isAffected = false;

        for (int k = 0; k < pathlist.size(); k++) {
          Pathlike path = pathlist.get(k);

          if (!path.getExtent().isValid())
            continue;
          // Path and Region must overlap
          if (!path.getExtent().isDisjunct(regionextent) && region.isInRegion(path)) {
            affectedRegions.add(region);
          }
        } // for k
      } // Region in Country
    } // for Country
    return affectedRegions;
  } // findAffectedRegions


  public void onAdminEditGPX(ActionEvent event, String param, String uuid) {
    if (importeddata == null)
      return;
    final List<ImportedPath> importedpathlist = importeddata.getImportedPaths();
    final List<Pathlike>     pathlist         = new ArrayList<Pathlike>();

    for (ImportedPath element : importedpathlist) {
      pathlist.add(element.getPath());
    }

    final HashSet<Region> affectedRegions = findAffectedRegions(pathlist);

    for (Region region : affectedRegions) {
      final Country country = region.getCountry();

      if (TourenplanerEngine.getLoadedMaps().containsRegion(region.getID()))
        continue; // Kein Nachladen
      long    startLoad = System.currentTimeMillis();
      RegionMap map = datasource.loadMap(country.getID(), region.getID(), TourenplanerEngine.getLoadedMaps(), TourenplanerEngine.getInstance().getCountryList(), null, null);

      TourenplanerEngine.getLoadedMaps().addComplete(map);
      long    endLoad   = System.currentTimeMillis();
      AuditService.getInstance().addInformation("LoadData.Map", (double) (endLoad - startLoad), null);
    } // for region
    importeddata.setPathEndpoints();
    if (editdialog != null) {
      if (editdialog.isVisible()) {
        editdialog.saveCurrentPosition();
        editdialog.dispose();
      }
      editdialog = null;
    } // if
    editdialog = new GPSPathEditDialog(mainwnd);
    editdialog.setTitle(TPStrings.get("COMMON_MSGBOX_TITLE"));
    editdialog.setResizable(false);
    editdialog.setModal(false);
    editdialog.pack();
    editdialog.setVisible(true);
  } // onAdminEditGPX



  public void onAdminSaveGPX(ActionEvent event, String param, String uuid) {
    final String sAuthor = GPSPathEditDialog.currentinstance.getSelectedAuthor();

    if (sAuthor == null) {
      JOptionPane.showMessageDialog(mainMapPanel, 
          TPStrings.get("ADMIN_NO_AUTHOR_SELECTED"), 
          TPStrings.get("COMMON_MSGBOX_TITLE"), 
          JOptionPane.ERROR_MESSAGE, 
          getImageIcon("information2_48.png")
          );
      return;
    }
    final int rc = JOptionPane.showOptionDialog(this,  TPStrings.get("ADMIN_REALLY_SAVE_LOADED_DATA"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, getImageIcon("help2_48.png"), QDSwing.dialogOptionsYesNo(), null);

    if (rc != 0) // Reply No or dialog closed
      return;
    GPSPathEditDialog.saveCurrentWork(importeddata, sAuthor, true);
    List<ImportedPath> pathlist = importeddata.getImportedPaths();
    final ImportWriter importwriter = new ImportWriter(datasource);

    importwriter.init();
    importwriter.createNewVersion();
    final HashSet<Region> hsRegions = new HashSet<Region>();

    for(ImportedPath importedPath :  pathlist) {
      final Path path = importedPath.getPath();

      if (path.getStartPoint() == null || path.getEndPoint() == null)
        continue;
      path.setAuthor(sAuthor);
      final List<Region> regions = importwriter.savePath(path);

      hsRegions.addAll(regions);
    }

    for (Region region : hsRegions) {
      TourenplanerEngine.getInstance().reloadMap(TourenplanerEngine.getLoadedMaps().getMapByRegion(region.getID()));
    }
    onAdminResetGPX(null, null, null);
  } // onAdminSaveGPX

  public void onAdminShowGPXTransfer(ActionEvent event, String param, String uuid) {
    if (importeddata == null)
      return;
    final de.elbelio.tourenplaner.dataimport.gps.GPXTool gpxtool = new de.elbelio.tourenplaner.dataimport.gps.GPXTool();
    final List<ImportedPath> list = importeddata.getImportedPaths();

    for (ImportedPath importedPath : list) {
      gpxtool.addPath(importedPath.getPath());
    }
    final List<Path> paths = gpxtool.getPaths();

    if (paths.size() != 0) {
      try {
        final File tempfile = getTempFile("tourplan_", ".kml");

        KMLTool.writeGPXKML(gpxtool, new FileOutputStream(tempfile), false, "ffffaa55", null);
        startGoogleEarth(tempfile.getAbsolutePath());
      } catch (Exception e) {
        e.printStackTrace();
        JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_SHOW_IN_GOOGLEEARTH"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
      } // try
    } else {
      JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_NOPATHS_INCLUDED"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
    } // if
  } // onAdminShowGPXTransfer


  public void onSetScreenSize(ActionEvent event, String param,  String uuid) {
    final Component comp = tabbedPane.getSelectedComponent();

    if (comp instanceof GMMapPanel) {
      final Dimension dim  = gmmappanel.getSize();
      final Dimension dim2 = mainwnd.getSize();
      int newWidth = 1280; // Default
      int newHeight = 720; // Default

      try {
        final int idx = param.indexOf('_');
        String s = param.substring(0, idx);

        newWidth = Integer.parseInt(s);
        s = param.substring(idx + 1);
        newHeight = Integer.parseInt(s);
      } catch (Exception e) {
        // Wir nehmen die Defaults oben
      } // try
      // Der MainFrame enthält mehr als nur die MapPanel
      // also ermitteln wir die dazwischen liegende Differenz
      newWidth  = ((int) dim2.getWidth() + newWidth + 3) - (int) dim.getWidth();
      newHeight = ((int) dim2.getHeight() + newHeight + 10) - (int) dim.getHeight();
      mainwnd.setSize(newWidth, newHeight);
    } // if
  } // onSetScreenSize


  public void onAuditDump(ActionEvent event, String param, String uuid) {
    LOG.debug("=====================================================================");

    AuditService.getInstance().dump(param);
  } // onAuditDump

  public void onAuditSetCheckpoint(ActionEvent event, String param, String uuid) {
    AuditService.getInstance().addCheckpoint(param, "Checkpoint");
  } // onAuditSetCheckpoint


  public void onAuditShowPathStatistics(ActionEvent event, String param, String uuid) {
    try {
      final PathTool pathtool = new PathTool();

      pathtool.init(null);
      pathtool.findCorruptPaths(-30., 30.);
      pathtool.exit();
    } catch (Exception e) {
      e.printStackTrace();
    }
  } // onAuditShowPathStatistics

  public void onHelpErrorInfo(ActionEvent event, String param, String uuid) {
    final StringBuilder sbError = new StringBuilder();

    for (String key : System.getProperties().stringPropertyNames()) {
      sbError.append(key).append(": ").append(System.getProperty(key)).append(LINEFEED);
    } // for
    for (String element : errorInfo) {
      sbError.append(element);
      sbError.append(LINEFEED);
    } // for
    final Clipboard  clipboard     = Toolkit.getDefaultToolkit().getSystemClipboard();
    final StringSelection stringSelection = new StringSelection(sbError.toString());

    clipboard.setContents(stringSelection, null);
  } // onHelpErrorInfo

  public void onHelpIndex(ActionEvent event, String param, String uuid) {
    startBrowser("http://www.routeplanner.example/help/index.html");
  } // onHelpIndex

  public void onHelpVideos(ActionEvent event, String param, String uuid) {
    startBrowser("https://youtu.be/irOrqQanB7A");
  } // onHelpVideos

  public void onHelpAbout(ActionEvent event, String param, String uuid) {
    final AboutDialog aboutdialog = new AboutDialog(mainwnd, datasource);

    aboutdialog.setTitle(TPStrings.get("COMMON_MSGBOX_TITLE"));
    aboutdialog.lblVersion.setText(aboutdialog.lblVersion.getText() + VERSION);
    aboutdialog.lblCopyright.setText(String.format("%s - %4d", TPStrings.get("COMMON_COPYRIGHT"), Integer.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
    aboutdialog.setResizable(false);
    aboutdialog.setModal(true);
    aboutdialog.setVisible(true);
  } // onHelpAbout

  public void onMapCacheView(ActionEvent event, String param, String uuid) {
    onNotYetImplemented(event, param, null);
  }

  public void onMapCacheInfo(ActionEvent event, String param, String uuid) {
    onNotYetImplemented(event, param, null);
  }

  public void onMapCacheReset(ActionEvent event, String param, String uuid) {
    onNotYetImplemented(event, param, null);
  } // onMapCacheReset
  

  public void onNotYetImplemented(ActionEvent event, String param, String uuid) {
    JOptionPane.showMessageDialog( 
                                     this,
                                     TPStrings.get("MSG_NOTIMPLEMENTED"), 
                                     TPStrings.get("COMMON_MSGBOX_TITLE"), 
                                     JOptionPane.WARNING_MESSAGE, 
                                     getImageIcon("information2_48.png")
                                 );
  } // onNotYetImplemented

  public Tour getCurrentTour() {
    return currentTour;
  }

  public void setCurrentTour(Tour readTour, Extent fallbackExtent) {
    final boolean bAdd     = currentTour == readTour;
    final int     idxSelected     = tabbedPane.getSelectedIndex();

    
    removeAllDaySelectorItems();
    for (DayPanelV2 panel : dayPanels.values()) {
      tabbedPane.remove(panel);
    } // for
    dayPanels.clear();
    final Tour  lastTour    = currentTour;
    currentTour             = readTour;
    if (currentTour.qdtpLinkAttachment != null || lastTour.qdtpLinkAttachment != null)
      rebuildCloudMenu();
    tourPanel.setTour(readTour);
    for (Day day : readTour.getDays()) {
      addDayUi(day, fallbackExtent);
      updateDaypanelTitle(day);
      if (!bAdd) // Default when reading a new Tour: Day 1
        onChangeDay(null, "0", null);
      day.onChange();
    } // for
    setTourInfo();
    if (currentTour.getCurrentday() == null) {
      changeCurrentDay(currentTour.getDay(0));
      rebuildDaySelector(0);
    } else {
      changeCurrentDay(currentTour.getCurrentday());
      final int indexSelected = currentTour.getDays().indexOf(currentTour.getCurrentday());

      rebuildDaySelector(Math.max(0, indexSelected));
    } // if
    onZoomCurrentTour(null, null, null);
    // Try to restore selected UI, if possible
    tabbedPane.setSelectedIndex((idxSelected <= 2) ? idxSelected : 2);
    for (Day day : readTour.getDays()) {
      day.makeInteractive();
    } // for
    updateTitle();
  } // setCurrentTour


  public Region findRegion(Point2D.Double point) {
    Region region = null;

    for (Country country : TourenplanerEngine.getInstance().getCountryList()) {
      final List<Region> regions = country.getRegions();

      for (Region testregion : regions) {
        if (testregion.getCountry() == null)
          testregion.setCountry(country);
        if (testregion.isInRegion(point))
            region = testregion;
      } // for
    } // for

    return region;
  } // findRegion


  public void buildMenu() {
    final UserSettings settings = UserSettings.getInstance();
    final MenuCreationHelper mch = new MenuCreationHelper(this, menuitems, functionMenus);

    LOG.warn("buildMenu on");
    final JMenuBar menuBar = (mainwnd.getJMenuBar() == null) ? new JMenuBar() : mainwnd.getJMenuBar();

    synchronized (menuBar) {
      menuBar.removeAll();
      menuBar.add(buildTourMenu(mch, true));
      menuBar.add(buildDayMenu(mch, daySelectMenu));
      menuBar.add(buildViewMenu(mch, settings, true));
      menuBar.add(buildMapDisplayMenu(mch, settings));
      menuBar.add(buildInfoMenu(mch, settings));
      menuBar.add(buildOptionMenu(mch, settings, true));
      menuBar.add(buildMapMenu(mch));
      if (isGPSMode) {
        menuBar.add(buildGpsMenu(mch, settings));
      }
      if (isFeedback) {
        menuBar.add(buildFeedbackMenu(mch));
      } // if isFeedback
      if (isAdminMode) {
        menuBar.add(buildAdminMenu(mch));
        menuBar.add(buildAuditMenu(mch));
      }
      menuBar.add(buildHelpMenu(mch));
      mainwnd.setJMenuBar(menuBar);
    }
  } // buildMenu

  private void rebuildCloudMenu() {
    final MenuCreationHelper mch  = new MenuCreationHelper(this, menuitems, functionMenus);

    buildCloudMenu(mch, cloudMenu,      m -> cloudMenu      = m);
    buildCloudMenu(mch, cloudMenuPopup, m -> cloudMenuPopup = m);
  } // rebuildCloudMenu


  private JMenu buildCloudMenu(MenuCreationHelper mch, JMenu menu, Consumer<JMenu> setter) {
    menu.removeAll();
    menu.setText(TPStrings.get("MENU_MYQD"));
    menu.setMnemonic(KeyEvent.VK_Q);
    if (elbelioUser == null) {
      mch.insertMenuItem(menu, "MENU_FEEDBACK_LOGIN", this::onLogIn);
    } else {
      if (Nullsafe.hasText(UserSettings.getInstance().key_TIPP_UPLOAD_URL.get())) {
        mch.insertMenuItem(menu, "MENU_TOUR_EXPORT_TIPPSITE_UPLOAD", this::onTourUploadTipp);
      }
      if (currentTour.qdtpLinkAttachment != null) {
        currentTour.qdtpLinkAttachment.extendCloudMenu(mch, menu, this);
      }
      if (menu.getMenuComponentCount() > 0)
        menu.addSeparator();
      mch.insertMenuItem(menu, "MENU_FEEDBACK_LOGOUT", this::onLogOut);
    } // if
    return menu;
  } // buildCloudMenu

  private JMenu buildHelpMenu(MenuCreationHelper mch) {
    final JMenu menu = new JMenu(TPStrings.get("MENU_HELP"));

    mch.insertMenuItem(menu, "MENU_HELP_VIDEOS",    this::onHelpVideos);
    mch.insertMenuItem(menu, "MENU_HELP_ERRORINFO", this::onHelpErrorInfo);
    menu.addSeparator();
    mch.insertMenuItem(menu, "MENU_HELP_ABOUT",     this::onHelpAbout);
    return menu;
  } // buildHelpMenu


  private JMenu buildInfoMenu(MenuCreationHelper mch, UserSettings settings) {
    final JMenu menu = new JMenu(TPStrings.get("MENU_INFO"));

    mch.insertMenuItem(menu, "MENU_INFO_ELBELIO", null,    KeyEvent.VK_Q, OsCompatibility.AE_CTRLMETA_MASK, -1, this::onShowElbelio);
    mch.insertMenuItem(menu, "MENU_INFO_ELBELIO_SHOWFORUM", null, KeyEvent.VK_F, OsCompatibility.AE_CTRLMETA_MASK, -1, this::onShowElbelioForum);
    mch.insertMenuItem(menu, "MENU_INFO_ELBELIO_SEARCHFORUM", this::onShowElbelioForumSuche);
    mch.insertMenuItem(menu, "MENU_INFO_ELBELIO_SHOWDESCRIPTION", null,     KeyEvent.VK_B, OsCompatibility.AE_CTRLMETA_MASK, -1, this::onShowInfo);
    mch.insertMenuItem(menu, "MENU_INFO_ELBELIO_SHOWPICTURES", this::onShowPictures);
    menu.addSeparator();
    mch.insertMenuItem(menu, "MENU_INFO_GOOGLE_STREETVIEW", null, KeyEvent.VK_G,  OsCompatibility.AE_CTRLMETA_MASK, -1, this::onShowGoogleStreetview);
    mch.insertMenuItem(menu, "MENU_INFO_GOOGLE_MAPS",       null, KeyEvent.VK_M,  OsCompatibility.AE_CTRLMETA_MASK, -1, this::onShowGoogleMaps);

    if (isAdminMode)
      mch.insertMenuItem(menu, "Anzeige in ViaMichelin", null, KeyEvent.VK_V,  OsCompatibility.AE_CTRLMETA_MASK, -1, this::onShowViaMichelin);
    mch.insertMenuItem(menu, "MENU_INFO_GOOGLE_EARTH",      null, KeyEvent.VK_E, OsCompatibility.AE_CTRLMETA_MASK, -1, this::onShowGoogleEarth);
    menu.addSeparator();
    mch.insertMenuItem(menu, "MENU_INFO_PATHINFO", this::onAdminShowPathInfo);
    mch.insertMenuItem(menu, "MENU_COPY_PATHID", this::onAdminCopyPathID);
    mch.insertMenuItem(menu, "MENU_COPY_LANDMARKID", this::onAdminCopyLandmarkID);
    if (isAdminMode) {
      menu.addSeparator();
      mch.insertMenuItem(menu, "MENU_INFO_LANDMARK", this::onAdminShowLandmarkInfo);
    }
 
    return menu;
  }

}
