/*
 * Lets the user pick one TourItem from a list. The caller fills the list with
 * setPossibleLandmarks, which preselects the first entry, then calls centerWindow and shows the
 * dialog. Afterwards it checks isCancelled and reads getSelectedItem. Only OK clears the cancelled
 * flag.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.common.tour.TourItem;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Dialog, in dem der Benutzer einen von mehreren Tourpunkten waehlt (z.B. den Punkt, an dem ein Tag geteilt wird).
 */
public class TourItemSelectDialog extends JDialog {
	private static final long serialVersionUID = -1L;

	/**
	 * Stays true on Cancel and on closing the window; only OK clears it.
	 */
	private boolean cancelled = true;
	final JList<TourItem> list = new JList<>();
	final JButton buttonOK = new JButton(TPStrings.get("DLG_BUTTON_OK"));
	final JButton buttonCancel = new JButton(TPStrings.get("LABEL_CANCEL"));

	public TourItemSelectDialog(JFrame owner) {
		super(owner);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new JLabel(TPStrings.get("DLG_TOURITEMSELECT_LABEL")), BorderLayout.NORTH);

		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setCellRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = -1L;

			@Override
			public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean selected, boolean focus) {
				// The list holds TourItem objects but displays the text returned by
				// getNameALaCarte. The base renderer then draws that text with the normal
				// selection colors.
				String name = ((TourItem) value).getNameALaCarte(true, true, true, true, false, false, true, "?");
				return super.getListCellRendererComponent(l, name, index, selected, focus);
			}
		});
		getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);

		ValueInputDialog.addButtons(this, buttonOK, buttonCancel);
		buttonOK.addActionListener(e -> {
			cancelled = false;
			dispose();
		});
		buttonCancel.addActionListener(e -> dispose());
	}

	public void setPossibleLandmarks(List<TourItem> items) {
		list.setListData(items.toArray(new TourItem[0]));
		// Preselects the first entry, so OK returns an item whenever the list is not empty. With
		// an empty list nothing is selected and getSelectedItem returns null.
		list.setSelectedIndex(0);
	}

	public void centerWindow() {
		// Centers the dialog on its owner using its current size.
		setLocationRelativeTo(getOwner());
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public TourItem getSelectedItem() {
		return list.getSelectedValue();
	}
}
