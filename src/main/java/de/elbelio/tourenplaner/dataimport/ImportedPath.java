/*
 * Pairs an imported path with optional waypoints and a parent link.
 */
package de.elbelio.tourenplaner.dataimport;

import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Path;

import java.util.List;

public class ImportedPath {

	private final Path path;

	private List<Landmark> waypoints = null;

	private ImportedPath parent = null;

	public ImportedPath (Path path) {
		super();
		this.path = path;
	}

	/**
	 * The parent must not be null. If it has a parent of its own, that parent is stored instead,
	 * so parent chains never grow beyond one level.
	 */
	public ImportedPath (Path path, ImportedPath parent) {
		super();
		this.path = path;
		if (parent.getParent() != null) {
			this.parent = parent.getParent();
		}
		else {
			this.parent = parent;
		}
	}

	public Path getPath() {
		return path;
	}
	public List<Landmark> getWaypoints() {
		return waypoints;
	}
	public void setWaypoints(List<Landmark> waypoints) {
		this.waypoints = waypoints;
	}
	public ImportedPath getParent() {
		return parent;
	}

}
