/*
 * Creates one neighbour task for each pass with an id below 1000000. All tasks share the same full
 * pass list, so passes with higher ids can still appear as neighbours unless the task's flag
 * excludes them. The constructor copies three properties into the task class's static settings, so
 * these settings are in place before any task generates. Output goes to the directory named by
 * neighbour.output.
 */
package de.elbelio.tourenplaner.tools.generation;

import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.common.map.Pass;
import de.elbelio.tourenplaner.common.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class NeighbourGenerator extends Generator {

    public NeighbourGenerator(final long zeitLimit, final double bisHierUpdate, Generation parent) {
        super(zeitLimit, bisHierUpdate, parent);
        NeighbourGenerationTask.HTMLheader = getBooleanValueFromProperties("neighbour.HTMLheader", NeighbourGenerationTask.HTMLheader);
        NeighbourGenerationTask.onlyElbelioNachbarn = getBooleanValueFromProperties("neighbour.onlyElbelioNachbarn", NeighbourGenerationTask.onlyElbelioNachbarn);
        NeighbourGenerationTask.listlength = getIntValueFromProperties("neighbour.listlength", NeighbourGenerationTask.listlength);
    }

    @Override
    List<GenerationTask> getAllGenerationTasks() {
        List<GenerationTask> tasks = new ArrayList<>();
        List<Pass> cols = TourenplanerEngine.getLoadedMaps().listAllCols(null);
        for (int i = 0; i < cols.size(); i++) {
            Pass pass = cols.get(i);
            if (pass.getId() < 1000000L) {
                tasks.add(new NeighbourGenerationTask(pass, cols));
            }
        }
        return tasks;
    }

    @Override
    public String getOutputBaseDir() {
        String s = generation.getProperty("neighbour.output");
        // Only a trailing separator is added here; this method does not create the directory.
        return CommonUtils.makeSureDirEndsWithSepchar(s);
    }
}
