/*
 * Builds Track, TrackSegment and TrackPoint objects from GPX 1.1 SAX events. startElement opens a
 * track, segment or point and arms text capture for ele and time, characters buffers that text,
 * and endElement parses it into the current point and closes containers. Points are chained
 * through lastTrackpoint, which is cleared at the end of each trk and trkseg, so the chain never
 * crosses a segment.
 */
package de.elbelio.tourenplaner.common.track;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GPX1_1TrackContentHandler extends TrackContentHandler {

    /**
     * These flags tell characters which buffer to fill; SAX may deliver one text node in several
     * chunks, hence the builders.
     */
    private boolean isElevation = false;
    private boolean isTime = false;
    private final StringBuilder timeText = new StringBuilder();
    private final StringBuilder eleText = new StringBuilder();

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

        if ("trk".equals(qName)) {
            activeTrack = new Track();
            tracks.add(activeTrack);
        } else if ("trkseg".equals(qName)) {
            activeSegment = new TrackSegment();
            if (activeTrack != null) {
                activeTrack.addSegment(activeSegment);
            } else {
                System.out.println("ERROR: Segment without Track");
            }
        } else if ("trkpt".equals(qName)) {
            activeTrackpoint = new TrackPoint();
            // The first point of a segment gets no predecessor link, because lastTrackpoint was
            // reset.
            if (lastTrackpoint != null) {
                lastTrackpoint.setNextPoint(activeTrackpoint);
            }
            String sLat = attributes.getValue("lat");
            String sLon = attributes.getValue("lon");
            // Coordinates are set only when both attributes exist; otherwise the point keeps its
            // initial marker values.
            if (sLat != null && sLon != null) {
                activeTrackpoint.setLat(Double.parseDouble(sLat));
                activeTrackpoint.setLon(Double.parseDouble(sLon));
            }
            if (activeSegment != null) {
                activeSegment.addTrackPoint(activeTrackpoint);
            } else {
                System.out.println("ERROR: Trackpoint without Segment");
            }
        } else if ("ele".equals(qName)) {
            isElevation = true;
            eleText.setLength(0);
        } else if ("time".equals(qName)) {
            isTime = true;
            timeText.setLength(0);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if ("trk".equals(qName)) {
            activeTrack = null;
            lastTrackpoint = null;
        }
        if ("trkseg".equals(qName)) {
            activeSegment = null;
            lastTrackpoint = null;
        }
        if ("trkpt".equals(qName)) {
            lastTrackpoint = activeTrackpoint;
            activeTrackpoint = null;
        } else if ("ele".equals(qName)) {
            isElevation = false;
            // Elevation and time are applied only inside a trkpt; a time element elsewhere, such
            // as in metadata, is buffered and then ignored.
            if (activeTrackpoint != null) {
                activeTrackpoint.setElevation(Double.parseDouble(eleText.toString()));
            }
        } else if ("time".equals(qName)) {
            isTime = false;
            if (activeTrackpoint != null) {
                TemporalAccessor parse = DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse(timeText.toString());
                Date date = new Date(Instant.from(parse).toEpochMilli());
                activeTrackpoint.setDate(date);
                // The first timed point fixes the segment start, so its own offset is 0. A point
                // 90,500 ms later gets 90, because the long division truncates.
                if (activeSegment.getStartdate() == null) {
                    activeSegment.setStartdate(date);
                }
                activeTrackpoint.setSecondsTillStart((date.getTime() - activeSegment.getStartdate().getTime()) / 1000L);
            }
        }
    }

    @Override
    public void characters(char[] chars, int start, int length) {
        if (isElevation) {
            eleText.append(chars, start, length);
        } else if (isTime) {
            timeText.append(chars, start, length);
        }
    }

}
