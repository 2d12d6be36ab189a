package de.elbelio.tourenplaner.client;
import com.waldura.tw.DijkstraEngine;
import de.elbelio.tourenplaner.client.gui.DayPanelV2;
import de.elbelio.tourenplaner.client.gui.IMapPanelInterface;
import de.elbelio.tourenplaner.client.gui.MapPanel;
import de.elbelio.tourenplaner.client.gui.TourItemSelectDialog;
import de.elbelio.tourenplaner.client.gui.UiClick;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Pathlike;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.DayListener;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.tour.TourItem;
import de.elbelio.tourenplaner.common.util.MenuCreationHelper;
import de.elbelio.tourenplaner.common.util.QDSwing;
import de.elbelio.tourenplaner.tools.KMLTool;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JWindow;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//#####################################################################
/**
 * Root window of the application. Not to be confused with {@link Tour}.
 * Houses the tabbed pane with the map and the day panels.
 */
public class TourenplanerApp extends JWindow implements ActionListener {
    //-----------------------------------------------------------------
    private static final Logger LOG = LoggerFactory.getLogger(TourenplanerApp.class);

    public final JFrame mainwnd = new JFrame();
    private final Map<JComponent, UiClick.WithArg> menuitems = new HashMap<>();
    private final Map<String, JMenuItem> functionMenus = new HashMap<>();
    /**
     * first tab of the tabbedPane
     */
    private MapPanel mainMapPanel = null;

    /** current input-mode of the application */
    public UiState uiState = new UiState(this);


    /**
     * contains the map-tab aswell as the tabs for each {@link Day}
     */
    public JTabbedPane tabbedPane = null;
    private Tour currentTour = new Tour();
    private JComboBox<Day.SelectorItem> daySelector = null;


    private final HashMap<Integer, DayPanelV2> dayPanels = new HashMap<>();

    private final DayListener mainMapDayListener = d -> repaintActivePanel();

    private void addDayUi(Day day, Extent fallbackExtent) {
        DayPanelV2 tagespanel = new DayPanelV2(day, this);
        if (day.getTourItems().isEmpty()) {
            uiState.setAskForTourStart(true);

            Extent dayExtent = day.getExtent();
            if (dayExtent.isValid()) {
                tagespanel.mapTab.getMappanel().setZoomExtent(dayExtent);
            } else if (fallbackExtent != null && fallbackExtent.isValid()) {
                tagespanel.mapTab.getMappanel().setZoomExtent(fallbackExtent);
            } else {
                Extent currentExtent = currentDisplayedExtent();
                if (currentExtent != null && currentExtent.isValid()) {
                    tagespanel.mapTab.getMappanel().setZoomExtent(currentExtent);
                } else {
                    tagespanel.mapTab.getMappanel().setZoomExtent(getStoredOrRegionOrFallbackExtent());
                }
            }
        }

        tabbedPane.add(tagespanel.getTabTitle(), tagespanel);
        dayPanels.put(day.tour.getDays().indexOf(day), tagespanel);
        day.haveDayListener(mainMapDayListener);
        updateViewDayMenu(new MenuCreationHelper(this, menuitems, functionMenus));
    }

    Extent currentDisplayedExtent() {
        Extent initExtent = null;
        Component comp = tabbedPane.getSelectedComponent();
        if (comp instanceof IMapPanelInterface) {
            initExtent = ((IMapPanelInterface) comp).getExtent(); //use the current zoom by default
        } else if (comp instanceof DayPanelV2) {
            initExtent = ((DayPanelV2) comp).mapTab.getMappanel().getExtent();
        } else if (tabbedPane.getTabCount() > 0) {
            Component lastComp = tabbedPane.getTabComponentAt(tabbedPane.getTabCount() - 1);
            if (lastComp instanceof DayPanelV2) {
                initExtent = ((DayPanelV2) lastComp).mapTab.getMappanel().getExtent();
            } else {
                initExtent = mainMapPanel.getExtent(); //start the new day with the zoom level of the first map-panel
            }
        }
        if (initExtent == null) {
            initExtent = mainMapPanel.getExtent(); //start the new day with the zoom level of the first map-panel
        }


        return initExtent;
    }

    public void repaintActivePane() {
        tabbedPane.getSelectedComponent().repaint();
    }

    public void paintActivePanelImmediately() {
        Component component = tabbedPane.getSelectedComponent();
        if (component instanceof MapPanel) {
            MapPanel panel = (MapPanel) component;
            panel.paintImmediately(0, 0, panel.getWidth(), panel.getHeight());
        }
    }

    //-----------------------------------------------------------------
    public void onTourReverse(ActionEvent event, String param, String uuid) {
        Component selectedpane = tabbedPane.getSelectedComponent();
        currentTour.reverseTour();
        Day dayBefore = currentTour.getCurrentday();
        for (int i = 0, j = 0; i < tabbedPane.getComponentCount() && j < currentTour.getSize(); i++) {
            Component component = tabbedPane.getComponentAt(i);
            if (component instanceof DayPanelV2) {
                DayPanelV2 daypanel = (DayPanelV2) component;
                daypanel.setDay(currentTour.getDay(j));
                j++;
            }
        }

        for (int i = 0; i < currentTour.getSize(); i++) {
            updateDaypanelTitle(currentTour.getDay(i));
        }
        IMapPanelInterface panel = getActiveMapPanel();
        if (panel != null) {
            panel.repaintMap();
            updateDaypanelTitle(dayBefore);
        } else if (selectedpane instanceof DayPanelV2) {
            DayPanelV2 daypanel = (DayPanelV2) selectedpane;
            daypanel.repaint();
            updateDaypanelTitle(daypanel.getDay());
        }
        currentTour.setCurrentday(null); //this will force the currentDay to be changed
        changeCurrentDay(dayBefore);
        daySelector.repaint();
    }

    public void onTourShowGoogleEarth(ActionEvent event, String param, String uuid) {
        List<Pathlike> paths = currentTour.getPaths();
        if (paths.size() != 0) {
            try {
                File tempfile = getTempFile("elbelio_", ".kml");
                KMLTool.writeTourKML(currentTour, new FileOutputStream(tempfile), false);
                startGoogleEarth(tempfile.getAbsolutePath());
            } catch (Exception e) {
                e.printStackTrace();
                JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_SHOW_IN_GOOGLEEARTH"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
            }
        } else {
            JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_NOTOUR"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
        }
    }

    public void onDayReverse(ActionEvent event, String param, String uuid) {
        Component selectedpane = tabbedPane.getSelectedComponent();
        IMapPanelInterface panel = getActiveMapPanel();
        if (panel != null) {
            currentTour.getCurrentday().reverse();
            panel.repaintMap();
            updateDaypanelTitle(currentTour.getCurrentday());
        } else if (selectedpane instanceof DayPanelV2) {
            DayPanelV2 daypanel = (DayPanelV2) selectedpane;
            daypanel.getDay().reverse();
            daypanel.repaint();
            updateDaypanelTitle(daypanel.getDay());
        }
        daySelector.repaint();
    }

    //-----------------------------------------------------------------
    public void onDayDeleteCurrentItem(ActionEvent event, String param, String uuid) {
        tabbedPane.getSelectedComponent();
        IMapPanelInterface panel = getActiveMapPanel();

        if (panel != null) {
            Day day = currentTour.getCurrentday();
            if (day.getCur() == null) {
                JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_NO_LANDMARK_SELECTED"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
            } else {
                day.undo.observeDelta(() -> {
                    if (!day.deleteCurrentItem(uiState)) {
                        JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_LANDMARK_NOT_PARTOF_DAY"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
                    }
                });

                panel.repaintMap();
                updateDaypanelTitle(day);
            }
        }
        daySelector.repaint();
    }


    //-----------------------------------------------------------------
    public void onDaySplit(ActionEvent event, String param, String uuid) {
        IMapPanelInterface panel = getActiveMapPanel();

        if (panel != null) {
            Day oldday = currentTour.getCurrentday();
            if (oldday.getCur() == null) return;
            List<TourItem> listSelected = oldday.getItemsSharingLandmarkWithCurrent();

            //the day cannot be split at its start or end point
            for (int i = listSelected.size() - 1; i >= 0; i--) {
                TourItem touritem = listSelected.get(i);
                if (oldday.isEndpoint(touritem) || oldday.isStartpoint(touritem))
                    listSelected.remove(i);
            }

            TourItem splititem = null;

            if (listSelected.size() == 0) {
                JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_NOSPLIT_AT_ENDPOINTS"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
                return;
            } else if (listSelected.size() == 1) {
                splititem = listSelected.get(0);
            } else if (listSelected.size() > 1) {
                //let the user pick one of the selected points to serve as endpoint of the current day and startpoint for the next day
                TourItemSelectDialog selectdialog = new TourItemSelectDialog(mainwnd);
                selectdialog.setTitle(TPStrings.get("COMMON_MSGBOX_TITLE"));
                selectdialog.setPossibleLandmarks(listSelected);
                selectdialog.pack();
                selectdialog.centerWindow();
                selectdialog.setResizable(false);
                selectdialog.setModal(true);
                selectdialog.setVisible(true);
                if (selectdialog.isCancelled()) return;
                splititem = selectdialog.getSelectedItem();
            }
            Day newday = oldday.split(splititem);
            if (newday != null) {
                int index = currentTour.insertAfterCurrent(newday);
                LOG.debug("Index: {}", index);
                LOG.debug("tabbedPane.getTabCount(): {}", tabbedPane.getTabCount());
                DayPanelV2 tagespanel = new DayPanelV2(newday, this);
                if (index <= tabbedPane.getTabCount() - 2) {
                        /* The first two tabs are not day tabs */
                    tabbedPane.insertTab(tagespanel.getTabTitle(), null, tagespanel, null, index + 2);
                } else {
                    tabbedPane.add(tagespanel.getTabTitle(), tagespanel);
                }
                dayPanels.put(index, tagespanel);
                changeCurrentDay(newday);
            }
            panel.repaintMap();
            currentTour.recalcTour(false);
            resetTabTitles();
        }
    }


    public DijkstraEngine.DjkMode currenRoutingMode() {
        if (!uiState.isInsertQdtp() && uiState.isInsertBrouter()) {
            return DijkstraEngine.DjkMode.external;
        } else {
            return UserSettings.getInstance().key_ROUTING_MODE.getMode();
        }
    }

    //-----------------------------------------------------------------
    public void onDayCopy(ActionEvent event, String param, String uuid) {
        IMapPanelInterface panel = getActiveMapPanel();

        if (panel != null) {
            Day oldday = currentTour.getCurrentday();
            Day newday = new Day(currentTour, this);

            int index = currentTour.insertAfterCurrent(newday);

            for (int i = 0; i < oldday.getTourItems().size(); i++)
                newday.getTourItems().add(new TourItem(oldday.getTourItems().get(i), 0, 0));
            newday.makeInteractive();
            newday.recalc.nowOrLater();
            currentTour.setCurrentday(newday);
            DayPanelV2 tagespanel = new DayPanelV2(newday, this);

            if (index <= tabbedPane.getTabCount() - 2)
                /* The first two tabs are not day tabs */
                tabbedPane.insertTab(tagespanel.getTabTitle(), null, tagespanel, null, index + 2);
            else
                tabbedPane.add(tagespanel.getTabTitle(), tagespanel);

            dayPanels.put(index, tagespanel);


            rebuildDaySelector(index);
            panel.repaintMap();
            currentTour.recalcTour(false);
            resetTabTitles();
        }
    }


    // ---------------------------------------------------------------
    public void rebuildDaySelector(int selectedIndex) {
        int days = currentTour.getSize();
        selectedIndex = Math.max(0, Math.min(days - 1, selectedIndex));

        daySelector.removeActionListener(this);
        boolean needRebuild = false;
        if (days == daySelector.getItemCount()) {
            for (int i = 0; i < days; i++) {
                Day day = currentTour.getDay(i);
                if (daySelector.getItemAt(i) != day.selectorItem) {
                    needRebuild = true;
                    break;
                }
            }
        } else {
            needRebuild = true;
        }

        if (needRebuild) {
            removeAllDaySelectorItems();

            for (int i = 0; i < days; i++)
                daySelector.addItem(currentTour.getDay(i).selectorItem);
        }

        if (daySelector.getSelectedIndex() != selectedIndex)
            daySelector.setSelectedIndex(selectedIndex);
        daySelector.addActionListener(this);
    }

    private void removeAllDaySelectorItems() {
        if (daySelector == null) return;
        daySelector.removeAllItems();     //remove remaining items one by one until the combo box is empty
        while (daySelector.getItemCount() > 0)
            for (int i = daySelector.getItemCount() - 1; i >= 0; i--)
                daySelector.removeItemAt(i);
    }

    //---------------------------------------------------------------
    public void resetTabTitles() {
        for (int i = 0; i < currentTour.getSize(); i++) {
            Day day = currentTour.getDay(i);
            updateDaypanelTitle(day);
        }
    }

    //-----------------------------------------------------------------

    public void onDayMergeBefore(ActionEvent event, String param, String uuid) {
        IMapPanelInterface panel = getActiveMapPanel();
        if (panel == null) return;

        Day currentday = currentTour.getCurrentday();
        int dayintour = currentday.getDaynumber();
        Day previousday;
        if (dayintour != 0) previousday = currentTour.getDay(dayintour - 1);
        else return;
        if (previousday == null) {
            JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_NO_PREVIOUS_DAY"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
            return;
        }

        if (currentday.getTourItems().size() == 0) {
            JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_CURRENT_DAY_EMPTY"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
            return;
        }
        if (previousday.getTourItems().size() == 0) {
            JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_PREVIOUS_DAY_EMPTY"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
            return;
        }

        //the start of the current day must be the end of the previous day
        TourItem lastOfCurrent = currentday.getStart();
        TourItem firstOfnext = previousday.getTourItems().get(previousday.getTourItems().size() - 1);

        if (lastOfCurrent.getLandmark().getId() != firstOfnext.getLandmark().getId()) {
            JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_ENDPOINT_MUST_FIT"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
            return;
        }

        for (int i = 1; i < currentday.getTourItems().size(); i++) {
            previousday.getTourItems().add(currentday.getTourItems().get(i));
            previousday.recalc.nowOrLater();
        }

        deleteDay(currentday);
    }

    //-----------------------------------------------------------------
    public void onDayMerge(ActionEvent event, String param, String uuid) {
        IMapPanelInterface panel = getActiveMapPanel();
        if (panel == null) return;

        Day currentday = currentTour.getCurrentday();
        int dayintour = currentday.getDaynumber();
        Day nextday;
        nextday = currentTour.getDay(dayintour + 1);

        if (nextday == null) {
            JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_NO_NEXT_DAY"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
            return;
        }

        if (currentday.getTourItems().size() == 0) {
            JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_CURRENT_DAY_EMPTY"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
            return;
        }
        if (nextday.getTourItems().size() == 0) {
            JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_NEXT_DAY_EMPTY"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
            return;
        }

        //the end of the current day must be the start of the next day
        TourItem lastOfCurrent = currentday.getTourItems().get(currentday.getTourItems().size() - 1);
        TourItem firstOfnext = nextday.getStart();

        if (lastOfCurrent.getLandmark().getId() != firstOfnext.getLandmark().getId()) {
            JOptionPane.showMessageDialog(mainMapPanel, TPStrings.get("ERROR_STARTPOINT_MUST_FIT"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
            return;
        }

        for (int i = 1; i < nextday.getTourItems().size(); i++) {
            currentday.getTourItems().add(nextday.getTourItems().get(i));
            currentday.recalc.nowOrLater();
        }

        deleteDay(nextday);
    }

    //-----------------------------------------------------------------
    public void onDayShiftPrev(ActionEvent event, String param, String uuid) {
        Day currentday = currentTour.getCurrentday();

        int dayintour = currentday.getDaynumber();
        if (dayintour == 0) return;

        if (currentTour.shiftDayPrev(dayintour)) {
            int iCurrentDayTabIndex = dayintour + 2;
            int iCurrentSelectedTabIndex = tabbedPane.getSelectedIndex();

            //-----------------------------------------------------
            Component shiftPane = tabbedPane.getComponentAt(iCurrentDayTabIndex);
            Component prevPane = tabbedPane.getComponentAt(iCurrentDayTabIndex - 1);

            tabbedPane.remove(prevPane);
            tabbedPane.remove(shiftPane);

            insertDayPanelAt(iCurrentDayTabIndex - 1, (DayPanelV2) shiftPane);
            insertDayPanelAt(iCurrentDayTabIndex, (DayPanelV2) prevPane);

            rebuildDaySelector(daySelector.getSelectedIndex() - 1);

            if (iCurrentSelectedTabIndex > 1) tabbedPane.setSelectedIndex(iCurrentDayTabIndex - 1);
        }
    }

    //-----------------------------------------------------------------
    public void onDayShiftNext(ActionEvent event, String param, String uuid) {
        Day currentday = currentTour.getCurrentday();

        int dayintour = currentday.getDaynumber();
        if (dayintour == currentTour.getSize() - 1) return;

        if (currentTour.shiftDayNext(dayintour)) {
            int iCurrentDayTabIndex = dayintour + 2;
            int iCurrentSelectedTabIndex = tabbedPane.getSelectedIndex();

            //-----------------------------------------------------
            Component shiftPane = tabbedPane.getComponentAt(iCurrentDayTabIndex);
            Component nextPane = tabbedPane.getComponentAt(iCurrentDayTabIndex + 1);

            tabbedPane.remove(nextPane);
            tabbedPane.remove(shiftPane);

            insertDayPanelAt(iCurrentDayTabIndex, (DayPanelV2) nextPane);
            insertDayPanelAt(iCurrentDayTabIndex + 1, (DayPanelV2) shiftPane);

            rebuildDaySelector(daySelector.getSelectedIndex() + 1);
            if (iCurrentSelectedTabIndex > 1) tabbedPane.setSelectedIndex(iCurrentDayTabIndex + 1);
        }
    }

    private void insertDayPanelAt(int idx, DayPanelV2 pane) {
        DayPanelV2 tagespanel = new DayPanelV2(pane.getDay(), this);
        tabbedPane.insertTab(tagespanel.getTabTitle(), null, tagespanel, null, idx);
        replaceInDayPanels(dayPanels, pane, tagespanel);
    }

    private void replaceInDayPanels(HashMap<Integer, DayPanelV2> dayPanels, DayPanelV2 oldPanel, DayPanelV2 newPanel) {
        Integer key = dayPanels.entrySet().stream().filter(entry -> entry.getValue() == oldPanel).map(entry -> entry.getKey()).findFirst().orElse(null);
        if (key != null) {
            dayPanels.put(key, newPanel);
        }
    }


    //-----------------------------------------------------------------
    public void onDayDelete(ActionEvent event, String param, String uuid) {
        if (!"quiet".equals(param) && currentTour.getCurrentday().getTourItems().size() > 0) {
            int rc = JOptionPane.showOptionDialog(mainMapPanel, TPStrings.get("MENU_DAY_RESET_ASK"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, TourenplanerApp.getImageIcon("help2_48.png"), QDSwing.dialogOptionsYesNo(), null);
            if (rc == JOptionPane.NO_OPTION) return;
        }

        IMapPanelInterface panel = getActiveMapPanel();
        if (panel == null) {
            return;
        }

        Day currentday = currentTour.getCurrentday();

        if (currentTour.getSize() == 1) { //the only day is reset instead of deleted
            onDayReset(event, "quiet", null);
        } else {
            deleteDay(currentday);
        }

        updateSelmodeButtons();
    }

    private void deleteDay(Day day) {
        currentTour.removeDay(day);
        currentTour.recalcTour(false);
        for (int i = 0; i < tabbedPane.getTabCount(); i++) {
            Component comp = tabbedPane.getComponentAt(i);
            if (comp instanceof DayPanelV2) {
                DayPanelV2 daypanel = (DayPanelV2) comp;
                if (daypanel.getDay() == day) {
                    tabbedPane.remove(daypanel);
                }
            }
        }

        daySelector.removeItem(day);
        updateDaypanelTitle(null);

        updateSelmodeButtons();
    }


}

//#####################################################################
