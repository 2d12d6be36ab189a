/*
 * Describes a roadbook marker kind: its id, font settings, resource symbol, display name, family
 * and GPS/TCX symbol, together with 16-pixel icons built once in the constructor. roadbookSmall
 * holds the roadbook icon alone, and roadbookAndTcx shows it beside the GPS icon when both exist.
 * The copy constructor shares the same icon instances.
 */
package de.elbelio.tourenplaner.common.tour;

import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.common.util.Nullsafe;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class TourItemMarkerType {
	public final TourItemMarkerTypeList.ItemMarkerType id;		//!< editor/script internal id
	public final int fontFace;
	public final double fontSizeFactor;
	public final String symbol;			//!< Filename in resources
	public final String name;			//!< Human readable name
	public final int family;			//!< editor/script internal family
	public String symbolTCX="Generic";
	public final Icon roadbookAndTcx;
	public final ImageIcon roadbookSmall;

	public TourItemMarkerType(TourItemMarkerTypeList.ItemMarkerType id, int fontFace, double fontSizeFactor, String symbol, String name, int family,String tcxSymbol) {
		this.id = id;
		this.fontFace = fontFace;
		this.fontSizeFactor =  fontSizeFactor;
		this.symbol = symbol;
		this.name = name;
		this.family = family;
		// A null tcxSymbol keeps "Generic", so symbolTCX has text unless an empty string is
		// passed.
		if (tcxSymbol!=null)
			this.symbolTCX = tcxSymbol;
		ImageIcon combinedIcon=null;
		int height=16;
		int padding = 2;
		if (Nullsafe.hasText(symbol)) {
			combinedIcon = TourenplanerApp.getImageIconResized(symbol,height, height);
			this.roadbookSmall = combinedIcon;
			if (Nullsafe.hasText(symbolTCX)) {
				// roadbook symbol and gps symbol side by side
				Icon iconTcx = TourenplanerApp.getImageIconResized("gps_"+symbolTCX+".png",height, height);
			    // The combined image is 16 + 2 + 16 = 34 px wide, with the roadbook icon at x 0
			    // and the GPS icon at x 18.
			    BufferedImage image = new BufferedImage(height+padding+height,height,BufferedImage.TYPE_INT_ARGB);
			    Graphics2D g = image.createGraphics();
			    combinedIcon.paintIcon(null, g, 0, 0);
			    iconTcx.paintIcon(null, g, height+padding, 0);
			    g.dispose();
			    combinedIcon=new ImageIcon(image);
			}
		} else if (Nullsafe.hasText(symbolTCX)) {
			// With no roadbook symbol, symbolTCX itself is loaded as the resource name, without
			// the "gps_" prefix and ".png" suffix used above.
			combinedIcon = TourenplanerApp.getImageIconResized(symbolTCX,height, height);
			this.roadbookSmall = combinedIcon;
		} else {
			this.roadbookSmall = null;
		}
		this.roadbookAndTcx = combinedIcon;
	}
	
	public TourItemMarkerType (TourItemMarkerType that) {
		this.id = that.id;
		this.fontFace = that.fontFace;
		this.fontSizeFactor =  that.fontSizeFactor;
		this.symbol = that.symbol;
		this.name = that.name;
		this.family = that.family;
		this.symbolTCX = that.symbolTCX;
		this.roadbookAndTcx = that.roadbookAndTcx;
		this.roadbookSmall = that.roadbookSmall;
	}
}
