/*
 * Draws, on top of the map, one coloured frame per print page for the current tour or day, each
 * labelled with its page number. setData must be called first to supply the route source, page
 * count and page size, optional split lengths and the orientation mode. printGMMap then splits the
 * route's total path, fits each piece to a page with GMMapPanel's bounds calculation, and frames
 * the result in screen coordinates. The page extents from the latest draw are kept so getExtent
 * can return them by page index.
 */
package de.elbelio.tourenplaner.client.gui.layer;

import de.elbelio.tourenplaner.client.gui.GMMapPanel;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Pathlike;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * This class draws the bounding boxes of the print sections
 */
@SuppressWarnings("javadoc")
public class PrintSectionsLayer extends MapPanelLayer {
	
	/**
	 * When both tour and day are null nothing is drawn; when both are set, the tour's path is
	 * used.
	 */
	public Tour tour = null;	
	public Day day = null;
	public int countSplits = 0;
	public int iWidth = 0;
	public int iHeight = 0;
	/**
	 * When non-null, the path is cut at these distances instead of into countSplits equal parts;
	 * countSplits still limits the page loop.
	 */
	public double []splitLengths = null;
	/**
	 * 0 chooses the orientation per page from the piece's shape, 1 always swaps width and height,
	 * and any other value keeps them as given.
	 */
	public int pageorientation = 0;
	
	final GMMapPanel parent;
	
	/**
	 * Replaced on every draw, so it holds only the page extents of the most recent paint.
	 */
	List<Extent> extents = new ArrayList<Extent>();

	public PrintSectionsLayer(GMMapPanel parent) {
		this.parent = parent;
	}

	
	public void setData(Tour t, Day d, int _countSplits, int width, int height, double[] _splitLengths, int _pageorientation){
		tour = t;
		day = d;
		countSplits = _countSplits;
		iWidth = width;
		iHeight = height;
		splitLengths = _splitLengths;
		pageorientation = _pageorientation;
	}
	
	// frame colour per print zoom level
	final Color layerColor[] = new Color[]{
		Color.red,
		Color.green,
		Color.orange,
		Color.cyan,
		Color.yellow,
		Color.red,
		Color.green,
		Color.orange,
		Color.cyan,
		Color.yellow,
		Color.red,
		Color.green,
		Color.orange,
		Color.cyan,
		Color.yellow,
		Color.red,
		Color.green,
		Color.orange,
		Color.cyan,
		Color.yellow,
		Color.red,
		Color.green,
		Color.orange,
		Color.cyan,
		Color.yellow,
		Color.red,
		Color.green,
		Color.orange,
		Color.cyan,
		Color.yellow,
		Color.red,
		Color.green,
		Color.orange,
		Color.cyan,
		Color.yellow
	};
	/**
	 * Draws the layer 
	 */
	@Override
	public void printGMMap(Graphics2D g2,int width, int height) {
		if((day==null)&&(tour==null)) return;
		Path path;
		if(tour!=null){
			path = tour.getTotalPath();
		}else{
			path = day.getTotalPath();
		}
		
		Path[] splitpaths;
		if(splitLengths!=null)
			splitpaths = path.splitToGivenDistance(splitLengths);
		else
			splitpaths = path.splitToEqualDistance(countSplits);
		
		extents = new ArrayList<Extent>();
		for(int i = 0;i<countSplits;i++){
			if(splitpaths[i]==null) continue;
			int iPrintWidth = iWidth;
			int iPrintHeight = iHeight;
			
			Pathlike pathToPrint = splitpaths[i];
			
			Extent pathextent = pathToPrint.getExtent();
			if(this.pageorientation==0){
				// Auto mode swaps only for pieces whose width-to-height ratio is under 0.95: with
				// iWidth 800, iHeight 1100 and a ratio of 0.8, the page is fitted as 1100 wide and
				// 800 high, while a ratio of 1.0 keeps 800 by 1100.
				if(pathextent!=null && pathextent.getWidthHeightRatio()<0.95){ // only auto
					iPrintHeight = iWidth;
					iPrintWidth = iHeight;
				}
			}else if(this.pageorientation==1){// landscape
				iPrintHeight = iWidth;
				iPrintWidth = iHeight;
			}
			
			//ComputeBoundingBox
			GMMapPanel.BoundsRecalcResult boundsRecalcResult = GMMapPanel.calculateBoundsFromExtent(14, pathextent,iPrintWidth, iPrintHeight, 0);
			Extent extentToPrint = boundsRecalcResult.getAsExtentAndWriteToUlLr(null, null);
			// The zoom chosen for the fitted page selects the frame colour, so pages fitted at
			// different zoom levels can be told apart.
			int zoomToPrint = boundsRecalcResult.getZoom();
			
			extents.add(extentToPrint);
			
			g2.setColor(layerColor[zoomToPrint]);
			
			// Only the two opposite corners are converted; the four lines below build the other
			// two corners from their x and y values.
			Point2D.Double scrUR = parent.userToScreen(extentToPrint.getUr());
			Point2D.Double scrLL = parent.userToScreen(extentToPrint.getLl());

			//Draw Bounding box!
			g2.draw(new Line2D.Double(scrUR.getX(), scrUR.getY(), scrLL.getX(), scrUR.getY()));
			g2.draw(new Line2D.Double(scrLL.getX(), scrUR.getY(), scrLL.getX(), scrLL.getY()));
			g2.draw(new Line2D.Double(scrLL.getX(), scrLL.getY(), scrUR.getX(), scrLL.getY()));
			g2.draw(new Line2D.Double(scrUR.getX(), scrLL.getY(), scrUR.getX(), scrUR.getY()));
			
			//Draw page number!
			g2.setColor(Color.DARK_GRAY);
			String name = ""+(i+1);
			int x = (int) scrLL.getX();
			// The label is placed 12 pixels further down the screen than the frame's lower-left
			// corner.
			int y = (int) scrLL.getY()+12; 
			// Drawing the number in dark grey shifted one pixel in each direction, then in white
			// on top, gives it an outline that stays readable over any map colour.
			g2.drawString(name,x+1,y);
			g2.drawString(name,x-1,y);
			g2.drawString(name,x,y+1);
			g2.drawString(name,x,y-1);
			g2.setColor(Color.white);
			g2.drawString(name,x,y);
		}
	}
	
	public Extent getExtent(int idx){
		if(extents==null) return null;
		// Returns null for an index at or past the number of pages drawn, which includes every
		// index before the first paint, when the list is empty.
		if(idx>extents.size()-1) return null;
		return extents.get(idx);
	}
}
