/*
 * Writes GPX 1.0 documents as hand-built XML text. Each public writer opens a UTF-8 stream and
 * calls writeHeader for the XML declaration, gpx root, metadata and optional bounds. It then
 * writes optional waypoints and one trk element, with one trkseg per path produced by writePath,
 * and finishes with writeFooter, which closes trk and gpx. writePath gives each track point a
 * timestamp equal to the start time plus travel time at the given speed. Instances come only from
 * the perThread supplier, because the constructor is private.
 */
package de.elbelio.tourenplaner.tools;

import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.common.geom.DouglasPeucker;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.tour.TourItem;
import de.elbelio.tourenplaner.common.util.Cloner;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;
import de.elbelio.tourenplaner.common.util.Nullsafe;
import de.elbelio.tourenplaner.common.util.OtherUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * GPX Tool
 */
public class GPXTool
{
    // Private Attribute
    private List<Path>     paths   = new ArrayList<Path>();
    private List<Landmark> localExtrema = new ArrayList<Landmark>();
    private List<Landmark> touchedPoints = new ArrayList<Landmark>();
    private final List<Landmark> newTouchedPoints = new ArrayList<Landmark>();
    private Path           currentpath = null;

    private Landmark selectedItem                   = null;
    
    /**
     * Writes at least one and at most eight fraction digits. The decimal separator depends on the
     * locale, so every call replaces "," with "." (13,5 becomes 13.5).
     */
    private final DecimalFormat fmtCoordinate = new DecimalFormat("0.0######");
    /**
     * Altitude with exactly one fraction digit.
     */
    private final DecimalFormat fmtAltitude   = new DecimalFormat("0.0");
    
    /**
     * Only way to get an instance, since the constructor is private.
     */
    public final static ThreadInstanceSupplier<GPXTool> perThread =
        new ThreadInstanceSupplier<>(GPXTool::new);
    
    /**
     * Instanziierung via Singleton perThread
     */
    private GPXTool()
    {        
    }


    private static long tempid_sequence = 3000000L;
    

    // -----------------------------------------------------------------------------------------------------------------
    // Save
    // -----------------------------------------------------------------------------------------------------------------
    public void writeTourGPX(Day day, File file, int maxcount, double speed, Calendar starttime, String garminFriendlyTitle)
        throws Exception
    {
        // oeffne Datei
        OutputStreamWriter fKMLOut = new OutputStreamWriter(new FileOutputStream(file),StandardCharsets.UTF_8);
        // A trimmed non-blank garminFriendlyTitle wins over the day's title; if both are empty,
        // the fixed fallback text is used.
        String sTitle = Nullsafe.hasText(garminFriendlyTitle) ? garminFriendlyTitle.trim() : day.getTitle();
        if(OtherUtils.isEmpty(sTitle))
            sTitle = "tourplanner.example trip planner";

        // Header ausgeben
        Path path = day.getTotalPath();
        // The bounds come from the full day path, before any point reduction.
        writeHeader(fKMLOut,sTitle,path.getExtent());
        final Cloner cloner = new Cloner();
        // Waypoints schreiben
        for(TourItem item : day.getTourItems())
        {
            // Only tour items with a marker type become waypoints; lat takes the Y coordinate and
            // lon takes X.
            if(item.getMarkerType() != null)
            {
                fKMLOut.write("   <wpt lat=\"");
                fKMLOut.write(fmtCoordinate.format(item.getLandmark().getPosition().getY()).replaceAll(",","."));
                fKMLOut.write("\" lon=\"");
                fKMLOut.write(fmtCoordinate.format(item.getLandmark().getPosition().getX()).replaceAll(",","."));
                fKMLOut.write("\">");  fKMLOut.write(TourenplanerApp.LINEFEED);
                fKMLOut.write("      <name>");
                String name = item.getLandmark().getNameOrID();
                // A custom name on the tour item overrides the landmark's name or ID.
                if(item.getCustomName() != null)
                    name = item.getCustomName();

                fKMLOut.write(escapeXml(name));
                fKMLOut.write("</name> "); fKMLOut.write(TourenplanerApp.LINEFEED);
                // Every waypoint gets the same fixed symbol.
                fKMLOut.write("      <sym>");fKMLOut.write("Golf Course");fKMLOut.write("</sym> ");fKMLOut.write(TourenplanerApp.LINEFEED);

                fKMLOut.write("   </wpt>"); fKMLOut.write(TourenplanerApp.LINEFEED);
            }
        }
        
        // Track
        fKMLOut.write("   <trk>"); fKMLOut.write(TourenplanerApp.LINEFEED);
        fKMLOut.write("      <name>");  fKMLOut.write(escapeXml(sTitle)); fKMLOut.write("</name>"); fKMLOut.write(TourenplanerApp.LINEFEED);

        // Punktanzahl reduzieren
        if(maxcount > 10)
        {
            DouglasPeucker algorithm =  new DouglasPeucker();
            // Reduction runs on a duplicate, so the day's own total path keeps all its points.
            path = cloner.duplicate(path);
            algorithm.reduceToMaxCount(path,maxcount);
        }
        writePath(path,fKMLOut,sTitle,speed,starttime);
        
        writeFooter(fKMLOut);
        fKMLOut.close();
    }
    
    
    /**
     * mehrere Tracks
     */
    public void writeTourGPXDistinct(Tour tour, Day day, File file, int maxcount, double speed, GregorianCalendar starttime)
        throws Exception
    {
        // oeffne Datei
        OutputStreamWriter fKMLOut = new OutputStreamWriter(new FileOutputStream(file),StandardCharsets.UTF_8);
        // When day is null, the tour's current day is used, but only for the title; the track
        // contains every day of the tour.
        if(day == null)
            day = tour.getCurrentday();
        String sTitle = day.getTitle();
        if(sTitle == null || sTitle.length() == 0)
            sTitle = "tourplanner.example trip planner";

        // Header ausgeben
        writeHeader(fKMLOut,sTitle,tour.getExtent());

        // Track
        fKMLOut.write("   <trk>"); fKMLOut.write(TourenplanerApp.LINEFEED);
        fKMLOut.write("      <name>");  fKMLOut.write(escapeXml(sTitle)); fKMLOut.write("</name>"); fKMLOut.write(TourenplanerApp.LINEFEED);

        // Each day becomes its own trkseg inside one trk. The return value of writePath is not
        // used, so each day's timestamps start again from starttime.
        for(int i=0;i<tour.getSize();i++)
        {
            Day thisday = tour.getDay(i);
            sTitle = thisday.getTitle();
            if(sTitle == null || sTitle.length() == 0)
                sTitle = "tourplanner.example trip planner";
            Path path = thisday.getTotalPath();
            
            // Punktanzahl reduzieren
            if(maxcount > 10)
            {
                DouglasPeucker algorithm =  new DouglasPeucker();
                algorithm.reduceToMaxCount(path,maxcount);
            }
    
            // Tracks je Abschnitt ausgeben
            writePath(path,fKMLOut,sTitle,speed,starttime);
        }
        writeFooter(fKMLOut);
        fKMLOut.close();
    }
    

    /**
     * Schreibe eine Liste von Paths
     */
    public void writePathlist(List<Path> pathlist, File file, String sTitle, double speed, Calendar starttime)
        throws Exception
    {
        // oeffne Datei
        OutputStreamWriter fKMLOut = new OutputStreamWriter(new FileOutputStream(file),StandardCharsets.UTF_8);
        if(sTitle == null || sTitle.length() == 0)
            sTitle = "tourplanner.example trip planner";

        // Header ausgeben
        Extent extent = new Extent();
        // The header bounds cover the union of all path extents.
        for(Path path : pathlist)
            extent.include(path.getExtent());
        
        writeHeader(fKMLOut,sTitle,extent);

        // Track
        fKMLOut.write("   <trk>"); fKMLOut.write(TourenplanerApp.LINEFEED);
        fKMLOut.write("      <name>");  fKMLOut.write(escapeXml(sTitle)); fKMLOut.write("</name>"); fKMLOut.write(TourenplanerApp.LINEFEED);

        // The end calendar returned by each call becomes the next start, so each path begins one
        // second after the previous path's last point.
        for(Path path : pathlist)
            starttime = writePath(path,fKMLOut,"Imported Path",speed,starttime);
        writeFooter(fKMLOut);
        fKMLOut.close();
    }

    /**
     * Writes one trkseg and returns the calendar of the last point plus one second. The distance
     * from the first point is summed along the path, divided by the speed, and split into days,
     * hours, minutes and seconds. Those are added to a copy of start, which is rebuilt for each
     * point.
     */
    private Calendar writePath(Path path, OutputStreamWriter fKMLOut, String sTitle, double speed, Calendar start)
        throws Exception
    {
        SimpleDateFormat df = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss'Z'");
        Calendar end = start;

        fKMLOut.write("      <trkseg>");  fKMLOut.write(TourenplanerApp.LINEFEED);
        double dist        = 0.0;
        Position3D lastpos = null;
        double secondstotal = 0.0;
        // Converts km/h to m/s, for example 18 km/h gives 5 m/s.
        speed /= 3.6;
        List<Position3D> points = path.getPoints();
        for(Position3D pos : points)
        {
            if(lastpos != null)
            {
                dist += CoordinateUtils.getRealDistance(lastpos,pos);
                // Guards against division by a zero or near-zero speed.
                if(speed >= 0.00000001)
                    secondstotal = dist / speed;
            }
            else
                secondstotal = 0;

            // Adding 0.499 before truncating rounds to the nearest second. Example: 3725.2 s
            // becomes 3725.699, which gives 5 s, then 62 min mod 60 = 2 min, then 1 h and 0 days.
            secondstotal += 0.499;
            int seconds = (int)secondstotal % 60;
            secondstotal /= 60.0;
            int minutes = (int)secondstotal % 60;
            secondstotal /= 60.0;
            int hours   = (int)secondstotal % 24;
            secondstotal /= 24.0;
            int days    = (int)secondstotal;
            // Built from the fields of start down to the second, so milliseconds of start are
            // dropped and start itself is not modified.
            end = new GregorianCalendar(start.get(Calendar.YEAR),
                                        start.get(Calendar.MONTH),
                                        start.get(Calendar.DAY_OF_MONTH),
                                        start.get(Calendar.HOUR_OF_DAY),
                                        start.get(Calendar.MINUTE),
                                        start.get(Calendar.SECOND));
            end.add(Calendar.SECOND,seconds);
            end.add(Calendar.MINUTE,minutes);
            end.add(Calendar.HOUR_OF_DAY,hours);
            end.add(Calendar.DAY_OF_MONTH,days);
            
            // lat is Y, lon is X and ele is Z, each with its separator normalised to ".".
            fKMLOut.write("         <trkpt lat=\""); fKMLOut.write(fmtCoordinate.format(pos.getY()).replaceAll(",","."));
            fKMLOut.write("\" lon=\"");   fKMLOut.write(fmtCoordinate.format(pos.getX()).replaceAll(",","."));
            fKMLOut.write("\">"); fKMLOut.write(TourenplanerApp.LINEFEED);
            fKMLOut.write("            <ele>"+fmtAltitude.format(pos.getZ()).replaceAll(",",".")+"</ele>"); fKMLOut.write(TourenplanerApp.LINEFEED);
            fKMLOut.write("            <time>"+df.format(end.getTime())+"</time>"); fKMLOut.write(TourenplanerApp.LINEFEED);
            fKMLOut.write("         </trkpt>"); fKMLOut.write(TourenplanerApp.LINEFEED);
            
            lastpos = pos;
        }
        fKMLOut.write("      </trkseg>"); fKMLOut.write(TourenplanerApp.LINEFEED);
        
        // Startzeit des folgenden Paths ist Sekunde spaeter
        end.add(Calendar.SECOND,1);
        return end;
    }

    private void writeHeader(OutputStreamWriter fKMLOut, String sTitle, Extent extent) throws Exception
    {
        SimpleDateFormat df = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss'Z'");
        // The header time is the moment of writing, not the tour's start time.
        Calendar now = Calendar.getInstance();
        
        fKMLOut.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?> "); fKMLOut.write(TourenplanerApp.LINEFEED);
        fKMLOut.write("<gpx version=\"1.0\" creator=\"tourplanner.example Tourenplaner http://www.tourplanner.example\" "); fKMLOut.write("  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ");  
        fKMLOut.write("  xmlns=\"http://www.topografix.com/GPX/1/0\" ");
        fKMLOut.write("  xsi:schemaLocation=\"http://www.topografix.com/GPX/1/0 http://www.topografix.com/GPX/1/0/gpx.xsd\">");  fKMLOut.write(TourenplanerApp.LINEFEED);
        fKMLOut.write("   <name>");  fKMLOut.write(escapeXml(sTitle)); fKMLOut.write("</name> ");    fKMLOut.write(TourenplanerApp.LINEFEED);
        fKMLOut.write("   <author>tourplanner.example Tourenplaner</author>");      fKMLOut.write(TourenplanerApp.LINEFEED);
        fKMLOut.write("   <email>editor@tourplanner.example</email> "); fKMLOut.write(TourenplanerApp.LINEFEED);
        fKMLOut.write("   <url>http://www.tourplanner.example</url> ");  fKMLOut.write(TourenplanerApp.LINEFEED);
        fKMLOut.write("   <time>"); fKMLOut.write(df.format(now.getTime())); fKMLOut.write("</time> ");   fKMLOut.write(TourenplanerApp.LINEFEED);
        // Bounds are written only for a valid extent, with the lower-left corner as the minimums
        // and the upper-right corner as the maximums.
        if(extent.isValid())
        {
            fKMLOut.write("   <bounds");
            fKMLOut.write(" minlat=\"");
            fKMLOut.write(fmtCoordinate.format(extent.getLl().getY()).replaceAll(",","."));
            fKMLOut.write("\" minlon=\"");
            fKMLOut.write(fmtCoordinate.format(extent.getLl().getX()).replaceAll(",","."));
            fKMLOut.write("\" maxlat=\"");
            fKMLOut.write(fmtCoordinate.format(extent.getUr().getY()).replaceAll(",","."));
            fKMLOut.write("\" maxlon=\"");
            fKMLOut.write(fmtCoordinate.format(extent.getUr().getX()).replaceAll(",","."));
            fKMLOut.write("\"></bounds> ");  fKMLOut.write(TourenplanerApp.LINEFEED);
        }
    }

    /**
     * Closes trk as well as gpx, so each caller must have opened trk before calling it.
     */
    private static void writeFooter(OutputStreamWriter fKMLOut) throws Exception
    {
        fKMLOut.write("   </trk>"); fKMLOut.write(TourenplanerApp.LINEFEED);
        fKMLOut.write("</gpx>");
    }

    // maskiert XML-Sonderzeichen in Textinhalten
    private static String escapeXml(String s)
    {
        if(s == null)
            return s;
        // "&" is replaced first so the entities added by the later replacements are not escaped
        // again; null is returned unchanged.
        return s.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;");
    }
}
