package de.elbelio.tourenplaner.client;
import de.elbelio.tourenplaner.client.data.FileDataSource;
import de.elbelio.tourenplaner.client.data.TourenplanerDataSource;
import de.elbelio.tourenplaner.client.gui.UiClick;
import de.elbelio.tourenplaner.client.qdservice.ListenInfo;
import de.elbelio.tourenplaner.client.qdservice.QdServiceClient;
import de.elbelio.tourenplaner.common.util.MenuCreationHelper;
import de.elbelio.tourenplaner.common.util.OsCompatibility;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JWindow;

public class TourenplanerApp extends JWindow implements ActionListener
{
	private JMenu cloudMenu = new JMenu();
	private JMenu cloudMenuPopup = new JMenu();
    
	final private Map<JComponent,UiClick.WithArg> menuitems = new HashMap<>();
	final private Map<String,JMenuItem> functionMenus = new HashMap<>();

    TourenplanerDataSource datasource = null;
	/** Whether we are in guide mode; enables additional path highlight options. */
	public boolean isGuideMode = false;
    
    private FeedbackClient.LoginData elbelioUser = null;
    private List<ListenInfo> qdListen = null;

	private final List<String> recentlyUsedFiles = new ArrayList<>();
	private JMenu menuRecentlyUsedFiles = null;

    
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

}
