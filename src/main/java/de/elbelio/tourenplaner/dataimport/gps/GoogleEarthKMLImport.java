/*
 * Parses KML with JDOM, searching the tree for Placemark elements and turning their line geometry
 * into paths in loadedpaths. A LineString gives one Path built from its coordinates text, the
 * LineStrings of a MultiGeometry are merged into one Path, and the coord children of a Track are
 * added point by point. Placemarks nested inside a Placemark are not searched, because
 * evaluatePlacemark does not recurse.
 */
package de.elbelio.tourenplaner.dataimport.gps;

import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Pathlike;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

public class GoogleEarthKMLImport extends GPSImport {

	@Override
	public boolean readInput(InputStream in) {
		boolean rc=true;
		try {
			SAXBuilder parser;
	
			parser = new SAXBuilder();
			// keine externen Entitaeten aufloesen
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc= parser.build(in);
			Element root=doc.getRootElement();
			processChildren(root, 0);
		} catch (Exception e) {
			e.printStackTrace();
			rc=false;
		}
		
		return rc;
	}

	public void processChildren(Element current, int depth) throws Exception {
	    
		List<Element> children = current.getChildren();
		
		Iterator<Element> iterator =children.iterator();
        
		for (Element child : children) {
		    
			String name = child.getName();
			
			if ("Placemark".equals(name)) {
				evaluatePlacemark(child);
			}
			else {
				processChildren(child, depth+1);
			}
		}
	}
	
	private void evaluatePlacemark(Element placemark) {
		List<Element> children=placemark.getChildren();
		
		Iterator<Element> iterator =children.iterator();
        
		int type=0;
		String coordinates="";
		while(iterator.hasNext()) {
			Element child=iterator.next(); 
			
			String name = child.getName();
			
			if ("name".equals(name)){
				String itemname=GoogleEarthKMLImport.getInhalt(child);
				itemname=itemname.trim();
			}
			else if ("LineString".equals(name)){
				// When a Placemark holds several geometries a message is printed and the later one
				// decides type and coordinates.
				if (type!=0) {
					System.out.println("ERROR: , type already set");
				}
				type=2;
				coordinates=getChildValue(child,"coordinates");
			}
			else if ("Point".equals(name)) {
				if (type!=0) {
					System.out.println("ERROR: , type already set");
				}
				// A Point sets type 1, so it produces no path; its coordinates are read but not
				// kept.
				type=1;
				getChildValue(child,"coordinates");
			}
			else if ("MultiGeometry".equals(name)){
				if (type!=0) {
					System.out.println("ERROR: , type already set");
				}
				type=2;
				evaluateMultiGeometry(child);
			}
			else if("Track".equals(child.getName())) {
				Path path=new Path();
				List<Element> gxTrackChildren = child.getChildren();
				
				for (Element gxTrackChild : gxTrackChildren) {
					
					if("coord".equals(gxTrackChild.getName())) {
						path.addPoint(gxTrackChild.getText());
					}
				}
				path.parseHeightInformation();
				loadedpaths.add(path);
			}
		}
		if (type==2) {
			Path path=new Path();
			path.setKoordinaten(coordinates);
			loadedpaths.add(path);
		}
		
	}

	private void evaluateMultiGeometry(Element element) {
		List<Element> children=element.getChildren();
		
		Iterator<Element> iterator =children.iterator();
		
		ArrayList<Pathlike> listSections = new ArrayList<Pathlike>();
		String coordinates;
		while(iterator.hasNext()) {
			Element child=iterator.next(); 
			
			if ("LineString".equals(child.getName())) {
				coordinates=getChildValue(child,"coordinates");
				Path path=new Path();
				path.setKoordinaten(coordinates);
				listSections.add(path);
			}
			
		}
		// Abschnitte zu einem Pfad zusammenfuegen, doppelte Nahpunkte auslassen
		if (listSections.size()>0) {
			Path path=new Path();
			List<Position3D> pathpoints = path.getPoints();
			Position3D lastpos = null;
			
			for (Pathlike section : listSections) {
				List<Position3D> points = section.getPoints();
				// Sections with exactly three points are left out of the merge.
				if(points.size()==3) 
					continue;
				for (Position3D pos : points) {
					// A point closer than 0.001 by getRealDistance to the last kept point is
					// skipped, and lastpos carries over between sections, so a section starting
					// where the previous one ended does not repeat that point.
					if((lastpos == null)||!(CoordinateUtils.getRealDistance(pos,lastpos)<0.001)) {
						pathpoints.add(pos);
						lastpos = pos;
					}
				}
			}
			loadedpaths.add(path);
		}
	}

	/**
	 * Returns the content of the last direct child named attname, or "" when there is none; each
	 * repeated child prints a message.
	 */
	private String getChildValue(Element elem, String attname) {
		List<Element> children=elem.getChildren();
		
		Iterator<Element> iterator =children.iterator();
        
		String rc="";
		
		while(iterator.hasNext()) {
			Element child=iterator.next(); 
			
			String name = child.getName();
			
			if (attname.equals(name)){
				if (rc.length()>0) {
					System.out.println("ERROR: duplicate value for: "+attname);
				}
				rc=GoogleEarthKMLImport.getInhalt(child);
			}
		}
		return rc;
	}
}
