/*
 * Builds a fixed, read-only table that maps every ItemMarkerType to one TourItemMarkerType, each
 * with an icon file, a localized menu label and a GPSMarkerType display name. An anonymous builder
 * subclass fills the table once, when the class is initialized. The static lookups then read it by
 * enum constant, by constant name or as an ordered sequence. GPSMarkerType supplies the display
 * names.
 */
package de.elbelio.tourenplaner.common.tour;

import com.google.common.collect.ImmutableMap;

import de.elbelio.tourenplaner.client.TPStrings;

public class TourItemMarkerTypeList {

	/**
	 * Each constant is the key of exactly one entry in hsMarkerTypes, so a new constant also needs
	 * its own addMarkerType call, or lookups for it return null.
	 */
	public static enum ItemMarkerType {
		CATERING, // Catering
		TIMING, // Timing
		START, // Start
		ZWISCHENZIEL,
		ZIEL,
		INFO, // Info
		WARN, // Warn
		STOP, // Stop
		UP, // Climb
		DOWN, // Descend
		SUMMIT, // Summit
		FLAG_GREEN, // Flag green
		FLAG_YELLOW, // Flag yellow
		FLAG_RED, // Flag red
		WATER;
		/**
		 * Keeps the first letter, lowercases the rest and leaves underscores as they are:
		 * FLAG_GREEN gives "Flag_green" and UP gives "Up".
		 */
		public final String capitalized = this.name().charAt(0) + this.name().substring(1).toLowerCase();
	}
	
	public static enum GPSMarkerType {

		Food(null),
		Water(null),
		Sprint(null),
		Hors_Category("Hors Category"),
		Danger(null),
		Summit(null),
		Valley(null),
		Category_1("1st Category"),
		Category_2("2nd Category"),
		Category_3("3rd Category");

		private final String name;

		GPSMarkerType(String name) {
			this.name = name;
		}

		/**
		 * Hors_Category yields "Hors Category", while Food, whose name is null, falls back to its
		 * constant name "Food".
		 */
		public String getName() {
			return name != null ? name : toString();
		}

		/**
		 * Accepts either spelling, so "Hors Category" and "Hors_Category" both return
		 * Hors_Category. Matching is exact and case-sensitive, and null, blank or unmatched input
		 * returns null.
		 */
		public static GPSMarkerType matchesNameOrJavaname(String in) {
			if(in == null || in.trim().isEmpty()) return null;
			for(GPSMarkerType t: values()) {
				if(in.equals(t.name) || in.equals(t.toString())) return t;
			}
			return null;
		}
	}
	
	/**
	 * Guava's builder rejects duplicate keys at build(), so each ItemMarkerType may be registered
	 * only once. Values keep insertion order, so iteration starts with CATERING, WATER and TIMING
	 * rather than following enum order. INFO, WARN and STOP all share Danger, and START and ZIEL
	 * have no GPS name, so a GPS name cannot identify an item type.
	 */
	public static final ImmutableMap<ItemMarkerType, TourItemMarkerType> hsMarkerTypes = new ImmutableMap.Builder<ItemMarkerType, TourItemMarkerType>() {
		{
			

			// The label is fetched through TPStrings with a key such as
			// MENU_TOURITEM_MARKER_CATERING, once, at class initialization.
			addMarkerType(new TourItemMarkerType(ItemMarkerType.CATERING, 0, 1.0, "Restaurant-Blue-2-icon_24.png",
					TPStrings.get("MENU_TOURITEM_MARKER_" + ItemMarkerType.CATERING.name()), 2, GPSMarkerType.Food.getName()));
			addMarkerType(new TourItemMarkerType(ItemMarkerType.WATER, 0, 1.0, "water-24.png",
					TPStrings.get("MENU_TOURITEM_MARKER_" + ItemMarkerType.WATER.name()), 2, GPSMarkerType.Water.getName()));
			addMarkerType(new TourItemMarkerType(ItemMarkerType.TIMING, 0, 1.0, "clock-icon_24.png",
					TPStrings.get("MENU_TOURITEM_MARKER_" + ItemMarkerType.TIMING.name()), 2, GPSMarkerType.Sprint.getName()));

			addMarkerType(new TourItemMarkerType(ItemMarkerType.START, 0, 1.0, "media_play_green_16.png",
					TPStrings.get("MENU_TOURITEM_MARKER_" + ItemMarkerType.START.name()), 1, null));
			addMarkerType(new TourItemMarkerType(ItemMarkerType.ZWISCHENZIEL, 0, 1.0, "media_pause_16.png",
					TPStrings.get("MENU_TOURITEM_MARKER_" + ItemMarkerType.ZWISCHENZIEL.name()), 1, GPSMarkerType.Hors_Category.getName()));
			addMarkerType(new TourItemMarkerType(ItemMarkerType.ZIEL, 0, 1.0, "media_stop_red_16.png",
					TPStrings.get("MENU_TOURITEM_MARKER_" + ItemMarkerType.ZIEL.name()), 1, null));

			addMarkerType(new TourItemMarkerType(ItemMarkerType.INFO, 0, 1.0, "information_24.png",
					TPStrings.get("MENU_TOURITEM_MARKER_" + ItemMarkerType.INFO.name()), 3, GPSMarkerType.Danger.getName()));
			addMarkerType(new TourItemMarkerType(ItemMarkerType.WARN, 0, 1.0, "warning_24.png",
					TPStrings.get("MENU_TOURITEM_MARKER_" + ItemMarkerType.WARN.name()), 3, GPSMarkerType.Danger.getName()));
			addMarkerType(new TourItemMarkerType(ItemMarkerType.STOP, 0, 1.0, "stop_24.png",
					TPStrings.get("MENU_TOURITEM_MARKER_" + ItemMarkerType.STOP.name()), 3, GPSMarkerType.Danger.getName()));

			addMarkerType(new TourItemMarkerType(ItemMarkerType.UP, 0, 1.0, "Steigung.png",
					TPStrings.get("MENU_TOURITEM_MARKER_" + ItemMarkerType.UP.name()), 3, GPSMarkerType.Summit.getName()));
			addMarkerType(new TourItemMarkerType(ItemMarkerType.DOWN, 0, 1.0, "Gefaelle.png",
					TPStrings.get("MENU_TOURITEM_MARKER_" + ItemMarkerType.DOWN.name()), 3, GPSMarkerType.Valley.getName()));
			addMarkerType(new TourItemMarkerType(ItemMarkerType.SUMMIT, 0, 1.0, "summit.png",
					TPStrings.get("MENU_TOURITEM_MARKER_" + ItemMarkerType.SUMMIT.name()), 3, GPSMarkerType.Summit.getName()));

			addMarkerType(new TourItemMarkerType(ItemMarkerType.FLAG_GREEN, 0, 1.0, "Actions-flag-icon_24.png",
					TPStrings.get("MENU_TOURITEM_MARKER_" + ItemMarkerType.FLAG_GREEN.name()), 4, GPSMarkerType.Category_1.getName()));
			addMarkerType(new TourItemMarkerType(ItemMarkerType.FLAG_YELLOW, 0, 1.0, "Actions-flag-yellow-icon_24.png",
					TPStrings.get("MENU_TOURITEM_MARKER_" + ItemMarkerType.FLAG_YELLOW.name()), 4, GPSMarkerType.Category_2.getName()));
			addMarkerType(new TourItemMarkerType(ItemMarkerType.FLAG_RED, 0, 1.0, "Actions-flag-red-icon_24.png",
					TPStrings.get("MENU_TOURITEM_MARKER_" + ItemMarkerType.FLAG_RED.name()), 4, GPSMarkerType.Category_3.getName()));
		}

		private void addMarkerType(TourItemMarkerType type) {
			put(type.id, type);
		}

	}.build();

	public TourItemMarkerTypeList() {
	}
	
	/**
	 * The name must match a constant exactly, e.g. "WARN". An unknown name prints the exception
	 * and returns null instead of throwing.
	 */
	public static TourItemMarkerType getTourItemMarkerType(String id) {
		try {
			ItemMarkerType key = ItemMarkerType.valueOf(id);
			return hsMarkerTypes.get(key);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static TourItemMarkerType getTourItemMarkerType(TourItemMarkerTypeList.ItemMarkerType type) {
		return hsMarkerTypes.get(type);
	}

	public static Iterable<TourItemMarkerType> getMarkerTypeList() {
		return hsMarkerTypes.values();
	}

	/**
	 * Returns a new array of the ten display names in declaration order; element 3, for example,
	 * is "Hors Category".
	 */
	public static String[] getGPSMarkerTypes() {
		String[] types = new String[GPSMarkerType.values().length];
		int i = 0;
		for(GPSMarkerType type: GPSMarkerType.values()) {
			types[i++] = type.getName();
		}
		return types;
	}


}
