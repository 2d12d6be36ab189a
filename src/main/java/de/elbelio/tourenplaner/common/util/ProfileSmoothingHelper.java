/*
 * Blends a point's measured elevation with an elevation extrapolated along an average gradient,
 * using one weight for profile smoothing and another for router results. The init methods copy
 * those weights from UserSettings into static fields, so they must run before the matching correct
 * method; until then the factor is 0.0 and the point's own elevation comes back, only rounded.
 */
package de.elbelio.tourenplaner.common.util;

import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.common.map.Position3D;

public class ProfileSmoothingHelper {
    public static boolean smoothProfileGradient;
    public static double smoothProfileFactor;
    public static boolean smoothBrouterGradient;
    public static double smoothBrouterFactor;

    public static void initProfileSettings() {

        smoothProfileGradient =
                UserSettings.getInstance().key_PROFILE_SMOOTHGRADIENT.getBoolean();
        smoothProfileFactor = UserSettings.getInstance().key_PROFILE_SMOOTHFACTOR.getDouble();
    }

    public static void initBrouterSettings() {
        smoothBrouterGradient =
                UserSettings.getInstance().key_BROUTER_SMOOTHGRADIENT.getBoolean();
        smoothBrouterFactor = UserSettings.getInstance().key_BROUTER_SMOOTHFACTOR.getDouble();
    }

    public static double correctProfileElev(double baseElev, Position3D point,
            double avgGradient, double dist) {
        return correctElev(baseElev, point, avgGradient, dist, smoothProfileFactor);
    }

    public static double correctBrouterElev(double baseElev, Position3D ponit,
            double avgGradient, double dist) {
        return correctElev(baseElev, ponit, avgGradient, dist, smoothBrouterFactor);
    }


    private static double correctElev(double baseElev, Position3D point,
            double avgGradient, double dist, double factor) {
        double z = (baseElev + dist * avgGradient);
        // Weighted mean rounded to two decimals: baseElev 100, dist 50 and avgGradient 0.02 give z
        // = 101; with factor 1 and point z 103 the result is (101 + 103) / 2 = 102.0.
        return Math.floor(((z * factor + point.getZ()) / (factor + 1.0)) * 100. + 0.5) / 100.;
    }
}
