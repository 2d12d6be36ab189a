/*
 * Collects imported paths and derives summary data from them: getGETitle builds a one-line
 * description with total length, point density and region names, and compileCumulations marks
 * spots where points bunch together. The getters hand out the internal lists themselves.
 */
package de.elbelio.tourenplaner.dataimport.gps;

import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Ort;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class GPXTool {
	private List<Path> paths=new ArrayList<Path>();
	
	private List<Landmark> localExtrema =new ArrayList<Landmark>();
	private List<Landmark> touchedPoints=new ArrayList<Landmark>();
	private final List<Landmark> newTouchedPoints = new ArrayList<Landmark>();
	
	
	private List<Ort> cumulationPoints =new ArrayList<Ort>();
	
	private Path currentpath=null;
	
	/**
	 * Density is points per km: res is points/(len*100) and is printed times 100, so 500 points
	 * over 25 km give 0.2, shown as "20.0 Pt/km"; region names are joined with ", " in the set's
	 * iteration order.
	 */
	public String getGETitle(Set<Region> hsaffectedRegions) {
		java.text.DecimalFormat fmtDistance=new java.text.DecimalFormat("###,##0.0");
		double len=0;
		int points=0;
		
		for(int i=0;i<paths.size();i++) {
			Path path=paths.get(i);
			len+=path.lengthInKmPrecise();
			points+=path.getPoints().size();
		}
		double res=0;
		if (points>0) {
			res=points/(len*100);
		}
		String regions="";
		Iterator<Region> it = hsaffectedRegions.iterator();
		while (it.hasNext()) {
			Region region=it.next();
			if(regions.length()>0) {
				regions+=", ";					
			}
			regions+=region.getName();
		}
		return fmtDistance.format(len)+" km,  "+fmtDistance.format(res*100)+" Pt/km ("+regions+")";
	}
	
	public List<Path> getPaths() {
		return paths;
	}

	public void addPath(Path path) {
		paths.add(path);
	}

	public List<Landmark> getLocalExtrema() {
		return localExtrema;
	}

	public List<Landmark> getTouchedPoints() {
		return touchedPoints;
	}

	public List<Ort> getCumulationPoints() {
		return cumulationPoints;
	}
	
	private Landmark selectedItem=null;
		

	private static long tempid_sequence=3000000L;

	
	// markiert Stellen, an denen vier aufeinanderfolgende Punkte weniger als 10 m auseinanderliegen
	public void compileCumulations() {
		cumulationPoints = new ArrayList<Ort>();
		for(int i=0;i<paths.size();i++) {
			Path path=paths.get(i);
			Position3D lastPoint = null;
			List<Position3D> points=path.getPoints();
			// Each point is compared with the one three places later, so the loop stops three
			// before the end, and paths with fewer than four points are not checked at all.
			for (int j = 0; j < points.size()-3; j++) {
				double dist=CoordinateUtils.getRealDistance(points.get(j),points.get(j+3));
				if(dist<10) {
					Position3D point = points.get(j);
					double dist2=10000.0;
					if(lastPoint != null) {
						dist2=CoordinateUtils.getRealDistance(lastPoint,point);
					}
					// lastPoint starts as null for every path, so the first bunch in a path is
					// always marked; later ones are marked only when more than 50 from the
					// previous mark, which keeps a long cluster from producing a mark at every
					// index.
					if(dist2>50) {
						Ort mark = new Ort(new Position3D(point.getX(),point.getY(),point.getZ()));
						mark.setName("H\ufffdufung von Wegpunkten! - "+(i+1));
						cumulationPoints.add(mark);
						lastPoint = point;
					}
				}
			}				
		}
	}
}
