package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.common.MercatorProjection;
import de.elbelio.tourenplaner.common.audit.AuditService;
import de.elbelio.tourenplaner.common.map.Border;
import de.elbelio.tourenplaner.common.map.Country;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Lake;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.common.map.River;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;
import de.elbelio.tourenplaner.common.util.Nullsafe;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.util.List;

import javax.swing.JPanel;

/**
 * The panel, that draws the map. It is a JComponent, to be put into any Swing Container.
 * Mostly, this will be a scroller pane.
 */
public abstract class TourenplanerMapPanel extends JPanel implements IMapPanelCoordinatesSupport {


    private static final long serialVersionUID = -1;
    /**
     * For example, 1234.56 is formatted as "1,234.6" under an English locale.
     */
    final DecimalFormat fmtRuler = new DecimalFormat("###,##0.#");
    /**
     * The extent of the drawn part of the map. May differ from (ll/ur) to fit to the right map to window ratio.
     */
    protected Extent extent = null;
	/*

        Variables used for user coordinates <-> screen coversion
	    The user can be a point or can be the left upper corner of an extent
       */
    /**
     * ll,ur spans extent. Gross of extent, do be drawn. May be smaller than this.extent.
     */
    protected Position3D ll = new Position3D(0d, 0d), ur = new Position3D(100d, 100d);
    /**
     * scale from user coordinates to screen pixels.
     */
    protected double scale = 1f;
    /**
     * Leftmost longitude. May differ from ll if the map is "squeezed".
     */
    protected double offsetx = 0;
    /**
     * Upper latitude. May differ from ur, see offsetx.
     */
    protected double offsety = 0;
    /**
     * show or hide the ruler?
     */
    protected boolean showRuler = false;

    /**
     * Get the current extent. May differ from ll/ur.
     *
     * @return The extent.
     */
    public Extent getExtent() {
        return extent;
    }


    /**
     * Instead of extending the drawing field by 10% around the real map extent, pass this value
     * (0.1 => 10%). The map will grow or shrink correspondingly.
     *
     * @return The border fac
     */
    abstract public double getBorderFac();

    /**
     * show or hide the ruler?
     *
     * @param showRuler true to show the ruler
     */
    public void setShowRuler(boolean showRuler) {
        this.showRuler = showRuler;
    }

    /**
     * Create an empty area at the top for the table when pointediting.
     *
     * @return height of the empty area
     */
    protected int emptyTopForPontedit() {
        return 0;
    }

    /**
     * Paints lakes, rivers, region borders, important cities and, if enabled, the ruler.
     *
     * @param g2           the graphics context to draw into
     * @param drawsettings the current draw settings
     */
    protected void paintLandscape(Graphics2D g2, DrawSettings drawsettings) {

        // These millisecond timings are sent to AuditService at the end, but only if the method
        // runs to its end.
        long startPaintComponentLandscape = System.currentTimeMillis();
        long startPaintComponentLakes = System.currentTimeMillis();
        Object oldAntiAliasingHint = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        List<Lake> lakelist = TourenplanerEngine.getInstance().getLakelist();
        for (Lake lake : Nullsafe.iterable(lakelist)) {
            // When lakes are hidden, only lakes whose isShowborder is false are still drawn.
            if (!drawsettings.isShowLakes() && lake.isShowborder()) {
                continue;
            }
            lake.draw(g2, drawsettings);
        }

        if (drawsettings.isShowLakes()) {
            List<River> riverlist = TourenplanerEngine.getInstance().getRiverlist();
            for (River river : Nullsafe.iterable(riverlist)) {
                river.draw(g2, drawsettings);
            }
        }
        long endPaintComponentLakes = System.currentTimeMillis();

        long startPaintComponentBorders = System.currentTimeMillis();
        if (drawsettings.isShowRegionBoundaries()) {
            Stroke oldstroke = g2.getStroke();
            Color oldcolor = g2.getColor();
            Paint oldpaint = g2.getPaint();

            float width = drawsettings.borderwidth;
            // A negative border width leaves the method at once. Regions, cities, ruler and the
            // audit entries are then all skipped.
            if (width < 0) {
                return;
            }
            g2.setStroke(new BasicStroke(width));
            g2.setColor(Border.BORDER_COLOR);

            List<Country> countryList = TourenplanerEngine.getInstance().getCountryList();
            for (Country country : countryList) {
                List<Region> regions = country.getRegions();
                for(Region region:regions){
                    region.draw(g2, drawsettings, null);
                }
            }

            width = drawsettings.regionborderwidth;
            Stroke stroke = drawsettings.regionstroke;
            // An explicit regionstroke takes precedence, and regionborderwidth is then ignored. A
            // negative width only ends painting when no stroke is set.
            if (stroke == null) {
                if (width < 0) {
                    return;
                }
                stroke = new BasicStroke(width);
            }

            List<Region> borderlist = TourenplanerEngine.getInstance().getRegionList();
            for (Region border : Nullsafe.iterable(borderlist)) {
                // Draw each of them in the corresponding color
                border.getBoundary().draw(g2, drawsettings, Region.REGIONCOLOR, null, stroke, true);
            }

            // draw important cities
            List<Landmark> importantCities = TourenplanerEngine.getInstance().getImportantCities();
            for (Landmark importantCity : Nullsafe.iterable(importantCities)) {
                importantCity.draw(g2, drawsettings, null, null, null);
            }

            g2.setColor(Color.BLACK);

            if (showRuler) {
                drawRuler(g2, drawsettings);
            }

            g2.setStroke(oldstroke);
            g2.setColor(oldcolor);
            g2.setPaint(oldpaint);
        }
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntiAliasingHint);
        long endPaintComponentBorders = System.currentTimeMillis();

        long endPaintComponentLandscape = System.currentTimeMillis();

        AuditService.getInstance().addInformation("MapPanel.paintComponent.Landscape.Lakes", (double) (endPaintComponentLakes - startPaintComponentLakes), null);
        AuditService.getInstance().addInformation("MapPanel.paintComponent.Landscape.Borders", (double) (endPaintComponentBorders - startPaintComponentBorders), null);
        AuditService.getInstance().addInformation("MapPanel.paintComponent.Landscape", (double) (endPaintComponentLandscape - startPaintComponentLandscape), null);
    }

    private void drawRuler(Graphics2D g2, DrawSettings drawsettings) {
        // Schreibe den Maßstab an
        double dist;
        // A higher scale (more pixels per degree) is a closer zoom, so the ruler covers fewer km.
        // For example, a scale of 5000 gives 2 km.
        if (drawsettings.scale > 24000) {
            dist = .2;
        } else if (drawsettings.scale > 12000) {
            dist = .5;
        } else if (drawsettings.scale > 6000) {
            dist = 1;
        } else if (drawsettings.scale > 3000) {
            dist = 2;
        } else if (drawsettings.scale > 1500) {
            dist = 5;
        } else if (drawsettings.scale > 700) {
            dist = 10;
        } else if (drawsettings.scale > 350) {
            dist = 20;
        } else if (drawsettings.scale > 140) {
            dist = 50;
        } else if (drawsettings.scale > 70) {
            dist = 100;
        } else if (drawsettings.scale > 35) {
            dist = 200;
        } else {
            dist = 500;
        }

        // Berechne die Position, wo dieser angezeigt wird
        Point2D.Double pos = drawsettings.screenToUser(new Point2D.Float(20, getHeight() - 20));
        // The result is multiplied by scale to turn it from user units into pixels.
        double rulerlength = CoordinateUtils.getRulerLength(dist, pos.y) * drawsettings.scale;
        // The stroke width is the reciprocal of scale, e.g. 0.0005 at scale 2000.
        float width = Math.abs(1f / (float) drawsettings.scale);
        float height = 5;
        Stroke oldstroke = g2.getStroke();
        g2.setStroke(new BasicStroke(width));
        Point2D scrpos = drawsettings.userToScreen(pos);
        g2.draw(new Rectangle2D.Double(scrpos.getX(), scrpos.getY(), rulerlength, height));
        // The second segment is redrawn at heights 5, 4.5 … 0.5. These ten stacked rectangles make
        // it look filled beside the hollow first segment.
        while (height > 0) {
            g2.draw(new Rectangle2D.Double(scrpos.getX() + rulerlength, scrpos.getY(), rulerlength, height));
            height -= 0.5f;
        }
        g2.setStroke(oldstroke);
        String s = fmtRuler.format(dist) + " km";
        if (TourenplanerApp.getApplicationInstance().showScale) {
            s += ", Skalierungsfaktor:  " + fmtRuler.format(drawsettings.scale);
        }
        g2.drawString(s, 20f, getHeight() - 30);
    }

    /**
     * Fits ll/ur plus the border margin into the screen while keeping the aspect ratio. Negative
     * sizes mean the component's own width or height is used.
     */
    protected void calcTransformation(double screenwidth, double screenheightWithEmptyTop) {
        double xDrawMin;
        double xDrawMax;
        double yDrawMin;
        double yDrawMax;
        double fBorderFac;

        if (screenwidth < 0) {
            screenwidth = getWidth();
        }
        double screenheight = screenheightWithEmptyTop;
        if (screenheight < 0) {
            screenheight = getHeight();
        }

        // The top strip is reserved only when the screen is taller than it; otherwise it is
        // ignored.
        int emptyTop = emptyTopForPontedit();
        if (screenheight > emptyTop) {
            screenheight -= emptyTop;
        } else {
            emptyTop = 0;
        }

        // On a zero-sized screen, scale, offsets and extent keep the values from the previous
        // call.
        if (screenwidth == 0 || screenheight == 0) {
            System.out.println("calcTransformation(): No output window, skipping");
            return;
        }

        xDrawMin = ll.x;
        xDrawMax = ur.x;
        yDrawMin = ll.y;
        yDrawMax = ur.y;
        fBorderFac = getBorderFac();

        //
        // Must have a min size
        //
        double xExt = xDrawMax - xDrawMin;
        double yExt = yDrawMax - yDrawMin;

        //
        // Add the border factor on top, bottom, left and right.
        //
        xDrawMin = xDrawMin - fBorderFac * xExt;
        xDrawMax = xDrawMax + fBorderFac * xExt;
        yDrawMin = yDrawMin - fBorderFac * yExt;
        yDrawMax = yDrawMax + fBorderFac * yExt;
        xExt = xDrawMax - xDrawMin;
        yExt = yDrawMax - yDrawMin;
        // This only logs; the widening below handles the degenerate case.
        if (Math.abs(xExt) < 0.0001 || Math.abs(yExt) < 0.0001) {
            System.out.println("calcTransformation(): No extent, using min size");
        }

        double xDrawExt = xDrawMax - xDrawMin;
        double yDrawExt = yDrawMax - yDrawMin;

        //
        // handle sizes, which are out of bounds
        //

        if (Math.abs(xDrawExt) < 0.00000001) {
            xDrawMax = xDrawMax + 0.01;
            xDrawMin = xDrawMin - 0.01;
            xDrawExt = xDrawMax - xDrawMin;
        }
        if (Math.abs(yDrawExt) < 0.00000001) {
            yDrawMax = yDrawMax + 0.01;
            yDrawMin = yDrawMin - 0.01;
            yDrawExt = yDrawMax - yDrawMin;
        }

        //
        // Berechne die Skalierung, die notwendig ist, damit die Linie gestreckt wird
        //
        double Scalex;
        double Scaley;

        Scalex = screenwidth / xDrawExt;
        Scaley = screenheight / yDrawExt;

        //
        // calculate the new extend
        //

        double newXDrawExt, newYDrawExt;
        double delta;
        // The smaller scale is used so the whole extent fits, and the other axis is widened evenly
        // on both sides. For example, a 500x300 screen and a 2.4x1.2 extent give Scalex 208.3 and
        // Scaley 250. Scale is then 208.3, the y extent grows to 1.44 and delta is 0.12.
        if (Scalex > Scaley) {
            scale = Scaley;
            newXDrawExt = screenwidth / scale;
            delta = (newXDrawExt - xDrawExt) / 2;
            xDrawMax = xDrawMax + delta;
            xDrawMin = xDrawMin - delta;
        } else {
            scale = Scalex;
            newYDrawExt = screenheight / scale;
            delta = (newYDrawExt - yDrawExt) / 2;
            yDrawMax = yDrawMax + delta;
            yDrawMin = yDrawMin - delta;
        }
        // The reserved pixel strip is converted to user units and added above the fitted extent,
        // so it stays outside the map.
        double emptyTopScaled = emptyTop / scale;

        extent = new Extent(new Position3D(xDrawMin, yDrawMin), new Position3D(xDrawMax, yDrawMax + emptyTopScaled));
        double Offsetx = xDrawMin;
        double Offsety = yDrawMax + emptyTopScaled;

        //
        // Upper left corner of the drawn area
        //
        offsetx = Offsetx;
        offsety = Offsety;
    }

    @Override
    public <X extends Point2D.Double> X screenToUser(double x, double y, X writeTo) {
        // Screen y grows downward and user y upward, hence the negation. This is the inverse of
        // userToScreen, rounded to float precision.
        writeTo.x = (float) (x / scale + offsetx);
        writeTo.y = (float) (-y / scale + offsety);
        return writeTo;
    }

    @Override
    public <X extends Point2D.Double> X userToScreen(double x, double y, X writeTo) {
        writeTo.setLocation((x - offsetx) * scale, -(((y) - offsety) * scale));
        return writeTo;
    }

    /**
     * Meters covered by one pixel in longitude direction at the given screen row.
     *
     * @param y    the screen row
     * @param pair reusable point, may be null
     * @return meters per pixel
     */
    @Override
    public double perPixelMetersLon(long y, Point2D.Double pair) {
        if (pair == null) {
            pair = new Point2D.Double();
        }
        MercatorProjection.getInstance();
        pair = screenToUser(0, y, pair);
        double zero = pair.x;
        pair = screenToUser(1, y, pair);
        double one = pair.x;
        // The distance is measured along the row's latitude, between the longitudes of pixel 0 and
        // pixel 1.
        double meters = CoordinateUtils.getRealDistance(pair.y, zero, pair.y, one);
        return meters;
    }


    /**
     * Degrees of longitude covered by one pixel at the given screen row.
     *
     * @param y    the screen row
     * @param pair reusable point, may be null
     * @return degrees per pixel
     */
    @Override
    public double perPixelDegLon(long y, Point2D.Double pair) {
        if (pair == null) {
            pair = new Point2D.Double();
        }
        MercatorProjection.getInstance();
        pair = screenToUser(0, y, pair);
        double zero = pair.x;
        pair = screenToUser(1, y, pair);
        double one = pair.x;
        return one - zero;
    }

    /**
     * Handle the context menu, which is call for example
     * by right-clicking.
     *  @param evt the event initiated this.
     */
    public void handleContextMenu(MouseEvent evt) {
    }


}
