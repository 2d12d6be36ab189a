package de.elbelio.tourenplaner.client;
import com.google.common.collect.ImmutableList;
import de.elbelio.tourenplaner.client.gui.AllExportDialog;
import de.elbelio.tourenplaner.client.gui.GMMapPanel;
import de.elbelio.tourenplaner.client.gui.IMapPanelInterface;
import de.elbelio.tourenplaner.client.gui.MapPanel;
import de.elbelio.tourenplaner.client.gui.QFileDialog;
import de.elbelio.tourenplaner.client.gui.UiClick;
import de.elbelio.tourenplaner.common.map.Country;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Pathlike;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.util.HourglassReset;
import de.elbelio.tourenplaner.common.util.Nullsafe;
import de.elbelio.tourenplaner.dataimport.ImportedData;
import de.elbelio.tourenplaner.dataimport.ImportedPath;
import de.elbelio.tourenplaner.tools.CRSTool;
import de.elbelio.tourenplaner.tools.GPXTool;
import de.elbelio.tourenplaner.tools.KMLTool;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JWindow;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({ "nls", "PMD.SystemPrintln", "PMD.GodClass" })
public class TourenplanerApp extends JWindow implements ActionListener
{
    private static final Logger LOG = LoggerFactory.getLogger(TourenplanerApp.class);

    public static final String VERSION = "1.3.2".startsWith("x")? getVersionString("1.3.2") : String.format("%d.%d.%d", 1, 3, 2);

    private static final Properties applicationProperties = new Properties();

    private static final List<String> TP_FNAME_EXTENSIONS = ImmutableList.of("qdtp", "qdtplink");

    public final JFrame mainwnd= new JFrame();

    private final Map<JComponent, UiClick.WithArg> menuitems = new HashMap<>();

    private MapPanel       mainMapPanel= null;
    private GMMapPanel gmmappanel= null;

    public JTabbedPane tabbedPane= null;

    private Tour currentTour= new Tour();

    public ImportedData importeddata= null;

    public final FeedbackClient feedbackClient= new FeedbackClient(this);

    private FeedbackClient.LoginData elbelioUser= null;

    private final List<String> recentlyUsedFiles= new ArrayList<>();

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
}
