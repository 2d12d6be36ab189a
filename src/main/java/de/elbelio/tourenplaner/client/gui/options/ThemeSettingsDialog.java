/*
 * A modal dialog edits the options of the selected map theme, one variant at a time. The combo
 * lists the variants, and choosing one rebuilds the options panel with one CheckboxOf per
 * selectable. Preview and OK write the shown variant and its ticks straight into the live PerTheme
 * from mapsForgeConfig, then repaint the active map if a change is reported. Cancel restores the
 * JSON snapshot taken when the dialog was built.
 */
package de.elbelio.tourenplaner.client.gui.options;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.gui.IMapPanelInterface;
import de.elbelio.tourenplaner.common.maptile.mapsforge.MapsForgeConfig;
import de.elbelio.tourenplaner.common.util.Nullsafe;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.TreeSet;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

import org.jdesktop.swingx.VerticalLayout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThemeSettingsDialog extends JDialog {
	private static final Logger LOG=LoggerFactory.getLogger(ThemeSettingsDialog.class);
	private final String initialJson;
	private final MapsForgeConfig mapsForgeConfig;

	private JPanel contentPane;
	private JButton buttonOK;
	private JButton buttonCancel;
	private JComboBox<ThemeConfModel.VariantModel> baseCombo;
	private JPanel optionspanel;
	private JButton btnDefaults;
	private JButton previewButton;
	private JScrollPane scrollpane;
	final TourenplanerApp tpa=TourenplanerApp.getApplicationInstance();

	/**
	 * $$$setupUI$$$ must run first because it creates every component used below; initialJson
	 * snapshots the persisted state before any edit so Cancel can restore it.
	 */
	public ThemeSettingsDialog(Frame owner,	MapsForgeConfig mapsForgeConfig) {
		super(owner);
		$$$setupUI$$$();
		this.mapsForgeConfig=mapsForgeConfig;
		final ThemeConfModel themeModel=mapsForgeConfig.currentThemeModel();
		initialJson=mapsForgeConfig.themeConfPersistence.toString();

		for(ThemeConfModel.VariantModel it:themeModel.variants.values())
			baseCombo.addItem(it);
		
		setTitle(TPStrings.get("MENU_VIEW_MAPSFORGE_THEME_CONFIGURE_FOR", mapsForgeConfig.getSelectedMapsforgeThemeKey()));
		
		final VerticalLayout verticalLayout=new VerticalLayout();
		// Replaces the grid layout set up in $$$setupUI$$$ so checkboxes stack one under another
		// in the order they are added.
		optionspanel.setLayout(verticalLayout);
		
		// Rebuilds the panel only for a variant other than the one shown, so a repeated action
		// event keeps ticks not yet applied; switching variants drops unapplied ticks of the
		// previous one, since apply is never called for them. With no stored set for the variant
		// each box starts at its default, otherwise a box is ticked only if its key is in the set.
		baseCombo.addActionListener(e->{
			ThemeConfModel.VariantModel newVariant=(ThemeConfModel.VariantModel) baseCombo.getSelectedItem();
			if(newVariant!=null && newVariant!=lastSelected)
			{
				final TreeSet<String> variantState=mapsForgeConfig.currentThemeState().layerRoots.get(newVariant.variantKey);
				optionspanel.removeAll();
				for(ThemeConfModel.Selectable selectable:newVariant.selectables)
				{
					CheckboxOf checkBox=new CheckboxOf(newVariant.variantKey, selectable.key, selectable.name, selectable.isDefaultSelected, variantState==null?selectable.isDefaultSelected:variantState.contains(selectable.key), mapsForgeConfig.currentThemeState());
					optionspanel.add(checkBox);
				}
				optionspanel.validate();
				// pack resizes the dialog to fit the new number of options.
				pack();
				lastSelected=newVariant;
			}
		});
		
		// Selects the stored variant, or the first one when the stored key is missing or unknown;
		// JComboBox fires an action event here, and because lastSelected is still null the
		// listener above builds the first panel, so it must be registered before this line.
		baseCombo.setSelectedItem(themeModel.variants.getOrDefault(mapsForgeConfig.currentThemeState().selected, Nullsafe.firstOr(themeModel.variants.values(), null)));
		
		setContentPane(contentPane);
		setModal(true);
		getRootPane().setDefaultButton(buttonOK);

		buttonOK.addActionListener(e -> onOK());

		previewButton.addActionListener(e -> onApply());

		buttonCancel.addActionListener(e -> onCancel());

		// call onCancel() when cross is clicked
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				onCancel();
			}
		});

		// call onCancel() on ESCAPE
		contentPane.registerKeyboardAction(e -> onCancel(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

		btnDefaults.addActionListener(e -> onResetDefaults());
		
		// Makes one wheel or arrow step scroll 16 pixels.
		scrollpane.getVerticalScrollBar().setUnitIncrement(16);
	}

	/**
	 * Variant whose options are on screen; onApply stores its key as the selected variant and does
	 * nothing while it is null.
	 */
	ThemeConfModel.VariantModel lastSelected=null;

	
	/**
	 * Checkbox bound to one option key of one variant; it changes nothing stored until apply
	 * copies its state into the shared PerTheme.
	 */
	private static class CheckboxOf extends JCheckBox
	{
		private final String variantKey;
		private final boolean defaultSelected;
		private final String key;
		private final ThemeConfPersistence.PerTheme target;

		CheckboxOf(String variantKey, String key, String text, boolean defaultSelected, boolean selected, ThemeConfPersistence.PerTheme target)
		{
			super(text, selected);
			this.variantKey=variantKey;
			this.defaultSelected=defaultSelected;
			this.key=key;
			this.target=target;
			final TreeSet<String> maybeSelection=target.layerRoots.get(variantKey);
			if(maybeSelection==null)
				setSelected(defaultSelected);
			else
			{
				boolean contains=maybeSelection.contains(key);
				setSelected(contains);
			}
		}

		@Override
		public String toString() {
			return key+":"+"["+(isSelected()?"x":" ")+"]";
		}
		
		/**
		 * computeIfAbsent creates the variant's set even when the box is unticked, and from then
		 * on a missing key means off, not default. Example: options a (default on) and b (default
		 * off) with no stored set show a ticked; applying stores {a}, and unticking a then stores
		 * {}, which still overrides the defaults.
		 */
		void apply()
		{
			TreeSet<String> m = target.layerRoots.computeIfAbsent(variantKey, x->new TreeSet<>());
			boolean changed;
			if(isSelected())
				changed=m.add(key);
			else
				changed=m.remove(key);
			if(changed)
				LOG.debug("changed {}[d:{}]",this, defaultSelected);
		}
		
		void reset()
		{
			// Only the box changes; the stored set stays as it is until apply runs.
			setSelected(defaultSelected);
		}
	}



	private void onOK() {
		onApply();
		dispose();
	}

	/**
	 * Writes the shown variant and each of its checkboxes into the current theme state, then
	 * repaints the active map only when checkThemeConfModelUpdated returns true; OK runs the same
	 * steps before closing, while Preview keeps the dialog open.
	 */
	private void onApply() {
		if(lastSelected!=null)
		{
			mapsForgeConfig.currentThemeModel();
			mapsForgeConfig.currentThemeState().selected=lastSelected.variantKey;
			for(Component comp:optionspanel.getComponents())
				if(comp instanceof CheckboxOf)
				{
					CheckboxOf box=(CheckboxOf)comp;
					box.apply();
				}
			if(mapsForgeConfig.checkThemeConfModelUpdated())
			{
				final IMapPanelInterface activeMapPanel=TourenplanerApp.getApplicationInstance().getActiveMapPanel(true);
				if(activeMapPanel!=null)
					activeMapPanel.requestRepaint();
			}
		}
	}
	
	private void onResetDefaults()
	{
		// Restores defaults on screen for the shown variant only; Preview or OK must follow for
		// them to be stored.
		for(Component comp:optionspanel.getComponents())
			if(comp instanceof CheckboxOf)
			{
				CheckboxOf box=(CheckboxOf)comp;
				box.reset();
			}
	}

	private void onCancel() {
		if(initialJson!=null)
		{
			// Reloads the snapshot from construction, undoing everything Preview wrote, and
			// repaints only if setThemeConfModel reports a change.
			if(mapsForgeConfig.setThemeConfModel(initialJson))
			{
				final IMapPanelInterface activeMapPanel=TourenplanerApp.getApplicationInstance().getActiveMapPanel(true);
				if(activeMapPanel!=null)
					activeMapPanel.requestRepaint();
			}
		}
		dispose();
	}

	/**
	 * Builds a 3-by-5 grid: the variant combo spans row 0, the scrollable options panel row 1, and
	 * row 2 holds Defaults, a growing spacer, Preview, OK and Cancel in columns 0 to 4.
	 */
	private void $$$setupUI$$$() {
		contentPane = new JPanel();
		contentPane.setLayout(new GridLayoutManager(3, 5, new Insets(10, 10, 10, 10), -1, -1));
		contentPane.setMaximumSize(new Dimension(2147483647, 500));
		contentPane.setPreferredSize(new Dimension(400, 500));
		baseCombo = new JComboBox<>();
		baseCombo.setToolTipText("<html>Grundvariante:\n"+
				"<br>"+
				"Bei den openandromaps.org Themes (Elevate und Elements)\n"+
				"<br>"+
				"erweisen sich die \"Stadt\"-Varianten für Rennradtouren\n"+
				"<br>"+
				" als deutlich übersichtlicher als die mit dem Thema \"Fahrrad\""+
				"</html> ");
		contentPane.add(baseCombo, new GridConstraints(0, 0, 1, 5, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, 2, 0, null, null, null, 0, false));
		scrollpane = new JScrollPane();
		scrollpane.setBackground(new Color(-1));
		scrollpane.setHorizontalScrollBarPolicy(31);
		contentPane.add(scrollpane, new GridConstraints(1, 0, 1, 5, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
		optionspanel = new JPanel();
		optionspanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, true, false));
		optionspanel.setBackground(new Color(-1));
		optionspanel.setOpaque(true);
		scrollpane.setViewportView(optionspanel);
		buttonOK = new JButton();
		buttonOK.setText("OK");
		contentPane.add(buttonOK, new GridConstraints(2, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, 3, 0, null, null, null, 0, false));
		buttonCancel = new JButton();
		buttonCancel.setText("Abbrechen");
		contentPane.add(buttonCancel, new GridConstraints(2, 4, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, 3, 0, null, null, null, 0, false));
		final Spacer spacer1 = new Spacer();
		contentPane.add(spacer1, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null, 0, false));
		btnDefaults = new JButton();
		btnDefaults.setText("Standardwerte");
		contentPane.add(btnDefaults, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, 3, 0, null, null, null, 0, false));
		previewButton = new JButton();
		previewButton.setText("Vorschau");
		contentPane.add(previewButton, new GridConstraints(2, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, 3, 0, null, null, null, 0, false));
	}
}
