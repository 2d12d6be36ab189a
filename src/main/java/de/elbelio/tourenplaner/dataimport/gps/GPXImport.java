/*
 * Parses GPX XML with JDOM and turns each trkseg or rte into a new Path in loadedpaths, filling it
 * with the trkpt or rtept points that follow. processChildren walks the tree recursively and keeps
 * currentpath as shared state, so a point always joins the most recently opened path. If parsing
 * raises a UTFDataFormatException, the file is copied to a file from getTempFile as ISO-8859-1 and
 * readInput runs again on that copy.
 */
package de.elbelio.tourenplaner.dataimport.gps;

import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UTFDataFormatException;
import java.util.Iterator;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

public class GPXImport extends GPSImport{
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
			Document doc= parser.build(in);
			Element root=doc.getRootElement();
			processChildren(root, 0);
			
			in.close();
		}
		catch (UTFDataFormatException e) {
			// Datei als ISO-8859-1 umkodiert in eine Temporaerdatei schreiben und erneut einlesen
			try {
				in.close();
				java.io.File tempfile=TourenplanerApp.getApplicationInstance().getTempFile("elbelio_",".gpx");
				System.out.println(tempfile.getPath());
				java.io.OutputStreamWriter fKMLOut = new java.io.OutputStreamWriter(new java.io.FileOutputStream(tempfile),java.nio.charset.StandardCharsets.ISO_8859_1);
				java.io.InputStream fin = new java.io.FileInputStream(filename);
				java.io.LineNumberReader inreader=new java.io.LineNumberReader(new java.io.InputStreamReader(fin));
				String sZeile;
				// The source is read with the platform default charset, and each "UTF-8" in the
				// text, including the XML declaration, becomes "ISO-8859-1", so the declaration
				// matches the charset the copy is written in.
				while((sZeile=inreader.readLine())!=null) {
				    sZeile=sZeile.replaceAll("UTF-8","ISO-8859-1");
					fKMLOut.write(sZeile);
					fKMLOut.write("\n");
				}
				fKMLOut.close();
				inreader.close();
				FileInputStream fin2 = new java.io.FileInputStream(tempfile.getPath());
				return readInput(fin2);
			} catch (Exception e2) {
				e2.printStackTrace();
				rc=false;
			}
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
			
			// The new path is added to loadedpaths before its points are read, so paths finished
			// before a later error stay in the list even when readInput returns false.
			if ("trkseg".equals(name) || "rte".equals(name)) {
				currentpath=new Path();
				loadedpaths.add(currentpath);
				processChildren(child, depth+1);
			}
			else if ("trkpt".equals(name) || "rtept".equals(name)) {
				// A point seen before any trkseg or rte aborts the whole walk; readInput catches
				// the exception and returns false.
				if (currentpath==null) {
					throw new Exception("trkpt bzw. rtept ohne  trkseg");
				}
				evaluateTrkPt(child);
			}
			else {
				processChildren(child, depth+1);
			}
		}
	}
	
	private void evaluateTrkPt(Element trkpt) throws Exception {		
		List<Element> children=trkpt.getChildren();
		
		Iterator<Element> iterator =children.iterator();
        
		double z=0;
		// lon becomes x and lat becomes y; JDOM returns null for a missing attribute, so a point
		// without lon or lat makes the call fail.
		double x=trkpt.getAttribute("lon").getDoubleValue();
		
		double y=trkpt.getAttribute("lat").getDoubleValue();

		while(iterator.hasNext()) {
			Element child=iterator.next(); 
			String name = child.getName();
			if ("ele".equals(name)) {
				String ele=GPXImport.getInhalt(child);
				// A decimal comma is accepted, so "123,4" becomes 123.4; without ele the height
				// stays 0, and with several ele children the last one wins.
				ele=ele.replaceAll(",",".");
				z=Double.parseDouble(ele);
			}
		}
		
        Position3D currentpoint=new Position3D(x,y,z);

		currentpath.add(currentpoint,null);
	}
}
