package de.elbelio.tourenplaner.client;
import de.elbelio.tourenplaner.client.data.TourenplanerDataSource;
import de.elbelio.tourenplaner.client.gui.AuthorSelectDialog;
import de.elbelio.tourenplaner.client.gui.DayPanelV2;
import de.elbelio.tourenplaner.client.gui.IMapPanelInterface;
import de.elbelio.tourenplaner.client.gui.MapPanel;
import de.elbelio.tourenplaner.client.gui.SelectImportVersionDialog;
import de.elbelio.tourenplaner.client.gui.TourPanel;
import de.elbelio.tourenplaner.client.gui.UiClick;
import de.elbelio.tourenplaner.client.gui.ValueInputDialog;
import de.elbelio.tourenplaner.client.gui.brouter.BrouterEmbedding;
import de.elbelio.tourenplaner.client.qdservice.ListenInfo;
import de.elbelio.tourenplaner.client.qdservice.QdServiceClient;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Pathlike;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.tour.TourItem;
import de.elbelio.tourenplaner.common.util.MenuCreationHelper;
import de.elbelio.tourenplaner.common.util.Nullsafe;
import de.elbelio.tourenplaner.common.util.QDSwing;
import de.elbelio.tourenplaner.tools.KMLTool;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JWindow;

public class TourenplanerApp
  extends JWindow
  implements ActionListener {

  public final JFrame mainwnd = new JFrame();
  private JMenu highlightColsMenu = null;
  private JMenu highlightColsPopupMenu = null;

  private final Map<JComponent, UiClick.WithArg> menuitems =
    new HashMap<JComponent, UiClick.WithArg>();
  private final Map<String, JMenuItem> functionMenus =
    new HashMap<String, JMenuItem>();

  private MapPanel mainMapPanel = null;
  public UiState uiState = new UiState(this);
  public JTabbedPane tabbedPane = null;
  private Tour currentTour = new Tour();
  private JComboBox<Day.SelectorItem> daySelector = null;

  TourenplanerDataSource datasource = null;
  private FeedbackClient.LoginData elbelioUser = null;
  private List<ListenInfo> qdListen = null;
  private SelectImportVersionDialog selectImportVersionDialog = null;

  private static final Set<Long> highlightCols  = new HashSet<>();
  private static final Set<Long> myClimbedCols  = new HashSet<>();
  private static boolean notClimbed = false;
  private static String fromDate = null;
  private static String toDate = null;

  public void onDayReset(final ActionEvent event, final String param, final String uuid) {
    if (!"quiet".equals(param) && (currentTour.getCurrentday().getTourItems().size() > 0)) {
      final int rc = JOptionPane.showOptionDialog(mainMapPanel, TPStrings.get("MENU_DAY_RESET_ASK"),
                                                  TPStrings.get("COMMON_MSGBOX_TITLE"),
                                                  JOptionPane.YES_NO_OPTION,
                                                  JOptionPane.QUESTION_MESSAGE,
                                                  getImageIcon("help2_48.png"),
                                                  QDSwing.dialogOptionsYesNo(), null);
      if (rc == JOptionPane.NO_OPTION) {
        return;
      }
    }
    final Day currentDay = currentTour.getCurrentday();
    currentDay.reset();
    repaintActivePanel();
    currentTour.recalcTour(false);
    updateDaypanelTitle(currentDay);
    updateSelmodeButtons();
  }

  public void onDayShwoGoogleEarth(final ActionEvent event, final String param, final String uuid) {
    final Day currentDay = currentTour.getCurrentday();
    final List<Pathlike> paths = new ArrayList<>();
    currentDay.getPaths(paths);

    if (paths.size() != 0) {
      try {
        final File tempfile = getTempFile("elbelio_", ".kml");
        KMLTool.writeDayKML(currentTour, currentDay, new FileOutputStream(tempfile), null, null);
        TourenplanerApp.startGoogleEarth(tempfile.getAbsolutePath());
      } catch (final Exception e) {
        e.printStackTrace();
        JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_SHOW_IN_GOOGLEEARTH"),
                                      TPStrings.get("COMMON_MSGBOX_TITLE"),
                                      JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
      }
    } else {
      JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_NOTOUR"), TPStrings.get("COMMON_MSGBOX_TITLE"),
                                    JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
    }
  }

  public void onChangeDay(final ActionEvent event, final String param, final String uuid) {
    Day newcurrentDay;
    if ("READ_DAYSELECTOR".equals(param)) {
      newcurrentDay = Nullsafe.mappedOrNull(
        (Day.SelectorItem) daySelector.getSelectedItem(),
        Day.SelectorItem::day);
    } else {
      final int iDay = intFromStringArg(param, 0);
      newcurrentDay = currentTour.getDay(iDay);
    }
    if (newcurrentDay != null && newcurrentDay.isInteractive()) {
      onChangeDay(newcurrentDay);
    }
  }

  private void onChangeDay(final Day newcurrentDay) {
    changeCurrentDay(newcurrentDay);
    final IMapPanelInterface activeMapPanel = getActiveMapPanel();
    if (activeMapPanel != null && newcurrentDay != null) {
      activeMapPanel.zoomOrPan(newcurrentDay.getExtent(), false, false, true);
    }
    updateViewDayMenu(new MenuCreationHelper(this, menuitems, functionMenus));
    if (activeMapPanel != null) {
      activeMapPanel.repaintMap();
    }
  }

  private void changeCurrentDay(final Day newcurrentDay) {
    if (currentTour.getCurrentday() != newcurrentDay) {
      final int iDay = currentTour.getDays().indexOf(newcurrentDay);
      currentTour.setCurrentday(newcurrentDay);
      final Component comp = tabbedPane.getSelectedComponent();
      if (comp instanceof DayPanelV2) {
        tabbedPane.setSelectedIndex(iDay + 2);
      } else {
        comp.repaint();
      }
      updateUndoButtons();
      rebuildDaySelector(iDay);
    }
  }

  public void updateDaypanelTitle(final Day day) {
    for (int i = 0; i < tabbedPane.getTabCount(); i++) {
      final Component comp = tabbedPane.getComponentAt(i);
      if (comp instanceof DayPanelV2) {
        final DayPanelV2 daypanel = (DayPanelV2) comp;
        if (day == null || daypanel.getDay() == day) {
          tabbedPane.setTitleAt(i, daypanel.getTabTitle());
        }
      } else if (comp instanceof TourPanel) {
        final TourPanel tourpanel = (TourPanel) comp;
        tabbedPane.setTitleAt(i, tourpanel.getTabTitle());
      }
    }
    daySelector.repaint();
  }

  public void onUndo(final ActionEvent event, final String param, final String uuid) {
    getUndo().undo();
    updateUndoButtons();
    if (!getUndo().hasUndo()) {
      getCurrentTour().clearModified();
    }
  }

  public void onRedo(final ActionEvent event, final String param, final String uuid) {
    getUndo().redo();
    updateUndoButtons();
  }

  public void onInsertModeBefore(final ActionEvent event, final String param, final String uuid) {
    final UiState.Insertmode insertmode = uiState.getButtonInsertMode();
    if (insertmode == UiState.Insertmode.INSERT_BEFORE) {
      uiState.setInsertmode(UiState.Insertmode.INSERT_NONE);
    } else {
      uiState.setInsertmode(UiState.Insertmode.INSERT_BEFORE);
    }
    updateSelmodeButtons();
  }

  public void onInsertModeNone(final ActionEvent event, final String param, final String uuid) {
    uiState.setInsertmode(UiState.Insertmode.INSERT_NONE);
    updateSelmodeButtons();
  }

  public void onInsertModeAfter(final ActionEvent event, final String param, final String uuid) {
    final UiState.Insertmode insertmode = uiState.getButtonInsertMode();
    if (insertmode == UiState.Insertmode.INSERT_AFTER) {
      uiState.setInsertmode(UiState.Insertmode.INSERT_NONE);
    } else {
      uiState.setInsertmode(UiState.Insertmode.INSERT_AFTER);
    }
    updateSelmodeButtons();
  }

  public void onInsertModePath(final ActionEvent event, final String param, final String uuid) {
    uiState.setInsertmode(UiState.Insertmode.SELECT_PATH);
    updateSelmodeButtons();
  }

  public void onInsertCustomLandmark(final ActionEvent event, final String param, final String uuid) {
    uiState.setInsertCustom("enable".equals(param) || !uiState.isInsertCustom());
    uiState.setInsertBrouter(uiState.isInsertBrouter() && uiState.isInsertCustom());
    if (!uiState.isInsertCustom()) {
      uiState.setInsertQdtp(true);
    }
    updateSelmodeButtons();
  }

  public void onInsertBrouter(final ActionEvent event, final String param, final String uuid) {
    if (!uiState.isInsertBrouter() || !"enable".equals(param)) {
      final boolean stateAfter = !uiState.isInsertBrouter();
      uiState.setInsertBrouter(stateAfter);
      uiState.setInsertCustom(stateAfter);
      if (stateAfter) {
        BrouterEmbedding.defaultInstance().checkLoadedFromState(this, TourenplanerEngine.getInstance(), false);
      } else {
        uiState.setInsertQdtp(true);
      }
      updateSelmodeButtons();
    }
  }

  public void onInsertQdtp(final ActionEvent event, final String param, final String uuid) {
    uiState.setInsertQdtp(!uiState.isInsertQdtp());
    if (!uiState.isInsertQdtp() && !uiState.isInsertQdtp() && !uiState.isInsertCustom()) {
      uiState.setInsertBrouter(true);
      uiState.setInsertCustom(true);
    }
    updateSelmodeButtons();
  }

  // Text display bits: 0x10 places, 1 passes, 0x100 crossings
  public void onTextDisplayOrt(final ActionEvent event, final String param, final String uuid) {
    int iMode = uiState.drawsettings.getTextDisplayMode();
    if ((iMode & 0x10) > 0) {
      iMode &= ~0x10;
    } else {
      iMode |= 0x10;
    }
    uiState.drawsettings.setTextDisplayMode(iMode);
    updateCheckBoxMenuStatus(uuid,
                             (uiState.drawsettings.getTextDisplayMode() & 0x10) != 0);
    UserSettings.getInstance().key_VIEW_TEXTORTE
      .set(((uiState.drawsettings.getTextDisplayMode() & 0x10) != 0));
    mainMapPanel.repaintMap();
  }

  public void onTextDisplayPass(final ActionEvent event, final String param, final String uuid) {
    int iMode = uiState.drawsettings.getTextDisplayMode();
    if ((iMode & 1) > 0) {
      iMode &= ~1;
    } else {
      iMode |= 1;
    }
    uiState.drawsettings.setTextDisplayMode(iMode);
    updateCheckBoxMenuStatus(uuid,
                             (uiState.drawsettings.getTextDisplayMode() & 1) != 0);
    UserSettings.getInstance().key_VIEW_TEXTPAESSE
      .set(((uiState.drawsettings.getTextDisplayMode() & 1) != 0));
    mainMapPanel.repaintMap();
  }

  public void onTextDisplayKreuzung(final ActionEvent event, final String param, final String uuid) {
    handleTextDisplayCrossings();
    updateCheckBoxMenuStatus(uuid,
                             (uiState.drawsettings.getTextDisplayMode() & 0x100) != 0);
    UserSettings.getInstance().key_VIEW_KREUZUNGEN
      .set(((uiState.drawsettings.getTextDisplayMode() & 0x100) != 0));
  }

  private void handleTextDisplayCrossings() {
    int iMode = uiState.drawsettings.getTextDisplayMode();
    if ((iMode & 0x100) > 0) {
      iMode &= ~0x100;
    } else {
      iMode |= 0x100;
    }
    uiState.drawsettings.setTextDisplayMode(iMode);
    repaintActivePanel();
  }

  public void onTextDisplayRegion(final ActionEvent event, final String param, final String uuid) {
    uiState.drawsettings.setTextDisplayRegion(!uiState.drawsettings.isTextDisplayRegion());
    updateCheckBoxMenuStatus(uuid, uiState.drawsettings.isTextDisplayRegion());
    UserSettings.getInstance().key_VIEW_REGIONEN.set(uiState.drawsettings.isTextDisplayRegion());
    mainMapPanel.repaintMap();
  }

  public void onTagLandmark(final ActionEvent event, final String param, final String uuid) {
    final Landmark currentitem = uiState.landmarkForNonRouting();
    if (currentitem == null) {
      JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_NOLANDMARKSELECTED"),
                                    TPStrings.get("COMMON_MSGBOX_TITLE"),
                                    JOptionPane.WARNING_MESSAGE,
                                    getImageIcon("information2_48.png"));
      return;
    }
    if (uiState.taggedLandmarks.indexOf(currentitem) == -1) {
      uiState.taggedLandmarks.add(currentitem);
    } else {
      uiState.taggedLandmarks.remove(currentitem);
    }
    repaintActivePanel();
  }

  private TourItem checkValidTourItem(final Point screenPos) {
    return getCurrentTour().findTourItem(mainMapPanel, screenPos);
  }

  public void onUntagAllLandmarks(final ActionEvent event, final String param, final String uuid) {
    uiState.taggedLandmarks.clear();
    repaintActivePanel();
  }

  public void onShowAllLandmarks(final ActionEvent event, final String param, final String uuid) {
    uiState.drawsettings.setConnectionStateMode(1 + 16);
    updateRadioButtonMenuStatus(uuid);
    repaintActivePanel();
  }

  public void onShowConnectedLandmarks(final ActionEvent event, final String param, final String uuid) {
    uiState.drawsettings.setConnectionStateMode(1);
    updateRadioButtonMenuStatus(uuid);
    repaintActivePanel();
  }

  public void onShowNotConnectedLandmarks(final ActionEvent event, final String param, final String uuid) {
    uiState.drawsettings.setConnectionStateMode(16);
    updateRadioButtonMenuStatus(uuid);
    repaintActivePanel();
  }

  public void onShowNoAltitudeLandmarks(final ActionEvent event, final String param, final String uuid) {
    uiState.drawsettings.setConnectionStateMode(256);
    updateRadioButtonMenuStatus(uuid);
    repaintActivePanel();
  }

  public HashSet<Pathlike> hsPathsInRadius = new HashSet<>();

  public void onTextHighlightPath(final ActionEvent event, final String param, final String uuid) {
    final int mode = Integer.parseInt(param);
    if (mode == 8 || mode == 9) {
      if (selectImportVersionDialog == null) {
        selectImportVersionDialog =
          new SelectImportVersionDialog(mainwnd, mode == 8);
      }
      selectImportVersionDialog.pack();
      selectImportVersionDialog.setModal(false);
      selectImportVersionDialog.setVisible(true);

    } else
      // Select author
      if (mode == 6) {
        final AuthorSelectDialog dialog =
          new AuthorSelectDialog(mainwnd, uiState.drawsettings.getMarkAuthor(), datasource);
        dialog.setVisible(true);
        if (dialog.selectedAuthor != null) {
          uiState.drawsettings.setMarkAuthor(dialog.selectedAuthor);
          UserSettings.getInstance().key_VIEW_HIGHLIGHTPATHS_AUTHOR.set(dialog.selectedAuthor);
        }
      } else
        // Radius um den ausgewählten Ort
        if (mode == 10) {
          if (uiState.landmarkForNonRouting() != null) {
            final ValueInputDialog dialog =
              new ValueInputDialog(mainwnd, "DLG_VALUEINPUT_MARKRADIUS_HEADER",
                                   "DLG_VALUEINPUT_MARKRADIUS", "km",
                                   2,
                                   20.0);
            dialog.setVisible(true);
            double newVal = -1;
            if (dialog.pressedOK) {
              try {
                newVal = Double.parseDouble(dialog.val.replace(',', '.'));
              } catch (final Exception e) {
                newVal = -1;
              }
            }
            if (newVal > 0 && newVal < 100) {
              hsPathsInRadius =
                TourenplanerEngine.getLoadedMaps().getPathsInRadius(uiState.landmarkForNonRouting(), newVal);
            } else {
              JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("DLG_VALUEINPUT_MARKRADIUS_ERROR"),
                                            TPStrings.get("COMMON_MSGBOX_TITLE"),
                                            JOptionPane.WARNING_MESSAGE,
                                            getImageIcon("information2_48.png"));
            }
          } else {
            JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_NO_LANDMARK_SELECTED"),
                                          TPStrings.get("COMMON_MSGBOX_TITLE"),
                                          JOptionPane.WARNING_MESSAGE,
                                          getImageIcon("information2_48.png"));
            hsPathsInRadius = new HashSet<>();
          }
        }
    UserSettings.getInstance().key_VIEW_HIGHLIGHTPATHS.set(mode);
    uiState.drawsettings.setMarkPathMode(mode);
    repaintActivePanel();
  }

  public void onHighlightPathSuppressOther(final ActionEvent event, final String param, final String uuid) {
    uiState.drawsettings.invertSuppressNonHighlightedPaths();
    updateCheckBoxMenuStatus(uuid, uiState.drawsettings.isSuppressNonHighlightedPaths());
    UserSettings.getInstance().key_VIEW_HIGHLIGHTPATHS_SUPPRESS
      .set(uiState.drawsettings.isSuppressNonHighlightedPaths());
    repaintActivePanel();
  }

  public void onDisabled(final ActionEvent event, final String param, final String uuid) {
  }

  public void onHighlightCol(final ActionEvent event, final String param, final String uuid) {
    if (getColsOfList(param)) {
      repaintActivePanel();
    }
  }
  
  private boolean getColsOfList(final String param) {
    return getColsOfList(Long.parseLong(param));
  }

  private boolean getColsOfList(long listId) {
    if (testLogin()) {
      fillCimbedCols(listId);

      if (listId >= 0 || listId == -2) {
        final Collection<Long> cols = getColList(listId);
        if (cols != null) {
          highlightCols.clear();
          highlightCols.addAll(cols);
          notClimbed = listId == -2;
          UserSettings.getInstance().key_HIGHLIGHT_COLS_LISTID.set(listId);
          return true;
        }
      }
    }
    return false;
  }

  private void fillCimbedCols(final long listId) {
    final ListenInfo info = getListInfo(listId);
    if (info != null) {
      fillClimbedCols(info.getFrom(), info.getTo());
    } else {
      fillClimbedCols(null, null);
    }
  }

  private ListenInfo getListInfo(final long listId) {
    if (qdListen != null) {
      return qdListen.stream().filter(entry -> entry.getId() == listId).findFirst().orElse(null);
    }
    return null;
  }

  @SuppressWarnings("boxing")
  private Collection<Long> getColList(long listId) {
    if (listId > 0) {
      return QdServiceClient.getPaesse(elbelioUser.userId, listId);
    }
    if (listId == 0 || listId == -2) {
      return myClimbedCols;
    }
    return null;
  }

  @SuppressWarnings("boxing")
  private void fillClimbedCols(final String from, final String to) {
    resetMyClimbedCols(from, to);
    if (myClimbedCols == null || myClimbedCols.isEmpty()) {
      final List<Long> cols = QdServiceClient.getBefahrungen(elbelioUser.userId, from, to);
      if (cols != null) {
        myClimbedCols.addAll(cols);
        fromDate = from;
        toDate = to;
      }
    }
  }

  private void resetMyClimbedCols(final String from, final String to) {
    if ((from != null && !from.equals(fromDate)) || (from == null && fromDate != null)
        || (to != null && !to.equals(toDate)) || (to == null && toDate != null)) {
      myClimbedCols.clear();
    }
  }

  public void onHighlightNoCols(final ActionEvent event, final String param, final String uuid) {
    highlightCols.clear();
    notClimbed = false;
    repaintActivePanel();
    UserSettings.getInstance().key_HIGHLIGHT_COLS_LISTID.set(-1L);
  }

  public void onExcludeDoneCols(final ActionEvent event, final String param, final String uuid) {
    UserSettings.getInstance().key_EXCLUDE_COLS_ACTIVE.invert();
    highlightCols.clear();
    rebuildHighlightColsMenu(event, param, uuid);
    repaintActivePanel();
  }

  public void onHighlightColsActivate(final ActionEvent event, final String param, final String uuid) {
    UserSettings.getInstance().key_HIGHLIGHT_COLS_ACTIVE.invert();
    highlightCols.clear();
    rebuildHighlightColsMenu(event, param, uuid);
    repaintActivePanel();
  }

  private void rebuildHighlightColsMenu(final ActionEvent event, final String param, final String uuid) {
    qdListen = null;
    buildViewHighlightColsMenu(new MenuCreationHelper(this, menuitems, functionMenus), highlightColsMenu);
    buildViewHighlightColsMenu(new MenuCreationHelper(this, menuitems, functionMenus),
                               highlightColsPopupMenu);
  }

  public void onHighlightColsLogin(final ActionEvent event, final String param, final String uuid) {
    if (testLogin()) {
      rebuildHighlightColsMenu(event, param, uuid);
    }
  }

  public void onHighlightColsUpdate(final ActionEvent event, final String param, final String uuid) {
    if (testLogin()) {
      myClimbedCols.clear();
      if (getColsOfList(UserSettings.getInstance().key_HIGHLIGHT_COLS_LISTID.getLong())) {
        repaintActivePanel();
      }
    }
  }

  public void onHighlightColsTransparency(final ActionEvent event, final String param, final String uuid) {
    final double factor = UserSettings.getInstance().key_HIGHLIGHT_COLS_TRANSPARENCY.get();
    final ValueInputDialog dialog = new ValueInputDialog(mainwnd,
                                                         "DLG_HIGHLIGHT_COL_TANSPARENCY",
                                                         "DLG_HIGHLIGHT_COL_TANSPARENCY_FACTOR", "",
                                                         2, factor);
    dialog.setVisible(true);
    if (dialog.pressedOK) {
      try {
        final Double newFactor = Double.parseDouble(dialog.val.replace(",", "."));
        if (newFactor.doubleValue() != factor) {
          UserSettings.getInstance().key_HIGHLIGHT_COLS_TRANSPARENCY.set(newFactor);
          Landmark.createHightĺightTransparency(newFactor.floatValue());
          repaintActivePanel();
        }
      } catch (NumberFormatException e) {}
    }
  }
}
