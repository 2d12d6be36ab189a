/*
 * Reads and writes the tour planner's XML tour format. Saving builds the whole document as one
 * string in writeToString: an info block, routing options, regions, and each day with its items
 * and forced path ids. That string is then written as ISO-8859-1. Loading reads the file text
 * through fileToCharsetString, which restarts with the encoding declared in the XML prolog, then
 * readFromString dispatches on the root tag: a tour root loads regions, applies routing options
 * and parses each day with parseDayString, while an item root loads one region and zooms the map
 * to a landmark. Recalculations are deferred through Recalculator edits; each day's edit is
 * finished on its own thread, and those threads are joined before the tour-level edit completes.
 */
package de.elbelio.tourenplaner.client;

import com.waldura.tw.DijkstraEngine;

import de.elbelio.tourenplaner.client.gui.GMDrawSettings;
import de.elbelio.tourenplaner.client.gui.IMapPanelInterface;
import de.elbelio.tourenplaner.client.gui.SelectEdit;
import de.elbelio.tourenplaner.client.gui.brouter.BrouterEmbedding;
import de.elbelio.tourenplaner.common.map.CustomLandmark;
import de.elbelio.tourenplaner.common.map.CustomPath;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.LandmarkReplacementList;
import de.elbelio.tourenplaner.common.map.MapList;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Pathlike;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.common.map.SplitLandmark;
import de.elbelio.tourenplaner.common.map.UpdatingCustomPath;
import de.elbelio.tourenplaner.common.map.UserLandmark;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Recalculator;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.tour.TourItem;
import de.elbelio.tourenplaner.common.tour.TourItemMarkerType;
import de.elbelio.tourenplaner.common.tour.TourItemMarkerTypeList;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;
import de.elbelio.tourenplaner.common.util.FormatUtils;
import de.elbelio.tourenplaner.common.util.Nullsafe;
import de.elbelio.tourenplaner.common.util.OtherUtils;
import de.elbelio.tourenplaner.common.util.XMLUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.Charsets;

/**
 * Tour file format (xml)
 */

public class QdtpFileFormat {
    /**
     * The tour's current file is set only after the text has been written and the writer closed,
     * so an exception while writing leaves the tour pointing at its previous file.
     */
    public static void save(File filename, Tour currentTour, String username, String version) throws IOException {
        FileOutputStream fout = new FileOutputStream(filename);
        // ISO-8859-1 matches the encoding declared in the prolog that writeToString emits, and it
        // is also the default charset loadTour starts reading with.
        OutputStreamWriter out = new OutputStreamWriter(fout, Charsets.ISO_8859_1);
        out.write(writeToString(currentTour, username, version));
        out.close();
        currentTour.setCurrentFile(filename);
    }

    /**
     * Builds the complete document in memory, so nothing is written to disk until the whole tour
     * has been serialized. Distances are kept to one decimal via round(x, 10), while climb and
     * altitudes become whole numbers via Math.round. Free text such as titles and descriptions
     * goes through FormatUtils.toStringAsCDATA, and the reader undoes it with toStringFromCDATA.
     */
    static String writeToString(Tour currentTour, String username, String version) throws IOException {
        StringBuilder sbRes = new StringBuilder(
                "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"yes\"?>");
        final String lf = TourenplanerApp.LINEFEED;
        sbRes.append(lf);

        sbRes.append("<elbelio-tourenplaner-tour>");
        sbRes.append(lf);

        // The creation timestamp uses the default time zone at save time. readFromString never
        // reads it back, so it is informational only.
        GregorianCalendar today = (GregorianCalendar) GregorianCalendar.getInstance();
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String sDate = dateformat.format(today.getTime());

        sbRes.append("<info>");
        sbRes.append(lf);
        sbRes.append("   <fileversion>");
        // The file version written here is 9, so files produced by this writer always pass the
        // fileversion >= 6 check in parseDayString and have their customname read.
        sbRes.append(9);
        sbRes.append("</fileversion>");
        sbRes.append(lf);
        sbRes.append("   <created>");
        sbRes.append(sDate);
        sbRes.append("</created>");
        sbRes.append(lf);
        sbRes.append("   <createdby>");
        // An explicit username takes precedence over the creator already stored in the tour; a
        // null username keeps the stored creator.
        sbRes.append(FormatUtils.toStringAsCDATA(username != null ? username : currentTour.getCreatedBy()));
        sbRes.append("</createdby>");
        sbRes.append(lf);
        sbRes.append("   <daycount>");
        sbRes.append(currentTour.getSize());
        sbRes.append("</daycount>");
        sbRes.append(lf);
        sbRes.append("   <title>");
        sbRes.append(FormatUtils.toStringAsCDATA(currentTour.getTitle()));
        sbRes.append("</title>");
        sbRes.append(lf);
        sbRes.append("   <description>");
        sbRes.append(FormatUtils.toStringAsCDATA(currentTour.getDescription()));
        sbRes.append("</description>");
        sbRes.append(lf);
        sbRes.append("   <distance>");
        // Example: a length of 12.345 becomes Math.round(123.45) = 123, divided by 10 gives 12.3.
        sbRes.append(round(currentTour.getLength(), 10));
        sbRes.append("</distance>");
        sbRes.append(lf);
        sbRes.append("   <climb>");
        sbRes.append(Math.round(currentTour.getTotalclimb()));
        sbRes.append("</climb>");
        sbRes.append(lf);
        sbRes.append("   <minaltitude>");
        sbRes.append(Math.round(currentTour.getMinAltitude()));
        sbRes.append("</minaltitude>");
        sbRes.append(lf);
        sbRes.append("   <maxaltitude>");
        sbRes.append(Math.round(currentTour.getMaxAltitude()));
        sbRes.append("</maxaltitude>");
        sbRes.append(lf);
        sbRes.append("   <tpversion>");
        sbRes.append(version);
        sbRes.append("</tpversion>");
        sbRes.append(lf);
        sbRes.append("   <authorinfo>");
        sbRes.append(FormatUtils.toStringAsCDATA(currentTour.getContributionlist().getString()));
        sbRes.append("</authorinfo>");
        sbRes.append(lf);
        sbRes.append("   <splitsettings>");
        sbRes.append(currentTour.getSplitSettings());
        sbRes.append("</splitsettings>");
        sbRes.append(lf);
        sbRes.append("</info>");
        sbRes.append(lf);

        sbRes.append("<routing-options>");
        sbRes.append(lf);
        sbRes.append("   <accepted-pathstate>");
        // This writes the current global user setting, not a per-tour value. readFromString
        // applies it only temporarily while the days are parsed.
        sbRes.append(UserSettings.getInstance().key_PATH_ACCEPTEDSTATE.get());
        sbRes.append("</accepted-pathstate>");
        sbRes.append(lf);
        sbRes.append("   <brouter>");
        // The flag is derived from the items: usesBrouter returns true as soon as any item's
        // landmark has type 7.
        sbRes.append(usesBrouter(currentTour) ? "true" : "false");
        sbRes.append("</brouter>");
        sbRes.append(lf);
        sbRes.append("</routing-options>");
        sbRes.append(lf);

        sbRes.append("<regions>");
        sbRes.append(lf);
        // Region ids that are not among the loaded maps produce no region element, but the line
        // feed at the end of the loop body is still appended for them.
        List<String> list = currentTour.getRegionIDs();
        for (String aList : list) {
            Region region = TourenplanerEngine.getLoadedMaps().getRegionByID(aList);
            if (region != null) {
                sbRes.append("   <region>");
                sbRes.append(lf);
                sbRes.append("      <country>");
                sbRes.append(region.getCountry().getID());
                sbRes.append("</country>");
                sbRes.append(lf);
                sbRes.append("      <id>");
                sbRes.append(region.getID());
                sbRes.append("</id>");
                sbRes.append(lf);
                sbRes.append("      <name>");
                sbRes.append(FormatUtils.toStringAsCDATA(region.getName()));
                sbRes.append("</name>");
                sbRes.append(lf);
                sbRes.append("   </region>");
            }
            sbRes.append(lf);
        }
        sbRes.append("</regions>");
        sbRes.append(lf);

        sbRes.append("<days>").append(lf);
        // Days are written in the order getDays returns them. The reader rebuilds them in document
        // order and does not use the index element.
        for (Day day : currentTour.getDays()) {
            List<TourItem> tourItems = day.getTourItems();

            sbRes.append("   <day>");
            sbRes.append(lf);

            sbRes.append("      <index>");
            sbRes.append(day.getDayInTour());
            sbRes.append("</index>");
            sbRes.append(lf);

            sbRes.append("      <title>");
            sbRes.append(FormatUtils.toStringAsCDATA(day.getTitle()));
            sbRes.append("</title>");
            sbRes.append(lf);

            sbRes.append("      <description>");
            sbRes.append(FormatUtils.toStringAsCDATA(day.getDescription()));
            sbRes.append("</description>");
            sbRes.append(lf);

            sbRes.append("      <distance>");
            sbRes.append(round(day.getLength(), 10));
            sbRes.append("</distance>");
            sbRes.append(lf);

            sbRes.append("      <climb>");
            sbRes.append(Math.round(day.getTotalclimb()));
            sbRes.append("</climb>");
            sbRes.append(lf);

            sbRes.append("      <minaltitude>");
            sbRes.append(Math.round(day.getMinAltitude()));
            sbRes.append("</minaltitude>");
            sbRes.append(lf);

            sbRes.append("      <maxaltitude>");
            sbRes.append(Math.round(day.getMaxAltitude()));
            sbRes.append("</maxaltitude>");
            sbRes.append(lf);

            sbRes.append("      <count>");
            sbRes.append(tourItems.size());
            sbRes.append("</count>");
            sbRes.append(lf);

            sbRes.append("      <authorinfo>");
            sbRes.append(FormatUtils.toStringAsCDATA(day.getContributionlist().getString()));
            sbRes.append("</authorinfo>");
            sbRes.append(lf);

            sbRes.append("      <splitsettings>");
            sbRes.append(day.getSplitSettings());
            sbRes.append("</splitsettings>");
            sbRes.append(lf);

            // The line colour is omitted when null and the width when not positive, so on reading
            // such days keep whatever defaults Day has.
            if (day.getLinecolor() != null) {
                sbRes.append("      <linecolor>");
                sbRes.append(GMDrawSettings.colorToString(day.getLinecolor()));
                sbRes.append("</linecolor>");
                sbRes.append(lf);
            }

            if (day.getLinewidth() > 0) {
                sbRes.append("      <linewidth>");
                sbRes.append(day.getLinewidth());
                sbRes.append("</linewidth>");
                sbRes.append(lf);
            }

            sbRes.append("      <items>");
            sbRes.append(lf);
            // j is a 1-based position within the day, written as each item's index element.
            int j = 0;
            for (TourItem item : tourItems) {
                j++;
                sbRes.append("         <item>");
                sbRes.append(lf);

                // User landmarks have no stable map id, so a marker string replaces it. The
                // CustomLandmark test sits inside the UserLandmark test, and any other user
                // landmark gets "#USER_LANDMARK#". On reading, either marker makes parseDayString
                // rebuild the landmark from the latitude and longitude written below.
                String sId = String.valueOf(item.getLandmark().getId());
                if (item.getLandmark() instanceof UserLandmark) {
                    if (item.getLandmark() instanceof CustomLandmark) {
                        sId = "#CUSTOM_LANDMARK#";
                    } else {
                        sId = "#USER_LANDMARK#";
                    }
                }
                // Only two values are ever written. The reader turns anything other than GENERATED
                // into SELECTABLE and also ignores GENERATED for a day's first and last item.
                String sType = "SELECTED";
                if (item.getType() == TourItem.TYPE.GENERATED) {
                    sType = "GENERATED";
                }

                appendXMLTag(sbRes, "            ", "index", String.valueOf(j));
                appendXMLTag(sbRes, "            ", "id", sId);
                appendXMLTag(sbRes, "            ", "name", FormatUtils.toStringAsCDATA(item.getLandmark().getName()));
                appendXMLTag(sbRes, "            ", "customname", FormatUtils.toStringAsCDATA(item.getCustomName()));
                appendXMLTag(sbRes, "            ", "type", sType);
                appendXMLTag(sbRes, "            ", "distance", String.valueOf(round(item.getDistance(), 10)));
                appendXMLTag(sbRes, "            ", "climb", String.format("%.0f", item.getTotalclimb()));
                appendXMLTag(sbRes, "            ", "altitude", String.valueOf(round(item.getLandmark().getAltitude(), 10)));
                // Latitude comes from the Y coordinate and longitude from X. The reader reverses
                // this by building Position3D(longitude, latitude).
                appendXMLTag(sbRes, "            ", "latitude", String.valueOf(item.getLandmark().getPosition().getY()));
                appendXMLTag(sbRes, "            ", "longitude", String.valueOf(item.getLandmark().getPosition().getX()));
                appendXMLTag(sbRes, "            ", "routingmode", String.valueOf(item.getRoutingMode().modeNum));
                // Delay is written only when positive, so a zero delay simply leaves the element
                // out.
                if (item.getDelay() > 0) {
                    appendXMLTag(sbRes, "            ", "delay", String.valueOf(item.getDelay()));
                }
                TourItemMarkerType markerType = item.getMarkerType();
                // Marker type and position are written as a pair and only when the type has a
                // symbol. The reader parses the position only when the marker id resolves through
                // TourItemMarkerTypeList.
                if (markerType != null && markerType.symbol != null) {
                    appendXMLTag(sbRes, "            ", "markertype", "" + markerType.id);
                    appendXMLTag(sbRes, "            ", "markerposition", String.valueOf(item.getMarkerPosition()));
                }
                if (item.getRoadbookName() != null) {
                    appendXMLTag(sbRes, "            ", "roadbookname", FormatUtils.toStringAsCDATA(item.getRoadbookName()));
                }
                // The GPS name is cut to its first 10 characters. For example, an 11-character
                // name such as "Marktplatz1" is stored as "Marktplatz".
                if (item.getGPSName() != null) {
                    String s = item.getGPSName();
                    if (s != null && s.length() > 10) {
                        s = s.substring(0, 10);
                    }
                    appendXMLTag(sbRes, "            ", "gpsname", FormatUtils.toStringAsCDATA(s));
                }
                if (item.getGPSMarkerType() != null) {
                    appendXMLTag(sbRes, "            ", "gpsmarkertype", FormatUtils.toStringAsCDATA(item.getGPSMarkerType()));
                }
                // The flag is always written as T or F. On reading, any other value leaves the
                // item's default untouched.
                if (item.isShowInRoadbook()) {
                    appendXMLTag(sbRes, "            ", "showinroadbook", "T");
                } else {
                    appendXMLTag(sbRes, "            ", "showinroadbook", "F");
                }

                sbRes.append("         </item>");
                sbRes.append(lf);
            }
            sbRes.append("      </items>");
            sbRes.append(lf);

            sbRes.append("      <forcedpaths>");
            sbRes.append(lf);
            // Forced paths are stored by id only. parseDayString resolves the ids against the
            // loaded maps and silently drops any id that is not found.
            for (Pathlike path : day.getForcedpaths()) {
                sbRes.append("            <pathid>");
                sbRes.append(path.getId());
                sbRes.append("</pathid>");
                sbRes.append(lf);
            }
            sbRes.append("      </forcedpaths>");
            sbRes.append(lf);
            sbRes.append("   </day>");
            sbRes.append(lf);
        }
        sbRes.append("</days>");
        sbRes.append(lf);

        sbRes.append("</elbelio-tourenplaner-tour>");

        return sbRes.toString();
    }

    /**
     * inline path points, given as [x y z] triples
     */
    private static final Pattern parseP3d = Pattern.compile(
            "\\[(-?(?:\\.\\d+|\\d+(?:\\.\\d*)?))\\s+(-?(?:\\.\\d+|\\d+(?:\\.\\d*)?))\\s+(-?(?:\\.\\d+|\\d+(?:\\.\\d*)?))\\]");

    /**
     * Each match of parseP3d must be a bracketed triple of optionally signed decimals separated by
     * whitespace, for example "[13.4 52.5 34]", which becomes Position3D(13.4, 52.5, 34). Text
     * between the brackets is ignored, and exponent notation does not match. Returns null rather
     * than an empty list when no triple is found, so callers receive null for a pathto element
     * with no usable points.
     */
    private static Iterable<Position3D> readInlinePath(String s) {
        List<Position3D> ret = new ArrayList<>();
        Matcher matcher = parseP3d.matcher(s);
        while (matcher.find()) {
            Position3D toAdd = new Position3D(
                    Double.parseDouble(matcher.group(1)),
                    Double.parseDouble(matcher.group(2)),
                    Double.parseDouble(matcher.group(3))
            );
            ret.add(toAdd);
        }
        return ret.isEmpty() ? null : ret;
    }

    /**
     * The value is appended verbatim, so callers must wrap free text with
     * FormatUtils.toStringAsCDATA first. Each tag ends with the application line feed, which keeps
     * one element per line.
     */
    private static void appendXMLTag(Appendable sbRes, String prefix, String id, String value) throws IOException {
        sbRes.append(prefix);
        sbRes.append("<");
        sbRes.append(id);
        sbRes.append(">");
        sbRes.append(value);
        sbRes.append("</");
        sbRes.append(id);
        sbRes.append(">");
        sbRes.append(TourenplanerApp.LINEFEED);
    }

    /**
     * Loads a file, or creates an empty tour when filename is null or loading fails, then makes
     * the result the application's current tour.
     */
    public static void loadTourIntoUi(File filename, Tour addTo, final TourenplanerApp tpa) {
        Tour loaded = null;

        if (filename != null) {
            // Loading can switch the routing mode and the BRouter insert state, because
            // readFromString calls onInsertBrouter. Both are captured here so the user's choices
            // survive the load.
            long oldRoutingMode = UserSettings.getInstance().key_ROUTING_MODE.get();
            boolean oldBrouter = tpa.uiState.isInsertBrouter();
            loaded = loadTour(filename, addTo, tpa);

            UserSettings.getInstance().key_ROUTING_MODE.set(oldRoutingMode);
            // The BRouter insert flag ends up on if it was on before or if the QDTP insert option
            // is now set.
            tpa.uiState.setInsertBrouter(oldBrouter || tpa.uiState.isInsertQdtp());
        }
        if (loaded == null) {
            loaded = Tour.createEmpty(tpa);
        }
        if (addTo != null) {
            // When merging into an existing tour, that tour's current day loses its current item
            // before the tour is set again.
            Day previcouscurrent = addTo.getCurrentday();
            if (previcouscurrent != null) {
                previcouscurrent.setCur(null);
            }
        }

        // The currently displayed extent is passed along so switching tours can keep the visible
        // map area.
        Extent extent = tpa.currentDisplayedExtent();
        tpa.setCurrentTour(loaded, extent);

        IMapPanelInterface panel = tpa.getActiveMapPanel();
        tpa.getMainMapPanel().setDisablePrint(false);

        // The selection editor and map repaint are triggered only when a map panel is active.
        if (panel != null) {
            SelectEdit.showIfHasCur(loaded.getCurrentday());
            panel.repaintMap();
        }
    }

    /**
     * Any exception during reading or parsing is printed and turned into a null result.
     * loadTourIntoUi then falls back to an empty tour. The engine's landmark replacement list is
     * passed on so old landmark ids can be remapped.
     */
    public static Tour loadTour(File filename, Tour addTo, final TourenplanerApp tpa) {
        LandmarkReplacementList landmarkreplacements = TourenplanerEngine.getInstance().getLandmarkreplacements();

        try {
            String sXML;

            // read the file as iso-8859-1, switching to the charset declared in the file if there is one
            sXML = fileToCharsetString(filename, Charsets.ISO_8859_1);

            return readFromString(addTo, tpa, sXML, filename, landmarkreplacements, UserSettings.getInstance());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Reads the file line by line in the given charset and joins the lines with
     * TourenplanerApp.LINEFEED, so the original line endings are normalized. If an encoding
     * declaration near the start names a different charset, the file is re-read from the beginning
     * in that charset and the partial text is discarded.
     */
    private static String fileToCharsetString(File filename, Charset charset)
            throws IOException {

        StringBuilder sbRes = new StringBuilder();
        String sLine;

        BufferedReader bufReader = new BufferedReader(
                new InputStreamReader(
                        new FileInputStream(filename),
                        charset
                )
        );

        // Only the initial ISO-8859-1 pass looks for a declaration. A recursive call always
        // arrives with a different charset, which starts this flag as true and so prevents further
        // switching.
        boolean metCharsetDeclaration = charset != Charsets.ISO_8859_1;
        Matcher findCharset = Pattern
                .compile("\\sencoding=(['\"])((?:(?!\\1).)+)\\1")
                .matcher("");

        while ((sLine = bufReader.readLine()) != null) {
            // detect file encoding
            if (!metCharsetDeclaration
                    && sbRes.length() < 500
                    && findCharset.reset(sLine).find()
                    ) {
                metCharsetDeclaration = true; // recursion-protection
                String charsetName = findCharset.group(2);
                try {
                    Charset declaredCharset = Charset
                            .forName(charsetName);
                    // A declaration naming the charset already in use changes nothing, and reading
                    // simply continues.
                    if (!declaredCharset.equals(charset)) {
                        return fileToCharsetString(filename, declaredCharset);
                    }
                } catch (UnsupportedCharsetException unsupportedCharsetException) {
                    System.err.println(
                            "Unknown charset " + charsetName +
                                    " declared in " + filename + " continuing with default " + charset
                    );
                }
            }

            sbRes.append(sLine);
            sbRes.append(TourenplanerApp.LINEFEED);
        }

        bufReader.close();

        return sbRes.toString();
    }

    /**
     * Package-private and takes the settings and replacement list as parameters. Returns the
     * loaded or merged tour for a tour root, the application's current tour for an item root, and
     * null for any other root tag.
     */
    static Tour readFromString(Tour addTo, final TourenplanerApp tpa, String sXML,
                               File filename, LandmarkReplacementList landmarkreplacements,
                               UserSettings userSettings
    ) throws Exception {
        // Shared by every day of the file, so user landmarks at the same position in different
        // days are resolved to one instance.
        List<Landmark> userlandmarks = new ArrayList<>();

        String tag = XMLUtils.getFirstTag(sXML, 0);
        final TourenplanerEngine engine = TourenplanerEngine.getInstance();

        List<Thread> dayCalcers = new ArrayList<>();

        if (tag.equals("elbelio-tourenplaner-tour")) // FORMAT: tour
        {
            // When addTo is given, days are appended to that tour and its title, description,
            // creator, split settings and current file are left alone.
            Tour currentTour = addTo != null ? addTo : new Tour();
            // Tour recalculation is postponed until edit.done() below, after every day has been
            // parsed and finished.
            Recalculator<Tour>.Edit edit = currentTour.recalc.later();
            if (addTo == null) {
                currentTour.setCurrentFile(filename);
            }
            String content = XMLUtils.getContent(sXML, tag);
            String info = XMLUtils.getContent(content, "info");
            String regions = XMLUtils.getContent(content, "regions");
            String days = XMLUtils.getContent(content, "days");
            String routingOptions = XMLUtils.getContent(content, "routing-options");

            Map<String, String> hsInfo = XMLUtils.getElementsAsHashmap(info);
            Map<String, String> hsRoutingOptions = XMLUtils
                    .getElementsAsHashmap(routingOptions);
            List<String> regionlist = XMLUtils.getElementsAsList(regions, "region");
            List<String> daylist = XMLUtils.getElementsAsList(days, "day");

            // A missing or invalid version counts as 0, which makes parseDayString ignore custom
            // names, since that requires version 6 or higher.
            int fileversion;
            String sFileversion = hsInfo.get("fileversion");
            if (OtherUtils.isValid(sFileversion)) {
                fileversion = Integer.parseInt(sFileversion);
            } else {
                fileversion = 0; // undefined
            }


            List<Region> touchedRegions = new ArrayList<>();
            // A region entry is loaded only when it has both an id and a country. With a UI it is
            // loaded through tpa, otherwise directly through the engine. The loaded regions are
            // collected for the BRouter check below.
            for (String sRegion : regionlist) {
                Map<String, String> hsRegion = XMLUtils.getElementsAsHashmap(sRegion);
                String ID = hsRegion.get("id");
                String country = hsRegion.get("country");

                if (ID != null && country != null) {
                    if (tpa == null) {
                        touchedRegions.add(engine
                                .loadRegion(country, Long.parseLong(ID), Extent.everywhere)
                                .getRegion()
                        );
                    } else {
                        touchedRegions.add(tpa
                                .loadRegion(country, Long.parseLong(ID), Extent.everywhere, null, null)
                                .getRegion()
                        );
                    }
                }
            }

            // The file's accepted path state replaces the user setting while days are parsed. The
            // previous value is restored once the day loop has finished.
            long oldPathState = userSettings.key_PATH_ACCEPTEDSTATE.get();
            String title = FormatUtils.toStringFromCDATA(hsInfo.get("title"));
            String param = hsRoutingOptions.get("accepted-pathstate");
            if (OtherUtils.isValid(param)) {
                userSettings.key_PATH_ACCEPTEDSTATE.set(Long.parseLong(param));
            }
            param = hsRoutingOptions.get("brouter");
            // BRouter is enabled only when a UI is present and the flag reads "true" in any letter
            // case.
            if (OtherUtils.isValid(param) && "true".equals(param.toLowerCase()) && tpa != null) {
                String uiTourDescriptor = title;
                // The descriptor shown to the user falls back from the tour title to the file
                // name, and then to the OPTION_SAVE_NEW text.
                if (!Nullsafe.hasText(uiTourDescriptor) && filename != null) {
                    uiTourDescriptor = filename.getName();
                }
                if (!Nullsafe.hasText(uiTourDescriptor) && filename != null) {
                    uiTourDescriptor = TPStrings.get("OPTION_SAVE_NEW");
                }
                BrouterEmbedding.defaultInstance().checkLoadedTourRegions(tpa, touchedRegions, uiTourDescriptor);
                tpa.onInsertBrouter(null, "enable", null);
            }

            if (addTo == null) {
                // set tour meta data
                currentTour.setTitle(title);
                currentTour.setCreatedBy(FormatUtils.toStringFromCDATA(hsInfo.get("createdby")));
                currentTour.setDescription(FormatUtils.toStringFromCDATA(hsInfo.get("description")));


                // get the split settings
                String splitsettings = hsInfo.get("splitsettings");
                if (splitsettings != null) {
                    currentTour.setSplitSettings(splitsettings);

                }
            }
            // now add the days to the tour
            for (String sDay : daylist) {
                // The day is added to the tour before parsing, so the tour's size already counts
                // it when the thread name is built.
                Day thisday = new Day(currentTour, tpa);
                currentTour.addDay(thisday);

                // Parsing happens on this thread. Only the returned day edit is finished on a
                // separate thread, so the days' recalculations run in parallel.
                Recalculator<Day>.Edit newDayEdit = parseDayString(landmarkreplacements, userlandmarks, engine, fileversion, sDay, thisday);

                Thread t = new Thread(
                        () -> {
                            newDayEdit.done();
                        },
                        Nullsafe.defaultIfEmpty(thisday.getTitle(), "d" + currentTour.getSize() + "loader") // d4loader
                );
                t.start();
                dayCalcers.add(t);
            }
            userSettings.key_PATH_ACCEPTEDSTATE.set(oldPathState);
            // Waits for outstanding BRouter work and then for every day thread. Only after that is
            // the tour-level edit finished, so the tour recalculation sees completed days.
            BrouterEmbedding.defaultInstance().waitForAll();
            for (Thread t : dayCalcers) {
                t.join();
            }
            edit.done();
            if (addTo == null) {
                // A freshly loaded tour starts unmodified. A merge into addTo keeps that tour's
                // modified state.
                currentTour.clearModified();
            }
            return currentTour;
        } else if (tag.equals("elbelio-tourenplaner-item")) // FORMAT: item
        {
            // The item format describes a single landmark. The map is brought to that landmark and
            // no tour content is changed.
            String content = XMLUtils.getContent(sXML, tag);
            String item = XMLUtils.getContent(content, "item");
            Map<String, String> hsItem = XMLUtils.getElementsAsHashmap(item);
            String sRegion = hsItem.get("region");
            String sID = hsItem.get("id");
            // Without a region id, the region is guessed from the item's coordinates. If no region
            // matches, the current tour is returned at once.
            if ((sRegion == null) || (sRegion.length() == 0)) {
                String latitude = hsItem.get("latitude");
                String longitude = hsItem.get("longitude");
                Region region;
                Position3D pos = new Position3D(Double.parseDouble(longitude), Double.parseDouble(latitude));
                region = engine.guessRegionFromPosition(pos);
                if (region == null) {
                    return tpa.getCurrentTour();
                }
                if (tpa != null) {
                    tpa.loadRegion("", region.getID(), Extent.everywhere, null, null);
                } else {
                    engine.loadRegion("", region.getID(), null);
                }
            } else {
                if (tpa != null) {
                    tpa.loadRegion("", Long.parseLong(sRegion), Extent.everywhere, null, null);
                }
            }
            // The landmark is looked up by id among the loaded maps. When no map panel is active,
            // the zoom is skipped.
            Landmark mark = TourenplanerEngine.getLoadedMaps().getLandmarkByID(Long.parseLong(sID));
            if (mark != null) {
                IMapPanelInterface panel;
                if (tpa != null) {
                    panel = tpa.getActiveMapPanel();
                } else {
                    panel = TourenplanerApp.getApplicationInstance()
                            .getActiveMapPanel();
                }

                if (panel != null) {
                    panel.zoomToItem(mark);
                }
            }
            // the current tour is returned unchanged
            return tpa.getCurrentTour();
        }
        return null;
    }

    /**
     * Fills thisday from one day fragment: metadata, forced paths, line style, then the items in
     * order. The returned edit is still pending, and the caller must call done() on it to run the
     * day's recalculation.
     */
    private static Recalculator<Day>.Edit parseDayString
            (
                    LandmarkReplacementList landmarkreplacements,
                    List<Landmark> userlandmarks,
                    TourenplanerEngine engine,
                    int fileversion,
                    String sDay,
                    Day thisday) {
        List<TourItem> tourItems = thisday.getTourItems();
        Recalculator<Day>.Edit newDayEdit = thisday.recalc.later();
        // set day meta data
        Map<String, String> hsDay = XMLUtils.getElementsAsHashmap(sDay);
        thisday.setTitle(FormatUtils.toStringFromCDATA(hsDay.get("title")));
        thisday.setDescription(FormatUtils.toStringFromCDATA(hsDay.get("description")));
        // load the split settings
        String splitsettings = hsDay.get("splitsettings");
        if (splitsettings != null) {
            thisday.setSplitSettings(splitsettings);
        }

        // Forced path ids are resolved against the loaded maps. Unknown ids are dropped, and the
        // found paths go both into the day and into a local list used to match item pairs below.
        String forcedpaths = hsDay.get("forcedpaths");
        List<String> forcedpathids = XMLUtils.getElementsAsList(forcedpaths, "pathid");
        List<Path> forcedpathlist = new ArrayList<>();
        if (forcedpaths != null) {
            for (String forcedId : forcedpathids) {
                Path path = TourenplanerEngine.getLoadedMaps().getPathByID(Long.parseLong(forcedId));
                if (path != null) {
                    forcedpathlist.add(path);
                    thisday.getForcedpaths().add(path);
                }
            }
        }

        String color = hsDay.get("linecolor");
        if (color != null) {
            thisday.setLinecolor(GMDrawSettings.colorFromString(color, null));
        }
        String linewidth = hsDay.get("linewidth");
        if (linewidth != null) {
            thisday.setLinewidth(Float.parseFloat(linewidth));
        }
        String items = hsDay.get("items");
        List<String> wegpunkte = XMLUtils.getElementsAsList(items, "item");

        // get all the waypoints
        Landmark lastmark = null;
        for (int j = 0; j < wegpunkte.size(); j++) {
            String wp = wegpunkte.get(j);
            Map<String, String> hsWegpunkt = XMLUtils.getElementsAsHashmap(wp);
            String sWegpunktID = hsWegpunkt.get("id");
            String wegpunkttyp = hsWegpunkt.get("type");
            String markertype = hsWegpunkt.get("markertype");
            String markerposition = hsWegpunkt.get("markerposition");
            String delay = hsWegpunkt.get("delay");
            String routingMode = hsWegpunkt.get("routingmode");
            // Items without a routing mode default to the shortest mode.
            DijkstraEngine.DjkMode dijkstraMode = DijkstraEngine.MODE_SHORTEST;
            if (routingMode != null) {
                dijkstraMode = DijkstraEngine.DjkMode.parse(routingMode);
            }

            String customname = null;
            String roadbookname = hsWegpunkt.get("roadbookname");
            if (roadbookname != null) {
                roadbookname = FormatUtils.toStringFromCDATA(roadbookname);
            }
            String gpsname = hsWegpunkt.get("gpsname");
            if (gpsname != null) {
                gpsname = FormatUtils.toStringFromCDATA(gpsname);
            }
            String gpsmarkertype = hsWegpunkt.get("gpsmarkertype");
            if (gpsmarkertype != null) {
                gpsmarkertype = FormatUtils.toStringFromCDATA(gpsmarkertype);
            }
            String showinroadbook = hsWegpunkt.get("showinroadbook");

            // Custom names are read only from files of version 6 or later, and an empty name is
            // treated as no name.
            if (fileversion >= 6) {
                customname = hsWegpunkt.get("customname");
                customname = FormatUtils.toStringFromCDATA(customname);
                if (customname != null && customname.length() == 0) {
                    customname = null;
                }
            }

            Pathlike forcedpath = null;
            Landmark mark = null;

            // find the landmark in the list of landmarks loaded
            if (
                    Nullsafe.hasText(sWegpunktID)
                            && !sWegpunktID.equals("#USER_LANDMARK#")
                            && !sWegpunktID.equals("#CUSTOM_LANDMARK#")
                    ) {
                long wegpunktid = Long.parseLong(sWegpunktID);

                if (landmarkreplacements != null) {
                    wegpunktid = landmarkreplacements.getReplacement(wegpunktid);
                }
                mark = TourenplanerEngine.getLoadedMaps().getLandmarkByID(wegpunktid);

                if (mark == null) {
                    System.out.println("Cannot find landmark: " + wegpunktid);
                }
            }

            // if not found, create a user landmark from the coordinates
            if (mark == null) {
                // Latitude and longitude must be present here. A missing or malformed altitude is
                // logged and left at 0.
                double latitude = Double.parseDouble(hsWegpunkt.get("latitude"));
                double longitude = Double.parseDouble(hsWegpunkt.get("longitude"));
                double altitude = 0;
                {
                    String altitudeString = hsWegpunkt.get("altitude");
                    try {
                        altitude = Double.parseDouble(altitudeString);
                    } catch (Exception e) {
                        System.err.println("failed to parse altitude '" + altitudeString + "'");
                    }
                }

                Landmark newuserlandmark;
                // For the user-landmark marker, the code tries to attach the point to the
                // best-fitting path within 1000 * CoordinateUtils.latPerMeter. On success it
                // creates a SplitLandmark at the distance along that path reported through
                // distanceReturn.
                if (sWegpunktID.equals("#USER_LANDMARK#")) {
                    Pathlike.PointReturn distanceReturn = new Pathlike.PointReturn();
                    // attach the landmark to a nearby path if possible
                    Position3D location = new Position3D(longitude, latitude);
                    Pathlike path = MapList.getInstance().guessBestPathFit(
                            location,
                            1000 * CoordinateUtils.latPerMeter,
                            false,
                            null,
                            false,
                            distanceReturn
                    );
                    if (path != null) {
                        newuserlandmark = new SplitLandmark(
                                longitude,
                                latitude,
                                path,
                                distanceReturn.distanceOnPath
                        );
                    } else {
                        // create new CustomLandmark if failed to attach to a Path
                        newuserlandmark = new CustomLandmark(longitude, latitude, altitude);
                        System.err.println(
                                "failed to find a path for '" + newuserlandmark + "' " + Nullsafe.string(customname) + " " + Nullsafe.string(roadbookname)
                        );
                    }
                } else {
                    // only create CustomLandmark: actual coordinates are used
                    newuserlandmark = new CustomLandmark(longitude, latitude, altitude);
                }
                // reuse an already created user landmark at the same location
                for (Landmark userlandmark : userlandmarks) {
                    UserLandmark candidate = (UserLandmark) userlandmark;
                    double dist = CoordinateUtils.getRealDistance(
                            candidate.getPosition(),
                            newuserlandmark.getPosition()
                    );
                    if (dist < 1e-6)
                    {
                        mark = candidate;
                    }
                }
                // if not found create a new landmark on the real location
                if (mark == null) {
                    mark = newuserlandmark;
                    userlandmarks.add(mark);
                }
            }
            // The first item has no predecessor and so gets no forced path. For later items, the
            // last path in the list that connects this landmark and the previous one is chosen.
            if (forcedpaths != null && j > 0) {
                for (Path path : forcedpathlist) {

                    if (path.connects(mark, lastmark)) {
                        forcedpath = path;
                    }
                }
            }
            /*
             * inline path from the previous item to this one
             */
            String pathto = hsWegpunkt.get("pathto");
            if (pathto !=null) {
                Iterable<Position3D> position3DS = readInlinePath(pathto);
                forcedpath = new UpdatingCustomPath(
                        tourItems.size() < 1 ? null : tourItems.get(tourItems.size() - 1).getLandmark(),
                        mark,
                        null,
                        position3DS
                );
            }

            TourItem.TYPE type = TourItem.TYPE.SELECTABLE;
            // GENERATED is honoured only for interior items. For example, with three items only j
            // = 1 can be generated, and the first and last are always SELECTABLE.
            if ("GENERATED".equals(wegpunkttyp) && j > 0 && j < wegpunkte.size() - 1) {
                type = TourItem.TYPE.GENERATED;
            }

            // When the day does not return an item, a detached one is built instead: a dummy start
            // path for the first item, or a CustomPath from the previous landmark, with routing
            // mode none.
            StatusOrTourItem addedItem = thisday.addLandmarkFromFile(mark, forcedpath, type, dijkstraMode);
            TourItem item = addedItem.asTourItem();
            if (item == null) {
                Pathlike path;
                if (lastmark == null) {
                    path = Path.dummyPathForStartTourItem(mark);
                } else {
                    path = new CustomPath(lastmark, mark);
                }
                item = new TourItem(mark, path, type, DijkstraEngine.DjkMode.none);
            }

            // The marker type and its position are applied only when the stored marker id resolves
            // to a known type.
            if (markertype != null && markertype.length() > 0) {
                TourItemMarkerType marker = TourItemMarkerTypeList.getTourItemMarkerType(markertype);

                if (marker != null) {
                    item.setMarkerType(marker);
                    item.setMarkerPosition(Integer.parseInt(markerposition));
                }
            }
            if (customname != null) {
                item.setCustomName(customname);
            }
            if (roadbookname != null) {
                item.setRoadbookName(roadbookname);
            }
            if (gpsname != null) {
                item.setGPSName(gpsname);
            }
            if (gpsmarkertype != null) {
                item.setGPSMarkerType(gpsmarkertype);
            }
            if (showinroadbook != null) {
                if ("T".equals(showinroadbook)) {
                    item.setShowInRoadbook(true);
                }
                if ("F".equals(showinroadbook)) {
                    item.setShowInRoadbook(false);
                }
            }
            if (delay != null) {
                item.setDelay(Long.parseLong(delay));
            }

            // Each item becomes the current one in turn, so after the loop the day's current item
            // is its last item. lastmark advances for the next item's forced-path match and
            // fallback path.
            thisday.setCur(item);
            lastmark = mark;
        }
        return newDayEdit;
    }

    /**
     * Scans days in order and returns as soon as one day has any item whose landmark type is 7. A
     * tour with no days or no items returns false.
     */
    private static boolean usesBrouter(Tour tour) {
        for (Day day : tour.getDays()) {
            if (day.getTourItems().stream()
                    .filter(item -> item.getLandmark().getType() == 7)
                    .count() > 0
                    ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scales, rounds half up with Math.round, and scales back. With factor 10, 3.14159 becomes
     * 31.4159, rounds to 31 and returns 3.1, while 2.25 becomes 22.5, rounds to 23 and returns
     * 2.3.
     */
    private static double round(double value, int factor) {
        return (double) Math.round(value * factor) / factor;
    }

}
