/*
 * Holds a named marker and draws its name as a label in a bordered white box next to a given
 * screen point; the position value decides whether the box is lifted above that point.
 */
package de.elbelio.tourenplaner.common.tour;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;

public class VideoMarker {

    private final String name;
    private final double distance;
    private final Point2D.Double pos;
    private int position;

    public VideoMarker(String name, Point2D.Double pos, double distance, int position) {
        this.name = name;
        this.pos = pos;
        // Stores the argument times 1000, e.g. 2.5 becomes 2500.0.
        this.distance = distance * 1000;
        this.position = position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void draw(Graphics2D g2, Point2D srcpos) {
        double textwidth = ((double) g2.getFontMetrics(g2.getFont()).stringWidth(name)) / 2.0;
        double textheight = (double) g2.getFontMetrics(g2.getFont()).getHeight();

        // textwidth is half the string width, so the text is centred on the point shifted 5 pixels
        // right.
        double x = srcpos.getX() + 5.0 - 1 * textwidth;
        double y = srcpos.getY() + textheight;
        
        double positionXMOffset = 0.0;
        double positionYOffset = 0.0;
        // Position 3 lifts the label by two text heights, e.g. 32 pixels for a 16-pixel font.
        if(position == 3) {
        	positionYOffset = 2*textheight;
        }
        int margin = 4;
        g2.setColor(Color.darkGray);
        g2.fillRect((int)(x-margin+positionXMOffset),(int) (y - textheight + 4 - margin - positionYOffset), (int) (2 * textwidth + 2 * margin), (int) ( textheight + 2*margin));
        // The white box is one pixel smaller on each side than the dark-grey one, which leaves a
        // one-pixel dark border, so the fills must run in this order.
        margin--;
        g2.setColor(Color.white);
        g2.fillRect((int)(x-margin+positionXMOffset),(int) (y - textheight + 4 - margin - positionYOffset), (int) (2 * textwidth + 2 * margin), (int) ( textheight + 2*margin));

        g2.setColor(Color.BLACK);
        g2.drawString(name, (float) (x+positionXMOffset), (float) (y-positionYOffset));

    }

}
