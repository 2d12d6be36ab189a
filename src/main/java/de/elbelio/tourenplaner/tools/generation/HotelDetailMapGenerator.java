/*
 * Creates one hotel detail-map task per loaded hotel and names their output directory. The
 * constructor reads JPEG quality, width and height from the "hoteldetailnmap" properties into the
 * task's static fields before any task runs.
 */
package de.elbelio.tourenplaner.tools.generation;

import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.common.map.Facility;
import de.elbelio.tourenplaner.common.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Generator fuer die Detailkarten der Hotels
 */
public class HotelDetailMapGenerator extends Generator {

    public HotelDetailMapGenerator(long timeLimit, double updateFraction,
	    Generation generation) {
	super(timeLimit, updateFraction, generation);
	// The percentage property is divided by 100, so 75 becomes 0.75. A missing or unparsable value
	// keeps the current static value.
	HotelDetailMapGenerationTask.quality = (float) (getIntValueFromProperties(
		"hoteldetailnmap.JpegQuality", (int) HotelDetailMapGenerationTask.quality)
		/ 100.0);
	HotelDetailMapGenerationTask.width = getIntValueFromProperties(
		"hoteldetailnmap.width", HotelDetailMapGenerationTask.width);
	HotelDetailMapGenerationTask.height = getIntValueFromProperties(
		"hoteldetailnmap.height", HotelDetailMapGenerationTask.height);
    }

    @Override
    List<GenerationTask> getAllGenerationTasks() {
	ArrayList<GenerationTask> tasks = new ArrayList<>();
	// Unlike passes, hotels are not filtered by ID. Each Facility is passed to a constructor that
	// takes a Landmark.
	List<Facility> hotels = TourenplanerEngine.getLoadedMaps().listAllHotels(null);

	for (Facility hotel : hotels) {
	    tasks.add(new HotelDetailMapGenerationTask(hotel));
	}

	return tasks;
    }

    /*
     * Ausgabeverzeichnis bestimmen und ggf. anlegen
     */
    @Override
    String getOutputBaseDir() {
	String s = generation.getProperty("hoteldetailmap.output");

	// The directory is created if needed and given a trailing separator so tasks can append file
	// names.
	CommonUtils.makeSureDirExists(s);
	return CommonUtils.makeSureDirEndsWithSepchar(s);
    }

}
