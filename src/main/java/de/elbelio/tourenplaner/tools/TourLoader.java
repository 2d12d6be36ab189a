/*
 * Reads a saved tour file as XML text and rebuilds a Tour from it, resolving waypoint and
 * forced-path ids against the maps held by the TourenplanerEngine singleton. loadTour reads the
 * whole file into one string and checks the root tag. For each day element it then creates a Day,
 * makes it the tour's current day and feeds its waypoints through addLandmarkFromFile, while
 * recalculation stays deferred by a Recalculator edit that is closed once the day is complete.
 * Waypoint ids pass through the engine's landmark replacement list, if there is one, before
 * lookup. Ids that cannot be resolved are printed or dropped rather than failing the load.
 */
package de.elbelio.tourenplaner.tools;

import com.waldura.tw.DijkstraEngine;

import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.LandmarkReplacementList;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Recalculator;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.tour.TourItem;
import de.elbelio.tourenplaner.common.util.XMLUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TourLoader {

	/**
	 * Returns a new Tour; an IOException is thrown if the file cannot be read or lacks the closing
	 * root tag, and a non-numeric id makes Long.parseLong throw an unchecked NumberFormatException
	 * out of this method.
	 */
	public static Tour loadTour(File filename) throws IOException{
        Tour currentTour = new Tour();
        // May be null; it is checked before each waypoint id is remapped.
        LandmarkReplacementList landmarkreplacements = TourenplanerEngine.getInstance().getLandmarkreplacements();
        try(FileInputStream fileIn = new FileInputStream(filename)){
            StringBuffer sbRes = new StringBuffer();
            BufferedReader bufReader = new BufferedReader(new InputStreamReader(fileIn));
            String sLine;
            while ((sLine = bufReader.readLine()) != null) {
                sbRes.append(sLine);
                // Each line is re-terminated with the application's line feed, so the XML text
                // keeps its line structure for the XMLUtils parsers.
                sbRes.append(TourenplanerApp.LINEFEED);
            }
            bufReader.close();
            String sXML = sbRes.toString();
            // The closing root tag must occur after position 0; a file without it is treated as
            // truncated and rejected at the else branch.
            if (sXML.indexOf("</elbelio-tourenplaner-tour>") > 0){
                String tag = XMLUtils.getFirstTag(sXML, 0);
                // If the first tag differs, the method returns an empty Tour with no current file
                // set and no exception.
                if (tag.equals("elbelio-tourenplaner-tour")){
                    String content = XMLUtils.getContent(sXML, tag);
                    String info = XMLUtils.getContent(content, "info");
                    String regions = XMLUtils.getContent(content, "regions");
                    String days = XMLUtils.getContent(content, "days");
                    Map<String,String> hsInfo = XMLUtils.getElementsAsHashmap(info);

                    XMLUtils.getElementsAsList(regions,"region");
                    List<String> daylist = XMLUtils.getElementsAsList(days,"day");

                    currentTour.setTitle(hsInfo.get("title"));
                    currentTour.setDescription(hsInfo.get("description"));
                    for(String sDay : daylist){
                        // The day is added and made current before it is filled, and is then read
                        // back through getCurrentday.
                        Day newday = new Day(currentTour,null);
                        currentTour.addDay(newday);
                        currentTour.setCurrentday(newday);
                        Day thisday = currentTour.getCurrentday();
						// From here on recalculation of the day is buffered until dayEdit.done(),
						// so adding many waypoints does not trigger a recalculation per waypoint.
						Recalculator<Day>.Edit dayEdit = thisday.recalc.later();
						Map<String,String> hsDay = XMLUtils.getElementsAsHashmap(sDay);
                        thisday.setTitle(hsDay.get("title"));
                        thisday.setDescription(hsDay.get("description"));

                        String forcedpaths = hsDay.get("forcedpaths");
                        List<String> forcedpathids =XMLUtils.getElementsAsList(forcedpaths,"pathid");
                        List<Path> forcedpathlist = new ArrayList<Path>();
                        for (String forcedpathid : forcedpathids) {
                        	// Unknown path ids are skipped silently; each path that is found is
                        	// kept in the local list for matching against waypoint pairs and is
                        	// also recorded on the day.
                        	Path path = TourenplanerEngine.getLoadedMaps().getPathByID(Long.parseLong(forcedpathid));
                        	if(path != null){
                        		forcedpathlist.add(path);
                        		thisday.getForcedpaths().add(path);
                        	}
						}

                        String items = hsDay.get("items");
                        List<String> wegpunkte = XMLUtils.getElementsAsList(items,"item");
                        Landmark lastmark = null;
                        for(int j=0;j< wegpunkte.size(); j++){
                            
                            Map<String,String> hsWegpunkt = XMLUtils.getElementsAsHashmap(wegpunkte.get(j));
                            
                            // A missing id element makes Long.parseLong fail with a
                            // NumberFormatException.
                            long wegpunktid = Long.parseLong(hsWegpunkt.get("id"));
                            String wegpunkttyp = hsWegpunkt.get("type");
                            if(landmarkreplacements != null){
                            	// Remapping happens before lookup, so the landmark found is the
                            	// replacement, not the id stored in the file.
                            	wegpunktid = landmarkreplacements.getReplacement(wegpunktid);
                            }
                            
                            Landmark mark = TourenplanerEngine.getLoadedMaps().getLandmarkByID(wegpunktid);
                            if(mark == null){
                                System.out.println("Cannot find landmark: "+wegpunktid);
                            }else{
                            	Path forcedpath=null;
                            	// The first waypoint has no predecessor. lastmark is the last
                            	// waypoint that was actually added, so a waypoint whose lookup
                            	// failed is bridged over; if several forced paths connect the
                            	// pair, the last match in the list wins.
                            	if(j>0){
                            		for (Path path : forcedpathlist) {
                            			if(path.connects(mark, lastmark)){
                            				forcedpath = path;
                            			}
									}
                            	}
                            	// A missing routingmode falls back to the shortest-route mode.
                            	String routingMode = hsWegpunkt.get("routingmode");
                            	DijkstraEngine.DjkMode dijkstraMode;
                            	if(routingMode  != null){
                            		dijkstraMode = DijkstraEngine.DjkMode.parse(routingMode);
                            	}else{
                            		dijkstraMode = DijkstraEngine.MODE_SHORTEST;
                            	}
                            	
                            	// Typ des Wegpunkts ermitteln
                        		TourItem.TYPE type = TourItem.TYPE.SELECTABLE;
                        		// GENERATED is honoured only for interior waypoints; with 4 items
                        		// only j=1 and j=2 can be GENERATED, while the first and last stay
                        		// SELECTABLE.
                        		if("GENERATED".equals(wegpunkttyp) && j>0 && j<wegpunkte.size()-1){
                        			type = TourItem.TYPE.GENERATED;
                        		}
								thisday.addLandmarkFromFile(mark,forcedpath, type,dijkstraMode);
                                // The cursor and lastmark move only when the day reports an end
                                // item after the add.
                                TourItem item = thisday.getEnd();
                                if(item!=null){
                                    thisday.setCur(item);
                                    lastmark = mark;
                                }
                            }
                        }
						// Neuberechnung bis hier gepuffert
						dayEdit.done();
                        // Called after the buffered recalculation has been released.
                        thisday.makeInteractive();
                    }
                    // Records the source file only after a successfully parsed root element.
                    currentTour.setCurrentFile(filename);
                }
            } else {
                throw new IOException("FILE_NOT_COMPLETE");
            }
        }
        return currentTour;
    }
}
