package de.elbelio.tourenplaner.tools.generation;

import java.io.File;

/**
 * Einzelaufgabe für eine Generierung.
 */
public abstract class GenerationTask {

    /**
     * Generieren anhand der erlangten Informationen
     * 
     */
    abstract boolean generate(String baseDir);

    /**
     * Zieldateiname bestimmen
     */
    abstract String getTargetFilename(String baseDir);

    /**
     * Name der Operation für Log
     */
    abstract String getName();

    /**
     * Prüfung, ob die Zieldatei bereits vorhanden ist
     * 
     * @param baseOutputDir
     *            Basisverzeichnis
     * @return true wenn Datei bereits vorhanden
     */
    public boolean targetFileExists(String baseOutputDir) {
	// This decides whether a task counts as new or as an update. getTargetFilename must name a
	// file that generate actually writes, or the task is treated as new on every run.
	File targetFile = new File(getTargetFilename(baseOutputDir));
	return targetFile.exists();
    }

}
