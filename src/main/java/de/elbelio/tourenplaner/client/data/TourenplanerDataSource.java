/*
 * Contract for the client's map data store. It opens and closes the store and loads a region map.
 * It lists countries, regions, lakes, rivers, borders, cities, passes and location data. It
 * changes single attributes of landmarks and paths by id, hands out new ids, reads author
 * statistics, stores feedback and lists import versions.
 */
package de.elbelio.tourenplaner.client.data;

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
import de.elbelio.tourenplaner.common.map.PassInfo;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.common.map.RegionMap;
import de.elbelio.tourenplaner.common.map.River;

import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

public interface TourenplanerDataSource
{
	boolean open(boolean writable);
	void close();

	/**
	 * Returns the map and also takes a callback for it, so a caller can receive the map both ways.
	 */
	RegionMap loadMap(String name, long version, MapList mapList, List<Country> countries, Extent area, Consumer<RegionMap> whenCompletely);

	List<Country> listCountries();
	List<Region> listRegions(Country country, List<String> polylines);
	List<Lake> listLakes();
	List<River> listRiver();
	List<Border> listBorders();
	List<Landmark> listImportantCities();

	LandmarkReplacementList listLandmarkReplacements();
	LocationReferenceList listLocationReferences();
	List<LocationRegion> listLocationRegions();

	List<PassInfo> listPaesse();

	/**
	 * Each setter changes one attribute of the landmark or path with the given id and reports the
	 * outcome as a boolean instead of a checked exception.
	 */
	boolean setLandmarkSize(long id,int size);
	boolean setLandmarkHeight(long id,int heigth, String heightType);
	boolean setLandmarkName(long id, String name, String language);
	boolean setPathState(long id, int state);
	boolean setPathFerry(long id, int ferry);
	boolean setPathOneWay(long id, int oneway);
	boolean setPathForbidden(long id, int forbidden);
	boolean setPathExcludeFromRouting(long id, int excluded);
	boolean setPathAuthor(long id, String author);
	boolean setPathPriority(long id, int priority);

	/**
	 * Return int ids for new entries.
	 */
	int getNextOrtsID();
	int getNextPathID();

	/**
	 * Unlike the other list methods, this one declares a checked exception, so callers must handle
	 * failure.
	 */
	List<Region> loadAllRegions(List<String> polylines) throws Exception;

	/**
	 * Statistics come back as one string array per row.
	 */
	List<String[]> getAuthorStatistics();
	HashMap<String,String> getAuthorNames();

	/**
	 * FeedbackInfo's toString(long) and fromString define its line format with a submitter id.
	 */
	void saveFeedbackInfo(FeedbackInfo info);

	List<ImportVersion> listVersions();
}
