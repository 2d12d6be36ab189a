/*
 * Writes one KML landmark file for each pass with an id below 1000000 into the directory from
 * passkml.outputroot. Each file is titled with the pass name and its formatted altitude. run is
 * overridden to do the whole job directly, so the task-list and base-directory hooks return null.
 * Start and end are logged, with an error banner if an exception occurred.
 */
package de.elbelio.tourenplaner.tools.generation;

import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.common.map.Pass;
import de.elbelio.tourenplaner.common.util.CommonUtils;
import de.elbelio.tourenplaner.tools.KMLTool;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.List;

public class PassKMLGenerator extends Generator {

    /**
     * Whole metres with grouping, e.g. 2469 becomes "2,469" or "2.469" depending on the default
     * locale.
     */
    private static final DecimalFormat fmtHoehe = new DecimalFormat("#,##0");


    public PassKMLGenerator(final long zeitLimit, final double bisHierUpdate, Generation parent) {
        super(zeitLimit, bisHierUpdate, parent);
    }

    @Override
    List<GenerationTask> getAllGenerationTasks() {
        return null;
    }

    @Override
    String getOutputBaseDir() {
        return null;
    }

    @Override
    public boolean run() {
        boolean RC = true;
        String sOutputdir = generation.getProperty("passkml.outputroot");
        CommonUtils.makeSureDirExists(sOutputdir);
        sOutputdir = CommonUtils.makeSureDirEndsWithSepchar(sOutputdir);
        CommonUtils.makeSureDirExists(sOutputdir);
        generation.log("Start PassKML-Generierung");
        // A single try covers the whole loop, so the first failing pass stops all remaining files
        // and makes run return false.
        try {
            List<Pass> passes = TourenplanerEngine.getLoadedMaps().listAllCols(null);
            for (Pass pass : passes) {
                if (pass.getId() >= 1000000L) {
                    continue;
                }
                File f = new File(sOutputdir + "passportal.example_col_" + pass.getId() + ".kml");
                String title = pass.getName() + " (" + fmtHoehe.format(pass.getAltitude()) + " m)";
                KMLTool.writeLandmarkKML(pass, new FileOutputStream(f), title);
            }
        } catch (Exception e) {
            e.printStackTrace();
            RC = false;
        }
        generation.log("Ende PassKML-Generierung");
        if (!RC) {
            generation.log("######################## FEHLER ########################");
        }
        generation.logParagraph();
        return RC;
    }
}
