/*
 * Shows all authors from the data source as a single-choice list, sorted by name, with the current
 * author preselected. The list shows "Name (ID)" texts, while authorIDs keeps the IDs at the same
 * indexes. OK copies the ID at the selected index into selectedAuthor. The dialog is modal, so the
 * caller reads selectedAuthor after it closes.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.data.TourenplanerDataSource;
import de.elbelio.tourenplaner.common.util.OtherUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Auswahl des Autors, dessen Wege hervorgehoben werden (Admin-Modus)
 */
public class AuthorSelectDialog extends JDialog
{
	private static final long serialVersionUID = -1L;

	/** Die ID des gewählten Autors, null bei Abbruch */
	public String selectedAuthor = null;

	/**
	 * Parallel to the entries of authorList: index i in the list is the author with
	 * authorIDs.get(i).
	 */
	private final List<String> authorIDs = new ArrayList<>();
	private final JList<String> authorList;

	public AuthorSelectDialog(JFrame owner, String currentAuthor, TourenplanerDataSource datasource)
	{
		super(owner, TPStrings.get("DLG_AUTHORSELECT_TITLE"), true);
		getContentPane().setLayout(new BorderLayout());

		List<Map.Entry<String, String>> authors = new ArrayList<>(datasource.getAuthorNames().entrySet());
		// Case-insensitive sort by name; String.valueOf turns a null name into "null" instead of
		// failing.
		authors.sort((a, b) -> String.valueOf(a.getValue()).compareToIgnoreCase(String.valueOf(b.getValue())));
		List<String> names = new ArrayList<>();
		for (Map.Entry<String, String> author : authors) {
			authorIDs.add(author.getKey());
			names.add(author.getValue() + " (" + author.getKey() + ")");
		}
		authorList = new JList<>(names.toArray(new String[0]));
		authorList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// indexOf gives -1 when currentAuthor is null or unknown, and then nothing is preselected.
		int current = authorIDs.indexOf(currentAuthor);
		if (current >= 0) {
			authorList.setSelectedIndex(current);
			authorList.ensureIndexIsVisible(current);
		}
		JScrollPane scrollPane = new JScrollPane(authorList);
		scrollPane.setPreferredSize(new Dimension(350, 400));
		getContentPane().add(scrollPane, BorderLayout.CENTER);

		JButton okButton = new JButton(TPStrings.get("DLG_BUTTON_OK"));
		okButton.addActionListener(e -> onOK());
		JButton cancelButton = new JButton(TPStrings.get("DLG_BUTTON_CANCEL"));
		cancelButton.addActionListener(e -> dispose());
		ValueInputDialog.addButtons(this, okButton, cancelButton);

		pack();
		OtherUtils.centerDialog(this, owner);
	}

	/**
	 * Without a selection, selectedAuthor stays null, the same result as Cancel.
	 */
	private void onOK()
	{
		int index = authorList.getSelectedIndex();
		if (index >= 0) {
			selectedAuthor = authorIDs.get(index);
		}
		dispose();
	}
}
