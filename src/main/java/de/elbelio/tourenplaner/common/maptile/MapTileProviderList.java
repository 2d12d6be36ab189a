/*
 * Holds the program's catalogue of map tile providers, read from an XML definition, together with
 * a bounded least-recently-used cache of loaded tiles, all on one lazily created shared instance.
 * initProviderList resets the provider list and id map, turns each mapdefinition element into a
 * MapTileProvider, replaces the default draw settings from a top-level drawsettings element, and
 * then builds the optional hillshade provider from user settings. getTile, putTile, removeFailed
 * and clearLoadedMaps synchronize on the instance and keep the cache ordered from least to most
 * recently used. getNext and getPrev cycle through providers in file order, and dump writes the
 * defaults and providers back out as XML.
 */
package de.elbelio.tourenplaner.common.maptile;

import com.google.common.collect.Iterables;

import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.client.data.FileDataSource;
import de.elbelio.tourenplaner.client.gui.GMDrawSettings;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.util.Nullsafe;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

public class MapTileProviderList {

	/**
	 * Created on the first getInstance call; the static initProviderList and the instance methods
	 * all work on this one object.
	 */
	private static MapTileProviderList theInstance = null;
	/**
	 * Capacity of the tile cache, read once when the instance is built and floored at 40: a
	 * setting of 10 gives 40, a setting of 200 gives 200.
	 */
	private final long maxInMemory = Math.max(40, UserSettings.getInstance().key_VIEW_TILECACHE_MAXINMEMORY.get());
	// List of Mapproviders
	public List<MapTileProvider> listMapTileProvider;
	/**
	 * Keyed by the upper-cased provider id. Both this map and the list are null until
	 * initProviderList runs. With duplicate ids the list keeps both providers and the map keeps
	 * the later one.
	 */
	public HashMap<String, MapTileProvider> hsMapTileProvider;
	// List of Maps in memory, least recently used first
	private final LinkedHashMap<String, LoadedTile> hsLoadedMaps = new LinkedHashMap<>();
	/**
	 * Default DrawSettings
	 */
	private GMDrawSettings defaultDrawSettings = new GMDrawSettings();

	/**
	 * Built separately from the XML and kept out of the list and the map, so getNext, getPrev and
	 * getProvider never return it; null when no shading URL is configured.
	 */
	public MapTileProvider hillshadeProvider = null;

	/**
	 * Lazily creates the shared instance; there is no locking here, so the first call should
	 * happen before other threads use the class.
	 */
	public static MapTileProviderList getInstance() {
		if (theInstance == null) {
			theInstance = new MapTileProviderList();
		}
		return theInstance;
	}

	/**
	 * Rebuilds the provider catalogue from an XML stream and returns true only if at least one
	 * provider with an id was stored. Any exception is printed and swallowed, so providers parsed
	 * before the failure stay in place and decide the result.
	 */
	public static boolean initProviderList(InputStream in) {
		// Fresh collections are installed before parsing starts, so a second call drops every
		// earlier provider even if the new stream fails to parse.
		MapTileProviderList.getInstance().listMapTileProvider = new ArrayList<>();
		MapTileProviderList.getInstance().hsMapTileProvider = new HashMap<>();
		try {
			final SAXBuilder parser = new SAXBuilder();
			// no external entities or DTDs
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			final Document doc = parser.build(in);
			final Element root = doc.getRootElement();
			final List<Element> children = root.getChildren();
			for (final Element child : children) {
				final String childname = child.getName();
				// Only direct children of the root named mapdefinition or drawsettings are read,
				// and unknown elements at either level are skipped. Because a provider copies the
				// defaults when its own drawsettings is parsed, a top-level drawsettings only
				// affects mapdefinitions that come after it.
				if ("mapdefinition".equals(childname)) {
					final MapTileProvider tileprovider = new MapTileProvider();
					for (final Element att : child.getChildren()) {
						final String attname = att.getName();
						if ("id".equals(attname)) {
							// Ids are upper-cased when stored, and getProvider looks them up
							// without converting case: an id of "osm" is stored as "OSM", so
							// getProvider("osm") returns null.
							tileprovider.id = (FileDataSource.getInhalt(att)).toUpperCase();
						} else if ("name".equals(attname)) {
							tileprovider.name = FileDataSource.getInhalt(att);
						} else if ("copyright".equals(attname)) {
							tileprovider.copyright = FileDataSource.getInhalt(att);
						} else if ("baseurl".equals(attname)) {
							tileprovider.baseurl = FileDataSource.getInhalt(att);
						} else if ("referer".equals(attname)) {
							tileprovider.referer = FileDataSource.getInhalt(att);
						} else if ("minzoom".equals(attname)) {
							final String val = FileDataSource.getInhalt(att);
							// An empty or missing value leaves the provider's own default
							// untouched. Non-numeric text throws NumberFormatException, which ends
							// the whole parse in the catch below.
							if ((val != null) && (val.length() > 0)) {
								tileprovider.minzoom = Integer.parseInt(val);
							}
						} else if ("maxzoom".equals(attname)) {
							final String val = FileDataSource.getInhalt(att);
							if ((val != null) && (val.length() > 0)) {
								tileprovider.maxzoom = Integer.parseInt(val);
							}
						} else if ("initialextent".equals(attname)) {
							final String val = FileDataSource.getInhalt(att);
							tileprovider.initialextent = Extent.parse(val);
						} else if ("useragent".equals(attname)) {
							tileprovider.useragent = FileDataSource.getInhalt(att);
						} else if ("maxparallel".equals(attname)) {
							final String val = FileDataSource.getInhalt(att);
							// Unlike the zoom values, this value is parsed without an emptiness
							// check, so empty text also ends the parse through the catch below.
							tileprovider.maxparallel = Integer.parseInt(val);
						} else if ("multipleserver".equals(attname)) {
							final List<Element> children2 = att.getChildren();
							for (final Element child2 : children2) {
								final String childname2 = child2.getName();
								if ("min".equals(childname2)) {
									final String val = FileDataSource.getInhalt(child2);
									if ((val != null) && (val.length() > 0)) {
										tileprovider.multipleserver_min = Integer.parseInt(val);
									}
								} else if ("max".equals(childname2)) {
									final String val = FileDataSource.getInhalt(child2);
									if ((val != null) && (val.length() > 0)) {
										tileprovider.multipleserver_max = Integer.parseInt(val);
									}
								}
							}
							// The flag is switched on only when both bounds are non-negative after
							// all children are read; nothing here sets it back to false.
							if ((tileprovider.multipleserver_min >= 0) && (tileprovider.multipleserver_max >= 0)) {
								tileprovider.multipleserver = true;
							}
						} else if ("drawsettings".equals(attname)) {
							// The provider starts from a copy of the defaults as they stand at
							// this point, and evaluateDrawSettings then overrides only the fields
							// that the element names.
							tileprovider.drawSettings = new GMDrawSettings(getInstance().defaultDrawSettings);
							tileprovider.drawSettings = evaluateDrawSettings(att, tileprovider.drawSettings);
						}
					}
					// Definitions without an id element are dropped without notice and never
					// counted toward the return value.
					if (tileprovider.id != null) {
						getInstance().listMapTileProvider.add(tileprovider);
						getInstance().hsMapTileProvider.put(tileprovider.id, tileprovider);
					}
				} else if ("drawsettings".equals(childname)) {
					// Starts from a new GMDrawSettings rather than the previous defaults, so
					// repeated top-level drawsettings elements do not accumulate. Providers
					// already parsed keep their copies.
					getInstance().defaultDrawSettings = evaluateDrawSettings(child, null);
				}
			}
			in.close();
			// Runs only after parsing succeeds, so a failed parse leaves hillshadeProvider as it
			// was.
			getInstance().initHillShadeProvider();
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return (getInstance().listMapTileProvider != null) && !getInstance().listMapTileProvider.isEmpty();
	}

	/**
	 * Builds the hillshade overlay provider from the user's shading URL setting and gives it a
	 * fixed zoom range of 3 to 16; a null or blank URL clears it.
	 */
	private void initHillShadeProvider() {

		final String baseurl = UserSettings.getInstance().key_VIEW_MAPSHADING_URL.get();
		if (!Nullsafe.hasText(baseurl)) {
			this.hillshadeProvider = null;
		} else {
			this.hillshadeProvider = new MapTileProvider();
			this.hillshadeProvider.id = "HILLSHADE";
			this.hillshadeProvider.baseurl = baseurl;
			this.hillshadeProvider.name = "Hillshade";
			this.hillshadeProvider.minzoom = 3;
			this.hillshadeProvider.maxzoom = 16;
		}
	}

	/**
	 * Updates the given settings in place and returns them, or returns a new object when null is
	 * passed. Each recognised child element overrides one field, and if a name appears twice the
	 * later element wins. The colour, float and boolean helpers receive the current field value as
	 * their second argument. For each line type, the raw text is kept alongside the value produced
	 * by setSafeLinestyle.
	 */
	private static GMDrawSettings evaluateDrawSettings(final Element child, GMDrawSettings settings) {
		if (settings == null) {
			settings = new GMDrawSettings();
		}
		for (final Element att : child.getChildren()) {
			final String attname = att.getName();
			// Map
			if ("map_border_draw".equals(attname)) {
				settings.map_border_draw = GMDrawSettings.setSafeBoolean(FileDataSource.getInhalt(att), settings.map_border_draw);
			} else if ("map_border_color".equals(attname)) {
				settings.map_border_color = GMDrawSettings.colorFromString(FileDataSource.getInhalt(att), settings.map_border_color);
			} else if ("map_border_linewidth".equals(attname)) {
				settings.map_border_linewidth = GMDrawSettings.setSafeFloat(FileDataSource.getInhalt(att), settings.map_border_linewidth);
			} else if ("map_border_linetype".equals(attname)) {
				final String val = FileDataSource.getInhalt(att);
				settings.map_border_linetypename = val;
				settings.map_border_linetype = GMDrawSettings.setSafeLinestyle(val);
			}

			else if ("map_regionborder_color".equals(attname)) {
				settings.map_regionborder_color = GMDrawSettings.colorFromString(FileDataSource.getInhalt(att), settings.map_regionborder_color);
			} else if ("map_regionborder_linewidth".equals(attname)) {
				settings.map_regionborder_linewidth = GMDrawSettings.setSafeFloat(FileDataSource.getInhalt(att), settings.map_regionborder_linewidth);
			} else if ("map_regionborder_linetype".equals(attname)) {
				final String val = FileDataSource.getInhalt(att);
				settings.map_regionborder_linetypename = val;
				settings.map_regionborder_linetype = GMDrawSettings.setSafeLinestyle(val);
			}

			else if ("map_path_color".equals(attname)) {
				settings.map_path_color = GMDrawSettings.colorFromString(FileDataSource.getInhalt(att), settings.map_path_color);
			} else if ("map_path_linewidth".equals(attname)) {
				settings.map_path_linewidth = GMDrawSettings.setSafeFloat(FileDataSource.getInhalt(att), settings.map_path_linewidth);
			} else if ("map_path_linetype".equals(attname)) {
				final String val = FileDataSource.getInhalt(att);
				settings.map_path_linetypename = val;
				settings.map_path_linetype = GMDrawSettings.setSafeLinestyle(val);

			}

			else if ("map_unpavedpath_color".equals(attname)) {
				settings.map_unpavedpath_color = GMDrawSettings.colorFromString(FileDataSource.getInhalt(att), settings.map_unpavedpath_color);
			} else if ("map_unpavedpath_linewidth".equals(attname)) {
				settings.map_unpavedpath_linewidth = GMDrawSettings.setSafeFloat(FileDataSource.getInhalt(att), settings.map_unpavedpath_linewidth);
			} else if ("map_unpavedpath_linetype".equals(attname)) {
				final String val = FileDataSource.getInhalt(att);
				settings.map_unpavedpath_linetypename = val;
				settings.map_unpavedpath_linetype = GMDrawSettings.setSafeLinestyle(val);

			}

			else if ("map_highlightedpath_color".equals(attname)) {
				settings.map_highlightedpath_color = GMDrawSettings.colorFromString(FileDataSource.getInhalt(att), settings.map_highlightedpath_color);
			} else if ("map_highlightedpath_linewidth".equals(attname)) {
				settings.map_highlightedpath_linewidth = GMDrawSettings.setSafeFloat(FileDataSource.getInhalt(att), settings.map_highlightedpath_linewidth);
			} else if ("map_highlightedpath_linetype".equals(attname)) {
				final String val = FileDataSource.getInhalt(att);
				settings.map_highlightedpath_linetypename = val;
				settings.map_highlightedpath_linetype = GMDrawSettings.setSafeLinestyle(val);

			}

			else if ("map_selectedpath_color".equals(attname)) {
				settings.map_selectedpath_color = GMDrawSettings.colorFromString(FileDataSource.getInhalt(att), settings.map_selectedpath_color);
			} else if ("map_selectedpath_linewidth".equals(attname)) {
				settings.map_selectedpath_linewidth = GMDrawSettings.setSafeFloat(FileDataSource.getInhalt(att), settings.map_selectedpath_linewidth);
			} else if ("map_selectedpath_linetype".equals(attname)) {
				final String val = FileDataSource.getInhalt(att);
				settings.map_selectedpath_linetypename = val;
				settings.map_selectedpath_linetype = GMDrawSettings.setSafeLinestyle(val);

			}

			// Siedlungen, Orte, POIs

			else if ("map_col_showtext".equals(attname)) {
				settings.map_col_showtext = GMDrawSettings.setSafeBoolean(FileDataSource.getInhalt(att), settings.map_col_showtext);
			} else if ("map_site_showtext".equals(attname)) {
				settings.map_site_showtext = GMDrawSettings.setSafeBoolean(FileDataSource.getInhalt(att), settings.map_site_showtext);
			}

			// Tour

			else if ("tour_selectedstage_color".equals(attname)) {
				settings.tour_selectedstage_color = GMDrawSettings.colorFromString(FileDataSource.getInhalt(att), settings.tour_selectedstage_color);
			} else if ("tour_selectedstage_linewidth".equals(attname)) {
				settings.tour_selectedstage_linewidth = GMDrawSettings.setSafeFloat(FileDataSource.getInhalt(att), settings.tour_selectedstage_linewidth);
			} else if ("tour_selectedstage_linetype".equals(attname)) {
				final String val = FileDataSource.getInhalt(att);
				settings.tour_selectedstage_linetypename = val;
				settings.tour_selectedstage_linetype = GMDrawSettings.setSafeLinestyle(val);
			} else if ("tour_nonselectedstage_color".equals(attname)) {
				settings.tour_nonselectedstage_color = GMDrawSettings.colorFromString(FileDataSource.getInhalt(att), settings.tour_nonselectedstage_color);
			} else if ("tour_nonselectedstage_linewidth".equals(attname)) {
				settings.tour_nonselectedstage_linewidth = GMDrawSettings.setSafeFloat(FileDataSource.getInhalt(att), settings.tour_nonselectedstage_linewidth);
			} else if ("tour_nonselectedstage_linetype".equals(attname)) {
				final String val = FileDataSource.getInhalt(att);
				settings.tour_nonselectedstage_linetypename = val;
				settings.tour_nonselectedstage_linetype = GMDrawSettings.setSafeLinestyle(val);

			}

			// GPS-Track

			else if ("gps_selectedpath_color".equals(attname)) {
				settings.gps_selectedpath_color = GMDrawSettings.colorFromString(FileDataSource.getInhalt(att), settings.gps_selectedpath_color);
			} else if ("gps_selectedpath_linewidth".equals(attname)) {
				settings.gps_selectedpath_linewidth = GMDrawSettings.setSafeFloat(FileDataSource.getInhalt(att), settings.gps_selectedpath_linewidth);
			} else if ("gps_selectedpath_linetype".equals(attname)) {
				final String val = FileDataSource.getInhalt(att);
				settings.gps_selectedpath_linetypename = val;
				settings.gps_selectedpath_linetype = GMDrawSettings.setSafeLinestyle(val);

			} else if ("gps_nonselectedpath_color".equals(attname)) {
				settings.gps_nonselectedpath_color = GMDrawSettings.colorFromString(FileDataSource.getInhalt(att), settings.gps_nonselectedpath_color);
			} else if ("gps_nonselectedpath_color2".equals(attname)) {
				settings.gps_nonselectedpath_color2 = GMDrawSettings.colorFromString(FileDataSource.getInhalt(att), settings.gps_nonselectedpath_color2);
			} else if ("gps_nonselectedpath_linewidth".equals(attname)) {
				settings.gps_nonselectedpath_linewidth = GMDrawSettings.setSafeFloat(FileDataSource.getInhalt(att), settings.gps_nonselectedpath_linewidth);
			} else if ("gps_nonselectedpath_linetype".equals(attname)) {
				final String val = FileDataSource.getInhalt(att);
				settings.gps_nonselectedpath_linetypename = val;
				settings.gps_nonselectedpath_linetype = GMDrawSettings.setSafeLinestyle(val);
			}

			// General - Color

			else if ("col_text_color".equals(attname)) {
				settings.col_text_color = GMDrawSettings.colorFromString(FileDataSource.getInhalt(att), settings.col_text_color);
			} else if ("col_text_backgroundcolor".equals(attname)) {
				settings.col_text_backgroundcolor = GMDrawSettings.colorFromString(FileDataSource.getInhalt(att), settings.col_text_backgroundcolor);
			} else if ("col_highlight_foreground_color".equals(attname)) {
				settings.col_highlight_foreground_color = GMDrawSettings.colorFromString(FileDataSource.getInhalt(att), settings.col_highlight_foreground_color);
			} else if ("col_climbed_highlight_foreground_color".equals(attname)) {
				settings.col_climbed_highlight_foreground_color = GMDrawSettings.colorFromString(FileDataSource.getInhalt(att), settings.col_climbed_highlight_foreground_color);
			} else if ("col_highlight_background_color".equals(attname)) {
				settings.col_highlight_background_color = GMDrawSettings.colorFromString(FileDataSource.getInhalt(att), settings.col_highlight_background_color);
			} else if ("col_climbed_highlight_background_color".equals(attname)) {
				settings.col_climbed_highlight_background_color = GMDrawSettings.colorFromString(FileDataSource.getInhalt(att), settings.col_climbed_highlight_background_color);

			}
		}
		return settings;
	}

	/*
	 * LOADED MAPS
	 */

	public synchronized LoadedTile getTile(final String imgID) {
		// LinkedHashMap is in insertion order here, so removing an entry and putting it back moves
		// it to the end. With entries A, B, C, getTile("A") leaves B, C, A, and B becomes the next
		// to be evicted.
		LoadedTile loadedTile = this.hsLoadedMaps.get(imgID);
		if (loadedTile != null) {
			// move to the end as most recently used
			this.hsLoadedMaps.remove(imgID);
			this.hsLoadedMaps.put(imgID, loadedTile);
		}
		return loadedTile;
	}

	/**
	 * Drops every failed tile so that a later request can try to load it again.
	 */
	public synchronized void removeFailed() {
		// status 3: loading failed
		this.hsLoadedMaps.values().removeIf(next -> next.getStatus() == 3);
	}

	/**
	 * Evicts at most one entry, the first key, before inserting, so the size never grows beyond
	 * maxInMemory. With 40 entries and a cap of 40, putting a new tile removes the oldest and the
	 * size stays 40. Re-putting a key that is already cached still evicts the oldest entry while
	 * full, and the key keeps its old position because re-insertion does not change insertion
	 * order.
	 */
	public synchronized void putTile(final String imgID, final LoadedTile tile) {
		if (this.hsLoadedMaps.size() >= this.maxInMemory) {
			final String leastUsed = Iterables.getFirst(this.hsLoadedMaps.keySet(), null);
			this.hsLoadedMaps.remove(leastUsed);
		}
		this.hsLoadedMaps.put(imgID, tile);
	}

	public synchronized void clearLoadedMaps() {
		// getInstance() is the same object as this, because only the shared instance exists.
		getInstance().hsLoadedMaps.clear();
	}

	/**
	 * Exact-match lookup on the upper-cased id; returns null for an unknown id.
	 */
	public MapTileProvider getProvider(final String id) {
		return this.hsMapTileProvider.get(id);
	}

	/**
	 * Finds the provider after the given id, wrapping from last to first. With providers A, B, C,
	 * getNext("C") returns A, and an unknown or null id also returns A. An empty list throws
	 * IndexOutOfBoundsException.
	 */
	public MapTileProvider getNext(final String id) {
		int current = -1;
		for (int i = 0; i < this.listMapTileProvider.size(); i++) {
			if (this.listMapTileProvider.get(i).id.equals(id)) {
				current = i;
				break;
			}
		}
		if (current != -1) {
			current++;
			if (current > (this.listMapTileProvider.size() - 1)) {
				current = 0;
			}
		} else {
			current = 0;
		}
		return this.listMapTileProvider.get(current);
	}

	/**
	 * Mirror of getNext, wrapping from first to last: with A, B, C, getPrev("A") returns C. An
	 * unknown id returns the first provider, not the last.
	 */
	public MapTileProvider getPrev(final String id) {
		int current = -1;
		for (int i = 0; i < this.listMapTileProvider.size(); i++) {
			if (this.listMapTileProvider.get(i).id.equals(id)) {
				current = i;
				break;
			}
		}
		if (current != -1) {
			current--;
			if (current < 0) {
				current = this.listMapTileProvider.size() - 1;
			}
		} else {
			current = 0;
		}
		return this.listMapTileProvider.get(current);
	}

	/**
	 * @return the defaultDrawSettings
	 */
	public GMDrawSettings getDrawSettings() {
		return this.defaultDrawSettings;
	}

	/**
	 * Writes the catalogue to a file in ISO-8859-1, which matches the encoding named in the XML
	 * header. Returns false after printing the stack trace if opening or writing fails.
	 */
	public boolean dump(final String filename) {
		try {
			final OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(filename), "ISO-8859-1");
			dump(out);
			out.close();
			return true;
		} catch (final Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Writes the XML header, the root element, the defaults and then every provider in list order.
	 * Each provider receives the defaults as the third argument, while the defaults themselves
	 * receive null. The writer is not closed here; dump(String) closes the one it opens.
	 */
	public void dump(final OutputStreamWriter out) throws Exception {
		final String prefix = "    ";
		out.write("<?xml version=\"1.0\" encoding=\"" + "ISO-8859-1" + "\" standalone=\"yes\"?>");
		out.write(TourenplanerApp.LINEFEED);
		out.write("<mapdefinitionlist>");
		out.write(TourenplanerApp.LINEFEED);
		this.defaultDrawSettings.dump(out, prefix, null);
		for (final MapTileProvider provider : this.listMapTileProvider) {
			provider.dump(out, prefix, this.defaultDrawSettings);
		}
		out.write("</mapdefinitionlist>");
		out.write(TourenplanerApp.LINEFEED);
	}

	@Override
	public String toString() {
		// Summarises the tile cache by status. Status 1 counts as requested, 2 as done and 3 as
		// error, and any other value counts as initial: one failed, two requested and 38 loaded
		// tiles give "[RAM i:0 r:2 d:38 e:1]".
		int error = 0;
		int init = 0;
		int req = 0;
		int done = 0;
		for (final LoadedTile v : this.hsLoadedMaps.values()) {
			final int status = v.getStatus();
			// 3: error, 1: requested, 2: loaded
			if (status == 3) {
				error++;
			} else if (status == 1) {
				req++;
			} else if (status == 2) {
				done++;
			} else {
				init++;
			}
		}
		return "[RAM i:" + init + " r:" + req + " d:" + done + " e:" + error + "]";
	}

}
