/*
 * Represents a section of another path between two landmarks without copying that path's points.
 * ForwardingPoints is a read-only list over the original points: its first and last elements are
 * the landmark positions, and its middle elements are the original points strictly between two
 * border indices. splitIntoDelegatings walks the original points, adding up real distances to find
 * where a split distance falls, and builds two adjoining sections. Splitting a SplitPath again
 * refers back to that parent's own original path and distances. Name, author, priority and state
 * are read from the original path; the restriction flags take the larger of the section's value
 * and the original's value.
 */
package de.elbelio.tourenplaner.common.map;

import com.google.common.collect.ForwardingList;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Ordering;

import de.elbelio.tourenplaner.common.util.CoordinateUtils;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A section of another path, delegating to the points of that original path.
 */
public class SplitPath extends Pathlike {

    private static final Logger LOG = LoggerFactory.getLogger(SplitPath.class);

    /**
     * splitIntoDelegatings passes the parent's own originalPath when the parent is a SplitPath, so
     * repeated splits point at the same path instead of nesting sections inside sections.
     */
    public final Pathlike originalPath;

    /**
     * Taken from MapObjectIDProvider in the constructor, so each section gets its own id even when
     * it covers the same range as another section.
     */
    final long id;
    final ForwardingPoints forwardingPoints;
    /**
     * startDist and endDist are distances along originalPath, not along this section; the
     * constructor sets calculatedLen to their difference instead of summing the point distances.
     */
    public final double startDist;
    public final double endDist;

    /**
     * Read-only view on a slice of the original points, with the given landmarks' positions as first and last element.
     */
    static class ForwardingPoints extends ForwardingList<Position3D> {

        private final List<Position3D> originalPoints;
        /**
         * The original point at startOutOrBorderIndex is replaced by firstEnd's position, so the
         * interior begins at startOutOrBorderIndex + 1; likewise the point at endOutOrBorderIndex
         * is replaced by lastEnd, so the interior ends at endOutOrBorderIndex - 1.
         */
        private final int startOutOrBorderIndex;
        private final int endOutOrBorderIndex;
        private final Landmark firstEnd;
        private final Landmark lastEnd;
        private final int size;

        ForwardingPoints(List<Position3D> originalPoints, int startOutOrBorderIndex, int endOutOrBorderIndex, Landmark firstEnd,
                Landmark lastEnd) {
            this.originalPoints = originalPoints;
            this.startOutOrBorderIndex = startOutOrBorderIndex;
            this.endOutOrBorderIndex = endOutOrBorderIndex;
            this.firstEnd = firstEnd;
            this.lastEnd = lastEnd;
            // Two landmark ends plus the interior count, which is clamped at zero. Example:
            // borders 3 and 7 give interior points 4, 5 and 6, so size 5. Borders 3 and 4 give
            // size 2, which holds only the two landmarks.
            size = 2 + Math.max(0, endOutOrBorderIndex - 1 - startOutOrBorderIndex);
        }

        @Override
        protected List<Position3D> delegate() {
            return originalPoints;
        }

        @Override
        public int size() {
            return size;
        }

        @Override
        public Position3D get(int index) {
            // Index 0 is checked before the last index, so a size-2 view maps index 0 to firstEnd
            // and index 1 to lastEnd.
            if (index == 0) {
                return firstEnd.getPosition();
            } else {
                final int last = size - 1;
                if (index == last) {
                    return lastEnd.getPosition();
                } else if (index > last) {
                    throw new IndexOutOfBoundsException();
                }
            }
            // An interior index i maps to original index i + startOutOrBorderIndex. For example,
            // with start border 3, view index 1 reads original point 4.
            int superIndex = index + startOutOrBorderIndex;
            // Checked against the delegate's full size, and the message includes toString, which
            // shows the slice range.
            if (superIndex >= super.size()) {
                throw new IndexOutOfBoundsException(index + "+" + startOutOrBorderIndex
                        + "=" + superIndex + " >= " + super.size() + " in " + this);
            }
            return super.get(superIndex);
        }

        /**
         * All mutators throw, because the view only exposes the points of the original path.
         */
        @Override
        public void add(int index, Position3D element) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean addAll(int index, Collection<? extends Position3D> elements) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean add(Position3D element) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean addAll(Collection<? extends Position3D> elements) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean remove(Object element) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean removeAll(Collection<?> elements) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean retainAll(Collection<?> elements) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void clear() {
            throw new UnsupportedOperationException();
        }

        /**
         * The standard* helpers work through this class's size() and get(), not the delegate's, so
         * searches see only the slice with the landmark positions at its ends.
         */
        @Override
        public boolean contains(Object element) {
            return standardContains(element);
        }

        @Override
        public boolean containsAll(Collection<?> elements) {
            return standardContainsAll(elements);
        }

        @Override
        public int indexOf(Object element) {
            return standardIndexOf(element);
        }

        @Override
        public int lastIndexOf(Object element) {
            return standardLastIndexOf(element);
        }

        /**
         * Overridden as well so that iteration, which the standard helpers and toArray rely on,
         * follows the slice rather than the full delegate.
         */
        @Override
        public Iterator<Position3D> iterator() {
            return standardListIterator();
        }

        @Override
        public ListIterator<Position3D> listIterator() {
            return standardListIterator();
        }

        @Override
        public ListIterator<Position3D> listIterator(int index) {
            return standardListIterator(index);
        }

        @Override
        public Position3D remove(int index) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Position3D set(int index, Position3D element) {
            throw new UnsupportedOperationException();
        }

        @Override
        public List<Position3D> subList(int fromIndex, int toIndex) {
            return standardSubList(fromIndex, toIndex);
        }

        @Override
        public String toString() {
            // Shows the inclusive interior range and the original size; for example, borders 3 and
            // 7 over ten points print "[s+4-6+e](of:10)".
            return "[s+" + (startOutOrBorderIndex + 1) + "-" + (endOutOrBorderIndex - 1) + "+e](of:" + super.size() + ")";
        }

        @Override
        public boolean equals(Object object) {
            return standardEquals(object);
        }

        @Override
        public int hashCode() {
            return standardHashCode();
        }

        @Override
        public Object[] toArray() {
            // Iterables.toArray iterates this view, so the result has the slice's size and a
            // Position3D component type.
            return Iterables.toArray(this, Position3D.class);
        }

        @Override
        public <T> T[] toArray(T[] array) {
            // A new Position3D array is allocated when the given one is too short; otherwise the
            // slice is written into the front of the given array.
            int len = size();
            if (array.length < len) {
                array = (T[]) Array.newInstance(Position3D.class, len);
            }
            for (int i = 0; i < len; i++) {
                array[i] = (T) get(i);
            }
            return array;
        }
    }

    SplitPath(Pathlike originalPath, final double startDist, final double endDist,
            int startOutOrBorderIndex, int endOutOrBorderIndex, Landmark first, Landmark last) {
        // The id is taken before the end index is checked, so an id is used up even when the
        // constructor throws.
        long nextPathID = MapObjectIDProvider.getNextPathID();
        forwardingPoints = new ForwardingPoints(originalPath.getPoints(), startOutOrBorderIndex, endOutOrBorderIndex, first, last);
        // Only the end border is checked against the original's size here; the start border is not
        // checked at this point.
        if (endOutOrBorderIndex >= originalPath.getPoints().size()) {
            throw new IndexOutOfBoundsException("end too long");
        }
        this.id = nextPathID;
        this.originalPath = originalPath;
        this.startDist = startDist;
        this.endDist = endDist;
        setStartPoint(first);
        setEndPoint(last);
        this.calculatedLen = endDist - startDist;
    }

    /**
     * Holds the two halves of one split: first runs from the parent's start to the split mark, and
     * second runs from the split mark to the parent's end.
     */
    static class SplitPair {

        public final SplitPath first;
        public final SplitPath second;

        SplitPair(SplitPath first, SplitPath second) {
            this.first = first;
            this.second = second;
        }

    }

    /**
     * Splits the given path at the given distance (in meters from the path's start) into two paths delegating to
     * the points of the original path.
     *
     * @param parentPath
     * @param splitMark
     * @param distanceFromStartOfParent
     * @return new order {@linkplain SplitPair#first first} - {@linkplain SplitPair#second second}
     */
    static SplitPair splitIntoDelegatings(Pathlike parentPath,
            SplitLandmark splitMark, double distanceFromStartOfParent) {
        Pathlike originalPath;
        double startDistanceInOriginal;
        double endDistanceInOriginal;
        int startOutOrBorderIndexBoth;
        int endOutOrBorderIndexBoth;
        // A split parent contributes its root path, its distance range and its borders. A plain
        // path spans 0 to its estimated length and uses border indices 0 and size - 1.
        if (parentPath instanceof SplitPath) {
            final SplitPath parent = (SplitPath) parentPath;
            originalPath = parent.originalPath;
            startDistanceInOriginal = parent.startDist;
            endDistanceInOriginal = parent.endDist;
            startOutOrBorderIndexBoth = parent.forwardingPoints.startOutOrBorderIndex;
            endOutOrBorderIndexBoth = parent.forwardingPoints.endOutOrBorderIndex;
        } else {
            originalPath = parentPath;
            startDistanceInOriginal = 0;
            endDistanceInOriginal = parentPath.estimateLength(false, false);
            startOutOrBorderIndexBoth = 0;
            endOutOrBorderIndexBoth = parentPath.getPoints().size() - 1;
        }

        int firstAfterSplit;
        {
            // Distances are measured from the parent's start landmark rather than from the
            // original point at the start border, because a split start landmark can lie between
            // original points.
            Position3D prev = parentPath.getStartPoint().getPosition();
            List<Position3D> originalPoints = originalPath.getPoints();
            double lenAcc = 0;
            // Stops at the first interior point whose accumulated distance reaches the split
            // distance; if none does, firstAfterSplit ends equal to the end border. Example:
            // interior points at 40 m and 90 m with a split at 60 m give firstAfterSplit = 2.
            for (firstAfterSplit = startOutOrBorderIndexBoth + 1; firstAfterSplit < endOutOrBorderIndexBoth; firstAfterSplit++) {
                Position3D cur = originalPoints.get(firstAfterSplit);
                double len = CoordinateUtils.getRealDistance(prev, cur);
                prev = cur;
                // A NaN segment length adds nothing, so the walk continues past points whose
                // distance cannot be computed.
                if (!Double.isNaN(len)) {
                    lenAcc += len;
                }
                if (lenAcc >= distanceFromStartOfParent) {
                    break;
                }
            }
            // Continuing the example, borders 0 and 2 give the first section the points start
            // landmark, point 1 and split mark. Its distance range ends at the parent's start
            // distance plus the split distance.
            SplitPath first = new SplitPath(originalPath, startDistanceInOriginal, startDistanceInOriginal + distanceFromStartOfParent,
                    startOutOrBorderIndexBoth, firstAfterSplit, parentPath.getStartPoint(), splitMark);
            // By default the second section's interior begins at firstAfterSplit; in the example,
            // borders 1 and 3 give split mark, point 2 and end landmark.
            int lastBeforeSecond = firstAfterSplit - 1;
            if (lastBeforeSecond >= 0) {
                // When the split mark sits exactly on that original point, the border moves onto
                // it so the point is not repeated right after the mark. In the example, border 2
                // then leaves the second section with only its two ends.
                if (originalPoints.get(firstAfterSplit).equals(splitMark.getPosition())) {
                    lastBeforeSecond = firstAfterSplit;
                }
            }
            SplitPath second = new SplitPath(originalPath, startDistanceInOriginal + distanceFromStartOfParent, endDistanceInOriginal,
                    lastBeforeSecond, endOutOrBorderIndexBoth, splitMark, parentPath.getEndPoint());
            return new SplitPair(first, second);
        }
    }

    @Override
    public int getHeightmode() {
        return originalPath.getHeightmode();
    }

    /**
     * NaN marks "not yet computed". Both values are computed lazily over the view, so the landmark
     * positions at the ends are included, and they are cached from then on.
     */
    double maxHeight = Double.NaN, minHeight = Double.NaN;

    @Override
    public double getMaxheight() {
        if (Double.isNaN(maxHeight)) {
            maxHeight = getPoints().stream().map(Position3D::getZ).max(Ordering.natural()).orElse(0.0);
        }
        return maxHeight;
    }

    @Override
    public double getMinheight() {
        if (Double.isNaN(minHeight)) {
            minHeight = getPoints().stream().map(Position3D::getZ).min(Ordering.natural()).orElse(0.0);
        }
        return minHeight;
    }

    /**
     * A flag set on either the section or the original wins; for example, own 0 and original 1
     * return 1.
     */
    @Override
    public short getOneWay() {
        return (short) Math.max(super.getOneWay(), originalPath.getOneWay());
    }

    @Override
    public short getForbidden() {
        return (short) Math.max(super.getForbidden(), originalPath.getForbidden());
    }

    @Override
    public short getCobblestone() {
        return (short) Math.max(super.getCobblestone(), originalPath.getCobblestone());
    }

    @Override
    public short getFerry() {
        return (short) Math.max(super.getFerry(), originalPath.getFerry());
    }

    /**
     * Widens the section to the original path's end: the start and start border stay, the end
     * distance becomes getLaenge(), and the last original index becomes the end border.
     */
    public SplitPath toOriginalEnd() {
        if (endPoint == originalPath.endPoint) {
            return this;
        } else {
            return new SplitPath(originalPath, startDist, originalPath.getLaenge(),
                    forwardingPoints.startOutOrBorderIndex, originalPath.getPoints().size() - 1, startPoint, originalPath.endPoint);
        }
    }

    /**
     * The counterpart of toOriginalEnd: the start distance becomes 0, the start border becomes 0,
     * and the original start landmark is used.
     */
    public SplitPath toOriginalStart() {
        if (startPoint == originalPath.startPoint) {
            return this;
        } else {
            return new SplitPath(originalPath, 0, endDist, 0, forwardingPoints.endOutOrBorderIndex, originalPath.startPoint, endPoint);
        }
    }

    /**
     * For a split landmark, widens its two adjoining sections so they reach the original path's
     * start and end, and registers each at that original end landmark. One Runnable is added that
     * deregisters both; the caller must run it. Other landmarks add nothing.
     */
    public static void registerTemporarily(Landmark candidateSplitLandmark, List<Runnable> unregister) {
        if (candidateSplitLandmark instanceof SplitLandmark) {
            SplitLandmark mark = (SplitLandmark) candidateSplitLandmark;
            SplitPath pathToStart = mark.pathToStart().toOriginalStart();
            SplitPath pathToEnd = mark.pathToEnd().toOriginalEnd();
            pathToStart.startPoint.registerPath(pathToStart);
            pathToEnd.endPoint.registerPath(pathToEnd);
            unregister.add(() -> {
                pathToStart.startPoint.deregisterPath(pathToStart);
                pathToEnd.endPoint.deregisterPath(pathToEnd);
            });
        }
    }

    private static Pathlike originalPathIfOnSplit(Landmark candidateSplitLandmark) {
        if (candidateSplitLandmark instanceof SplitLandmark) {
            // Resolved through underlyingQdtpPath, so two marks on different sections of one path
            // report the same path.
            return ((SplitLandmark) candidateSplitLandmark).knownToBeOnPath.underlyingQdtpPath();
        }
        return null;
    }

    /**
     * A mark on a plain path already stores its distance along that path. A mark on a SplitPath
     * instead takes the end distance of its section toward the start, which is measured along the
     * original path.
     */
    private static double distanceOnRootPath(SplitLandmark slm) {
        double ret = slm.distanceOnPath;
        if (slm.knownToBeOnPath instanceof SplitPath) {
            @SuppressWarnings("unused")
            SplitPath sp = (SplitPath) slm.knownToBeOnPath;
            SplitPath pathToStart = slm.pathToStart();
            ret = pathToStart.endDist;
        }
        return ret;
    }

    /**
     * Creates the section between two split landmarks lying on the same underlying path.
     *
     * @param a
     * @param b
     * @return the connecting section, or null if the landmarks do not share an underlying path
     */
    public static SplitPath sharedSplitConnection(Landmark a, Landmark b) {
        Pathlike aSplitOriginal = originalPathIfOnSplit(a);
        if (aSplitOriginal == null) {
            return null;
        }
        Pathlike bSplitOriginal = originalPathIfOnSplit(b);
        // This compares identity, so both marks must resolve to the same path object; a mark that
        // is not a split mark gives null and ends the search here.
        if (bSplitOriginal != aSplitOriginal) {
            return null;
        }
        SplitLandmark aSlm = (SplitLandmark) a;
        SplitLandmark bSlm = (SplitLandmark) b;
        double aDist = distanceOnRootPath(aSlm);
        double bDist = distanceOnRootPath(bSlm);
        SplitLandmark lo, hi;
        double loDist = aDist, hiDist = bDist;
        // Orders the marks by distance along the original path; when the distances are equal, b
        // becomes lo.
        if (aDist < bDist) {
            lo = aSlm;
            hi = bSlm;
        } else {
            lo = bSlm;
            hi = aSlm;
            loDist = bDist;
            hiDist = aDist;
        }
        // lo's section toward the end begins at lo's start border, and hi's section toward the
        // start ends at hi's end border. Using these two borders leaves exactly the original
        // points lying between the marks as the interior.
        ForwardingPoints loToEnd = lo.pathToEnd().forwardingPoints;
        ForwardingPoints hiToSta = hi.pathToStart().forwardingPoints;
        LOG.debug("startmark, mids(" + (loToEnd.startOutOrBorderIndex + 1) + "," + (hiToSta.endOutOrBorderIndex - 1)
                + "), endmark:\n  " + a.position.fixedWithString()
                + "\n  " + loToEnd.originalPoints.get(loToEnd.startOutOrBorderIndex + 1).fixedWithString()
                + "\n  " + hiToSta.originalPoints.get(hiToSta.endOutOrBorderIndex - 1).fixedWithString()
                + "\n  " + b.position.fixedWithString() + "");
        SplitPath splitPath = new SplitPath(aSplitOriginal, loDist, hiDist,
                loToEnd.startOutOrBorderIndex, hiToSta.endOutOrBorderIndex, lo, hi);
        return splitPath;
    }

    /**
     * A section of a custom path becomes a separate path: an updating one receives a copy of this
     * section's points, while a plain CustomPath is given only the two end landmarks. Sections of
     * other paths are returned unchanged.
     */
    public Pathlike materializeIfCustom() {
        if (originalPath instanceof CustomPath) {
            if (originalPath instanceof UpdatingCustomPath) {
                return new UpdatingCustomPath(getStartPoint(), getEndPoint(),
                        null, ImmutableList.copyOf(getPoints()));
            }
            return new CustomPath(getStartPoint(), getEndPoint());
        }
        return this;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public long getPriority() {
        return originalPath.getPriority();
    }

    @Override
    public long getState() {
        return originalPath.getState();
    }

    @Override
    public List<Position3D> getPoints() {
        // Returns the shared read-only view itself, not a copy.
        return forwardingPoints;
    }

    @Override
    public String getName() {
        return originalPath.getName();
    }

    @Override
    public String getAuthor() {
        return originalPath.getAuthor();
    }

    @Override
    public Pathlike underlyingQdtpPath() {
        // Delegating through originalPath lets nested references resolve to the same underlying
        // path, which sharedSplitConnection compares by identity.
        return originalPath.underlyingQdtpPath();
    }

}
