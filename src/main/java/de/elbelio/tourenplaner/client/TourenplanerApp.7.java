package de.elbelio.tourenplaner.client;

import de.elbelio.tourenplaner.client.gui.DayPanelV2;
import de.elbelio.tourenplaner.client.gui.GMMapPanel;
import de.elbelio.tourenplaner.client.gui.IMapPanelInterface;
import de.elbelio.tourenplaner.client.gui.MapPanel;
import de.elbelio.tourenplaner.common.audit.AuditService;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Facility;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.map.RegionMap;
import de.elbelio.tourenplaner.common.maptile.MapTileProvider;
import de.elbelio.tourenplaner.common.maptile.MapTileProviderList;
import de.elbelio.tourenplaner.common.maptile.mapsforge.MapsForgeConfig;
import de.elbelio.tourenplaner.common.util.HourglassReset;
import de.elbelio.tourenplaner.common.util.Nullsafe;
import de.elbelio.tourenplaner.tools.KMLTool;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JWindow;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TourenplanerApp extends JWindow implements ActionListener {
	private static final Logger LOG = LoggerFactory.getLogger(TourenplanerApp.class);
	
	public MapsForgeConfig mapsForgeConfig = new MapsForgeConfig();

	private MapPanel mainMapPanel = null;
	public UiState uiState = new UiState(this);
	
	private GMMapPanel gmmappanel = null;
	public JTabbedPane tabbedPane = null;
	
	private final HashMap<Integer,DayPanelV2> dayPanels = new HashMap<>();
	
	public MapTileProvider currentMapTileProvider = null;
	private String lastMapTileProviderID = null;
	
	private final HashMap<String,JRadioButtonMenuItem> hsMaptileMenuitems = new HashMap<>();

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
					AuditService.getInstance().addInformation("LoadData.Map", endLoad - startLoad, null);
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
}
