/*
 * Renders an overview map for one hotel, with all paths drawn, and saves it as
 * "Location_<id>.jpeg". No HTML snippet is written.
 */
package de.elbelio.tourenplaner.tools.generation;

import de.elbelio.tourenplaner.client.gui.MapGenerationPanel;
import de.elbelio.tourenplaner.common.map.Landmark;

public class HotelLocationMapGenerationTask extends GenerationTask {
    private final Landmark hotel;
    /**
     * Shared by all instances and overwritten by HotelLocationMapGenerator from the properties.
     */
    public static float quality = 80F;

    /**
     * Fuer den uebergebenen Hotel wird eine Übersichtskarte erzeugt und als JPG-Datei
     * in einem Ordner abgespeichert
     *
     * @param hotel
     *            Hotel
     */
    public HotelLocationMapGenerationTask(Landmark hotel) {
	this.hotel = hotel;
    }

    @Override
    boolean generate(String baseDir) {
	String file = baseDir + "Location_" + hotel.getId() + ".jpeg";
	System.out.println("Generate location map: "+file);
	MapGenerationPanel panel = new MapGenerationPanel();
	// Location maps switch on drawing of all paths, whereas detail maps set mode 2 instead.
	panel.drawsettings.showAllPaths = true;
	panel.setCoordinate(hotel);
	panel.saveMapAsJPEG(file, quality);
	// Nothing is caught here, so an exception from the panel propagates out of runGeneration
	// instead of turning the result false.
	return true;
    }

    @Override
    String getTargetFilename(String baseDir) {
	return baseDir + "Location_" + hotel.getId() + ".jpeg";
    }

    @Override
    String getName() {
	return "Location_" + hotel.getId() + ".jpeg";
    }

}
