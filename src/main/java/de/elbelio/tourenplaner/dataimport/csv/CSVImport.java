/*
 * Reads semicolon-separated coordinate lines from a text file and appends each as a point to the
 * public path, which keeps growing over repeated calls. The constructor only takes the JDBC
 * connection from the data source, which must be a DBDataSource or the cast fails.
 */
package de.elbelio.tourenplaner.dataimport.csv;

import de.elbelio.tourenplaner.client.data.DBDataSource;
import de.elbelio.tourenplaner.client.data.TourenplanerDataSource;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;

import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.StringTokenizer;

public class CSVImport {
	
	private Connection con=null;
	public final Path path=new Path();

	public CSVImport(TourenplanerDataSource datasource) {
		try {
			con=((DBDataSource)datasource).con;
			con.createStatement();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void loadCSVFile(String csvfile) {
		String sZeile="";
		try {
			LineNumberReader filein=new LineNumberReader(new FileReader(csvfile));

			while ((sZeile=filein.readLine())!=null) {
				if(sZeile.startsWith("#"))
					continue;
				// Zeilenformat: Breite;Laenge[;Hoehe]
				StringTokenizer tok=new StringTokenizer(sZeile,";");
				// StringTokenizer merges adjacent separators, so "51.0;;13.7" still gives two
				// fields, an empty line gives none, and a line with a single field adds no point.
				if(tok.hasMoreTokens()) {
					double latitude=Double.parseDouble(tok.nextToken());
					if(tok.hasMoreTokens()) {
						double longitude=Double.parseDouble(tok.nextToken());
						double height=0;
						if(tok.hasMoreTokens()) {
							height=Double.parseDouble(tok.nextToken());
						}
						// Longitude is passed first, so the line "51.0;13.7;120" becomes x=13.7,
						// y=51.0, z=120, and without a third field the height is 0.
						path.add(new Position3D(longitude, latitude, height), null);
					}
				}
			}
			filein.close();
		} catch (IOException e) {
		    e.printStackTrace();
			System.out.println("Aktuelle Zeile: "+sZeile);
		}
	}
}
