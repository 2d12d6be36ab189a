/*
 * For one hotel, finds passes near the hotel's next landmark and writes an HTML page listing up to
 * five of them with distance, climb, direction and a link. Passes are ranked by the summed length
 * of a shortest path, or by straight-line distance if no path is found. They are kept in three
 * parallel lists sorted by ascending distance. Output first shows passes with a real path and
 * fills up with straight-line ones only while fewer than five real ones exist.
 */
package de.elbelio.tourenplaner.tools.generation;

import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.common.map.Facility;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Pass;
import de.elbelio.tourenplaner.common.map.Pathlike;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class HotelNeighbourGenerationTask extends GenerationTask {
    private final Facility hotel;
    /**
     * The generator passes the same list instance to every task, and it is only read here.
     */
    private final List<Pass> allCols;

    /**
     * fmtDistance keeps one decimal, so 12.34 prints "12.3". fmtHoehe groups thousands using the
     * default locale's symbols.
     */
    private static final DecimalFormat fmtDistance = new DecimalFormat("#0.#");
    private static final DecimalFormat fmtHoehe = new DecimalFormat("#,##0");

    public HotelNeighbourGenerationTask(Facility hotel, List<Pass> allCols) {
	this.hotel = hotel;
	this.allCols = allCols;
    }

    @Override
    boolean generate(String baseDir) {
	boolean rc = true;
	// Starts unbounded and only tightens once the list holds more than 10 passes.
	double limit = Double.MAX_VALUE;
	List<Pass> nextCols = new ArrayList<>();
	List<Double> nextColDistance = new ArrayList<>();
	List<List<Pathlike>> nextColPaths = new ArrayList<>();
	Landmark nextlandmark = hotel.getNextLandmark();
	// This is the only case in which generate returns false, and no file is written then.
	if (nextlandmark == null || nextlandmark.getId() <= 0)
	    return false;

	for (Pass pass2 : allCols) {
	    if (pass2.getId() >= 1000000L)
		continue;

	    // Scaled by 1/1000 to the km shown in the output. Passes farther than 100 are dropped
	    // before the costly path search.
	    double luftdist = CoordinateUtils.getRealDistance(nextlandmark.getPosition(), pass2.getPosition()) / 1000;
	    // TODO Parameter
	    if (luftdist > 100)
		continue;

	    double dist = 0;
	    // With no path found, the straight-line distance stands in, and the pass is later labelled
	    // "(Luftlinie)".
	    List<Pathlike> bestPath = Day.findBestPathDijkstra(nextlandmark, pass2, TourenplanerEngine.getLoadedMaps());
	    if (bestPath != null && bestPath.size() > 0) {
		for (int l = 0; l < bestPath.size(); l++) {
		    Pathlike path = bestPath.get(l);
		    dist += path.getLaenge();
		}
	    } else {
		dist = luftdist;
	    }

	    // TODO nur vorerst - muss noch einstellbar sein
	    if (dist > 70)
		continue;

	    if (dist > limit)
		continue;

	    // Pässe nach Entfernung sortiert in die Listen einfügen
	    boolean bHinzugefuegt = false;
	    // Keeps nextCols, nextColDistance and nextColPaths aligned and ascending. Because the
	    // comparison is strict, a tie goes after existing equal entries. The flag ends the loop,
	    // so the k assignment has no further effect.
	    for (int k = 0; k < nextCols.size() && !bHinzugefuegt; k++) {
		double coldist = nextColDistance.get(k).doubleValue();
		if (dist < coldist) {
		    nextCols.add(k, pass2);
		    nextColDistance.add(k, Double.valueOf(dist));
		    nextColPaths.add(k, bestPath);
		    k = 6;
		    bHinzugefuegt = true;
		}
	    }
	    if (!bHinzugefuegt) {
		nextCols.add(pass2);
		nextColDistance.add(Double.valueOf(dist));
		nextColPaths.add(bestPath);
	    }
	    // TODO Parameter
	    // mind. 10 Pässe sollen in die Liste
	    limit = Double.MAX_VALUE;
	    // With 11 entries whose farthest is 42.0, a pass at 50 is skipped and one at 30 is
	    // inserted. The list is never trimmed, so it grows to 12 and the limit stays 42.0.
	    if (nextColDistance.size() > 0 && nextCols.size() > 10)
		limit = nextColDistance.get(nextColDistance.size() - 1).doubleValue();
	}

	// Ausgabe der dynamischer Liste
	try {
	    String file = baseDir + "Nachbarn_" + hotel.getId() + ".html";
	    OutputStreamWriter fSnippetOut = new OutputStreamWriter(new FileOutputStream(file),
		    StandardCharsets.ISO_8859_1);

	    fSnippetOut.write("<html><head><title>Nachbarn von ");
	    fSnippetOut.write(hotel.getName());
	    fSnippetOut.write("</title></head><body>");
	    // Counts passes that have a real path, which decides whether straight-line entries are
	    // shown at all.
	    int countEchteAbstaende = 0;
	    for (int k = 0; k < nextCols.size(); k++) {
		List<Pathlike> pathlist = nextColPaths.get(k);
		if (pathlist != null && pathlist.size() > 0)
		    countEchteAbstaende++;
	    }
	    int countAusgabe = 0;
	    // Round 0 writes only passes with a path, and round 1 writes only straight-line ones.
	    // countAusgabe caps both rounds together at five lines.
	    for (int runcompleted = 0; runcompleted < 2; runcompleted++) {
		for (int k = 0; k < nextCols.size() && countAusgabe < 5; k++) {
		    Pass pass2 = nextCols.get(k);

		    double Winkel = CoordinateUtils.getWinkel(nextlandmark.getPosition(), pass2.getPosition());
		    String sRichtung = CoordinateUtils.getHimmelsrichtung(Winkel);

		    List<Pathlike> pathlist = nextColPaths.get(k);

		    StringBuffer sbLine = new StringBuffer();
		    sbLine.append(fmtDistance.format(nextColDistance.get(k).doubleValue()));
		    sbLine.append(" km");
		    if (pathlist != null && pathlist.size() > 0) {
			// Echte (tatsächlich gefahrene) Abstände werden nur im ersten
			// Durchlauf ausgegeben
			if (runcompleted == 1)
			    continue;

			double climb = Pathlike.getClimb(pathlist, nextlandmark);
			if (climb > 0) {
			    sbLine.append(" und ");
			    sbLine.append(fmtHoehe.format(climb));
			    sbLine.append(" Hm");
			}
		    } else {
			// With 3 real and 4 straight-line passes, round 0 writes 3 lines and round 1 adds 2
			// straight-line lines before the cap of five stops it.
			if (runcompleted == 0 || countEchteAbstaende >= 5) {
			    continue;
			} else {
			    // Pässe ohne bekannten Weg: Abstand als Luftlinie
			    sbLine.append(" (Luftlinie)");

			}
		    }
		    if (sRichtung.length() > 0) {
			sbLine.append(" in ");
			sbLine.append(sRichtung);
		    }
		    sbLine.append(":<br>");
		    sbLine.append("<a href=\"http://www.tourenportal.example/Paesse.pl?PassID=");
		    sbLine.append(pass2.getId());
		    sbLine.append("\" class=\"plksa\">");
		    sbLine.append(pass2.getName());
		    sbLine.append(" (");
		    sbLine.append(fmtHoehe.format(pass2.getAltitude()));
		    sbLine.append(" m)");
		    sbLine.append("</a><br><br>");
		    fSnippetOut.write(sbLine.toString());
		    // Counted only when a line is actually written, so skipped entries don't use up any of
		    // the five slots.
		    countAusgabe++;
		}
	    }
	    fSnippetOut.write("</body></html>");

	    fSnippetOut.close();
	} catch (Exception e) {
	    e.printStackTrace();
	}
	// Write errors are only printed, so the result is true whenever a next landmark exists.
	return true;
    }

    @Override
    String getTargetFilename(String baseDir) {
	// Names the same file that generate writes, so targetFileExists sees the real output.
	return baseDir + "Nachbarn_" + hotel.getId() + ".html";
    }

    @Override
    String getName() {
	return "Nachbarn_" + hotel.getId() + ".html";
    }

}
