/*
 * Geographic helpers on degree coordinates where y is latitude and x is longitude. They give
 * great-circle distance in meters on a sphere of radius 6378137 m, degree-per-meter factors
 * derived from it, a planar direction angle with its compass sector, and a degree-minute-second
 * text form.
 */
package de.elbelio.tourenplaner.common.util;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.common.map.Position3D;

import java.awt.geom.Point2D;
import java.text.DecimalFormat;

public class CoordinateUtils {

	private static final DecimalFormat fmtSimple=new DecimalFormat("00");
	private static final DecimalFormat fmtSimple2=new DecimalFormat("00.##");	
	
    /**
     * Degrees of latitude per meter: 90 degrees divided by the distance in meters from the equator to the pole
     */
    public static final double latPerMeter=90.0/getRealDistance(0, 0, 90, 0);

	/**
	 * Spherical law of cosines; for example, (0,0) to (90,0) gives acos(0)=pi/2, about 10,018,754
	 * m, which makes latPerMeter about 8.98e-6 degrees.
	 */
	public static double getRealDistance(double lat1,double long1,double lat2,double long2) {
        if(lat1==lat2 && long1==long2) return 0.0;
		// implementation of ORTHODROME !
        double L1r=(long1*Math.PI)/180.0;
        double B1r=(lat1*Math.PI)/180.0;
        double L2r=(long2*Math.PI)/180.0;
        double B2r=(lat2*Math.PI)/180.0;
	    double rc=Math.sin(B1r)*Math.sin(B2r)+Math.cos(B1r)*Math.cos(B2r)*Math.cos(L2r-L1r);
	    // Rounding can push the cosine just above 1, where acos would return NaN.
	    if(rc>1) rc=1.0;
		rc=Math.acos(rc);
		rc=6378137*rc;
		return rc;
	}
	public static double getRealDistance(Point2D.Double p1,Point2D.Double p2) {
		if(p1==null || p2==null) return 0;
		return getRealDistance(p1.getY(), p1.getX(), p2.getY(), p2.getX());

	}

/**
 * Angle in degrees from p1 to p2 in (-180,180]: asin for rightward steps, otherwise acos with the
 * sign of dy; for example, dx=-1, dy=-1 gives -135. Coinciding points give NaN.
 */
public static double getWinkel(Position3D p1,Position3D p2) {
		double dx=p2.getX()-p1.getX();
		double dy=p2.getY()-p1.getY();
		double dist=Math.sqrt(dx*dx+dy*dy);
		double rc;
		if(dx>0) rc=Math.asin(dy/dist);
		else {
			rc=Math.acos(dx/dist);
			if(dy<0) rc=-rc;
		}
		if(rc!=Double.NaN) {
			rc=rc/Math.PI;
			rc=rc*180;
			rc=rc*1.0;
		}
return rc;
}

	/**
	 * Negative angles are shifted by 360; then each 45-degree sector centered on a multiple of 45
	 * gets its label, and 0 to 22.5 shares one with 337.5 to 360.
	 */
	public static String getHimmelsrichtung(double Winkel) {
		if(Winkel<0) Winkel=Winkel+360;
	if(Winkel<22.5) return "O";
	if(Winkel<67.5) return "NO";
	if(Winkel<112.5) return "N";
	if(Winkel<157.5) return "NW";
	if(Winkel<202.5) return "W";
	if(Winkel<247.5) return "SW";
	if(Winkel<292.5) return "S";
	if(Winkel<337.5) return "SO";
	if(Winkel<=360.0) return "O";
return "";
}
/**
 * Plain Euclidean distance in coordinate units, not meters.
 */
public static double getCoordDistance(Point2D.Double p1,Point2D.Double p2) {
		double rc=(p1.x-p2.x)*(p1.x-p2.x)+(p1.y-p2.y)*(p1.y-p2.y);
		rc=Math.sqrt(rc);
return rc;
}
	
	public static double getRulerLength(double length,double latitude) {
		// Kilometers per degree of longitude at this latitude, about 111.3 at the equator, so a
		// length of 10 gives about 0.09.
		double rc=getRealDistance(latitude, 0, latitude, 1)/1000;
		return length/rc;
		//LAENGE*1000/real
	}

	public static double lonPerMeter(double latitude) {
		double rc=getRealDistance(latitude, 0, latitude, 1);
		return 1.0/rc;
	}

	/**
	 * Latitude comes from getY and longitude from getX; fractions are truncated to whole minutes
	 * and the rest is shown as seconds, so 52.5 gives 52, 30 and 0.
	 */
	public static String getPositionAsText(Position3D pos) {
		StringBuffer sbRes=new StringBuffer();
		double		x=pos.getY();
		double		y=pos.getX();
		int			grad;
		int			min;
		
		grad=(int)x;
		sbRes.append(fmtSimple.format(grad));
		sbRes.append(TPStrings.get("COMMON_GRAD")); sbRes.append(" ");
		x=(x-grad)*60;
		min=(int)x;
		sbRes.append(fmtSimple.format(min));
		x=(x-min)*60;
		sbRes.append("' ");sbRes.append(fmtSimple2.format(x));sbRes.append("'' N");
		sbRes.append(", ");
		String westeast="E";
		if(y<0) {
			y=-y;
			westeast="W";
		}
		grad=(int)y;
		sbRes.append(fmtSimple.format(grad));
		sbRes.append(TPStrings.get("COMMON_GRAD"));
		y=(y-grad)*60;
		min=(int)y;
		sbRes.append(fmtSimple.format(min));
		y=(y-min)*60;
		sbRes.append('\'');sbRes.append(fmtSimple2.format(y));sbRes.append("'' ");sbRes.append(westeast);
		return sbRes.toString();
	}
	
}
