/*
 * Renders a detail map for one hotel as a JPEG plus an HTML snippet with an image map. The pattern
 * matches the pass detail maps: static settings come from HotelDetailMapGenerator. The snippet's
 * writer is passed to the map panel so its output lands inside the map element, and an img tag
 * pointing at the JPEG closes the snippet.
 */
package de.elbelio.tourenplaner.tools.generation;

import de.elbelio.tourenplaner.client.gui.MapGenerationPanel;
import de.elbelio.tourenplaner.common.map.Landmark;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

public class HotelDetailMapGenerationTask extends GenerationTask {
    private final Landmark hotel;
    /**
     * These static settings are shared by every hotel detail task, and the generator's constructor
     * replaces them from the properties.
     */
    public static float quality = 80F;
    public static int width = 500;
    public static int height = 500;

    /**
     * Fuer den uebergebenen Hotel wird eine Detailkarte erzeugt und als JPG-Datei
     * in einem Ordner abgespeichert
     *
     * @param hotel
     *            Objekt
     */
    public HotelDetailMapGenerationTask(Landmark hotel) {
	this.hotel = hotel;
    }

    @Override
    boolean generate(String baseDir) {
	boolean rc = true;
	try {
	    // The stem is the same as for pass detail maps. The files stay apart only because each
	    // generator reads its own output directory property.
	    String file = baseDir + "Detail_" + hotel.getId() + ".jpeg";
	    String htmlfile = baseDir + "Detail_" + hotel.getId() + ".html";
	    OutputStreamWriter fSnippetOut = new OutputStreamWriter(new FileOutputStream(htmlfile),
		    StandardCharsets.ISO_8859_1);
	    fSnippetOut.write("<div>\r\n");
	    fSnippetOut.write("<map name=\"Landkarte\">\r\n");

	    MapGenerationPanel panel = new MapGenerationPanel();
	    panel.setMode(2);
	    panel.setCoordinate(hotel);
	    // The writer must be set before saveMapAsJPEG so the panel writes between the opening and
	    // closing map tags.
	    panel.setHTMLFilestream(fSnippetOut);
	    panel.saveMapAsJPEG(file, quality);

	    fSnippetOut.write("</map>\r\n");
	    fSnippetOut.write("</div>\r\n");
	    // width and height appear only as img attributes, and getName repeats the JPEG file name
	    // under the hoteldetail image path.
	    fSnippetOut.write(
		    "<img src=\"http://www.tourenportal.example/img/hoteldetail/" + getName() + "\" width=\"" + width + "\" height=\""
			    + height + "\" border=\"0\" alt=\"Karte\" usemap=\"#Landkarte\">\r\n");

	    fSnippetOut.close();
	} catch (Exception e) {
	    e.printStackTrace();
	    // An exception turns the result false, which runGeneration combines into its overall
	    // return value.
	    rc = false;
	}
	return rc;

    }

    @Override
    String getTargetFilename(String baseDir) {
	return baseDir + "Detail_" + hotel.getId() + ".jpeg";
    }

    @Override
    String getName() {
	return "Detail_" + hotel.getId() + ".jpeg";
    }

}
