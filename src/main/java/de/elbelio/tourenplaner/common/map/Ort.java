/*
 * A landmark tagged with type 2 when it is constructed.
 */
package de.elbelio.tourenplaner.common.map;

public class Ort extends Landmark {

	public static final long serialVersionUID  = 1;

	public Ort(Position3D xyz) {
		super(xyz);
		this.setType(2);
	}
}
