package de.elbelio.tourenplaner.common;

public class QuadTreeTileSystem {
    /**
     * Converts a pixel coordinate to a QuadKey at a given level of detail.
     *
     * @param pixelX         X coordinate of the point, measured in pixels.
     * @param pixelY         Y coordinates of the point, measured in pixels.
     * @param levelOfDetail  number of digits of the QuadKey
     */
    public static String PixelXYToQuadKey(long pixelX, long pixelY, int levelOfDetail) {
        // 256-pixel tiles. From the most significant bit down, a set x bit adds 1 and a set y bit
        // adds 2, giving digits 0 to 3. Example: tile (3,5) at level 3 gives "213".
        long tileX = pixelX / 256;
        long tileY = pixelY / 256;

        StringBuilder quadKey = new StringBuilder();
        for (int i = levelOfDetail; i > 0; i--) {
            char digit = '0';
            int mask = 1 << (i - 1);
            if ((tileX & mask) != 0)
                digit++;
            if ((tileY & mask) != 0) {
                digit++;
                digit++;
            }
            quadKey.append(digit);
        }
        return quadKey.toString();
    }
}
