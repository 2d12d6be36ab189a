/*
 * Immutable slice of a height profile between two positions, holding start and end heights, a
 * slope and two flags. The slope is either passed in or derived by calcGradient from the height
 * change and the absolute distance between the positions.
 */
package de.elbelio.tourenplaner.common.tour;

public class GradientProfileSection {
    final double begin, end, startheight, endheight, gradient;
    final boolean incomplete, hasDetailedHeight;

    public GradientProfileSection(double begin, double end, double startheight, double endheight, boolean hasDetailedHeight) {
        // incomplete defaults to false.
        this(begin, end, startheight, endheight, hasDetailedHeight, false);
    }

    public GradientProfileSection(double begin, double end, double startheight, double endheight, boolean hasDetailedHeight, boolean incomplete) {
        this(begin, end, startheight, endheight, calcGradient(begin, end, startheight, endheight), hasDetailedHeight, incomplete);
    }

    /**
     * Takes the gradient as given, without checking it against the heights.
     */
    public GradientProfileSection(double begin, double end, double startheight, double endheight, double gradient, boolean hasDetailedHeight, boolean incomplete) {
        super();
        this.begin = begin;
        this.end = end;
        this.startheight = startheight;
        this.endheight = endheight;
        this.gradient = gradient;
        this.incomplete = incomplete;
        this.hasDetailedHeight = hasDetailedHeight;
    }

    public double getBegin() {
        return begin;
    }

    public double getEnd() {
        return end;
    }

    public double getStartheight() {
        return startheight;
    }

    public double getEndheight() {
        return endheight;
    }

    public boolean isIncomplete() {
        return this.incomplete;
    }

    /**
     * Signed, so negative when end lies before begin, unlike the absolute distance calcGradient
     * uses.
     */
    public double getLength() {
        return this.end - this.begin;
    }

    public double getGradient() {
        return this.gradient;
    }

    static double calcGradient(double begin, double end, double startheight, double endheight) {
        double len = Math.abs(end - begin);
        // A near-zero distance yields a flat 0 instead of dividing by it.
        if (len < 0.00000001d) return 0;
        // With heights in metres and positions in kilometres this is percent: a 100 m rise over 1
        // km gives 100 / 1 / 10 = 10. The sign follows only the height change, whatever the order
        // of begin and end.
        double ret = (endheight - startheight) / len / 10d;
        return ret;
    }

    /**
     * true if at least one of the trkpoints within this range has exact height data (not interpolated)
     */
    public boolean isHasDetailedHeight() {
        return this.hasDetailedHeight;
    }

    @Override
    public String toString() {
        return "GradientProfileSection{" +
                "begin=" + begin +
                ", end=" + end +
                ", startheight=" + startheight +
                ", endheight=" + endheight +
                ", gradient=" + gradient +
                ", incomplete=" + incomplete +
                ", hasDetailedHeight=" + hasDetailedHeight +
                '}';
    }
}
