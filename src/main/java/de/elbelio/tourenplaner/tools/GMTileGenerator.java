/*
 * Renders map data into 256x256 PNG tiles, stored per zoom level as zoomN/x/y.png, and creates
 * only tiles that some path, border or landmark reaches. Command-line arguments set the data root,
 * the output folder, the highest zoom level and the colours for each level. findAffectedTiles
 * loads all regions and walks each element down a quadtree of Tile nodes that starts at the single
 * zoom-0 tile, creating and registering each child whose extent the element hits. A tile is
 * generated when it reaches the highest zoom level or when all four of its children are generated,
 * and a final pass then generates every registered tile still left from level 1 upward. Generation
 * hands a reusable WriteJob to WriteAggregator's pool, which draws every loaded map into the tile,
 * skips encoding when no pixel is visible, and writes or deletes the file.
 */
package de.elbelio.tourenplaner.tools;

import com.google.common.base.Stopwatch;
import com.pngencoder.PngEncoder;

import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.client.data.FileDataSource;
import de.elbelio.tourenplaner.client.gui.DrawSettings;
import de.elbelio.tourenplaner.client.gui.GMMapPanel;
import de.elbelio.tourenplaner.common.MercatorProjection;
import de.elbelio.tourenplaner.common.audit.AuditService;
import de.elbelio.tourenplaner.common.map.Border;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.MapList;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Pathlike;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.map.RegionMap;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This tool generates the map tiles that are meant for displaying in google maps
 *
 * Takes the first level (tileIdx) and creates the subsequent levels: 
 * x-y folders within the zoom level-folder
 *
 * The 256x256 tiles that have content are put in the correct zoom level folder.
 *
 * Must be called with following parameters:
 * -data: path of the map file. Needed for the Marker images ! 
 *  -out: path, where the files are written to
 * -zoom: maximum zoomlevel
 **/
public class GMTileGenerator {

    private static final Logger LOG = LoggerFactory.getLogger(GMTileGenerator.class);

    /**
     * Shared by every Tile of this generator; it collects the render jobs and runs them on its
     * pool.
     */
    private final WriteAggregator writeAggregator;

    /**
     * Highest zoom level. Tiles at this level are generated as soon as an element reaches them.
     * The -zoom: argument overrides it.
     */
    private int endZoom = 8;

    private String dataroot;

    private String outdir;

    /**
     * Output folder for each zoom level 0 to 18, filled by evaluateArgs and indexed by zoom level
     * in generateTile. It must therefore be set before any tile is generated, and endZoom must
     * stay within 0 to 18.
     */
    private String[] zoomDirMap = null;

    private String stylefile = null;

    /**
     * Style that getStyle picked for each zoom level 0 to 18; each tile's job takes the entry for
     * its own level.
     */
    private ZoomLevelStyle[] styles = null;

    /**
     * Styles read from the -style: file, with one default style appended after them.
     */
    final List<ZoomLevelStyle> zoomLevelStyles = new ArrayList<>();

    /**
     * One entry per zoom level from 0 to endZoom, where the index equals the level. Each entry
     * holds every tile created on that level.
     */
    final List<GMTileGenerator.ZoomLevel> zoomlevels = new ArrayList<>();

    /**
     * Counts generateTile calls that got past the generated check, including tiles whose path was
     * already known. It is only changed on the thread running findAffectedTiles.
     */
    private long generatedCount = 0;

    /**
     * Set by initData. Setting it to true beforehand makes initData do nothing.
     */
    public boolean bDataAlreadyInitialized = false;

    public GMTileGenerator(final WriteAggregator writeAggregator) {
        this.writeAggregator = writeAggregator;
    }

    /**
     * Arguments must be evaluated before findAffectedTiles, because it uses the folders and styles
     * they set. shutdownWriter comes last so that jobs still in the pool's queue get run.
     */
    public static void main(final String[] args) {
        final WriteAggregator writeAggregator = new WriteAggregator();
        final GMTileGenerator generator = new GMTileGenerator(writeAggregator);
        generator.evaluateArgs(args);
        final MapList mapList = TourenplanerEngine.getLoadedMaps();
        generator.findAffectedTiles(mapList.getAllMaps(), true);
        writeAggregator.shutdownWriter();
    }

    /**
     * Loads settings and all regions from dataroot once. The flag is set only after loading has
     * finished, so a failure along the way leaves it false.
     */
    public void initData() {
        if (bDataAlreadyInitialized) {
            return;
        }
        UserSettings.init(dataroot);
        AuditService.init();
        final FileDataSource datasource = new FileDataSource();
        datasource.open(true);
        TourenplanerEngine.getInstance().setDatasource(datasource);
        TourenplanerEngine.getInstance().loadAllRegions();
        bDataAlreadyInitialized = true;
    }

    /**
     * Draws the paths and landmarks of every loaded map that fall within one tile, given the
     * tile's top-left pixel offset at that zoom level. Returns true if any drawPath call returned
     * true; landmarks do not affect the result. The tile extent is rebuilt here from the pixel
     * corners, and the stroke and colour of g2 are restored before returning.
     */
    public static boolean printMap(final Graphics2D g2, final MercatorProjection projection, final long offsetx,
            final long offsety, final int zoomlevel, ZoomLevelStyle style) {
        boolean rc = false;

        final boolean bDebugTileGen = false;

        final Stroke oldstroke = g2.getStroke();
        final Color oldcolor = g2.getColor();

        // Opacity rises with zoom: 64 up to level 8, 96 at 9, 128 at 10, 192 at 11, and fully
        // opaque from 12 on.
        int alpha = 255;
        if (zoomlevel <= 8) {
            alpha = 64;
        } else if (zoomlevel == 9) {
            alpha = 96;
        } else if (zoomlevel == 10) {
            alpha = 128;
        } else if (zoomlevel == 11) {
            alpha = 192;
        }
        g2.setColor(new Color(0, 0, 255, alpha));
        final MapList mapList = TourenplanerEngine.getLoadedMaps();
        final Iterable<RegionMap> maplist = mapList.getAllMaps();
        // Both opposite pixel corners are included, so the extent spans the whole tile. The second
        // value from fromPixelToLatLng becomes the position's first coordinate, and the extent's X
        // width is used for the scale below.
        final Extent tileExtent = new Extent();
        double[] pos = projection.fromPixelToLatLng(offsetx, offsety, zoomlevel);
        tileExtent.include(new Position3D(pos[1], pos[0]));
        pos = projection.fromPixelToLatLng(offsetx + 256, offsety + 256, zoomlevel);
        tileExtent.include(new Position3D(pos[1], pos[0]));

        final DrawSettings settings = new DrawSettings();
        // Pixels per unit of X across the tile. Each zoom level halves the tile's X width, so the
        // scale doubles per level. If X is longitude in degrees, a zoom-8 tile spans 360/256 =
        // 1.40625 and gets 256/1.40625 ≈ 182, while zoom 10 gets about 728.
        settings.scale = 256.0 / (tileExtent.getUr().getX() - tileExtent.getLl().getX());
        settings.textLabels = new Area(new Rectangle(0, 0, 0, 0));
        settings.textLabelCount = 0;
        settings.setConnectionStateMode(17);

        // Scratch arrays handed to every drawPath call, so they are allocated once per tile and
        // not once per path.
        final long[] tempPair1 = new long[2];
        final long[] tempPair2 = new long[2];

        // first paint the paths from all maps. Afterwards all landmarks to
        // ensure the green intersection crosses always on top of the line
        // (later on drawn elements will overwrite previous drawn)
        for (final RegionMap map : maplist) {
            for (final Pathlike path : map.hierarchicals().paths.immutablePart.matching(tileExtent)) {
                rc |= GMMapPanel.drawPath(g2, path, tileExtent, zoomlevel, projection, offsetx, offsety,
                        null, tempPair1, tempPair2, null);
            }

        }

        // now the landmarks
        for (final RegionMap map : maplist) {

            final Color oldcolor2 = g2.getColor();
            for (final Landmark mark : map.hierarchicals().cols.immutablePart.matching(tileExtent)) {
                mark.drawGM(g2, settings, projection, zoomlevel, Color.white, style.passColor, null, offsetx, offsety,
                        false, // bDebug
                        null, null);
            }

            // then paint the junctions for a scale, where they are visible
            // -> would be nicer, but much slower, to test if the junction is
            // really between the paths (just checking
            // the angle between the paths be bigger then 20)
            if (settings.scale >= 600) {
                for (final Landmark mark : map.hierarchicals().crossroads.immutablePart.matching(tileExtent)) {
                    mark.drawGM(g2, settings, projection, zoomlevel, Color.white, style.passColor, null, offsetx,
                            offsety, false, // bDebug
                            null, null);
                }
            }

            g2.setColor(oldcolor2);
        }
        g2.setStroke(oldstroke);
        g2.setColor(oldcolor);
        return rc;
    }

    /**
     * Reads arguments of the form -name:value. The name is matched case-insensitively, while the
     * value keeps its case, and unknown arguments are ignored. Afterwards it appends the default
     * style, creates the folders zoom0 to zoom18 under outdir and picks a style for each level, so
     * it must run before any tile is generated.
     */
    protected void evaluateArgs(final String args[]) {
        for (final String arg : args) {
            if (arg.toLowerCase().startsWith("-data:")) {
                dataroot = arg.substring("-data:".length());
            } else if (arg.toLowerCase().startsWith("-zoom:")) {
                final String zoom = arg.substring("-zoom:".length());
                // This line is outside any try, so a non-numeric value throws
                // NumberFormatException out of this method.
                endZoom = Integer.parseInt(zoom);
            } else if (arg.toLowerCase().startsWith("-out:")) {
                outdir = arg.substring("-out:".length());
            } else if (arg.toLowerCase().startsWith("-style:")) {

                // line format:
                // zoomlevel;r;g;b (pathColorSat);r;g;b (passColor);r;g;b (pathColorMap)
                stylefile = arg.substring("-style:".length());
                // An error stops the reading of the file, and styles from earlier lines stay in
                // the list. Such an error can be a missing field, a non-number, or a value over
                // 255, which Color rejects because the float component goes above 1.
                try {
                    String sZeile;
                    final LineNumberReader filein = new LineNumberReader(new FileReader(stylefile));
                    while ((sZeile = filein.readLine()) != null) {
                        sZeile = sZeile.trim();

                        if (sZeile.startsWith("#")) {
                            continue;
                        }

                        if (sZeile.length() == 0) {
                            continue;
                        }
                        final StringTokenizer tok = new StringTokenizer(sZeile, ";");
                        final ZoomLevelStyle style = new ZoomLevelStyle();
                        style.zoomLevel = Integer.parseInt(tok.nextToken().trim());
                        float red = Integer.parseInt(tok.nextToken().trim()) / 255f;
                        float green = Integer.parseInt(tok.nextToken().trim()) / 255f;
                        float blue = Integer.parseInt(tok.nextToken().trim()) / 255f;
                        style.pathColorSat = new Color(red, green, blue, 1);

                        red = Integer.parseInt(tok.nextToken().trim()) / 255f;
                        green = Integer.parseInt(tok.nextToken().trim()) / 255f;
                        blue = Integer.parseInt(tok.nextToken().trim()) / 255f;
                        style.passColor = new Color(red, green, blue, 1);

                        red = Integer.parseInt(tok.nextToken().trim()) / 255f;
                        green = Integer.parseInt(tok.nextToken().trim()) / 255f;
                        blue = Integer.parseInt(tok.nextToken().trim()) / 255f;
                        style.pathColorMap = new Color(red, green, blue, 1);

                        zoomLevelStyles.add(style);
                    }
                    filein.close();
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            } else if (arg.toLowerCase().startsWith("-roi:")) {
                final String roifile = arg.substring("-roi:".length());
                try {
                    String sZeile;
                    final LineNumberReader filein = new LineNumberReader(new FileReader(roifile));
                    while ((sZeile = filein.readLine()) != null) {
                        sZeile = sZeile.trim();

                        if (sZeile.startsWith("#")) {
                            continue;
                        }

                        if (sZeile.length() == 0) {
                            continue;
                        }
                    }
                    filein.close();
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Appended after the file's styles. getStyle keeps the first of equal zoomLevels, so a
        // file style wins over this default when both share a level.
        zoomLevelStyles.add(new ZoomLevelStyle());

        // Example with -out:tiles: zoomDirMap[5] is tiles/zoom5/ with the platform separator.
        // mkdirs also creates missing parent folders.
        zoomDirMap = new String[19];
        styles = new ZoomLevelStyle[19];
        for (int i = 0; i < 19; i++) {
            zoomDirMap[i] = outdir + File.separatorChar + "zoom" + i + File.separatorChar;

            final File dir = new File(zoomDirMap[i]);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            styles[i] = getStyle(i);
        }

    }

    /**
     * Picks the style with the smallest zoomLevel that is at least level, so a style covers its
     * own level and every lower level not taken by a closer one. Example: styles for 10 and 14
     * give levels 8 to 10 the first, 11 to 14 the second, and null for 15 unless another style
     * qualifies. A style at 999 or above is never picked, and printMap reads passColor from the
     * result.
     */
    private ZoomLevelStyle getStyle(final int level) {
        int currentSelected = 999;

        ZoomLevelStyle selected = null;
        ZoomLevelStyle style;
        for (int i = 0; i < zoomLevelStyles.size(); i++) {
            style = zoomLevelStyles.get(i);

            if (style.zoomLevel >= level && style.zoomLevel < currentSelected) {
                selected = style;
                currentSelected = style.zoomLevel;
            }
        }

        return selected;
    }

    /**
     * Quadtree node for the tile at (idxX, idxY) on one zoom level; level n has 2^n tiles per
     * axis. Once generated is set, every later visit does nothing. The registered flag keeps the
     * tile from being added twice to its ZoomLevel.
     */
    private class Tile {
        final long idxX;

        final long idxY;

        final int zoomlevel;

        /**
         * Area of the tile that elements are tested against when deciding which tiles they reach.
         */
        final Extent extent;

        boolean generated = false;

        boolean registered = false;

        /**
         * Children indexed 0 to 3 as in getIdxXFromParent and getIdxYFromParent. A child stays
         * null until an element reaches its quadrant, and all are set back to null once this tile
         * is generated.
         */
        final Tile[] children;

        public Tile(final Tile parent, final long idxX, final long idxY, final int zoomlevel, final Extent extent) {
            this.children = new Tile[4];

            this.idxX = idxX;
            this.idxY = idxY;

            for (int i = 0; i < 4; ++i) {
                children[i] = null;
            }
            this.zoomlevel = zoomlevel;

            this.extent = extent;
        }

        /**
         * Extent of child which at the next zoom level, taken from its pixel corners. Example: for
         * tile (3,5) at zoom 4, child 3 is (7,11) at zoom 5 and spans pixels 1792,2816 to
         * 2048,3072.
         */
        public Extent getChildExtent(final int which, final MercatorProjection projection) {
            final long x1 = getIdxXFromParent(which) * 256;
            final long y1 = getIdxYFromParent(which) * 256;

            final Extent rc = new Extent();
            double[] pos = projection.fromPixelToLatLng(x1, y1, zoomlevel + 1);
            rc.include(new Position3D(pos[1], pos[0]));
            pos = projection.fromPixelToLatLng(x1 + 256, y1 + 256, zoomlevel + 1);
            rc.include(new Position3D(pos[1], pos[0]));
            return rc;
        }

        /**
         * Children 0 and 2 take column 2x, and 1 and 3 take column 2x+1. Any other value of which
         * gives 0.
         */
        public long getIdxXFromParent(final int which) {
            long x1 = 0;
            switch (which) {
            case 0:
                x1 = idxX * 2;
                break;
            case 1:
                x1 = idxX * 2 + 1;
                break;
            case 2:
                x1 = idxX * 2;
                break;
            case 3:
                x1 = idxX * 2 + 1;
                break;
            }

            return x1;
        }

        /**
         * Children 0 and 1 take row 2y, and 2 and 3 take row 2y+1, the row with the larger pixel
         * y.
         */
        public long getIdxYFromParent(final int which) {
            long y1 = 0;
            switch (which) {
            case 0:
                y1 = idxY * 2;
                break;
            case 1:
                y1 = idxY * 2;
                break;
            case 2:
                y1 = idxY * 2 + 1;
                break;
            case 3:
                y1 = idxY * 2 + 1;
                break;
            }
            return y1;
        }

        /**
         * Walks a landmark down from this tile and returns true only if this call generated this
         * tile. Children are made only in quadrants whose extent contains the landmark's position;
         * each is registered on the next level and searched in turn. A generated tile returns
         * false at once: printMap draws all loaded maps, so a tile drawn once already holds every
         * element.
         */
        public boolean findAffectedChildren(final Landmark mark, final MercatorProjection projection,
                final int maxZoomLevel, final List<GMTileGenerator.ZoomLevel> zoomlevels) {
            if (this.generated) {
                return false;
            }

            if (zoomlevel == maxZoomLevel) {
                generateTile(mark.getName(), projection);
                return true;
            }

            boolean childrenchanged = false;
            Extent ext;
            for (int i = 0; i < 4; ++i) {
                Tile testTile = null;
                // Only missing children are created here; existing ones keep their extent and
                // their registration.
                if (children[i] == null) {
                    ext = getChildExtent(i, projection);
                    if (ext.contains(mark.getPosition())) {
                        children[i] = new Tile(this, getIdxXFromParent(i), getIdxYFromParent(i), zoomlevel + 1, ext);
                        zoomlevels.get(zoomlevel + 1).registerTile(children[i]);
                        testTile = children[i];
                    }
                } else if (children[i].generated) {
                    continue;
                } else {
                    if (children[i].extent.contains(mark.getPosition())) {
                        testTile = children[i];
                    } else {
                        continue;
                    }
                }

                // now testTile is set to a corresponding tile
                if (testTile != null) {
                    childrenchanged |= testTile.findAffectedChildren(mark, projection, maxZoomLevel, zoomlevels);
                }
            }

            // now check if this tile has to be generated (this only is the
            // case,
            // when all child tiles are generated)
            if (childrenchanged) {
                boolean complete = true;
                for (int i = 0; i < 4; ++i) {
                    if (children[i] == null) {
                        complete = false; // still missing childs to be
                        // calculated
                    } else {
                        complete &= children[i].generated;
                    }
                }
                if (complete) {
                    generateTile(mark.getName(), projection);

                    // free all children of memory
                    for (int i = 0; i < 4; ++i) {
                        // Once this tile is generated, it returns at the top of the method, so the
                        // children are never looked at again. The ZoomLevel lists still refer to
                        // them.
                        children[i] = null;
                    }
                    return true;
                }
            }
            return false; // this tile itself was not generated
        }

        /**
         * Same walk for a path, border or other Pathlike. A child is entered when its extent is
         * not disjunct from the path's extent, which can include tiles the line itself never
         * crosses. A path whose extent is not valid creates and enters no children, and source
         * only labels the log output.
         */
        public boolean findAffectedChildren(final String source, final Pathlike path,
                final MercatorProjection projection, final int maxZoomLevel,
                final List<GMTileGenerator.ZoomLevel> zoomlevels) {
            if (this.generated) {
                return false;
            }

            if (zoomlevel == maxZoomLevel) {
                generateTile(source, projection);
                return true;
            }

            boolean childrenchanged = false;
            Extent ext;
            for (int i = 0; i < 4; ++i) {
                Tile testTile = null;
                if (children[i] == null) {
                    ext = getChildExtent(i, projection);
                    if (path.getExtent().isValid() && !ext.isDisjunct(path.getExtent())) {
                        children[i] = new Tile(this, getIdxXFromParent(i), getIdxYFromParent(i), zoomlevel + 1, ext);
                        zoomlevels.get(zoomlevel + 1).registerTile(children[i]);
                        testTile = children[i];
                    }
                } else if (children[i].generated) {
                    continue;
                } else if (!children[i].extent.isValid() || !path.getExtent().isValid()) {

                    continue;
                } else {
                    if (!children[i].extent.isDisjunct(path.getExtent())) {
                        testTile = children[i];
                    } else {
                        continue;
                    }
                }

                // now testTile is set to a corresponding tile
                if (testTile != null) {
                    childrenchanged |= testTile.findAffectedChildren(source, path, projection, maxZoomLevel, zoomlevels);
                }
            }

            // now check if this tile has to be generated (this only is the
            // case,
            // when all child tiles are generated)
            if (childrenchanged) {
                boolean complete = true;
                for (int i = 0; i < 4; ++i) {
                    if (children[i] == null) {
                        complete = false; // still missing childs to be
                        // calculated
                    } else {
                        complete &= children[i].generated;
                    }
                }
                if (complete) {
                    generateTile(source, projection);

                    // free all children of memory
                    for (int i = 0; i < 4; ++i) {
                        children[i] = null;
                    }
                    return true;
                }
            }
            return false; // this tile itself was not generated
        }

        /**
         * Marks the tile generated and queues its rendering. Example: index (7,11) at zoom 5
         * becomes zoom5/7/11.png under the output folder, with pixel offset 1792,2816. The flag is
         * set before the duplicate check, so a tile whose path is already known still counts as
         * generated. Drawing happens later on a pool thread.
         */
        private void generateTile(final String source, final MercatorProjection projection) {
            if (generated) {
                return;
            }

            final String filename = fileNameWithinScale(idxX, idxY);
            final long offsetx = idxX * 256;
            final long offsety = idxY * 256;

            ++generatedCount;
            // Every 100000th tile prints a timestamp together with the JVM's total, free and used
            // memory in bytes.
            if (generatedCount % 100000 == 0) {

                final GregorianCalendar today = (GregorianCalendar) GregorianCalendar.getInstance();
                final SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                final String sDate = dateformat.format(today.getTime());

                final long lTotalMem = Runtime.getRuntime().totalMemory();
                final long lFreeMem = Runtime.getRuntime().freeMemory();
                final long lUsedMem = lTotalMem - lFreeMem;

                final StringBuilder sbMessage = new StringBuilder(35);
                sbMessage.append(";Total: "); // 8
                sbMessage.append(lTotalMem);
                sbMessage.append(";Free: "); // 7
                sbMessage.append(lFreeMem);
                sbMessage.append(";Used: "); // 7
                sbMessage.append(lUsedMem);
                System.out.println(sDate + " - " + generatedCount + " -  zoomlevel: " + zoomlevel + " - "
                        + sbMessage.toString());
            }
            generated = true;
            final String path = zoomDirMap[zoomlevel] + filename + ".png";

            // Skips the tile if this path string is already a key in the aggregator's written map.
            if (writeAggregator.checkAlreadyDone(path)) {
                return;
            }
            // Reuses an idle job if one is back in the ready room; otherwise a new one is built
            // with its own image buffer.
            final WriteAggregator.WriteJob writeJob = writeAggregator.pollOrMakeJob();
            writeJob.setup(source, path, projection, offsetx, offsety, zoomlevel, styles[zoomlevel]);

            try {
                // Queued on the pool rather than run directly. execute blocks while the pool's
                // queue is full.
                writeAggregator.writeImage(writeJob, false);
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Index pair written as x/y with a forward slash. The x part becomes a folder, which writeFile
     * creates.
     */
    public static String fileNameWithinScale(long idxX, long idxY) {
        return "" + idxX + "/" + idxY + "";
    }

    /**
     * Runs tile rendering jobs on a fixed-size pool and recycles the job objects. written records
     * every path handed to writeImage. enqueued and done count submitted and finished jobs for the
     * progress and shutdown logs.
     */
    static class WriteAggregator {

        Map<String, Boolean> written = Collections.synchronizedMap(new HashMap<>());

        AtomicInteger saved = new AtomicInteger();

        boolean checkAlreadyDone(String sbOutputfile) {
            boolean alreadyStarted = this.written.containsKey(sbOutputfile);
            if (alreadyStarted) {
                System.out.println("saving " + saved.incrementAndGet() + " @ " + sbOutputfile);
            }
            return alreadyStarted;
        }

        /**
         * Core and maximum size are both number_threads, so the pool never grows. The queue holds
         * 50 jobs, and its offer blocks through put. Because execute calls offer, a full queue
         * pauses the submitting thread instead of rejecting the job, which limits how many jobs
         * and images exist at once. If interrupted, the plain offer is tried; it fails on a full
         * queue and the executor's rejection handling applies.
         */
        ThreadPoolExecutor writerPool = new ThreadPoolExecutor(GMTileSynchronizer.number_threads,
                GMTileSynchronizer.number_threads, 100, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(50) {

                    @Override
                    public boolean offer(final Runnable o) {
                        try {
                            super.put(o);
                            return true;
                        } catch (final InterruptedException e) {
                            return super.offer(o);
                        }
                    };

                });

        /**
         * Size in bytes of the PNG for a blank tile, measured once by the first WriteJob and
         * printed.
         */
        private static int emtpySize = -1;

        /**
         * One reusable render task with its own 256x256 ARGB image, graphics context and PNG
         * encoder bound to that image. setup must be called before each execution. run draws,
         * encodes and writes, then puts the job back in readyRoom. The timing fields are in
         * microseconds and only feed the progress log.
         */
        private class WriteJob implements Runnable {
            public long printingTime;

            public long encodingTime;

            public long checkTime;
            public boolean hasOpaque;
            public long savingTime;

            private String source;

            File path;

            final ByteArrayOutputStream baos = new ByteArrayOutputStream(100000);

            final Stopwatch stopwatch = Stopwatch.createUnstarted();

            final BufferedImage imgMap;
            final Graphics2D g2Map;
            final AlphaComposite clearComposite;
            final AlphaComposite overComposite;
            final PngEncoder encoder;

            private MercatorProjection projection;

            private long offsetx;

            private long offsety;

            private int zoomlevel;

            private ZoomLevelStyle style;

            public void setup(String source, final String path, final MercatorProjection projection,
                    final long offsetx, final long offsety, final int zoomlevel, final ZoomLevelStyle style) {
                this.source = source;
                this.path = new File(path);
                this.projection = projection;
                this.offsetx = offsetx;
                this.offsety = offsety;
                this.zoomlevel = zoomlevel;
                this.style = style;

                {
                    // The object is recycled, so state from the previous tile is reset here;
                    // without this, leftover bytes or pixels would carry into the next tile.
                    stopwatch.reset();
                    stopwatch.start();
                    baos.reset();
                    printingTime = 0;
                    savingTime = 0;
                    // clearRect only fills with the background colour. The rectangle is therefore
                    // filled again with the CLEAR composite, which zeroes every pixel including
                    // alpha, and SRC_OVER is restored for drawing.
                    g2Map.clearRect(0, 0, imgMap.getWidth(), imgMap.getHeight());
                    g2Map.setComposite(clearComposite);

                    final Rectangle2D.Double rect = new Rectangle2D.Double(0, 0, 256, 256);
                    g2Map.fill(rect);
                    g2Map.setComposite(overComposite);

                }
            }

            WriteJob() {
                imgMap = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
                g2Map = imgMap.createGraphics();
                clearComposite = AlphaComposite.getInstance(AlphaComposite.CLEAR, 0.0f);
                overComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f);
                // Compression level from GMTileSynchronizer.png_compression clamped to -1..9; for
                // example, 12 becomes 9 and -5 becomes -1.
                encoder = new PngEncoder().withMultiThreadedCompressionEnabled(false).withBufferedImage(imgMap)
                        .withCompressionLevel(Math.max(-1, Math.min(9, GMTileSynchronizer.png_compression)));

                g2Map.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                // The first job built encodes its still empty image once to measure the size.
                if (emtpySize < 0) {
                    byte[] bytes = encoder.toBytes();
                    emtpySize = bytes.length;
                    System.out.println(
                            "empty file size @" + GMTileSynchronizer.png_compression + " is " + emtpySize);
                }
            }

            /**
             * Scans the alpha band, which is the last band of the ARGB raster, and returns true at
             * the first pixel with alpha above 0. A fully transparent tile is scanned completely
             * and gives false.
             */
            private boolean checkHasOpaque() {
                int width = imgMap.getWidth();
                int height = imgMap.getHeight();
                WritableRaster buf = imgMap.getRaster();

                int alphaBand = buf.getNumBands() - 1;
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        int alpha = buf.getSample(x, y, alphaBand);
                        if (alpha > 0) {
                            return true;
                        }
                    }
                }
                return false;
            }

            /**
             * Encodes only tiles with a visible pixel; otherwise baos stays empty after the reset
             * in setup. Closing a ByteArrayOutputStream has no effect, so baos stays usable after
             * its next reset.
             */
            private void encode() throws IOException {
                stopwatch.reset();
                stopwatch.start();
                hasOpaque = checkHasOpaque();
                checkTime = stopwatch.elapsed(TimeUnit.MICROSECONDS);
                stopwatch.reset();
                stopwatch.start();
                if (hasOpaque) {
                    encoder.toStream(baos);
                    baos.close();
                }

                encodingTime = stopwatch.elapsed(TimeUnit.MICROSECONDS);

            }

            /**
             * Drawing reads the loaded maps from pool threads. IO errors are printed, and the job
             * is still recycled and counted as done. An unchecked exception from printMap leaves
             * run early, so that job is neither recycled nor counted.
             */
            @Override
            public void run() {

                stopwatch.reset();
                stopwatch.start();

                GMTileGenerator.printMap(g2Map, projection, offsetx, offsety, zoomlevel, style);
                printingTime = stopwatch.elapsed(TimeUnit.MICROSECONDS);
                try {
                    encode();
                    writeFile();

                } catch (IOException e) {
                    e.printStackTrace();
                }

                readyRoom.add(this);
                final int done = WriteAggregator.this.done.incrementAndGet();
                // Every 10000th finished job prints the queue state and this job's timings.
                // enqueued minus done is the number of jobs submitted but not yet finished.
                if (done % 10000 == 0) {
                    final int enc = enqueued.get();
                    System.out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "["
                            + Thread.currentThread().getId() + ":" + Thread.currentThread().getName() + "] " + source
                            + " done:" + done + " enceued:" + enc + "(" + (enc - done) + ")  readyroom:"
                            + readyRoom.size() + "   paint:" + (printingTime) + " µs    check :" + checkTime
                            + " µs    .png :" + (encodingTime) + " µs    " + (hasOpaque ? "write" : "delete") + ":"
                            + savingTime + " µs ");

                }

            }

            /**
             * A tile without visible pixels deletes any file already at its path, so a tile from
             * an earlier run that is now empty disappears. Otherwise the parent x folder is
             * created and the encoded bytes are copied out.
             */
            private void writeFile() throws IOException {
                stopwatch.reset();
                stopwatch.start();

                if (!hasOpaque) {
                    if (path.exists()) {
                        path.delete();
                    }
                } else {
                    path.getParentFile().mkdirs();

                    final OutputStream faos = new FileOutputStream(path);
                    baos.writeTo(faos);
                    faos.close();
                }
                savingTime = stopwatch.elapsed(TimeUnit.MICROSECONDS);
            }

        }

        /**
         * Idle jobs waiting for reuse. It is a concurrent deque because pool threads add to it
         * while the generator thread polls it.
         */
        Deque<WriteJob> readyRoom = new ConcurrentLinkedDeque<WriteJob>();

        AtomicInteger enqueued = new AtomicInteger(0);

        AtomicInteger done = new AtomicInteger(0);

        /**
         * A new job is made only when no idle one is waiting.
         */
        WriteJob pollOrMakeJob() {
            WriteJob poll = readyRoom.poll();
            if (poll == null) {
                poll = new WriteJob();
            }
            return poll;
        }

        /**
         * Records the job's absolute path in written and counts the job as enqueued before running
         * it. If direct is true, the job runs on the calling thread; otherwise it goes to the
         * pool.
         */
        void writeImage(final WriteJob poll, boolean direct) {
            written.put(poll.path.getAbsolutePath(), true);
            enqueued.incrementAndGet();
            if (direct) {
                poll.run();
            } else {
                writerPool.execute(poll);

            }
        }

        /**
         * Stops the pool from accepting jobs and polls every 2 ms until its queue is empty,
         * printing the backlog and whether enqueued equals done on each pass. Jobs already taken
         * by worker threads can still be running when it returns; shutdown lets them finish.
         * Repeated shutdown calls have no further effect.
         */
        public void shutdownWriter() {
            final long now = System.currentTimeMillis();
            while (true) {
                final int size = writerPool.getQueue().size();
                System.out.println(size + " waiting after " + (System.currentTimeMillis() - now) + " ms "
                        + "todo " + enqueued.get() + "?=" + done.get() + " : " + (enqueued.get() == done.get()));
                writerPool.shutdown();
                if (size == 0) {
                    System.out.println("done after " + (System.currentTimeMillis() - now) + " ms " + "todo "
                            + enqueued.get() + "?=" + done.get() + " : " + (enqueued.get() == done.get()));
                    {
                        return;
                    }
                }
                try {
                    writerPool.awaitTermination(2, TimeUnit.MILLISECONDS);
                } catch (final InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

    };

    /**
     * Holds every tile created on one zoom level, in creation order, so the final pass can reach
     * tiles that never had all four children complete.
     */
    private class ZoomLevel {
        public final List<GMTileGenerator.Tile> tiles;

        public final int zoomlevel;

        public ZoomLevel(final int zoomlevel) {
            this.tiles = new ArrayList<>();
            this.zoomlevel = zoomlevel;
        }

        public void registerTile(final GMTileGenerator.Tile tile) {
            if (tile.registered) {
                return;
            }
            tiles.add(tile);
            tile.registered = true;
        }

        /**
         * Generates each registered tile that is not yet generated. Such a tile is drawn from all
         * loaded maps even when only some of its children exist.
         */
        public void generateTiles(final String source, final MercatorProjection projection) {
            GMTileGenerator.Tile tile;
            for (int i = 0; i < tiles.size(); ++i) {
                tile = tiles.get(i);
                if (!tile.generated) {
                    tile.generateTile(source, projection);
                }
            }
        }
    };

    /**
     * In this method the maps itself are called in order to have the access to
     * the interesting elements
     *
     * There is no context in this approach, so we have to treat all elements
     * equally - and hope we do not fault on interrelationship elements.
     *
     * Probably there are even no intersections there.
     */
    public void findAffectedTiles(final Iterable<RegionMap> reflist, final boolean bPrintBorder) {

        @SuppressWarnings("unused")
        long start;

        start = System.currentTimeMillis();
        // Loads the data once, before the tree walk begins.
        initData();

        // One ZoomLevel per level from 0 to endZoom, so zoomlevels.get(n) is level n.
        // findAffectedChildren registers children through these indices.
        for (int i = 0; i <= endZoom; ++i) {
            zoomlevels.add(new GMTileGenerator.ZoomLevel(i));
        }

        // first tile in level 0 (which is 256x256)
        final MercatorProjection projection = MercatorProjection.getInstance();

        // The zoom-0 tile covers pixels 0 to 256 on both axes, which is the whole projected world.
        final Extent rc = new Extent();
        double[] pos = projection.fromPixelToLatLng(0, 0, 0);
        rc.include(new Position3D(pos[1], pos[0]));
        pos = projection.fromPixelToLatLng(256, 256, 0);
        rc.include(new Position3D(pos[1], pos[0]));
        // The root is registered like any other tile. The final pass below starts at level 1, so
        // the root is generated only when all four of its children complete.
        final GMTileGenerator.Tile firsttile = new GMTileGenerator.Tile(null, 0, 0, 0, rc);
        zoomlevels.get(0).registerTile(firsttile);

        // iterate over all regions in order to print them
        for (final RegionMap o : reflist) {
            final RegionMap map = o;

            final List<Path> pathlist = map.getAllPaths();

            // Paths come first, then the landmarks of the same region. The source string with
            // region ID and name only appears in logs.
            for (final Path path : pathlist) {
                firsttile.findAffectedChildren(
                        "(" + map.getRegion().getID() + " " + map.getRegion().getName() + ")", path, projection,
                        endZoom, zoomlevels);
            }

            final List<Landmark> landmarks = map.getAllLandmarks();
            for (final Landmark mark : landmarks) {
                firsttile.findAffectedChildren(mark, projection, endZoom, zoomlevels);
            }
        }

        // Borders from the engine go through the same path walk under the label border:name.
        if (bPrintBorder) {
            final List<Border> borderlist = TourenplanerEngine.getInstance().getBorderlist();
            for (final Border path : borderlist) {
                firsttile.findAffectedChildren("border:" + path.getName(), path, projection, endZoom, zoomlevels);
            }

        }

        start = System.currentTimeMillis();
        // Generates leftover tiles level by level from 1 upward. Every tile at endZoom was already
        // generated when it was created, so the work here falls on the levels in between.
        for (int i = 1; i <= endZoom; ++i) {
            start = System.currentTimeMillis();
            zoomlevels.get(i).generateTiles("root", projection);
            start = System.currentTimeMillis();
        }

    }

    /**
     * Number of tiles marked generated by generateTile.
     */
    public long getGeneratedCount() {
        return generatedCount;
    }

};
