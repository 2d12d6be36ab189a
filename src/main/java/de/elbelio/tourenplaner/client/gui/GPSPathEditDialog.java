package de.elbelio.tourenplaner.client.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.client.gui.dialog.PathProfileEditDialog;
import de.elbelio.tourenplaner.common.geom.DouglasPeucker;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Ort;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Pathlike;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.tour.Profile;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;
import de.elbelio.tourenplaner.common.util.HourglassReset;
import de.elbelio.tourenplaner.common.util.OsCompatibility;
import de.elbelio.tourenplaner.common.util.OtherUtils;
import de.elbelio.tourenplaner.common.util.QDSwing;
import de.elbelio.tourenplaner.dataimport.ImportedData;
import de.elbelio.tourenplaner.dataimport.ImportedPath;
import de.elbelio.tourenplaner.tools.KMLTool;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GPSPathEditDialog extends JDialog implements ActionListener
{
  private static final long                   serialVersionUID = -1L;
  private static final Logger                 LOG              = LoggerFactory
                                                                   .getLogger(GPSPathEditDialog.class);

  private JPanel                              contentPane;
  private JList<String>                       listPaths;
  private JList<String>                       listWaypoints;
  private JLabel                              lblDistNext;
  private JLabel                              lblDistPrevious;
  private JLabel                              lblStartpunkt;
  private JLabel                              lblEndpunkt;
  private JLabel                              lblAnzahlPunkte;
  private JLabel                              lblAnzahlPunkteKm;
  private JComboBox<String>                   comboAutor;
  private JLabel                              lblAutor;
  private JLabel                              lblHoehenInfos;
  private JLabel                              lblListPaths;
  private JPanel                              panelStatus;
  private JPanel                              panelBase;
  private JPanel                              panelMenu;
  private JPanel                              panelStatusStartpoint;
  private JPanel                              panelStatusEndpoint;
  private JPanel                              panelStatusResolution;
  private JPanel                              panelStatusAbstandPrev;
  private JPanel                              panelStatusAbstandNext;
  private JPanel                              panelStatusHoehenInfos;
  private JPanel                              panelForExistingProfile;
  private JScrollPane                         scrollExistingProfilePane;
  private ProfilePanel                        existingProfilePanel;
  private Profile                             existingProfile;
  private JPanel                              panelForProfile;
  private JLabel                              lblStatus;
  private JPanel                              panelStatus2;
  private JPanel                              panelStatusSteps;
  private JLabel                              lblStatusSteps;
  private JScrollPane                         scrollListPath;
  private JCheckBox                           chkWegpunkteInDerNaehe;
  private boolean                             showWegpunkteInDerNaehe = false;
  private JScrollPane                         scrollProfilePane;
  private ProfilePanel                        profilePanel;
  private Profile                             profile;
  private Frame                               dlgOwner;

  JCheckBoxMenuItem                           menuSuppressCurrentPath;
  JCheckBoxMenuItem                           menuShowImportedPaths;
  JCheckBoxMenuItem                           menuShowFollowingImportedPaths;
  JCheckBoxMenuItem                           menuMarkExisting;
  JCheckBoxMenuItem                           menuMarkOnlyOneExisting;
  JCheckBoxMenuItem                           menuMarkAllExisting;
  private Font                                regularFont;
  private List<String[]>                      autoren          = new ArrayList<>();
  private final HashMap<JMenuItem, UiClick.WithArg> menuitems        = new HashMap<>();
  private ImportedData                        data;
  List<Landmark>                              waypoints        = new ArrayList<>();
  final DecimalFormat                         fmtDistance      = new DecimalFormat(
                                                                   "###,##0.00");

  public static GPSPathEditDialog             currentinstance  = null;
  Pathlike                                    lastZoomedPath   = null;

  public GPSPathEditDialog(Frame owner)
  {
    super(owner);
    $$$setupUI$$$();
    if (UserSettings.getInstance().key_GPSDIALOG_SHOWLANDMARKS.getBoolean())
    {
      this.showWegpunkteInDerNaehe = true;
      chkWegpunkteInDerNaehe.setSelected(true);
    }
    this.setLocation(
        (int) UserSettings.getInstance().key_GPSDIALOG_XPOS.getLong(),
        (int) UserSettings.getInstance().key_GPSDIALOG_YPOS.getLong());

    dlgOwner = owner;
    this.regularFont = lblStartpunkt.getFont();

    currentinstance = this;
    setContentPane(contentPane);
    setModal(true);

    // Fenster-Ausmaße:
    String s = UserSettings.getInstance().key_POSITION_GPSDIALOG.get();
    if (OtherUtils.isValid(s))
    {
      try
      {
        StringTokenizer tok = new StringTokenizer(s, " ");
        int x = Integer.parseInt(tok.nextToken());
        int y = Integer.parseInt(tok.nextToken());
        int width = Integer.parseInt(tok.nextToken());
        int height = Integer.parseInt(tok.nextToken());
        this.setBounds(x, y, width, height);
      }
      catch (Exception e)
      {
      }
    }

    data = TourenplanerApp.getApplicationInstance().importeddata;
    data.eliminateDuplicatePoints();
    
    buildMenu();

    profile = new Profile();
    profilePanel = new ProfilePanel();
    profilePanel.setProfile(profile);
    profilePanel.forceShowNoNames();

    scrollProfilePane = new JScrollPane(profilePanel,
        JScrollPane.VERTICAL_SCROLLBAR_NEVER,
        JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    panelForProfile.setLayout(new BorderLayout());
    panelForProfile.add(scrollProfilePane, BorderLayout.CENTER);

    existingProfile = new Profile();
    existingProfilePanel = new ProfilePanel();
    existingProfilePanel.setProfile(existingProfile);
    existingProfilePanel.forceShowNoNames();

    scrollExistingProfilePane = new JScrollPane(existingProfilePanel,
        JScrollPane.VERTICAL_SCROLLBAR_NEVER,
        JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    panelForExistingProfile.setLayout(new BorderLayout());
    panelForExistingProfile.add(scrollExistingProfilePane, BorderLayout.CENTER);

    panelStatus2.addMouseListener(new MouseAdapter()
    {
      public void mouseClicked(MouseEvent e)
      {
        if (e.getClickCount() == 1)
          onStatusPanelClicked();
      }
    });
    panelStatusSteps.addMouseListener(new MouseAdapter()
    {
      public void mouseClicked(MouseEvent e)
      {
        if (e.getClickCount() == 1)
          onStepStatusPanelClicked();
      }
    });
    profilePanel.addMouseListener(new MouseAdapter()
    {
      public void mouseClicked(MouseEvent e)
      {
        if (e.getClickCount() == 1)
          onProfilePanelClicked();
      }
    });

    fillPathList();

    if (TourenplanerApp.getApplicationInstance().isAdminMode == false)
    {
      lblAutor.setVisible(false);
      comboAutor.setVisible(false);
    }
    else
      fillAuthorList();

    listWaypoints.addMouseListener(new MouseAdapter()
    {
      @Override
      public void mouseClicked(MouseEvent e)
      {
        if (e.getClickCount() == 2)
          onListWaypointsDoubleClicked();
      }
    });
    listPaths.addListSelectionListener(e -> 
    {
      if (e.getValueIsAdjusting())
        return;
      setPathInfo(true);
    });
    chkWegpunkteInDerNaehe.addChangeListener(e -> 
    {
      if (GPSPathEditDialog.this.showWegpunkteInDerNaehe != chkWegpunkteInDerNaehe.isSelected())
      {
        setPathInfo(true);
        GPSPathEditDialog.this.showWegpunkteInDerNaehe = chkWegpunkteInDerNaehe.isSelected();
      }
    });

    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    this.addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent e)
      {
        onCancel();
      }
    });

    // call onCancel() on ESCAPE
    contentPane.registerKeyboardAction(e -> onCancel(),
        KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
        JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

    registerFunctionKeys();

    contentPane.registerKeyboardAction(e -> JOptionPane.showMessageDialog(
        GPSPathEditDialog.this.getContentPane(),
        "Kasimir! Finger weg von der Esc-Taste!"),
        KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
        JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
  }

  private void registerFunctionKeys()
  {
    contentPane.registerKeyboardAction(e ->
    {
      menuSuppressCurrentPath
          .setState(!menuSuppressCurrentPath.getState());
      suppressSelectedPath(null, null, null);
    },
        KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0),
        JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

    contentPane.registerKeyboardAction(e ->
    {
      menuShowImportedPaths.setState(!menuShowImportedPaths.getState());
      showImportedPaths(null, null, null);
    },
        KeyStroke.getKeyStroke(KeyEvent.VK_F2,
            OsCompatibility.IE_CTRLMETA_MASK),
        JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    contentPane.registerKeyboardAction(e ->
    {
      menuShowFollowingImportedPaths.setState(!menuShowFollowingImportedPaths.getState());
      showFollowingImportedPaths(null, null, null);
    },
        KeyStroke.getKeyStroke(KeyEvent.VK_F3, OsCompatibility.IE_CTRLMETA_MASK),
        JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

    contentPane.registerKeyboardAction(e -> onDeletePath(null, null, null),
        KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0),
        JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    contentPane.registerKeyboardAction(e -> splitAtWaypoint(null, null, null),
        KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0),
        JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    contentPane.registerKeyboardAction(e -> splitAtWaypointMap(null, null, null),
        KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0),
        JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    contentPane.registerKeyboardAction(e ->
    {
    }, KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0),
        JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    contentPane.registerKeyboardAction(
        e -> mergeWithPrevious(null, null, null),
        KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0),
        JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    contentPane.registerKeyboardAction(
        e -> switchWithPrevious(null, null, null),
        KeyStroke.getKeyStroke(KeyEvent.VK_F6, ActionEvent.SHIFT_MASK),
        JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    contentPane.registerKeyboardAction(e -> mergeWithNext(null, null, null),
        KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0),
        JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    contentPane.registerKeyboardAction(e -> switchWithNext(null, null, null),
        KeyStroke.getKeyStroke(KeyEvent.VK_F7, ActionEvent.SHIFT_MASK),
        JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    contentPane.registerKeyboardAction(e -> setZeroHeight(null, null, null),
        KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0),
        JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    contentPane.registerKeyboardAction(
        e -> setZeroHeightCurrent(null, null, null),
        KeyStroke.getKeyStroke(KeyEvent.VK_F8, ActionEvent.SHIFT_MASK),
        JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    contentPane.registerKeyboardAction(e -> saveCurrentWorkImp(null, null, null),
        KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0),
        JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

    contentPane.registerKeyboardAction(e -> TourenplanerApp.getApplicationInstance().onSuppressMapBackground(null, null, null),
        KeyStroke.getKeyStroke(KeyEvent.VK_F9,
            OsCompatibility.IE_CTRLMETA_MASK | InputEvent.ALT_MASK),
        JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    contentPane.registerKeyboardAction(e -> TourenplanerApp.getApplicationInstance().onSwitchMapView(null, null, null),
        KeyStroke.getKeyStroke(KeyEvent.VK_F10,
            OsCompatibility.IE_CTRLMETA_MASK | InputEvent.ALT_MASK),
        JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    contentPane.registerKeyboardAction(e -> adminPfadLoeschen(null, null, null),
        KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0),
        JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    contentPane.registerKeyboardAction(e -> TourenplanerApp.getApplicationInstance().onPrevMapTileProvider(null, null, null),
        KeyStroke.getKeyStroke(KeyEvent.VK_F11,
            OsCompatibility.IE_CTRLMETA_MASK | InputEvent.ALT_MASK),
        JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    contentPane.registerKeyboardAction(e -> adminPfadTeilen(null, null, null),
        KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0),
        JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    contentPane.registerKeyboardAction(e -> TourenplanerApp.getApplicationInstance().onNextMapTileProvider(null, null, null),
        KeyStroke.getKeyStroke(KeyEvent.VK_F12,
            OsCompatibility.IE_CTRLMETA_MASK | InputEvent.ALT_MASK),
        JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

    contentPane.registerKeyboardAction(e -> JOptionPane.showMessageDialog(
        GPSPathEditDialog.this.getContentPane(),
        "Kasimir! Finger weg von der Esc-Taste!"),
        KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
        JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
  }

  private void buildMenu()
  {
    JMenuBar menubar = new JMenuBar();
    // Teilen
    menubar.add(buildMenuSplitt());
    
    // Verbinden
    menubar.add(buildMenuConnect());
    
    // Reihenfolge
    menubar.add(buildMenuOrder());

    // Menü Höhen
    menubar.add(buildMenuProfile());
    
    //Menü Auflösung
    menubar.add(buildMenuResolution());
    
    // Menü Ansicht
    menubar.add(buildMenuView());
    
    // Menü Sonstiges
    menubar.add(buildMenuMisc());

    panelMenu.setLayout(new BorderLayout());
    panelMenu.add(menubar, BorderLayout.CENTER);
  }

  private JMenu buildMenuMisc()
  {
    JMenu menu = new JMenu("Sonstiges");
    
    JMenuItem menuPfadLoeschen = new JMenuItem("Pfad löschen (F2)");
    menuPfadLoeschen.addActionListener(this);
    menu.add(menuPfadLoeschen);
    menuitems.put(menuPfadLoeschen, new UiClick.WithArg(this::onDeletePath, null));

    JMenuItem menuPfadReverse = new JMenuItem("Pfad umkehren");
    menuPfadReverse.addActionListener(this);
    menu.add(menuPfadReverse);
    menuitems.put(menuPfadReverse,
        new UiClick.WithArg(this::onReversePath, null));

    JMenuItem menuSaveImp = new JMenuItem("Zwischenstand speichern (F9)");
    menuSaveImp.addActionListener(this);
    menu.add(menuSaveImp);
    menuitems.put(menuSaveImp,
        new UiClick.WithArg(this::saveCurrentWorkImp, null));

    if (TourenplanerApp.getApplicationInstance().isAdminMode)
    {
      JMenuItem menuAdminF11 = new JMenuItem("Existierenden Pfad löschen (F11)");
      menuAdminF11.addActionListener(this);
      menu.add(menuAdminF11);
      menuitems.put(menuAdminF11,
          new UiClick.WithArg(this::adminPfadLoeschen, null));

      JMenuItem menuAdminF12 = new JMenuItem("Existierenden Pfad teilen (F12)");
      menuAdminF12.addActionListener(this);
      menu.add(menuAdminF12);
      menuitems.put(menuAdminF12,
          new UiClick.WithArg(this::adminPfadTeilen, null));
    }
    return menu;
  }

  private JMenu buildMenuView()
  {
    JMenu menuAnsicht = new JMenu("Ansicht");

    menuSuppressCurrentPath = new JCheckBoxMenuItem(
        "Ausgewählten Pfad unterdrücken (F1)", false);
    menuSuppressCurrentPath.addActionListener(this);
    menuAnsicht.add(menuSuppressCurrentPath);
    menuitems.put(menuSuppressCurrentPath,
        new UiClick.WithArg(this::suppressSelectedPath, null));

    menuShowImportedPaths = new JCheckBoxMenuItem("Importdaten anzeigen (Strg+F2)",
        true);
    menuShowImportedPaths.addActionListener(this);
    menuAnsicht.add(menuShowImportedPaths);
    menuitems.put(menuShowImportedPaths,
        new UiClick.WithArg(this::showImportedPaths, null));

    menuShowFollowingImportedPaths = new JCheckBoxMenuItem(
        "Alle Teilstücke ab aktuellem unterdrücken (Strg+F3)", false);
    menuShowFollowingImportedPaths.addActionListener(this);
    menuAnsicht.add(menuShowFollowingImportedPaths);
    menuitems.put(menuShowFollowingImportedPaths, new UiClick.WithArg(
        this::showFollowingImportedPaths, null));

    menuMarkExisting = new JCheckBoxMenuItem(
        "Existierende Pfade in Karte markieren",
        "1".equals(
            UserSettings.getInstance().key_GPSEDIT_MARKEXISTING.get()));
    menuMarkExisting.addActionListener(this);
    menuAnsicht.add(menuMarkExisting);
    menuitems.put(menuMarkExisting,
        new UiClick.WithArg(this::onShowInKarteMarkieren, null));

    menuMarkOnlyOneExisting = new JCheckBoxMenuItem(
        "Nur 1 Pfade in Karte markieren",
        "1".equals(UserSettings.getInstance().key_GPSEDIT_MARKONLYONEEXISTING
            .get()));
    menuMarkOnlyOneExisting.addActionListener(this);
    menuAnsicht.add(menuMarkOnlyOneExisting);
    menuitems.put(menuMarkOnlyOneExisting,
        new UiClick.WithArg(this::onShowOnlyOneInKarteMarkieren, null));

    menuMarkAllExisting = new JCheckBoxMenuItem(
        "Alle existierende Pfade anzeigen",
        UserSettings.getInstance().key_GPSEDIT_SHOWALLEXISTING.getBoolean());
    menuMarkAllExisting.addActionListener(this);
    menuAnsicht.add(menuMarkAllExisting);
    menuitems.put(menuMarkAllExisting,
        new UiClick.WithArg(this::onShowAlleInKarteMarkieren, null));

    return menuAnsicht;
  }

  private JMenu buildMenuResolution()
  {
    JMenu menuResolution = new JMenu("Auflösung");
    
    JMenuItem menuReducePointsInPathTo50ptAll = new JMenuItem(
        "Auflösung auf 50 pt/km verringern (alle)");
    menuReducePointsInPathTo50ptAll.addActionListener(this);
    menuResolution.add(menuReducePointsInPathTo50ptAll);
    menuitems.put(menuReducePointsInPathTo50ptAll,
        new UiClick.WithArg(this::reducePointsInPathTo50ptAll, null));

    JMenuItem menuReducePointsInPath = new JMenuItem("Auflösung um 5% verringern");
    menuReducePointsInPath.addActionListener(this);
    menuResolution.add(menuReducePointsInPath);
    menuitems.put(menuReducePointsInPath,
        new UiClick.WithArg(this::reducePointsInPath, null));
    return menuResolution;
  }

  private JMenu buildMenuProfile()
  {
    //Menü "Höhen"
    JMenu menuHeight = new JMenu("Höhen");
    JMenuItem menuShowProfile = new JMenuItem("Profil editieren");
    menuShowProfile.addActionListener(this);
    menuHeight.add(menuShowProfile);
    menuitems.put(menuShowProfile,
        new UiClick.WithArg(this::onShowProfile, null));

    JMenuItem menuSetZeroHeight = new JMenuItem("Höhen löschen (F8)");
    menuSetZeroHeight.addActionListener(this);
    menuHeight.add(menuSetZeroHeight);
    menuitems.put(menuSetZeroHeight,
        new UiClick.WithArg(this::setZeroHeight, null));

    JMenuItem menuSetZeroHeightCurrent = new JMenuItem(
        "Aktueller Track - Höhen löschen (Shift+F8)");
    menuSetZeroHeightCurrent.addActionListener(this);
    menuHeight.add(menuSetZeroHeightCurrent);
    menuitems.put(menuSetZeroHeightCurrent,
        new UiClick.WithArg(this::setZeroHeightCurrent, null));

    JMenuItem menuFindHighestPoint = new JMenuItem("Höchsten Punkt finden");
    menuFindHighestPoint.addActionListener(this);
    menuHeight.add(menuFindHighestPoint);
    menuitems.put(menuFindHighestPoint,
        new UiClick.WithArg(this::findHighestPoint, null));
    return menuHeight;
  }

  private JMenu buildMenuOrder()
  {
    JMenu menuVertauschen = new JMenu("Reihenfolge");
    JMenuItem menuSortBylength = new JMenuItem("Nach Länge sortieren");
    menuSortBylength.addActionListener(this);
    menuVertauschen.add(menuSortBylength);
    menuitems.put(menuSortBylength,
        new UiClick.WithArg(this::sortByLength, null));

    JMenuItem menuSwitchPrev = new JMenuItem("Nach vorne verschieben (Shift+F6)");
    menuSwitchPrev.addActionListener(this);
    menuVertauschen.add(menuSwitchPrev);
    menuitems.put(menuSwitchPrev,
        new UiClick.WithArg(this::switchWithPrevious, null));

    JMenuItem menuSwitchNext = new JMenuItem("Nach hinten verschieben (Shift+F7)");
    menuSwitchNext.addActionListener(this);
    menuVertauschen.add(menuSwitchNext);
    menuitems.put(menuSwitchNext,
        new UiClick.WithArg(this::switchWithNext, null));
    return menuVertauschen;
  }

  private JMenu buildMenuConnect()
  {
    JMenu menuVerbinden = new JMenu("Verbinden");
    JMenuItem menuCombineParts = new JMenuItem("Stücke automatisch zusammenfügen");
    menuCombineParts.addActionListener(this);
    menuVerbinden.add(menuCombineParts);
    menuitems.put(menuCombineParts,
        new UiClick.WithArg(this::combineParts, null));

    JMenuItem menuCombinePrev = new JMenuItem("Mit vorhergehendem Track verb. (F6)");
    menuCombinePrev.addActionListener(this);
    menuVerbinden.add(menuCombinePrev);
    menuitems.put(menuCombinePrev,
        new UiClick.WithArg(this::mergeWithPrevious, null));

    JMenuItem menuCombineNext = new JMenuItem("Mit nachfolgendem Track verb. (F7)");
    menuCombineNext.addActionListener(this);
    menuVerbinden.add(menuCombineNext);
    menuitems.put(menuCombineNext,
        new UiClick.WithArg(this::mergeWithNext, null));
    return menuVerbinden;
  }

  private JMenu buildMenuSplitt()
  {
    JMenu menuTeilen = new JMenu("Teilen");
    JMenuItem menuSplitAtWaypoint = new JMenuItem("Teilen an Wegpunkt (Liste) (F3)");
    menuSplitAtWaypoint.addActionListener(this);
    menuTeilen.add(menuSplitAtWaypoint);
    menuitems.put(menuSplitAtWaypoint,
        new UiClick.WithArg(this::splitAtWaypoint, null));

    JMenuItem menuSplitAtWaypointMap = new JMenuItem(
        "Teilen an Wegpunkt (Karte) (F4)");
    menuSplitAtWaypointMap.addActionListener(this);
    menuTeilen.add(menuSplitAtWaypointMap);
    menuitems.put(menuSplitAtWaypointMap,
        new UiClick.WithArg(this::splitAtWaypointMap, null));

    JMenuItem menuPrepareSplitAuto = new JMenuItem(
        "Teilung vorbereiten (aktueller Track)");
    menuPrepareSplitAuto.addActionListener(this);
    menuTeilen.add(menuPrepareSplitAuto);
    menuitems.put(menuPrepareSplitAuto,
        new UiClick.WithArg(this::prepareSplitsAuto, null));

    JMenuItem menuPrepareSplitAutoAll = new JMenuItem(
        "Teilung vorbereiten (alle)");
    menuPrepareSplitAutoAll.addActionListener(this);
    menuTeilen.add(menuPrepareSplitAutoAll);
    menuitems.put(menuPrepareSplitAutoAll,
        new UiClick.WithArg(this::prepareSplitsAutoAll, null));

    JMenuItem menuSplitAuto = new JMenuItem("Automatisch teilen");
    menuSplitAuto.addActionListener(this);
    menuTeilen.add(menuSplitAuto);
    menuitems.put(menuSplitAuto,
        new UiClick.WithArg(this::splitAuto, null));

    JMenuItem menuClipExisting = new JMenuItem("Doppelte ausschneiden");
    menuClipExisting.addActionListener(this);
    menuTeilen.add(menuClipExisting);
    menuitems.put(menuClipExisting,
        new UiClick.WithArg(this::clipExistingPaths, null));
        
    JMenuItem menuFindExisting = new JMenuItem("Doppelte finden");
    menuFindExisting.addActionListener(this);
    menuTeilen.add(menuFindExisting);
    menuitems.put(menuFindExisting,
        new UiClick.WithArg(this::findExistingPaths, null));
      return menuTeilen;
  }

  public void saveCurrentPosition()
  {
    Dimension dim = this.getSize();

    // Fenster-Ausmaße:
    String s = String.format("%d %d %.0f %.0f", this.getX(), this.getY(),
        dim.getWidth(), dim.getHeight());
    UserSettings.getInstance().key_POSITION_GPSDIALOG.set(s);
  }

  private void onCancel()
  {
    dispose();
  }

  @Override
  public void dispose()
  {
    saveCurrentPosition();
    UserSettings.getInstance().key_GPSDIALOG_SHOWLANDMARKS.set(
        chkWegpunkteInDerNaehe.isSelected());
    super.dispose();
  }

  private void initStatusInfo()
  {
    setListpathTitle();
    
    lblStartpunkt.setText(" ");
    lblEndpunkt.setText(" ");
    lblDistPrevious.setText(" ");
    lblDistNext.setText(" ");
    lblAnzahlPunkte.setText("");
    lblAnzahlPunkteKm.setText("");
    panelStatusStartpoint.setBackground(panelBase.getBackground());
    panelStatusEndpoint.setBackground(panelBase.getBackground());
    panelStatusAbstandPrev.setBackground(panelBase.getBackground());
    panelStatusAbstandNext.setBackground(panelBase.getBackground());
    panelStatusResolution.setBackground(panelBase.getBackground());
    panelStatusSteps.setBackground(panelBase.getBackground());
    existingProfilePanel.setProfile(null);
  }

  private Landmark handleMark(Landmark mark, String text, JLabel label,
      JPanel panel)
  {
    String name;
    if (mark != null)
    {
      name = mark.getNameOrID();
      label.setFont(regularFont);
    }
    else
    {
      name = "(keiner gefunden)";
      panel.setBackground(Color.red);
    }
    label.setText(String.format("%s: %s", text, name));
    return mark;
  }

  private void setPathInfo(boolean bZoom)
  {
    initStatusInfo();

    int idxSelected = listPaths.getSelectedIndex();
    if (idxSelected == -1)
      return;

    ImportedPath selecteditem = getSelectedImportedPath();
    if (selecteditem == null)
      return;
    final TourenplanerApp tpa = TourenplanerApp.getApplicationInstance();
    data.setSelectedPath(selecteditem);
    Path path = selecteditem.getPath();

    int count = fillWaypointList(30);
    List<ImportedPath> paths = data.getImportedPaths();
    Landmark startmark = handleMark(path.getStartPoint(), "Startpunkt",
        lblStartpunkt, panelStatusStartpoint);
    Landmark endmark = handleMark(path.getEndPoint(), "Endpunkt", lblEndpunkt,
        panelStatusEndpoint);
    if (idxSelected > 0)
    {
      ImportedPath previmportedpath = (ImportedPath) paths.get(idxSelected - 1);
      double dist = CoordinateUtils.getRealDistance(path.getFirstPosition(),
          previmportedpath.getPath().getLastPosition());
      lblDistPrevious.setText(String.format("Abstand z. vorh.: %s m",
          fmtDistance.format(dist)));
      if (dist < 20)
        panelStatusAbstandPrev.setBackground(Color.green);
    }
    if (idxSelected < paths.size() - 1)
    {
      try
      {
        ImportedPath nextimportedpath = (ImportedPath) paths
            .get(idxSelected + 1);

        double dist = CoordinateUtils.getRealDistance(
            nextimportedpath.getPath().getFirstPosition(),
            path.getLastPosition());
        lblDistNext.setText(String.format("Abstand z. n.: %s m",
            fmtDistance.format(dist)));
        if (dist < 20)
          panelStatusAbstandNext.setBackground(Color.green);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    double length = path.lengthInKmPrecise();
    lblAnzahlPunkte.setText("Anzahl Punkte: " + path.getPoints().size());
    if (length > 0.001 && path.getPoints().size() > 10)
    {
      double resolution = (double) path.getPoints().size() / length;
      lblAnzahlPunkteKm
          .setText("Punkte/km: " + fmtDistance.format(resolution));

      if (resolution < 15)
      {
        panelStatusResolution.setBackground(Color.orange);
      }
      else if (resolution > 50)
      {
        panelStatusResolution.setBackground(Color.red);
      }
    }

    setPathHeightInfo();

    String errorText = checkForErrors(startmark, endmark, paths, idxSelected,
        selecteditem, count, bZoom);

    String warningText = checkForWarnungs(count);

    setStatus((null != errorText), null != warningText);
    lblStatus.setText(errorText != null ? errorText
        : (warningText != null ? warningText : " "));
    lblStatusSteps.setText("  ");

    if (path != null)
    {
      if (panelStatusHoehenInfos.getBackground() != Color.red)
      {
        double[] steps = path.getSteps();
        if (steps[0] > 0)
        {
          panelStatusSteps.setBackground(Color.red);
          lblStatusSteps.setText("Sprung " + fmtDistance.format(steps[1])
              + " % bei " + fmtDistance.format(steps[0]) + " km");
        }
        else
        {
          panelStatusSteps.setBackground(Color.green);
          lblStatusSteps.setText("Keine Sprünge im Höhenprofil");
        }
      }

      Landmark profileStart = path.getStartPoint();
      if (profileStart == null)
      {
        Position3D pos = (Position3D) path.getPoints().get(0);
        profileStart = new Ort(pos);
        profileStart.setName("Start");
      }

      profile = new Profile();
      profile.addPath(path, profileStart, 0.0D, false);
      profilePanel.setProfile(profile);
      profilePanel.repaint();

      if (startmark != null && endmark != null)
      {
        List<Path> selectedPaths = tpa.uiState.getSelectedPaths();
        if (selectedPaths.size() > 0)
        {
          Path existingPath = selectedPaths.get(0);
          if (existingPath.connects(startmark, endmark))
          {
            existingProfile = new Profile();
            existingProfile.addPath(existingPath, startmark, 0.0D, false);
            existingProfilePanel.setProfile(existingProfile);
          }
        }
      }
    }
    existingProfilePanel.repaint();

    if (!data.isVisible())
      tpa.uiState.resetSelectedPaths();
    IMapPanelInterface panel = tpa.getActiveMapPanel();
    if (panel != null)
      panel.repaintMap();
    
  }

  private String checkForWarnungs(int count)
  {
    String statusText = null;
    if (count > 0)
      statusText = "Wegpunkte in der Nähe";
    return statusText;
  }

  private void setStatus(boolean bFoundError, boolean bFoundWarning)
  {
    if (!bFoundError)
    {
      if (bFoundWarning)
      {
        panelStatus.setBackground(Color.orange);
        panelStatus2.setBackground(Color.orange);
      }
      else
      {
        panelStatus.setBackground(panelBase.getBackground());
        panelStatus2.setBackground(panelBase.getBackground());
      }
    }
    else
    {
      panelStatus.setBackground(Color.red);
      panelStatus2.setBackground(Color.red);
    }
  }

  private String checkForErrors(Landmark startmark, Landmark endmark, 
      List<ImportedPath> paths, int idxSelected, ImportedPath selectedItem, 
      int count, boolean bZoom)
  {
    final TourenplanerApp tpa = TourenplanerApp.getApplicationInstance();
    String statusText = null;
    boolean errorFound = false;

    Path selectedPath = selectedItem.getPath();
    if (startmark != null && "1"
        .equals(UserSettings.getInstance().key_GPSEDIT_MARKEXISTING.get()))
    {
      if (!tpa.getMainMapPanel().testItemConnected(startmark.getId()))
      {
        if (endmark != null)
        {
          if (!tpa.getMainMapPanel().testItemConnected(endmark.getId()))
          {
            if (tpa.getMainMapPanel().testExistingPath(startmark.getId(),
                endmark.getId(), selectedPath))
            {
              statusText = "Weg bereits vorhanden";
              errorFound = true;
              if (!("1".equals(UserSettings.getInstance().key_GPSEDIT_MARKONLYONEEXISTING
                      .get())))
              {
                for (int k = 1; k < paths.size() - idxSelected; k++)
                {
                  ImportedPath nextpath = (ImportedPath) paths
                      .get(idxSelected + k);
                  long startID = -1;
                  long endID = -1;
                  if (nextpath.getPath().getStartPoint() != null)
                    startID = nextpath.getPath().getStartPoint().getId();
                  if (nextpath.getPath().getEndPoint() != null)
                    endID = nextpath.getPath().getEndPoint().getId();
                  if (!tpa.getMainMapPanel().testExistingPath(startID, endID,
                      nextpath.getPath(), false))
                    break;
                }
              }
            }
          }
          else
          {
            statusText = "Vorhandener Track nicht geteilt";
            errorFound = true;
          }
        }
      }
      else
      {
        statusText = "Vorhandener Track nicht geteilt";
        errorFound = true;
      }
      if (bZoom)
      {
        Extent extent = selectedPath.getExtent()
            .getExtentWithMargin(0.001);
        if ("1".equals(UserSettings.getInstance().key_GPSEDIT_MARKEXISTING
            .get()))
        {
          List<Path> selectedPaths = tpa.uiState.getSelectedPaths();
          for (int i = 0; i < selectedPaths.size(); i++)
          {
            Path selectedpath = (Path) selectedPaths.get(i);
            if (i == 0 || UserSettings.getInstance().key_GPSEDIT_SHOWALLEXISTING
                .getBoolean())
            {
              extent.include(selectedpath.getExtent().getExtentWithMargin(0.001));
            }
          }
        }

        IMapPanelInterface panel = tpa.getActiveMapPanel();
        if (panel != null)
          panel.zoomTo(extent);
        
      }

      if (!errorFound && count > 0)
      {
        Landmark mark = (Landmark) waypoints.get(0);
        tpa.getCurrentTour().getCurrentday()
            .setDisconnectedItem(mark);
      }
    }
    else
    {
      IMapPanelInterface panel = tpa.getActiveMapPanel();
      if (panel != null)
        panel.zoomTo(selectedPath.getExtent().getExtentWithMargin(0.001));
      lastZoomedPath = selectedPath;
    }
    
    if ((startmark == null || endmark == null) && statusText == null)
      statusText = "Kein Start- oder Endpunkt";

    return statusText;
  }

  private void setPathHeightInfo()
  {
    panelStatusHoehenInfos.setBackground(panelBase.getBackground());
    lblHoehenInfos.setText("");
    
    ImportedPath selecteditem = getSelectedImportedPath();
    if (selecteditem != null)
    {
      Path path = selecteditem.getPath();
      if (path.getHeightmode() == 2)
      {
        panelStatusHoehenInfos.setBackground(Color.green);
        lblHoehenInfos.setText("Höhen vorhanden: " + path.getHeightinfoRatio() + " %");
      }
      else if (path.getHeightmode() == 1)
      {
        panelStatusHoehenInfos.setBackground(Color.red);
        lblHoehenInfos.setText("Keine Höhen vorhanden");
      }
    }
  }

  public void onReversePath(ActionEvent event, String param, String uuid)
  {
    int idx = listPaths.getSelectedIndex();
    if (idx == -1)
      return;
    ImportedPath selected = (ImportedPath) data.getImportedPaths().get(idx);
    Path path = selected.getPath();
    path.reverse();
    setPathInfo(false);
  }
  
  public void onDeletePath(ActionEvent event, String param, String uuid)
  {
    int idx = listPaths.getSelectedIndex();
    if (idx == -1)
      return;
    ImportedPath selected = (ImportedPath) data.getImportedPaths().get(idx);
    Pathlike path = selected.getPath();
    String msg = "Soll der folgende Pfad wirklich gelöscht werden: ";
    msg = msg + "" + idx + ": "
        + path.lengthInKmRoundedToM() + " km , "
        + path.getPoints().size() + " Punkte";
    int rc = JOptionPane.showOptionDialog(this, msg,
        TPStrings.get("COMMON_MSGBOX_TITLE"), 0, 3,
        TourenplanerApp.getImageIcon("help2_48.png"),
        QDSwing.dialogOptionsYesNo(), null);

    if (rc == JOptionPane.YES_OPTION)
    {
      data.delete(selected);
      data.setSelectedPath(null);

      IMapPanelInterface panel = TourenplanerApp.getApplicationInstance()
          .getActiveMapPanel();
      if (panel != null)
        panel.repaintMap();
      fillPathList();
    }
    if (data.getImportedPaths().size() > idx)
      listPaths.setSelectedIndex(idx);
    else
      listPaths.setSelectedIndex(data.getImportedPaths().size() - 1);
  }

  private void fillPathList()
  {
    List<ImportedPath> pathlist = data.getImportedPaths();
    String[] listdata = new String[pathlist.size()];

    int i = 0;
    for (ImportedPath impPath : pathlist)
    {
      Path path = impPath.getPath();
      // index is taken before increment, the shown number is 1-based
      listdata[i++] = String.format("Path %d: %.3f km, %d Punkte",
          i, path.lengthInKmRoundedToM(), path.getPoints().size());
    }
    listPaths.setListData(listdata);
    if (pathlist.size() > 0)
    {
      listPaths.setSelectedIndex(0);
      setPathInfo(true);
    }
  }

  private List<Landmark> getWaypointList(ImportedPath selected)
  {
    List<Landmark> landmarklist = TourenplanerApp.getApplicationInstance()
        .findWaypointsInExtent(selected.getPath()
            .getExtent().getExtentWithMargin(0.001));
    List<Landmark> rc = filterWaypointList(selected, landmarklist);
    selected.setWaypoints(rc);
    return rc;
  }

  private List<Landmark> filterWaypointList(ImportedPath selected,
      List<Landmark> landmarklist)
  {
    List<Landmark> rc = new ArrayList<>();
    List<Landmark> rcTemp = new ArrayList<>();

    Pathlike path = selected.getPath();
    Landmark start = selected.getPath().getStartPoint();
    Landmark end = selected.getPath().getEndPoint();

    for (int i = landmarklist.size() - 1; i >= 0; i--)
    {
      Landmark item = (Landmark) landmarklist.get(i);
      if (start != null && item.getId() == start.getId())
      {
        landmarklist.remove(i);
      }
      else if (end != null && item.getId() == end.getId())
      {
        landmarklist.remove(i);
      }
      else
      {
        Point2D.Double point = item.getPosition();
        Point2D.Double posMinimal = (Point2D.Double) path.findClosestNear(point, null);
        if (posMinimal != null)
        {
          double dist = CoordinateUtils
              .getRealDistance(item.getPosition(), posMinimal);
          if (!(Double.isNaN(dist)) && dist <= 100.0)
            rcTemp.add(item);
        }
      }
    }
    // sort the candidates by their distance to the path, nearest first
    while (rcTemp.size() > 0)
    {
      double mindist = Double.MAX_VALUE;
      int minindex = -1;
      Landmark minitem = null;
      for (int i = 0; i < rcTemp.size(); i++)
      {
        Landmark item = (Landmark) rcTemp.get(i);
        double dist = CoordinateUtils
            .getRealDistance(item.getPosition(),
                path.findClosestNear(item.getPosition(), null));
        if (dist < mindist)
        {
          mindist = dist;
          minindex = i;
          minitem = item;
        }
      }
      if (minindex == -1)
        continue;
      
      rcTemp.remove(minindex);
      if (mindist < 100.0)
      {
        rc.add(minitem);
      }
    }
    
    return rc;
  }

  private int fillWaypointList(double limit)
  {
    int count = 0;
    

    if (!chkWegpunkteInDerNaehe.isSelected())
    {
      listWaypoints.setListData(new String[0]);
      return 0;
    }
    try
    {
      int idx = listPaths.getSelectedIndex();
      if (idx == -1)
      {
        listWaypoints.setListData(new String[0]);
        return 0;
      }
      ImportedPath selected = (ImportedPath) data.getImportedPaths().get(idx);

      Pathlike path = selected.getPath();

      waypoints = getWaypointList(selected);
      waypoints = selected.getWaypoints();

      String[] listdata;

      if (chkWegpunkteInDerNaehe.isSelected())
      {
        listdata = new String[waypoints.size()];
        for (int i = 0; i < waypoints.size(); i++)
        {
          Landmark item = (Landmark) waypoints.get(i);
          Point2D.Double point = item.getPosition();
          Point2D.Double pos = (Point2D.Double) path.findClosestNear(point, null);
          double dist = CoordinateUtils
              .getRealDistance(item.getPosition(), pos);
          if (dist < limit)
            count++;
          listdata[i] = String.format("%3d: %s (%s m)", i,
              item.getNameOrID(), fmtDistance.format(dist));
        }
      }
      else
      {
        listdata = new String[0];
      }
      listWaypoints.setListData(listdata);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return count;
  }

  public void mergeWithPrevious(ActionEvent event, String param, String uuid)
  {

    int idx = listPaths.getSelectedIndex();
    if (idx <= 0)
    {
      JOptionPane.showMessageDialog(getContentPane(),
          "Der ausgewählte Pfad ist bereits der erste in der Liste!");
      return;
    }
    List<ImportedPath> paths = data.getImportedPaths();
    ImportedPath selecteditem = (ImportedPath) paths.get(idx);
    if (selecteditem != null)
    {
      Pathlike path = selecteditem.getPath();
      ImportedPath previmportedpath = (ImportedPath) paths.get(idx - 1);
      double dist = CoordinateUtils.getRealDistance(path.getFirstPosition(),
          previmportedpath.getPath().getLastPosition());
      if (dist > 50)
      {
        String msg = String.format(
            "Der Abstand beträgt %.1f m. Soll der Pfad trotzdem mit dem vorhergehenden Pfad verbunden werden?",
            dist);
        int rc = JOptionPane.showOptionDialog(this, msg,
            TPStrings.get("COMMON_MSGBOX_TITLE"), 0, 3,
            TourenplanerApp.getImageIcon("help2_48.png"),
            QDSwing.dialogOptionsYesNo(), null);
        if (rc != JOptionPane.YES_OPTION)
          return;
      }
      data.merge(idx - 1, idx);
      data.setSelectedPath(previmportedpath);
    }
    IMapPanelInterface panel = TourenplanerApp.getApplicationInstance()
        .getActiveMapPanel();

    if (panel != null)
      panel.repaintMap();
    fillPathList();
    idx--;
    if (data.getImportedPaths().size() > idx)
      listPaths.setSelectedIndex(idx);
    else
      listPaths.setSelectedIndex(data.getImportedPaths().size() - 1);
  }

  public void mergeWithNext(ActionEvent event, String param, String uuid)
  {
    int idx = listPaths.getSelectedIndex();
    List<ImportedPath> paths = data.getImportedPaths();
    if (idx == paths.size() - 1)
    {
      JOptionPane.showMessageDialog(getContentPane(),
          "Der ausgewählte Pfad ist bereits der letzte in der Liste!");
      return;
    }
    if (idx >= paths.size() - 1)
      return;
    ImportedPath selecteditem = (ImportedPath) paths.get(idx);
    if (selecteditem != null)
    {
      Pathlike path = selecteditem.getPath();
      ImportedPath nextimportedpath = (ImportedPath) paths.get(idx + 1);
      double dist = CoordinateUtils.getRealDistance(path.getLastPosition(),
          nextimportedpath.getPath().getFirstPosition());
      if (dist > 50)
      {
        String msg = "Der Abstand beträgt " + fmtDistance.format(dist)
            + " m. Soll der Pfad trotzdem mit dem nächsten Pfad verbunden werden?";
        int rc = JOptionPane.showOptionDialog(this, msg,
            TPStrings.get("COMMON_MSGBOX_TITLE"), 0, 3,
            TourenplanerApp.getImageIcon("help2_48.png"),
            QDSwing.dialogOptionsYesNo(), null);
        if (rc != JOptionPane.YES_OPTION) // "Nein" oder geschlossen
          return;
      }
      data.merge(idx, idx + 1);
      data.setSelectedPath(selecteditem);
    }
    IMapPanelInterface panel = TourenplanerApp.getApplicationInstance()
        .getActiveMapPanel();

    if (panel != null)
      panel.repaintMap();
    fillPathList();
    if (data.getImportedPaths().size() > idx)
      listPaths.setSelectedIndex(idx);
    else
      listPaths.setSelectedIndex(data.getImportedPaths().size() - 1);
  }

  public void switchWithNext(ActionEvent event, String param, String uuid)
  {
    int idx = listPaths.getSelectedIndex();
    List<ImportedPath> paths = data.getImportedPaths();
    if (idx == paths.size() - 1)
    {
      JOptionPane.showMessageDialog(getContentPane(),
          "Der ausgewählte Pfad ist bereits der letzte in der Liste!");
      return;
    }
    if (idx < paths.size() - 1)
    {
      ImportedPath current = (ImportedPath) paths.get(idx);
      paths.set(idx, (ImportedPath) paths.get(idx + 1));
      paths.set(idx + 1, current);
    }
    fillPathList();
    listPaths.setSelectedIndex(idx + 1);
    listPaths.ensureIndexIsVisible(idx + 1);
    setPathInfo(true);
  }

  public void switchWithPrevious(ActionEvent event, String param, String uuid)
  {
    int idx = listPaths.getSelectedIndex();
    if (idx <= 0)
    {
      JOptionPane.showMessageDialog(getContentPane(),
          "Der ausgewählte Pfad ist bereits der erste in der Liste!");
      return;
    }
    List<ImportedPath> paths = data.getImportedPaths();
    if (idx >= 1)
    {
      ImportedPath current = (ImportedPath) paths.get(idx);
      paths.set(idx, (ImportedPath) paths.get(idx - 1));
      paths.set(idx - 1, current);
    }
    fillPathList();
    listPaths.setSelectedIndex(idx - 1);
    listPaths.ensureIndexIsVisible(idx - 1);
    setPathInfo(true);
  }

  public void onShowProfile(ActionEvent event, String param, String uuid)
  {
    int idxSelected = listPaths.getSelectedIndex();
    if (idxSelected == -1)
      return;
    List<ImportedPath> paths = data.getImportedPaths();
    ImportedPath selecteditem = (ImportedPath) paths.get(idxSelected);
    if (selecteditem == null)
      return;
    Pathlike path = selecteditem.getPath();
    if (path.getPoints().size() > 1)
    {
      PathProfileEditDialog dialog = new PathProfileEditDialog(dlgOwner,
          path);
      dialog.setTitle("Höhenprofil editieren");
      dialog.setVisible(true);
    }
    setPathInfo(true);
  }

  public void saveCurrentWorkImp(ActionEvent event, String param, String uuid)
  {
    saveCurrentWork(data, null, false);
  }

  public static void saveCurrentWork(ImportedData data, String author,
      boolean bFinal)
  {
    String filename = data.guessSaveFilename();
    if (author != null)
      filename = author + "_" + filename;
    if (bFinal)
      filename = "FINAL_" + filename;
    String filepath = data.getFilepath();
    String file = filepath + File.separatorChar + filename;

    try
    {
      GregorianCalendar today = (GregorianCalendar) GregorianCalendar
          .getInstance();
      SimpleDateFormat dateformat = new SimpleDateFormat(
          "yyyy-MM-dd HH:mm:ss");
      String sDate = dateformat.format(today.getTime());

      StringBuffer sbRes = new StringBuffer(
          "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"yes\"?>");
      sbRes.append(TourenplanerApp.LINEFEED);
      sbRes.append("<elbelio-tourenplaner-importdata>");
      sbRes.append(TourenplanerApp.LINEFEED);
      sbRes.append("   <created>");
      sbRes.append(sDate);
      sbRes.append("</created>");
      sbRes.append(TourenplanerApp.LINEFEED);
      sbRes.append("   <original-filename>");
      sbRes.append(data.getFilename());
      sbRes.append("</original-filename>");
      sbRes.append(TourenplanerApp.LINEFEED);
      sbRes.append("   <tracks>");
      sbRes.append(TourenplanerApp.LINEFEED);
      List<ImportedPath> paths = data.getImportedPaths();
      for (ImportedPath importedPath : paths)
      {
        Pathlike path = importedPath.getPath();
        sbRes.append("      <track>");
        sbRes.append(TourenplanerApp.LINEFEED);
        sbRes.append("         <coordinates>");
        sbRes.append(path.getPointsAsKoordinatenString());
        sbRes.append("</coordinates>");
        sbRes.append(TourenplanerApp.LINEFEED);
        sbRes.append("      </track>");
        sbRes.append(TourenplanerApp.LINEFEED);
      }
      sbRes.append("   </tracks>");
      sbRes.append(TourenplanerApp.LINEFEED);
      sbRes.append("</elbelio-tourenplaner-importdata>");

      FileOutputStream fout = new FileOutputStream(file);
      OutputStreamWriter out = new OutputStreamWriter(fout);

      out.write(sbRes.toString());
      out.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public void splitAtWaypoint(ActionEvent event, String param, String uuid)
  {
    int idxPath = listPaths.getSelectedIndex();
    if (idxPath == -1)
      return;
    int idxWaypoint = listWaypoints.getSelectedIndex();
    if (idxWaypoint == -1)
      return;
    Landmark item = (Landmark) waypoints.get(idxWaypoint);
    if (item == null)
      return;

    ImportedPath importedpath = (ImportedPath) data.getImportedPaths()
        .get(idxPath);
    splitAtWaypoint(importedpath, item, idxPath);
    fillPathList();
    if (data.getImportedPaths().size() > idxPath)
      listPaths.setSelectedIndex(idxPath);
    else
      listPaths.setSelectedIndex(data.getImportedPaths().size() - 1);
  }

  public void splitAtWaypointMap(ActionEvent event, String param, String uuid)
  {

    Landmark item = TourenplanerApp.getApplicationInstance()
        .uiState.landmarkForNonRouting();
    if (item == null)
      item = TourenplanerApp.getApplicationInstance()
          .uiState.gpsEditLandmark;
    if (item == null)
      return;

    int idxPath = listPaths.getSelectedIndex();
    if (idxPath == -1)
      return;

    ImportedPath importedpath = (ImportedPath) data.getImportedPaths()
        .get(idxPath);

    Path path = importedpath.getPath();
    path.prepareSplitAtWaypoint(item);

    splitAtWaypoint(importedpath, item, idxPath);

    fillPathList();
    if (data.getImportedPaths().size() > idxPath)
      listPaths.setSelectedIndex(idxPath);
    else
      listPaths.setSelectedIndex(data.getImportedPaths().size() - 1);
  }

  private boolean splitAtWaypoint(ImportedPath importedpath, Landmark item,
      int idxPath)
  {
    Path path = importedpath.getPath();
    List<Path> splitpaths = path.splitAtWaypoint(item);
    if (splitpaths != null && splitpaths.size() == 2)
    {
      Path newpath = (Path) splitpaths.get(1);
      newpath.resetDrawPoints();
      data.getImportedPaths().set(idxPath,
          new ImportedPath(newpath, importedpath));
      newpath = (Path) splitpaths.get(0);
      newpath.resetDrawPoints();
      data.getImportedPaths().add(idxPath,
          new ImportedPath(newpath, importedpath));
      return true;
    }
    return false;
  }

  public void prepareSplitsAuto(ActionEvent event, String param, String uuid)
  {
    int idxPath = listPaths.getSelectedIndex();
    if (idxPath == -1)
      return;

    ImportedPath importedpath = (ImportedPath) data.getImportedPaths()
        .get(idxPath);
    prepareSplitAuto(importedpath, waypoints);

    fillWaypointList(0);
  }

  public void prepareSplitsAutoAll(ActionEvent event, String param,
      String uuid)
  {
    for (ImportedPath importedpath : data.getImportedPaths())
    {
      List<Landmark> points = importedpath.getWaypoints();
      if (points == null)
        points = getWaypointList(importedpath);
      prepareSplitAuto(importedpath, points);
    }
    fillWaypointList(0); // Damit die Waypoints aktualisiert werden
  }

  private void prepareSplitAuto(ImportedPath importedpath,
      List<Landmark> points)
  {
    Path path = importedpath.getPath();
    double MAX_DISTANCE = 22.0;
    List<Landmark> listToPrepare = new ArrayList<>();
    for (int i = 0; i < points.size(); i++)
    {
      Landmark item = points.get(i);

      Point2D.Double point = item.getPosition();
      Point2D.Double nearest = (Point2D.Double) path.findClosestNear(point, null);

      double dist = CoordinateUtils
          .getRealDistance(item.getPosition(), nearest);
      if (dist <= MAX_DISTANCE)
      {
        listToPrepare.add(item);
      }
    }
    for (Landmark item : listToPrepare)
      path.prepareSplitAtWaypoint(item);
    return;
  }

  private void onListWaypointsDoubleClicked()
  {
    int idxWaypoint = listWaypoints.getSelectedIndex();
    if (idxWaypoint == -1)
      return;
    Landmark item = (Landmark) waypoints.get(idxWaypoint);
    if (item == null)
      return;

    IMapPanelInterface panel = TourenplanerApp.getApplicationInstance()
        .getActiveMapPanel();
    if (panel != null)
      panel.zoomToItem(item, 0.01);
  }

  public void splitAuto(ActionEvent event, String param, String uuid)
  {
    double MAX_DISTANCE = 2;
    for (ImportedPath importedpath : data.getImportedPaths())
    {
      importedpath.getPath();
      waypoints = getWaypointList(importedpath);
    }
    boolean bSplit;
    do
    {
      bSplit = false;
      for (int i = 0; i < data.getImportedPaths().size() && !bSplit; i++)
      {
        ImportedPath importedpath = (ImportedPath) data.getImportedPaths()
            .get(i);
        Pathlike path = importedpath.getPath();

        if (importedpath.getParent() == null)
          waypoints = importedpath.getWaypoints();
        else
          waypoints = filterWaypointList(importedpath,
              importedpath.getParent().getWaypoints());
          
        if (waypoints.size() == 0)
          continue;
        double pathlen = path.lengthInKmPrecise();
        if (pathlen > 5)
        {
          // long paths: prefer the waypoint closest to the middle
          int bestidx = -1;
          double bestdiff = Double.MAX_VALUE;
          for (int j = 0; j < waypoints.size() && !bSplit; j++)
          {
            Landmark item = (Landmark) waypoints.get(j);
            double dist = path.getDistanceOnPath(item.getPosition()) / 1000.0;
            double diff = Math.abs(pathlen / 2.0 - dist);
            if (diff < bestdiff)
            {
              bestdiff = diff;
              bestidx = j;
            }
          }
          if (bestidx != -1)
          {
            Landmark item = (Landmark) waypoints.get(bestidx);
            try
            {

              Point2D.Double point = item.getPosition();
              Point2D.Double pos = (Point2D.Double) path.findClosestNear(point, null);

              double dist = CoordinateUtils.getRealDistance(
                  item.getPosition(), pos);
              if (dist < MAX_DISTANCE)
              {
                if (splitAtWaypoint(importedpath, item, i))
                  bSplit = true;
              }
            }
            catch (Exception e)
            {
              e.printStackTrace();
            }
          }
        }
        for (int j = 0; j < waypoints.size() && !bSplit; j++)
        {
          Landmark item = (Landmark) waypoints.get(j);
          try
          {

            Point2D.Double point = item.getPosition();
            Point2D.Double pos = (Point2D.Double) path.findClosestNear(point, null);

            double dist = CoordinateUtils
                .getRealDistance(item.getPosition(), pos);
            if (dist < MAX_DISTANCE)
            {
              if (splitAtWaypoint(importedpath, item, i))
              {
                if (path.getStartPoint() != null)
                  path.getStartPoint().getNameOrID();
                if (path.getEndPoint() != null)
                  path.getEndPoint().getNameOrID();
                bSplit = true;
              }
            }
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
        }
      }
    }
    while (bSplit);
    fillPathList();
  }

  public void setZeroHeight(ActionEvent event, String param, String uuid)
  {
    int rc = JOptionPane.showOptionDialog(this,
        "Achtung; Alle Höheninformationen gehen verloren! Wirklich fortfahren?",
        TPStrings.get("COMMON_MSGBOX_TITLE"), 0, 3,
        TourenplanerApp.getImageIcon("help2_48.png"),
        QDSwing.dialogOptionsYesNo(), null);
    if (rc == JOptionPane.YES_OPTION)
    {
      for (ImportedPath importedpath : data.getImportedPaths())
        importedpath.getPath().setHeightToZero();
    }
    setPathInfo(false);
    setPathHeightInfo();
  }

  public void setZeroHeightCurrent(ActionEvent event, String param, String uuid)
  {
    int idx = listPaths.getSelectedIndex();
    List<ImportedPath> paths = data.getImportedPaths();
    ImportedPath selecteditem = paths.get(idx);
    if (selecteditem != null)
    {
      int rc = JOptionPane.showOptionDialog(this,
          "Achtung; Alle Höheninformationen gehen verloren! Wirklich fortfahren?",
          TPStrings.get("COMMON_MSGBOX_TITLE"), 0, 3,
          TourenplanerApp.getImageIcon("help2_48.png"),
          QDSwing.dialogOptionsYesNo(), null);
      if (rc == JOptionPane.YES_OPTION)
      {
        selecteditem.getPath().setHeightToZero();
      }
    }
    setPathInfo(false);
    setPathHeightInfo();
  }

  public void reducePointsInPath(ActionEvent event, String param, String uuid)
  {
    int idx = listPaths.getSelectedIndex();
    if (idx == -1)
      return;
    ImportedPath selected = (ImportedPath) data.getImportedPaths().get(idx);
    Pathlike path = selected.getPath();
    DouglasPeucker algorithm = new DouglasPeucker();
    algorithm.reduce(path, 1.05);
    setPathInfo(true);
  }

  public void reducePointsInPathTo50ptAll(ActionEvent event, String param,
      String uuid)
  {
    reducePointsInPathAll(50);
  }

  public void reducePointsInPathAll(double maxResolution)
  {
    for (ImportedPath selected : data.getImportedPaths())
    {
      Pathlike path = selected.getPath();

      if (path.getPoints().size() <= 2)
        continue;
      DouglasPeucker algorithm = new DouglasPeucker();
      double maxpoints = path.lengthInKmPrecise() * maxResolution;
      System.out.println(maxpoints);
      algorithm.reduceToMaxCount(path, (long) maxpoints);
    }
    setPathInfo(true);
  }

  public void findHighestPoint(ActionEvent event, String param, String uuid)
  {
    int idx = listPaths.getSelectedIndex();
    if (idx == -1)
      return;
    ImportedPath selected = (ImportedPath) data.getImportedPaths().get(idx);
    Position3D highestpoint = selected.getPath().getHighestPoint();
    if (highestpoint != null)
    {
      try
      {
        final TourenplanerApp tpa = TourenplanerApp.getApplicationInstance();
        File tempfile = tpa.getTempFile("elbelio_", ".kml");
        Landmark mark = new Ort(highestpoint);
        mark.setName(this.fmtDistance.format(highestpoint.getZ()));
        KMLTool.writeLandmarkKML(mark, new FileOutputStream(tempfile), null);
        TourenplanerApp.startGoogleEarth(tempfile.getAbsolutePath());
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  public void combineParts(ActionEvent event, String param, String uuid)
  {
    while (true)
    {
      boolean tryAgain = false;
      List<ImportedPath> paths = data.getImportedPaths();
      for (int iSelected = 0; iSelected < paths.size() - 1
          && !tryAgain; iSelected++)
      {
        ImportedPath path = (ImportedPath) paths.get(iSelected);
        ImportedPath nextmportedpath = (ImportedPath) paths
            .get(iSelected + 1);
        double dist = CoordinateUtils.getRealDistance(
            nextmportedpath.getPath().getFirstPosition(),
            path.getPath().getLastPosition());
        if (dist < 50)
        {
          tryAgain = true;
          data.merge(iSelected, iSelected + 1);
          data.setSelectedPath(path);
        }
      }
      if (!tryAgain)
        break;
    }
    IMapPanelInterface panel = TourenplanerApp.getApplicationInstance()
        .getActiveMapPanel();

    if (panel != null)
      panel.repaintMap();
    fillPathList();
  }

  public void sortByLength(ActionEvent event, String param, String uuid)
  {
    List<ImportedPath> oldList = data.getImportedPaths();
    ArrayList<ImportedPath> newList = new ArrayList<>();
    while (oldList.size() > 0)
    {
      double maxlength = -1;
      int idxMaxlength = -1;
      for (int i = 0; i < oldList.size(); i++)
      {
        Pathlike path = oldList.get(i).getPath();
        double len = path.lengthInKmPrecise();
        if (len > maxlength)
        {
          maxlength = len;
          idxMaxlength = i;
        }
      }
      newList.add(oldList.get(idxMaxlength));
      oldList.remove(idxMaxlength);
    }
    data.setImportedPaths(newList);
    fillPathList();
  }

  public void clipExistingPaths(ActionEvent event, String param, String uuid)
  {
    for (ImportedPath importedpath : data.getImportedPaths())
    {
      List<Landmark> points = importedpath.getWaypoints();
      if (points == null)
        points = getWaypointList(importedpath);
      prepareSplitAuto(importedpath, points);
    }
    splitAuto(null, null, null);
    for (int i = data.getImportedPaths().size() - 1; i >= 0; i--)
    {
      ImportedPath importedpath = (ImportedPath) data.getImportedPaths()
          .get(i);

      Path path = importedpath.getPath();
      if (path.getStartPoint() != null && path.getEndPoint() != null)
      {
        Pathlike existpath = TourenplanerEngine.getInstance()
            .findExistingPath(path, 0.1);
        if (existpath != null)
          if (path.getHeightmode() != 2
              || existpath.getHeightmode() != 1)
          {
          data.getImportedPaths().remove(i);
        }
      }
    }
    fillPathList();
  }

  public void findExistingPaths(ActionEvent event, String param, String uuid)
  {

    for (ImportedPath importedpath : data.getImportedPaths())
    {
      List<Landmark> points = importedpath.getWaypoints();
      if (points == null)
        points = getWaypointList(importedpath);
      prepareSplitAuto(importedpath, points);
    }
    splitAuto(null, null, null);
    for (int i = data.getImportedPaths().size() - 1; i >= 0; i--)
    {
      ImportedPath importedpath = (ImportedPath) data.getImportedPaths()
          .get(i);

      Path path = importedpath.getPath();
      if (path.getStartPoint() != null && path.getEndPoint() != null)
      {
        Pathlike existpath = TourenplanerEngine.getInstance()
            .findExistingPath(path, 0.0001);
        if (existpath == null)
        {
          data.getImportedPaths().remove(i);
        }
      }
      else
      {
        data.getImportedPaths().remove(i);
      }
    }
    final TourenplanerApp tpa = TourenplanerApp.getApplicationInstance();
    tpa.uiState.resetSelectedPaths();
    data.setSelectedPath(null);
    fillPathList();
  }

  private void fillAuthorList()
  {
    if (TourenplanerApp.getApplicationInstance().tpadmin == null)
    {
      LOG.debug("fillAuthorList: tpadmin == null");
    }
    else
    {
      autoren = TourenplanerApp.getApplicationInstance().tpadmin
          .getAuthorInfo();
      if (autoren == null || autoren.isEmpty())
      {
        LOG.debug("fillAuthorList: Autoren == null");
      }
      else
      {
        comboAutor.addItem("");
        comboAutor.addItem("Anonym");
        for (String[] info : autoren)
        {
          if (info[1].startsWith("www."))
            info[1] = info[1].substring(4);
          String s = info[1] + " - " + info[2];
          if ("y".equals(info[3]))
            s += " (MIT Höhen)";
          comboAutor.addItem(s);
        }
      }
    }
  }

  public String getSelectedAuthor()
  {
    String rc = null;
    String selected = (String) comboAutor.getSelectedItem();
    if ("Anonym".equals(selected))
      return " ";

    for (String info[] : autoren)
    {
      if (selected.startsWith(info[1] + " - "))
        rc = info[0];
    }
    return rc;
  }

  public void adminPfadTeilen(ActionEvent event, String param, String uuid)
  {
    TourenplanerApp.getApplicationInstance().onAdminSplitPath(null,
        "noreload", null);
    setPathInfo(true);
  }

  public void adminPfadLoeschen(ActionEvent event, String param, String uuid)
  {
    TourenplanerApp.getApplicationInstance()
        .onAdminDeletePath(null, null, null);
    setPathInfo(true);
  }

  public void suppressSelectedPath(ActionEvent event, String param, String uuid)
  {
    data.setSuppressPath(!data.isSuppressPath());

    IMapPanelInterface panel = TourenplanerApp.getApplicationInstance().getActiveMapPanel();
    if (panel != null)
      panel.repaintMap();
  }

  public void showImportedPaths(ActionEvent event, String param, String uuid)
  {
    data.setVisible(!data.isVisible());

    IMapPanelInterface panel = TourenplanerApp.getApplicationInstance()
        .getActiveMapPanel();

    if (panel != null)
      panel.repaintMap();
  }

  public void showFollowingImportedPaths(ActionEvent event, String param,
      String uuid)
  {
    if (data.getVisibleUpTo() == -1)
    {
      int idxSelected = listPaths.getSelectedIndex();
      if (idxSelected == -1)
        return;
      data.setVisibleUpTo(idxSelected);
    }
    else
      data.setVisibleUpTo(-1);

    IMapPanelInterface panel = TourenplanerApp.getApplicationInstance()
        .getActiveMapPanel();

    if (panel != null)
      panel.repaintMap();
  }

  public void onShowInKarteMarkieren(ActionEvent event, String param,
      String uuid)
  {
    if ("0".equals(UserSettings.getInstance().key_GPSEDIT_MARKEXISTING
        .get()))
      UserSettings.getInstance().key_GPSEDIT_MARKEXISTING.set("1");
    else
      UserSettings.getInstance().key_GPSEDIT_MARKEXISTING.set("0");
    TourenplanerApp.getApplicationInstance().uiState.resetSelectedPaths();
    setPathInfo(true);
  }

  public void onShowOnlyOneInKarteMarkieren(ActionEvent event, String param,
      String uuid)
  {
    if ("0".equals(UserSettings.getInstance().key_GPSEDIT_MARKONLYONEEXISTING
        .get()))
      UserSettings.getInstance().key_GPSEDIT_MARKONLYONEEXISTING.set("1");
    else
      UserSettings.getInstance().key_GPSEDIT_MARKONLYONEEXISTING.set("0");
    TourenplanerApp.getApplicationInstance().uiState.resetSelectedPaths();
    setPathInfo(true);
  }

  public void onShowAlleInKarteMarkieren(ActionEvent event, String param,
      String uuid)
  {
    UserSettings.getInstance().key_GPSEDIT_SHOWALLEXISTING.set(
        !UserSettings.getInstance().key_GPSEDIT_SHOWALLEXISTING
            .getBoolean());
    setPathInfo(true);
  }
  
  public void setListpathTitle ()
  {
    double totallength = 0;
    List<ImportedPath> paths = data.getImportedPaths();
    for (ImportedPath importedPath : paths)
    {
      Pathlike path = importedPath.getPath();
      totallength += path.lengthInKmPrecise();
    }
    lblListPaths.setText(String.format("%d Pfade, %.1f km", paths.size(),
        (double)(Math.round(totallength*1000)/1000.0)));
  }
  
  @Override
  public void actionPerformed(ActionEvent event)
  {
    UiClick.WithArg fkt = menuitems.get(event.getSource());
    if (fkt != null)
    {
      HourglassReset hourglassReset = HourglassReset.hourglassCursor();
      try
      {
        fkt.click.onClick(event, fkt.arg, fkt.getUuid());
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      finally
      {
        hourglassReset.done();
      }
    }
  }

  public void onStatusPanelClicked()
  {
    int idxSelected = listPaths.getSelectedIndex();
    if (idxSelected == -1)
      return;
    // step forward until a path with an error or warning is shown
    while (panelStatus.getBackground() == panelBase.getBackground()
        && idxSelected < data.getImportedPaths().size() - 1)
    {
      idxSelected++;
      listPaths.setSelectedIndex(idxSelected);
      listPaths
          .scrollRectToVisible(listPaths.getCellBounds(idxSelected, idxSelected));
    }
  }

  public void onStepStatusPanelClicked()
  {
    int idxSelected = listPaths.getSelectedIndex();
    if (idxSelected == -1)
      return;
    while (panelStatusSteps.getBackground() != Color.red
        && idxSelected < data.getImportedPaths().size() - 1)
    {
      idxSelected++;
      listPaths.setSelectedIndex(idxSelected);
      listPaths
          .scrollRectToVisible(listPaths.getCellBounds(idxSelected, idxSelected));
    }
    scrollListPath.repaint();
  }
  
  public void onProfilePanelClicked()
  {
    onShowProfile(null, null, null);    
  }

  private ImportedPath getSelectedImportedPath()
  {
    int idx = listPaths.getSelectedIndex();
    if (idx == -1)
      return null;
    List<ImportedPath> paths = data.getImportedPaths();
    if (idx > paths.size()-1)
      return null;
    
    return (ImportedPath)paths.get(idx);
  }
  
  public boolean executeFunctionKey(String param)
  {
    int vk = -1;
    if ("F1".equals(param))
    {
      vk = KeyEvent.VK_F1;
    }
    else if ("F2".equals(param))
    {
      vk = KeyEvent.VK_F2;
    }
    else if ("F3".equals(param))
    {
      vk = KeyEvent.VK_F3;
    }
    else if ("F4".equals(param))
    {
      vk = KeyEvent.VK_F4;
    }
    else if ("F5".equals(param))
    {
      vk = KeyEvent.VK_F5;
    }
    else if ("F6".equals(param))
    {
      vk = KeyEvent.VK_F6;
    }
    else if ("F7".equals(param))
    {
      vk = KeyEvent.VK_F7;
    }
    else if ("F8".equals(param))
    {
      vk = KeyEvent.VK_F8;
    }
    else if ("F9".equals(param))
    {
      vk = KeyEvent.VK_F9;
    }
    else if ("F10".equals(param))
    {
      vk = KeyEvent.VK_F10;
    }
    else if ("F11".equals(param))
    {
      vk = KeyEvent.VK_F11;
    }
    else if ("F12".equals(param))
    {
      vk = KeyEvent.VK_F12;
    }
    if (vk != -1)
    {
      contentPane.dispatchEvent(new KeyEvent(contentPane, KeyEvent.KEY_PRESSED,
          System.currentTimeMillis(), 0, vk, KeyEvent.CHAR_UNDEFINED));
      return true;
    }
    return false;
  }
  
  /**
   * Method generated by IntelliJ IDEA GUI Designer
   * >>> IMPORTANT!! <<<
   * DO NOT edit this method OR call it in your code!
   *
   * @noinspection ALL
   */
  private void $$$setupUI$$$() {
    contentPane = new JPanel();
    contentPane.setLayout(new GridLayoutManager(5, 1, new Insets(10, 10, 10, 10), -1, -1));
    panelBase = new JPanel();
    panelBase.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1));
    contentPane.add(panelBase, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(450, 380), null, 0, false));
    final JPanel panel1 = new JPanel();
    panel1.setLayout(new GridLayoutManager(12, 2, new Insets(0, 0, 0, 0), -1, -1));
    panelBase.add(panel1, new GridConstraints(0, 1, 3, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    lblStartpunkt = new JLabel();
    lblStartpunkt.setText("Startpunkt: ");
    panel1.add(lblStartpunkt, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    lblEndpunkt = new JLabel();
    lblEndpunkt.setText("Endpunkt:");
    panel1.add(lblEndpunkt, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final JPanel panel2 = new JPanel();
    panel2.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
    panel1.add(panel2, new GridConstraints(9, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    lblAnzahlPunkteKm = new JLabel();
    lblAnzahlPunkteKm.setText("Punkte/km:");
    panel2.add(lblAnzahlPunkteKm, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, new Dimension(120, -1), null, null, 0, false));
    lblDistPrevious = new JLabel();
    lblDistPrevious.setText("Abstand z. vorh.:");
    panel1.add(lblDistPrevious, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    lblDistNext = new JLabel();
    lblDistNext.setText("Abstand z. n.:");
    panel1.add(lblDistNext, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    lblListPaths = new JLabel();
    lblListPaths.setText("Liste der Pfade:");
    panel1.add(lblListPaths, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final JLabel label1 = new JLabel();
    label1.setText("                                                                  ");
    panel1.add(label1, new GridConstraints(11, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final Spacer spacer1 = new Spacer();
    panel1.add(spacer1, new GridConstraints(10, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
    panelStatusStartpoint = new JPanel();
    panelStatusStartpoint.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
    panel1.add(panelStatusStartpoint, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(20, -1), null, 0, false));
    panelStatusEndpoint = new JPanel();
    panelStatusEndpoint.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
    panel1.add(panelStatusEndpoint, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    panelStatusAbstandPrev = new JPanel();
    panelStatusAbstandPrev.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
    panel1.add(panelStatusAbstandPrev, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    panelStatusAbstandNext = new JPanel();
    panelStatusAbstandNext.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
    panel1.add(panelStatusAbstandNext, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    panelStatusResolution = new JPanel();
    panelStatusResolution.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
    panel1.add(panelStatusResolution, new GridConstraints(9, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    lblAnzahlPunkte = new JLabel();
    lblAnzahlPunkte.setText("Anzahl Punkte:");
    panel1.add(lblAnzahlPunkte, new GridConstraints(8, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    panelStatusHoehenInfos = new JPanel();
    panelStatusHoehenInfos.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
    panel1.add(panelStatusHoehenInfos, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    lblStatus = new JLabel();
    lblStatus.setText("");
    panel1.add(lblStatus, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    panelStatus2 = new JPanel();
    panelStatus2.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
    panel1.add(panelStatus2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    panelStatus2.setBorder(BorderFactory.createTitledBorder(BorderFactory.createRaisedBevelBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    lblStatusSteps = new JLabel();
    lblStatusSteps.setText("Sprünge im Höhenprofil");
    panel1.add(lblStatusSteps, new GridConstraints(7, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    panelStatusSteps = new JPanel();
    panelStatusSteps.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
    panel1.add(panelStatusSteps, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    panelStatusSteps.setBorder(BorderFactory.createTitledBorder(BorderFactory.createRaisedBevelBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    lblHoehenInfos = new JLabel();
    lblHoehenInfos.setText("Keine Höheninformationen");
    panel1.add(lblHoehenInfos, new GridConstraints(6, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    final JScrollPane scrollPane1 = new JScrollPane();
    panelBase.add(scrollPane1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(-1, 80), null, 0, false));
    listWaypoints = new JList<String>();
    scrollPane1.setViewportView(listWaypoints);
    scrollListPath = new JScrollPane();
    panelBase.add(scrollListPath, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(350, 100), null, 0, false));
    listPaths = new JList<String>();
    scrollListPath.setViewportView(listPaths);
    chkWegpunkteInDerNaehe = new JCheckBox();
    chkWegpunkteInDerNaehe.setText("Wegpunkte in der Nähe:");
    panelBase.add(chkWegpunkteInDerNaehe, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final JPanel panel3 = new JPanel();
    panel3.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
    contentPane.add(panel3, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    lblAutor = new JLabel();
    lblAutor.setText("Autor:");
    panel3.add(lblAutor, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    comboAutor = new JComboBox<>();
    panel3.add(comboAutor, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    panelStatus = new JPanel();
    panelStatus.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
    panelStatus.setForeground(new Color(-16777216));
    panel3.add(panelStatus, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, new Dimension(50, -1), new Dimension(50, -1), new Dimension(50, -1), 0, false));
    panelForProfile = new JPanel();
    panelForProfile.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
    contentPane.add(panelForProfile, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_GROW, new Dimension(-1, 150), null, null, 0, false));
    final Spacer spacer2 = new Spacer();
    panelForProfile.add(spacer2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null, 0, false));
    panelForExistingProfile = new JPanel();
    panelForExistingProfile.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
    contentPane.add(panelForExistingProfile, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, new Dimension(-1, 150), null, null, 0, false));
    panelMenu = new JPanel();
    panelMenu.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
    contentPane.add(panelMenu, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
  }
}
