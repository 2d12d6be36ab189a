/*
 * Lets the user clean up the elevation profile of a path in a modal dialog and then write the
 * corrected heights back. The constructor works on a point-by-point copy of the given path. It
 * wraps that copy in a Profile, which a ProfilePanel chart and a ProfileTableModel table both
 * show. A placeholder TourItem's distance follows the selected table row. The Delete key, step
 * clearing and short-section merging remove profile points and set the height of their source
 * point to 0. OK then copies each height that differs back onto the original path by index. Cancel
 * and the window close button discard the copy.
 */
package de.elbelio.tourenplaner.client.gui.dialog;

import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.client.gui.ProfilePanel;
import de.elbelio.tourenplaner.client.gui.ProfileTableModel;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Ort;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Pathlike;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.tour.Profile;
import de.elbelio.tourenplaner.common.tour.ProfilePoint;
import de.elbelio.tourenplaner.common.tour.TourItem;
import de.elbelio.tourenplaner.common.util.QDSwing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PathProfileEditDialog extends JDialog 
{
	private static final long serialVersionUID = -1L;
	private static final Logger LOG = LoggerFactory.getLogger(PathProfileEditDialog.class);
    private final JButton buttonOK;
    private final JButton buttonCancel;
    private final JButton buttonClearSteps;
    private final JButton buttonNextRed;
    private final JButton buttonRemoveMinDistPts;
    
    private final JTable table1 = new JTable();    
    private final JScrollPane scrollPane;
    private final JScrollPane scrollPaneTable;
    private final ProfilePanel profilePanel;
    final JPanel buttonPane = new JPanel();
    JPanel actionPane = new JPanel();
    /**
     * Working copy that all edits touch. Its points are new Position3D objects, so the original
     * stays unchanged until onOK copies heights back.
     */
    private final Path editedPath;
    /**
     * Path the dialog was opened for. Only its points' Z values are ever written, and only in
     * onOK.
     */
    private final Pathlike originalPath;
    private final Profile profile;
	/**
	 * Set to false after the first confirmed delete, so later Delete presses remove points without
	 * asking again.
	 */
	public boolean bAskForDelete = true;
	/**
	 * True only after the user confirmed the changes in onOK and the heights were written back.
	 * Callers can read it once the modal dialog returns.
	 */
	public boolean pathWasChanged = false;
	private final ProfileTableModel tablemodel;

    public PathProfileEditDialog(Frame owner, Pathlike path) 
    {
    	super(owner);
        this.getContentPane().setLayout(new BorderLayout());
        setSize(1024, 768);
        
        // Pfad übernehmen, aber klonen!
        // Denn der wird ja bearbeitet, und wenn Abbrechen hier gedrückt wird, ändert sich nichts...
        
        originalPath = path;
        // Copies start, end and each point into a fresh Path. The start and end landmarks are the
        // same objects; only the positions are new.
        this.editedPath = new Path();
        this.editedPath.setStartPoint(path.getStartPoint());
        this.editedPath.setEndPoint(path.getEndPoint());
        List<Position3D> points = this.editedPath.getPoints();
        for(int i=0;i<path.getPoints().size();i++)
        {
        	points.add(new Position3D(path.getPoints().get(i)));
        }
        // A path without landmarks gets Ort ends named from its first and last point, so the
        // profile has both ends. This needs at least one point, because get(0) on an empty list
        // throws.
        Landmark profileStart = this.editedPath.getStartPoint();
        if(profileStart==null)
        {
        	Position3D pos = this.editedPath.getPoints().get(0);
			profileStart = new Ort(pos);
			profileStart.setName("Start");
			this.editedPath.setStartPoint(profileStart);
        }
        Landmark profileEnd = this.editedPath.getEndPoint();
        if(profileEnd==null)
        {
        	Position3D pos = this.editedPath.getPoints().get(this.editedPath.getPoints().size()-1);
			profileEnd = new Ort(pos);
			profileEnd.setName("Ende");
			this.editedPath.setEndPoint(profileEnd);
        }
        this.profile = new Profile();
        this.profile.addPathDirect(this.editedPath);
        
        // Placeholder item at the origin with distance 0. The selection listener and updateView
        // overwrite its distance with the selected point's distance before repainting the chart.
        TourItem dummyitem = new TourItem(new Ort(new Position3D(0,0,0)), null, TourItem.TYPE.GENERATED, UserSettings.getInstance().key_ROUTING_MODE.getMode());
        dummyitem.setDistance(0);
        
        this.profilePanel = new ProfilePanel();
        this.profilePanel.setProfile(this.profile);
        this.profilePanel.setMode(2);
        this.profilePanel.forceShowNoNames();
        this.profilePanel.forceStartAtZero();
        this.profilePanel.setPreferredSize(new Dimension(800, 600));
        this.profilePanel.setCurrentItem(dummyitem);
        
        scrollPane = new JScrollPane(this.profilePanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        this.getContentPane().add(scrollPane, BorderLayout.CENTER);

        this.tablemodel = new ProfileTableModel(this.profile, this);
		table1.setModel(tablemodel);
		DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
		renderer.setHorizontalAlignment(SwingConstants.RIGHT);
		table1.setDefaultRenderer(String.class, renderer);
		
		// Preferred and maximum widths by column index. The loop reads one entry per model column,
		// so the model must not report more than six columns.
		int[] width = { 50, 80, 50, 60, 50, 50 };
		
		for (int i = 0; i < this.tablemodel.getColumnCount(); i++) {
			table1.getColumnModel().getColumn(i).setPreferredWidth(width[i]);
			table1.getColumnModel().getColumn(i).setMaxWidth(width[i]);
		}
		
		// Columns 2, 4 and 5 get value-dependent colours from ColoredTableCellRenderer.
		table1.getColumnModel().getColumn(2).setCellRenderer(new ColoredTableCellRenderer(2));
		table1.getColumnModel().getColumn(4).setCellRenderer(new ColoredTableCellRenderer(4));
		table1.getColumnModel().getColumn(5).setCellRenderer(new ColoredTableCellRenderer(5));
		
		// The same listener is added to both the row and the column selection model, but it acts
		// only on row selection events.
		SelectionListener listener = new SelectionListener(table1, this.profile, this.profilePanel);
		table1.getSelectionModel().addListSelectionListener(listener);
		table1.getColumnModel().getSelectionModel().addListSelectionListener(listener);
		
		this.scrollPaneTable = new JScrollPane(table1, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		this.scrollPaneTable.setPreferredSize(new Dimension(280,-1));
        this.getContentPane().add(scrollPaneTable, BorderLayout.EAST);
        
        this.buttonNextRed = new JButton("Rot finden (F1)");
        this.buttonClearSteps = new JButton("Stufen entfernen");
        this.buttonRemoveMinDistPts = new JButton("kurze Strecken entfernen");
        this.buttonOK = new JButton("OK");
        this.buttonCancel = new JButton("Abbrechen");

        this.buttonPane.add(this.buttonNextRed);
        this.buttonPane.add(this.buttonClearSteps);
        this.buttonPane.add(this.buttonRemoveMinDistPts);
        this.buttonPane.add(this.buttonOK);
        this.buttonPane.add(this.buttonCancel);
        this.getContentPane().add(buttonPane, BorderLayout.SOUTH);

        this.pack();
        this.setModal(true);
        this.getRootPane().setDefaultButton(buttonOK);

        // While any component in the dialog has focus, Delete removes the selected point and F1
        // jumps to the next red row.
        this.getRootPane().registerKeyboardAction(e -> deleteCurrentHeight(null, null), KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        this.getRootPane().registerKeyboardAction(e -> scrollToNextRedItem(), KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        buttonOK.addActionListener(e -> onOK());

        buttonCancel.addActionListener(e -> onCancel());

// call onCancel() when cross is clicked
        this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        this.addWindowListener(new WindowAdapter() {
            @Override
			public void windowClosing(WindowEvent e) {
                onCancel();
            }
        });

        this.buttonClearSteps.addActionListener(e -> onClearSteps());
        this.buttonNextRed.addActionListener(e -> scrollToNextRedItem());
        this.buttonRemoveMinDistPts.addActionListener(e -> onRemoveMinDistPoints());
    }

    /**
     * Without edits it just closes. With edits it asks first. On yes it walks the original's
     * points by index, copies and logs each Z that differs from the edited copy, sets
     * pathWasChanged and closes. On no the dialog stays open. The loop relies on the edited path
     * having at least as many points as the original, which the constructor's one-for-one copy
     * provides.
     */
    private void onOK() 
    {
    	if(this.tablemodel.isChanged())
    	{
			int rc = JOptionPane.showOptionDialog(this, "Das Profil wurde geändert. Sollen die Änderungen wirklich "
							+ "übernommen werden?", "Änderungen übernehmen?", JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE, TourenplanerApp.getImageIcon("help2_48.png"),
							QDSwing.dialogOptionsYesNo(), null);
        	if(rc==JOptionPane.YES_OPTION)
        	{
        		for(int i=0;i<originalPath.getPoints().size();i++)
        		{
        			Position3D newPos = editedPath.getPoints().get(i);
        			Position3D oldPos = originalPath.getPoints().get(i);
            		if (newPos.getZ()!=oldPos.getZ())
            		{
            			LOG.debug("Höhe geändert bei {} von {} auf {}", 
            					i, oldPos.getZ(), newPos.getZ());
            			oldPos.setZ(newPos.getZ());
            		}
        		}
            	pathWasChanged = true;
            	
            	dispose();
        	}
    	}
    	else
    	{
    		dispose();
    	}
    }

    /**
     * Discards the working copy; the original path is untouched and pathWasChanged stays false.
     */
    private void onCancel() 
    {
        dispose();
    }
    
	/**
	 * Moves the chart position to the point in the selected table row. It updates the dialog's own
	 * profilePanel and checks the event source, so changes to the column selection are ignored.
	 */
	public class SelectionListener implements ListSelectionListener 
	{
		final JTable 	   table;
		final Profile      profile;
		final ProfilePanel profilepanel;
		SelectionListener(JTable table, Profile profile, ProfilePanel profilepanel) {
			this.table 	      = table;
			this.profile      = profile;
			this.profilepanel = profilepanel;
		}
		public void valueChanged(ListSelectionEvent e) {
			if (e.getSource() == table.getSelectionModel() && table.getRowSelectionAllowed()) {
				int row = table.getSelectedRow();
				ProfilePoint point = profile.get(row);
				if (point!= null) {
					LOG.debug("Selected row: {}", point.getDistance());
					if(PathProfileEditDialog.this.profilePanel!=null)
					{
						PathProfileEditDialog.this.profilePanel.getCurrentItem().setDistance(point.getDistance());
						PathProfileEditDialog.this.profilePanel.repaint();
					}
				}
			}
		}
	}

	/**
	 * Removes the profile point of the selected row. Without a selection it shows a message.
	 * Confirmation is asked only while bAskForDelete is true, and declining leaves the flag set.
	 * The point's altitude and its source point's Z are set to 0 before removal; then the view is
	 * refreshed and the model is marked changed.
	 */
	public void deleteCurrentHeight(ActionEvent event, String param) 
	{
		int row = table1.getSelectedRow();
		if(row==-1)
		{
			JOptionPane.showMessageDialog(this, "Keine Zeile ausgewählt");
			return;
		}
				
		if(bAskForDelete)
		{
			int rc = JOptionPane.showOptionDialog(this, 
				"<Entf> löscht den ausgewählten Punkt aus dem Höhenprofil. Willst du fortfahren?", 
				"Höhe löschen?", 
				JOptionPane.YES_NO_OPTION, 
				JOptionPane.QUESTION_MESSAGE, 
				TourenplanerApp.getImageIcon("help2_48.png"), 
				QDSwing.dialogOptionsYesNo(), 
				null);
			if(rc!=JOptionPane.YES_OPTION)
			{
				return;
			}			
		}
		
		this.bAskForDelete = false;
		
		ProfilePoint point = this.profile.get(row);
		if(point!=null)
		{
			point.setAltitude(0);
			removeProfilPoint(row, point);
		}
		updateView();
		this.tablemodel.setIsChanged(true);
	}
	
	/**
	 * Removes each point whose altitude equals the one before it. It walks from the second-to-last
	 * index downwards, so removals never shift indices still to be visited. The last point and
	 * indices 0 to 3 are never removed. With fewer than six points the loop does not run, but the
	 * model is still marked changed. Example: altitudes 120 and 120 at indices 5 and 6 remove
	 * index 6, and the next check compares 5 with 4.
	 */
	public void onClearSteps() 
	{
		for(int i=this.profile.getSize()-2;i>3;i--)
		{
			ProfilePoint current = this.profile.get(i);
			ProfilePoint before = this.profile.get(i-1);
			
			if(before.getAltitude() == current.getAltitude())
			{
				removeProfilPoint(i, current);
			}
		}
		
		updateView();
		this.tablemodel.setIsChanged(true);
	}
	
	/**
	 * Sections shorter than this, in the profile's distance unit, are merged. Twice and four times
	 * this value bound the look-ahead merge below.
	 */
	private static final double MIN_SECTION_MERGE_LENGTH = 0.005; 
	
	/**
	 * Walks the points once, with lastDist holding the distance of the last kept point; the
	 * profile must not be empty. A section under the limit is removed. If the section before it is
	 * shorter than the one after, the previous point first takes over its distance and altitude.
	 * Example: distances 1.000, 1.010, 1.012 and 1.030 give at i=2 d=0.002, d1=0.010 and d2=0.018,
	 * so point 1 moves to 1.012 and point 2 is dropped.
	 */
	public void onRemoveMinDistPoints() 
	{
		double lastDist = this.profile.get(0).getDistance();
		
		for(int i=1;i<this.profile.getSize();i++)
		{
			ProfilePoint current = this.profile.get(i);
			double currDist = current.getDistance();
			double d = currDist - lastDist;
			
			if(d<MIN_SECTION_MERGE_LENGTH)
			{
				// 9999 marks a missing neighbour section at either end, so that side never counts
				// as the shorter one.
				double d1 = (i>1) ? lastDist - this.profile.get(i-2).getDistance() : 9999;
				double d2 = (i<this.profile.getSize()-1) ? this.profile.get(i+1).getDistance() - currDist : 9999;
				
				if(d1 < d2)
				{
					// der vorherige Abschnitt ist kürzer als der nächste => vorherigen Punkt in diesen aufgehen lassen
					this.profile.get(i-1).setDistance(current.getDistance());
					this.profile.get(i-1).setAltitude(current.getAltitude());
				}
				
				removeProfilPoint(i, current);
				// Steps back so the point that slid into index i is checked next. It is measured
				// against lastDist, which becomes the removed point's distance below.
				i--; // die nächste Stufe mit den vorherigen verschmelzen :)
			}
			else
			{
				// kleinere Sektionen mitnehmen!
				boolean cont = (d<2*MIN_SECTION_MERGE_LENGTH);
				
				while(cont && i<this.profile.getSize()-1)
				{
					ProfilePoint p = this.profile.get(i+1);
					d = p.getDistance() - lastDist;
					cont = (d<4*MIN_SECTION_MERGE_LENGTH);
										
					if(cont)
					{
						currDist = p.getDistance();
						current.setDistance(currDist);
						removeProfilPoint(i+1, p);
					}
				}
			}
			lastDist = currDist;
		}
		
		updateView();
		this.tablemodel.setIsChanged(true);
	}

	/**
	 * Removes one point from the profile and sets the Z of its source position to 0; onOK later
	 * copies that zero to the original path. Points without a source position are only removed.
	 */
	private void removeProfilPoint(int i, ProfilePoint current) 
	{
		// den altitude-Wert auf dem Originalpunkt auf null setzen
		if(current.getSrcPoint()!=null)
		{
			current.getSrcPoint().setZ(0);
		}
		this.profile.remove(i);
	}

	/**
	 * Selects the first row after the current selection whose column 2 is below 1 in magnitude or
	 * whose column 5 is above 20 in magnitude. These are the same thresholds the renderer paints
	 * red. With no selection the search starts at row 0. If the last row is selected, or the table
	 * is empty, a message is shown instead. If no later row matches, nothing changes.
	 */
	public void scrollToNextRedItem() 
	{
		int row = table1.getSelectedRow();
		if(row==table1.getRowCount()-1)
		{
			JOptionPane.showMessageDialog(this, "Letzte Zeile erreicht!");
		}
		else
		{
			for(int i=row+1;i<table1.getRowCount();i++)
			{
				ProfilePoint point = this.profile.get(i);
				if(point!=null)
				{
					boolean isRed = false;
					try 
					{
						Double val = this.tablemodel.getDouble(i, 2);
						if(val!=null)
						{
							if(Math.abs(val) < 1) isRed=true;
						}

						val = this.tablemodel.getDouble(i, 5);
						if(val!=null)
						{
							if(Math.abs(val) > 20) isRed=true;
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					
					if(isRed)
					{
						table1.setRowSelectionInterval(i,i);
						// Scrolls towards a row up to eight below the match, so the rows after it
						// are visible as well.
						table1.scrollRectToVisible(getRowBounds(table1, Math.min(table1.getRowCount(), i+8)));
						return;
					}
				}
			}
		}
	}

	/**
	 * Re-aligns the chart position with the selected row, skipping this when the row no longer
	 * exists after removals, then repaints chart and table.
	 */
	public void updateView() 
	{
		int row = table1.getSelectedRow();
		if(row!=-1 && row < this.profile.getSize())
		{
			ProfilePoint point = this.profile.get(row);
			if(point != null)
			{
				this.profilePanel.getCurrentItem().setDistance(point.getDistance());
			}
		}
		this.profilePanel.repaint();
		this.table1.repaint();
	}

	/**
	 * Takes the row's vertical position from getCellRect and stretches it over the table's full
	 * inner width.
	 */
	public Rectangle getRowBounds(JTable table, int row)
	{
	    Rectangle result = table.getCellRect(row, -1, true);
	    Insets i = table.getInsets();
	    result.x = i.left;
	    result.width = table.getWidth() - i.left - i.right;
	    return result;
	}
	
	/**
	 * Renderer for one fixed column. It sets both colours for every value because Swing reuses one
	 * renderer component for all cells of the column, so a colour left over from an earlier cell
	 * would otherwise show.
	 */
	private class ColoredTableCellRenderer extends DefaultTableCellRenderer 
	{
		private static final long serialVersionUID = -1L;
		private final int column;
		public ColoredTableCellRenderer(int column) 
		{
			this.column = column;
			setHorizontalAlignment(SwingConstants.RIGHT);
		}
		@Override
		public void setValue(Object value) 
		{
			if(value == null)
			{
				// Empty cells show a dash.
				setText("-");
			}
			else if (this.column==2)
				setValuePartLength(value);
			else if (this.column==4)
				setValueClimb(value);
			else if (this.column==5)
				setValueGradient(value);
		}
		/**
		 * Colours section lengths by magnitude: under 1 is white on red, under 5 orange, under 10
		 * yellow, otherwise white. Example: "-0,4" becomes 0.4 and is red.
		 */
		public void setValuePartLength(Object value) 
		{
			if (value instanceof String) 
			{
				Color foreground = Color.black;
				Color background = Color.white;
				Double val = getAbsDoubleValue(value);
				if (val != null) 
				{
					if (val < 1) 
					{
						foreground = Color.white;
						background = Color.red;
					}
					else if (val < 5) 
					{
						background = Color.orange;
					}
					else if (val < 10) 
					{
						background = Color.yellow;
					} 
				}
				setBackground(background);
				setForeground(foreground);
				setText((String) value);
			}
		}
		/**
		 * Climb magnitudes below 0.001 are marked yellow; all others stay white.
		 */
		public void setValueClimb(Object value) 
		{
			if (value instanceof String) 
			{
				Color foreground = Color.black;
				Color background = Color.white;
				Double val = getAbsDoubleValue(value);
				if (val != null) 
				{
					if (val < 0.001) 
					{
						background = Color.yellow;
					} 
				}
				setBackground(background);
				setForeground(foreground);
				setText((String) value);
			}
		}
		/**
		 * Colours gradients by magnitude: above 20 is white on red, above 15 orange, above 10
		 * yellow. Example: "-12,5" becomes 12.5 and is yellow.
		 */
		public void setValueGradient(Object value) 
		{
			if (value instanceof String) 
			{
				Color foreground = Color.black;
				Color background = Color.white;
				Double val = getAbsDoubleValue(value);
				if (val != null) 
				{
					if (val > 20) 
					{
						foreground = Color.white;
						background = Color.red;
					}
					else if (val > 15) 
					{
						background = Color.orange;
					}
					else if (val > 10) 
					{
						background = Color.yellow;
					} 
				}
				setBackground(background);
				setForeground(foreground);
				setText((String) value);
			}
		}
		/**
		 * Replaces commas with dots so that "3,5" parses as 3.5, and returns the absolute value.
		 * Text that does not parse prints a stack trace and yields null, which leaves the cell
		 * white.
		 */
		private Double getAbsDoubleValue(Object value) 
		{
			String s = (String) value;
			s = s.replaceAll(",", ".");
			try 
			{
				return Math.abs(Double.parseDouble(s));
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				return null;
			}
		}
	}

}
