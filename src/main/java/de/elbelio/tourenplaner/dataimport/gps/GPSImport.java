/*
 * Base for the track importers: doImport opens the file named by setFilename, using the first ZIP
 * entry for names ending in .kmz, and passes the stream to the subclass's readInput, which appends
 * the parsed paths to loadedpaths. The list is not cleared here, so repeated imports on one
 * instance accumulate paths.
 */
package de.elbelio.tourenplaner.dataimport.gps;

import de.elbelio.tourenplaner.common.map.Path;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;

import org.jdom2.Content;
import org.jdom2.Element;
import org.jdom2.Text;

public abstract class GPSImport {
	protected String filename=null;
	protected List<Path> loadedpaths=new ArrayList<Path>();
	
	public void setFilename(String filename) {
		this.filename=filename;
	}
	
	public List<Path> getPaths() {
		return loadedpaths;
	}

	/**
	 * setFilename must be called first; any exception while opening, reading or closing is printed
	 * and the method returns false.
	 */
	public boolean doImport() {
		boolean rc;
		try {
			java.io.InputStream in = null;
			java.util.zip.ZipFile file = null;
			if(filename.endsWith(".kmz")) {
				// KMZ: erster Eintrag des ZIP-Archivs enthaelt die KML-Daten
				file=new java.util.zip.ZipFile(filename);
				java.util.Enumeration<? extends ZipEntry> entries = file.entries(); 
				if (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					in = file.getInputStream(entry);
				}
			}
			else {
				in=new java.io.FileInputStream(filename);
			}
			rc=readInput(in);
			in.close();
			if(file!=null) 
				file.close();
		} catch (Exception utfe) {
			rc=false;
			utfe.printStackTrace();
		}
		return rc;
	}
	
	public abstract boolean readInput(InputStream in);

	/**
	 * Returns the text of the last Text node among the element's direct content, e.g. "12.5" for
	 * <ele>12.5</ele>, or null if the element has no text at all.
	 */
	public static String getInhalt(Element element) {
		String rc=null;
				
		List<Content> list = element.getContent();
		Iterator<Content> listiterator=list.iterator();
		
		while(listiterator.hasNext()) {
			Object obj = listiterator.next();
			if (obj instanceof Text) {
				rc = ((Text)obj).getText();
			}
		}
		
		return rc;
	}
}
