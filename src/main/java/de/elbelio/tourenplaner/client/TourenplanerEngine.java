/*
 * Holds one shared engine that reads country, region and base data lists from a data source, keeps
 * the loaded region maps, and writes all of it to a versioned export directory. setDatasource must
 * be called first: it fills countryList and the other lists, and most methods iterate them with no
 * null check. Region maps load on the caller's thread (loadRegion, loadCountry, loadAllRegions) or
 * on a worker thread (loadRegionInBackground), where pendingMaps lets several callers share one
 * load. serialize writes its outputs in a fixed order and writes version.xml last, because that
 * file records the sizes of files already on disk.
 */
package de.elbelio.tourenplaner.client;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.io.Files;
import com.google.common.xml.XmlEscapers;
import com.google.gson.Gson;

import de.elbelio.tourenplaner.client.data.DBDataSource;
import de.elbelio.tourenplaner.client.data.FileDataSource;
import de.elbelio.tourenplaner.client.data.TourenplanerDataSource;
import de.elbelio.tourenplaner.client.gui.DrawSettings;
import de.elbelio.tourenplaner.common.audit.AuditService;
import de.elbelio.tourenplaner.common.map.Border;
import de.elbelio.tourenplaner.common.map.Country;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.ImportVersion;
import de.elbelio.tourenplaner.common.map.Lake;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.LandmarkReplacementList;
import de.elbelio.tourenplaner.common.map.LocationReferenceList;
import de.elbelio.tourenplaner.common.map.LocationRegion;
import de.elbelio.tourenplaner.common.map.MapList;
import de.elbelio.tourenplaner.common.map.MapSplitter;
import de.elbelio.tourenplaner.common.map.PassInfo;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Pathlike;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.common.map.RegionMap;
import de.elbelio.tourenplaner.common.map.River;
import de.elbelio.tourenplaner.common.util.FileCopy;
import de.elbelio.tourenplaner.common.util.Nullsafe;
import de.elbelio.tourenplaner.common.util.OtherUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TourenplanerEngine {
	private final static Logger LOG = LoggerFactory.getLogger(TourenplanerEngine.class);
	/**
	 * Created on the first getInstance call and then returned by every later call.
	 */
	private static TourenplanerEngine theInstance = null;
	/**
	 * Every static accessor reads this field through getInstance; resetLoadedMaps swaps in a new
	 * instance, so a reference obtained earlier keeps pointing at the old list.
	 */
	private MapList loadedMaps = new MapList();
	/**
	 * Stays null until setDatasource runs; loadCountriesAndRegions then fills the lists below from
	 * it.
	 */
	private TourenplanerDataSource datasource = null;
	private List<Country> countryList = null;
	private List<Lake> lakelist = null;	
	private List<River> riverlist = null;	
	private List<Border> borderlist = null;
	private List<Landmark> importantCities = null;
	/**
	 * Widened by the boundary extent of each region during loadCountriesAndRegions and never reset
	 * in this class, so a second setDatasource call only widens it further.
	 */
	private final Extent allRegionExtents = new Extent();
	private List<ImportVersion> importVersionList = null;	
	private List<PassInfo> passList = null;
	private HashMap<String,String> hsAutorNames = null;
	private LandmarkReplacementList landmarkreplacements = null;
	private LocationReferenceList locationreferences = null;
	private List<LocationRegion> locationRegions = null;
	
	private final List<Landmark> userLandmarks = new ArrayList<>();
		
	/**
	 * Maps a region id to the callbacks waiting for its complete map. A non-empty entry means a
	 * background load is already running. All access synchronizes on this map.
	 */
	private final LinkedHashMap<Long, List<Consumer<RegionMap>>> pendingMaps = new LinkedHashMap<>();
	
	/**
	 * Fixed split levels per region ID, used when serializing the region maps
	 */
	public static ImmutableMap<Long, Integer> regionSplitLevels = ImmutableMap.<Long, Integer>builder()
			.put( 2L, 3)
			.put( 4L, 3)
			.put( 8L, 2)
			.put(11L, 3)
			.put(24L, 2)
			.put(26L, 2)
			.put(31L, 2)
			.put(34L, 2)
			.put(68L, 3)
			.put(72L, 2)
			.put(77L, 2)
			.put(78L, 3)
			.put(84L, 2)
			.put(85L, 3)
			.put(92L, 3)
			.put(103L, 3)
			.put(104L, 3)
			.put(106L, 3)
			.put(107L, 4)
			.put(108L, 4)
			.put(110L, 3)
			.put(111L, 3)
			.put(112L, 2)
			.put(113L, 2)
			.put(117L, 3)
			.put(132L, 3)
			.build();
	
	
		
	/**
	 * Creates the instance on first use and returns the same one afterwards.
	 */
	public static TourenplanerEngine getInstance() {
		if(theInstance==null) {
			theInstance = new TourenplanerEngine();
		}		
		return theInstance;
	}
	
	/**
	 * Replaces the source and reloads all countries, regions and base lists from it synchronously.
	 */
	public void setDatasource(TourenplanerDataSource datasource) {
		this.datasource = datasource;
		loadCountriesAndRegions();		
	}
	
	public List<Country> getCountryList() {
		return countryList;
	}	

	/**
	 * 
	 * @param countryid
	 * @return Country or null
	 */
	public Country getCountry(String countryid) {
		// Linear search by equals; a null or unknown id returns null.
		for(Country value : countryList) {
			if(value.getID().equals(countryid)) {
				return value;
			}
		}		
		return null;
	}
	
	/**	 
	 * @return List of region objects. Each Region can be assigned to a Country Object with Region.getCountry()
	 */
	public List<Region> getRegionList() {
		// Builds a new list on every call, in country order and then each country's region order
		// (sorted by name when translations applied).
		List<Region> list = new ArrayList<>();
		for(Country value : countryList) {
			List<Region> regions = value.getRegions();
			list.addAll(regions);
		}
		return list;
	}
	
	/**
	 * Returns the first region with this id across all countries, or null if none matches.
	 */
	public Region getRegionByID(long id) {
		for(Country value : countryList) {
			List<Region> regions = value.getRegions();
			for(Region region : regions) {
				if(region.getID()==id) {
					return region;
				}
			}
		}
		return null;
	}

	public List<Lake> getLakelist() {
		return lakelist;
	}

	public List<River> getRiverlist() {
		return riverlist;
	}
	
	public List<Border> getBorderlist() {
		return borderlist;
	}
	
	public List<ImportVersion> getImportVersionList() {
		return importVersionList;
	}
	
	public List<Landmark> getImportantCities() {
		return importantCities;
	}
		
	public HashMap<String,String> getAuthorNames() {
		return hsAutorNames;
	}
	
	public LandmarkReplacementList getLandmarkreplacements() {
		return landmarkreplacements;
	}

	public LocationReferenceList getLocationReferences() {
		return locationreferences;
	}

	public List<LocationRegion> getLocationRegions() {
		return locationRegions;
	}

	
	public static MapList getLoadedMaps() {
		return getInstance().loadedMaps;
	}

	/**
	 * Drops every loaded map; later loads start from an empty MapList.
	 */
	public void resetLoadedMaps() {		
		this.loadedMaps = new MapList();
	}
	
	public static boolean isRegionLoaded(long regionid, String country) {
		return getInstance().loadedMaps.isRegionLoaded(regionid);
	}
		
	public static Landmark getLandmarkByID(long id) {
		return getInstance().loadedMaps.getLandmarkByID(id);
	}		
	
	public static Path getPathByID(long id) {
		return getInstance().loadedMaps.getPathByID(id);
	}
	
	/**
	 * Adds the path to the first loaded map whose region contains it and stops there; returns
	 * false when no loaded region covers the path.
	 */
	public boolean registerPath(Path path, boolean permanently) {
		for(RegionMap map : getLoadedMaps().getAllMaps()) {
			Region region = map.getRegion();
			if(region.isInRegion(path)) {
				if(permanently) {
					map.addPermanentPath(path);
				} else {
					map.addTempPath(path);
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Removes the path from every loaded map that holds it, not only from the first one.
	 */
	public void deregisterPath(Path path) {
		List<RegionMap> maps = getLoadedMaps().getMapsContainingPath(path);
		for(RegionMap map : maps) {
			map.deletePath(path);
		}
	}
	
	/** Unload Region and reload it */
	public void reloadRegion(Region region) {
		RegionMap map = loadedMaps.getMapByRegion(region.getID());
		reloadMap(map);
	}
	
	/**
	 * A null map (region not loaded) is ignored. The map is removed first so that loadRegion's
	 * containsRegion check fails and a fresh load runs.
	 */
	public void reloadMap(RegionMap map) {
		if(map == null) {
			return;
		}
		getLoadedMaps().remove(map);
		loadRegion(map.getRegion().getCountry().getID(), map.getRegion().getID(), null);
	}
		
	/**
	 * A region that fails to load is reported and skipped, so the rest still load. The total time
	 * in milliseconds is recorded under "LoadData.Map".
	 */
	public void loadAllRegions() {
		long startLoad = System.currentTimeMillis();
		
		// one region after another: loadMap skips the places and roads of the regions registered before
		for(Country country : countryList) {
			List<Region> regions = country.getRegions();
			for(Region region : regions) {
				// Regions that are already loaded are neither reloaded nor replaced.
				if(loadedMaps.containsRegion(region.getID())) {
					continue;
				}
				try {
					RegionMap map = datasource.loadMap(country.getID(), region.getID(), loadedMaps, countryList, null, null);
					getLoadedMaps().addComplete(map);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		}
		
		
		long endLoad = System.currentTimeMillis();
		AuditService.getInstance().addInformation("LoadData.Map", (double) (endLoad - startLoad), null);	
					
	}	

		
	/**
	 * 
	 * @param sCountry
	 * @param drawsettings
	 * @return 0 -> Ok<br>1 -> no landmarks at all loaded<br>2 -> No landmarks visible
	 */
	public int loadCountry(String sCountry, DrawSettings drawsettings) {
		// Only regions loaded by this call are counted. If every region of the country was already
		// loaded, count stays 0 and the result is 1. Example: two new regions with 120 landmarks,
		// all hidden by drawsettings, give count 120 and countVisible 0, so the result is 2.
		// Exceptions from loadMap are not caught here.
		int rc = 0;
		
		long count = 0;
		long countVisible = 0;
		
		for(Country country : getInstance().getCountryList()) {
			// Skips every country whose id differs from sCountry; compareTo != 0 acts as an
			// inequality test.
			if(country.getID().compareTo(sCountry) != 0) {				
				continue;
			} 
		
			List<Region> regions = country.getRegions();
			for(Region region : regions) {
				if(getLoadedMaps().containsRegion(region.getID())) {
					continue;
				}			
				RegionMap map = datasource.loadMap(sCountry, region.getID(), getLoadedMaps(), getInstance().getCountryList(), null, null);
				count += map.getLandmarkCount(null);
				countVisible += map.getLandmarkCount(drawsettings);
				getLoadedMaps().addComplete(map);
			}
		}
		
		if(count == 0) {
			rc = 1;
		} else if(countVisible == 0) {
			rc = 2;
		}
		
		return rc;
	}
	
	/**
	 * Finds the country that owns the region and loads through it. Returns null when no country
	 * has a region with this id.
	 */
	public RegionMap loadRegion(long regionid) {
		Country theCountry = null;
		outer:
		for(Country value : countryList) {
			List<Region> regions = value.getRegions();
			for(Region region : regions) {
				if(region.getID()==regionid) {
					theCountry = value;
					break outer;
				}
			}
		}
		
		if(theCountry!=null) {
			return loadRegion(""+theCountry.getID(), regionid, null);
		}
		
		return null;
	}
		
	/**
	 * When the region is already loaded, the existing map is returned and forceExtent has no
	 * effect. A failed load is printed and yields null.
	 */
	public RegionMap loadRegion(String sCountry, long regionid, Extent forceExtent) {
		try {
			if(!loadedMaps.containsRegion(regionid)) {
				RegionMap map = datasource.loadMap(sCountry, regionid, loadedMaps, countryList, forceExtent, null);
				loadedMaps.addComplete(map);
				return map;
			}
			return loadedMaps.getMapByRegion(regionid);
			
		} catch (Exception e) {			
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * When the region is already complete, both callbacks run at once on the caller's thread.
	 * Otherwise the first caller starts a worker thread and registers only its completion
	 * callback. The partial map then reaches that caller on the Swing thread. A later caller
	 * arriving during the load adds both of its callbacks to the pending list, so its partial
	 * callback also receives the complete map.
	 */
	public void loadRegionInBackground(String sCountry, long regionid, Extent focusExtent, Consumer<RegionMap> whenPartial, Consumer<RegionMap> whenComplete) {
		Consumer<RegionMap> whenPartialNonnull = whenPartial==null ? (x) -> {} : whenPartial;
		Consumer<RegionMap> whenCompleteNonnull = whenComplete==null ? (x) -> {} : whenComplete;
		
		if(loadedMaps.completedRegion(regionid)) {
			whenPartialNonnull.accept(loadedMaps.getRegion(regionid));
			whenCompleteNonnull.accept(loadedMaps.getRegion(regionid));
			return;
		}
		
		synchronized(pendingMaps) {
			// Creating the entry inside the lock makes the empty-list check below a reliable test
			// for whether a load is already running.
			List<Consumer<RegionMap>> consumers = pendingMaps.computeIfAbsent(regionid, id -> new ArrayList<>());
			if (!consumers.isEmpty()) {
				// Load has already been started.
				consumers.add(whenPartialNonnull);
				consumers.add(whenCompleteNonnull);
				return;
			}
			consumers.add(whenCompleteNonnull);
			new Thread( () -> {
				try {
					// Load region on background.
					RegionMap partial = datasource.loadMap(sCountry, regionid, loadedMaps, countryList, focusExtent, (fully) -> {
						synchronized(pendingMaps) {
							RegionMap toConsume = loadedMaps.getMapByRegion(regionid);
							// If loadedMaps already holds a map for this region, that map goes to
							// the consumers and fully is not added.
							if (toConsume == null) {
								loadedMaps.addComplete(fully);
								toConsume = fully;
							}
							// Removing the entry before calling the consumers lets a later call
							// start a new load or take the completed path.
							List<Consumer<RegionMap>> registeredForThis = pendingMaps.remove(regionid);
							for (Consumer<RegionMap> c : registeredForThis) {
								c.accept(toConsume);
							}
						}
					});
					// The partial map is added to loadedMaps and passed to the first caller on the
					// Swing event thread, not on the loader thread.
					SwingUtilities.invokeLater( () -> {
						loadedMaps.addPartial(partial);
						whenPartialNonnull.accept(partial);
					});
					
				} catch (Exception e) {
					e.printStackTrace();
					// Clearing the entry lets a later request retry the load. The callbacks
					// registered for the failed load are never called.
					synchronized(pendingMaps) {
						pendingMaps.remove(regionid);
					}
				}
			}, "load region "+sCountry+":"+regionid).start();
		}
	}

	
	/**
	 * Loads and translates the country and region lists and widens allRegionExtents, then fetches
	 * each base list in turn. Durations are recorded only when an AuditService exists.
	 */
	private void loadCountriesAndRegions() {
		long startLoadCountries = System.currentTimeMillis();
		countryList = datasource.listCountries();
		
		boolean bCountriesTranslated = false;
		for(Country country : countryList) {
			// The translation key is the prefix plus the name with spaces replaced by underscores;
			// "New Zealand" looks up "COUNTRY_New_Zealand". A missing or invalid translation keeps
			// the original name.
			String name = TPStrings.getOrNull("COUNTRY_"+country.getName().replaceAll(" ", "_"));
			if(OtherUtils.isValid(name)) {
				country.setName(name);
				bCountriesTranslated = true;
			}
			boolean bRegionTranslated = false;
			List<Region> regions = datasource.listRegions(country, null);
			for(Region region : regions) {				
				name = TPStrings.getOrNull("REGION_"+region.getName().replaceAll(" ", "_"));
				if(OtherUtils.isValid(name)) {
					region.setName(name);
					bRegionTranslated = true;
				}
			}
			// Regions are re-sorted by name only when at least one was renamed, so an untranslated
			// list keeps the data source's order.
			if(bRegionTranslated) {
				regions.sort(Comparator.comparing(Region::getName));
			}			
			for(Region region : regions) {
				// For a FileDataSource, the renaming and sorting above still apply to the listed
				// regions, but addRegion is skipped.
				if(!(datasource instanceof FileDataSource)) {
					country.addRegion(region);				
				}
				if(region.getBoundary() != null) {
					this.allRegionExtents.include(region.getBoundary().getExtent());
				}
			}
		}
		// Countries are re-sorted only when a translation changed at least one name.
		if(bCountriesTranslated) {
			countryList.sort(Comparator.comparing(Country::getName));
		}		
		long endLoadCountries = System.currentTimeMillis();
		
		long startLoadLakes = System.currentTimeMillis();
		lakelist = datasource.listLakes();
		riverlist = datasource.listRiver();
		long endLoadLakes = System.currentTimeMillis();
		
		importVersionList = datasource.listVersions();
		
		long startLoadBorder = System.currentTimeMillis();
		borderlist = datasource.listBorders();
		long endLoadBorder = System.currentTimeMillis();
		
		
		long startLoadRegionborder = System.currentTimeMillis();		
		long endLoadRegionborder = System.currentTimeMillis();
		
		importantCities = datasource.listImportantCities();
		
		if(AuditService.getInstance() != null) {
			AuditService.getInstance().addInformation("LoadData.Countries", (double) (endLoadCountries - startLoadCountries), null);
			AuditService.getInstance().addInformation("LoadData.Lakes", (double) (endLoadLakes - startLoadLakes), null);
			AuditService.getInstance().addInformation("LoadData.Borders", (double) (endLoadBorder - startLoadBorder), null);
			AuditService.getInstance().addInformation("LoadData.Regionborders", (double) (endLoadRegionborder - startLoadRegionborder), null);
		}
		
		hsAutorNames = datasource.getAuthorNames();
		
		landmarkreplacements = datasource.listLandmarkReplacements();
		
		locationreferences = datasource.listLocationReferences();
		
		locationRegions = datasource.listLocationRegions();
		
		passList = datasource.listPaesse();
	}
	
	public Region getRegion(long regionid) {
		for(Country country : countryList) {			
			List<Region> regions = country.getRegions();
			for(Region region : regions) {
				if(regionid == region.getID()) {
					return region;
				}
			}			
		}
		return null;
	}
	
	/**
	 * Returns the first region containing the position, in country and region order, so when
	 * regions overlap the one listed earlier wins. Returns null when no region contains it.
	 */
	public Region guessRegionFromPosition(Position3D pos) {
		for(Country country : countryList) {			
			List<Region> regions = country.getRegions();
			for(Region region : regions) {
				if(region.isInRegion(pos)) {
					return region;
				}
			}			
		}
		return null;
	}
	
	/**
	 * The order matters: the pass JSON, qduser.xml, base data files and region map files are
	 * written before version.xml, which reads their sizes from disk. The base data map also
	 * supplies the keys that version.xml lists.
	 */
	public void serialize(String dir, boolean bSplit, long version) {
		dir = getOrCreateVersionDir(dir, version);
		Iterable<RegionMap> maps = loadedMaps.getAllMaps();
		serializePaesseJson(maps, dir);
		List<String[]> authorstatistics = datasource.getAuthorStatistics();
		
		serializeQdUser(dir, authorstatistics);
		
		List<String[]> newstatistics = getNewStatitics(authorstatistics);
		
		Map<String,Object> stammdaten = serializeStammdaten(dir, version, authorstatistics, newstatistics);
		
		serializeRegionMaps(version, dir, maps);
		
		serializeVersionXml(dir, bSplit, version, maps, stammdaten);
	}
	/**
	 * Appends a separator if it is missing, then the version and a separator: "out" with version 7
	 * becomes "out/7/" on a slash-separator system. mkdir creates only the last directory level.
	 */
	private String getOrCreateVersionDir(String dir, long version) {
		if(!dir.endsWith(""+File.separatorChar)) {
			dir = dir + File.separatorChar;
		}
		dir = dir + version + File.separatorChar;
		File fdir = new File(dir);
		if(!fdir.exists()) {
			fdir.mkdir();
		}
		return dir;
	}



	private void serializeRegionMaps(long serialID, String dir, Iterable<RegionMap> maps) {
		for(RegionMap regionMap : maps) {
			// For export versions 5 and above, every path of the loaded map gets its height mode
			// set to its import version id. This changes the in-memory objects as well.
			if(serialID >= 5) { 
				List<Path> paths = regionMap.getAllPaths();
				for(Path path: paths) {
					path.setHeightmode(path.getImportVersionID());
				}
			}
			
			// Add forced split for large regions:
			int splitLevel = getSplitLevelForRegion(regionMap.getRegion().getID());
			LOG.debug("SplitLevel {} for region: {}", splitLevel, regionMap.getRegion().getID());
			// An empty split key gives "<id>.gz". Any other key k gives "<id>_k.gz"; region 42
			// with key k becomes "42_k.gz".
			List<MapSplitter> splits = new MapSplitter(regionMap).toFixedSplits(splitLevel);
			for(MapSplitter split : splits) {
				String sMapIndex = split.key;
				de.elbelio.tourenplaner.common.map.Map splitMap = split.buildSerializableMap();
				LOG.info("Split {} region {} ({}) Key {}: L {}, P {}", splits.size(), regionMap.getRegion().getName(),
						regionMap.getRegion().getID(), split.key, splitMap.landmarks.size(), splitMap.paths.size());

			    String simplefilename = regionMap.getRegion().getID() + (sMapIndex.isEmpty()?"":"_"+sMapIndex) + ".gz";		    
				String filename = dir+simplefilename;
				// When the database holds rows for this file name, their strings are written as a
				// second object after the map. This changes the file bytes, so replaceExistingFile
				// copies it again.
				List<String> forceFileUpdateData = addForceFileUpdateInfo(simplefilename);
								
				try {
					// The data is written to a temporary file in the same directory and copied
					// over the target only if the bytes differ, so files with unchanged content
					// are left untouched.
					File tempfile = File.createTempFile("~qd", ".tmp", new File(dir));
					ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(tempfile)));
					out.writeObject(splitMap);
					if(forceFileUpdateData != null) {
						out.writeObject(forceFileUpdateData);
					}
					out.close();
					replaceExistingFile(filename, tempfile);
					LOG.debug("Write region {} {}", simplefilename, tempfile.getName());
					tempfile.delete();
				} catch (Exception e) {					
					LOG.error("Fehler beim Schreiben von: {}", filename);					
					e.printStackTrace();
				}
			}
		}
	}

	private void serializeVersionXml(String dir, boolean bSplit, long serialID, Iterable<RegionMap> maps, Map<String,Object> stammdaten) {
		LOG.info("Writing {}", "version.xml");
		
		try {
			OutputStreamWriter fXMLOut = new OutputStreamWriter(new FileOutputStream(dir+"version.xml"), StandardCharsets.UTF_8);
			
			StringBuilder sb = new StringBuilder().append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>").append(TourenplanerApp.LINEFEED)
				.append("<qdtp_data>").append(TourenplanerApp.LINEFEED)
				.append("<currentversion>").append(serialID).append("</currentversion>").append(TourenplanerApp.LINEFEED)
				.append("<feedbackurl>").append("http://www.planner-host.example/TPServer/Feedback?").append("</feedbackurl>").append(TourenplanerApp.LINEFEED);
			fXMLOut.write(sb.toString());
			
			String filename = dir+"paesse.json.gz";
			// These two entries use id 0. File.length returns 0 for a file that does not exist, so
			// a missing file is listed with size 0.
			writeFileInfo(fXMLOut, filename, "paesse.json.gz", 0);
			
			filename = dir+"elbelio.de.kmz";
			writeFileInfo(fXMLOut, filename, "elbelio.de.kmz", 0);
				
			for(String key : stammdaten.keySet()) {
				// Export version 4 leaves out "versions", matching the file that
				// serializeStammdaten skips for that version.
				if(serialID == 4 && "versions".equals(key)) {
					continue;
				}
				filename = dir+key+".gz";	
				writeFileInfo(fXMLOut, filename, key, 0);
			}
			
			// Without splitting, there is one entry per loaded map, named "<id>.gz", with the
			// region id as id. With splitting, the directory is scanned instead, which picks up
			// every .gz file present, including files not written by this run.
			if(!bSplit) {
				for(RegionMap map : maps) {
					filename = dir+map.getRegion().getID()+".gz";	
					writeFileInfo(fXMLOut, filename, map.getRegion().getID()+".gz", map.getRegion().getID());
				}
			} else {
				for(File datafile : Nullsafe.iterable(new File(dir).listFiles(f -> f.getName().endsWith(".gz")))) {
					String datafilename = datafile.getName();
					
					boolean isStammdaten = "paesse.json.gz".equals(datafilename);
					for(String key : stammdaten.keySet()) {
						if(datafilename.equals(key+".gz")) {
							isStammdaten = true;
						}
					}
					if(isStammdaten) {
						continue;
					}
					
					LOG.debug("write {} to version.xml ", datafilename);
					// The id is the text before the first underscore, otherwise the name minus
					// ".gz": "42_3.gz" and "42.gz" both give "42".
					int idx = datafilename.indexOf('_');
					String sRegion;
					if(idx>0) {
						sRegion = datafilename.substring(0, idx);
					} else {
						sRegion = datafilename.substring(0, datafilename.length()-3);
					}
						
					sb = new StringBuilder().append("<file_info>")
						.append("<name>").append(datafilename).append("</name>")
						.append("<id>").append(sRegion).append("</id>")
						.append("<size>").append(datafile.length()+"").append("</size>")
						.append("</file_info>").append(TourenplanerApp.LINEFEED);
					fXMLOut.write(sb.toString());
					
				}
			}
			
			fXMLOut.write("</qdtp_data>");
			fXMLOut.write(TourenplanerApp.LINEFEED);
			fXMLOut.close();
			
		} catch (Exception e) {		
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> serializeStammdaten(String dir, long serialID, List<String[]> authorstatistics, List<String[]> newstatistics) {
		// ImmutableMap keeps insertion order, so files and version.xml entries follow this order.
		// It rejects null values, so every list must be loaded or the builder throws before any
		// base data file is written. "authorstats" holds the three-column copies; "authorstatsnew"
		// holds the full rows.
		ImmutableMap<String, Object> stammdaten = ImmutableMap.<String,Object>builder()
			.put("country", countryList)
			.put("lake", lakelist)				
			.put("versions", importVersionList)
			.put("border", borderlist)	
			.put("authors", hsAutorNames)
			.put("landmarkreplacements", landmarkreplacements)
			.put("authorstats", newstatistics)
			.put("authorstatsnew", authorstatistics)	
			.put("locationreferences", locationreferences)
			.put("locationRegions", locationRegions)
			.put("rivers", riverlist)
			.put("importantcities", importantCities)
			.build();
		
		File fDir = new File(dir);		
		for(Iterator<Map.Entry<String, Object>> iterator = stammdaten.entrySet().iterator(); iterator.hasNext();) {			
			Map.Entry<String, Object> entry = iterator.next();
			
			if(serialID == 4 && "versions".equals(entry.getKey())) {
				continue;
			}
			
			String filename = dir+entry.getKey()+".gz";
			try {
				File tempfile = File.createTempFile("~qd", ".tmp", fDir);
				ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(tempfile)));
								
				out.writeObject(entry.getValue());
				out.close();
				replaceExistingFile(filename, tempfile);
				LOG.info("Write base data {}", filename);
				tempfile.delete();
			} catch (Exception e) {
				LOG.error("Fehler beim Schreiben von: " + filename);
				e.printStackTrace();
			}  
		}
		
		return stammdaten;
	}
	
	

	/**
	 * Copies the first three columns of each row; a row with fewer than three entries throws
	 * ArrayIndexOutOfBoundsException. Example: [name, credits, x, id] becomes [name, credits, x].
	 */
	private List<String[]> getNewStatitics(List<String[]> authorstatistics) {
		List<String[]> newstatistics = new ArrayList<>();
		for(String[] stat : authorstatistics) {
			String[] newstat = new String[3];
			newstat[0] = stat[0];
			newstat[1] = stat[1];
			newstat[2] = stat[2];
			newstatistics.add(newstat);
		}
		return newstatistics;
	}

	/**
	 * Writes one entry per statistics row that has at least four columns and an id in column 3
	 * that is neither null nor "0". The name in column 0 is trimmed and XML-escaped; the id and
	 * the credits from column 1 are written as they are.
	 */
	private void serializeQdUser(String dir, List<String[]> authorstatistics) {
		LOG.info("Write qduser.xml");
		try {
			OutputStreamWriter fXMLOut = new OutputStreamWriter(new FileOutputStream(dir+"qduser.xml"), StandardCharsets.UTF_8);
			fXMLOut.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>");
			fXMLOut.write(TourenplanerApp.LINEFEED);
			fXMLOut.write("<userstatistics>");
			fXMLOut.write(TourenplanerApp.LINEFEED);
			for(String[] userinfo : authorstatistics) {
				if(userinfo.length < 4) continue;
				if(userinfo[3] == null || "0".equals(userinfo[3])) {
					continue;
				}					
				fXMLOut.write("   <qduser>");
				fXMLOut.write(TourenplanerApp.LINEFEED);
				fXMLOut.write("      <name>");
				fXMLOut.write(XmlEscapers.xmlContentEscaper().escape(userinfo[0].trim()));
				fXMLOut.write("</name>");
				fXMLOut.write(TourenplanerApp.LINEFEED);
				fXMLOut.write("      <qdid>");
				fXMLOut.write(userinfo[3]);
				fXMLOut.write("</qdid>");
				fXMLOut.write(TourenplanerApp.LINEFEED);
				fXMLOut.write("      <credits>");
				fXMLOut.write(userinfo[1]);
				fXMLOut.write("</credits>");
				fXMLOut.write(TourenplanerApp.LINEFEED);
				fXMLOut.write("   </qduser>");
				fXMLOut.write(TourenplanerApp.LINEFEED);
			}
			fXMLOut.write("</userstatistics>");
			fXMLOut.write(TourenplanerApp.LINEFEED);
			fXMLOut.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * Collects every named pass landmark from all maps, sorts them by altitude from highest to
	 * lowest (2400, 1800 and 2100 become 2400, 2100, 1800) and writes the list as gzipped JSON.
	 * String.getBytes without an argument uses the platform default charset. Errors are only
	 * logged.
	 */
	private void serializePaesseJson(Iterable<RegionMap> maps, String dir) {
		LOG.info("Write paesse.json.gz");
		
		List<Map.Entry<PassInfo, Double>> withHeight = new ArrayList<>();
		
		for(RegionMap map : maps) {
			withHeight.addAll(map.getAllLandmarks().stream()
				.filter(lm -> OtherUtils.isValid(lm.getName())).filter(Landmark::isPass)
				.map(lm -> {
					long regionId = map.getRegion().getID();
					return Maps.immutableEntry(
						new PassInfo(lm.getName(), lm.getId(), regionId, lm.getAlternativenames()), lm.getAltitude());
				})
				.collect(Collectors.toList()));
		}
		List<PassInfo> paesse = withHeight.stream()
			.sorted(Ordering.natural().reverse().onResultOf(Map.Entry::getValue))
			.map(Map.Entry::getKey).collect(Collectors.toList());

		String json = new Gson().toJson(paesse);
				
		String filename = dir+"paesse.json.gz";
		File tempfile = new File(filename+".tmp");		
		
		try {
			BufferedOutputStream out = new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(tempfile)));
			out.write(json.getBytes());
			out.close();
			replaceExistingFile(filename, tempfile);
		} catch (Exception ex) {
			LOG.info(ex.getMessage());
		}		
	}
	/**
	 * Copies when the target is missing, its length differs, or its bytes differ. The length test
	 * comes first, so contents are compared only for files of equal size.
	 */
	private void replaceExistingFile(String filename, File tempfile) {
		File outfile = new File(filename);
		if((!outfile.exists()) || (outfile.length() != tempfile.length()) || !sameContent(outfile, tempfile)) {
			FileCopy.copyFile(tempfile.getAbsolutePath(), filename);
		}
	}

	/**
	 * An I/O error counts as different content, which forces a copy.
	 */
	private static boolean sameContent(File a, File b) {
		try {
			return Files.equal(a, b);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Queries only when the source is a DBDataSource, with rows ordered by ID. Returns null when
	 * there are no rows, for any other source, or on error, and the caller then writes no second
	 * object.
	 */
	private List<String> addForceFileUpdateInfo(String simplefilename) {
		List<String> forceFileUpdateData = null;
		try {
			if(datasource != null && datasource instanceof DBDataSource) {
				DBDataSource dbdatasource = (DBDataSource)datasource;
				PreparedStatement stmt = dbdatasource.con.prepareStatement("SELECT RandomText FROM ForceFileUpdate WHERE "
			    		+ "Filename = ? ORDER BY ID");
				stmt.setString(1, simplefilename);
			    ResultSet rset = stmt.executeQuery();
			    while(rset.next()) {
			    	if(forceFileUpdateData == null) {
			    		forceFileUpdateData = new ArrayList<>();
			    	}
			    	String val = rset.getString(1);
			    	forceFileUpdateData.add(val);
			    }
			    rset.close();
			    stmt.close();
			}
		} catch (Exception e) {			
			e.printStackTrace();
		}
		return forceFileUpdateData;
	}

	/**
	 * The size comes from File.length and is 0 for a missing file. The name is inserted without
	 * XML escaping.
	 */
	private void writeFileInfo(OutputStreamWriter fXMLOut, String file, String name, long id) throws Exception {
		File testfile = new File(file);		
		StringBuilder sb = new StringBuilder().append("<file_info>")
			.append("<name>").append(name).append("</name>")
			.append("<id>").append(id).append("</id>")
			.append("<size>").append(testfile.length()).append("</size>")
			.append("</file_info>").append(TourenplanerApp.LINEFEED);
		fXMLOut.write(sb.toString());
	}

	public Pathlike findExistingPath(Path refpath, double tolerance) {
		return loadedMaps.findExistingPath(refpath, tolerance);
	}

	/**
	 * Looks up the fixed table: region 107 gives 4, and an id not in the table gives 0.
	 */
	public static int getSplitLevelForRegion(long regionID) {
		return regionSplitLevels.getOrDefault(regionID, 0);
	}

	/**
	 * Filled from datasource.listPaesse during setDatasource. paesse.json.gz is built separately
	 * from the landmarks of the loaded maps.
	 */
	public List<PassInfo> getPassList() {
		return passList;
	}
	
}
