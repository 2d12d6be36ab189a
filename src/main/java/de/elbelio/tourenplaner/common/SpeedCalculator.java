/*
 * Estimates riding speed from road gradient with a piecewise curve, draws that curve, and turns a
 * path's gradient into a travel time. The constructor derives every curve coefficient once from
 * the three speeds. estimateSpeed picks a piece by gradient, and both print and estimateDuration
 * call it repeatedly. After construction the object keeps no changing state.
 */
package de.elbelio.tourenplaner.common;

import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Pathlike;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.text.DecimalFormat;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * calculates estimated speeds from gradients
 */
public class SpeedCalculator {
    private static final Logger LOG = LoggerFactory.getLogger(SpeedCalculator.class);
    final double flatSpeed;
    final double climbSpeed;
    /**
     * Climb rate in vertical km per hour; dividing it by a gradient fraction gives horizontal km/h
     * on steep climbs.
     */
    final double climbSpeed2;
    final double descentSpeed;
    /**
     * Gradient as a fraction, not %, where the linear piece hands over to the hyperbola
     * climbSpeed2/gradient.
     */
    final double flatGradientLimit;
    final double slope;
    double cubicCoefficient;
    final double quadraticCoefficient;
    final double linearCoefficient;
    final double intercept;
    /**
     * Gradient fraction (-20%) below which the speed is held at descentSpeed; the cubic piece
     * covers the range from here up to zero.
     */
    final double MIN_GRADIENT_FIX = -0.2;
    final DecimalFormat fmt = new DecimalFormat("0.0#");
    final DecimalFormat fmt2 = new DecimalFormat("0.##");

    /**
     * constructor
     * @param flatSpeed speed on flat roads in km/h
     * @param climbSpeed climb rate in Hm/h
     * @param descentSpeed speed on descents in km/h
     */
    public SpeedCalculator(double flatSpeed, double climbSpeed, double descentSpeed) {
        this.flatSpeed = flatSpeed;
        this.climbSpeed = climbSpeed;
        this.descentSpeed = descentSpeed;
        climbSpeed2 = climbSpeed / 1000; // vertical km/h
        // Both pieces give flatSpeed/2 at this gradient. Example: flat 20 km/h and climb 1000 Hm/h
        // give climbSpeed2 1 and a limit of 2*1/20 = 0.1 (10%), where 20 - 0.1*100 = 10 and 1/0.1
        // = 10.
        flatGradientLimit = 2 * climbSpeed2 / flatSpeed;
        // Chosen so the line also matches the hyperbola's slope -climbSpeed2/g² at the limit: with
        // the numbers above, -400/4 = -100 and -1/0.01 = -100, so the curve bends without a kink.
        slope = -flatSpeed * flatSpeed / (4 * climbSpeed2);
        // the descent polynomial meets the flat part at zero gradient with flatSpeed and the same slope
        intercept = flatSpeed;
        linearCoefficient = slope;
        // descent function with a+bx-cx^3
        cubicCoefficient = (descentSpeed - flatSpeed - 0.5 * slope * MIN_GRADIENT_FIX)
                / (MIN_GRADIENT_FIX * MIN_GRADIENT_FIX * MIN_GRADIENT_FIX);
        // Together with the quadratic coefficient, the factor -2 makes the polynomial reach
        // exactly descentSpeed at MIN_GRADIENT_FIX with zero slope, so it joins the constant piece
        // smoothly. Example with flat 20, slope -100 and descent 50: cubic (30-10)/(-0.008)*-2 =
        // 5000, quadratic 1500-250 = 1250, P(-0.2) = -40+50+20+20 = 50 and P'(-0.2) = 600-500-100
        // = 0.
        cubicCoefficient *= -2.;
        // we know: (flatspeed + 0.5slope*min_gradient_fix) and climbspeed,
        // and especially the slope, which must just be equal at this point!
        quadraticCoefficient = -1.5 * cubicCoefficient * MIN_GRADIENT_FIX - 0.5 * slope / MIN_GRADIENT_FIX;
    }

    /**
     * estimates a realistic speed for a given gradient.
     * @param gradient in %
     * @return speed in km/h
     */
    public double estimateSpeed(double gradient) {
        // Converts % to the fraction the coefficients were built for, e.g. 5 becomes 0.05.
        gradient /= 100;
        double speed;
        // Branches are tested from the lowest gradient up. Exactly 0 falls into the linear piece
        // and gives flatSpeed, and exactly flatGradientLimit still uses the line. Example (flat
        // 20, climb 1000, descent 50): -30% gives 50, -10% gives -5+12.5+10+20 = 37.5, 5% gives
        // 15, and 20% gives 1/0.2 = 5 km/h.
        if (gradient < MIN_GRADIENT_FIX) {
            // very negative gradient: constant speed
            speed = descentSpeed;
        } else if (gradient < 0) {
            // negative gradient: polynomial increase
            speed = cubicCoefficient * Math.pow(gradient, 3) +
                    quadraticCoefficient * gradient * gradient +
                    linearCoefficient * gradient +
                    intercept;
        } else if (gradient <= flatGradientLimit) {
            // positive gradient: linear decrease
            speed = flatSpeed + gradient * slope;
        } else {
            // very positive gradient, hyperbolic decrease
            speed = climbSpeed2 / gradient;
        }
        return speed;
    }

    /**
     * Draws the speed curve for gradients from -20% to +20% into a width x height area: grey grid,
     * ticked and labelled axes, then the curve in red. The y range runs from 0 to the largest
     * rounded speed at whole-percent gradients. The vertical axis stands at zero gradient
     * (xCenter), not at the left margin.
     */
    public void print(Graphics2D g2, int width, int height) {
        final double topmargin = 10.0; // in pixels
        final double bottommargin = 30.0; // in pixels
        final double leftmargin = 20.0; // in pixels
        final double rightmargin = 10.0; // in pixels
        double minX = -20;
        double maxX = 20;
        double minY = 0;
        double maxY = 0;
        for (int i = -20; i <= 20; i++) {
            // Rounding speed+0.5 leaves headroom above each sampled speed: 49.7 becomes
            // round(50.2) = 50, and 50 becomes 51. maxY starts at 0, so it is never negative.
            maxY = Math.max(maxY, Math.round(estimateSpeed(i) + 0.5));
        }
        // Tick spacing depends on the range: above 10 km/h, major ticks fall every 5 and minor
        // every 1; otherwise every 2 and 0.5.
        final double majorYTicks = (maxY > 10) ? 5.0 : 2.0;
        final double minorYTicks = (maxY > 10) ? 1.0 : 0.5;
        final double majorXTicks = 5.0;
        final double minorXTicks = 1.0;
        // Too small an area draws nothing. The check comes after maxY is found but before any
        // clearing or drawing.
        if (width < 50 || height < 60) return;
        // Pixels per percent inside the margins; width 420 gives (420-30)/40 = 9.75.
        final double xScale = (width - leftmargin - rightmargin) / (maxX - minX);
        final double yScale = (height - topmargin - bottommargin) / (maxY - minY);
        g2.clearRect(0, 0, width, height);
        g2.setColor(Color.black);
        g2.setStroke(new BasicStroke(1));
        double xNextTick = minX;
        double xLastTick = 0;
        double xPreviousTick = 0;
        double yNextTick = 0;
        double yLastTick = 0;
        double yPreviousTick = 0;
        // Pixel x of zero gradient; the same example gives 20 + 20*9.75 = 215. Tick offsets below
        // are measured from here.
        double xCenter = leftmargin - minX * xScale;
        // vertical grid lines
        g2.setColor(Color.lightGray);
        // The 0.0001 tolerance keeps the tick at maxX even if repeated addition drifts slightly
        // below it.
        for (xNextTick = minX; xNextTick <= maxX + 0.0001; xNextTick += majorXTicks) {
            double x = xNextTick * xScale;
            g2.draw(new Line2D.Double(xCenter + x, height - bottommargin, xCenter + x, topmargin));
        }
        g2.setColor(Color.black);
        // minor x-ticks
        for (xNextTick = minX; xNextTick <= maxX + 0.0001; xNextTick += minorXTicks) {
            double x = xNextTick * xScale;
            g2.draw(new Line2D.Double(xCenter + x, height - bottommargin,
                    xCenter + x, height - bottommargin + 2));
        }
        // major x-ticks
        for (xNextTick = minX; xNextTick <= maxX + 0.0001; xNextTick += majorXTicks) {
            double x = xNextTick * xScale;
            g2.draw(new Line2D.Double(xCenter + x, height - bottommargin,
                    xCenter + x, height - bottommargin + 5));
            // Only increasing positive offsets pass, so after the loop xLastTick and xPreviousTick
            // hold the two rightmost major ticks (20 and 15 here).
            if (x > xLastTick) {
                xPreviousTick = xLastTick;
                xLastTick = x;
            }
            String s = fmt2.format(xNextTick);
            double textwidth = g2.getFontMetrics(g2.getFont()).stringWidth(s);
            g2.drawString(s, (int) (xCenter + x - textwidth / 2),
                    (int) (height - bottommargin + 18));
        }
        // The unit label goes midway between those two ticks, below the axis. It is skipped unless
        // at least two positive ticks exist.
        if (xPreviousTick > 0) {
            final double x = (xLastTick + xPreviousTick) / 2;
            String s = "(%)";
            double textwidth = g2.getFontMetrics(g2.getFont()).stringWidth("(%)");
            g2.drawString(s, (int) (xCenter + x - textwidth / 2),
                    (int) (height - bottommargin + 18));
        }
        // horizontal y grid lines
        g2.setColor(Color.lightGray);
        for (yNextTick = minY; yNextTick <= maxY + 0.0001; yNextTick += majorYTicks) {
            double y = yNextTick * yScale;
            g2.draw(new Line2D.Double(leftmargin, height - bottommargin - y,
                    width - rightmargin, height - bottommargin - y));
        }
        // minor y-ticks
        g2.setColor(Color.black);
        for (yNextTick = minY; yNextTick <= maxY + 0.0001; yNextTick += minorYTicks) {
            double y = yNextTick * yScale;
            g2.draw(new Line2D.Double(xCenter - 2, height - bottommargin - y,
                    xCenter, height - bottommargin - y));
        }
        // major y-ticks
        for (yNextTick = minY; yNextTick <= maxY + 0.0001; yNextTick += majorYTicks) {
            double y = yNextTick * yScale;
            g2.draw(new Line2D.Double(xCenter - 5, height - bottommargin - y,
                    xCenter, height - bottommargin - y));
            // The same tracking for the y axis: the two highest major ticks frame the (km/h)
            // label.
            if (y > yLastTick) {
                yPreviousTick = yLastTick;
                yLastTick = y;
            }
            String s = fmt2.format(yNextTick);
            double textwidth = g2.getFontMetrics(g2.getFont()).stringWidth(s);
            // Labels are right-aligned 8 pixels left of the zero-gradient axis; the +4 lowers the
            // baseline so the text centres on its tick.
            g2.drawString(s, (int) (xCenter - 8 - textwidth + 0.5),
                    (int) (height - bottommargin - y + 4));
        }
        if (yPreviousTick > 0) {
            final double y = (yLastTick + yPreviousTick) / 2;
            String s = "(km/h)";
            double textwidth = g2.getFontMetrics(g2.getFont()).stringWidth("(km/h)");
            g2.drawString(s, (int) (xCenter - 6 - textwidth + 0.5),
                    (int) (height - bottommargin - y + 4));
        }
        // coordinate axes
        g2.draw(new Line2D.Double(xCenter, height - bottommargin,
                xCenter, topmargin));
        g2.draw(new Line2D.Double(leftmargin, height - bottommargin,
                width - rightmargin, height - bottommargin));
        // Closes the plot area along the top margin.
        g2.draw(new Line2D.Double(leftmargin, topmargin,
                width - rightmargin, topmargin));

        // plot function
        g2.setColor(Color.red);
        // Double.MAX_VALUE marks that there is no previous point yet. The first pass only records
        // a point; each later pass draws a segment from the previous sample, in steps of 0.1%.
        double y = Double.MAX_VALUE;
        double x = minX;
        for (double xnext = minX; xnext < maxX + 0.0001; xnext += 0.1) {
            double ynext = estimateSpeed(xnext);
            if (y < 100000000)
                g2.draw(new Line2D.Double(xCenter + x * xScale, height - bottommargin - y * yScale,
                        xCenter + xnext * xScale, height - bottommargin - ynext * yScale));
            x = xnext;
            y = ynext;
        }
        // Leaves the colour black for the caller's later drawing.
        g2.setColor(Color.black);
    }

    /**
     * estimate the duration of a path without fullroutedata
     * @param path    the path itself
     * @param start   the start point
     * @return the duration in milliseconds
     */
    public int estimateDuration(Pathlike path, Landmark start) {
        double duration = 0;
        DecimalFormat fmt = new DecimalFormat("0.0");
        // Path length in km; its size selects the branch below.
        double len = path.lengthInKmPrecise();
        // very short paths: use the mean gradient over the whole path
        if (len < 0.1) {
            // Paths under 100 m use one mean gradient. Example: 50 m with 2 Hm of climb gives 4%;
            // with flat 20 and climb 1000 Hm/h that is 16 km/h = 4.44 m/s, so 11.25 s, returned as
            // 11250 ms.
            len *= 1000; // km -> m
            double climb = path.getClimb(start);
            double gradient = 100 * climb / (double) len;
            // Dividing by 3.6 turns km/h into m/s, so len/speed is in seconds.
            double speed = estimateSpeed(gradient) / 3.6;
            duration = len / speed;
            LOG.debug("xpath {}; {} Hm; {} m; {} %; {} m/s; {} km/h; {} s;", path.getId(), fmt.format(climb), fmt.format(len), fmt.format(gradient),
                    fmt.format(speed), fmt.format(3.6 * speed), fmt.format(duration));
        } else {
            // sum up the times of the sections of the gradient profile
            List<double[]> gradients = path.getGradientProfile(len, start, 0.1, true);
            // Element 0 of each entry is divided by a speed in m/s, and element 1 is passed as a
            // gradient in %. Entries are therefore read as a section length in metres and its
            // gradient.
            for (double[] gradient : gradients) {
                double speed = estimateSpeed(gradient[1]) / 3.6;
                double time = gradient[0] / speed;
                duration += time;
            }
        }
        // Seconds to milliseconds; the cast drops fractions of a millisecond.
        return (int) (duration * 1000);
    }
}
