package de.elbelio.tourenplaner.common.maptile;

public interface MapTileLoaderObserver {
	/**
	 * Called once a load finishes, fails or is cancelled; passed null.
	 */
	public void onTileAvailable(Boolean ignored);
}
