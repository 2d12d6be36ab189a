/*
 * Shows a profile's points as six text columns for the profile edit dialog, deriving step, climb
 * and gradient from each point and its predecessor. Only the altitude column is editable; an edit
 * updates the point and its source point, sets the changed flag and asks the dialog to refresh,
 * since listener registration is ignored.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.gui.dialog.PathProfileEditDialog;
import de.elbelio.tourenplaner.common.tour.Profile;
import de.elbelio.tourenplaner.common.tour.ProfilePoint;

import java.text.DecimalFormat;

import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class ProfileTableModel implements TableModel {
	private final Profile profile;
	private final PathProfileEditDialog parent;
	private boolean bChanged = false;

	final DecimalFormat fmtDistance = new DecimalFormat("#####0.000");
	final DecimalFormat fmtAltitude = new DecimalFormat("#####0.0");
	/**
	 * The column order must match the indices tested in getValueAt and setValueAt.
	 */
	final String[] columnnames = {"Id", "km", "d(m)","H\u00f6he", "+/-","%"};
	public ProfileTableModel(Profile profile, PathProfileEditDialog parent) {
		super();
		this.profile = profile;
		this.parent = parent;
	}

	@Override
	public void addTableModelListener(TableModelListener l) {

	}

	@Override
	public Class<String> getColumnClass(int columnIndex) {
		return String.class;
	}

	@Override
	public int getColumnCount() {
		return 6;
	}

	@Override
	public String getColumnName(int columnIndex) {
		return columnnames[columnIndex];
	}

	@Override
	public int getRowCount() {
		return profile.getSize();
	}

	@Override
	public Object getValueAt(int row, int col) {
		// Row 0 has no predecessor, so its columns 2, 4 and 5 come back null.
		ProfilePoint point = profile.get(row);
		if(col ==0)
			return String.format("%d", (row+1));
		if(col == 1)
			return fmtDistance.format(point.getDistance());
		if(col == 3)
			return fmtAltitude.format(point.getAltitude());
		if(row > 0){
			ProfilePoint point2 = profile.get(row-1);
			if(col==2)
				return fmtAltitude.format((point.getDistance()-point2.getDistance())*1000);
			if(col ==4){
				double climb = point.getAltitude()-point2.getAltitude();
				return fmtAltitude.format(climb);
			}
			if(col==5){
				double gradient = 0;
				double dist = point.getDistance()-point2.getDistance();
				// Near-zero steps give null instead of dividing; otherwise 15 m climb over 0.3 km
				// gives 0.1*15/0.3 = 5.0 percent.
				if(dist>0.00000001){
					gradient = 0.1*(point.getAltitude()-point2.getAltitude())/dist;
					return fmtAltitude.format(gradient);
				}
			}
		}
		return null;
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		if(col == 3) {
			return true;
		}
		return false;
	}

	@Override
	public void removeTableModelListener(TableModelListener l) {

	}

	@Override
	public void setValueAt(Object value, int row, int col) {
		ProfilePoint point = profile.get(row);
		if(col ==3){
			try {
				String s = (String) value;
				// A comma is accepted as decimal separator, so "412,5" parses as 412.5.
				s = s.replaceAll(",", ".");
				double val = Double.parseDouble(s);
				// Negative input is clamped to zero, which then removes the point below.
				if(val<0)
					val = 0;
				point.setAltitude(val);
				if(point.getSrcPoint()!=null)
					point.getSrcPoint().setZ(val);
				// an altitude of zero removes the point
				if(val ==0)
					profile.remove(row);
				bChanged = true;
			} catch(Exception e){
				e.printStackTrace();
			}
			parent.updateView();
		}
	}

	public boolean isChanged() {
		return bChanged;
	}

	public void setIsChanged(boolean isChanged) {
		this.bChanged = isChanged;
	}


	/**
	 * Parses the displayed text back to a number, returning null wherever getValueAt does, e.g.
	 * row 0, column 2.
	 */
	public Double getDouble(int row, int col){
		String s = (String) getValueAt(row, col);
		if(s!=null){
			s = s.replaceAll(",", ".");
			return Double.parseDouble(s);
		}else
			return null;
	}
}
