/*
 * Draws a shaded-relief background from image tiles stored under the application's mapimages
 * directory. The constructor runs once through getInstance. It indexes each numeric subdirectory
 * as a tile step width, builds a ReliefPart for each gif or jpg file, and grows one bounding box
 * over all valid tile extents. draw then picks the step width that suits the visible extent. It
 * precomputes the screen positions of the grid lines at that width and paints each intersecting
 * tile into its grid cell.
 */
package de.elbelio.tourenplaner.common.map;

import de.elbelio.tourenplaner.client.AppDir;
import de.elbelio.tourenplaner.client.gui.TourenplanerMapPanel;
import de.elbelio.tourenplaner.common.audit.AuditService;
import de.elbelio.tourenplaner.common.util.Nullsafe;
import de.elbelio.tourenplaner.common.util.Queue;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Relief {

	private static Relief theInstance = null;

	/**
	 * Tiles are keyed by their directory name, which is the step width as a decimal string; draw
	 * looks them up with the same string form.
	 */
	private final HashMap<String,List<ReliefPart>> hsReliefParts = new HashMap<String,List<ReliefPart>> ();
	private int minstepwidth=Integer.MAX_VALUE;
	private int maxstepwidth=0;

	private double[] stepsx=null;
	private int[] stepsxscreen=null;
	private double[] stepsy=null;
	private int[] stepsyscreen=null;
	
	/**
	 * Bounding box of all valid tile extents. startx stays Double.MAX_VALUE when no tile had one,
	 * and draw treats that as nothing to paint.
	 */
	private double startx=Double.MAX_VALUE;
	private double starty=Double.MAX_VALUE;
	private double endx=-Double.MAX_VALUE;
	private double endy=-Double.MAX_VALUE;

	/**
	 * Liste aller in den Speicher geladener Reliefabschnitte
	 */
	final Queue bufferedImageQueue = new Queue(100);
	private boolean bUseBuffered = false;

	private Relief() {
		init();
	}
	private void init() {
		String root = AppDir.applicationDir();
		root += "mapimages";
		File mapimages = new File(root);
		if (!mapimages.exists()) return;
		long start = System.currentTimeMillis();
		String[] filelist = mapimages.list();
		// Entries whose name isn't an integer are skipped by the parse exception, so only numeric
		// folders set the min and max step widths.
		for (String element : filelist) {
			int iExtent;
			try {
				iExtent = Integer.parseInt(element);
				maxstepwidth = Math.max(maxstepwidth, iExtent);
				minstepwidth = Math.min(minstepwidth, iExtent);				
			} catch (Exception e) {
				continue;
			}			
			List<ReliefPart> list = hsReliefParts.computeIfAbsent(element, k -> new ArrayList<>());
			File subdir = new File(root + File.separatorChar + iExtent);
			File[] subfiles = subdir.listFiles();
			for (File subfile : Nullsafe.iterable(subfiles)) {
				if (subfile.isDirectory()) continue;
				if (!(subfile.getName().endsWith(".gif") || subfile.getName().endsWith(".jpg"))) continue;
				// A file whose name doesn't fit ReliefPart's pattern throws here; it is reported
				// and skipped.
				try {
					ReliefPart part = new ReliefPart(subfile.getAbsolutePath(),subfile.getName(),iExtent);
					list.add(part);
					Extent extent = part.getExtent();
					if ((extent != null) && (extent.isValid())) {
						if (extent.getLl().x < startx) startx = Math.min(startx, extent.getLl().x);
						starty=Math.min(starty, extent.getLl().y);
						endx=Math.max(endx, extent.getUr().x);
						endy=Math.max(endy, extent.getUr().y);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}			
			}
		}
		AuditService.getInstance().addInformation("LoadData.Relief", (double) (System.currentTimeMillis()-start), null);
	}
	public static Relief getInstance() {
		if (theInstance == null) theInstance = new Relief();
		return theInstance;
	}
	public void draw(final TourenplanerMapPanel mappanel, final Graphics2D g2, final Extent extent) {

		if ((extent == null) || (!extent.isValid())) return;
		if (hsReliefParts.size()==0) return;
		if	(startx==Double.MAX_VALUE) return;
		
		long start=System.currentTimeMillis();
		double width=Math.abs(extent.getUr().x-extent.getLl().x);
		double height=Math.abs(extent.getUr().y-extent.getLl().y);
		double ext=Math.max(width, height);
		// Doubles from the smallest width while the doubled width still fits in the larger view
		// side, capped at the largest. For example, widths 1 to 8 and a view 5 wide go 1, 2, 4.
		int stepwidth = minstepwidth;
		while ((stepwidth*2 <= ext) && (stepwidth < maxstepwidth)) {
			stepwidth *= 2;
		}

		// Grid lines run every stepwidth from startx; each tile's lower-left corner is later
		// matched against these within 0.001 to find its screen cell.
		int dim = (int) (endx-startx) / stepwidth;
		stepsx = new double[dim+1];
		stepsxscreen = new int[dim+1];
		for (int i=0; i<=dim; i++) {
			double val = startx + i * stepwidth;
			stepsx[i] = val;
			Point2D.Double scrpos = mappanel.userToScreen(new Point2D.Double(val,0));
			stepsxscreen[i] = (int) scrpos.getX();
		}

		dim = (int) (endy-starty) / stepwidth;
		stepsy = new double[dim+1];
		stepsyscreen = new int[dim+1];
		for (int i=0; i<=dim; i++) {
			double val = starty + i * stepwidth;
			stepsy[i] = val;
			Point2D.Double scrpos = mappanel.userToScreen(new Point2D.Double(0,val));
			stepsyscreen[i] = (int) scrpos.getY();
		}
		
		
		List<ReliefPart> listParts = hsReliefParts.get(""+stepwidth);
		for (int i=0; i<listParts.size(); i++) {
			ReliefPart part = listParts.get(i);
			Extent partextent = part.getExtent();
			if ((partextent != null) && (!extent.isDisjunct(partextent))) {
				Point2D linksunten = partextent.getLl();
				int screenx=-1;
				int screeny=-1;
				int screenwidth=-1;
				int screenheight=-1;
				for (int k=0; k < stepsx.length-1; k++) {
					if (Math.abs(stepsx[k]-linksunten.getX()) < 0.001) {
						screenx=stepsxscreen[k];
						screenwidth=stepsxscreen[k+1]-stepsxscreen[k];
						break;
					}
				}
				for (int k=0; k < stepsy.length-1; k++) {
					if (Math.abs(stepsy[k]-linksunten.getY()) < 0.001) {
						// The tile's top edge is the next grid line, so its screen y comes from
						// k+1 and its height is the difference of the two lines' screen positions.
						screeny=stepsyscreen[k+1];
						screenheight=stepsyscreen[k]-stepsyscreen[k+1];
						break;
					}
					
				}
				// Once the JVM's total memory passes 100,000,000 bytes, this switches for good to
				// images converted once and reused from bufferedImageQueue by file path.
				if ((!bUseBuffered)&&(Runtime.getRuntime().totalMemory() > 100000000)) bUseBuffered=true;
				Image img;
				if (bUseBuffered) {
					img=bufferedImageQueue.getObject(part.getPath());
					if (img == null) {
						BufferedImage bufferedImage = part.getBufferedImage();
						bufferedImageQueue.enqueue(part.getPath(), bufferedImage);
						img=bufferedImage;
					}
				} else {
					img = part.getImage();
				}

				g2.drawImage(img,screenx,screeny,screenwidth,screenheight,null);

			}
		}
		AuditService.getInstance().addInformation("MapPanel.paintComponent.relief", (double) (System.currentTimeMillis()-start), null);

	}
}
