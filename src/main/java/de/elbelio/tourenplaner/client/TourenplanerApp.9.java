package de.elbelio.tourenplaner.client;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import de.elbelio.tourenplaner.client.data.DBDataSource;
import de.elbelio.tourenplaner.client.data.TourenplanerDataSource;
import de.elbelio.tourenplaner.client.gui.GMMImagePrinter;
import de.elbelio.tourenplaner.client.gui.ImageSizeDialog;
import de.elbelio.tourenplaner.client.gui.MapPanel;
import de.elbelio.tourenplaner.client.gui.QFileDialog;
import de.elbelio.tourenplaner.client.gui.RoadbookMapOptionDialog;
import de.elbelio.tourenplaner.common.map.Country;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Pathlike;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.common.map.RegionMap;
import de.elbelio.tourenplaner.common.maptile.mapsforge.MapsForgeConfig;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.tour.TourItem;
import de.elbelio.tourenplaner.common.util.HourglassReset;
import de.elbelio.tourenplaner.tools.KMLGenerate;
import de.elbelio.tourenplaner.tools.KMLTool;
import de.elbelio.tourenplaner.tools.PdfExport;
import de.elbelio.tourenplaner.tools.RegionTool;
import de.elbelio.tourenplaner.tools.SRTMTool;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ForkJoinPool;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

public class TourenplanerApp extends JWindow implements ActionListener {

    public final JFrame mainwnd = new JFrame();

    public MapsForgeConfig mapsForgeConfig = new MapsForgeConfig();

    private MapPanel mainMapPanel = null;

    public UiState uiState = new UiState(TourenplanerApp.this);

    // Ist die aktuelle Tour
    private Tour currentTour = new Tour();

    TourenplanerDataSource datasource = null;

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
}
