/*
 * Colour scheme for slope values that gives the ColorScheme base class its own colour table and
 * draws legend scales from the resulting colours. Both print methods sample getColor once per
 * pixel along the bar. They then add black ticks every 1 unit and labelled ticks every 5 units,
 * and restore the caller's colour. getImageVertical renders the vertical legend into a fresh RGB
 * image.
 */
package de.elbelio.tourenplaner.common.tour;

import de.elbelio.tourenplaner.common.util.ColorScheme;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;

public class GradientColorScheme extends ColorScheme {

    public GradientColorScheme() {
        super();
        mode = 1;
    }

    /**
     * Each row holds four values, with the first column ascending; getHeightSteps hands the table
     * to the base class, which decides how rows map values to colours.
     */
    private static final short[][] heightSteps = {
            {-100, 115, 185, 100},
            {2, 146, 200, 93},
            {3, 182, 219, 89},
            {4, 217, 236, 83},
            {5, 255, 255, 77},
            {6, 255, 228, 71},
            {7, 255, 199, 66},
            {8, 255, 167, 60},
            {9, 255, 135, 54},
            {10, 255, 102, 49},
            {11, 255, 67, 43},
            {12, 244, 36, 36},
            {13, 204, 31, 31},
            {14, 162, 25, 25},
            {15, 120, 20, 20},
            {18, 73, 13, 13},
            {21, 22, 7, 7},
            {24, 0, 0, 0}};
    final DecimalFormat fmt = new DecimalFormat("#0");

    @Override
    protected short[][] getHeightSteps() {
        return heightSteps;
    }

    @Override
    protected double getMinHeight() {
        return -1000d;
    }

    public void print(Graphics2D g2, int width, int height) {
        // The default legend covers slopes 0 to 20.
        print(g2, width, height, 0d, 20d);
    }

    /**
     * paints a horizontal scale bar for gradient color interpretation
     */
    public void print(Graphics2D g2, int width, int height, double min, double max) {
        Color oldcolor = g2.getColor();
        Paint oldpaint = g2.getPaint();
        g2.setPaint(Color.white);
        g2.setBackground(Color.white);
        g2.fill3DRect(0, 0, width, height, true);
        g2.setPaint(oldpaint);

        // The bar fills the area inside these margins, with the bottom margin left for ticks and
        // labels; width must exceed 40 px for a positive pixel scale.
        int topmargin = 10;
        int bottommargin = 40;
        int leftmargin = 20;
        int rightmargin = 20;

        double xrange = max - min;
        int netwidth = width - leftmargin - rightmargin;
        // Value per pixel column; e.g. width 440, range 0..20: netwidth 400, xscale 0.05, so
        // column 100 shows value 5.
        double xscale = xrange / netwidth;
        for (int i = 0; i <= netwidth; i++) {
            double val = min + i * xscale;
            Color col = getColor(val);
            System.out.println("printing val " + val + " : " + col);
            g2.setPaint(col);
            g2.setColor(col);
            g2.draw(new Line2D.Double(leftmargin + i, height - bottommargin, leftmargin + i, topmargin));
        }
        g2.setColor(Color.black);
        for (double gradient = min; gradient <= max; gradient += 1d) {
            // Inverse of the colour mapping, so each tick lands on the column showing that value;
            // e.g. 5 / 0.05 = pixel 100.
            int x = (int) ((gradient - min) / xscale);
            g2.draw(new Line2D.Double(leftmargin + x, height - bottommargin + 8, leftmargin + x, height - bottommargin));
        }
        for (double gradient = min; gradient <= max; gradient += 5d) {
            String s = fmt.format(gradient) + " %";
            int x = (int) ((gradient - min) / xscale);
            // Half the text width, so the label is centred under its tick.
            double textwidth = g2.getFontMetrics(g2.getFont()).stringWidth(s) / 2d;
            g2.draw(new Line2D.Double(leftmargin + x, height - bottommargin + 15, leftmargin + x, height - bottommargin));
            g2.drawString(s, (int) (leftmargin + x - textwidth), height - bottommargin + 30);
        }
        g2.setColor(oldcolor);
    }

    /**
     * paints a vertical scale bar for gradient color interpretation
     */
    public void printVertical(Graphics2D g2, int width, int height, double min, double max) {
        Color oldcolor = g2.getColor();
        Paint oldpaint = g2.getPaint();
        g2.setPaint(Color.white);
        g2.setBackground(Color.white);
        // The fill reaches 10 px beyond the requested size on both axes.
        g2.fill3DRect(0, 0, width + 10, height + 10, true);
        g2.setPaint(oldpaint);

        int topmargin = 70;
        int bottommargin = 40;
        int leftmargin = 10;
        int rightmargin = 40;

        double yrange = max - min;
        int netheight = height - topmargin - bottommargin;
        // Value per pixel row, counted upward from the bottom margin; e.g. height 310, range
        // 0..20: netheight 200, yscale 0.1, so value 5 sits 50 px above the base line.
        double yscale = yrange / netheight;
        for (int i = 0; i <= netheight; i++) {
            double val = min + i * yscale;
            Color col = getColor(val);
            g2.setPaint(col);
            g2.setColor(col);
            g2.draw(new Line2D.Double(leftmargin, height - bottommargin - i, width - rightmargin, height - bottommargin - i));
        }
        g2.setColor(Color.black);
        for (double gradient = min; gradient <= max; gradient += 1d) {
            int x = (int) ((gradient - min) / yscale);
            g2.draw(new Line2D.Double(width - rightmargin, height - bottommargin - x, width - rightmargin + 6, height - bottommargin - x));
        }
        // This font stays set on g2 after return; only the colour is restored.
        g2.setFont(new Font("SansSerif", Font.PLAIN, 9));
        for (double gradient = min; gradient <= max; gradient += 5d) {
            String s = fmt.format(gradient) + " %";
            int x = (int) ((gradient - min) / yscale);
            g2.draw(new Line2D.Double(width - rightmargin, height - bottommargin - x, width - rightmargin + 8, height - bottommargin - x));
            g2.drawString(s, width - rightmargin + 10, height - bottommargin - x + 5);
        }
        g2.setColor(oldcolor);
    }

    public BufferedImage getImageVertical(int width, int height, double min, double max) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = (Graphics2D) (img.createGraphics());
        printVertical(g2, width, height, min, max);
        // The image keeps the drawn pixels after the graphics context is released.
        g2.dispose();
        return img;
    }
}
