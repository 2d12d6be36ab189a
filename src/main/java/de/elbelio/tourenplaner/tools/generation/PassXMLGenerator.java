/*
 * Writes all passes with an id below 1000000 into one XML file named by passxml.targetfile. Each
 * pass is one element on its own line, with name, id, coordinates, altitude and region as
 * attributes. run does the work directly, so the task hooks return null. It logs start and end,
 * and returns false with an error banner if anything throws.
 */
package de.elbelio.tourenplaner.tools.generation;

import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.common.map.Pass;
import de.elbelio.tourenplaner.common.map.Position3D;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.List;

public class PassXMLGenerator extends Generator {

    private static final DecimalFormat fmtHoehe = new DecimalFormat("#,##0");
    /**
     * At least one and at most six decimals, e.g. 8.5 gives "8.5" and 47.1234567 gives
     * "47.123457".
     */
    private static final DecimalFormat fmtPosition = new DecimalFormat("##0.0#####");

    public PassXMLGenerator(final long zeitLimit, final double bisHierUpdate, Generation parent) {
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
        String sTargetfile = generation.getProperty("passxml.targetfile");
        generation.log("Start PassXML-Generierung");
        try {
            OutputStreamWriter fXMLOut = new OutputStreamWriter(new FileOutputStream(sTargetfile), StandardCharsets.ISO_8859_1);
            fXMLOut.write("<?xml version=\"1.0\" encoding=\"iso-8859-1\" ?>\r\n");
            fXMLOut.write("<elbelio_paesse>\r\n");
            List<Pass> passes = TourenplanerEngine.getLoadedMaps().listAllCols(null);
            for (Pass pass : passes) {
                if (pass.getId() >= 1000000L) {
                    continue;
                }
                Position3D pos = pass.getPosition();
                // DecimalFormat follows the default locale, so under a locale with a decimal
                // comma, 8.5 would come out as "8,5". Replacing commas restores the dot. Only the
                // name goes through escapeXml.
                fXMLOut.write("   <pass name=\"" + escapeXml(pass.getName()) + "\"  id=\"" + pass.getId() + "\"  longitude=\"" + fmtPosition.format(pos.getX()).replaceAll(",",".") + "\"");
                fXMLOut.write(" latitude=\"" + fmtPosition.format(pos.getY()).replaceAll(",",".") + "\" hoehe=\"" + fmtHoehe.format(pass.getAltitude()) + "\"");
                fXMLOut.write(" region=\"" + pass.getRegion() + "\" />\r\n");
            }
            fXMLOut.write("</elbelio_paesse>\r\n");
            fXMLOut.close();
        } catch (Exception e) {
            e.printStackTrace();
            RC = false;
        }
        generation.log("Ende PassXML-Generierung");
        if (!RC) {
            generation.log("######################## FEHLER ########################");
        }
        generation.logParagraph();
        return RC;
    }
}
