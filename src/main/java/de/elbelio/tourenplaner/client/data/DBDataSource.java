/*
 * Reads and edits tour-planner map data held in relational tables through one JDBC connection that
 * a subclass supplies via getConnection. open stores that connection in the public con field,
 * every query and update method below uses it, and close releases it and resets the field to null,
 * so the other methods expect open to have succeeded first. loadMap builds one region's map from
 * pass, place, path and facility rows and joins path endpoints to landmarks from this map or from
 * maps already loaded, while the list methods turn other tables into countries, regions, lakes,
 * rivers, borders, location references and versions. The single-column setters write one row and
 * read it back, and the setUpdate methods and setLocationReference insert or fill rows with
 * prepared statements cached in fields. Region and country membership is stored as text such as
 * ";12;;34;", which the queries match with LIKE '%;id;%' and which getRegionsToPosition and
 * getCountriesToPosition produce.
 */
package de.elbelio.tourenplaner.client.data;

import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.common.map.Border;
import de.elbelio.tourenplaner.common.map.Country;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Facility;
import de.elbelio.tourenplaner.common.map.ImportVersion;
import de.elbelio.tourenplaner.common.map.Lake;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.LandmarkReplacementList;
import de.elbelio.tourenplaner.common.map.LocationReference;
import de.elbelio.tourenplaner.common.map.LocationReferenceList;
import de.elbelio.tourenplaner.common.map.LocationRegion;
import de.elbelio.tourenplaner.common.map.LocationRegionReference;
import de.elbelio.tourenplaner.common.map.MapList;
import de.elbelio.tourenplaner.common.map.Ort;
import de.elbelio.tourenplaner.common.map.Pass;
import de.elbelio.tourenplaner.common.map.PassInfo;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Path2;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.common.map.RegionMap;
import de.elbelio.tourenplaner.common.map.River;
import de.elbelio.tourenplaner.common.util.FormatUtils;
import de.elbelio.tourenplaner.common.util.OtherUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract so that a subclass decides how the connection is obtained; everything else is shared
 * SQL written against fixed table and column names (Paesse, Orte, Wege, Facilities, Locations and
 * others), which the subclass's database has to provide.
 */
public abstract class DBDataSource implements TourenplanerDataSource {
    private static final Logger  LOG = LoggerFactory.getLogger(DBDataSource.class);
    
    /**
     * Set by open and cleared by close; every method that runs SQL dereferences it directly, so
     * calling them before a successful open, or after close, fails on a null connection.
     */
    public Connection con = null;
    /**
     * Prepared statements are created lazily on first use by setLocationReference,
     * setUpdateRegion, setUpdatePass, setUpdateHotel and saveFeedbackInfo, then reused with fresh
     * parameters on later calls through the same connection.
     */
    private PreparedStatement pstmtUpdateLocationRef = null;
    private PreparedStatement pstmtInsertLocationRef = null;
    private PreparedStatement pstmtInsertRegionRef = null;
    private PreparedStatement pstmtInsertFeedbackInfo = null;
    private PreparedStatement pstmtInsertPaesse = null;
    private PreparedStatement pstmtUpdatePaesseLon = null;
    private PreparedStatement pstmtUpdatePaesseLat = null;
    private PreparedStatement pstmtUpdatePaesseHoehe = null;
    private PreparedStatement pstmtUpdatePaesseRegion = null;
    private PreparedStatement pstmtInsertHotels = null;

    /**
     * Implemented by subclasses to return a ready connection; any exception thrown here makes open
     * report failure rather than propagate.
     */
    protected abstract Connection getConnection() throws Exception;
        
    @Override
    public boolean open(boolean bServer) {
        try {
            this.con = getConnection();
            return true;
        }
        catch (Exception e) {
            this.con = null;
            e.printStackTrace();
        }
        return false;
    }
    
    @Override
    public void close() {
        try {
            this.con.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            this.con = null;
        }
    }

    /**
     * Logs the SQL text at debug level before running it on the given statement; only the methods
     * that route through this helper have their queries logged, the ones calling stmt.executeQuery
     * directly do not.
     */
    private ResultSet executeQuery(Statement stmt, String sql) throws SQLException {
        LOG.debug(sql);
        return stmt.executeQuery(sql);
    }
    
    @Override
    public RegionMap loadMap(final String sCountry, final long regionid, final MapList loadedmaps, final List<Country> countryList, Extent focusExtent, Consumer<RegionMap> whenComplete) {
        // The map is tagged with the text "db:region:" and the region resolved from regionid, the
        // country list and the country string.
        RegionMap map = new RegionMap(Region.identify(regionid,countryList,sCountry), "db:region:");
        List<Landmark> alreadyloaded = new ArrayList<Landmark>();
        try {
            Statement stmt;
            // A row qualifies only with both coordinates present, the region list containing
            // ";regionid;" and not disabled; for regionid 34 the text ";12;;34;" matches while
            // ";340;" does not, because the pattern includes both semicolons. Passes come smallest
            // Size first, ties by descending PassID.
            String sSQL = "SELECT * FROM Paesse WHERE NOT Latitude Is Null AND Not Longitude Is Null AND Region Like '%;"+regionid+";%' AND (disabled Is Null OR Not disabled = '1') ORDER BY Size, PassID Desc";
            stmt = this.con.createStatement();
            ResultSet rset = executeQuery(stmt, sSQL);
            while (rset.next()) {
                long PassID = rset.getInt("PassID");
                long ReferenceID = rset.getInt("ReferenceID");
                String Passname = rset.getString("Passname");
                double longitude = rset.getDouble("Longitude");
                double latitude = rset.getDouble("Latitude");
                int hoehe = rset.getInt("Hoehe");
                int size = rset.getInt("Size");
                // The Bilder column counts as "has pictures" only when it holds exactly 1; any
                // other value, including 0 or NULL read as 0, means no pictures.
                boolean bHatBilder = (rset.getInt("Bilder") == 1);
                String sAlternativeNames = rset.getString("AlternativeNames");
                // A pass already held by another loaded map is collected in alreadyloaded and not
                // rebuilt, so that map keeps the only instance and later path lookups reach it
                // through loadedmaps.
                Landmark test = loadedmaps.getLandmarkByID(PassID);
                if (test != null) {
                    alreadyloaded.add( test);
                    continue;
                }
                Pass pass = new Pass(longitude, latitude, hoehe);
                pass.setName(FormatUtils.decodeHTMLCodes(Passname));
                pass.setAlternativenamesFromString(sAlternativeNames);
                pass.setAltitude(hoehe);
                pass.setPictures(bHatBilder);
                pass.setId(PassID);
                pass.setReferenceid(ReferenceID);
                // The landmark's region is the single requested region ID as text, not the full
                // region list stored on the row.
                pass.setRegion(""+regionid);
                pass.setSize(size);
                map.addPermanentLandmark( pass);
            }
            rset.close();

            // Places are ordered by descending Size, the reverse of the pass ordering, then by
            // descending OrtsID.
            sSQL = "SELECT * FROM Orte WHERE NOT Latitude Is Null AND Not Longitude Is Null AND Region Like '%;"+regionid+";%' AND (disabled Is Null OR Not disabled = '1') ORDER BY Size Desc, OrtsID Desc";
            rset = executeQuery(stmt, sSQL);
            while (rset.next()) {
                long PassID = rset.getInt("OrtsID");
                String Passname = rset.getString("Ortsname");
                double longitude = rset.getDouble("Longitude");
                double latitude = rset.getDouble("Latitude");
                int hoehe = rset.getInt("Hoehe");
                int size = rset.getInt("Size");
                String sAlternativeNames = rset.getString("AlternativeNames");
                // A place with no name is still loaded but gets size -1, whereas
                // listImportantCities drops such rows entirely.
                if ((Passname == null) || Passname.length() == 0) {
                    size = -1;
                }
                Landmark test = loadedmaps.getLandmarkByID(PassID);
                if (test != null) {
                    alreadyloaded.add( test);
                    continue;
                }
                Ort ort = new Ort(new Position3D(longitude, latitude, hoehe));
                ort.setName(FormatUtils.decodeHTMLCodes(Passname));
                ort.setAlternativenamesFromString(sAlternativeNames);
                ort.setAltitude(hoehe);
                ort.setId(PassID);
                ort.setSize(size);
                ort.setRegion(""+regionid);
                map.addPermanentLandmark( ort);
            }
            rset.close();

            // The timing and the count cover only the path stage; count includes every Wege row
            // read, also those skipped for missing endpoints or because they were already loaded.
            long lStart = System.currentTimeMillis();
            // The first failure to read the Author column, for example when it does not exist,
            // turns off further attempts for the remaining rows so the exception is not raised
            // once per path.
            boolean tryAuthor = true;
            int count = 0;
            sSQL = "SELECT * FROM Wege WHERE Region Like '%;"+regionid+";%' ORDER BY ID";
            rset = executeQuery(stmt, sSQL);
            while (rset.next()) {
                long ID = rset.getInt("ID");
                long StartID = rset.getInt("StartID");
                long EndID = rset.getInt("EndID");
                String Stuetzpunkte = rset.getString("Stuetzpunkte");
                double laenge = rset.getDouble("Laenge");
                // A stored length within 0.0001 of zero counts as unknown and is replaced by the
                // estimated length; a row with Laenge 0.0 and LaengeGeschaetzt 12.5 ends up with
                // 12.5.
                if (Math.abs(laenge) < 0.0001) {
                    laenge = rset.getDouble("LaengeGeschaetzt");
                }
                long priority = rset.getInt("Priority");
                long state = rset.getInt("State");
                // The Created column is taken as the import version ID that the path records.
                int versionid = rset.getInt("Created");
                count++;
                // Paths without a positive start and end ID are dropped completely; they never
                // reach the map.
                if (StartID > 0L && EndID > 0L) {
                    Path path;
                    Path testpath = loadedmaps.getPathByID(ID);
                    if (testpath != null) {
                        continue;
                    }
                    // With DATAFILE_VERSION 6 or higher each path is a Path2, which carries the
                    // one-way, forbidden, ferry and cobblestone flags read further down; older
                    // versions keep the plain Path and those columns are not read.
                    if (TourenplanerApp.DATAFILE_VERSION >= 6) {
                        path = new Path2();
                    } else {
                        path = new Path();
                    }
                    path.setLaengeForStored(laenge);
                    path.setPriority(priority);
                    path.setState(state);
                    path.setId(ID);
                    path.setImportVersionID(versionid);
                    if (tryAuthor) {
                        try {
                            path.setAuthor(rset.getString("Author"));
                        }
                        catch (Exception e) {
                            tryAuthor = false;
                        }
                    }
                    if (TourenplanerApp.DATAFILE_VERSION >= 6) {
                        Path2 path2 = (Path2)path;
                        path2.setOneWay((short)rset.getInt("Oneway"));
                        path2.setForbidden((short)rset.getInt("Forbidden"));
                        path2.setFerry((short)rset.getInt("Ferry"));
                        path2.setCobblestone((short)rset.getInt("Cobblestone"));
                        // Only the value 1 marks a path as excluded from routing, recorded as
                        // additional data "EXRT" = "1"; 0, NULL or other values add nothing.
                        short excludeFromRouting = (short)rset.getInt("ExcludeFromRouting");
                        if (excludeFromRouting == 1) {
                            path2.addAdditionalData("EXRT", "1");
                        }
                    }
                    path.setStartID(StartID);
                    path.setEndID(EndID);
                    // Each endpoint is looked up first in this map and then in the maps already
                    // loaded, so a path leading into a neighbouring region that is already in
                    // memory links to that region's landmark.
                    Landmark start = map.getLandmarkByID(StartID);
                    if (start == null) {
                        start = loadedmaps.getLandmarkByID(StartID);
                    }
                    Landmark end = map.getLandmarkByID(EndID);
                    if (end == null) {
                        end = loadedmaps.getLandmarkByID(EndID);
                    }
                    // Only when both endpoints are known is the path wired to them and registered
                    // on each; otherwise it is still added to the map but holds only the start and
                    // end IDs.
                    if (start != null && end != null) {
                        path.setStartPoint(start);
                        path.setEndPoint(end);
                        start.registerPath(path);
                        end.registerPath(path);
                    }
                    // Support points are trimmed before use; null or blank text leaves the path
                    // without coordinates.
                    if (Stuetzpunkte != null && (Stuetzpunkte = Stuetzpunkte.trim()).length() > 0) {
                        path.setKoordinaten(Stuetzpunkte);
                    }
                    map.addPermanentPath(path);
                }
            }
            rset.close();
            long lEnd = System.currentTimeMillis();
            LOG.info("Load region {} ({} Wege), elapsed: {} ms", Long.valueOf(regionid),Integer.valueOf(count),Long.valueOf(lEnd - lStart));
            // Facilities have their own try block, so a failure here, for example a missing table,
            // is printed while the landmarks and paths already loaded stay in the map and
            // whenComplete still runs.
            try {
                sSQL = "SELECT * FROM Facilities where NOT latitude Is Null AND Not longitude Is Null AND region Like '%;" + regionid + ";%' AND (disabled Is Null OR Not disabled = '1')";
                rset = executeQuery(stmt, sSQL);
                while (rset.next()) {
                    long id = rset.getInt("ID");
                    String name = rset.getString("name");
                    String type = rset.getString("type");
                    double longitude = rset.getDouble("longitude");
                    double latitude = rset.getDouble("latitude");
                    Landmark nextmark;
                    // Facilities are placed at altitude 0.0 because the table supplies no height.
                    Facility mark = new Facility(longitude, latitude, 0.0);
                    // The type letter is compared case-insensitively: "s" gives type 5 and "h"
                    // gives type 4; any other letter is logged and the row is skipped before
                    // anything is added to the map.
                    if ("s".equalsIgnoreCase(type)) {
                        mark.setType(5);
                    } else if ("h".equalsIgnoreCase(type)) {
                        mark.setType(4);
                    } else {
                        LOG.error("Unknown type '" + type + "' for facility id: " + id);
                        continue;
                    }
                    mark.setUrl(rset.getString("url"));
                    mark.setCity(rset.getString("city"));
                    mark.setDescription(rset.getString("description"));
                    mark.setName(FormatUtils.decodeHTMLCodes(name));
                    mark.setId(id);
                    mark.setRegion(""+regionid);
                    map.addFacility(mark);
                    // The nearest-landmark search runs twice, the second call receiving the first
                    // result as an argument, and the facility is linked to the landmark returned
                    // by the second call; when the first call finds nothing, no link is made.
                    nextmark = map.guessBestLandmarkFit(longitude, latitude, null, 2, true, null);
                    if (nextmark != null) {
                        nextmark = map.guessBestLandmarkFit(longitude, latitude, nextmark, 2, true, null);
                        mark.referenceLandmark(nextmark);
                    }
                }
                rset.close();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            stmt.close();
            if (whenComplete != null) {
                whenComplete.accept(map);
            }
        }
        catch (Exception e) {
            // Reached when the pass, place or path stage fails; the map built so far is returned
            // and whenComplete is not called.
            e.printStackTrace();
        }
        return map;
    }

    @Override
    public List<Country> listCountries() {
        List<Country> rc = new ArrayList<Country>();
        try {
            ResultSet rset;
            Statement stmt;
            String sSQL = "SELECT * FROM Laender WHERE (disabled Is Null OR Not disabled = '1') ORDER BY Name ";
            stmt = this.con.createStatement();
            rset = executeQuery(stmt, "SELECT * FROM Laender WHERE (disabled Is Null OR Not disabled = '1') ORDER BY Name ");
            while (rset.next()) {
                String id = rset.getString("ID");
                String name = rset.getString("Name");
                rc.add( new Country(id, name));
            }
            rset.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return rc;
    }
    
    @Override
    public List<PassInfo> listPaesse() {
        List<PassInfo> passInfos = new ArrayList<PassInfo>();
        try {
            ResultSet rset;
            Statement stmt = this.con.createStatement();
            rset = stmt.executeQuery("SELECT PassID, Passname, Region, AlternativeNames FROM Paesse");
            while (rset.next()) {
                long id = rset.getLong("PassID");
                String name = rset.getString("Passname");
                
                String regions = rset.getString("Region");
                // A malformed region text makes getRegionId throw, which ends the loop through the
                // outer catch and returns the passes collected so far.
                Long regionId = getRegionId(regions);
                String sAlternativeNames = rset.getString("AlternativeNames");
                Pass dummyForAlternativeNames = new Pass(0,0,0);
                dummyForAlternativeNames.setAlternativenamesFromString(sAlternativeNames);
                if(regionId != null) {
                    passInfos.add(new PassInfo(name, id, regionId, dummyForAlternativeNames.getAlternativenames()));
                }
            }
            rset.close();
            stmt.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return passInfos;
    }
    
    /**
     * Returns the first ID of a region list: ";12;;34;" splits on ";;" into ";12" and "34;", and
     * removing the semicolons from the first part gives 12; a single ";7;" gives 7. Text that
     * OtherUtils.isValid rejects gives null.
     */
    private Long getRegionId(final String regions) {
        if(OtherUtils.isValid(regions)) {
            String[] regs = regions.split(";;");
            if (regs.length > 0) {
                return Long.parseLong(regs[0].replaceAll(";", ""));
            }
        }
        return null;
    }

    @Override
    public List<Region> listRegions(Country country, List<String> criteria) {
        List<Region> rc = new ArrayList<Region>();
        try {
            ResultSet rset;
            Statement stmt;
            StringBuilder sSQL = new StringBuilder();
            sSQL.append("SELECT * FROM Regionen WHERE Land = ';").append(country.getID()).append(";' AND (disabled Is Null OR Not disabled = '1')");
            if (criteria != null && criteria.size() > 0) {
                for (String criterion : criteria) {
                    sSQL.append(criterion);
                }
            }
            sSQL.append(" ORDER BY Region");
            stmt = this.con.createStatement();
            rset = stmt.executeQuery(sSQL.toString());
            while (rset.next()) {
                long ID = rset.getLong("ID");
                String sRegion = rset.getString("Region");
                String sBoundary = rset.getString("boundary");
                String sNamePosition = rset.getString("NamePosition");
                long showTextLimit = rset.getLong("showTextLimit");
                // Stays -1 when the quaeldichid column is missing or unreadable, so the same code
                // works for tables with and without it.
                long quaeldichid = -1;
                try {
                    quaeldichid = rset.getLong("quaeldichid");
                }
                catch (Exception exception) {}
                Region region = new Region(ID, sRegion);
                // A non-empty boundary text becomes a Path with author "X" used as the region
                // outline; an empty or null boundary leaves the region without one, and the same
                // applies to the name position.
                if (sBoundary != null && sBoundary.length() > 0) {
                    Path path = new Path();
                    path.setKoordinaten(sBoundary);
                    path.setAuthor("X");
                    region.setBoundary(path);
                }
                if (sNamePosition != null && sNamePosition.length() > 0) {
                    region.setNameposition(new Position3D(sNamePosition));
                }
                region.setShowTextLimit(showTextLimit);
                region.setCountry(country);
                region.setQuaeldichid(quaeldichid);
                rc.add( region);
            }
            rset.close();
            stmt.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return rc;
    }
    
    @Override
    public List<Lake> listLakes() {
        List<Lake> rc = new ArrayList<Lake>();
        try {
            ResultSet rset;
            Statement stmt;
            String sSQL = "SELECT * FROM Lakes WHERE (disabled Is Null OR Not disabled = '1')";
            stmt = this.con.createStatement();
            rset = executeQuery(stmt, "SELECT * FROM Lakes WHERE (disabled Is Null OR Not disabled = '1')");
            while (rset.next()) {
                long ID = rset.getLong("ID");
                String sName = rset.getString("name");
                String sCoordinates = rset.getString("coordinates");
                boolean showborder = rset.getBoolean("showborder");
                Lake lake = new Lake();
                lake.setId(ID);
                lake.setName(sName);
                lake.setAuthor("X");
                lake.setPointsFromKoordinatenString(sCoordinates, null);
                lake.setShowborder(showborder);
                rc.add( lake);
            }
            rset.close();
            stmt.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return rc;
    }

    @Override
    public List<River> listRiver() {
        List<River> rc = new ArrayList<River>();
        try {
            ResultSet rset;
            Statement stmt;
            String sSQL = "SELECT * FROM River";
            stmt = this.con.createStatement();
            rset = executeQuery(stmt, "SELECT * FROM River");
            while (rset.next()) {
                long ID = rset.getLong("ID");
                String sCoordinates = rset.getString("coordinates");
                River river = new River();
                river.setId(ID);
                river.setPointsFromKoordinatenString(sCoordinates, null);
                rc.add( river);
            }
            rset.close();
            stmt.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return rc;
    }
    
    @Override
    public List<Border> listBorders() {
        List<Border> rc = new ArrayList<Border>();
        try {
            ResultSet rset;
            Statement stmt;
            String sSQL = "SELECT * FROM Borders WHERE (disabled Is Null OR Not disabled = '1')";
            stmt = this.con.createStatement();
            rset = executeQuery(stmt, "SELECT * FROM Borders WHERE (disabled Is Null OR Not disabled = '1')");
            while (rset.next()) {
                long ID = rset.getLong("ID");
                String sName = rset.getString("name");
                String sCoordinates = rset.getString("coordinates");
                Border border = new Border();
                border.setId(ID);
                border.setName(sName);
                border.setAuthor("X");
                border.setPointsFromKoordinatenString(sCoordinates, null);
                rc.add( border);
            }
            rset.close();
            stmt.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return rc;
    }
    
    @Override
    public List<Landmark> listImportantCities() {
        List<Landmark> rc = new ArrayList<Landmark>();
        try {
            ResultSet rset;
            Statement stmt;
            String sSQL = "SELECT * FROM Orte WHERE Not Latitude Is Null AND Not Longitude Is Null AND (disabled Is Null OR Not disabled = '1') AND Size >= 5 ORDER BY Size, OrtsID Desc";
            stmt = this.con.createStatement();
            rset = executeQuery(stmt, "SELECT * FROM Orte WHERE Not Latitude Is Null AND Not Longitude Is Null AND (disabled Is Null OR Not disabled = '1') AND Size >= 5 ORDER BY Size, OrtsID Desc");
            while (rset.next()) {
                long PassID = rset.getInt("OrtsID");
                String Passname = rset.getString("Ortsname");
                double longitude = rset.getDouble("Longitude");
                double latitude = rset.getDouble("Latitude");
                int hoehe = rset.getInt("Hoehe");
                int size = rset.getInt("Size");
                String sAlternativeNames = rset.getString("AlternativeNames");
                if ((Passname == null) || Passname.length() == 0) {
                    continue;
                }
                Ort ort = new Ort(new Position3D(longitude, latitude, hoehe));
                ort.setName(FormatUtils.decodeHTMLCodes(Passname));
                ort.setAlternativenamesFromString(sAlternativeNames);
                ort.setAltitude(hoehe);
                ort.setId(PassID);
                ort.setSize(size);
                rc.add( ort);
            }
            rset.close();
            stmt.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return rc;
    }
    
    @Override
    public boolean setLandmarkSize(long ID, int size) {
        boolean rc = true;
        try {
            ResultSet rset;
            Statement stmt;
            String sqlUpdate;
            String sqlSelect;
            if (ID < 2000000L) {
                sqlUpdate = "UPDATE Paesse SET Size = " + size + " WHERE PassID = " + ID;
                sqlSelect = "SELECT * FROM Paesse  WHERE PassID = " + ID;
            } else {
                sqlUpdate = "UPDATE Orte SET Size = " + size + " WHERE OrtsID = " + ID;
                sqlSelect = "SELECT * FROM Orte  WHERE OrtsID = " + ID;
            }
            stmt = this.con.createStatement();
            stmt.executeUpdate(sqlUpdate);
            rset = stmt.executeQuery(sqlSelect);
            while (rset.next()) {
            }
            rset.close();
            stmt.close();
        } catch (Exception e) {
            e.printStackTrace();
            rc = false;
        }
        return rc;
    }
    
    @Override
    public boolean setLandmarkHeight(long ID, int height, String comment) {
        boolean rc = true;
        try {
            ResultSet rset;
            Statement stmt;
            String sqlSelect;
            if (ID < 2000000L) {
                sqlSelect = "SELECT * FROM Paesse WHERE PassID = " + ID;
            } else {
                sqlSelect = "SELECT * FROM Orte WHERE OrtsID = " + ID;
            }
            stmt = this.con.createStatement();
            rset = stmt.executeQuery(sqlSelect);
            while (rset.next()) {
            }
            rset.close();
            stmt.close();
        } catch (Exception e) {
            e.printStackTrace();
            rc = false;
        }
        return rc;
    }
    
    @Override
    public boolean setLandmarkName(long ID, String newName, String comment) {
        boolean rc = true;
        try {
            ResultSet rset;
            Statement stmt;
            String sqlUpdate;
            String sqlSelect;
            if (ID < 2000000L) {
                sqlUpdate = "UPDATE Paesse SET Passname = ? WHERE PassID = " + ID;
                sqlSelect = "SELECT * FROM Paesse WHERE PassID = " + ID;
            } else {
                sqlUpdate = "UPDATE Orte SET Ortsname = ? WHERE OrtsID = " + ID;
                sqlSelect = "SELECT * FROM Orte WHERE OrtsID = " + ID;
            }
            PreparedStatement pstmt = this.con.prepareStatement(sqlUpdate);
            pstmt.setString(1, newName);
            pstmt.executeUpdate();
            stmt = this.con.createStatement();
            rset = stmt.executeQuery(sqlSelect);
            while (rset.next()) {
            }
            rset.close();
            stmt.close();
            pstmt.close();
        } catch (Exception e) {
            e.printStackTrace();
            rc = false;
        }
        return rc;
    }

    @Override
    public boolean setPathState(long ID, int state) {
        boolean rc = true;
        try {
            ResultSet rset;
            Statement stmt;
            String sqlUpdate = "UPDATE Wege SET State = " + state + " WHERE ID = " + ID;
            String sqlSelect = "SELECT * FROM Wege WHERE ID = " + ID;
            stmt = this.con.createStatement();
            stmt.executeUpdate(sqlUpdate);
            rset = stmt.executeQuery(sqlSelect);
            while (rset.next()) {
            }
            rset.close();
            stmt.close();
        } catch (Exception e) {
            e.printStackTrace();
            rc = false;
        }
        return rc;
    }

    @Override
    public boolean setPathFerry(long ID, int state) {
        boolean rc = true;
        try {
            ResultSet rset;
            Statement stmt;
            String sqlUpdate = "UPDATE Wege SET Ferry = " + state + " WHERE ID = " + ID;
            String sqlSelect = "SELECT * FROM Wege WHERE ID = " + ID;
            stmt = this.con.createStatement();
            stmt.executeUpdate(sqlUpdate);
            rset = stmt.executeQuery(sqlSelect);
            while (rset.next()) {
            }
            rset.close();
            stmt.close();
        } catch (Exception e) {
            e.printStackTrace();
            rc = false;
        }
        return rc;
    }

    @Override
    public boolean setPathOneWay(long ID, int state) {
        boolean rc = true;
        try {
            ResultSet rset;
            Statement stmt;
            String sqlUpdate = "UPDATE Wege SET Oneway = " + state + " WHERE ID = " + ID;
            String sqlSelect = "SELECT * FROM Wege WHERE ID = " + ID;
            stmt = this.con.createStatement();
            stmt.executeUpdate(sqlUpdate);
            rset = stmt.executeQuery(sqlSelect);
            while (rset.next()) {
            }
            rset.close();
            stmt.close();
        } catch (Exception e) {
            e.printStackTrace();
            rc = false;
        }
        return rc;
    }

    @Override
    public boolean setPathForbidden(long ID, int state) {
        boolean rc = true;
        try {
            ResultSet rset;
            Statement stmt;
            String sqlUpdate = "UPDATE Wege SET Forbidden = " + state + " WHERE ID = " + ID;
            String sqlSelect = "SELECT * FROM Wege WHERE ID = " + ID;
            stmt = this.con.createStatement();
            stmt.executeUpdate(sqlUpdate);
            rset = stmt.executeQuery(sqlSelect);
            while (rset.next()) {
            }
            rset.close();
            stmt.close();
        } catch (Exception e) {
            e.printStackTrace();
            rc = false;
        }
        return rc;
    }

    @Override
    public boolean setPathExcludeFromRouting(long ID, int state) {
        boolean rc = true;
        try {
            ResultSet rset;
            Statement stmt;
            String sqlUpdate = "UPDATE Wege SET ExcludeFromRouting = " + state + " WHERE ID = " + ID;
            String sqlSelect = "SELECT * FROM Wege WHERE ID = " + ID;
            stmt = this.con.createStatement();
            stmt.executeUpdate(sqlUpdate);
            rset = stmt.executeQuery(sqlSelect);
            while (rset.next()) {
            }
            rset.close();
            stmt.close();
        } catch (Exception e) {
            e.printStackTrace();
            rc = false;
        }
        return rc;
    }

    @Override
    public boolean setPathAuthor(long ID, String author) {
        boolean rc = true;
        try {
            ResultSet rset;
            Statement stmt;
            String sqlUpdate = "UPDATE Wege SET Author = ? WHERE ID = " + ID;
            String sqlSelect = "SELECT * FROM Wege WHERE ID = " + ID;
            PreparedStatement pstmt = this.con.prepareStatement(sqlUpdate);
            pstmt.setString(1, author);
            pstmt.executeUpdate();
            pstmt.close();
            stmt = this.con.createStatement();
            rset = stmt.executeQuery(sqlSelect);
            while (rset.next()) {
            }
            rset.close();
            stmt.close();
        } catch (Exception e) {
            e.printStackTrace();
            rc = false;
        }
        return rc;
    }

    @Override
    public boolean setPathPriority(long ID, int priority) {
        boolean rc = true;
        try {
            ResultSet rset;
            Statement stmt;
            String sqlUpdate = "UPDATE Wege SET Priority = " + priority + " WHERE ID = " + ID;
            String sqlSelect = "SELECT * FROM Wege WHERE ID = " + ID;
            stmt = this.con.createStatement();
            stmt.executeUpdate(sqlUpdate);
            rset = stmt.executeQuery(sqlSelect);
            while (rset.next()) {
            }
            rset.close();
            stmt.close();
        } catch (Exception e) {
            e.printStackTrace();
            rc = false;
        }
        return rc;
    }
    
    @Override
    public int getNextOrtsID() {
        int rc = -1;
        try {
            ResultSet rset;
            Statement stmt;
            stmt = this.con.createStatement();
            rset = stmt.executeQuery("SELECT Max(OrtsID)+1 FROM Orte");
            while (rset.next()) {
                rc = rset.getInt(1);
            }
            rset.close();
            stmt.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rc;
    }
    
    @Override
    public int getNextPathID() {
        int rc = -1;
        try {
            ResultSet rset;
            Statement stmt;
            stmt = this.con.createStatement();
            rset = stmt.executeQuery("SELECT Max(ID)+1 FROM Wege");
            while (rset.next()) {
                rc = rset.getInt(1);
            }
            rset.close();
            stmt.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rc;
    }

    @Override
    public LandmarkReplacementList listLandmarkReplacements() {
        LandmarkReplacementList replacementlist = new LandmarkReplacementList();
        Statement stmt = null;
        try {
            String sSQL = "SELECT oldID, newID FROM LandmarkReplacements WHERE (disabled Is Null OR Not disabled = '1')";
            stmt = this.con.createStatement();
            ResultSet rset = executeQuery(stmt, "SELECT oldID, newID FROM LandmarkReplacements WHERE (disabled Is Null OR Not disabled = '1')");
            while (rset.next()) {
                long oldID = rset.getLong(1);
                long newID = rset.getLong(2);
                replacementlist.put(oldID, newID);
            }
            rset.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (stmt != null) {
                try {
                    stmt.close();
                }
                catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        return replacementlist;
    }
    
    @Override
    public List<Region> loadAllRegions(List<String> criteria) throws Exception {
        List<Region> rc = new ArrayList<Region>();
        for (Country country : listCountries()) {
            LOG.info("Loding regions of {}",country.getName());
            List<Region> listForCountry = listRegions(country, criteria);
            rc.addAll(listForCountry);
        }
        return rc;
    }
    
    @Override
    public List<String[]> getAuthorStatistics() {
        String sSQL = "SELECT Author.Name, Sum(Wege.LaengeGeschaetzt) AS SummevonLaengeGeschaetzt, Author.ID, Author.qdID FROM Wege, Author WHERE Author.ID=Wege.Author AND Not Author IN ('SYS','-') GROUP BY Author.Name, Author.ID, Author.qdID ORDER BY Author.Name";
        List<String[]> statistics = new ArrayList<String[]>();
        DecimalFormat fmtDistance = new DecimalFormat("#####0.0");
        Statement stmt = null;
        try {
            stmt = this.con.createStatement();
            String[] authorinfo;
            int maxlength = 3;
            ResultSet rset = executeQuery(stmt,"SELECT Author.Name, Sum(Wege.LaengeGeschaetzt) AS SummevonLaengeGeschaetzt, Author.ID, Author.qdID FROM Wege, Author WHERE Author.ID=Wege.Author AND Not Author IN ('SYS','-') GROUP BY Author.Name, Author.ID, Author.qdID ORDER BY Author.Name");
            while (rset.next()) {
                String name = rset.getString(1);
                maxlength = Math.max(maxlength, name.length());
            }
            rset.close();
            maxlength += 4;
            rset = executeQuery(stmt,"SELECT Author.Name, Sum(Wege.LaengeGeschaetzt) AS SummevonLaengeGeschaetzt, Author.ID, Author.qdID FROM Wege, Author WHERE Author.ID=Wege.Author AND Not Author IN ('SYS','-') GROUP BY Author.Name, Author.ID, Author.qdID ORDER BY Author.Name");
            while (rset.next()) {
                StringBuilder name = new StringBuilder(rset.getString(1));
                while (name.length() < maxlength) {
                    name.append(" ");
                }
                String id = rset.getString(3);
                String qdid = rset.getString(4);
                double length = rset.getDouble(2);
                // DecimalFormat uses the default locale's separator, so a comma is turned into a
                // dot to keep one form: 1234.56 becomes "1234.6" in every locale.
                String sLength = fmtDistance.format(length);
                sLength = sLength.replaceAll(",", ".");
                authorinfo = new String[]{name.toString(), sLength, id, qdid};
                statistics.add(authorinfo);
            }
            rset.close();
            rset = stmt.executeQuery("SELECT 'Gesamt', Sum(Wege.LaengeGeschaetzt) AS SummevonLaengeGeschaetzt, 'SYS' FROM Wege");
            while (rset.next()) {
                StringBuilder name = new StringBuilder(rset.getString(1));
                while (name.length() < maxlength) {
                    name.append(" ");
                }
                double length = rset.getDouble(2);
                String sLength = fmtDistance.format(length);
                sLength = sLength.replaceAll(",", ".");
                String id = rset.getString(3);
                authorinfo = new String[]{name.toString(), sLength, id};
                statistics.add(authorinfo);
            }
            rset.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (stmt != null) {
                try {
                    stmt.close();
                }
                catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        return statistics;
    }
    
    @Override
    public HashMap<String, String> getAuthorNames() {
        String sSQL = "SELECT Author.ID, Author.Name FROM Author";
        HashMap<String, String> rc = new HashMap<String, String>();
        Statement stmt = null;
        try {
            stmt = this.con.createStatement();
            ResultSet rset = executeQuery(stmt,"SELECT Author.ID, Author.Name FROM Author");
            while (rset.next()) {
                rc.put(rset.getString(1), rset.getString(2));
            }
            rset.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (stmt != null) {
                try {
                    stmt.close();
                }
                catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        return rc;
    }

    @Override
    public LocationReferenceList listLocationReferences() {
        LocationReferenceList rc = new LocationReferenceList();
        try {
            ResultSet rset;
            Statement stmt;
            String sSQL = "SELECT * FROM Locations";
            stmt = this.con.createStatement();
            rset = executeQuery(stmt, "SELECT * FROM Locations");
            while (rset.next()) {
                long elbelioID = rset.getLong("LocationID");
                long sPassID = rset.getLong("PassID");
                long sOrtsID = rset.getLong("OrtsID");
                // getLong reads NULL as 0, so rows with neither a positive PassID nor a positive
                // OrtsID are skipped; otherwise the larger of the two is used, so PassID 0 and
                // OrtsID 2000123 give 2000123.
                if (sPassID <= 0 && sOrtsID <= 0) {
                    continue;
                }
                LocationReference ref = new LocationReference();
                ref.setElbelioID(elbelioID);
                ref.setQdtpID(Math.max(sPassID, sOrtsID));
                rc.add(ref);
            }
            rset.close();
            stmt.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        try {
            ResultSet rset;
            Statement stmt;
            String sSQL = "SELECT * FROM Locations";
            stmt = this.con.createStatement();
            rset = executeQuery(stmt, "SELECT * FROM Locations");
            while (rset.next()) {
                long elbelioID = rset.getLong("LocationID");
                String sCountryID = rset.getString("CountryID");
                String sRegionID = rset.getString("RegionID");
                // A region reference is created when either text is present; the country ID wins
                // over the region ID when both are set.
                if (!((sCountryID == null || sCountryID.length() <= 0) && (sRegionID == null || sRegionID.length() <= 0))) {
                    LocationRegionReference ref = new LocationRegionReference();
                    ref.setElbelioID(elbelioID);
                    if (sCountryID != null && sCountryID.length() > 0) {
                        ref.setQdtpID(sCountryID);
                    } else {
                        ref.setQdtpID(sRegionID);
                    }
                    rc.add(ref);
                }
            }
            rset.close();
            stmt.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return rc;
    }
    
    @Override
    public List<LocationRegion> listLocationRegions() {
        List<LocationRegion> rc = new ArrayList<LocationRegion>();
        try {
            ResultSet rset;
            Statement stmt;
            String sSQL = "SELECT * FROM Locations WHERE Not boundary Is Null";
            stmt = this.con.createStatement();
            rset = executeQuery(stmt,"SELECT * FROM Locations WHERE Not boundary Is Null");
            while (rset.next()) {
                long elbelioID = rset.getLong("LocationID");
                LocationRegion locationRegion = new LocationRegion();
                locationRegion.setId(elbelioID);
                String sCoordinates = rset.getString("boundary");
                locationRegion.setKoordinaten(sCoordinates);
                String type = rset.getString("Typ");
                locationRegion.setType(type);
                String name = rset.getString("Name");
                locationRegion.setName(name);
                rc.add(locationRegion);
            }
            rset.close();
            stmt.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return rc;
    }
    
    /**
     * Handles only type "Ort"; other types return at once. It first updates the OrtsID of an
     * existing "Ort" row with LocationID quaeldichid and inserts a new row with Typ_intern 12 only
     * when that update touched nothing. Update errors propagate as SQLException while insert
     * errors are printed.
     */
    public void setLocationReference(String type, String name, String tpid, String quaeldichid) throws SQLException {
        if (!"Ort".equals(type)) {
            return;
        }
        if (this.pstmtUpdateLocationRef == null) {
            this.pstmtUpdateLocationRef = this.con.prepareStatement("UPDATE Locations SET OrtsID = ? WHERE LocationID = ? AND Typ = 'Ort'");
        }
        if (this.pstmtInsertLocationRef == null) {
            this.pstmtInsertLocationRef = this.con.prepareStatement("INSERT INTO Locations (LocationID, Name, Typ, Typ_intern, OrtsID) Values (?, ?, 'Ort', 12, ?)");
        }
        this.pstmtUpdateLocationRef.setString(1, tpid);
        this.pstmtUpdateLocationRef.setString(2, quaeldichid);
        int res = this.pstmtUpdateLocationRef.executeUpdate();
        if (res == 0) {
            try {
                this.pstmtInsertLocationRef.setString(1, quaeldichid);
                this.pstmtInsertLocationRef.setString(2, name);
                this.pstmtInsertLocationRef.setString(3, tpid);
                res = this.pstmtInsertLocationRef.executeUpdate();
                if (res == 0) {
                    LOG.debug("No Insert for :" + name + ", " + quaeldichid);
                } else {
                    LOG.debug("Insert successful for :" + name + ", " + quaeldichid);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            LOG.debug("Update successful for :" + name + ", " + quaeldichid);
        }
    }
    
    /**
     * Maps "Region" to 1, "Unterregion" to 2 and "Distrikt" to 3 and logs any other type without
     * writing. A row is inserted only when no Locations row has that LocationID yet; an existing
     * row is left unchanged.
     */
    public void setUpdateRegion(String type, String name, String tpid, String quaeldichid) throws SQLException {
        int typ_intern = -1;
        if ("Region".equals(type)) {
            typ_intern = 1;
        } else if ("Unterregion".equals(type)) {
            typ_intern = 2;
        } else if ("Distrikt".equals(type)) {
            typ_intern = 3;
        }
        if (typ_intern == -1) {
            LOG.error("Unbekannter Typ: " + type);
            return;
        }
        if (this.pstmtInsertRegionRef == null) {
            this.pstmtInsertRegionRef = this.con.prepareStatement("INSERT INTO Locations (LocationID, Name, Typ, Typ_intern) Values (?, ?, ?,?)");
        }
        boolean bFound = false;
        // This lookup is prepared, used and closed on every call, unlike the cached insert
        // statement.
        PreparedStatement stmt = this.con.prepareStatement("SELECT * FROM Locations WHERE LocationID = ?");
        stmt.setString(1, quaeldichid);
        ResultSet rset = stmt.executeQuery();
        if (rset.next()) {
            bFound =  true;
        }
        rset.close();
        stmt.close();
        if (!bFound) {
            try {
                this.pstmtInsertRegionRef.setString(1, quaeldichid);
                this.pstmtInsertRegionRef.setString(2, name);
                this.pstmtInsertRegionRef.setString(3, type);
                this.pstmtInsertRegionRef.setInt(4, typ_intern);
                LOG.info("Inserting :" + name + ", " + quaeldichid + " , " + type);
                int res = this.pstmtInsertRegionRef.executeUpdate(); 
                if (res == 0) {
                    LOG.info("No Insert for :" + name + ", " + quaeldichid);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Skips hotels without coordinates and inserts only when no Facilities row of type 'H' has
     * that ID, so repeated calls with the same ID insert once. Country and region texts are
     * derived from the position in the ";id;" form loadMap searches with LIKE, and since loadMap
     * compares the type case-insensitively these rows load as facility type 4. Parse and database
     * errors are printed, not thrown.
     */
    public void setUpdateHotel(String type, String name, String tpid, String LocationID, String longitude, String latitude, String ImOrtName, String href) {
        LOG.debug("################################################# HOTEL: " + name);
        if (longitude == null || latitude == null) {
            return;
        }
        boolean bExists = false;
        try {
            PreparedStatement stmt;
            ResultSet rset;
            stmt = con.prepareStatement("SELECT * FROM Facilities WHERE ID = ? AND type = 'H'");
            stmt.setString(1, LocationID);
            rset = stmt.executeQuery();
            if (rset.next()) {
                bExists = true;
            }
            rset.close();
            if (!bExists) {
                if (href.startsWith("http://")) {
                    href = href.substring(7);
                }
                if (pstmtInsertHotels == null) {
                    pstmtInsertHotels = con.prepareStatement("INSERT INTO Facilities (ID , name, city, longitude, latitude, land, region, type, description, url) Values (?, ?, ?, ?, ?, ?, ?, 'H', NULL, ?)");
                }
                double lon = Double.parseDouble(longitude);
                double lat = Double.parseDouble(latitude);
                pstmtInsertHotels.setString(1, LocationID);   
                pstmtInsertHotels.setString(2, name);   
                pstmtInsertHotels.setString(3, ImOrtName);   
                pstmtInsertHotels.setDouble(4, lon);
                pstmtInsertHotels.setDouble(5, lat);
                pstmtInsertHotels.setString(6, getCountriesToPosition(lon, lat));
                pstmtInsertHotels.setString(7, getRegionsToPosition(lon, lat));
                pstmtInsertHotels.setString(8, href);
                int count = pstmtInsertHotels.executeUpdate();
                LOG.info("              " + count + " Datensätze eingefügt");
            }
            stmt.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }  
        
    /**
     * Ensures a Paesse row exists for quaeldichid, inserting just ID and name when missing and
     * recording the ID in hsIncompletePaesse. Coordinates, height and region are filled only for
     * IDs in that set, which the caller keeps across calls, and only where the stored value is
     * empty. Region is recomputed only from coordinates written in this call.
     */
    public void setUpdatePass(String name, String quaeldichid, String hoehe, String longitude, String latitude, HashSet<String> hsIncompletePaesse) throws SQLException {
        double valLatitude = Double.NaN;
        double valLongitude = Double.NaN;
        if (this.pstmtInsertPaesse == null) {
            this.pstmtInsertPaesse = this.con.prepareStatement("INSERT INTO Paesse (PassID , Passname) Values (?, ?)");
        }
        if (this.pstmtUpdatePaesseLon == null) {
            this.pstmtUpdatePaesseLon = this.con.prepareStatement("UPDATE Paesse SET Longitude = ? WHERE PassID = ?");
        }
        if (this.pstmtUpdatePaesseLat == null) {
            this.pstmtUpdatePaesseLat = this.con.prepareStatement("UPDATE Paesse SET Latitude = ? WHERE PassID = ?");
        }
        if (this.pstmtUpdatePaesseHoehe == null) {
            this.pstmtUpdatePaesseHoehe = this.con.prepareStatement("UPDATE Paesse SET Hoehe = ? WHERE PassID = ?");
        }
        if (this.pstmtUpdatePaesseRegion == null) {
            this.pstmtUpdatePaesseRegion = this.con.prepareStatement("UPDATE Paesse SET Region = ? WHERE PassID = ?");
        }
        String currentLongitude = null;
        String currentLatitude = null;
        String currentHoehe = null;
        PreparedStatement stmt = this.con.prepareStatement("SELECT * FROM Paesse WHERE PassID = ?");
        stmt.setString(1, quaeldichid);
        ResultSet rset = stmt.executeQuery();
        if (!rset.next()) {
            try {
                this.pstmtInsertPaesse.setString(1, quaeldichid);
                this.pstmtInsertPaesse.setString(2, name);
                LOG.debug("Inserting Pass:" + name + ", " + quaeldichid);
                int res = this.pstmtInsertPaesse.executeUpdate();
                if (res == 0) {
                    LOG.info("No Insert for :" + name + ", " + quaeldichid);
                }
                hsIncompletePaesse.add(""+quaeldichid);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            currentLongitude = rset.getString("Longitude");
            currentLatitude = rset.getString("Latitude");
            currentHoehe = rset.getString("Hoehe");
        }
        rset.close();
        stmt.close();
        boolean longitudeUpdated = false;
        boolean latitudeUpdated = false;
        // For a freshly inserted pass the current values are null, so all fields are considered.
        // Latitude and height are checked only inside this block, that is, only when the longitude
        // is also missing from the stored row.
        if (hsIncompletePaesse.contains(""+quaeldichid)
                && (currentLongitude == null || (currentLongitude.length() == 0 && longitude != null))) {
            try {
                double dblVal = Double.parseDouble(longitude);
                // Values within 0.00001 of zero count as missing and are not written; text that
                // does not parse, including null, is ignored silently and leaves the column empty.
                if (Math.abs(dblVal) > 0.00001) {
                    LOG.debug("Updating Longitude for:" + name + ", " + quaeldichid);
                    this.pstmtUpdatePaesseLon.setDouble(1, dblVal);
                    this.pstmtUpdatePaesseLon.setString(2, quaeldichid);
                    this.pstmtUpdatePaesseLon.executeUpdate();
                    valLongitude = dblVal;
                    longitudeUpdated = true;
                }
            }
            catch (Exception exception) {}
            if (currentLatitude == null || (currentLatitude.length() == 0 && latitude != null)) {
                try {
                    double dblVal = Double.parseDouble(latitude);
                    if (Math.abs(dblVal) > 0.00001) {
                        LOG.debug("Updating Latitude for:" + name + ", " + quaeldichid);
                        this.pstmtUpdatePaesseLat.setDouble(1, dblVal);
                        this.pstmtUpdatePaesseLat.setString(2, quaeldichid);
                        this.pstmtUpdatePaesseLat.executeUpdate();
                        valLatitude = dblVal;
                        latitudeUpdated = true;
                    }
                }
                catch (Exception exception) {}
            }
            if (currentHoehe == null || (currentHoehe.length() == 0 && hoehe != null)) {
                try {
                    int intVal = Integer.parseInt(hoehe);
                    // A height is written only when it parses to a positive whole number; "0" or
                    // "-5" leave the column untouched.
                    if (intVal > 0) {
                        LOG.debug("Updating Hoehe for:" + name + ", " + quaeldichid);
                        this.pstmtUpdatePaesseHoehe.setInt(1, intVal);
                        this.pstmtUpdatePaesseHoehe.setString(2, quaeldichid);
                        this.pstmtUpdatePaesseHoehe.executeUpdate();
                    }
                }
                catch (Exception exception) {

                }
            }
            // The region text is written only when at least one coordinate was set here and the
            // position falls into one or more loaded regions, i.e. when getRegionsToPosition
            // returns something non-empty.
            if (longitudeUpdated || latitudeUpdated) {
                String sRegion = getRegionsToPosition(valLongitude, valLatitude);
                if (sRegion.length() > 0) {
                    LOG.debug("Updating Region for:" + name + ", " + quaeldichid);
                    this.pstmtUpdatePaesseRegion.setString(1, sRegion);
                    this.pstmtUpdatePaesseRegion.setString(2, quaeldichid);
                    this.pstmtUpdatePaesseRegion.executeUpdate();
                }
            }
        }
    }
    
    @Override
    public void saveFeedbackInfo(FeedbackInfo info) {
        try {
            Calendar now = Calendar.getInstance();
            StringBuffer sbNow = new StringBuffer();
            sbNow.append(now.get(1));
            sbNow.append("-");
            // Calendar months start at 0, hence the +1; each part below 10 gets a leading zero, so
            // month index 2 becomes "03" and hour 9 becomes "09".
            int iVal = now.get(2) + 1;
            if (iVal < 10) {
                sbNow.append("0");
            }
            sbNow.append(iVal);
            sbNow.append("-");
            iVal = now.get(5);
            if (iVal < 10) {
                sbNow.append("0");
            }
            sbNow.append(iVal);
            sbNow.append(" ");
            iVal = now.get(11);
            if (iVal < 10) {
                sbNow.append("0");
            }
            sbNow.append(iVal);
            sbNow.append("-");
            iVal = now.get(12);
            if (iVal < 10) {
                sbNow.append("0");
            }
            sbNow.append(iVal);
            sbNow.append("-");
            iVal = now.get(13);
            if (iVal < 10) {
                sbNow.append("0");
            }
            sbNow.append(iVal);
            if (this.pstmtInsertFeedbackInfo == null) {
                this.pstmtInsertFeedbackInfo = this.con.prepareStatement("INSERT INTO FeedbackInfos (Type, Subtype, ObjektID, ValueString, ValueLong, ValueDouble, DateSent, DateReceived, Author, CommentAuthor, State) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'N')");
            }
            this.pstmtInsertFeedbackInfo.setString(1, info.getObjecttype());
            this.pstmtInsertFeedbackInfo.setString(2, info.getMode());
            // The object ID and submitter ID are narrowed to int before binding, matching the
            // setInt parameters of the insert.
            this.pstmtInsertFeedbackInfo.setInt(3, (int)info.getId());
            this.pstmtInsertFeedbackInfo.setString(4, info.getValue());
            this.pstmtInsertFeedbackInfo.setInt(5, 0);
            this.pstmtInsertFeedbackInfo.setDouble(6, 0.0);
            this.pstmtInsertFeedbackInfo.setString(7, info.submittedTime);
            this.pstmtInsertFeedbackInfo.setString(8, sbNow.toString());
            this.pstmtInsertFeedbackInfo.setInt(9, (int)info.submitterId);
            this.pstmtInsertFeedbackInfo.setString(10, "");
            this.pstmtInsertFeedbackInfo.executeUpdate();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /* (non-Javadoc)
     * @see de.elbelio.tourenplaner.client.data.TourenplanerDataSource#listVersions()
     */
    @Override
    public List<ImportVersion> listVersions() {
        // Returns import versions in ascending VersionID order with their date text; on failure
        // the versions read so far.
        List<ImportVersion> list = new ArrayList<ImportVersion>();
        try {
            ResultSet rset;
            Statement stmt;
            String sSQL = "SELECT * FROM Version ORDER BY VersionID";
            stmt = this.con.createStatement();
            rset = executeQuery(stmt,"SELECT * FROM Version ORDER BY VersionID");
            while (rset.next()) {
                ImportVersion version = new ImportVersion();
                version.setVersionID(rset.getInt("VersionID"));
                version.setDatum(rset.getString("Datum"));
                list.add(version);
            }
            rset.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }    
    
    /**
     * Concatenates ";id;" for every region in the engine's region list that contains the point, in
     * list order, for example ";12;;34;" for regions 12 and 34; the result is empty when no region
     * matches. It depends on the engine's region list being loaded already.
     */
    public String getRegionsToPosition(double lon, double lat) {
        Position3D pos = new Position3D(lon, lat);
        List<Region> regionen = TourenplanerEngine.getInstance().getRegionList();
        StringBuilder sRegion = new StringBuilder();
        for (Region region : regionen) {
            if (!region.isInRegion(pos)) continue;
            sRegion.append(";").append(region.getID()).append(";");
        }
        return sRegion.toString();
    }

    /**
     * Like getRegionsToPosition but emits each country ID once: when regions 12 and 34 both lie in
     * country "X" the result is ";X;", because the HashSet skips countries already written.
     */
    public String getCountriesToPosition(double lon, double lat) {
        Position3D pos = new Position3D(lon, lat);
        List<Region> regionen = TourenplanerEngine.getInstance().getRegionList();
        StringBuilder sCountry = new StringBuilder();
        HashSet<String> hsCountries = new HashSet<String>();
        for (Region region : regionen) {
            if (!region.isInRegion(pos) || hsCountries.contains(region.getCountryID())) continue;
            sCountry.append(";").append(region.getCountryID()).append(";");
            hsCountries.add(region.getCountryID());
        }
        return sCountry.toString();
    }
}
