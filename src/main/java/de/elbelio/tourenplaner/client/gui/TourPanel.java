/*
 * Shows a whole tour in four quadrants of nested split panes: the route map at top left, the
 * altitude or gradient profile at bottom left, the summary figures with name and description at
 * top right, and the waypoint list at bottom right. The constructor builds the route and profile
 * panels first, then the buttons, then fills each quadrant and wires the listeners. Every button
 * and option menu item is registered in one map from component to handler, so actionPerformed
 * dispatches all of those clicks from a single place. The summary labels, the list and the profile
 * are refreshed from the current tour on each paintComponent, so changes reach the screen through
 * a repaint. A component listener keeps the two vertical dividers level, and paint resets the main
 * divider whenever the main window changes size.
 */
package de.elbelio.tourenplaner.client.gui;

import com.google.common.collect.ImmutableList;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.client.gui.dialog.ProfileZoomDialog;
import de.elbelio.tourenplaner.client.gui.dialog.TourRouteZoomDialog;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.util.GIFEncoder;
import de.elbelio.tourenplaner.common.util.HourglassReset;
import de.elbelio.tourenplaner.common.util.ImageUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Optional;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import nl.loremipsum.gif.filters.NeuQuantQuantizerOP;

/**
 * Gesamtansicht der Route.
 */
public class TourPanel extends JSplitPane implements ActionListener {
    private static final long serialVersionUID = -1;

    /**
     * The four quadrant panels: lefttop holds the route map, leftbottom the profile, righttop the
     * summary and description, and rightbottom the waypoint list. Each one gets its content and a
     * BorderLayout in one of the create methods.
     */
    private final JPanel                        lefttop         = new JPanel();
    private final JPanel                        leftbottom      = new JPanel();
    private final JPanel                        righttop        = new JPanel();
    private final JPanel                        rightbottom     = new JPanel();

    /**
     * Always this pane itself. It is kept as a named field so the component listener can tell show
     * events of the outer split pane apart from events of lefttop and righttop.
     */
    private final JSplitPane                    mainPane;
    /**
     * Vertical split panes for the left and right halves. Their dividers are kept at the same
     * height by synchronizeSplitPanes.
     */
    private final JSplitPane                    leftSplitPane;
    private final JSplitPane                    rightSplitPane;

    /**
     * Header labels take their text from TPStrings at construction, with a colon appended.
     */
    private final JLabel                        lblRoute        = new JLabel(TPStrings.get("LABEL_DAYTRIP") + ":");
    private final TourRoutePanel                routepanel;                                                        // Routenansicht

    private final JLabel                        lblProfile      = new JLabel(TPStrings.get("LABEL_PROFILE") + ":");
    private final ProfilePanel                  profilepanel;                                                      // Profildiagramm

    /**
     * Both checkboxes start selected. Their clicks are forwarded to routepanel through
     * onMouseClicked, not through actionPerformed.
     */
    private final JCheckBox                     chkShowMap      = new JCheckBox(TPStrings.get("LABEL_SHOWMAP"), true);
    private final JCheckBox                     chkShowRelief   = new JCheckBox(TPStrings.get("LABEL_SHOWRELIEF"), true);

    /**
     * Created in createButtons and registered in menuitems. They must exist before the create
     * panel methods place them in the header rows.
     */
    private JButton                             buttonSaveProfile;
    private JButton                             buttonCopyProfile;
    private JButton                             buttonZoomProfile;
    private JButton                             buttonShowProfileLegend;
    private JButton                             buttonSaveMap;
    private JButton                             buttonCopyMap;
    private JButton                             buttonZoomMap;
    private JButton                             buttonCopyList;
    private JButton                             buttonSaveList;

    private final JLabel                        lblTotalLength  = new JLabel(TPStrings.get("LABEL_TOTAL_LENGTH") + ":");
    private final JLabel                        lblMaxHeight    = new JLabel(TPStrings.get("LABEL_MAX_ALTITUDE") + ":");
    private final JLabel                        lblMinHeight    = new JLabel(TPStrings.get("LABEL_MIN_ALTITUDE") + ":");
    private final JLabel                        lblTotalClimb   = new JLabel(TPStrings.get("LABEL_CLIMB") + ":");
    private final JLabel                        lblMaxGradient  = new JLabel(TPStrings.get("LABEL_MAXGRADIENT") + ":");
    private final JLabel                        lblMinGradient  = new JLabel(TPStrings.get("LABEL_MINGRADIENT") + ":");
    private final JLabel                        lblSQZ          = new JLabel(TPStrings.get("LABEL_SQZ") + ":");
    private final JLabel                        lblQDH          = new JLabel(TPStrings.get("LABEL_QDH") + ":");
    /**
     * Value labels that are filled from the tour in paintComponent on every paint. They stay empty
     * until the first paint.
     */
    private final JLabel                        txtTotalLength  = new JLabel();
    private final JLabel                        txtMaxHeight    = new JLabel();
    private final JLabel                        txtMinHeight    = new JLabel();
    private final JLabel                        txtTotalClimb   = new JLabel();
    private final JLabel                        txtMaxGradient  = new JLabel();
    private final JLabel                        txtMinGradient  = new JLabel();
    private final JLabel                        txtSQZ          = new JLabel();
    private final JLabel                        txtQDH          = new JLabel();
    private final JLabel                        lblBeschreibung = new JLabel(TPStrings.get("LABEL_DESCRIPTION") + ":");
    public final JTextArea                      txtBeschreibung = new JTextArea();
    private final JLabel                        lblName         = new JLabel(TPStrings.get("LABEL_TITLE") + ":");
    public final JTextField                     txtName         = new JTextField();
    private final JLabel                        lblItems        = new JLabel(TPStrings.get("LABEL_SELECTEDPOINTS") + ":");
    /**
     * Starts unchecked. Its state is read by setListItems, which paintComponent calls, so a click
     * only needs to trigger a repaint.
     */
    private final JCheckBox                     chkItemIDs      = new JCheckBox(TPStrings.get("LABEL_SHOW_POINT_WITHOUT_NAMES"), false);
    private final TourItemList                  listItems;

    /**
     * Dispatch table for actionPerformed. It maps each icon button and option radio item to its
     * handler and argument string; buttons carry a null argument, while menu items carry the
     * resolution or mode as text.
     */
    private final HashMap<JComponent, UiClick.WithArg> menuitems = new HashMap<>();

    /**
     * The current tour. It is replaced only through setTour and is read by the handlers,
     * paintComponent and getTabTitle.
     */
    private Tour                                tour;
    private final TourenplanerApp               tpa;

    /**
     * Distance and gradient format with grouping and one decimal, so 1234.56 becomes 1,234.6 with
     * English symbols. fmtAltitude rounds to whole numbers, so 1559.7 becomes 1,560.
     */
    private final DecimalFormat                 fmtDistance     = new DecimalFormat("###,##0.0");
    private final DecimalFormat                 fmtAltitude     = new DecimalFormat("###,##0");

    /**
     * Main window size at the last divider reset in paint. It is null until the first paint, so
     * the first paint always sets the divider.
     */
    private Dimension                           tpFrameSize     = null; // Groesse des Fensters der Tourenplanerapp

    /**
     * Erzeugt das Panel fuer die angegebene Tour.
     */
    public TourPanel (TourenplanerApp tpa, Tour tour) {
        // The outer pane splits into left and right; its two halves are the vertical split panes
        // created below.
        super(HORIZONTAL_SPLIT);
        this.tpa = tpa;

        mainPane = this;

        // Each half stacks a top and a bottom quadrant. The quadrants are filled later by the
        // create methods, which also set their layouts.
        leftSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, lefttop, leftbottom);
        rightSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, righttop, rightbottom);

        setLeftComponent(leftSplitPane);
        setRightComponent(rightSplitPane);

        // The route and profile panels are created before setTour, which hands the tour on to
        // routepanel, and before the list, which is given both panels.
        routepanel = new TourRoutePanel(tpa, tour);
        routepanel.setBorder(BorderFactory.createLineBorder(Color.black));
        profilepanel = new ProfilePanel();
        profilepanel.setProfile(tour.getProfile());
        profilepanel.setBorder(BorderFactory.createLineBorder(Color.black));
        setTour(tour);

        // The buttons must exist before the create panel calls below add them to the header rows.
        createButtons();

        txtBeschreibung.setLineWrap(true);

        JScrollPane scrollPane = new JScrollPane(txtBeschreibung);
        listItems = new TourItemList(profilepanel, routepanel, false);

        // Komponenten-Listener: haelt die Teiler beider Splitpanes synchron
        ComponentListener componentListener = new ComponentListener() {

            @Override
            public void componentHidden (final ComponentEvent e) {

            }

            @Override
            public void componentMoved (final ComponentEvent e) {

            }

            @Override
            public void componentResized (final ComponentEvent e) {
                // A resize of the map quadrant means the left divider moved, so the right pane
                // follows it. A resize of righttop or of the whole pane makes the left pane follow
                // the right one instead.
                if (e.getComponent() == lefttop) {
                    TourPanel.this.synchronizeSplitPanes(true);
                } else {
                    TourPanel.this.synchronizeSplitPanes(false);
                }
            }

            @Override
            public void componentShown (final ComponentEvent e) {
                // Only the outer pane's own show event triggers a sync, and it copies from left to
                // right.
                if (e.getComponent() == mainPane) {
                    TourPanel.this.synchronizeSplitPanes(true);
                }
            }
        };
        // Listening to the two top quadrants is enough, since moving a vertical divider resizes
        // its top component.
        lefttop.addComponentListener(componentListener);
        righttop.addComponentListener(componentListener);
        addComponentListener(componentListener);

        // Splitpane Dividersize & Border setzen
        this.setDividerSize(2);
        leftSplitPane.setDividerSize(2);
        rightSplitPane.setDividerSize(2);

        // One EmptyBorder instance is shared by all four quadrants: 10 pixels on top and 5 on the
        // other sides.
        final Border margin = new EmptyBorder(10, 5, 5, 5);
        leftbottom.setBorder(margin);
        lefttop.setBorder(margin);
        rightbottom.setBorder(margin);
        righttop.setBorder(margin);

        // Routenkarte-Panel
        createTourMapPanel();

        // Profil-Panel
        createTourProfilePanel();

        // Info-Panel
        createTourInfoPanel(scrollPane);

        // Liste
        createTourListPanel();

        // Mouse Listener
        MouseListener mouseListener = new MouseAdapter() {

            @Override
            public void mouseClicked (final MouseEvent e) {
                TourPanel.this.onMouseClicked(e);
            }
        };
        // Checkbox clicks go to onMouseClicked rather than actionPerformed, so the checkboxes have
        // no entries in menuitems.
        chkItemIDs.addMouseListener(mouseListener);
        chkShowMap.addMouseListener(mouseListener);
        chkShowRelief.addMouseListener(mouseListener);
    }

    /**
     * Builds the list quadrant: a header with the label and ID checkbox on the left and the save
     * and copy buttons on the right, above listItems, which fills the rest.
     */
    private void createTourListPanel () {

        // Kopfzeile
        JPanel kopfzeile = new JPanel();
        kopfzeile.setLayout(new BorderLayout());

        JPanel panellinks = new JPanel();
        panellinks.add(lblItems);
        panellinks.add(chkItemIDs);

        kopfzeile.add(panellinks, BorderLayout.WEST);

        JPanel panelrechts = new JPanel();
        panelrechts.add(buttonSaveList);
        panelrechts.add(buttonCopyList);

        kopfzeile.add(panelrechts, BorderLayout.EAST);

        // Gesamtansicht
        rightbottom.setLayout(new BorderLayout());
        rightbottom.add(kopfzeile, BorderLayout.NORTH);
        rightbottom.add(listItems, BorderLayout.CENTER);
        // Grows the quadrant's current size by one pixel in height. getSize returns a new
        // Dimension, so the change only takes effect through setSize.
        Dimension dim = rightbottom.getSize();
        dim.setSize(dim.getWidth(), dim.getHeight() + 1);
        rightbottom.setSize(dim);

    }

    /**
     * Builds the summary quadrant: a grid of label and value pairs with the title rows stacked at
     * the top, and the description scroll pane taking the remaining space.
     */
    private void createTourInfoPanel (JScrollPane scrollPane) {

        JPanel obererTeil = new JPanel();
        obererTeil.setLayout(new BoxLayout(obererTeil, BoxLayout.Y_AXIS));

        // With SHOW_SQZ there are eight label and value pairs, 16 cells, plus four blank cells,
        // filling a 5 by 4 grid. A GridLayout with a non-zero row count derives its column count
        // from the number of added cells.
        int numberrows = TourenplanerApp.SHOW_SQZ ? 5 : 4;
        JPanel kopfzeile = new JPanel(new GridLayout(numberrows, 4, 10, 10));
        kopfzeile.add(lblTotalLength);
        kopfzeile.add(txtTotalLength);
        kopfzeile.add(lblMinHeight);
        kopfzeile.add(txtMinHeight);
        kopfzeile.add(lblTotalClimb);
        kopfzeile.add(txtTotalClimb);
        kopfzeile.add(lblMaxHeight);
        kopfzeile.add(txtMaxHeight);
        kopfzeile.add(lblMaxGradient);
        kopfzeile.add(txtMaxGradient);
        kopfzeile.add(lblMinGradient);
        kopfzeile.add(txtMinGradient);
        if (TourenplanerApp.SHOW_SQZ) {
            kopfzeile.add(lblSQZ);
            kopfzeile.add(txtSQZ);
        }
        kopfzeile.add(lblQDH);
        kopfzeile.add(txtQDH);
        // Without SQZ, two blank cells take the place of the missing pair, so the cell count stays
        // the same as with it.
        if (!TourenplanerApp.SHOW_SQZ) {
            kopfzeile.add(new JLabel(""));
            kopfzeile.add(new JLabel(""));
        }
        // A trailing row of four blank cells.
        kopfzeile.add(new JLabel(""));
        kopfzeile.add(new JLabel(""));
        kopfzeile.add(new JLabel(""));
        kopfzeile.add(new JLabel(""));

        // Three rows hold the title label, the name field and the description label. The
        // description text area itself sits below them in the scroll pane.
        JPanel titelzeile = new JPanel(new GridLayout(3, 1, 10, 10));

        final Border titleMargin = new EmptyBorder(5, 0, 0, 0);
        titelzeile.setBorder(titleMargin);
        titelzeile.add(lblName);
        titelzeile.add(txtName);
        titelzeile.add(lblBeschreibung);

        obererTeil.add(kopfzeile);
        obererTeil.add(titelzeile);

        // Gesamtansicht
        righttop.setLayout(new BorderLayout());
        righttop.add(obererTeil, BorderLayout.NORTH);
        righttop.add(scrollPane, BorderLayout.CENTER);
    }

    /**
     * Builds the profile quadrant: the profile label with an options menu on the left, the legend,
     * save, copy and zoom buttons on the right, and profilepanel filling the rest.
     */
    private void createTourProfilePanel () {

        // Kopfzeile
        JPanel kopfzeile = new JPanel();
        kopfzeile.setLayout(new BorderLayout());

        JPanel panellinks = new JPanel();
        panellinks.add(lblProfile);

        // A JMenuBar placed inside the header row gives the options menu a drop-down within the
        // panel.
        JMenuBar menubar = new JMenuBar();
        JMenu menu = new JMenu(TPStrings.get("MENU_OPTION"));

        menu.add(createProfileDiagramSubMenu());
        menu.add(createProfileResolutionSubMenu());

        menubar.add(menu);
        panellinks.add(menubar);

        kopfzeile.add(panellinks, BorderLayout.WEST);

        JPanel panelrechts = new JPanel();
        panelrechts.add(buttonShowProfileLegend);
        panelrechts.add(buttonSaveProfile);
        panelrechts.add(buttonCopyProfile);
        panelrechts.add(buttonZoomProfile);

        kopfzeile.add(panelrechts, BorderLayout.EAST);

        // Gesamtansicht
        leftbottom.setLayout(new BorderLayout());
        leftbottom.add(kopfzeile, BorderLayout.NORTH);
        leftbottom.add(profilepanel, BorderLayout.CENTER);
    }

    private JMenu createProfileResolutionSubMenu () {

        // Sampling distances in kilometres, from 50 m to 1 km.
        final double distances[] = new double[] { 0.05, 0.1, 0.2, 0.5, 1.0 };

        JMenu submenu = new JMenu(TPStrings.get("LABEL_DIAGRAM_RESOLUTION"));
        ButtonGroup groupGradientScale = new ButtonGroup();

        for (double dist : distances) {
            // Values under one kilometre are shown in metres, so 0.05 becomes 0.05 * 1000 and is
            // printed with no decimals as 50 m. The value 1.0 is shown as 1 km.
            JMenuItem menuitem = new JRadioButtonMenuItem(String.format("%.0f %s", (dist < 1.0) ? dist * 1000 : dist,
                            (dist < 1.0) ? "m" : "km"));
            // The argument is the distance in kilometres with two decimals, so 0.05 gives 0.05. A
            // locale that prints a decimal comma would give 0,05, which the replace turns back
            // into 0.05 so that Double.parseDouble in onSetGradientScale accepts it.
            menuitems.put(menuitem, new UiClick.WithArg(this::onSetGradientScale, String.format("%4.2f", dist).replace(",", ".")));
            menuitem.addActionListener(this);
            groupGradientScale.add(menuitem);
            submenu.add(menuitem);
        }
        // Marks the second entry, 100 m, as selected. setSelected only sets the radio button and
        // fires no ActionEvent, so onSetGradientScale is not called here.
        submenu.getItem(1).setSelected(true);

        return submenu;
    }

    /**
     * Builds two radio items for the diagram mode: profile with argument 0 and gradient with
     * argument 1. onSetProfileMode parses the argument and passes it to profilepanel.setMode.
     */
    private JMenu createProfileDiagramSubMenu () {

        JMenu submenu = new JMenu(TPStrings.get("LABEL_DIAGRAM"));
        ButtonGroup groupProfileMode = new ButtonGroup();
        JRadioButtonMenuItem menuitem = new JRadioButtonMenuItem(TPStrings.get("LABEL_DIAGRAM_PROFILE"));
        menuitems.put(menuitem, new UiClick.WithArg(this::onSetProfileMode, "0"));
        menuitem.addActionListener(this);
        groupProfileMode.add(menuitem);
        submenu.add(menuitem);

        menuitem = new JRadioButtonMenuItem(TPStrings.get("LABEL_DIAGRAM_GRADIENT"));
        // Gradient starts selected. As in the resolution menu, this only marks the item and does
        // not call the handler.
        menuitem.setSelected(true);
        menuitems.put(menuitem, new UiClick.WithArg(this::onSetProfileMode, "1"));
        menuitem.addActionListener(this);
        groupProfileMode.add(menuitem);
        submenu.add(menuitem);

        return submenu;
    }

    /**
     * Builds the map quadrant: the route label and the map and relief checkboxes on the left, the
     * save, copy and zoom buttons on the right, and routepanel below.
     */
    private void createTourMapPanel () {

        // Kopfzeile
        JPanel kopfzeile = new JPanel();
        kopfzeile.setLayout(new BorderLayout());

        JPanel panellinks = new JPanel();
        panellinks.add(lblRoute);
        panellinks.add(chkShowMap);
        panellinks.add(chkShowRelief);

        kopfzeile.add(panellinks, BorderLayout.WEST);

        JPanel panelrechts = new JPanel();
        panelrechts.add(buttonSaveMap);
        panelrechts.add(buttonCopyMap);
        panelrechts.add(buttonZoomMap);

        kopfzeile.add(panelrechts, BorderLayout.EAST);

        // Gesamtansicht
        lefttop.setLayout(new BorderLayout());
        lefttop.add(kopfzeile, BorderLayout.NORTH);
        lefttop.add(routepanel, BorderLayout.CENTER);
    }

    /**
     * Creates the nine icon buttons through buildButton, which also registers each handler in
     * menuitems with a null argument.
     */
    private void createButtons () {
        buttonZoomMap = buildButton("view.png", this::onMapZoom, null, TPStrings.get("BUTTON_ZOOM_MAP"));
        buttonSaveMap = buildButton("disk_blue.gif", this::onMapSave, null, TPStrings.get("BUTTON_SAVE_MAP"));
        buttonCopyMap = buildButton("copy.png", this::onMapCopy, null, TPStrings.get("BUTTON_COPY_MAP"));
        buttonZoomProfile = buildButton("view.png", this::onProfileZoom, null, TPStrings.get("BUTTON_ZOOM_PROFILE"));
        buttonSaveProfile = buildButton("disk_blue.gif", this::onProfileSave, null, TPStrings.get("BUTTON_SAVE_PROFILE"));
        buttonCopyProfile = buildButton("copy.png", this::onProfileCopy, null, TPStrings.get("BUTTON_COPY_PROFILE"));
        buttonShowProfileLegend = buildButton("profile_legend.gif", this::onProfileShowLegend, null, TPStrings.get("BUTTON_SHOW_PROFILELEGEND"));
        buttonSaveList = buildButton("disk_blue.gif", this::onListSave, null, TPStrings.get("BUTTON_SAVE_WAYPOINTS"));
        buttonCopyList = buildButton("copy.png", this::onListCopy, null, TPStrings.get("BUTTON_COPY_WAYPOINTS"));
    }

    /**
     * Beim Zeichnen der Komponente; setzt den Teiler neu, wenn sich die Fenstergroesse geaendert hat.
     */
    @Override
    public void paint (Graphics g) {

        // super.paint runs first, so the divider check below follows the normal painting of this
        // pane and its children.
        super.paint(g);

        Dimension actTpFrameSize = TourenplanerApp.getMainWnd().getSize();

        // The divider is reset only on the first paint or when the main window size differs from
        // the size stored last. With a pane 1002 pixels wide and a 2-pixel divider, 0.6 places it
        // at 600. A divider dragged by hand therefore stays in place until the window is resized.
        if ((tpFrameSize == null) || !actTpFrameSize.equals(tpFrameSize)) {
            tpFrameSize = actTpFrameSize;
            setDividerLocation(0.6);
        }
    }

    /**
     * Synchronisiere beide Haelften des Splitpanes.
     */
    public void synchronizeSplitPanes (boolean bDirection) {
        // bDirection true copies the left divider position to the right pane, and false copies the
        // right one to the left. For example, with the left divider at 300, the right at 250 and
        // true, the right divider moves to 300.
        int divSoll = 0;
        int divIst = 0;

        if (bDirection) {
            divSoll = leftSplitPane.getDividerLocation();
            divIst = rightSplitPane.getDividerLocation();

        } else {
            divSoll = rightSplitPane.getDividerLocation();
            divIst = leftSplitPane.getDividerLocation();
        }

        if (divIst != divSoll) {
            if (bDirection) {
                rightSplitPane.setDividerLocation(divSoll);

            } else {
                leftSplitPane.setDividerLocation(divSoll);
            }
        }
    }

    /**
     * Looks up the source component in menuitems and runs its handler with the stored argument
     * under an hourglass cursor. The finally block restores the cursor even when the handler
     * throws.
     */
    @Override
    public void actionPerformed (final ActionEvent event) {
        // Event behandelt?
        boolean bHandled = false;

        // Components do not override equals, so this lookup matches the exact source object
        // registered in buildButton or in the submenu builders.
        UiClick.WithArg clickAction = this.menuitems.get(event.getSource());
        if (clickAction != null) {
            // Sanduhr-Cursor ein und dann den Menueeintrag bearbeiten
            HourglassReset hourglassReset = HourglassReset.hourglassCursor();
            try {
                clickAction.click.onClick(event, clickAction.arg, clickAction.getUuid());
                bHandled = true;
            } catch (Exception e) {
                // A thrown exception is printed and leaves bHandled false, so the source is then
                // also printed as unknown below.
                e.printStackTrace();
            } finally {
                // Sanduhr-Cursor aus und zurueck setzen
                hourglassReset.done();
            }
        }

        // Sources without an entry in menuitems are only logged to standard output.
        if (!bHandled) {
            System.out.println("Unbekannte event.getSource(): " + event.getSource().getClass());
        }
    }

    // Profil-Abtastung neusetzen.
    public void onSetGradientScale (final ActionEvent event, String param, String uuid) {
        // Nun setzen wir die korrekte Abtastweite
        profilepanel.setGradientScale(Double.parseDouble(param));
        // param is the kilometre string built in createProfileResolutionSubMenu, for example 0.10
        // for the 100 m entry. The repaint redraws the profile with the new sampling distance.
        profilepanel.repaint();
    }

    // Profil-Darstellungsmodus.
    public void onSetProfileMode (final ActionEvent event, String param, String uuid) {
        // param is 0 for the profile diagram and 1 for the gradient diagram, as registered in
        // createProfileDiagramSubMenu.
        profilepanel.setMode(Integer.parseInt(param));
        profilepanel.repaint();
    }

    // Routenkarte vergroessern
    public void onMapZoom (final ActionEvent event, String param, String uuid) {

        // aktueller Tag wirklich leer.
        if (tour.getCurrentday().getTourItems().size() == 0) {
            // Zoom, copy and save of the map each refuse a current day without tour items and show
            // the same warning.
            JOptionPane.showMessageDialog(this, TPStrings.get("MSG_NOROUTESELECTED"), TPStrings.get("COMMON_MSGBOX_TITLE"),
                            JOptionPane.WARNING_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
            return;
        }
        // Nun den Dialog machen

        TourRouteZoomDialog zoomdialog = new TourRouteZoomDialog(tpa, tour);

        zoomdialog.setTitle(TPStrings.get("LABEL_MAP_OF_TOUR"));
        zoomdialog.setVisible(true);
    }

    // Routenkarte in Zwischenablage kopieren
    public void onMapCopy (final ActionEvent event, String param, String uuid) {
        // aktueller Tag wirklich leer.
        if (tour.getCurrentday().getTourItems().size() == 0) {
            JOptionPane.showMessageDialog(this, TPStrings.get("MSG_NOROUTESELECTED"), TPStrings.get("COMMON_MSGBOX_TITLE"),
                            JOptionPane.WARNING_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
            return;
        }

        try {
            // The clipboard image is requested at 1024 by 768 pixels.
            BufferedImage img = routepanel.getImage(1024, 768);
            ImageUtils.setClipboard(img);

        } catch (Exception e) {
            // Any failure while rendering or copying is printed and reported in a warning dialog
            // instead of being passed on.
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, TPStrings.get("ERROR_COPY_MAP"), TPStrings.get("COMMON_MSGBOX_TITLE"),
                            JOptionPane.WARNING_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
        }
    }

    // Routenkarte abspeichern
    public void onMapSave (final ActionEvent event, String param, String uuid) {
        // aktueller Tag wirklich leer
        if (tour.getCurrentday().getTourItems().size() == 0) {
            JOptionPane.showMessageDialog(this, TPStrings.get("MSG_NOROUTESELECTED"), TPStrings.get("COMMON_MSGBOX_TITLE"),
                            JOptionPane.WARNING_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
            return;
        }

        // Dateiname
        Optional<File> selection = QFileDialog.fileWriteDialog(new File(UserSettings.getInstance().key_PATH_TOURENDIR.get()),
                        TPStrings.get("LABEL_MAP_OF_TOUR") + ".jpg", "JPEG" + TPStrings.get("LABEL_FILES") + "(*.jpg)",
                        ImmutableList.of("jpg", "jpeg"), QFileDialog.requireFileAskForReplace);
        // Without a selection, nothing is written.
        if (selection.isPresent()) {
            String filename = selection.get().getAbsolutePath();

            // anlegen
            try {
                BufferedImage img = routepanel.getImage(1024, 768);
                // A null image writes no file and shows no message.
                if (img != null) {
                    // The file is opened by its absolute path, and FileOutputStream overwrites an
                    // existing file.
                    FileOutputStream out = new FileOutputStream(filename);
                    ImageIO.write(img, "jpeg", out);
                    out.close();
                }

            } catch (Exception e) {
                e.printStackTrace();
                JOptionPane.showMessageDialog(this, TPStrings.get("ERROR_SAVE_MAP"), TPStrings.get("COMMON_MSGBOX_TITLE"),
                                JOptionPane.WARNING_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
            }
        }
    }

    // Profil vergroessern
    public void onProfileZoom (final ActionEvent event, String param, String uuid) {

        // anzeige leer
        if (!profilepanel.hasValidProfile()) {
            // Zoom, copy and save of the profile all require profilepanel.hasValidProfile and show
            // the same warning otherwise.
            JOptionPane.showMessageDialog(this, TPStrings.get("MSG_NOVALIDPROFILE"), TPStrings.get("COMMON_MSGBOX_TITLE"),
                            JOptionPane.WARNING_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
            return;
        }
        // Nun den Dialog machen
        ProfileZoomDialog zoomdialog = new ProfileZoomDialog(tpa, profilepanel, true);

        zoomdialog.setTitle(TPStrings.get("LABEL_PROFILE_OF_TOUR"));
        zoomdialog.setVisible(true);
    }

    // Profil in Zwischenablage kopieren
    public void onProfileCopy (final ActionEvent event, String param, String uuid) {

        // gueltiges Profil vorhanden?
        if (!profilepanel.hasValidProfile()) {
            JOptionPane.showMessageDialog(this, TPStrings.get("MSG_NOVALIDPROFILE"), TPStrings.get("COMMON_MSGBOX_TITLE"),
                            JOptionPane.WARNING_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
            return;
        }

        try {
            // As with the map copy, the profile image for the clipboard is requested at 1024 by
            // 768.
            BufferedImage img = profilepanel.getImage(1024, 768);
            ImageUtils.setClipboard(img);

        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, TPStrings.get("ERROR_COPY_PROFILE"), TPStrings.get("COMMON_MSGBOX_TITLE"),
                            JOptionPane.WARNING_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
        }
    }

    // Profil-Legende anzeigen
    public void onProfileShowLegend (final ActionEvent event, String param, String uuid) {
        // The legend is shown by the application instance, not by this panel.
        TourenplanerApp.getApplicationInstance().onShowProfileLegend();
    }

    // Profil abspeichern
    public void onProfileSave (final ActionEvent event, String param, String uuid) {
        // gueltiges Profil vorhanden?
        if (!profilepanel.hasValidProfile()) {
            JOptionPane.showMessageDialog(this, TPStrings.get("MSG_NOVALIDPROFILE"), TPStrings.get("COMMON_MSGBOX_TITLE"),
                            JOptionPane.WARNING_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
            return;
        }

        // (.gif)
        Optional<File> selection = QFileDialog.fileWriteDialog(new File(UserSettings.getInstance().key_PATH_TOURENDIR.get()),
                        TPStrings.get("LABEL_PROFILE_OF_TOUR") + ".gif", "GIF" + TPStrings.get("LABEL_FILES") + "(*.gif)", ImmutableList.of("gif", "gif"),
                        QFileDialog.requireFileAskForReplace);
        if (selection.isPresent()) {
            String filename = selection.get().getAbsolutePath();
            // anlegen
            try {
                // Unlike the map, the saved profile size comes from the user settings; the long
                // values are narrowed to int for getImage.
                BufferedImage img = profilepanel.getImage((int) UserSettings.getInstance().key_PROFILE_EXPORTSIZE_WIDTH.getLong(), (int) UserSettings.getInstance().key_PROFILE_EXPORTSIZE_HEIGHT.getLong());

                // Reduces the colours of the image in place, since source and destination are the
                // same image. This happens before GIFEncoder turns it into a GIF, whose palette
                // holds at most 256 colours.
                new NeuQuantQuantizerOP().filter(img, img);
                GIFEncoder encode = new GIFEncoder(img);

                // A buffered stream over a FileOutputStream that overwrites an existing file;
                // Write sends the encoded GIF into it.
                OutputStream output = new BufferedOutputStream(new FileOutputStream(filename));
                encode.Write(output);
                output.close();

            } catch (Exception e) {
                e.printStackTrace();

                // Here the exception message is appended to the warning text, unlike in the other
                // error dialogs.
                JOptionPane.showMessageDialog(this, TPStrings.get("ERROR_SAVE_PROFILE") + ": " + e.getMessage(), TPStrings.get("COMMON_MSGBOX_TITLE"),
                                JOptionPane.WARNING_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
            }
        }
    }

    // Liste in Zwischenablage kopieren
    public void onListCopy (final ActionEvent event, String param, String uuid) {
        // Columns are separated by tabs and rows by newlines, a layout that spreadsheets accept on
        // paste. The clipboard owner argument is null.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(this.listItems.getContent("\t", "\n")), null);
    }

    // Liste abspeichern
    public void onListSave (final ActionEvent event, String param, String uuid) {
        // CSV
        Optional<File> selection = QFileDialog.fileWriteDialog(new File(UserSettings.getInstance().key_PATH_TOURENDIR.get()),
                        TPStrings.get("LABEL_WAYPOINTS_OF_TOUR") + ".csv", "CSV " + TPStrings.get("LABEL_FILES") + " (*.csv, *.txt)",
                        ImmutableList.of("csv", "txt"), QFileDialog.requireFileAskForReplace);
        if (selection.isPresent()) {
            String filename = selection.get().getAbsolutePath();
            // The file is written by listItems with semicolon separators.
            listItems.saveToFile(new File(filename), ";");
        }
    }

    /**
     * Waehrend des Zeichnens.
     */
    @Override
    public void paintComponent (Graphics g) {

        // Every paint recomputes all summary texts from the tour, so they follow changes without
        // explicit updates. For example, a length of 87.25 shows as 87.2 km under the HALF_EVEN
        // rounding of DecimalFormat.
        txtTotalLength.setText(fmtDistance.format(tour.getLength()) + " km");
        txtMaxHeight.setText(fmtAltitude.format(tour.getMaxAltitude()) + " m");
        txtMinHeight.setText(fmtAltitude.format(tour.getMinAltitude()) + " m");
        txtTotalClimb.setText(fmtAltitude.format(tour.getTotalclimb()) + " Hm");
        txtMaxGradient.setText(fmtDistance.format(tour.getMaxGradient()) + " %");
        txtMinGradient.setText(fmtDistance.format(tour.getMinGradient()) + " %");
        if (TourenplanerApp.SHOW_SQZ) {
            txtSQZ.setText(fmtDistance.format(tour.getSQZ()));
        }
        // The QDH value is shown multiplied by 10, so 1.234 becomes 12.3.
        txtQDH.setText(fmtDistance.format(tour.getQDHaerte() * 10));

        // Refreshes the list, which reads the ID checkbox, before the panel itself paints.
        setListItems();
        super.paintComponent(g);
        // The profile is reloaded from the tour and repainted on each paint of this pane, which
        // also picks up a tour set by setTour.
        profilepanel.setProfile(tour.getProfile());
        profilepanel.repaint();
    }

    public void onMouseClicked (MouseEvent event) {
        // The ID checkbox needs only a repaint because paintComponent rebuilds the list with its
        // state. The map checkboxes pass their state to routepanel directly and repaint only that
        // panel.
        if (event.getSource() == chkItemIDs) {
            this.repaint();
        } else if (event.getSource() == chkShowMap) {
            routepanel.setShowmap(chkShowMap.isSelected());
            routepanel.repaint();
        } else if (event.getSource() == chkShowRelief) {
            routepanel.setShowrelief(chkShowRelief.isSelected());
            routepanel.repaint();
        }
    }

    /**
     * Fuelle die Liste
     */
    public void setListItems () {
        // Rebuilds listItems from the whole tour, using the ID checkbox state as the flag.
        listItems.setData(tour, chkItemIDs.isSelected());
    }

    /**
     * Setze eine neue Tour.
     */
    public void setTour (Tour tour) {
        // Only routepanel is updated immediately. The profile, list and summary pick up the new
        // tour at the next paintComponent.
        this.tour = tour;

        this.routepanel.setTour(this.tour);
    }

    /**
     * Liefere den Tab-Titel.
     */
    public String getTabTitle () {
        // Builds the label followed by a part such as (87.2 km, 1,560 Hm), using the tour's length
        // and total climb and the two shared formats.
        StringBuffer rc = new StringBuffer(TPStrings.get("LABEL_COMPLETE_TRIP")).append(" (");
        rc.append(fmtDistance.format(this.tour.getLength())).append(" km");
        rc.append(", ");
        rc.append(fmtAltitude.format(this.tour.getTotalclimb())).append(" Hm");
        rc.append(")");
        return rc.toString();
    }

    /**
     * Creates an icon button with a tooltip that sends its clicks to actionPerformed. It also
     * registers uiClick bound to arg in menuitems under the button, so actionPerformed can find
     * the handler by its source.
     */
    public JButton buildButton (String iconname, UiClick uiClick, String arg, String tooltip) {
        JButton button = new JButton(TourenplanerApp.getImageIcon(iconname));
        button.addActionListener(this);
        button.setToolTipText(tooltip);
        menuitems.put(button, uiClick.withArg(arg));
        return button;
    }
}
