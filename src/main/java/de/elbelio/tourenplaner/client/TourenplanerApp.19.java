package de.elbelio.tourenplaner.client;

import de.elbelio.tourenplaner.client.data.DBDataSource;
import de.elbelio.tourenplaner.client.data.ProfileScalingInfo;
import de.elbelio.tourenplaner.client.data.TourenplanerDataSource;
import de.elbelio.tourenplaner.client.gui.DayPanelV2;
import de.elbelio.tourenplaner.client.gui.GMMapPanel;
import de.elbelio.tourenplaner.client.gui.IMapPanelInterface;
import de.elbelio.tourenplaner.client.gui.MapPanel;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.util.OtherUtils;
import de.elbelio.tourenplaner.common.util.QDSwing;
import java.awt.Component;
import java.awt.event.ActionListener;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JWindow;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TourenplanerApp extends JWindow implements ActionListener {

  private static String applicationDir;
  private static final Logger LOG = LoggerFactory.getLogger(TourenplanerApp.class);
  private MapPanel mainMapPanel = null;
  private GMMapPanel gmmappanel = null;
  public JTabbedPane tabbedPane = null;
  private Tour currentTour = new Tour();
  TourenplanerDataSource datasource = null;
  private String startFilename = null;
  private String sLanguage = null;
  private static final Set<Long> highlightCols = new HashSet<Long>();
  private static final Set<Long> myClimbedCols = new HashSet<Long>();
  private static boolean notClimbed = false;

  private void fillTableWegeRegion() {
    try {
      long lStart = System.currentTimeMillis();
      Statement stmt = ((DBDataSource)datasource).con.createStatement();
      stmt.executeUpdate("DELETE * FROM WegRegion");

      PreparedStatement pstmtInsert = ((DBDataSource)datasource).con.prepareStatement(
          "INSERT INTO WegRegion (WegID, RegionID) VALUES (?,?)");
      ResultSet rset = stmt.executeQuery("SELECT ID, Region from Wege");
      while (rset.next()) {
        int wegID = rset.getInt(1);
        String region = rset.getString(2);
        if (region != null) {
          try {
            StringTokenizer tok = new StringTokenizer(region, ";");
            while (tok.hasMoreTokens()) {
              String r = tok.nextToken().trim();
              if (r.length() > 0) {
                int regionID = Integer.parseInt(r);

                pstmtInsert.setInt(1, wegID);
                pstmtInsert.setInt(2, regionID);
                pstmtInsert.executeUpdate();
              }
            }
          } catch (Exception e) {
            LOG.error("Exception bei WegID {}", wegID);
            e.printStackTrace();
          }
        }
      }
      rset.close();
      stmt.close();

      long lEnd = System.currentTimeMillis();
      LOG.debug("fillTableWegeRegion - elapsed: {} s", (lEnd - lStart) / 1000);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public String getUnconnectedPassInformation() {
    StringBuilder sbRes = new StringBuilder();
    try {
      URL url = new URL("http://www.tourserver.example/TPServer/AdminTools?action=listUnconnectedLandmarks");
      InputStream in = url.openStream();

      LineNumberReader inreader = new LineNumberReader(new InputStreamReader(in));
      String sZeile;
      while ((sZeile = inreader.readLine()) != null) {
        sbRes.append(sZeile);
      }
      in.close();
    } catch (Exception e) {
    }

    return sbRes.toString();
  }

  public IMapPanelInterface getActiveMapPanel() {
    return getActiveMapPanel(true);
  }

  public IMapPanelInterface getActiveMapPanel(boolean onlyIfActivated) {
    if (tabbedPane == null) {
      return null;
    }
    Component comp = tabbedPane.getSelectedComponent();
    if (comp instanceof MapPanel) {
      return mainMapPanel;
    } else if (comp instanceof GMMapPanel) {
      return gmmappanel;
    } else if (comp instanceof DayPanelV2) {
      return ((DayPanelV2)comp).getMapPanel();
    }

    if (!onlyIfActivated) {
      comp = tabbedPane.getComponentAt(0);
      if (comp instanceof MapPanel) {
        return mainMapPanel;
      } else if (comp instanceof GMMapPanel) {
        return gmmappanel;
      }
    }

    return null;
  }

  public String getSafeLanguage() {
    if (sLanguage != null) {
      return sLanguage;
    }

    sLanguage = UserSettings.getInstance().key_LANGUAGE.get();
    if (OtherUtils.isEmpty(sLanguage) || sLanguage.compareToIgnoreCase("System") == 0) {
      sLanguage = System.getProperty("user.language");
    }
    if (OtherUtils.isEmpty(sLanguage)) {
      sLanguage = "en";
    }
    return sLanguage;
  }

  public static boolean isHighlightedCol(final long id) {
    return notClimbed ? !highlightCols.contains(id) : highlightCols.contains(id);
  }
  public static boolean isClimbedCol(final long id) {
    return myClimbedCols.contains(id);
  }

  private void repaintActivePanel() {
    IMapPanelInterface panel = getActiveMapPanel();
    if (panel != null) {
      panel.requestRepaint();
    }
  }

  private boolean checkEmptyTour(String param, boolean addTour) {
    if (!"quiet".equals(param) && !currentTour.isEmpty() && !addTour) {
      //Frage, ob das wirklich gewollt ist
      int rc = JOptionPane.showOptionDialog(mainMapPanel, TPStrings.get("MENU_TOUR_RESET_ASK").replace(". ", ".\n"),
                                            TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                                            getImageIcon("help2_48.png"), QDSwing.dialogOptionsYesNo(), null);
      return rc != JOptionPane.NO_OPTION;
    }
    return true;
  }

  private static String getVersionString(String version) {
    //Extracts a version like 1.2.3-suffix from the given text
    Pattern pattern = Pattern.compile("\\d+\\.\\d+\\.\\d+-[a-zA-Z0-9_]+");
    Matcher matcher = pattern.matcher(version);

    if (matcher.find()) {
      return version.substring(matcher.start(), matcher.end());
    }
    return version;
  }

  private int[] getJavaVersion() {
    String version = System.getProperty("java.version");
    String[] versions = version.split("\\."); //Split at the dot. Need to escape it with \\
    int[] result = new int[2];
    for (int i = 0; i < 2 && i < versions.length; i++) {
      result[i] = Integer.parseInt(versions[i]);
    }
    return result;
  }

  private ProfileScalingInfo getProfileScalingInfo(Tour tour) {
    if (tour.getCurrentday().getTourItems().isEmpty()) {
      return null;
    }
    return new ProfileScalingInfo(tour.getMaxAltitude(), tour.getMinAltitude(),
                                  UserSettings.getInstance().key_PROFILE_SETZEROALTITUDE.getBoolean());
  }

  public boolean hasPendingStartFile() {
    return startFilename != null;
  }

  public static String getApplicationDir() {
    return applicationDir;
  }
}
