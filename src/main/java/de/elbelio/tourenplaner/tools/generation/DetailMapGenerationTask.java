/*
 * Renders a detail map for one pass as a JPEG and writes a matching HTML snippet with an image map
 * next to it. The generator sets the shared static quality, width and height before any task runs.
 * generate opens the snippet and hands its writer to a map panel, so whatever the panel writes
 * lands inside the map element. It then closes the markup with an img tag that points at the JPEG.
 */
package de.elbelio.tourenplaner.tools.generation;

import de.elbelio.tourenplaner.client.gui.MapGenerationPanel;
import de.elbelio.tourenplaner.common.map.Pass;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

public class DetailMapGenerationTask extends GenerationTask {
    private final Pass pass;
    /**
     * These static settings are shared by every task instance, and DetailMapGenerator's
     * constructor overwrites them from the properties.
     */
    public static float quality = 80F;
    public static int width = 500;
    public static int height = 500;

    /**
     * Für den übergebenen Pass wird eine Detailkarte erzeugt und als JPG-Datei
     * in einem Ordner abgespeichert
     *
     * @param pass
     *            Passobjekt
     */
    public DetailMapGenerationTask(Pass pass) {
	this.pass = pass;
    }

    @Override
    boolean generate(String baseDir) {
	boolean rc = true;
	try {
	    // Both files use the "Detail_<id>" stem, but only the JPEG is the target that
	    // targetFileExists checks.
	    String file = baseDir + "Detail_" + pass.getId() + ".jpeg";
	    String htmlfile = baseDir + "Detail_" + pass.getId() + ".html";
	    OutputStreamWriter fSnippetOut = new OutputStreamWriter(new FileOutputStream(htmlfile),
		    StandardCharsets.ISO_8859_1);
	    fSnippetOut.write("<div>\r\n");
	    fSnippetOut.write("<map name=\"Landkarte\">\r\n");

	    MapGenerationPanel panel = new MapGenerationPanel();
	    panel.setMode(2);
	    panel.setCoordinate(pass);
	    // The writer must be attached before saveMapAsJPEG so that the panel's output falls
	    // between the opening and closing map tags.
	    panel.setHTMLFilestream(fSnippetOut);
	    panel.saveMapAsJPEG(file, quality);

	    fSnippetOut.write("</map>\r\n");
	    fSnippetOut.write("</div>\r\n");
	    // Here width and height only end up as img attributes. getName yields the same file name
	    // as the JPEG.
	    fSnippetOut.write(
		    "<img src=\"http://www.tourenportal.example/img/detail/" + getName() + "\" width=\"" + width + "\" height=\""
			    + height + "\" border=\"0\" alt=\"Karte\" usemap=\"#Landkarte\">\r\n");

	    fSnippetOut.close();
	} catch (Exception e) {
	    e.printStackTrace();
	    // Any exception makes this task report false, which Generator.runGeneration folds into its
	    // overall result.
	    rc = false;
	}
	return rc;

    }

    @Override
    String getTargetFilename(String baseDir) {
	return baseDir + "Detail_" + pass.getId() + ".jpeg";
    }

    @Override
    String getName() {
	return "Detail_" + pass.getId() + ".jpeg";
    }

}
