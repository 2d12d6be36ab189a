/*
 * Models a map point such as a pass, a place, an unnamed place or another point of interest,
 * holding its position, altitude, names and ids, and renders it either on the plan view through
 * draw or on a Mercator tile view through drawGM. Both render paths first project the position
 * into the shared transient screenpos, then pick a symbol image from the type and the font chosen
 * by LandmarkFontProvider, and finally call drawText. drawText records each label rectangle in
 * settings.textLabels, so later labels that would overlap it are skipped. The point is also a
 * routing node: registerPath and deregisterPath keep paths and reachable neighbours in step, and
 * getPathTo and getRoutingCompliantPath pick the shortest matching connection under the user
 * settings. The transient graph and screen fields are rebuilt empty in both the constructor and
 * readObject.
 */
package de.elbelio.tourenplaner.common.map;

import com.waldura.tw.RouteNode;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.client.gui.DrawSettings;
import de.elbelio.tourenplaner.client.gui.GMDrawSettings;
import de.elbelio.tourenplaner.client.gui.ImageProvider;
import de.elbelio.tourenplaner.common.MercatorProjection;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;
import de.elbelio.tourenplaner.common.util.Debug;
import de.elbelio.tourenplaner.common.util.FormatUtils;
import de.elbelio.tourenplaner.common.util.Nullsafe;
import de.elbelio.tourenplaner.common.util.OtherUtils;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstrakte Basisklasse f\u00fcr alles was auf dem Plan angezeigt werden kann. Daraus abgeleitete Klassen sind z.B.
 * Orte und P\u00e4sse
 */
public abstract class Landmark extends MapObject implements RouteNode, Extent.Contributor, Serializable {
    public static final long serialVersionUID = 1L;

    private static final Logger LOG  = LoggerFactory.getLogger(Landmark.class);

    /**
     * Translucent SRC_OVER composite, 20% opaque by default, that highlightItem uses to tint label
     * backgrounds; it is static, so createHightĺightTransparency changes it for every landmark at
     * once.
     */
    private static AlphaComposite alphaComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.2f);

    protected String    name                      = "";
    /**
     * setName keeps this in step with name, but only when the new name is valid; it stays null
     * until a valid name has been set, so name lookups must handle null.
     */
    private   String normalizedname = null;

    /**
     * Both lists stay null until setAlternativenamesFromString gets non-blank input; entries at
     * the same index belong together as raw and normalized forms.
     */
    protected ArrayList<String> alternativenames           = null;
    protected ArrayList<String> normalizedalternativenames = null;
    protected String            region                     = "";
    protected String            country                    = "";

    /**
     * Lon,Lat,Alt
     */
    protected Position3D position;
    /**
     * Mirrors position.z; the constructor, set and setAltitude keep the two equal.
     */
    private double altitude     = 0.0;
    private boolean pictures     = false;
    /**
     * Raw type code: isPass tests for 1, getType reports a nameless 2 as 3, and isVisible filters
     * 4 and 5 against the hotel and shop settings.
     */
    private int     type         = 0;
    /**
     * -1 means no size set; draw and drawGM treat any size of 0 or below as 4 when choosing a
     * font, and the tooltip shows a negative size as undefined.
     */
    private int     size         = -1;

    /**
     * -1 until setId is called; registerPath and both path lookups compare path endpoint ids with
     * this, so it must be set before paths are registered.
     */
    private long id            = -1;
    /**
     * Fallback for getElbelioID when id lies outside 1 to 999999.
     */
    private long referenceid = -1;
    public transient boolean                bWasDrawn                  = false;

    /**
     * Four slots initialised to zero; unlike the transient draw and graph fields, they are
     * serialized with the object.
     */
    public long[]                      distanceALTLandmarks       = new long[]{ 0, 0, 0, 0 };

    /**
     * Formats altitude to whole metres with grouping separators in the default locale, e.g. 2758.4
     * becomes "2,758" or "2.758" depending on that locale.
     */
    private final static transient DecimalFormat fmtHoehe = new DecimalFormat("#,##0");

    /**
     * Reused output buffer: updateScreenpos, setScreenPosGM, drawGM and drawSymbolsGM overwrite it
     * in place, and drawSymbols and drawText read it afterwards, so the projection must run before
     * symbols or text are drawn.
     */
    protected transient Position3D screenpos;

    /**
     * Transient, so after deserialization this starts empty and paths must be registered again.
     */
    protected transient ArrayList<Pathlike> paths;

    /**
     * Parallel to paths: registerPath adds one peer entry per path, so a neighbour reached by two
     * paths appears twice.
     */
    protected transient ArrayList<Landmark> reachable;

    /**
     * Created lazily by referenceFacility; null means no facilities.
     */
    private transient List<Facility> facilities = null;

    /**
     * Called from both the constructor and readObject, because Java deserialization runs neither
     * the constructor nor the field initializers of a Serializable class's own fields.
     */
    private void initTransients(){
        this.screenpos         = new Position3D(0, 0);
        this.paths             = new ArrayList<>();
        this.reachable         = new ArrayList<>();
    }

    /**
     * xyz must be non-null; its z value becomes the altitude.
     */
    public Landmark(final Position3D xyz) {
        position   = xyz;
        altitude = xyz.z;
        initTransients();
    }

    /**
     * Replaces only position and altitude; screenpos, paths and reachable are left unchanged.
     */
    public void set(final Position3D xyz) {
        position   = xyz;
        altitude = xyz.z;
    }

    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        initTransients();
    }


    /**
     * Unnamed landmarks fall back to their coordinates, for example "47,1234/11,5678".
     */
    public String getNameOrUiString() {
        if (Nullsafe.hasText(name))
            return name;
        return getLonLatHumanReadable();
    }

    /**
     * Prints latitude (Y) before longitude (X), each with four decimals and a German decimal
     * comma.
     */
    public String getLonLatHumanReadable() {
       return String.format(Locale.GERMAN, "%.04f/%.04f", position.getY(), position.getX());
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
        if (hasName()) {
            this.normalizedname = FormatUtils.normalizeName(this.name);
        }
    }

    /**
     * A landmark with no valid name and no id set yields "-1".
     */
    public String getNameOrID() {
        if (!hasName()) {
            return String.valueOf(id);
        }
        return name;
    }

    /**
     * For example, id 4711 with name "Stelvio" gives "4711 - Stelvio", while an unnamed landmark
     * gives just "4711".
     */
    public String getNameAndID(){
        String drawText;
        if (!hasName())
            drawText = String.valueOf(id);
        else
            drawText = id +" - " + name;
        return drawText;
    }

    public boolean hasName() {
        return OtherUtils.isValid(name);
    }

    /**
     * @param alternativenames alternative names separated by ; (e.g.: quedlinburgalbum;quedlinburgkrasenfluh;quedlinburgknoblauch)
     */
    public void setAlternativenamesFromString(String alternativenames) {
        // Null or blank input returns early and leaves any previous lists in place; the lists are
        // not cleared.
        if (alternativenames == null)
            return;
        alternativenames = alternativenames.trim();

        if (alternativenames.length() == 0)
            return;

        // A valid string replaces the old lists outright, so each call overrides the earlier names
        // instead of adding to them.
        this.alternativenames = new ArrayList<>();
        this.normalizedalternativenames = new ArrayList<>();

        // StringTokenizer returns no empty tokens, so "a;;b" yields two names; each token is
        // stored as it stands, without its own trim.
        final StringTokenizer tok          = new StringTokenizer(alternativenames, ";");

        while (tok.hasMoreElements()) {
            final String s = tok.nextElement().toString();
            this.alternativenames.add(s);
            this.normalizedalternativenames.add(FormatUtils.normalizeName(s));
        }
    }

    public ArrayList<String> getAlternativenames() {
        return alternativenames;
    }

    public ArrayList<String> getNormalizedAlternativenames() {
        return this.normalizedalternativenames;
    }

    /**
     * Returns an empty stream when no alternative names were set, so callers need no null check.
     */
    public Stream<String> normalizedAlternativenames() {
        return ( this.normalizedalternativenames == null ) ? Stream.empty() : this.normalizedalternativenames.stream();
    }

    public String getNormalizedname() {
        return normalizedname;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(final String region) {
        this.region = region;
    }

    public int getSize() {
        return size;
    }

    public void setSize(final int size) {
        this.size = size;
    }

    public Position3D getPosition() {
        return position;
    }

    /**
     * Maps type 2 to 3 when there is no name, so symbol and label choices treat nameless places as
     * unnamed places; isVisible and isChanged read the raw field instead.
     */
    public int getType() {
        // a place without a name counts as unnamed place
        if( type == 2 && ! hasName() )
            return 3;

        return type;
    }

    public void setType(final int type) {
        this.type = type;
    }

    public boolean isPass(){
        // Uses the raw type, so a pass counts as a pass even without a name.
        return this.type == 1;
    }

    /**
     * A path that is already registered (by equals) is ignored, so the reachable entry is never
     * doubled for the same path. The peer is the end point when the path starts at this id and the
     * start point otherwise, so a path whose start id was not compared against a set id picks the
     * wrong peer.
     */
    public void registerPath(final Pathlike path) {
        if (this.paths.contains(path))
            return;

        this.paths.add(path);
        Landmark peer;
        if(path.getStartID() == this.id)
            peer = path.getEndPoint();
        else
            peer = path.getStartPoint();
        this.reachable.add(peer);
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Pathlike> getPaths(){
        return this.paths;
    }

    public Position3D getScreenpos() {
        return this.screenpos;
    }

    public void updateScreenpos(DrawSettings settings) {
        settings.userToScreen(this.position, this.screenpos);
    }

    /**
     * @param forceImg if not null this image is drawn centered at the position
     * @param forcecolor if not null this colour is used for the text
     * @param forcefont if not null this font is used for the text
     */
    public void draw(final Graphics2D g2, final DrawSettings settings, final BufferedImage forceImg,
                     Color forcecolor, Font forcefont) {
        // The screen position must be updated before the visibility and on-screen tests, which
        // read it.
        this.updateScreenpos(settings);
        if (!this.isVisible(settings) || !isInScreen(settings)) {
            this.bWasDrawn = false;
            return;
        }


        // Uses getType, so a nameless place is treated as type 3 for its font and symbol.
        final int typ    = getType();

        int drawsize = size;

        Font font = null;

        // Outside marking mode the font depends on type, size and scale, and a missing size is
        // treated as 4; in marking mode the font stays null here, so only the branch below can
        // make the landmark drawable.
        if (!settings.isMarkNotclassifiedLandmarks()) {
            if (drawsize <= 0) {
                drawsize = 4;
            }
            font = LandmarkFontProvider.getFont(typ, drawsize, settings.scale);
        }

        // With no font at all, a highlighted pass is still drawn in the highlight colour;
        // otherwise the landmark is shown only in marking mode with a size of 0 or below, in red
        // medium text, and every other case is hidden.
        if(font == null && forcefont == null) {
            if( isPass() && isHighlighted() ) {
                forcecolor = settings.highlightColForeground;
            }
            else {
                if (!settings.isMarkNotclassifiedLandmarks() || size > 0) {
                    this.bWasDrawn = false;
                    return;
                }
                // landmarks without a size are marked in red
                font = LandmarkFontProvider.fontMedium;
                forcecolor = Color.red;
            }
        }

        // Symbols come before text so that the label is painted over the symbol; the label uses
        // the forced font when one was given and the computed font otherwise.
        drawSymbols(g2, settings, forceImg, font, typ);

        if(forcefont == null)
            forcefont = font;

        drawText(g2, settings, forcecolor, forcefont, typ, settings.scale);

        // Only a landmark that got this far counts as drawn; every early return above clears the
        // flag.
        this.bWasDrawn = true;
    }

    /**
     *
     * @param ortsColor only used for towns
     * @param passColor color used for passes
     * @param forceBkgndColor background color
     */
    public void drawGM(final Graphics2D g2, final DrawSettings settings,
            final MercatorProjection projection, final int zoomlevel, final Color ortsColor, final Color passColor, final Color forceBkgndColor, final long offsetx,
            final long offsety, boolean bDrawText, final BufferedImage forceImg, GMDrawSettings gmdrawsettings) {
        // Tile rendering: it projects at the zoom level, shifts by the tile offset and uses ten
        // times the scale for the font. It draws only when a font exists or the point is
        // highlighted, and it leaves bWasDrawn untouched.
        int drawsize = size;

        // fromLatLngToPixel takes latitude (Y) before longitude (X), and the result is written
        // into screenpos.
        projection.fromLatLngToPixel(this.position.getY(), this.position.getX(), zoomlevel, this.screenpos);
        this.screenpos.addOffset(-offsetx, -offsety);

        final int typ    = getType();

        if (drawsize <= 0) {
            drawsize = 4;
        }

        Font font = LandmarkFontProvider.getFont(typ, drawsize, settings.scale * 10);
        boolean highlighted = isHighlighted();
        if (font != null || highlighted) {
            this.drawSymbolsGM(g2, gmdrawsettings, forceImg, font, typ, zoomlevel, projection, offsetx, offsety);
            // Passes use passColor and all others use ortsColor; the halo (bSat) is drawn only
            // when a font was found, and force=true skips the isInScreen test and widens the
            // off-screen margin to 256 px.
            if (bDrawText)
                drawText(g2, settings, gmdrawsettings, isPass() ? passColor : ortsColor, forceBkgndColor, font, typ, font != null, true, settings.scale * 10);
        }
    }

    /**
     * A forced image bypasses the ShowOnlyElbelio filter; without it, landmarks with id of 1000000
     * or more are skipped when that filter is on. The image is centred on the point, e.g. a 16x16
     * image at (100,50) is drawn at (92,42).
     */
    protected void drawSymbols(final Graphics2D g2, final DrawSettings settings, final BufferedImage forceImg, final Font font, final int typ) {
        final BufferedImage img;

        if (forceImg != null) {
            img = forceImg;
        }
        else {
            if(settings.getShowOnlyElbelio() && getId() >= 1000000)
                return;
            img = getSymbolImage(typ, font, settings);
        }
        if (img != null) {
            final int w = img.getWidth() / 2;
            final int x = ( int ) this.screenpos.getX();
            final int h = img.getHeight() / 2;
            final int y = ( int ) this.screenpos.getY();

            g2.drawImage(img, x - w, y - h, null);

            // The search ring is sized to the image's half extents, so it surrounds the symbol.
            this.drawSearchMark(g2, x, y, w, h);
        }
    }

    /**
     * Used when there is no image to size the ring from, so the ring radius falls back to a fixed
     * 6 px.
     */
    private void drawSearchMark(final Graphics2D g2, Position3D screenpos){
        if(this.markAsSearchResult){
            this.drawSearchMark(g2, (int)screenpos.getX(), (int)screenpos.getY(), 6, 6);
        }
    }

    /**
     * Draws two concentric red ovals one pixel apart and then restores the previous colour; for
     * example w=h=6 at (100,50) gives ovals at (95,45) size 9 and (94,44) size 11.
     */
    private void drawSearchMark(final Graphics2D g2, final int x, final int y, final int w, final int h) {
        if (this.markAsSearchResult) {
            final Color colour = g2.getColor();
            g2.setColor(Color.RED);
            g2.drawOval((x - w + 1), (y - h + 1), (2 * w - 3), (2 * h - 3));
            g2.drawOval((x - w), (y - h), (2 * w - 1), (2 * h - 1));
            g2.setColor(colour);
        }
    }

    /**
     * Applies the same projection and offset as drawGM and drawSymbolsGM without drawing anything.
     */
    public void setScreenPosGM(MercatorProjection projection, int zoomLevel, long offsetx, long offsety) {
        projection.fromLatLngToPixel(this.position.getY(), this.position.getX(), zoomLevel, this.screenpos);
        this.screenpos.addOffset(-offsetx, -offsety);
    }

    /**
     * Repeats the projection so it can be called on its own; the search ring radius is at least 6
     * px, and without an image the ring is still drawn at 6 px.
     */
    public void drawSymbolsGM(final Graphics2D g2, GMDrawSettings gmdrawsettings, final BufferedImage forceImg, final Font font, final int typ, int zoomLevel, MercatorProjection projection, final long offsetx,
            final long offsety) {
        projection.fromLatLngToPixel(this.position.getY(), this.position.getX(), zoomLevel, this.screenpos);
        this.screenpos.addOffset(-offsetx, -offsety);

        final BufferedImage img;

        if (forceImg != null) {
            img = forceImg;
        }
        else {
            img = getSymbolImageGM(typ, font, gmdrawsettings, zoomLevel);
        }
        if (img != null) {
            final int w = img.getWidth() / 2;
            final int x = ( int ) this.screenpos.getX();
            final int h = img.getHeight() / 2;
            final int y = ( int ) this.screenpos.getY();

            g2.drawImage(img, x - w, y - h, null);

            this.drawSearchMark(g2, x, y, Math.max(w, 6), Math.max(h, 6));
        } else {
            this.drawSearchMark(g2, this.screenpos);
        }

    }


    /**
     * The image is chosen by type and by identity (==) of the font against the shared
     * LandmarkFontProvider instances, so a null font or any other font instance gives no symbol
     * for types 1 and 2. Type 2 matches only the non-bold fonts. Type 3 has a symbol only above
     * scale 4000, type 5 always has one, and types not listed return null.
     */
    private static BufferedImage getSymbolImage(final int type, final Font font, DrawSettings settings) {
        BufferedImage img = null;

        if (type == 1) {
            if (font == LandmarkFontProvider.fontBigBold || font == LandmarkFontProvider.fontBig) {
                img = ImageProvider.getBufferedImage("bullet_ball_blue.gif");
            } else if (font == LandmarkFontProvider.fontMediumBold || font == LandmarkFontProvider.fontMedium) {
                img = ImageProvider.getBufferedImage("bullet_ball_blue_small.gif");
            } else if (font == LandmarkFontProvider.fontSmallBold || font == LandmarkFontProvider.fontSmall) {
                img = ImageProvider.getBufferedImage("bullet_ball_blue_small.gif");
            }
        }
        else if (type == 2) {
            if (font == LandmarkFontProvider.fontBig) {
                img = ImageProvider.getBufferedImage("bullet_ball_grey.gif");
            }
            else if (font == LandmarkFontProvider.fontMedium) {
                img = ImageProvider.getBufferedImage("bullet_ball_grey_small.gif");
            }
            else if (font == LandmarkFontProvider.fontSmall) {
                img = ImageProvider.getBufferedImage("bullet_ball_grey_verysmall.gif");
            }
        }
        else if (type == 3) {
            if (settings.scale > 4000) {
                img = ImageProvider.getBufferedImage("bullet_ball_grey_verysmall.gif");
            }
        }
        else if (type == 5) {
            img = ImageProvider.getBufferedImage("wrench_blue.gif");
        }
        else if (type == 4) {
            if (settings.scale > 6000) {
                img = ImageProvider.getBufferedImage("school_medium.gif");
            }
            else if (settings.scale > 3000) {
                img = ImageProvider.getBufferedImage("school_medium.gif");
            }
            else {
                img = ImageProvider.getBufferedImage("school.gif");
            }
        }

        return img;
    }

    /**
     * For the tile view, a place is drawn like an unnamed place when tile labels are off. From
     * zoom 12 upward, passes, places and unnamed places fall back to small symbols when the font
     * gave none; below zoom 12, type 3 has no symbol.
     */
    private static BufferedImage getSymbolImageGM(int type, final Font font, GMDrawSettings settings, int zoomLevel) {
        BufferedImage img = null;

        // without place texts, places are drawn like unnamed places
        if(settings != null && !settings.map_site_showtext && type == 2 )
           type = 3;

        if (type == 1) {
            if (font != null) {
                if (font == LandmarkFontProvider.fontBigBold || font == LandmarkFontProvider.fontBig) {
                    img = ImageProvider.getBufferedImage("bullet_ball_blue.gif");
                } else if (font == LandmarkFontProvider.fontMediumBold || font == LandmarkFontProvider.fontMedium) {
                    img = ImageProvider.getBufferedImage("bullet_ball_blue_small.gif");
                } else if (font == LandmarkFontProvider.fontSmallBold || font == LandmarkFontProvider.fontSmall) {
                    img = ImageProvider.getBufferedImage("bullet_ball_blue_small.gif");
                }
            }
            if (img == null && zoomLevel >= 12) {
                img = ImageProvider.getBufferedImage("bullet_ball_blue_small.gif");
            }
        }
        else if (type == 2) {
            if (font != null) {
                if (font == LandmarkFontProvider.fontBig) {
                    img = ImageProvider.getBufferedImage("bullet_ball_grey.gif");
                } else if (font == LandmarkFontProvider.fontMedium) {
                    img = ImageProvider.getBufferedImage("bullet_ball_grey_small.gif");
                } else if (font == LandmarkFontProvider.fontSmall) {
                    img = ImageProvider.getBufferedImage("bullet_ball_grey_verysmall.gif");
                }
            }
            if (img == null && zoomLevel >= 12) {
                img = ImageProvider.getBufferedImage("bullet_ball_white_verysmall.gif");
            }
        }
        else if (type == 3) {
            if (img == null && zoomLevel >= 12) {
                img = ImageProvider.getBufferedImage("bullet_ball_white_verysmall.gif");
            }
        }

        return img;
    }

    /**
     * Plan-view variant: it has no tile settings and no background colour, draws no halo and does
     * not force drawing off screen.
     */
    protected void drawText(final Graphics2D g2, final DrawSettings settings, final Color forcecolor,
            final Font font, final int typ, double scale) {
        drawText(g2, settings, null, forcecolor, null, font, typ, false, false, scale);
    }

    /**
     * Label filters run in order: empty name, the id filter (skipped when a colour is forced),
     * visibility, the on-screen test (unless force is set), the display-mode bit for the category,
     * and finally types 6 and 7, which never get a label.
     */
    protected void drawText(final Graphics2D g2, final DrawSettings settings, final GMDrawSettings gmSettings, final Color forcecolor, final Color forceBkgndcolor,
            final Font font, final int typ, final boolean bSat, final boolean force, double scale) {
        boolean bDebugTileGen = false;
        boolean highlightItem = false;
        // This local copy shadows the field, so the suffixes appended below never change the
        // stored name.
        String name = getNameOrID();
        if(OtherUtils.isEmpty(name))
            return;
        if(forcecolor == null && settings.getShowOnlyElbelio() && getId() >= 1000000 )
            return;

        if (!this.isVisible(settings) || (!force && !this.isInScreen(settings)))
            return;

        // Each category has its own bit: 0x1 for passes, 0x10 for places and 0x100 for unnamed
        // places, so for example mode 0x11 labels passes and places only.
        if (this.isPass()) {
            if ((settings.getTextDisplayMode() & 0x1) == 0)
                return;
        }
        else if (typ == 2) {
            if ((settings.getTextDisplayMode() & 0x10) == 0)
                return;
        }
        else if (typ == 3) {
            if ((settings.getTextDisplayMode() & 0x100) == 0)
                return;
        }
        else if (typ == 6 || typ == 7) {
            return;
        }

        // Only passes with getElbelioID below 1000000, meaning id or referenceid lies in 1 to
        // 999999, get the asterisk and can be highlighted, e.g. "Stelvio*".
        if (this.isPass() && settings.isMarkElbelioPaesse() && getElbelioID() < 1000000L) {
            highlightItem = this.isHighlighted();
            name += "*";
        }

        // For example, size 3 gives "Stelvio, S3", and an unset size gives ", S-1".
        if (this.isPass() || typ == 2) {
            if (settings.getShowOrtSize()) {
                name += ", S" + this.size;
            }
        }

        final Font  oldfont   = g2.getFont();
        final Color oldcolor;

        oldcolor = g2.getColor();
        g2.setFont(font);
        // The label is centred about x+5 with its baseline one line height below the point. For
        // screenpos (200,100), a text width of 60 and a height of 14, this gives x=175, y=114 and
        // rect (173,100,64,18).
        final double textwidth  = g2.getFontMetrics(g2.getFont()).stringWidth(name) / 2.;
        final double textheight = g2.getFontMetrics(g2.getFont()).getHeight();
        final double x          = this.screenpos.getX() + 5.0 - 1. * textwidth;
        final double y          = this.screenpos.getY() + textheight;
        final Rectangle rect         = new Rectangle(( int ) x - 2, ( int ) (y - textheight), ( int ) (2 * textwidth) + 4, ( int ) textheight + 4);

        // Forced labels may start up to 256 px outside the screen; the tests below check only the
        // rectangle's top-left corner.
        final int margin = ( force ) ? 256 : 0;

        if (rect.x < 0 - margin || rect.y < 0 - margin) {
            return;
        }

        if (rect.x > settings.screenwidth + margin || rect.y > settings.screenheight + margin) {
            return;
        }

        // The category colour is set first, so a forced colour given below overrides it.
        if (this.isPass()) {
            g2.setColor(settings.passColorText);
        }
        else if (typ == 2) {
            g2.setColor(settings.ortsColorText);
        }
        else if (typ == 3) {
            g2.setColor(settings.krzColorText);
        }

        if (forcecolor != null) {
            g2.setColor(forcecolor);
        }

        // A label is drawn when there is no label registry, or when fewer than 100 labels are
        // registered and none overlaps it; once 100 labels are registered, only force-drawn or
        // highlighted labels still appear.
        if (settings.textLabels == null
                || (settings.textLabelCount < 100 && !settings.textLabels.intersects(rect))
                || this.forceTextDraw || highlightItem) {
            // The halo is the text drawn four times, shifted one pixel each way, in the forced
            // background colour or dark grey.
            if (bSat) {
                final Color oldcol = g2.getColor();

                if (forceBkgndcolor != null) {
                    g2.setColor(forceBkgndcolor);
                }
                else {
                    g2.setColor(Color.DARK_GRAY);
                }
                g2.drawString(name, (float) x + 1.0F, (float) y);
                g2.drawString(name, (float) x - 1.0F, (float) y);
                g2.drawString(name, (float) x, (float) y + 1.0F);
                g2.drawString(name, (float) x, (float) y - 1.0F);
                g2.setColor(oldcol);
            }

            Color background = getBackground(settings, gmSettings);
            // At scale 500 or below, a pass with no font gets three nested square outlines with
            // half-sizes 4 to 6 in the background colour instead of text.
            if (font == null && isPass() && scale <= 500.0) {
                g2.setColor(background);
                final int    iy;
                final int    ix;

                iy = ( int ) this.screenpos.getY();
                ix = ( int ) this.screenpos.getX();
                for (int i = 4; i <= 6; i++) {
                    g2.drawRect(ix - i, iy - i, 2 * i, 2 * i);
                }
            }
            else {
                // When highlighted, this tints the rectangle and switches to the foreground
                // colour; otherwise the category or forced colour stays in effect.
                highlightItem(g2, getForeground(settings, gmSettings), background, highlightItem, rect, name);
                g2.drawString(name, (float) x, (float) y);
            }
            // The rectangle is recorded only while fewer than 100 labels are registered, so the
            // overlap test covers just those first labels.
            if (settings.textLabels != null && settings.textLabelCount < 100) {
                settings.textLabels.add(new Area(rect));
                settings.textLabelCount++;
            }
        }
        // Font and colour are restored only on this path; the early returns above happen before
        // either is changed.
        g2.setFont(oldfont);
        g2.setColor(oldcolor);
    }

    /**
     * The lookup uses getElbelioID, so a landmark without an id in range is looked up as
     * Long.MAX_VALUE.
     */
    private boolean isHighlighted(){
        return TourenplanerApp.isHighlightedCol(getElbelioID());
    }

    private boolean isClimbedCol(){
        return TourenplanerApp.isClimbedCol(getElbelioID());
    }

    /**
     * Fills the label rectangle translucently, then sets the foreground colour; the composite is
     * restored before the caller draws the text, so the text itself is opaque.
     */
    private void highlightItem(Graphics2D g2, Color foreground, Color background, boolean highlightItem, Rectangle rect, String name) {
        if(highlightItem){
            final Composite compositeBefore = g2.getComposite();
            g2.setComposite(alphaComposite);
            g2.setColor(background);
            g2.fillRect(rect.x, rect.y, rect.width, rect.height);
            g2.setColor(foreground);
            g2.setComposite(compositeBefore);
        }
    }

    /**
     * Tile settings take precedence when they are present; the plan view uses
     * highlightColForeground for climbed and other cols alike.
     */
    private Color getForeground(DrawSettings settings, GMDrawSettings gmSettings) {
        Color forground = null;
        if(isClimbedCol()){
            forground = gmSettings != null ? gmSettings.col_climbed_highlight_foreground_color : settings.highlightColForeground;
        }else{
            forground = gmSettings != null ? gmSettings.col_highlight_foreground_color : settings.highlightColForeground;
        }
        return forground;
    }

    /**
     * Climbed cols get their own background colour in both the tile and the plan view.
     */
    private Color getBackground(DrawSettings settings, GMDrawSettings gmSettings) {
        Color background = null;
        if(isClimbedCol()){
            background = gmSettings != null ? gmSettings.col_climbed_highlight_background_color : settings.highlightClimbedColBackground;
        }else{
            background = gmSettings != null ? gmSettings.col_highlight_background_color : settings.highlightColBackground;
        }
        return background;
    }

    public boolean isVisible(final DrawSettings settings) {
        // In connection state mode 256, only landmarks with altitude 0 are visible, and the hotel
        // and shop filters are not applied.
        if (settings.getConnectionStateMode() == 256) {
            return this.getAltitude() == 0;
        }
        else {
            if (type == 4 && !settings.isShowHotels()) {
                return false;
            }
            else if (type == 5 && !settings.isShowShops()) {
                return false;
            }
        }
        return true;
    }

    public boolean isInScreen(final DrawSettings settings) {
        // The bounds are inclusive, so a point exactly at 0 or at the screen width or height
        // counts as on screen.
        if (this.screenpos.getX() < 0 || this.screenpos.getX() > settings.screenwidth || this.screenpos.getY() < 0 || this.screenpos.getY() > settings.screenheight) {
            return false;
        }
        return true;
    }

    public boolean isConnected() {
        return this.paths != null && !this.paths.isEmpty();
    }

    public double getAltitude() {
        return altitude;
    }

    /**
     * Rebuilds position with the new z, so position.z and altitude stay equal; an unchanged value
     * returns early and keeps the same position object.
     */
    public void setAltitude( double altitude){
        if(this.altitude == altitude)
            return;

        this.altitude = altitude;
        this.position = new Position3D(position.getX(), position.getY(), altitude);
    }

    public long getId() {
        return id;
    }

    public void setId(final long id) {
        this.id = id;
    }

    public void setReferenceid( long referenceid){
        this.referenceid = referenceid;
    }

    /**
     * Prefers id, then referenceid, each only when it lies in 1 to 999999; otherwise it returns
     * Long.MAX_VALUE, so callers' "< 1000000" and "< 100000" tests fail. For example, id 2000000
     * with referenceid 512 gives 512.
     */
    public long getElbelioID() {
        if(this.id > 0 && this.id < 1000000L)
            return id;

        if(this.referenceid > 0 && this.referenceid < 1000000L)
            return referenceid;

        return Long.MAX_VALUE;
    }

    public boolean isPictures() {
        return pictures;
    }

    public void setPictures(final boolean picture) {
        this.pictures = picture;
    }

    /**
     * Builds an HTML table with the name, an id column only when that setting is on and a name
     * exists, and an optional size row. Position follows, then an altitude row only for altitudes
     * above 0, and the alternative names one per line. A more-information block is added only when
     * getElbelioID is below 100000, and tailHtml comes last before the closing tags.
     */
    public String getHTMLToolTipText(String tailHtml) {
        final StringBuilder  sb = new StringBuilder();

        sb.append("<html><style type=\"text/css\">.atooltip {background-color:#ffffff;color:#555555}</style><body class=\"atooltip\"><table>");
        if (UserSettings.getInstance().key_TOOLTIP_SHOW_ID.getBoolean() && hasName()) {
            sb.append("<tr><td><b>").append(getName()).append("</b></td><td>").append(getId()).append("</td>");
        }
        else {
            sb.append("<tr><td colspan=\"2\"><b>");
            sb.append(getNameOrID());
            sb.append("</b></td>");
        }
        if (UserSettings.getInstance().key_TOOLTIP_SHOW_LANDMARKSIZE.getBoolean()) {
            // Landmarks without an id in range also pass this test, because they map to
            // Long.MAX_VALUE.
            if (this.getElbelioID() >= 100000) {
                // For example, size 3 looks up "MENU_FEEDBACK_PLACE_SIZE_3", and the text before "
                // (F" is shown; a negative size shows "undefiniert".
                final String size = getSize() >= 0 ? TPStrings.get("MENU_FEEDBACK_PLACE_SIZE_" + getSize()) : "undefiniert (F)";

                sb.append("<tr><td>Ortsgr\u00f6\u00dfe:</td><td>").append(OtherUtils.isValid(size) ? size.substring(0, size.indexOf(" (F")) : getSize()).append("</td></tr>");
            }
        }
        sb.append("<tr><td>Position:</td><td>");
        sb.append(CoordinateUtils.getPositionAsText(this.getPosition()));
        sb.append("</td></tr>");

        if (this.getAltitude() > 0) {
            sb.append("<tr><td>");
            sb.append(TPStrings.get("COMMON_ALTITIUDE"));
            sb.append(":</td><td>");
            sb.append(fmtHoehe.format(this.getAltitude()));
            sb.append(" m</td></tr>");
        }

        final ArrayList<String> listnames = getAlternativenames();

        if (listnames != null) {
            sb.append("<tr valign=\"top\"><td>");
            sb.append(TPStrings.get("COMMON_ALTERNATIVE_NAMES"));
            sb.append(":</td><td>");
            for (int i = 0; i < listnames.size(); i++) {
                final String s = listnames.get(i);

                if (i > 0) {
                    sb.append("<br>");
                }
                sb.append(s);
            }
            sb.append("</td></tr>");
        }

        sb.append("</table>");
        if (getElbelioID() < 100000) {
            sb.append("<hr>");
            sb.append(TPStrings.get("MSG_MORE_INFORMATION"));
            sb.append("<br>(");
            sb.append(TPStrings.get("MSG_HOWTO_SHOW_DESCRIPTION"));
            if (this.pictures) {
                sb.append("<br>");
                sb.append(TPStrings.get("MSG_HOWTO_SHOW_PICTURE"));
            }
            sb.append(")");
        }
        sb.append(Nullsafe.string(tailHtml));
        sb.append("</body></html>");
        return sb.toString();
    }

    /**
     * Considers every path joining this and mark2 in either direction, ignoring oneway, ferry and
     * forbidden flags, and returns the shortest effective length, or null if none exists; on a tie
     * the first path found is kept.
     */
    public Pathlike getPathTo(final Landmark mark2) {
        Pathlike rc = null;
        double len = Double.MAX_VALUE;
        final long id2 = mark2.getId();
        // An unset accepted state counts as 0, in which case no path is penalised.
        long acceptedState = (long)Nullsafe.orCall(UserSettings.getInstance().key_PATH_ACCEPTEDSTATE.get(), ()->(long) 0);

        for (final Pathlike path : this.paths) {
            if ((path.getStartID() == this.id && path.getEndID() == id2) || (path.getEndID() == this.id && path.getStartID() == id2)) {
                double ourLen = path.getLaenge();
                long state = path.getState();

                // For example, length 10 with state 2 and accepted state 5 becomes 10 * (1 + 5 -
                // 2) = 40.
                if (state > 0 && state < acceptedState) {
                    // paths below the accepted state get a longer effective length
                    ourLen *= (1 + acceptedState - state);
                }
                if (ourLen < len) {
                    rc = path;
                    len = ourLen;
                }
            }
        }
        return rc;
    }

    @Override
    public int compareTo(RouteNode o) {
        return (int)(this.id - ((Landmark)o).getId());
    }

    /**
     * Routing variant: it skips custom and excluded paths and applies the oneway, ferry and
     * forbidden rules. Unlike getPathTo, it drops paths below the accepted state instead of
     * penalising them, and only paths shorter than 1000 can be chosen.
     */
    public Pathlike getRoutingCompliantPath(final Landmark mark2) {
        if(paths == null)
            return null;

        Pathlike rc = null;
        final long id2 = mark2.getId();
        double len = 1000;

        for (final Pathlike path : this.paths) {

            if(path instanceof CustomPath)
                continue;

            if(path.excludeFromRouting())
                continue;

            final int oneway = path.getOneWay();
            boolean bBlock = false;

            if ((path.getStartID() == this.id && path.getEndID() == id2) || (path.getEndID() == this.id && path.getStartID() == id2)) {
                // Oneway 1 is usable only when this is the start and oneway 2 only when this is
                // the end; the ferry and forbidden checks apply only to paths that are not oneway.
                if(oneway != 0){
                    if(1 == oneway && (path.getStartID() != this.id))
                        bBlock = true;
                    if(2 == oneway && (path.getEndID() != this.id))
                        bBlock = true;
                }
                else{
                    if(path.getFerry() == 1 && UserSettings.getInstance().key_PATH_ACCEPTFERRY.getBoolean() == false){
                        bBlock = true;
                    }
                    else if(path.getForbidden() == 1 && UserSettings.getInstance().key_PATH_ACCEPTFORBIDDEN.getBoolean() == false){
                        bBlock = true;
                    }
                }
                if(bBlock)
                    continue;

                if( path.getState() > 0 && path.getState() < UserSettings.getInstance().key_PATH_ACCEPTEDSTATE.get()) {
                    LOG.debug("would skip {} for {}->{} due to state {}<{}", path, this.id, id2, path.getState(), UserSettings.getInstance().key_PATH_ACCEPTEDSTATE.get());
                    continue;
                }
                final double val = path.getLaenge();
                if (val < len) {
                    len = val;
                    rc = path;
                }
            }
        }
        // The chosen path is flagged as used by the route search.
        if(rc != null)
            rc.touchedByDijkstra = true;

        return rc;
    }

    /**
     * May hold the same neighbour more than once, one entry per registered path.
     */
    public Iterable<Landmark> listReachable(){
        return this.reachable;
    }

    public void referenceFacility(Facility facility){
        if(this.facilities == null)
            this.facilities = new ArrayList<>();
        this.facilities.add(facility);
    }

    public List<Facility> getFacilities(){
        return this.facilities;
    }

    public void setFacilities( List<Facility> newfacilities)  {
        this.facilities = newfacilities;
    }

    public long getFacilityCount(){
        if(this.facilities == null)
            return 0;
        return this.facilities.size();
    }

    /**
     * Needs facilities to be non-null and idx to be in range.
     */
    public Facility getFacility(int idx){
        return this.facilities.get(idx);
    }

    /**
     * Moves elements at random indices round(val * (n - 1)) into a new list until one is left,
     * then appends that last one. For example, with 3 elements and val 0.8 the index is (int)(2.1)
     * = 2. The old list object is emptied down to one element and then replaced.
     */
    public void randomizeFacilities(){
        // nothing to shuffle
        if (this.facilities == null || this.facilities.size() < 2)
            return;

        final ArrayList<Facility> temp = new ArrayList<>();
        final Random       rnd   = new Random();
        int                idx;
        double             val;

        do {
            val = rnd.nextDouble();
            idx = (int)(val * (this.facilities.size() - 1) + 0.5);
            temp.add(this.facilities.get(idx));
            this.facilities.remove(idx);
        } while (this.facilities.size() > 1);
        temp.add(this.facilities.get(0));
        this.facilities = temp;
    }

    /**
     * Compares name (both null counts as equal), position, altitude, raw type, size, id and
     * referenceid; region, country, alternative names, pictures and facilities are not compared.
     */
    public boolean isChanged( Landmark other){
        if(other.name != null || this.name != null){
            if(other.name != null && this.name != null){
                if(other.name.equals(this.name) == false)
                    return true;
            }
            else if(other.name != null || this.name != null){
                return true;
            }
        }

        if( position.isIdentical(other.position) == false)
            return true;

        if( this.altitude != other.altitude)
            return true;

        if( this.type != other.type)
            return true;

        if( this.size != other.size)
            return true;

        if( this.id != other.id)
            return true;

        if( this.referenceid != other.referenceid)
            return true;

        return false;
    }

    /**
     * Removes the path and the endpoints that are not this landmark from reachable;
     * ArrayList.remove drops only the first matching entry, which keeps one reachable entry per
     * remaining path to the same neighbour.
     */
    public void deregisterPath(final Pathlike path) {
        if(LOG.isDebugEnabled() && path instanceof Path)
            LOG.debug("deregistering non-transient {}", (Path)path);

        this.paths.remove(path);

        if(path.getStartPoint() != this){
            this.reachable.remove(path.getStartPoint());
        }

        if(path.getEndPoint() != this){
            this.reachable.remove(path.getEndPoint());
        }
    }

    public boolean isCustom() {
        return false;
    }

    /**
     * Always the inverse of isCustom, so subclasses that override isCustom change this too.
     */
    public boolean isQdtp() {
        return isCustom()==false;
    }

    public boolean isSplit() {
        return false;
    }

    public boolean isBRouter() {
        return false;
    }

    /**
     * Ids longer than four characters become the first two digits, '#', and the last three digits,
     * e.g. 1234567 becomes "12#567"; an unset id stays "-1".
     */
    public String shortString(){
        String land = ""+getId();

        if( land.length() > 4){
            land = land.substring(0,2) + "#" + land.substring(Math.max(0, land.length() - 3));
        }
        return land;
    }

    public String shortStringName(){
        if(!hasName())
            return shortString();
        return shortString() + "(" + name + ")";
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + Debug.oid(this, 3)+ ":" + shortStringName();
    }

    /**
     * The position and altitude lines are added only when a position exists.
     */
    public String getDetailedInfo() {
        StringBuilder infotext = new StringBuilder();
        infotext.append("Id: ").append(id).append("\n");
        if (hasName())
            infotext.append("Name: ").append(name).append("\n");
        if (getPosition() != null) {
            infotext.append("Position: ").append(getPosition().getRoundedCoordinates()).append("\n");
            infotext.append(TPStrings.get("LABEL_ALTITUDE")).append(": ").append(getPosition().getRoundedAltitude()).append(" m");
        }
        return infotext.toString();
    }

    /**
     * Replaces the shared composite for all landmarks; AlphaComposite.getInstance throws
     * IllegalArgumentException for a factor outside 0 to 1.
     */
    public static void createHightĺightTransparency(float factor){
        alphaComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, factor);
    }


    @Override
    public void includeIn(Extent extent) {
        extent.include(this.position);
    }

    @Override
    public boolean atLeastPartiallyInExtent(Extent extent) {
        // A landmark is a single point, so partial and complete containment use the same test.
        return extent.contains(this.position);
    }

    @Override
    public boolean completelyInExtent(Extent extent) {
        return extent.contains(this.position);
    }

    public boolean isForceTextDraw() {
        return forceTextDraw;
    }

    public void setForceTextDraw( boolean forceTextDraw){
        this.forceTextDraw = forceTextDraw;
    }

    public void setMarkAsSearchResult(boolean markAsSearchResult){
        this.markAsSearchResult = markAsSearchResult;
    }

    /**
     * Declared transient, so both flags return as false after deserialization.
     */
    protected transient boolean forceTextDraw               = false;
    private transient boolean markAsSearchResult = false;
}
