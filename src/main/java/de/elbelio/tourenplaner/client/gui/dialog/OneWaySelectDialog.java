/*
 * Asks for the one-way direction of a path with three radio buttons, whose index is the value
 * stored. The button for the path's current value is preselected. OK copies the index of the
 * selected button into newVal and sets bOK. Cancel only disposes, so the caller reads bOK and
 * newVal after the modal dialog returns.
 */
package de.elbelio.tourenplaner.client.gui.dialog;

import de.elbelio.tourenplaner.client.gui.ValueInputDialog;
import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.util.OtherUtils;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Auswahl der Einbahn-Richtung eines Weges: 0 = beide Richtungen,
 * 1 = nur vom Start- zum Endpunkt, 2 = nur vom End- zum Startpunkt
 */
public class OneWaySelectDialog extends JDialog
{
	private static final long serialVersionUID = -1L;

	private final TourenplanerApp tpa;
	private final JRadioButton[] options = new JRadioButton[3];

	/** true, wenn mit OK beendet */
	public boolean bOK = false;
	/** der gewählte Einbahn-Wert */
	public short newVal;

	public OneWaySelectDialog(TourenplanerApp tpa, Path path)
	{
		super(tpa.mainwnd, TPStrings.get("DLG_ONEWAY_TITLE"), true);
		this.tpa = tpa;
		this.newVal = path.getOneWay();
		getContentPane().setLayout(new BorderLayout());

		// The endpoint name is used if the point is resolved; otherwise the plain start ID is
		// shown.
		String start = path.getStartPoint() != null ? path.getStartPoint().getNameOrID() : String.valueOf(path.getStartID());
		String end = path.getEndPoint() != null ? path.getEndPoint().getNameOrID() : String.valueOf(path.getEndID());

		JPanel panelCenter = new JPanel(new GridLayout(3, 1));
		panelCenter.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		ButtonGroup group = new ButtonGroup();
		options[0] = new JRadioButton(TPStrings.get("DLG_ONEWAY_BOTH"));
		// Options 1 and 2 use the same text with the endpoints swapped, matching the values 1 and
		// 2 in the class comment.
		options[1] = new JRadioButton(TPStrings.get("DLG_ONEWAY_DIRECTION", start, end));
		options[2] = new JRadioButton(TPStrings.get("DLG_ONEWAY_DIRECTION", end, start));
		for (JRadioButton option : options) {
			group.add(option);
			panelCenter.add(option);
		}
		// For a value outside 0..2, no button starts selected.
		if (newVal >= 0 && newVal < options.length) {
			options[newVal].setSelected(true);
		}
		getContentPane().add(panelCenter, BorderLayout.CENTER);

		JButton okButton = new JButton(TPStrings.get("DLG_BUTTON_OK"));
		okButton.addActionListener(e -> onOK());
		JButton cancelButton = new JButton(TPStrings.get("DLG_BUTTON_CANCEL"));
		cancelButton.addActionListener(e -> dispose());
		ValueInputDialog.addButtons(this, okButton, cancelButton);
	}

	public void center()
	{
		OtherUtils.centerDialog(this, tpa.mainwnd);
	}

	private void onOK()
	{
		// If no button is selected, OK leaves bOK false and newVal at the path's original value.
		for (short i = 0; i < options.length; i++) {
			if (options[i].isSelected()) {
				newVal = i;
				bOK = true;
			}
		}
		dispose();
	}
}
