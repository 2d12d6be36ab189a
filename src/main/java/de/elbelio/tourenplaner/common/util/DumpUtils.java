/*
 * Prints a path's name, its start and end point names (or a fixed notice when one is null), then
 * every point on its own line.
 */
package de.elbelio.tourenplaner.common.util;

import de.elbelio.tourenplaner.common.map.Pathlike;
import de.elbelio.tourenplaner.common.map.Position3D;

import java.util.List;

public class DumpUtils {

public static void dumpPath(Pathlike path) {
		
		// Any exception ends the dump silently, so output may stop partway, and a null path prints
		// nothing.
		try {
			System.out.println("Name: "+path.getName());
			if(path.getStartPoint()==null)
				System.out.println("Kein Startpunkt");
			else
				System.out.println("Startpunkt: "+path.getStartPoint().getNameOrID());
			if(path.getEndPoint()==null)
				System.out.println("Kein Endpunkt");
			else
				System.out.println("Endpunkt: "+path.getEndPoint().getNameOrID());
		
		List<Position3D> points=path.getPoints();
		for(Position3D point:points) {
			System.out.println("   "+point);
		}
		} catch(Exception e) {}

	}	
	
}
