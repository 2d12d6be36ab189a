/*
 * Landmark placed by the user at a position, given type 6 and reported as not Qdtp.
 */
package de.elbelio.tourenplaner.common.map;

public class UserLandmark extends Landmark {

    public static final long serialVersionUID = 1L;

    /**
     * Shared id counter, starting at 5000000 and rising by one per constructed landmark.
     */
    private static long nextID = 5000000;

    public UserLandmark(Position3D position3D) {
        this(position3D.x, position3D.y, position3D.z);
    }

    public UserLandmark(double long_c, double lat_c, double alt) {
        super(new Position3D(long_c, lat_c, alt));
        setType(6);
        setId(nextID++);
    }

    @Override
    public String toString() {
        return "UserLandmark{" + getId() + " alt=" + getAltitude() + " position=" + position + "}";
    }

    @Override
    public boolean isQdtp() {
        return false;
    }
}
