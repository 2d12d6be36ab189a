/*
 * Swing tab that displays statistics of one Day and lets the user edit its title and description.
 * The statistics are re-read from the day on every paint, so they follow changes without listener
 * callbacks; the title and description fields are only filled from the day while they are empty.
 * Edits flow back to the day: the title whenever the field's input verifier runs, the description
 * when its text area loses focus. setDay swaps the day these reads and writes use.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.DayListener;
import de.elbelio.tourenplaner.common.util.FormatUtils;
import de.elbelio.tourenplaner.common.util.OtherUtils;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.DecimalFormat;

import javax.swing.BoxLayout;
import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class DayInfoTab extends JPanel implements DayListener
{
   private static final long serialVersionUID = -1;
   private final TourenplanerApp tpa;
   /**
    * The current day. It is read by paintComponent and written by both edit listeners, so setDay
    * redirects all three.
    */
   private Day day;

   private final JLabel lblTotalLength = new JLabel(TPStrings.get("LABEL_TOTAL_LENGTH") + ":");
   private final JLabel lblMaxHeight = new JLabel(TPStrings.get("LABEL_MAX_ALTITUDE") + ":");
   private final JLabel lblMinHeight = new JLabel(TPStrings.get("LABEL_MIN_ALTITUDE") + ":");
   private final JLabel lblTotalClimb = new JLabel(TPStrings.get("LABEL_CLIMB") + ":");
   private final JLabel lblMaxGradient = new JLabel(TPStrings.get("LABEL_MAXGRADIENT") + ":");
   private final JLabel lblMinGradient = new JLabel(TPStrings.get("LABEL_MINGRADIENT") + ":");
   private final JLabel lblSQZ = new JLabel(TPStrings.get("LABEL_SQZ") + ":");
   private final JLabel lblQdh = new JLabel(TPStrings.get("LABEL_QDH") + ":");
   private final JLabel lblRidetime = new JLabel(TPStrings.get("LABEL_RIDETIME") + ":");
   private final JLabel lblAvgSpeed = new JLabel(TPStrings.get("LABEL_AVGSPEED") + ":");
   private final JLabel txtTotalLength = new JLabel();
   private final JLabel txtMaxHeight = new JLabel();
   private final JLabel txtMinHeight = new JLabel();
   private final JLabel txtTotalClimb = new JLabel();
   private final JLabel txtMaxGradient = new JLabel();
   private final JLabel txtMinGradient = new JLabel();
   private final JLabel txtSQZ = new JLabel();
   private final JLabel txtQdh = new JLabel();
   private final JLabel txtRidetime = new JLabel();
   private final JLabel txtAvgSpeed = new JLabel();

   private final JLabel lblBeschreibung = new JLabel(TPStrings.get("LABEL_DESCRIPTION") + ":");
   /**
    * The listener is added in the anonymous subclass's initializer and fires only after
    * construction, by which time day has been set.
    */
   public final JTextArea txtBeschreibung = new JTextArea()
   {
      private static final long serialVersionUID = -1;

      {
         addFocusListener(new FocusListener()
         {
            @Override
            public void focusLost(FocusEvent event)
            {
               // Writes the whole text, even if unchanged, to whichever day is current when focus
               // is lost.
               day.setDescription(txtBeschreibung.getText());
            }

            @Override
            public void focusGained(FocusEvent event)
            {
            }
         });
      }
   };

   private final JLabel lblName = new JLabel(TPStrings.get("LABEL_TITLE") + ":");

   public final JTextField txtName = new JTextField()
   {
      private static final long serialVersionUID = -1;

      {
         setInputVerifier(new InputVerifier()
         {
            // Runs when focus is about to leave the field. Returning true always lets focus go,
            // and as a side effect the title is stored and the day panel title refreshed.
            public boolean verify(JComponent input)
            {
               day.setTitle(txtName.getText());
               tpa.updateDaypanelTitle(day);
               return true;
            }
         });
         setToolTipText(TPStrings.get("LABEL_TITLE_TOOLTIP"));
      }
   };

   /**
    * One decimal place for distances, gradients and speeds, whole numbers for altitudes; both
    * group thousands in the default locale.
    */
   private static final DecimalFormat fmtDistance = new DecimalFormat("###,##0.0");
   private static final DecimalFormat fmtAltitude = new DecimalFormat("###,##0");

   public DayInfoTab(TourenplanerApp tpa, Day day)
   {
      this.tpa = tpa;
      this.day = day;
      JPanel obererTeil = new JPanel();
      obererTeil.setLayout(new BoxLayout(obererTeil, BoxLayout.Y_AXIS));

      // SHOW_SQZ adds one label/value pair and so one more row.
      int numberrows = 5;
      if(TourenplanerApp.SHOW_SQZ)
         numberrows = 6;
      JPanel kopfzeile = new JPanel(new GridLayout(numberrows, 4, 10, 10));
      kopfzeile.add(lblTotalLength);
      kopfzeile.add(txtTotalLength);
      kopfzeile.add(lblMinHeight);
      kopfzeile.add(txtMinHeight);
      kopfzeile.add(lblTotalClimb);
      kopfzeile.add(txtTotalClimb);
      kopfzeile.add(lblMaxHeight);
      kopfzeile.add(txtMaxHeight);
      kopfzeile.add(lblMaxGradient);
      kopfzeile.add(txtMaxGradient);
      kopfzeile.add(lblMinGradient);
      kopfzeile.add(txtMinGradient);
      kopfzeile.add(lblRidetime);
      kopfzeile.add(txtRidetime);
      kopfzeile.add(lblAvgSpeed);
      kopfzeile.add(txtAvgSpeed);
      if(TourenplanerApp.SHOW_SQZ)
      {
         kopfzeile.add(lblSQZ);
         kopfzeile.add(txtSQZ);
      }
      kopfzeile.add(lblQdh);
      kopfzeile.add(txtQdh);
      // Either way 24 cells are added: with SQZ, ten pairs plus four blanks; without it, nine
      // pairs plus six blanks.
      if(!TourenplanerApp.SHOW_SQZ)
      {
         kopfzeile.add(new JLabel(""));
         kopfzeile.add(new JLabel(""));
      }
      kopfzeile.add(new JLabel(""));
      kopfzeile.add(new JLabel(""));
      kopfzeile.add(new JLabel(""));
      kopfzeile.add(new JLabel(""));

      JPanel titelzeile = new JPanel(new GridLayout(3, 1, 10, 10));
      Border margin2 = new EmptyBorder(5, 0, 0, 0);
      titelzeile.setBorder(margin2);

      titelzeile.add(lblName);
      titelzeile.add(txtName);
      titelzeile.add(lblBeschreibung);

      // Long descriptions wrap at the scroll pane's width instead of widening it.
      txtBeschreibung.setLineWrap(true);

      JScrollPane scrollPane = new JScrollPane(txtBeschreibung);

      obererTeil.add(kopfzeile);
      obererTeil.add(titelzeile);

      // The header and title area keep their preferred height at the top, and the description
      // takes the remaining space.
      setLayout(new BorderLayout());
      add(obererTeil, BorderLayout.NORTH);
      add(scrollPane, BorderLayout.CENTER);

   }

   /**
    * Recomputes every statistic label from the day at each repaint, so the values track the day
    * without onDayChange.
    */
   @Override public void paintComponent(Graphics g)
   {
      txtTotalLength.setText(fmtDistance.format(day.getLength()) + " km");
      txtMaxHeight.setText(fmtAltitude.format(day.getMaxAltitude()) + " m");
      txtMinHeight.setText(fmtAltitude.format(day.getMinAltitude()) + " m");
      txtTotalClimb.setText(fmtAltitude.format(day.getTotalclimb()) + " Hm");
      super.paintComponent(g);
      txtMaxGradient.setText(fmtDistance.format(day.getMaxGradient()) + " %");
      txtMinGradient.setText(fmtDistance.format(day.getMinGradient()) + " %");
      txtRidetime.setText(FormatUtils.formatTime(day.getRideTime(), false) + " h");
      txtAvgSpeed.setText(fmtDistance.format(day.getAvgSpeed()) + " km/h");
      if(TourenplanerApp.SHOW_SQZ)
         txtSQZ.setText(fmtDistance.format(day.getSQZ()));
      // The QDH value is shown ten times larger, so 0.42 becomes 4.2.
      txtQdh.setText(fmtDistance.format(day.getQDHaerte() * 10.0));

      // Only an empty field is filled, so text the user is typing survives repaints. After setDay,
      // a non-empty field keeps the old text until setTxtName or setTxtDescription replaces it.
      if (OtherUtils.isEmpty(txtName.getText()))
         txtName.setText(day.getTitle());
      if (OtherUtils.isEmpty(txtBeschreibung.getText()))
         txtBeschreibung.setText(day.getDescription());
   }

   /**
    * Does nothing, because the paint method already re-reads the day.
    */
   @Override
   public void onDayChange(Day day)
   {
   }

   public void setTxtName(String name)
   {
      txtName.setText(name);
   }

   public void setTxtDescription(String description)
   {
      txtBeschreibung.setText(description);
   }

   public String getTxtName()
   {
      return txtName.getText();
   }

   public String getTxtDescription()
   {
      return txtBeschreibung.getText();
   }

   /**
    * Only swaps the reference: the labels update on the next paint, and the edit listeners write
    * to the new day from then on.
    */
   public void setDay(Day day)
   {
      this.day = day;
   }

}
