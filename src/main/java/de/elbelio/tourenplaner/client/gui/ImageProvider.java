/*
 * Loads named GIF images once through ImageUtils and caches them as icons in a static map keyed by
 * name, so later requests for the same name reuse the cached icon.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.common.util.ImageUtils;

import java.awt.image.BufferedImage;
import java.util.HashMap;

import javax.swing.ImageIcon;

public class ImageProvider {
	
	private final static HashMap<String, BufferedImage> hsLoadedImages = new HashMap<>();
	private static HashMap<String, ImageIcon> hsLoadedIcons = new HashMap<>();
	
	public static BufferedImage getBufferedImage(String name) {
		// The cast relies on getImageIcon having built the icon from the BufferedImage it loaded.
		return (BufferedImage) getImageIcon(name).getImage();
	}
	
	public static ImageIcon getImageIcon(String name) {
		ImageIcon img = hsLoadedIcons.get(name);
		// A miss loads the image and stores it, so later calls with that name return the same
		// icon.
		if (img == null) {
			img = new ImageIcon(ImageUtils.loadGIFAsBufferedImage(name));
			hsLoadedIcons.put(name, img);
		}
		return img;
	}
	
}
