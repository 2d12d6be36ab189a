/*
 * Adds marker flags, each stored as a short, on top of Path. The getters override Path's, and
 * isChanged compares these flags against another path.
 */
package de.elbelio.tourenplaner.common.map;

/**
 * Methods for path markers like oneway etc.
 */
public class Path2 extends Path{

	protected short oneway = 0;

	protected short ferry = 0;


	protected short forbidden = 0;

	protected short cobblestone = 0;

	protected short tunnel = 0;

	@Override
	public short getOneWay() {
		return oneway;
	}

	public void setOneWay(short oneway) {
		this.oneway = oneway;
	}

	@Override
	public short getForbidden() {
		return forbidden;
	}

	public void setForbidden(short forbidden) {
		this.forbidden = forbidden;
	}

	@Override
	public short getCobblestone() {
		return cobblestone;
	}

	public void setCobblestone(short cobblestone) {
		this.cobblestone = cobblestone;
	}

	@Override
	public short getFerry() {
		return ferry;
	}

	public void setFerry(short ferry) {
		this.ferry = ferry;
	}

	@Override
	public boolean isChanged(Path refPath) {
		if (super.isChanged(refPath)) return true;
		if (refPath.getOneWay() != oneway) return true;
		if (refPath.getForbidden() != forbidden) return true;
		if (refPath.getFerry() != ferry) return true;
		if (refPath.getCobblestone() != cobblestone) return true;

		return false;
	}


	public static final long serialVersionUID  = 1;
}
