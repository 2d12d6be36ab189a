/*
 * Writes an HTML snippet for one pass that lists its nearest neighbours by route distance.
 * generate checks every other pass within 100 km air distance and routes to it with Dijkstra over
 * the loaded maps. It keeps the candidates in parallel lists sorted by distance. It then writes at
 * most listlength entries, preferring routed neighbours and filling up with air-distance ones. The
 * static flags and the list length are shared by all instances and are set by NeighbourGenerator's
 * constructor.
 */
package de.elbelio.tourenplaner.tools.generation;

import de.elbelio.tourenplaner.client.TourenplanerEngine;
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

public class NeighbourGenerationTask extends GenerationTask {
    private final Pass pass;
    /**
     * Full pass list shared by all tasks; it includes this pass itself, which generate skips by
     * comparing ids.
     */
    private final List<Pass> allCols;

    /**
     * When true, passes with ids of 1000000 or more are not considered as neighbours.
     */
    public static boolean onlyElbelioNachbarn = true;
    public static boolean HTMLheader = true;
    public static int listlength = 5;

    private static final DecimalFormat fmtDistance = new DecimalFormat("#0.#");
    private static final DecimalFormat fmtHoehe = new DecimalFormat("#,##0");

    public NeighbourGenerationTask(Pass pass, List<Pass> allCols) {
        this.pass = pass;
        this.allCols = allCols;
    }

    @Override
    public String getName() {
        return "Nachbarn_"+pass.getId()+".html";
    }

    @Override
    boolean generate(String baseOutputDir) {

        boolean rc = true;
        double dist;
        double luftdist;

        // Cutoff for candidate distances; it stays at Double.MAX_VALUE until more than
        // 2*listlength candidates are held.
        double limit = Double.MAX_VALUE;

        List<Pass> nextCols = new ArrayList<>();
        List<Double> nextColDistance = new ArrayList<>();
        List<List<Pathlike>> nextColPaths = new ArrayList<>();

        for (Pass pass2 : allCols) {
            if (this.pass.getId() == pass2.getId()) {
                continue;
            }
            if(onlyElbelioNachbarn && pass2.getId() >= 1000000L) {
                continue;
            }

            // Air distance in kilometres; passes farther than 100 km are skipped before any
            // Dijkstra call is made.
            luftdist = CoordinateUtils.getRealDistance(this.pass.getPosition(), pass2.getPosition()) / 1000;
            if (luftdist > 100) {
                continue;
            }
            dist = 0.0;
            List<Pathlike> bestPath = Day.findBestPathDijkstra(this.pass, pass2, TourenplanerEngine.getLoadedMaps());
            if (bestPath.size() > 0) {
                for (Pathlike path : bestPath) {
                    dist += path.getLaenge();
                }
            } else {
                // When no route is found, the air distance is used as the length, and the empty
                // path later marks this entry as air-distance only.
                dist = luftdist;
            }
            if (dist > limit) {
                continue;
            }

            boolean bHinzugefuegt = false;
            // Insertion sort: the candidate goes before the first entry with a larger distance,
            // which keeps the three parallel lists aligned and ascending. A candidate with an
            // equal distance goes after the existing entries.
            for (int k = 0; (k < nextCols.size()) && (!bHinzugefuegt); k++) {
                double coldist = nextColDistance.get(k);
                if (dist < coldist) {
                    nextCols.add(k, pass2);
                    nextColDistance.add(k, dist);
                    nextColPaths.add(k, bestPath);
                    k = listlength + 1;
                    bHinzugefuegt = true;
                }
            }
            if (!bHinzugefuegt) {
                //ebtwas von hinten anhängen, sonst gehen die Nachbarn verloren
                nextCols.add(pass2);
                nextColDistance.add(dist);
                nextColPaths.add(bestPath);
            }
            // Sobald genug Kandidaten gesammelt sind, werden weiter entfernte Pässe übersprungen
            limit = Double.MAX_VALUE;
            // The last entry holds the largest distance. With listlength 5, once 11 candidates are
            // held, any later pass farther than the 11th-best is skipped. The list itself is never
            // trimmed.
            if ((nextColDistance.size() > 0) && (nextCols.size() > 2 * listlength)) {
                limit = nextColDistance.get(nextColDistance.size() - 1);
            }
        }

        try {
            String file = baseOutputDir + "Nachbarn_" + pass.getId() + ".html";

            // The file is written in ISO-8859-1. Any exception in this block is only printed, and
            // generate still returns true.
            OutputStreamWriter fSnippetOut = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.ISO_8859_1);
            if (HTMLheader) {
                fSnippetOut.write("<html><head><title>Nachbarn von ");
                fSnippetOut.write(pass.getName());
                fSnippetOut.write("</title></head><body>");
            }
            // Counts the candidates that have a real route; air-distance entries are only written
            // when fewer than listlength such routes exist.
            int countEchteAbstaende = 0;
            for (int k = 0; k < nextCols.size(); k++) {
                List<Pathlike> pathlist = nextColPaths.get(k);
                if ((pathlist != null) && (pathlist.size() > 0)) {
                    countEchteAbstaende++;
                }
            }

            // Erster Durchlauf: Nachbarn mit Wegstrecke; zweiter Durchlauf: Luftlinie, falls zu wenige
            int countAusgabe = 0;
            // countAusgabe is shared by both runs, so the total stays at listlength. For example,
            // with listlength 5, three routed candidates and four air-only ones, the first run
            // writes the three routes and the second writes the two closest air-only entries.
            for (int runcompleted = 0; runcompleted < 2; runcompleted++) {
                for (int k = 0; (k < nextCols.size()) && (countAusgabe < listlength); k++) {
                    Pass pass2 = nextCols.get(k);
                    double Winkel = CoordinateUtils.getWinkel(pass.getPosition(), pass2.getPosition());
                    String sRichtung = CoordinateUtils.getHimmelsrichtung(Winkel);

                    List<Pathlike> pathlist = nextColPaths.get(k);

                    StringBuffer sbLine = new StringBuffer();
                    sbLine.append(fmtDistance.format(nextColDistance.get(k)));
                    sbLine.append(" km");
                    // Routed entries are written only in the first run, and the climb is appended
                    // when it is positive.
                    if ((pathlist != null) && (pathlist.size() > 0)) {
                        if (runcompleted == 1) {
                            continue;
                        }
                        double climb = de.elbelio.tourenplaner.common.map.Pathlike.getClimb(pathlist, pass);
                        if (climb > 0) {
                            sbLine.append(" und ");
                            sbLine.append(fmtHoehe.format(climb));
                            sbLine.append(" Hm");
                        }
                    } else {
                        if ((runcompleted == 0) || (countEchteAbstaende >= listlength)) {
                            continue;
                        }
                        sbLine.append(" (Luftlinie)");
                    }
                    if (sRichtung.length() > 0) {
                        sbLine.append(" in ");
                        sbLine.append(sRichtung);
                    }
                    sbLine.append(":<br>");

                    // Each entry links to the neighbour's page by its id and shows its name and
                    // altitude in metres.
                    sbLine.append("<a href=\"http://www.passportal.example/Paesse.pl?PassID=");
                    sbLine.append(pass2.getId());
                    sbLine.append("\" class=\"plksa\">");
                    sbLine.append(pass2.getName());
                    sbLine.append(" (");
                    sbLine.append(fmtHoehe.format(pass2.getAltitude()));
                    sbLine.append(" m)</a><br><br>");
                    fSnippetOut.write(sbLine.toString());
                    countAusgabe++;
                }
            }
            if (HTMLheader) {
                fSnippetOut.write("</body></html>");
            }
            fSnippetOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    String getTargetFilename(String baseOutputDir) {
        return baseOutputDir + "Nachbarn_" + pass.getId() + ".html";
    }
}
