/*
 * Public mutable holder for one zoom level's path width, path colours and pass colour, defaulting
 * to blue.
 */
package de.elbelio.tourenplaner.tools;

import java.awt.Color;

public class ZoomLevelStyle
{
    public int zoomLevel = 20;
    public float pathWidth = 1;
    public Color pathColorSat = Color.BLUE;
    public Color pathColorMap = Color.BLUE;
    public Color passColor = Color.BLUE;
    
    
}
