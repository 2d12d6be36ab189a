/*
 * Loads one tour from a .qdtp file and writes it out as KML, KMZ and GPX, then renders its
 * elevation profile into six GIF images of different sizes. When a JDBC connection has been set,
 * it also inserts or updates the tour's row in the anfahrt table and rebuilds its anfahrt_author
 * rows. Every output name has the form "<iPassID>_<iAnfahrtsID>" under the base output directory,
 * and targetFileExists checks that same set of nine files. setJDBCConnection must be called before
 * generate, or the database step is skipped. Each output step catches its own exceptions, so a
 * failing format does not stop the others, and generate returns false only when the tour cannot be
 * loaded.
 */
package de.elbelio.tourenplaner.tools.generation;

import de.elbelio.tourenplaner.client.QdtpFileFormat;
import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.client.data.ProfileScalingInfo;
import de.elbelio.tourenplaner.client.gui.ProfilePanel;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.tour.Contribution;
import de.elbelio.tourenplaner.common.tour.Profile;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.tour.TourItem;
import de.elbelio.tourenplaner.common.util.CommonUtils;
import de.elbelio.tourenplaner.common.util.GIFEncoder;
import de.elbelio.tourenplaner.tools.GPXTool;
import de.elbelio.tourenplaner.tools.KMLTool;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;

import nl.loremipsum.gif.filters.NeuQuantQuantizerOP;

public class ProfileGenerationTask extends GenerationTask {
  /**
   * Pass id. It is the first part of every output name and, together with iAnfahrtsID, identifies
   * the anfahrt row.
   */
  private final int iPassID;
  /**
   * Second id. It is the second part of every output name and the sole key for anfahrt_author rows
   * and for ProfileGenerator's lookups.
   */
  private final int iAnfahrtsID;
  private final File filename;
  /**
   * Stays null unless setJDBCConnection is called, and null skips the whole database step in
   * generate.
   */
  private Connection jdbcConnection = null;

  /**
   * Pixel size of the large profile GIF. These six sizes are public static and mutable, so
   * ProfileGenerator's constructor can overwrite them from properties, and every task reads the
   * current values when it renders.
   */
  public static int profile_width = 1024;
  public static int profile_height = 768;

  public static int profile_width_600 = 600;
  public static int profile_height_600 = 450;

  public static int profile_width_150 = 150;
  public static int profile_height_150 = 50;

  public ProfileGenerationTask(final File filename, final int iPassID, final int iAnfahrtsID) {
    this.iPassID = iPassID;
    this.iAnfahrtsID = iAnfahrtsID;
    this.filename = filename;
  }

  public int getAnfahrtID() {
    return iAnfahrtsID;
  }

  @Override
  public String getName() {
    // For example, pass 12 with id 3 gives "12_3.qdtp".
    return iPassID + "_" + iAnfahrtsID + ".qdtp";
  }

  public void setJDBCConnection(final Connection con) {
    this.jdbcConnection = con;
  }

  @Override
  boolean generate(final String baseOutputDir) {
    System.err.println(CommonUtils.getNowAsString(false) + "ProfileGeneration :'" + this.filename + "'");
    Tour tour;
    try {
      tour = QdtpFileFormat.loadTour(this.filename, null, null);
    } catch (final Exception e) {
      e.printStackTrace();
      System.out.println("Cannot load Tour :'" + this.filename + "'");
      System.err.println("Cannot load Tour :'" + this.filename + "'");
      return false;
    }
    // A load that throws and a load that returns null are both reported the same way and end
    // generation with false, before any file is written.
    if (tour == null) {
      System.out.println("Cannot load Tour :'" + this.filename + "'");
      System.err.println("Cannot load Tour :'" + this.filename + "'");
      return false;
    }
    // Selects day 0. All later steps (GPX export, the start and end landmarks for the database)
    // work on this current day only.
    tour.setCurrentday(tour.getDay(0));
    final String kmlName = baseOutputDir + this.iPassID + "_" + this.iAnfahrtsID + ".kml";
    final String kmzName = baseOutputDir + this.iPassID + "_" + this.iAnfahrtsID + ".kmz";
    try {
      KMLTool.writeTourKML(tour, new FileOutputStream(kmlName), false);
      // Zips the KML into the KMZ under the entry name "elbelio.kml". The plain KML is kept
      // because targetFileExists requires both files.
      CommonUtils.zipFile(kmlName, kmzName, "elbelio.kml");
    } catch (final Exception e) {
      System.err.println(CommonUtils.getNowAsString(false) + "Error in  writeTourKML:'" + this.filename + "'");
      e.printStackTrace();
    }
    final String gpxName = baseOutputDir + this.iPassID + "_" + this.iAnfahrtsID + ".gpx";
    try {
      // Exports only the current day, titled with that day's title. A failure is logged and
      // generation continues with the images.
      GPXTool.perThread.mainOrLocal().writeTourGPX(tour.getCurrentday(), new File(gpxName), -1, 30.0, new GregorianCalendar(2010, 0, 1, 0, 0, 0), tour.getCurrentday().getTitle());
    } catch (final Exception e) {
      System.err.println(CommonUtils.getNowAsString(false) + "Error in  writeTourGPX:'" + this.filename + "'");
      e.printStackTrace();
    }
    // 1024 * 768
    String gifName = baseOutputDir + this.iPassID + "_" + this.iAnfahrtsID + "_gradient.gif";
    // Large image with axes and level display. The _600 and _150 images follow the configurable
    // static sizes, while _600_450, _600_50 and _150_50 use fixed sizes. With the defaults, _600
    // and _600_450 are therefore both 600×450.
    saveGraphics(gifName, tour.getProfile(), 1, profile_width, profile_height, true, true);
    // 600 * 450
    gifName = baseOutputDir + this.iPassID + "_" + this.iAnfahrtsID + "_gradient_600.gif";
    saveGraphics(gifName, tour.getProfile(), 1, profile_width_600, profile_height_600, true, true);
    // 150 * 50
    gifName = baseOutputDir + this.iPassID + "_" + this.iAnfahrtsID + "_gradient_150.gif";
    // The small images are drawn without axes or level display, which also turns off names in
    // saveGraphics.
    saveGraphics(gifName, tour.getProfile(), 1, profile_width_150, profile_height_150, false, false);
    // 600 * 450
    gifName = baseOutputDir + this.iPassID + "_" + this.iAnfahrtsID + "_gradient_600_450.gif";
    saveGraphics(gifName, tour.getProfile(), 1, 600, 450, true, true);
    // 600 * 50
    gifName = baseOutputDir + this.iPassID + "_" + this.iAnfahrtsID + "_gradient_600_50.gif";
    saveGraphics(gifName, tour.getProfile(), 1, 600, 50, false, false);
    // 150 * 50
    gifName = baseOutputDir + this.iPassID + "_" + this.iAnfahrtsID + "_gradient_150_50.gif";
    saveGraphics(gifName, tour.getProfile(), 1, 150, 50, false, false);

    if (jdbcConnection != null) {
      try {
        boolean bUpdate = false;
        final String sqlSelect = "SELECT * FROM anfahrt WHERE pass_id = ? AND anfahrt_id = ?";
        // The insert and update list their columns in the same order, with pass_id and anfahrt_id
        // last. Because of this, one block filling parameters 1 to 19 serves whichever statement
        // is chosen below.
        final String sqlInsert = "INSERT INTO anfahrt (length, ll_x, ll_y, ur_x, ur_y, start_x, start_y, end_x, end_y, sqz, qdhaerte, checksum, mithoehen, maxgradient, start_id, end_id, lastupdate, pass_id, anfahrt_id) values (?, ?, ?, ?, ?, ?, ?, ?,  ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        final String sqlUpdate = "UPDATE anfahrt SET length = ?, ll_x = ?, ll_y = ?, ur_x = ?, ur_y = ?, start_x = ?, start_y = ?, end_x = ?, end_y = ?, sqz = ?, qdhaerte = ?, checksum = ?, mithoehen = ?, maxgradient = ?, start_id = ?, end_id = ?, lastupdate = ? WHERE pass_id = ? AND anfahrt_id = ?";
        final String sqlAuthorInsert = "INSERT INTO anfahrt_author (anfahrt_id, author, length, percent) values (?, ?, ?, ?)";
        final String sqlAuthorDelete = "DELETE FROM anfahrt_author  WHERE anfahrt_id = ?";

        final PreparedStatement pstmtSelectAnfahrt = jdbcConnection.prepareStatement(sqlSelect);
        final PreparedStatement pstmtUpdateAnfahrt = jdbcConnection.prepareStatement(sqlUpdate);
        final PreparedStatement pstmtInsertAnfahrt = jdbcConnection.prepareStatement(sqlInsert);
        final PreparedStatement pstmtDeleteAnfahrtAuthor = jdbcConnection.prepareStatement(sqlAuthorDelete);
        final PreparedStatement pstmtInsertAnfahrtAuthor = jdbcConnection.prepareStatement(sqlAuthorInsert);

        pstmtSelectAnfahrt.setInt(1, this.iPassID);
        pstmtSelectAnfahrt.setInt(2, this.iAnfahrtsID);
        final ResultSet rset = pstmtSelectAnfahrt.executeQuery();
        // Any row that matches both ids selects the UPDATE. With no match, a new row is inserted.
        if (rset.next()) bUpdate = true;
        rset.close();

        PreparedStatement pstmt = pstmtInsertAnfahrt;
        if (bUpdate) {
          pstmt = pstmtUpdateAnfahrt;
        }

        // A tour without a valid extent still gets a row, but with placeholder values: -1000 for
        // all coordinates, -1 for the checksum and landmark ids, and 0 for everything else.
        if (tour.getExtent() != null && tour.getExtent().isValid()) {
          final Landmark start = tour.getCurrentday().getStart().getLandmark();
          // The end landmark is taken from the current day's last tour item. An empty item list
          // throws here, and the outer catch then skips the whole database step.
          final Landmark end = ((TourItem) tour.getCurrentday().getTourItems().get(tour.getCurrentday().getTourItems().size() - 1)).getLandmark();
          pstmt.setDouble(1, tour.getLength());
          pstmt.setDouble(2, tour.getExtent().getLl().getX());
          pstmt.setDouble(3, tour.getExtent().getLl().getY());
          pstmt.setDouble(4, tour.getExtent().getUr().getX());
          pstmt.setDouble(5, tour.getExtent().getUr().getY());
          pstmt.setDouble(6, start.getPosition().getX());
          pstmt.setDouble(7, start.getPosition().getY());
          pstmt.setDouble(8, end.getPosition().getX());
          pstmt.setDouble(9, end.getPosition().getY());
          pstmt.setDouble(10, tour.getSQZ());
          pstmt.setDouble(11, tour.getQDHaerte());
          pstmt.setLong(12, tour.getChecksum());
          final double val = tour.getAnteilMitHoehen();
          // A NaN share is stored as 0, so the column always receives a number.
          if (!Double.isNaN(val)) {
            pstmt.setDouble(13, val);
          } else {
            pstmt.setDouble(13, 0);
          }
          pstmt.setDouble(14, tour.getMaxGradient());
          pstmt.setInt(15, (int) start.getId());
          pstmt.setInt(16, (int) end.getId());
        } else {
          pstmt.setDouble(1, 0);
          pstmt.setDouble(2, -1000);
          pstmt.setDouble(3, -1000);
          pstmt.setDouble(4, -1000);
          pstmt.setDouble(5, -1000);
          pstmt.setDouble(6, -1000);
          pstmt.setDouble(7, -1000);
          pstmt.setDouble(8, -1000);
          pstmt.setDouble(9, -1000);
          pstmt.setDouble(10, 0);
          pstmt.setDouble(11, 0);
          pstmt.setLong(12, -1);
          pstmt.setDouble(13, 0);
          pstmt.setDouble(14, 0);
          pstmt.setInt(15, -1);
          pstmt.setInt(16, -1);
        }
        // Stamps lastupdate with the current time. ProfileGenerator orders rows by this column to
        // choose which profiles to refresh first.
        pstmt.setString(17, CommonUtils.getNowAsShortString(false));
        pstmt.setInt(18, this.iPassID);
        pstmt.setInt(19, this.iAnfahrtsID);
        pstmt.executeUpdate();

        // Author rows are keyed by the second id alone. They are deleted and rebuilt on every run,
        // so contributors no longer in the tour disappear.
        pstmtDeleteAnfahrtAuthor.setInt(1, this.iAnfahrtsID);
        pstmtDeleteAnfahrtAuthor.executeUpdate();

        final HashMap<String, String> hsAuthorNames = TourenplanerEngine.getInstance().getAuthorNames();
        final Collection<Contribution> contlist = tour.getContributionlist().getContributions();
        for (final Contribution cont : contlist) {
          // A contribution whose author key has no entry in the engine's name map gets no author
          // row.
          final String name = hsAuthorNames.get(cont.getAuthor());
          if (name == null) continue;
          pstmtInsertAnfahrtAuthor.setInt(1, this.iAnfahrtsID);
          pstmtInsertAnfahrtAuthor.setString(2, name);
          pstmtInsertAnfahrtAuthor.setDouble(3, cont.getContribution_length());
          // The percent is stored scaled by 100, so a share of 0.25 is stored as 25.
          pstmtInsertAnfahrtAuthor.setDouble(4, cont.getPercent() * 100);
          pstmtInsertAnfahrtAuthor.executeUpdate();
        }

        pstmtSelectAnfahrt.close();
        pstmtUpdateAnfahrt.close();
        pstmtInsertAnfahrt.close();
        pstmtInsertAnfahrtAuthor.close();
        pstmtDeleteAnfahrtAuthor.close();
      } catch (final Exception e) {
        System.err.println(CommonUtils.getNowAsString(false));
        e.printStackTrace();
      }
    }
    return true;
  }

  @Override
  String getTargetFilename(final String baseOutputDir) {
    // The KMZ serves as the representative target, even though generate writes nine files.
    return baseOutputDir + this.iPassID + "_" + this.iAnfahrtsID + ".kmz";
  }

  @Override
  public boolean targetFileExists(final String baseOutputDir) {
    // All nine outputs must exist. If any one is missing, the result is false, and
    // ProfileGenerator then treats the task as new.
    boolean rc = new File(baseOutputDir + this.iPassID + "_" + this.iAnfahrtsID + ".kml").exists();
    rc &= new File(baseOutputDir + this.iPassID + "_" + this.iAnfahrtsID + ".kmz").exists();
    rc &= new File(baseOutputDir + this.iPassID + "_" + this.iAnfahrtsID + ".gpx").exists();
    rc &= new File(baseOutputDir + this.iPassID + "_" + this.iAnfahrtsID + "_gradient.gif").exists();
    rc &= new File(baseOutputDir + this.iPassID + "_" + this.iAnfahrtsID + "_gradient_600.gif").exists();
    rc &= new File(baseOutputDir + this.iPassID + "_" + this.iAnfahrtsID + "_gradient_150.gif").exists();
    rc &= new File(baseOutputDir + this.iPassID + "_" + this.iAnfahrtsID + "_gradient_600_450.gif").exists();
    rc &= new File(baseOutputDir + this.iPassID + "_" + this.iAnfahrtsID + "_gradient_600_50.gif").exists();
    rc &= new File(baseOutputDir + this.iPassID + "_" + this.iAnfahrtsID + "_gradient_150_50.gif").exists();
    return rc;
  }

  private void saveGraphics(final String filename, final Profile profile, final int mode, final int width, final int height, final boolean showAxes, final boolean bShowLevel) {
    try {
      boolean showNames = true;
      final boolean startatzero = false;
      final boolean bHighResolution = false;
      final double gradientScale = 0.1;

      // Names are shown only together with axes. Hiding the axes always hides the names too.
      if (!showAxes) showNames = false;

      final BufferedImage img = ProfilePanel.getImage(width, height, showNames, showAxes, bShowLevel, profile, new ProfileScalingInfo(profile, false), startatzero, mode, gradientScale, null, bHighResolution);

      // Quantizes the rendered image in place to a small colour palette, since GIF holds at most
      // 256 colours per image.
      new NeuQuantQuantizerOP().filter(img, img);

      final GIFEncoder encode = new GIFEncoder(img);
      final OutputStream output = new BufferedOutputStream(new FileOutputStream(filename));
      encode.Write(output);
      output.close();

    } catch (final Exception e) {
      // Rendering or writing errors are only printed. The caller is not told, and generate goes on
      // with the next image.
      e.printStackTrace();
    }

  }

}
