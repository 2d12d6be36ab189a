package de.elbelio.tourenplaner.client.gui;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.waldura.tw.DijkstraEngine;

import de.elbelio.tourenplaner.client.ExportJob;
import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.common.map.CustomLandmark;
import de.elbelio.tourenplaner.common.map.Pathlike;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.tour.TourItem;
import de.elbelio.tourenplaner.common.util.BoolWatcher;
import de.elbelio.tourenplaner.common.util.MenuCreationHelper;
import de.elbelio.tourenplaner.common.util.Nullsafe;
import de.elbelio.tourenplaner.common.util.OtherUtils;
import de.elbelio.tourenplaner.common.util.QDSwing;
import de.elbelio.tourenplaner.tools.RoadbookNaming;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

public class AllExportDialog extends JDialog {

    private static final long serialVersionUID = -1l;

    private final Tour tour;
    private final boolean hasQdtpLocation;
    private final UserSettings settings;

    private String bestTourName;
    private String lastDayNameDefault;
    private String lastPrefixDefault;
    private String lastManualSubName;
    private String lastRelativeFromCode;

    private JPanel contentPane;
    private JButton buttonOK;
    private JButton buttonCancel;
    private JRadioButton nichtReduzierenRadioButton;
    private JRadioButton reduzierenAufRadioButton;
    private JTextField textMaxCount;

    private JComboBox<String> cmbDateYear;
    private JComboBox<String> cmbDateMonth;
    private JComboBox<String> cmbDateDay;

    private JTextField textSpeed;
    private JComboBox<String> cmbTimeHour;
    private JComboBox<String> cmbTimeMinute;
    private JLabel lblBezeichnung;
    public JTextField txSubdir;

    private JTextField selectedProfile;
    private JPanel reducePointsFrame;
    private JCheckBox chkFGpx;
    private JCheckBox chkFTcx;
    private JCheckBox chkFFit;
    private JList<DayLine> daysList;
    private JPanel daysPanel;
    private JButton baseDirButton;
    private JCheckBox chkSubForTour;
    private JTextField baseDir;
    private JCheckBox chkFullClear;
    private JCheckBox chkSubForType;
    private JCheckBox chkAllDays;
    private JCheckBox chkFKml;
    private JCheckBox chkPRoadbook;
    private JCheckBox chkPProfile;
    private JCheckBox chkPMapA4;
    private JCheckBox chkPMapPng;
    private JCheckBox chkOverwrite;
    private JProgressBar progressBar;
    private JCheckBox chkSharedPrefix;
    private JTextField txSharedPrefix;
    private JTextArea txErrors;
    private JCheckBox chAllSameDay;
    private JLabel lblLeadingSlash;
    private JTextArea lblPreview;
    private JButton btnPngConfig;
    private JButton btnSpeedprofile;
    private JTextField txFilename;
    private JPanel pnlSubForTour;
    private JCheckBox chkSubFromTitle;
    private JPanel pnlFilename;
    private JCheckBox chkJoinVariants;

    private JCheckBox chkAndOpen;
    private JCheckBox chkStoreLocation;
    private JButton btnAbsolute;

    private ExportJob job;

    public static void main(String[] args) {

        Tour t = Tour.createEmpty(null);
        t.setTitle("Wien-Nizza 2023");
        Day d0 = t.getDays().get(0);
        d0.setTitle("a very very long text for the first title");
        CustomLandmark clm = new CustomLandmark(0d, 0d, 0d);
        d0.getTourItems().add(new TourItem(clm,
                Pathlike.dummyPathForStartTourItem(clm),
                TourItem.TYPE.SELECTABLE, DijkstraEngine.DjkMode.shortest));
        d0.getTourItems().add(new TourItem(clm,
                Pathlike.dummyPathForStartTourItem(clm),
                TourItem.TYPE.SELECTABLE, DijkstraEngine.DjkMode.shortest));

        Day d1 = new Day(t, null);
        d1.getTourItems().add(new TourItem(clm,
                Pathlike.dummyPathForStartTourItem(clm),
                TourItem.TYPE.SELECTABLE, DijkstraEngine.DjkMode.shortest));
        d1.getTourItems().add(new TourItem(clm,
                Pathlike.dummyPathForStartTourItem(clm),
                TourItem.TYPE.SELECTABLE, DijkstraEngine.DjkMode.shortest));
        t.addDay(d1);

        UserSettings settings = UserSettings.getInstance();
        settings.key_PATH_EXPORTGPXDIR.set("C:\\test\\test\\test\\test\\test\\test\\test\\test\\test\\test\\test\\te st\\test\\test\\test\\test\\test\\test\\test\\test\\test\\test\\test\\t est\\test\\test\\test\\test\\test\\test\\test\\test\\test\\test\\test\\test\\test\\test\\test\\test");
        settings.key_XUI_STARTTIME.set("2022-04-01 09:00:00");
        new AllExportDialog(null, t, settings);
    }

    public volatile boolean isCancelled = false;
    public GregorianCalendar cal = null;
    private String absoluteFromCode = null;

    public AllExportDialog(Frame owner, Tour tour, UserSettings settings) {

        super(owner);

        setTitle(TPStrings.get("COMMON_MSGBOX_TITLE"));
        {
            $$$setupUI$$$();
        }

        this.settings = settings;
        this.tour = tour;
        hasQdtpLocation = tour.getCurrentFile() != null && tour.getCurrentFile().getParentFile() != null;

        OtherUtils.centerDialog(this, null);

        setContentPane(contentPane);
        setModal(true);
        getRootPane().setDefaultButton(buttonOK);

        DefaultListModel<DayLine> daysModel = new DefaultListModel<>();
        // Days
        {
            daysList.setModel(daysModel);
            refreshDays(tour, daysList, daysModel);
            daysList.addSelectionInterval(0, daysModel.size() - 1);
            daysList.addListSelectionListener(it -> {
                final String nextDefault;
                int selecteds = selectedDayCount();
                boolean all = selecteds == daysList.getModel().getSize();
                chkAllDays.setSelected(all);

                if (selecteds > 1)
                    nextDefault = bestTourName;
                else {
                    DayLine selectedValue = daysList.getSelectedValue();
                    if (selectedValue != null)
                        nextDefault = selectedValue.name;
                    else
                        nextDefault = bestTourName;
                }
                lastDayNameDefault = nextDefault;
                refreshVisibleItems();
            });
            daysList.addMouseListener(new MouseAdapter() {

                @Override
                public void mouseClicked(MouseEvent e) {

                    if (SwingUtilities.isRightMouseButton(e)) {
                        // Right click opens the title editor for the day under the cursor
                        int i = daysList.locationToIndex(e.getPoint());
                        DayLine dayLine = daysModel.get(i);
                        DayTitleEditor editor = new DayTitleEditor(dayLine.day, (d,t) -> currentNameFor(d,t));
                        editor.setLocation(e.getLocationOnScreen());
                        editor.setVisible(true);
                        refreshDays(tour, daysList, daysModel);
                    }

                    super.mouseClicked(e);
                }
            });

            chkAllDays.addActionListener(action -> {
                if (chkAllDays.isSelected())
                    daysList.addSelectionInterval(0, daysModel.size() - 1);
                else
                    daysList.clearSelection();

                refreshVisibleItems();
            });
        }

        // Datum
        {
            Calendar now = Calendar.getInstance();
            int year = now.get(Calendar.YEAR);
            for (int i = 2000; i <= year + 20; i++) {
                cmbDateYear.addItem(String.format("%4d", i));
            }
            cmbDateYear.setSelectedIndex(year - 2000);
            for (int i = 1; i <= 12; i++) {
                cmbDateMonth.addItem(String.format("%02d", i));
            }
            now.get(Calendar.MONTH);
            cmbDateMonth.setSelectedIndex(now.get(Calendar.MONTH));
            for (int i = 1; i <= 31; i++) {
                cmbDateDay.addItem(String.format("%02d", i));
            }
            cmbDateDay.setSelectedIndex(now.get(Calendar.DAY_OF_MONTH) - 1);

            for (int i = 0; i <= 24; i++) {
                cmbTimeHour.addItem(String.format("%02d", i));
            }
            cmbTimeHour.setSelectedIndex(now.get(Calendar.HOUR_OF_DAY));
            for (int i = 0; i <= 59; i++) {
                cmbTimeMinute.addItem(String.format("%02d", i));
            }
            cmbTimeMinute.setSelectedIndex(now.get(Calendar.MINUTE));
        }

        // Parameter
        if (settings.key_GPS_EXPORT_REDUCEWAYPOINTS.getBoolean()) {
            reduzierenAufRadioButton.setSelected(true);
        }
        long count = settings.key_GPS_EXPORT_REDUCEWAYPOINTS_COUNT.get();
        if (count > 0)
            textMaxCount.setText("" + count);
        long speed = settings.key_GPS_EXPORT_SPEED.get();
        if (speed > 0)
            textSpeed.setText("" + speed);
        refreshSpeedProfile(settings);

        // Ausgabe/Umfeld
        {
            bestTourName = RoadbookNaming.veryShortTourTitle(tour.getTitle());
            if (!Nullsafe.hasText(bestTourName) && Nullsafe.hasText(tour.getCurrentfilename()))
                bestTourName = tour.getCurrentfilename().replaceAll("(?i)\\.qdtp(link)?$",
                        "");
            if (!Nullsafe.hasText(bestTourName))
                bestTourName = RoadbookNaming.firstNamedLandmark(tour, null);

            lastPrefixDefault = RoadbookNaming.veryShortTourTitle(bestTourName) + "_";
            txSharedPrefix.setText(lastPrefixDefault);

            loadSettings(settings);
            chkAllDays.setSelected(true);

            buttonOK.addActionListener(e -> onOK());

            btnAbsolute.setVisible(hasQdtpLocation && baseDir.getText().startsWith("."));
            btnAbsolute.addActionListener(e -> {
                if (!hasQdtpLocation)
                    return;
                String absolute = currentBaseDirResult();
                absoluteFromCode = absolute;
                baseDir.setText(absolute);
            });
            buttonCancel.addActionListener(e -> onCancel());

            baseDirButton.addActionListener(e -> {
                setEnabled(false);
                new Thread(() -> {
                    File startdir = new File(currentBaseDirResult());
                    while (!startdir.isDirectory()) {
                        File parent = startdir.getAbsoluteFile().getParentFile();
                        if (parent == null) {
                            startdir = new File(System.getProperty("user.home"));
                            break;
                        }
                        startdir = parent;
                    }

                    Optional<File> file = QFileDialog.directoryDialog(
                            startdir, "", "", (f,owac) -> f != null && f.canWrite());
                    SwingUtilities.invokeLater(() -> {
                        if (file != null && file.isPresent()) {
                            String newAbsolute = file.get().getAbsolutePath();
                            String newBase = newAbsolute;
                            if (hasQdtpLocation) {
                                String relative = inferRelativeFromOutput(
                                        tour.getCurrentFile().getParentFile().getAbsolutePath(),
                                        newAbsolute);
                                if (relative != null)
                                    newBase = relative;
                            }
                            baseDir.setText(newBase);
                            updatePreview();
                        }
                        setEnabled(true);
                        toFront();
                    });
                }, "fileselect").start();
            });
            setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
            addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    onCancel();
                }
            });
            contentPane.registerKeyboardAction(e -> onCancel(),
                    KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                    JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

            chkSharedPrefix.addActionListener(a ->
                    txSharedPrefix.setEnabled(chkSharedPrefix.isSelected()));
            txSharedPrefix.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (!txSharedPrefix.isEnabled()) {
                        txSharedPrefix.setEnabled(true);
                        chkSharedPrefix.setSelected(true);
                        txSharedPrefix.requestFocusInWindow();
                    }
                    super.mouseClicked(e);
                }
            });
            chkFGpx.addActionListener(a -> refreshVisibleItems());
            chkFTcx.addActionListener(a -> refreshVisibleItems());
            chkFFit.addActionListener(a -> refreshVisibleItems());
            chkFKml.addActionListener(a -> refreshVisibleItems());
            chkPRoadbook.addActionListener(a -> refreshVisibleItems());
            chkPProfile.addActionListener(a -> refreshVisibleItems());
            chkPMapA4.addActionListener(a -> refreshVisibleItems());
            chkPMapPng.addActionListener(a -> refreshVisibleItems());
            chkSubForTour.addActionListener(a -> refreshVisibleItems());
            chkSubForType.addActionListener(a -> refreshVisibleItems());
            chkFullClear.addActionListener(a -> refreshVisibleItems());
            chkOverwrite.addActionListener(a -> refreshVisibleItems());
            chkSharedPrefix.addActionListener(a -> refreshVisibleItems());

            baseDir.getDocument().addDocumentListener(
                    QDSwing.TextChangeListener.of(this::updatePreview));
            if (!Nullsafe.hasText(txSubdir.getText()))
                txSubdir.setText(bestTourName);
            txSubdir.getDocument().addDocumentListener(
                    QDSwing.TextChangeListener.of(() -> updatePreview()));
            txSharedPrefix.getDocument().addDocumentListener(
                    QDSwing.TextChangeListener.of(this::updatePreview));

            txFilename.setText(daysModel.get(0).name);
            txFilename.getDocument().addDocumentListener(
                    QDSwing.TextChangeListener.of(this::updatePreview));

            chkSubFromTitle.addActionListener(a -> refreshSubDirContent());
            refreshSubDirContent();

            lblLeadingSlash.setText(File.separator);

            refreshVisibleItems();

            btnPngConfig.addActionListener(a -> onBtnPngConfig(a,btnPngConfig));
            btnSpeedprofile.addActionListener(a -> {
                SpeedOptionDialog dialog =
                        new SpeedOptionDialog(TourenplanerApp.getMainWnd());
                dialog.setModal(true);
                dialog.setVisible(true);
                refreshSpeedProfile(settings);
            });

            pack();
            center();
            setVisible(true);
        }
    }

    private void refreshSubDirContent() {
        if (chkSubFromTitle.isSelected()) {
            lastManualSubName = txSubdir.getText();
            txSubdir.setText(bestTourName);
        } else {
            txSubdir.setText(lastManualSubName);
        }
    }

    class DayLine {
        final Day day;
        String name;

        DayLine(Day day) {
            this.day = day;
            this.name = currentNameFor(day, day.getTitle());
        }

        @Override
        public String toString() {
            return name;
        }

        Map.Entry<Day,String> asPair() {
            return Maps.immutableEntry(day, name);
        }
    }

    private String currentNameFor(Day day, String title) {
        return RoadbookNaming.cleanDayFilename(title, day.tour.getDays().indexOf(day));
    }

    private void refreshDays(Tour tour, JList<DayLine> jlist, DefaultListModel<DayLine> model) {

        final int[] selectedIndices = jlist.getSelectedIndices();

        model.removeAllElements();
        tour.getDays()
                .stream()
                .filter(d -> !d.getTourItems().isEmpty())
                .forEach(day -> model.addElement(new DayLine(day)));
        daysList.setSelectedIndices(selectedIndices);
    }

    private void refreshSpeedProfile(UserSettings settings) {
        String stringFromStringArray = UserSettings.getStringFromStringArray(
                settings.key_SPEEDCALC_PROFILES,0);
        selectedProfile.setText(stringFromStringArray);
        textSpeed.setEnabled(!Nullsafe.hasText(stringFromStringArray));
    }

    private void onBtnPngConfig(ActionEvent a, JButton btnPngConfig) {
        Map<JComponent, UiClick.WithArg> popupItems = new HashMap<>();
        MenuCreationHelper mch = new MenuCreationHelper(e -> popupItems.get(e.getSource()).click.onClick(e, popupItems.get(e.getSource()).arg, null),
                popupItems,new HashMap<>());


        JPopupMenu submenuPrintSettings = new JPopupMenu();

        TourenplanerApp tpa = TourenplanerApp.getApplicationInstance();
        // format
        {
            JMenu submenu = new JMenu(TPStrings.get(
                    "MENU_OPTION_PRINT_PAGEFORMAT"));
            ButtonGroup group = new ButtonGroup();
            int actPageOrientation = (int) UserSettings.getInstance()
                    .key_PRINTMAP_PAGEORIENTATION.getLong();
            mch.insertRadioButtonMenuItem(submenu,
                    group,
                    actPageOrientation == 0,
                    "MENU_OPTION_PRINT_PAGEFORMAT_AUTO",
                    "0",
                    tpa::onOptionPrintmapPageorientation);
            mch.insertRadioButtonMenuItem(submenu,
                    group,
                    actPageOrientation == 2,
                    "MENU_OPTION_PRINT_PAGEFORMAT_LANDSCAPE",
                    "2",
                    tpa::onOptionPrintmapPageorientation);
            mch.insertRadioButtonMenuItem(submenu,
                    group,
                    actPageOrientation == 1,
                    "MENU_OPTION_PRINT_PAGEFORMAT_PORTRAIT",
                    "1",
                    tpa::onOptionPrintmapPageorientation);
            submenuPrintSettings.add(submenu);
        }

        // text zoom
        {
            JMenu submenu = new JMenu(TPStrings.get(
                    "MENU_OPTION_PRINT_TEXTSIZE"));
            ButtonGroup group = new ButtonGroup();
            double actTextsize = UserSettings.getInstance()
                    .key_PRINTMAP_TEXTZOOM.getDouble();
            BoolWatcher matched = new BoolWatcher();
            mch.insertRadioButtonMenuItem(submenu,
                    group,
                    matched.watch(actTextsize == 1.0),
                    "MENU_OPTION_PRINT_TEXTSIZE_SMALL",
                    "1",
                    tpa::onOptionPrintmapTextsize);
            mch.insertRadioButtonMenuItem(submenu,
                    group,
                    matched.watch(actTextsize == 1.5),
                    "MENU_OPTION_PRINT_TEXTSIZE_MEDIUM",
                    "1.5",
                    tpa::onOptionPrintmapTextsize);
            mch.insertRadioButtonMenuItem(submenu,
                    group,
                    matched.watch(actTextsize == 2.0),
                    "MENU_OPTION_PRINT_TEXTSIZE_LARGE",
                    "2",
                    tpa::onOptionPrintmapTextsize);
            if (!matched.anyTrue())
                mch.insertRadioButtonMenuItem(submenu,
                        group,
                        true,
                        "user.settings: " +
                                UserSettings.getInstance()
                                        .key_PRINTMAP_TEXTZOOM.fileRepresentation(),
                        "" + actTextsize,
                        tpa::onOptionPrintmapTextsize);
            submenuPrintSettings.add(submenu);
        }

        // transparency
        {
            JMenu submenu = new JMenu(TPStrings.get(
                    "MENU_VIEW_MAPSETTINGS_TRANSPARENCY"));
            ButtonGroup group = new ButtonGroup();
            double actTransparency = UserSettings.getInstance()
                    .key_PRINTMAP_TRANSPARENCY.getDouble();
            BoolWatcher matched = new BoolWatcher();
            mch.insertRadioButtonMenuItem(submenu,
                    group,
                    matched.watch(actTransparency == 1.0),
                    "MENU_VIEW_MAPSETTINGS_TRANSPARENCY_NO",
                    "1",
                    tpa::onOptionPrintmapTransparency);
            mch.insertRadioButtonMenuItem(submenu,
                    group,
                    matched.watch(actTransparency == 0.75),
                    "MENU_VIEW_MAPSETTINGS_TRANSPARENCY_LIGHT",
                    "0.75",
                    tpa::onOptionPrintmapTransparency);
            mch.insertRadioButtonMenuItem(submenu,
                    group,
                    matched.watch(actTransparency == 0.5),
                    "MENU_VIEW_MAPSETTINGS_TRANSPARENCY_MEDIUM",
                    "0.5",
                    tpa::onOptionPrintmapTransparency);
            mch.insertRadioButtonMenuItem(submenu,
                    group,
                    matched.watch(actTransparency == 0.25),
                    "MENU_VIEW_MAPSETTINGS_TRANSPARENCY_VERY",
                    "0.25",
                    tpa::onOptionPrintmapTransparency);
            if (!matched.anyTrue())
                mch.insertRadioButtonMenuItem(submenu,
                        group,
                        true,
                        "user.settings: " +
                                UserSettings.getInstance()
                                        .key_PRINTMAP_TRANSPARENCY.fileRepresentation(),
                        "" + actTransparency,
                        tpa::onOptionPrintmapTransparency);
            submenuPrintSettings.add(submenu);
        }

        submenuPrintSettings.show(btnPngConfig, btnPngConfig.getWidth() / 2,
                btnPngConfig.getHeight() / 2);
    }

    private int selectedDayCount() {
        return daysList.getSelectedIndices() == null ? 0 :
                daysList.getSelectedIndices().length;
    }

    public void center() {
        Dimension dialogsize = getSize();
        Frame mainwnd = TourenplanerApp.getMainWnd();
        if (mainwnd == null) {
            return; // keine mainwnd bei tests
        }
        Dimension dim = mainwnd.getSize();
        Point p = mainwnd.getLocation();
        Point newpos = new Point(p.x + ((int) (dim.getWidth() - dialogsize.getWidth())) / 2,
                p.y + ((int) (dim.getHeight() - dialogsize.getHeight())) / 2);
        setLocation(newpos);
    }

    private GregorianCalendar startTimeFromUi() {
        int year = Integer.parseInt(cmbDateYear.getItemAt(cmbDateYear.getSelectedIndex()));
        int month = Integer.parseInt(cmbDateMonth.getItemAt(cmbDateMonth.getSelectedIndex()));
        int day = Integer.parseInt(cmbDateDay.getItemAt(cmbDateDay.getSelectedIndex()));
        int hour = Integer.parseInt(cmbTimeHour.getItemAt(cmbTimeHour.getSelectedIndex()));
        int minute = Integer.parseInt(cmbTimeMinute.getItemAt(cmbTimeMinute.getSelectedIndex()));
        return new GregorianCalendar(year, month - 1, day, hour, minute, 0);
    }

    void startTimeToUi(Date date) {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(date);
        writeStartTimeElement(cmbDateYear, cal.get(Calendar.YEAR));
        writeStartTimeElement(cmbDateMonth, cal.get(Calendar.MONTH) + 1);
        writeStartTimeElement(cmbDateDay, cal.get(Calendar.DAY_OF_MONTH));
        writeStartTimeElement(cmbTimeHour, cal.get(Calendar.HOUR_OF_DAY));
        writeStartTimeElement(cmbTimeMinute, cal.get(Calendar.MINUTE));
    }

    private void writeStartTimeElement(JComboBox<String> chk, int key) {
        for (int i = 0; i < chk.getItemCount(); i++) {
            String itemAt = chk.getItemAt(i);
            if (Integer.parseInt(itemAt) == key) {
                chk.setSelectedIndex(i);
                return;
            }
        }
    }

    private final static SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private void loadSettings(UserSettings s) {
        read(chkFGpx,           s.key_XUI_FGPX);
        read(chkFTcx,           s.key_XUI_FTCX);
        read(chkFFit,           s.key_XUI_FFIT);
        read(chkFKml,           s.key_XUI_FKML);
        read(chkPRoadbook,      s.key_XUI_PROADBOOK);
        read(chkJoinVariants,   s.key_XUI_JOINVARIANTS);
        read(chkPProfile,       s.key_XUI_PPROFILE);
        read(chkPMapA4,         s.key_XUI_PMAPA4);
        read(chkPMapPng,        s.key_XUI_PMAPPNG);
        read(chkSubForTour,     s.key_XUI_SUBFORTOUR);
        read(chkSubFromTitle,   s.key_XUI_SUBFROMTITLE);
        read(chkSubForType,     s.key_XUI_SUBFORTYPE);
        read(chAllSameDay,      s.key_XUI_ALLSAMEDAY);
        read(chkFullClear,      s.key_XUI_FULLCLEAR);
        read(chkOverwrite,      s.key_XUI_OVERWRITE);
        read(chkSharedPrefix,   s.key_XUI_SHAREDPREFIX);
        read(chkAndOpen,        s.key_XUI_OPENEXTERNALLY);

        final String dirText;
        final String relativeIfPreferred = s.key_PATH_EXPORT_RELATIVE.get();
        if (Nullsafe.hasText(relativeIfPreferred)) {
            // relative preferred and present. Qdtp required.
            if (hasQdtpLocation) {
                dirText = relativeIfPreferred;
                lastRelativeFromCode = dirText;
            } else {
                String defaultExportDir = s.key_PATH_EXPORTGPXDIR.get();
                if (".".equals(defaultExportDir))
                    defaultExportDir = s.key_PATH_TOURENDIR.get();
                dirText = new File(defaultExportDir).getAbsolutePath();
            }
        } else {
            String defaultExportDir = s.key_PATH_EXPORTGPXDIR.get();
            if (!hasQdtpLocation && ".".equals(defaultExportDir))
                defaultExportDir = s.key_PATH_TOURENDIR.get();
            dirText = new File(defaultExportDir).getAbsolutePath();
        }
        baseDir.setText(dirText);

        Date start;
        try {
            start = dateformat.parse(s.key_XUI_STARTTIME.get());
        } catch (ParseException e) {
            start = new Date();
        }
        startTimeToUi(start);

        lastManualSubName = s.key_XUI_SUBDIRNAME.get();
    }

    String currentBaseDirResult() {
        String raw = baseDir.getText();
        if (!hasQdtpLocation || !raw.startsWith("."))
            return raw;

        return resolveRelative(tour.getCurrentFile().getParentFile().getAbsolutePath(), raw);
    }

    static String resolveRelative(String base, String relative) {
        // Replace "xxx/./yyy" or "xxx/../yyy -> yyy

        String prototype = (relative.startsWith(File.separator) ? "" : base) +
                File.separator + relative + File.separator;

        return normalizePath(prototype);
    }

    private static String normalizePath(String prototype) {
        Matcher matcher = Pattern.compile(
                "([/\\\\])(?:[.]?(?:$|[/\\\\]))*(?:[^/\\\\.]+[/\\\\][.][.][/\\\\])?")
                .matcher(prototype);

        String next = matcher.replaceAll("$1");
        String last = prototype;
        while (!last.equals(next)) {
            last = next;
            next = matcher.reset(last).replaceAll("$1");
        }
        // Ersetzen je nach System falls nötig
        return next.replaceAll("[/\\\\]",
                File.separatorChar == '\\' ? "\\\\" : File.separator);
    }

    /**
     * Erstellt einen relativen Pfad
     */
    static String inferRelativeFromOutput(
            String base, String target) {
        String small = normalizePath(base);
        String big = normalizePath(target);

        if (big.equals(small) || big.startsWith(small.endsWith(File.separator) ? small : small + File.separator)) {
            // Ganz einfach: Dateibaum target liegt unterhalb von base
            String fromHereBelow = big.substring(small.length());
            String preAbs = normalizePath("." + File.separator + fromHereBelow);

            return preAbs.replaceAll("[/\\\\]$", "");
        }

        // Suche nach root, von dem aus über .. hoch und wieder unten zugegriffen wird
        String shared = Strings.commonPrefix(small, big);

        if (shared.length() > 0 && !shared.endsWith(File.separator)) {
            int idx = shared.lastIndexOf(File.separator);
            if (idx < 1) return null;
            shared = shared.substring(0, idx + 1);
        }

        if (shared.length() < 5)
            return null;

        String restBase = base.substring(shared.length() - 1);
        Matcher matcher = Pattern.compile("[/\\\\][^/\\\\]+").matcher(restBase);
        StringBuilder sb = new StringBuilder();
        while (matcher.find())
            sb.append("..").append(File.separator);

        if (sb.length() == 0)
            sb.append(".").append(File.separator);
        sb.append(target, shared.length(), target.length());

        return sb.toString().replaceAll("[/\\\\]$","");
    }

    private void storeSettings(UserSettings s) {

        if (!selected(chkSubFromTitle) && Nullsafe.hasText(txSubdir.getText()))
            s.key_XUI_SUBDIRNAME.set(txSubdir.getText());

        write(chkFGpx,          s.key_XUI_FGPX);
        write(chkFTcx,          s.key_XUI_FTCX);
        write(chkFFit,          s.key_XUI_FFIT);
        write(chkFKml,          s.key_XUI_FKML);
        write(chkPRoadbook,     s.key_XUI_PROADBOOK);
        write(chkJoinVariants,  s.key_XUI_JOINVARIANTS);
        write(chkPProfile,      s.key_XUI_PPROFILE);
        write(chkPMapA4,        s.key_XUI_PMAPA4);
        write(chkPMapPng,       s.key_XUI_PMAPPNG);
        write(chkSubForTour,    s.key_XUI_SUBFORTOUR);
        write(chkSubFromTitle,  s.key_XUI_SUBFROMTITLE);
        write(chkSubForType,    s.key_XUI_SUBFORTYPE);
        write(chAllSameDay,     s.key_XUI_ALLSAMEDAY);
        write(chkFullClear,     s.key_XUI_FULLCLEAR);
        write(chkOverwrite,     s.key_XUI_OVERWRITE);
        write(chkSharedPrefix,  s.key_XUI_SHAREDPREFIX);
        write(chkAndOpen,       s.key_XUI_OPENEXTERNALLY);

        if (chkStoreLocation.isSelected()) {
            // relativen Pfad als "Profil" bevorzugen
            if (baseDir.getText().startsWith("."))
                s.key_PATH_EXPORT_RELATIVE.set(baseDir.getText());
            else {
                s.key_PATH_EXPORT_RELATIVE.set("");
                s.key_PATH_EXPORTGPXDIR.set(baseDir.getText());
            }
        }

        s.key_XUI_STARTTIME.set(dateformat.format(startTimeFromUi().getTime()));
    }

    private void read(JCheckBox chk, UserSettings.BooleanKey key) {
        chk.setSelected(key.getBoolean());
    }

    private void write(JCheckBox chk, UserSettings.BooleanKey key) {
        key.set(chk.isSelected());
    }

    private boolean selected(JCheckBox chk) {
        return chk.isVisible() && chk.isEnabled() && chk.isSelected();
    }

    private void refreshVisibleItems() {
        reducePointsFrame.setVisible(chkFGpx.isEnabled() || chkFTcx.isEnabled());

        boolean multiDayPossible = daysList.getModel().getSize() > 1;
        int[] selectedIndices = daysList.getSelectedIndices();
        boolean multiDay;
        if (!multiDayPossible)
            multiDay = false;
        else if (selectedIndices == null || selectedIndices.length == 0)
            multiDay = chkSubForTour.isVisible(); // nothing selected: keep the previous state
        else if (selectedIndices.length == 1)
            multiDay = false;
        else
            multiDay = true;

        int formats = 0;
        formats += chkFTcx.isSelected() ? 1 : 0;
        formats += chkFGpx.isSelected() ? 1 : 0;
        reducePointsFrame.setVisible(formats > 0);
        formats += chkFFit.isSelected() ? 1 : 0;
        formats += chkFKml.isSelected() ? 1 : 0;
        formats += chkPRoadbook.isSelected() ? 1 : 0;
        formats += chkPProfile.isSelected() ? 1 : 0;
        formats += chkPMapA4.isSelected() ? 1 : 0;
        formats += chkPMapPng.isSelected() ? 1 : 0;

        daysPanel.setVisible(multiDayPossible);

        chkSubForTour.setVisible(multiDay);
        chkSubForType.setVisible(formats > 1);

        chkSharedPrefix.setVisible(multiDay);
        txSharedPrefix.setVisible(multiDay);
        chAllSameDay.setEnabled(multiDay);
        chkJoinVariants.setEnabled(chkPRoadbook.isSelected());

        txSharedPrefix.setEnabled(selected(chkSharedPrefix));
        chkFullClear.setVisible(chkOverwrite.isSelected() &&
                (selected(chkSubForTour) ||
                        selected(chkSharedPrefix) &&
                                Nullsafe.hasText(txSharedPrefix.getText())));

        boolean okEnabled = job == null && Nullsafe.hasText(txSubdir.getText());
        if (daysList.isVisible()) {
            int selecteds = selectedIndices == null ? 0 : selectedIndices.length;
            chkAllDays.setSelected(selecteds == daysList.getModel().getSize());
            okEnabled = okEnabled && selecteds > 0;
        }
        buttonOK.setEnabled(okEnabled);

        if (multiDay) {
            lblBezeichnung.setVisible(false);
            pnlFilename.setVisible(false);
            chkSubForTour.setVisible(true);
            pnlSubForTour.setVisible(true);
            if (selected(chkSubForTour)) {
                txSubdir.setEnabled(true);
                chkSubFromTitle.setEnabled(true);
            } else {
                txSubdir.setEnabled(false);
                chkSubFromTitle.setEnabled(false);
            }
        } else {
            chkSubForTour.setVisible(false);
            pnlSubForTour.setVisible(false);

            lblBezeichnung.setVisible(true);
            pnlFilename.setVisible(true);

            if (daysList.getModel().getSize() > 1) {
                // Day selection changed -> revise name
                DayLine selectedLine = daysList.getSelectedValue();
                if (selectedLine != null) {
                    String fileNameText = txFilename.getText();
                    if (!fileNameText.equals(selectedLine.name)) {
                        for (int i = 0; i < daysList.getModel().getSize(); i++) {
                            String matchingCandidate = daysList.getModel().getElementAt(i).name;
                            if (fileNameText.equals(matchingCandidate)) {
                                txFilename.setText(selectedLine.name);
                                break;
                            }
                        }

                    }
                }
            }
        }

        progressBar.setVisible(false);
        lblPreview.setVisible(true);
        updatePreview();

        pack();
    }

    private void updatePreview() {
        ArrayList<ExportJob.Format> formats = readSelectedFormats();
        boolean isSubForTour = selected(chkSubForTour);
        boolean isSubForType = selected(chkSubForType);
        boolean isSharedPrefix = selected(chkSharedPrefix);
        boolean isFullClear = selected(chkFullClear);
        String subdirText = txSubdir.getText();
        String sharedPrefixText = txSharedPrefix.getText();
        List<DayLine> selectedValuesList = !daysList.isVisible() ? null :
                ImmutableList.copyOf(daysList.getSelectedValuesList());

        String baseDirLiteral = baseDir.getText();
        String resolvedBase = currentBaseDirResult();
        boolean isRelative = !resolvedBase.equals(baseDirLiteral);
        btnAbsolute.setVisible(isRelative);
        boolean isFilenameVisible = txFilename.isVisible();
        String filenameText = txFilename.getText();

        Supplier<String> previewSource = () -> {

            String ending = "gpx";
            if (formats.size() > 0)
                ending = formats.get(0).formatEnding;

            StringBuilder example = new StringBuilder(resolvedBase);
            example.append(File.separator);
            if (isSubForTour) {
                example.append(subdirText).append(File.separator);
            }
            if (isSubForType) {
                example.append(ending).append(File.separator);
            }
            if (selectedValuesList != null && (selectedValuesList.size() != 1 ||
                    !isFilenameVisible || !Nullsafe.hasText(filenameText))) {
                if (!selectedValuesList.isEmpty()) {
                    if (isSharedPrefix) {
                        example.append(sharedPrefixText);
                    }
                    example.append(selectedValuesList.get(0).name);
                } else {
                    example.append("???");
                }
            } else {
                example.append(filenameText);
            }
            example.append(".").append(ending);

            final String exampleClean = normalizePath(example.toString());

            String deletes = "";

            if (isFullClear) {
                int deleted = ExportJob.simulateFullClear(new File(resolvedBase),
                        subdirText, sharedPrefixText, formats, isSubForTour, isSubForType);
                if (deleted > 0) {
                    return deletes + TPStrings.get("EXPORTUI_PREDICT_DELETE_x_AND_EXAMPLE_x",
                            deleted, exampleClean);
                }
            }
            // zero-width spaces allow line breaks at the path separators
            String s = exampleClean.replaceAll("([/\\\\])", "\u200B$1");
            return deletes + TPStrings.get("EXPORTUI_EXAMPLE_x", s);

         };

        latestTaskExecutor.execute(() -> {
                String latestText = previewSource.get();
                SwingUtilities.invokeLater(() -> lblPreview.setText(latestText));
            });
    }

    private final Executor latestTaskExecutor = new ThreadPoolExecutor(1, 1,
            10L, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(1),
            new ThreadPoolExecutor.DiscardOldestPolicy()) {
        {
            allowCoreThreadTimeOut(true);
        }
    };

    private void onOK() {
        storeSettings(settings);
        long speed;
        try {
            speed = Long.parseLong(textSpeed.getText());
        } catch (NumberFormatException nfe) {
            JOptionPane.showMessageDialog(contentPane,
                    TPStrings.get("ERROR_INVALID_SPEED"),
                    TPStrings.get("COMMON_MSGBOX_TITLE"),
                    JOptionPane.ERROR_MESSAGE,
                    TourenplanerApp.getImageIcon("information2_48.png"));
            return;
        }

        if (reducePointsFrame.isVisible()) {
            if (nichtReduzierenRadioButton.isSelected()) {
                settings.key_GPS_EXPORT_REDUCEWAYPOINTS.set(false);
            } else {
                settings.key_GPS_EXPORT_REDUCEWAYPOINTS.set(true);
                long count;
                try {
                    count = Long.parseLong(textMaxCount.getText());
                } catch (NumberFormatException nfe) {
                    JOptionPane.showMessageDialog(contentPane,
                            TPStrings.get("ERROR_OPENFILE"),
                            TPStrings.get("COMMON_MSGBOX_TITLE"),
                            JOptionPane.ERROR_MESSAGE,
                            TourenplanerApp.getImageIcon(
                                    "information2_48.png"));
                    return;
                }
                settings.key_GPS_EXPORT_REDUCEWAYPOINTS_COUNT.set(count);
            }
        }

        settings.key_GPS_EXPORT_SPEED.set(speed);
        cal = startTimeFromUi();
        job = new ExportJob(
                new File(currentBaseDirResult()),
                selected(chkSubForTour) ? Nullsafe.string(txSubdir.getText()) :
                        "",
                selected(chkSharedPrefix) ? Nullsafe.string(txSharedPrefix.getText()) : "",
                txFilename.isVisible() ? Nullsafe.string(txFilename.getText()) :
                        "",
                daysList.getSelectedValuesList().stream()
                        .map(DayLine::asPair).collect(Collectors.toList()),
                readSelectedFormats(),
                selected(chkOverwrite),
                selected(chkFullClear),
                selected(chkSubForTour),
                selected(chkSubForType),
                selected(chAllSameDay),
                startTimeFromUi().getTime(),
                reducePointsFrame.isVisible() && reduzierenAufRadioButton.isSelected() ?
                        Integer.valueOf(settings.key_GPS_EXPORT_REDUCEWAYPOINTS_COUNT.
                                get().intValue()) :
                        null,
                speed,
                selected(chkJoinVariants),
                selected(chkAndOpen),
                new ExportJob.UiCallbacks() {
                    @Override
                    public void progressOneForDone(float zeroToOne) {
                        SwingUtilities.invokeLater(() -> {
                            progressBar.setValue((int) (zeroToOne * 100f));
                            if (zeroToOne >= 1f) {
                                dispose();
                            }
                        });

                    }

                    @Override
                    public void addError(String error) {
                        SwingUtilities.invokeLater(() -> {
                            String before = Nullsafe.string(txErrors.getText());
                            if (before.isEmpty()) {
                                txErrors.setText(error);
                                txErrors.setVisible(true);
                            } else {
                                txErrors.setText(before + "\n" + error);
                            }

                            pack();
                        });
                    }
                }
        );
        new Thread(job, "export").start();
        buttonOK.setEnabled(false);
        progressBar.setVisible(true);
        lblPreview.setVisible(false);
        pack();
    }

    private ArrayList<ExportJob.Format> readSelectedFormats() {
        ArrayList<ExportJob.Format> ret = new ArrayList<>();
        if (chkFGpx.isSelected()) {
            ret.add(ExportJob.Format.gpx);
        }
        if (chkFTcx.isSelected()) {
            ret.add(ExportJob.Format.tcx);
        }
        if (chkFFit.isSelected()) {
            ret.add(ExportJob.Format.fit);
        }
        if (chkFKml.isSelected()) {
            ret.add(ExportJob.Format.kml);
        }
        if (chkPRoadbook.isSelected()) {
            ret.add(ExportJob.Format.roadbook);
        }
        if (chkPProfile.isSelected()) {
            ret.add(ExportJob.Format.profile);
        }
        if (chkPMapA4.isSelected()) {
            ret.add(ExportJob.Format.map);
        }
        if (chkPMapPng.isSelected()) {
            ret.add(ExportJob.Format.pngmap);
        }
        return ret;
    }

    private void onCancel() {
        synchronized (this) {
            isCancelled = true;
        }
        dispose();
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
        contentPane.setLayout(
                new GridLayoutManager(4, 2, new Insets(10, 10, 10, 10), -1,
                        -1));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(
                new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        contentPane.add(panel1,
                new GridConstraints(3, 0, 1, 2, GridConstraints.ANCHOR_CENTER,
                        GridConstraints.FILL_BOTH,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null,
                        null, 0, false));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(
                new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
        panel1.add(panel2,
                new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_NORTH,
                        GridConstraints.FILL_HORIZONTAL,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0,
                        false));
        buttonOK = new JButton();
        buttonOK.setText("OK");
        panel2.add(buttonOK,
                new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER,
                        GridConstraints.FILL_HORIZONTAL,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0,
                        false));
        buttonCancel = new JButton();
        buttonCancel.setText("Cancel");
        panel2.add(buttonCancel,
                new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER,
                        GridConstraints.FILL_HORIZONTAL,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0,
                        false));
        chkAndOpen = new JCheckBox();
        chkAndOpen.setText("...und öffnen");
        panel2.add(chkAndOpen,
                new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST,
                        GridConstraints.FILL_NONE,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0,
                        false));
        final JPanel panel3 = new JPanel();
        panel3.setLayout(
                new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1));
        panel3.setForeground(new Color(-10066330));
        panel1.add(panel3,
                new GridConstraints(0, 0, 1, 1,
                        GridConstraints.ANCHOR_CENTER,
                        GridConstraints.FILL_BOTH,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                GridConstraints.SIZEPOLICY_WANT_GROW,
                        GridConstraints.SIZEPOLICY_CAN_GROW |
                                GridConstraints.SIZEPOLICY_CAN_SHRINK, null,
                        null, null, 0, false));
        progressBar = new JProgressBar();
        panel3.add(progressBar,
                new GridConstraints(0, 0, 1, 1,
                        GridConstraints.ANCHOR_CENTER,
                        GridConstraints.FILL_BOTH,
                        GridConstraints.SIZEPOLICY_WANT_GROW,
                        GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null,
                        0, false));
        txErrors = new JTextArea();
        txErrors.setEditable(false);
        txErrors.setEnabled(false);
        txErrors.setOpaque(false);
        txErrors.setText("");
        txErrors.setWrapStyleWord(true);
        panel3.add(txErrors,
                new GridConstraints(2, 0, 1, 1,
                        GridConstraints.ANCHOR_CENTER,
                        GridConstraints.FILL_HORIZONTAL,
                        GridConstraints.SIZEPOLICY_FIXED,
                        GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null,
                        0, false));
        lblPreview = new JTextArea();
        lblPreview.setEditable(false);
        lblPreview.setEnabled(true);
        lblPreview.setFocusable(false);
        lblPreview.setForeground(new Color(-10066330));
        lblPreview.setLineWrap(true);
        lblPreview.setOpaque(false);
        lblPreview.setRequestFocusEnabled(false);
        lblPreview.setRows(1);
        lblPreview.setText("");
        lblPreview.setWrapStyleWord(true);
        panel3.add(lblPreview,
                new GridConstraints(1, 0, 1, 1,
                        GridConstraints.ANCHOR_CENTER,
                        GridConstraints.FILL_HORIZONTAL,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                GridConstraints.SIZEPOLICY_WANT_GROW,
                        GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null,
                        0, false));
        final JPanel panel4 = new JPanel();
        panel4.setLayout(new GridLayoutManager(1, 9, new Insets(0, 5, 5, 5), -1,
                -1));
        contentPane.add(panel4,
                new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
                        GridConstraints.FILL_BOTH,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                GridConstraints.SIZEPOLICY_CAN_GROW, null, null,
                        null, 0, false));
        panel4.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(Color.black), "Startzeit",
                TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));
        cmbDateYear = new JComboBox();
        panel4.add(cmbDateYear,
                new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_WEST,
                        GridConstraints.FILL_HORIZONTAL,
                        GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0,
                        false));
        cmbDateMonth = new JComboBox();
        panel4.add(cmbDateMonth,
                new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST,
                        GridConstraints.FILL_HORIZONTAL,
                        GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0,
                        false));
        cmbDateDay = new JComboBox();
        panel4.add(cmbDateDay,
                new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST,
                        GridConstraints.FILL_HORIZONTAL,
                        GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0,
                        false));
        cmbTimeHour = new JComboBox();
        panel4.add(cmbTimeHour,
                new GridConstraints(0, 5, 1, 1, GridConstraints.ANCHOR_WEST,
                        GridConstraints.FILL_HORIZONTAL,
                        GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0,
                        false));
        cmbTimeMinute = new JComboBox();
        panel4.add(cmbTimeMinute,
                new GridConstraints(0, 6, 1, 1, GridConstraints.ANCHOR_WEST,
                        GridConstraints.FILL_HORIZONTAL,
                        GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0,
                        false));
        final Spacer spacer1 = new Spacer();
        panel4.add(spacer1,
                new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_CENTER,
                        GridConstraints.FILL_HORIZONTAL,
                        GridConstraints.SIZEPOLICY_WANT_GROW,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null,
                        null, 0, false));
        final Spacer spacer2 = new Spacer();
        panel4.add(spacer2,
                new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
                        GridConstraints.FILL_HORIZONTAL,
                        GridConstraints.SIZEPOLICY_WANT_GROW,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null,
                        null, 0, false));
        chAllSameDay = new JCheckBox();
        chAllSameDay.setText("Alle gleicher Tag");
        panel4.add(chAllSameDay,
                new GridConstraints(0, 8, 1, 1, GridConstraints.ANCHOR_WEST,
                        GridConstraints.FILL_NONE,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0,
                        false));
        final Spacer spacer3 = new Spacer();
        panel4.add(spacer3,
                new GridConstraints(0, 7, 1, 1, GridConstraints.ANCHOR_CENTER,
                        GridConstraints.FILL_HORIZONTAL,
                        GridConstraints.SIZEPOLICY_WANT_GROW,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null,
                        null, 0, false));
        final JPanel panel5 = new JPanel();
        panel5.setLayout(
                new GridLayoutManager(6, 3, new Insets(0, 5, 5, 5), -1, -1));
        contentPane.add(panel5,
                new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_NORTH,
                        GridConstraints.FILL_HORIZONTAL,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                GridConstraints.SIZEPOLICY_CAN_GROW, null, null,
                        null, 0, false));
        panel5.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(Color.black), "Ausgabe",
                TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));
        chkSubForTour = new JCheckBox();
        chkSubForTour.setText("Unterverzeichnis");
        chkSubForTour.setMnemonic('U');
        chkSubForTour.setDisplayedMnemonicIndex(0);
        panel5.add(chkSubForTour,
                new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST,
                        GridConstraints.FILL_NONE,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0,
                        false));
        chkSubForType = new JCheckBox();
        chkSubForType.setText("Unterverzeichnis pro Dateiformat");
        chkSubForType.setMnemonic('F');
        chkSubForType.setDisplayedMnemonicIndex(26);
        panel5.add(chkSubForType,
                new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_WEST,
                        GridConstraints.FILL_NONE,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0,
                        false));
        chkSharedPrefix = new JCheckBox();
        chkSharedPrefix.setText("Gemeinsames Präfix");
        chkSharedPrefix.setMnemonic('P');
        chkSharedPrefix.setDisplayedMnemonicIndex(12);
        chkSharedPrefix.setToolTipText(
                "kein Haken: automatisches Präfix in .fit, alle anderen ohne");
        panel5.add(chkSharedPrefix,
                new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST,
                        GridConstraints.FILL_NONE,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0,
                        false));
        txSharedPrefix = new JTextField();
        txSharedPrefix.setColumns(16);
        txSharedPrefix.setToolTipText(
                "gemeinsames Präfix für Datein und manche internen Bezeichnungen");
        panel5.add(txSharedPrefix,
                new GridConstraints(3, 1, 1, 1,
                        GridConstraints.ANCHOR_WEST,
                        GridConstraints.FILL_HORIZONTAL,
                        GridConstraints.SIZEPOLICY_WANT_GROW,
                        GridConstraints.SIZEPOLICY_FIXED,
                        null, new Dimension(150, -1), null, 0, false));
        lblBezeichnung = new JLabel();
        lblBezeichnung.setText("Dateiname:");
        lblBezeichnung.setVerticalTextPosition(0);
        panel5.add(lblBezeichnung,
                new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST,
                        GridConstraints.FILL_NONE,
                        GridConstraints.SIZEPOLICY_FIXED,
                        GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0,
                        false));
        pnlFilename = new JPanel();
        pnlFilename.setLayout(new BorderLayout(2, 0));
        panel5.add(pnlFilename,
                new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_NORTH,
                        GridConstraints.FILL_HORIZONTAL,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                GridConstraints.SIZEPOLICY_WANT_GROW, null, null,
                        null, 0, false));
        txFilename = new JTextField();
        txFilename.setColumns(16);
        txFilename.setToolTipText(
                "Basisbezeichnung für Dateien (ohne Endung oder Präfix)");
        pnlFilename.add(txFilename, BorderLayout.CENTER);
        final JLabel label1 = new JLabel();
        label1.setText(".xyz");
        pnlFilename.add(label1, BorderLayout.EAST);
        final JPanel panel6 = new JPanel();
        panel6.setLayout(
                new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));
        panel5.add(panel6,
                new GridConstraints(1, 2, 4, 1,
                        GridConstraints.ANCHOR_NORTH,
                        GridConstraints.FILL_HORIZONTAL,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                GridConstraints.SIZEPOLICY_CAN_GROW, null, null,
                        null, 0, false));
        chkFullClear = new JCheckBox();
        chkFullClear.setText("voll bereinigen");
        chkFullClear.setMnemonic('V');
        chkFullClear.setDisplayedMnemonicIndex(0);
        chkFullClear.setToolTipText(
                "leert erstellte Unterverzeichnisse bzw löscht Dateien die zur Bezeichnung passen (auch in Formaten die nicht gewählt sind)");
        panel6.add(chkFullClear,
                new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST,
                        GridConstraints.FILL_NONE,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0,
                        false));
        chkOverwrite = new JCheckBox();
        chkOverwrite.setText("überschreiben");
        chkOverwrite.setMnemonic('S');
        chkOverwrite.setDisplayedMnemonicIndex(4);
        chkOverwrite.setToolTipText(
                "bei gesetztem Haken wird ohne Nachfrage überschrieben\n");
        panel6.add(chkOverwrite,
                new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST,
                        GridConstraints.FILL_NONE,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0,
                        false));
        final JPanel panel7 = new JPanel();
        panel7.setLayout(
                new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        panel5.add(panel7,
                new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_NORTH,
                        GridConstraints.FILL_HORIZONTAL,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                GridConstraints.SIZEPOLICY_WANT_GROW, null, null,
                        null, 0, false));
        pnlSubForTour = new JPanel();
        pnlSubForTour.setLayout(new BorderLayout(2, 0));
        panel7.add(pnlSubForTour,
                new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
                        GridConstraints.FILL_BOTH,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                GridConstraints.SIZEPOLICY_CAN_GROW, null, null,
                        null, 0, false));
        txSubdir = new JTextField();
        txSubdir.setColumns(16);
        txSubdir.setToolTipText(
                "Tour-Unterverzeichnis oder Basisbezeichnung für Dateien ");
        pnlSubForTour.add(txSubdir, BorderLayout.CENTER);
        lblLeadingSlash = new JLabel();
        lblLeadingSlash.setText("\\");
        pnlSubForTour.add(lblLeadingSlash, BorderLayout.WEST);
        chkSubFromTitle = new JCheckBox();
        chkSubFromTitle.setText("Aus Tourtitel");
        chkSubFromTitle.setMnemonic('T');
        chkSubFromTitle.setDisplayedMnemonicIndex(4);
        pnlSubForTour.add(chkSubFromTitle, BorderLayout.EAST);
        baseDirButton = new JButton();
        baseDirButton.setIcon(new ImageIcon(
                getClass().getResource("/de/elbelio/tourenplaner/client/images/find.gif")));
        baseDirButton.setText("Ausgabeverzeichnis:");
        baseDirButton.setMnemonic('A');
        baseDirButton.setDisplayedMnemonicIndex(0);
        panel5.add(baseDirButton,
                new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
                        GridConstraints.FILL_HORIZONTAL,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0,
                        false));
        final Spacer spacer4 = new Spacer();
        panel5.add(spacer4,
                new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_CENTER,
                        GridConstraints.FILL_HORIZONTAL,
                        GridConstraints.SIZEPOLICY_WANT_GROW,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null,
                        null, 0, false));
        chkStoreLocation = new JCheckBox();
        chkStoreLocation.setText("merken");
        chkStoreLocation.setToolTipText(
                "Wenn ein absoluter Pfad gemerkt wird überschreibt das den relativen, wenn ein relativer Pfad gemerkt wird bleibt der absolute erhalten (für Export bei ungespeicherter Datei)");
        panel5.add(chkStoreLocation,
                new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST,
                        GridConstraints.FILL_NONE,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0,
                        false));
        final JPanel panel8 = new JPanel();
        panel8.setLayout(new BorderLayout(0, 0));
        panel5.add(panel8,
                new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER,
                        GridConstraints.FILL_BOTH,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                GridConstraints.SIZEPOLICY_CAN_GROW, null, null,
                        null, 0, false));
        baseDir = new JTextField();
        baseDir.setColumns(16);
        baseDir.setEditable(true);
        baseDir.setEnabled(true);
        baseDir.setToolTipText(
                "<html>Unterstützt absolute und relative Pfade<br>Wenn bei relativem Pfad \"merken\" angekreuzt wird bleibt wird in zukunft der gleiche relative Pfad (bezogen auf die .qdtp) als Vorgabe verwendet</html>");
        panel8.add(baseDir, BorderLayout.CENTER);
        btnAbsolute = new JButton();
        btnAbsolute.setText("<");
        btnAbsolute.setToolTipText(
                "<html>Wechsel auf absoluten Pfad\n" +
                        "<br>(als ein zentrales Exportverzeichnis unabhängig vom Speicherort der .qdtp)</html>");
        panel8.add(btnAbsolute, BorderLayout.EAST);
        final JPanel panel9 = new JPanel();
        panel9.setLayout(
                new GridLayoutManager(4, 2, new Insets(0, 0, 0, 0), -1, -1));
        contentPane.add(panel9,
                new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_CENTER,
                        GridConstraints.FILL_BOTH,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                GridConstraints.SIZEPOLICY_CAN_GROW, null, null,
                        null, 0, false));
        final JPanel panel10 = new JPanel();
        panel10.setLayout(
                new GridLayoutManager(2, 1, new Insets(0, 5, 5, 5), -1, -1));
        panel9.add(panel10,
                new GridConstraints(0, 1, 1, 1,
                        GridConstraints.ANCHOR_NORTH,
                        GridConstraints.FILL_HORIZONTAL,
                        GridConstraints.SIZEPOLICY_FIXED,
                        GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0,
                        false));
        panel10.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(Color.black), "Formate",
                TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));
        final JPanel panel11 = new JPanel();
        panel11.setLayout(
                new GridLayoutManager(1, 5, new Insets(0, 0, 0, 0), -1, -1));
        panel10.add(panel11,
                new GridConstraints(0, 0, 1, 1,
                        GridConstraints.ANCHOR_CENTER,
                        GridConstraints.FILL_BOTH,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                GridConstraints.SIZEPOLICY_CAN_GROW, null,
                        new Dimension(326, 25), null, 0, false));
        chkFGpx = new JCheckBox();
        chkFGpx.setText(".gpx");
        chkFGpx.setToolTipText("für nahezu alle Geräte, große Dateien");
        panel11.add(chkFGpx,
                new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
                        GridConstraints.FILL_NONE,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                GridConstraints.SIZEPOLICY_CAN_GROW, null, null,
                        null, 0, false));
        chkFTcx = new JCheckBox();
        chkFTcx.setText(".tcx");
        chkFTcx.setToolTipText("Format für ältere Garmin");
        panel11.add(chkFTcx,
                new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER,
                        GridConstraints.FILL_NONE,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                GridConstraints.SIZEPOLICY_CAN_GROW, null, null,
                        null, 0, false));
        chkFFit = new JCheckBox();
        chkFFit.setText(".fit");
        chkFFit.setToolTipText(
                "modernes, kompaktes Format für Garmin und andere");
        panel11.add(chkFFit,
                new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER,
                        GridConstraints.FILL_NONE,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                GridConstraints.SIZEPOLICY_CAN_GROW, null, null,
                        null, 0, false));
        chkFKml = new JCheckBox();
        chkFKml.setHorizontalAlignment(11);
        chkFKml.setText(".kml");
        chkFKml.setToolTipText("Tour in Google Earth anzeigen");
        panel11.add(chkFKml,
                new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_CENTER,
                        GridConstraints.FILL_NONE,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                GridConstraints.SIZEPOLICY_CAN_GROW, null, null,
                        null, 0, false));
        final Spacer spacer5 = new Spacer();
        panel11.add(spacer5,
                new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER,
                        GridConstraints.FILL_HORIZONTAL,
                        GridConstraints.SIZEPOLICY_WANT_GROW,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null,
                        null, 0, false));
        final JPanel panel12 = new JPanel();
        panel12.setLayout(
                new GridLayoutManager(2, 5, new Insets(0, 0, 0, 0), -1, -1));
        panel10.add(panel12,
                new GridConstraints(1, 0, 1, 1,
                        GridConstraints.ANCHOR_CENTER,
                        GridConstraints.FILL_BOTH,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                GridConstraints.SIZEPOLICY_CAN_GROW, null,
                        new Dimension(326, 31), null, 0, false));
        chkPRoadbook = new JCheckBox();
        chkPRoadbook.setText("Roadbook ");
        panel12.add(chkPRoadbook,
                new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
                        GridConstraints.FILL_NONE,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                GridConstraints.SIZEPOLICY_CAN_GROW, null, null,
                        null, 0, false));
        chkPProfile = new JCheckBox();
        chkPProfile.setText("Höhenprofil (A4)");
        panel12.add(chkPProfile,
                new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER,
                        GridConstraints.FILL_NONE,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                GridConstraints.SIZEPOLICY_CAN_GROW, null, null,
                        null, 0, false));
        chkPMapA4 = new JCheckBox();
        chkPMapA4.setText("Karte (A4)");
        panel12.add(chkPMapA4,
                new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER,
                        GridConstraints.FILL_NONE,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                GridConstraints.SIZEPOLICY_CAN_GROW, null, null,
                        null, 0, false));
        chkPMapPng = new JCheckBox();
        chkPMapPng.setText("Karte (PNG)");
        panel12.add(chkPMapPng,
                new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_CENTER,
                        GridConstraints.FILL_NONE,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                GridConstraints.SIZEPOLICY_CAN_GROW, null, null,
                        null, 0, false));
        final Spacer spacer6 = new Spacer();
        panel12.add(spacer6,
                new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER,
                        GridConstraints.FILL_HORIZONTAL,
                        GridConstraints.SIZEPOLICY_WANT_GROW,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null,
                        null, 0, false));
        btnPngConfig = new JButton();
        btnPngConfig.setIcon(new ImageIcon(getClass().getResource(
                "/de/elbelio/tourenplaner/client/images/wrench.png")));
        btnPngConfig.setIconTextGap(0);
        btnPngConfig.setInheritsPopupMenu(false);
        btnPngConfig.setText("");
        btnPngConfig.setToolTipText("Ausgaben einrichten...");
        panel12.add(btnPngConfig,
                new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_CENTER,
                        GridConstraints.FILL_HORIZONTAL,
                        GridConstraints.SIZEPOLICY_FIXED,
                        GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0,
                        false));
        chkJoinVariants = new JCheckBox();
        chkJoinVariants.setHorizontalAlignment(4);
        chkJoinVariants.setHorizontalTextPosition(11);
        chkJoinVariants.setText("1AB.pdf");
        chkJoinVariants.setToolTipText(
                "Anstatt einem PDF pro Variante ein PDF pro Tag (ggf mehrseitig)");
        chkJoinVariants.setVerticalAlignment(1);
        panel12.add(chkJoinVariants,
                new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_NORTHEAST,
                        GridConstraints.FILL_NONE,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                GridConstraints.SIZEPOLICY_CAN_GROW, null, null,
                        null, 0, false));
        daysPanel = new JPanel();
        daysPanel.setLayout(
                new GridLayoutManager(2, 2, new Insets(0, 3, 0, 3), -1, -1));
        panel9.add(daysPanel,
                new GridConstraints(0, 0, 3, 1,
                        GridConstraints.ANCHOR_CENTER,
                        GridConstraints.FILL_BOTH,
                        GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                GridConstraints.SIZEPOLICY_CAN_GROW, null, null,
                        null, 0, false));
        daysPanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(Color.black), "Etappen",
                TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));
        final JScrollPane scrollPane1 = new JScrollPane();
        daysPanel.add(scrollPane1,
                new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_CENTER,
                        GridConstraints.FILL_BOTH,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                GridConstraints.SIZEPOLICY_WANT_GROW,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                GridConstraints.SIZEPOLICY_WANT_GROW, null, null,
                        null, 0, false));
        daysList = new JList();
        daysList.setToolTipText("Rechtsklick um Etappen umzubenennen");
        scrollPane1.setViewportView(daysList);
        chkAllDays = new JCheckBox();
        chkAllDays.setText("alle Etappen");
        chkAllDays.setMnemonic('E');
        chkAllDays.setDisplayedMnemonicIndex(5);
        daysPanel.add(chkAllDays,
                new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST,
                        GridConstraints.FILL_NONE,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0,
                        false));
        reducePointsFrame = new JPanel();
        reducePointsFrame.setLayout(
                new GridLayoutManager(1, 2, new Insets(0, 5, 5, 5), -1, -1));
        panel9.add(reducePointsFrame,
                new GridConstraints(2, 1, 1, 1,
                        GridConstraints.ANCHOR_NORTH,
                        GridConstraints.FILL_HORIZONTAL,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                GridConstraints.SIZEPOLICY_CAN_GROW, null, null,
                        null, 0, false));
        reducePointsFrame.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(Color.black),
                "Anzahl der Wegpunkte (GPX/TCX)",
                TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));
        nichtReduzierenRadioButton = new JRadioButton();
        nichtReduzierenRadioButton.setSelected(true);
        nichtReduzierenRadioButton.setText("nicht reduzieren");
        reducePointsFrame.add(nichtReduzierenRadioButton,
                new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST,
                        GridConstraints.FILL_NONE,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0,
                        false));
        final JPanel panel13 = new JPanel();
        panel13.setLayout(
                new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
        reducePointsFrame.add(panel13,
                new GridConstraints(0, 1, 1, 1,
                        GridConstraints.ANCHOR_CENTER,
                        GridConstraints.FILL_BOTH,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                GridConstraints.SIZEPOLICY_CAN_GROW, null, null,
                        null, 0, false));
        reduzierenAufRadioButton = new JRadioButton();
        reduzierenAufRadioButton.setText("reduzieren auf max.:");
        panel13.add(reduzierenAufRadioButton,
                new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST,
                        GridConstraints.FILL_NONE,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0,
                        false));
        textMaxCount = new JTextField();
        textMaxCount.setText("500");
        panel13.add(textMaxCount,
                new GridConstraints(0, 1, 1, 1,
                        GridConstraints.ANCHOR_WEST,
                        GridConstraints.FILL_HORIZONTAL,
                        GridConstraints.SIZEPOLICY_FIXED,
                        GridConstraints.SIZEPOLICY_FIXED, null,
                        new Dimension(50, -1), null, 0, false));
        final JLabel label2 = new JLabel();
        label2.setText("Punkte");
        panel13.add(label2,
                new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST,
                        GridConstraints.FILL_NONE,
                        GridConstraints.SIZEPOLICY_FIXED,
                        GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0,
                        false));
        final Spacer spacer7 = new Spacer();
        panel9.add(spacer7,
                new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER,
                        GridConstraints.FILL_HORIZONTAL,
                        GridConstraints.SIZEPOLICY_WANT_GROW,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null,
                        null, 0, false));
        final Spacer spacer8 = new Spacer();
        panel9.add(spacer8,
                new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
                        GridConstraints.FILL_HORIZONTAL,
                        GridConstraints.SIZEPOLICY_WANT_GROW,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null,
                        null, 0, false));
        final JPanel panel14 = new JPanel();
        panel14.setLayout(
                new GridLayoutManager(1, 4, new Insets(0, 5, 5, 5), -1, -1));
        contentPane.add(panel14,
                new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER,
                        GridConstraints.FILL_BOTH,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0,
                        false));
        panel14.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(Color.black),
                "Durschnittsgeschwindigkeit ",
                TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));
        textSpeed = new JTextField();
        textSpeed.setText("30");
        textSpeed.setToolTipText(
                "(nur falls nicht Optionen/Fahrzeitberechnung verwendet wird)");
        panel14.add(textSpeed,
                new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST,
                        GridConstraints.FILL_HORIZONTAL,
                        GridConstraints.SIZEPOLICY_FIXED,
                        GridConstraints.SIZEPOLICY_FIXED, null,
                        new Dimension(50, -1), new Dimension(50, -1), 0, false));
        final JLabel label3 = new JLabel();
        label3.setText("km/h");
        panel14.add(label3,
                new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST,
                        GridConstraints.FILL_NONE,
                        GridConstraints.SIZEPOLICY_FIXED,
                        GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0,
                        false));
        selectedProfile = new JTextField();
        selectedProfile.setEditable(false);
        selectedProfile.setToolTipText("Selected speed calculation profile ");
        panel14.add(selectedProfile,
                new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER,
                        GridConstraints.FILL_HORIZONTAL,
                        GridConstraints.SIZEPOLICY_WANT_GROW,
                        GridConstraints.SIZEPOLICY_FIXED,
                        null, new Dimension(150, -1), new Dimension(200, -1), 0,
                        false));
        btnSpeedprofile = new JButton();
        btnSpeedprofile.setIcon(new ImageIcon(getClass().getResource(
                "/de/elbelio/tourenplaner/client/images/wrench.png")));
        btnSpeedprofile.setIconTextGap(0);
        btnSpeedprofile.setInheritsPopupMenu(false);
        btnSpeedprofile.setText("");
        btnSpeedprofile.setToolTipText("Profil wählen/einrichten...");
        panel14.add(btnSpeedprofile,
                new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER,
                        GridConstraints.FILL_HORIZONTAL,
                        GridConstraints.SIZEPOLICY_FIXED,
                        GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0,
                        false));
        lblBezeichnung.setLabelFor(txFilename);
        final ButtonGroup buttonGroup;
        buttonGroup = new ButtonGroup();
        buttonGroup.add(nichtReduzierenRadioButton);
        buttonGroup.add(reduzierenAufRadioButton);
    }
}
