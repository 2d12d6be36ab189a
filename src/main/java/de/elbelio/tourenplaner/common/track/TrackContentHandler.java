package de.elbelio.tourenplaner.common.track;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Basis der SAX-Handler fuer Track-Dateien. Als eigener Handler bestimmt er die Art des Dokuments
 * (getTrackDocType()); die abgeleiteten Handler lesen die Tracks in {@link #tracks}.
 */
public class TrackContentHandler extends DefaultHandler {

    /** Dokumentart: unbekannt */
    private static final int DOCTYPE_UNKNOWN = 0;
    /** Dokumentart: GPX 1.1 */
    private static final int DOCTYPE_GPX1_1 = 1;

    private static final String GPX1_1_NAMESPACE = "http://www.topografix.com/GPX/1/1";

    final List<Track> tracks = new ArrayList<>();
    Track activeTrack = null;
    TrackSegment activeSegment = null;
    TrackPoint activeTrackpoint = null;
    TrackPoint lastTrackpoint = null;

    private int trackDocType = DOCTYPE_UNKNOWN;

    /**
     * Erkennt die Dokumentart am Wurzelelement: &lt;gpx version="1.1"&gt; bzw. im GPX-1.1-Namensraum.
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if ("gpx".equals(qName) || "gpx".equals(localName)) {
            if ("1.1".equals(attributes.getValue("version")) || GPX1_1_NAMESPACE.equals(uri)) {
                trackDocType = DOCTYPE_GPX1_1;
            }
        }
    }

    /**
     * @return die Dokumentart (0 = unbekannt, 1 = GPX 1.1), nachdem das Dokument mit diesem Handler gelesen wurde
     */
    public int getTrackDocType() {
        return trackDocType;
    }
}
