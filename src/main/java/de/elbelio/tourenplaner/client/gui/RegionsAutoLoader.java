package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Region;

import java.util.LinkedList;

import javax.swing.SwingUtilities;

/**
 * checks when/if a region should be auto-loaded and do that
 */
public class RegionsAutoLoader implements Runnable {
	final IMapPanelInterface mappanel;
	/**
	 * The queue is static, so it is shared by all loaders.
	 */
	private static LinkedList<Region> autoRegionsLoadQueue = new LinkedList<>();
	private int lastCheckedZoom = -1;
	private final Extent lastCheckedExtent = new Extent();
	
	public RegionsAutoLoader(IMapPanelInterface mappanel) {
		this.mappanel = mappanel;
	}
	
	/**
	 * Enqueues the region at the middle of the map for loading when zoomed in far enough
	 * and the zoom or the map area changed.
	 */
	public void checkAutoRegionLoad(int nextZoom, Extent extent) {
		TourenplanerApp tpa = mappanel.getTpa();
		if (tpa.hasPendingStartFile()) {
			// startfile will follow immediately-ish
			return;
		}
		final int lastZoom = lastCheckedZoom;
		lastCheckedZoom = nextZoom;
		// Only zoom 11 and above triggers loading, and only when zooming in or moving the map. The
		// last zoom is recorded even when it is below the threshold.
		if (nextZoom >= 11 
			&& (nextZoom > lastZoom || !Extent.areIdentical(extent, lastCheckedExtent))) {

			lastCheckedExtent.copyFrom(extent);
			if (tpa.uiState.isInsertQdtp()) {
				Region region = tpa.findRegion(extent.getMidpoint());

				// check for region NOT being loaded
				boolean regionMissing = (region != null && (!TourenplanerEngine.isRegionLoaded(region.getID(), region.getCountry().getID())));
				
				if (regionMissing
						// and not already enqueued
						&& (!autoRegionsLoadQueue.contains(region))) {
					autoRegionsLoadQueue.add(region);
					SwingUtilities.invokeLater(this);
				}
			}
		}
	}
	@Override
	public void run() {
		Region peek = autoRegionsLoadQueue.peek();
		if (peek != null) {
			// The head stays queued until the load callback pops it, which blocks re-enqueueing
			// that region meanwhile.
			mappanel.getTpa().mapLoadRegionOnMapPanel(peek.getID(), peek.getCountry().getID(), m -> autoRegionsLoadQueue.pop());
		}
	}
}
