/*
 * Path subtype whose only addition is a fixed, fully opaque AWT Color constant.
 */
package de.elbelio.tourenplaner.common.map;

import java.awt.Color;

public class Border extends Path {
	public static final long serialVersionUID = 1L;
	public static final Color BORDER_COLOR = new Color(155, 154, 204,255);

}
