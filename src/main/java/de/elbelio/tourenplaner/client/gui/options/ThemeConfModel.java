/*
 * Model of a map render theme's configurable style menu, filled in when mapsforge calls
 * getCategories while loading the theme. Each visible top-level menu layer becomes a VariantModel
 * whose overlays become Selectable entries. The chosen variant and the stored overlay keys per
 * variant live in the shared ThemeConfPersistence under the theme key. getCategories returns the
 * categories to render, and its first call schedules a menu rebuild on the Swing thread.
 */
package de.elbelio.tourenplaner.client.gui.options;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Ordering;

import de.elbelio.tourenplaner.client.TourenplanerApp;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.SwingUtilities;

import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleLayer;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleMenu;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThemeConfModel implements XmlRenderThemeMenuCallback {
	private static final Logger LOG = LoggerFactory.getLogger(ThemeConfModel.class);

	private final TourenplanerApp tpa;
	private final String themeKey;
	final String langcode;
	final ThemeConfPersistence stateRoot;
	boolean reset;
	boolean wasConfigured;

	public ThemeConfModel(final TourenplanerApp tpa, final String themeKey, final ThemeConfPersistence stateRoot, final String langcode) {
		this.tpa = tpa;
		this.themeKey = themeKey;
		this.langcode = langcode;
		this.stateRoot = stateRoot;
		// True when nothing has been stored for this theme's overlays yet; cleared by the first
		// callback.
		this.reset = stateRoot.forTheme(themeKey).layerRoots.isEmpty();
	}

	public boolean isConfigurable() {
		// False until mapsforge has called getCategories once, and also when the theme offered no
		// visible variants.
		return wasConfigured && !variants.isEmpty();
	}

	/** Keys are variants */
	LinkedHashMap<String, VariantModel> variants = new LinkedHashMap<>();

	class Selectable {
		private final String variantKey;
		final String key;
		final String name;
		final XmlRenderThemeStyleLayer data;
		public final boolean isDefaultSelected;
		public ImmutableSet<String> categories;

		Selectable(final String variantKey, final XmlRenderThemeStyleLayer data) {
			this.variantKey = variantKey;
			this.key = data.getId();
			this.name = data.getTitle(langcode);
			this.categories = ImmutableSet.copyOf(data.getCategories());
			this.isDefaultSelected = data.isEnabled();
			this.data = data;
		}

		@Override
		public String toString() {
			return "[" + key + "]" + name;
		}
	}

	@Override
	public Set<String> getCategories(final XmlRenderThemeStyleMenu xmlRenderThemeStyleMenu) {
		for(final Map.Entry<String, XmlRenderThemeStyleLayer> entry : xmlRenderThemeStyleMenu.getLayers().entrySet()) {
			final XmlRenderThemeStyleLayer layer = entry.getValue();
			if(!layer.isVisible()) continue;
			// Keys are layer ids, and insertion follows menu order, which decides the fallback
			// variant further down.
			variants.put(layer.getId(), new VariantModel(this, layer));
		}
		
		final ThemeConfPersistence.PerTheme state = stateRoot.forTheme(themeKey);
		// Without a stored choice, each variant name is scored by lower-case substrings and the
		// highest wins: "Rennrad" scores 20 (rad plus rennrad), "Cycling bike" 15 (cycl plus
		// bike), "City" 0. With no variants, the menu's default value is used.
		if(state.selected == null) {
			// prefer the variant whose name looks most like a cycling style
			state.selected = variants.values().stream() //
					.max(Ordering.natural().onResultOf(e -> {
						int score = 0;
						final String s = e.name.toLowerCase();
						if(s.contains("rad"))
							score += 10;
						if(s.contains("rennrad"))
							score += 10;
						if(s.contains("cycl"))
							score += 10;
						if(s.contains("bike"))
							score += 5;
						if(s.contains("road"))
							score += 3;
						if(s.contains("velo"))
							score += 3;
						if(s.contains("vélo"))
							score += 3;

						return score;
					})) //
					.map(it -> it.variantKey) //
					.orElse(xmlRenderThemeStyleMenu.getDefaultValue());
		}
		
		reset = false;

		// A stored selection the theme no longer offers falls back to the first variant in menu
		// order; with no variants the selection stays as is and variantModel below is null.
		if(!(variants.isEmpty() || variants.containsKey(state.selected)))
			state.selected = variants.keySet().iterator().next();
		final VariantModel variantModel = variants.get(state.selected);

		final Set<String> ret = new HashSet<>();
		if(variantModel != null) {
			ret.addAll(variantModel.categories);
			// Overlay keys the user stored for this variant; when none exist, each overlay's own
			// enabled flag decides.
			final TreeSet<String> variantState = state.layerRoots.get(variantModel.variantKey);
			if(variantState != null) {
				for(Selectable selectable : variantModel.selectables) {
					if(variantState.contains(selectable.key)) {
						ret.addAll(selectable.categories);
					}
				}
			} else {
				for(Selectable selectable : variantModel.selectables) {
					if(selectable.isDefaultSelected)
						ret.addAll(selectable.categories);
				}
			}
		}
		// Only the first call queues the menu rebuild, which runs later on the event thread; with
		// a null tpa no menu is built.
		if(!wasConfigured && tpa != null)
			SwingUtilities.invokeLater(tpa::buildMenu);
		wasConfigured = true;
		return ret;
	}

	class VariantModel {
		final String variantKey;
		final String name;
		final ImmutableList<Selectable> selectables;
		public ImmutableSet<String> categories;

		/**
		 * Builds one Selectable per overlay of the variant's layer, with titles in the model's
		 * language.
		 */
		VariantModel(final ThemeConfModel themeConfModel, final XmlRenderThemeStyleLayer data) {
			variantKey = data.getId();
			categories = ImmutableSet.copyOf(data.getCategories());
			this.name = data.getTitle(themeConfModel.langcode);
			final ImmutableList.Builder<Selectable> builder = ImmutableList.builder();
			for(final XmlRenderThemeStyleLayer sub : data.getOverlays()) {
				builder.add(new Selectable(variantKey, sub));
			}
			this.selectables = builder.build();
		}

		@Override
		public String toString() {
			return name;
		}
	}
}
