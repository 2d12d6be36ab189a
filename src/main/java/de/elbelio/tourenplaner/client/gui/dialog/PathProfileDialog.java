/*
 * Shows the given paths in a SalitePanel inside a modal 650 by 500 dialog, which the OK button
 * closes by disposing it.
 */
package de.elbelio.tourenplaner.client.gui.dialog;

import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.gui.SalitePanel;
import de.elbelio.tourenplaner.common.map.Path;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class PathProfileDialog extends JDialog {

    private static final long serialVersionUID = -1L;

    final JPanel contentPane;
    final SalitePanel salitePane;
    private final JButton buttonOK;

    public PathProfileDialog(Frame owner, List<Path> pathList) {
        super(owner);

        contentPane = new JPanel();

        setSize(650, 500);
        Frame mainwnd = TourenplanerApp.getMainWnd();
        Dimension dim = mainwnd.getSize();
        Point p = mainwnd.getLocation();
        // Centres the dialog on the application's main window rather than on the owner. For
        // example, a window at (100,50) sized 1250 by 900 gives (400,250). The cast applies to the
        // difference before the integer halving.
        Point newpos = new Point(p.x + (int) (dim.getWidth() - 650) / 2, p.y + (int) (dim.getHeight() - 500) / 2);
        setLocation(newpos);

        salitePane = new SalitePanel(pathList);
        buttonOK = new JButton("OK");

        setContentPane(contentPane);
        contentPane.setLayout(new BorderLayout());
        contentPane.add(salitePane, "Center");
        contentPane.add(buttonOK, "South");
        setModal(true);

        buttonOK.addActionListener(e -> dispose());
    }
}
