package de.elbelio.tourenplaner.client;
import com.google.common.collect.ImmutableList;
import de.elbelio.tourenplaner.client.data.DBDataSource;
import de.elbelio.tourenplaner.client.data.FeedbackInfo;
import de.elbelio.tourenplaner.client.data.FileDataSource;
import de.elbelio.tourenplaner.client.data.TourenplanerDataSource;
import de.elbelio.tourenplaner.client.gui.FeedbackDialog;
import de.elbelio.tourenplaner.client.gui.FeedbackImportDialog;
import de.elbelio.tourenplaner.client.gui.MapPanel;
import de.elbelio.tourenplaner.client.gui.QFileDialog;
import de.elbelio.tourenplaner.client.gui.dialog.OneWaySelectDialog;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Path2;
import de.elbelio.tourenplaner.common.map.Pathlike;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.util.FileCopy;
import de.elbelio.tourenplaner.common.util.OtherUtils;
import de.elbelio.tourenplaner.tools.FeedbackImport;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JWindow;
import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TourenplanerApp extends JWindow implements ActionListener {

	private static final Logger LOG = LoggerFactory
			.getLogger(TourenplanerApp.class);
	
	public static long DATAFILE_VERSION = 6;
	
	public final JFrame mainwnd = new JFrame();
	

	
	private MapPanel mainMapPanel = null;
	public UiState uiState = new UiState(this);
	
	public JTabbedPane tabbedPane = null;
	private Tour currentTour = new Tour();
	
	/** Datenquelle */
	TourenplanerDataSource datasource = null;
	
	private String funktionkeymode = "NONE";
	

	
	private void copyElbelioDeKmzToGzFiles() {
		String gzRoot = OtherUtils.addDelimiter(getVerifiedSetting(
				UserSettings.getInstance().key_ADMIN_SERIALIZEROOT, "ADMIN_NOSERALIZEROOT"));
		String kmzRoot = OtherUtils.addDelimiter(getVerifiedSetting(
				UserSettings.getInstance().key_ADMIN_GEFILES_ROOT, "ADMIN_GEFILESROOT"));
		if (gzRoot == null || kmzRoot == null) {
			return;
		}

		String source = String.format("%squaeldich.de.kmz", kmzRoot);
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



}
