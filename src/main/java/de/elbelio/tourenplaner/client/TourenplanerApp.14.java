package de.elbelio.tourenplaner.client;
import com.waldura.tw.DijkstraEngine;
import de.elbelio.tourenplaner.common.maptile.MapTileProvider;
import de.elbelio.tourenplaner.common.maptile.MapTileProviderList;
import de.elbelio.tourenplaner.common.maptile.mapsforge.MapsForgeConfig;
import de.elbelio.tourenplaner.common.util.MenuCreationHelper;
import de.elbelio.tourenplaner.common.util.Nullsafe;
import de.elbelio.tourenplaner.common.util.OsCompatibility;
import java.awt.Event;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Objects;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JWindow;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TourenplanerApp extends JWindow implements ActionListener {
    private static final Logger LOG = LoggerFactory.getLogger(TourenplanerApp.class);

    private static final String[] LANGUAGES = new String[]{"de","en","fr","es","no"};

    /** utility object */
    public MapsForgeConfig mapsForgeConfig = new MapsForgeConfig();

    private JMenu viewStageStyleMenu = null;
    private JMenu highlightColsMenu = null;
    private JMenu highlightColsPopupMenu = null;

    public boolean isAdminMode = false;

    /** Sollen Guide-Menupunkte angezeigt werden? */
    public boolean isGuideMode = false;

    public MapTileProvider currentMapTileProvider = null;

    private final HashMap<String, JRadioButtonMenuItem> hsMaptileMenuitems = new HashMap<>();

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



}
