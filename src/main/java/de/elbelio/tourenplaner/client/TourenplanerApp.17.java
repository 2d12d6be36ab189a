package de.elbelio.tourenplaner.client;

import com.google.common.base.CharMatcher;
import com.google.common.collect.Iterables;
import de.elbelio.tourenplaner.client.gui.GMDrawSettings;
import de.elbelio.tourenplaner.client.gui.MapPanel;
import de.elbelio.tourenplaner.client.gui.UiClick;
import de.elbelio.tourenplaner.client.undo.Undo;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.util.MenuCreationHelper;
import de.elbelio.tourenplaner.common.util.OtherUtils;
import de.elbelio.tourenplaner.common.util.QDSwing;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToolBar;
import javax.swing.JWindow;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TourenplanerApp extends JWindow implements ActionListener{
	private static final Logger LOG = LoggerFactory.getLogger(TourenplanerApp.class);

	public static final String VERSION =  "1.3.2".startsWith("x")?getVersionString("1.3.2"):String.format("%d.%d.%d",1,3,2);
	
	public final JFrame mainwnd = new JFrame();
	private final JMenu daySelectMenu = new JMenu();
	private final JMenu daySelectMenuPopup = new JMenu();
	private JMenu viewStageStyleMenu = null;
	private final Map<JComponent,UiClick.WithArg> menuitems = new HashMap<JComponent,UiClick.WithArg>();
	private final Map<String,JMenuItem> functionMenus = new HashMap<String, JMenuItem>();
	private MapPanel mainMapPanel = null;
	public UiState uiState = new UiState(this);

	private Tour currentTour = new Tour();
	
	private QDSwing.TextInputWithFeedback searchField = null;
	private JComboBox<Day.SelectorItem> daySelector = null;
	private JButton buttonSelmodeBefore = null;
	private JButton buttonSelmodeSelect = null;
	private JButton buttonSelmodeAfter = null;
	private JButton buttonSelmodePath = null;
	private JButton buttonDeleteSelected = null;
	private JButton buttonCustomlandmark = null;
	private JButton buttonUndo;
	private JButton buttonRedo;
	private JButton buttonBrouter = null;
	private JButton buttonQdtpn = null;
	private JButton buttonInfo = null;
	private JButton buttonPictures = null;
	private Color buttonBackground = null;
	private static HashMap<String, ImageIcon> m_hImageIcons = new HashMap<String, ImageIcon>();
	JToolBar toolbar = null;

	private FeedbackClient.LoginData elbelioUser = null;

	static final NumberFormat numberFormat = NumberFormat.getInstance(Locale.getDefault());

	private JMenu buildLinewidthMenu(MenuCreationHelper mch, UiClick function, String fieldname) {
		JMenu submenu = new JMenu(TPStrings.get("MENU_VIEW_MAPSETTINGS_LINEWIDTH"));
		float state = 0.0f;
		if (CharMatcher.inRange('0','9').matchesAllOf(fieldname)) { // value of linewidth for a day-index
			Day day = currentTour.getDay(Integer.parseInt(fieldname));
			if (day != null) {
				state = day.getLinewidth();
			}
		} else {
			try {
				GMDrawSettings gmDrawSettings = gmMapDrawSettings();
				Field field = gmDrawSettings.getClass().getField(fieldname);
				state = field.getFloat(gmDrawSettings);
			} catch (NoSuchFieldException | IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		insertLineThickness(submenu, mch, function, state, fieldname, 0.25f);
		insertLineThickness(submenu, mch, function, state, fieldname, 0.5f);
		insertLineThickness(submenu, mch, function, state, fieldname, 1f);
		insertLineThickness(submenu, mch, function, state, fieldname, 2f);
		insertLineThickness(submenu, mch, function, state, fieldname, 3f);
		insertLineThickness(submenu, mch, function, state, fieldname, 4f);
		insertLineThickness(submenu, mch, function, state, fieldname, 5f);
		insertLineThickness(submenu, mch, function, state, fieldname, 6f);
		insertLineThickness(submenu, mch, function, state, fieldname, 7f);
		insertLineThickness(submenu, mch, function, state, fieldname, 8f);
		insertLineThickness(submenu, mch, function, state, fieldname, 9f);
		insertLineThickness(submenu, mch, function, state, fieldname, 10f);
		return submenu;
	}

	private void insertLineThickness(JMenu submenu, MenuCreationHelper mch, UiClick function, float state, String fieldname, float thickness) {
		boolean selected = state == thickness;
		final String formatted = numberFormat.format(thickness);
		mch.insertCheckBoxMenuItem(submenu, selected, formatted,
				(event, param, uuid) -> {
					for (JCheckBoxMenuItem sub : Iterables.filter(Arrays.asList(submenu.getMenuComponents()), JCheckBoxMenuItem.class)) {
						sub.setSelected(formatted.equals(sub.getText()));
					}
					function.onClick(event, (fieldname + "*" + thickness), "");
				});
	}

	private JMenu buildLinetypeMenu(MenuCreationHelper mch, String fieldname) {
		JMenu submenu = new JMenu(TPStrings.get("MENU_VIEW_MAPSETTINGS_LINETYPE"));
		mch.insertMenuItem(submenu, "MENU_VIEW_MAPSETTINGS_LINETYPE_SOLID", fieldname+"*SOLID", this::onDisplayMapLinetype);
		mch.insertMenuItem(submenu, "MENU_VIEW_MAPSETTINGS_LINETYPE_DASH", fieldname+"*DASH", this::onDisplayMapLinetype);
		mch.insertMenuItem(submenu, "MENU_VIEW_MAPSETTINGS_LINETYPE_LONGDASH", fieldname+"*LONGDASH", this::onDisplayMapLinetype);
		mch.insertMenuItem(submenu, "MENU_VIEW_MAPSETTINGS_LINETYPE_DOT", fieldname+"*DOT", this::onDisplayMapLinetype);
		mch.insertMenuItem(submenu, "MENU_VIEW_MAPSETTINGS_LINETYPE_DASHDOT", fieldname+"*DASHDOT", this::onDisplayMapLinetype);
		mch.insertMenuItem(submenu, "MENU_VIEW_MAPSETTINGS_LINETYPE_DASHDOTDOT", fieldname+"*DASHDOTDOT", this::onDisplayMapLinetype);
		mch.insertMenuItem(submenu, "MENU_VIEW_MAPSETTINGS_LINETYPE_DASHDOTDOTDOT", fieldname+"*DASHDOTDOTDOT", this::onDisplayMapLinetype);
		return submenu;
	}

	private void buildToolbar(){
		toolbar = new JToolBar();
		toolbar.add(buildButton("bi_open1.png", this::onTourLoad, TPStrings.get("BUTTON_TOOLTIP_LOADTOUR")));
		toolbar.add(buildButton("disk_blue.gif", this::onTourSave, TPStrings.get("BUTTON_TOOLTIP_SAVETOUR")));
		toolbar.add(buildSpacer());

		// Suchfeld
		searchField = new QDSwing.TextInputWithFeedback("", 10);
		searchField.setAlignmentX(Component.LEFT_ALIGNMENT);
		Dimension dim = new Dimension(100, 20);
		searchField.setPreferredSize(dim);
		searchField.setMaximumSize(dim);
		searchField.setMinimumSize(dim);
		QDSwing.TextChangeListener.on(searchField, f->f.setFeedback(""));
		searchField.setToolTipText(TPStrings.get("BUTTON_TOOLTIP_COLSEARCH"));
		toolbar.add(searchField);

		// Return = Start search
		searchField.addKeyListener(new KeyListener(){
			public void keyPressed(KeyEvent e){
				if(e.getKeyChar() == '\n'){
					onSearchLandmark(null, null, null);
				}
			
			}
			public void keyReleased(KeyEvent e){}
			public void keyTyped(KeyEvent e){}
		});

		// Suchbutton
		JButton suchbutton = new JButton(getImageIcon("find.png"));;
		suchbutton.addActionListener(this);
		suchbutton.setToolTipText(TPStrings.get("BUTTON_TOOLTIP_COLSEARCH"));
		toolbar.add(suchbutton);
		if ("true".equals(UserSettings.getInstance().key_DEBUG_UI.get())) {
			JButton testbutton = new JButton(getImageIcon("information2.png"));;
			testbutton.setToolTipText("debug.ui=true button, implementation varies");
			testbutton.addActionListener(e-> {
				LOG.debug("debug.ui=true button pressed");
				onShowMapsforgeThemeSettingsDialog(null, null, null);
			});
			toolbar.add(testbutton);
		}

		menuitems.put(suchbutton, ((UiClick) this::onSearchLandmark).withArg(null));
	
		toolbar.add(buildSpacer());
		
		// Auswahl der Etappe 
		daySelector = new JComboBox<Day.SelectorItem>();
		daySelector.addActionListener(this);
		daySelector.setPreferredSize(new Dimension(300, 20));
		daySelector.setMaximumSize(new Dimension(300, 20));
		daySelector.setMinimumSize(new Dimension(300, 20));
		toolbar.add(daySelector);
		
		menuitems.put(daySelector, ((UiClick) this::onChangeDay).withArg("READ_DAYSELECTOR"));
		
		// Undo, Redo
		//------------------------------------------------------------------------------------------------------------------------
		buttonUndo = buildButton("un_de.png",this::onUndo,TPStrings.get("BUTTON_TOOLTIP_UNDO"));
		buttonRedo = buildButton("re_de.png",this::onRedo,TPStrings.get("BUTTON_TOOLTIP_REDO"));
	
		buttonSelmodeBefore = buildButton("nav_undo_green.png",this::onInsertModeBefore,TPStrings.get("BUTTON_TOOLTIP_INSERTBEFORE"));
		buttonSelmodeAfter = buildButton("nav_redo_green.png",this::onInsertModeAfter,TPStrings.get("BUTTON_TOOLTIP_INSERTAFTER"));
		buttonCustomlandmark = buildButton("insert_custom.png",this::onInsertCustomLandmark,TPStrings.get("BUTTON_TOOLTIP_INSERTCUSTOMLANDMARK"));
		buttonBrouter = buildButton("insert_brouter.png",this::onInsertBrouter,TPStrings.get("BUTTON_TOOLTIP_INSERTBROUTER"));
		buttonQdtpn = buildButton("insert_qdtp.png",this::onInsertQdtp,TPStrings.get("BUTTON_TOOLTIP_INSERTQDTP"));
		buttonSelmodeSelect = buildButton("bullet_ball_green.gif",this::onInsertModeNone,TPStrings.get("BUTTON_TOOLTIP_SELECTITEM"));
		buttonSelmodePath = buildButton("select_path.png",this::onInsertModePath,TPStrings.get("BUTTON_TOOLTIP_INSERTPATH"));
		buttonDeleteSelected = buildButton("delete.png",this::onDayDeleteCurrentItem,TPStrings.get("BUTTON_TOOLTIP_DELETEITEM"));
	
		toolbar.add(buildSpacer());
		toolbar.add(buildButton("zoom_in.png",this::onZoomPlus,TPStrings.get("BUTTON_TOOLTIP_ZOOMIN")));
		toolbar.add(buildButton("zoom_out.png",this::onZoomMinus,TPStrings.get("BUTTON_TOOLTIP_ZOOMOUT")));
		
		toolbar.add(buildSpacer());
		toolbar.add(buttonUndo);
		toolbar.add(buttonRedo);
			
		toolbar.add(buildSpacer());
		toolbar.add(buttonCustomlandmark);
		toolbar.add(buttonBrouter);
		toolbar.add(buttonQdtpn);

		toolbar.add(buildSpacer());
		toolbar.add(buttonSelmodeBefore);
		toolbar.add(buttonSelmodeSelect);
		toolbar.add(buttonSelmodeAfter);

		toolbar.add(buildSpacer());
		toolbar.add(buttonSelmodePath);
		toolbar.add(buildSpacer());
		toolbar.add(buttonDeleteSelected);
	
		toolbar.add(buildSpacer());
		buttonInfo = buildButton("text_rich_colored.png",this::onShowInfo,TPStrings.get("BUTTON_TOOLTIP_SHOWINFO"));
		toolbar.add(buttonInfo);
		buttonPictures = buildButton("photo_scenery.png",this::onShowPictures,TPStrings.get("BUTTON_TOOLTIP_SHOWPICTURES"));
		toolbar.add(buttonPictures);
		toolbar.add(buildSpacer());
		}

	public JButton buildButton(String iconname,UiClick uiClick,String tooltip){
		JButton button = new JButton(getImageIcon(iconname));
		button.addActionListener(this);
		button.setToolTipText(tooltip);
		
		menuitems.put(button, uiClick.withArg(null));
		return button;
	}
	
	private JPanel buildSpacer(){	
		JPanel spacer = new JPanel();
		Dimension dim = new Dimension(10, 20);
		spacer.setPreferredSize(dim);
		spacer.setMaximumSize(dim);
		spacer.setMinimumSize(dim);
		return spacer;
	}
	
	public void updateUndoButtons() {
		Undo undo = getUndo();
		buttonUndo.setIcon(getImageIcon(undo.hasUndo() ? "un.png" : "un_de.png"));
		buttonRedo.setIcon(getImageIcon(undo.hasRedo() ? "re.png" : "re_de.png"));
	}
	
	public void updateSelmodeButtons() {
		if (mainMapPanel == null ||
				buttonSelmodeBefore == null) {
			return;
		}

		if (buttonBackground == null) {
			buttonBackground = buttonSelmodeBefore.getBackground();
		}

		buttonSelmodeBefore.setIcon(getImageIcon("nav_undo_green.png"));
		buttonSelmodeAfter.setIcon(getImageIcon("nav_redo_green.png"));
		buttonSelmodePath.setIcon(getImageIcon("select_path.png"));

		UiState.Insertmode insertModeKey = uiState.getKeyInsertMode();
		boolean keyActive = insertModeKey != null;
		UiState.Insertmode insertmode = uiState.getButtonInsertMode();
		
		// InsertMode Before
		if ( keyActive == false && insertmode == UiState.Insertmode.INSERT_BEFORE) {
			buttonSelmodeBefore.setBackground(Color.GRAY);
		} else {
			buttonSelmodeBefore.setBackground(buttonBackground);
		}
		
		// InsertMode After
		if ( keyActive == false && insertmode == UiState.Insertmode.INSERT_AFTER) {
			buttonSelmodeAfter.setBackground(Color.GRAY);
		} else {
			buttonSelmodeAfter.setBackground(buttonBackground);
		}
		
		// InsertMode SELECT_PATH
		if ( keyActive == false && insertmode == UiState.Insertmode.SELECT_PATH) {
			buttonSelmodePath.setBackground(Color.GRAY);
		} else {
			buttonSelmodePath.setBackground(buttonBackground);
		}
		
		// InsertMode None
		if ((keyActive == false && insertmode == UiState.Insertmode.INSERT_NONE)) {
			buttonSelmodeSelect.setIcon(getImageIcon("bullet_ball_green_pressed_withcursor.gif"));
			buttonSelmodeSelect.setBackground(Color.GRAY);
		} else {
			buttonSelmodeSelect.setIcon(getImageIcon("bullet_ball_green_withcursor.gif"));
			buttonSelmodeSelect.setBackground(buttonBackground);
		}
		
		// Modifier für Felder
		// From Key (Local Mode)
		if( insertModeKey == UiState.Insertmode.INSERT_BEFORE)
			buttonSelmodeBefore.setBackground(Color.WHITE);
		if( insertModeKey == UiState.Insertmode.INSERT_AFTER)
			buttonSelmodeAfter.setBackground(Color.WHITE);
		if( insertModeKey == UiState.Insertmode.SELECT_PATH)
			buttonSelmodePath.setBackground(Color.WHITE);
			
		// From UiState
		if(uiState.isInsertCustom())
		{
			buttonCustomlandmark.setIcon(getImageIcon("insert_custom_pressed.png"));
			buttonCustomlandmark.setBackground(Color.GRAY);
		}
		else
		{
			buttonCustomlandmark.setIcon(getImageIcon("insert_custom.png"));
			buttonCustomlandmark.setBackground(buttonBackground);
		}
		if(uiState.isInsertBrouter())
		{
			buttonBrouter.setIcon(getImageIcon("insert_brouter_pressed.png"));
			buttonBrouter.setBackground(Color.GRAY);
		}
		else
		{ 		
			buttonBrouter.setIcon(getImageIcon("insert_brouter.png"));
			buttonBrouter.setBackground(buttonBackground);
		}
		if(uiState.isInsertQdtp())
		{		
			buttonQdtpn.setIcon(getImageIcon("insert_qdtp_pressed.png"));
			buttonQdtpn.setBackground(Color.GRAY);
		}
		else
		{
			buttonQdtpn.setIcon(getImageIcon("insert_qdtp.png"));
			buttonQdtpn.setBackground(buttonBackground);
		}		
	}

	public void onChangeTour()
	{
		daySelector.repaint();
		updateViewDayMenu();
	}
	
	public static ImageIcon getImageIcon(final String sFileName)
	{
		ImageIcon rc = m_hImageIcons.get(sFileName);
		if (rc == null) {
			try {
				URL resource = TourenplanerApp.class.getResource("images/" + sFileName);
				if (resource == null) {
					LOG.warn("null icon (resource not available?) 'images/{}'",sFileName);
					rc = new ImageIcon();
				} else {
					rc = new ImageIcon(resource);
				}
			} catch (Exception ex) {
				rc = new ImageIcon();
			}
			m_hImageIcons.put(sFileName, rc);
		}
		return rc;
	}
	
	public static ImageIcon getImageIconResized(final String sFileName, final int width, final int height) {
		String sResizedFilename = sFileName + "_" + width + "_" + height;
		ImageIcon rc = m_hImageIcons.get(sResizedFilename);
		if(rc == null){
			// Look if there is already unscaled file in m_hImageIcons 
			ImageIcon icon = getImageIcon(sFileName);
			if(icon != null) {
				Image img = icon.getImage();
				BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
				Graphics g = bi.createGraphics();
				g.drawImage(img,0,0,width,height,null);
	
				rc = new ImageIcon(bi);
				m_hImageIcons.put(sResizedFilename, rc);
			}
		}
		return rc;
	}

	/**
	 * Updates Title for the Window
	 */
	void updateTitle(){
		String title = TPStrings.get("COMMON_TPLTITLE") +" (" + VERSION+")";
		String s;
		s = currentTour.getCurrentfilename();
		if(OtherUtils.isValid(s)){
			title = title + " - " + s;
		}
		s = currentTour.getTitle();
		if(OtherUtils.isValid(s)){
			title = title + " - " + s;
		}
		if (elbelioUser != null) {
			title = title + " - " + elbelioUser.elbelioUser;
		}
		mainwnd.setTitle(title);
	}

	public void updateCheckBoxMenuStatus(String uuid,boolean bSelected){
		JMenuItem menuitem = functionMenus.get(uuid);
		if(menuitem != null && menuitem instanceof JCheckBoxMenuItem){
			menuitem.setSelected(bSelected);			
		}else{
			throw new IllegalArgumentException("CheckBoxMenuItem erwartet für "+uuid+"!");
		}
	}

	public void updateRadioButtonMenuStatus(String uuid){
		JMenuItem menuitem = functionMenus.get(uuid);
		if(menuitem != null && menuitem instanceof JRadioButtonMenuItem){
			menuitem.setSelected(true);
		}else{
			throw new IllegalArgumentException("RadioButtonMenuItem erwartet für "+uuid+"!");
		}
	}

	public void updateViewDayMenu(){
		updateViewDayMenu(new MenuCreationHelper(this, menuitems, functionMenus));
	}
	public void updateViewDayMenu(MenuCreationHelper mch) {
		daySelectMenu.removeAll();
		daySelectMenuPopup.removeAll();
		viewStageStyleMenu.removeAll();
		if (currentTour == null || currentTour.getSize() < 1) { return; }
		ButtonGroup group = new ButtonGroup();
		Day currentday = currentTour.getCurrentday();

		ButtonGroup grouppopup = new ButtonGroup();
		for (int i = 0; i < currentTour.getSize(); i++) {
			Day day = currentTour.getDay(i);
			boolean bSelected = (currentday == day);
			String text = day.toLongString();
			String dayIndexAsString = "" + i;
			mch.insertRadioButtonMenuItem(daySelectMenu, group, bSelected, text, dayIndexAsString, this::onChangeDay);
			mch.insertRadioButtonMenuItem(daySelectMenuPopup, grouppopup, bSelected, text, dayIndexAsString, this::onChangeDay);
			JMenu submenu = new JMenu(text);
			mch.insertMenuItem(submenu, "MENU_VIEW_MAPSETTINGS_COLOR", dayIndexAsString, this::onViewEditStageStyleColor);
			submenu.add(buildLinewidthMenu(mch, this::onViewEditStageStyleLinewidth, String.valueOf(i)));
			viewStageStyleMenu.add(submenu);
		}
	}
}
