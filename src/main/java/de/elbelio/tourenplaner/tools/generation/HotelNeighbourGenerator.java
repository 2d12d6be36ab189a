/*
 * Creates one neighbour-list task per loaded hotel, all sharing a single list of passes. The
 * constructor sets three static settings of NeighbourGenerationTask from the "hotelneighbour"
 * properties, with defaults of true, true and 5.
 */
package de.elbelio.tourenplaner.tools.generation;

import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.common.map.Facility;
import de.elbelio.tourenplaner.common.map.Pass;
import de.elbelio.tourenplaner.common.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Generator für die Listen der Nachbarpässe der Hotels
 */
public class HotelNeighbourGenerator extends Generator {

    public HotelNeighbourGenerator(long timeLimit, double updateFraction,
	    Generation generation) {
	super(timeLimit, updateFraction, generation);
	// A boolean property that is missing, empty or unrecognised leaves the given default in place.
	NeighbourGenerationTask.HTMLheader = getBooleanValueFromProperties(
		"hotelneighbour.HTMLheader", true);
	NeighbourGenerationTask.onlyElbelioNachbarn = getBooleanValueFromProperties(
		"hotelneighbour.onlyElbelioNachbarn", true);
	NeighbourGenerationTask.listlength = getIntValueFromProperties(
		"hotelneighbour.listlength", 5);
    }

    @Override
    List<GenerationTask> getAllGenerationTasks() {
	List<GenerationTask> tasks = new ArrayList<>();
	List<Facility> hotels = TourenplanerEngine.getLoadedMaps()
		.listAllHotels(null);
	// Fetched once and shared by every task, so the pass list is not rebuilt for each hotel.
	List<Pass> cols = TourenplanerEngine.getLoadedMaps().listAllCols(null);

	for (Facility hotel : hotels) {
	    tasks.add(new HotelNeighbourGenerationTask(hotel, cols));
	}

	return tasks;
    }

    @Override
    String getOutputBaseDir() {
	String s = generation.getProperty("hotelneighbour.output");
	// Unlike the other generators, this one does not create the directory, so it must already
	// exist for the HTML files to be written.
	return CommonUtils.makeSureDirEndsWithSepchar(s);
    }

}
