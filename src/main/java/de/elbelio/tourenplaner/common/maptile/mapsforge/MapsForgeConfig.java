/*
 * Holds the mapsforge settings (theme, map and DEM folders, per-theme configuration and the
 * selected tile provider) and turns them into a render theme, a map data store and a hillshading
 * setup. Setters call onChange, which bumps version, rebuilds the MultiMapDataStore from the .map
 * files in the maps folder and passes a fingerprint of all settings to the shared tile cache.
 * Consumers compare getVersion with the value they were built for to know when to rebuild. load
 * applies all settings with onChange deferred and then triggers it once; store writes the folders
 * and theme configuration back.
 */
package de.elbelio.tourenplaner.common.maptile.mapsforge;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.google.common.io.CharSource;
import com.google.common.io.Files;

import de.elbelio.tourenplaner.client.AppDir;
import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.client.gui.options.ThemeConfModel;
import de.elbelio.tourenplaner.client.gui.options.ThemeConfPersistence;
import de.elbelio.tourenplaner.common.util.Nullsafe;
import de.elbelio.tourenplaner.common.util.OsCompatibility;
import de.elbelio.tourenplaner.common.util.QDebug;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import org.mapsforge.map.awt.graphics.AwtGraphicFactory;
import org.mapsforge.map.datastore.MultiMapDataStore;
import org.mapsforge.map.layer.hills.DemFolderFS;
import org.mapsforge.map.layer.hills.DiffuseLightShadingAlgorithm;
import org.mapsforge.map.layer.hills.HillsRenderConfig;
import org.mapsforge.map.layer.hills.MemoryCachingHgtReaderTileSource;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.ExternalRenderTheme;
import org.mapsforge.map.rendertheme.InternalRenderTheme;
import org.mapsforge.map.rendertheme.StreamRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapsForgeConfig {
	private static final Logger LOG = LoggerFactory.getLogger(MapsForgeConfig.class);
	private XmlRenderTheme selectedTheme = null;
	private ThemeConfModel cfgForSelectedTheme;
	/**
	 * JSON snapshot of themeConfPersistence, taken whenever a theme model is created or a
	 * configuration is loaded; checkThemeConfModelUpdated and confState compare against it.
	 */
	private String cfgReferenceState;
	private String selectedTileProviderKey = null;
	private String selectedMapsforgeThemeKey = null;
	private String mapsFolder = null;
	private String demFolder = null;
	private String themeFolder = null;
	public final ThemeConfPersistence themeConfPersistence = new ThemeConfPersistence();
	public final HillsRenderConfig hillsCfg = new HillsRenderConfig(null);

	public MultiMapDataStore getMapDataStore() {
		return mapDataStore;
	}

	private MultiMapDataStore mapDataStore;
	/**
	 * Incremented by onChange and by every effective tile provider change; MapsforgeBackground
	 * re-initialises when the value differs from the one it recorded.
	 */
	private long version = 0;
	/**
	 * Tile cache shared by all views; it gets a directory only when the persistent cache setting
	 * is on, otherwise null is passed.
	 */
	public final QdMfTileCache fileCache = new QdMfTileCache(1024, UserSettings.getInstance().key_MAPSFORGE_CACHE_PERSISTENT.get() ? new File(AppDir.relativize("./tilecache/mapsforge")) : null, AwtGraphicFactory.INSTANCE, 512, 1.50);

	/**
	 * Returns the setting when Nullsafe.hasText accepts it and null otherwise, so a blank setting
	 * counts as unset.
	 */
	String readFromUserSettings(UserSettings.StringKey key) {
		String string = key.get();
		if (Nullsafe.hasText(string)) {
			return string;
		}
		return null;
	}

	/**
	 * While this is true, onChange does nothing; load uses it to batch several setters into a
	 * single rebuild.
	 */
	private boolean deferOnChange = false;

	/**
	 * The DEM folder and theme configuration are applied before the tile provider key, so the
	 * theme selection sees the loaded DEM folder for hillshading and snapshots the loaded
	 * configuration.
	 */
	public void load(UserSettings settings) {
		deferOnChange=true;
		setThemeFolder(readFromUserSettings(settings.key_MAPSFORGE_THEMEFOLDER));
		setMapsFolder(readFromUserSettings(settings.key_MAPSFORGE_MAPFOLDER));
		setDemFolder(readFromUserSettings(settings.key_MAPSFORGE_DEMFOLDER));
		setThemeConfModel(readFromUserSettings(settings.key_MAPSFORGE_THEMESELECTEDS));
		String tileProviderKey = settings.key_VIEW_TILEMAP.get();
		if (tileProviderKey != null) {
			setSelectedTileProviderKey(tileProviderKey);
		}
		deferOnChange=false;
		onChange();
	}

	/**
	 * The tile provider key is not written here.
	 */
	public void store(UserSettings settings) {
		settings.key_MAPSFORGE_THEMEFOLDER.set(Nullsafe.defaultIfEmpty(getThemeFolder(), ""));
		settings.key_MAPSFORGE_MAPFOLDER.set(Nullsafe.defaultIfEmpty(getMapsFolder(), ""));
		settings.key_MAPSFORGE_DEMFOLDER.set(Nullsafe.defaultIfEmpty(getDemFolder(), ""));
		settings.key_MAPSFORGE_THEMESELECTEDS.set(themeConfPersistence.toJson());
	}

	public XmlRenderTheme getSelectedTheme() {
		return selectedTheme;
	}

	public String getSelectedTileProviderKey() {
		return selectedTileProviderKey;
	}

	public String getSelectedMapsforgeThemeKey() {
		return selectedMapsforgeThemeKey;
	}

	/**
	 * Returns early when the key is unchanged. Every path that picks a theme builds a fresh
	 * ThemeConfModel through nextThemeConfModel, then calls onChange.
	 */
	public void setSelectedTileProviderKey(String tileProviderKey) {
		String themeName = null;
		if (Objects.equals(selectedTileProviderKey, tileProviderKey)) {
			return;
		}
		version++;
		selectedTileProviderKey = tileProviderKey;
		// The theme name is everything after the colon; for example, MAPSFORGE:OSMARENDER gives
		// OSMARENDER, which matches an internal theme in the loop below.
		if (tileProviderKey.startsWith("MAPSFORGE:")) {
			themeName = tileProviderKey.substring("MAPSFORGE".length() + 1);
			selectedMapsforgeThemeKey = themeName;
		}
		for (InternalRenderTheme internal : InternalRenderTheme.values()) {
			if (internal.name().equals(themeName)) {
				internal.setMenuCallback(nextThemeConfModel(themeName));
				setSelectedTheme(internal);
				onChange();
				return;
			}
		}
		// A key without the MAPSFORGE: prefix selects the default internal theme and records its
		// name as the selected theme key.
		if (themeName == null) {
			InternalRenderTheme.DEFAULT.setMenuCallback(nextThemeConfModel(InternalRenderTheme.DEFAULT.name()));
			setSelectedTheme(InternalRenderTheme.DEFAULT);
			this.selectedMapsforgeThemeKey = InternalRenderTheme.DEFAULT.name();
			onChange();
			return;
		}
		// A name that matches no internal theme is taken as a file name inside the theme folder.
		File selectedFile = new File(AppDir.relativize(themeFolder), themeName);
		// When a DEM folder exists, a theme file with no hillshading element gets one inserted
		// before its closing rendertheme tag, so external themes also show hills.
		if (Nullsafe.hasText(demFolder) && new File(AppDir.relativize(demFolder)).isDirectory()) {
			Pattern existing = Pattern.compile("<\\s*hillshading", Pattern.MULTILINE);
			// MULTILINE lets $ match at any line end, so the closing tag only has to end its own
			// line rather than the whole file.
			Pattern insertAtEnd = Pattern.compile("(<\\s*/\\s*rendertheme\\s*>\\s*$)", Pattern.MULTILINE);
			try {
				String content = Files.asCharSource(selectedFile, Charsets.UTF_8).read();
				if (!existing.matcher(content).find()) {
					String withAddedHillshading = insertAtEnd.matcher(content).replaceAll("<hillshading zoom-min=\"9\"/>$1");
					// The theme is served from the edited string; the file's parent directory plus
					// a slash is passed as the path prefix so relative references still resolve
					// against the original folder.
					StreamRenderTheme themeWithHills = new StreamRenderTheme(selectedFile.getParentFile().getPath() + '/', null, nextThemeConfModel(themeName)) {
						@Override public InputStream getRenderThemeAsStream() {
							InputStream inputStream = null;
							try {
								// A new stream is opened from the in-memory string on each call.
								inputStream = CharSource.wrap(withAddedHillshading).asByteSource(Charsets.UTF_8).openStream();
								return inputStream;
							} catch (IOException e) {
								throw new RuntimeException(e);
							}
						}
					};
					LOG.debug("added default hillshading on top of {}", selectedFile);
					setSelectedTheme(themeWithHills);
					onChange();
					return;
				}
			} catch (IOException e) {
				// A read failure falls through to loading the file unchanged below.
				e.printStackTrace();
			}
		}
		// Reached when no DEM folder is usable, when the file already declares hillshading, or
		// after a read failure.
		try {
			setSelectedTheme(new ExternalRenderTheme(selectedFile, nextThemeConfModel(themeName)));
		} catch (FileNotFoundException e) {
			LOG.error("theme not found, falling back to default", e);
			InternalRenderTheme.DEFAULT.setMenuCallback(nextThemeConfModel(InternalRenderTheme.DEFAULT.name()));
			setSelectedTheme(InternalRenderTheme.DEFAULT);
		}
		onChange();
	}

	public String getThemeFolder() {
		return themeFolder;
	}

	public void setThemeFolder(String themeFolder) {
		boolean changed = !Objects.equals(themeFolder, this.themeFolder);
		this.themeFolder = themeFolder;
		if (changed) {
			onChange();
		}
	}

	public String getMapsFolder() {
		return mapsFolder;
	}

	public void setMapsFolder(String mapsFolder) {
		boolean changed = !Objects.equals(mapsFolder, this.mapsFolder);
		this.mapsFolder = mapsFolder;
		if (changed) {
			onChange();
		}
	}

	public String getDemFolder() {
		return demFolder;
	}

	/**
	 * A non-empty folder gets a DEM tile source with diffuse light shading and interpolation
	 * overlap, indexed through indexOnThread; an empty one removes the tile source. The theme is
	 * not reselected here, so hillshading is added to an external theme only at its next
	 * selection.
	 */
	public void setDemFolder(String demFolder) {
		if (Objects.equals(demFolder, this.demFolder)) {
			return;
		}

		this.demFolder = demFolder;
		if (Nullsafe.hasText(demFolder)) {
			MemoryCachingHgtReaderTileSource demTileSource = new MemoryCachingHgtReaderTileSource(
					new DemFolderFS(new File(AppDir.relativize(demFolder))),
					new DiffuseLightShadingAlgorithm(),
					AwtGraphicFactory.INSTANCE
			);
			demTileSource.setEnableInterpolationOverlap(true);
			hillsCfg.setTileSource(demTileSource);
			hillsCfg.indexOnThread();
		} else {
			hillsCfg.setTileSource(null);
		}
		onChange();
	}

	/**
	 * Returns false and does nothing when the JSON equals the last snapshot. Otherwise it copies
	 * the parsed state into the existing persistence object, the one passed to every
	 * ThemeConfModel, and re-serialises it as the snapshot, so the snapshot may differ in text
	 * from the input.
	 */
	public boolean setThemeConfModel(String themeJson) {
		if (Objects.equals(themeJson, cfgReferenceState)) {
			return false;
		}
		ThemeConfPersistence temp = ThemeConfPersistence.parse(themeJson);
		themeConfPersistence.copyFrom(temp);
		cfgReferenceState = themeConfPersistence.toJson();
		onChange();
		return true;
	}

	/**
	 * Detects edits made through the theme model since the last snapshot. Clearing the key defeats
	 * the equality guard in setSelectedTileProviderKey, so the same key rebuilds the theme and
	 * takes a new snapshot.
	 */
	public boolean checkThemeConfModelUpdated() {
		String updated = themeConfPersistence.toJson();
		if (!updated.equals(cfgReferenceState)) {
			String toReset = selectedTileProviderKey;
			selectedTileProviderKey = null; // invalidate and enforce update
			setSelectedTileProviderKey(toReset);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Creates the model for the chosen theme over the shared persistence object and snapshots its
	 * JSON as the reference state.
	 */
	private ThemeConfModel nextThemeConfModel(String themeKey) {
		cfgForSelectedTheme = new ThemeConfModel(TourenplanerApp.getApplicationInstance(), themeKey, themeConfPersistence, TPStrings.getPreferredLanguage());
		cfgReferenceState = themeConfPersistence.toJson();
		return cfgForSelectedTheme;
	}

	public void setSelectedTheme(XmlRenderTheme selectedTheme) {
		this.selectedTheme = selectedTheme;
	}

	public long getVersion() {
		return version;
	}

	/**
	 * Skipped while deferred. Otherwise it bumps version and builds a new store from each regular
	 * file ending in .map; the extension is matched case-insensitively only on case-insensitive
	 * systems.
	 */
	public void onChange() {
		if (deferOnChange) {
			return;
		}
		version++;
		mapDataStore = new MultiMapDataStore(MultiMapDataStore.DataPolicy.RETURN_ALL);
		if (mapsFolder != null) {
			for (File map : Nullsafe.iterable(
					new File(AppDir.relativize(mapsFolder)).listFiles(
							f -> f != null && f.isFile() && OsCompatibility.toLowerCaseIfCaseInsensitiveSystem(f.getName()).endsWith(".map")
					))) {
				LOG.debug("adding map {} in {}", map, QDebug.lazyId(this));
				mapDataStore.addMapDataStore(new MapFile(map), false, false);
			}
		}
		// The fingerprint from confState lets the cache tell whether its tiles were rendered under
		// other settings.
		fileCache.purgeIfChanged(confState());
	}

	/**
	 * Returns DEFAULT, OSMARENDER and the names of the .xml files in the theme folder, but only
	 * when the maps folder holds at least one .map file, since the loop returns on its first
	 * match; otherwise it returns an empty list.
	 */
	public List<String> getAvailableThemes() {
		if (mapsFolder != null) {
			File mf = new File(AppDir.relativize(mapsFolder));
			if (mf.isDirectory()) {
				for (File map : Nullsafe.iterable(mf.listFiles(
						(file) -> file.isFile() && file.getName().toLowerCase().endsWith(".map")
				))) {
					List<String> ret = new ArrayList<>();
					ret.add(InternalRenderTheme.DEFAULT.name());
					ret.add(InternalRenderTheme.OSMARENDER.name());
					if (themeFolder != null) {
						File tf = new File(AppDir.relativize(themeFolder));
						if (tf.isDirectory()) {
							for (File xml : Nullsafe.iterable(tf.listFiles(
									(file) -> file.isFile() && file.getName().toLowerCase().endsWith(".xml")
							))) {
								ret.add(xml.getName());
							}
						}
					}
					return ret;
				}
			}
		}
		return ImmutableList.of();
	}

	/**
	 * Null values appear as the text null; for example, with no DEM folder the string contains
	 * df:'null'.
	 */
	private String confState() {
		return "st:'" + selectedTileProviderKey
				+ "',tf:'" + themeFolder
				+ "',df:'" + demFolder
				+ "',mf:'" + mapsFolder
				+ "',cfg:" + cfgReferenceState;
	}


	@Override public String toString() {
		return super.toString();
	}

	public ThemeConfModel currentThemeModel() {
		return cfgForSelectedTheme;
	}

	/**
	 * State for the selected theme key; when no MAPSFORGE: prefix was given, that key is the
	 * default theme's name.
	 */
	public ThemeConfPersistence.PerTheme currentThemeState() {
		return themeConfPersistence.forTheme(selectedMapsforgeThemeKey);
	}
}
