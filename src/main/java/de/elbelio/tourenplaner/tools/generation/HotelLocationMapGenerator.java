/*
 * Creates one location-map task per loaded hotel. Before any task runs, the constructor sets the
 * shared JPEG quality from the "hotellocationmap.JpegQuality" property.
 */
package de.elbelio.tourenplaner.tools.generation;

import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.common.map.Facility;
import de.elbelio.tourenplaner.common.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Generator fuer die Übersichtskarten der Hotels
 */
public class HotelLocationMapGenerator extends Generator {

    public HotelLocationMapGenerator(long timeLimit, double updateFraction,
	    Generation generation) {
	super(timeLimit, updateFraction, generation);
	// The property is a percentage scaled by 1/100, so 90 becomes 0.9. A missing or non-integer
	// value keeps the current static value.
	HotelLocationMapGenerationTask.quality = (float) (getIntValueFromProperties(
		"hotellocationmap.JpegQuality", (int) HotelLocationMapGenerationTask.quality)
		/ 100.0);
    }

    @Override
    List<GenerationTask> getAllGenerationTasks() {
	List<GenerationTask> tasks = new ArrayList<>();
	// Every hotel gets a task, and the generator later filters them by whether their JPEG already
	// exists.
	List<Facility> hotels = TourenplanerEngine.getLoadedMaps().listAllHotels(null);

	for (Facility hotel : hotels) {
	    tasks.add(new HotelLocationMapGenerationTask(hotel));
	}

	return tasks;
    }

    /*
     * Ausgabeverzeichnis bestimmen und ggf. anlegen
     */
    @Override
    String getOutputBaseDir() {
	String s = generation.getProperty("hotellocationmap.output");

	// Creates the directory if needed and adds a trailing separator, because tasks concatenate
	// file names onto it.
	CommonUtils.makeSureDirExists(s);
	return CommonUtils.makeSureDirEndsWithSepchar(s);
    }

}
