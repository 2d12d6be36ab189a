/*
 * Parses XML in which Track elements contain Trackpoint elements and turns each Track into a new
 * Path in loadedpaths. processChildren recurses through the tree and keeps currentpath as shared
 * state, so every Trackpoint joins the most recent Track. A Trackpoint before any Track throws,
 * and readInput then returns false, keeping the paths already added.
 */
package de.elbelio.tourenplaner.dataimport.gps;

import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

public class GarminHstImport extends GPSImport{
	private Path currentpath=null;

	@Override
	public boolean readInput(InputStream in) {
		boolean rc=true;

		try {
			SAXBuilder parser;
			parser = new SAXBuilder();
			// keine externen Entitaeten aufloesen
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = parser.build(in);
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
        
		for (Element child : children) {
		    
			String name = child.getName();
			
			if ("Track".equals(name)) {
				currentpath=new Path();
				loadedpaths.add(currentpath);
				processChildren(child, depth+1);
			}
			else if ("Trackpoint".equals(name)) {
				if (currentpath==null) {
					throw new Exception("Trackpoint ohne  Track");
				}
				evaluateTrackpoint(child);
			}
			else {
				processChildren(child, depth+1);
			}
		}
	}

	private void evaluateTrackpoint(Element trkpt) throws Exception {
		List<Element> children=trkpt.getChildren();
		
		Iterator<Element> iterator =children.iterator();
        
		// Double.MAX_VALUE marks a coordinate not yet found; LongitudeDegrees goes to x and
		// LatitudeDegrees to y, read only from direct children of Position, while z stays 0
		// without AltitudeMeters.
		double x=Double.MAX_VALUE;
		double y=Double.MAX_VALUE;
		double z=0;
		
		while(iterator.hasNext()) {
			Element child=iterator.next(); 
			
			String name = child.getName();
			
			if ("Position".equals(name)) {
				List<Element> children2 = child.getChildren();
				
				for (Element child2 : children2) {
				    String name2 = child2.getName();
				    
					if ("LongitudeDegrees".equals(name2)) {
						x= Double.parseDouble(getInhalt(child2));
					}
					else if ("LatitudeDegrees".equals(name2)) {
						y= Double.parseDouble(getInhalt(child2));
					}
				}
            }
			else if ("AltitudeMeters".equals(name)) {
				// No decimal comma is converted here, so a value such as "123,4" throws
				// NumberFormatException and the import returns false.
				z=Double.parseDouble(getInhalt(child));
			}
		}
		// nur Punkte mit vollstaendiger Position uebernehmen
		if (x<Double.MAX_VALUE && y<Double.MAX_VALUE) {
			
			Position3D currentpoint=new Position3D(x,y,z);
			
			currentpath.add(currentpoint,null);
		}
	}
}
