package de.elbelio.tourenplaner.client;
import de.elbelio.tourenplaner.client.data.DBDataSource;
import de.elbelio.tourenplaner.client.data.TourenplanerDataSource;
import de.elbelio.tourenplaner.client.gui.DayPanelV2;
import de.elbelio.tourenplaner.client.gui.QFileDialog;
import de.elbelio.tourenplaner.client.gui.TourPanel;
import de.elbelio.tourenplaner.client.undo.Undo;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.MapList;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.map.RegionMap;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.util.BoolWatcher;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;
import de.elbelio.tourenplaner.common.util.MenuCreationHelper;
import de.elbelio.tourenplaner.common.util.OtherUtils;
import de.elbelio.tourenplaner.common.util.QDSwing;
import de.elbelio.tourenplaner.common.util.QDebug;
import de.elbelio.tourenplaner.tools.PathTool;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.swing.ButtonGroup;
import javax.swing.JColorChooser;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JWindow;

import org.jdesktop.swingx.util.OS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TourenplanerApp extends JWindow implements ActionListener 
{
	private static String applicationDir;
	
	private static final Logger LOG = LoggerFactory.getLogger(TourenplanerApp.class);
	
	public static boolean tilesBackground = true;
	
	public static String DBPATH="./elbelio.mdb";
	
	private final static String[] GPS_EXTENSIONS={".kml",".kmz",".gpx",".tcx",".hst",".crs",".fit"};
	private final static String[] TP_EXTENSIONS={".qdtp",".qdtplink"};
	
	public JTabbedPane tabbedPane = null;
	
	private Tour currentTour=new Tour();

	public String useDataSource=null;
	TourenplanerDataSource datasource=null;
	
	public boolean isAdminMode=false;
	public boolean isGuideMode=false;
	private boolean isGPSMode=true;
	
	private boolean isFeedback=true;
	
	private boolean classicview=false;
	
	private String startFilename=null;
	private String startaction=null;
	
	private String mapdefinitionfile=null;
	
	private final List<String> tempFiles=new ArrayList<>();
	
	protected static TourenplanerApp app=null;
	
	public static boolean SHOW_SQZ=true;
	
	private final static Map<String, String> programFiles=new HashMap<String, String>() {
		{
		put("pdfviewer"   ,  "/usr/bin/evince");
		put("browser"     , "/opt/kde3/bin/konqueror");
		put("googleearth" ,  "/usr/local/bin/googleearth");
		}
	};
	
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
				DBPATH=args[i].toLowerCase().substring("-dbpath:".length());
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
	
}
