/*
 * A landmark built from raw coordinates and tagged with type 1; its string form shows only the
 * position.
 */
package de.elbelio.tourenplaner.common.map;

public class Pass extends Landmark {

	public static final long serialVersionUID  = 1;

	public Pass(double x, double y, double z) {
		super(new Position3D(x, y, z));
		this.setType(1);
	}

	@Override
	public String toString() {
		return "Pass{" +
				"position=" + position +
				'}';
	}


}
