/*
 * Shows a modal dialog that lists the data files waiting for update in a tree grouped by country
 * and region. It asks whether to update now and lets the user choose how often to be asked again.
 * The constructor builds the widgets through the designer-generated setup method, replaces their
 * texts with localized strings, preselects the stored interval and installs a read-only tree model
 * built from the file list. Every way of closing the dialog stores the chosen interval, but only
 * the OK button sets doUpdate. The nested model sums file sizes into a common-data entry,
 * per-country totals and per-region sizes, all shown in whole kilobytes.
 */
package de.elbelio.tourenplaner.client.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.client.data.FileDataSource;
import de.elbelio.tourenplaner.common.map.Country;
import de.elbelio.tourenplaner.common.map.Region;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class AskForUpdateDialog extends JDialog
{
   private static final long serialVersionUID = -1;
   private JPanel contentPane;
   private JButton buttonOK;
   private JButton buttonCancel;
   private JLabel lblUpdateMessage;
   private JLabel lblUpdateMessage2;
   private JTree treeRegions;
   private JLabel lblUpdateInterval;
   private JRadioButton beiJedemProgrammstartRadioButton;
   private JRadioButton einmalProTagRadioButton;
   private JRadioButton einmalProWocheRadioButton;
   private JRadioButton einmalProMonatRadioButton;
   private JLabel lblHinweisManuell;
   /**
    * Formats kilobyte counts as whole numbers with thousands grouping in the default locale; it is
    * shared by the tree model and both node classes.
    */
   final DecimalFormat fmtBytes = new DecimalFormat("###,##0");

   /**
    * Stays false unless the OK button is pressed; the cancel button, the window cross and Escape
    * all leave it false.
    */
   public boolean doUpdate = false;

   /**
    * filesToUpdate is read only to build the tree model; mainwnd is both the dialog's owner and
    * the reference for its position.
    */
   public AskForUpdateDialog(Frame mainwnd, List<FileDataSource.QDFileInfo> filesToUpdate)
   {
      super(mainwnd);
      // Must run first, because it creates every component field that the following lines
      // configure.
      $$$setupUI$$$();
      // The stored setting is a long narrowed to int; the switch below handles only the codes 0 to
      // 3.
      int updateInterval = (int) UserSettings.getInstance().key_UPDATE_INTERVAL.getLong();
      Dimension dim = mainwnd.getSize();
      Point p = mainwnd.getLocation();
      // Offsets the dialog from the owner's top-left corner by half of the owner's size less a
      // fixed amount, and the subtraction is cast to int before the integer division. Example: an
      // owner at (100, 50) with size 1000×800 gives x = 100 + 700/2 = 450 and y = 50 + 798/2 =
      // 449.
      Point newpos = new Point(p.x + (int) (dim.getWidth() - 300.0) / 2, p.y + (int) (dim.getHeight() - 2.0) / 2);
      this.setLocation(newpos);
      // Replaces the German default texts set in the setup method with localized strings.
      setTitle(TPStrings.get("DLG_UPDATE_TITLE"));
      lblUpdateMessage.setText(TPStrings.get("LABEL_ASKFORUPDATE_MSG1"));
      lblUpdateMessage2.setText(TPStrings.get("LABEL_ASKFORUPDATE_PERFORMUPDATE"));
      lblUpdateInterval.setText(TPStrings.get("LABEL_ASKFORUPDATE_ASKFREEQUENCY"));
      beiJedemProgrammstartRadioButton.setText(TPStrings.get("LABEL_ASKFORUPDATE_FREQ_ALWAYS"));
      einmalProTagRadioButton.setText(TPStrings.get("LABEL_ASKFORUPDATE_FREQ_DAY"));
      einmalProWocheRadioButton.setText(TPStrings.get("LABEL_ASKFORUPDATE_FREQ_WEEK"));
      einmalProMonatRadioButton.setText(TPStrings.get("LABEL_ASKFORUPDATE_FREQ_MONTH"));
      lblHinweisManuell.setText(TPStrings.get("LABEL_ASKFORUPDATE_MANUAL_START"));
      buttonOK.setText(TPStrings.get("LABEL_ASKFORUPDATE_OK"));
      buttonCancel.setText(TPStrings.get("LABEL_ASKFORUPDATE_CANCEL"));

      setContentPane(contentPane);
      // Because the dialog is modal, showing it blocks the caller until one of the close paths
      // disposes it.
      setModal(true);
      // Pressing Enter triggers OK.
      getRootPane().setDefaultButton(buttonOK);

      // Update-Interval übernehmen
      switch (updateInterval)
      {
         // A stored value outside 0 to 3 selects no button; saveUpdateInterval then writes
         // nothing, so the old value is kept.
         case 0:
            beiJedemProgrammstartRadioButton.setSelected(true);
            break;
         case 1:
            einmalProTagRadioButton.setSelected(true);
            break;
         case 2:
            einmalProWocheRadioButton.setSelected(true);
            break;
         case 3:
            einmalProMonatRadioButton.setSelected(true);
            break;
      }
      // The model is built once here and is not changed afterwards.
      treeRegions.setModel(new UpdateTreeModel(filesToUpdate));

      buttonOK.addActionListener(e -> onOK());

      buttonCancel.addActionListener(e -> onCancel());

      // call onCancel() when cross is clicked
      setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
      // With the default close disabled, this listener is what closes the dialog from the window
      // cross.
      addWindowListener(new WindowAdapter()
      {
         public void windowClosing(WindowEvent e)
         {
            onCancel();
         }
      });

      // call onCancel() on ESCAPE
      contentPane.registerKeyboardAction(e -> onCancel(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
   }

   /**
    * Maps the selected radio button back to the same 0 to 3 codes read in the constructor. The
    * button group allows at most one selection, and with none selected the setting is left
    * unchanged.
    */
   private void saveUpdateInterval()
   {
      if (beiJedemProgrammstartRadioButton.isSelected())
         UserSettings.getInstance().key_UPDATE_INTERVAL.set(0L);
      else if (einmalProTagRadioButton.isSelected())
         UserSettings.getInstance().key_UPDATE_INTERVAL.set(1L);
      else if (einmalProWocheRadioButton.isSelected())
         UserSettings.getInstance().key_UPDATE_INTERVAL.set(2L);
      else if (einmalProMonatRadioButton.isSelected())
         UserSettings.getInstance().key_UPDATE_INTERVAL.set(3L);
   }

   /**
    * Sets the flag before disposing, so it is already true when the blocked caller resumes.
    */
   private void onOK()
   {
      doUpdate = true;
      saveUpdateInterval();
      dispose();
   }

   /**
    * Still saves the interval, so declining the update keeps the frequency choice.
    */
   private void onCancel()
   {
      saveUpdateInterval();
      dispose();
   }

   /**
    * Method generated by IntelliJ IDEA GUI Designer
    *
    * @noinspection ALL
    */
   private void $$$setupUI$$$()
   {
      // Outer grid of five rows in one column: row 0 holds the two messages, row 1 the scrollable
      // tree, row 2 the interval choices, row 3 the manual-start hint and row 4 the buttons.
      contentPane = new JPanel();
      contentPane.setLayout(new GridLayoutManager(5, 1, new Insets(10, 10, 10, 10), -1, -1));
      final JPanel panel1 = new JPanel();
      panel1.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
      contentPane.add(panel1, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 1, null, null, null, 0, false));
      final JPanel panel2 = new JPanel();
      // Four columns, with stretching spacers in columns 0 and 3 that keep the two buttons centred
      // between them.
      panel2.setLayout(new GridLayoutManager(1, 4, new Insets(0, 0, 0, 0), -1, -1));
      panel1.add(panel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
      buttonOK = new JButton();
      buttonOK.setText("   Ja, Update durchführen   ");
      panel2.add(buttonOK, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
      buttonCancel = new JButton();
      buttonCancel.setText("Nein, kein Update durchführen");
      panel2.add(buttonCancel, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
      final Spacer spacer1 = new Spacer();
      panel2.add(spacer1, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null, 0, false));
      final Spacer spacer2 = new Spacer();
      panel2.add(spacer2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null, 0, false));
      final JPanel panel3 = new JPanel();
      panel3.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
      contentPane.add(panel3, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
      lblUpdateMessage = new JLabel();
      lblUpdateMessage.setText("Für die aufgeführten Länder und Regionen gibt es aktuellere Daten.");
      panel3.add(lblUpdateMessage, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      final Spacer spacer3 = new Spacer();
      panel3.add(spacer3, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null, 0, false));
      lblUpdateMessage2 = new JLabel();
      lblUpdateMessage2.setText("Willst du jetzt ein Update durchführen?");
      panel3.add(lblUpdateMessage2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      final JPanel panel4 = new JPanel();
      panel4.setLayout(new GridLayoutManager(5, 1, new Insets(0, 0, 0, 0), -1, -1));
      contentPane.add(panel4, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
      // Etched border with no title text.
      panel4.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
      lblUpdateInterval = new JLabel();
      lblUpdateInterval.setText("Wie oft soll der Tourenplaner in Zukunft nach aktuelleren Daten suchen? ");
      panel4.add(lblUpdateInterval, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      beiJedemProgrammstartRadioButton = new JRadioButton();
      beiJedemProgrammstartRadioButton.setText("bei jedem Programmstart");
      panel4.add(beiJedemProgrammstartRadioButton, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      einmalProTagRadioButton = new JRadioButton();
      einmalProTagRadioButton.setText("einmal pro Tag");
      panel4.add(einmalProTagRadioButton, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      einmalProWocheRadioButton = new JRadioButton();
      einmalProWocheRadioButton.setText("einmal pro Woche");
      panel4.add(einmalProWocheRadioButton, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      einmalProMonatRadioButton = new JRadioButton();
      einmalProMonatRadioButton.setText("einmal pro Monat");
      panel4.add(einmalProMonatRadioButton, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      final JScrollPane scrollPane1 = new JScrollPane();
      // This cell wants to grow in both directions, so extra dialog space goes to the tree; it has
      // a preferred height of 200 with the width left to the layout.
      contentPane.add(scrollPane1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(-1, 200), null, 0, false));
      treeRegions = new JTree();
      treeRegions.setBackground(new Color(-1));
      treeRegions.setEditable(false);
      treeRegions.setEnabled(true);
      scrollPane1.setViewportView(treeRegions);
      lblHinweisManuell = new JLabel();
      lblHinweisManuell.setText("Hinweis: Die Datenaktualisierung kann über den entsprechenden Befehl im Menü \"Karte\" auch manuell gestartet werden!");
      contentPane.add(lblHinweisManuell, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      final ButtonGroup buttonGroup;
      // Grouping makes the four radio buttons mutually exclusive.
      buttonGroup = new ButtonGroup();
      buttonGroup.add(beiJedemProgrammstartRadioButton);
      buttonGroup.add(einmalProTagRadioButton);
      buttonGroup.add(einmalProWocheRadioButton);
      buttonGroup.add(einmalProMonatRadioButton);
   }

   /**
    * Read-only tree with a String root whose children are an optional common-data entry followed
    * by one node per country in first-seen order; each country's children are its regions. Nodes
    * are recognised by reference against root and by type, so any other object is a leaf with no
    * children.
    */
   private class UpdateTreeModel implements TreeModel
   {
      final String root = TPStrings.get("LABEL_ASKFORUPDATE_AVAILABLE_DATA");
      /**
       * countries gives lookup by country and listCountries keeps insertion order for indexed
       * access; both hold the same objects.
       */
      final HashMap<Country, CountryUpdateInformation> countries = new HashMap<>();
      final List<CountryUpdateInformation> listCountries = new ArrayList<>();
      /**
       * Bytes of files with no region, or with a region that has no country; zero means the
       * common-data entry is left out.
       */
      long masterdatasize = 0;

      public UpdateTreeModel(List<FileDataSource.QDFileInfo> filesToUpdate)
      {
         // Example: the files (no region, 3000 bytes), (region A of country X, 1000) and (region B
         // of X, 2000) give masterdatasize 3000 and one country X with totalsize 3000 and two
         // regions.
         for (FileDataSource.QDFileInfo fileinfo : filesToUpdate)
         {
            Region region = fileinfo.getRegion();
            if (region == null)
            {
               // Grunddaten
               masterdatasize += fileinfo.getSize();
            } else
            {
               final Country country = region.getCountry();
               if (country == null)
               {
                  // Grunddaten
                  masterdatasize += fileinfo.getSize();
               } else
               {
                  CountryUpdateInformation info = countries.get(country);
                  if (info == null)
                  {
                     info = new CountryUpdateInformation(country);
                     countries.put(country, info);
                     listCountries.add(info);
                  }
                  info.addRegionInformation(region, fileinfo.getSize());
               }
            }
         }
      }

      @Override
      public Object getRoot()
      {
         return root;
      }

      @Override
      public int getChildCount(Object parent)
      {
         // Reference comparison: only the exact instance handed out by getRoot matches.
         if (parent == root)
         {
            // Adds one extra child for the common-data entry when there is any.
            if (masterdatasize == 0)
               return listCountries.size();
            else
               return listCountries.size() + 1;
         } else if (parent instanceof CountryUpdateInformation)
            return ((CountryUpdateInformation) parent).regions.size();
         else
            return 0;
      }

      @Override
      public boolean isLeaf(Object node)
      {
         // Root and country nodes are branches even when empty; the common-data string and the
         // region nodes are leaves.
         if (node == root)
         {
            return false;
         } else if (node instanceof CountryUpdateInformation)
            return false;
         else
            return true;
      }

      /**
       * The tree content is fixed after construction, so no listeners are kept or notified.
       */
      @Override
      public void addTreeModelListener(TreeModelListener l)
      {
      }

      @Override
      public void removeTreeModelListener(TreeModelListener l)
      {
      }

      @Override
      public Object getChild(Object parent, int index)
      {
         if (parent == root)
         {
            if (masterdatasize == 0)
               return listCountries.get(index);
            else
            {
               // Index 0 is the common-data entry, built as a new String on each call, and
               // countries shift up by one. Example: 1536 bytes gives 1536/1024.0 = 1.5, which the
               // int cast truncates to 1, shown as "1 kB".
               if (index == 0)
                  return TPStrings.get("DLG_UPDATE_COMMONDATA") + " (" + fmtBytes.format((int) (masterdatasize / 1024.0)) + " kB)";
               else
                  return listCountries.get(index - 1);
            }
         } else if (parent instanceof CountryUpdateInformation)
            return ((CountryUpdateInformation) parent).regions.get(index);
         else
            return null;
      }

      @Override
      public int getIndexOfChild(Object parent, Object child)
      {
         return 0;
      }

      @Override
      public void valueForPathChanged(TreePath path, Object newValue)
      {

      }

   }

   /**
    * Tree node for one country: totalsize sums the size of every file added to it, and regions
    * holds one entry per distinct region ID.
    */
   private class CountryUpdateInformation
   {
      final Country country;
      public long totalsize = 0;
      final List<RegionUpdateInformation> regions = new ArrayList<>();

      public CountryUpdateInformation(Country country)
      {
         this.country = country;
      }

      public void addRegionInformation(Region region, long size)
      {
         // The country total grows before the region lookup, so it always equals the sum of its
         // region sizes.
         totalsize += size;
         boolean bFound = false;
         // Regions are only appended when no ID matched, so at most one entry can match here.
         for (RegionUpdateInformation info : regions)
         {
            if (info.region.getID() == region.getID())
            {
               info.size += size;
               bFound = true;
            }
         }
         if (!bFound)
         {
            regions.add(new RegionUpdateInformation(region, size));
         }
      }

      /**
       * JTree shows nodes through toString, so this is the country's label, with its total in
       * whole kilobytes truncated toward zero.
       */
      @Override public String toString()
      {
         return country.getName() + " (" + fmtBytes.format((int) (totalsize / 1024.0)) + " kB)";
      }
   }

   /**
    * Leaf node for one region; size accumulates all files that share its region ID.
    */
   private class RegionUpdateInformation
   {
      final Region region;
      long size;

      public RegionUpdateInformation(Region region, long size)
      {
         this.region = region;
         this.size = size;
      }

      @Override public String toString()
      {
         return region.getName() + " (" + fmtBytes.format((int) (size / 1024.0)) + " kB)";
      }
   }

}
