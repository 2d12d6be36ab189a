package de.elbelio.tourenplaner.client;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import de.elbelio.tourenplaner.client.data.FileDataSource;
import de.elbelio.tourenplaner.client.data.TourenplanerDataSource;
import de.elbelio.tourenplaner.common.audit.AuditService;
import de.elbelio.tourenplaner.common.map.Country;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.common.util.MenuCreationHelper;
import de.elbelio.tourenplaner.common.util.OsCompatibility;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JWindow;

public class TourenplanerApp extends JWindow implements ActionListener {

    TourenplanerDataSource datasource = null;

    public boolean isAdminMode = false;

    public boolean isGuideMode = false; // show additional feedback menu entries for editing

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
}
