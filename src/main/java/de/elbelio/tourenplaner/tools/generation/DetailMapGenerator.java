/*
 * Builds one detail-map task per loaded pass and names the directory their files go to. The
 * constructor copies JPEG quality and image size from the properties into the task's static
 * fields, so these settings apply to every task it creates.
 */
package de.elbelio.tourenplaner.tools.generation;

import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.common.map.Pass;
import de.elbelio.tourenplaner.common.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Generator für die Detailkarten der Pässe
 */
public class DetailMapGenerator extends Generator {

    public DetailMapGenerator(long timeLimit, double updateFraction,
	    Generation generation) {
	super(timeLimit, updateFraction, generation);
	// The property is a percentage divided by 100, so 80 becomes 0.8. A missing or non-numeric
	// value keeps the current static value as the default.
	DetailMapGenerationTask.quality = (float) (getIntValueFromProperties(
		"detailnmap.JpegQuality", (int) DetailMapGenerationTask.quality)
		/ 100.0);
	DetailMapGenerationTask.width = getIntValueFromProperties(
		"detailnmap.width", DetailMapGenerationTask.width);
	DetailMapGenerationTask.height = getIntValueFromProperties(
		"detailnmap.height", DetailMapGenerationTask.height);
    }

    @Override
    List<GenerationTask> getAllGenerationTasks() {
	List<GenerationTask> tasks = new ArrayList<>();
	List<Pass> cols = TourenplanerEngine.getLoadedMaps().listAllCols(null);

	for (Pass pass : cols) {
	    // Passes with IDs of 1000000 or more get no detail map.
	    if (pass.getId() >= 1000000L)
		continue;

	    tasks.add(new DetailMapGenerationTask(pass));
	}

	return tasks;
    }

    /*
     * Ausgabeverzeichnis bestimmen und ggf. anlegen
     */
    @Override
    String getOutputBaseDir() {
	String s = generation.getProperty("detailmap.output");

	// Task selection and each run both call this, so the directory exists before any file is
	// checked or written. The trailing separator lets tasks append file names directly.
	CommonUtils.makeSureDirExists(s);
	return CommonUtils.makeSureDirEndsWithSepchar(s);
    }

}
