/*
 * Edits a day's title in a modal dialog and shows, below the field, the name that namer derives
 * from the day and the text typed so far. The title is written to the day only on OK. Cancel
 * leaves the day unchanged.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.util.QDSwing;

import java.awt.BorderLayout;
import java.util.function.BiFunction;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Modaler Dialog fuer den Titel eines Tages; zeigt dabei, welcher Name sich daraus ergibt
 * (namer: Tag und Titel -> Name, z.B. der Dateiname beim Export).
 */
public class DayTitleEditor extends JDialog {
	private static final long serialVersionUID = -1L;

	final JTextField txtTitle;
	final JLabel lblName = new JLabel();
	final JButton buttonOK = new JButton(TPStrings.get("DLG_BUTTON_OK"));
	final JButton buttonCancel = new JButton(TPStrings.get("LABEL_CANCEL"));

	public DayTitleEditor(Day day, BiFunction<Day, String, String> namer) {
		setModal(true);
		setTitle(TPStrings.get("DLG_DAYTITLE_TITLE"));
		getContentPane().setLayout(new BorderLayout());

		txtTitle = new JTextField(day.getTitle(), 30);
		// Recomputes the preview from the current field text on every call, so it always matches
		// what OK would store.
		Runnable showName = () -> lblName.setText(TPStrings.get("DLG_DAYTITLE_NAME", namer.apply(day, txtTitle.getText())));
		// Run once here so the label is filled before the first edit.
		showName.run();
		txtTitle.getDocument().addDocumentListener(QDSwing.TextChangeListener.of(showName));
		getContentPane().add(txtTitle, BorderLayout.NORTH);
		getContentPane().add(lblName, BorderLayout.CENTER);

		ValueInputDialog.addButtons(this, buttonOK, buttonCancel);
		buttonOK.addActionListener(e -> {
			day.setTitle(txtTitle.getText());
			dispose();
		});
		buttonCancel.addActionListener(e -> dispose());
		// Enter in the text field triggers OK.
		getRootPane().setDefaultButton(buttonOK);
		pack();
	}
}
