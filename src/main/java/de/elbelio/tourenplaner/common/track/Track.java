/*
 * Groups a track's segments and applies each calculation or printing step to every segment in the
 * order they were added.
 */
package de.elbelio.tourenplaner.common.track;

import java.util.ArrayList;
import java.util.List;

public class Track {
    
    /**
     * Package-private; the GPX handler appends segments in document order through addSegment.
     */
    final List<TrackSegment > segments = new ArrayList<>();
    
    public Track() {
        
    }

    public void addSegment(TrackSegment segment) {
        segments.add(segment);        
    }

    public void calculateDistance() {
        for(int i=0;i<segments.size();i++) segments.get(i).calculateDistance();
    }
    
    public void calculateSpeedAndGradient() {
        for(int i=0;i<segments.size();i++) segments.get(i).calculateSpeedAndGradient();     
    }

    public void correctHeightByInterpolation() {
        for(int i=0;i<segments.size();i++) segments.get(i).correctHeightByInterpolation();     
    }

    public void dump() {
        for(int i=0;i<segments.size();i++) segments.get(i).dump();     
    }

    public void dumpSpeedGradientCSV() {
        for(int i=0;i<segments.size();i++) segments.get(i).dumpSpeedGradientCSV();     
    }
}
