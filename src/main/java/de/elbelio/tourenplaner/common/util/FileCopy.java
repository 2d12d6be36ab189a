package de.elbelio.tourenplaner.common.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Kopiert Dateien.
 */
public class FileCopy {

	/**
	 * Kopiert die Datei source nach target; eine vorhandene Zieldatei wird ersetzt.
	 * Fehler werden ausgegeben.
	 */
	public static void copyFile(String source, String target) {
		try {
			Files.copy(Paths.get(source), Paths.get(target), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
