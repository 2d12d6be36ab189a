/*
 * Keeps a tour as an ordered list of Day objects plus a pointer to the day being edited, and
 * derives tour-wide figures (length, altitude range, climb, gradient range, extent, profile,
 * contribution list) by folding over the days in the recalc callback. Every structural change to
 * the day list goes through renumberDays, which keeps each day's number equal to its list position
 * and sets the modified flag. Drawing paints all other days first and the current or highlighted
 * day last. The remaining methods build paths, region lists, CSV dumps, hit tests and name
 * suggestions from the same day list.
 */
package de.elbelio.tourenplaner.common.tour;

import com.google.common.collect.ImmutableList;

import de.elbelio.tourenplaner.client.ExportUi;
import de.elbelio.tourenplaner.client.QdtpLink;
import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.gui.DrawSettings;
import de.elbelio.tourenplaner.client.gui.GMDrawSettings;
import de.elbelio.tourenplaner.client.gui.IMapPanelInterface;
import de.elbelio.tourenplaner.common.MercatorProjection;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Pathlike;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.map.SplitLandmark;
import de.elbelio.tourenplaner.common.util.Nullsafe;
import de.elbelio.tourenplaner.common.util.OtherUtils;
import de.elbelio.tourenplaner.tools.PdfExport;
import de.elbelio.tourenplaner.tools.RoadbookNaming;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Tour implements Iterable<Day> {

    private static final Logger LOG = LoggerFactory.getLogger(Tour.class);
    /**
     * Pixel tolerance per axis for findTourItem: a landmark is a candidate only if both its
     * horizontal and vertical screen offsets from the click are below 10.
     */
    private static int MIN_DIST = 10;
    private List<Day> days = new ArrayList<Day>();
    /**
     * Stays null until setCurrentday is called; createEmpty does not set it.
     */
    private Day currentday = null;
    private final Profile profile = new Profile();
    ContributionList contributionlist = new ContributionList();
    private Extent extent = new Extent();
    private double length = 0;
    private double maxAltitude = 0;
    /**
     * Starts high so the first day's minimum replaces it; with no days it stays at 100000.
     */
    private double minAltitude = 100000;
    private double totalclimb = 0;
    private double minGradient = 0;
    private double maxGradient = 0;
    private File currentFile = null;
    private String title = "";
    private String createdBy = "";
    private String description = "";
    private String splitSettings = "";
    /**
     * Tour-level flag only; isModified also consults each day's own flag.
     */
    private boolean modified;
    public QdtpLink.TourAttachment qdtpLinkAttachment;

    /*
     * Creates an empty tour with a single day.
     */
    public static Tour createEmpty(TourenplanerApp tpa) {
        // The single day gets number 0, but currentday is left null.
        Tour t = new Tour();
        Day day = new Day(t, tpa);
        day.setDaynumber(0);
        t.days.add(day);
        return t;
    }

    public Day getCurrentday() {
        return this.currentday;
    }

    /**
     * List.indexOf yields -1 when currentday is null or not in the list.
     */
    public int getCurrentdayIndex() {
        return this.days.indexOf(this.currentday);
    }

    public void setCurrentday(Day currentday) {
        this.currentday = currentday;
    }

    public int getSize() {
        return this.days.size();
    }

    public List<Day> getDays() {
        return days;
    }

    public Day getDay(int i) {
        // Only the upper bound is checked here; a negative index reaches List.get, which throws
        // IndexOutOfBoundsException.
        if (i >= this.days.size()) {
            return null;
        }
        return (this.days.get(i));
    }

    public Extent getExtent() {
        return extent;
    }

    public double getLength() {
        return length;
    }

    public double getMaxAltitude() {
        return maxAltitude;
    }

    public double getMinAltitude() {
        return minAltitude;
    }

    public double getTotalclimb() {
        return totalclimb;
    }

    public double getMinGradient() {
        return minGradient;
    }

    public double getMaxGradient() {
        return maxGradient;
    }

    public File getCurrentFile() {
        return this.currentFile;
    }

    public String getCurrentfilename() {
        if (currentFile == null) {
            return "";
        }
        return getCurrentFile().getName();
    }

    public void setCurrentFile(File fileLocation) {
        this.currentFile = fileLocation;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSplitSettings() {
        return splitSettings;
    }

    public void setSplitSettings(String splitSettings) {
        this.splitSettings = splitSettings;
    }

    public ContributionList getContributionlist() {
        return this.contributionlist;
    }

    public boolean isModified() {
        // True if the tour flag is set or any day reports itself modified.
        return modified || days.stream().anyMatch(Day::isModified);
    }

    public void clearModified(){
        // Clears both levels so that isModified becomes false afterwards.
        modified = false;
        days.forEach(day -> day.setModified(false));
    }

    public void setModified() {
        modified = true;
    }

    public boolean isEmpty() {
        // True when every day has zero tour items, including the case of no days at all.
        for (Day day : this.days) {
            if (day.getTourItems().size() > 0) {
                return false;
            }
        }
        return true;
    }

    public long getChecksum() {
        // Plain sum of day checksums, so reordering days leaves it unchanged; long overflow wraps
        // silently.
        long checksum = 0;
        for (Day day : this.days) {
            checksum += day.getChecksum();
        }
        return checksum;
    }

    public void addDay(Day day) {
        this.days.add(day);
        renumberDays();
        // The static marked-path colour is switched once a second day exists; nothing in this
        // class switches it back.
        if (this.days.size() > 1) {
            DrawSettings.markedPathColor = new Color(51, 204, 102);
        }
    }

    public boolean shiftDayPrev(int idx) {
        // Day 0 has no predecessor; otherwise the day swaps places with the one before, e.g. idx 2
        // swaps with 1, and renumbering makes the day numbers match the new positions.
        if (idx == 0) {
            return false;
        }
        Day shiftDay = this.days.get(idx);
        this.days.set(idx, this.days.get(idx - 1));
        this.days.set(idx - 1, shiftDay);
        renumberDays();
        return true;
    }

    public boolean shiftDayNext(int idx) {
        // The last day has no successor to swap with.
        if (idx == this.days.size() - 1) {
            return false;
        }
        Day shiftDay = this.days.get(idx);
        this.days.set(idx, this.days.get(idx + 1));
        this.days.set(idx + 1, shiftDay);
        renumberDays();
        return true;
    }

    public int insertAfterCurrent(Day day) {
        // Stays -1 when currentday is null or not in the list; the day is then not inserted, yet
        // renumberDays below still runs and marks the tour modified.
        int index = -1;
        for (int i = 0; i < this.days.size(); i++) {
            Day dayinlist = this.days.get(i);
            if (this.currentday == dayinlist) {
                if (i == this.days.size() - 1) {
                    this.days.add(day);
                    index = this.days.size() - 1;
                } else {
                    this.days.add(i + 1, day);
                    index = i + 1;
                }
                break;
            }
        }
        renumberDays();
        return index;
    }

    public void removeDay(Day day) {
        this.days.remove(day);
        renumberDays();
    }

    /**
     * Sets each day's number to its list index and marks the tour modified, so every add, remove,
     * shift, insert or reverse flags a change.
     */
    private void renumberDays() {
        setModified();
        for (int i = 0; i < this.days.size(); i++) {
            Day day = this.days.get(i);
            day.setDaynumber(i);
        }
    }

    public void draw(Graphics2D g2, DrawSettings settings, boolean drawMarker) {
        // Other days are drawn first so the current day ends up painted on top; with
        // only-current-stage set, just the current day is drawn.
        if (!settings.isShowOnlyCurrentStage()) {
            for (Day day : this.days) {
                if (day != this.currentday) {
                    day.draw(g2, settings, true, drawMarker);
                }
            }
        }
        if (this.currentday != null) {
            this.currentday.draw(g2, settings, true, drawMarker);
        }
    }

    public void drawGM(Day dayToHighlight, Graphics2D g2, DrawSettings settings, Extent tileExtent, int zoomlevel,
            MercatorProjection projection, long offsetx, long offsety, GMDrawSettings gmsettings, boolean printMode,
            boolean drawRoadbookMarkers) {
        if (!settings.isShowOnlyCurrentStage()) {
            // Roadbook markers of non-highlighted days appear only when requested and either the
            // scale exceeds 1000 or the zoom level exceeds 10; e.g. zoom 8 with scale 500 hides
            // them.
            boolean drawOtherDayRodbookMarkers = drawRoadbookMarkers && (settings.scale > 1000 || zoomlevel > 10);
            for (Day day : this.days) {
                if (day == dayToHighlight) {
                    continue;
                }
                day.drawGM(false, printMode, false, drawOtherDayRodbookMarkers, zoomlevel, tileExtent, settings,
                        gmsettings, offsetx, offsety, projection, g2);
            }
        }
        // The highlighted day is drawn last, with its own flags set to true, so it overlays the
        // others.
        if (dayToHighlight != null) {
            dayToHighlight.drawGM(true, printMode, true, drawRoadbookMarkers, zoomlevel, tileExtent, settings,
                    gmsettings, offsetx, offsety, projection, g2);
            if (dayToHighlight.hasAlternative()) {
                Point2D.Double pos = dayToHighlight.alternativePos;
                VideoMarker marker = new VideoMarker(dayToHighlight.getAlternativeHTMLString(), pos, 0, 0);
                marker.setPosition(3);
                // pos.y is used as latitude and pos.x as longitude; subtracting the tile offsets
                // turns world pixels into screen pixels.
                long[] pixelPos = MercatorProjection.getInstance().fromLatLngToPixel(pos.y, pos.x, zoomlevel);
                Point2D scrpos = new Point2D.Double(pixelPos[0] - offsetx, pixelPos[1] - offsety);
                marker.draw(g2, scrpos);
            }
        }
    }

    public void reverseTour() {
        // Builds a new list from last day to first and reverses each day's contents, so days A,B,C
        // become reversed C,B,A, renumbered 0,1,2, then all days and the tour are recalculated.
        List<Day> newdays = new ArrayList<>();
        for (int i = this.days.size() - 1; i >= 0; i--) {
            Day day = this.days.get(i);
            day.reverse();
            newdays.add(day);
        }
        this.days = newdays;
        setModified();
        renumberDays();
        recalcTour(true);
    }

    public List<Pathlike> getPaths() {
        List<Pathlike> list = new ArrayList<Pathlike>();
        for (Day day : this.days) {
            day.getPaths(list);
        }
        return list;
    }

    public Path getTotalPath() {
        Path newpath = new Path();
        List<Position3D> points = newpath.getPoints();
        for (Day day : this.days) {
            List<TourItem> tourItems = day.getTourItems();
            // Starts at index 1 because each item's path runs from the previous item; the path's
            // end opposite this item's landmark is passed as the direction, and points are
            // appended day after day in list order.
            for (int i = 1; i < tourItems.size(); i++) {
                TourItem item = tourItems.get(i);
                Pathlike path = item.getPathBefore();
                List<Position3D> pathpoints = path.getPointsDirected(path.otherEnd(item.getLandmark()));
                points.addAll(pathpoints);
            }
        }
        newpath.setName(TPStrings.get("MENU_TOUR"));
        return newpath;
    }

    public Profile getProfile() {
        return this.profile;
    }

    public void recalcTour(boolean andAllDays) {
        // Each day's recalculation is placed between recalc.later() and edit.done() on the tour's
        // recalculator.
        if (andAllDays) {
            Recalculator<Tour>.Edit edit = recalc.later();
            this.days.forEach(day -> day.recalc.nowOrLater());
            edit.done();

        } else {
            recalc.nowOrLater();
        }

    }

    public final Recalculator<Tour> recalc = new Recalculator<Tour>() {

        @Override
        protected void applyChanges() {
            // Every aggregate is reset before the loop, so this result depends only on the current
            // days and not on earlier runs.
            extent = new Extent();
            length = 0;
            maxAltitude = 0;
            minAltitude = 100000;
            totalclimb = 0;
            // Sentinel values; if no day replaces them, e.g. when there are no days, they are set
            // to 0 after the loop.
            minGradient = Double.MAX_VALUE;
            maxGradient = Double.MIN_VALUE;
            profile.reset();
            contributionlist = new ContributionList();
            for (Day day : days) {
                // The profile receives the running length before this day is added, so each day's
                // offset is the sum of the preceding lengths; e.g. days of 40 and 55 km give the
                // second day offset 40.
                profile.addDay(day, length);
                if (day.getMaxAltitude() > maxAltitude) {
                    maxAltitude = day.getMaxAltitude();
                }
                if (day.getMinAltitude() < minAltitude) {
                    minAltitude = day.getMinAltitude();
                }
                if (day.getMaxGradient() > maxGradient) {
                    maxGradient = day.getMaxGradient();
                }
                if (day.getMinGradient() < minGradient) {
                    minGradient = day.getMinGradient();
                }
                length = length + day.getLength();
                totalclimb = totalclimb + day.getTotalclimb();
                extent.include(day.getExtent());
                contributionlist.addContribution(day.getContributionlist());
            }
            // Percentages are computed only after every day's contribution has been added, against
            // the final total length.
            contributionlist.setPercentage(length);
            if (minGradient == Double.MAX_VALUE) {
                minGradient = 0;
            }
            if (maxGradient == Double.MIN_VALUE) {
                maxGradient = 0;
            }
            if (extent.isValid()) {
                LOG.debug("Tour extent LL{}, UR{}", extent.getLl().toString(), extent.getUr().toString());
            }

        }
    };

    public List<String> getRegionIDs() {
        // Insertion-ordered set: regions keep first-seen order and duplicates collapse.
        LinkedHashSet<String> found = new LinkedHashSet<>();
        for (Day day : this.days) {
            for (TourItem item : day.getTourItems()) {
                Landmark landmark = item.getLandmark();
                // A split landmark also contributes the regions at the far ends of its two
                // adjoining paths.
                if (landmark.isSplit()) {
                    SplitLandmark splitLandmark = (SplitLandmark) landmark;
                    found.add(splitLandmark.pathToEnd().getEndPoint().getRegion());
                    found.add(splitLandmark.pathToStart().getStartPoint().getRegion());
                }

                String region = landmark.getRegion();
                found.add(region);
            }
        }
        // null is removed before ImmutableList.copyOf, which rejects null elements; empty region
        // strings are dropped too.
        found.remove(null);
        found.remove("");
        return ImmutableList.copyOf(found);
    }

    public String getDistanceAndClimb() {
        StringBuilder rc = new StringBuilder();
        rc.append("(");
        // Uses the per-thread formatters from PdfExport, so the number format follows that
        // exporter's settings.
        rc.append(PdfExport.perThread.mainOrLocal().fmtDistance.format(this.getLength()));
        rc.append(" km");
        rc.append(" , ");
        rc.append(PdfExport.perThread.mainOrLocal().fmtAltitude.format(this.getTotalclimb()));
        rc.append(" Hm");
        rc.append(")");
        return rc.toString();
    }

    public boolean isContinuous() {
        // True when each day starts at the landmark id where the previous day ended; with zero or
        // one day the loop does not run and the result is true.
        for (int i = 1; i < this.getSize(); i++) {
            Day day = this.getDay(i);
            Day previousday = this.getDay(i - 1);
            Landmark start = day.getStartLandmark();
            Landmark end = previousday.getEndLandmark();
            if (start.getId() != end.getId()) {
                return false;
            }
        }
        return true;
    }

    public void dumpHoehenmeterCheck(String rootdir) {
        // Appends a separator if missing, so file names can be concatenated directly.
        if (!rootdir.endsWith("" + File.separatorChar)) {
            rootdir = rootdir + File.separatorChar;
        }
        java.text.DecimalFormat fmtDistance = new java.text.DecimalFormat("###,##0.0");
        java.text.DecimalFormat fmtAltitude = new java.text.DecimalFormat("###,##0");
        java.text.DecimalFormat fmtGradient = new java.text.DecimalFormat("###,##0.000");

        for (int i = 0; i < this.getSize(); i++) {
            // One CSV file per day, named by list index, with one row per consecutive pair of tour
            // items.
            String filename = rootdir + "Day_" + i + ".csv";
            String csvseparator = ";";
            Day day = this.getDay(i);
            try {
                OutputStreamWriter fOut = new OutputStreamWriter(new FileOutputStream(filename));
                TourItem lastitem = null;
                for (int j = 0; j < day.getTourItems().size(); j++) {
                    TourItem item = day.getTourItems().get(j);
                    if (j > 0) {
                        StringBuilder sbOut = new StringBuilder();
                        // The distance difference is scaled by 1000; simpleClimb counts only a
                        // positive altitude difference between the two landmarks, climb is the
                        // difference of cumulative climb, delta is their difference, and gradient
                        // is delta per length in percent, e.g. len 2000, simple 50, climb 80 gives
                        // delta 30 and gradient 1.5.
                        double len = (item.getDistance() - lastitem.getDistance()) * 1000;
                        double simpleClimb = Math.max(item.getLandmark().getAltitude() - lastitem.getLandmark().getAltitude(), 0);
                        double climb = item.getTotalclimb() - lastitem.getTotalclimb();
                        double delta = climb - simpleClimb;
                        double gradient = (delta / len) * 100.0;
                        sbOut.append(lastitem.getLandmark().getNameOrID());
                        sbOut.append(" - ");
                        sbOut.append(item.getLandmark().getNameOrID());
                        sbOut.append(csvseparator);
                        sbOut.append(fmtDistance.format(len));
                        sbOut.append(csvseparator);
                        sbOut.append(fmtAltitude.format(simpleClimb));
                        sbOut.append(csvseparator);
                        sbOut.append(fmtAltitude.format(climb));
                        sbOut.append(csvseparator);
                        sbOut.append(fmtAltitude.format(delta));
                        sbOut.append(csvseparator);
                        sbOut.append(fmtGradient.format(gradient));
                        sbOut.append(TourenplanerApp.LINEFEED);
                        fOut.write(sbOut.toString());

                    }
                    lastitem = item;
                }
                fOut.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public double getSQZ() {
        double sqz = 0;
        // Sums the day values; zero with no days.
        for (int i = 0; i < this.getSize(); i++) {
            sqz += this.getDay(i).getSQZ();
        }
        return sqz;
    }

    public double getQDHaerte() {
        double qdhaerte = 0;
        for (int i = 0; i < this.getSize(); i++) {
            qdhaerte += this.getDay(i).getQDHaerte();
        }
        return qdhaerte;
    }

    /**
     * Share of length with altitude data in percent, e.g. 30 of 120 km gives 25.0; with zero total
     * length the division yields NaN.
     */
    public double getAnteilMitHoehen() {
        double anteilmithoehen = 0;
        double totallength = 0;
        for (int i = 0; i < this.getSize(); i++) {
            anteilmithoehen += this.getDay(i).getLengthMitHoehen();
            totallength += this.getDay(i).getLength();
        }
        return (anteilmithoehen * 100.0) / totallength;
    }

    @Override
    public Iterator<Day> iterator() {
        return this.days.iterator();
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public TourItem findTourItem(Landmark landmark) {
        // Searches only the current day, matches by landmark id and returns the first match; null
        // when the landmark or the current day is null, or nothing matches.
        return (landmark != null && this.currentday != null) ? this.currentday.getTourItems().stream()
                .filter(ti -> ti.getLandmark().getId() == landmark.getId()).findFirst().orElse(null) : null;
    }

    /**
     * Hit test around a screen point in the current day: the active map panel is preferred and the
     * argument is only the fallback.
     */
    public TourItem findTourItem(IMapPanelInterface mappanel, Point screenRef) {
        IMapPanelInterface iPanel = TourenplanerApp.getApplicationInstance().getActiveMapPanel();
        if (iPanel == null) {
            iPanel = mappanel;
        }
        TourItem minDistItem = null;
        double minDist = Double.MAX_VALUE;
        Point2D geoRef = null;
        for (TourItem item : this.currentday.getTourItems()) {
            Point2D screenItem = iPanel.userToScreen(item.getLandmark().getPosition());
            if (Math.abs(screenItem.getX() - (double) screenRef.x) < MIN_DIST
                    && Math.abs(screenItem.getY() - (double) screenRef.y) < MIN_DIST) {

                // The click is converted to map coordinates only once a candidate passes the pixel
                // box, and at most once per call.
                if (geoRef == null) {
                    geoRef = iPanel.screenToUser(screenRef);
                }
                double dist = this.getDistance(item.getLandmark().getPosition(), geoRef);
                // A selectable current best can only be displaced by an item at under half its
                // value; e.g. best 4, challenger 3 keeps the best, challenger 1.9 replaces it.
                double distanceToBeat = minDistItem != null && minDistItem.isSelectable() ? minDist / 2.0 : minDist;
                if (dist < distanceToBeat) {
                    minDist = dist;
                    minDistItem = item;
                }

            }
        }
        return minDistItem;
    }

    /**
     * Squared planar distance without a square root; ordering is preserved, but halving a squared
     * value in findTourItem corresponds to about 0.707 of the real distance.
     */
    private double getDistance(Position3D pos1, Point2D pos2) {
        return (pos1.x - pos2.getX()) * (pos1.x - pos2.getX()) + (pos1.y - pos2.getY()) * (pos1.y - pos2.getY());
    }

    public String fileNameSuggestion() {
        return ExportUi.filenamify(exportNameSuggestion());
    }

    public String exportNameSuggestion() {
        // Fallback order: current file name without extension, then tour title, then the title of
        // a sole day, then a date-time name.
        String currentfilename = this.getCurrentfilename();
        if (Nullsafe.hasText(currentfilename)) {
            return OtherUtils.removeFileExtension(currentfilename);
        }
        if (Nullsafe.hasText(this.getTitle())) {
            return this.getTitle();
        }
        if (this.days.size() == 1) {
            if (Nullsafe.hasText(this.days.get(0).getTitle())) {
                return this.days.get(0).getTitle();
            }
        }
        return RoadbookNaming.currentDateTimeName();
    }

}
