/*
 * Static lookup of label fonts by landmark category, size class 0 to 10, and current map scale.
 * The static initializer turns each category's flat rule list into one list per size class.
 * getFont then returns the first rule in that list whose scale threshold lies below the given
 * scale. Rules are grouped by descending size and, within each group, by descending threshold, so
 * the first match is the largest font that applies.
 */
package de.elbelio.tourenplaner.common.map;

import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

public class LandmarkFontProvider {
	public static Font fontVerysmall = new Font("SansSerif", Font.PLAIN, 9);
	public final static Font fontSmall = new Font("SansSerif", Font.PLAIN, 10);
	public final static Font fontMedium = new Font("SansSerif", Font.PLAIN, 12);
	public final static Font fontBig = new Font("SansSerif", Font.PLAIN, 14);

	public static Font fontVerysmallBold = new Font("SansSerif", Font.BOLD, 9);
	public final static Font fontSmallBold = new Font("SansSerif", Font.BOLD, 11);
	public final static Font fontMediumBold = new Font("SansSerif", Font.BOLD, 12);
	public final static Font fontBigBold = new Font("SansSerif", Font.BOLD, 14);

	/**
	 * Indexed by size class 0 to 10; raw ArrayList arrays are used because Java cannot create
	 * generic arrays.
	 */
	private static final List<FontUsageItem>[] _fontsPaesse = new ArrayList[11];
	private static final List<FontUsageItem>[] _fontsOrte = new ArrayList[11];
	private static final List<FontUsageItem>[] _fontsFacilities = new ArrayList[11];


	static { init(); }


	private static void init() {
		List<FontUsageItem> fontsPaesse = new ArrayList<FontUsageItem>();
		List<FontUsageItem> fontsOrte = new ArrayList<FontUsageItem>();
		List<FontUsageItem> fontsFacilities = new ArrayList<FontUsageItem>();

		// Each rule is size class, scale threshold and font; the order of additions matters
		// because both init and getFont take the first matches.
		fontsPaesse.add(new FontUsageItem(10, 600, fontBigBold));
		fontsPaesse.add(new FontUsageItem(10, 300, fontMediumBold));
		fontsPaesse.add(new FontUsageItem(10, 60, fontSmallBold));

		fontsPaesse.add(new FontUsageItem(8, 1200, fontBigBold));
		fontsPaesse.add(new FontUsageItem(8, 600, fontMediumBold));
		fontsPaesse.add(new FontUsageItem(8, 120, fontSmallBold));

		fontsPaesse.add(new FontUsageItem(6, 2400, fontBigBold));
		fontsPaesse.add(new FontUsageItem(6, 1200, fontMediumBold));
		fontsPaesse.add(new FontUsageItem(6, 240, fontSmallBold));

		fontsPaesse.add(new FontUsageItem(4, 4800, fontBigBold));
		fontsPaesse.add(new FontUsageItem(4, 2400, fontMediumBold));
		fontsPaesse.add(new FontUsageItem(4, 1000, fontSmallBold));

		fontsPaesse.add(new FontUsageItem(2, 4800, fontBigBold));
		fontsPaesse.add(new FontUsageItem(2, 2400, fontMediumBold));
		fontsPaesse.add(new FontUsageItem(2, 2000, fontSmallBold));

		fontsOrte.add(new FontUsageItem(10, 600, fontBig));
		fontsOrte.add(new FontUsageItem(10, 300, fontMedium));
		fontsOrte.add(new FontUsageItem(10, 60, fontSmall));

		fontsOrte.add(new FontUsageItem(9, 900, fontBig));
		fontsOrte.add(new FontUsageItem(9, 450, fontMedium));
		fontsOrte.add(new FontUsageItem(9, 90, fontSmall));

		fontsOrte.add(new FontUsageItem(8, 1200, fontBig));
		fontsOrte.add(new FontUsageItem(8, 600, fontMedium));
		fontsOrte.add(new FontUsageItem(8, 120, fontSmall));

		fontsOrte.add(new FontUsageItem(7, 1800, fontBig));
		fontsOrte.add(new FontUsageItem(7, 900, fontMedium));
		fontsOrte.add(new FontUsageItem(7, 180, fontSmall));

		fontsOrte.add(new FontUsageItem(6, 2400, fontBig));
		fontsOrte.add(new FontUsageItem(6, 1200, fontMedium));
		fontsOrte.add(new FontUsageItem(6, 240, fontSmall));

		fontsOrte.add(new FontUsageItem(5, 3600, fontBig));
		fontsOrte.add(new FontUsageItem(5, 1800, fontMedium));
		fontsOrte.add(new FontUsageItem(5, 600, fontSmall));

		fontsOrte.add(new FontUsageItem(4, 4800, fontBig));
		fontsOrte.add(new FontUsageItem(4, 2400, fontMedium));
		fontsOrte.add(new FontUsageItem(4, 1000, fontSmall));

		fontsOrte.add(new FontUsageItem(3, 6000, fontBig));
		fontsOrte.add(new FontUsageItem(3, 3000, fontMedium));
		fontsOrte.add(new FontUsageItem(3, 1250, fontSmall));

		fontsOrte.add(new FontUsageItem(2, 7200, fontBig));
		fontsOrte.add(new FontUsageItem(2, 3600, fontMedium));
		fontsOrte.add(new FontUsageItem(2, 1500, fontSmall));
		// The size-0 group catches every size class below 2 in the place-name table.
		fontsOrte.add(new FontUsageItem(0, 8400, fontBig));
		fontsOrte.add(new FontUsageItem(0, 4200, fontMedium));
		fontsOrte.add(new FontUsageItem(0, 2000, fontSmall));

		// Only size-0 rules, so every size class gets both facility fonts.
		fontsFacilities.add(new FontUsageItem(0, 2400, fontBig));
		fontsFacilities.add(new FontUsageItem(0, 1000, fontMedium));


		for (int j = 0; j < 3; j++) {
			List<FontUsageItem> list = null;
			List<FontUsageItem>[] fontlist = null;
			if (j == 0) {
				list = fontsPaesse;
				fontlist = _fontsPaesse;
			} else if (j == 1) {
				list = fontsOrte;
				fontlist = _fontsOrte;
			} else if (j == 2) {
				list = fontsFacilities;
				fontlist = _fontsFacilities;
			}
			// For each size class, takes the contiguous group whose size is the largest not above
			// it. Example: place names at size 9 take the three size-9 rules; passes at size 9
			// take the size-8 group; passes at size 0 or 1 match no group and stay empty.
			for (int size = 0; size <= 10; size++) {
				int firstsizefound = -1;
				fontlist[size] = new ArrayList<FontUsageItem>();
				for (int i = 0; i < list.size(); i++) {
					FontUsageItem item = (FontUsageItem) list.get(i);
					if (item != null) {
						if (size >= item.size && (firstsizefound == -1 || firstsizefound == item.size)) {
							fontlist[size].add(item);
							firstsizefound = item.size;
						}
					}
				}
			}
		}


	}

	/**
	 * Type 1 reads the pass table and every other type, including 3, reads the place-name table.
	 * size outside 0 to 10 throws. Example: place names, size 7, scale 1000: 1800 is not below
	 * 1000, but 900 is, so fontMedium is returned. At scale 100 nothing matches and null is
	 * returned, which callers must handle.
	 */
	static public Font getFont(int type, int size, double scale) {
		List<FontUsageItem> list;
		if (type == 1) {
			list = (List<FontUsageItem>) _fontsPaesse[size];
		} else if (type == 2) {
			list = (List<FontUsageItem>) _fontsOrte[size];
		}
 else if (type == 3) {
			list = (List<FontUsageItem>) _fontsOrte[size];
		} else {
			list = (List<FontUsageItem>) _fontsOrte[size];
		}

		for (int i = 0; i < list.size(); i++) {
			FontUsageItem item = (FontUsageItem) list.get(i);
			if (item != null) {
				// Always true for the prebuilt lists, since init kept only rules with item.size
				// not above the index.
				if (size >= item.size) {
					if (item.scale < scale) {
						return (item.font);
					}
				}
			}
		}
		return (null);
	}

	/**
	 * A single rule: use font for size classes at or above size once the scale exceeds scale.
	 */
	static class FontUsageItem {
		final double scale;
		final int size;
		final Font font;

		public FontUsageItem(int size, double scale, Font font) {
			super();
			this.size = size;
			this.scale = scale;
			this.font = font;
		}
	}
}
