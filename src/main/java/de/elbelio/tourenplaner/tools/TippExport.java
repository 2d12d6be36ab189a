/*
 * Turns a tour into a directory of derived export files: a QDTP save, KML and KMZ, GPX, CRS, GIF
 * elevation profiles, JSON point lists, an XML route summary and a "success" file written last.
 * There are two entry points. writeTippFiles writes whole-tour and per-day files named after a
 * tour id. writePassFiles writes only whole-tour files named after a combined id string, plus a
 * JSON summary from writeAnfahrtJson. Both report progress as fractions from 0 to 1, partly
 * through Interpolator, which spreads a progress window over the days.
 */
package de.elbelio.tourenplaner.tools;

import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.reflect.TypeToken;
import com.google.gson.GsonBuilder;

import de.elbelio.tourenplaner.client.QdtpFileFormat;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.client.data.ProfileScalingInfo;
import de.elbelio.tourenplaner.client.gui.ProfilePanel;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.LocationReferenceList;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Profile;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.tour.TourItem;
import de.elbelio.tourenplaner.common.util.CommonUtils;
import de.elbelio.tourenplaner.common.util.GIFEncoder;
import de.elbelio.tourenplaner.common.util.Progress;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import nl.loremipsum.gif.filters.NeuQuantQuantizerOP;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TippExport  {

	/**
	 * Named loggers: actionlogger receives timing lines only at debug level, and errorlogger
	 * receives exceptions that are caught and not rethrown.
	 */
	private static final Logger actionlogger = LoggerFactory.getLogger("ActionLogger");
	private static final Logger errorlogger = LoggerFactory.getLogger("ErrorLogger");
	private final DateFormat dateformatter = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");
	/**
	 * The constructor is private, so this supplier is the only way to get a TippExport instance,
	 * which writeTippFiles needs.
	 */
	public static final ThreadInstanceSupplier<TippExport> perThread = new ThreadInstanceSupplier<>(TippExport::new);
	
	private TippExport() {
	}

	/**
	 * The message is built only when debug is enabled, and null parts print as "null". For
	 * example, logTime("makeGPX", "t7", null, null, 1000, 1250) logs "makeGPX t7 null null 250
	 * ms".
	 */
	private static void logTime(String loadTour, String name, String what, String message, long start, long currentTimeMillis) {
		if (actionlogger.isDebugEnabled()) {
			actionlogger.debug(loadTour+" "+name+" "+what+" "+message+ " "+ (currentTimeMillis-start)+" ms");
		}
	}

	/**
	 * The parent of fileInDirectory is the output directory. The QDTP save goes into
	 * fileInDirectory itself, and every other file goes beside it.
	 */
	public void writeTippFiles(File fileInDirectory, String tourid, Tour tour, Progress progress) throws Exception {
		File emptyFolder = fileInDirectory.getParentFile();
		// Checking exists first matters because mkdirs returns false for a directory that already
		// exists, which would otherwise throw here.
		if (!emptyFolder.exists()) {
			if (!emptyFolder.mkdirs()) {
				throw new IOException("could not create "+emptyFolder+"/");
			}
		}
		QdtpFileFormat.save(fileInDirectory, tour, tour.getCreatedBy(), TourenplanerApp.VERSION);
		progress.progress(0.1);
		// The directory name is used only as the label in timing logs.
		String fileName = emptyFolder.getName();
		String outputDir = emptyFolder+"/";
		// KML or KMZ failures are logged and swallowed, so the remaining files are still written.
		try {
			String kmlName = outputDir+"tour"+tourid+".kml";
			String kmzName = outputDir+"tour"+tourid+".kmz";
			long start = System.currentTimeMillis();
			KMLTool.writeTourKML(tour, new FileOutputStream(kmlName), true);
			logTime("makeKML", fileName, null, null, start, System.currentTimeMillis());
			progress.progress(0.3);
			// start is not reset, so the makeKMZ time covers both the KML and the KMZ write.
			KMLTool.writeTourKML(tour, outToDocKmlInKmz(kmzName), true);
			logTime("makeKMZ", fileName, null, null, start, System.currentTimeMillis());
			progress.progress(0.4);
		} catch (Exception e) {
			errorlogger.error(e.getMessage(), e);
		}
		int days = tour.getSize();
		// Splits 0.4 to 0.5 evenly across days. With 4 days each day gets 0.025, and
		// dayProgress(2, 0.5) reports 0.4625. With zero days no loop body runs, so only tour-level
		// files appear.
		Interpolator intermediate = new Interpolator(0.4, 0.5, days, progress);
		for (int i = 0; i < days; i++){
			Day day = tour.getDay(i);
			long start = System.currentTimeMillis();
			final int dayNumber = i+1;
			String kmlName = outputDir+"tour"+tourid+"_day_"+dayNumber+".kml";
			String kmzName = outputDir+"tour"+tourid+"_day_"+dayNumber+".kmz";
			// The plain and zipped day files are written with identical extra arguments, both
			// referencing the day's .kml name.
			KMLTool.writeDayKML(tour, day, new FileOutputStream(kmlName), "http://www.radportal.example/qdtp/tipps/"+tourid+"/tour"+tourid+"_day_"+dayNumber+".kml", "Tagesbeschreibung");
			intermediate.dayProgress(i, 0.5);
			KMLTool.writeDayKML(tour, day, outToDocKmlInKmz(kmzName), "http://www.radportal.example/qdtp/tipps/"+tourid+"/tour"+tourid+"_day_"+dayNumber+".kml", "Tagesbeschreibung");
			intermediate.dayProgress(i, 1.0);
			logTime("makeKMZ", fileName, "Day", ""+dayNumber, start, System.currentTimeMillis());
		}
		String gpxName = outputDir+"tour"+tourid+".gpx";
		// The same count and speed are passed to every GPX and CRS call in this method.
		int count = -1;
		double speed = 30;
		try{
			long start = System.currentTimeMillis();
			// A failure here is logged and skipped. The per-day GPX and CRS loops below have no
			// catch, so their exceptions leave writeTippFiles.
			GPXTool.perThread.mainOrLocal().writeTourGPXDistinct(tour, null, new File(gpxName), count, speed, (GregorianCalendar)GregorianCalendar.getInstance());
			logTime("makeGPX", fileName, null, null, start, System.currentTimeMillis());
		} catch(Exception e){
			errorlogger.error(e.getMessage(), e);
		}
		// Reports 0.5 and moves the window to 0.5 to 0.55. The next call reports 0.55 and leaves
		// 0.55 to 0.6 for the per-day GPX loop.
		intermediate.nextTo(0.55);
		intermediate.nextTo(0.6);
		for (int i = 0; i < days; i++){
			Day day = tour.getDay(i);
			gpxName = outputDir+"tour"+tourid+"_day_"+(i+1)+".gpx";
			long start = System.currentTimeMillis();
			GPXTool.perThread.mainOrLocal().writeTourGPX(day, new File(gpxName), count, speed, (GregorianCalendar)GregorianCalendar.getInstance(), day.getTitle());
			logTime("makeGPX", fileName, "Day", ""+(i+1), start, System.currentTimeMillis());
			intermediate.dayProgress(i, 1.0);
		}
		// Reports 0.6 and opens 0.6 to 0.7 for the CRS loop. nextTo(0.8) later opens 0.7 to 0.8
		// for the profile loop.
		intermediate.nextTo(0.7);
		for (int i = 0; i < days; i++){
			Day day = tour.getDay(i);
			gpxName = outputDir+"tour"+tourid+"_day_"+(i+1)+".crs";
			long start = System.currentTimeMillis();
			CRSTool.perThread.mainOrLocal().writeDayCRS(tour, day, new File(gpxName), count, speed, GregorianCalendar.getInstance(), day.getTitle(), false);
			logTime("makeCRS", fileName, "Day", ""+(i+1), start, System.currentTimeMillis());
			intermediate.dayProgress(i, 1.0);
		}
		Profile fullTourProfileScale = tour.getProfile();
		// Scaling from the whole tour profile, reused for the per-day "totalscale" GIFs so that
		// every day image shares one scale. psi below scales to the single day.
		ProfileScalingInfo fullPsi = new ProfileScalingInfo(fullTourProfileScale, false);
		intermediate.nextTo(0.8);
		for (int i = 0; i < days; i++){
			Day day = tour.getDay(i);
			Profile profile = day.getProfile();
			ProfileScalingInfo psi = new ProfileScalingInfo(profile, false);
			intermediate.dayProgress(i, 0.2);
			// The JSON base name is returned unchanged, so tour7_day_2_gradient_600.json is paired
			// with tour7_day_2_gradient_600_50.gif.
			String nameTrunk = writeProfileMouseoverJson(	List.of(day), outputDir, "tour"+tourid+"_day_"+(i+1)+"_gradient"+"_"+"600", 600);
			String gifName = outputDir+nameTrunk+"_50.gif";
			long start = System.currentTimeMillis();
			// Mode 1 at 600x50 pixels without axes or level, the same settings as every small
			// gradient image here.
			saveGraphics(gifName, profile, 1, 600, 50, false, false, psi);
			logTime("makeGradient", fileName, "Day", ""+(i+1), start, System.currentTimeMillis());
			intermediate.dayProgress(i, 0.6);
			gifName = outputDir+"tour"+tourid+"_day_"+(i+1)+"_totalscale_gradient_600_50.gif";
			start = System.currentTimeMillis();
			saveGraphics(gifName, profile, 1, 600, 50, false, false, fullPsi);
			logTime("makeGradient", fileName, "Day", ""+(i+1), start, System.currentTimeMillis());
			intermediate.dayProgress(i, 1.0);
		}
		// Tour-wide point list, with distances running across all days.
		String nameTrunk = writeProfileMouseoverJson(	tour.getDays(), outputDir, "tour"+tourid+"_gradient"+"_"+"600", 600);
		String gifName = outputDir+nameTrunk+"_50.gif";
		long start = System.currentTimeMillis();
		saveGraphics(gifName, fullTourProfileScale, 1, 600, 50, false, false, fullPsi);
		logTime("makeGradient", fileName, "Tour", null, start, System.currentTimeMillis());
		intermediate.nextTo(0.9);
		// Unlike the other outputs, the XML name has no "tour" prefix.
		String xmlName = outputDir+tourid+".xml";
		writeXML(tour, xmlName);
		intermediate.nextTo(0.95);
		// Written only after every earlier step has returned. A failure writing it is ignored.
		try {
			OutputStreamWriter fXMLOut = new OutputStreamWriter(new FileOutputStream(outputDir+"success"), StandardCharsets.ISO_8859_1);
			fXMLOut.write("success");
			fXMLOut.close();
		}
		catch (Exception e) {
		}
		intermediate.nextTo(1.0);
	}
	
	/**
	 * Writes ISO-8859-1 XML with CRLF line ends: one qd-tag per day and one routen-item per item
	 * of type 1 or 2. The "#0.#" format uses the default locale, so replacing commas forces a dot.
	 * For example, 12.34 becomes "12,3" in a German locale and is written as "12.3". Exceptions
	 * are printed, not thrown, and may leave a partial file.
	 */
	private static void writeXML(Tour tour, String file) {
		DecimalFormat fmtDistance = new DecimalFormat("#0.#");
		// Maps landmark ids to location ids for type 2 items.
		LocationReferenceList locarefs = TourenplanerEngine.getInstance().getLocationReferences();
		try {
			OutputStreamWriter fXMLOut = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.ISO_8859_1);
			fXMLOut.write("<?xml version=\"1.0\" encoding=\"iso-8859-1\" ?>\r\n");
			fXMLOut.write("<qd-tourentipp>\r\n");
			for (int cntDay = 0; cntDay < tour.getSize(); cntDay++){
				Day curDay = tour.getDay(cntDay);
				fXMLOut.write("<qd-tag length=\"");
				fXMLOut.write(fmtDistance.format(curDay.getLength()).replaceAll(",","."));
				fXMLOut.write("\" climb=\"");
				fXMLOut.write(fmtDistance.format(curDay.getTotalclimb()).replaceAll(",","."));
				fXMLOut.write("\">\r\n");
				fXMLOut.write("<route>\r\n");
				for (TourItem touritem : curDay.getTourItems()){
					int type = touritem.getLandmark().getType();
					// only landmarks (1) and locations (2) are exported
					if (type == 1 || type == 2){
						fXMLOut.write("<routen-item LocationID=\"");
						if (type == 1) {
							// Type 1 ids of 1000000 or more are written as 0.
							if(touritem.getLandmark().getId() < 1000000) {
								fXMLOut.write(String.valueOf(touritem.getLandmark().getId()));
							}
							else {
								fXMLOut.write("0");
							}
						}
						else {
							Long locationid = locarefs.getLocationID(touritem.getLandmark().getId());
							// Landmarks with no location mapping are written with id 0.
							if(locationid == null) {
								fXMLOut.write("0");
							}
							else {
								fXMLOut.write(locationid.toString());
							}
						}
						fXMLOut.write("\" Name=\"");
						// The ampersand is replaced first so that the entities added afterwards
						// are not escaped again.
						fXMLOut.write(touritem.getLandmark().getNameOrID().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"));
						fXMLOut.write("\" Km=\"");
						fXMLOut.write(fmtDistance.format(touritem.getDistance()).replaceAll(",","."));
						fXMLOut.write("\" Hm=\"");
						fXMLOut.write(fmtDistance.format(touritem.getTotalclimb()).replaceAll(",","."));
						fXMLOut.write("\" />\r\n");
					}
				}
				fXMLOut.write("</route>\r\n");
				fXMLOut.write("</qd-tag>\r\n");
			}
			fXMLOut.write("</qd-tourentipp>\r\n");
			fXMLOut.close( );
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A KMZ is produced as a zip whose single entry is named doc.kml.
	 */
	private static OutputStream outToDocKmlInKmz(String dest) throws IOException {
		return singleFileZipStream(new File(dest), "doc.kml");
	}
	
	/**
	 * Returns the zip stream already inside its one entry, so the caller writes the entry content
	 * directly. Closing the returned stream finishes the entry and the zip directory.
	 */
	private static OutputStream singleFileZipStream(File dest, String entryname) throws IOException {
        ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(dest)));
        ZipEntry ze = new ZipEntry(entryname);
        zos.putNextEntry(ze);
        return zos;
    }

	/**
	 * Renders the profile with ProfilePanel, reduces the colours in place with NeuQuant to fit the
	 * GIF palette limit, then encodes it. Failures are logged so that one bad image does not stop
	 * the export.
	 */
	private static void saveGraphics(String filename, Profile profile, int mode, int width, int height, boolean showAxes, boolean showLevel, ProfileScalingInfo psi) {
		try {
			boolean showNames = true;
			boolean bHighResolution = false;
			// Resolution and gradient scale are fixed for every exported image, and names are
			// shown only when axes are.
			double gradientScale = 0.1;
			if (!showAxes) showNames = false;
			final BufferedImage img = ProfilePanel.getImage(width, height, showNames, showAxes, showLevel, profile, psi, bHighResolution, mode, gradientScale, null, false);
			new NeuQuantQuantizerOP().filter(img, img);
			final GIFEncoder encode = new GIFEncoder(img);
			final OutputStream output = new BufferedOutputStream(new FileOutputStream(filename));
			encode.Write(output);
			output.close();
		} catch (Exception e) {
			errorlogger.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Maps sub-step progress into the window from..to, split evenly over days. nextTo reports the
	 * current upper bound before moving the window, so a value passed to nextTo is reported only
	 * by a later nextTo call.
	 */
	private static class Interpolator {

		private double from;
		private double to;
		private final int days;
		private final Progress parent;

		public Interpolator(double from, double to, int days, Progress progress) {
			this.from = from;
			this.to = to;
			this.days = days;
			this.parent = progress;
		}

		void nextTo(double nextTo) {
			parent.progress(to);
			from = to;
			to = nextTo;
		}

		/**
		 * perDay is (to - from) / days, and the result is from + day*perDay + fraction*perDay. For
		 * example, a window of 0.55 to 0.6 over 2 days gives perDay 0.025, so dayProgress(1, 1.0)
		 * reports 0.6.
		 */
		void dayProgress(int day, double fraction) {
			double perDay = (to - from) / days;
			parent.progress(from + day * perDay + perDay * fraction);
		}
		
	}

	/**
	 * Same directory, QDTP, KML, KMZ and whole-tour GPX steps as writeTippFiles, but with no
	 * per-day files. It writes two tour GIFs (1024x768 with axes and level, and 600x50 without),
	 * the tour point JSON and the writeAnfahrtJson summary.
	 */
	public static void writePassFiles(File fileInDirectory, String idAndAnfahrt, Tour tour, Progress progress) throws Exception {
		File emptyFolder = fileInDirectory.getParentFile();
		if (!emptyFolder.exists()) {
			if (!emptyFolder.mkdirs()) {
				throw new IOException("could not create "+emptyFolder+"/");
			}
		}
		QdtpFileFormat.save(fileInDirectory, tour, tour.getCreatedBy(), TourenplanerApp.VERSION);
		progress.progress(0.1);
		String fileName = emptyFolder.getName();
		String outputDir = emptyFolder+"/";
		try {
			String kmlName = outputDir+idAndAnfahrt+".kml";
			String kmzName = outputDir+idAndAnfahrt+".kmz";
			long start = System.currentTimeMillis();
			KMLTool.writeTourKML(tour, new FileOutputStream(kmlName), false);
			logTime("makeKML", fileName, null, null, start, System.currentTimeMillis());
			progress.progress(0.3);
			KMLTool.writeTourKML(tour, outToDocKmlInKmz(kmzName), false);
			logTime("makeKMZ", fileName, null, null, start, System.currentTimeMillis());
			progress.progress(0.4);
		} catch (Exception e) {
			errorlogger.error(e.getMessage(), e);
		}
		// Has one slot, and dayProgress is never called. Only nextTo steps progress through 0.5,
		// 0.55, 0.9 and 0.95.
		Interpolator intermediate = new Interpolator(0.4, 0.5, 1, progress);
		String gpxName = outputDir+idAndAnfahrt+".gpx";
		int count = -1;
		double speed = 30;
		try {
			long start = System.currentTimeMillis();
			GPXTool.perThread.mainOrLocal().writeTourGPXDistinct(tour, null, new File(gpxName), count, speed, (GregorianCalendar)GregorianCalendar.getInstance());
			logTime("makeGPX", fileName, null, null, start, System.currentTimeMillis());
		} catch(Exception e) {
			errorlogger.error(e.getMessage(), e);
		}
		intermediate.nextTo(0.55);
		Profile fullTourProfileScale = tour.getProfile();
		ProfileScalingInfo fullPsi = new ProfileScalingInfo(fullTourProfileScale, false);
		String gifName = outputDir+idAndAnfahrt+"_gradient.gif";
		long start = System.currentTimeMillis();
		saveGraphics(gifName, fullTourProfileScale, 1, 1024, 768, true, true, fullPsi);
		logTime("makeGradient", fileName, "Tour", null, start, System.currentTimeMillis());
		gifName = outputDir+idAndAnfahrt+"_gradient_600_50.gif";
		start = System.currentTimeMillis();
		saveGraphics(gifName, fullTourProfileScale, 1, 600, 50, false, false, fullPsi);
		logTime("makeGradient", fileName, "Tour", null, start, System.currentTimeMillis());
		intermediate.nextTo(0.9);
		// Named idAndAnfahrt.json. The returned name is not needed here.
		writeProfileMouseoverJson(tour.getDays(), outputDir, idAndAnfahrt, 600);
		writeAnfahrtJson(tour, outputDir, idAndAnfahrt);
		intermediate.nextTo(0.95);
		try{
			try (OutputStreamWriter successOut = new OutputStreamWriter(new FileOutputStream(outputDir+"success"), StandardCharsets.ISO_8859_1)) {
				successOut.write("success");					
			}
		} catch (Exception e) {
		}
		intermediate.nextTo(1.0);
	}

	/** the days' points one after the other, each day with its share of the width */
	private static String writeProfileMouseoverJson(List<Day> days, final String outputDir, final String filebasename, int width) {
		// Each day gets max(2, round(width*length/total)) points. For width 600 and days of 30 and
		// 90, that is 150 and 450. If total is 0, the ratio is NaN, Math.round gives 0, and each
		// day gets 2 points. An empty list writes [].
		double total = 0;
		for (Day day : days)
			total += day.getLength();
		// Only a capacity hint: rounding and the minimum of 2 can make the real count differ from
		// width.
		List<MouseoverJsonLine> lines = new ArrayList<>(width);
		double offset = 0;
		for (Day day : days) {
			for (MouseoverJsonLine line : day.calcMouseoverJson(Math.max(2, (int) Math.round(width * day.getLength() / total))))
				lines.add(new MouseoverJsonLine(line.lat, line.lon, line.height, offset + line.distance));
			offset += day.getLength();
		}
		// A failed write is printed, and the base name is still returned.
		try (	Writer writer = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(new File(outputDir , filebasename + ".json"))), Charsets.UTF_8)) {
			// Lists.transform is a lazy view, so each point becomes its "lat;lon;height;distance"
			// string as Gson iterates. The result is a JSON array of strings.
			new GsonBuilder().create().toJson(Lists.transform(lines, line-> line.asStringWithSeparators()), new TypeToken<List<String>>() {}.getType(), writer);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return filebasename;
	}

	/**
	 * Immutable value holding one profile point.
	 */
	public static class MouseoverJsonLine {
		public final double lat, lon, height, distance;

		public MouseoverJsonLine(double lat, double lon, double height, double distance) {
			this.lat = lat;
			this.lon = lon;
			this.height = height;
			this.distance = distance;
		}

		@Override
		public String toString() {
			return asStringWithSeparators();
		}
		
		/**
		 * Uses Double.toString for each part, so (50.1, 8.6, 120.0, 3.5) gives
		 * "50.1;8.6;120.0;3.5".
		 */
		private String asStringWithSeparators() {
			return lat+";"+lon+';'+height+';'+distance;
		}
		
	}
	
	private static void writeAnfahrtJson(Tour tour, String outputDir, String idAndAnfahrt) {
		AnfahrtJson anfahrt = new AnfahrtJson();
		// Takes the first two digit runs separated by non-digits. For example, "p12_a3x" yields 12
		// and 3. If there is no match, the trace is printed and no file is written. Too many
		// digits for a long makes parseLong throw.
		Matcher matcher = Pattern.compile("\\D*(\\d+)\\D+(\\d+).*").matcher(idAndAnfahrt);
		if (!matcher.matches()) {
			new RuntimeException("could not extract anfahrtsid from '"+idAndAnfahrt+"'").printStackTrace();
			return;
		}
		anfahrt.pass_id=Long.parseLong(matcher.group(1));
		anfahrt.anfahrt_id=Long.parseLong(matcher.group(2));
		// Real values come from the extent and from the first and last items of the current day,
		// and an empty item list there throws IndexOutOfBoundsException. Otherwise the fields get
		// -1000 or -1 placeholders and good is false.
		if (tour.getExtent() != null && tour.getExtent().isValid()) {
			List<TourItem> tourItems = tour.getCurrentday().getTourItems();
			double anteilMitHoehen = tour.getAnteilMitHoehen();
			Landmark start = tourItems.get(0).getLandmark();
			Landmark end = tourItems.get(tourItems.size() - 1).getLandmark();
			anfahrt.length=tour.getLength();
			anfahrt.ll_x=tour.getExtent().getLl().getX();
			anfahrt.ll_y=tour.getExtent().getLl().getY();
			anfahrt.ur_x=tour.getExtent().getUr().getX();
			anfahrt.ur_y=tour.getExtent().getUr().getY();
			anfahrt.start_x=start.getPosition().getX();
			anfahrt.start_y=start.getPosition().getY();
			anfahrt.end_x = end.getPosition().getX();
			anfahrt.end_y = end.getPosition().getY();
			anfahrt.sqz = tour.getSQZ();
			anfahrt.qdhaerte = tour.getQDHaerte();
			anfahrt.checksum=tour.getChecksum();
			// Gson by default refuses to write NaN, so NaN is replaced by 0.
			anfahrt.mithoehen = Double.isNaN(anteilMitHoehen) ? 0 : anteilMitHoehen;
			anfahrt.maxgradient = tour.getMaxGradient();
			anfahrt.start_id = start.getId();
			anfahrt.end_id = end.getId();
			anfahrt.good = true;
		}
		else {
			anfahrt.length=0;
			anfahrt.ll_x=-1000;
			anfahrt.ll_y=-1000;
			anfahrt.ur_x=-1000;
			anfahrt.ur_y=-1000;
			anfahrt.start_x=-1000;
			anfahrt.start_y=-1000;
			anfahrt.end_x = -1000;
			anfahrt.end_y = -1000;
			anfahrt.sqz = 0;
			anfahrt.qdhaerte = 0;
			anfahrt.checksum=-1;
			anfahrt.mithoehen = 0;
			anfahrt.maxgradient = 0;
			anfahrt.start_id = -1;
			anfahrt.end_id = -1;
			anfahrt.good = false;
		}
		anfahrt.lastupdate = CommonUtils.getNowAsShortString(false);
		// Written as UTF-8 to anfahrt_<idAndAnfahrt>.json.
		try (	Writer writer = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(new File(outputDir , "anfahrt_"+idAndAnfahrt + ".json"))), Charsets.UTF_8)) {
			new GsonBuilder().create().toJson(anfahrt, writer);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Gson writes each public field under its own name, so renaming a field changes the JSON keys.
	 */
	public static class AnfahrtJson {
		public boolean good;
		public long
			pass_id,
			anfahrt_id;
		public double length, ll_x, ll_y, ur_x, ur_y, start_x, start_y, sqz;
		public String lastupdate;
		public double end_x, end_y;
		public long start_id, end_id;
		public double qdhaerte;
		public long checksum;
		public double mithoehen;
		public double maxgradient;
	}
	
}
