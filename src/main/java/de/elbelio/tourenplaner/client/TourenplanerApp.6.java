package de.elbelio.tourenplaner.client;
import com.google.common.collect.ImmutableList;
import de.elbelio.tourenplaner.client.gui.DayPanelV2;
import de.elbelio.tourenplaner.client.gui.GMDrawSettings;
import de.elbelio.tourenplaner.client.gui.GMMapPanel;
import de.elbelio.tourenplaner.client.gui.IMapPanelInterface;
import de.elbelio.tourenplaner.client.gui.MapPanel;
import de.elbelio.tourenplaner.client.gui.QFileDialog;
import de.elbelio.tourenplaner.client.gui.ValueInputDialog;
import de.elbelio.tourenplaner.client.gui.options.MapsforgeSettingsDialog;
import de.elbelio.tourenplaner.client.gui.options.ThemeSettingsDialog;
import de.elbelio.tourenplaner.common.maptile.MapTileProvider;
import de.elbelio.tourenplaner.common.maptile.MapTileProviderList;
import de.elbelio.tourenplaner.common.maptile.mapsforge.MapsForgeConfig;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.util.ProfileSmoothingHelper;
import de.elbelio.tourenplaner.common.util.QDSwing;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PageFormat;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Optional;
import java.util.StringTokenizer;
import javax.swing.JColorChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JWindow;

public class TourenplanerApp extends JWindow implements ActionListener {

    public static boolean tilesBackground = true;
    public final JFrame mainwnd = new JFrame();
    public MapsForgeConfig mapsForgeConfig = new MapsForgeConfig();
    private MapPanel mainMapPanel = null;
    // GUI
    public UiState uiState = new UiState(this);
    // Gmapdrawer
    private GMMapPanel gmmappanel = null;

    // Tabbed pane
    public JTabbedPane tabbedPane = null;
// Reference to the loaded tour
    private Tour currentTour = new Tour();
    private boolean bMapdefinitionsChanged = false;
    // Maps
    public MapTileProvider currentMapTileProvider = null;

    public void onSmoothingProfileActivate(final ActionEvent e, final String param, final String uuid) {
        UserSettings.getInstance().key_PROFILE_SMOOTHGRADIENT.invert();
        if (UserSettings.getInstance().key_PROFILE_SMOOTHGRADIENT.getBoolean()) {
            ProfileSmoothingHelper.initProfileSettings();
        }
        currentTour.recalcTour(true);
        repaintActivePanel();
    }

    public void onSmoothingProfileFactor(final ActionEvent e, final String param, final String uuid) {
        final double factor = UserSettings.getInstance().key_PROFILE_SMOOTHFACTOR.getDouble();
        final ValueInputDialog dialog = new ValueInputDialog(mainwnd,
                "DLG_SMOOTHING_PROFILE",
                "DLG_SMOOTHING_FACTOR", "", 2, factor);

        dialog.setVisible(true);
        if (dialog.pressedOK) {
            try {
                double d = Double.parseDouble(dialog.val.replace(',', '.'));
                UserSettings.getInstance().key_PROFILE_SMOOTHFACTOR.set(d);
            } catch (Exception ex) {
                //ignore
            }
            if (UserSettings.getInstance().key_PROFILE_SMOOTHGRADIENT.getBoolean()) {
                ProfileSmoothingHelper.initProfileSettings();
                currentTour.recalcTour(true);
                repaintActivePanel();
            }
        }
    }

    public void onSmoothingBrouterActivate(final ActionEvent e, final String param, final String uuid) {
        UserSettings.getInstance().key_BROUTER_SMOOTHGRADIENT.invert();
        if (UserSettings.getInstance().key_BROUTER_SMOOTHGRADIENT.getBoolean()) {
            ProfileSmoothingHelper.initBrouterSettings();
        }
        currentTour.recalcTour(true);
        repaintActivePanel();
    }

    public void onSmoothingBrouterFactor(final ActionEvent e, final String param, final String uuid) {
        final double factor = UserSettings.getInstance().key_BROUTER_SMOOTHFACTOR.getDouble();
        final ValueInputDialog dialog = new ValueInputDialog(mainwnd,
                "DLG_SMOOTHING_BROUTER",
                "DLG_SMOOTHING_FACTOR", "", 2, factor);

        dialog.setVisible(true);
        if (dialog.pressedOK) {
            try {
                double d = Double.parseDouble(dialog.val.replace(',', '.'));
                UserSettings.getInstance().key_BROUTER_SMOOTHFACTOR.set(d);
            } catch (Exception ex) {
                //ignore
            }
            if (UserSettings.getInstance().key_BROUTER_SMOOTHGRADIENT.getBoolean()) {
                ProfileSmoothingHelper.initBrouterSettings();
                currentTour.recalcTour(true);
                repaintActivePanel();
            }
        }
    }

    public void onShowOneWays(final ActionEvent e, final String param, final String uuid) {
        UserSettings.getInstance().key_VIEW_SHOW_ONEWAYS.invert();
        updateCheckBoxMenuStatus(uuid, UserSettings.getInstance().key_VIEW_SHOW_ONEWAYS.getBoolean());
        repaintActivePanel();
    }

    public void onShowSteepRoads(final ActionEvent e, final String param, final String uuid) {
        if (UserSettings.getInstance().key_VIEW_SHOW_STEEP_ROADS.getBoolean()) {
            TourenplanerEngine.getLoadedMaps().resetMarkedProfiles();
        } else {
            final double val = UserSettings.getInstance().key_VIEW_SHOW_STEEP_ROADS_LIMIT.getDouble();
            final ValueInputDialog dialog = new ValueInputDialog(mainwnd,
                    "DLG_VALUEINPUT_STEEP_HEADER",
                    "DLG_VALUEINPUT_STEEP_LIMIT", "%", 2, val);
            dialog.setVisible(true);
            if (dialog.pressedOK) {
                try {
                    double d = Double.parseDouble(dialog.val.replace(',', '.'));
                    UserSettings.getInstance().key_VIEW_SHOW_STEEP_ROADS_LIMIT.set(d);
                } catch (Exception ex) {
                    //ignore
                }
            }
        }

        UserSettings.getInstance().key_VIEW_SHOW_STEEP_ROADS.set(!UserSettings.getInstance().key_VIEW_SHOW_STEEP_ROADS.getBoolean());
        updateCheckBoxMenuStatus(uuid, UserSettings.getInstance().key_VIEW_SHOW_STEEP_ROADS.getBoolean());
        repaintActivePanel();
    }

    public void onShowOnlyElbelio(final ActionEvent e, final String param, final String uuid) {
        uiState.drawsettings.setShowOnlyElbelio(!uiState.drawsettings.getShowOnlyElbelio());
        updateCheckBoxMenuStatus(uuid, uiState.drawsettings.getShowOnlyElbelio());
        repaintActivePanel();
    }

    public void onShowRegions(final ActionEvent e, final String param, final String uuid) {
        uiState.drawsettings.invertShowRegionBoundaries();
        updateCheckBoxMenuStatus(uuid, uiState.drawsettings.isShowRegionBoundaries());
        UserSettings.getInstance().key_VIEW_BORDER.set(uiState.drawsettings.isShowRegionBoundaries());
        repaintActivePanel();
    }

    public void onShowRelief(final ActionEvent e, final String param, final String uuid) {
        uiState.drawsettings.invertShowRelief();
        updateCheckBoxMenuStatus(uuid, uiState.drawsettings.isShowRelief());
        UserSettings.getInstance().key_VIEW_RELIEF.set(uiState.drawsettings.isShowRelief());
        repaintActivePanel();
    }

    public void onShowNotAcceptedRoads(final ActionEvent e, final String param, final String uuid) {
        uiState.drawsettings.invertShowNotAcceptedRoads();
        updateCheckBoxMenuStatus(uuid, uiState.drawsettings.isShowNotAcceptedRoads());
        UserSettings.getInstance().key_VIEW_SHOW_NOT_ACCEPTED_ROADS.invert();
        repaintActivePanel();
    }

    public void onShowOnlyCurrentStage(final ActionEvent e, final String param, final String uuid) {
        uiState.drawsettings.invertShowOnlyCurrentStage();
        updateCheckBoxMenuStatus(uuid, uiState.drawsettings.isShowOnlyCurrentStage());
        UserSettings.getInstance().key_VIEW_ONLYCURRENTSTAGE.set(uiState.drawsettings.isShowOnlyCurrentStage());
        repaintActivePanel();
    }

    public void onOptionTooltipShowIds(final ActionEvent e, final String param, final String uuid) {
        updateCheckBoxMenuStatus(uuid, UserSettings.getInstance().key_TOOLTIP_SHOW_ID.invert());
    }

    public void onOptionTooltipShowLandmarkSize(final ActionEvent e, final String param, final String uuid) {
        updateCheckBoxMenuStatus(uuid, UserSettings.getInstance().key_TOOLTIP_SHOW_LANDMARKSIZE.invert());
    }

    public void onProfileShowTransparent(final ActionEvent e, final String param, final String uuid) {
        updateCheckBoxMenuStatus(uuid, UserSettings.getInstance().key_PROFILE_PRINTTRANSPARENT.invert());
        tabbedPane.getSelectedComponent().repaint();
    }

    public void onDisplayMapColor(final ActionEvent e, final String param, final String uuid) {
        if (!tilesBackground) {
            JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("MSG_NOTAVAILABLE_CLASSICVIEW"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
            return;
        }
        try {
            final Field field = gmMapDrawSettings().getClass().getField(param);
            final Color color = (Color) field.get(gmMapDrawSettings());
            final Color newColor = JColorChooser.showDialog(this.gmmappanel, TPStrings.get("MSG_SELECT_COLOR"), color);
            if (newColor != null) {
                field.set(gmMapDrawSettings(), newColor);
                repaintActivePanel();
            }

        } catch (final Exception ex) {
            ex.printStackTrace();
        }
        bMapdefinitionsChanged = true;
    }

    private GMDrawSettings gmMapDrawSettings() {
        if (currentMapTileProvider == null) {
            return MapTileProviderList.getInstance().getDrawSettings();
        }
        return currentMapTileProvider.getDrawSettings();
    }

    public void onDisplayMapLinewidth(final ActionEvent e, final String param, final String uuid) {
        if (!tilesBackground) {
            JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("MSG_NOTAVAILABLE_CLASSICVIEW"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
            return;
        }
        try {
            final StringTokenizer tok = new StringTokenizer(param, "*");
            final String fieldname = tok.nextToken();
            final String sValue = tok.nextToken();
            final Field field = gmMapDrawSettings().getClass().getField(fieldname);

            if (sValue != null) {
                final float val = Float.parseFloat(sValue);
                field.setFloat(gmMapDrawSettings(), val);
                gmMapDrawSettings().resetStrokes();
                repaintActivePanel();
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
        bMapdefinitionsChanged = true;
    }

    public void onDisplayMapLinetype(final ActionEvent e, final String param, final String uuid) {
        if (!tilesBackground) {
            JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("MSG_NOTAVAILABLE_CLASSICVIEW"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
            return;
        }
        try {
            final StringTokenizer tok = new StringTokenizer(param, "*");
            final String fieldname = tok.nextToken();
            final String sValue = tok.nextToken();

            final Field field = gmMapDrawSettings().getClass().getField(fieldname);
            final Field namefield = gmMapDrawSettings().getClass().getField(fieldname + "name");
            if (sValue != null) {
                final float[] val = GMDrawSettings.setSafeLinestyle(sValue);
                field.set(gmMapDrawSettings(), val);
                namefield.set(gmMapDrawSettings(), sValue);
                gmMapDrawSettings().resetStrokes();
                repaintActivePanel();
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
        bMapdefinitionsChanged = true;
    }

    public void onViewEditStageStyleLinewidth(final ActionEvent e, final String param, final String uuid) {
        try {
            final StringTokenizer tok = new StringTokenizer(param, "*");
            final String dayname = tok.nextToken();
            final String sValue = tok.nextToken();

            if (sValue != null) {
                final float val = Float.parseFloat(sValue);
                final Day day = currentTour.getDay(Integer.parseInt(dayname));
                if (day != null) {
                    day.setLinewidth(val);
                }
                repaintActivePanel();
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    public void onViewEditStageStyleColor(final ActionEvent e, final String param, final String uuid) {
        try {
            final Day day = currentTour.getDay(Integer.parseInt(param));
            final Color newColor = JColorChooser.showDialog(gmmappanel, TPStrings.get("MSG_SELECT_COLOR"), day.getLinecolor());
            if (newColor != null) {
                if (day != null) {
                    day.setLinecolor(newColor);
                }
                repaintActivePanel();
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    public void onDisplayMapSwitchVisibility(final ActionEvent e, final String param, final String uuid) {
        if (!tilesBackground) {
            JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("MSG_NOTAVAILABLE_CLASSICVIEW"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
            return;
        }
        try {
            final Field field = gmMapDrawSettings().getClass().getField(param);
            boolean val = field.getBoolean(gmMapDrawSettings());
            field.setBoolean(gmMapDrawSettings(), !val);
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
        bMapdefinitionsChanged = true;
    }

    public void onDisplayMapSave(final ActionEvent e, final String param, final String uuid) {
        final Optional<File> selection = QFileDialog.fileWriteDialog(new File(UserSettings.getInstance().key_PATH_TOURENDIR.get()),
                "mapdefinition.xml",
                "XML-Dateien (*.xml)", ImmutableList.of("xml"), QFileDialog.requireFileAskForReplace);
        if (selection.isPresent()) {
            final String filename = selection.get().getAbsolutePath();
            try {
                MapTileProviderList.getInstance().dump(filename);
                bMapdefinitionsChanged = false;
            } catch (final Exception ex) {
                ex.printStackTrace();
                JOptionPane.showMessageDialog(this.mainMapPanel, TPStrings.get("ERROR_SAVING_TOUR"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
            }
            final int rc = JOptionPane.showOptionDialog(mainMapPanel,
                    TPStrings.get("MSG_CHANGEDMAP_USE"),
                    TPStrings.get("COMMON_MSGBOX_TITLE"),
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE,
                    TourenplanerApp.getImageIcon("help2_48.png"),
                    QDSwing.dialogOptionsYesNo(), null);
            if (rc == 0) {
                UserSettings.getInstance().key_OPTION_MAPDEFFILE.set(filename);
            }
        }
    }

    public void onOptionSelectMapdefinition(final ActionEvent e, final String param, final String uuid) {

        final Optional<File> selection = QFileDialog.fileReadDialog(new File(UserSettings.getInstance().key_PATH_TOURENDIR.get()),
                UserSettings.getInstance().key_OPTION_MAPDEFFILE.get(),
                "mapdefinition.xml",
                ImmutableList.of("xml"), QFileDialog.requireExistingFile);
        if (selection.isPresent()) {
            UserSettings.getInstance().key_OPTION_MAPDEFFILE.set(selection.get().getAbsolutePath());
            JOptionPane.showMessageDialog(this.mainMapPanel, TPStrings.get("MSG_CHANGEDMAP_RESTART"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.INFORMATION_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
        }
    }

    public void onResetMapdefinition(final ActionEvent e, final String param, final String uuid) {
        UserSettings.getInstance().key_OPTION_MAPDEFFILE.set("");
        JOptionPane.showMessageDialog(this.mainMapPanel,
                TPStrings.get("MSG_CHANGEDMAP_RESTART"),
                TPStrings.get("COMMON_MSGBOX_TITLE"),
                JOptionPane.INFORMATION_MESSAGE,
                TourenplanerApp.getImageIcon("information2_48.png"));
    }

    /**
     * Show dialog to change mapsforge rendering settings
     */
    private void onShowMapsforgeConfigDialog(final ActionEvent e, final String param, final String uuid) {
        final MapsforgeSettingsDialog dialog = new MapsforgeSettingsDialog(mainwnd,
                mapsForgeConfig,
                () -> {
                    // Reload menu
                    buildMenu();
                    mainwnd.repaint();
                }
        );
        dialog.pack();
        dialog.setVisible(true);
        dialog.pack();
    }

    /**
     * Show dialog to change mapsforge theme settings
     */
    private void onShowMapsforgeThemeSettingsDialog(final ActionEvent e, final String param, final String uuid) {
        mapsForgeConfig.currentThemeModel();
        final ThemeSettingsDialog dialog = new ThemeSettingsDialog(mainwnd, mapsForgeConfig);

        dialog.setModalityType(Dialog.ModalityType.MODELESS);
        dialog.pack();
        dialog.setVisible(true);
    }

    public void onOptionPrintmapPageorientation(final ActionEvent e, final String param, final String uuid) {
        int newMode;
        try {
            newMode = Integer.parseInt(param);
        } catch (final Exception ex) {
            ex.printStackTrace();
            return;
        }
        if (newMode == PageFormat.LANDSCAPE || newMode == PageFormat.PORTRAIT || newMode == PageFormat.REVERSE_LANDSCAPE) {
            UserSettings.getInstance().key_PRINTMAP_PAGEORIENTATION.set(newMode);
        }
    }

    public void onOptionPrintmapGreyscale(final ActionEvent e, final String param, final String uuid) {
        UserSettings.getInstance().key_PRINTMAP_GREYSCALE.set(!UserSettings.getInstance().key_PRINTMAP_GREYSCALE.getBoolean());
    }

    public void onOptionPrintmapTextsize(final ActionEvent e, final String param, final String uuid) {
        double newSize;
        try {
            newSize = Double.parseDouble(param);
        } catch (final Exception ex) {
            ex.printStackTrace();
            return;
        }
        UserSettings.getInstance().key_PRINTMAP_TEXTZOOM.set(newSize);
    }

    public void onOptionPrintmapTransparency(final ActionEvent e, final String param, final String uuid) {
        double newSize;
        try {
            newSize = Double.parseDouble(param);
        } catch (final Exception ex) {
            ex.printStackTrace();
            return;
        }

        if (0.0 <= newSize && newSize <= 1.0) {
            UserSettings.getInstance().key_PRINTMAP_TRANSPARENCY.set(newSize);
        }
    }

    public void onOptionViewMapTransparency(final ActionEvent e, final String param, final String uuid) {
        double newSize;
        try {
            newSize = Double.parseDouble(param);
        } catch (final Exception ex) {
            ex.printStackTrace();
            return;
        }
        if (0.0 <= newSize && newSize <= 1.0) {
            UserSettings.getInstance().key_VIEW_MAPTRANSPARENCY.set(newSize);
        }
        repaintActivePanel();
    }

    public void onProfileSetZeroAltitude(final ActionEvent e, final String param, final String uuid) {
        UserSettings.getInstance().key_PROFILE_SETZEROALTITUDE.invert();
        updateCheckBoxMenuStatus(uuid, UserSettings.getInstance().key_PROFILE_SETZEROALTITUDE.getBoolean());
        tabbedPane.getSelectedComponent().repaint();
    }

    public void onProfileSetShowNames(final ActionEvent e, final String param, final String uuid) {
        UserSettings.getInstance().key_PROFILE_SHOWNAMES.invert();
        updateCheckBoxMenuStatus(uuid, UserSettings.getInstance().key_PROFILE_SHOWNAMES.getBoolean());
        tabbedPane.getSelectedComponent().repaint();
    }

    public void onProfileSetShowAltitudeLines(final ActionEvent e, final String param, final String uuid) {
        UserSettings.getInstance().key_PROFILE_SHOWALTITUDELINES.invert();
        updateCheckBoxMenuStatus(uuid, UserSettings.getInstance().key_PROFILE_SHOWALTITUDELINES.getBoolean());
        tabbedPane.getSelectedComponent().repaint();
    }

    public void onProfileSetUniqueProfileScaling(final ActionEvent e, final String param, final String uuid) {
        UserSettings.getInstance().key_PROFILE_UNIFORM_STAGE_SCALING.invert();
        updateCheckBoxMenuStatus(uuid, UserSettings.getInstance().key_PROFILE_UNIFORM_STAGE_SCALING.getBoolean());
        final Component comp = tabbedPane.getSelectedComponent();
        if (comp instanceof DayPanelV2) {
        }
        comp.repaint();
    }

    public void onProfileShowDownwards(final ActionEvent e, final String param, final String uuid) {
        UserSettings.getInstance().key_PROFILE_SHOWGRADIENTDOWN.invert();
        updateCheckBoxMenuStatus(uuid, UserSettings.getInstance().key_PROFILE_SHOWGRADIENTDOWN.getBoolean());
        tabbedPane.getSelectedComponent().repaint();
    }

    public void onGPSShowEditDialog(final ActionEvent e, final String param, final String uuid) {
        UserSettings.getInstance().key_GPSDIALOG_SHOW.invert();
        updateCheckBoxMenuStatus(uuid, UserSettings.getInstance().key_GPSDIALOG_SHOW.getBoolean());
    }

    private void updateMapPanel(String tileProviderKey, IMapPanelInterface panel) {
    }
}
