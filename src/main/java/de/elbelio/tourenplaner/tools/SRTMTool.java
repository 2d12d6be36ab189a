/*
 * Looks up terrain heights from SRTM .hgt tiles and uses them to fill in place altitudes in a
 * database and to render relief map images. getHeight is the core. It maps a latitude and
 * longitude to a 3×3 block of grid cells, groups those cells by the tile file they fall in, and
 * reads each needed short by skipping forward through that file. It unzips a missing tile first,
 * patches void values, and interpolates the result with a bicubic spline. updateOrte and
 * printMapImages both call getHeight repeatedly. The missing-file set is shared state: it grows
 * across calls and is copied to the clipboard at the end of updateOrte.
 */
package de.elbelio.tourenplaner.tools;

import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Ort;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.map.ReliefColorScheme;
import de.elbelio.tourenplaner.common.util.BiCubicSpline;
import de.elbelio.tourenplaner.common.util.FormatUtils;
import de.elbelio.tourenplaner.common.util.GIFEncoder;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

/**
 * Gibt fuer Laengen/Breitengrade eine hoehe zurueck.
 */
public class SRTMTool {

	/** ROOT-Verzeichnis, in dem die SRTM-Dateien stehen */
	private String SRTMRoot;

	/**
	 * Full paths of tile files that were needed but could not be found or unzipped; each is logged
	 * only on first miss, and all are later copied to the clipboard.
	 */
	private final Set<String> hsMissingSRTMFiles = new HashSet<String>();

	/** Formatiert die Laengengrade fuer die Dateinamen der Hoehendaten */
	final DecimalFormat fmtAltitude = new DecimalFormat("000");

	/**
	 * Used only by updateOrte to read places and write back heights.
	 */
	private final Connection con;

	private static final DecimalFormat fmtDistance = new DecimalFormat("00.00000000");
	private static final DecimalFormat fmtHeight = new DecimalFormat("###00.0");

	/**
	 * SRTM-Dateien, die nicht existieren
	 */
	private final static HashSet notExisting = new HashSet();
	static {
		notExisting.add("N43W000.hgt");
		notExisting.add("N38W000.hgt");
		notExisting.add("N69E030.hgt");
		notExisting.add("N59E010.hgt");
		notExisting.add("N59E009.hgt");
		notExisting.add("N27E034.hgt");
		notExisting.add("N28E034.hgt");
		notExisting.add("N42W000.hgt");
	}

	/**
	 * Konstruktor
	 * 
	 * @param SRTMRoot ROOT-Verzeichnis, in dem die SRTM-Dateien stehen
	 * @param con Connection zur DB
	 * @throws Exception
	 */
	public SRTMTool(String SRTMRoot, Connection con) throws Exception {
		this.SRTMRoot = SRTMRoot;
		this.con = con;
		// File names are appended directly to this root, so it must end in a backslash.
		if (!this.SRTMRoot.endsWith("\\"))
			this.SRTMRoot += "\\";
		File dir = new File(this.SRTMRoot);
		if (!dir.exists())
			throw new Exception("Root-Verzeichnis '" + dir + "' existiert nicht!'");
	}

	/**
	 * With "-mapimages" anywhere in the arguments only the images are rendered; otherwise places
	 * without a height are updated and the elapsed milliseconds are printed.
	 */
	public static void main(String[] args) {
		try {
			Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
			SRTMTool srtmtool = new SRTMTool("C:\\QD\\Daten\\97 SRTM", DriverManager.getConnection("jdbc:odbc:Elbelio"));
			final long start = System.currentTimeMillis();

			for (String arg : args) {
				if ("-mapimages".equals(arg)) {
					srtmtool.printMapImages();
					return;
				}
			}

			srtmtool.updateOrte();
			System.out.println("Zeit: " + (System.currentTimeMillis() - start));
		} catch (Exception excep) {
			excep.printStackTrace();
		}
	}

	public void printMapImages() throws Exception {
		// Europa
		int minx = -18;
		int miny = 27;
		int maxx = 40;
		int maxy = 65;

		// Gesamtkarte
		minx = -18;
		miny = 27;
		maxx = 40;
		maxy = 65;
		
		String rootGIF = "C:\\Projekte\\radportal\\Tourenplaner\\bin\\mapimages\\";
		String rootJPG = "C:\\Projekte\\radportal\\Tourenplaner\\bin\\mapimages.jpg\\";

		// Je Schrittweite (Verzeichnisname, Relief verdoppelt sie) ein Bild size x size je Kachel mit SRTM-Daten
		ReliefColorScheme scheme = new ReliefColorScheme();
		final int size = 120;
		// Renders five zoom levels with tile widths of 1, 2, 4, 8 and 16 degrees; the step also
		// names the output subdirectory.
		for (int step = 1; step <= 16; step *= 2) {
			for (int x = minx; x < maxx; x += step) {
				for (int y = miny; y < maxy; y += step) {
					// Kacheln ohne SRTM-Daten ueberspringen: je Grad eine Hoehe versuchen
					boolean bHabeDaten = false;
					// Probes the centre of each one-degree cell in the tile, e.g. for step 2 the
					// cells (y+0.5,x+0.5), (y+0.5,x+1.5), (y+1.5,x+0.5), (y+1.5,x+1.5), and stops
					// at the first success; a tile is skipped only if every probe throws.
					for (int i = 0; i < step * step && !bHabeDaten; i++) {
						try {
							getHeight(y + i / step + 0.5, x + i % step + 0.5);
							bHabeDaten = true;
						} catch (Exception excep) {
						}
					}
					if (!bHabeDaten)
						continue;

					// Hoehe in der Pixelmitte, Zeile 0 am Nordrand; fehlende Hoehen bleiben weiss
					BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
					for (int i = 0; i < size; i++) {
						for (int j = 0; j < size; j++) {
							double hoehe = 0;
							try {
								// Column i runs west to east and row j north to south; for step 1
								// and size 120, pixel (0,0) samples latitude y+1-0.5/120 and
								// longitude x+0.5/120.
								hoehe = getHeight(y + step - (j + 0.5) * step / size, x + (i + 0.5) * step / size);
							} catch (Exception excep) {
							}
							img.setRGB(i, j, scheme.getColor(hoehe).getRGB());
						}
					}
					// The image is named after the tile's south-west corner, e.g. y=52, x=13 gives
					// N52E013.
					String name = guessFilename(y, x).replace(".hgt", "");
					new File(rootGIF + step).mkdirs();
					// The same image is written once as GIF and once as JPEG, each under its own
					// root and step subdirectory.
					OutputStream output = new BufferedOutputStream(new FileOutputStream(rootGIF + step + "\\" + name + ".gif"));
					new GIFEncoder(img).Write(output);
					output.close();
					new File(rootJPG + step).mkdirs();
					ImageIO.write(img, "jpeg", new File(rootJPG + step + "\\" + name + ".jpg"));
				}
			}
		}
	}

	/** Setzt die Hoehe aller Orte ohne Hoehenangabe aus den SRTM-Daten */
	public void updateOrte() throws Exception {
		List<Ort> ortslist = new ArrayList<Ort>();
		Statement stmt;

		// Only rows with a zero or NULL height and both coordinates present are loaded; they are
		// all read into memory before any update is issued.
		stmt = this.con.createStatement();
		ResultSet rset = stmt.executeQuery("SELECT * FROM Orte WHERE (Hoehe = 0 OR Hoehe IS NULL) AND NOT Latitude is null AND NOT Longitude is null ORDER BY OrtsID");
		while (rset.next()) {
			long PassID = rset.getInt("OrtsID");
			String Passname = rset.getString("Ortsname");
			double longitude = rset.getDouble("Longitude");
			double latitude = rset.getDouble("Latitude");
			int hoehe = rset.getInt("Hoehe");
			String region = rset.getString("Region");
			// Position3D receives longitude first, so getX is longitude and getY latitude,
			// matching the argument order used for getHeight below.
			Ort ort = new Ort(new Position3D(longitude, latitude, 0.0));
			ort.setName(FormatUtils.decodeHTMLCodes(Passname));
			ort.setAltitude(hoehe);
			ort.setId(PassID);
			ort.setRegion(region);
			ortslist.add(ort);
		}
		rset.close();
		stmt.close();

		// Update machen
		PreparedStatement pstmt = this.con.prepareStatement("UPDATE Orte SET Hoehe = ? WHERE OrtsID = ?");
		for (int i = 0; i < ortslist.size(); i++) {
			Landmark ort = ortslist.get(i);

			// Any failure for one place, such as a missing tile, is swallowed, so that row keeps
			// its old height and processing continues with the next.
			try {
				System.out.println("Processing: " + ort.getId() + " - " + ort.getNameOrID());
				double SRTMHoehe = getHeight(ort.getPosition().getY(), ort.getPosition().getX());
				// Rounds to the nearest metre by adding 0.5 before truncation, e.g. 123.6 becomes
				// 124.
				pstmt.setInt(1, (int) (SRTMHoehe + 0.5));
				pstmt.setInt(2, (int) ort.getId());
				pstmt.executeUpdate();
			} catch (Exception excep) {
			}
		}
		pstmt.close();
		// Runs after all updates, so the clipboard holds every tile that was missing during this
		// run.
		copyMissingSRTMFilesToClipboard();
	}

	/**
	 * Gibt f&uuml;r die gegebene Position die H&ouml;he zus&uuml;ck
	 * 
	 * @param latitude Breite
	 * @param longitude L&auml;nge
	 * @return H&ouml;he &uuml;ber Meeresspiegel
	 * @throws Exception
	 */
	public double getHeight(double latitude, double longitude) throws Exception {
		boolean bDebug = false;

		// SRTM tiles have 1201 samples per degree, i.e. 1200 intervals; factor is one interval in
		// degrees.
		final double Unit = 120 * 10.;
		final double factor = 1. / Unit;

		// Splits each coordinate into the whole degree that names the tile, the grid index inside
		// it, and the remainder within that cell; the remainder later becomes the spline's query
		// offset.
		double base_latitude = (int) latitude;
		double base_longitude = (int) longitude;

		double delta_y = latitude - base_latitude;
		int idx_y = (int) (delta_y / factor);
		delta_y -= (idx_y * factor);

		double delta_x = longitude - base_longitude;
		int idx_x = (int) (delta_x / factor);
		delta_x -= (idx_x * factor);

		HashMap<String, String> hsNeighbours = getAdjacentFilenames(latitude, longitude);
		HashMap<String, List<InterpolationPoint>> hsNeighboursUsed = new HashMap<String, List<InterpolationPoint>>();

		// Fuellen der Punkte
		InterpolationPoint[][] points = new InterpolationPoint[3][3];
		// Builds the 3×3 neighbourhood around the grid point just below and west of the position;
		// the first index is the longitude offset and the second the latitude offset. Each point
		// registers itself under the file it falls in.
		for (int i = -1; i <= 1; i++) {
			for (int j = -1; j <= 1; j++) {
				InterpolationPoint point = new InterpolationPoint(idx_x + i, idx_y + j, base_longitude + ((idx_x + i) * factor), base_latitude + ((idx_y + j)
						* factor));
				point.setFilePosition(hsNeighbours, hsNeighboursUsed);
				points[i + 1][j + 1] = point;
			}
		}

		// Fuellen der Daten
		for (String fileId : hsNeighboursUsed.keySet()) {
			// Each entry lists the points that lie in one tile, so every needed file is opened
			// once per call.
			String heightfilename = hsNeighbours.get(fileId);
			String filename = this.SRTMRoot + heightfilename;

			// Points in tiles listed as non-existent are not read and keep their initial height of
			// -1, which fillMissingData treats as a valid value.
			if (notExisting.contains(heightfilename))
				continue;
			File heightfile = new File(filename);
			// A missing tile is extracted from its archive, then checked again; the unzip result
			// itself is not used.
			if (!heightfile.exists())
				unZIPSRTMFile(heightfilename);
			if (!heightfile.exists()) {
				if (!this.hsMissingSRTMFiles.contains(filename)) {

					this.hsMissingSRTMFiles.add(filename);
					System.out.println("H\u00f6hendatei '" + heightfile + "' existiert nicht");
				}
				// The whole lookup fails if any needed tile is unavailable; callers rely on this
				// exception to detect positions without data.
				throw new Exception("");
			}
			int iIterations = 0;
			try {
				DataInputStream in = new DataInputStream(new FileInputStream(heightfile));
				List<InterpolationPoint> listpoints = hsNeighboursUsed.get(fileId);
				int lastBytePosition = 0;

				// Reads the points in ascending file offset so the stream only ever skips forward;
				// each pass picks the smallest remaining offset.
				while ((listpoints.size() > 0) && (iIterations < 14)) {
					// Starts above any real offset, since the largest offset in a 1201×1201 grid
					// of 2-byte samples is below 1201*1201*2.
					int nextBytePosition = 1201 * 1201 * 2 * 2;
					InterpolationPoint pointtoset = null;
					int idxSet = -1;

					for (int k = 0; k < listpoints.size(); k++) {
						InterpolationPoint point = listpoints.get(k);
						if (point.getBytesToSkip() < nextBytePosition) {
							nextBytePosition = point.getBytesToSkip();
							pointtoset = point;
							idxSet = k;
						}
					}
					// Skips only the distance from the end of the previous read; after reading a
					// short the stream stands two bytes past that sample's offset.
					int bytesToSkip = nextBytePosition - lastBytePosition;
					in.skipBytes(bytesToSkip);
					pointtoset.setHeight(in.readShort());
					lastBytePosition = nextBytePosition + 2;
					iIterations++;
					listpoints.remove(idxSet);
				}
				in.close();
			} catch (Exception excep) {
				System.out.println("Exception beim lesen von: " + heightfilename);
				throw excep;
			}

			// Wenn mehr als 10 Seek-Operationen noetig sind,
			// dann ist irgendwas schief gelaufen
			if (iIterations > 10)
				throw new Exception("Interner Fehler bei Ermittlung der H\u00f6hen");
		}

		boolean bDatenOK = true;

		// Moegliche Fehler korrigieren bzw. ausgleichen
		if (bDatenOK) {
			// Replaces void samples in the 3×3 block before interpolation.
			bDatenOK = fillMissingData(points);
		}

		int dim = 1;

		int size = 3;
		double[][] data = new double[size][size];
		double[] longitudes = new double[size];
		double[] latitudes = new double[size];
		for (int i = 0; i < size; i++) {
			for (int j = 0; j < size; j++) {
				data[i][j] = points[i][j].getHeight();
			}
			longitudes[i] = i - 1;
			latitudes[i] = i - 1;
		}

		// The spline grid uses offsets -1, 0 and 1 on both axes, so the centre point sits at
		// (0,0).
		BiCubicSpline bcs = new BiCubicSpline(longitudes, latitudes, data);
		// Dividing the remainders by factor gives the fractional position inside the cell in grid
		// units, between 0 and 1.
		double rc = bcs.interpolate(delta_x / factor, delta_y / factor);
		return rc;
	}

	/**
	 * Bestimmt den Dateinamen fuer eine Positionsangabe
	 * 
	 * @param latitude Breite
	 * @param longitude Laenge
	 * @return z.B. N52E013.hgt
	 */
	public String guessFilename(double latitude, double longitude) {
		// Truncates toward zero; latitude 52.7 and longitude 13.4 give N52E013.hgt, and latitude
		// 9.5 is padded to N09.
		StringBuilder rc = new StringBuilder(16);

		if (latitude >= 0) {
			rc.append("N");
			if (latitude < 10)
				rc.append("0");
			rc.append((int) latitude);
		} else if (latitude < 0) {
			rc.append("S");
			rc.append((int) -latitude);
		}
		if (longitude >= 0) {
			rc.append("E");
			rc.append(this.fmtAltitude.format((int) longitude));
		} else if (longitude < 0) {
			rc.append("W");
			// The small addition keeps a value just under a whole degree after negation from
			// truncating one lower; -3.2 gives W003.
			rc.append(this.fmtAltitude.format((int) (-longitude + 0.0001)));
		}
		rc.append(".hgt");
		return rc.toString();
	}

	/**
	 * Bestimmt die Dateinamen der Position und ihrer Nachbarkacheln
	 * 
	 * @param latitude Breite
	 * @param longitude Laenge
	 * @return Dateinamen nach Himmelsrichtung
	 */
	public HashMap<String, String> getAdjacentFilenames(double latitude, double longitude) {
		// Keys are compass directions that InterpolationPoint.setFilePosition uses as file IDs;
		// the CENTER tile is the one containing the position.
		HashMap<String, String> rc = new HashMap<String, String>();

		// Mittelpunkt
		rc.put("CENTER", guessFilename(latitude, longitude));
		// Nordwest
		rc.put("NW", guessFilename(latitude + 1, longitude - 1));
		// Nordwest
		rc.put("NW", guessFilename(latitude + 1, longitude - 1));
		// Nord
		rc.put("N", guessFilename(latitude + 1, longitude));
		// Nordost
		rc.put("NO", guessFilename(latitude + 1, longitude + 1));
		// Ost
		rc.put("O", guessFilename(latitude, longitude + 1));
		// Suedost
		rc.put("SO", guessFilename(latitude - 1, longitude + 1));
		// Sued
		rc.put("S", guessFilename(latitude - 1, longitude));
		// Suedwest
		rc.put("SW", guessFilename(latitude - 1, longitude - 1));
		// West
		rc.put("W", guessFilename(latitude, longitude - 1));
		return rc;
	}

	/**
	 * Entpackt die benoetigte SRTM-Datei<br>
	 * <br>
	 * Beispiel-Aufruf: unZIPSRTMFile("N52E013.hgt")
	 * 
	 * @param filename Dateiname des auszupackenden Archivs
	 * @throws Exception
	 * @return false: Datei nicht vorhanden, true: Erfolgreich entpackt
	 */
	private boolean unZIPSRTMFile(String filename) throws Exception {
		// Vorsicht! Hardcoded
		String sZipFile = "C:\\QD\\Daten\\96 SRTM.zip\\" + filename + ".zip";

		// The archive for a tile is expected as the tile name plus ".zip" in a fixed directory;
		// without it the method returns false and writes nothing.
		File test = new File(sZipFile);
		if (!test.exists()) {
			return false;
		}

		String sOutputFile = "";
		FileOutputStream out = null;
		byte[] b = new byte[512];
		InputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(sZipFile));
			ZipInputStream zin = new ZipInputStream(in);
			boolean bHabeEintraege = false;
			ZipEntry ze = null;
			// Every entry in the archive is extracted into the SRTM root under its own entry name.
			while (null != (ze = zin.getNextEntry())) {
				try {
					boolean bHatPfadangaben = false;
					String sInnerFileName = ze.getName();
					if (0 <= sInnerFileName.indexOf("\\")) {
					}
					String sTargetFile = this.SRTMRoot + sInnerFileName;
					// Entries whose resolved path would lie outside the SRTM root are skipped.
					if (!isInsideSRTMRoot(sTargetFile))
						continue;
					sOutputFile = sTargetFile;
					int len = 0;
					out = new FileOutputStream(sOutputFile);
					while (-1 != (len = zin.read(b))) {
						out.write(b, 0, len);
					}
					out.close();
					if (!bHabeEintraege)
						bHabeEintraege = true;
				} catch (Exception eAll) {
					// A failure on one entry deletes both the archive and the partly written
					// output, then moves on to the next entry.
					new File(sZipFile).delete();
					new File(sOutputFile).delete();
					eAll.printStackTrace();
				}
			}
			zin.close();
			in.close();
			// Returns true once the archive was read, even if it had no entries or some were
			// skipped.
			return true;
		} catch (Exception ex) {
			// On a failure outside the entry loop, the streams are closed and the archive and last
			// output file are deleted.
			if (in != null)
				in.close();
			if (out != null)
				out.close();
			File fx = new File(sZipFile);
			if (fx.exists())
				fx.delete();
			fx = new File(sOutputFile);
			if (fx.exists())
				fx.delete();
			return false;
		}
	}

	/**
	 * Prueft, ob der Pfad innerhalb des SRTM-Root-Verzeichnisses liegt
	 */
	private boolean isInsideSRTMRoot(String path) throws IOException {
		// Compares canonical paths so that ".." segments are resolved; the trailing separator
		// keeps a sibling such as "root2" from matching "root".
		String root = new File(this.SRTMRoot).getCanonicalPath();
		if (!root.endsWith(File.separator))
			root += File.separator;
		return new File(path).getCanonicalPath().startsWith(root);
	}

	/**
	 * Gleicht aufgrund von fehlenden Punkten in SRTM die zu hohen bzw. zu niedrigeb Werte aus
	 * 
	 * @param points Messpunkte, fehlende Werte werden ersetzt
	 * @return true, wenn gueltige Daten vorhanden sind
	 */
	private boolean fillMissingData(InterpolationPoint[][] points) {
		// Repeats whole passes until no void remains or no valid sample exists. Within a pass,
		// replacements read from a snapshot, so a value filled in this pass is only used as a
		// neighbour in the next. Returns false if the block holds no valid sample.
		boolean bDebug = false;

		int size = 3;

		boolean bHabeData;
		boolean bHabeMissingData;

		do {
			bHabeMissingData = false;
			bHabeData = false;

			// Bestimmen, ob evtl. fehlende Daten vorhanden sind
			double[][] data = new double[size][size];
			for (int i = 0; i < size; i++)
				for (int j = 0; j < size; j++) {
					data[i][j] = points[i][j].getHeight();
					// SRTM marks voids with large negative values; anything below -32000 counts as
					// missing.
					if (data[i][j] < -32000) {
						bHabeMissingData = true;
					} else {
						bHabeData = true;
					}
				}

			// Ist mindest ein Datenpunkt fehlerhaft,
			// dann den Durchschnitt der benachbarten einsetzen
			if (bHabeMissingData) {
				boolean bHabeErsetzt = false;
				/*
				 * Ersetzen mit direkt angrenyenden Nachbarn, Rueckgang ohne
				 * Ergebnis auf indirekte Nachbarn => etwas schlechteres
				 * Ergebnis
				 */
				int limit = 3;
				// A void is filled only if at least limit of its up to four direct neighbours are
				// valid; when a full scan fills nothing, the limit drops by one and the scan
				// repeats.
				while (!bHabeErsetzt) {
					for (int i = 0; i < size; i++)
						for (int j = 0; j < size; j++)
							if (data[i][j] < -32000) {
								int icount = 0;
								double newval = 0;

								if ((i > 0) && (data[i - 1][j] > -32000)) {
									icount++;
									newval += data[i - 1][j];
								}
								if ((j > 0) && (data[i][j - 1] > -32000)) {
									icount++;
									newval += data[i][j - 1];
								}
								if ((i < size - 1) && (data[i + 1][j] > -32000)) {
									icount++;
									newval += data[i + 1][j];
								}
								if ((j < size - 1) && (data[i][j + 1] > -32000)) {
									icount++;
									newval += data[i][j + 1];
								}
								// A corner cell has only two direct neighbours, so it can only be
								// filled once the limit has dropped to 2 or lower.
								if (icount >= limit) {
									bHabeErsetzt = true;

									// Neuen Wert berechnen und setzen
									points[i][j].setHeight(newval / icount);
								}
							}
					limit--;
				}
			}
		} while (bHabeMissingData && bHabeData);
		// Loops end either with the block fully filled or with no valid data at all; the latter
		// returns false.
		return bHabeData;
	}

	/**
	 * Innere Klasse f&uuml;r Messpunkt
	 */
	private class InterpolationPoint {
		/** Position in der Gesamtmatrix */
		private final int idx_x, idx_y;

		/**
		 * Geographic longitude and latitude of this grid point.
		 */
		public final double x, y;

		/**
		 * Column and row inside the tile file the point was assigned to; set by setFilePosition.
		 */
		public int idxfile_x = 0, idxfile_y = 0;

		/** ID, mit der die zu verwendene Datei gefunden wird "CENTER", "N", "NE", ... */
		private String fileID = null;

		/** Bytes, die in der Datei uebersprungen werden muessen */
		private final int bytesToSkip = -1;

		/** Gemessene Hoehe */
		private double Height = -1;

		/** Konstruktor */
		public InterpolationPoint(int idx_x, int idx_y, double x, double y) {
			super();
			this.idx_x = idx_x;
			this.idx_y = idx_y;
			this.x = x;
			this.y = y;
		}

		/**
		 * Bytes, die in der Datei noch uebersprungen werden muessen
		 */
		public int getBytesToSkip() {
			// The file is a row-major 1201×1201 grid of 2-byte samples; row 600, column 300 gives
			// (600*1201+300)*2 = 1441800.
			return (this.idxfile_y * 1201 + this.idxfile_x) * 2;
		}

		public double getHeight() {
			return this.Height;
		}

		public void setHeight(double height) {
			this.Height = height;
		}

		/** Setzt aufgrund des relativen Index das richtige File */
		public String setFilePosition(HashMap<String, String> hsNeighbours, HashMap<String, List<InterpolationPoint>> hsNeighboursUsed) {
			this.fileID = "CENTER";
			this.idxfile_x = this.idx_x;
			// Files store rows from north to south, so tile row index 0 at the southern edge maps
			// to file row 1200.
			this.idxfile_y = 1201 - this.idx_y - 1;

			if (this.idx_x < 0) {
				if (this.idxfile_y < 0) {
					this.fileID = "NW";
					this.idxfile_y += 1200;
				} else if (this.idxfile_y >= 1201) {
					this.fileID = "SW";
					// Neighbouring tiles share their edge row, so the shift is 1200 rather than
					// 1201; idx_y -1 maps to file row 1201 here and then to row 1 of the southern
					// tile.
					this.idxfile_y -= 1200;
				} else
					this.fileID = "W";
				this.idxfile_x += 1200;
			} else if (this.idx_x > 1201) {
				if (this.idxfile_y < 0) {
					this.fileID = "NE";
					this.idxfile_y += 1200;
				} else if (this.idxfile_y >= 1201) {
					this.fileID = "SE";
					this.idxfile_y -= 1200;
				} else
					this.fileID = "E";
				this.idxfile_x -= 1201;
			} else {
				if (this.idxfile_y < 0) {
					this.fileID = "N";
					this.idxfile_y += 1200;
				} else if (this.idxfile_y >= 1201) {
					this.fileID = "S";
					this.idxfile_y -= 1200;
				}
			}
			// Groups the point under its file ID so getHeight can read all points of one file in a
			// single pass.
			List<InterpolationPoint> list = hsNeighboursUsed.get(this.fileID);
			if (list == null) {
				list = new ArrayList<InterpolationPoint>();
				hsNeighboursUsed.put(this.fileID, list);
			}
			list.add(this);

			return this.fileID;
		}
	}

	/**
	 * Lists the missing paths one per line with CRLF endings; this needs a desktop clipboard, so
	 * it fails in a headless environment.
	 */
	public void copyMissingSRTMFilesToClipboard() {
		StringBuilder sbRes = new StringBuilder();
		for (String hsMissingSRTMFile : this.hsMissingSRTMFiles) {
			sbRes.append(hsMissingSRTMFile);
			sbRes.append("\r\n");
		}
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(sbRes.toString()), null);
	}
}
