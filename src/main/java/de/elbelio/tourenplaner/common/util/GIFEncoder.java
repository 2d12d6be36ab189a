package de.elbelio.tourenplaner.common.util;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Schreibt ein Bild als GIF (ueber den GIF-Writer des JDK; Bilder mit mehr als 256 Farben
 * bekommen dabei eine Palette, vorher reduziert sie ueblicherweise NeuQuantQuantizerOP).
 */
public class GIFEncoder {

	private final BufferedImage image;

	public GIFEncoder(BufferedImage image) {
		this.image = image;
	}

	/** Schreibt das GIF in den Stream; der Stream bleibt offen. */
	public void Write(OutputStream output) throws IOException {
		if (!ImageIO.write(image, "gif", output)) {
			throw new IOException("Kein GIF-Writer fuer das Bild vorhanden");
		}
		output.flush();
	}
}
