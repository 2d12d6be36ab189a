package de.elbelio.tourenplaner.client;
import com.google.common.collect.ImmutableList;

import de.elbelio.tourenplaner.client.data.AccessDataSource;
import de.elbelio.tourenplaner.client.data.DerbyDataSource;
import de.elbelio.tourenplaner.client.data.FileDataSource;
import de.elbelio.tourenplaner.client.data.MySqlDataSource;
import de.elbelio.tourenplaner.client.data.TourenplanerDataSource;
import de.elbelio.tourenplaner.client.gui.DayPanelV2;
import de.elbelio.tourenplaner.client.gui.GMMapPanel;
import de.elbelio.tourenplaner.client.gui.IMapPanelInterface;
import de.elbelio.tourenplaner.client.gui.MapPanel;
import de.elbelio.tourenplaner.client.gui.SelectEdit;
import de.elbelio.tourenplaner.client.gui.SplashWindow;
import de.elbelio.tourenplaner.client.gui.TourPanel;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.maptile.MapTileProvider;
import de.elbelio.tourenplaner.common.maptile.MapTileProviderList;
import de.elbelio.tourenplaner.common.maptile.mapsforge.MapsForgeConfig;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.util.HourglassReset;
import de.elbelio.tourenplaner.common.util.OtherUtils;
import de.elbelio.tourenplaner.common.util.ProfileSmoothingHelper;
import de.elbelio.tourenplaner.common.util.QDSwing;
import de.elbelio.tourenplaner.dataimport.ImportedData;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JWindow;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TourenplanerApp extends JWindow implements ActionListener
{
    private static final Logger LOG = LoggerFactory.getLogger(TourenplanerApp.class);
    public static boolean tilesBackground = true;
    private static final Properties applicationProperties = new Properties();
        
    private static final String [] GPS_EXTENSIONS = {".kml",".kmz",".gpx",".tcx",".hst",".crs",".fit"};

    public final JFrame mainwnd = new JFrame();

    public MapsForgeConfig mapsForgeConfig = new MapsForgeConfig();

    private Container  GrundPanel = null;
    private MapPanel mainMapPanel = null;
    public UiState uiState = new UiState(this);
    private GMMapPanel gmmappanel=null;

    public JTabbedPane tabbedPane = null;
    
    private Tour currentTour = new Tour();
    
    public ImportedData importeddata = null;
    /* wähle Datenquelle  "mysql" | "derby" | "odbc" | "access" */
    public String useDataSource = null;
    TourenplanerDataSource datasource = null;
    public TPAdmin tpadmin = null; 
    public boolean isAdminMode = false;
    private boolean classicview = false;
    private String startFilename = null;
    private String startaction = null;
    private String mapdefinitionfile = null;
    private boolean bMapdefinitionsChanged = false;
    public final FeedbackClient feedbackClient = new FeedbackClient(this);
    
    private  final List<String> tempFiles = new ArrayList<String>();
    public MapTileProvider currentMapTileProvider = null;
    
    protected static TourenplanerApp app = null;
    private FeedbackClient.  LoginData elbelioUser = null;
    
    public static final Extent defaultExtent = new Extent(new Position3D(-6.69802,41.28548),new Position3D(21.11246,55.22804));

    private TourPanel tourPanel;
    private final List<String> recentlyUsedFiles = new ArrayList<>();

    public void startTasksOnSwingThread()
    {
        Extent storedOrRegionOrFallbackExtent = getStoredOrRegionOrFallbackExtent();
        QDSwing.postMultipleWithLowPriority(new QDSwing.AbsMultipleRunnables() {
            boolean hasLoadedSomething = false;
            HourglassReset hourglassReset = HourglassReset.noop;
            boolean showErrorDialog= false;
            @Override public Iterator<Runnable> seq()
            {
                return ImmutableList.<Runnable>of(
                    () -> {
                        hourglassReset = HourglassReset.hourglassCursor();
                        String wndPos = UserSettings.getInstance().key_POSITION_MAINWND.get();
                        if("maximized".equals(wndPos)) {
                            mainwnd.setExtendedState(mainwnd.getExtendedState() | JFrame.MAXIMIZED_BOTH);
                        } else if(wndPos != null && wndPos.length()>0) { 
                            try {
                                StringTokenizer tok = new StringTokenizer(wndPos," ");
                                int x = Integer.parseInt(tok.nextToken());
                                int y = Integer.parseInt(tok.nextToken());
                                int width = Integer.parseInt(tok.nextToken());
                                int height = Integer.parseInt(tok.nextToken()); 
                                mainwnd.setBounds(x,y,width,height);
                            } catch(Exception e) {} 
                        }
                        updateTitle();
                        getActiveMapPanel().zoomTo(storedOrRegionOrFallbackExtent);
                        mainwnd.setVisible(true);
                    },
                    SplashWindow::disposeSplash, 
                    () -> {
                        onUpdatedRemoteVersions();
                        setCurrentTour(Tour.createEmpty(TourenplanerApp.this), null);
                    }, 
                    () -> {
                        if(null != startaction && "CREATESER".equals(startaction)) {
                            LOG.info("Erzeuge SERRR");
                            onAdminGenerateSerFiles(null,null,null);
                        }
                    }, 
                    () -> {
                        if(startFilename != null) {
                            File testfile = new File(startFilename);
                            if(testfile.exists()) {
                                try {
                                    for(String extension : GPS_EXTENSIONS) {
                                        if( startFilename.endsWith(extension))
                                        {
                                            LOG.info(String.format("Loading GPS startfile %s", startFilename));
                                            startFilename = null;
                                            loadGpsFile(Collections.singletonList(testfile.getPath()), false/*add*/);
                                            hasLoadedSomething = true;
                                            break;
                                        }
                                    }
                                    if(! hasLoadedSomething ) {
                                        LOG.info(String.format("Loading QD startfile %s", startFilename));
                                        startFilename = null;
                                        loadFileIntoUi(testfile, null);
                                        hasLoadedSomething = true;
                                    }
                                } catch(RuntimeException e) {
                                    e.printStackTrace();
                                    showErrorDialog=true;
                                }
                            }
                            else 
                            {
                                showErrorDialog=true;
                            }
                        }
                    },
                    () -> {
                        if(! hasLoadedSomething) {
                            testLoadRegions(storedOrRegionOrFallbackExtent);
                        }
                    },
                    () -> {
                        hourglassReset.done();
                        if(showErrorDialog) {
                            JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_OPENFILE",startFilename), 
                                TPStrings.get("COMMON_MSGBOX_TITLE"), 
                                JOptionPane.ERROR_MESSAGE, 
                                getImageIcon("information2_48.png"));
                            startFilename = null;
                        }
                    }
                ).iterator();
            }
        });
        
    }

    /**
     * Lädt eine Datei, typisch via Drag+drop.
     * GPS-Dateien werden per loadGpsFile geladen, alle anderen als QD-Datei.
     *
     * @param add an die aktuelle Tour anhängen (nur für QD-Dateien)
     * @param dndFilename Dateiname
     */
    public void openDndFile(final boolean add, final String dndFilename) 
    {
        boolean gpsFileFound = false;
        for(String extension : GPS_EXTENSIONS) {
            if( dndFilename.endsWith(extension))
            {
                loadGpsFile(Collections.singletonList(dndFilename), false/*add*/);
                gpsFileFound = true;
            }
        }
        if(! gpsFileFound )
        {
            LOG.info(String.format("Loading QD d'n'd-file %s", dndFilename));
            loadFileIntoUi(add, new File(dndFilename));
        }
    }

    public Extent getStoredOrRegionOrFallbackExtent()
    {
        if(UserSettings.getInstance().key_STARTUP_SHOWLASTEXTENT.getBoolean()) {
            String sExtent = UserSettings.getInstance().key_STARTUP_LASTEXTENT.get();
            Extent extent = Extent.parse(sExtent, defaultExtent);
            if(defaultExtent != extent) {
                return extent;
            }
        }
        Extent regionExtent = TourenplanerEngine.getLoadedMaps().getExtent();
        if(regionExtent.isValid()) {
            return regionExtent;
        }
        if(currentMapTileProvider != null) {
            return currentMapTileProvider.initialextent;
        }
        return Extent.defaultExtent;
    }
    /** Lädt beim Start die letzten Maps wenn entsprechend eingestellt */
    private void testLoadRegions(Extent storedOrRegionOrFallbackExtent)
    {
        UserSettings settings = UserSettings.getInstance();
        if(settings.key_STARTUP_LOADLASTREGIONS.getBoolean()) {
            String s = settings.key_STARTUP_LASTREGIONS.get();
            if(s != null) {
                StringTokenizer tok = new StringTokenizer(s, ";");
                while(tok.hasMoreTokens()) {
                    String sRegion = tok.nextToken();
                    loadRegion("", Long.parseLong(sRegion), storedOrRegionOrFallbackExtent, null, null);		
                }	
            }
        }
    }
    private void exitApplication()
    {
        if(!checkSaveTour())
            return;
        if(bMapdefinitionsChanged) {
            int rc = JOptionPane.showOptionDialog(TourenplanerApp.this,  
                TPStrings.get("QUESTION_MAPDISPLAYCHANGED"), TPStrings.get("COMMON_MSGBOX_TITLE"), 
                JOptionPane.YES_NO_OPTION, 
                JOptionPane.QUESTION_MESSAGE, 
                getImageIcon("help2_48.png"), 
                QDSwing.dialogOptionsYesNo(), null);
            if(rc==0) {
                onDisplayMapSave(null,null,null);
            }
        }
        UserSettings settings = UserSettings.getInstance();
        settings.key_VIEW_SHOWLANDMARKS.set(uiState.drawsettings.getConnectionStateMode());

        // Speichern letzter Kartenausschnitt:
        IMapPanelInterface panel = getActiveMapPanel(false);
        if(panel != null) {
            if(settings.key_STARTUP_SHOWLASTEXTENT.getBoolean() && panel.getExtent() != null) {
                Extent panelExtent = panel.getExtent();
                if(panel instanceof GMMapPanel) {
                    // beim GMMapPanel den Ausschnitt um ein Zehntel der Breite verkleinern
                    double extentwidth = -(Math.abs(panelExtent.getUr().getX()-panelExtent.getLl().getX()));
                    panelExtent = panelExtent.getExtentWithMargin(extentwidth/10);
                }
                settings.key_STARTUP_LASTEXTENT.set(panelExtent.toString());
            } else {
                settings.key_STARTUP_LASTEXTENT.set("");    
            }
        }
        if(settings.key_STARTUP_LOADLASTREGIONS.getBoolean()) {
            settings.key_STARTUP_LASTREGIONS.set(TourenplanerEngine.getLoadedMaps().getRegionsAsString());
        }
        else {
            settings.key_STARTUP_LASTREGIONS.set("");
        }
        
        if((mainwnd.getExtendedState() &  JFrame.MAXIMIZED_BOTH) != 0) {
            settings.key_POSITION_MAINWND.set("maximized");
        }
        else {
            Dimension dim = mainwnd.getSize();
            String s = String.format("%d %d %d %d", 
                 mainwnd.getX(),mainwnd.getY(), (int)dim.getWidth(),(int)dim.getHeight());
            settings.key_POSITION_MAINWND.set(s);
        }
        mapsForgeConfig.store(settings);
        settings.saveToFile(getApplicationDir() + "user.settings");
        for(String element : tempFiles) {
            File file = new File(element);
            file.delete();
        } 
        datasource.close();
        System.exit(0);
    }

    /**
     *  prüft ob die aktuelle Tour gespeichert werden muss
     *  und diese speichert
     *  liefert "true" zurück wenn es weiterweiten soll
     *  
     * @return soll Weitermachen
     */
    public boolean checkSaveTour()
    {
        if(!currentTour.isModified()) 
            return true;
        int rc = JOptionPane.showOptionDialog(TourenplanerApp.this, 
            TPStrings.get("QUESTION_SAVE_MODIFIED_TOUR"), 
            TPStrings.get("COMMON_MSGBOX_TITLE"), 
            JOptionPane.DEFAULT_OPTION, 
            JOptionPane.QUESTION_MESSAGE, 
            getImageIcon("help2_48.png"), 
            QDSwing.dialogOptionButtons("OPTION_SAVE", "OPTION_SAVE_NEW", "OPTION_NO_DISCARD"), null);
        if(rc==0) // speichern
            return onTourSave(false);
        if(rc==1) // speichern-unter
            return onTourSave(true);
        if(rc==2) // verwerfen
            return true;
        return false;
    }
    
    
    public static JFrame getMainWnd()
    {
        return app.mainwnd;
    }
    public MapPanel getMainMapPanel()
    {
        return mainMapPanel;
    }
    public GMMapPanel getGMMappanel()
    {
        return gmmappanel;
    }
    public boolean getAskForTourStart()
    {
        if(importeddata != null)
            return false;
        return uiState.getAskForTourStart();
    }
    public void setAskForTourStart(boolean val)
    {
        uiState.setAskForTourStart(val);
    }
    
    public String getUsername()
    {
        return "(unbekannt)";
    }

    public static TourenplanerApp getApplicationInstance()
    {
        return app;
    }
    public static String getApplicationPropertyString(final String key, final String defaultValue)
    {
        String s = applicationProperties.getProperty(key);
        if(s == null || s.length() == 0)
        {
            s = defaultValue;
        }
        return s;
    }
    public static int getApplicationPropertyInt(final String key, final int defaultValue)
    {
        final int rc;
        final String s = applicationProperties.getProperty(key);
        if(s != null && s.length() > 0)
        {
            int lrc;
            try {
                lrc = Integer.parseInt(s);
            }
            catch(final Exception e)
            {
                lrc = defaultValue;
            }
            rc = lrc;
        }
        else
        {
            rc = defaultValue;
        }
        return rc;
    }
    public static double getApplicationPropertyDouble(final String key, final double defaultValue)
    {
        final double rc;
        final String s = applicationProperties.getProperty(key);
        if(s != null && s.length() > 0)
        {
            double lrc;
            try {
                lrc = Double.parseDouble(s);
            }
            catch(final Exception e)
            {
                lrc = defaultValue;
            }
            rc = lrc;
        }
        else
        {
            rc = defaultValue;
        }
        return rc;
    }
    protected void initApplication()
    {
        elbelioUser = feedbackClient.read();

        initApplicationProperties();
        UserSettings settings = UserSettings.getInstance();
        mapsForgeConfig.load(settings);
        loadRecentlyUsedFiles();
        Landmark.createHightĺightTransparency(UserSettings.getInstance().key_HIGHLIGHT_COLS_TRANSPARENCY.get().floatValue());
        
        if(TPStrings.getForceLanguage() == null)
        {
            String forceLang = settings.key_LANGUAGE.get();
            if(OtherUtils.isValid(forceLang) && forceLang.compareToIgnoreCase("System")!=0) {
                TPStrings.forceLanguage(forceLang);
            }
        }
        ProfileSmoothingHelper.initBrouterSettings();
        ProfileSmoothingHelper.initProfileSettings();
        
        if("mysql".equals(useDataSource)) {
            datasource = new MySqlDataSource();
        } else if("derby".equals(useDataSource)) {
            datasource = new DerbyDataSource();
        } else if("odbc".equals(useDataSource) || "access".equals(useDataSource)) {
            datasource = new AccessDataSource();
        } else {
            datasource = new FileDataSource();
        }
        boolean bShowDatsourceError = !datasource.open(false);
        if(isAdminMode && ("odbc".equals(useDataSource) || "access".equals(useDataSource))) { 
            tpadmin = new TPAdmin();
            if(!tpadmin.isValid()) tpadmin = null;
        }
        if(classicview) {
            settings.key_VIEW_TILEMAP.set("CLASSIC");
        }
        
        if(tilesBackground) {
            InputStream in = null;
            if(OtherUtils.isValid(mapdefinitionfile))	{
                try {
                    in = new FileInputStream( mapdefinitionfile );
                } catch(IOException e) {
                    LOG.error("MapDefinitions nicht gefunden: {}", mapdefinitionfile);
                }
            }
            else	{
                String filename = settings.key_OPTION_MAPDEFFILE.get();
                if(OtherUtils.isValid( filename ))	{
                    try {
                        in = new FileInputStream( filename );
                    }catch(Exception e) {
                        LOG.error("MapDefinitions nicht gefunden: {}", filename);
                    }
                }
            }
            if(in==null) {
                in = TourenplanerApp.class.getResourceAsStream("mapdefinitions.xml");
            }
            if(MapTileProviderList.initProviderList(in)) {
                String tileMapId = settings.key_VIEW_TILEMAP.get().toUpperCase();
                if("OSMAREND".equals(tileMapId)) {
                    tileMapId = "HIKEBIKEMAP";
                }
                if(OtherUtils.isEmpty(tileMapId)) {
                    tileMapId = "CLASSIC";
                    settings.key_VIEW_TILEMAP.set(tileMapId);
                }
                currentMapTileProvider = MapTileProviderList.getInstance().hsMapTileProvider.get(tileMapId);
                if(currentMapTileProvider == null) { 
                    if(MapTileProviderList.getInstance().listMapTileProvider.size() > 0)
                        currentMapTileProvider = MapTileProviderList.getInstance().listMapTileProvider.get(0);
                }
            } else {
                tilesBackground = "MAPSFORGE".equals(settings.key_VIEW_TILEMAP.get());
            }
        }

        TourenplanerEngine.getInstance().setDatasource(datasource);
  
        buildMenu();
        buildToolbar();
        // beim Wiedererlangen des Fokus alle per Taste gesetzten Einfügemodi zurücknehmen
        mainwnd.addWindowFocusListener(new WindowFocusListener() {
            @Override
            public void windowGainedFocus(final WindowEvent e)
            {
                boolean update = false;
                UiState.Insertmode mode;
                while(null != ( mode = TourenplanerApp.this.uiState.getKeyInsertMode())) {
                    TourenplanerApp.this.uiState.popInsertmode(mode);
                    update = true;
                }
                if(update) 
                    updateSelmodeButtons();
            }
            @Override
            public void windowLostFocus(final WindowEvent e)
            {
            }
        });
        
        GrundPanel = new JPanel();
        GrundPanel.setLayout(new BorderLayout());
        mainMapPanel = new MapPanel(this);
        
        uiState.drawsettings.setTextDisplayMode(1, true);
        uiState.drawsettings.setTextDisplayMode(16, true);
        uiState.drawsettings.setTextDisplayMode(256, settings.key_VIEW_KREUZUNGEN.getBoolean());
        
        uiState.drawsettings.setTextDisplayRegion(true);
        uiState.drawsettings.setMarkElbelioPaesse(true);
        
        uiState.drawsettings.setShowRelief(true);
        uiState.drawsettings.setShowNotAcceptedRoads(settings.key_VIEW_SHOW_NOT_ACCEPTED_ROADS.getBoolean());
        
        uiState.drawsettings.setShowRegionBoundaries(true);
        uiState.drawsettings.setShowLakes(true);
        uiState.drawsettings.setShowHotels(settings.key_VIEW_HOTELS.getBoolean());
        uiState.drawsettings.setConnectionStateMode((int)settings.key_VIEW_SHOWLANDMARKS.getLong());
        
        uiState.drawsettings.setMarkPathMode((int)settings.key_VIEW_HIGHLIGHTPATHS.getLong());
        uiState.drawsettings.setMarkAuthor(settings.key_VIEW_HIGHLIGHTPATHS_AUTHOR.get());
        uiState.drawsettings.setMarkMinImportedVersion((int)settings.key_VIEW_HIGHLIGHTPATHS_MIN.getLong());
        uiState.drawsettings.setMarkMaxImportedVersion((int)settings.key_VIEW_HIGHLIGHTPATHS_MAX.getLong());
        uiState.drawsettings.setSuppressNonHighlightedPaths(settings.key_VIEW_HIGHLIGHTPATHS_SUPPRESS.getBoolean());
                
        tabbedPane = new JTabbedPane();
        {
            tabbedPane.addChangeListener(e -> {
                Component comp = tabbedPane.getSelectedComponent();
                if(comp instanceof IMapPanelInterface) {
                    IMapPanelInterface tourMap = (IMapPanelInterface) comp;
                    tourMap.zoomOrPan(currentTour.getExtent(), false, true,false);
                    SelectEdit.showIfHasCur(currentTour.getCurrentday());
                } else if(comp instanceof TourPanel) {
                    ((TourPanel) comp).synchronizeSplitPanes(true);
                    comp.repaint();
                } else if(comp instanceof DayPanelV2) {
                    // die Tagesreiter folgen auf Karte und Gesamttour
                    int tabNo = tabbedPane.getSelectedIndex();
                    onChangeDay(currentTour.getDay(tabNo-2));
                    SelectEdit.showIfHasCur(currentTour.getCurrentday());
                }
            });
        }
        tabbedPane.add(TPStrings.get("COMMON_MAP"), mainMapPanel);
        if(tilesBackground) {
            gmmappanel = new GMMapPanel.ForUi(this);
        }
        {
            tourPanel = new TourPanel(this, currentTour);
            tabbedPane.add(TPStrings.get("LABEL_COMPLETE_TRIP"), tourPanel);
        }
        setCurrentTour(Tour.createEmpty(this), null);
        GrundPanel.add(tabbedPane, BorderLayout.CENTER);
        tabbedPane.setMnemonicAt(0,KeyEvent.VK_K);
        updateSelmodeButtons();

        if(bShowDatsourceError) {
            JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_ODBC"),TPStrings.get("COMMON_MSGBOX_TITLE"), 
            JOptionPane.ERROR_MESSAGE, 
            getImageIcon("information2_48.png"));
        }
        setNotClassicTileMap(settings.key_VIEW_TILEMAP.get());
    }

    private void loadRecentlyUsedFiles() {
        for(UserSettings.StringKey key: UserSettings.getInstance().keys_RUF) {
            if(OtherUtils.isValid(key.get())) {
                recentlyUsedFiles.add(key.get());    
            }
        }
    }

    private void setNotClassicTileMap(String autoTileMap) {
        if(! "CLASSIC".equals(autoTileMap))
            onSetMapTileProvider(null, UserSettings.getInstance().key_VIEW_TILEMAP.get(), null);
    }
    
}
