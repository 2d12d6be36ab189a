/*
 * Builds one location-map task for each pass whose id is below 1000000. The output directory comes
 * from the locationmap.output property and is created if needed. The constructor also sets the
 * JPEG quality that every task shares.
 */
package de.elbelio.tourenplaner.tools.generation;

import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.common.map.Pass;
import de.elbelio.tourenplaner.common.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class LocationMapGenerator extends Generator {

    public LocationMapGenerator(final long zeitLimit, final double bisHierUpdate, Generation parent) {
        super(zeitLimit, bisHierUpdate, parent);
        // The property is read as a percentage and divided by 100, so a value of 80 stores 0.8.
        // The current quality, cast to int, is passed as the second argument.
        LocationMapGenerationTask.quality = (float) ((double)getIntValueFromProperties("locationmap.JpegQuality", (int) LocationMapGenerationTask.quality) / 100.0);
    }

    @Override
    List<GenerationTask> getAllGenerationTasks() {
        List<GenerationTask> tasks = new ArrayList<>();
        List<Pass> cols = TourenplanerEngine.getLoadedMaps().listAllCols(null);
        for (Pass pass : cols) {
            if (pass.getId() >= 1000000L) {
                continue;
            }
            tasks.add(new LocationMapGenerationTask(pass));
        }
        return tasks;
    }


    @Override
    String getOutputBaseDir() {
        String s = generation.getProperty("locationmap.output");
        CommonUtils.makeSureDirExists(s);
        s = CommonUtils.makeSureDirEndsWithSepchar(s);
        return s;
    }
}
