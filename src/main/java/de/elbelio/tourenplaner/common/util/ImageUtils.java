package de.elbelio.tourenplaner.common.util;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

/**
 * Hilfsfunktionen fuer Bilder.
 */
public class ImageUtils {

	/** Verzeichnis der Bilder des Programms (wie TourenplanerApp.getImageIcon) */
	private static final String IMAGE_RESOURCES = "/de/elbelio/tourenplaner/client/images/";

	/**
	 * Wandelt ein Bild mit dem Operator in Graustufen um.
	 * Ein noch nicht geladenes Bild wird unveraendert zurueckgegeben.
	 */
	public static Image greyScale(Image image, ColorConvertOp op) {
		int width = image.getWidth(null);
		int height = image.getHeight(null);
		if (width <= 0 || height <= 0) return image;
		BufferedImage src;
		if (image instanceof BufferedImage) {
			src = (BufferedImage) image;
		} else {
			src = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2 = src.createGraphics();
			g2.drawImage(image, 0, 0, null);
			g2.dispose();
		}
		return op.filter(src, null);
	}

	/**
	 * Laedt ein Bild (z.B. "school.gif") aus den Bildern des Programms.
	 */
	public static BufferedImage loadGIFAsBufferedImage(String name) {
		try {
			return ImageIO.read(ImageUtils.class.getResource(IMAGE_RESOURCES + name));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Legt das Bild in die Zwischenablage.
	 */
	public static void setClipboard(final BufferedImage image) {
		Transferable transferable = new Transferable() {
			@Override
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { DataFlavor.imageFlavor };
			}

			@Override
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return DataFlavor.imageFlavor.equals(flavor);
			}

			@Override
			public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
				if (!isDataFlavorSupported(flavor)) throw new UnsupportedFlavorException(flavor);
				return image;
			}
		};
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(transferable, null);
	}
}
