package de.elbelio.tourenplaner.client;

import de.elbelio.tourenplaner.client.data.DBDataSource;
import de.elbelio.tourenplaner.client.data.FeedbackInfo;
import de.elbelio.tourenplaner.client.data.FileDataSource;
import de.elbelio.tourenplaner.client.data.TourenplanerDataSource;
import de.elbelio.tourenplaner.client.gui.FeedbackAgreementDialog;
import de.elbelio.tourenplaner.client.gui.GPSPathEditDialog;
import de.elbelio.tourenplaner.client.gui.LoginDialog;
import de.elbelio.tourenplaner.client.gui.MapPanel;
import de.elbelio.tourenplaner.client.gui.dialog.PathProfileEditDialog;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Pathlike;
import de.elbelio.tourenplaner.tools.KMLTool;
import de.elbelio.tourenplaner.tools.PathTool;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.util.List;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JWindow;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TourenplanerApp extends JWindow implements ActionListener {

    private final static Logger LOG = LoggerFactory.getLogger(TourenplanerApp.class);

    public final JFrame mainwnd = new JFrame();
    ;
    private MapPanel mainMapPanel = null;
    ;
    public UiState uiState = new UiState(this);

    public JTabbedPane tabbedPane = null;


    TourenplanerDataSource datasource = null;
    private boolean isFeedback = true;
    private String funktionkeymode = "NONE";
    private String patheditID = null;
    public final FeedbackClient feedbackClient = new FeedbackClient(this);
    private FeedbackClient.LoginData elbelioUser = null;


    private String sLanguage = null;


    public boolean setLandmarkSize(long id, int size) {
        return datasource.setLandmarkSize(id, size);
    }

    public boolean setLandmarkHeight(long id, int height, String comment) {
        return datasource.setLandmarkHeight(id, height, comment);
    }

    public boolean setLandmarkName(long id, String newName, String comment) {
        return datasource.setLandmarkName(id, newName, comment);
    }

    public boolean setPathState(long id, int state) {
        return datasource.setPathState(id, state);
    }

    public boolean setPathFerry(long id, int state) {
        return datasource.setPathFerry(id, state);
    }

    public boolean setPathForbidden(long id, int state) {
        return datasource.setPathForbidden(id, state);
    }

    public boolean setPathExcludeFromRouting(long id, int state) {
        return datasource.setPathExcludeFromRouting(id, state);
    }

    public boolean setPathOneway(long id, int state) {
        return datasource.setPathOneWay(id, state);
    }

    public void saveFeedbackInfo(FeedbackInfo info) {
        datasource.saveFeedbackInfo(info);
    }

    public void onAdminSetPassSize(ActionEvent event, String param, String uuid) {
        Component selectedpane = tabbedPane.getSelectedComponent();
        if (selectedpane != mainMapPanel) {
            return;
        }

        Landmark mark = this.uiState.landmarkForNonRouting();
        if (mark != null) {
            boolean rc = datasource.setLandmarkSize(mark.getId(), Integer.parseInt(param));
            if (rc) {
                mark.setSize(Integer.parseInt(param));
            }
            repaintActivePanel();
        }
    }


    public void onAdminSetPathPriority(ActionEvent event, String param, String uuid) {
        Component selectedpane = tabbedPane.getSelectedComponent();
        if (selectedpane != mainMapPanel) {
            return;
        }

        List<Path> selectedPaths = this.uiState.getSelectedPaths();
        if (selectedPaths != null) {
            for (Path path : selectedPaths) {
                boolean rc = datasource.setPathPriority(path.getId(), Integer.parseInt(param));
                if (rc) {
                    path.setPriority(Integer.parseInt(param));
                }
            }
            repaintActivePanel();
        }
    }


    public boolean logIn(String username, String password, boolean storeCookie) {
        if (username == null || password == null) {
            return false;
        }
        FeedbackClient.LoginData userId = null;
        try {
            userId = feedbackClient.checkAccountBlocking(username, password);
        } catch (IOException e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_FEEDBACK_CONNECTION"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
            return false;
        }
        if (userId != null) {
            boolean updated = this.elbelioUser == null;
            this.elbelioUser = userId;
            if (storeCookie) {
                feedbackClient.store(this.elbelioUser);
            }
            if (updated) {
                rebuildCloudMenu();
                updateTitle();
            }
        } else {
            JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_FEEDBACK_LOGIN"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
        }
        return userId != null;
    }

    public boolean isLoggedIn() {
        return this.elbelioUser != null && this.elbelioUser.expiresAtMillis > System.currentTimeMillis();
    }

    public Long getElbelioId() {
        if (this.elbelioUser == null) {
            return null;
        }
        return this.elbelioUser.userId;
    }

    public String getLoginCookie() {
        if (this.elbelioUser == null) {
            return null;
        }
        return this.elbelioUser.cookie;
    }

    public void onLogIn(ActionEvent event, String param, String uuid) {
        if (isLoggedIn()) {
            JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("MSG_FEEDBACK_ALREADY_LOGGEDIN"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
            return;
        }
        testLogin();
    }

    public void onLogOut(ActionEvent event, String param, String uuid) {
        if (elbelioUser != null) {
            feedbackClient.unstore();

            elbelioUser = null;
            rebuildCloudMenu();
            updateTitle();
        }
    }

    boolean testFeedbackApproval() {
        boolean rc = true;

        if (this.datasource instanceof FileDataSource) {
            long last = UserSettings.getInstance().key_LAST_FEEDBACKAPPROVAL.get();

            long elapsed = System.currentTimeMillis() - last;
            long interval = 28L * 24 * 60 * 60 * 1000;

            if (elapsed >= 28L * 24 * 60 * 60 * 1000) {
                FeedbackAgreementDialog agreementdialog = new FeedbackAgreementDialog(mainwnd);
                agreementdialog.setTitle(TPStrings.get("COMMON_MSGBOX_TITLE"));
                agreementdialog.setResizable(false);
                agreementdialog.setModal(true);
                agreementdialog.pack();
                agreementdialog.setVisible(true);

                rc = agreementdialog.bOK;
                if (rc) {
                    UserSettings.getInstance().key_LAST_FEEDBACKAPPROVAL.set(System.currentTimeMillis());
                }
            }
        }
        return rc;
    }


    public boolean testLogin() {
        boolean rc = true;

        if (this.datasource instanceof FileDataSource && !this.isLoggedIn()) {
            rc = false;
            boolean bTryAgain;
            do {
                LoginDialog logindialog = new LoginDialog(this.mainwnd);
                logindialog.setTitle(TPStrings.get("COMMON_MSGBOX_TITLE"));
                UserSettings settings = UserSettings.getInstance();
                logindialog.username = settings.key_FEEDBACK_USER_NAME.get();
                logindialog.storeCookie = this.elbelioUser != null;
                logindialog.setResizable(false);
                logindialog.setModal(true);
                logindialog.pack();
                logindialog.setVisible(true);
                if (logindialog.bOK) {
                    rc = logIn(logindialog.username, logindialog.password, logindialog.storeCookie);
                    bTryAgain = !rc; //Nur bei Fehler nochmal!
                    settings.key_FEEDBACK_USER_NAME.set(logindialog.username);
                } else {
                    bTryAgain = false;
                }

            } while (bTryAgain);
        }

        return rc;
    }


    public void onOptionSetAcceptedPathstate(ActionEvent event, String param, String uuid) {
        UserSettings.getInstance().key_PATH_ACCEPTEDSTATE.set(Long.parseLong(param));
        repaintActivePanel();
    }


    public void onOptionSetAcceptFerry(ActionEvent event, String param, String uuid) {
        UserSettings.getInstance().key_PATH_ACCEPTFERRY.invert();
        repaintActivePanel();
    }


    public void onOptionSetRespectForbidden(ActionEvent event, String param, String uuid) {
        UserSettings.getInstance().key_PATH_ACCEPTFORBIDDEN.invert();
        repaintActivePanel();
    }


    public void onOptionSetLangauge(ActionEvent event, String param, String uuid) {
        UserSettings.getInstance().key_LANGUAGE.set(param);
        sLanguage = null;
    }

    public void onAdminSetAuthor(ActionEvent event, String param, String uuid) {
        Component selectedpane = tabbedPane.getSelectedComponent();
        if (selectedpane != mainMapPanel) {
            return;
        }
        List<Path> selectedPaths = this.uiState.getSelectedPaths();
        if (selectedPaths != null) {
            for (Path path : selectedPaths) {
                boolean rc = datasource.setPathAuthor(path.getId(), param);
                if (rc) {
                    path.setAuthor(param);
                }
            }
            repaintActivePanel();
        }
    }


    public void onAdminSetAuthorBatch(ActionEvent event, String param, String uuid) {
    }

    public void onAdminSetFunctionKeys(ActionEvent event, String param, String uuid) {
        this.funktionkeymode = param;
    }

    public void onFunctionKey(ActionEvent event, String param) {

        if (GPSPathEditDialog.currentinstance != null && GPSPathEditDialog.currentinstance.executeFunctionKey(param)) {
            return; //Taste wurde bereits vom GPS-Editierdialog verarbeitet
        }

        if (this.funktionkeymode.equals("NONE")) {
            if (this.isFeedback) {
                JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("MSG_FEEDBACK_KEYS"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
            }
            return;
        }

        if ("F1".equals(param)) {
            if (this.funktionkeymode.equals("ORT")) {
                onFeedbackSetOrtsSize(event, "1", null);
            } else if (this.funktionkeymode.equals("PATH") || this.funktionkeymode.equals("COL")) {
            } else if (this.funktionkeymode.equals("PATHSTATE")) {
                onFeedbackSetPathState(event, "10", null);
            } else if (this.funktionkeymode.equals("AUTHOR")) {
                onAdminSetAuthor(event, "TLF", null);
            }
        } else if ("F2".equals(param)) {
            if (GPSPathEditDialog.currentinstance != null) {
                if (this.funktionkeymode.equals("ORT")) {
                    onFeedbackSetOrtsSize(event, "2", null);
                } else if (this.funktionkeymode.equals("PATH")) {
                    onAdminSetPathPriority(event, "10", null);
                } else if (this.funktionkeymode.equals("COL")) {
                    onAdminSetPassSize(event, "2", null);
                } else if (this.funktionkeymode.equals("PATHSTATE")) {
                    onFeedbackSetPathState(event, "20", null);
                } else if (this.funktionkeymode.equals("AUTHOR")) {
                    onAdminSetAuthor(event, "RV", null);
                }
            }
        } else if ("F3".equals(param)) {
            if (this.funktionkeymode.equals("ORT")) {
                onFeedbackSetOrtsSize(event, "3", null);
            } else if (this.funktionkeymode.equals("PATH") || this.funktionkeymode.equals("COL")) {
            } else if (this.funktionkeymode.equals("PATHSTATE")) {
                onFeedbackSetPathState(event, "30", null);
            } else if (this.funktionkeymode.equals("AUTHOR")) {
            }
        } else if ("F4".equals(param)) {
            if (this.funktionkeymode.equals("ORT")) {
                onFeedbackSetOrtsSize(event, "4", null);
            } else if (this.funktionkeymode.equals("PATH")) {
                onAdminSetPathPriority(event, "20", null);
            } else if (this.funktionkeymode.equals("COL")) {
                onAdminSetPassSize(event, "4", null);
            } else if (this.funktionkeymode.equals("PATHSTATE")) {
                onFeedbackSetPathState(event, "40", null);
            } else if (this.funktionkeymode.equals("AUTHOR")) {
            }
        } else if ("F5".equals(param)) {
            if (this.funktionkeymode.equals("ORT")) {
                onFeedbackSetOrtsSize(event, "5", null);
            } else if (this.funktionkeymode.equals("PATH") || this.funktionkeymode.equals("COL")) {
            } else if (this.funktionkeymode.equals("PATHSTATE")) {
                onFeedbackSetPathState(event, "50", null);
            } else if (this.funktionkeymode.equals("AUTHOR")) {
            }
        } else if ("F6".equals(param)) {
            if (this.funktionkeymode.equals("ORT")) {
                onFeedbackSetOrtsSize(event, "6", null);
            } else if (this.funktionkeymode.equals("PATH")) {
                onAdminSetPathPriority(event, "30", null);
            } else if (this.funktionkeymode.equals("COL")) {
                onAdminSetPassSize(event, "6", null);
            } else if (this.funktionkeymode.equals("PATHSTATE")) {
                onFeedbackSetPathState(event, "60", null);
            } else if (this.funktionkeymode.equals("AUTHOR")) {
            }
        } else if ("F7".equals(param)) {
            if (this.funktionkeymode.equals("ORT")) {
                onFeedbackSetOrtsSize(event, "7", null);
            } else if (this.funktionkeymode.equals("PATH") || this.funktionkeymode.equals("COL")) {
            } else if (this.funktionkeymode.equals("PATHSTATE")) {
                onFeedbackSetPathState(event, "70", null);
            } else if (this.funktionkeymode.equals("AUTHOR")) {
            }
        } else if ("F8".equals(param)) {
            if (this.funktionkeymode.equals("ORT")) {
                onFeedbackSetOrtsSize(event, "8", null);
            } else if (this.funktionkeymode.equals("PATH")) {
                onAdminSetPathPriority(event, "40", null);
            } else if (this.funktionkeymode.equals("COL")) {
                onAdminSetPassSize(event, "8", null);
            } else if (this.funktionkeymode.equals("PATHSTATE")) {
            } else if (this.funktionkeymode.equals("AUTHOR")) {
            }
        } else if ("F9".equals(param)) {
            if (this.funktionkeymode.equals("ORT")) {
                onFeedbackSetOrtsSize(event, "9", null);
            } else if (this.funktionkeymode.equals("PATH") || this.funktionkeymode.equals("COL")) {
            } else if (this.funktionkeymode.equals("PATHSTATE")) {
            } else if (this.funktionkeymode.equals("AUTHOR")) {
            }
        } else if ("F10".equals(param)) {
            if (this.funktionkeymode.equals("ORT")) {
                onFeedbackSetOrtsSize(event, "10", null);
            } else if (this.funktionkeymode.equals("PATH")) {
                onAdminSetPathPriority(event, "50", null);
            } else if (this.funktionkeymode.equals("COL")) {
                onAdminSetPassSize(event, "10", null);
            } else if (this.funktionkeymode.equals("PATHSTATE")) {
            } else if (this.funktionkeymode.equals("AUTHOR")) {
            }
        } else if ("F11".equals(param)) {
            if (this.funktionkeymode.equals("ORT")) {
            } else if (this.funktionkeymode.equals("PATH")) {
            } else if (this.funktionkeymode.equals("COL")) {
            } else if (this.funktionkeymode.equals("PATHSTATE")) {
            } else if (this.funktionkeymode.equals("AUTHOR")) {
            }
        } else if ("F12".equals(param)) {
            if (this.funktionkeymode.equals("ORT")) {
                onFeedbackSetOrtsSize(event, "0", null);
            } else if (this.funktionkeymode.equals("PATH")) {
                onAdminSetPathPriority(event, "60", null);
            } else if (this.funktionkeymode.equals("COL")) {
            } else if (this.funktionkeymode.equals("PATHSTATE")) {
            } else if (this.funktionkeymode.equals("AUTHOR")) {
            }
        }
    }


    public void onAdminDisableOrtSelection(ActionEvent event, String param, String uuid) {
        this.uiState.disableOrtSelection = !this.uiState.disableOrtSelection;
    }

    public void onAdminMarkNotclassifiedPaths(ActionEvent event, String param, String uuid) {
        this.uiState.drawsettings.setMarkNotclassifiedPaths(!this.uiState.drawsettings.isMarkNotclassifiedPaths());
        repaintActivePanel();
    }

    public void onAdminMarkNotclassifiedLandmarks(ActionEvent event, String param, String uuid) {
        this.uiState.drawsettings.setMarkNotclassifiedLandmarks(!this.uiState.drawsettings.isMarkNotclassifiedLandmarks());
        repaintActivePanel();
    }

    public void onAdminEditPaths(ActionEvent event, String param, String uuid) {
        List<Path> paths = this.uiState.getSelectedPaths();
        if (paths.size() != 0) {
            try {
                this.patheditID = "TEMP_" + System.currentTimeMillis();
                File tempfile = getTempFile("elbelio_", ".kml");
                KMLTool.writePathlistKML(paths, new FileOutputStream(tempfile), this.patheditID);
                startGoogleEarth(tempfile.getAbsolutePath());

            } catch (Exception e) {
                e.printStackTrace();
                JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_SHOW_IN_GOOGLEEARTH"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
            }
        } else {
            JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_NOPATHSSELECTED"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
        }
    }

    public void onAdminReadEditedPaths(ActionEvent event, String param, String uuid) {
        if (this.patheditID == null) {
            JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_NOPATHSEDITED"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
        } else {
            String sFilename = "C:\\QD\\Daten\\80 GoogleEarth\\" + this.patheditID + ".kml";
            File filetoread = new File(sFilename);
            if (!filetoread.exists()) {
                JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_OPENFILE", sFilename), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
            } else {
                try {
                    KMLTool kmltool = new KMLTool();
                    kmltool.init(null);
                    kmltool.importPathCoordinates(sFilename);
                    kmltool.exit();

                    this.uiState.resetSelectedPaths();
                    onMapReset(event, param, null);
                    onMapLoadAll(event, param, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                filetoread.delete();
            }
        }
    }

    public void onAdminResetPathEndpoints(ActionEvent event, String param, String uuid) {
        List<Path> paths = this.uiState.getSelectedPaths();
        if (paths.size() == 0) {
            JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_NOPATHSSELECTED"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
        } else if (paths.size() != 1) {
            JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_MULTIPLE_PATHS_SELECTED"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
        } else {
            Path path = paths.get(0);
            if (setPathEndpoints(path, true)) {
                this.uiState.resetSelectedPaths();
                onMapReset(event, param, null);
                onMapLoadAll(event, param, null);
            } else {
                JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ADMIN_NOENDPOINTS"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
            }
        }
    }

    public void onAdminSetPathToZero(ActionEvent event, String param, String uuid) {
        List<Path> paths = this.uiState.getSelectedPaths();
        if (paths.size() == 0) {
            JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_NOPATHSSELECTED"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
        } else if (paths.size() != 1) {
            JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_MULTIPLE_PATHS_SELECTED"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
        } else {
            Path path = paths.get(0);


            PathTool pathtool = new PathTool();
            try {
                pathtool.init(null);
                pathtool.setPathToZero(path);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void onAdminPathEditProfile(ActionEvent event, String param, String uuid) {
        List<Path> paths = this.uiState.getSelectedPaths();
        if (paths.size() == 0) {
            JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_NOPATHSSELECTED"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
        } else if (paths.size() != 1) {
            JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_MULTIPLE_PATHS_SELECTED"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
        } else {
            Pathlike path = paths.get(0);

            PathProfileEditDialog dialog = new PathProfileEditDialog(mainwnd, path);
            dialog.setTitle(TPStrings.get("MSG_EDIT_PROFIL"));
            dialog.setVisible(true);

            if (dialog.pathWasChanged) {
                try {
                    DBDataSource dbdatasource = (DBDataSource) datasource;
                    PreparedStatement stmt = dbdatasource.con.prepareStatement("UPDATE Wege SET Stuetzpunkte = ? WHERE ID = ?");
                    String sReducedPath = path.getPointsAsKoordinatenString();
                    stmt.setString(1, sReducedPath);
                    stmt.setObject(2, path.getId());
                    int rows = stmt.executeUpdate();
                    if (rows != 1) {
                        LOG.debug("Kein Datensatz ge\u00e4ndert");
                    }
                    stmt.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
