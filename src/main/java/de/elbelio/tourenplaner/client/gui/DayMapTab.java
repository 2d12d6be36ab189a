/*
 * Shows one Day as a vertical split, with a map panel and a column of map buttons on top and a
 * profile panel with its own buttons below. buildButton registers this tab as each button's
 * listener and stores the button's handler in menuitems. actionPerformed looks the handler up by
 * event source and runs it under an hourglass cursor. Day changes arrive through onDayChange,
 * which pushes the mouse-over distance and the alternative-route highlight into the profile panel
 * and repaints both panels. The handlers read the current day field, which setDay replaces.
 */
package de.elbelio.tourenplaner.client.gui;

import com.google.common.collect.ImmutableList;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.client.gui.dialog.ProfileZoomDialog;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.DayListener;
import de.elbelio.tourenplaner.common.util.GIFEncoder;
import de.elbelio.tourenplaner.common.util.HourglassReset;
import de.elbelio.tourenplaner.common.util.ImageUtils;
import de.elbelio.tourenplaner.common.util.OtherUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

import nl.loremipsum.gif.filters.NeuQuantQuantizerOP;

/**
 * Takte ein GoogleMapPanel und ein Profilepanel
 *
 */
public class DayMapTab extends JSplitPane implements DayListener, ActionListener {
	private static final long serialVersionUID=-1;
	/**
	 * Day currently shown. The handlers read it for extent, title and day number, so after setDay
	 * they act on the new day.
	 */
	private Day day;
	private final GMMapPanel mappanel;
	private final ProfilePanel profilepanel;

	private final JButton buttonZoomMap;
	private final JButton buttonHill;
	private final JButton buttonTpTiles;
	private final JButton buttonSymbols;
	private final JButton buttonHideStage;
	private final JButton buttonSaveProfile;
	private final JButton buttonCopyProfile;
	private final JButton buttonZoomProfile;
	private final JButton buttonShowProfileLegend;

	/**
	 * Maps each button built by buildButton to its handler, bound with a null argument.
	 * actionPerformed resolves clicks through it, so a button added without buildButton is
	 * ignored.
	 */
	private final HashMap<JButton,UiClick.WithArg> menuitems=new HashMap<JButton,UiClick.WithArg>();


	public DayMapTab(Day day, TourenplanerApp tpa) {
		super(JSplitPane.VERTICAL_SPLIT);
		this.day=day;

		{// Oberer Bereich der Splitpane: Mapwindow
			final JPanel toppanel=new JPanel();
			toppanel.setLayout(new BorderLayout());

			// Anonymous subclass whose marker check reads the shared setting at draw time, so
			// toggling it in onMapShowSymbols and repainting is enough to show or hide the
			// markers.
			mappanel=new GMMapPanel.ForUi(tpa) {

				@Override
				protected boolean isDrawRoadbookMarkers() {
					// Draw roadbook markers unless symbols are suppressed
					return !UserSettings.getInstance().key_VIEW_SUPPRESSSYMBOLS.get();
				}

			};
			mappanel.updateTileProvider(null);
			mappanel.bForceOnlyCurrentStage=true;

			toppanel.add(mappanel,BorderLayout.CENTER);

			// Die Buttons rechts neben dem Map-Panel
			buttonZoomMap=buildButton("view_stage2.png", this::onMapZoomToStage, TPStrings.get("BUTTON_ZOOM_MAP_STAGE"));

			buttonHill=buildButton("hill01.png", this::onMapSwitchHill,TPStrings.get("BUTTON_SWITCH_HILL"));

			buttonTpTiles=buildButton("wegenetz.png", this::onMapSwitchTPMap, TPStrings.get("BUTTON_SWITCH_TPTILES"));

			buttonSymbols=buildButton("stop_16.png", this::onMapShowSymbols,TPStrings.get("BUTTON_SWITCH_SYMBOLS"));

			buttonHideStage=buildButton("stage.png", this::onMapSwitchStageVisibility,TPStrings.get("BUTTON_SWITCH_STAGE"));

			final JPanel buttonPanel=new JPanel();
			// Y_AXIS stacks the buttons vertically, top to bottom in the order they are added
			// below.
			buttonPanel.setLayout(new BoxLayout(buttonPanel,BoxLayout.Y_AXIS));
			buttonPanel.add(buttonZoomMap);
			buttonPanel.add(buttonHill);
			buttonPanel.add(buttonTpTiles);
			buttonPanel.add(buttonSymbols);
			buttonPanel.add(buttonHideStage);
			toppanel.add(buttonPanel,BorderLayout.EAST);

			setTopComponent(toppanel);
		}

		{// Zeige Profilepanel
			JPanel bottompanel=new JPanel();
			bottompanel.setLayout(new BorderLayout());
			profilepanel=new ProfilePanel();
			// Same setDay/setProfile pair that setDay repeats when the day is swapped.
			profilepanel.setDay(day);
			profilepanel.setProfile(day.getProfile());
			profilepanel.setBorder(BorderFactory.createLineBorder(Color.black));
			// Gives the profile panel a reference to the map panel above it.
			profilepanel.associatedMappanel=mappanel;
			bottompanel.add(profilepanel,BorderLayout.CENTER);

			// Buttons neben dem Profilepanel
			buttonSaveProfile=buildButton("disk_blue.gif", this::onProfileSave, TPStrings.get("BUTTON_SAVE_PROFILE"));

			buttonZoomProfile=buildButton("view.png", this::onProfileZoom, TPStrings.get("BUTTON_ZOOM_PROFILE"));

			buttonCopyProfile=buildButton("copy.png", this::onProfileCopy, TPStrings.get("BUTTON_COPY_PROFILE"));

			buttonShowProfileLegend=buildButton("profile_legend.gif", this::onProfileShowLegend, TPStrings.get("BUTTON_SHOW_PROFILELEGEND"));

			final JPanel buttonPanel2=new JPanel();
			buttonPanel2.setLayout(new BoxLayout(buttonPanel2,BoxLayout.Y_AXIS));
			buttonPanel2.add(buttonSaveProfile);
			buttonPanel2.add(buttonZoomProfile);
			buttonPanel2.add(buttonCopyProfile);
			buttonPanel2.add(buttonShowProfileLegend);
			bottompanel.add(buttonPanel2,BorderLayout.EAST);

			setBottomComponent(bottompanel);
		}

	}

	// Applied once the split pane gets its bounds
	Double unconsumedDefaultDividerLocation=0.6666666666666666;

	/**
	 * A proportional divider location is computed from the pane's current height, so the pending
	 * default is applied only once bounds exist. Because the setDividerLocation override clears
	 * the field, only the first setBounds applies it. For example, with height 600 and a 10-pixel
	 * divider, 0.6667 gives roughly (600-10)*0.6667 = 393 pixels.
	 */
	@Override
	public void setBounds(int x,int y,int width,int height) {
		super.setBounds(x, y, width, height);
		if (unconsumedDefaultDividerLocation!=null)
			setDividerLocation(unconsumedDefaultDividerLocation);
	}

	@Override
	public void setDividerLocation(double proportionalLocation) {
		super.setDividerLocation(proportionalLocation);
		// Any proportional call, including one made from elsewhere, consumes the pending default,
		// so later resizes no longer reset the divider.
		unconsumedDefaultDividerLocation=null;
	}

	public GMMapPanel getMappanel() {
		return mappanel;
	}

	@Override
	public void actionPerformed(@SuppressWarnings("null") ActionEvent event) {
		// Sources not registered through buildButton yield null and are silently ignored.
		final UiClick.WithArg fkt=menuitems.get(event.getSource());
		if (fkt!=null) {
			final HourglassReset hourglassReset=HourglassReset.hourglassCursor();
			try {
				// The arg is always null for buttons made by buildButton. Exceptions are only
				// printed, and the finally block restores the cursor even when the handler fails.
				fkt.click.onClick(event,fkt.arg,fkt.getUuid());
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				hourglassReset.done();
			}
		}
	}

	/**
	 * The action is usually a method reference such as this::onMapZoomToStage, matching the
	 * three-argument (event, param, uuid) handler shape.
	 */
	public JButton buildButton(String iconname,UiClick action,String tooltip) {
		final JButton button=new JButton(TourenplanerApp.getImageIcon(iconname));
		button.addActionListener(this);
		button.setToolTipText(tooltip);
		menuitems.put(button,action.withArg(null));
		return button;
	}

	public void setDay(Day day) {
		// Identity check: passing the same instance skips the profile reload. Only the profile
		// panel is refreshed here.
		if (this.day==day) 
			return;
		this.day=day;
		profilepanel.setDay(day);
		profilepanel.setProfile(day.getProfile());
	}

	@Override
	public void onDayChange(Day day) {
		Landmark mouseOverMarker=day.getMouseOverMarker();
		// -1 marks that no marker is under the mouse.
		profilepanel.distMouseOverMarker=(mouseOverMarker!=null ? day.getMouseOverMarkerDistance() : -1);
		if (day.hasAlternative()) {
			// The highlight region needs both bounding items of the alternative. With only one of
			// them, or no alternative at all, any previous highlight is cleared.
			if (day.alternativeItemBefore!=null && day.alternativeItemAfter!=null) {
				profilepanel.setHighlightRegion(day.alternativeItemBefore.getDistance(), day.alternativeItemAfter.getDistance(), day.alternativeProfile);
			} else {
				profilepanel.resetHighlightRegion();
			}
		} else {
			profilepanel.resetHighlightRegion();
		}
		profilepanel.repaint();
		mappanel.requestRepaint();
		SelectEdit.updateIfMatches(day);
	}

	/* **** Map panel **** */
	public void onMapZoomToStage(@SuppressWarnings("unused") ActionEvent event,@SuppressWarnings("unused") String param, @SuppressWarnings("unused") String uuid) {
		final Extent extent=day.getExtent();
		// An invalid extent, such as a day without points, leaves the current view unchanged.
		if (extent.isValid())
			mappanel.zoomTo(extent);
	}

	public void onMapSwitchHill(@SuppressWarnings("unused") ActionEvent event,@SuppressWarnings("unused") String param, @SuppressWarnings("unused") String uuid) {
		// Each map toggle inverts a shared singleton setting, so the change also affects any other
		// panel that reads it, and then repaints.
		UserSettings.getInstance().key_VIEW_MAPSHADING.invert();
		mappanel.repaint();
	}


	public void onMapSwitchTPMap(@SuppressWarnings("unused") ActionEvent event,@SuppressWarnings("unused") String param, @SuppressWarnings("unused") String uuid) {
		UserSettings.getInstance().key_VIEW_SUPPRESSTPMAP.invert();
		mappanel.repaint();
	}

	public void onMapShowSymbols(@SuppressWarnings("unused") ActionEvent event,@SuppressWarnings("unused") String param, @SuppressWarnings("unused") String uuid) {
		UserSettings.getInstance().key_VIEW_SUPPRESSSYMBOLS.invert();
		mappanel.repaint();
	}

	public void onMapSwitchStageVisibility(@SuppressWarnings("unused") ActionEvent event,@SuppressWarnings("unused") String param, @SuppressWarnings("unused") String uuid) {
		UserSettings.getInstance().key_VIEW_SUPPRESSSTAGE.invert();
		mappanel.repaint();
	}

	/**
	 * Open Profile-Zoom-Dialog. 
	 */
	public void onProfileZoom(@SuppressWarnings("unused") ActionEvent event,@SuppressWarnings("unused") String param, @SuppressWarnings("unused") String uuid) {
		// Zoom, copy and save all share this guard, which shows a warning and returns without
		// doing anything.
		if (!profilepanel.hasValidProfile()) {
			JOptionPane.showMessageDialog(this, TPStrings.get("MSG_NOVALIDPROFILE"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
			return;
		}
		ProfileZoomDialog zoomdialog=new ProfileZoomDialog(TourenplanerApp.getApplicationInstance(), profilepanel, true);
		zoomdialog.setTitle(TPStrings.get("LABEL_PROFILE_OF_DAY")+getStageInfo());
		zoomdialog.setVisible(true);
	}

	/**
	 * Blank title gives the day number, e.g. " 3"; otherwise the title in quotes, e.g. " 'Pass'".
	 * The leading space separates it from the label it is appended to.
	 */
	private String getStageInfo() {
		if (!OtherUtils.isNotBlank(day.getTitle())) {
			return " "+day.getDayInTour();
		} else {
			return String.format(" '%s'", day.getTitle());
		}
	}

	public void onProfileCopy(@SuppressWarnings("unused") ActionEvent event,@SuppressWarnings("unused") String param, @SuppressWarnings("unused") String uuid) {
		if (!profilepanel.hasValidProfile()) {
			JOptionPane.showMessageDialog(this, TPStrings.get("MSG_NOVALIDPROFILE"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
			return;
		}
		try {
			// Copy uses a fixed 1024x768 image, unlike save, which uses the export size settings.
			final BufferedImage img=profilepanel.getImage(1024, 768);
			ImageUtils.setClipboard(img);
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, TPStrings.get("ERROR_COPY_PROFILE"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
		}
	}

	public void onProfileShowLegend(@SuppressWarnings("unused") ActionEvent event, @SuppressWarnings("unused") String param, @SuppressWarnings("unused") String uuid) {
		TourenplanerApp.getApplicationInstance().onShowProfileLegend();
	}

	public void onProfileSave(@SuppressWarnings("unused") ActionEvent event,@SuppressWarnings("unused") String param, @SuppressWarnings("unused") String uuid) {
		if (!profilepanel.hasValidProfile()) {
			JOptionPane.showMessageDialog(this, TPStrings.get("MSG_NOVALIDPROFILE"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
			return;
		}

		// Suggests "<label> <day number>.gif" in the remembered tour directory. An empty Optional
		// means the user cancelled.
		final Optional<File> selection=QFileDialog.fileWriteDialog(new File(UserSettings.getInstance().key_PATH_TOURENDIR.get()), TPStrings.get("LABEL_PROFILE_OF_DAY")+" "+day.getDayInTour()+".gif", "GIF "+TPStrings.get("LABEL_FILES")+" (*.gif)", ImmutableList.of("gif"), QFileDialog.requireFileAskForReplace);
		if (!selection.isPresent())
			return;
		// The chosen directory is remembered before writing, so it persists even if the export
		// below fails.
		UserSettings.getInstance().key_PATH_TOURENDIR.set(selection.get().getParent());
		@SuppressWarnings("null")
		final String filename=selection.get().getAbsolutePath();

		try {
			// NeuQuantFilter
			BufferedImage img=profilepanel.getImageNew((int)UserSettings.getInstance().key_PROFILE_EXPORTSIZE_WIDTH.getLong(), (int)UserSettings.getInstance().key_PROFILE_EXPORTSIZE_HEIGHT.getLong());
			// Quantizes the image in place to a reduced palette, since GIF holds at most 256
			// colors.
			new NeuQuantQuantizerOP().filter(img, img);
			// Save profile into a GIF file
			final GIFEncoder encode=new GIFEncoder(img);
			final OutputStream output=new BufferedOutputStream(new FileOutputStream(filename));
			encode.Write(output);
			output.close();
		} catch (Exception e) {
			// Any rendering, encoding or file error ends here and is reported with a warning
			// dialog.
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, TPStrings.get("ERROR_SAVE_PROFILE"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
		}
	}

}
