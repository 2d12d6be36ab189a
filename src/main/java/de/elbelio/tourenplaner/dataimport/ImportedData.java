/*
 * Holds the paths read from one import file, together with its display state (visibility,
 * selection, suppression) and a lazily computed bounding extent. Replacing the path list resets
 * the cached extent. merge and setPathEndpoints hand changed paths to the application instance so
 * it can recompute their endpoints.
 */
package de.elbelio.tourenplaner.dataimport;

import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ImportedData {
	private List<ImportedPath> importedPaths = null;
	private ImportedPath selectedPath = null;
	private String filename = null;
	private String filepath = null;
	private boolean visible = true;
	/**
	 * -1 is the initial value, before any limit has been set.
	 */
	private int visibleUpTo = -1;
	private boolean suppressPath = false;
	private Extent extent = null;
	private long id = -1;


	public List<ImportedPath> getImportedPaths() {
		return importedPaths;
	}
	public void setImportedPaths(List<ImportedPath> importedPaths) {
		this.importedPaths = importedPaths;
		extent = null;
	}
	public void setPathEndpoints() {
		for (ImportedPath importedPath : importedPaths) {
			TourenplanerApp.getApplicationInstance().setPathEndpoints (importedPath.getPath(), false);
		}
	}
	public void setImportedPathsFromPathList (List<Path> importedPaths, boolean bClear) {
		// The paths are appended to the current list unless bClear is set or no list exists yet.
		if (bClear || this.importedPaths == null) this.importedPaths = new ArrayList<ImportedPath>();
		for (Path path : importedPaths) {
			double len = path.lengthInKmPrecise();
			// Paths shorter than 0.01 km (10 m) are dropped.
			if (len < 0.01) continue;
			this.importedPaths.add (new ImportedPath (path));
		}
		extent = null;
	}
	public ImportedPath getSelectedPath() {
		return selectedPath;
	}
	public void setSelectedPath(ImportedPath selectedPath) {
		this.selectedPath = selectedPath;
	}
	public String getFilename() {
		return filename;
	}
	public void setFilename(String filename) {
		this.filename = filename;
	}
	public String getFilepath() {
		return filepath;
	}
	public void setFilepath(String filepath) {
		// Keeps only the directory part, so "/data/t.gpx" becomes "/data". A separator at index 0,
		// or no separator at all, leaves the value unchanged.
		int idx = filepath.lastIndexOf (File.separatorChar);
		if (idx > 0) {
			filepath = filepath.substring(0, idx);
		}
		this.filepath = filepath;
	}
	public boolean isVisible() {
		return visible;
	}
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	public void setVisibleUpTo (int iCount) {
		this.visibleUpTo = iCount;
	}
	public int getVisibleUpTo() {
		return visibleUpTo;
	}
	public boolean isSuppressPath() {
		return suppressPath;
	}
	public void setSuppressPath (boolean suppressPath) {
		this.suppressPath = suppressPath;
	}

	/**
	 * Built on first call as the union of all path extents and cached until the path list is
	 * replaced; the list must not be null.
	 */
	public Extent getExtent() {
		if (extent == null) {
			extent = new Extent();
			for (ImportedPath importedPath : importedPaths) {
				Path path = importedPath.getPath();
				extent.include (path.getExtent());
			}
		}
		return extent;
	}

	public void delete (ImportedPath item) {
		importedPaths.remove(item);
	}

	/**
	 * Appends every point of the path at idx2 to the path at idx1, recomputes that path's extent,
	 * length, altitude and endpoints, and then removes the path at idx2. path1 is held by
	 * reference, so removing idx2 afterwards is correct in either index order.
	 */
	public void merge (int idx1, int idx2) {
		ImportedPath path1 = importedPaths.get (idx1);
		ImportedPath path2 = importedPaths.get (idx2);
		List<Position3D> newpoints = path2.getPath().getPoints();
		for (Position3D newpoint : newpoints) {
			path1.getPath().add (newpoint, null);
		}
		path1.getPath().resetExtent();
		path1.getPath().resetLengthAndAltitude();
		TourenplanerApp.getApplicationInstance().setPathEndpoints (path1.getPath(), false);
		importedPaths.remove (idx2);
	}

	public String guessSaveFilename() {
		if (filename == null) return null;
		String newfilename = filename;
		int idx = filename.lastIndexOf('.');
		if (idx  != -1) {
			newfilename = filename.substring (0, idx);
		}
		// The pattern kk is the hour 1–24. "track.gpx" becomes the formatted timestamp followed by
		// "# track.qdtp_imp".
		SimpleDateFormat fmt = new SimpleDateFormat ("yyyy-MM-dd kk-mm-ss # ");
		newfilename = fmt.format(new Date()) + newfilename + ".qdtp_imp";
		return newfilename;
	}

	public void eliminateDuplicatePoints() {
		for (ImportedPath importedPath : importedPaths) {
			Path path = importedPath.getPath();
			path.eliminateDuplicatePoints();
		}
	}

}
