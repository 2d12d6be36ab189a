/*
 * Parses XML with JDOM and makes a Path from the text of every coordinates element found anywhere
 * in the tree, adding each to loadedpaths. The text of an original-filename element is kept in
 * originalfilename, the last one found winning.
 */
package de.elbelio.tourenplaner.dataimport.gps;

import de.elbelio.tourenplaner.common.map.Path;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

/**
 * Import des QD-Formats
 *
 */
public class QDImport extends GPSImport {
	/**
	 * Stays null until an original-filename element has been read.
	 */
	public String originalfilename = null;
	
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
		
		// Elements named coordinates or original-filename are not searched further; every other
		// element is walked recursively.
		while(iterator.hasNext()) {
		    Element child = iterator.next();
		    
			String name = child.getName();
			
			if ("coordinates".equals(name)){
				String coordinates = GPSImport.getInhalt(child);
				Path path = new Path();
				path.setKoordinaten(coordinates);
				loadedpaths.add(path);
			}
			else if ("original-filename".equals(name)){
				originalfilename=GPSImport.getInhalt(child);
			}
			else {
				processChildren(child, depth+1);
			}
		}
	}
}
