/*
 * Exports the route network from the database into zipped KML (KMZ) files. It writes one file of
 * boundary locations and one file of all passes. It writes one data file per country or region,
 * cut into four quarter files when that entry is marked for splitting, plus index files of network
 * links. generateAll runs a fixed sequence: open statements, override the static defaults from
 * user settings, build and sort the laender list, write every file, then close. All writers share
 * the static fKmlOut, which createTempFileAndOutputStreamWriter points at a fresh zip entry before
 * each file and closeKml finishes. Files go under rootdir, but the links inside them point to
 * serverdir.
 */
package de.elbelio.tourenplaner.tools;

import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.client.data.AccessDataSource;
import de.elbelio.tourenplaner.client.data.DBDataSource;
import de.elbelio.tourenplaner.common.map.Country;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.common.util.FileCopy;
import de.elbelio.tourenplaner.common.util.FormatUtils;
import de.elbelio.tourenplaner.common.util.Nullsafe;
import de.elbelio.tourenplaner.common.util.OtherUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KMLGenerate {
	
	/**
	 * Default output directory, used when no directory is passed to the constructor. Every file
	 * name is built by plain string concatenation with this value.
	 */
	private String rootdir = "C:\\QD\\server\\data\\ge";
	private static final Logger LOG = LoggerFactory.getLogger(KMLGenerate.class);
	
	/**
	 * Writer for whichever KMZ is currently being built; every write helper appends to it. It only
	 * refers to a usable stream between createTempFileAndOutputStreamWriter and closeKml, so only
	 * one file can be in progress at a time.
	 */
	private static  OutputStreamWriter fKmlOut = null;
	private static DBDataSource dataSource = new AccessDataSource();
	/**
	 * Opened in connectDB on one connection. stmt runs the pass, place, route and region-list
	 * queries, and stmtRegion runs the region and location queries. Keeping them apart matters
	 * because processRegionen iterates a stmtRegion result while processRegion queries on stmt. A
	 * JDBC Statement closes its open ResultSet when it executes a new query, so sharing one
	 * statement would end the outer loop.
	 */
	private static Statement stmt = null,stmt2 = null,stmt3 = null,stmtRegion = null;
	/**
	 * Base of every href written into network links; fillConfigSetsFromSettings may replace it and
	 * ensures the trailing slash that getQdFileName relies on.
	 */
	private static String serverdir = "http://www.tourplan.example/data/ge/";

	/**
	 * One export unit: a whole country (regionId null) or one region of a country. countryName and
	 * regionName hold makeAsciiName output and become parts of file names, while display names are
	 * looked up again from the engine.
	 */
	private class KmlCountryInfo {
		private final String countryId;
		private final String countryName;
		private final Long regionId;
		private final String regionName;
		/**
		 * True when the unit is written as four quarter files with suffixes _1 to _4 instead of a
		 * single file.
		 */
		private final boolean split;
		
		
		public KmlCountryInfo(final String countryId, final String countryName, final Long regionId, final String regionName,
				final boolean split) {
			this.countryId = countryId;
			this.countryName = countryName;
			this.regionId = regionId;
			this.regionName = regionName;
			this.split = split;
		}
	}
	
	/**
	 * Country IDs whose entries are created per region and whose index lists regions; replaced by
	 * the setting when it is valid.
	 */
	private static Set<String> regionCountries = new HashSet<>(Arrays.asList("D"));
	/**
	 * Country IDs written as four quarters when they are not region countries.
	 */
	private static Set<String> splitCountries = new HashSet<>(Arrays.asList("A", "CH", "F", "I"));
	/**
	 * Region IDs written as four quarters; only consulted for regions of countries in
	 * regionCountries.
	 */
	private static Set<Long> splitRegionIds = new HashSet<>(Arrays.asList(106L, 107L, 108L));
	
	/**
	 * Empty means writeCountriesAndDistricts exports every entry; otherwise only entries whose
	 * countryId is listed (uppercased by fillStringSetting).
	 */
	private static Set<String> toBeExported = new HashSet<>();

	

	
	
	/**
	 * Filled by createCountryKmlInfos and sorted by country name, then region name, so all entries
	 * of one country are adjacent. Several loops emit one item per country by comparing countryId
	 * with the previous entry, which depends on that ordering.
	 */
	private final List<KmlCountryInfo> laender = new ArrayList<KmlCountryInfo>();
	
	/**
	 * First argument is the root directory (absent keeps the default), second the settings
	 * directory, defaulting to the absolute path of the working directory. UserSettings must be
	 * initialised before generateAll, because fillConfigSetsFromSettings reads it.
	 */
	public static void main(String[] args) throws Exception {
		KMLGenerate generate = new KMLGenerate(args.length > 0 ? args[0] : null);
		String dir = args.length > 1 ? args[1] : null;
		if (Nullsafe.hasText(dir)) {
			UserSettings.init(dir);
		}
		else {
			UserSettings.init(new File(".").getAbsolutePath());
		}
		generate.generateAll();
	}
	
	public KMLGenerate(final String rootdir)
	{
		// A null argument keeps the field default; an empty string is not null and would replace
		// it.
		if (rootdir != null) {
			this.rootdir = rootdir;
		}
		// Temp files are created inside rootdir, so the directory has to exist before the first
		// write.
		this.rootdir = OtherUtils.addDelimiter(this.rootdir);
		OtherUtils.createNotExistingDirectory(this.rootdir);
	}

	public void generateAll () throws Exception
	{
		// The data source opened here is also handed to the engine in createCountryKmlInfos, so
		// connecting must come first.
		connectDB();
		// Settings must be read before createCountryKmlInfos, because the split flags are copied
		// from the sets when the entries are built.
		fillConfigSetsFromSettings();
		createCountryKmlInfos();
		writeLocationsKML();
		writePaesseKML();
		writeCountriesAndDistricts();
		// Every writer calls System.exit(-99) on an exception, so this point and closeDB are
		// reached only when every file was written.
		LOG.info("All files generated");
		closeDB();
	}
	
	private void fillConfigSetsFromSettings() {
		UserSettings settings = UserSettings.getInstance();
		// Each set is replaced only when its setting holds a valid value; otherwise the static
		// defaults above stay in effect.
		fillStringSetting(settings.key_KMLEXP_REGIONCOUNTRIES, regionCountries);
		fillStringSetting(settings.key_KMLEXP_SPLITCOUNTRIES, splitCountries);
		fillLongSetting(settings.key_KMLEXP_SPLITREGIONS, splitRegionIds);
		fillStringSetting(settings.key_KMLEXP_SELECTEDCOUNTRIES, toBeExported);
		
		String dir = settings.key_KMLEXP_SERVERDIR.get();
		if (OtherUtils.isValid(dir)) {
			// A configured value ending in "/ge" becomes "/ge/", so links can append the file name
			// directly.
			serverdir = dir.endsWith("/") ? dir : dir + "/";
		}
		
		LOG.info("Export GE data for server directory {}", serverdir);

	}

	/**
	 * The set is cleared and refilled only for a valid setting. Each comma-separated item is
	 * uppercased and then trimmed, so " ch,a " yields {"CH", "A"}, and duplicates collapse because
	 * the target is a set.
	 */
	private void fillStringSetting(UserSettings.StringKey key, Set<String> settingInfo) {
		String setting = key.get();
		if (OtherUtils.isValid(setting)) {
			settingInfo.clear();
			String[] values = setting.split(",");
			for (String value : values) {
				settingInfo.add(value.toUpperCase().trim());
			}
		}
	}
	
	/**
	 * Items are trimmed and parsed as long, so "106, 107" yields {106, 107}. A non-numeric item,
	 * including an empty one as in "106,,107", throws NumberFormatException. That exception
	 * propagates through generateAll after the set has already been cleared.
	 */
	private void fillLongSetting(UserSettings.StringKey key, Set<Long> settingInfo) {
		String setting = key.get();
		if (OtherUtils.isValid(setting)) {
			settingInfo.clear();
			String[] values = setting.split(",");
			for (String value : values) {
				long id = Long.parseLong(value.trim());
				settingInfo.add(id);
			}
		}
	}

	private void writeCountriesAndDistricts() {
		// Distrikte schreiben
		for (KmlCountryInfo info : laender.stream().filter((land) -> toBeExported.isEmpty() || toBeExported.contains(land.countryId))
					.collect(Collectors.toList())) {
			writeElbelioKML(info);
			// Only split countries without regions get a country index with quarter links. For
			// split regions, the quarter links go into the region-country index via
			// writeCountrySplitRegionkml instead.
			if (info.split && info.regionId == null) {
				writeElbelioCountryKml(info.countryId, info.countryName);
			}
		}
		// Regionen schreiben
		String lastCountryId = null;
		// Because laender is sorted, the lastCountryId check writes one region-country index per
		// country even though the country has one entry per region.
		for (KmlCountryInfo info : laender.stream().filter((land) -> regionCountries.contains(land.countryId))
				.collect(Collectors.toList())) {
			if (!info.countryId.equals(lastCountryId)) {
				writeElbelioRegionCountryKml(info);
				lastCountryId = info.countryId;
			}
		}
		writeQuaedlichCountryLinkKml(); // Linkdatei auf alle Länder
	}

	/*
	'******************************************
	' Schreibt die Linkdatei auf alle Länder
	'******************************************
	*/
	private void writeQuaedlichCountryLinkKml()
	{
		LOG.info("writeElbelioCountrylinkKml");
		try{
			// Written under a fixed name in rootdir, unlike the other files, which go through
			// getQdFileName.
			String filename = rootdir + "pass-portal.example.kmz";
	        File tempfile = createTempFileAndOutputStreamWriter();
	        writeCountryHeader();
	        StringBuilder sb = new StringBuilder().
	        		append("<Folder>\r\n").
	        		append("    <name>pass-portal.example - erfasste Daten nach Ländern</name>\r\n").
	        		append("    <visibility>0</visibility>\r\n").
	        		append("    <open>1</open>\r\n");
	        String lastCountryId = null;
	        // Iterates all entries regardless of toBeExported. The sorted order and the
	        // lastCountryId check give one link per country, in country-name order.
	        for (KmlCountryInfo info : laender) {
	        	if (!info.countryId.equals(lastCountryId)) {
	        		Country country = TourenplanerEngine.getInstance().getCountry(info.countryId);
	        		// The target name is the country's base file. For an unsplit country without
	        		// regions it is the data file itself. For a split or region country, it is the
	        		// index written by writeElbelioCountryKml or writeElbelioRegionCountryKml.
	        		sb.append("    <NetworkLink>\r\n").
						append("        <name>").append(country.getName()).append("</name>\r\n").
						append("        <visibility>0</visibility>\r\n").
						append("        <Url>\r\n").
						append("            <href>").append(getQdFileName(serverdir, info.countryName)).append("</href>\r\n").
						append("        </Url>\r\n").
						append("        <refreshInterval>0</refreshInterval>\r\n").
						append("    </NetworkLink>\r\n");
	        		lastCountryId = info.countryId;
	        	}
	        }
			// This file has no Document element, so it closes Folder and kml itself instead of
			// calling writeFooter.
			sb.append("</Folder>").append("</kml>");
			fKmlOut.write(sb.toString());
	        closeKml();
            // Das erzeugte Dokument in die Zieldatei kopieren
            createOutputFile(filename, tempfile);
		}
		catch (Exception e){
    		e.printStackTrace();
    		System.exit(-99);
		}
	}
	
	/**
	 * Writes the index of a split country: a Split folder with the two dividing lines, then one
	 * link per quarter. The quadrant labels follow the numbering in writeElbelioKML: 1 is lower
	 * left (SW), 2 upper left (NW), 3 lower right (SO), 4 upper right (NO). Only the SO link
	 * carries an open element.
	 */
	private void writeElbelioCountryKml(String id, String name) {
		Country country = TourenplanerEngine.getInstance().getCountry(id);
		LOG.info("writeElbelioCountryKml {}", country.getName());
		try{
			String filename = getQdFileName(rootdir, name);
	        File tempfile = createTempFileAndOutputStreamWriter();
	        writeCountryHeader();
	        StringBuilder sb = new StringBuilder().
	        		append("<Document>\r\n").
	        		append("    <name>Streckennetz in ").append(country.getName()).append("</name>\r\n").
	        		append("    <open>1</open>\r\n");

			fKmlOut.write(sb.toString());
			// A null region makes getRegionExtent use the country extent, the same extent
			// writeElbelioKML used to cut the quarters, so the lines match the quarter borders.
			writeSplitterToKml(id, null);
			writeSplitLinksToKml(name, country.getName(), "NW", 2, false);
			writeSplitLinksToKml(name, country.getName(), "NO", 4, false);
			writeSplitLinksToKml(name, country.getName(), "SW", 1, false);
			writeSplitLinksToKml(name, country.getName(), "SO", 3, true);
			
			writeFooter(fKmlOut);
	        closeKml();
            // Das erzeugte Dokument in die Zieldatei kopieren
            createOutputFile(filename, tempfile);
		}
		catch (Exception e){
    		e.printStackTrace();
    		System.exit(-99);
		}
	}

	/**
	 * Half the width and height of the margin-widened extent locate the centre lines. For an
	 * extent from x 5 to 11 and y 45 to 49, width is 3 and height is 2, so the lines run at x 8
	 * and y 47.
	 */
	private void writeSplitterToKml(String countryId, Long regionId) throws IOException {
		StringBuilder sb = new StringBuilder().
			      			append("    <Folder>\r\n").
			      			append("        <name>Split</name>\r\n");
		fKmlOut.write(sb.toString());
		Extent regionextent = getRegionExtent(countryId, regionId);
		double width = (regionextent.getUr().getX() - regionextent.getLl().getX())/2.0;
		double height = (regionextent.getUr().getY() - regionextent.getLl().getY())/2.0;
		writeSplitToKml(regionextent, width, height);
		fKmlOut.write("    </Folder>\r\n");
	}
	
	/**
	 * Closing the writer also closes the underlying ZipOutputStream, which completes the entry and
	 * writes the zip directory. Without it, the temp file is not a readable archive and its
	 * length, used by createOutputFile, is not final.
	 */
	private void closeKml() throws IOException {
		if (fKmlOut != null) {
			fKmlOut.close();
		}
	}
	
	/**
	 * asciiName only forms the href file name via getQdFileName with the quarter index. name plus
	 * quadrant is the label shown, such as "Tirol NW".
	 */
	private void writeSplitLinksToKml(String asciiName, String name, String quadrant, int index, boolean addOpenTag) throws IOException {
		StringBuilder sb= new StringBuilder().
				append("    <NetworkLink>\r\n").
				append("        <name>").append(name).append(" ").append(quadrant).append("</name>\r\n").
				append("        <visibility>0</visibility>\r\n");
		if (addOpenTag) {
			sb.append("        <open>1</open>\r\n");
		}
		sb.append("        <Url>\r\n");
		sb.append("            <href>").append(getQdFileName(serverdir, asciiName, index)).append ("</href>\r\n");
		sb.append("        </Url>\r\n");
		sb.append("        <refreshInterval>0</refreshInterval>\r\n");
		sb.append("    </NetworkLink>\r\n");
		fKmlOut.write(sb.toString());
	}

	private String getQdFileName(String dir, String name) {
		 // Produces dir + "quaeldich_" + name + ".kmz". dir is inserted verbatim, so it must
		 // already end with a delimiter, which the constructor and fillConfigSetsFromSettings
		 // ensure for rootdir and serverdir.
		 return String.format("%squaeldich_%s.kmz", dir, name);
	}
	
	private String getQdFileName(String dir, String name, int index) {
		// Appends the quarter number before delegating, so name "Tirol" with index 3 becomes
		// "quaeldich_Tirol_3.kmz".
		return getQdFileName(dir, String.format("%s_%d", name, index));
	}


	/*
	'******************************************
	' Schreibt die Länderdatei mit Links auf die Regionen
	'******************************************
	 */
	private void writeElbelioRegionCountryKml(KmlCountryInfo info) {
		// Writes the index of a region country: for each of its regions, either a folder with
		// dividing lines and four quarter links (split regions) or a single link to the region
		// file. The file takes the country's ASCII name, so writeQuaedlichCountryLinkKml's link
		// for this country resolves to it.
		Country country = TourenplanerEngine.getInstance().getCountry(info.countryId);
		LOG.info("writeElbelioRegionCountryKml {}", country.getName());
		try{
			String filename = getQdFileName(rootdir, info.countryName);
	        File tempfile = createTempFileAndOutputStreamWriter();
	        writeCountryHeader();
	        StringBuilder sb = new StringBuilder().
	        		append("<Document>\r\n").
	        		append("    <name>Streckennetz in ").append(country.getName()).append("</name>\r\n").
	        		append("    <visibility>0</visibility>\r\n").
	        		append("    <open>1</open>\r\n");

			fKmlOut.write(sb.toString());
			// Regionen-Splitlinks rausschreiben
			for (KmlCountryInfo ci : laender.stream().filter((land) -> land.countryId.equals(info.countryId)).collect(Collectors.toList())) {
				// The display name comes from the engine's region list, while ci.regionName
				// (ASCII) builds the href. The lookup yields "" when the ID is not found.
				String regionName = getRegionName(country, ci.regionId);
				LOG.info("writeElbelioRegionCountryKml {} {}", country.getName(), regionName);
				if (ci.split) {
					writeCountrySplitRegionkml(ci.countryId, ci.regionId, regionName, ci.regionName);
				}
				else {
					writeCountryRegionkml(regionName, ci.regionName);
				}
			}
			
			writeFooter(fKmlOut);
	        closeKml();
            // Das erzeugte Dokument in die Zieldatei kopieren
            createOutputFile(filename, tempfile);
		}
		catch (Exception e){
    		e.printStackTrace();
    		System.exit(-99);
		}
	}

	private String getRegionName(Country country, long regionId) {
		// The Long argument is unboxed at the call, and IDs are compared as primitive longs; no
		// match gives an empty string rather than null.
		return country.getRegions().stream().filter((region) -> region.getID() == regionId).map((region) -> region.getName()).findFirst().orElse("");
	}
	
	/**
	 * Opens only the kml element with namespaces; callers must add their own Document or Folder
	 * and close it, unlike writeHeader, which also opens Document and defines styles.
	 */
	private void writeCountryHeader() throws IOException {
		StringBuilder sb = new StringBuilder().
			append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n").
			append("<kml xmlns=\"http://www.opengis.net/kml/2.2\"\r\n").
			append("    xmlns:gx=\"http://www.google.com/kml/ext/2.2\"\r\n").
			append("    xmlns:kml=\"http://www.opengis.net/kml/2.2\"\r\n").
			append("    xmlns:atom=\"http://www.w3.org/2005/Atom\"\r\n").
			append("    xmlns:fo=\"http://www.w3.org/1999/XSL/Format\"\r\n").
			append("    xmlns:xlink=\"http://www.w3/org/1999/xlink\">\r\n");
		fKmlOut.write(sb.toString());
	}
	
	private void writeCountryRegionkml(String name, String asciiName) throws IOException {
		StringBuilder sb = new StringBuilder().
			append("    <NetworkLink>\r\n").
			append("        <name>").append(name).append("</name>\r\n").
			append("        <visibility>0</visibility>\r\n").
			append("        <Url>\r\n").
			append("            <href>").append(getQdFileName(serverdir, asciiName)).append("</href>\r\n").
			append("        </Url>\r\n").
			append("        <refreshInterval>0</refreshInterval>\r\n").
			append("    </NetworkLink>\r\n");
		fKmlOut.write(sb.toString());
	}
	
	/**
	 * Same structure as the quarter part of writeElbelioCountryKml, but nested in a Folder named
	 * after the region and using the region's own extent for the dividing lines.
	 */
	private void writeCountrySplitRegionkml(String countryId, long regionId, String name, String asciiName) throws IOException {
		StringBuilder sb = new StringBuilder().
		      			append("    <Folder>\r\n").
		      			append("        <name>").append(name).append("</name>\r\n").
			      		append("        <visibility>0</visibility>\r\n").
		    			append("        <open>1</open>\r\n");
		fKmlOut.write(sb.toString());
		writeSplitterToKml(countryId, regionId);
		writeSplitLinksToKml(asciiName, name, "NW", 2, false);
		writeSplitLinksToKml(asciiName, name, "NO", 4, true);
		writeSplitLinksToKml(asciiName, name, "SW", 1, true);
		writeSplitLinksToKml(asciiName, name, "SO", 3, true);
		fKmlOut.write("    </Folder>\r\n");
	}
	
	/*
	'******************************************
	' Schreibt die Datei eines Landes bzw. einer Region, bei Split je Viertel eine Datei (_1 bis _4)
	'******************************************
	*/
	private void writeElbelioKML(KmlCountryInfo info)
	{
	    LOG.info("Write Country/Region-kmz {} ({}{}{})", info.countryName, info.countryId, info.regionId != null ? "/" + info.regionId : "", info.split ? " - gesplittet" : "");
	    // Country entries are named after the country and region entries after the region; this
	    // base name becomes the file name, with a quarter suffix when split.
	    String name = info.regionId == null ? info.countryName : info.regionName;
	    
	    // gibt es ein Split für das Land
	    if(info.split){

	      // it gibt einen Split, hole Koordinaten
	      Extent regionextent = getRegionExtent(info.countryId, info.regionId);
	      // Halves of the widened extent define four equal quarters.
	      double width = (regionextent.getUr().getX() - regionextent.getLl().getX())/2.0;
	      double height = (regionextent.getUr().getY() - regionextent.getLl().getY())/2.0;
	      int iCount=0;
	      // The outer loop steps along x and the inner along y, so numbering starts at the lower
	      // left and moves up first. With ll (5,45), width 3 and height 2, the quarters are: 1
	      // (5,45)-(8,47), 2 (5,47)-(8,49), 3 (8,45)-(11,47), 4 (8,47)-(11,49).
	      for(int i=0; i < 2; i++) {
		for(int j=0; j < 2; j++) {
		  iCount++;
		  //Position of Mapindex begins bottom left
		  Position3D ll = new Position3D(regionextent.getLl().getX()+width*i,regionextent.getLl().getY()+height*j);
		  Position3D ur = new Position3D(ll.getX()+width,ll.getY()+height);
	          String sNewMapIndex = iCount + "";
		  Extent newExtent = new Extent(ll,ur);
		  LOG.info("Write Country/Region-kmz {}{}/{}",info.countryId,info.regionId != null ? "/" + info.regionId : "",iCount);
		  // Each quarter is a full data file; the extent passed here makes the placemark writers
		  // drop items outside that quarter.
		  writeElbelioKML(info.countryId, name+"_"+sNewMapIndex,info.regionId, newExtent);
		}
	      }

	    } // Split
	    else {
	      // es gibt kein Split, generiere eine Datei
	      writeElbelioKML(info.countryId, name, info.regionId, (Extent)null);
	    }
	    
	}

	/**
	 * Uses the region boundary's extent when a region ID is given and the country extent
	 * otherwise, both widened by getExtentWithMargin(0.01). Splitting and dividing lines must use
	 * this same method so they agree.
	 */
	private Extent getRegionExtent(String countryId, Long regionId) {
	      Extent regionextent;
	      if(regionId != null){
	        Region region = TourenplanerEngine.getInstance().getRegion(regionId);
	        regionextent = region.getBoundary().getExtent().getExtentWithMargin(0.01);	        		
	      } // if
	      else{
	        Country country = TourenplanerEngine.getInstance().getCountry(countryId);
		regionextent = country.getExtent().getExtentWithMargin(0.01);
	      }
	      return regionextent;
	}

	/**
	 * Draws two lines through the centre of the extent. The horizontal line runs from (ll.x,
	 * ll.y+height) to (ur.x, ll.y+height), and the vertical line from (ll.x+width, ll.y) to
	 * (ll.x+width, ur.y). With the earlier example, these are (5,47)-(11,47) and (8,45)-(8,49).
	 */
	private void writeSplitToKml(Extent regionextent, double width, double height) throws IOException {
		String[] direction = {"horizontal","vertikal"};
	    Double[] actWidth = {0.0,width};
	    Double[] actHeight ={height,0.0};
	    Double[] actPos2X = {regionextent.getUr().getX(),regionextent.getLl().getX()};
	    Double[] actPos2Y = {regionextent.getLl().getY(),regionextent.getUr().getY()};

	    for(int i=0; i < 2; i++) {
	      Position3D pos1 = new Position3D(regionextent.getLl().getX()+actWidth[i],regionextent.getLl().getY()+actHeight[i],0.0);
	      Position3D pos2 = new Position3D(actPos2X[i]+actWidth[i],actPos2Y[i]+actHeight[i],0.0);
	      StringBuilder sb = new StringBuilder().
	      			append("        <Placemark>\r\n").
	      			append("            <name>").append(direction[i]).append("</name>\r\n").
	      			append("            <LineString>\r\n").
	      			append("                <tessellate>1</tessellate>\r\n").
	      			append("                <coordinates>\r\n").
	      			append("                    ").append(getPosCoordinates(pos1)).append("\r\n").
	      			append("                    ").append(getPosCoordinates(pos2)).append("\r\n").
	      			append("                </coordinates>\r\n").
	      			append("            </LineString>\r\n").
	      			append("        </Placemark>\r\n");
	      fKmlOut.write(sb.toString());
	    } // for 
	   
	}

	
	private String getPosCoordinates(Position3D pos) {
		// Emits x,y,z in that order; elsewhere positions are built as (longitude, latitude),
		// matching the longitude,latitude,altitude order of KML coordinates.
		StringBuilder sb = new StringBuilder().
				append(pos.getX()).
				append(",").
				append(pos.getY()).
				append(",").
				append(pos.getZ());
		return sb.toString();
	}
	
	/**
	 * Writes one data file. It starts with the styled header and a passes folder from processLand
	 * with filter 3. It then adds folders of named places, unnamed places (crossings) and routes,
	 * each filled region by region. With a region ID only that region is used; otherwise all
	 * regions listing the country are used.
	 */
	private void writeElbelioKML(String country, String name, Long regionID, Extent extent) {
	   
		try{
			String filename = getQdFileName(rootdir, name);
	        File tempfile = createTempFileAndOutputStreamWriter();

	        writeHeader(fKmlOut, "Streckennetz in " + name);
			
			// Passing "Pässe" as landname names the outer folder; with a region ID, processRegion
			// also uses it as the inner folder name.
			processLand(country, "Pässe",3, "1", regionID, extent);
	          	
	        List<Long> regionen = new ArrayList<Long>();
	        List<String> regionennamen = new ArrayList<String>();
	        if(regionID != null){
		        regionen.add(regionID);
		        regionennamen.add(name);
			}
	        else {
		        // Land holds semicolon-delimited country IDs, so the pattern '%;A;%' matches a
		        // value such as ";D;A;" but not ";AB;". A region listed for two countries
		        // therefore appears in both countries' files.
		        ResultSet rset = stmt.executeQuery("SELECT * FROM Regionen WHERE Land Like '%;"+country+";%'");
		        while(rset.next()){
		        	regionen.add(rset.getLong("ID"));
		        	regionennamen.add(rset.getString("Region"));
		        } // while
		        rset.close();
	          }
			
			StringBuilder sb = new StringBuilder().
					append("<Folder>\r\n").
					append("<name>Orte</name>\r\n").
					append("<visibility>1</visibility>\r\n");
			fKmlOut.write(sb.toString());
			for(int i=0; i < regionen.size(); i++){
				// Filter 2 keeps only rows with a non-empty name; the folder opened above wraps
				// the rows of every region.
				processOrte(regionennamen.get(i), "1", regionen.get(i), 2, extent); // nur echte ElbeLio-Orte
			} // for
		
			// Each step closes the previous folder before opening the next, so the Folder elements
			// stay balanced.
			sb = new StringBuilder().
					append("</Folder>\r\n").
					append("<Folder>\r\n").
					append("<name>Kreuzungen</name>\r\n").
					append("<visibility>1</visibility>\r\n");
			fKmlOut.write(sb.toString());
			for(int i=0; i < regionen.size(); i++) {
				processOrte(regionennamen.get(i), "1", regionen.get(i), 3, extent); // nur ElbeLio Kreuzungen
			} // for
			
			sb =new StringBuilder().
					append("</Folder>\r\n").
					append("<Folder>\r\n").
					append("<name>Wege</name>\r\n").
					append("<visibility>1</visibility>\r\n");
			fKmlOut.write(sb.toString());
			for(int i=0; i < regionen.size(); i++) {
				processWege(regionennamen.get(i), "1", regionen.get(i), extent); // Wege
			} // for
			
			fKmlOut.write("</Folder>\r\n");
			
			writeFooter(fKmlOut);
	        closeKml();
            // Das erzeugte Dokument in die Zieldatei kopieren
            createOutputFile(filename, tempfile);
		}
		catch (Exception e){
    		e.printStackTrace();
    		System.exit(-99);
		}
	}
	
	/*
	'******************************************
	' Schreibt Paesse.KMZ
	'******************************************
	*/
	private void writePaesseKML() {
	    
		try{
			LOG.info("Write Paesse");
			String filename = getQdFileName(rootdir, "Paesse");
	        File tempfile = createTempFileAndOutputStreamWriter();

		    writeHeader(fKmlOut, "Pässe auf pass-portal.example");

		    String lastCountryId = null;
		    // The sorted list and the lastCountryId check process each country once, even when it
		    // has several region entries.
		    for (KmlCountryInfo element : laender)
		    {
		      if (element.countryId.equals(lastCountryId)) {
		        continue;
		      }
		      lastCountryId = element.countryId;
		      LOG.debug("Process Paesse {} ({})", element.countryId, element.regionId == null ? element.countryName : element.regionName);
		      // With no region and no extent, processLand lists every region of the country
		      // unfiltered by area, and region countries also get their "Sonstige" folder.
		      processLand(element.countryId, element.countryName, 3 /* es werden alle Pässe gespeichert*/, "1", null, null);
		    }

		    writeFooter(fKmlOut);
	        closeKml();
	            // Das erzeugte Dokument in die Zieldatei kopieren
	        createOutputFile(filename, tempfile);
		}
		catch (Exception e){
    		e.printStackTrace();
    		System.exit(-99);
		}
	}
	
	/**
	 * Replaces the target only when it is missing or its byte length differs. A 5120-byte temp
	 * file against a 5120-byte target leaves the target untouched, while 5200 bytes triggers a
	 * copy. The temp file is deleted in both cases.
	 */
	private void createOutputFile(String filename, File tempfile) {
		File outfile = new File(filename);
	    // Vergleich das Filesize. Wenn die Filesize gleich ist, muß keine neue Datei angelegt werden
	    if (!outfile.exists() || outfile.length() != tempfile.length()) {
			LOG.info("File {} ersetzt {}<>{}", filename, outfile.length(), tempfile.length());
	        FileCopy.copyFile(tempfile.getAbsolutePath(), filename);
	    } // if
		tempfile.delete();
	}

	private File createTempFileAndOutputStreamWriter() throws FileNotFoundException, IOException {
		// The temp file sits in rootdir, so rootdir must exist and be writable.
		File tempfile = File.createTempFile("~qd", ".tmp", new File(rootdir));
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(tempfile));
        ZipEntry ze = new ZipEntry("qdExpDoc.kml");
        zos.putNextEntry(ze);
        // UTF-8 matches the encoding declared in both header methods. The previous writer is not
        // closed here, so callers must call closeKml before starting the next file.
        fKmlOut = new OutputStreamWriter(zos, StandardCharsets.UTF_8);
		return tempfile;
	}
	 
	private void writeLocationsKML() {
		
		try{
			LOG.info("Write Locations");
			String filename = getQdFileName(rootdir, "Locations");
	        File tempfile = createTempFileAndOutputStreamWriter();
	        
			writeHeader(fKmlOut, "Locations auf pass-portal.example");
			// Writes one folder per location type, in this order.
			writeLocations("Distrikt");
			writeLocations("Region");
			writeLocations("Unterregion");
			
			writeFooter(fKmlOut);
	        closeKml();
	         // Das erzeugte Dokument in die Zieldatei kopieren
	        createOutputFile(filename, tempfile);
		}
		catch (Exception e){
	    		e.printStackTrace();
	    		System.exit(-99);
		}
	}

	/*
	'******************************************************************
	' Ausgabe aller Boundaries zum entsprechenden Typ
	'******************************************************************
	*/
	private void writeLocations(String sTyp) {
		StringBuilder sb;
		
		try{
			// Only rows that have a boundary are read, ordered by LocationID; sTyp is inserted
			// into the SQL literal as given.
			String sSQL = "SELECT LocationID, name, boundary FROM locations WHERE Not boundary IS Null AND Typ = '" + 
				sTyp + "' ORDER BY 1";
			// The whole folder is collected in memory and written in a single call after the
			// result set is read.
			sb =     new StringBuilder().
					append("<Folder>\r\n").
					append("<name>").append(sTyp).append("</name>\r\n").
					append("<visibility>1</visibility>\r\n");
	        ResultSet rsetRegion = stmtRegion.executeQuery(sSQL);
	        while(rsetRegion.next())
	        {
	        	long locationID = rsetRegion.getLong(1);
	        	String name = rsetRegion.getString(2);
	        	String boundary = rsetRegion.getString(3);
	            
				LOG.debug("Write Location kml {}: {}", sTyp, name);
	        
				Path path = new Path();
				path.setKoordinaten(boundary);
				Extent ext = path.getExtent();
				// The point marker sits at the midpoint of the boundary's bounding box, not on the
				// boundary itself. When no midpoint exists, the coordinates element stays empty.
				Position3D pos = ext.getMidpoint();
				String sPos = "";
				if (pos != null) {
					sPos = pos.toGECoordinate();
				}
	  
				sb.append("<Placemark>\r\n").
					  append("   <name>").append(locationID).append(" ").append(name).append("</name>\r\n").
					  append("<visibility>1</visibility>\r\n").
					  append("   <description>").append("   ").
					  append(FormatUtils.toStringAsCDATA("<a href=\"http://www.pass-portal.example/Locations.pl?lID="+locationID+"\">Bechreibung auf pass-portal.example</a> ")).append("   </description>").
					  append("   <styleUrl>#trackStyle</styleUrl>\r\n").
					  append("   <MultiGeometry>\r\n").
					  append("      <Point>\r\n").
					  append("         <extrude>1</extrude>\r\n").
					  append("         <altitudeMode>relativeToGround</altitudeMode>\r\n").
					  append("         <coordinates>").append(sPos).append("</coordinates>\r\n").
					  append("      </Point>\r\n").
					  append("      <LineString>\r\n").
					  append("         <coordinates>").append(boundary).append("</coordinates>\r\n").
					  append("      </LineString>\r\n").
					  append("   </MultiGeometry>\r\n").
					  append("</Placemark>\r\n");
	        }
			rsetRegion.close();
			sb.append("</Folder>\r\n");
			fKmlOut.write(sb.toString());
		}
		catch (Exception e){
	    		e.printStackTrace();
	    		System.exit(-99);
		}
	}
	
	
	/**
	 * Opens kml and Document and defines every style the placemark writers reference: style_pass
	 * and style_pass_elbelio for passes, style_ort and style_kreuzung for places and routes, and
	 * trackStyle for locations. A null title falls back to a fixed one. Every use must be closed
	 * with writeFooter.
	 */
	public void writeHeader(OutputStreamWriter fOut, String title) throws Exception
	{
		if (title == null) {
			title = "Passstraßen in Europa";
		}
		
		StringBuilder sb = new StringBuilder().
		append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>").
		append("<kml xmlns=\"http://earth.google.com/kml/2.1\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\">").
		append("<Document>").
		append("   <name>").append(title).append("</name>").
		append("   <Style id=\"style_pass\">").
		append("       <IconStyle>").
		append("           <Icon>").
		append("               <href>root://icons/palette-3.png</href>").
		append("               <y>64</y>").
		append("               <w>32</w>").
		append("               <h>32</h>").
		append("           </Icon>").
		append("       </IconStyle>").
		append("       <LineStyle>").
		append("           <color>ffffaa55</color>").
		append("           <width>3</width>").
		append("       </LineStyle>").
		append("       <LabelStyle>").
		append("           <color>ffff5555</color>").
		append("       </LabelStyle>").
		append("   </Style>").
		append("   <Style id=\"style_pass_elbelio\">").
		append("       <IconStyle>").
		append("           <Icon>").
		append("               <href>root://icons/palette-3.png</href>").
		append("               <y>96</y>").
		append("               <w>32</w>").
		append("               <h>32</h>").
		append("           </Icon>").
		append("       </IconStyle>").
		append("       <LineStyle>").
		append("           <color>ffffaa55</color>").
		append("           <width>3</width>").
		append("       </LineStyle>").
		append("       <LabelStyle>").
		append("           <color>ffff5555</color>").
		append("       </LabelStyle>").
		append("   </Style>").
		append("   <Style id=\"style_hochpunkt\">").
		append("       <IconStyle>").
		append("           <Icon>").
		append("               <href>root://icons/palette-3.png</href>").
		append("               <y>64</y>").
		append("               <w>32</w>").
		append("               <h>32</h>").
		append("           </Icon>").
		append("       </IconStyle>").
		append("       <LineStyle>").
		append("           <color>ffffaa55</color>").
		append("           <width>3</width>").
		append("       </LineStyle>").
		append("       <LabelStyle>").
		append("           <color>ffffaa55</color>").
		append("       </LabelStyle>").
		append("   </Style>").
		append("   <Style id=\"style_hochpunkt_elbelio\">").
		append("       <IconStyle>").
		append("           <Icon>").
		append("               <href>root://icons/palette-3.png</href>").
		append("               <y>96</y>").
		append("               <w>32</w>").
		append("               <h>32</h>").
		append("           </Icon>").
		append("       </IconStyle>").
		append("       <LineStyle>").
		append("           <color>ffffaa55</color>").
		append("           <width>3</width>").
		append("       </LineStyle>").
		append("       <LabelStyle>").
		append("           <color>ffffaa55</color>").
		append("       </LabelStyle>").
		append("   </Style>").
		append("   <Style id=\"style_ort\">").
		append("       <IconStyle>").
		append("           <Icon>").
		append("               <href>root://icons/palette-4.png</href>").
		append("               <x>32</x>").
		append("               <y>128</y>").
		append("               <w>32</w>").
		append("               <h>32</h>").
		append("           </Icon>").
		append("       </IconStyle>").
		append("       <LineStyle>").
		append("           <color>ffffaa55</color>").
		append("           <width>3</width>").
		append("       </LineStyle>").
		append("       <LabelStyle>").
		append("           <color>ffff5555</color>").
		append("       </LabelStyle>").
		append("   </Style>").
		append("   <Style id=\"style_kreuzung\">").
		append("       <IconStyle>").
		append("           <Icon>").
		append("               <href>root://icons/palette-4.png</href>").
		append("               <y>128</y>").
		append("               <w>32</w>").
		append("               <h>32</h>").
		append("           </Icon>").
		append("       </IconStyle>").
		append("       <LineStyle>").
		append("           <color>ffffaa55</color>").
		append("           <width>3</width>").
		append("       </LineStyle>").
		append("       <LabelStyle>").
		append("           <color>ffff5555</color>").
		append("       </LabelStyle>").
		append("   </Style>").
		append("   <Style id=\"track_normal\">").
		append("     <LineStyle>").
		append("       <color>ff0096e9</color> ").
		append("       <width>2</width>").
		append("     </LineStyle>").
		append("     <IconStyle>").
		append("       <Icon> ").
		append("         <href>root://icons/palette-3.png</href> ").
		append("           <x>96</x>").
		append("           <y>96</y>").
		append("           <w>32</w>").
		append("           <h>32</h>").
		append("       </Icon>").
		append("       <scale>0.5</scale>").
		append("       <color>ff0096e9</color>").
		append("     </IconStyle>").
		append("     <LabelStyle>").
		append("       <scale>0.5</scale>").
		append("     </LabelStyle>").
		append("   </Style>").
		append("   <Style id=\"track_over\"> ").
		append("     <LineStyle>  ").
		append("       <color>ff0096e9</color>  ").
		append("       <width>4</width> ").
		append("     </LineStyle> ").
		append("     <IconStyle>").
		append("       <Icon>  ").
		append("         <href>root://icons/palette-3.png</href> ").
		append("           <x>96</x>").
		append("           <y>96</y>").
		append("           <w>32</w>").
		append("           <h>32</h>").
		append("       </Icon>").
		append("       <scale>0.7</scale>").
		append("       <color>ff0096e9</color> ").
		append("     </IconStyle>").
		append("     <LabelStyle> ").
		append("       <scale>1</scale> ").
		append("     </LabelStyle>").
		append("   </Style>  ").
		append("   <StyleMap id=\"trackStyle\"> ").
		append("     <Pair> ").
		append("       <key>normal</key>  ").
		append("       <styleUrl>#track_normal</styleUrl>  ").
		append("     </Pair> ").
		append("     <Pair> ").
		append("       <key>highlight</key>  ").
		append("       <styleUrl>#track_over</styleUrl> ").
		append("     </Pair> ").
		append("   </StyleMap>\r\n");

		fOut.write(sb.toString());
	}
	
	public void writeFooter(OutputStreamWriter fOut) throws Exception
	{
		// Closes the Document and kml elements opened by writeHeader, or by writeCountryHeader
		// plus an explicit Document.
		fOut.write("</Document>");
		fOut.write("</kml>");
	}

	/**
	 * Writes a folder named landname. Without a region, it contains one folder per matching region
	 * of the country, plus a "Sonstige" folder of passes without a region for region countries.
	 * With a region, it contains only that region's folder.
	 */
	private void processLand(String land, String landname, int elbelioFilter, String visible, Long regionid, Extent extent) throws Exception {
		
		StringBuilder sb = new StringBuilder().
		append("<Folder>\r\n").
		append("<name>").append(landname).append("</name>\r\n"); 
		fKmlOut.write(sb.toString());
		
		if(regionid == null){
		
			processRegionen(land, elbelioFilter, visible, extent);
		
			if (regionCountries.contains(land))
				processRegion(land, null,"Sonstige",elbelioFilter, visible, extent); // fasst alle Regionen lose Pässe
		}
		else
			processRegion(land,regionid,landname,elbelioFilter, visible, extent);
	
		fKmlOut.write("</Folder>\r\n");

	}
	
	private boolean processRegionen(String land, int elbelioFilter, String visible, Extent extent) throws Exception {
		
		boolean rc = false;
		
		// Land must equal ";X;" exactly, so only regions of this country alone are listed,
		// excluding deactivated ones.
		String sSQL = "SELECT ID, region FROM regionen r where Land = ';" + land + ";' and not Deaktiviert = 1 ";
		// Only regions with entries
		sSQL = sSQL + "and exists (select * from paesse p where p.region like '%;' & r.ID & ';%' and  not longitude is null and not latitude is null ";
		// Filter 1 keeps PassID below 1000000 and filter 2 keeps 1000000 and above; any other
		// value, such as 3, applies no ID restriction.
		if (elbelioFilter == 1){
			 sSQL = sSQL + " AND ";
			 sSQL = sSQL + " PassID < 1000000 ";
		}
		else if(elbelioFilter == 2){
			sSQL = sSQL + " AND ";
			sSQL = sSQL + " PassID >= 1000000 ";
		}
		sSQL = sSQL + ")";
		sSQL = sSQL + " order by 1";

        ResultSet rsetRegion = stmtRegion.executeQuery(sSQL);

        while(rsetRegion.next())
        {
        	Long regionID = rsetRegion.getLong(1);
        	String region = rsetRegion.getString(2); 
			// Regions with a null or empty name are skipped and do not count toward the returned
			// flag.
			if ((region != null) && (region.length() > 0)) {
				processRegion(land, regionID, region, elbelioFilter, visible, extent);
				rc = true;
			}
        }
		rsetRegion.close();
		return rc;
	}
	
	private void processRegion(String land,Long regionID, String region, int elbelioFilter, String visible, Extent extent) throws Exception{
		String sSQL = "SELECT * FROM Paesse WHERE ";
		// The folder name "Sonstige" switches the query to passes with no region at all; any other
		// name selects by region ID using the semicolon-delimited pattern.
		if ("Sonstige".equals(region))
				sSQL = sSQL + " region IS NULL ";
			  else{
				sSQL = sSQL + " region Like '%;" + regionID + ";%'";
			  }
			
			  /*
			  '****************************
			  '* Regionen-Folder
			  '***************************
			  */
		        StringBuilder sb = new StringBuilder().
				append("<Folder>\r\n").
				append("<name>").append(region).append("</name>\r\n"); 
				fKmlOut.write(sb.toString());

			  long lcount=0;
			  
			  // Same PassID split as in processRegionen, so the region list and the pass list
			  // agree on which passes count.
			  if (elbelioFilter == 1){
				 sSQL = sSQL + " AND ";
				 sSQL = sSQL + " PassID < 1000000 ";
			  }
			  else if(elbelioFilter == 2){
			   	sSQL = sSQL + " AND ";
			   	sSQL = sSQL + " PassID >= 1000000 ";
			  }
			  
			  sSQL = sSQL + " ORDER BY Passname";
				
			  LOG.debug(sSQL);
			  
			  ResultSet rset = stmt.executeQuery(sSQL);
			  while(rset.next())
			  { 
				  // Only placemarks actually written are counted; rows without coordinates or
				  // outside the extent return false.
				  if (schreibePassPlacemark(rset,visible,extent))
					lcount++;
			  } // while
			  rset.close();
			  
			  fKmlOut.write("</Folder>\r\n");
			  LOG.debug("{} Pässe gefunden", lcount);
		
	}
	
	/**
	 * Writes place placemarks without a folder of its own; writeElbelioKML wraps them. Names are
	 * trimmed before filtering. Filter 2 keeps rows with a non-empty name and filter 3 keeps rows
	 * whose name is empty, so "  " counts as empty. Any other value keeps all rows.
	 */
	private void processOrte(String name, String visible, Long regionfilter, int typfilter, Extent extent) throws Exception {
		
		   String sName;
		   long lcount=0;
		  
	       String sSQL = "SELECT * FROM Orte ";
		   // if regionfilter is null, output all regions
		   if(regionfilter != null){
		      sSQL = sSQL + " WHERE region Like '%;" + regionfilter + ";%'";
		   } // if

			  sSQL = sSQL + " ORDER BY Ortsname";
				
			  LOG.debug(sSQL);
			  
			  ResultSet rset = stmt.executeQuery(sSQL);
			  
			  while(rset.next())
			  { 
			   	  sName = rset.getString("Ortsname");
			      if(sName == null){
			      	sName="";
			      }
			      else{
			      	sName = sName.trim();
			      }// if

			   // 2: echte elbelio-Orte
			   // 3: nur elbelio-Kreuzungen
			      if(((typfilter == 2) && (sName.length() == 0)) || ((typfilter == 3) && (sName.length() > 0)))
			      {
				  	// ueberspringe alle Eintraege, die nicht zum Filter passen
			      } // if
			      else{
			       	if (schreibeOrtsPlacemark(sName,rset,visible,extent))
					lcount++;
			      } // else
			    } // while

			   rset.close();
			   LOG.debug("{} Orte gefunden", lcount);

	}
	
	private void processWege(String name, String visible, Long regionfilter, Extent extent) throws Exception {
		// One folder per region, named after it, holds that region's routes.
		StringBuilder sb= new StringBuilder().
		append("<Folder>\r\n").
		append("<name>").append(name).append("</name>\r\n"). // Wege 
		append("<visibility>").append(visible).append("</visibility>\r\n");
		fKmlOut.write(sb.toString());
		
		   long lcount=0;
		   
		   //Ausgabe aller Wege

			String sSQL = "SELECT * FROM Wege ";
		    // if regionfilter ist null, dann habe ich alle Wege
		    if(regionfilter != null){	
		     sSQL = sSQL + " WHERE region Like '%;" + regionfilter + ";%'";
		    } // if
			sSQL = sSQL + " ORDER BY ID";

			LOG.debug(sSQL);
				  
			ResultSet rset = stmt.executeQuery(sSQL);
			while(rset.next())
			{
				if (schreibeWeg(rset,visible, extent))
					lcount++;
			} // while
			rset.close();
			
			fKmlOut.write("</Folder>\r\n");

		  LOG.debug("{} Wege gefunden", lcount);
		

	}

	private boolean schreibePassPlacemark(ResultSet rset, String visible, Extent extent) throws Exception{
		
		long PassID = rset.getLong("PassID");
		String Passname = rset.getString("Passname");
		double longitude = rset.getDouble("Longitude");
		double latitude = rset.getDouble("Latitude");
		long hoehe = rset.getLong("Hoehe");
		String bilder = rset.getString("Bilder");
		
		
		// Coordinates within 1e-8 of zero are treated as missing. This also covers SQL NULL, which
		// ResultSet.getDouble returns as 0.
		if((Math.abs(longitude) < 0.00000001) || (Math.abs(latitude) < 0.00000001)) 
			return false;
		
		// The point must lie inside the quarter's extent when one is given.
		if(extent != null && !extent.contains(new Position3D(longitude,latitude))){
			return false;
		} // if
		
	    StringBuilder sb = new StringBuilder().
	    append("<Placemark>\r\n").
	    append("   <name>").append(PassID).append(" ").append(Passname);
	    
	    // Name is "ID Passname", with the height appended when positive. For example, ID 12, name
	    // Passo, height 2757 gives "12 Passo (2757 m)".
	    if(hoehe > 0){
	    	sb.append(" (").append(hoehe).append(" m)");
	    } // if
	    sb.append("</name>\r\n").
		append("<visibility>").append(visible).append("</visibility>\r\n").
		append("   <description>").append("<![CDATA[");

		// The description is written in pieces because the link helpers write straight to fKmlOut.
		// Their calls must stay between this opening CDATA and the closing part below.
		fKmlOut.write(sb.toString());
			 
	    // Only IDs below 1000000 get the description link, plus the pictures link when Bilder is
	    // exactly "1". The search link is written for every pass.
	    if(PassID < 1000000){
	       schreibeBeschreibung(PassID);
	       if("1".equals(bilder)){
	    	   fKmlOut.write(" - ");
	    	   schreibeBilder(PassID);
	       } // if
	       fKmlOut.write(" - ");
	     } // if 
	     schreibeGoogle(Passname);

		sb = new StringBuilder().
			append("<br>\r\n").
			append("&nbsp;\r\n").
		append("]]>\r\n").
		append("   </description>").
			  
		append("   <LookAt>\r\n").
		append("      <longitude>").append(longitude).append("</longitude>\r\n").
		append("      <latitude>").append(latitude).append("</latitude> \r\n").
		append("      <altitude>0</altitude>\r\n").
		append("      <range>10000.0</range>\r\n").
		append("      <tilt>0</tilt>\r\n").
		append("      <heading>0</heading>\r\n").
		append("   </LookAt>\r\n").
		append("   <Point>\r\n").
		append("      <coordinates>").append(longitude).append(",").append(latitude).append("</coordinates>\r\n").
		append("   </Point>\r\n");
		  
		String style = "style_pass";
			  
		// IDs below 1000000 get the "_elbelio" variant of the pass style, defined in writeHeader.
		if(PassID < 1000000)
		  style = style + "_elbelio";
		
		sb.append("   <styleUrl>#").append(style).append("</styleUrl>\r\n").
		append("</Placemark>\r\n");
		  
		fKmlOut.write(sb.toString());
		
		return true;
	}
	

	
	private boolean schreibeOrtsPlacemark(String name, ResultSet rset, String visible, Extent extent) throws Exception{
		double longitude = rset.getDouble("Longitude");
		double latitude = rset.getDouble("Latitude");
		long hoehe = rset.getLong("Hoehe");
		long id = rset.getLong("OrtsID");
		
		// The ID is prefixed to the name: ID 7 with "Brixen" gives "7 Brixen", and an empty name
		// gives just "7".
		if ((name == null) || (name.length() == 0)){
			name = "" + id;
		} else {
			name = id + " " + name;
		}
		
		// Same missing-coordinate and extent checks as for passes.
		if((Math.abs(longitude) < 0.00000001) || (Math.abs(latitude) < 0.00000001)) 
			return false;
		if(extent != null && !extent.contains(new Position3D(longitude,latitude))){
			return false;
		} // if
		if((name == null) || name.startsWith("Google Earth")){
	 		name = String.valueOf(id);
	 	} // if
		
		
		StringBuilder sb = new StringBuilder().
		append("<Placemark>\r\n").
		append("   <name>").append(name);
	    
	    if(hoehe > 0){
	    	sb.append(" (").append(hoehe).append(" m)");
	    } // if
	    sb.append("</name>\r\n").
	    	append("<visibility>").append(visible).append("</visibility>\r\n").
			append("   <description>").append("<![CDATA[");

		fKmlOut.write(sb.toString());
		// The search link uses the ID-prefixed name.
		schreibeGoogle(name);

	

		sb = new StringBuilder().
		append("<br>\r\n").
		append("&nbsp;\r\n").
		append("]]>\r\n").
		append("   </description>").
		append("   <LookAt>\r\n").
		append("      <longitude>").append(longitude).append("</longitude>\r\n").
		append("      <latitude>").append(latitude).append("</latitude> \r\n").
		append("      <altitude>0</altitude>\r\n").
		append("      <range>10000.0</range>\r\n").
		append("      <tilt>0</tilt>\r\n").
		append("      <heading>0</heading>\r\n").
		append("   </LookAt>\r\n").
		append("   <Point>\r\n").
		append("      <coordinates>").append(longitude).append(",").append(latitude).append("</coordinates>\r\n").
		append("   </Point>\r\n");

		String style = "style_ort";
	    
	    // style_kreuzung is used only when OtherUtils.isValid rejects the final name; otherwise
	    // the place style applies.
	    if(!OtherUtils.isValid(name)){
	      style = "style_kreuzung";
	    } // if
		
		sb.append("   <styleUrl>#").append(style).append("</styleUrl>\r\n").
		append("</Placemark>\r\n");
	    
	    fKmlOut.write(sb.toString());
	    
		return true;
	}

	private boolean schreibeWeg(ResultSet rset, String visible, Extent extent) throws Exception{
		
		String id = rset.getString("ID");
		// Stuetzpunkte is parsed into a Path only to get its extent; the raw string is written
		// unchanged as the LineString coordinates.
		String coordinates = rset.getString("Stuetzpunkte");
		Path path = new Path();
		path.setKoordinaten(coordinates);
		Extent pathExtent = path.getExtent();
		// A route is dropped only when its bounding box is disjoint from the quarter, so a route
		// crossing a quarter border appears in every quarter it touches.
		if ((extent != null) && extent.isDisjunct(pathExtent)){
			return false;
		}
		
		StringBuilder sb = new StringBuilder().
		append("<Placemark>\r\n").
		append("   <name>").append(id).append("</name>\r\n").
		append("<visibility>").append(visible).append("</visibility>\r\n").
		append("   <description></description>");

		fKmlOut.write(sb.toString());
		
		sb = new StringBuilder().
	    append("   <LineString>\r\n").
	    append("      <tessellate>1</tessellate>\r\n").
	    append("      <coordinates>").append(coordinates).append("</coordinates>\r\n").
	    append("   </LineString>\r\n").
	    append("   <styleUrl>#style_kreuzung</styleUrl>\r\n").
	    append("</Placemark>\r\n");
	    
	    fKmlOut.write(sb.toString());
	    return true;

	}
	 
	private void schreibeBeschreibung(long PassID) throws Exception{
		fKmlOut.write("<a href=\"http://www.pass-portal.example/Paesse.pl?PassID=" + PassID + "\">Beschreibung</a>");
	}

	private void schreibeBilder(long PassID) throws Exception{
		fKmlOut.write("<a href=\"http://www.pass-portal.example/Bilder.pl?PassID=" + PassID + "\">Bilder</a>");
	}
	
	private void schreibeGoogle(String name) throws Exception {
			   // The name is inserted into the query string as it is.
			   String sURL = "<a href=\"http://www.google.de/search?hl=de&q=" + name + "\">Google-Suche</a>";
			   fKmlOut.write(sURL);
	}

	private void connectDB() throws Exception 
	{
		// All four statements share this one connection, which closeDB releases after the
		// statements.
		dataSource.open(false);
		stmt = dataSource.con.createStatement();
		stmt2 = dataSource.con.createStatement();
		stmt3 = dataSource.con.createStatement();
		stmtRegion  = dataSource.con.createStatement();
	}
	
	private void closeDB() throws Exception 
	{
		stmt.close();
		stmt2.close();
		stmt3.close();
		stmtRegion.close();
		dataSource.close();
	}

	private void createCountryKmlInfos() {
		// Registering the data source lets the later getCountry and getRegion calls on the engine
		// read from the same database.
		TourenplanerEngine.getInstance().setDatasource(dataSource);
		List<Country> countries = dataSource.listCountries();
		for (Country country : countries) {
			// Region countries get one entry per region, with the split flag taken from
			// splitRegionIds. All other countries get one entry, with the flag from
			// splitCountries.
			if (regionCountries.contains(country.getID())) {
				// Regions listed by the data source are appended to the country's region list
				// before iterating it.
				country.getRegions().addAll(dataSource.listRegions(country, null));
				for (Region region : country.getRegions()) {
					laender.add(new KmlCountryInfo(country.getID(), makeAsciiName(country.getName()), region.getID(), makeAsciiName(region.getName()), splitRegionIds.contains(region.getID()) ));		
				}				
			}
			else {
				laender.add(new KmlCountryInfo(country.getID(), makeAsciiName(country.getName()), null, null, splitCountries.contains(country.getID())));		
			}
		}
		// Sorting by country name and then region name groups each country's entries together,
		// which the lastCountryId checks elsewhere depend on.
		laender.sort((info1, info2) -> {
						if (info1.countryName.equals(info2.countryName)) {
							return info1.regionName.compareTo(info2.regionName);
						}
						else {
							return info1.countryName.compareTo(info2.countryName);
						}
					});
		
		
	}
	/**
	 * Replaces the listed accented letters and ß, removes spaces, then turns commas into
	 * underscores. For example, "Rhône Alpes, Süd" becomes "RhoneAlpes_Sued". Other characters
	 * pass through unchanged into file names.
	 */
	private String makeAsciiName(String name) {
		String result = name.replace("Ä", "Ae");
		result = result.replace("Ö", "Oe");
		result = result.replace("Ü", "Ue");
		result = result.replace("ä", "ae");
		result = result.replace("â", "a");
		result = result.replace("ö", "oe");
		result = result.replace("é", "e");
		result = result.replace("ô", "o");
		result = result.replace("ü", "ue");
		result = result.replace("ß", "ss");
		result = result.replace(" ", "");
		result = result.replace(",", "_");
		return result;
	}
}
