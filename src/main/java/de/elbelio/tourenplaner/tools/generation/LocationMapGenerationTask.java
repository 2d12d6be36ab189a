/*
 * Renders a JPEG map centred on one pass and writes it as Location_<id>.jpeg under the given base
 * directory. generate draws the map with all paths shown, and the two filename getters build the
 * same name so the output file can be found.
 */
package de.elbelio.tourenplaner.tools.generation;

import de.elbelio.tourenplaner.client.gui.MapGenerationPanel;
import de.elbelio.tourenplaner.common.map.Pass;

public class LocationMapGenerationTask extends GenerationTask {

    private final Pass pass;

    /**
     * Static, so every task uses whatever value LocationMapGenerator's constructor last stored
     * here.
     */
    public static float quality = (float) 80.0;

    public LocationMapGenerationTask(Pass pass) {
        this.pass = pass;
    }

    @Override
    boolean generate(String baseDir) {
        String file = baseDir + "Location_" + pass.getId() + ".jpeg";
        MapGenerationPanel panel = new MapGenerationPanel();
        panel.drawsettings.showAllPaths = true;
        panel.setCoordinate(pass);
        panel.saveMapAsJPEG(file, quality);
        return true;
    }

    @Override
    String getTargetFilename(String baseDir) {
        return baseDir + "Location_" + pass.getId() + ".jpeg";
    }

    @Override
    String getName() {
        return "Location_" + pass.getId() + ".jpeg";
    }
}
