/*
 * Writes TrainingCenterDatabase v2 course files in a fixed order: a header with the course name,
 * one Lap that sums up total distance and time, one or more Track blocks of trackpoints, optional
 * CoursePoint entries, then the footer. Both public writers follow that order. Every timestamp
 * comes from timeAt, which turns the distance travelled at a constant speed into a time. Paths are
 * thinned with DouglasPeucker before writing, but the lap total is measured on the unreduced
 * points. The number and date formats are instance state that all writer methods share.
 */
package de.elbelio.tourenplaner.tools;

import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.common.geom.DouglasPeucker;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Pathlike;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.tour.TourItem;
import de.elbelio.tourenplaner.common.tour.TourItemMarkerTypeList;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;
import de.elbelio.tourenplaner.common.util.Nullsafe;
import de.elbelio.tourenplaner.common.util.OtherUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * CRS Tool: schreibt Garmin-Kurse im Format TrainingCenterDatabase v2 (.crs, .tcx)
 */
public class CRSTool
{
    // Garmin-Grenzen fuer die Namenslaengen (Kursname, Kurspunktname)
    private static final int MAX_COURSE_NAME   = 15;
    /**
     * writeCoursePoint uses this both as the limit passed to packColName and as the final cut for
     * course point names.
     */
    private static final int MAX_POINT_NAME    = 10;

    /**
     * Gives at least one and at most seven decimals, e.g. 11.5 gives 11.5 and 47.123456789 gives
     * 47.1234568. The text uses the default locale's decimal separator, which every caller
     * replaces by a dot.
     */
    private final DecimalFormat fmtCoordinate = new DecimalFormat("0.0######");
    private final DecimalFormat fmtAltitude   = new DecimalFormat("0.0");
    private final DecimalFormat fmtDistance   = new DecimalFormat("0.0");
    /**
     * The Z is a literal, not a zone pattern. DecimalFormat and SimpleDateFormat hold mutable
     * state and are not thread-safe, so one instance should not be used by two threads at once.
     */
    private final SimpleDateFormat df         = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    /**
     * The constructor is private, so this supplier is the only way to obtain instances.
     */
    public final static ThreadInstanceSupplier<CRSTool> perThread =
        new ThreadInstanceSupplier<>(CRSTool::new);

    /**
     * Instanziierung via Singleton perThread
     */
    private CRSTool()
    {
        // Without this, df would print local time behind the literal Z suffix.
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
    }


    // -----------------------------------------------------------------------------------------------------------------
    // Save
    // -----------------------------------------------------------------------------------------------------------------
    /**
     * Schreibt einen Tag als Kurs: Track aus dem Gesamtweg, Kurspunkte aus den markierten Tourpunkten.
     * garminFriendly kuerzt Kurs- und Kurspunktnamen auf die Laengen, die Garmin-Geraete annehmen.
     */
    public void writeDayCRS(Tour tour, Day day, File file, int maxcount, double speed, Calendar starttime, String garminFriendlyTitle, boolean garminFriendly)
        throws IOException
    {
        // A null day falls back to the tour's current day. The title is the trimmed explicit title
        // if it has text, otherwise the day title, otherwise a fixed fallback.
        if(day == null)
            day = tour.getCurrentday();
        String sTitle = Nullsafe.hasText(garminFriendlyTitle) ? garminFriendlyTitle.trim() : day.getTitle();
        if(OtherUtils.isEmpty(sTitle))
            sTitle = "tourplanner.example trip planner";
        // The title is cut only when garminFriendly is set, e.g. a 20-character title keeps its
        // first 15 characters.
        if(garminFriendly && sTitle.length() > MAX_COURSE_NAME)
            sTitle = sTitle.substring(0, MAX_COURSE_NAME);

        Path path = day.getTotalPath();
        // total is measured before reduceToMaxCount shrinks this path's point list in place. The
        // lap distance therefore reflects the full path, while writeTrack sums distances over the
        // reduced points only.
        double total = length(path.getPoints());

        // Punktanzahl reduzieren (getTotalPath liefert einen neuen Path)
        if(maxcount > 10)
        {
            // With a maxcount of 10 or less the path is written unreduced. Otherwise at most
            // maxcount points remain, always including the first and last.
            DouglasPeucker algorithm =  new DouglasPeucker();
            algorithm.reduceToMaxCount(path,maxcount);
        }

        // The writer is UTF-8 to match the encoding declared by writeHeader.
        OutputStreamWriter fOut = new OutputStreamWriter(new FileOutputStream(file),StandardCharsets.UTF_8);
        writeHeader(fOut, sTitle);
        // The same list serves as first and last, so BeginPosition and EndPosition are its first
        // and last points. The track starts at distance 0, so its first trackpoint carries
        // starttime.
        writeLap(fOut, path.getPoints(), path.getPoints(), total, speed);
        writeTrack(fOut, path.getPoints(), 0.0, speed, starttime);

        // Kurspunkte: Entfernung entlang der (nicht reduzierten) Wege des Tages
        double dist = 0.0;
        // lastpos is kept across items, so the step from one item's last path point to the next
        // item's first point is counted too.
        Position3D lastpos = null;
        for(TourItem item : day.getTourItems())
        {
            Pathlike pathBefore = item.getPathBefore();
            // The start and end points are compared by reference, not by coordinates.
            if(pathBefore != null && pathBefore.getStartPoint() != pathBefore.getEndPoint())
            {
                for(Position3D pos : pathBefore.getPointsDirectedTo(item.getLandmark()))
                {
                    if(lastpos != null)
                        dist += CoordinateUtils.getRealDistance(lastpos,pos);
                    lastpos = pos;
                }
            }
            // Only items with a marker type produce course points, each at the distance
            // accumulated so far.
            if(item.getMarkerType() != null)
                writeCoursePoint(fOut, item, dist, speed, starttime, garminFriendly);
        }

        // The footer closes Course, Courses and the root element before close flushes the buffered
        // text to the file.
        writeFooter(fOut);
        fOut.close();
    }


    /**
     * Schreibe eine Liste von Paths als einen Kurs mit einem Track je Path
     */
    public void writePathlistCrs(List<Pathlike> pathlist, File file, int maxcount, double speed, Calendar starttime, String sTitle)
        throws Exception
    {
        // A null or empty title becomes "Imported Path".
        if(sTitle == null || sTitle.length() == 0)
            sTitle = "Imported Path";

        List<Path> paths = new ArrayList<Path>();
        double total = 0.0;
        for(Pathlike pathlike : pathlist)
        {
            // The points are copied into a new Path, so the reduction shrinks only the copy and
            // the caller's pathlike keeps all its points.
            Path path = new Path();
            path.getPoints().addAll(pathlike.getPoints());
            // Each path's length is added before it is reduced, so total covers the full points.
            total += length(path.getPoints());
            if(maxcount > 10)
            {
                DouglasPeucker algorithm =  new DouglasPeucker();
                algorithm.reduceToMaxCount(path,maxcount);
            }
            paths.add(path);
        }

        OutputStreamWriter fOut = new OutputStreamWriter(new FileOutputStream(file),StandardCharsets.UTF_8);
        writeHeader(fOut, sTitle);
        // pathlist must contain at least one path, otherwise get(0) throws
        // IndexOutOfBoundsException. The lap runs from the first path's first point to the last
        // path's last point.
        writeLap(fOut, paths.get(0).getPoints(), paths.get(paths.size()-1).getPoints(), total, speed);
        // dist is passed through writeTrack, so distances and times continue across tracks.
        // writeTrack starts with a fresh lastpos, so the gap between one track's end and the next
        // track's start is not added.
        double dist = 0.0;
        for(Path path : paths)
            dist = writeTrack(fOut, path.getPoints(), dist, speed, starttime);
        writeFooter(fOut);
        fOut.close();
    }

    private static double length(List<Position3D> points)
    {
        // Sums the real distance between consecutive points; with zero or one point the result
        // stays 0.
        double dist = 0.0;
        for(int i = 1; i < points.size(); i++)
            dist += CoordinateUtils.getRealDistance(points.get(i-1),points.get(i));
        return dist;
    }

    // Zeitpunkt nach dist Metern bei speed km/h
    private String timeAt(Calendar start, double dist, double speed)
    {
        long millis = start.getTimeInMillis();
        // speed is in km/h and is divided by 3.6 to get m/s. Example: 7200 m at 18 km/h is 5 m/s,
        // giving 1440 s, so 1,440,000 ms are added to start. Speeds below 1e-8, including zero and
        // negative ones, leave every time at start instead of dividing by zero.
        if(speed >= 0.00000001)
            millis += Math.round(dist / (speed / 3.6) * 1000.0);
        return df.format(millis);
    }

    private void writeLap(OutputStreamWriter fOut, List<Position3D> first, List<Position3D> last, double total, double speed) throws IOException
    {
        // Uses the same conversion as timeAt, e.g. a total of 36000 m at 24 km/h gives 5400 s,
        // written as 5400.0.
        double seconds = speed >= 0.00000001 ? total / (speed / 3.6) : 0.0;
        fOut.write("      <Lap>"); fOut.write(TourenplanerApp.LINEFEED);
        // The "0.0" pattern has no grouping, so any comma it produces is the locale's decimal mark
        // and can safely become a dot.
        fOut.write("        <TotalTimeSeconds>"+fmtDistance.format(seconds).replaceAll(",",".")+"</TotalTimeSeconds>"); fOut.write(TourenplanerApp.LINEFEED);
        fOut.write("        <DistanceMeters>"+fmtDistance.format(total).replaceAll(",",".")+"</DistanceMeters>"); fOut.write(TourenplanerApp.LINEFEED);
        // BeginPosition and EndPosition are written only when both lists have points to take them
        // from.
        if(!first.isEmpty() && !last.isEmpty())
        {
            fOut.write("        <BeginPosition>"); writePosition(fOut, first.get(0)); fOut.write("</BeginPosition>"); fOut.write(TourenplanerApp.LINEFEED);
            fOut.write("        <EndPosition>"); writePosition(fOut, last.get(last.size()-1)); fOut.write("</EndPosition>"); fOut.write(TourenplanerApp.LINEFEED);
        }
        fOut.write("        <Intensity>Active</Intensity>"); fOut.write(TourenplanerApp.LINEFEED);
        fOut.write("      </Lap>"); fOut.write(TourenplanerApp.LINEFEED);
    }

    // schreibt einen Track und gibt die Entfernung am letzten Punkt zurueck
    private double writeTrack(OutputStreamWriter fOut, List<Position3D> points, double dist, double speed, Calendar start) throws IOException
    {
        fOut.write("      <Track>"); fOut.write(TourenplanerApp.LINEFEED);
        Position3D lastpos = null;
        for(Position3D pos : points)
        {
            // dist enters as the distance already covered. The first point adds nothing; each
            // later one adds the real distance from its predecessor, and that running value sets
            // both its Time and its DistanceMeters.
            if(lastpos != null)
                dist += CoordinateUtils.getRealDistance(lastpos,pos);
            fOut.write("        <Trackpoint>"); fOut.write(TourenplanerApp.LINEFEED);
            fOut.write("          <Time>"+timeAt(start,dist,speed)+"</Time>"); fOut.write(TourenplanerApp.LINEFEED);
            fOut.write("          <Position>"); writePosition(fOut, pos); fOut.write("</Position>"); fOut.write(TourenplanerApp.LINEFEED);
            // The altitude comes from the point's Z coordinate.
            fOut.write("          <AltitudeMeters>"+fmtAltitude.format(pos.getZ()).replaceAll(",",".")+"</AltitudeMeters>"); fOut.write(TourenplanerApp.LINEFEED);
            fOut.write("          <DistanceMeters>"+fmtDistance.format(dist).replaceAll(",",".")+"</DistanceMeters>"); fOut.write(TourenplanerApp.LINEFEED);
            fOut.write("        </Trackpoint>"); fOut.write(TourenplanerApp.LINEFEED);
            lastpos = pos;
        }
        fOut.write("      </Track>"); fOut.write(TourenplanerApp.LINEFEED);
        return dist;
    }

    private void writeCoursePoint(OutputStreamWriter fOut, TourItem item, double dist, double speed, Calendar start, boolean garminFriendly) throws IOException
    {
        // A custom name replaces the landmark's name or ID. With garminFriendly, landmarks of type
        // 1 are renamed by packColName even when a custom name is set, and any name is then cut to
        // MAX_POINT_NAME characters.
        String name = item.getLandmark().getNameOrID();
        if(item.getCustomName() != null)
            name = item.getCustomName();
        if(garminFriendly)
        {
            if(item.getLandmark().getType() == 1)
                name = RoadbookNaming.packColName(item.getLandmark(), MAX_POINT_NAME);
            if(name.length() > MAX_POINT_NAME)
                name = name.substring(0, MAX_POINT_NAME);
        }
        // Kurspunkttyp: GPS-Markertyp des Tourpunkts, sonst TCX-Symbol des Markers
        TourItemMarkerTypeList.GPSMarkerType gpsMarkerType = TourItemMarkerTypeList.GPSMarkerType.matchesNameOrJavaname(item.getGPSMarkerType());
        // The symbolTCX fallback reads the marker type, which writeDayCRS has already checked is
        // non-null.
        String pointType = gpsMarkerType != null ? gpsMarkerType.getName() : item.getMarkerType().symbolTCX;

        // The course point sits at the landmark itself, while its time comes from the distance
        // along the paths that was passed in.
        Position3D pos = item.getLandmark().getPosition();
        fOut.write("      <CoursePoint>"); fOut.write(TourenplanerApp.LINEFEED);
        fOut.write("        <Name>"+escapeXml(name)+"</Name>"); fOut.write(TourenplanerApp.LINEFEED);
        fOut.write("        <Time>"+timeAt(start,dist,speed)+"</Time>"); fOut.write(TourenplanerApp.LINEFEED);
        fOut.write("        <Position>"); writePosition(fOut, pos); fOut.write("</Position>"); fOut.write(TourenplanerApp.LINEFEED);
        fOut.write("        <AltitudeMeters>"+fmtAltitude.format(pos.getZ()).replaceAll(",",".")+"</AltitudeMeters>"); fOut.write(TourenplanerApp.LINEFEED);
        fOut.write("        <PointType>"+escapeXml(pointType)+"</PointType>"); fOut.write(TourenplanerApp.LINEFEED);
        fOut.write("      </CoursePoint>"); fOut.write(TourenplanerApp.LINEFEED);
    }

    private void writePosition(OutputStreamWriter fOut, Position3D pos) throws IOException
    {
        // Y is written as latitude and X as longitude.
        fOut.write("<LatitudeDegrees>"+fmtCoordinate.format(pos.getY()).replaceAll(",",".")+"</LatitudeDegrees>");
        fOut.write("<LongitudeDegrees>"+fmtCoordinate.format(pos.getX()).replaceAll(",",".")+"</LongitudeDegrees>");
    }

    private static void writeHeader(OutputStreamWriter fOut, String sTitle) throws IOException
    {
        fOut.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>"); fOut.write(TourenplanerApp.LINEFEED);
        fOut.write("<TrainingCenterDatabase xmlns=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2\"");
        fOut.write(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
        fOut.write(" xsi:schemaLocation=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2 http://www.garmin.com/xmlschemas/TrainingCenterDatabasev2.xsd\">"); fOut.write(TourenplanerApp.LINEFEED);
        fOut.write("  <Courses>"); fOut.write(TourenplanerApp.LINEFEED);
        fOut.write("    <Course>"); fOut.write(TourenplanerApp.LINEFEED);
        // The course name is escaped because it may be user text.
        fOut.write("      <Name>"+escapeXml(sTitle)+"</Name>"); fOut.write(TourenplanerApp.LINEFEED);
    }

    private static void writeFooter(OutputStreamWriter fOut) throws IOException
    {
        fOut.write("    </Course>"); fOut.write(TourenplanerApp.LINEFEED);
        fOut.write("  </Courses>"); fOut.write(TourenplanerApp.LINEFEED);
        // No line feed follows the closing root tag.
        fOut.write("</TrainingCenterDatabase>");
    }

    // maskiert XML-Sonderzeichen in Textinhalten
    private static String escapeXml(String s)
    {
        if(s == null)
            return s;
        // & must be replaced first, or the ampersands of the entities added afterwards would be
        // escaped again: a<b would become a&amp;lt;b instead of a&lt;b. A null input is returned
        // as null.
        return s.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;");
    }
}
