/*
 * Runs one content generator over the maps in maplist from the command line. main reads the output
 * directory and the generator type from the arguments and registers maplist as the MapList
 * instance. run then maps the type to a generator, stores the output directory in
 * applicationConfig under that generator's property key, and starts it. An unknown type is only
 * logged to standard output.
 */
package de.elbelio.tourenplaner.tools;

import de.elbelio.tourenplaner.common.map.MapList;
import de.elbelio.tourenplaner.common.util.CommonUtils;
import de.elbelio.tourenplaner.tools.generation.DetailMapGenerator;
import de.elbelio.tourenplaner.tools.generation.Generation;
import de.elbelio.tourenplaner.tools.generation.Generator;
import de.elbelio.tourenplaner.tools.generation.HotelDetailMapGenerator;
import de.elbelio.tourenplaner.tools.generation.HotelLocationMapGenerator;
import de.elbelio.tourenplaner.tools.generation.HotelNeighbourGenerator;
import de.elbelio.tourenplaner.tools.generation.LocationMapGenerator;
import de.elbelio.tourenplaner.tools.generation.NeighbourGenerator;
import de.elbelio.tourenplaner.tools.generation.PassKMLGenerator;
import de.elbelio.tourenplaner.tools.generation.PassQDTPGenerator;
import de.elbelio.tourenplaner.tools.generation.PassXMLGenerator;
import de.elbelio.tourenplaner.tools.generation.RegionGenerator;
import de.elbelio.tourenplaner.tools.generation.TPLocationsGenerator;

/**
 * Fuehrt einen Generator aus tools/generation fuer einen Typ aus, ueber die Karten in maplist.
 * Aufruf: -outdir:VERZEICHNIS -type:TYP
 * (passqdtp, passxml, neighbour, locationmap, detailmap, passkml, regions,
 *  hotelneighbour, hotellocationmap, hoteldetailmap, tplocations)
 */
public class ElbelioTool extends Generation {

	/** die geladenen Karten, die die Generatoren verwenden (vom Aufrufer gesetzt) */
	public static MapList maplist = null;

	// ohne Zeitgrenze: alle Aufgaben, auch vorhandene Dateien, werden neu erzeugt
	private static final long TIMELIMIT_SECONDS = 24L * 3600L;

	/**
	 * maplist must be assigned before main is called, because main hands its current value to
	 * MapList.setInstance.
	 */
	public static void main(String[] args) {
		String outdir = null;
		String type = null;
		for (String arg : args) {
			// The prefix is matched case-insensitively but the value keeps its case, e.g.
			// -OutDir:/data/Out gives /data/Out. When an option repeats, the last one wins.
			if (arg.toLowerCase().startsWith("-outdir:")) {
				outdir = arg.substring("-outdir:".length());
			} else if (arg.toLowerCase().startsWith("-type:")) {
				type = arg.substring("-type:".length());
			}
		}
		// die Kartengeneratoren zeichnen die Karten von MapList.getInstance()
		MapList.setInstance(maplist);
		new ElbelioTool().run(outdir, type);
	}

	private void run(String outdir, String type) {
		// The trailing separator lets the file names appended below form paths inside this
		// directory.
		String dir = CommonUtils.makeSureDirEndsWithSepchar(outdir);
		Generator generator;
		// Type names are matched case-sensitively, unlike the option prefixes. Without any -type
		// argument, type stays null and switching on it throws NullPointerException.
		switch (type) {
		case "passqdtp":
			// Each case stores the directory under its generator's property key before
			// constructing that generator. The pass and tplocations generators get 0 and 0.0,
			// while the others get TIMELIMIT_SECONDS and 1.0.
			applicationConfig.setProperty("passqdtp.outputroot", dir);
			generator = new PassQDTPGenerator(0, 0.0, this);
			break;
		case "passxml":
			// passxml and tplocations receive a full target file path; the other types receive
			// only the directory.
			applicationConfig.setProperty("passxml.targetfile", dir + "elbelio_paesse.xml");
			generator = new PassXMLGenerator(0, 0.0, this);
			break;
		case "passkml":
			applicationConfig.setProperty("passkml.outputroot", dir);
			generator = new PassKMLGenerator(0, 0.0, this);
			break;
		case "tplocations":
			applicationConfig.setProperty("tplocationsxml.targetfile", dir + "tp-locations.xml");
			generator = new TPLocationsGenerator(0, 0.0, this);
			break;
		case "neighbour":
			applicationConfig.setProperty("neighbour.output", dir);
			generator = new NeighbourGenerator(TIMELIMIT_SECONDS, 1.0, this);
			break;
		case "locationmap":
			applicationConfig.setProperty("locationmap.output", dir);
			generator = new LocationMapGenerator(TIMELIMIT_SECONDS, 1.0, this);
			break;
		case "detailmap":
			applicationConfig.setProperty("detailmap.output", dir);
			generator = new DetailMapGenerator(TIMELIMIT_SECONDS, 1.0, this);
			break;
		case "regions":
			applicationConfig.setProperty("regiongen.output", dir);
			generator = new RegionGenerator(TIMELIMIT_SECONDS, 1.0, this);
			break;
		case "hotelneighbour":
			applicationConfig.setProperty("hotelneighbour.output", dir);
			generator = new HotelNeighbourGenerator(TIMELIMIT_SECONDS, 1.0, this);
			break;
		case "hotellocationmap":
			applicationConfig.setProperty("hotellocationmap.output", dir);
			generator = new HotelLocationMapGenerator(TIMELIMIT_SECONDS, 1.0, this);
			break;
		case "hoteldetailmap":
			applicationConfig.setProperty("hoteldetailmap.output", dir);
			generator = new HotelDetailMapGenerator(TIMELIMIT_SECONDS, 1.0, this);
			break;
		default:
			// Returns before generator.run, so an unknown type writes nothing.
			log("Unbekannter Typ: " + type);
			return;
		}
		generator.run();
	}

	@Override
	public void log(String sMessage) {
		// Generation's log messages go to standard output for this command-line use.
		System.out.println(sMessage);
	}
}
