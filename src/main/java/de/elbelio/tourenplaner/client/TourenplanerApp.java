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

}
