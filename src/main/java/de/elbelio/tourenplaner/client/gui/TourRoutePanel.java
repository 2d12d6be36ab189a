package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.MapList;
import de.elbelio.tourenplaner.common.map.Relief;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.Calendar;

/**
 * The panel, that draws the map. It is a JComponent, to be put into any Swing Container.
 * Mostly, this will be a scroller pane.
 * <p>
 * It knows all what to display on the map: relief, map lines, routes.
 */
public class TourRoutePanel extends TourenplanerMapPanel implements Printable {

    private static final long serialVersionUID = -1;
    /**
     * The current tour
     */
    private Tour tour;
    /**
     * The application instance
     */
    private final TourenplanerApp tpa;
    /**
     * Show the map lines and texts?
     */
    private boolean showmap = true;
    /**
     * Show the relief?
     */
    private boolean showrelief = true;
    /**
     * Reused across paints; printMap refreshes its scale, offsets and screen and user extents on
     * every call, so they always match the current output size.
     */
    final DrawSettings drawsettings = new DrawSettings();
    public final Font copyrightFont = new Font ("SansSerif", Font.BOLD, 9);

    /**
     * Create a new map panel for the given tour
     *
     * @param tpa  the application instance
     * @param tour the tour to display
     */
    public TourRoutePanel(TourenplanerApp tpa, Tour tour) {
        super();
        this.tpa = tpa;
        this.tour = tour;
    }

    public void setTour(Tour tour) {
        this.tour = tour;
    }

    public void setShowmap(boolean showmap) {
        this.showmap = showmap;
    }

    public void setShowrelief(boolean showrelief) {
        this.showrelief = showrelief;
    }


    /**
     * return the optimal size.
     *
     * @return the preferred dimension.
     */
    @Override
    public Dimension getPreferredSize() {
        return new Dimension(512, 300);
    }

    // For printing
    @Override
    public int print(Graphics g, PageFormat pageFormat, int pageIndex)
            throws PrinterException {
        // The whole map fits on one page, so only index 0 exists and any later index ends the job.
        if (pageIndex >= 1) {
            return Printable.NO_SUCH_PAGE;
        }

        Rectangle clipbounds = g.getClipBounds();

        // With a clip narrower than 10 units nothing is drawn, yet the page is still reported as
        // existing.
        if (clipbounds.getWidth() < 10.0) {
            return Printable.PAGE_EXISTS;
        }

        ((Graphics2D) g).translate(pageFormat.getImageableX(), pageFormat.getImageableY());
        // The small addend keeps a whole-number size stored slightly low from truncating down,
        // e.g. 467.99999 gives 468 rather than 467.
        int width = (int) (pageFormat.getImageableWidth() + 0.0001);
        int height = (int) (pageFormat.getImageableHeight() + 0.0001);
        // bscreen false skips clearRect, so the printer page is not painted over with a
        // background.
        printMap(g, false, width, height);

        return Printable.PAGE_EXISTS;
    }

    public BufferedImage getImage(int width, int height) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = img.createGraphics();
        Paint oldpaint = g2.getPaint();
        // TYPE_INT_RGB starts black; setting the background to white also makes printMap's
        // clearRect fill white.
        g2.setPaint(Color.white);
        g2.setBackground(Color.white);
        g2.fill3DRect(0, 0, width, height, true);
        g2.setPaint(oldpaint);
        printMap(g2, true, width, height);
        g2.dispose();
        return img;
    }

    /**
     * Paint the map together with its tracks.
     *
     * @param g the graphics context to draw into
     */
    @Override
    public void paintComponent(Graphics g) {
        printMap(g, true, getWidth(), getHeight());
    }

    private void printMap(Graphics g, boolean bscreen, int width, int height) {
        Graphics2D g2 = (Graphics2D) g;
        Object oldAntiAliasingHint = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Only screen and image output clear the area first, using the context's background
        // colour.
        if (bscreen) {
            g2.clearRect(0, 0, width, height);
        }
        // A tour without days leaves the cleared area blank.
        if (tour.getDays().size() == 0) {
            return;
        }

        Extent extent = tour.getExtent();
        // ll and ur are inherited fields that calcTransformation reads, so they must be set before
        // it is called.
        ll = extent.getLl();
        ur = extent.getUr();
        if (ll == null || ur == null) {
            return;
        }
        // Sets scale, offsetx, offsety and the widened extent for this width and height.
        calcTransformation(width, height);

        // Passe die Zeichnereinstellungen an...
        drawsettings.scale = scale;
        drawsettings.offsetx = offsetx;
        drawsettings.offsety = offsety;
        // The inverse of scale: at 2000 pixels per degree one pixel spans 0.0005 degrees.
        drawsettings.gradperpixel = 1.0 / scale;
        drawsettings.screenwidth = width;
        drawsettings.screenheight = height;

        // Spans the whole output area in pixels; screenToUser then turns it into the visible user
        // extent.
        drawsettings.screenextent.getLl().x = 0;
        drawsettings.screenextent.getLl().y = 0;
        drawsettings.screenextent.getUr().x = width;
        drawsettings.screenextent.getUr().y = height;
        drawsettings.userextent = drawsettings.screenToUser(drawsettings.screenextent);
        drawsettings.accuracy = CoordinateUtils.lonPerMeter(drawsettings.userextent.getLl().getY());


        if (showrelief) {
            // Uses the widened extent from calcTransformation, not the tour's own extent.
            Relief.getInstance().draw(this, g2, getExtent());
        }

        if (showmap) {
            paintLandscape(g2, drawsettings);
            // Label bookkeeping starts empty on each paint, before the classic map places its
            // texts.
            drawsettings.textLabels = new Area(new Rectangle(0, 0, 0, 0));
            drawsettings.textLabelCount = 0;
            MapList.getInstance().drawClassicMap(g2, drawsettings);
        }

        // Routes come after the map layers so they lie on top.
        for (Day day : tour.getDays()) {
            day.draw(g2, drawsettings, false, true);
        }

        Color oldcolor = g.getColor();
        Font oldfont = g.getFont();
        g2.setFont(copyrightFont);
        g2.setColor(Color.GRAY);
        String copyRightText = String.format("%s %4d", TPStrings.get("COMMON_COPYRIGHT_MAP"), Calendar.getInstance().get(Calendar.YEAR));
        double textwidth = g2.getFontMetrics(g2.getFont()).stringWidth(copyRightText);
        // Right-aligned 10 px in from the right and bottom: width 512 and a text 80 px wide give x
        // = 422, and height 300 gives baseline y = 290.
        g2.drawString(copyRightText, (float) (width - textwidth - 10), (int) (height - 10));
        g2.setFont(oldfont);
        g2.setColor(oldcolor);
        // Puts back the caller's antialiasing hint that was overridden at the start.
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntiAliasingHint);
    }


    @Override
    public double getBorderFac() {
        // Adds 10 % of the tour extent on each side before aspect fitting: a width of 2 degrees
        // grows to 2.4.
        return 0.1f;
    }
}
