/*
 * Writes small GPX documents to a temporary file, runs TrackLoader.loadFromFile on them and checks
 * what the loader prints to standard output, because that printed dump is all the tests can
 * observe. load swaps System.out for an in-memory UTF-8 stream around the call and returns the
 * captured text. trkpt builds one track point with the given latitude, time and elevation at a
 * fixed longitude of 11.0. A GPX 1.1 track is expected to be dumped point by point, and a GPX 1.0
 * namespace is expected to produce a message that no handler is defined.
 */
package de.elbelio.tourenplaner.common.track;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrackLoaderTest {

	@TempDir
	File tmp;

	private String load(String gpx) throws Exception {
		File file = new File(tmp, "track.gpx");
		Files.write(file.toPath(), gpx.getBytes(StandardCharsets.UTF_8));
		// The previous stream is kept and put back in finally, so a load that throws still leaves
		// System.out working for later tests.
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			TrackLoader.loadFromFile(file.getAbsolutePath());
		} finally {
			System.setOut(old);
		}
		return out.toString("UTF-8");
	}

	private static String trkpt(double lat, String time, int ele) {
		return "<trkpt lat=\"" + lat + "\" lon=\"11.0\"><ele>" + ele + "</ele><time>" + time + "</time></trkpt>";
	}

	@Test
	void gpx11TrackIsReadBack() throws Exception {
		String output = load("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\"><trk><name>T</name><trkseg>"
				+ trkpt(47.0, "2014-06-07T10:00:00Z", 500)
				+ trkpt(47.001, "2014-06-07T10:01:00Z", 510)
				+ trkpt(47.002, "2014-06-07T10:02:00Z", 530)
				+ "</trkseg></trk></gpx>");
		// dump of the second point: 60 s after the start, its position and elevation
		assertTrue(Pattern.compile("1: 0060 s / .*\\(47[.,]001000, 11[.,]000000\\) 510[.,]000 m").matcher(output).find(), output);
	}

	@Test
	void otherDocumentTypeHasNoHandler() throws Exception {
		String output = load("<?xml version=\"1.0\"?><gpx version=\"1.0\" xmlns=\"http://www.topografix.com/GPX/1/0\"><trk><trkseg>"
				+ trkpt(47.0, "2014-06-07T10:00:00Z", 500) + "</trkseg></trk></gpx>");
		assertTrue(output.contains("No handler defined"), output);
	}
}
