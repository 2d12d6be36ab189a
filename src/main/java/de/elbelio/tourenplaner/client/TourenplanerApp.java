package de.elbelio.tourenplaner.client;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;

import de.elbelio.tourenplaner.client.data.AccessDataSource;
import de.elbelio.tourenplaner.client.data.DerbyDataSource;
import de.elbelio.tourenplaner.client.data.FileDataSource;
import de.elbelio.tourenplaner.client.data.MySqlDataSource;
import de.elbelio.tourenplaner.client.data.TourenplanerDataSource;
import de.elbelio.tourenplaner.client.gui.AskForUpdateDialog;
import de.elbelio.tourenplaner.client.gui.ContextMenuHandler;
import de.elbelio.tourenplaner.client.gui.DayPanelV2;
import de.elbelio.tourenplaner.client.gui.FileDropHandler;
import de.elbelio.tourenplaner.client.gui.GMMapPanel;
import de.elbelio.tourenplaner.client.gui.GPSPathEditDialog;
import de.elbelio.tourenplaner.client.gui.IMapPanelInterface;
import de.elbelio.tourenplaner.client.gui.MapPanel;
import de.elbelio.tourenplaner.client.gui.PathInfoDialog;
import de.elbelio.tourenplaner.client.gui.SelectEdit;
import de.elbelio.tourenplaner.client.gui.SelectImportVersionDialog;
import de.elbelio.tourenplaner.client.gui.TourPanel;
import de.elbelio.tourenplaner.client.gui.UiClick;
import de.elbelio.tourenplaner.client.gui.UpdateDialog;
import de.elbelio.tourenplaner.client.qdservice.ListenInfo;
import de.elbelio.tourenplaner.common.audit.AuditService;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.MapList;
import de.elbelio.tourenplaner.common.map.Pathlike;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.maptile.MapTileProvider;
import de.elbelio.tourenplaner.common.maptile.MapTileProviderList;
import de.elbelio.tourenplaner.common.maptile.mapsforge.MapsForgeConfig;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.DayListener;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.tour.TourItem;
import de.elbelio.tourenplaner.common.util.HourglassReset;
import de.elbelio.tourenplaner.common.util.OtherUtils;
import de.elbelio.tourenplaner.common.util.ProfileSmoothingHelper;
import de.elbelio.tourenplaner.common.util.QDSwing;
import de.elbelio.tourenplaner.dataimport.ImportedData;
import de.elbelio.tourenplaner.tools.SearchState;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.JWindow;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import de.elbelio.tourenplaner.client.gui.SplashWindow;
import java.awt.Dimension;
import java.io.File;
import java.util.Collections;
import java.util.Iterator;
import java.util.StringTokenizer;
import de.elbelio.tourenplaner.client.gui.AllExportDialog;
import de.elbelio.tourenplaner.client.gui.QFileDialog;
import de.elbelio.tourenplaner.common.map.Country;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.common.util.Nullsafe;
import de.elbelio.tourenplaner.dataimport.ImportedPath;
import de.elbelio.tourenplaner.tools.CRSTool;
import de.elbelio.tourenplaner.tools.GPXTool;
import de.elbelio.tourenplaner.tools.KMLTool;
import java.awt.event.ActionEvent;
import java.io.FileOutputStream;
import java.util.GregorianCalendar;
import java.util.Optional;
import com.waldura.tw.DijkstraEngine;
import de.elbelio.tourenplaner.client.gui.TourItemSelectDialog;
import de.elbelio.tourenplaner.common.util.MenuCreationHelper;
import de.elbelio.tourenplaner.client.gui.AuthorSelectDialog;
import de.elbelio.tourenplaner.client.gui.ValueInputDialog;
import de.elbelio.tourenplaner.client.gui.brouter.BrouterEmbedding;
import de.elbelio.tourenplaner.client.qdservice.QdServiceClient;
import java.awt.Point;
import java.util.Collection;
import de.elbelio.tourenplaner.client.gui.GMDrawSettings;
import de.elbelio.tourenplaner.client.gui.options.MapsforgeSettingsDialog;
import de.elbelio.tourenplaner.client.gui.options.ThemeSettingsDialog;
import java.awt.Dialog;
import java.awt.print.PageFormat;
import java.lang.reflect.Field;
import javax.swing.JColorChooser;
import de.elbelio.tourenplaner.common.map.Facility;
import de.elbelio.tourenplaner.common.map.RegionMap;
import java.util.function.Consumer;
import de.elbelio.tourenplaner.client.data.DBDataSource;
import de.elbelio.tourenplaner.client.gui.DrawSettings;
import de.elbelio.tourenplaner.client.gui.LandmarkReplacementDialog;
import de.elbelio.tourenplaner.client.gui.LegendPanel;
import de.elbelio.tourenplaner.client.gui.SpeedOptionDialog;
import de.elbelio.tourenplaner.client.gui.options.DirectoryOptionsDialog;
import de.elbelio.tourenplaner.client.gui.options.ProcessUnconnectedLandmarksDialog;
import de.elbelio.tourenplaner.client.gui.options.StartOptionsDialog;
import de.elbelio.tourenplaner.tools.ElbelioTool;
import java.awt.datatransfer.StringSelection;
import java.sql.ResultSet;
import java.sql.Statement;
import com.google.common.collect.Iterables;
import de.elbelio.tourenplaner.client.gui.GMMImagePrinter;
import de.elbelio.tourenplaner.client.gui.ImageSizeDialog;
import de.elbelio.tourenplaner.client.gui.RoadbookMapOptionDialog;
import de.elbelio.tourenplaner.tools.KMLGenerate;
import de.elbelio.tourenplaner.tools.PdfExport;
import de.elbelio.tourenplaner.tools.RegionTool;
import de.elbelio.tourenplaner.tools.SRTMTool;
import java.awt.image.BufferedImage;
import java.sql.PreparedStatement;
import java.util.concurrent.ForkJoinPool;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import de.elbelio.tourenplaner.client.data.FeedbackInfo;
import de.elbelio.tourenplaner.client.gui.FeedbackDialog;
import de.elbelio.tourenplaner.client.gui.FeedbackImportDialog;
import de.elbelio.tourenplaner.client.gui.dialog.OneWaySelectDialog;
import de.elbelio.tourenplaner.common.map.Path2;
import de.elbelio.tourenplaner.common.util.FileCopy;
import de.elbelio.tourenplaner.tools.FeedbackImport;
import java.net.URL;
import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import de.elbelio.tourenplaner.client.gui.FeedbackAgreementDialog;
import de.elbelio.tourenplaner.client.gui.LoginDialog;
import de.elbelio.tourenplaner.client.gui.dialog.PathProfileEditDialog;
import de.elbelio.tourenplaner.tools.PathTool;
import de.elbelio.tourenplaner.client.gui.dialog.PathProfileDialog;
import de.elbelio.tourenplaner.common.map.UserLandmark;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;
import de.elbelio.tourenplaner.dataimport.ImportWriter;
import de.elbelio.tourenplaner.dataimport.csv.CSVImport;
import de.elbelio.tourenplaner.dataimport.gps.GPSImport;
import de.elbelio.tourenplaner.dataimport.gps.GPXImport;
import de.elbelio.tourenplaner.dataimport.gps.GarminHstImport;
import de.elbelio.tourenplaner.dataimport.gps.GoogleEarthKMLImport;
import de.elbelio.tourenplaner.dataimport.gps.QDImport;
import de.elbelio.tourenplaner.dataimport.kml.KMLImport;
import de.elbelio.tourenplaner.tools.FITDecoder;
import de.elbelio.tourenplaner.tools.GarminMapGenerator;
import java.awt.geom.Point2D;
import java.util.Arrays;
import java.util.stream.Collectors;
import javax.swing.filechooser.FileFilter;
import de.elbelio.tourenplaner.client.gui.AboutDialog;
import de.elbelio.tourenplaner.common.util.OsCompatibility;
import java.awt.datatransfer.Clipboard;
import java.util.Calendar;
import javax.swing.JMenuBar;
import java.awt.Event;
import java.util.Objects;
import javax.swing.ButtonGroup;
import java.awt.event.InputEvent;
import com.google.common.collect.ImmutableSet;
import com.google.common.base.CharMatcher;
import de.elbelio.tourenplaner.client.undo.Undo;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.KeyListener;
import javax.swing.JCheckBoxMenuItem;
import de.elbelio.tourenplaner.common.util.BoolWatcher;
import de.elbelio.tourenplaner.common.util.QDebug;
import java.awt.event.MouseEvent;
import java.util.regex.Pattern;
import org.jdesktop.swingx.util.OS;
import de.elbelio.tourenplaner.client.data.ProfileScalingInfo;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.regex.Matcher;

//#####################################################################
/**
 * Root window of the application. Not to be confused with {@link Tour}.
 * Houses the tabbed pane with the map and the day panels.
 */
@SuppressWarnings({ "nls", "PMD.SystemPrintln", "PMD.GodClass" })
public class TourenplanerApp extends JWindow implements ActionListener {
    private static String applicationDir;
    private static final long serialVersionUID = -1;

    private final static Logger LOG = LoggerFactory.getLogger(TourenplanerApp.class);

	private static final String[] LANGUAGES = new String[] { "de", "en", "fr", "es", "no" };


	
	// Flag für neue Tile-Architektur. Das Programm funktioniert im Fallback auch ohne funktionierende Tiles. 
	public static boolean tilesBackground = true;


    // Flag für Spike Korrektur
    public static final boolean correctSpikes = true;

    // Version mwz und db.mde muessen gleich sein.
    // Beim Setzen der Version bitte auch das Ver-
    // sionsupdate in der db.mde beachten & durch-
    // fuehren.
    // Ab Version 0.66 benutzt die Internal version 
    // Major * 1000000 + Minor * 1000 + revision
	private static final String versionRaw = "1.3.2";
    public final static int VERSION_MAJOR = 1;
    public final static int VERSION_MINOR = 3;
    public final static int VERSION_REVISION = 2;

	public final static String VERSION = versionRaw.startsWith("x") ? getVersionString(versionRaw)
			: String.format("%d.%d.%d", VERSION_MAJOR,VERSION_MINOR,VERSION_REVISION);
    
    
    public final static int INTERNAL_VERSION = VERSION_MAJOR * 1000000 + VERSION_MINOR * 1000 + VERSION_REVISION;
	public static long DATAFILE_VERSION = 6;

	public final static String FKMODE_NONE = "NONE";
	public final static String FKMODE_ORT = "ORT";
	public final static String FKMODE_PATH = "PATH";
	public final static String FKMODE_PATHSTATE = "PATHSTATE";
	public final static String FKMODE_COL = "COL";
	public final static String FKMODE_AUTHOR = "AUTHOR";

	public static String DBPATH = "./elbelio.mdb";

	public static String LINEFEED = "\r\n";

	// Parameterzeile
	private static final Properties applicationProperties = new Properties();
		
	private static final String[] GPS_EXTENSIONS = {".kml",".kmz",".gpx",".tcx",".hst",".crs",".fit"};
	private static final String[] TP_EXTENSIONS = {".qdtp",".qdtplink"};
	private static final List<String> GPS_FNAME_EXTENSIONS = ImmutableList.of("kml","kmz","gpx","tcx","hst","crs","fit");
	private static final List<String> TP_FNAME_EXTENSIONS = ImmutableList.of("qdtp","qdtplink");

	/*
	 * Variablen
	 */

	public final JFrame mainwnd = new JFrame();
	public final HourglassReset.Manager cursorManager = new HourglassReset.Manager(mainwnd);

	public MapsForgeConfig mapsForgeConfig = new MapsForgeConfig();

	private final JMenu daySelectMenu = new JMenu();
	private final JMenu daySelectMenuPopup = new JMenu();
	private final JMenu viewRegionMenu = new JMenu();
	private JMenu viewStageStyleMenu = null;
	private JMenu highlightColsMenu = null;
	private JMenu highlightColsPopupMenu = null;
	private JMenu cloudMenu = new JMenu(), cloudMenuPopup = new JMenu();
	private final TourItem contextItem = null;
	private final Map<JComponent, UiClick.WithArg> menuitems = new HashMap<>();
	private final Map<String, JMenuItem> functionMenus = new HashMap<>();
	private Container GrundPanel = null;
	private MapPanel mainMapPanel = null;
	public UiState uiState = new UiState(this);
	private GMMapPanel gmmappanel = null;
	public JTabbedPane tabbedPane = null;
	private Tour currentTour = new Tour();
	public ImportedData importeddata = null;
	private GPSPathEditDialog editdialog = null;
	private QDSwing.TextInputWithFeedback searchField = null;
	private JComboBox<Day.SelectorItem> daySelector = null;
	private JButton buttonSelmodeBefore = null;
	private JButton buttonSelmodeSelect = null;
	private JButton buttonSelmodeAfter = null;
	private JButton buttonSelmodePath = null;
	private JButton buttonDeleteSelected = null;
	private JButton buttonCustomlandmark = null;
	private JButton buttonUndo, buttonRedo;
	private JButton buttonBrouter = null;
	private JButton buttonQdtpn = null;
	private JButton buttonInfo = null;
	private JButton buttonPictures = null;
	private Color buttonBackground = null;
	public String useDataSource = null;
	TourenplanerDataSource datasource = null;
	public TPAdmin tpadmin = null;
	private final HashMap<Integer, DayPanelV2> dayPanels = new HashMap<>();
	private static HashMap<String, ImageIcon> m_hImageIcons = new HashMap<>();
	JToolBar toolbar = null;
	public boolean isAdminMode = false;
	public boolean isGuideMode = false;
	private boolean isGPSMode = true;
	private boolean isFeedback = true;
	private boolean classicview = false;
	public boolean showScale = false;
	private String funktionkeymode = FKMODE_NONE;
	private String patheditID = null;
	private String startFilename = null;
	private String startaction = null;
	private final String username = "(unbekannt)";
	private String mapdefinitionfile = null;
	private boolean bMapdefinitionsChanged = false;
	public final FeedbackClient feedbackClient = new FeedbackClient(this);
	private final List<String> tempFiles = new ArrayList<>();
	public MapTileProvider currentMapTileProvider = null;
	private String lastMapTileProviderID = null;
	private final HashMap<String, JRadioButtonMenuItem> hsMaptileMenuitems = new HashMap<>();

	protected static TourenplanerApp app = null;
	private FeedbackClient.LoginData elbelioUser = null;
	private List<ListenInfo> qdListen = null;
	private String sLanguage = null;
	private PathInfoDialog pathinfodialog = null;
	private SelectImportVersionDialog selectImportVersionDialog = null;

	public static boolean MERCATOR = false;
	public static boolean SHOW_SQZ = true;
	public final List<String> errorInfo = new ArrayList<>();

	public static final Extent defaultExtent = new Extent(new Position3D(-6.69802, 41.28548),
			new Position3D(21.11246, 55.22804));

	public HashSet<Pathlike> hsPathsInRadius = new HashSet<>();
	private final SearchState searcher = new SearchState(this);

	private static final Map<String, String> programFiles = new HashMap<String, String>() {
		{
			put("pdfviewer", "/usr/bin/evince");
			put("browser", "/opt/kde3/bin/konqueror");
			put("googleearth", "/usr/local/bin/googleearth");
		}
	};

	private TourPanel tourPanel;

	private final ContextMenuHandler cmh = null;
	private static final Set<Long> highlightCols = new HashSet<>();
	private static final Set<Long> myClimbedCols = new HashSet<>();
	private static boolean notClimbed = false;
	private static String fromDate = null;
	private static String toDate = null;
	public final IGlobalKeyDispatcher globalKeyState = new IGlobalKeyDispatcher.Instance(this);

	private final FileDropHandler dropHandler = new FileDropHandler(this);
	private final List<String> recentlyUsedFiles = new ArrayList<>();
	private JMenu menuRecentlyUsedFiles = null;

	private final DayListener mainMapDayListener = day -> repaintActivePanel();
	static final NumberFormat numberFormat = NumberFormat.getInstance(Locale.getDefault());

	/*
	 * Methoden
	 */
	TourenplanerApp(String appDir, final String[] args) {
		applicationDir = appDir;

		evaluateArgs(args);

		elbelioUser = feedbackClient.read();
		initApplicationProperties();
		UserSettings settings = UserSettings.getInstance();
		mapsForgeConfig.load(settings);
		loadRecentlyUsedFiles();
		
		Landmark.createHightĺightTransparency ( UserSettings.getInstance().key_HIGHLIGHT_COLS_TRANSPARENCY.get().floatValue() );
		if ( TPStrings.getForceLanguage()==null ) {
			String  forceLang = settings.key_LANGUAGE.get();			
			if ( OtherUtils.isValid(forceLang) && forceLang.compareToIgnoreCase("System")!=0 ) {
				TPStrings.forceLanguage(forceLang);
			}
		}
		
		
		ProfileSmoothingHelper.initBrouterSettings();
		ProfileSmoothingHelper.initProfileSettings();
		
		if ("mysql".equals(useDataSource)) {
			datasource = new MySqlDataSource();
		} else if("derby".equals(useDataSource)) {
			datasource = new DerbyDataSource();
		} else if("odbc".equals(useDataSource) || "access".equals(useDataSource)) {
			datasource = new AccessDataSource();
		} else {
			datasource = new FileDataSource();
		}
		boolean bShowDatsourceError = !datasource.open(false);
		if (isAdminMode && ("odbc".equals(useDataSource) || "access".equals(useDataSource)) ) {
			tpadmin = new TPAdmin();
			if (!tpadmin.isValid())
				tpadmin = null;
		}		

		/*
		 * Karte, auf der der Track dargestellt wird
		 */
		if ( classicview )
			settings.key_VIEW_TILEMAP.set("CLASSIC");
		
		if ( tilesBackground ) {
			InputStream in = null;
			if ( OtherUtils.isValid(mapdefinitionfile) )
			{
				try {
					in = new FileInputStream(AppDir.relativize(mapdefinitionfile));
				} catch(IOException e) {
					// Fehler beim Einlesen
					LOG.error("MapDefinitions nicht gefunden: {}", mapdefinitionfile);
				}
			}
			else {
				// in der Option nachschauen und eine Setting-Datei lesen
				String filename = settings.key_OPTION_MAPDEFFILE.get();
				if ( OtherUtils.isValid(filename ) )
				{
					try {
						in = new FileInputStream(AppDir.relativize(filename));
					} catch(Exception e) {
						// Fehler beim Einlesen
						LOG.error("MapDefinitions nicht gefunden: {}", filename);
					}					
				}
			}
			if ( in==null ) {
				in = TourenplanerApp.class.getResourceAsStream("mapdefinitions.xml") ;
			}
			if ( MapTileProviderList.initProviderList(in) ) {
				String tileMapId = settings.key_VIEW_TILEMAP.get().toUpperCase();
				
				// TODO: Make Map IDs more distinguishable.
				if("OSMAREND".equals(tileMapId) ) tileMapId = "HIKEBIKEMAP";
				if (OtherUtils.isEmpty(tileMapId)) {
					tileMapId = "CLASSIC";
					settings.key_VIEW_TILEMAP.set(tileMapId);
				}				
				currentMapTileProvider =MapTileProviderList.getInstance().hsMapTileProvider.get(tileMapId);
				if ( currentMapTileProvider==null && MapTileProviderList.getInstance().listMapTileProvider.size()>0 )
					currentMapTileProvider =MapTileProviderList.getInstance().listMapTileProvider.get(0);
			}
			else {
				// auf alten Tilemaps zurückfallen
				tilesBackground = "MAPSFORGE".equals( settings.key_VIEW_TILEMAP.get());
			}
		}
        TourenplanerEngine.getInstance().setDatasource(datasource);

		mainwnd.addWindowFocusListener ( new WindowFocusListener() {

			@Override
			public void windowGainedFocus(WindowEvent e) {
				boolean update=false;
				UiState.Insertmode mode;
				while ( null!=(mode=uiState.getKeyInsertMode()) ){
					uiState.popInsertmode(mode);
					update = true;
				}

				if ( update )
					updateSelmodeButtons();
			}
			@Override
			public void windowLostFocus(WindowEvent e) {
			}});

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


		uiState.drawsettings.setConnectionStateMode((int) settings.key_VIEW_SHOWLANDMARKS.getLong());
		
		uiState.drawsettings.setMarkPathMode((int) settings.key_VIEW_HIGHLIGHTPATHS.getLong());
		uiState.drawsettings.setMarkAuthor(settings.key_VIEW_HIGHLIGHTPATHS_AUTHOR.get());
		uiState.drawsettings.setMarkMinImportedVersion((int) settings.key_VIEW_HIGHLIGHTPATHS_MIN.getLong());
		uiState.drawsettings.setMarkMaxImportedVersion((int)settings.key_VIEW_HIGHLIGHTPATHS_MAX.getLong());
		uiState.drawsettings.setSuppressNonHighlightedPaths(settings.key_VIEW_HIGHLIGHTPATHS_SUPPRESS.getBoolean());

		tabbedPane = new JTabbedPane() {
			{
				addChangeListener(e -> {
					// Umschalten zwischen Tages- Wegeidein- und Übersichtsteil

						Component comp = getSelectedComponent();
						if (comp instanceof IMapPanelInterface) {
							IMapPanelInterface tourMap = (IMapPanelInterface) comp;
							tourMap.zoomOrPan(currentTour.getExtent(), false, true, false);
							SelectEdit.showIfHasCur(currentTour.getCurrentday());
						} else if (comp instanceof TourPanel) {
							((TourPanel) comp).synchronizeSplitPanes(true);
							comp.repaint();
						} else if (comp instanceof DayPanelV2) {
							int tabNo = tabbedPane.getSelectedIndex();
							// day tabs follow the map tab and the complete trip tab
							onChangeDay(currentTour.getDay(tabNo - 2));
							SelectEdit.showIfHasCur(currentTour.getCurrentday());
						}
					}
				);
			}
		};
		tabbedPane.add(TPStrings.get("COMMON_MAP"), mainMapPanel);
		if ( tilesBackground )
			gmmappanel = new GMMapPanel.ForUi(this);

		tourPanel = new TourPanel(this, currentTour);

		tabbedPane.add(TPStrings.get("LABEL_COMPLETE_TRIP"), tourPanel);
		GrundPanel.add(tabbedPane, BorderLayout.CENTER);
		tabbedPane.setMnemonicAt(0, KeyEvent.VK_K);

		updateSelmodeButtons();

		if (bShowDatsourceError) {
			JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_ODBC")
					, TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE,
					getImageIcon("information2_48.png"));
		} 

		setNotClassicTileMap(settings.key_VIEW_TILEMAP.get());
		buildMenu();
		buildToolbar();
		
		
		// Drag & Drop Support
		mainwnd.setTransferHandler(dropHandler);
		
		if ("true".equals(UserSettings.getInstance().key_DEBUG_OBSERVE_DISPATCHER.get())) {
			/*
			 * logs events whose dispatch takes longer than 50 ms,
			 * together with the stack trace of the code that posted them.
			 */
			EventQueue eventQueue = Toolkit.getDefaultToolkit().getSystemEventQueue();
			eventQueue.push(new EventQueue() {
				Stopwatch stopWatch = Stopwatch.createUnstarted() ;
				HashMap<AWTEvent, Exception> annotations = new HashMap<>();

				@Override
				protected void dispatchEvent(AWTEvent event) {
					stopWatch.reset().start();
					super.dispatchEvent(event);
					Exception remove = annotations.remove(event);
					if ( stopWatch.elapsed().toMillis() > 50  ) {
					LOG.debug("[{}] time :{} for {} {} {}",annotations.size(),stopWatch,event.getID(),remove,event.getClass().getSimpleName());
					if ( remove!=null ) {
						remove.printStackTrace();
					}
					}
				}

				@Override
				public void postEvent(AWTEvent theEvent) {
					annotations.put(theEvent, new RuntimeException("postedBy"));
					super.postEvent(theEvent);
				}
			});
		}		
		mainwnd.setIconImages(ImmutableList.of(getImageIcon("icon16.png").getImage(),getImageIcon("icon32.png").getImage(),getImageIcon("icon48.png").getImage(),getImageIcon("icon64.png").getImage()));

		mainwnd.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		mainwnd.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				exitApplication();
			}
		});

		mainwnd.getContentPane().add(toolbar, BorderLayout.NORTH);
		mainwnd.getContentPane().add(GrundPanel, BorderLayout.CENTER);
		mainwnd.pack();
	}

	public QDSwing.TextInputWithFeedback getSearchField() {
		return searchField;
	}

	public MapList getLoadedMaps() {return TourenplanerEngine.getLoadedMaps();}
	public TourenplanerEngine getTPEngine() {return TourenplanerEngine.getInstance();}



	/*
	 * Main entry point
	 */
	public static void main(final String[] args) {
		// initialise audit subsystem.
		AuditService.init();

		// initialize UserSettings
		UserSettings.init(AppDir.init(args));

		LINEFEED = System.getProperty("line.separator");

        app = new TourenplanerApp(AppDir.applicationDir(), args);
		app.startTasksOnSwingThread();
	}


	public void onUpdatedRemoteVersions() {
		if (datasource instanceof  FileDataSource) {
			boolean bNeedUpdate = false;
			long last = UserSettings.getInstance().key_UPDATE_LAST.get();
			long elapsed = System.currentTimeMillis() - last;
			switch ( (int) UserSettings.getInstance().key_UPDATE_INTERVAL.getLong() ) {
				case 0:
					bNeedUpdate = true;
					break;
				case 1:
					if (elapsed > 24*3600*1000 ) bNeedUpdate = true;
					break;
				case 2:
					if (elapsed > (long)7*24*3600*1000 ) bNeedUpdate = true;
					break;
				case 3:
					if (elapsed > (long)30*24*3600*1000 ) bNeedUpdate = true;
					break;
			}
			FileDataSource filedatasource = (FileDataSource) datasource;
			if ( bNeedUpdate ) {
				filedatasource.loadVersions();
				// At first check for a new version of the program.
				if (DATAFILE_VERSION < filedatasource.currentVersion ) {
					JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("MSG_NEWVERSION_AVAILABLE")
							, TPStrings.get("COMMON_MSGBOX_TITLE")
							, JOptionPane.ERROR_MESSAGE,
							getImageIcon("information2_48.png"));

				}
				else 	if ( filedatasource.filesThatNeedUpdate.size() > 0
						&& UpdateDialog.getValidDataDirectory()!=null  ) {
					AskForUpdateDialog askdialog = new AskForUpdateDialog(mainwnd, filedatasource.filesThatNeedUpdate);
					askdialog.pack();
					askdialog.setModal(true);
					OtherUtils.centerDialog(askdialog, null);
					askdialog.setVisible(true);
					if (askdialog.doUpdate) {
						UpdateDialog dialog = new UpdateDialog(this, filedatasource.filesThatNeedUpdate);
						dialog.pack();
						dialog.setModal(true);
						dialog.show();
					}
					IMapPanelInterface panel = getActiveMapPanel();
					if ( panel!=null ) {
						panel.repaintMap();
					}
				}
			}
		}
	}


    /* wähle Datenquelle  "mysql" | "derby" | "odbc" | "access" */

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
        return app == null ? null : app.mainwnd;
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




    public void activatePanel(final IMapPanelInterface panel)
    {
        if (panel instanceof GMMapPanel)
            tabbedPane.setSelectedComponent(this.gmmappanel);
        else if (panel instanceof MapPanel)
            tabbedPane.setSelectedComponent(this.mainMapPanel);
    }

    public static void initApplicationProperties()
    {
        final String apppropertiesFile = AppDir.applicationDir() + "Tourenplaner.properties";

        try
        {
            applicationProperties.load(new FileInputStream(apppropertiesFile));
        }
        catch (final IOException e)
        {
            LOG.warn("Start ohne Tourenplaner.properties: {}", apppropertiesFile);
        }
    }

    @Override
    public synchronized void actionPerformed(final java.awt.event.ActionEvent event)
    {
        boolean bHandled= false;

        final UiClick.WithArg fkt = menuitems.get(event.getSource());

        if (fkt != null)
        {
            HourglassReset hourglassReset= HourglassReset.hourglassCursor();
            try
            {
                fkt.click.onClick(event, fkt.arg, fkt.getUuid());
                bHandled= true;
            }
            catch (final Exception e2)
            {
                e2.printStackTrace();
            }
            finally
            {
                hourglassReset.done();
            }
        }

        if (!bHandled) LOG.error("Unbekannte event.getSource(): {}", event.getSource().getClass());

        LOG.debug("Tour modified: {}", getCurrentTour().isModified());
    }

    public void onExitProgram(final ActionEvent event, final String param, final String uuid)
    {
        exitApplication();
    }

    public void onZoomPlus(final ActionEvent event, final String param, final String uuid)
    {
        final IMapPanelInterface panel = getActiveMapPanel();
        if (panel != null) panel.zoomIn(-1, -1);
    }

    public void onZoomMinus(final ActionEvent event, final String param, final String uuid)
    {
        final IMapPanelInterface panel = getActiveMapPanel();
        if (panel != null) panel.zoomOut(-1, -1);
    }

    public void onZoomNormal(final ActionEvent event, final String param, final String uuid)
    {
        final IMapPanelInterface panel = getActiveMapPanel();
        if (panel != null) panel.zoomTo(TourenplanerEngine.getLoadedMaps().getExtent());
    }

    public void onZoomCurrentDay(final ActionEvent event, final String param, final String uuid)
    {
        final Day currentday = currentTour.getCurrentday();
        final IMapPanelInterface panel = getActiveMapPanel();

        if (currentday != null && panel != null)
        {
            final Extent extent = currentday.getExtent();

            if (extent.isValid()) panel.zoomTo(extent);
        }
    }

    /**
     * Ermittle den Bereichsausschnitt der gesamten Tour und zoome darauf.
     */
    public void onZoomCurrentTour(final ActionEvent event, final String param, final String uuid)
    {
        Extent extent = currentTour.getExtent();

        final IMapPanelInterface panel = getActiveMapPanel();

        if (panel != null)
        {
            if (!extent.isValid())
            {
                // wenn nicht schon geschehen die Extents neu berechnen
                currentTour.recalcTour(true);
                extent = currentTour.getExtent();
            }

            panel.zoomTo(extent);
        }
    }

    public void onZoomDay(final ActionEvent event, final String param, final String uuid)
    {
        if (Nullsafe.hasText(param))
        {
            final int idxDay= Integer.parseInt(param);
            zoomCurrentMapToDay(idxDay, true, false, true);
        }
    }

    public void zoomCurrentMapToDay(final int idxDay, final boolean always, final boolean evenIfPartiallyVisible, final boolean preferPan)
    {
        if (idxDay < 0 || idxDay >= currentTour.getSize()) return;

        final Day day= currentTour.getDay(idxDay);
        final IMapPanelInterface panel = getActiveMapPanel();

        if (day != null && panel != null) panel.zoomOrPan(day.getExtent(), always, evenIfPartiallyVisible, preferPan);
    }

    public void onZoomRegion(final ActionEvent event, final String param, final String uuid)
    {
        if (param == null) return;

        final Region region = TourenplanerEngine.getInstance().getRegion(Long.parseLong(param));
        final IMapPanelInterface panel = getActiveMapPanel();

        if (region != null && panel != null) panel.zoomTo(region.getBoundary().getExtent());
    }

    public void onZoomCountry(final ActionEvent event, final String param, final String uuid)
    {
        if (param == null) return;

        final IMapPanelInterface panel = getActiveMapPanel();

        try
        {
            final List<Country> countrylist = TourenplanerEngine.getInstance().getCountryList();

            for (final Country country : countrylist)
            {
                final List<Region> regions = country.getRegions();

                if (country.getID().equals(param))
                {
                    final Extent extent = new Extent();

                    for (final Region region : regions)
                    {
                        if (TourenplanerEngine.isRegionLoaded(region.getID(), param)) extent.include(region.getBoundary().getExtent());
                    }

                    if (extent.isValid() && panel != null) panel.zoomTo(extent);
                }
            }
        }
        catch (final Exception e)
        {
            e.printStackTrace();
        }
    }

    public void onTourLoad(final ActionEvent event, final String param, final String uuid)
    {
        boolean bAdd= param != null && param.indexOf("add") >= 0;

        if (!bAdd && !checkSaveTour()) return;

        boolean bHabeFile= false;

        {
            final File startdir = new File(UserSettings.getInstance().key_PATH_TOURENDIR.get());

            final Optional<File> ret = QFileDialog.fileReadDialog(startdir, null, "Tourenplaner-Dateien (*.qdtp)", TP_FNAME_EXTENSIONS,
                    QFileDialog.requireExistingFile);

            if (ret.isPresent())
            {
                final File filename= ret.get().getAbsoluteFile();

                updateTripPath(filename);
                loadFileIntoUi(bAdd, filename);
            }
        }
    }

    /**
     * Einen Eintrag aus der Liste der zuletzt geöffneten Dateien öffnen.
     */
    public void onTourLoadFromRecentlyUsedFile(final ActionEvent event, final String param, final String uuid)
    {
        final int pos= Integer.parseInt(param);

        if (pos < 0 || pos >= recentlyUsedFiles.size()) return;

        final String pathname= recentlyUsedFiles.get(pos);
        final File path= new File(pathname);

        if (!path.exists())
        {
            // messagebox mit fehlermeldung
            JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_LOAD_RUF_MISSING"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE,
                    getImageIcon("information2_48.png"));

            removeFromRecentlyUsedFiles(pathname); // dateinamen aus der RUF-Liste entfernen
        }
        else
        {
            final boolean bAdd= false;

            if (!bAdd && !checkSaveTour()) return;

            loadFileIntoUi(bAdd, path);

            // die gerade geladene Datei nach oben verschieben und Menü entsprechend anpassen
            updateRecentlyUsedFiles(pathname);
        }
    }

    public void loadFileIntoUi(final boolean bAdd, final File filename)
    {
        loadFileIntoUi(filename, bAdd? currentTour : null);

        currentTour.clearModified();

        updateSelmodeButtons();
        updateTitle();
    }

    private void loadFileIntoUi(final File filename, final Tour tourToAddTo)
    {
        if (filename.getName().toLowerCase().endsWith(".qdtplink"))
            QdtpLink.loadIntoUi(filename, this);
        else
        {
            QdtpFileFormat.loadTourIntoUi(filename, tourToAddTo, this);
            updateRecentlyUsedFiles(filename.toString());
        }
    }

    public void onDayExportGPX(final ActionEvent event, final String param, final String uuid)
    {
        refreshTourInfo();

        ExportUi.dayExportGPX(currentTour, intFromStringArg(param, currentTour.getCurrentdayIndex()), mainMapPanel, mainwnd);
    }

    public void onAdminExportGPS2CRS(final ActionEvent event, final String param, final String uuid)
    {
        if (importeddata == null) return;

        final List<ImportedPath> list= importeddata.getImportedPaths();
        if (list == null) return;

        if (list.size() == 0) return;

        final ImportedPath imported= list.get(0);

        final List<Pathlike> pathlist= new ArrayList<>();
        pathlist.add(imported.getPath());

        String exportdir= UserSettings.getInstance().key_PATH_EXPORTGPXDIR.get();
        if (exportdir == null) exportdir= UserSettings.getInstance().key_PATH_TOURENDIR.get();

        final File startdir = new File(exportdir);

        final Optional<File> selection = QFileDialog.fileWriteDialog(startdir, currentTour.fileNameSuggestion(), TPStrings.get("MENU_TOUR_EXPORT_CRS"),
                ImmutableList.of("crs"), QFileDialog.requireFileAskForReplace);

        if (selection.isPresent())
        {
            try
            {
                UserSettings.getInstance().key_PATH_EXPORTGPXDIR.set(selection.get().getParent());

                int count= -1;
                if (UserSettings.getInstance().key_GPS_EXPORT_REDUCEWAYPOINTS.getBoolean())
                {
                    count= (int) UserSettings.getInstance().key_GPS_EXPORT_REDUCEWAYPOINTS_COUNT.getLong();

                    // bei zu kleinem Wert nicht reduzieren
                    if (count < 10) count= -1;
                }

                double speed= UserSettings.getInstance().key_GPS_EXPORT_SPEED.get();
                if (speed < 1. || speed > 100)
                {
                    speed= 30;
                }

                CRSTool.perThread.mainOrLocal().writePathlistCrs(pathlist, selection.get(), count, speed, new GregorianCalendar(), null);
            }
            catch (final Exception e)
            {
                e.printStackTrace();
                JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_SAVING_TOUR"), TPStrings.get("COMMON_MSGBOX_TITLE"),
                        JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
            }
        }
    }

    public void onAdminExportGPS2GPX(final ActionEvent event, final String param, final String uuid)
    {
        if (importeddata == null) return;

        final List<ImportedPath> list= importeddata.getImportedPaths();
        if (list == null) return;

        if (list.size() == 0) return;

        final List<Path> pathlist= new ArrayList<>();

        // es sollen alle enthaltenen Pfade in einer einzigen resultierenden
        // GPX-Datei zusammengefaßt werden
        for (final ImportedPath imported : list)
        {
            pathlist.add(imported.getPath());
        }

        final Optional<File> selection = QFileDialog.fileWriteDialog(
                new File(Nullsafe.defaultIfEmpty(UserSettings.getInstance().key_PATH_EXPORTGPXDIR.get(), UserSettings.getInstance().key_PATH_TOURENDIR.get())),
                currentTour.getCurrentfilename(), TPStrings.get("MENU_TOUR_EXPORT_GPX"), ImmutableList.of("gpx"), QFileDialog.requireFileAskForReplace);

        if (selection.isPresent())
        {
            try
            {
                UserSettings.getInstance().key_PATH_EXPORTGPXDIR.set(selection.get().getParent());

                if (UserSettings.getInstance().key_GPS_EXPORT_REDUCEWAYPOINTS.getBoolean())
                {
                    int count= (int) UserSettings.getInstance().key_GPS_EXPORT_REDUCEWAYPOINTS_COUNT.getLong();

                    // bei zu kleinem Wert nicht reduzieren
                    if (count < 10) count= -1;
                }

                double speed= UserSettings.getInstance().key_GPS_EXPORT_SPEED.get();
                if (speed < 1. || speed > 100)
                {
                    speed= 30;
                }

                GPXTool.perThread.mainOrLocal().writePathlist(pathlist, selection.get(), "", speed, new GregorianCalendar());
            }
            catch (final Exception e)
            {
                e.printStackTrace();
                JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_SAVING_TOUR"), TPStrings.get("COMMON_MSGBOX_TITLE"),
                        JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
            }
        }
    }

    public void onAdminExportGPS2KML(final ActionEvent event, final String param, final String uuid)
    {
        if (importeddata == null) return;

        final List<ImportedPath> list= importeddata.getImportedPaths();

        if (list == null || list.size() == 0)

        {
            JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_NOPATHS_INCLUDED"), TPStrings.get("COMMON_MSGBOX_TITLE"),
                    JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
            return;
        }

        // es sollen alle enthaltenen Pfade in einer einzigen resultierenden
        // KML-Datei zusammengefaßt werden

        final Optional<File> selection = QFileDialog.fileWriteDialog(
                new File(Nullsafe.defaultIfEmpty(UserSettings.getInstance().key_PATH_EXPORTGPXDIR.get(), UserSettings.getInstance().key_PATH_TOURENDIR.get())),
                currentTour.getCurrentfilename(), TPStrings.get("MENU_TOUR_EXPORT_KML"), ImmutableList.of("kml"), QFileDialog.requireFileAskForReplace);

        if (selection.isPresent())
        {
            String filename= selection.get().getAbsolutePath();
            UserSettings.getInstance().key_PATH_EXPORTGPXDIR.set(selection.get().getParent());

            try
            {
                // Informationsbeschaffung analog GPXTool
                final de.elbelio.tourenplaner.dataimport.gps.GPXTool gpxtool= new de.elbelio.tourenplaner.dataimport.gps.GPXTool();

                final List<ImportedPath> pathlist= importeddata.getImportedPaths();

                for (final ImportedPath element : pathlist)
                {
                    gpxtool.addPath(element.getPath());
                }

                final List<Path> paths= gpxtool.getPaths();

                if (UserSettings.getInstance().key_GPSDIALOG_SHOW.getBoolean())
                {
                    gpxtool.compileCumulations();

                    final HashSet<Region> hsaffectedRegions= findAffectedRegions(paths);

                    gpxtool.getGETitle(hsaffectedRegions);
                }

                saveKMLFile(gpxtool, null, filename, true);
            }
            catch (final Exception e)
            {
                e.printStackTrace();
                JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_SAVING_TOUR"), TPStrings.get("COMMON_MSGBOX_TITLE"),
                        JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
            }
        }
    }

    public void onDayExportTCX(final ActionEvent event, final String param, final String uuid)
    {
        refreshTourInfo();

        ExportUi.tourExportTCX(currentTour, intFromStringArg(param, currentTour.getCurrentdayIndex()), mainMapPanel, mainwnd);
    }

    public void onDayExportFit(final ActionEvent event, final String param, final String uuid)
    {
        refreshTourInfo();

        ExportUi.tourExportFit(currentTour, intFromStringArg(param, currentTour.getCurrentdayIndex()), mainMapPanel, mainwnd);
    }

    public void onTourExportTipp(final ActionEvent event, final String param, final String uuid)
    {
        refreshTourInfo();

        ExportUi.tourExportTipp(currentTour, mainMapPanel, mainwnd);
    }

    public void onTourUploadTipp(final ActionEvent event, final String param, final String uuid)
    {
        onUploadForType(ExportUi.FileSet.tipp, UserSettings.getInstance().key_TIPP_UPLOAD_URL.get(), null);
    }

    public void onUploadForType(ExportUi.FileSet fileset, String url, String knownKey)
    {
        refreshTourInfo();

        // Upload-Funktion aufrufen
        ExportUi.tourUpload(currentTour, mainMapPanel, feedbackClient, mainwnd, elbelioUser, fileset, url, knownKey);

        //Keine weiteren Änderungen an der Tour
        currentTour.clearModified();
    }

    public void onTourExportKML(final ActionEvent event, final String param, final String uuid)
    {
        if (currentTour.isEmpty())
        {
            JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("MSG_EMPTY_TOUR"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE,
                    getImageIcon("information2_48.png"));
            return;
        }

        final Optional<File> selection = QFileDialog.fileWriteDialog(new File(UserSettings.getInstance().key_PATH_EXPORTGPXDIR.get()),
                currentTour.getCurrentfilename(), TPStrings.get("MENU_TOUR_EXPORT_KML"), ImmutableList.of("kml"), QFileDialog.requireFileAskForReplace);

        if (selection.isPresent())
        {
            try
            {
                KMLTool.writeTourKML(currentTour, new FileOutputStream(selection.get()), false);
            }
            catch (final Exception e)
            {
                e.printStackTrace();
                JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_SAVING_TOUR"), TPStrings.get("COMMON_MSGBOX_TITLE"),
                        JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
            }
        }
    }

    public void onTourSave(final ActionEvent event, final String param, final String uuid)
    {
        // Wenn der ButtonParameter "forceSelection" ist kommt ein SaveAs
        onTourSave("forceSelection".equals(param));
    }

    /**
     * Speichere Tour
     *
     * @param forceNew
     *            Wenn true, lasse immer neuen FileName wählen
     * @return false bei Abbruch oder Fehler
     */
    public boolean onTourSave(final boolean forceNew)
    {
        if (currentTour.isEmpty())
        {
            JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("MSG_EMPTY_TOUR"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE,
                    getImageIcon("information2_48.png"));

            return true;
        }

        Optional<File> selection;
        final File currentTourFile= currentTour.getCurrentFile();
        if (!forceNew && currentTourFile != null && currentTourFile.exists())
        {
            selection= Optional.of(currentTourFile);
        }
        else
        {
            selection= QFileDialog.fileWriteDialog(
                    currentTourFile != null && currentTourFile.exists()? currentTourFile.getParentFile() : new File(UserSettings.getInstance().key_PATH_EXPORTGPXDIR.get()),
                                            currentTour.getCurrentfilename(), TPStrings.get("MENU_TOUR_EXPORT_QDTP"), ImmutableList.of("qdtp"), QFileDialog.requireFileAskForReplace);
        }

        if (selection.isPresent())
        {
            final File file = selection.get();
            final File filename= file.getAbsoluteFile();

            updateTripPath(filename);
            updateRecentlyUsedFiles(filename.toString());

            try
            {
                refreshTourInfo();
                QdtpFileFormat.save(file, currentTour, getUsername(), VERSION);
                currentTour.clearModified();
            }
            catch (final Exception e)
            {
                e.printStackTrace();
                JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_SAVING_TOUR"), TPStrings.get("COMMON_MSGBOX_TITLE"),
                        JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
                return false;
            }

            currentTour.setCurrentFile(file);
            updateTitle();
            return true;
        }
        return false;
    }

    public void onTourExportUi(final ActionEvent event, final String param, final String uuid)
    {
        if (currentTour.getDays().isEmpty()) return;

        new AllExportDialog(mainwnd, currentTour, UserSettings.getInstance());
    }

    private void updateTripPath(final File filename)
    {
        if (UserSettings.getInstance().key_TRIP_PATH_UPDATE.getBoolean())
        {
            final String dir= filename.getParent();
            UserSettings.getInstance().key_PATH_TOURENDIR.set(dir);
        }
    }

    /**
     * Liste der zuletzt geöffneten Dateien anpacken. Die aktuelle Datei an erster Stelle aufnehmen und alle anderen entsprechend weiter nach unten verschieben.
     *
     * @param filename
     */
    private void updateRecentlyUsedFiles(final String filename)
    {
        final List<String> tempRUF= new ArrayList<>();

        tempRUF.add(filename);

        recentlyUsedFiles.stream().filter(path ->
        {
            return !path.equals(filename);
        }).forEach(path ->
        {
            tempRUF.add(path);
        });

        // Dateiname-Liste als Settings-Modell nun auffüllen
        recentlyUsedFiles.clear();

        int i= 0;
        for (final String path : tempRUF)
        {
            if (i < UserSettings.getInstance().keys_RUF.length)
            {
                recentlyUsedFiles.add(path);
                UserSettings.getInstance().keys_RUF[i++].set(path);
            }
        }

        updateRecentlyUsedFilesMenu();
    }

    /**
     * Entferne einen Dateinamen aus der Liste der zuletzt geöffneten Dateien.
     *
     * @param filename
     *            Der zu entfernende Dateiname
     */
    private void removeFromRecentlyUsedFiles(final String filename)
    {
        recentlyUsedFiles.remove(filename);
        updateRecentlyUsedFilesMenu();
    }

    public void onTourReset(final ActionEvent event, final String fileLocationOrNull, final String uuid)
    {
        if (!checkSaveTour()) return;

        QdtpFileFormat.loadTourIntoUi(null, null, this);
    }

    public void onTourAddDay(final ActionEvent event, final String param, final String uuid)
    {
        final Extent extent = currentDisplayedExtent();

        final Day day= new Day(currentTour, this).makeInteractive();

        currentTour.getCurrentday();
        currentTour.addDay(day);

        addDayUi(day, extent);

        changeCurrentDay(day);
    }



    //-----------------------------------------------------------------
    /**
     * first tab of the tabbedPane
     */

    /** current input-mode of the application */


    /**
     * contains the map-tab aswell as the tabs for each {@link Day}
     */

    private void addDayUi(Day day, Extent fallbackExtent) {
        DayPanelV2 tagespanel = new DayPanelV2(day, this);
        if (day.getTourItems().isEmpty()) {
            uiState.setAskForTourStart(true);

            Extent dayExtent = day.getExtent();
            if (dayExtent.isValid()) {
                tagespanel.mapTab.getMappanel().setZoomExtent(dayExtent);
            } else if (fallbackExtent != null && fallbackExtent.isValid()) {
                tagespanel.mapTab.getMappanel().setZoomExtent(fallbackExtent);
            } else {
                Extent currentExtent = currentDisplayedExtent();
                if (currentExtent != null && currentExtent.isValid()) {
                    tagespanel.mapTab.getMappanel().setZoomExtent(currentExtent);
                } else {
                    tagespanel.mapTab.getMappanel().setZoomExtent(getStoredOrRegionOrFallbackExtent());
                }
            }
        }

        tabbedPane.add(tagespanel.getTabTitle(), tagespanel);
        dayPanels.put(day.tour.getDays().indexOf(day), tagespanel);
        day.haveDayListener(mainMapDayListener);
        updateViewDayMenu(new MenuCreationHelper(this, menuitems, functionMenus));
    }

    Extent currentDisplayedExtent() {
        Extent initExtent = null;
        Component comp = tabbedPane.getSelectedComponent();
        if (comp instanceof IMapPanelInterface) {
            initExtent = ((IMapPanelInterface) comp).getExtent(); //use the current zoom by default
        } else if (comp instanceof DayPanelV2) {
            initExtent = ((DayPanelV2) comp).mapTab.getMappanel().getExtent();
        } else if (tabbedPane.getTabCount() > 0) {
            Component lastComp = tabbedPane.getTabComponentAt(tabbedPane.getTabCount() - 1);
            if (lastComp instanceof DayPanelV2) {
                initExtent = ((DayPanelV2) lastComp).mapTab.getMappanel().getExtent();
            } else {
                initExtent = mainMapPanel.getExtent(); //start the new day with the zoom level of the first map-panel
            }
        }
        if (initExtent == null) {
            initExtent = mainMapPanel.getExtent(); //start the new day with the zoom level of the first map-panel
        }


        return initExtent;
    }

    public void repaintActivePane() {
        tabbedPane.getSelectedComponent().repaint();
    }

    public void paintActivePanelImmediately() {
        Component component = tabbedPane.getSelectedComponent();
        if (component instanceof MapPanel) {
            MapPanel panel = (MapPanel) component;
            panel.paintImmediately(0, 0, panel.getWidth(), panel.getHeight());
        }
    }

    //-----------------------------------------------------------------
    public void onTourReverse(ActionEvent event, String param, String uuid) {
        Component selectedpane = tabbedPane.getSelectedComponent();
        refreshTourInfo();
        currentTour.reverseTour();
        Day dayBefore = currentTour.getCurrentday();
        for (int i = 0, j = 0; i < tabbedPane.getComponentCount() && j < currentTour.getSize(); i++) {
            Component component = tabbedPane.getComponentAt(i);
            if (component instanceof DayPanelV2) {
                DayPanelV2 daypanel = (DayPanelV2) component;
                daypanel.setDay(currentTour.getDay(j));
                j++;
            }
        }
        setTourInfo();

        for (int i = 0; i < currentTour.getSize(); i++) {
            updateDaypanelTitle(currentTour.getDay(i));
        }
        IMapPanelInterface panel = getActiveMapPanel();
        if (panel != null) {
            panel.repaintMap();
            updateDaypanelTitle(dayBefore);
        } else if (selectedpane instanceof DayPanelV2) {
            DayPanelV2 daypanel = (DayPanelV2) selectedpane;
            daypanel.repaint();
            updateDaypanelTitle(daypanel.getDay());
        }
        currentTour.setCurrentday(null); //this will force the currentDay to be changed
        changeCurrentDay(dayBefore);
        daySelector.repaint();
    }

    public void onTourShowGoogleEarth(ActionEvent event, String param, String uuid) {
        List<Pathlike> paths = currentTour.getPaths();
        if (paths.size() != 0) {
            try {
                File tempfile = getTempFile("elbelio_", ".kml");
                KMLTool.writeTourKML(currentTour, new FileOutputStream(tempfile), false);
                startGoogleEarth(tempfile.getAbsolutePath());
            } catch (Exception e) {
                e.printStackTrace();
                JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_SHOW_IN_GOOGLEEARTH"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
            }
        } else {
            JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_NOTOUR"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
        }
    }

    public void onDayReverse(ActionEvent event, String param, String uuid) {
        Component selectedpane = tabbedPane.getSelectedComponent();
        IMapPanelInterface panel = getActiveMapPanel();
        if (panel != null) {
            currentTour.getCurrentday().reverse();
            panel.repaintMap();
            updateDaypanelTitle(currentTour.getCurrentday());
        } else if (selectedpane instanceof DayPanelV2) {
            DayPanelV2 daypanel = (DayPanelV2) selectedpane;
            daypanel.getDay().reverse();
            daypanel.repaint();
            updateDaypanelTitle(daypanel.getDay());
        }
        daySelector.repaint();
    }

    //-----------------------------------------------------------------
    public void onDayDeleteCurrentItem(ActionEvent event, String param, String uuid) {
        tabbedPane.getSelectedComponent();
        IMapPanelInterface panel = getActiveMapPanel();

        if (panel != null) {
            Day day = currentTour.getCurrentday();
            if (day.getCur() == null) {
                JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_NO_LANDMARK_SELECTED"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
            } else {
                day.undo.observeDelta(() -> {
                    if (!day.deleteCurrentItem(uiState)) {
                        JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_LANDMARK_NOT_PARTOF_DAY"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
                    }
                });

                panel.repaintMap();
                updateDaypanelTitle(day);
            }
        }
        daySelector.repaint();
    }


    //-----------------------------------------------------------------
    public void onDaySplit(ActionEvent event, String param, String uuid) {
        IMapPanelInterface panel = getActiveMapPanel();

        if (panel != null) {
            Day oldday = currentTour.getCurrentday();
            if (oldday.getCur() == null) return;
            List<TourItem> listSelected = oldday.getItemsSharingLandmarkWithCurrent();

            //the day cannot be split at its start or end point
            for (int i = listSelected.size() - 1; i >= 0; i--) {
                TourItem touritem = listSelected.get(i);
                if (oldday.isEndpoint(touritem) || oldday.isStartpoint(touritem))
                    listSelected.remove(i);
            }

            TourItem splititem = null;

            if (listSelected.size() == 0) {
                JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_NOSPLIT_AT_ENDPOINTS"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
                return;
            } else if (listSelected.size() == 1) {
                splititem = listSelected.get(0);
            } else if (listSelected.size() > 1) {
                //let the user pick one of the selected points to serve as endpoint of the current day and startpoint for the next day
                TourItemSelectDialog selectdialog = new TourItemSelectDialog(mainwnd);
                selectdialog.setTitle(TPStrings.get("COMMON_MSGBOX_TITLE"));
                selectdialog.setPossibleLandmarks(listSelected);
                selectdialog.pack();
                selectdialog.centerWindow();
                selectdialog.setResizable(false);
                selectdialog.setModal(true);
                selectdialog.setVisible(true);
                if (selectdialog.isCancelled()) return;
                splititem = selectdialog.getSelectedItem();
            }
            Day newday = oldday.split(splititem);
            if (newday != null) {
                int index = currentTour.insertAfterCurrent(newday);
                LOG.debug("Index: {}", index);
                LOG.debug("tabbedPane.getTabCount(): {}", tabbedPane.getTabCount());
                DayPanelV2 tagespanel = new DayPanelV2(newday, this);
                if (index <= tabbedPane.getTabCount() - 2) {
                        /* The first two tabs are not day tabs */
                    tabbedPane.insertTab(tagespanel.getTabTitle(), null, tagespanel, null, index + 2);
                } else {
                    tabbedPane.add(tagespanel.getTabTitle(), tagespanel);
                }
                dayPanels.put(index, tagespanel);
                changeCurrentDay(newday);
            }
            panel.repaintMap();
            currentTour.recalcTour(false);
            resetTabTitles();
        }
    }


    public DijkstraEngine.DjkMode currenRoutingMode() {
        if (!uiState.isInsertQdtp() && uiState.isInsertBrouter()) {
            return DijkstraEngine.DjkMode.external;
        } else {
            return UserSettings.getInstance().key_ROUTING_MODE.getMode();
        }
    }

    //-----------------------------------------------------------------
    public void onDayCopy(ActionEvent event, String param, String uuid) {
        IMapPanelInterface panel = getActiveMapPanel();

        if (panel != null) {
            Day oldday = currentTour.getCurrentday();
            Day newday = new Day(currentTour, this);

            int index = currentTour.insertAfterCurrent(newday);

            for (int i = 0; i < oldday.getTourItems().size(); i++)
                newday.getTourItems().add(new TourItem(oldday.getTourItems().get(i), 0, 0));
            newday.makeInteractive();
            newday.recalc.nowOrLater();
            currentTour.setCurrentday(newday);
            DayPanelV2 tagespanel = new DayPanelV2(newday, this);

            if (index <= tabbedPane.getTabCount() - 2)
                /* The first two tabs are not day tabs */
                tabbedPane.insertTab(tagespanel.getTabTitle(), null, tagespanel, null, index + 2);
            else
                tabbedPane.add(tagespanel.getTabTitle(), tagespanel);

            dayPanels.put(index, tagespanel);


            rebuildDaySelector(index);
            panel.repaintMap();
            currentTour.recalcTour(false);
            resetTabTitles();
        }
    }


    // ---------------------------------------------------------------
    public void rebuildDaySelector(int selectedIndex) {
        int days = currentTour.getSize();
        selectedIndex = Math.max(0, Math.min(days - 1, selectedIndex));

        daySelector.removeActionListener(this);
        boolean needRebuild = false;
        if (days == daySelector.getItemCount()) {
            for (int i = 0; i < days; i++) {
                Day day = currentTour.getDay(i);
                if (daySelector.getItemAt(i) != day.selectorItem) {
                    needRebuild = true;
                    break;
                }
            }
        } else {
            needRebuild = true;
        }

        if (needRebuild) {
            removeAllDaySelectorItems();

            for (int i = 0; i < days; i++)
                daySelector.addItem(currentTour.getDay(i).selectorItem);
        }

        if (daySelector.getSelectedIndex() != selectedIndex)
            daySelector.setSelectedIndex(selectedIndex);
        daySelector.addActionListener(this);
    }

    private void removeAllDaySelectorItems() {
        if (daySelector == null) return;
        daySelector.removeAllItems();     //remove remaining items one by one until the combo box is empty
        while (daySelector.getItemCount() > 0)
            for (int i = daySelector.getItemCount() - 1; i >= 0; i--)
                daySelector.removeItemAt(i);
    }

    //---------------------------------------------------------------
    public void resetTabTitles() {
        for (int i = 0; i < currentTour.getSize(); i++) {
            Day day = currentTour.getDay(i);
            updateDaypanelTitle(day);
        }
    }

    //-----------------------------------------------------------------

    public void onDayMergeBefore(ActionEvent event, String param, String uuid) {
        IMapPanelInterface panel = getActiveMapPanel();
        if (panel == null) return;

        Day currentday = currentTour.getCurrentday();
        int dayintour = currentday.getDaynumber();
        Day previousday;
        if (dayintour != 0) previousday = currentTour.getDay(dayintour - 1);
        else return;
        if (previousday == null) {
            JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_NO_PREVIOUS_DAY"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
            return;
        }

        if (currentday.getTourItems().size() == 0) {
            JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_CURRENT_DAY_EMPTY"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
            return;
        }
        if (previousday.getTourItems().size() == 0) {
            JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_PREVIOUS_DAY_EMPTY"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
            return;
        }

        //the start of the current day must be the end of the previous day
        TourItem lastOfCurrent = currentday.getStart();
        TourItem firstOfnext = previousday.getTourItems().get(previousday.getTourItems().size() - 1);

        if (lastOfCurrent.getLandmark().getId() != firstOfnext.getLandmark().getId()) {
            JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_ENDPOINT_MUST_FIT"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
            return;
        }

        for (int i = 1; i < currentday.getTourItems().size(); i++) {
            previousday.getTourItems().add(currentday.getTourItems().get(i));
            previousday.recalc.nowOrLater();
        }

        deleteDay(currentday);
    }

    //-----------------------------------------------------------------
    public void onDayMerge(ActionEvent event, String param, String uuid) {
        IMapPanelInterface panel = getActiveMapPanel();
        if (panel == null) return;

        Day currentday = currentTour.getCurrentday();
        int dayintour = currentday.getDaynumber();
        Day nextday;
        nextday = currentTour.getDay(dayintour + 1);

        if (nextday == null) {
            JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_NO_NEXT_DAY"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
            return;
        }

        if (currentday.getTourItems().size() == 0) {
            JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_CURRENT_DAY_EMPTY"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
            return;
        }
        if (nextday.getTourItems().size() == 0) {
            JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_NEXT_DAY_EMPTY"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
            return;
        }

        //the end of the current day must be the start of the next day
        TourItem lastOfCurrent = currentday.getTourItems().get(currentday.getTourItems().size() - 1);
        TourItem firstOfnext = nextday.getStart();

        if (lastOfCurrent.getLandmark().getId() != firstOfnext.getLandmark().getId()) {
            JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_STARTPOINT_MUST_FIT"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
            return;
        }

        for (int i = 1; i < nextday.getTourItems().size(); i++) {
            currentday.getTourItems().add(nextday.getTourItems().get(i));
            currentday.recalc.nowOrLater();
        }

        deleteDay(nextday);
    }

    //-----------------------------------------------------------------
    public void onDayShiftPrev(ActionEvent event, String param, String uuid) {
        Day currentday = currentTour.getCurrentday();

        int dayintour = currentday.getDaynumber();
        if (dayintour == 0) return;

        if (currentTour.shiftDayPrev(dayintour)) {
            int iCurrentDayTabIndex = dayintour + 2;
            int iCurrentSelectedTabIndex = tabbedPane.getSelectedIndex();

            //-----------------------------------------------------
            Component shiftPane = tabbedPane.getComponentAt(iCurrentDayTabIndex);
            Component prevPane = tabbedPane.getComponentAt(iCurrentDayTabIndex - 1);

            tabbedPane.remove(prevPane);
            tabbedPane.remove(shiftPane);

            insertDayPanelAt(iCurrentDayTabIndex - 1, (DayPanelV2) shiftPane);
            insertDayPanelAt(iCurrentDayTabIndex, (DayPanelV2) prevPane);

            rebuildDaySelector(daySelector.getSelectedIndex() - 1);

            if (iCurrentSelectedTabIndex > 1) tabbedPane.setSelectedIndex(iCurrentDayTabIndex - 1);
        }
    }

    //-----------------------------------------------------------------
    public void onDayShiftNext(ActionEvent event, String param, String uuid) {
        Day currentday = currentTour.getCurrentday();

        int dayintour = currentday.getDaynumber();
        if (dayintour == currentTour.getSize() - 1) return;

        if (currentTour.shiftDayNext(dayintour)) {
            int iCurrentDayTabIndex = dayintour + 2;
            int iCurrentSelectedTabIndex = tabbedPane.getSelectedIndex();

            //-----------------------------------------------------
            Component shiftPane = tabbedPane.getComponentAt(iCurrentDayTabIndex);
            Component nextPane = tabbedPane.getComponentAt(iCurrentDayTabIndex + 1);

            tabbedPane.remove(nextPane);
            tabbedPane.remove(shiftPane);

            insertDayPanelAt(iCurrentDayTabIndex, (DayPanelV2) nextPane);
            insertDayPanelAt(iCurrentDayTabIndex + 1, (DayPanelV2) shiftPane);

            rebuildDaySelector(daySelector.getSelectedIndex() + 1);
            if (iCurrentSelectedTabIndex > 1) tabbedPane.setSelectedIndex(iCurrentDayTabIndex + 1);
        }
    }

    private void insertDayPanelAt(int idx, DayPanelV2 pane) {
        DayPanelV2 tagespanel = new DayPanelV2(pane.getDay(), this);
        tagespanel.getInfoTab().setTxtName(pane.getDay().getTitle());
        tagespanel.getInfoTab().setTxtDescription(pane.getDay().getDescription());
        tabbedPane.insertTab(tagespanel.getTabTitle(), null, tagespanel, null, idx);
        replaceInDayPanels(dayPanels, pane, tagespanel);
    }

    private void replaceInDayPanels(HashMap<Integer, DayPanelV2> dayPanels, DayPanelV2 oldPanel, DayPanelV2 newPanel) {
        Integer key = dayPanels.entrySet().stream().filter(entry -> entry.getValue() == oldPanel).map(entry -> entry.getKey()).findFirst().orElse(null);
        if (key != null) {
            dayPanels.put(key, newPanel);
        }
    }


    //-----------------------------------------------------------------
    public void onDayDelete(ActionEvent event, String param, String uuid) {
        if (!"quiet".equals(param) && currentTour.getCurrentday().getTourItems().size() > 0) {
            int rc = JOptionPane.showOptionDialog(mainMapPanel, TPStrings.get("MENU_DAY_RESET_ASK"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, TourenplanerApp.getImageIcon("help2_48.png"), QDSwing.dialogOptionsYesNo(), null);
            if (rc == JOptionPane.NO_OPTION) return;
        }

        IMapPanelInterface panel = getActiveMapPanel();
        if (panel == null) {
            return;
        }

        Day currentday = currentTour.getCurrentday();

        if (currentTour.getSize() == 1) { //the only day is reset instead of deleted
            onDayReset(event, "quiet", null);
        } else {
            deleteDay(currentday);
        }

        updateSelmodeButtons();
    }

    private void deleteDay(Day day) {
        daySelector.removeItem(day.selectorItem);
        currentTour.removeDay(day);
        currentTour.recalcTour(false);
        for (int i = 0; i < tabbedPane.getTabCount(); i++) {
            Component comp = tabbedPane.getComponentAt(i);
            if (comp instanceof DayPanelV2) {
                DayPanelV2 daypanel = (DayPanelV2) comp;
                if (daypanel.getDay() == day) {
                    tabbedPane.remove(daypanel);
                }
            }
        }

        updateDaypanelTitle(null);

        updateSelmodeButtons();
    }




  public void onDayReset(final ActionEvent event, final String param, final String uuid) {
    if (!"quiet".equals(param) && (currentTour.getCurrentday().getTourItems().size() > 0)) {
      final int rc = JOptionPane.showOptionDialog(mainMapPanel, TPStrings.get("MENU_DAY_RESET_ASK"),
                                                  TPStrings.get("COMMON_MSGBOX_TITLE"),
                                                  JOptionPane.YES_NO_OPTION,
                                                  JOptionPane.QUESTION_MESSAGE,
                                                  getImageIcon("help2_48.png"),
                                                  QDSwing.dialogOptionsYesNo(), null);
      if (rc == JOptionPane.NO_OPTION) {
        return;
      }
    }
    final Day currentDay = currentTour.getCurrentday();
    currentDay.reset();
    repaintActivePanel();
    currentTour.recalcTour(false);
    updateDaypanelTitle(currentDay);
    updateSelmodeButtons();
  }

  public void onDayShwoGoogleEarth(final ActionEvent event, final String param, final String uuid) {
    final Day currentDay = currentTour.getCurrentday();
    final List<Pathlike> paths = new ArrayList<>();
    currentDay.getPaths(paths);

    if (paths.size() != 0) {
      try {
        final File tempfile = getTempFile("elbelio_", ".kml");
        KMLTool.writeDayKML(currentTour, currentDay, new FileOutputStream(tempfile), null, null);
        TourenplanerApp.startGoogleEarth(tempfile.getAbsolutePath());
      } catch (final Exception e) {
        e.printStackTrace();
        JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_SHOW_IN_GOOGLEEARTH"),
                                      TPStrings.get("COMMON_MSGBOX_TITLE"),
                                      JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
      }
    } else {
      JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_NOTOUR"), TPStrings.get("COMMON_MSGBOX_TITLE"),
                                    JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
    }
  }

  public void onChangeDay(final ActionEvent event, final String param, final String uuid) {
    Day newcurrentDay;
    if ("READ_DAYSELECTOR".equals(param)) {
      newcurrentDay = Nullsafe.mappedOrNull(
        (Day.SelectorItem) daySelector.getSelectedItem(),
        Day.SelectorItem::day);
    } else {
      final int iDay = intFromStringArg(param, 0);
      newcurrentDay = currentTour.getDay(iDay);
    }
    if (newcurrentDay != null && newcurrentDay.isInteractive()) {
      onChangeDay(newcurrentDay);
    }
  }

  private void onChangeDay(final Day newcurrentDay) {
    changeCurrentDay(newcurrentDay);
    final IMapPanelInterface activeMapPanel = getActiveMapPanel();
    if (activeMapPanel != null && newcurrentDay != null) {
      activeMapPanel.zoomOrPan(newcurrentDay.getExtent(), false, false, true);
    }
    updateViewDayMenu(new MenuCreationHelper(this, menuitems, functionMenus));
    if (activeMapPanel != null) {
      activeMapPanel.repaintMap();
    }
  }

  private void changeCurrentDay(final Day newcurrentDay) {
    if (currentTour.getCurrentday() != newcurrentDay) {
      final int iDay = currentTour.getDays().indexOf(newcurrentDay);
      currentTour.setCurrentday(newcurrentDay);
      final Component comp = tabbedPane.getSelectedComponent();
      if (comp instanceof DayPanelV2) {
        tabbedPane.setSelectedIndex(iDay + 2);
      } else {
        comp.repaint();
      }
      updateUndoButtons();
      rebuildDaySelector(iDay);
    }
  }

  public void updateDaypanelTitle(final Day day) {
    for (int i = 0; i < tabbedPane.getTabCount(); i++) {
      final Component comp = tabbedPane.getComponentAt(i);
      if (comp instanceof DayPanelV2) {
        final DayPanelV2 daypanel = (DayPanelV2) comp;
        if (day == null || daypanel.getDay() == day) {
          tabbedPane.setTitleAt(i, daypanel.getTabTitle());
        }
      } else if (comp instanceof TourPanel) {
        final TourPanel tourpanel = (TourPanel) comp;
        tabbedPane.setTitleAt(i, tourpanel.getTabTitle());
      }
    }
    daySelector.repaint();
  }

  public void onUndo(final ActionEvent event, final String param, final String uuid) {
    getUndo().undo();
    updateUndoButtons();
    if (!getUndo().hasUndo()) {
      getCurrentTour().clearModified();
    }
  }

  public void onRedo(final ActionEvent event, final String param, final String uuid) {
    getUndo().redo();
    updateUndoButtons();
  }

  public void onInsertModeBefore(final ActionEvent event, final String param, final String uuid) {
    final UiState.Insertmode insertmode = uiState.getButtonInsertMode();
    if (insertmode == UiState.Insertmode.INSERT_BEFORE) {
      uiState.setInsertmode(UiState.Insertmode.INSERT_NONE);
    } else {
      uiState.setInsertmode(UiState.Insertmode.INSERT_BEFORE);
    }
    updateSelmodeButtons();
  }

  public void onInsertModeNone(final ActionEvent event, final String param, final String uuid) {
    uiState.setInsertmode(UiState.Insertmode.INSERT_NONE);
    updateSelmodeButtons();
  }

  public void onInsertModeAfter(final ActionEvent event, final String param, final String uuid) {
    final UiState.Insertmode insertmode = uiState.getButtonInsertMode();
    if (insertmode == UiState.Insertmode.INSERT_AFTER) {
      uiState.setInsertmode(UiState.Insertmode.INSERT_NONE);
    } else {
      uiState.setInsertmode(UiState.Insertmode.INSERT_AFTER);
    }
    updateSelmodeButtons();
  }

  public void onInsertModePath(final ActionEvent event, final String param, final String uuid) {
    uiState.setInsertmode(UiState.Insertmode.SELECT_PATH);
    updateSelmodeButtons();
  }

  public void onInsertCustomLandmark(final ActionEvent event, final String param, final String uuid) {
    uiState.setInsertCustom("enable".equals(param) || !uiState.isInsertCustom());
    uiState.setInsertBrouter(uiState.isInsertBrouter() && uiState.isInsertCustom());
    if (!uiState.isInsertCustom()) {
      uiState.setInsertQdtp(true);
    }
    updateSelmodeButtons();
  }

  public void onInsertBrouter(final ActionEvent event, final String param, final String uuid) {
    if (!uiState.isInsertBrouter() || !"enable".equals(param)) {
      final boolean stateAfter = !uiState.isInsertBrouter();
      uiState.setInsertBrouter(stateAfter);
      uiState.setInsertCustom(stateAfter);
      if (stateAfter) {
        BrouterEmbedding.defaultInstance().checkLoadedFromState(this, TourenplanerEngine.getInstance(), false);
      } else {
        uiState.setInsertQdtp(true);
      }
      updateSelmodeButtons();
    }
  }

  public void onInsertQdtp(final ActionEvent event, final String param, final String uuid) {
    uiState.setInsertQdtp(!uiState.isInsertQdtp());
    if (!uiState.isInsertQdtp() && !uiState.isInsertQdtp() && !uiState.isInsertCustom()) {
      uiState.setInsertBrouter(true);
      uiState.setInsertCustom(true);
    }
    updateSelmodeButtons();
  }

  // Text display bits: 0x10 places, 1 passes, 0x100 crossings
  public void onTextDisplayOrt(final ActionEvent event, final String param, final String uuid) {
    int iMode = uiState.drawsettings.getTextDisplayMode();
    if ((iMode & 0x10) > 0) {
      iMode &= ~0x10;
    } else {
      iMode |= 0x10;
    }
    uiState.drawsettings.setTextDisplayMode(iMode);
    updateCheckBoxMenuStatus(uuid,
                             (uiState.drawsettings.getTextDisplayMode() & 0x10) != 0);
    UserSettings.getInstance().key_VIEW_TEXTORTE
      .set(((uiState.drawsettings.getTextDisplayMode() & 0x10) != 0));
    mainMapPanel.repaintMap();
  }

  public void onTextDisplayPass(final ActionEvent event, final String param, final String uuid) {
    int iMode = uiState.drawsettings.getTextDisplayMode();
    if ((iMode & 1) > 0) {
      iMode &= ~1;
    } else {
      iMode |= 1;
    }
    uiState.drawsettings.setTextDisplayMode(iMode);
    updateCheckBoxMenuStatus(uuid,
                             (uiState.drawsettings.getTextDisplayMode() & 1) != 0);
    UserSettings.getInstance().key_VIEW_TEXTPAESSE
      .set(((uiState.drawsettings.getTextDisplayMode() & 1) != 0));
    mainMapPanel.repaintMap();
  }

  public void onTextDisplayKreuzung(final ActionEvent event, final String param, final String uuid) {
    handleTextDisplayCrossings();
    updateCheckBoxMenuStatus(uuid,
                             (uiState.drawsettings.getTextDisplayMode() & 0x100) != 0);
    UserSettings.getInstance().key_VIEW_KREUZUNGEN
      .set(((uiState.drawsettings.getTextDisplayMode() & 0x100) != 0));
  }

  private void handleTextDisplayCrossings() {
    int iMode = uiState.drawsettings.getTextDisplayMode();
    if ((iMode & 0x100) > 0) {
      iMode &= ~0x100;
    } else {
      iMode |= 0x100;
    }
    uiState.drawsettings.setTextDisplayMode(iMode);
    repaintActivePanel();
  }

  public void onTextDisplayRegion(final ActionEvent event, final String param, final String uuid) {
    uiState.drawsettings.setTextDisplayRegion(!uiState.drawsettings.isTextDisplayRegion());
    updateCheckBoxMenuStatus(uuid, uiState.drawsettings.isTextDisplayRegion());
    UserSettings.getInstance().key_VIEW_REGIONEN.set(uiState.drawsettings.isTextDisplayRegion());
    mainMapPanel.repaintMap();
  }

  public void onTagLandmark(final ActionEvent event, final String param, final String uuid) {
    final Landmark currentitem = uiState.landmarkForNonRouting();
    if (currentitem == null) {
      JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_NOLANDMARKSELECTED"),
                                    TPStrings.get("COMMON_MSGBOX_TITLE"),
                                    JOptionPane.WARNING_MESSAGE,
                                    getImageIcon("information2_48.png"));
      return;
    }
    if (uiState.taggedLandmarks.indexOf(currentitem) == -1) {
      uiState.taggedLandmarks.add(currentitem);
    } else {
      uiState.taggedLandmarks.remove(currentitem);
    }
    repaintActivePanel();
  }

  private TourItem checkValidTourItem(final Point screenPos) {
    return getCurrentTour().findTourItem(mainMapPanel, screenPos);
  }

  public void onUntagAllLandmarks(final ActionEvent event, final String param, final String uuid) {
    uiState.taggedLandmarks.clear();
    repaintActivePanel();
  }

  public void onShowAllLandmarks(final ActionEvent event, final String param, final String uuid) {
    uiState.drawsettings.setConnectionStateMode(1 + 16);
    updateRadioButtonMenuStatus(uuid);
    repaintActivePanel();
  }

  public void onShowConnectedLandmarks(final ActionEvent event, final String param, final String uuid) {
    uiState.drawsettings.setConnectionStateMode(1);
    updateRadioButtonMenuStatus(uuid);
    repaintActivePanel();
  }

  public void onShowNotConnectedLandmarks(final ActionEvent event, final String param, final String uuid) {
    uiState.drawsettings.setConnectionStateMode(16);
    updateRadioButtonMenuStatus(uuid);
    repaintActivePanel();
  }

  public void onShowNoAltitudeLandmarks(final ActionEvent event, final String param, final String uuid) {
    uiState.drawsettings.setConnectionStateMode(256);
    updateRadioButtonMenuStatus(uuid);
    repaintActivePanel();
  }

  public void onTextHighlightPath(final ActionEvent event, final String param, final String uuid) {
    final int mode = Integer.parseInt(param);
    if (mode == 8 || mode == 9) {
      if (selectImportVersionDialog == null) {
        selectImportVersionDialog =
          new SelectImportVersionDialog(mainwnd, mode == 8);
      }
      selectImportVersionDialog.pack();
      selectImportVersionDialog.setModal(false);
      selectImportVersionDialog.setVisible(true);

    } else
      // Select author
      if (mode == 6) {
        final AuthorSelectDialog dialog =
          new AuthorSelectDialog(mainwnd, uiState.drawsettings.getMarkAuthor(), datasource);
        dialog.setVisible(true);
        if (dialog.selectedAuthor != null) {
          uiState.drawsettings.setMarkAuthor(dialog.selectedAuthor);
          UserSettings.getInstance().key_VIEW_HIGHLIGHTPATHS_AUTHOR.set(dialog.selectedAuthor);
        }
      } else
        // Radius um den ausgewählten Ort
        if (mode == 10) {
          if (uiState.landmarkForNonRouting() != null) {
            final ValueInputDialog dialog =
              new ValueInputDialog(mainwnd, "DLG_VALUEINPUT_MARKRADIUS_HEADER",
                                   "DLG_VALUEINPUT_MARKRADIUS", "km",
                                   2,
                                   20.0);
            dialog.setVisible(true);
            double newVal = -1;
            if (dialog.pressedOK) {
              try {
                newVal = Double.parseDouble(dialog.val.replace(',', '.'));
              } catch (final Exception e) {
                newVal = -1;
              }
            }
            if (newVal > 0 && newVal < 100) {
              hsPathsInRadius =
                TourenplanerEngine.getLoadedMaps().getPathsInRadius(uiState.landmarkForNonRouting(), newVal);
            } else {
              JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("DLG_VALUEINPUT_MARKRADIUS_ERROR"),
                                            TPStrings.get("COMMON_MSGBOX_TITLE"),
                                            JOptionPane.WARNING_MESSAGE,
                                            getImageIcon("information2_48.png"));
            }
          } else {
            JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_NO_LANDMARK_SELECTED"),
                                          TPStrings.get("COMMON_MSGBOX_TITLE"),
                                          JOptionPane.WARNING_MESSAGE,
                                          getImageIcon("information2_48.png"));
            hsPathsInRadius = new HashSet<>();
          }
        }
    UserSettings.getInstance().key_VIEW_HIGHLIGHTPATHS.set(mode);
    uiState.drawsettings.setMarkPathMode(mode);
    repaintActivePanel();
  }

  public void onHighlightPathSuppressOther(final ActionEvent event, final String param, final String uuid) {
    uiState.drawsettings.invertSuppressNonHighlightedPaths();
    updateCheckBoxMenuStatus(uuid, uiState.drawsettings.isSuppressNonHighlightedPaths());
    UserSettings.getInstance().key_VIEW_HIGHLIGHTPATHS_SUPPRESS
      .set(uiState.drawsettings.isSuppressNonHighlightedPaths());
    repaintActivePanel();
  }

  public void onDisabled(final ActionEvent event, final String param, final String uuid) {
  }

  public void onHighlightCol(final ActionEvent event, final String param, final String uuid) {
    if (getColsOfList(param)) {
      repaintActivePanel();
    }
  }
  
  private boolean getColsOfList(final String param) {
    return getColsOfList(Long.parseLong(param));
  }

  private boolean getColsOfList(long listId) {
    if (testLogin()) {
      fillCimbedCols(listId);

      if (listId >= 0 || listId == -2) {
        final Collection<Long> cols = getColList(listId);
        if (cols != null) {
          highlightCols.clear();
          highlightCols.addAll(cols);
          notClimbed = listId == -2;
          UserSettings.getInstance().key_HIGHLIGHT_COLS_LISTID.set(listId);
          return true;
        }
      }
    }
    return false;
  }

  private void fillCimbedCols(final long listId) {
    final ListenInfo info = getListInfo(listId);
    if (info != null) {
      fillClimbedCols(info.getFrom(), info.getTo());
    } else {
      fillClimbedCols(null, null);
    }
  }

  private ListenInfo getListInfo(final long listId) {
    if (qdListen != null) {
      return qdListen.stream().filter(entry -> entry.getId() == listId).findFirst().orElse(null);
    }
    return null;
  }

  @SuppressWarnings("boxing")
  private Collection<Long> getColList(long listId) {
    if (listId > 0) {
      return QdServiceClient.getPaesse(elbelioUser.userId, listId);
    }
    if (listId == 0 || listId == -2) {
      return myClimbedCols;
    }
    return null;
  }

  @SuppressWarnings("boxing")
  private void fillClimbedCols(final String from, final String to) {
    resetMyClimbedCols(from, to);
    if (myClimbedCols == null || myClimbedCols.isEmpty()) {
      final List<Long> cols = QdServiceClient.getBefahrungen(elbelioUser.userId, from, to);
      if (cols != null) {
        myClimbedCols.addAll(cols);
        fromDate = from;
        toDate = to;
      }
    }
  }

  private void resetMyClimbedCols(final String from, final String to) {
    if ((from != null && !from.equals(fromDate)) || (from == null && fromDate != null)
        || (to != null && !to.equals(toDate)) || (to == null && toDate != null)) {
      myClimbedCols.clear();
    }
  }

  public void onHighlightNoCols(final ActionEvent event, final String param, final String uuid) {
    highlightCols.clear();
    notClimbed = false;
    repaintActivePanel();
    UserSettings.getInstance().key_HIGHLIGHT_COLS_LISTID.set(-1L);
  }

  public void onExcludeDoneCols(final ActionEvent event, final String param, final String uuid) {
    UserSettings.getInstance().key_EXCLUDE_COLS_ACTIVE.invert();
    highlightCols.clear();
    rebuildHighlightColsMenu(event, param, uuid);
    repaintActivePanel();
  }

  public void onHighlightColsActivate(final ActionEvent event, final String param, final String uuid) {
    UserSettings.getInstance().key_HIGHLIGHT_COLS_ACTIVE.invert();
    highlightCols.clear();
    rebuildHighlightColsMenu(event, param, uuid);
    repaintActivePanel();
  }

  private void rebuildHighlightColsMenu(final ActionEvent event, final String param, final String uuid) {
    qdListen = null;
    buildViewHighlightColsMenu(new MenuCreationHelper(this, menuitems, functionMenus), highlightColsMenu);
    buildViewHighlightColsMenu(new MenuCreationHelper(this, menuitems, functionMenus),
                               highlightColsPopupMenu);
  }

  public void onHighlightColsLogin(final ActionEvent event, final String param, final String uuid) {
    if (testLogin()) {
      rebuildHighlightColsMenu(event, param, uuid);
    }
  }

  public void onHighlightColsUpdate(final ActionEvent event, final String param, final String uuid) {
    if (testLogin()) {
      myClimbedCols.clear();
      if (getColsOfList(UserSettings.getInstance().key_HIGHLIGHT_COLS_LISTID.getLong())) {
        repaintActivePanel();
      }
    }
  }

  public void onHighlightColsTransparency(final ActionEvent event, final String param, final String uuid) {
    final double factor = UserSettings.getInstance().key_HIGHLIGHT_COLS_TRANSPARENCY.get();
    final ValueInputDialog dialog = new ValueInputDialog(mainwnd,
                                                         "DLG_HIGHLIGHT_COL_TANSPARENCY",
                                                         "DLG_HIGHLIGHT_COL_TANSPARENCY_FACTOR", "",
                                                         2, factor);
    dialog.setVisible(true);
    if (dialog.pressedOK) {
      try {
        final Double newFactor = Double.parseDouble(dialog.val.replace(",", "."));
        if (newFactor.doubleValue() != factor) {
          UserSettings.getInstance().key_HIGHLIGHT_COLS_TRANSPARENCY.set(newFactor);
          Landmark.createHightĺightTransparency(newFactor.floatValue());
          repaintActivePanel();
        }
      } catch (NumberFormatException e) {}
    }
  }



    // GUI
    // Gmapdrawer

    // Tabbed pane
// Reference to the loaded tour
    // Maps

    public void onSmoothingProfileActivate(final ActionEvent e, final String param, final String uuid) {
        UserSettings.getInstance().key_PROFILE_SMOOTHGRADIENT.invert();
        if (UserSettings.getInstance().key_PROFILE_SMOOTHGRADIENT.getBoolean()) {
            ProfileSmoothingHelper.initProfileSettings();
        }
        currentTour.recalcTour(true);
        repaintActivePanel();
    }

    public void onSmoothingProfileFactor(final ActionEvent e, final String param, final String uuid) {
        final double factor = UserSettings.getInstance().key_PROFILE_SMOOTHFACTOR.getDouble();
        final ValueInputDialog dialog = new ValueInputDialog(mainwnd,
                "DLG_SMOOTHING_PROFILE",
                "DLG_SMOOTHING_FACTOR", "", 2, factor);

        dialog.setVisible(true);
        if (dialog.pressedOK) {
            try {
                double d = Double.parseDouble(dialog.val.replace(',', '.'));
                UserSettings.getInstance().key_PROFILE_SMOOTHFACTOR.set(d);
            } catch (Exception ex) {
                //ignore
            }
            if (UserSettings.getInstance().key_PROFILE_SMOOTHGRADIENT.getBoolean()) {
                ProfileSmoothingHelper.initProfileSettings();
                currentTour.recalcTour(true);
                repaintActivePanel();
            }
        }
    }

    public void onSmoothingBrouterActivate(final ActionEvent e, final String param, final String uuid) {
        UserSettings.getInstance().key_BROUTER_SMOOTHGRADIENT.invert();
        if (UserSettings.getInstance().key_BROUTER_SMOOTHGRADIENT.getBoolean()) {
            ProfileSmoothingHelper.initBrouterSettings();
        }
        currentTour.recalcTour(true);
        repaintActivePanel();
    }

    public void onSmoothingBrouterFactor(final ActionEvent e, final String param, final String uuid) {
        final double factor = UserSettings.getInstance().key_BROUTER_SMOOTHFACTOR.getDouble();
        final ValueInputDialog dialog = new ValueInputDialog(mainwnd,
                "DLG_SMOOTHING_BROUTER",
                "DLG_SMOOTHING_FACTOR", "", 2, factor);

        dialog.setVisible(true);
        if (dialog.pressedOK) {
            try {
                double d = Double.parseDouble(dialog.val.replace(',', '.'));
                UserSettings.getInstance().key_BROUTER_SMOOTHFACTOR.set(d);
            } catch (Exception ex) {
                //ignore
            }
            if (UserSettings.getInstance().key_BROUTER_SMOOTHGRADIENT.getBoolean()) {
                ProfileSmoothingHelper.initBrouterSettings();
                currentTour.recalcTour(true);
                repaintActivePanel();
            }
        }
    }

    public void onShowOneWays(final ActionEvent e, final String param, final String uuid) {
        UserSettings.getInstance().key_VIEW_SHOW_ONEWAYS.invert();
        updateCheckBoxMenuStatus(uuid, UserSettings.getInstance().key_VIEW_SHOW_ONEWAYS.getBoolean());
        repaintActivePanel();
    }

    public void onShowSteepRoads(final ActionEvent e, final String param, final String uuid) {
        if (UserSettings.getInstance().key_VIEW_SHOW_STEEP_ROADS.getBoolean()) {
            TourenplanerEngine.getLoadedMaps().resetMarkedProfiles();
        } else {
            final double val = UserSettings.getInstance().key_VIEW_SHOW_STEEP_ROADS_LIMIT.getDouble();
            final ValueInputDialog dialog = new ValueInputDialog(mainwnd,
                    "DLG_VALUEINPUT_STEEP_HEADER",
                    "DLG_VALUEINPUT_STEEP_LIMIT", "%", 2, val);
            dialog.setVisible(true);
            if (dialog.pressedOK) {
                try {
                    double d = Double.parseDouble(dialog.val.replace(',', '.'));
                    UserSettings.getInstance().key_VIEW_SHOW_STEEP_ROADS_LIMIT.set(d);
                } catch (Exception ex) {
                    //ignore
                }
            }
        }

        UserSettings.getInstance().key_VIEW_SHOW_STEEP_ROADS.set(!UserSettings.getInstance().key_VIEW_SHOW_STEEP_ROADS.getBoolean());
        updateCheckBoxMenuStatus(uuid, UserSettings.getInstance().key_VIEW_SHOW_STEEP_ROADS.getBoolean());
        repaintActivePanel();
    }

    public void onShowOnlyElbelio(final ActionEvent e, final String param, final String uuid) {
        uiState.drawsettings.setShowOnlyElbelio(!uiState.drawsettings.getShowOnlyElbelio());
        updateCheckBoxMenuStatus(uuid, uiState.drawsettings.getShowOnlyElbelio());
        repaintActivePanel();
    }

    public void onShowRegions(final ActionEvent e, final String param, final String uuid) {
        uiState.drawsettings.invertShowRegionBoundaries();
        updateCheckBoxMenuStatus(uuid, uiState.drawsettings.isShowRegionBoundaries());
        UserSettings.getInstance().key_VIEW_BORDER.set(uiState.drawsettings.isShowRegionBoundaries());
        repaintActivePanel();
    }

    public void onShowRelief(final ActionEvent e, final String param, final String uuid) {
        uiState.drawsettings.invertShowRelief();
        updateCheckBoxMenuStatus(uuid, uiState.drawsettings.isShowRelief());
        UserSettings.getInstance().key_VIEW_RELIEF.set(uiState.drawsettings.isShowRelief());
        repaintActivePanel();
    }

    public void onShowNotAcceptedRoads(final ActionEvent e, final String param, final String uuid) {
        uiState.drawsettings.invertShowNotAcceptedRoads();
        updateCheckBoxMenuStatus(uuid, uiState.drawsettings.isShowNotAcceptedRoads());
        UserSettings.getInstance().key_VIEW_SHOW_NOT_ACCEPTED_ROADS.invert();
        repaintActivePanel();
    }

    public void onShowOnlyCurrentStage(final ActionEvent e, final String param, final String uuid) {
        uiState.drawsettings.invertShowOnlyCurrentStage();
        updateCheckBoxMenuStatus(uuid, uiState.drawsettings.isShowOnlyCurrentStage());
        UserSettings.getInstance().key_VIEW_ONLYCURRENTSTAGE.set(uiState.drawsettings.isShowOnlyCurrentStage());
        repaintActivePanel();
    }

    public void onOptionTooltipShowIds(final ActionEvent e, final String param, final String uuid) {
        updateCheckBoxMenuStatus(uuid, UserSettings.getInstance().key_TOOLTIP_SHOW_ID.invert());
    }

    public void onOptionTooltipShowLandmarkSize(final ActionEvent e, final String param, final String uuid) {
        updateCheckBoxMenuStatus(uuid, UserSettings.getInstance().key_TOOLTIP_SHOW_LANDMARKSIZE.invert());
    }

    public void onProfileShowTransparent(final ActionEvent e, final String param, final String uuid) {
        updateCheckBoxMenuStatus(uuid, UserSettings.getInstance().key_PROFILE_PRINTTRANSPARENT.invert());
        tabbedPane.getSelectedComponent().repaint();
    }

    public void onDisplayMapColor(final ActionEvent e, final String param, final String uuid) {
        if (!tilesBackground) {
            JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("MSG_NOTAVAILABLE_CLASSICVIEW"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
            return;
        }
        try {
            final Field field = gmMapDrawSettings().getClass().getField(param);
            final Color color = (Color) field.get(gmMapDrawSettings());
            final Color newColor = JColorChooser.showDialog(this.gmmappanel, TPStrings.get("MSG_SELECT_COLOR"), color);
            if (newColor != null) {
                field.set(gmMapDrawSettings(), newColor);
                repaintActivePanel();
            }

        } catch (final Exception ex) {
            ex.printStackTrace();
        }
        bMapdefinitionsChanged = true;
    }

    private GMDrawSettings gmMapDrawSettings() {
        if (currentMapTileProvider == null) {
            return MapTileProviderList.getInstance().getDrawSettings();
        }
        return currentMapTileProvider.getDrawSettings();
    }

    public void onDisplayMapLinewidth(final ActionEvent e, final String param, final String uuid) {
        if (!tilesBackground) {
            JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("MSG_NOTAVAILABLE_CLASSICVIEW"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
            return;
        }
        try {
            final StringTokenizer tok = new StringTokenizer(param, "*");
            final String fieldname = tok.nextToken();
            final String sValue = tok.nextToken();
            final Field field = gmMapDrawSettings().getClass().getField(fieldname);

            if (sValue != null) {
                final float val = Float.parseFloat(sValue);
                field.setFloat(gmMapDrawSettings(), val);
                gmMapDrawSettings().resetStrokes();
                repaintActivePanel();
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
        bMapdefinitionsChanged = true;
    }

    public void onDisplayMapLinetype(final ActionEvent e, final String param, final String uuid) {
        if (!tilesBackground) {
            JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("MSG_NOTAVAILABLE_CLASSICVIEW"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
            return;
        }
        try {
            final StringTokenizer tok = new StringTokenizer(param, "*");
            final String fieldname = tok.nextToken();
            final String sValue = tok.nextToken();

            final Field field = gmMapDrawSettings().getClass().getField(fieldname);
            final Field namefield = gmMapDrawSettings().getClass().getField(fieldname + "name");
            if (sValue != null) {
                final float[] val = GMDrawSettings.setSafeLinestyle(sValue);
                field.set(gmMapDrawSettings(), val);
                namefield.set(gmMapDrawSettings(), sValue);
                gmMapDrawSettings().resetStrokes();
                repaintActivePanel();
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
        bMapdefinitionsChanged = true;
    }

    public void onViewEditStageStyleLinewidth(final ActionEvent e, final String param, final String uuid) {
        try {
            final StringTokenizer tok = new StringTokenizer(param, "*");
            final String dayname = tok.nextToken();
            final String sValue = tok.nextToken();

            if (sValue != null) {
                final float val = Float.parseFloat(sValue);
                final Day day = currentTour.getDay(Integer.parseInt(dayname));
                if (day != null) {
                    day.setLinewidth(val);
                }
                repaintActivePanel();
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    public void onViewEditStageStyleColor(final ActionEvent e, final String param, final String uuid) {
        try {
            final Day day = currentTour.getDay(Integer.parseInt(param));
            final Color newColor = JColorChooser.showDialog(gmmappanel, TPStrings.get("MSG_SELECT_COLOR"), day.getLinecolor());
            if (newColor != null) {
                if (day != null) {
                    day.setLinecolor(newColor);
                }
                repaintActivePanel();
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    public void onDisplayMapSwitchVisibility(final ActionEvent e, final String param, final String uuid) {
        if (!tilesBackground) {
            JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("MSG_NOTAVAILABLE_CLASSICVIEW"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
            return;
        }
        try {
            final Field field = gmMapDrawSettings().getClass().getField(param);
            boolean val = field.getBoolean(gmMapDrawSettings());
            field.setBoolean(gmMapDrawSettings(), !val);
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
        bMapdefinitionsChanged = true;
    }

    public void onDisplayMapSave(final ActionEvent e, final String param, final String uuid) {
        final Optional<File> selection = QFileDialog.fileWriteDialog(new File(UserSettings.getInstance().key_PATH_TOURENDIR.get()),
                "mapdefinition.xml",
                "XML-Dateien (*.xml)", ImmutableList.of("xml"), QFileDialog.requireFileAskForReplace);
        if (selection.isPresent()) {
            final String filename = selection.get().getAbsolutePath();
            try {
                MapTileProviderList.getInstance().dump(filename);
                bMapdefinitionsChanged = false;
            } catch (final Exception ex) {
                ex.printStackTrace();
                JOptionPane.showMessageDialog(this.mainMapPanel, TPStrings.get("ERROR_SAVING_TOUR"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
            }
            final int rc = JOptionPane.showOptionDialog(mainMapPanel,
                    TPStrings.get("MSG_CHANGEDMAP_USE"),
                    TPStrings.get("COMMON_MSGBOX_TITLE"),
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE,
                    TourenplanerApp.getImageIcon("help2_48.png"),
                    QDSwing.dialogOptionsYesNo(), null);
            if (rc == 0) {
                UserSettings.getInstance().key_OPTION_MAPDEFFILE.set(filename);
            }
        }
    }

    public void onOptionSelectMapdefinition(final ActionEvent e, final String param, final String uuid) {

        final Optional<File> selection = QFileDialog.fileReadDialog(new File(UserSettings.getInstance().key_PATH_TOURENDIR.get()),
                UserSettings.getInstance().key_OPTION_MAPDEFFILE.get(),
                "mapdefinition.xml",
                ImmutableList.of("xml"), QFileDialog.requireExistingFile);
        if (selection.isPresent()) {
            UserSettings.getInstance().key_OPTION_MAPDEFFILE.set(selection.get().getAbsolutePath());
            JOptionPane.showMessageDialog(this.mainMapPanel, TPStrings.get("MSG_CHANGEDMAP_RESTART"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.INFORMATION_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
        }
    }

    public void onResetMapdefinition(final ActionEvent e, final String param, final String uuid) {
        UserSettings.getInstance().key_OPTION_MAPDEFFILE.set("");
        JOptionPane.showMessageDialog(this.mainMapPanel,
                TPStrings.get("MSG_CHANGEDMAP_RESTART"),
                TPStrings.get("COMMON_MSGBOX_TITLE"),
                JOptionPane.INFORMATION_MESSAGE,
                TourenplanerApp.getImageIcon("information2_48.png"));
    }

    /**
     * Show dialog to change mapsforge rendering settings
     */
    private void onShowMapsforgeConfigDialog(final ActionEvent e, final String param, final String uuid) {
        final MapsforgeSettingsDialog dialog = new MapsforgeSettingsDialog(mainwnd,
                mapsForgeConfig,
                () -> {
                    // Reload menu
                    buildMenu();
                    mainwnd.repaint();
                }
        );
        dialog.pack();
        dialog.setVisible(true);
        dialog.pack();
    }

    /**
     * Show dialog to change mapsforge theme settings
     */
    private void onShowMapsforgeThemeSettingsDialog(final ActionEvent e, final String param, final String uuid) {
        mapsForgeConfig.currentThemeModel();
        final ThemeSettingsDialog dialog = new ThemeSettingsDialog(mainwnd, mapsForgeConfig);

        dialog.setModalityType(Dialog.ModalityType.MODELESS);
        dialog.pack();
        dialog.setVisible(true);
    }

    public void onOptionPrintmapPageorientation(final ActionEvent e, final String param, final String uuid) {
        int newMode;
        try {
            newMode = Integer.parseInt(param);
        } catch (final Exception ex) {
            ex.printStackTrace();
            return;
        }
        if (newMode == PageFormat.LANDSCAPE || newMode == PageFormat.PORTRAIT || newMode == PageFormat.REVERSE_LANDSCAPE) {
            UserSettings.getInstance().key_PRINTMAP_PAGEORIENTATION.set(newMode);
        }
    }

    public void onOptionPrintmapGreyscale(final ActionEvent e, final String param, final String uuid) {
        UserSettings.getInstance().key_PRINTMAP_GREYSCALE.set(!UserSettings.getInstance().key_PRINTMAP_GREYSCALE.getBoolean());
    }

    public void onOptionPrintmapTextsize(final ActionEvent e, final String param, final String uuid) {
        double newSize;
        try {
            newSize = Double.parseDouble(param);
        } catch (final Exception ex) {
            ex.printStackTrace();
            return;
        }
        UserSettings.getInstance().key_PRINTMAP_TEXTZOOM.set(newSize);
    }

    public void onOptionPrintmapTransparency(final ActionEvent e, final String param, final String uuid) {
        double newSize;
        try {
            newSize = Double.parseDouble(param);
        } catch (final Exception ex) {
            ex.printStackTrace();
            return;
        }

        if (0.0 <= newSize && newSize <= 1.0) {
            UserSettings.getInstance().key_PRINTMAP_TRANSPARENCY.set(newSize);
        }
    }

    public void onOptionViewMapTransparency(final ActionEvent e, final String param, final String uuid) {
        double newSize;
        try {
            newSize = Double.parseDouble(param);
        } catch (final Exception ex) {
            ex.printStackTrace();
            return;
        }
        if (0.0 <= newSize && newSize <= 1.0) {
            UserSettings.getInstance().key_VIEW_MAPTRANSPARENCY.set(newSize);
        }
        repaintActivePanel();
    }

    public void onProfileSetZeroAltitude(final ActionEvent e, final String param, final String uuid) {
        UserSettings.getInstance().key_PROFILE_SETZEROALTITUDE.invert();
        updateCheckBoxMenuStatus(uuid, UserSettings.getInstance().key_PROFILE_SETZEROALTITUDE.getBoolean());
        tabbedPane.getSelectedComponent().repaint();
    }

    public void onProfileSetShowNames(final ActionEvent e, final String param, final String uuid) {
        UserSettings.getInstance().key_PROFILE_SHOWNAMES.invert();
        updateCheckBoxMenuStatus(uuid, UserSettings.getInstance().key_PROFILE_SHOWNAMES.getBoolean());
        tabbedPane.getSelectedComponent().repaint();
    }

    public void onProfileSetShowAltitudeLines(final ActionEvent e, final String param, final String uuid) {
        UserSettings.getInstance().key_PROFILE_SHOWALTITUDELINES.invert();
        updateCheckBoxMenuStatus(uuid, UserSettings.getInstance().key_PROFILE_SHOWALTITUDELINES.getBoolean());
        tabbedPane.getSelectedComponent().repaint();
    }

    public void onProfileSetUniqueProfileScaling(final ActionEvent e, final String param, final String uuid) {
        UserSettings.getInstance().key_PROFILE_UNIFORM_STAGE_SCALING.invert();
        updateCheckBoxMenuStatus(uuid, UserSettings.getInstance().key_PROFILE_UNIFORM_STAGE_SCALING.getBoolean());
        final Component comp = tabbedPane.getSelectedComponent();
        if (comp instanceof DayPanelV2) {
        }
        comp.repaint();
    }

    public void onProfileShowDownwards(final ActionEvent e, final String param, final String uuid) {
        UserSettings.getInstance().key_PROFILE_SHOWGRADIENTDOWN.invert();
        updateCheckBoxMenuStatus(uuid, UserSettings.getInstance().key_PROFILE_SHOWGRADIENTDOWN.getBoolean());
        tabbedPane.getSelectedComponent().repaint();
    }

    public void onGPSShowEditDialog(final ActionEvent e, final String param, final String uuid) {
        UserSettings.getInstance().key_GPSDIALOG_SHOW.invert();
        updateCheckBoxMenuStatus(uuid, UserSettings.getInstance().key_GPSDIALOG_SHOW.getBoolean());
    }

    private void updateMapPanel(String tileProviderKey, IMapPanelInterface panel) {
    }




	public void onSetMapTileProvider(ActionEvent event, String tileProviderKey, String uuid) {
		boolean isClassic = false;
		
		// Map Panel als "Main Panel" darstellen
		IMapPanelInterface panel = getActiveMapPanel();
		if ("CLASSIC".equals(tileProviderKey)) {
			isClassic = true;
			if (currentMapTileProvider != null) {
				lastMapTileProviderID = currentMapTileProvider.id;
			}
		
			// zoomTo des bisherigen Mappanels
			if (panel instanceof GMMapPanel) {
				Extent ext = panel.getExtent();
				if (ext != null) ext = ext.getExtentWithRelativeMargin(-0.1, -0.1);
				mainMapPanel.zoomTo(ext);
			}
			tabbedPane.setComponentAt(0, mainMapPanel);
			mainMapPanel.repaintMap();
			
			UserSettings.getInstance().key_VIEW_TILEMAP.set(tileProviderKey);
			UserSettings.getInstance().key_VIEW_SUPPRESSMAP.set(false);
			UserSettings.getInstance().key_VIEW_SUPPRESSTPMAP.set(false);
			synchronizeMaptileMenutItems(tileProviderKey);
		} else {
			if (tileProviderKey.startsWith("MAPSFORGE:")) {
				if (currentMapTileProvider != null) {
					lastMapTileProviderID = currentMapTileProvider.id;
				}
				currentMapTileProvider = null;
				mapsForgeConfig.setSelectedTileProviderKey(tileProviderKey);				
				gmmappanel.updateTileProvider(null);
				for (DayPanelV2 day: dayPanels.values()) {
					day.mapTab.getMappanel().updateTileProvider(null);
				}
				
				if (panel instanceof MapPanel) {
					Extent ext = panel.getExtent();
					if (ext != null) ext = ext.getExtentWithRelativeMargin(-0.1, -0.1);
					gmmappanel.zoomTo(ext);
				}
				tabbedPane.setComponentAt(0, gmmappanel);
				gmmappanel.repaint();

				UserSettings.getInstance().key_VIEW_TILEMAP.set(tileProviderKey);
				UserSettings.getInstance().key_VIEW_SUPPRESSMAP.set(false);
				UserSettings.getInstance().key_VIEW_SUPPRESSTPMAP.set(false);
				synchronizeMaptileMenutItems(tileProviderKey);

				// Menü neu aufbauen
				buildMenu();
			} else {
				if (panel instanceof MapPanel) {
					Extent ext = ((MapPanel)panel).getExtent();
					if (ext != null) ext = ext.getExtentWithRelativeMargin(-0.1, -0.1);
					gmmappanel.zoomTo(ext);
				}
				tabbedPane.setComponentAt(0, gmmappanel);

				MapTileProvider provider = MapTileProviderList.getInstance().getProvider(tileProviderKey);
				if (provider != null) {
					currentMapTileProvider = provider;
					UserSettings.getInstance().key_VIEW_TILEMAP.set(provider.id);
					synchronizeMaptileMenutItems(provider.id);
				}
				
				gmmappanel.updateTileProvider(null);
				for (DayPanelV2 day: dayPanels.values()) {
					day.mapTab.getMappanel().updateTileProvider(null);
				}
				
				gmmappanel.repaint();
			}
		}
		
		if (!isClassic && tabbedPane.getSelectedIndex() > 1) {
			DayPanelV2 selectedDayPanel = dayPanels.get(tabbedPane.getSelectedIndex() - 2);
			selectedDayPanel.mapTab.getMappanel().repaint();
		}
	}
	
	public void onNextMapTileProvider(ActionEvent event, String param, String uuid) {
		Component comp = tabbedPane.getSelectedComponent();
		if (comp instanceof GMMapPanel) {
			MapTileProvider provider = MapTileProviderList.getInstance().getNext(currentMapTileProvider.id);
			if (provider != null) {
				currentMapTileProvider = provider;
				UserSettings.getInstance().key_VIEW_TILEMAP.set(provider.id);
				synchronizeMaptileMenutItems(provider.id);
			}
			comp.repaint();
		}
	}

	public void onPrevMapTileProvider(ActionEvent event, String param, String uuid) {
		Component comp = tabbedPane.getSelectedComponent();
		if (comp instanceof GMMapPanel) {
			MapTileProvider provider = MapTileProviderList.getInstance().getPrev(currentMapTileProvider.id);
			if (provider != null) {
				currentMapTileProvider = provider;
				UserSettings.getInstance().key_VIEW_TILEMAP.set(provider.id);
				synchronizeMaptileMenutItems(provider.id);
			}
			comp.repaint();
		}
	}

	public void onSwitchMapView(ActionEvent event, String param, String uuid) {
		String newID = "";
		Component comp = tabbedPane.getSelectedComponent();
		if (comp instanceof GMMapPanel) {
			
			if (currentMapTileProvider != null) {
				// es gibt nicht in jedem Fall einen
				lastMapTileProviderID = currentMapTileProvider.id;
			}
			newID = "CLASSIC";
			onSetMapTileProvider(null, newID, null); // Hier wird auch im Mainpanel "repaint" gesteuert
		} else {
			if (gmmappanel.getMapsforgeBackground() != null) {
				String selectedThemeKey = mapsForgeConfig.getSelectedTileProviderKey();
				onSetMapTileProvider(null, selectedThemeKey, null);
			} else { 
				if (lastMapTileProviderID != null) { 
		            newID = lastMapTileProviderID;
					onSetMapTileProvider(null, newID, null);
				} else {
					List<MapTileProvider> list = MapTileProviderList.getInstance().listMapTileProvider;
					if (list.size() > 0) {
						newID = list.get(0).id;
						onSetMapTileProvider(null, newID, null);
					}
				}
			}
		}
		
		synchronizeMaptileMenutItems(newID);
	}

	public void synchronizeMaptileMenutItems(String newID) {
		JRadioButtonMenuItem menuitem = hsMaptileMenuitems.get(newID);
		if (menuitem != null) {
			menuitem.setSelected(true);
		}		
	}

	public void onSuppressMapBackground(ActionEvent event, String param, String uuid) {
		Component comp = (Component) getActiveMapPanel();
		if (comp instanceof GMMapPanel) {
			UserSettings.getInstance().key_VIEW_SUPPRESSMAP.invert();
			comp.repaint();
		} else {
			JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("MSG_NOTAVAILABLE_CLASSICVIEW"),
                    TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
		}
		
		updateCheckBoxMenuStatus(uuid, UserSettings.getInstance().key_VIEW_SUPPRESSMAP.getBoolean());
	}

	public void onSuppressTPMap(ActionEvent event, String param, String uuid) {
		Component comp = (Component) getActiveMapPanel();
		if (comp instanceof GMMapPanel) {
			UserSettings.getInstance().key_VIEW_SUPPRESSTPMAP.invert();
			comp.repaint();
		} else {
			JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("MSG_NOTAVAILABLE_CLASSICVIEW"),
                    TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
		}
		
		updateCheckBoxMenuStatus(uuid, UserSettings.getInstance().key_VIEW_SUPPRESSTPMAP.getBoolean());
	}

	public void onShowMapShading(ActionEvent event, String param, String uuid) {
		Component comp = (Component) getActiveMapPanel();
		if (comp instanceof GMMapPanel) {
			UserSettings.getInstance().key_VIEW_MAPSHADING.invert();
			comp.repaint();
		} else {
			JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("MSG_NOTAVAILABLE_CLASSICVIEW"),
                    TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
		}

		updateCheckBoxMenuStatus(uuid, UserSettings.getInstance().key_VIEW_MAPSHADING.getBoolean());
	}

	public void onReloadMapBackground(ActionEvent event, String param, String uuid) {
		Component comp = (Component) getActiveMapPanel();
		if (comp instanceof GMMapPanel) {
			MapTileProviderList.getInstance().clearLoadedMaps();
			comp.repaint();
		} else {
			JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("MSG_NOTAVAILABLE_CLASSICVIEW"),
                    TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
		}
	}

	public void onShowLakes(ActionEvent event, String param, String uuid) {
		uiState.drawsettings.invertShowLakes();
		updateCheckBoxMenuStatus(uuid, uiState.drawsettings.isShowLakes());
		UserSettings.getInstance().key_VIEW_LAKES.set(uiState.drawsettings.isShowLakes());
		
		repaintActivePanel();
	}


	public void onMarkElbelio(ActionEvent event, String param, String uuid) {
		uiState.drawsettings.setMarkElbelioPaesse(!uiState.drawsettings.isMarkElbelioPaesse());
		updateCheckBoxMenuStatus(uuid, uiState.drawsettings.isMarkElbelioPaesse());
		UserSettings.getInstance().key_VIEW_MARKQUAELDICH.set(uiState.drawsettings.isMarkElbelioPaesse());
		
		repaintActivePanel();
	}

	public void onShowShops(ActionEvent event, String param, String uuid) {
		uiState.drawsettings.setShowShops(!uiState.drawsettings.isShowShops());
		
		repaintActivePanel();
	}


	/**
	 * Shows the description of the selected landmark in the browser.
	 */
	public void onShowInfo(ActionEvent event, String param, String uuid) {
		Landmark currentitem = uiState.landmarkForNonRouting();
		
		if(currentitem != null) {
			if(currentitem.getType() == 1) { // Pass
				if(currentitem.getElbelioID() < 1000000L) {							
					startBrowser("www.pass-portal.example/Paesse.pl?PassID="+currentitem.getElbelioID());
				} else {			
					JOptionPane.showMessageDialog(mainMapPanel, 
							TPStrings.get("MSG_NODESCRIPTION", currentitem.getName()),
							TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
				}
			} else if(currentitem.getType() == 2) { // Ort
				JOptionPane.showMessageDialog(mainMapPanel, 
						TPStrings.get("MSG_NODESCRIPTION_FOR_PLACES"),
						TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));							
			} else if(currentitem.getType() == 4) { // Hotel
				{
					Facility hotel = (Facility)currentitem;
					Landmark nextlandmark = hotel.getNextLandmark();
					
					if(nextlandmark != null) {							
						for( int i=0; i<nextlandmark.getFacilityCount(); i++) {
							startBrowser("www.pass-portal.example/Hotels/Hotels.pl?ID="+nextlandmark.getFacility(i).getElbelioID());
						}
					} else {
						startBrowser("www.pass-portal.example/Hotels/Hotels.pl?ID="+currentitem.getElbelioID());
					}
				}
			}
		} else {
			// Nichts selektiert...		
			JOptionPane.showMessageDialog(mainMapPanel, 
					TPStrings.get("MSG_SHOW_DESCRIPTION_HOWTO"),
					TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
		}
	}

	
	/**
	 * Shows the pictures of the selected landmark in the browser.
	 */
	public void onShowPictures(ActionEvent event, String param, String uuid) {
		Landmark currentitem = uiState.landmarkForNonRouting();
		
		if (currentitem != null) {
			
			boolean bHatBilder = currentitem.isPictures();
	
			long id = currentitem.getId();
			if(!bHatBilder) {
				long quaeldichid = currentitem.getElbelioID();
				if (quaeldichid != id) {
					// Gegebenenfalls referenzierten Landmark prüfen
					id = quaeldichid;
					Landmark refmark = TourenplanerEngine.getLandmarkByID(id);
					if (refmark != null) {
						bHatBilder = refmark.isPictures();		
					}
				}
			}
	
			if(id < 1000000L && bHatBilder) {
				startBrowser("www.pass-portal.example/Bilder.pl?PassID="+currentitem.getElbelioID());
			} else {
				if(currentitem.getType() == 1) { // Pass
					JOptionPane.showMessageDialog(mainMapPanel, 
							TPStrings.get("MSG_NOPICTURES", currentitem.getName()),
							TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
				} else {
					JOptionPane.showMessageDialog(mainMapPanel, 
							TPStrings.get("MSG_NOPICTURES_FOR_PLACES"),
							TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
				}			
			}
		} else {
			// Nichts selektiert...		
			JOptionPane.showMessageDialog(mainMapPanel, 
					TPStrings.get("MSG_SHOW_PICTURES_HOWTO"),
					TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
		}
	}


	/**
	 * Opens Google Street View at the position of the selected landmark.
	 */
	public void onShowGoogleStreetview(ActionEvent event, String param, String uuid) {
		Landmark currentitem = uiState.landmarkForNonRouting();
		
		Position3D pos = currentitem == null ? null : currentitem.getPosition();

		if (pos != null) {
			double zoom = 16.0;
			String url = String.format(Locale.ENGLISH, "http://www.google.com/maps?layer=c&cbll=%0,7f,%0,7f", pos.y, pos.x);
			startBrowser(url);
		} else {
			// Nichts selektiert...		
			JOptionPane.showMessageDialog(mainMapPanel, 
					TPStrings.get("MSG_GOOGLEMAPS_HOWTO"),
					TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
		}	
	}


	/**
	 * Opens Google Maps zoomed to the position of the selected landmark.
	 */
	public void onShowGoogleMaps(ActionEvent event, String param, String uuid) {
		Landmark currentitem = uiState.landmarkForNonRouting();
		
		Position3D pos = currentitem == null ? null : currentitem.getPosition();
		if (pos != null) {
			double zoom = 16.0;
			String url = String.format(Locale.ENGLISH, "https://www.google.de/maps/@%0,7f,%0,7f,%0,2fz", pos.y, pos.x, zoom);
			startBrowser(url);
		} else {
			// Nichts selektiert...
			JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("MSG_GOOGLEMAPS_HOWTO"),
                    TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));

		}
	}

	public void onShowGoogleEarth(ActionEvent event, String param, String uuid) {
		Landmark currentitem = uiState.landmarkForNonRouting();
		
		if (currentitem != null) {
			try {
				File tempfile = getTempFile("tourplan_", ".kml");
				
				KMLTool.writeLandmarkKML(currentitem, new FileOutputStream(tempfile), Nullsafe.defaultIfEmpty(currentitem.getName(), "clicked"));
				
				startGoogleEarth(tempfile.getAbsolutePath());
			} catch(Exception e) {
				e.printStackTrace();
				
				String sMessage = TPStrings.get("ERROR_SHOW_IN_GOOGLEEARTH");
				
				JOptionPane.showMessageDialog(mainMapPanel, sMessage,
	                    TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
			}
		} else {
			// Nichts selektiert...
			JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("MSG_GOOGLEEARTH_HOWTO"),
                    TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
		}
	}
	
	/**
	 * Opens ViaMichelin for the selected place.
	 */
	public void onShowViaMichelin(ActionEvent event, String param, String uuid) {
		Landmark currentitem = uiState.landmarkForNonRouting();
		
		if(currentitem != null) {

			if(currentitem.getType() == 2) { // Ort
				if(currentitem.getName()!=null && currentitem.getName().length()>0) {
					String s = currentitem.getName().replaceAll(" ","%20");
					startBrowser("www.viamichelin.com/viamichelin/deu/dyn/controller/mapPerformPage?strLocation="+s);
				}
			} else {
				JOptionPane.showMessageDialog(mainMapPanel,
						TPStrings.get("ERROR_VIAMICHELIN_ONLYPLACES"),
	                    TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));							
			}
		} else {
			// Nichts selektiert...		
			JOptionPane.showMessageDialog(mainMapPanel, 
					TPStrings.get("MSG_VIAMICHELIN_HOWTO"),
                    TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
		}		
	}

	/**
	 * Opens the portal's start page in the browser.
	 */
	public void onShowElbelio(ActionEvent event, String param, String uuid) {
		startBrowser("www.pass-portal.example");
	}

	/**
	 * Opens the portal's forum in the browser.
	 */
	public void onShowElbelioForum(ActionEvent event, String param, String uuid) {
		startBrowser("www.pass-portal.example/Forum/Diskussion.shtml");
	}


	/**
	 * Searches the portal's forum for the name of the selected landmark.
	 */
	public void onShowElbelioForumSuche(ActionEvent event, String param, String uuid) {
		Landmark currentitem = uiState.landmarkForNonRouting();		
		if (currentitem != null) {
			String sName = currentitem.getName();

			if (sName != null && sName.length()>0) {
				sName = sName.replaceAll("Passo","");
				sName = sName.replaceAll("Pass","");
				sName = sName.replaceAll("pass","");
				sName = sName.replaceAll(" del ","");
				sName = sName.replaceAll(" di ","");
				sName = sName.replaceAll(" de ","");
				sName = sName.replaceAll("Col ","");
				sName = sName.replaceAll("Coll ","");
				sName = sName.replaceAll("Colle ","");
				sName = sName.replaceAll("Alpe ","");

				sName = sName.trim();
				
				sName = sName.replaceAll(" ", "%20");
				sName = "www.pass-portal.example/Forum/Diskussion.php?DiskAktion=Suche&Nachricht="+sName;
				LOG.debug(sName);
				startBrowser(sName);
			}
		} else {
			// Nichts selektiert...
			JOptionPane.showMessageDialog(mainMapPanel, 
					TPStrings.get("MSG_QUAELDICHFORUMSUCHE_HOWTO"),
                    TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
		}
		
	}
	
	
	public void onMapLoadRegion(ActionEvent event, String param, String uuid) {
		if (param != null) {
			// param: "<Land>,<RegionID>"
			int idx = param.indexOf(',');
			String sRegion = param.substring(idx + 1);
			String sCountry = param.substring(0, idx);
			
			long regionId = Long.parseLong(sRegion);
			mapLoadRegionOnMapPanel(regionId, sCountry, null);
		}
	}
	
	public void mapLoadRegionOnMapPanel(long regionId, String sCountry, Consumer<RegionMap> whenFullyDone) {
		IMapPanelInterface mapPanel = getActiveMapPanel();
		
		Consumer<RegionMap> whenPartiallyDone;
		Extent focusExtent;
		if (mapPanel == null) {
			whenPartiallyDone = null;
			focusExtent = Extent.everywhere;
		} else {
			whenPartiallyDone = m -> repaintActivePanel();
			focusExtent = mapPanel.getExtent();
		}
		
		HourglassReset hourglassReset = HourglassReset.hourglassCursor();
		long startLoad = System.currentTimeMillis();
		loadRegion(sCountry, regionId, focusExtent, 
				partial -> {
					repaintActivePanel();
					
					long endLoad = System.currentTimeMillis();
					AuditService.getInstance().addInformation("LoadData.Map", (double) (endLoad - startLoad), null);
					if (whenPartiallyDone != null) {
						whenPartiallyDone.accept(partial);
					}
					
					hourglassReset.done();
				}, complete -> {
					if (whenFullyDone != null) {
						whenFullyDone.accept(complete);
					}
					repaintActivePanel();
				});
	}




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
            rset = stmt.executeQuery("SELECT MAX(oldID)+1 FROM LandmarkReplacements WHERE oldID < 2000000");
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




    // Ist die aktuelle Tour

    public void onAdminForceDataUpdate(ActionEvent e, String sParam, String sCmdId)
    {
    	Landmark currentitem = uiState.landmarkForNonRouting(); 
    	if (currentitem == null)
        {
    	    JOptionPane.showMessageDialog(mainMapPanel,
    	    		TPStrings.get("MSG_GOOGLEEARTH_HOWTO"),
    	    		TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE,
                                  getImageIcon("information2_48.png"));
        	return;
        }
    	
    	// Region dafür bestimmen
    	Region region = getApplicationInstance().findRegion(currentitem.getPosition());
    	Extent regionextent = null;
    	HashMap<String, Extent> hsSplitExtents = null;
    	if (region != null)
    	{
    		regionextent = region.getBoundary().getExtent();
    	}

    	// Extent aufsplitten
    	if (regionextent != null)
    	{
    	    int splitLevel = TourenplanerEngine.getSplitLevelForRegion(region.getID());
    		hsSplitExtents = RegionMap.splitExtentByQuadrants(regionextent, splitLevel);
    	}

    	// Ohne aufgeteilte Extents lässt sich keine Datei bestimmen
    	if (hsSplitExtents == null)
    	{
    	    JOptionPane.showMessageDialog(mainMapPanel,
    	    		"Es ist ein Fehler aufgetreten!",
    	    		TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE,
                                  getImageIcon("information2_48.png"));
        	return;
    	}

    	// Den richtigen Splitextent raussuchen
    	String sSplitKey = null;
    	Iterator<String> iteratExt = hsSplitExtents.keySet().iterator();
    	while (iteratExt.hasNext() && sSplitKey == null)
    	{
    		String sKey = iteratExt.next();
    		Extent extent = hsSplitExtents.get(sKey);
    		if (extent.contains(currentitem.getPosition()))
    		{
    			sSplitKey = sKey;
    		}
    	}

     	String sFile = "" + region.getID();
     	if (sSplitKey.length() > 0)
     	{
     		sFile = sFile + "_" + sSplitKey;
     	}
     	sFile = sFile + ".gz";

	   	 // Eine 180 Zeichen lange Zufalls-Zeichenfolge erzeugen
		StringBuilder sbRandom = new StringBuilder();
		for (int i = 0; i < 180; i++)
		{
			char randomChar = (char)(48 + (int)((Math.random() * 9)));
			sbRandom.append(randomChar);
		}

    	if (!(datasource instanceof DBDataSource))
    	{
    		return;
    	}

    	DBDataSource dbdatasource = (DBDataSource)datasource;
		try
		{		
		 	// Update-Anforderung in die Datenbank speichern
			PreparedStatement pstmt = dbdatasource.con.prepareStatement(
					"INSERT INTO ForceFileUpdate (Filename, RandomText) Values (?, ?)"
			);
		 	pstmt.setString(1, sFile);
		 	pstmt.setString(2, sbRandom.toString());
		 	pstmt.executeUpdate();
		 	pstmt.close();
		}
		  catch (Exception e2)
		  {
			  	e2.printStackTrace();
		  }
    }

    public void onAdminShowRegionCoverage(ActionEvent e, String sParam, String sCmdId)
    {
    	List<Region> regionlist = new ArrayList<Region>();
	   	 for (Country element : TourenplanerEngine.getInstance().getCountryList())
	       {
	       		List<Region> regions = element.getRegions();
	       		regionlist.addAll(regions);
	           
	       }
	   	 
	   	String file = RegionTool.paintRegionCoverage(regionlist, sParam);
	   	
	   	if (file == null)
		{
	   		JOptionPane.showMessageDialog(mainMapPanel,
	   				TPStrings.get("ERROR_OUTPUT_ERROR"),
		    		TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE,
	                              getImageIcon("information2_48.png"));
		}
		else
		{
		    try
		    {
		        Runtime.getRuntime().exec( new String[] { "cmd.exe", "/c", "start", file});
		    }
		    catch (Exception e2)
		    {
		        e2.printStackTrace();
		    }	   
		}
	 }
    
    public void onAdminGenerateUebersicht(ActionEvent e, String sParam, String sCmdId)
    {
    	uiState.drawsettings.showAllPaths= true; 
    	mainwnd.setSize(1211, 940); // enforce particular map resolution 
    	onMapLoadAll(null, null, null);
    	onZoomCountry(null, sParam, null); 
    }

    public void onAdminShowAllPaths(ActionEvent e, String sParam, String sCmdId)
    {
    	uiState.drawsettings.showAllPaths = true; 
    }
    
    public void onExportTourPathsWithoutAlitutde(ActionEvent e, String sParam, String sCmdId)
    {
    	for(int j = 0; j < currentTour.getSize(); j++)
    	{
        	Day day = currentTour.getDay(j);
    		
    		int iCount = 0;
    		
			 de.elbelio.tourenplaner.dataimport.gps.GPXTool gpxtool = new de.elbelio.tourenplaner.dataimport.gps.GPXTool(); 
							 
	 		for (TourItem item : day.getTourItems())
			{
	    		// Bei Distanzen unter 0.1 km übergehen wir den Pfad.
	    		// Außerdem zählen wir die gezeichneten Pfade mit.
	    		Pathlike path = item.getPathBefore();
	    		if (path != null && path.getHeightmode() == 1 && path.getLaenge() > 0.1)
	    		{
	    			gpxtool.addPath(path.asPersistablePath());
	    			iCount++;
	    		}
			}
	 		
	 		// Falls ein Pfad dabei war
	 		if (iCount > 0)
	 		{
	 			 try
	             {
	                File tempfile = getTempFile("elbelio_", ".kml");
	                KMLTool.writeGPXKML(gpxtool, new FileOutputStream(tempfile), true, "ff7fff00", "Tag " + (j + 1) + ": Wegstücke ohne Höhen"); 
	                startGoogleEarth(tempfile.getAbsolutePath());
	             }
	             catch (Exception e2)
	             {
	                     e2.printStackTrace();
	             }
	 		}
	 		else
	 		{
	 			 JOptionPane.showMessageDialog(mainMapPanel,
         				    TPStrings.get("ADMIN_NOPATHSWITHOUTHEIGHT"),
                               TPStrings.get("COMMON_MSGBOX_TITLE"),
                               JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
	 		}
		}
    }

	public void onDaySaveAsPDF(ActionEvent e, String sParam, String sCmdId)
    {
		refreshTourInfo();
		int iTourDay = intFromStringArg(sParam, currentTour.getCurrentdayIndex());		
		ExportUi.dayExportPDF(currentTour, iTourDay, mainMapPanel, mainwnd);
    }

	private int intFromStringArg(String sParam, int currentdayIndex) {
		int iTourDay = currentdayIndex;
		if (sParam != null)
		{
			try
			{
				iTourDay = Integer.parseInt(sParam);
			}
			catch (Exception e2)
			{
				e2.printStackTrace();
			}
		}
		return iTourDay;
	}
    
    public void onDaySaveProfileAsPDF(ActionEvent e, String sParam, String sCmdId)
    {
        if (currentTour.isEmpty())
        {
            JOptionPane.showMessageDialog(mainMapPanel,
                            TPStrings.get("MSG_EMPTY_TOUR"),
                            TPStrings.get("COMMON_MSGBOX_TITLE"),
                            JOptionPane.ERROR_MESSAGE,
                            getImageIcon("information2_48.png"));
            return;
        }
        
        int iTourDay = intFromStringArg(sParam, currentTour.getCurrentdayIndex());
        Day day = currentTour.getDay(iTourDay);
        if (day.getTourItems().isEmpty())
        {
            JOptionPane.showMessageDialog(mainMapPanel,
                            TPStrings.get("MSG_EMPTY_DAY"),
                            TPStrings.get("COMMON_MSGBOX_TITLE"),
                            JOptionPane.ERROR_MESSAGE,
                            getImageIcon("information2_48.png"));
            return;
        } 
        
        refreshTourInfo(); // Update, falls sich noch etwas geändert hat
    
        Optional<File> selection = QFileDialog.fileWriteDialog(
                new File(UserSettings.getInstance().key_PATH_EXPORTGPXDIR.get()),
                currentTour.fileNameSuggestion() + "_Profil_" + (iTourDay + 1) + ".pdf",
                "PDF-Dateien (*.pdf)",
                ImmutableList.of("pdf"), QFileDialog.requireFileAskForReplace);

        if (selection.isPresent())
        {
            UserSettings.getInstance().key_PATH_EXPORTGPXDIR.set(selection.get().getParent()); // Save for next time
            new Thread(() -> {
                GMMImagePrinter.NotificationDialogTileLoadEnforcer enforcer = new GMMImagePrinter.NotificationDialogTileLoadEnforcer();
                try
                {
                    PdfExport.perThread.mainOrLocal().saveProfileToPDF(selection.get().getAbsolutePath(), currentTour, day);
                    startPdfViewer(selection.get().getAbsolutePath());
                }
                catch (Exception e4)
                {
                    e4.printStackTrace();
                    SwingUtilities.invokeLater(() ->
                        JOptionPane.showMessageDialog(mainMapPanel,
                                        TPStrings.get("ERROR_SAVING_TOUR"),
                                        TPStrings.get("COMMON_MSGBOX_TITLE"),
                                        JOptionPane.ERROR_MESSAGE,
                                        getImageIcon("information2_48.png")));
                }
                finally
                {
                    enforcer.showNotificationIfSomeFailed(mainwnd);
                }
            }, "onDaySaveProfileAsPDF").start();
        }
    }
    
    public void onDaySaveMapAsPDF(ActionEvent e, String sParam, String strMenuId)
    {
        if (currentTour.isEmpty())
        {
            // Option nicht auswählbar
            JOptionPane.showMessageDialog(mainMapPanel,
                            TPStrings.get("MSG_EMPTY_TOUR"),
                            TPStrings.get("COMMON_MSGBOX_TITLE"),
                            JOptionPane.ERROR_MESSAGE,
                            getImageIcon("information2_48.png"));
            return;
        }
        
        int iTourDay = intFromStringArg(sParam, currentTour.getCurrentdayIndex());
        Day day = currentTour.getDay(iTourDay);
        if (day.getTourItems().isEmpty())
        {
            // Option nicht auswählbar
            JOptionPane.showMessageDialog(mainMapPanel,
                            TPStrings.get("MSG_EMPTY_DAY"),
                            TPStrings.get("COMMON_MSGBOX_TITLE"),
                            JOptionPane.ERROR_MESSAGE,
                            getImageIcon("information2_48.png"));
            return;
        }
        
        refreshTourInfo(); // Update, falls sich noch etwas geändert hat

        onDaySaveMapAsPDFactual(iTourDay, day); // Export tatsächlich durchführen
    }
    
    private void onDaySaveMapAsPDFDummy(Day day)
    {
        mapsForgeConfig.fileCache.purge(); // Cache leeren
        ForkJoinPool fjp = new ForkJoinPool();
        for (Day d : Iterables.limit(day.tour.getDays(), Integer.MAX_VALUE))
            fjp.execute(() ->
            {
            GMMImagePrinter.NotificationDialogTileLoadEnforcer enforcer = new GMMImagePrinter.NotificationDialogTileLoadEnforcer();
            BufferedImage imgMap = GMMImagePrinter.renderImage(933,
                            1333,
                            null,
                            d,
                            null,
                            false,
                            0.5,
                            null,
                            true,
                            false, enforcer);
                SwingUtilities.invokeLater(() ->
                {
                JDialog jDialog = new JDialog(mainwnd, d.getTitle(), false);
                jDialog.getContentPane().add(new JLabel(new ImageIcon(imgMap)));
                jDialog.pack();
                jDialog.setLocation(d.getDayInTour() * 1, d.getDayInTour() * 1);
                jDialog.setVisible(true);
                });
            });
    }
    
    /**
     * Actual implementation of saving the day map as PDF
     * @param iTourDay
     * @param day
     */
    public void onDaySaveMapAsPDFactual(int iTourDay, Day day)
    {
        Optional<File> selection = QFileDialog.fileWriteDialog(
                new File(UserSettings.getInstance().key_PATH_EXPORTGPXDIR.get()),
                currentTour.fileNameSuggestion() + "_Map_" + (iTourDay + 1) + ".pdf",
                "PDF-Dateien (*.pdf)",
                ImmutableList.of("pdf"), QFileDialog.requireFileAskForReplace);

        if (selection.isPresent())
        {
            UserSettings.getInstance().key_PATH_EXPORTGPXDIR.set(selection.get().getParent()); // Save for next time
            String filename = selection.get().getAbsolutePath();
            new Thread(() -> {
                GMMImagePrinter.NotificationDialogTileLoadEnforcer enforcer = new GMMImagePrinter.NotificationDialogTileLoadEnforcer();
                HourglassReset hourglassReset = HourglassReset.hourglassCursor();
                try
                {
                    PdfExport.perThread.mainOrLocal().saveMapToPDF(filename, currentTour, day, (int)UserSettings.getInstance().key_PRINTMAP_PAGEORIENTATION.getLong());
                    startPdfViewer(filename);
                }
                catch (Exception e4)
                {
                    e4.printStackTrace();
                    SwingUtilities.invokeLater(() ->
                        JOptionPane.showMessageDialog(mainMapPanel,
                                        TPStrings.get("ERROR_SAVING_TOUR"),
                                        TPStrings.get("COMMON_MSGBOX_TITLE"),
                                        JOptionPane.ERROR_MESSAGE,
                                        getImageIcon("information2_48.png")));
                }
                finally
                {
                    hourglassReset.done();
                    enforcer.showNotificationIfSomeFailed(mainwnd);
                }
            }, "onDaySaveMapAsPDFactual").start();
        }
    }
    
    public void onDaySaveMapAsPngParts(ActionEvent e, String sParam, String sCmdId)
    {
        if (currentTour.isEmpty())
        {
            // Option nicht auswählbar
            JOptionPane.showMessageDialog(mainMapPanel,
                            TPStrings.get("MSG_EMPTY_TOUR"),
                            TPStrings.get("COMMON_MSGBOX_TITLE"),
                            JOptionPane.ERROR_MESSAGE,
                            getImageIcon("information2_48.png"));
            return;
        }
        
        int iTourDay = intFromStringArg(sParam, currentTour.getCurrentdayIndex());
        Day day;
        Tour tourToPrint;
        if (iTourDay != -1)
        {
            day = currentTour.getDay(iTourDay);
            if (day.getTourItems().size() <= 0)
            {
                // Option nicht auswählbar
                JOptionPane.showMessageDialog(mainMapPanel,
                                TPStrings.get("MSG_EMPTY_DAY"),
                                TPStrings.get("COMMON_MSGBOX_TITLE"),
                                JOptionPane.ERROR_MESSAGE,
                                getImageIcon("information2_48.png"));
                return;
            }
            tourToPrint = null;
        }
        else
        {
            tourToPrint = currentTour;
            if (tourToPrint.isEmpty())
            {
                // Option nicht auswählbar
                JOptionPane.showMessageDialog(mainMapPanel,
                                TPStrings.get("MSG_EMPTY_TOUR"),
                                TPStrings.get("COMMON_MSGBOX_TITLE"),
                                JOptionPane.ERROR_MESSAGE,
                                getImageIcon("information2_48.png"));
                return;
            }
            day = null;
        }
        
        refreshTourInfo(); // Update, falls sich noch etwas geändert hat

        // Größendialog anzeigen
        RoadbookMapOptionDialog sizedialog = new RoadbookMapOptionDialog(mainwnd, day, tourToPrint);

        sizedialog.setTitle(TPStrings.get("COMMON_MSGBOX_TITLE"));
        if (day != null)
            sizedialog.initFromDaySplitSettings(day.getSplitSettings());
        else
            sizedialog.initFromDaySplitSettings(tourToPrint.getSplitSettings());
        sizedialog.setResizable(true);
        sizedialog.pack();
        sizedialog.center();
        sizedialog.setVisible(true);
        if (sizedialog.cancelled)
            return;

        // Speichern-Dialog verwenden
        Optional<File> selection = QFileDialog.fileWriteDialog(
                new File(UserSettings.getInstance().key_PATH_EXPORTGPXDIR.get()),
                currentTour.fileNameSuggestion() + "_Map" + (day == null ? "" : "_" + (iTourDay + 1)) + ".png",
                "PNG-Dateien (*.png)", ImmutableList.of("png"), QFileDialog.requireFileAskForReplace);
        if (selection.isPresent())
        {
            UserSettings.getInstance().key_PATH_EXPORTGPXDIR.set(selection.get().getParent()); // Save for next time
            String filename = selection.get().getAbsolutePath();
            new Thread(() -> {
                GMMImagePrinter.NotificationDialogTileLoadEnforcer enforcer = new GMMImagePrinter.NotificationDialogTileLoadEnforcer();
                HourglassReset hourglassReset = HourglassReset.hourglassCursor();
                try
                {
                    PdfExport.perThread.mainOrLocal().saveMapToRoadbookPDF(filename, tourToPrint, day, sizedialog.countSplits, sizedialog.splitLengths,
                                    sizedialog.iWidth, sizedialog.iHeight, sizedialog.pageorientation);
                    startPdfViewer(filename);
                }
                catch (Exception e4)
                {
                    e4.printStackTrace();
                    SwingUtilities.invokeLater(() ->
                        JOptionPane.showMessageDialog(mainMapPanel,
                                        TPStrings.get("ERROR_SAVING_TOUR"),
                                        TPStrings.get("COMMON_MSGBOX_TITLE"),
                                        JOptionPane.ERROR_MESSAGE,
                                        getImageIcon("information2_48.png")));
                }
                finally
                {
                    hourglassReset.done();
                    enforcer.showNotificationIfSomeFailed(mainwnd);
                }
            }, "onDaySaveMapAsPngParts").start();
        }
    }
    
    public void onDaySaveMapAsPNG(ActionEvent e, String sParam, String strMenuId)
    {
        if (currentTour.isEmpty())
        {
            // Option nicht auswählbar
            JOptionPane.showMessageDialog(mainMapPanel,
                            TPStrings.get("MSG_EMPTY_TOUR"),
                            TPStrings.get("COMMON_MSGBOX_TITLE"),
                            JOptionPane.ERROR_MESSAGE,
                            getImageIcon("information2_48.png"));
            return;
        }
        
        int iTourDay = intFromStringArg(sParam, currentTour.getCurrentdayIndex());
        Day day;
        Tour tourToPrint;
        if (iTourDay != -1)
        {
            day = currentTour.getDay(iTourDay);
            if (day.getTourItems().size() <= 0)
            {
                // Option nicht auswählbar
                JOptionPane.showMessageDialog(mainMapPanel,
                                TPStrings.get("MSG_EMPTY_DAY"),
                                TPStrings.get("COMMON_MSGBOX_TITLE"),
                                JOptionPane.ERROR_MESSAGE,
                                getImageIcon("information2_48.png"));
                return;
            }
            tourToPrint = null;
        }
        else
        {
            tourToPrint = currentTour;
            if (tourToPrint.isEmpty())
            {
                // Option nicht auswählbar
                JOptionPane.showMessageDialog(mainMapPanel,
                                TPStrings.get("MSG_EMPTY_TOUR"),
                                TPStrings.get("COMMON_MSGBOX_TITLE"),
                                JOptionPane.ERROR_MESSAGE,
                                getImageIcon("information2_48.png"));
                return;
            }
            day = null;
        }
        
        // Größendialog anzeigen
        ImageSizeDialog sizedialog = new ImageSizeDialog(mainwnd);
        sizedialog.setTitle(TPStrings.get("COMMON_MSGBOX_TITLE"));
        sizedialog.setResizable(true);
        sizedialog.pack();
        sizedialog.setVisible(true);
        if (sizedialog.isCancelled)
            return;

        // Speichern-Dialog verwenden
        Optional<File> selection = QFileDialog.fileWriteDialog(
                new File(UserSettings.getInstance().key_PATH_EXPORTGPXDIR.get()),
                currentTour.fileNameSuggestion() + "_Map.png",
                "PNG-Dateien (*.png)", ImmutableList.of("png"), QFileDialog.requireFileAskForReplace);
        if (selection.isPresent())
        {
            UserSettings.getInstance().key_PATH_EXPORTGPXDIR.set(selection.get().getParent()); // Save for next time
            String filename = selection.get().getAbsolutePath();
            new Thread(() -> {
                new GMMImagePrinter.NotificationDialogTileLoadEnforcer();
                HourglassReset hourglassReset = HourglassReset.hourglassCursor();
                try
                {
                    PdfExport.perThread.mainOrLocal().saveMapToPNG(filename, tourToPrint, day,
                                    sizedialog.iWidth, sizedialog.iHeight);
                    startPdfViewer(filename);
                }
                catch (Exception e4)
                {
                    e4.printStackTrace();
                    SwingUtilities.invokeLater(() ->
                        JOptionPane.showMessageDialog(mainMapPanel,
                                        TPStrings.get("ERROR_SAVING_TOUR"),
                                        TPStrings.get("COMMON_MSGBOX_TITLE"),
                                        JOptionPane.ERROR_MESSAGE,
                                        getImageIcon("information2_48.png")));
                }
                finally
                {
                    hourglassReset.done();
                }
            }, "onDaySaveMapAsPNG").start();
        }
    }

    public void onAdminSetHeightForAll(ActionEvent e, String sParam, String sCmdId)
    {
        String root = getVerifiedSetting(UserSettings.getInstance().key_ADMIN_SRTMROOT, "ADMIN_NOSERIALIZEROOT");
        if (root != null)
        {
            try
            {
                SRTMTool srtmtool = new SRTMTool(root, ((DBDataSource) datasource).con);
                srtmtool.updateOrte();
            }
            catch (Exception e2)
            {
                e2.printStackTrace();
            }
        }

    }

    public void onAdminGenerateKML(ActionEvent e, String sParam, String sCmdId)
    {
        String root = getVerifiedSetting(UserSettings.getInstance().key_ADMIN_GEFILES_ROOT, "ADMIN_NOGEFILESROOT");
        if (root != null)
        {
            try
            {
                KMLGenerate kmlgenerate = new KMLGenerate(root);
                kmlgenerate.generateAll();
                TourenplanerEngine.getInstance().setDatasource(datasource); // KMLGenerate leaves its own, closed data source in the engine
                copyElbelioDeKmzToGzFiles();
            }
            catch (Exception e2)
            {
                e2.printStackTrace();
            }
        }

    }

    public void onAdminGenerateAllFiles(ActionEvent e, String sParam, String sCmdId)
    {
        onAdminLoadLocations(e, sParam, null);
        onAdminSetHeightForAll(e, sParam, null);
        onAdminGenerateSerFiles(e, sParam, null);
        onAdminGenerateKML(e, sParam, null);
    }



	
	/** Datenquelle */
	

	
	private void copyElbelioDeKmzToGzFiles() {
		String gzRoot = OtherUtils.addDelimiter(getVerifiedSetting(
				UserSettings.getInstance().key_ADMIN_SERIALIZEROOT, "ADMIN_NOSERALIZEROOT"));
		String kmzRoot = OtherUtils.addDelimiter(getVerifiedSetting(
				UserSettings.getInstance().key_ADMIN_GEFILES_ROOT, "ADMIN_GEFILESROOT"));
		if (gzRoot == null || kmzRoot == null) {
			return;
		}

		String source = String.format("%spass-portal.example.kmz", kmzRoot);
		String target = String.format("%s%d%squaeldich.de.kmz", gzRoot, DATAFILE_VERSION, File.separator);
		FileCopy.copyFile(source, target);			
	}
	
	public void onAdminGenerateSerFiles(ActionEvent event, String param, String uuid){
		final String root = getVerifiedSetting(
				UserSettings.getInstance().key_ADMIN_SERIALIZEROOT, "ADMIN_NOSERIALIZEROOT");
		if (root == null) {
			return;
		}
		mainwnd.setSize(1211, 940);
		if (TourenplanerEngine.getLoadedMaps().hasUserLandmarks()){
			JOptionPane.showMessageDialog(
					mainMapPanel, 
					TPStrings.get("ADMIN_CONTAINS_USERLANDMARKS"),
					TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.ERROR_MESSAGE,
					getImageIcon("information2_48.png"));
			return;
		}
		onMapReset(null, null, null);
		for (long version = 5; version <=6; version++) {
			DATAFILE_VERSION = version;
			LOG.info("Serialize data for version {}", version);
			onMapLoadAll(null, null, null);
			if (version == 5) {
				onZoomCountry(null, "D", null);
			}
			TourenplanerEngine.getInstance().serialize(root, true, version);
			onMapReset(null, null, null);
		}
		LOG.info("Generate data files finished");
	}


	private String getVerifiedSetting(UserSettings.StringKey key, String errorMessage) {
		final String setting = key.get();
		if (!OtherUtils.isValid(setting)) {
			JOptionPane.showMessageDialog(
					mainMapPanel, 
					TPStrings.get(errorMessage),
					TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.ERROR_MESSAGE,
					getImageIcon("information2_48.png"));
			return null;
		}
		return setting;
	}
	
	
	// *** Admin Menu ***
	
	
	public void onAdminHoehenmeterCheck(ActionEvent event, String param, String uuid){
		currentTour.dumpHoehenmeterCheck("C:\\Temp\\Check");
	}
	
	public void onAdminLoadLocations(ActionEvent event, String param, String uuid){
		if (!(datasource instanceof DBDataSource))
			return;
		DBDataSource dbdatasource = (DBDataSource)datasource;
		
		HashSet<String> hsIgnoreImcomplete = new HashSet<>();
		hsIgnoreImcomplete.add("53");
		hsIgnoreImcomplete.add("88");
		hsIgnoreImcomplete.add("97");
		hsIgnoreImcomplete.add("177");
		hsIgnoreImcomplete.add("196");
		hsIgnoreImcomplete.add("211");
		hsIgnoreImcomplete.add("545");
		hsIgnoreImcomplete.add("546");
		hsIgnoreImcomplete.add("752");
		hsIgnoreImcomplete.add("757");
		HashSet<String> hsIncompletePaesse = new HashSet<>();
		HashSet<String> hsAllePaesse = new HashSet<>();
			Statement stmt;
			try {
				stmt = dbdatasource.con.createStatement();
				ResultSet rset = stmt.executeQuery("SELECT PassID, Passname from Paesse where Longitude is NULL OR Latitude IS NULL Or Hoehe IS NULL");
				// Iterate over the result set
				while (rset.next ()){
					int id = rset.getInt (1);
					// Exclude user defined passes
					if (id > 1000000)
						continue;
					String sID = ""+id;
					if (hsIgnoreImcomplete.contains(sID))
						continue;
					
					String sName = rset.getString (2);
					hsIncompletePaesse.add(sID);
					LOG.debug("Incomplete: {} - {}", sID, sName);
				}
				// Close the result set and the statement
				rset.close(); 
				stmt.close(); 
			} catch (Exception e) {
				e.printStackTrace();
			} 
			try {
				stmt = dbdatasource.con.createStatement();
				ResultSet rset = stmt.executeQuery("SELECT PassID from Paesse");
				// Iterate over the result set
				while (rset.next ()){
					String id = rset.getString (1);
					hsAllePaesse.add(id);
				}
				// Close the result set and the statement
				rset.close(); 
				stmt.close(); 
			} catch (Exception e) {
				e.printStackTrace();
			}	
		try{
		    URL datasheeturl = new URL("http://tourdata.example/webinclude/php/locations.php");
		    InputStream in = datasheeturl.openStream();
		    SAXBuilder parser = new SAXBuilder();
		    // Do not resolve external entities from the downloaded document
		    parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    Document doc = parser.build(in);
		    Element root = doc.getRootElement();
		    List<Element>children = root.getChildren();
		    for(Element child : children){
		    	String childname = child.getName();
		    	// qd-location ist erwartet
		    	if (!"qd-location".equals(childname)){
		    		LOG.debug(""+childname);
		    		continue;
		    	}
		    	String name = null;
		    	String type = null;
		    	String LocationID = null;
		    	String tpid = null;
		    	String hoehe = null;
		    	String latitude = null;
		    	String longitude = null;
		    	String ImOrtName = null;
		    	String href = null;
		    	List<Attribute> attributes = child.getAttributes();
		    	for (Attribute att: attributes){
		    		String attname = att.getName();
		    		if ("name".equals(attname)){
		    			name = att.getValue();
		    			continue;
		    		}
		    		if ("type".equals(attname)){
		    			type = att.getValue();
		    			continue;
		    		}
		    		if ("LocationID".equals(attname)){
		    			LocationID = att.getValue();
		    			continue;
		    		}
		    		if ("tp-id".equals(attname)){
		    			tpid = att.getValue();
		    			continue;
		    		}
		    		if ("hoehe".equals(attname)){
		    			hoehe = att.getValue();
		    			continue;
		    		}
		    		if ("lon".equals(attname)){
		    			longitude = att.getValue();
		    			continue;
		    		}
		    		if ("lat".equals(attname)){
		    			latitude = att.getValue();
		    			continue;
		    		}
		    		if ("ImOrtName".equals(attname)){
		    			ImOrtName = att.getValue();
		    			continue;
		    		}
		    		if ("href".equals(attname)){
		    			href = att.getValue();
		    			continue;
		    		}
		    	}
		    	// Ort?
		    	if ("Ort".equals(type)){
		    		dbdatasource.setLocationReference(type, name, tpid, LocationID);
		    		continue;
		    	}
		    	
		    	// Paß?
		    	if ("Pass".equals(type)){
		    		dbdatasource.setUpdatePass(
		    				name, LocationID, hoehe, longitude, latitude,
		    				hsIncompletePaesse);
		    		continue;
		    	}
		    	// Distrikt?
		    	if ("Distrikt".equals(type)){
		    		dbdatasource.setUpdateRegion(type, name, tpid, LocationID);
		    		continue;
		    	}
		    	// Region?
		    	if ("Region".equals(type)){
		    		dbdatasource.setUpdateRegion(type, name, tpid, LocationID);
		    		continue;
		    	}
		    	// Unterregion?
		    	if ("Unterregion".equals(type)){
		    		dbdatasource.setUpdateRegion(type, name, tpid, LocationID);
		    		continue;
		    	}
		    	// Hotel?
		    	if ("Hotel".equals(type)){
		    		dbdatasource.setUpdateHotel(
		    				type, name, tpid, LocationID, longitude, latitude, ImOrtName, href);
		    		continue;
		    	}
		    	LOG.debug(type);
		    }
		    in.close();			
		}catch(Exception e ) {
			e.printStackTrace();
		}
		LOG.debug("====================== Locations abgeglichen!");
	}

	public void onAdminImportFeedback(ActionEvent event, String param, String uuid) {
		String sStartDir = UserSettings.getInstance().key_ADMIN_FEEDBACK_ROOT.get();
		if (sStartDir == null || sStartDir.length() == 0) {
			sStartDir = "C:\\QD\\Daten\\90 Feedback";
		}
		
		Optional<File> selection = QFileDialog.fileReadDialog(new File(sStartDir), null, "TXT files (*.txt)",
				ImmutableList.of("txt"), QFileDialog.requireExistingFile);
		if (!selection.isPresent()) {
			return;
		}
		
		UserSettings.getInstance().key_PATH_EXPORTGPXDIR.set(selection.get().getParent());
		String filename = selection.get().getAbsolutePath();

		UserSettings.getInstance().key_ADMIN_FEEDBACK_ROOT.set(sStartDir);
		
		if (!FeedbackImport.doImport(filename, ((DBDataSource)datasource).con)) {
			JOptionPane.showMessageDialog(
					mainMapPanel, 
					TPStrings.get("ADMIN_ERROR_FEEDBACKIMPORT"),
					TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.ERROR_MESSAGE,
					getImageIcon("information2_48.png"));
		}
	}
	
	public void onAdminEditFeedback(ActionEvent event, String param, String uuid) {
		FeedbackImportDialog importdialog = new FeedbackImportDialog(
				this, mainwnd, ((DBDataSource)datasource).con, "'N'");
		importdialog.setTitle(TPStrings.get("COMMON_MSGBOX_TITLE"));
		importdialog.setResizable(true);
		importdialog.setModal(false);
		importdialog.pack();
		importdialog.setVisible(true);
	}

	public void onAdminShowOrtsSize(ActionEvent event, String param, String uuid) {
		uiState.drawsettings.setShowOrtSize(!uiState.drawsettings.getShowOrtSize());
		updateCheckBoxMenuStatus(uuid, uiState.drawsettings.getShowOrtSize());
		repaintActivePanel();
	}

	public void onFeedbackFKeyPressed(ActionEvent event, String param, String uuid){
		if (funktionkeymode.equals("ORT")){
			onFeedbackSetOrtsSize(event, param, uuid);
		}
		else if (funktionkeymode.equals("PATHSTATE")){
			onFeedbackSetPathState(event, param, uuid);
		}
	}
	
	public void onFeedbackSetOrtsSize(ActionEvent event, String param, String uuid){
		if (testFeedbackApproval() == false)
			return;
		if (testLogin() == false)
			return;

		Component selectedpane = tabbedPane.getSelectedComponent();
		// *** MapPanel served Landmark information
		boolean rc = false;
		if (selectedpane == mainMapPanel){
			Landmark mark = uiState.landmarkForNonRouting();
			if(mark == null || mark.getId() < 2000000){
				return;
			}
			rc = setLandmarkSize(mark.getId(), Integer.parseInt(param));
			if(rc) {
				mark.setSize(Integer.parseInt(param));
			}
			repaintActivePanel();
			return;
		}
	}
	
	public void onFeedbackSetOrtsHoehe(ActionEvent event, String param, String uuid){
		if (testFeedbackApproval() == false)
			return;
		if (testLogin() == false)
			return;

		Component selectedpane = tabbedPane.getSelectedComponent();
		// *** MapPanel served Landmark information
		boolean rc = false;
		if (selectedpane == mainMapPanel){
			Landmark mark = uiState.landmarkForNonRouting();
			if(mark == null || mark.getId() < 2000000){
				return;
			}
	    	FeedbackDialog dialog = new FeedbackDialog(mainwnd, "ORT", "ORTHOEHE", mark);
	    	dialog.pack();
	    	dialog.setModal(true);
	    	dialog.setVisible(true);
	    	if (dialog.bOK) {
				int newHeight = (int)dialog.newVal;
				String comment = dialog.sComment;
	    		rc = setLandmarkHeight(mark.getId(), newHeight, comment);
				if(rc) {
					mark.setAltitude(newHeight);
				}
				repaintActivePanel();
	    	}
			return;
		}
	}
	
	public void onFeedbackSetOrtsName(ActionEvent event, String param, String uuid){
		if (testFeedbackApproval() == false)
			return;
		if (testLogin() == false)
			return;

		Component selectedpane = tabbedPane.getSelectedComponent();
		// *** MapPanel served Landmark information
		boolean rc = false;
		if (selectedpane != mainMapPanel){
			return;
		}
		String newName = "Test";
		String comment = "";
		Landmark mark = uiState.landmarkForNonRouting();
		if(mark == null || mark.getId() < 2000000){
			return;
		}
    	rc = setLandmarkName(mark.getId(), "Test", "");
		if(rc) {
			mark.setSize(Integer.parseInt(param));
		}
		repaintActivePanel();
	}
	
	public void onFeedbackSetPathState(ActionEvent event, String param, String uuid){
		if (testFeedbackApproval() == false)
			return;
		if (testLogin() == false)
			return;

		List<Path> selectedPaths = uiState.getSelectedPaths();
		// Ignore selection on route
		if (selectedPaths==null)
			return;
	
		int intParam = Integer.parseInt(param);
		for (Path path: selectedPaths) {
			boolean rc = datasource.setPathState(path.getId(), intParam);
			if(rc) {
				path.setState(intParam);
			}
		}
		repaintActivePanel();
	}
	
	
	public void onFeedbackPathSetFerry(ActionEvent event, String param, String uuid){
		if (testFeedbackApproval() == false)
			return;
		if (testLogin() == false)
			return;
		Component selectedpane = tabbedPane.getSelectedComponent();
		if (selectedpane != mainMapPanel)
			return;
	
		Path2 selectedpath = null;
		List<Path> paths = uiState.getSelectedPaths();
		if(paths.size() == 0){
			JOptionPane.showMessageDialog(
					mainMapPanel, 
					TPStrings.get("ERROR_NOPATHSSELECTED"),
					TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.WARNING_MESSAGE,
					getImageIcon("information2_48.png"));
			return;
		}
		else {
			if (paths.size()!=1){
				JOptionPane.showMessageDialog(
						mainMapPanel, 
						TPStrings.get("ERROR_MULTIPLE_PATHS_SELECTED"),
						TPStrings.get("COMMON_MSGBOX_TITLE"),
						JOptionPane.WARNING_MESSAGE,
						getImageIcon("information2_48.png"));
				return;
			}
			selectedpath = (Path2)paths.get(0);
		}
		if (selectedpath == null){
			return;
		}

		
		boolean rc = datasource.setPathFerry(selectedpath.getId(), Integer.parseInt(param));
		if(rc) {
			selectedpath.setFerry((short)Integer.parseInt(param));
		}
		repaintActivePanel();
	}
	
	public void onFeedbackSetOneway(ActionEvent event, String param, String uuid){
		if (testFeedbackApproval() == false)
			return;
		if (testLogin() == false)
			return;
		
		Path selectedpath = null;
		List<Path> paths = uiState.getSelectedPaths();
		if (paths.size() == 0) {
			JOptionPane.showMessageDialog(
					mainMapPanel, 
					TPStrings.get("ERROR_NOPATHSSELECTED"),
					TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.WARNING_MESSAGE,
					getImageIcon("information2_48.png"));
			return;
		} 
		else if (paths.size()!=1) {
			JOptionPane.showMessageDialog(
					mainMapPanel, 
					TPStrings.get("ERROR_MULTIPLE_PATHS_SELECTED"),
					TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.WARNING_MESSAGE,
					getImageIcon("information2_48.png"));
		}
		else {
			selectedpath = paths.get(0);
		}
		
		if (selectedpath == null) {
			return;
		}
		//Ignore crossings	
		boolean adaptTextDisplayModeNecessary
				= (uiState.drawsettings.getTextDisplayMode() & 0x100) == 0;
		if (adaptTextDisplayModeNecessary)
			handleTextDisplayCrossings();
		
		short oldOneWay = selectedpath.getOneWay();

		OneWaySelectDialog dialog = new OneWaySelectDialog(getApplicationInstance(), selectedpath);
		dialog.pack();
		dialog.center();
		dialog.setVisible(true);
		if (dialog.bOK && oldOneWay!=dialog.newVal) {
			boolean rc = datasource.setPathOneWay(selectedpath.getId(), dialog.newVal);
			if(rc) {
				if (selectedpath instanceof Path2) {
					((Path2)selectedpath).setOneWay(dialog.newVal);
				}
			}
		}
		if (adaptTextDisplayModeNecessary)
			handleTextDisplayCrossings();
	}
	
	public void onFeedbackPathSetForbidden(ActionEvent event, String param, String uuid){
		if (testFeedbackApproval() == false)
			return;
		if (testLogin() == false)
			return;
		Component selectedpane = tabbedPane.getSelectedComponent();
		if (selectedpane != mainMapPanel)
			return;
	
		Path2 selectedpath = null;
		List<Path> paths = uiState.getSelectedPaths();
		if(paths.size() == 0){
			JOptionPane.showMessageDialog(
					mainMapPanel, 
					TPStrings.get("ERROR_NOPATHSSELECTED"),
					TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.WARNING_MESSAGE,
					getImageIcon("information2_48.png"));
			return;
		}
		else {
			if (paths.size()!=1){
				JOptionPane.showMessageDialog(
						mainMapPanel, 
						TPStrings.get("ERROR_MULTIPLE_PATHS_SELECTED"),
						TPStrings.get("COMMON_MSGBOX_TITLE"),
						JOptionPane.WARNING_MESSAGE,
						getImageIcon("information2_48.png"));
				return;
			}
			selectedpath = (Path2)paths.get(0);
		}
		if (selectedpath == null){
			return;
		}

		
		boolean rc = datasource.setPathForbidden(selectedpath.getId(), Integer.parseInt(param));
		if(rc) {
			selectedpath.setForbidden((short)Integer.parseInt(param));
		}
		repaintActivePanel();
	}
	
	public void onFeedbackExcludeFromRouting(ActionEvent event, String param, String uuid){
		if (testFeedbackApproval() == false)
			return;
		if (testLogin() == false)
			return;
		Component selectedpane = tabbedPane.getSelectedComponent();
		if (selectedpane != mainMapPanel)
			return;

		Path2 selectedpath = null;
		List<Path> paths = uiState.getSelectedPaths();
		if(paths.size() == 0){
			JOptionPane.showMessageDialog(
					mainMapPanel, 
					TPStrings.get("ERROR_NOPATHSSELECTED"),
					TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.WARNING_MESSAGE,
					getImageIcon("information2_48.png"));
			return;
		}
		else {
			if (paths.size()!=1){
				JOptionPane.showMessageDialog(
						mainMapPanel, 
						TPStrings.get("ERROR_MULTIPLE_PATHS_SELECTED"),
						TPStrings.get("COMMON_MSGBOX_TITLE"),
						JOptionPane.WARNING_MESSAGE,
						getImageIcon("information2_48.png"));
				return;
			}
			selectedpath = (Path2)paths.get(0);
		}
		if (selectedpath == null){
			return;
		}

		boolean rc = datasource.setPathExcludeFromRouting(selectedpath.getId(), Integer.parseInt(param));
		if(rc) {
			selectedpath.addAdditionalData("EXRT", param);
		}
		repaintActivePanel();
	}
	
	public void onFeedbackPathNotSplit(ActionEvent event, String param, String uuid){
		if (testFeedbackApproval() == false)
			return;
		if (testLogin() == false)
			return;
		Component selectedpane = tabbedPane.getSelectedComponent();
		if (selectedpane != mainMapPanel)
			return;

		Pathlike selectedpath = null;
		Landmark selectedItem = uiState.landmarkForNonRouting();
		List<Path> paths = uiState.getSelectedPaths();
		if(paths.size() == 0){
			JOptionPane.showMessageDialog(
					mainMapPanel, 
					TPStrings.get("ERROR_NOPATHSSELECTED"),
					TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.WARNING_MESSAGE,
					getImageIcon("information2_48.png"));
		}
		else {
			if (paths.size()!=1){
				JOptionPane.showMessageDialog(
						mainMapPanel, 
						TPStrings.get("ERROR_MULTIPLE_PATHS_SELECTED"),
						TPStrings.get("COMMON_MSGBOX_TITLE"),
						JOptionPane.WARNING_MESSAGE,
						getImageIcon("information2_48.png"));
			}
			else {
				selectedpath = paths.get(0);
			}
		}
		if(selectedItem == null) {
			JOptionPane.showMessageDialog(
					mainMapPanel, 
					TPStrings.get("ERROR_NO_LANDMARK_SELECTED"),
					TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.WARNING_MESSAGE,
					getImageIcon("information2_48.png"));
		}
		if (selectedpath == null || selectedItem==null){
			return;
		}
		FeedbackInfo info = new FeedbackInfo("PFAD", "PATHNOTSPLIT", selectedpath.getId(), String.valueOf(selectedItem.getId()));
		if (!FileDataSource.sendFeedback(info)) {
			JOptionPane.showMessageDialog(
					getApplicationInstance().getMainMapPanel(), 
					TPStrings.get("ERROR_SENDFEEDBACK"),
					TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.ERROR_MESSAGE,
					getImageIcon("information2_48.png"));
			return;
		}
	}
	
	public boolean isDBDataSource() {
		return datasource instanceof DBDataSource;
	}

	public TourenplanerDataSource getDataSource() {
		return datasource;
	}

	public HashMap<String, String> getAuthorNames() {
		return datasource.getAuthorNames();
	}



    ;
    ;


    public boolean setLandmarkSize(long id, int size) {
        return datasource.setLandmarkSize(id, size);
    }

    public boolean setLandmarkHeight(long id, int height, String comment) {
        return datasource.setLandmarkHeight(id, height, comment);
    }

    public boolean setLandmarkName(long id, String newName, String comment) {
        return datasource.setLandmarkName(id, newName, comment);
    }

    public boolean setPathState(long id, int state) {
        return datasource.setPathState(id, state);
    }

    public boolean setPathFerry(long id, int state) {
        return datasource.setPathFerry(id, state);
    }

    public boolean setPathForbidden(long id, int state) {
        return datasource.setPathForbidden(id, state);
    }

    public boolean setPathExcludeFromRouting(long id, int state) {
        return datasource.setPathExcludeFromRouting(id, state);
    }

    public boolean setPathOneway(long id, int state) {
        return datasource.setPathOneWay(id, state);
    }

    public void saveFeedbackInfo(FeedbackInfo info) {
        datasource.saveFeedbackInfo(info);
    }

    public void onAdminSetPassSize(ActionEvent event, String param, String uuid) {
        Component selectedpane = tabbedPane.getSelectedComponent();
        if (selectedpane != mainMapPanel) {
            return;
        }

        Landmark mark = this.uiState.landmarkForNonRouting();
        if (mark != null) {
            boolean rc = datasource.setLandmarkSize(mark.getId(), Integer.parseInt(param));
            if (rc) {
                mark.setSize(Integer.parseInt(param));
            }
            repaintActivePanel();
        }
    }


    public void onAdminSetPathPriority(ActionEvent event, String param, String uuid) {
        Component selectedpane = tabbedPane.getSelectedComponent();
        if (selectedpane != mainMapPanel) {
            return;
        }

        List<Path> selectedPaths = this.uiState.getSelectedPaths();
        if (selectedPaths != null) {
            for (Path path : selectedPaths) {
                boolean rc = datasource.setPathPriority(path.getId(), Integer.parseInt(param));
                if (rc) {
                    path.setPriority(Integer.parseInt(param));
                }
            }
            repaintActivePanel();
        }
    }


    public boolean logIn(String username, String password, boolean storeCookie) {
        if (username == null || password == null) {
            return false;
        }
        FeedbackClient.LoginData userId = null;
        try {
            userId = feedbackClient.checkAccountBlocking(username, password);
        } catch (IOException e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_FEEDBACK_CONNECTION"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
            return false;
        }
        if (userId != null) {
            boolean updated = this.elbelioUser == null;
            this.elbelioUser = userId;
            if (storeCookie) {
                feedbackClient.store(this.elbelioUser);
            }
            if (updated) {
                rebuildCloudMenu();
                updateTitle();
            }
        } else {
            JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_FEEDBACK_LOGIN"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
        }
        return userId != null;
    }

    public boolean isLoggedIn() {
        return this.elbelioUser != null && this.elbelioUser.expiresAtMillis > System.currentTimeMillis();
    }

    public Long getElbelioId() {
        if (this.elbelioUser == null) {
            return null;
        }
        return this.elbelioUser.userId;
    }

    public String getLoginCookie() {
        if (this.elbelioUser == null) {
            return null;
        }
        return this.elbelioUser.cookie;
    }

    public void onLogIn(ActionEvent event, String param, String uuid) {
        if (isLoggedIn()) {
            JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("MSG_FEEDBACK_ALREADY_LOGGEDIN"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
            return;
        }
        testLogin();
    }

    public void onLogOut(ActionEvent event, String param, String uuid) {
        if (elbelioUser != null) {
            feedbackClient.unstore();

            elbelioUser = null;
            rebuildCloudMenu();
            updateTitle();
        }
    }

    boolean testFeedbackApproval() {
        boolean rc = true;

        if (this.datasource instanceof FileDataSource) {
            long last = UserSettings.getInstance().key_LAST_FEEDBACKAPPROVAL.get();

            long elapsed = System.currentTimeMillis() - last;
            long interval = 28L * 24 * 60 * 60 * 1000;

            if (elapsed >= 28L * 24 * 60 * 60 * 1000) {
                FeedbackAgreementDialog agreementdialog = new FeedbackAgreementDialog(mainwnd);
                agreementdialog.setTitle(TPStrings.get("COMMON_MSGBOX_TITLE"));
                agreementdialog.setResizable(false);
                agreementdialog.setModal(true);
                agreementdialog.pack();
                agreementdialog.setVisible(true);

                rc = agreementdialog.bOK;
                if (rc) {
                    UserSettings.getInstance().key_LAST_FEEDBACKAPPROVAL.set(System.currentTimeMillis());
                }
            }
        }
        return rc;
    }


    public boolean testLogin() {
        boolean rc = true;

        if (this.datasource instanceof FileDataSource && !this.isLoggedIn()) {
            rc = false;
            boolean bTryAgain;
            do {
                LoginDialog logindialog = new LoginDialog(this.mainwnd);
                logindialog.setTitle(TPStrings.get("COMMON_MSGBOX_TITLE"));
                UserSettings settings = UserSettings.getInstance();
                logindialog.username = settings.key_FEEDBACK_USER_NAME.get();
                logindialog.storeCookie = this.elbelioUser != null;
                logindialog.setResizable(false);
                logindialog.setModal(true);
                logindialog.pack();
                logindialog.setVisible(true);
                if (logindialog.bOK) {
                    rc = logIn(logindialog.username, logindialog.password, logindialog.storeCookie);
                    bTryAgain = !rc; //Nur bei Fehler nochmal!
                    settings.key_FEEDBACK_USER_NAME.set(logindialog.username);
                } else {
                    bTryAgain = false;
                }

            } while (bTryAgain);
        }

        return rc;
    }


    public void onOptionSetAcceptedPathstate(ActionEvent event, String param, String uuid) {
        UserSettings.getInstance().key_PATH_ACCEPTEDSTATE.set(Long.parseLong(param));
        repaintActivePanel();
    }


    public void onOptionSetAcceptFerry(ActionEvent event, String param, String uuid) {
        UserSettings.getInstance().key_PATH_ACCEPTFERRY.invert();
        repaintActivePanel();
    }


    public void onOptionSetRespectForbidden(ActionEvent event, String param, String uuid) {
        UserSettings.getInstance().key_PATH_ACCEPTFORBIDDEN.invert();
        repaintActivePanel();
    }


    public void onOptionSetLangauge(ActionEvent event, String param, String uuid) {
        UserSettings.getInstance().key_LANGUAGE.set(param);
        sLanguage = null;
    }

    public void onAdminSetAuthor(ActionEvent event, String param, String uuid) {
        Component selectedpane = tabbedPane.getSelectedComponent();
        if (selectedpane != mainMapPanel) {
            return;
        }
        List<Path> selectedPaths = this.uiState.getSelectedPaths();
        if (selectedPaths != null) {
            for (Path path : selectedPaths) {
                boolean rc = datasource.setPathAuthor(path.getId(), param);
                if (rc) {
                    path.setAuthor(param);
                }
            }
            repaintActivePanel();
        }
    }


    public void onAdminSetAuthorBatch(ActionEvent event, String param, String uuid) {
    }

    public void onAdminSetFunctionKeys(ActionEvent event, String param, String uuid) {
        this.funktionkeymode = param;
    }

    public void onFunctionKey(ActionEvent event, String param) {

        if (GPSPathEditDialog.currentinstance != null && GPSPathEditDialog.currentinstance.executeFunctionKey(param)) {
            return; //Taste wurde bereits vom GPS-Editierdialog verarbeitet
        }

        if (this.funktionkeymode.equals("NONE")) {
            if (this.isFeedback) {
                JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("MSG_FEEDBACK_KEYS"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
            }
            return;
        }

        if ("F1".equals(param)) {
            if (this.funktionkeymode.equals("ORT")) {
                onFeedbackSetOrtsSize(event, "1", null);
            } else if (this.funktionkeymode.equals("PATH") || this.funktionkeymode.equals("COL")) {
            } else if (this.funktionkeymode.equals("PATHSTATE")) {
                onFeedbackSetPathState(event, "10", null);
            } else if (this.funktionkeymode.equals("AUTHOR")) {
                onAdminSetAuthor(event, "TLF", null);
            }
        } else if ("F2".equals(param)) {
            if (GPSPathEditDialog.currentinstance != null) {
                if (this.funktionkeymode.equals("ORT")) {
                    onFeedbackSetOrtsSize(event, "2", null);
                } else if (this.funktionkeymode.equals("PATH")) {
                    onAdminSetPathPriority(event, "10", null);
                } else if (this.funktionkeymode.equals("COL")) {
                    onAdminSetPassSize(event, "2", null);
                } else if (this.funktionkeymode.equals("PATHSTATE")) {
                    onFeedbackSetPathState(event, "20", null);
                } else if (this.funktionkeymode.equals("AUTHOR")) {
                    onAdminSetAuthor(event, "RV", null);
                }
            }
        } else if ("F3".equals(param)) {
            if (this.funktionkeymode.equals("ORT")) {
                onFeedbackSetOrtsSize(event, "3", null);
            } else if (this.funktionkeymode.equals("PATH") || this.funktionkeymode.equals("COL")) {
            } else if (this.funktionkeymode.equals("PATHSTATE")) {
                onFeedbackSetPathState(event, "30", null);
            } else if (this.funktionkeymode.equals("AUTHOR")) {
            }
        } else if ("F4".equals(param)) {
            if (this.funktionkeymode.equals("ORT")) {
                onFeedbackSetOrtsSize(event, "4", null);
            } else if (this.funktionkeymode.equals("PATH")) {
                onAdminSetPathPriority(event, "20", null);
            } else if (this.funktionkeymode.equals("COL")) {
                onAdminSetPassSize(event, "4", null);
            } else if (this.funktionkeymode.equals("PATHSTATE")) {
                onFeedbackSetPathState(event, "40", null);
            } else if (this.funktionkeymode.equals("AUTHOR")) {
            }
        } else if ("F5".equals(param)) {
            if (this.funktionkeymode.equals("ORT")) {
                onFeedbackSetOrtsSize(event, "5", null);
            } else if (this.funktionkeymode.equals("PATH") || this.funktionkeymode.equals("COL")) {
            } else if (this.funktionkeymode.equals("PATHSTATE")) {
                onFeedbackSetPathState(event, "50", null);
            } else if (this.funktionkeymode.equals("AUTHOR")) {
            }
        } else if ("F6".equals(param)) {
            if (this.funktionkeymode.equals("ORT")) {
                onFeedbackSetOrtsSize(event, "6", null);
            } else if (this.funktionkeymode.equals("PATH")) {
                onAdminSetPathPriority(event, "30", null);
            } else if (this.funktionkeymode.equals("COL")) {
                onAdminSetPassSize(event, "6", null);
            } else if (this.funktionkeymode.equals("PATHSTATE")) {
                onFeedbackSetPathState(event, "60", null);
            } else if (this.funktionkeymode.equals("AUTHOR")) {
            }
        } else if ("F7".equals(param)) {
            if (this.funktionkeymode.equals("ORT")) {
                onFeedbackSetOrtsSize(event, "7", null);
            } else if (this.funktionkeymode.equals("PATH") || this.funktionkeymode.equals("COL")) {
            } else if (this.funktionkeymode.equals("PATHSTATE")) {
                onFeedbackSetPathState(event, "70", null);
            } else if (this.funktionkeymode.equals("AUTHOR")) {
            }
        } else if ("F8".equals(param)) {
            if (this.funktionkeymode.equals("ORT")) {
                onFeedbackSetOrtsSize(event, "8", null);
            } else if (this.funktionkeymode.equals("PATH")) {
                onAdminSetPathPriority(event, "40", null);
            } else if (this.funktionkeymode.equals("COL")) {
                onAdminSetPassSize(event, "8", null);
            } else if (this.funktionkeymode.equals("PATHSTATE")) {
            } else if (this.funktionkeymode.equals("AUTHOR")) {
            }
        } else if ("F9".equals(param)) {
            if (this.funktionkeymode.equals("ORT")) {
                onFeedbackSetOrtsSize(event, "9", null);
            } else if (this.funktionkeymode.equals("PATH") || this.funktionkeymode.equals("COL")) {
            } else if (this.funktionkeymode.equals("PATHSTATE")) {
            } else if (this.funktionkeymode.equals("AUTHOR")) {
            }
        } else if ("F10".equals(param)) {
            if (this.funktionkeymode.equals("ORT")) {
                onFeedbackSetOrtsSize(event, "10", null);
            } else if (this.funktionkeymode.equals("PATH")) {
                onAdminSetPathPriority(event, "50", null);
            } else if (this.funktionkeymode.equals("COL")) {
                onAdminSetPassSize(event, "10", null);
            } else if (this.funktionkeymode.equals("PATHSTATE")) {
            } else if (this.funktionkeymode.equals("AUTHOR")) {
            }
        } else if ("F11".equals(param)) {
            if (this.funktionkeymode.equals("ORT")) {
            } else if (this.funktionkeymode.equals("PATH")) {
            } else if (this.funktionkeymode.equals("COL")) {
            } else if (this.funktionkeymode.equals("PATHSTATE")) {
            } else if (this.funktionkeymode.equals("AUTHOR")) {
            }
        } else if ("F12".equals(param)) {
            if (this.funktionkeymode.equals("ORT")) {
                onFeedbackSetOrtsSize(event, "0", null);
            } else if (this.funktionkeymode.equals("PATH")) {
                onAdminSetPathPriority(event, "60", null);
            } else if (this.funktionkeymode.equals("COL")) {
            } else if (this.funktionkeymode.equals("PATHSTATE")) {
            } else if (this.funktionkeymode.equals("AUTHOR")) {
            }
        }
    }


    public void onAdminDisableOrtSelection(ActionEvent event, String param, String uuid) {
        this.uiState.disableOrtSelection = !this.uiState.disableOrtSelection;
    }

    public void onAdminMarkNotclassifiedPaths(ActionEvent event, String param, String uuid) {
        this.uiState.drawsettings.setMarkNotclassifiedPaths(!this.uiState.drawsettings.isMarkNotclassifiedPaths());
        repaintActivePanel();
    }

    public void onAdminMarkNotclassifiedLandmarks(ActionEvent event, String param, String uuid) {
        this.uiState.drawsettings.setMarkNotclassifiedLandmarks(!this.uiState.drawsettings.isMarkNotclassifiedLandmarks());
        repaintActivePanel();
    }

    public void onAdminEditPaths(ActionEvent event, String param, String uuid) {
        List<Path> paths = this.uiState.getSelectedPaths();
        if (paths.size() != 0) {
            try {
                this.patheditID = "TEMP_" + System.currentTimeMillis();
                File tempfile = getTempFile("elbelio_", ".kml");
                KMLTool.writePathlistKML(paths, new FileOutputStream(tempfile), this.patheditID);
                startGoogleEarth(tempfile.getAbsolutePath());

            } catch (Exception e) {
                e.printStackTrace();
                JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_SHOW_IN_GOOGLEEARTH"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
            }
        } else {
            JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_NOPATHSSELECTED"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
        }
    }

    public void onAdminReadEditedPaths(ActionEvent event, String param, String uuid) {
        if (this.patheditID == null) {
            JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_NOPATHSEDITED"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
        } else {
            String sFilename = "C:\\QD\\Daten\\80 GoogleEarth\\" + this.patheditID + ".kml";
            File filetoread = new File(sFilename);
            if (!filetoread.exists()) {
                JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_OPENFILE", sFilename), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
            } else {
                try {
                    KMLTool kmltool = new KMLTool();
                    kmltool.init(null);
                    kmltool.importPathCoordinates(sFilename);
                    kmltool.exit();

                    this.uiState.resetSelectedPaths();
                    onMapReset(event, param, null);
                    onMapLoadAll(event, param, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                filetoread.delete();
            }
        }
    }

    public void onAdminResetPathEndpoints(ActionEvent event, String param, String uuid) {
        List<Path> paths = this.uiState.getSelectedPaths();
        if (paths.size() == 0) {
            JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_NOPATHSSELECTED"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
        } else if (paths.size() != 1) {
            JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_MULTIPLE_PATHS_SELECTED"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
        } else {
            Path path = paths.get(0);
            if (setPathEndpoints(path, true)) {
                this.uiState.resetSelectedPaths();
                onMapReset(event, param, null);
                onMapLoadAll(event, param, null);
            } else {
                JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ADMIN_NOENDPOINTS"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
            }
        }
    }

    public void onAdminSetPathToZero(ActionEvent event, String param, String uuid) {
        List<Path> paths = this.uiState.getSelectedPaths();
        if (paths.size() == 0) {
            JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_NOPATHSSELECTED"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
        } else if (paths.size() != 1) {
            JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_MULTIPLE_PATHS_SELECTED"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
        } else {
            Path path = paths.get(0);


            PathTool pathtool = new PathTool();
            try {
                pathtool.init(null);
                pathtool.setPathToZero(path);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void onAdminPathEditProfile(ActionEvent event, String param, String uuid) {
        List<Path> paths = this.uiState.getSelectedPaths();
        if (paths.size() == 0) {
            JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_NOPATHSSELECTED"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
        } else if (paths.size() != 1) {
            JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_MULTIPLE_PATHS_SELECTED"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
        } else {
            Pathlike path = paths.get(0);

            PathProfileEditDialog dialog = new PathProfileEditDialog(mainwnd, path);
            dialog.setTitle(TPStrings.get("MSG_EDIT_PROFIL"));
            dialog.setVisible(true);

            if (dialog.pathWasChanged) {
                try {
                    DBDataSource dbdatasource = (DBDataSource) datasource;
                    PreparedStatement stmt = dbdatasource.con.prepareStatement("UPDATE Wege SET Stuetzpunkte = ? WHERE ID = ?");
                    String sReducedPath = path.getPointsAsKoordinatenString();
                    stmt.setString(1, sReducedPath);
                    stmt.setObject(2, path.getId());
                    int rows = stmt.executeUpdate();
                    if (rows != 1) {
                        LOG.debug("Kein Datensatz ge\u00e4ndert");
                    }
                    stmt.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }




    /**
     * current UI state
     */

    /**
     * GPS data
     */

    /**
     * GPS track edit dialog box
     */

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
            if (rc != JOptionPane.YES_OPTION) {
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
    for (Component panel : tabbedPane.getComponents()) if (panel instanceof DayPanelV2) {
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




    /** utility object */

    /** Sollen Guide-Menupunkte angezeigt werden? */

    private JMenu buildOptionMenu(MenuCreationHelper mch, UserSettings settings, boolean addtoNonPopupMenus) {
        JMenu menu = new JMenu(TPStrings.get("MENU_OPTION"));
        mch.insertMenuItem (menu, "MENU_OPTION_START", this::onOptionsStart);
        mch.insertMenuItem (menu, "MENU_OPTION_PATHS", this::onOptionsDirectories);
        mch.insertMenuItem (menu, "MENU_OPTION_SPEED", this::onOptionsSpeed);

        if (addtoNonPopupMenus) {
            JMenu   submenu = new JMenu(TPStrings.get("MENU_OPTION_ROUTING_MODE"));
            ButtonGroup groupRoutingmode = new ButtonGroup();
            mch.insertRadioButtonMenuItem (submenu, groupRoutingmode, settings.key_ROUTING_MODE.get().longValue() == DijkstraEngine.MODE_SHORTEST.modeNum, "MENU_OPTION_ROUTING_SHORTEST", ""+DijkstraEngine.MODE_SHORTEST.modeNum, this::onOptionsPlanningMode);
            if (isAdminMode) {
                mch.insertRadioButtonMenuItem (submenu, groupRoutingmode, settings.key_ROUTING_MODE.get().longValue() == DijkstraEngine.MODE_FASTEST.modeNum, "MENU_OPTION_ROUTING_FASTEST", ""+DijkstraEngine.MODE_FASTEST.modeNum, this::onOptionsPlanningMode);
            }
            mch.insertRadioButtonMenuItem (submenu, groupRoutingmode, settings.key_ROUTING_MODE.get().longValue() == DijkstraEngine.MODE_MINIMAL_CLIMB.modeNum, "MENU_OPTION_ROUTING_MINIMALCLIMB", ""+DijkstraEngine.MODE_MINIMAL_CLIMB.modeNum, this::onOptionsPlanningMode);
            menu.add(submenu);
        }

        JMenu   submenu = new JMenu(TPStrings.get("MENU_OPTION_ACCEPTED_ROADS"));
        submenu.add(buildAcceptedRoadsSubMenu(mch, settings));
        mch.insertCheckBoxMenuItem (submenu,  settings.key_PATH_ACCEPTFERRY.getBoolean(), "MENU_OPTION_ACCEPTFERRY", this::onOptionSetAcceptFerry);
        mch.insertCheckBoxMenuItem (submenu, !settings.key_PATH_ACCEPTFORBIDDEN.getBoolean(), "MENU_OPTION_RESPECT_FORBIDDEN", this::onOptionSetRespectForbidden);
        submenu.addSeparator();
        mch.insertCheckBoxMenuItem (submenu, settings.key_VIEW_SHOW_NOT_ACCEPTED_ROADS.getBoolean(), TPStrings.get("MENU_VIEW_SHOWNOTACCEPTEDROADS"), null, -1, 0, -1, this::onShowNotAcceptedRoads);
        menu.add(submenu);

        if (addtoNonPopupMenus) {
            submenu = new JMenu(TPStrings.get("MENU_OPTION_LANG"));

            ButtonGroup groupLang = new ButtonGroup();

            mch.insertRadioButtonMenuItem (submenu, groupLang, settings.key_LANGUAGE.get().equals("System"), "System", "System", this::onOptionSetLangauge);
            submenu.addSeparator();

            for (String lang: TourenplanerApp.LANGUAGES) {
                mch.insertRadioButtonMenuItem (submenu, groupLang, settings.key_LANGUAGE.get().equals(lang), "MENU_OPTION_LANG_"+lang.toUpperCase(), lang, this::onOptionSetLangauge);
            }
            menu.add(submenu);


            if (isGuideMode || isAdminMode) {
                menu.addSeparator();
                submenu = new JMenu("Tooltips");
                mch.insertCheckBoxMenuItem (submenu, settings.key_TOOLTIP_SHOW_ID.getBoolean(), "IDs anzeigen", this::onOptionTooltipShowIds);
                mch.insertCheckBoxMenuItem(submenu, settings.key_TOOLTIP_SHOW_LANDMARKSIZE.getBoolean(), "Ortgröße anzeigen", this::onOptionTooltipShowLandmarkSize);
                menu.add(submenu);
            }
        }

        return menu;
    }

    private JMenu buildAcceptedRoadsSubMenu(MenuCreationHelper mch, UserSettings settings) {
        JMenu   submenu = new JMenu(TPStrings.get("MENU_OPTION_ROAD_CONDITION"));

        ButtonGroup groupZustand = new ButtonGroup();
        mch.insertRadioButtonMenuItem (submenu, groupZustand, settings.key_PATH_ACCEPTEDSTATE.get() == 70, "MENU_OPTION_ROADSTATE_70", "70", this::onOptionSetAcceptedPathstate);
        mch.insertRadioButtonMenuItem (submenu, groupZustand, settings.key_PATH_ACCEPTEDSTATE.get() == 60, "MENU_OPTION_ROADSTATE_60", "60", this::onOptionSetAcceptedPathstate);
        mch.insertRadioButtonMenuItem (submenu, groupZustand, settings.key_PATH_ACCEPTEDSTATE.get() == 50, "MENU_OPTION_ROADSTATE_50", "50", this::onOptionSetAcceptedPathstate);
        mch.insertRadioButtonMenuItem (submenu, groupZustand, settings.key_PATH_ACCEPTEDSTATE.get() == 40, "MENU_OPTION_ROADSTATE_40", "40", this::onOptionSetAcceptedPathstate);
        mch.insertRadioButtonMenuItem (submenu, groupZustand, settings.key_PATH_ACCEPTEDSTATE.get() == 30, "MENU_OPTION_ROADSTATE_30", "30", this::onOptionSetAcceptedPathstate);
        mch.insertRadioButtonMenuItem (submenu, groupZustand, settings.key_PATH_ACCEPTEDSTATE.get() == 20, "MENU_OPTION_ROADSTATE_20", "20", this::onOptionSetAcceptedPathstate);
        mch.insertRadioButtonMenuItem (submenu, groupZustand, settings.key_PATH_ACCEPTEDSTATE.get() == 10, "MENU_OPTION_ROADSTATE_10", "10", this::onOptionSetAcceptedPathstate);
        return submenu;
    }

    private JMenu buildSectionMenu(MenuCreationHelper mch, JMenu menu, UserSettings settings) {
        mch.insertHeadline (menu, "MENU_AUSSCHNITT");
        mch.insertMenuItem (menu, "MENU_AUSSCHNITT_ZOOMIN",  null, KeyEvent.VK_PLUS,     OsCompatibility.AE_CTRLMETA_MASK,  -1, this::onZoomPlus);
        mch.insertMenuItem (menu, "MENU_AUSSCHNITT_ZOOMOUT", null, KeyEvent.VK_MINUS,    OsCompatibility.AE_CTRLMETA_MASK,  -1, this::onZoomMinus);
        menu.addSeparator();
        mch.insertMenuItem (menu, "MENU_AUSSCHNITT_TOUR", null, KeyEvent.VK_T,    Event.ALT_MASK+OsCompatibility.AE_CTRLMETA_MASK, -1, this::onZoomCurrentTour);
        mch.insertMenuItem (menu, "MENU_AUSSCHNITT_CURRENTDAY", null, KeyEvent.VK_A, Event.ALT_MASK+OsCompatibility.AE_CTRLMETA_MASK, -1, this::onZoomCurrentDay);
        mch.insertMenuItem (menu, TPStrings.get("MENU_AUSSCHNITT_ALLEGELADENEN"), null, KeyEvent.VK_N, Event.ALT_MASK+OsCompatibility.AE_CTRLMETA_MASK, -1, this::onZoomNormal);
        return menu;
    }

    private JMenu buildViewMenu(MenuCreationHelper mch, UserSettings settings, boolean addNonPopupMenus) {
        JMenu   menu;
        menu = new JMenu(TPStrings.get("MENU_VIEW"));
        menu.setMnemonic(KeyEvent.VK_Z);

        JMenu   submenu = new JMenu(TPStrings.get("MENU_VIEW_PROFILE"));

        mch.insertCheckBoxMenuItem (submenu, settings.key_PROFILE_SETZEROALTITUDE.getBoolean(), "LABEL_SET_ZERO_ALTITUDE", this::onProfileSetZeroAltitude);
        mch.insertCheckBoxMenuItem (submenu, settings.key_PROFILE_SHOWNAMES.getBoolean(), "LABEL_SHOWNAMES", this::onProfileSetShowNames);
        mch.insertCheckBoxMenuItem (submenu, settings.key_PROFILE_SHOWALTITUDELINES.getBoolean(), "LABEL_SHOWALTITUDELINES", this::onProfileSetShowAltitudeLines);
        mch.insertCheckBoxMenuItem (submenu, settings.key_PROFILE_UNIFORM_STAGE_SCALING.getBoolean(), "LABEL_UNIQUE_POFILE_SCALING", this::onProfileSetUniqueProfileScaling);
        submenu.addSeparator();
        mch.insertCheckBoxMenuItem (submenu, settings.key_PROFILE_PRINTTRANSPARENT.getBoolean(), "MENU_VIEW_PROFILE_NOHEIGHT", this::onProfileShowTransparent);
        mch.insertCheckBoxMenuItem (submenu, settings.key_PROFILE_SHOWGRADIENTDOWN.getBoolean(), "MENU_VIEW_PROFILE_GRADIENTDOWN", this::onProfileShowDownwards);

        JMenu   smoothmenu = new JMenu(TPStrings.get("MENU_OPTION_SMOOTHING"));
        mch.insertCheckBoxMenuItem (smoothmenu, settings.key_BROUTER_SMOOTHGRADIENT.getBoolean(), "MENU_OPTION_SMOOTHING_BROUTER", this::onSmoothingBrouterActivate);
        mch.insertMenuItem(smoothmenu, "MENU_OPTION_SMOOTHING_BROUTER_FACTOR", this::onSmoothingBrouterFactor);
        smoothmenu.addSeparator();
        mch.insertCheckBoxMenuItem (smoothmenu, settings.key_PROFILE_SMOOTHGRADIENT.getBoolean(), "MENU_OPTION_SMOOTHING_PROFILE", this::onSmoothingProfileActivate);
        mch.insertMenuItem(smoothmenu, "MENU_OPTION_SMOOTHING_PROFILE_FACTOR", this::onSmoothingProfileFactor);
        submenu.add(smoothmenu);
        menu.add(submenu);

        submenu = buildViewHightlightSubMenu(mch, settings);
        submenu.addSeparator();
        mch.insertCheckBoxMenuItem (submenu, settings.key_VIEW_HIGHLIGHTPATHS_SUPPRESS.getBoolean(), "MENU_VIEW_HIGHLIGHT_PATH_SUPPRESS", this::onHighlightPathSuppressOther);
        menu.add(submenu);

        int[]   javaVersion = getJavaVersion();
        if (javaVersion[0] < 11 && javaVersion[1] < 11) {
            JMenuItem item14 = mch.insertMenuItem (menu, TPStrings.get("MENU_VIEW_HIGHLIGHT_COLS"), this::onDisabled);
            item14.setEnabled(false);
            item14.setToolTipText(TPStrings.get("MENU_VIEW_HIGHLIGHT_COLS_AVAILABLE"));
        } else if (addNonPopupMenus){
            highlightColsMenu = new JMenu(TPStrings.get("MENU_VIEW_HIGHLIGHT_COLS"));
            buildViewHighlightColsMenu(mch, highlightColsMenu);
            menu.add(highlightColsMenu);
        } else {
            highlightColsPopupMenu = new JMenu(TPStrings.get("MENU_VIEW_HIGHLIGHT_COLS"));
            buildViewHighlightColsMenu(mch, highlightColsPopupMenu);
            menu.add(highlightColsPopupMenu);
        }

        if (addNonPopupMenus) {
            menu.addSeparator();

            viewStageStyleMenu = new JMenu("Etappe");
            menu.add(viewStageStyleMenu);
        }

        menu.addSeparator();

        mch.insertCheckBoxMenuItem (menu, settings.key_VIEW_ONLYCURRENTSTAGE.getBoolean(), "MENU_VIEW_ONLYCURRENTSTAGE", this::onShowOnlyCurrentStage);
        mch.insertCheckBoxMenuItem (menu, settings.key_VIEW_KREUZUNGEN.getBoolean(), "MENU_VIEW_TEXT_CROSSING", this::onTextDisplayKreuzung);

        mch.insertCheckBoxMenuItem (menu, settings.key_VIEW_SHOW_STEEP_ROADS.getBoolean(), "MENU_VIEW_SHOWSTEEP", this::onShowSteepRoads);
        mch.insertCheckBoxMenuItem (menu, settings.key_VIEW_SHOW_ONEWAYS.getBoolean(), "MENU_VIEW_SHOW_ONEWAYS", this::onShowOneWays);
        menu.addSeparator();
        mch.insertMenuItem (menu, "MENU_VIEW_TAG_LANDMARK", this::onTagLandmark);
        mch.insertMenuItem (menu, "MENU_VIEW_UNTAG_ALL_LANDMARKS", this::onUntagAllLandmarks);

        if (addNonPopupMenus) {
            menu.addSeparator();
            menu.add(buildSectionMenu(mch, menu, settings));
        }

        return menu;
    }


    private JMenu buildMapDisplayMenu(MenuCreationHelper mch, UserSettings settings) {
        JMenu menu = new JMenu(TPStrings.get("MENU_MAPVIEW"));
        menu.setMnemonic(KeyEvent.VK_R);

        ButtonGroup             group3 = new ButtonGroup();

        String tileMapSettingValue = settings.key_VIEW_TILEMAP.get();
        boolean bCheckClassic = "CLASSIC".equals(tileMapSettingValue);
        boolean bSomeCheckMapsForge = tileMapSettingValue.startsWith("MAPSFORGE");
        hsMaptileMenuitems.put("CLASSIC", mch.insertRadioButtonMenuItem (menu, group3, bCheckClassic, "MENU_VIEW_CLASSIC", "CLASSIC", KeyEvent.VK_C, OsCompatibility.KE_CTRLMETA_DOWN_MASK|KeyEvent.SHIFT_DOWN_MASK, -1, this::onSetMapTileProvider)); //$NON-NLS-1$ //$NON-NLS-2$
        menu.addSeparator();
        mch.insertHeadline (menu, "MENU_VIEW_MAPSFORGE_HEADLINE");
        String currentThemeName = "";
        for (String theme: mapsForgeConfig.getAvailableThemes()) {
            String text = TPStrings.get("MENU_VIEW_MAPSFORGE", theme);
            String settingVal = "MAPSFORGE:"+theme;
            final boolean checkThis = bSomeCheckMapsForge && settingVal.equalsIgnoreCase(tileMapSettingValue);
            if (checkThis) {
                currentThemeName = theme;
            }
            hsMaptileMenuitems.put("MAPSFORGE", mch.insertRadioButtonMenuItem (menu, group3, checkThis, text, "MAPSFORGE:"+theme, this::onSetMapTileProvider));
        }
        mch.insertHeadline (menu, "MENU_VIEW_MAPSFORGE_SETTINGSHEAD");
        mch.insertMenuItem (menu, "MENU_VIEW_MAPSFORGE_CONFIGURE", this::onShowMapsforgeConfigDialog);
        LOG.debug("mapsForgeConfig.currentThemeModel().isConfigurable() {} {}", mapsForgeConfig.getSelectedTileProviderKey(), mapsForgeConfig.currentThemeModel().isConfigurable());
        if (Nullsafe.hasText(currentThemeName)) {
            JMenuItem themeCfg = mch.insertMenuItem (menu, TPStrings.get("MENU_VIEW_MAPSFORGE_THEME_CONFIGURE_x", currentThemeName), this::onShowMapsforgeThemeSettingsDialog);
            if (!mapsForgeConfig.currentThemeModel().isConfigurable()) {
                themeCfg.setEnabled(false);
            }
        }

        menu.addSeparator();

        mch.insertHeadline (menu, "MENU_VIEW_ONLINE_HEADLINE");
        for (MapTileProvider provider: MapTileProviderList.getInstance().listMapTileProvider) {
            boolean bCheck = currentMapTileProvider != null
                    && Objects.equals(provider.id, currentMapTileProvider.id)
                    && !bCheckClassic;
            hsMaptileMenuitems.put(provider.id, mch.insertRadioButtonMenuItem (menu, group3, bCheck, provider.name, provider.id, this::onSetMapTileProvider));
        }
        mch.insertHeadline (menu, "MENU_VIEW_ONLINE_SETTINGSHEAD");
        if (Nullsafe.hasText(settings.key_VIEW_MAPSHADING_URL.get())) {
            mch.insertCheckBoxMenuItem (menu, settings.key_VIEW_MAPSHADING.getBoolean(), "MENU_VIEW_MAPSHADIING", null, -1, 0, -1, this::onShowMapShading);
        }
        mch.insertMenuItem (menu, "MENU_VIEW_RELOADMAP", null, KeyEvent.VK_F5, Event.ALT_MASK+OsCompatibility.AE_CTRLMETA_MASK, -1, this::onReloadMapBackground);
        mch.insertMenuItem (menu, "MENU_VIEW_PREVMAP", null, KeyEvent.VK_F11, Event.ALT_MASK+OsCompatibility.AE_CTRLMETA_MASK, -1, this::onPrevMapTileProvider);
        mch.insertMenuItem (menu, "MENU_VIEW_NEXTMAP", null, KeyEvent.VK_F12, Event.ALT_MASK+OsCompatibility.AE_CTRLMETA_MASK, -1, this::onNextMapTileProvider);

        if (isGuideMode) {
            menu.addSeparator();
            mch.insertMenuItem (menu, "Caching der Karten für ausgewählten Ansicht", this::onMapCacheView);
            mch.insertMenuItem (menu, "Kartencache löschen", this::onMapCacheReset);
            mch.insertMenuItem (menu, "Info zum Kartencache", this::onMapCacheInfo);
        }
        menu.addSeparator();

        mch.insertHeadline (menu, "MENU_VIEW_GENERAL_SETTINGSHEAD");
        menu.add(buildAdvancedView(mch));
        mch.insertCheckBoxMenuItem (menu, settings.key_VIEW_SUPPRESSMAP.getBoolean(), "MENU_VIEW_SUPPRESSMAP", null, KeyEvent.VK_F9, Event.ALT_MASK+OsCompatibility.AE_CTRLMETA_MASK, -1, this::onSuppressMapBackground);
        mch.insertCheckBoxMenuItem (menu, settings.key_VIEW_SUPPRESSTPMAP.getBoolean(), TPStrings.get("MENU_VIEW_SUPPRESSTPMAP"), this::onSuppressTPMap);
        mch.insertMenuItem (menu, "MENU_VIEW_SWITCHMAP", null, KeyEvent.VK_F10, Event.ALT_MASK+OsCompatibility.AE_CTRLMETA_MASK, -1, this::onSwitchMapView);

        return menu;
    }



	/** Whether we are in guide mode; enables additional path highlight options. */

    
    private JMenu buildAdvancedView(MenuCreationHelper mch) {
        final UserSettings userSettings = UserSettings.getInstance();
        final JMenu submenu4 = new JMenu(TPStrings.get("MENU_VIEW_MAPSETTINGS"));
        
        final JMenu submenu4_1 = new JMenu(TPStrings.get("MENU_VIEW_MAPSETTINGS_BORDERS"));
        mch.insertMenuItem(submenu4_1, "MENU_VIEW_MAPSETTINGS_BORDERS_SHOW", "map_border_draw", this::onDisplayMapSwitchVisibility);
        mch.insertMenuItem(submenu4_1, "MENU_VIEW_MAPSETTINGS_COLOR", "map_border_color", this::onDisplayMapColor);
        submenu4_1.add(buildLinewidthMenu(mch, this::onDisplayMapLinewidth, "map_border_linewidth"));
        submenu4_1.add(buildLinetypeMenu(mch, "map_border_linetype"));
        submenu4.add(submenu4_1);

        final JMenu submenu4_2 = new JMenu(TPStrings.get("MENU_VIEW_MAPSETTINGS_REGIONBORDERS"));
        mch.insertMenuItem(submenu4_2, "MENU_VIEW_MAPSETTINGS_COLOR", "map_regionborder_color", this::onDisplayMapColor);
        submenu4_2.add(buildLinewidthMenu(mch, this::onDisplayMapLinewidth, "map_regionborder_linewidth"));
        submenu4_2.add(buildLinetypeMenu(mch, "map_regionborder_linetype"));
        submenu4.add(submenu4_2);

        final JMenu submenu4_3 = new JMenu(TPStrings.get("MENU_VIEW_MAPSETTINGS_PAVEDROADS"));
        mch.insertMenuItem(submenu4_3, "MENU_VIEW_MAPSETTINGS_COLOR", "map_path_color", this::onDisplayMapColor);
        submenu4_3.add(buildLinewidthMenu(mch, this::onDisplayMapLinewidth, "map_path_linewidth"));
        submenu4_3.add(buildLinetypeMenu(mch, "map_path_linetype"));
        submenu4.add(submenu4_3);

        final JMenu submenu4_4 = new JMenu(TPStrings.get("MENU_VIEW_MAPSETTINGS_NONPAVEDROADS"));
        mch.insertMenuItem(submenu4_4, "MENU_VIEW_MAPSETTINGS_COLOR", "map_unpavedpath_color", this::onDisplayMapColor);
        submenu4_4.add(buildLinewidthMenu(mch, this::onDisplayMapLinewidth, "map_unpavedpath_linewidth"));
        submenu4_4.add(buildLinetypeMenu(mch, "map_unpavedpath_linetype"));
        submenu4.add(submenu4_4);

        final JMenu submenu4_5 = new JMenu(TPStrings.get("MENU_VIEW_MAPSETTINGS_HIGHLIGHTED"));
        mch.insertMenuItem(submenu4_5, "MENU_VIEW_MAPSETTINGS_COLOR", "map_highlightedpath_color", this::onDisplayMapColor);
        submenu4_5.add(buildLinewidthMenu(mch, this::onDisplayMapLinewidth, "map_highlightedpath_linewidth"));
        submenu4_5.add(buildLinetypeMenu(mch, "map_highlightedpath_linetype"));
        submenu4.add(submenu4_5);

        final JMenu submenu4_6 = new JMenu(TPStrings.get("MENU_VIEW_MAPSETTINGS_SELECTED"));
        mch.insertMenuItem(submenu4_6, "MENU_VIEW_MAPSETTINGS_COLOR", "map_selectedpath_color", this::onDisplayMapColor);
        submenu4_6.add(buildLinewidthMenu(mch, this::onDisplayMapLinewidth, "map_selectedpath_linewidth"));
        submenu4_6.add(buildLinetypeMenu(mch, "map_selectedpath_linetype"));
        submenu4.add(submenu4_6);

        final JMenu submenu4_7 = new JMenu(TPStrings.get("MENU_VIEW_MAPSETTINGS_CURRENTSTAGE"));
        mch.insertMenuItem(submenu4_7, "MENU_VIEW_MAPSETTINGS_COLOR", "tour_selectedstage_color", this::onDisplayMapColor);
        submenu4_7.add(buildLinewidthMenu(mch, this::onDisplayMapLinewidth, "tour_selectedstage_linewidth"));
        submenu4_7.add(buildLinetypeMenu(mch, "tour_selectedstage_linetype"));
        submenu4.add(submenu4_7);

        final JMenu submenu4_8 = new JMenu(TPStrings.get("MENU_VIEW_MAPSETTINGS_OTHERSTAGE"));
        mch.insertMenuItem(submenu4_8, "MENU_VIEW_MAPSETTINGS_COLOR", "tour_nonselectedstage_color", this::onDisplayMapColor);
        submenu4_8.add(buildLinewidthMenu(mch, this::onDisplayMapLinewidth, "tour_nonselectedstage_linewidth"));
        submenu4_8.add(buildLinetypeMenu(mch, "tour_nonselectedstage_linetype"));
        submenu4.add(submenu4_8);

        final JMenu submenu4_9 = new JMenu(TPStrings.get("MENU_VIEW_MAPSETTINGS_SELECTEDGPS"));
        mch.insertMenuItem(submenu4_9, "MENU_VIEW_MAPSETTINGS_COLOR", "gps_selectedpath_color", this::onDisplayMapColor);
        submenu4_9.add(buildLinewidthMenu(mch, this::onDisplayMapLinewidth, "gps_selectedpath_linewidth"));
        submenu4_9.add(buildLinetypeMenu(mch, "gps_selectedpath_linetype"));
        submenu4.add(submenu4_9);

        final JMenu submenu4_10 = new JMenu(TPStrings.get("MENU_VIEW_MAPSETTINGS_OTHERGPS"));
        mch.insertMenuItem(submenu4_10, "MENU_VIEW_MAPSETTINGS_COLOR", "gps_nonselectedpath_color", this::onDisplayMapColor);
        mch.insertMenuItem(submenu4_10, "MENU_VIEW_MAPSETTINGS_ALTERNATECOLOR", "gps_nonselectedpath_color2", this::onDisplayMapColor);
        submenu4_10.add(buildLinewidthMenu(mch, this::onDisplayMapLinewidth, "gps_nonselectedpath_linewidth"));
        submenu4_10.add(buildLinetypeMenu(mch, "gps_nonselectedpath_linetype"));
        submenu4.add(submenu4_10);

        final JMenu submenu4_11 = new JMenu(TPStrings.get("MENU_VIEW_MAPSETTINGS_WAYPOINTS"));
        mch.insertMenuItem(submenu4_11, "MENU_VIEW_MAPSETTINGS_TEXTCOLOR", "col_text_color", this::onDisplayMapColor);
        mch.insertMenuItem(submenu4_11, "MENU_VIEW_MAPSETTINGS_BKGNDCOLOR", "col_text_backgroundcolor", this::onDisplayMapColor);
        mch.insertMenuItem(submenu4_11, "MENU_VIEW_MAPSETTINGS_COLS_SHOW", "map_col_showtext", this::onDisplayMapSwitchVisibility);
        mch.insertMenuItem(submenu4_11, "MENU_VIEW_MAPSETTINGS_CITIES_SHOW", "map_site_showtext", this::onDisplayMapSwitchVisibility);
        submenu4.add(submenu4_11);
        
        submenu4.addSeparator();
        final JMenu submenu4_12 = new JMenu(TPStrings.get("MENU_VIEW_MAPSETTINGS_TRANSPARENCY"));
        final ButtonGroup group4_12 = new ButtonGroup();
        final double actTransparency = userSettings.key_VIEW_MAPTRANSPARENCY.getDouble();
        mch.insertRadioButtonMenuItem(submenu4_12, group4_12, actTransparency == 1.0, "MENU_VIEW_MAPSETTINGS_TRANSPARENCY_NO", "1", this::onOptionViewMapTransparency);
        mch.insertRadioButtonMenuItem(submenu4_12, group4_12, actTransparency == 0.75, "MENU_VIEW_MAPSETTINGS_TRANSPARENCY_LIGHT", "0.75", this::onOptionViewMapTransparency);
        mch.insertRadioButtonMenuItem(submenu4_12, group4_12, actTransparency == 0.5, "MENU_VIEW_MAPSETTINGS_TRANSPARENCY_MEDIUM", "0.5", this::onOptionViewMapTransparency);
        mch.insertRadioButtonMenuItem(submenu4_12, group4_12, actTransparency == 0.25, "MENU_VIEW_MAPSETTINGS_TRANSPARENCY_VERY", "0.25", this::onOptionViewMapTransparency);
        submenu4.add(submenu4_12);

        
        submenu4.addSeparator();
        mch.insertMenuItem(submenu4, "MENU_VIEW_MAPSETTINGS_SAVE", this::onDisplayMapSave);
        mch.insertMenuItem(submenu4, "MENU_VIEW_MAPSETTINGS_LOAD", this::onOptionSelectMapdefinition);
        mch.insertMenuItem(submenu4, "MENU_VIEW_MAPSETTINGS_RESET", this::onResetMapdefinition);
        
        return submenu4;
    }

    private void buildViewHighlightColsMenu(MenuCreationHelper mch, final JMenu highlightMenu) {
    	highlightMenu.removeAll();
    	if (!(datasource instanceof FileDataSource) || !isLoggedIn()) {
    		mch.insertMenuItem(highlightMenu, "MENU_VIEW_HIGHLIGHT_COLS_LOGIN", this::onHighlightColsLogin);
    	}
		else {
			final UserSettings settings = UserSettings.getInstance();
    		if (settings.key_HIGHLIGHT_COLS_ACTIVE.getBoolean()) {
        		final ButtonGroup group = new ButtonGroup();
    			final long listId = UserSettings.getInstance().key_HIGHLIGHT_COLS_LISTID.get();
    			if (qdListen == null) {
    				qdListen = QdServiceClient.getListen(elbelioUser.userId);
    				getColsOfList(""+listId);
    			}
    			if (qdListen != null) {
    				int listenGroup = 0;
    				mch.insertHeadline(highlightMenu, "MENU_VIEW_HIGHLIGHT_PERSONAL");
    				for (ListenInfo entry : qdListen) {
    					final String name = entry.getName();
    					final String id = "" + entry.getId();
    					if (listenGroup != 2 && entry.getGroup() == 2) {
    						highlightMenu.addSeparator();
    						mch.insertHeadline(highlightMenu, "MENU_VIEW_HIGHLIGHT_LIFETIME");
    					}
    					mch.insertRadioButtonMenuItem(highlightMenu, group, listId == entry.getId(), name, id, this::onHighlightCol);
    					listenGroup = entry.getGroup();
    				}
    				highlightMenu.addSeparator();
    				mch.insertHeadline(highlightMenu, "MENU_VIEW_HIGHLIGHT_GLOBAL");
    			}
    			mch.insertRadioButtonMenuItem(highlightMenu, group, listId == 0, TPStrings.get("MENU_VIEW_HIGHLIGHT_MYCLIMBEDCOLS"), "0", this::onHighlightCol);
    			mch.insertRadioButtonMenuItem(highlightMenu, group, listId == -2, TPStrings.get("MENU_VIEW_HIGHLIGHT_NOTCLIMBEDCOLS"), "-2", this::onHighlightCol);
    			mch.insertRadioButtonMenuItem(highlightMenu, group, listId == -1, TPStrings.get("MENU_VIEW_HIGHLIGHT_NONE"), null, this::onHighlightNoCols);
    			
    			highlightMenu.addSeparator();
    			mch.insertMenuItem(highlightMenu, "MENU_VIEW_HIGHLIGHT_COLS_UPDATE", this::onHighlightColsUpdate);
    			mch.insertMenuItem(highlightMenu, "MENU_VIEW_HIGHLIGHT_COLS_TRANSPARENCY", this::onHighlightColsTransparency);
    		}
			mch.insertCheckBoxMenuItem(highlightMenu, settings.key_HIGHLIGHT_COLS_ACTIVE.getBoolean(), "MENU_VIEW_HIGHLIGHT_COLS_ACTIVE", this::onHighlightColsActivate);
		}
    }


    private JMenu buildViewHightlightSubMenu(MenuCreationHelper mch, UserSettings settings) {
    	final JMenu submenu3 = new JMenu(TPStrings.get("MENU_VIEW_HIGHLIGHT_PATHS"));
    
        final ButtonGroup group = new ButtonGroup();
    	mch.insertRadioButtonMenuItem(submenu3, group, settings.key_VIEW_HIGHLIGHTPATHS.getLong() == 0 || settings.key_VIEW_HIGHLIGHTPATHS.getLong() == 10, "MENU_VIEW_HIGHLIGHT_PATH_NONE", "0", this::onTextHighlightPath);
    	mch.insertRadioButtonMenuItem(submenu3, group, settings.key_VIEW_HIGHLIGHTPATHS.get() == 1, "MENU_VIEW_HIGHLIGHT_PATH_HASHEIGHT", "1", this::onTextHighlightPath);
    	mch.insertRadioButtonMenuItem(submenu3, group, settings.key_VIEW_HIGHLIGHTPATHS.get() == 2, "MENU_VIEW_HIGHLIGHT_PATH_HASNOHEIGHT", "2", this::onTextHighlightPath);

    	mch.insertRadioButtonMenuItem(submenu3, group, settings.key_VIEW_HIGHLIGHTPATHS.get() == 8, "MENU_VIEW_HIGHLIGHT_PATH_IMPORTVERSION", "8", this::onTextHighlightPath);
    	mch.insertRadioButtonMenuItem(submenu3, group, settings.key_VIEW_HIGHLIGHTPATHS.get() == 9, "MENU_VIEW_HIGHLIGHT_PATH_IMPORTVERSION_TO", "9", this::onTextHighlightPath);
    	mch.insertRadioButtonMenuItem(submenu3, group, settings.key_VIEW_HIGHLIGHTPATHS.get() == 6, "MENU_VIEW_HIGHLIGHT_PATH_CONTRIBUTED", "6", this::onTextHighlightPath);
    	mch.insertRadioButtonMenuItem(submenu3, group, false, "MENU_VIEW_HIGHLIGHT_PATH_RADIUS", "10", this::onTextHighlightPath);
		if (isGuideMode) {
	    	mch.insertRadioButtonMenuItem(submenu3, group, settings.key_VIEW_HIGHLIGHTPATHS.get() == 11, "Vom Routing ausgeschlossen", "11", this::onTextHighlightPath);
	    	mch.insertRadioButtonMenuItem(submenu3, group, settings.key_VIEW_HIGHLIGHTPATHS.get() == 12, "Einbahnstraße", "12", this::onTextHighlightPath);
	   	}
        return submenu3;
    }


	private JMenu buildTourMenu(MenuCreationHelper mch, boolean isNotPopup) {
		final JMenu menu = new JMenu(TPStrings.get("MENU_TOUR"));
		menu.setMnemonic(KeyEvent.VK_T);

		mch.insertMenuItem(menu, "MENU_TOUR_RESET", null, KeyEvent.VK_N, OsCompatibility.AE_CTRLMETA_MASK, -1, this::onTourReset);
		mch.insertMenuItem(menu, "MENU_TOUR_LOAD", null, KeyEvent.VK_L, OsCompatibility.AE_CTRLMETA_MASK, -1, this::onTourLoad);

		if (isNotPopup) {
			menuRecentlyUsedFiles = new JMenu(TPStrings.get("MENU_TOUR_RUF"));
			updateRecentlyUsedFilesMenu();
			menu.add(menuRecentlyUsedFiles);
			menu.addSeparator();
		}

		mch.insertMenuItem(menu, "MENU_TOUR_SAVE", null, KeyEvent.VK_S, OsCompatibility.AE_CTRLMETA_MASK, -1, this::onTourSave);
		mch.insertMenuItem(menu, "MENU_TOUR_SAVE_AS", "forceSelection", KeyEvent.VK_S, OsCompatibility.AE_CTRLMETA_MASK|InputEvent.SHIFT_DOWN_MASK, -1, this::onTourSave);
		mch.insertMenuItem(menu, "MENU_EXPORT_ALL", null, KeyEvent.VK_X, OsCompatibility.AE_CTRLMETA_MASK, -1, this::onTourExportUi);

		menu.addSeparator();
		menu.add(buildCloudMenu(mch, isNotPopup ? this.cloudMenu : this.cloudMenuPopup, isNotPopup ? (m -> cloudMenu = m) : (m -> cloudMenuPopup = m)));

		menu.addSeparator();
		mch.insertMenuItem(menu, "MENU_MAP_EXIT", this::onExitProgram);
		return menu;
	}


	private void updateRecentlyUsedFilesMenu() {
		final MenuCreationHelper mch = new MenuCreationHelper(this, menuitems, functionMenus);
		menuRecentlyUsedFiles.removeAll();
		int i = 0;
		for (final String path : recentlyUsedFiles) {
			final String name = path.substring(path.lastIndexOf(File.separator)+1);
			mch.insertMenuItem(menuRecentlyUsedFiles, name, ""+i, KeyEvent.VK_0+(i++), OsCompatibility.KE_CTRLMETA_DOWN_MASK|InputEvent.SHIFT_DOWN_MASK, -1, this::onTourLoadFromRecentlyUsedFile);
		}
	}


 // show additional feedback menu entries for editing

    private JMenu buildDayMenu(MenuCreationHelper mch, JMenu dayMenu) {
        JMenu menu = new JMenu(TPStrings.get("MENU_DAY"));
        menu.setMnemonic(KeyEvent.VK_G);

        mch.insertMenuItem(menu, "MENU_DAY_ADD_DAY", null, KeyEvent.VK_N, OsCompatibility.AE_CTRLMETA_MASK | KeyEvent.SHIFT_DOWN_MASK, -1, this::onTourAddDay);
        dayMenu.setText(TPStrings.get("MENU_DAY_SELECT"));
        menu.add(dayMenu);

        JMenu exportDayMenu = new JMenu(TPStrings.get("MENU_DAY_EXPORT"));
        menu.add(exportDayMenu);

        mch.insertMenuItem(exportDayMenu, TPStrings.get("MENU_DAY_EXPORT_GPX"), null, this::onDayExportGPX);
        mch.insertMenuItem(exportDayMenu, TPStrings.get("MENU_DAY_EXPORT_TCX"), null, this::onDayExportTCX);
        mch.insertMenuItem(exportDayMenu, TPStrings.get("MENU_DAY_EXPORT_FIT"), null, KeyEvent.VK_T, OsCompatibility.AE_CTRLMETA_MASK, -1, this::onDayExportFit);
        
        exportDayMenu.addSeparator();
        mch.insertMenuItem(exportDayMenu, TPStrings.get("MENU_DAY_EXPORT_PDF_RB"), null, KeyEvent.VK_P, OsCompatibility.AE_CTRLMETA_MASK, -1, this::onDaySaveAsPDF );
        mch.insertMenuItem(exportDayMenu, TPStrings.get("MENU_DAY_EXPORT_PDF_MAP"), null, this::onDaySaveMapAsPDF);
        mch.insertMenuItem(exportDayMenu, TPStrings.get("MENU_DAY_EXPORT_PDF_PROFILE"), null, this::onDaySaveProfileAsPDF);
        
        exportDayMenu.addSeparator();
        mch.insertMenuItem(exportDayMenu, TPStrings.get("MENU_DAY_EXPORT_PNG"), null, this::onDaySaveMapAsPNG);
        mch.insertMenuItem(exportDayMenu, TPStrings.get("MENU_DAY_EXPORT_PNG_MULTI"), null, this::onDaySaveMapAsPngParts);
        
        exportDayMenu.addSeparator();
        exportDayMenu.add(buildPrintSettingsMenu(mch));
        
        menu.addSeparator();
        mch.insertMenuItem(menu, "MENU_TOUR_LOAD_ADD", "add", KeyEvent.VK_L, OsCompatibility.AE_CTRLMETA_MASK, -1, this::onTourLoad);
        mch.insertMenuItem(menu, "MENU_TOUR_REVERSE", null, KeyEvent.VK_U, OsCompatibility.AE_CTRLMETA_MASK, -1, this::onTourReverse);
        menu.addSeparator();

        mch.insertMenuItem(menu, "MENU_DAY_REVERSE", this::onDayReverse);
        mch.insertMenuItem(menu, "MENU_DAY_RESET", this::onDayReset);
        mch.insertMenuItem(menu, "MENU_DAY_DELETE", this::onDayDelete);
        menu.addSeparator();
        mch.insertMenuItem(menu, "MENU_DAY_SPLIT", this::onDaySplit);
        mch.insertMenuItem(menu, "MENU_DAY_COPY", this::onDayCopy);
        mch.insertMenuItem(menu, "MENU_DAY_JOIN_PREV", this::onDayMergeBefore);
        mch.insertMenuItem(menu, "MENU_DAY_JOIN_NEXT", this::onDayMerge);
        menu.addSeparator();
        mch.insertMenuItem(menu, "MENU_DAY_SHIFT_PREV", this::onDayShiftPrev);
        mch.insertMenuItem(menu, "MENU_DAY_SHIFT_NEXT", this::onDayShiftNext);
        menu.addSeparator();
        mch.insertMenuItem(menu, "MENU_DAY_GOOGLEEARTH", this::onDayShwoGoogleEarth);
        menu.addSeparator();
        mch.insertMenuItem(menu, "MENU_DAY_DELETEMARK", null, KeyEvent.VK_DELETE, OsCompatibility.AE_CTRLMETA_MASK, -1, this::onDayDeleteCurrentItem);
        
        mch.insertMenuItem(menu, "MENU_UNDO", null, KeyEvent.VK_Z, OsCompatibility.AE_CTRLMETA_MASK, -1, this::onUndo);
        mch.insertMenuItem(menu, "MENU_REDO", null, KeyEvent.VK_Z, OsCompatibility.AE_CTRLMETA_MASK | KeyEvent.SHIFT_MASK, -1, this::onRedo);
        
        return menu;
    }

    private JMenu buildGpsMenu(MenuCreationHelper mch, UserSettings settings) {
        JMenu menu = new JMenu(TPStrings.get("MENU_GPS"));
        mch.insertMenuItem(menu, "MENU_MAP_SHOW_GPS_GPS", "0", this::onAdminLoadGPSFile);
        mch.insertMenuItem(menu, "MENU_MAP_SHOW_GPS_GPS2", "1", this::onAdminLoadGPSFile);
        mch.insertMenuItem(menu, "MENU_MAP_SHOW_GPS_QDTPIMP", this::onAdminLoadQDImport);
        mch.insertMenuItem(menu, "MENU_MAP_SHOW_GPS_RESET", this::onAdminResetGPX);

        mch.insertCheckBoxMenuItem(menu, settings.key_GPSDIALOG_SHOW.getBoolean(), "MENU_MAP_SHOW_GPSEDITDIALOG", this::onGPSShowEditDialog);

        menu.addSeparator();
        mch.insertMenuItem(menu, "MENU_MAP_SHOW_GPS_SHOW_GE", this::onAdminShowGPX);
        JMenu submenu = new JMenu(TPStrings.get("MENU_MAP_GPS_EXPORT"));
        mch.insertMenuItem(submenu, "MENU_MAP_GPS_EXPORT_CRS", this::onAdminExportGPS2CRS);
        mch.insertMenuItem(submenu, "MENU_MAP_GPS_EXPORT_GPX", this::onAdminExportGPS2GPX);
        mch.insertMenuItem(submenu, "MENU_MAP_GPS_EXPORT_KML", this::onAdminExportGPS2KML);
        menu.add(submenu);

        if (isAdminMode) {
            submenu.addSeparator();
            mch.insertMenuItem(menu, "MENU_MAP_SHOW_GPS_ACCEPT", this::onAdminSaveGPX);
            mch.insertMenuItem(menu, "MENU_MAP_SHOW_GPS_IMPORT", this::onAdminImportKML);
        }
        return menu;
    }

    private JMenu buildFeedbackMenu(MenuCreationHelper mch) {
        JMenu menu = new JMenu(TPStrings.get("MENU_FEEDBACK"));

        JMenu submenu = new JMenu(TPStrings.get("MENU_FEEDBACK_PLACE_SIZE"));
        mch.insertCheckBoxMenuItem(submenu, false, "MENU_FEEDBACK_PLACE_SIZE_SHOW", this::onAdminShowOrtsSize);
        mch.insertCheckBoxMenuItem(submenu, false, "MENU_FEEDBACK_PLACE_SIZE_MARKNOTSET", this::onAdminMarkNotclassifiedLandmarks);
        submenu.addSeparator();
        mch.insertMenuItem(submenu, "MENU_FEEDBACK_PLACE_SIZE_10", "10", this::onFeedbackSetOrtsSize);
        mch.insertMenuItem(submenu, "MENU_FEEDBACK_PLACE_SIZE_9", "9", this::onFeedbackSetOrtsSize);
        mch.insertMenuItem(submenu, "MENU_FEEDBACK_PLACE_SIZE_8", "8", this::onFeedbackSetOrtsSize);
        mch.insertMenuItem(submenu, "MENU_FEEDBACK_PLACE_SIZE_7", "7", this::onFeedbackSetOrtsSize);
        mch.insertMenuItem(submenu, "MENU_FEEDBACK_PLACE_SIZE_6", "6", this::onFeedbackSetOrtsSize);
        mch.insertMenuItem(submenu, "MENU_FEEDBACK_PLACE_SIZE_5", "5", this::onFeedbackSetOrtsSize);
        mch.insertMenuItem(submenu, "MENU_FEEDBACK_PLACE_SIZE_4", "4", this::onFeedbackSetOrtsSize);
        mch.insertMenuItem(submenu, "MENU_FEEDBACK_PLACE_SIZE_3", "3", this::onFeedbackSetOrtsSize);
        mch.insertMenuItem(submenu, "MENU_FEEDBACK_PLACE_SIZE_2", "2", this::onFeedbackSetOrtsSize);
        mch.insertMenuItem(submenu, "MENU_FEEDBACK_PLACE_SIZE_1", "1", this::onFeedbackSetOrtsSize);
        mch.insertMenuItem(submenu, "MENU_FEEDBACK_PLACE_SIZE_0", "0", this::onFeedbackSetOrtsSize);
        menu.add(submenu);
        menu.addSeparator();

        submenu = new JMenu(TPStrings.get("MENU_FEEDBACK_SETPATH_STATE"));
        mch.insertMenuItem(submenu, TPStrings.get("PATH_STATE_70") + " (F7)", "70", this::onFeedbackSetPathState);
        mch.insertMenuItem(submenu, TPStrings.get("PATH_STATE_60") + " (F6)", "60", this::onFeedbackSetPathState);
        mch.insertMenuItem(submenu, TPStrings.get("PATH_STATE_50") + " (F5)", "50", this::onFeedbackSetPathState);
        mch.insertMenuItem(submenu, TPStrings.get("PATH_STATE_40") + " (F4)", "40", this::onFeedbackSetPathState);
        mch.insertMenuItem(submenu, TPStrings.get("PATH_STATE_30") + " (F3)", "30", this::onFeedbackSetPathState);
        mch.insertMenuItem(submenu, TPStrings.get("PATH_STATE_20") + " (F2)", "20", this::onFeedbackSetPathState);
        mch.insertMenuItem(submenu, TPStrings.get("PATH_STATE_10") + " (F1)", "10", this::onFeedbackSetPathState);
        menu.add(submenu);

        submenu = new JMenu(TPStrings.get("MENU_FEEDBACK_MARKPATH"));
        mch.insertMenuItem(submenu, "PATH_TYPE_FERRY", "1", this::onFeedbackPathSetFerry);
        if (isGuideMode || isAdminMode) {
            mch.insertMenuItem(submenu, "PATH_MARK_ONEWAY", this::onFeedbackSetOneway);
        }
        mch.insertMenuItem(submenu, "PATH_MARK_FORBIDDEN", "1", -1, 0, -1, this::onFeedbackPathSetForbidden);
        menu.add(submenu);

        
        submenu = new JMenu(TPStrings.get("MENU_FEEDBACK_PATH_ERROR"));
        mch.insertMenuItem(submenu, "PATH_ERROR_NOTSPLIT", null, -1, 0, -1, this::onFeedbackPathNotSplit);
        menu.add(submenu);

        
        if (isGuideMode) {
            menu.addSeparator();
            mch.insertMenuItem(menu, "Weg vom Routing ausschliessen", "1", -1, 0, -1, this::onFeedbackExcludeFromRouting);
            mch.insertMenuItem(menu, "Weg nicht mehr vom Routing ausschliessen", "0", this::onFeedbackExcludeFromRouting);
        }

        submenu = new JMenu(TPStrings.get("MENU_FEEDBACK_ACTIVATE_FUNCTIONKEY"));

        menu.addSeparator();
        ButtonGroup group = new ButtonGroup();
        mch.insertRadioButtonMenuItem(submenu, group, true, "MENU_FEEDBACK_ACTIVATE_FUNCTIONKEY_NONE", "NONE", this::onAdminSetFunctionKeys);
        mch.insertRadioButtonMenuItem(submenu, group, false, "MENU_FEEDBACK_ACTIVATE_FUNCTIONKEY_ORTSIZE", "ORT", this::onAdminSetFunctionKeys);
        mch.insertRadioButtonMenuItem(submenu, group, false, "MENU_FEEDBACK_ACTIVATE_FUNCTIONKEY_PATHSTATE", "PATHSTATE", this::onAdminSetFunctionKeys);
        if (isAdminMode) {
            mch.insertRadioButtonMenuItem(submenu, group, false, "MENU_FEEDBACK_ACTIVATE_FUNCTIONKEY_PATHSIZE", "PATH", this::onAdminSetFunctionKeys);
            mch.insertRadioButtonMenuItem(submenu, group, false, "MENU_FEEDBACK_ACTIVATE_FUNCTIONKEY_PASSSIZE", "COL", this::onAdminSetFunctionKeys);
            mch.insertRadioButtonMenuItem(submenu, group, false, "MENU_FEEDBACK_ACTIVATE_FUNCTIONKEY_SETAUTHOR", "AUTHOR", this::onAdminSetFunctionKeys);
        }
        menu.add(submenu);
        if (isAdminMode) {
            menu.addSeparator();
            mch.insertMenuItem(menu, "MENU_FEEDBACK_LOAD_FILES", this::onAdminImportFeedback);
            mch.insertMenuItem(menu, "MENU_FEEDBACK_EDIT_FILES", this::onAdminEditFeedback);
        }
        return menu;
    }

    private JMenu buildAdminMenu(MenuCreationHelper mch) {
        JMenu menu = new JMenu("Administration");

        menu.setMnemonic(KeyEvent.VK_D);
        JMenu submenu = new JMenu("Größe für ausgewählten Pass setzen");
        mch.insertMenuItem(submenu, "Überregional bedeutender Pass (Stilfser Joch) (F10)", "10", this::onAdminSetPassSize);
        mch.insertMenuItem(submenu, "Grosser, regional bedeutender Pass oder bedeutender Hochpunkt (Col du Glandon, Alpe d'Huez) (F8)", "8", this::onAdminSetPassSize);
        mch.insertMenuItem(submenu, "Normaler Pass (Hofmahd) oder Hochpunkt (F6)", "6", this::onAdminSetPassSize);
        mch.insertMenuItem(submenu, "Kleiner Pass oder Hochpunkt (Passo di Fletta) (F4)", "4", this::onAdminSetPassSize);
        mch.insertMenuItem(submenu, "Übergangspass (Passo di Baremone) (F2)", "2", this::onAdminSetPassSize);

        menu.add(submenu);

        submenu = new JMenu("Straßenart für ausgewählte Wege setzen");
        mch.insertCheckBoxMenuItem(submenu, false, "Ortsselektion abschalten", this::onAdminDisableOrtSelection);
        mch.insertCheckBoxMenuItem(submenu, false, "Nicht klassifizierte Wege rot markieren", this::onAdminMarkNotclassifiedPaths);
        submenu.addSeparator();
        mch.insertMenuItem(submenu, "Hauptverkehrsstraße (z. B. 4spurig) (F12)", "60", this::onAdminSetPathPriority);
        mch.insertMenuItem(submenu, "Große Talstraße (Bundesstrasse im Tal) (F10)", "50", this::onAdminSetPathPriority);
        mch.insertMenuItem(submenu, "Große Straße (Bundesstrasse) (F8)", "40", -1, 0, -1, this::onAdminSetPathPriority);
        mch.insertMenuItem(submenu, "Normale Straße (Kreisstrasse) (F6)", "30", -1, 0, -1, this::onAdminSetPathPriority);
        mch.insertMenuItem(submenu, "Kleine Straße (Feldweg) (F4)", "20", this::onAdminSetPathPriority);
        mch.insertMenuItem(submenu, "Sehr kleine Straße (Waldweg) (F2)", "10", -1, 0, -1, this::onAdminSetPathPriority);
        menu.add(submenu);
        menu.addSeparator();
        mch.insertMenuItem(menu, "Wegpunkte umschlüsseln", this::onAdminReplaceLandmarks);
        mch.insertMenuItem(menu, "Wegpunkt finden", this::onFindLandmarkByID);
        mch.insertMenuItem(menu, "Wegpunkt löschen", this::onDeleteLandmarkByID);
        mch.insertMenuItem(menu, "Weg finden", this::onFindPathByID);
        mch.insertMenuItem(menu, "Wegpunkt in Passmarke umwandeln", null, -1, 0, -1, this::onAdminCreateColFromLandmark);
        mch.insertMenuItem(menu, "Nicht verbundene Wegpunkte bearbeiten", null, -1, 0, -1, this::onProcessUnconnectedLandmarks);
        
        menu.addSeparator();
        submenu = new JMenu("Pfad");
        mch.insertMenuItem(submenu, "An Wegmarke splitten", this::onAdminSplitPath);
        mch.insertMenuItem(submenu, "Löschen", this::onAdminDeletePath);
        mch.insertMenuItem(submenu, "Normalisieren", this::onAdminNormalisePath);
        submenu.addSeparator();
        mch.insertMenuItem(submenu, "Ausgewählte Pfade editieren", this::onAdminEditPaths);
        mch.insertMenuItem(submenu, "Pfad auf Höhe 0 setzen", this::onAdminSetPathToZero);
        mch.insertMenuItem(submenu, "Profil editieren", this::onAdminPathEditProfile);
        menu.add(submenu);

        menu.addSeparator();
        mch.insertMenuItem(menu, "Höhen aktualisieren", this::onAdminSetHeightForAll);
        mch.insertMenuItem(menu, "Locations abgleichen", this::onAdminLoadLocations);
        menu.addSeparator();
        mch.insertMenuItem(menu, "Datendateien erzeugen", this::onAdminGenerateSerFiles);
        mch.insertMenuItem(menu, "GE-Dateien generieren", this::onAdminGenerateKML);
        mch.insertMenuItem(menu, "ALLE Dateien erzeugen", this::onAdminGenerateAllFiles);

        submenu = new JMenu("Sonstiges ...");
        mch.insertCheckBoxMenuItem(submenu, false, "Skalierungsfaktor anzeigen", this::onAdminShowScale);
        mch.insertMenuItem(submenu, "Pfade immer anzeigen", this::onAdminShowAllPaths);
        mch.insertMenuItem(submenu, "Tour: Wegstücke ohne Höhenangaben ausgeben", this::onExportTourPathsWithoutAlitutde);
        mch.insertMenuItem(submenu, "Datenupdate für aktuelle Wegmarke erzwingen", this::onAdminForceDataUpdate);
        menu.add(submenu);
        return menu;
    }

    private JMenu buildAuditMenu(MenuCreationHelper mch) {
        JMenu menu = new JMenu("Audit ...");

        JMenu submenu = new JMenu("Dump Audit Information ...");
        mch.insertMenuItem(submenu, "Alle", this::onAuditDump);
        submenu.addSeparator();
        List<String> auditcollectors = AuditService.getInstance().listCollectors();
        for (String collectorname : auditcollectors) {
            mch.insertMenuItem(submenu, collectorname, "" + collectorname, this::onAuditDump);
        }
        menu.add(submenu);

        submenu = new JMenu("Add Audit Checkpoint ...");
        submenu.addSeparator();
        for (String collectorname : auditcollectors) {
            mch.insertMenuItem(submenu, collectorname, "" + collectorname, this::onAuditSetCheckpoint);
        }
        menu.add(submenu);

        mch.insertMenuItem(menu, "Pfadstatistiken ausgeben", this::onAuditShowPathStatistics);
        return menu;
    }

    private JMenu buildMapMenu(MenuCreationHelper mch) {
        JMenu menu = new JMenu(TPStrings.get("MENU_MAP"));

        menu.setMnemonic(KeyEvent.VK_W);
        mch.insertMenuItem(menu, "MENU_MAP_RESET", this::onMapReset);

        menu.addSeparator();
        ImmutableSet<String> favouriteCountries = ImmutableSet.copyOf(ImmutableList.of("D", "F", "A", "I", "CH", "E"));
        List<Country> countryList = TourenplanerEngine.getInstance().getCountryList();
        countryList.stream().filter(c -> favouriteCountries.contains(c.getID().toUpperCase()))
            .forEach( country -> menu.add(createCountryMenu(mch, country)));
        
        JMenu submenuCountries = new JMenu(TPStrings.get("MENU_MAP_OTHERCOUNTRIES"));
        countryList.stream().filter(c -> !favouriteCountries.contains(c.getID().toUpperCase()))
            .forEach( country -> submenuCountries.add(createCountryMenu(mch, country)));
        menu.add(submenuCountries);
        
        menu.addSeparator();
        if (datasource instanceof FileDataSource) {
            mch.insertMenuItem(menu, "MENU_MAP_UPDATE", this::onMapUpdate);
        }
        mch.insertMenuItem(menu, "MENU_BROUTER_UPDATE", this::onBrouterUpdate);
        return menu;
    }

    private JMenu createCountryMenu(MenuCreationHelper mch, Country country) {
        JMenu submenu = new JMenu(country.getName());
        mch.insertMenuItem(submenu, "MENU_ALLREGIONS", country.getID(), this::onMapLoadCountry);
        List<Region> regions = country.getRegions();
        if ( ! regions.isEmpty()) {
            submenu.addSeparator();
        }
        regions.forEach(region -> mch.insertMenuItem(submenu, region.getName(), String.format("%s,%d", country.getID(), region.getID()), this::onMapLoadRegion));
        return submenu;
    }




	private JMenu buildLinewidthMenu(MenuCreationHelper mch, UiClick function, String fieldname) {
		JMenu submenu = new JMenu(TPStrings.get("MENU_VIEW_MAPSETTINGS_LINEWIDTH"));
		float state = 0.0f;
		if (CharMatcher.inRange('0','9').matchesAllOf(fieldname)) { // value of linewidth for a day-index
			Day day = currentTour.getDay(Integer.parseInt(fieldname));
			if (day != null) {
				state = day.getLinewidth();
			}
		} else {
			try {
				GMDrawSettings gmDrawSettings = gmMapDrawSettings();
				Field field = gmDrawSettings.getClass().getField(fieldname);
				state = field.getFloat(gmDrawSettings);
			} catch (NoSuchFieldException | IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		insertLineThickness(submenu, mch, function, state, fieldname, 0.25f);
		insertLineThickness(submenu, mch, function, state, fieldname, 0.5f);
		insertLineThickness(submenu, mch, function, state, fieldname, 1f);
		insertLineThickness(submenu, mch, function, state, fieldname, 2f);
		insertLineThickness(submenu, mch, function, state, fieldname, 3f);
		insertLineThickness(submenu, mch, function, state, fieldname, 4f);
		insertLineThickness(submenu, mch, function, state, fieldname, 5f);
		insertLineThickness(submenu, mch, function, state, fieldname, 6f);
		insertLineThickness(submenu, mch, function, state, fieldname, 7f);
		insertLineThickness(submenu, mch, function, state, fieldname, 8f);
		insertLineThickness(submenu, mch, function, state, fieldname, 9f);
		insertLineThickness(submenu, mch, function, state, fieldname, 10f);
		return submenu;
	}

	private void insertLineThickness(JMenu submenu, MenuCreationHelper mch, UiClick function, float state, String fieldname, float thickness) {
		boolean selected = state == thickness;
		final String formatted = numberFormat.format(thickness);
		mch.insertCheckBoxMenuItem(submenu, selected, formatted,
				(event, param, uuid) -> {
					for (JCheckBoxMenuItem sub : Iterables.filter(Arrays.asList(submenu.getMenuComponents()), JCheckBoxMenuItem.class)) {
						sub.setSelected(formatted.equals(sub.getText()));
					}
					function.onClick(event, (fieldname + "*" + thickness), "");
				});
	}

	private JMenu buildLinetypeMenu(MenuCreationHelper mch, String fieldname) {
		JMenu submenu = new JMenu(TPStrings.get("MENU_VIEW_MAPSETTINGS_LINETYPE"));
		mch.insertMenuItem(submenu, "MENU_VIEW_MAPSETTINGS_LINETYPE_SOLID", fieldname+"*SOLID", this::onDisplayMapLinetype);
		mch.insertMenuItem(submenu, "MENU_VIEW_MAPSETTINGS_LINETYPE_DASH", fieldname+"*DASH", this::onDisplayMapLinetype);
		mch.insertMenuItem(submenu, "MENU_VIEW_MAPSETTINGS_LINETYPE_LONGDASH", fieldname+"*LONGDASH", this::onDisplayMapLinetype);
		mch.insertMenuItem(submenu, "MENU_VIEW_MAPSETTINGS_LINETYPE_DOT", fieldname+"*DOT", this::onDisplayMapLinetype);
		mch.insertMenuItem(submenu, "MENU_VIEW_MAPSETTINGS_LINETYPE_DASHDOT", fieldname+"*DASHDOT", this::onDisplayMapLinetype);
		mch.insertMenuItem(submenu, "MENU_VIEW_MAPSETTINGS_LINETYPE_DASHDOTDOT", fieldname+"*DASHDOTDOT", this::onDisplayMapLinetype);
		mch.insertMenuItem(submenu, "MENU_VIEW_MAPSETTINGS_LINETYPE_DASHDOTDOTDOT", fieldname+"*DASHDOTDOTDOT", this::onDisplayMapLinetype);
		return submenu;
	}

	private void buildToolbar(){
		toolbar = new JToolBar();
		toolbar.add(buildButton("bi_open1.png", this::onTourLoad, TPStrings.get("BUTTON_TOOLTIP_LOADTOUR")));
		toolbar.add(buildButton("disk_blue.gif", this::onTourSave, TPStrings.get("BUTTON_TOOLTIP_SAVETOUR")));
		toolbar.add(buildSpacer());

		// Suchfeld
		searchField = new QDSwing.TextInputWithFeedback("", 10);
		searchField.setAlignmentX(Component.LEFT_ALIGNMENT);
		Dimension dim = new Dimension(100, 20);
		searchField.setPreferredSize(dim);
		searchField.setMaximumSize(dim);
		searchField.setMinimumSize(dim);
		QDSwing.TextChangeListener.on(searchField, f->f.setFeedback(""));
		searchField.setToolTipText(TPStrings.get("BUTTON_TOOLTIP_COLSEARCH"));
		toolbar.add(searchField);

		// Return = Start search
		searchField.addKeyListener(new KeyListener(){
			public void keyPressed(KeyEvent e){
				if(e.getKeyChar() == '\n'){
					onSearchLandmark(null, null, null);
				}
			
			}
			public void keyReleased(KeyEvent e){}
			public void keyTyped(KeyEvent e){}
		});

		// Suchbutton
		JButton suchbutton = new JButton(getImageIcon("find.png"));;
		suchbutton.addActionListener(this);
		suchbutton.setToolTipText(TPStrings.get("BUTTON_TOOLTIP_COLSEARCH"));
		toolbar.add(suchbutton);
		if ("true".equals(UserSettings.getInstance().key_DEBUG_UI.get())) {
			JButton testbutton = new JButton(getImageIcon("information2.png"));;
			testbutton.setToolTipText("debug.ui=true button, implementation varies");
			testbutton.addActionListener(e-> {
				LOG.debug("debug.ui=true button pressed");
				onShowMapsforgeThemeSettingsDialog(null, null, null);
			});
			toolbar.add(testbutton);
		}

		menuitems.put(suchbutton, ((UiClick) this::onSearchLandmark).withArg(null));
	
		toolbar.add(buildSpacer());
		
		// Auswahl der Etappe 
		daySelector = new JComboBox<Day.SelectorItem>();
		daySelector.addActionListener(this);
		daySelector.setPreferredSize(new Dimension(300, 20));
		daySelector.setMaximumSize(new Dimension(300, 20));
		daySelector.setMinimumSize(new Dimension(300, 20));
		toolbar.add(daySelector);
		
		menuitems.put(daySelector, ((UiClick) this::onChangeDay).withArg("READ_DAYSELECTOR"));
		
		// Undo, Redo
		//------------------------------------------------------------------------------------------------------------------------
		buttonUndo = buildButton("un_de.png",this::onUndo,TPStrings.get("BUTTON_TOOLTIP_UNDO"));
		buttonRedo = buildButton("re_de.png",this::onRedo,TPStrings.get("BUTTON_TOOLTIP_REDO"));
	
		buttonSelmodeBefore = buildButton("nav_undo_green.png",this::onInsertModeBefore,TPStrings.get("BUTTON_TOOLTIP_INSERTBEFORE"));
		buttonSelmodeAfter = buildButton("nav_redo_green.png",this::onInsertModeAfter,TPStrings.get("BUTTON_TOOLTIP_INSERTAFTER"));
		buttonCustomlandmark = buildButton("insert_custom.png",this::onInsertCustomLandmark,TPStrings.get("BUTTON_TOOLTIP_INSERTCUSTOMLANDMARK"));
		buttonBrouter = buildButton("insert_brouter.png",this::onInsertBrouter,TPStrings.get("BUTTON_TOOLTIP_INSERTBROUTER"));
		buttonQdtpn = buildButton("insert_qdtp.png",this::onInsertQdtp,TPStrings.get("BUTTON_TOOLTIP_INSERTQDTP"));
		buttonSelmodeSelect = buildButton("bullet_ball_green.gif",this::onInsertModeNone,TPStrings.get("BUTTON_TOOLTIP_SELECTITEM"));
		buttonSelmodePath = buildButton("select_path.png",this::onInsertModePath,TPStrings.get("BUTTON_TOOLTIP_INSERTPATH"));
		buttonDeleteSelected = buildButton("delete.png",this::onDayDeleteCurrentItem,TPStrings.get("BUTTON_TOOLTIP_DELETEITEM"));
	
		toolbar.add(buildSpacer());
		toolbar.add(buildButton("zoom_in.png",this::onZoomPlus,TPStrings.get("BUTTON_TOOLTIP_ZOOMIN")));
		toolbar.add(buildButton("zoom_out.png",this::onZoomMinus,TPStrings.get("BUTTON_TOOLTIP_ZOOMOUT")));
		
		toolbar.add(buildSpacer());
		toolbar.add(buttonUndo);
		toolbar.add(buttonRedo);
			
		toolbar.add(buildSpacer());
		toolbar.add(buttonCustomlandmark);
		toolbar.add(buttonBrouter);
		toolbar.add(buttonQdtpn);

		toolbar.add(buildSpacer());
		toolbar.add(buttonSelmodeBefore);
		toolbar.add(buttonSelmodeSelect);
		toolbar.add(buttonSelmodeAfter);

		toolbar.add(buildSpacer());
		toolbar.add(buttonSelmodePath);
		toolbar.add(buildSpacer());
		toolbar.add(buttonDeleteSelected);
	
		toolbar.add(buildSpacer());
		buttonInfo = buildButton("text_rich_colored.png",this::onShowInfo,TPStrings.get("BUTTON_TOOLTIP_SHOWINFO"));
		toolbar.add(buttonInfo);
		buttonPictures = buildButton("photo_scenery.png",this::onShowPictures,TPStrings.get("BUTTON_TOOLTIP_SHOWPICTURES"));
		toolbar.add(buttonPictures);
		toolbar.add(buildSpacer());
		}

	public JButton buildButton(String iconname,UiClick uiClick,String tooltip){
		JButton button = new JButton(getImageIcon(iconname));
		button.addActionListener(this);
		button.setToolTipText(tooltip);
		
		menuitems.put(button, uiClick.withArg(null));
		return button;
	}
	
	private JPanel buildSpacer(){	
		JPanel spacer = new JPanel();
		Dimension dim = new Dimension(10, 20);
		spacer.setPreferredSize(dim);
		spacer.setMaximumSize(dim);
		spacer.setMinimumSize(dim);
		return spacer;
	}
	
	public void updateUndoButtons() {
		Undo undo = getUndo();
		buttonUndo.setIcon(getImageIcon(undo.hasUndo() ? "un.png" : "un_de.png"));
		buttonRedo.setIcon(getImageIcon(undo.hasRedo() ? "re.png" : "re_de.png"));
	}
	
	public void updateSelmodeButtons() {
		if (mainMapPanel == null ||
				buttonSelmodeBefore == null) {
			return;
		}

		if (buttonBackground == null) {
			buttonBackground = buttonSelmodeBefore.getBackground();
		}

		buttonSelmodeBefore.setIcon(getImageIcon("nav_undo_green.png"));
		buttonSelmodeAfter.setIcon(getImageIcon("nav_redo_green.png"));
		buttonSelmodePath.setIcon(getImageIcon("select_path.png"));

		UiState.Insertmode insertModeKey = uiState.getKeyInsertMode();
		boolean keyActive = insertModeKey != null;
		UiState.Insertmode insertmode = uiState.getButtonInsertMode();
		
		// InsertMode Before
		if ( keyActive == false && insertmode == UiState.Insertmode.INSERT_BEFORE) {
			buttonSelmodeBefore.setBackground(Color.GRAY);
		} else {
			buttonSelmodeBefore.setBackground(buttonBackground);
		}
		
		// InsertMode After
		if ( keyActive == false && insertmode == UiState.Insertmode.INSERT_AFTER) {
			buttonSelmodeAfter.setBackground(Color.GRAY);
		} else {
			buttonSelmodeAfter.setBackground(buttonBackground);
		}
		
		// InsertMode SELECT_PATH
		if ( keyActive == false && insertmode == UiState.Insertmode.SELECT_PATH) {
			buttonSelmodePath.setBackground(Color.GRAY);
		} else {
			buttonSelmodePath.setBackground(buttonBackground);
		}
		
		// InsertMode None
		if ((keyActive == false && insertmode == UiState.Insertmode.INSERT_NONE)) {
			buttonSelmodeSelect.setIcon(getImageIcon("bullet_ball_green_pressed_withcursor.gif"));
			buttonSelmodeSelect.setBackground(Color.GRAY);
		} else {
			buttonSelmodeSelect.setIcon(getImageIcon("bullet_ball_green_withcursor.gif"));
			buttonSelmodeSelect.setBackground(buttonBackground);
		}
		
		// Modifier für Felder
		// From Key (Local Mode)
		if( insertModeKey == UiState.Insertmode.INSERT_BEFORE)
			buttonSelmodeBefore.setBackground(Color.WHITE);
		if( insertModeKey == UiState.Insertmode.INSERT_AFTER)
			buttonSelmodeAfter.setBackground(Color.WHITE);
		if( insertModeKey == UiState.Insertmode.SELECT_PATH)
			buttonSelmodePath.setBackground(Color.WHITE);
			
		// From UiState
		if(uiState.isInsertCustom())
		{
			buttonCustomlandmark.setIcon(getImageIcon("insert_custom_pressed.png"));
			buttonCustomlandmark.setBackground(Color.GRAY);
		}
		else
		{
			buttonCustomlandmark.setIcon(getImageIcon("insert_custom.png"));
			buttonCustomlandmark.setBackground(buttonBackground);
		}
		if(uiState.isInsertBrouter())
		{
			buttonBrouter.setIcon(getImageIcon("insert_brouter_pressed.png"));
			buttonBrouter.setBackground(Color.GRAY);
		}
		else
		{ 		
			buttonBrouter.setIcon(getImageIcon("insert_brouter.png"));
			buttonBrouter.setBackground(buttonBackground);
		}
		if(uiState.isInsertQdtp())
		{		
			buttonQdtpn.setIcon(getImageIcon("insert_qdtp_pressed.png"));
			buttonQdtpn.setBackground(Color.GRAY);
		}
		else
		{
			buttonQdtpn.setIcon(getImageIcon("insert_qdtp.png"));
			buttonQdtpn.setBackground(buttonBackground);
		}		
	}

	public void onChangeTour()
	{
		daySelector.repaint();
		updateViewDayMenu();
	}
	
	public static ImageIcon getImageIcon(final String sFileName)
	{
		ImageIcon rc = m_hImageIcons.get(sFileName);
		if (rc == null) {
			try {
				URL resource = TourenplanerApp.class.getResource("images/" + sFileName);
				if (resource == null) {
					LOG.warn("null icon (resource not available?) 'images/{}'",sFileName);
					rc = new ImageIcon();
				} else {
					rc = new ImageIcon(resource);
				}
			} catch (Exception ex) {
				rc = new ImageIcon();
			}
			m_hImageIcons.put(sFileName, rc);
		}
		return rc;
	}
	
	public static ImageIcon getImageIconResized(final String sFileName, final int width, final int height) {
		String sResizedFilename = sFileName + "_" + width + "_" + height;
		ImageIcon rc = m_hImageIcons.get(sResizedFilename);
		if(rc == null){
			// Look if there is already unscaled file in m_hImageIcons 
			ImageIcon icon = getImageIcon(sFileName);
			if(icon != null) {
				Image img = icon.getImage();
				BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
				Graphics g = bi.createGraphics();
				g.drawImage(img,0,0,width,height,null);
	
				rc = new ImageIcon(bi);
				m_hImageIcons.put(sResizedFilename, rc);
			}
		}
		return rc;
	}

	/**
	 * Updates Title for the Window
	 */
	void updateTitle(){
		String title = TPStrings.get("COMMON_TPLTITLE") +" (" + VERSION+")";
		String s;
		s = currentTour.getCurrentfilename();
		if(OtherUtils.isValid(s)){
			title = title + " - " + s;
		}
		s = currentTour.getTitle();
		if(OtherUtils.isValid(s)){
			title = title + " - " + s;
		}
		if (elbelioUser != null) {
			title = title + " - " + elbelioUser.elbelioUser;
		}
		mainwnd.setTitle(title);
	}

	public void updateCheckBoxMenuStatus(String uuid,boolean bSelected){
		JMenuItem menuitem = functionMenus.get(uuid);
		if(menuitem != null && menuitem instanceof JCheckBoxMenuItem){
			menuitem.setSelected(bSelected);			
		}else{
			throw new IllegalArgumentException("CheckBoxMenuItem erwartet für "+uuid+"!");
		}
	}

	public void updateRadioButtonMenuStatus(String uuid){
		JMenuItem menuitem = functionMenus.get(uuid);
		if(menuitem != null && menuitem instanceof JRadioButtonMenuItem){
			menuitem.setSelected(true);
		}else{
			throw new IllegalArgumentException("RadioButtonMenuItem erwartet für "+uuid+"!");
		}
	}

	public void updateViewDayMenu(){
		updateViewDayMenu(new MenuCreationHelper(this, menuitems, functionMenus));
	}
	public void updateViewDayMenu(MenuCreationHelper mch) {
		daySelectMenu.removeAll();
		daySelectMenuPopup.removeAll();
		viewStageStyleMenu.removeAll();
		if (currentTour == null || currentTour.getSize() < 1) { return; }
		ButtonGroup group = new ButtonGroup();
		Day currentday = currentTour.getCurrentday();

		ButtonGroup grouppopup = new ButtonGroup();
		for (int i = 0; i < currentTour.getSize(); i++) {
			Day day = currentTour.getDay(i);
			boolean bSelected = (currentday == day);
			String text = day.toLongString();
			String dayIndexAsString = "" + i;
			mch.insertRadioButtonMenuItem(daySelectMenu, group, bSelected, text, dayIndexAsString, this::onChangeDay);
			mch.insertRadioButtonMenuItem(daySelectMenuPopup, grouppopup, bSelected, text, dayIndexAsString, this::onChangeDay);
			JMenu submenu = new JMenu(text);
			mch.insertMenuItem(submenu, "MENU_VIEW_MAPSETTINGS_COLOR", dayIndexAsString, this::onViewEditStageStyleColor);
			submenu.add(buildLinewidthMenu(mch, this::onViewEditStageStyleLinewidth, String.valueOf(i)));
			viewStageStyleMenu.add(submenu);
		}
	}



	
	private JMenu buildPrintSettingsMenu(MenuCreationHelper mch) {
		JMenu submenuPrintSettings = new JMenu(TPStrings.get("LABEL_MAP_PRINT_SETTINGS"));
		{
			JMenu submenu = new JMenu(TPStrings.get("MENU_OPTION_PRINT_PAGEFORMAT"));
			{
				ButtonGroup group = new ButtonGroup();
				int actPageOrientation = (int)(UserSettings.getInstance().key_PRINTMAP_PAGEORIENTATION.getLong());
				mch.insertRadioButtonMenuItem(submenu, group, actPageOrientation == 0, "MENU_OPTION_PRINT_PAGEFORMAT_AUTO",         "0", this::onOptionPrintmapPageorientation);
				mch.insertRadioButtonMenuItem(submenu, group, actPageOrientation == 2, "MENU_OPTION_PRINT_PAGEFORMAT_LANDSCAPE", "2", this::onOptionPrintmapPageorientation);
				mch.insertRadioButtonMenuItem(submenu, group, actPageOrientation == 1, "MENU_OPTION_PRINT_PAGEFORMAT_PORTRAIT",  "1", this::onOptionPrintmapPageorientation);
			}
			submenuPrintSettings.add(submenu);
		}

		{
			JMenu submenu = new JMenu(TPStrings.get("MENU_OPTION_PRINT_TEXTSIZE"));
			{
				ButtonGroup group = new ButtonGroup();
				double actTextsize = UserSettings.getInstance().key_PRINTMAP_TEXTZOOM.getDouble();
				
				BoolWatcher matched = new BoolWatcher();
				mch.insertRadioButtonMenuItem(submenu, group, matched.watch(actTextsize == 1.0), "MENU_OPTION_PRINT_TEXTSIZE_SMALL",  "1"  , this::onOptionPrintmapTextsize);
				mch.insertRadioButtonMenuItem(submenu, group, matched.watch(actTextsize == 1.5), "MENU_OPTION_PRINT_TEXTSIZE_MEDIUM", "1.5", this::onOptionPrintmapTextsize);
				mch.insertRadioButtonMenuItem(submenu, group, matched.watch(actTextsize == 2.0), "MENU_OPTION_PRINT_TEXTSIZE_LARGE",  "2"  , this::onOptionPrintmapTextsize);
				
				if(!matched.anyTrue()) {
					//This seems to be an odd value/selection from user.settings -> display special entry...
					mch.insertRadioButtonMenuItem(submenu, group, true, "user.settings: " + UserSettings.getInstance().key_PRINTMAP_TEXTZOOM.fileRepresentation(), "" + actTextsize, this::onOptionPrintmapTextsize);
				}
			}
			submenuPrintSettings.add(submenu);
		}

		{
			JMenu submenu = new JMenu(TPStrings.get("MENU_VIEW_MAPSETTINGS_TRANSPARENCY"));
			ButtonGroup group = new ButtonGroup();
			double actTransparency = UserSettings.getInstance().key_PRINTMAP_TRANSPARENCY.getDouble();
			
			BoolWatcher matched = new BoolWatcher();
			mch.insertRadioButtonMenuItem(submenu, group, matched.watch(actTransparency == 1.00), "MENU_VIEW_MAPSETTINGS_TRANSPARENCY_NO",     "1"   , this::onOptionPrintmapTransparency);
			mch.insertRadioButtonMenuItem(submenu, group, matched.watch(actTransparency == 0.75), "MENU_VIEW_MAPSETTINGS_TRANSPARENCY_LIGHT",  "0.75", this::onOptionPrintmapTransparency);
			mch.insertRadioButtonMenuItem(submenu, group, matched.watch(actTransparency == 0.50), "MENU_VIEW_MAPSETTINGS_TRANSPARENCY_MEDIUM", "0.5" , this::onOptionPrintmapTransparency);
			mch.insertRadioButtonMenuItem(submenu, group, matched.watch(actTransparency == 0.25), "MENU_VIEW_MAPSETTINGS_TRANSPARENCY_VERY",   "0.25", this::onOptionPrintmapTransparency);
			
			if(!matched.anyTrue()) {
				//This seems to be an odd value/selection from user.settings -> display special entry...
				mch.insertRadioButtonMenuItem(submenu, group, true, "user.settings: " + UserSettings.getInstance().key_PRINTMAP_TRANSPARENCY.fileRepresentation(), "" + actTransparency, this::onOptionPrintmapTransparency);
			}
			submenuPrintSettings.add(submenu);
		}

		{
			mch.insertCheckBoxMenuItem(submenuPrintSettings, UserSettings.getInstance().key_PRINTMAP_GREYSCALE.getBoolean(), "MENU_OPTION_PRINT_MAP_BLACKWHITE", this::onOptionPrintmapGreyscale);
		}
		return submenuPrintSettings;
	}
	
	public static void startBrowser(String url)
	{
		if(!Pattern.compile("^https?://").matcher(url).find()) {
			url="http://"+url;
		}
		String sBrowser=UserSettings.getInstance().key_PATH_BROWSER.get();
		if(OtherUtils.isEmpty(sBrowser)) {
			sBrowser=programFiles.get("browser");
		}
		try {
			if(OS.isWindows() || OS.isWindowsXP() || OS.isWindows2003() ) {
				// escape cmd.exe metacharacters
				url=url.replaceAll("([\\^&|<>])", "^$1");
				if(UserSettings.getInstance().key_PATH_USESTANDARDBROWSER.getBoolean() || OtherUtils.isEmpty(sBrowser)) {
					LOG.debug("start Browser unter Windows: 'cmd.exe /c {}'",url);
					Runtime.getRuntime().exec(new String[]{"cmd.exe","/c","start",url});					
				}else{
					startProgram("Windows","Browser", sBrowser, url);
				}
			}else if(OS.isLinux()){
				startProgram("Linux","Browser", sBrowser, url);
			}else if(OS.isMacOSX()){
				startProgram("MacOS","Browser", "open", url);
			}
			else {
				LOG.debug("start Browser Betriebssystem nicht erkannt!");
			}
		}
		catch (Exception e) {e.printStackTrace();}
	}
	
	public static void startGoogleEarth(String sKML)
	{
		startProgram("GoogleEarth", sKML, UserSettings.getInstance().key_PATH_GOOGLEEARTH);
	}
	
	public static void startPdfViewer(String filename)
	{
		startProgram("PdfViewer", filename, UserSettings.getInstance().key_PATH_PDFVIEWER);
	}

	public static void startProgram(String program, String filename, UserSettings.StringKey key) {
		try {
			if(OS.isWindows() || OS.isWindowsXP() || OS.isWindows2003()) {
				startProgram("Windows",program, "explorer.exe", filename);
			}else if (OS.isLinux()){
				String programFile = key.get();
				if(OtherUtils.isEmpty(programFile)) {
					programFile = programFiles.get(program.toLowerCase());
				}
				startProgram("Linux", program, programFile, filename);
			}else if (OS.isMacOSX()){
				startProgram("MacOS", program, "open", filename);
			}
			else {
				LOG.debug("startPdfViewer Betriebssystem nicht erkannt!");
			}
		}
		catch (Exception e) {e.printStackTrace();}
	}	

	private static void startProgram(String os, String program, String programFile, String filename) throws IOException {
		LOG.debug("start {} unter {}: '{} {}'",program, os, programFile, filename);
		Runtime.getRuntime().exec(new String[]{programFile, filename});	
	}

	void setTourInfo()
	{
		for (int i=0; i<tabbedPane.getComponentCount(); i++)
		{
			Component component = tabbedPane.getComponentAt(i);
			if(component instanceof DayPanelV2) {
				DayPanelV2 daypanel=(DayPanelV2)component;
				Day day=daypanel.getDay();
				
				daypanel.getInfoTab().setTxtName(day.getTitle());
				daypanel.getInfoTab().setTxtDescription(day.getDescription());
			}else if(component instanceof TourPanel) {
				TourPanel tourpanel=(TourPanel)component;
				
				tourpanel.txtName.setText(currentTour.getTitle());
				tourpanel.txtBeschreibung.setText(currentTour.getDescription());
			}
		}
	}
	private void refreshTourInfo()
	{
		for (int i=0; i<tabbedPane.getComponentCount(); i++)
		{
			Component component = tabbedPane.getComponentAt(i);
			if(component instanceof DayPanelV2) {
				DayPanelV2 daypanel=(DayPanelV2)component;
				
				Day day=daypanel.getDay();
				
				day.setTitle(daypanel.getInfoTab().getTxtName());
				day.setDescription(daypanel.getInfoTab().getTxtDescription());
			}else if(component instanceof TourPanel) {
				TourPanel tourpanel=(TourPanel)component;
				currentTour.setTitle(tourpanel.txtName.getText());
				currentTour.setDescription(tourpanel.txtBeschreibung.getText());
			}
		}
	}
	
	public TourPanel getTourPanel()
	{
		for (int i=0; i<tabbedPane.getComponentCount(); i++)
		{
			Component component = tabbedPane.getComponentAt(i);
			if(component instanceof TourPanel) {
				TourPanel tourpanel=(TourPanel)component;
				return tourpanel;
			}
		}
		return null;
	}
	
	public DayPanelV2 getDayPanel(int idx)
	{
		int iCount=0;
		for (int i=0; i<tabbedPane.getComponentCount(); i++)
		{
			Component component = tabbedPane.getComponentAt(i);
			if(component instanceof DayPanelV2) {
				if(idx==iCount) {
					return (DayPanelV2)component;
				}
				iCount++;
			}
		}
		return null;
	}
	
	public File getTempFile(String name, String ext) throws IOException
	{
		File tempfile=File.createTempFile(name, ext);
		tempFiles.add(tempfile.getAbsolutePath());
		return tempfile;
	}
	
	private static String getTempDir()
	{
		try {
			File tempfile=File.createTempFile(""+System.currentTimeMillis(), ".tmp");
			String path=tempfile.getAbsolutePath();
			int idx=path.lastIndexOf(File.separatorChar);
			if (idx > -1) {
				path=path.substring(0,idx);
			}else {
				path=null;
			}
			tempfile.delete();
			return path;
		}
		catch(Exception e){
			return null;
		}
	}
	
	private void evaluateArgs(String[] args)
	{
		for (int i=0; i<args.length; i++)
		{
			LOG.info(args[i]);
			if(args[i].toLowerCase().startsWith("-datasource:")) {
				useDataSource=args[i].toLowerCase().substring("-datasource:".length());
			}else if(args[i].toLowerCase().startsWith("-dbpath:")) {
				DBPATH=args[i].substring("-dbpath:".length());
			}else if(args[i].toLowerCase().startsWith("-admin")) {
				isAdminMode=true;
			}else if(args[i].toLowerCase().startsWith("-guide")) {
				isGuideMode=true;
			}else if(args[i].toLowerCase().startsWith("-gps")) {
				isGPSMode=true;
			}else if(args[i].toLowerCase().startsWith("-onlinemode")) {
				tilesBackground=true;
			}else if(args[i].toLowerCase().startsWith("-sqz")) {
				SHOW_SQZ=true;
			}else if(args[i].toLowerCase().startsWith("-feedback")) {
				isFeedback=true;
			}else if(args[i].toLowerCase().startsWith("-classic")) {
				classicview=true;
			}else if(args[i].toLowerCase().startsWith("-appdir:")) {
				// ignored here
			}else if(args[i].toLowerCase().startsWith("-mapdef:")) {
				mapdefinitionfile=args[i].substring("-mapdef:".length());
			}else if(args[i].toLowerCase().startsWith("-browser:")) {
				programFiles.put("browser",args[i].substring("-browser:".length()));
			}else if(args[i].toLowerCase().startsWith("-startaction:")) {
				startaction=args[i].substring("-startaction:".length());
			}else if(args[i].toLowerCase().startsWith("-googleearth:")) {
				programFiles.put("googleearth",args[i].substring("-googleearth:".length()));
			}else if(args[i].toLowerCase().startsWith("-forcelang:")) {
				TPStrings.forceLanguage(args[i].substring("-forcelang:".length()));
			}else if(args[i].toLowerCase().startsWith("-system.out:")) {
				// ignored here
			}else if(i==args.length-1){
				for(String extension : TP_EXTENSIONS) {
					if(args[i].toLowerCase().endsWith(extension)) {
						startFilename=args[i];
					}				
				}
				for(String extension : GPS_EXTENSIONS) {
					if(args[i].toLowerCase().endsWith(extension)) {
						startFilename=args[i];
					}				
				}
			}
		}
		if(isAdminMode) {
			isGPSMode=true;
			isFeedback=true;
		}
	}

	public Undo getUndo() {
		if(currentTour==null) {
			return Undo.nonrecording;
		}
		Day currentday=currentTour.getCurrentday();
		if(currentday==null) {			
			return Undo.nonrecording;
		} else {
			return currentday.undo;
		}
	}

	public void showPopUpMenu(MouseEvent event)
	{
		QDebug.toastOnCurrentMap("dummy implementation of right click main menu for easier cherrypick");
	}
	
	public static Color fetchColor(Color oldcolor, String title)
	{
		Color newcolor=JColorChooser.showDialog(app.mainMapPanel, title ,oldcolor);
		return (newcolor != null ? newcolor : oldcolor);
	}
	
	public static File getOutputDirectory(String title, String sStartdir){
		Component parent = getApplicationInstance().getMainMapPanel();
		File startdir = null;
		
		if(sStartdir==null) {
			sStartdir=getTempDir();
		}
		if(sStartdir!=null) {
			startdir=new File(sStartdir);
		}
		final Optional<File> selection = QFileDialog.directoryWriteDialog(startdir, null, "Alle Dateien (*.*)", (selectedFile, overwriteChecked) -> {
			if(!selectedFile.exists()) {
				int rc= JOptionPane.showOptionDialog(parent, TPStrings.get("QUESTION_MAKEDIR"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, getImageIcon("help2_48.png"), QDSwing.dialogOptionsYesNo(), null);
				if(rc==JOptionPane.YES_OPTION) {
					if(selectedFile.mkdir()==false){
						JOptionPane.showMessageDialog(parent, TPStrings.get("ERROR_MAKEDIR"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));						
						return false;
					}else {
						return true;						
					}
				}
				return false;
			}else if (selectedFile.isDirectory()){
				return true;
			}else {
				JOptionPane.showMessageDialog(parent, TPStrings.get("ERROR_PATH_IS_NO_DIR"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));						
				return false;
			}
		});
		return selection.orElse( null );
	}

	public static File selectExecutableFile(String title, String sStartdir){
		getApplicationInstance();
		final Optional<File> selected = QFileDialog.fileReadDialog(new File(applicationDir), null, "Alle Dateien (*.*)", null, QFileDialog.requireExistingFile);
		return selected.orElse( null );
	}
	
	public List<Landmark> findWaypointsInExtent(Extent extent) {
		List<Landmark> list=new ArrayList<>();
		TourenplanerEngine.getLoadedMaps().findLandmarksInExtent(extent,list,-1);
		return list;
	}
	
	public List<Path> findPathsInExtent(Extent extent) {
		List<Path> list=new ArrayList<>();
		TourenplanerEngine.getLoadedMaps().findPathsInExtent(extent,list);
		return list;
	}
	
	
	public boolean setPathEndpoints(Path path, boolean bUpdate) {
		boolean rc=true;
		try {
			List<Position3D> points=path.getPoints();
			Landmark markstart=path.getStartPoint();
			Landmark markend=path.getEndPoint();
			
			if(points.size()<2) {
				return false;
			}
			
			Position3D startpos=points.get(0);
			if(markstart!=null) {
				if(CoordinateUtils.getCoordDistance(startpos,markstart.getPosition())<0.00000001 && points.size()>1) {
					startpos=points.get(1);
				}
			}
			
			Position3D endpos=points.get(points.size()-1);
			if(markend!=null) {
				if(CoordinateUtils.getCoordDistance(endpos,markend.getPosition())<0.00000001 && points.size()>1) {
					endpos=points.get(points.size()-2);
				}
			}
			
			markstart=null;
			markend=null;
			MapList mapList=TourenplanerEngine.getLoadedMaps();
			for (RegionMap map : mapList.getAllMaps())
			{
				markstart=map.guessBestLandmarkFit(startpos.getX(),startpos.getY(),markstart,-1,true,null);
				markend=map.guessBestLandmarkFit(endpos.getX(),endpos.getY(),markend,-1,true,null);
			}
			if(markstart!=null && markend!=null && CoordinateUtils.getCoordDistance(endpos,markend.getPosition())>0.0001) {
				markend=null;
			}
			if(markstart!=null && CoordinateUtils.getCoordDistance(startpos,markstart.getPosition())>0.0001) {
				markstart=null;
			}
			if(markstart != null) {
				path.setStartPoint(markstart);
			}
			if(markend != null && CoordinateUtils.getCoordDistance(endpos,markend.getPosition())>0.0001) {
				markend=null;
			}
			if(markend != null) {
				path.setEndPoint(markend);
			}
			if(markstart == null || markend == null) {
				rc= false;
			}else {
				if(bUpdate) {
					PathTool pathtool=new PathTool();
					pathtool.init(null);
					pathtool.updateEndpoints(path);
					pathtool.exit();
				}
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			rc= false;
		}
		return rc;
		
	}
	
	private void fillTableOrtRegion() {
		try {
			long lStart= System.currentTimeMillis();
			
			Statement stmt = ((DBDataSource)datasource).con.createStatement();
			stmt.executeUpdate("DELETE * FROM OrtRegion");
			
			PreparedStatement pstmtInsert = ((DBDataSource)datasource).con.prepareStatement("INSERT INTO OrtRegion (OrtID, RegionID) VALUES (?,?)");
			
			ResultSet rset = stmt.executeQuery("SELECT OrtsID, Region from Orte");
			while(rset.next()) {
				int ortsID = rset.getInt(1);
				String region = rset.getString(2);
				if(region!=null) {
					try {
						StringTokenizer tok = new StringTokenizer(region, ";");
						while(tok.hasMoreTokens()) {
							String r = tok.nextToken().trim();
							if(r.length()>0) {
								int regionID = Integer.parseInt(r);
								pstmtInsert.setInt(1,ortsID);
								pstmtInsert.setInt(2,regionID);
								pstmtInsert.executeUpdate();
							}
						}
					}catch(Exception e) {
						LOG.error("Exception bei OrtsID {}", ortsID);
						e.printStackTrace();
					}
				}
			}
			rset.close();
			stmt.close();
			
			long lEnd = System.currentTimeMillis();
			LOG.debug("fillTableOrtRegion - elapsed: {} s", (lEnd-lStart)/1000);
		}catch(Exception e) {e.printStackTrace();}
	}




  private void fillTableWegeRegion() {
    try {
      long lStart = System.currentTimeMillis();
      Statement stmt = ((DBDataSource)datasource).con.createStatement();
      stmt.executeUpdate("DELETE * FROM WegRegion");

      PreparedStatement pstmtInsert = ((DBDataSource)datasource).con.prepareStatement(
          "INSERT INTO WegRegion (WegID, RegionID) VALUES (?,?)");
      ResultSet rset = stmt.executeQuery("SELECT ID, Region from Wege");
      while (rset.next()) {
        int wegID = rset.getInt(1);
        String region = rset.getString(2);
        if (region != null) {
          try {
            StringTokenizer tok = new StringTokenizer(region, ";");
            while (tok.hasMoreTokens()) {
              String r = tok.nextToken().trim();
              if (r.length() > 0) {
                int regionID = Integer.parseInt(r);

                pstmtInsert.setInt(1, wegID);
                pstmtInsert.setInt(2, regionID);
                pstmtInsert.executeUpdate();
              }
            }
          } catch (Exception e) {
            LOG.error("Exception bei WegID {}", wegID);
            e.printStackTrace();
          }
        }
      }
      rset.close();
      stmt.close();

      long lEnd = System.currentTimeMillis();
      LOG.debug("fillTableWegeRegion - elapsed: {} s", (lEnd - lStart) / 1000);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public String getUnconnectedPassInformation() {
    StringBuilder sbRes = new StringBuilder();
    try {
      URL url = new URL("http://www.tourserver.example/TPServer/AdminTools?action=listUnconnectedLandmarks");
      InputStream in = url.openStream();

      LineNumberReader inreader = new LineNumberReader(new InputStreamReader(in));
      String sZeile;
      while ((sZeile = inreader.readLine()) != null) {
        sbRes.append(sZeile);
      }
      in.close();
    } catch (Exception e) {
    }

    return sbRes.toString();
  }

  public IMapPanelInterface getActiveMapPanel() {
    return getActiveMapPanel(true);
  }

  public IMapPanelInterface getActiveMapPanel(boolean onlyIfActivated) {
    if (tabbedPane == null) {
      return null;
    }
    Component comp = tabbedPane.getSelectedComponent();
    if (comp instanceof MapPanel) {
      return mainMapPanel;
    } else if (comp instanceof GMMapPanel) {
      return gmmappanel;
    } else if (comp instanceof DayPanelV2) {
      return ((DayPanelV2)comp).getMapPanel();
    }

    if (!onlyIfActivated) {
      comp = tabbedPane.getComponentAt(0);
      if (comp instanceof MapPanel) {
        return mainMapPanel;
      } else if (comp instanceof GMMapPanel) {
        return gmmappanel;
      }
    }

    return null;
  }

  public String getSafeLanguage() {
    if (sLanguage != null) {
      return sLanguage;
    }

    sLanguage = UserSettings.getInstance().key_LANGUAGE.get();
    if (OtherUtils.isEmpty(sLanguage) || sLanguage.compareToIgnoreCase("System") == 0) {
      sLanguage = System.getProperty("user.language");
    }
    if (OtherUtils.isEmpty(sLanguage)) {
      sLanguage = "en";
    }
    return sLanguage;
  }

  public static boolean isHighlightedCol(final long id) {
    return notClimbed ? !highlightCols.contains(id) : highlightCols.contains(id);
  }
  public static boolean isClimbedCol(final long id) {
    return myClimbedCols.contains(id);
  }

  private void repaintActivePanel() {
    IMapPanelInterface panel = getActiveMapPanel();
    if (panel != null) {
      panel.requestRepaint();
    }
  }

  private boolean checkEmptyTour(String param, boolean addTour) {
    if (!"quiet".equals(param) && !currentTour.isEmpty() && !addTour) {
      //Frage, ob das wirklich gewollt ist
      int rc = JOptionPane.showOptionDialog(mainMapPanel, TPStrings.get("MENU_TOUR_RESET_ASK").replace(". ", ".\n"),
                                            TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                                            getImageIcon("help2_48.png"), QDSwing.dialogOptionsYesNo(), null);
      return rc != JOptionPane.NO_OPTION;
    }
    return true;
  }

  private static String getVersionString(String version) {
    //Extracts a version like 1.2.3-suffix from the given text
    Pattern pattern = Pattern.compile("\\d+\\.\\d+\\.\\d+-[a-zA-Z0-9_]+");
    Matcher matcher = pattern.matcher(version);

    if (matcher.find()) {
      return version.substring(matcher.start(), matcher.end());
    }
    return version;
  }

  private int[] getJavaVersion() {
    String version = System.getProperty("java.version");
    String[] versions = version.split("\\."); //Split at the dot. Need to escape it with \\
    int[] result = new int[2];
    for (int i = 0; i < 2 && i < versions.length; i++) {
      result[i] = Integer.parseInt(versions[i]);
    }
    return result;
  }

  private ProfileScalingInfo getProfileScalingInfo(Tour tour) {
    if (tour.getCurrentday().getTourItems().isEmpty()) {
      return null;
    }
    return new ProfileScalingInfo(tour.getMaxAltitude(), tour.getMinAltitude(),
                                  UserSettings.getInstance().key_PROFILE_SETZEROALTITUDE.getBoolean());
  }

  public boolean hasPendingStartFile() {
    return startFilename != null;
  }

  public static String getApplicationDir() {
    return applicationDir;
  }

}
