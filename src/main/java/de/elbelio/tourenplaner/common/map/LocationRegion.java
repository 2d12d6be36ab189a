/*
 * A path that holds a type string and tests whether a position falls inside the polygon formed by
 * its points. The closed GeneralPath is built lazily on first use and cached in a transient field.
 */
package de.elbelio.tourenplaner.common.map;

import java.awt.geom.GeneralPath;
import java.util.List;

public class LocationRegion extends Path {
	private String type = null;
	private transient GeneralPath gp = null;
	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	private GeneralPath getGeneralPath() {
		
		// Built once: later changes to the points are not reflected, and an empty point list
		// leaves gp null, so contains returns false.
		if ( gp == null && points.size() > 0) {
			gp = new GeneralPath();
			List<Position3D> points = getPoints();
			for ( int i = 0; i < points.size(); i++ ) {
				Position3D p = points.get(i);
				if ( i == 0) {
					gp.moveTo( (float) p.x, (float) p.y );					
				}
				else {
					gp.lineTo( (float) p.x, (float) p.y );
				}
			}

			gp.closePath();
		}
		return gp;
	}

	public boolean contains( Position3D pos ) {
		GeneralPath boundary = getGeneralPath();
		if ( boundary != null ) {
			// Tests a 0.001 by 0.001 rectangle at the position for intersection, so positions on
			// or very near the edge count as inside.
			if( boundary.intersects( pos.getX(), pos.getY(), 1e-3, 1e-3  ) ){
				return( true );
			}
		}
		return(false );
	}
	
	public static final long serialVersionUID = 1;
}
