/*
 * Command-line tool that reads region boundaries from the database and uses them to tag places and
 * paths, clean up stale region references, export boundary tables as KML, or draw a coverage
 * image. main runs init(args) and then process(), which picks one action from the fields that
 * evaluateArgs fills from -mode:, -objectfilter: and -kmlroot:. setRegions and
 * resetNonExistingRegions read and write rows through the inherited stmt. Both rely on the same
 * stored format, in which each region ID is wrapped in semicolons. paintRegionCoverage is static,
 * uses no instance state, and rasterises a given region list into a temporary GIF.
 */
package de.elbelio.tourenplaner.tools;

import de.elbelio.tourenplaner.common.map.Country;
import de.elbelio.tourenplaner.common.map.Facility;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Pass;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.common.util.GIFEncoder;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * - Ermittelt Orte, Passe und Hotels in der DB (optional nur solche ohne Regionzuordnung) und ordnet diese Standorte den passenden Regionen zu
 * - Erzeugt KML-Dateien mit den Grenzen der Regionen zur Verarbeitung in GoogleEarth
 * - Erzeugt Bilder mit der Abdeckung der Regionen
 * 
 * mögliche Parameter: 
 * 
 * -mode:setregion                  == Zuordnung der Landmarks zu Regionen
 * -mode:resetnonexistingregions    == Setzt die mit nicht mehr existenten Regionen assoziierten Wege zurück (region = null)
 * -mode:writeborderkml             == Erzeugt KML-Dateien mit den Grenzen aus der SQL-Datenbank
 * -objectfilter:noregion           == verarbeitet nur die Elemente, denen bisher keine Region zugeordnet ist
 * -kmlroot:                        == (default: C:\\QD\\server\\data\\ge\\) Ausgabeverzeichnis für KML-Dateien
 */
public class RegionTool extends TourenplanerTool {

    /**
     * Lowercased by evaluateArgs; stays null when no -mode: argument is given, and process then
     * reports it as an unknown mode.
     */
    private String mode = null;

    /**
     * Only the value "noregion" has an effect: it limits setRegions to rows whose Region is null
     * or empty.
     */
    private String objectfilter = null;

    /**
     * Used as a plain prefix for the KML file names, so it must end with a path separator.
     */
    private String kmlroot = "C:\\QD\\server\\data\\ge\\";

    /**
     * The mode and filter constants are compared with equalsIgnoreCase, so their case does not
     * matter.
     */
    private final String MODE_SETREGION = "setregion";

    private final String NOREGION = "noregion";

    private final String WRITEBORDERKML = "writeborderkml";

    private final String MODE_RESETNONEXISTINGREGIONS = "resetnonexistingregions";
    
    /**
     * Konstruktor
     */
    public RegionTool() {
        super("regiontool");
    }


    /**
     * main
     *
     * @param args
     */
    public static void main(String[] args)
    {
        RegionTool instance = new RegionTool();
        try
        {
            instance.init(args);

            instance.process();
        } catch (Exception e)
        {
            e.printStackTrace();
            try
            {
                // exit() is only reached on the failure path here, and a failure inside it is
                // printed as well.
                instance.exit();
            } catch (Exception e2)
            {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Hauptprozess. Ermittelt die Aktion, die (aufgrund der übergebenen Argumente)
     * ausgeführt werden soll und führt sie aus
     */
    protected void process() throws Exception
    {
        // equalsIgnoreCase returns false for a null mode, so a missing mode falls through to the
        // "Unknown mode" message.
        if (MODE_SETREGION.equalsIgnoreCase(mode))
        {
            setRegions();
        }
        else if (MODE_RESETNONEXISTINGREGIONS.equalsIgnoreCase(mode))
        {
            resetNonExistingRegions();
        }
        else if (WRITEBORDERKML.equalsIgnoreCase(mode))
        {
            writeBorderKML();
        } else
        {
            System.out.println("Unknown mode: " + mode);
        }

    }
    


    /**
     * Ermittelt zu den in der DB vorhandenen Landmarks und Wegen deren Region(en) und speichert sie
     * 
     * @throws Exception
     */
    private void setRegions() throws Exception {

        // SQL condition strings handed to the loaders; the same list later filters the paths too.
        List<String> crit = new ArrayList<>();
        if (NOREGION.equalsIgnoreCase(objectfilter)){
            crit.add("Region is null OR Region = ''");
        }

        // Copied into a fresh list so that passes and facilities can be appended and all three
        // kinds handled in one loop.
        List<Landmark> list = new ArrayList<Landmark>(loadAllLandmarks(crit));
        List<Pass> collist = loadAllCols(crit);
        List<Facility> hotellist = loadAllHotels(crit);
        list.addAll(collist);
        list.addAll(hotellist);

        // Regionen holen
        List<String> critRegionen = new ArrayList<>();
        // Only regions whose boundary column is set are loaded, and the country map is handed to
        // the region loader.
        critRegionen.add("boundary is not null");
        Map<String, Country> hsCountries = loadAllCountries(null);
        List<Region> regionen = loadAllRegions(critRegionen, hsCountries);

        // Every region is tested for every landmark, so a point inside overlapping regions
        // collects all of their IDs.
        for (Landmark mark : list)
        {
            StringBuilder sRegion = new StringBuilder();
            StringBuilder sCountry = new StringBuilder();
            Iterator<Region> itrRegion = regionen.iterator();
            String sSQL = null;
            Region region;

            while (itrRegion.hasNext())
            {
                region = itrRegion.next();
                if (region.isInRegion(mark.getPosition()))
                {
                    // Each ID is wrapped in its own semicolons, so regions 12 and 40 give
                    // ";12;;40;". resetNonExistingRegions matches exactly this form.
                    sRegion.append(";").append(region.getID()).append(";");
                    sCountry.append(region.getCountry());
                }
            }

            // Typ 1: Pass, 2/3: Ort, 4/5: Facility
            if (sRegion.length() > 0)
            {
                // The SET clause is built first; the branch below prepends the table and appends
                // the key column and the ID.
                sSQL = " SET Region = '" + sRegion + "' WHERE ";

                // Types with no matching table hit continue, so no statement is run for them.
                if (mark.getType() == 1)
                {
                    sSQL = "UPDATE Paesse" + sSQL + "PassID = ";
                } 
                else if (mark.getType() == 2 || mark.getType() == 3)
                {
                    sSQL = "UPDATE Orte" + sSQL + "OrtsID = ";
                } 
                else if (mark.getType() == 4 || mark.getType() == 5)
                {
                    sSQL = "UPDATE Facilities" + sSQL + "id = ";
                }
                
                else
                    continue;
                
                sSQL = sSQL + mark.getId();

                System.out.println(sSQL);

                stmt.executeUpdate(sSQL);
            } else
            { // Region ergab Leerstring => Region zurücksetzen
                // No region contains the point, so any earlier assignment is cleared. This branch
                // handles types 1, 2, 4 and 5 only; other types are skipped.
                sSQL = " SET Region = NULL WHERE ";

                if (mark.getType() == 1)
                {
                    sSQL = "UPDATE Paesse" + sSQL + "PassID = ";
                } 
                else if (mark.getType() == 2)
                {
                    sSQL = "UPDATE Orte" + sSQL + "OrtsID = ";
                } else if (mark.getType() == 4 || mark.getType() == 5)
                {
                    sSQL = "UPDATE Facilities" + sSQL + "id = ";
                } else
                    continue;

                sSQL = sSQL + mark.getId();

                System.out.println(sSQL);

                stmt.executeUpdate(sSQL);
            }

        }

        // Ermittle Regionen zu allen Wegen
        List<Path> listPaths = loadAllPaths(crit);
        // Paths are tested as a whole against each region. Unlike landmarks, a path that falls in
        // no region keeps its current value.
        for (Path path : listPaths)
        {
            StringBuilder sRegion = new StringBuilder();
            StringBuilder sCountry = new StringBuilder();
            for (Region region : regionen)
            {
                if (region.isInRegion(path))
                {
                    sRegion.append(";").append(region.getID()).append(";");
                    sCountry.append(region.getCountry().getID());
                }
            }

            if (sRegion.length() > 0)
            {
                // Paths use the same semicolon-wrapped ID list, stored in the Wege table keyed by
                // ID.
                String sSQL = "UPDATE Wege SET region = '" + sRegion + "' WHERE ID = ";
                sSQL = sSQL + path.getId();

                System.out.println(sSQL);

                stmt.executeUpdate(sSQL);
            }

        }
        
        // Landmarks und Wege neu laden
        loadAllLandmarks();
        loadAllPaths();
    }

    /**
     * Prüft für die Regions-IDs 0 bis 220, ob die Region (in der DB) existiert
     * => sonst wird die Region der damit assoziierten Wege null gesetzt
     * 
     * @throws Exception
     */
    private void resetNonExistingRegions() throws Exception
    {
        // maxIndex bestimmen
        int maxIndex;

        // A fixed bound, so IDs 0 to 220 are checked and higher IDs are never examined.
        maxIndex = 221;

        for (int i = 0; i < maxIndex; i++)
        {
            String sSQL = "SELECT * FROM Regionen where ID = " + i;
            boolean bFound = false;
            // One query per ID; only the presence of a row matters, so no column is read.
            ResultSet rset = stmt.executeQuery(sSQL);
            if (rset.next())
            {
                bFound = true;
            }
            rset.close();

            if (!bFound)
            {	// Region i ist nicht mehr existent => assoziierte Wege zurücksetzen
                // The pattern depends on the semicolon wrapping: for i=7 it matches ";7;" and
                // ";3;;7;" but not ";17;". A matching path loses its whole region value, including
                // any other IDs.
                sSQL = "UPDATE WEGE SET REGION = NULL WHERE REGION like '%;" + i + ";%'";
                // executeUpdate returns the number of changed rows, and a message is printed only
                // when it is positive.
                int res = stmt.executeUpdate(sSQL);
                if (res > 0)
                    System.out.println("Region: " + i + " , " + res + " Wege zur\ufffdckgesetzt");
            }
        }
    }

    /**
     * Schreibt die Grenzkoordinaten der Grenzen, Regionsgrenzen, Seen und Regionen jeweils in eine KML-Datei
     * 
     * @throws Exception
     */
    private void writeBorderKML() throws Exception {
        // The first three tables share the name and coordinates columns; Regionen keeps its name
        // in Region and its outline in boundary. KML reads the colour strings as aabbggrr hex.
        writePathKML("Border.kml","Borders","ff00aaff", "name", "coordinates");
        writePathKML("RegionBorders.kml","RegionBorders","ffff5500", "name", "coordinates");
        writePathKML("Seen.kml","Lakes","ffffff00", "name", "coordinates");
        writePathKML("Regionen.kml","Regionen","ffffff00", "Region", "boundary");
    }

    /**
     * Schreibt eine KML-Datei aus dem Inhalt der dazugehörigen Tabelle(table)
     * 
     * @param kmlfile
     * @param table
     * @param color
     * @param namecol
     * @param coordinatescol
     * @throws Exception
     */
    private void writePathKML(String kmlfile, String table, String color, String namecol, String coordinatescol) throws Exception {
        // The writer encodes as UTF-8 to match the XML declaration written first.
        FileOutputStream fout = new FileOutputStream(kmlroot + kmlfile);
        OutputStreamWriter kmlout = new OutputStreamWriter(fout, StandardCharsets.UTF_8);

        kmlout.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
        kmlout.write("<kml xmlns=\"http://earth.google.com/kml/2.1\"\r\n  xmlns:gx=\"http://www.google.com/kml/ext/2.2\">");

        kmlout.write("<Document>\r\n");
        kmlout.write("    <name>" + kmlfile + "</name>\r\n");

        // A single style per table; every Placemark points to it through "#style" plus the table
        // name.
        kmlout.write("    <Style id=\"style" + table +"\">\r\n");
        kmlout.write("        <LineStyle>\r\n");
        kmlout.write("            <color>"+color+"</color>\r\n");
        kmlout.write("            <width>4</width>\r\n");
        kmlout.write("        </LineStyle>\r\n");
        kmlout.write("    </Style>\r\n");
        kmlout.write("    <Folder>\r\n");
        kmlout.write("        <name>" + table + "</name>\r\n");
        kmlout.write("        <open>1</open>\r\n");
        kmlout.flush();

        // Table and column names are spliced directly into the query, so they must be valid
        // identifiers. Rows come out sorted by name.
        String sSQL = "SELECT * FROM " + table + " order by " + namecol;
        ResultSet rset = stmt.executeQuery(sSQL);

        while (rset.next())
        {
            String name = rset.getString(namecol);

            String coordinates = rset.getString(coordinatescol);

            kmlout.write("            <Placemark>\r\n");
            kmlout.write("                <name>" + name + "</name>\r\n");
            kmlout.write("                <styleUrl>#style" + table  + "</styleUrl>\r\n");
            kmlout.write("                <LineString>\r\n");
            kmlout.write("                    <tessellate>1</tessellate>\r\n");
            kmlout.write("                    <coordinates>\r\n");

            // A null coordinate value leaves the coordinates element empty instead of failing.
            if (coordinates != null)
            {
                // lange Koordinatenlisten an Leerzeichen auf mehrere Zeilen umbrechen
                while (coordinates.length() > (2040))
                {
                    // Cuts at the first space at or after index 2000, and the remainder starts
                    // with that space. A 5000-character list becomes roughly 2000 plus 2000 plus
                    // 1000. There must be a space past index 2000, otherwise indexOf returns -1
                    // and substring throws.
                    int idx = coordinates.indexOf(' ', 2000);
                    kmlout.write("                    " + coordinates.substring(0, idx) + " \r\n");
                    coordinates = coordinates.substring(idx);
                }
                kmlout.write("                    " + coordinates + "\r\n");
            }

            kmlout.write("                    </coordinates>\r\n");
            kmlout.write("            </LineString>\r\n");
            kmlout.write("        </Placemark>\r\n");
            // Flushed after each Placemark, so rows already written reach the file even if a later
            // row fails.
            kmlout.flush();
        }
        rset.close();

        kmlout.write("    </Folder>\r\n");
        kmlout.write("</Document>\r\n");
        kmlout.write("</kml>\r\n");
        kmlout.flush();

        // Closing the writer also closes the underlying FileOutputStream.
        kmlout.close();

    }

    /**
     * Erzeugt eine "Folie", in der die Regionen farbig markiert sind, und liefert die Zieldatei zurück
     *  
     * @param regions
     * @param sRegion
     * @return absoluter Pfad der erzeugten GIF-Datei, oder null bei einem Fehler
     */
    public static String paintRegionCoverage(List<Region> regions, String sRegion) {
        // The default window spans x from -15 to 18 and y from 27 to 56; the code "TH" switches to
        // a different window.
        double minx = -15;
        double maxx = 18;
        double miny = 27;
        double maxy = 56;

        if("TH".equals(sRegion)){
            minx = 97;
            maxx = 103;
            miny = 6;
            maxy = 21;
        }   

        // Pixels per unit: the default window gives 33*70 = 2310 by 29*70 = 2030 pixels, and the
        // TH window gives 6*70 = 420 by 15*70 = 1050.
        int stepsperunit = 70;
        double stepwidth = 1.0/ stepsperunit;

        String filename = null;
        // Each region gets a random colour at its first hit and keeps it for the rest of the
        // image; colours differ between calls.
        HashMap<Region, Color> colors=new HashMap<Region, Color>(); 
        try
        {
            int width = (int) (stepsperunit * (maxx-minx));
            int height = (int) (stepsperunit * (maxy-miny));
            BufferedImage img = new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
            Graphics2D g2 = img.createGraphics();
            Paint oldpaint = g2.getPaint();
            g2.setPaint(Color.white);
            g2.setBackground(Color.white);
            // Paints the whole canvas white so that pixels outside every region stay white.
            g2.fill3DRect(0, 0, width, height, true);
            g2.setPaint(oldpaint);

            Region lastregion = null;
            for (double x = minx; x <= maxx; x+= (double)stepwidth){
                for (double y = miny; y <= maxy; y+=stepwidth){
                    Position3D pos = new Position3D(x,y);
                    Region foundregion = null;
                    // The region of the previous hit is tested first, because neighbouring samples
                    // usually share a region. Otherwise the list is searched in order and the
                    // first match wins.
                    if (lastregion != null && lastregion.isInRegion(pos)){
                        foundregion = lastregion;
                    }

                    for (int i=0; i<regions.size() && foundregion==null;i++){
                        Region   region =  regions.get(i);
                        if (region.isInRegion(pos)){
                            foundregion = region;
                        }
                    }
                    if (foundregion != null){
                        Color col = colors.get(foundregion);
                        if (col == null){
                            Random rnd = new Random();
                            // Red, green and blue each fall in 0..217, and alpha falls in
                            // 127..254.
                            col=new Color((int)(rnd.nextDouble()*218),(int)(rnd.nextDouble()*218),(int)(rnd.nextDouble()*218),(int)(rnd.nextDouble()*128)+127 );
                            colors.put(foundregion, col);
                        }
                        g2.setColor(col);
                        // Converts back to pixel indices, for example x = -14 gives 70. y is
                        // flipped through height - y1 so that larger y is drawn higher.
                        int x1 = (int)((x-minx)/stepwidth);
                        int y1 = (int)((y-miny)/stepwidth);
                        // A line whose two endpoints coincide marks one sample point.
                        g2.draw(new Line2D.Double(x1,height - y1,x1,height - y1));
                        lastregion = foundregion;

                    }
                }

            }

            g2.dispose();
            // The GIF goes to a temporary file and its absolute path is returned. Any exception
            // along the way is printed and the method returns null.
            File tempfile = File.createTempFile("acme_regions_",".gif");
            GIFEncoder encode = new GIFEncoder(img);
            OutputStream output = new BufferedOutputStream(new FileOutputStream(tempfile));
            encode.Write(output);
            output.close();
            filename = tempfile.getAbsolutePath();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        return filename;
    }
    

    /**
     * evaluiert die Argumente, die beim Aufruf des Java-Programms übergeben wurden
     *
     * @param args Ein String-Array mit den Programmargumenten in beliebiger Reihenfolge
     */
    @Override
    protected void evaluateArgs(String[] args) throws Exception
    {
        log("Programmargumente:");

        for (int i = 0; i < args.length; i++)
        {
            if (args[i].toLowerCase().startsWith("-mode:"))
            {
                // mode and objectfilter are lowercased, while kmlroot keeps its case. If a key is
                // repeated, the later argument overrides the earlier one.
                mode = args[i].toLowerCase().substring("-mode:".length());
            } else if (args[i].toLowerCase().startsWith("-objectfilter:"))
            {
                objectfilter = args[i].toLowerCase().substring("-objectfilter:".length());
            } else if (args[i].toLowerCase().startsWith("-kmlroot:"))
            {
                kmlroot = args[i].substring("-kmlroot:".length());
            } 

            // Every argument is logged, including ones that match no known prefix and are
            // otherwise ignored.
            log("arg[" + i + "]=" + args[i], 1);
        }

        logParagraph();
    }
}
