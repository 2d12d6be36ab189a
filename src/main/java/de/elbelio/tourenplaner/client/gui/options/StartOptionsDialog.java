/*
 * Dialog with two startup options, restoring the last map view and reloading the last regions,
 * each a checkbox preset from the user settings. Nothing is stored until OK; Cancel in the base
 * class only closes the dialog.
 */
package de.elbelio.tourenplaner.client.gui.options;

import de.elbelio.tourenplaner.client.TPStrings;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * The StartOptionsDialog is the dialog which lets you configure what is to be done on
 * startup
 */
public class StartOptionsDialog extends TPOptionsDialog {
	private static final long serialVersionUID = -1;

	final JCheckBox chkRestoreLastExtent, chkLoadLastRegions;

	/**
	 * The constructor for StartOptionsDialog.
	 * 
	 * @param owner
	 *            - The owner java.awt.Frame
	 */
	public StartOptionsDialog(final Frame owner) {
		super(owner);
		this.setTitle(TPStrings.get("DLG_START_TITLE"));

		JPanel panelCenter = new JPanel();

		JPanel topMargin = new JPanel();
		// Empty 20-pixel spacer at the top; its 370-pixel width matches the checkboxes, so the
		// panel's flow layout puts each on its own line.
		topMargin.setPreferredSize(new Dimension(370, 20));
		panelCenter.add(topMargin);
		
		chkRestoreLastExtent = new JCheckBox(TPStrings.get("DLG_START_RESTORELASTVIEW"), settings.key_STARTUP_SHOWLASTEXTENT.getBoolean());
		chkRestoreLastExtent.setPreferredSize(new Dimension(370, 20));
		panelCenter.add(chkRestoreLastExtent);
		
		chkLoadLastRegions = new JCheckBox(TPStrings.get("DLG_START_LOADLASTREGIONS"), settings.key_STARTUP_LOADLASTREGIONS.getBoolean());
		chkLoadLastRegions.setPreferredSize(new Dimension(370, 20));
		panelCenter.add(chkLoadLastRegions);
		
		this.getContentPane().add(panelCenter, BorderLayout.CENTER);
	}

	@Override
	void onOK() {
		// Both values are written back together, then the dialog closes.
		settings.key_STARTUP_SHOWLASTEXTENT.set(chkRestoreLastExtent.isSelected());
		settings.key_STARTUP_LOADLASTREGIONS.set(chkLoadLastRegions.isSelected());
		
		dispose();
	}
}
