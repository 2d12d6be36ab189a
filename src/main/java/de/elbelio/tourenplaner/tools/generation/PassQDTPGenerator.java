/*
 * Writes a small XML item file with the qdtp extension for each pass with an id below 1000000,
 * into the directory from passqdtp.outputroot. Each file holds the pass id, name, longitude and
 * latitude. Like the other direct generators, it overrides run instead of using tasks and logs
 * start and end. It reports failure through its return value and an error banner.
 */
package de.elbelio.tourenplaner.tools.generation;

import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.common.map.Pass;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.util.CommonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class PassQDTPGenerator extends Generator {

    public PassQDTPGenerator(final long zeitLimit, final double bisHierUpdate, Generation parent) {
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
        String sOutputdir = generation.getProperty("passqdtp.outputroot");
        sOutputdir = CommonUtils.makeSureDirEndsWithSepchar(sOutputdir);
        CommonUtils.makeSureDirExists(sOutputdir);
        generation.log("Start PassQDTP-Generierung");
        try {
            List<Pass> passes = TourenplanerEngine.getLoadedMaps().listAllCols(null);
            for (Pass pass : passes) {
                if (pass.getId() >= 1000000L) {
                    continue;
                }
                Position3D pos = pass.getPosition();
                File f = new File(sOutputdir + "passportal.example_col_" + pass.getId() + ".qdtp");
                // Each file is written in ISO-8859-1 with CRLF line endings, matching the encoding
                // declared in its first line.
                OutputStreamWriter fKMLOut = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.ISO_8859_1);
                fKMLOut.write("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"yes\"?>\r\n");
                fKMLOut.write("<elbelio-tourenplaner-item>\r\n");
                fKMLOut.write("<item>\r\n");
                fKMLOut.write("<id>" + pass.getId() + "</id>\r\n");
                fKMLOut.write("<name>" + pass.getName() + "</name>\r\n");
                // Longitude is taken from the position's X and latitude from its Y. String.valueOf
                // always uses a dot as the decimal separator, e.g. 8.25 becomes "8.25".
                fKMLOut.write("<longitude>" + String.valueOf(pos.getX()) + "</longitude>\r\n");
                fKMLOut.write("<latitude>" + String.valueOf(pos.getY()) + "</latitude>\r\n");
                fKMLOut.write("</item>\r\n");
                fKMLOut.write("</elbelio-tourenplaner-item>  \r\n");
                fKMLOut.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            RC = false;
        }
        generation.log("Ende PassQDTP-Generierung");
        if (!RC) {
            generation.log("######################## FEHLER ########################");
        }
        generation.logParagraph();
        return RC;
    }
}
