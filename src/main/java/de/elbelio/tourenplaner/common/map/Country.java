package de.elbelio.tourenplaner.common.map;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Ein Land mit seinen Regionen. */
public class Country implements Serializable {
	public static final long serialVersionUID = 1;

	private final String ID;

	private String name;

	private final List<Region> regions = new ArrayList<>();

	public Country(String ID, String name) {
		this.ID = ID;
		this.name = name;
	}

	/** gibt die ID (Länderkürzel) des Landes zurück. */
	public String getID() {
		return ID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<Region> getRegions() {
		return regions;
	}

	/** fügt die Region dem Land hinzu und verknüpft sie mit ihm. */
	public void addRegion(Region region) {
		regions.add(region);
		region.setCountry(this);
	}

	/** das Gebiet, das die Grenzen aller Regionen des Landes umfasst. */
	public Extent getExtent() {
		Extent extent = new Extent();
		for (Region region : regions) {
			if (region.getBoundary() != null) {
				extent.include(region.getBoundary().getExtent());
			}
		}
		return extent;
	}

	@Override
	public String toString() {
		return name;
	}
}
