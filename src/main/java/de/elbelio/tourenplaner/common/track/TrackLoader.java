/*
 * Loads a GPX file in two passes. A first parse with the generic TrackContentHandler only
 * determines the document type, which selects a specialised handler for a second parse that builds
 * the tracks. Each track then gets its distances, height correction, speed and gradient computed
 * and is printed, and afterwards every track prints its CSV rows.
 */
package de.elbelio.tourenplaner.common.track;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class TrackLoader {

	public static void main(String[] args) {
		loadFromFile("C:\\temp\\12593_20140607_history.gpx");
	}
	
	public static void loadFromFile(final String filename) {
		// First see, what kind of GPX we have
		TrackContentHandler guessTypeHandler = new TrackContentHandler();
		try {
			XMLReader reader = XMLReaderFactory.createXMLReader();
			// Do not resolve external entities
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setContentHandler(guessTypeHandler);
			// Parse errors are only printed, so the type check then uses whatever the handler
			// recorded before the failure.
			reader.parse(new InputSource(new FileInputStream(filename)));
		} catch (SAXException | IOException e) {
			e.printStackTrace();
		}
		// Define handler for content
		TrackContentHandler handler = null;
		switch (guessTypeHandler.getTrackDocType()) {
		case 1:
			handler = new GPX1_1TrackContentHandler();
			break;
		// Only type 1 has a handler; any other type ends loading below.
		default:
		}
		if (handler == null) {
			System.out.println("No handler defined");
			return;
		}
		try {
			XMLReader reader = XMLReaderFactory.createXMLReader();
			// Do not resolve external entities
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setContentHandler(handler);
			reader.parse(new InputSource(new FileInputStream(filename)));
		} catch (SAXException | IOException e) {
			e.printStackTrace();
		}
		List<Track> tracks = handler.tracks;

		tracks.forEach(track -> {
			track.calculateDistance();
			track.correctHeightByInterpolation();
			track.calculateSpeedAndGradient();
			track.dump();
		});

		// Runs after the loop above, so the CSV rows of all tracks follow all the per-point dumps
		// instead of being mixed in with them.
		tracks.forEach(track -> track.dumpSpeedGradientCSV());

	}
	

}
