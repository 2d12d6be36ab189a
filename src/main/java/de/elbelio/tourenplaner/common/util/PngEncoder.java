package de.elbelio.tourenplaner.common.util;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.OutputStream;

/**
 * Schreibt ein Bild als PNG (ueber com.pngencoder.PngEncoder).
 */
public class PngEncoder {

	private final BufferedImage image;
	private final boolean encodeAlpha;
	private final Integer whichFilter;
	private final int compressionLevel;

	/**
	 * @param image das Bild
	 * @param encodeAlpha {@code false}: der Alphakanal wird nicht geschrieben
	 * @param whichFilter PNG-Filter: null = Vorgabe des Encoders, 0 = kein Filter, sonst Filter je Zeile
	 * @param compressionLevel 0 (keine) bis 9 (beste Kompression)
	 */
	public PngEncoder(BufferedImage image, boolean encodeAlpha, Integer whichFilter, int compressionLevel) {
		this.image = image;
		this.encodeAlpha = encodeAlpha;
		this.whichFilter = whichFilter;
		this.compressionLevel = compressionLevel;
	}

	/** Schreibt das PNG in den Stream; der Stream bleibt offen. */
	public void encode(OutputStream out) {
		BufferedImage img = image;
		if (!encodeAlpha && img.getColorModel().hasAlpha()) {
			img = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g2 = img.createGraphics();
			g2.drawImage(image, 0, 0, null);
			g2.dispose();
		}
		com.pngencoder.PngEncoder encoder = new com.pngencoder.PngEncoder()
				.withBufferedImage(img)
				.withCompressionLevel(compressionLevel);
		if (whichFilter != null) {
			encoder = encoder.withPredictorEncoding(whichFilter != 0);
		}
		encoder.toStream(out);
	}
}
