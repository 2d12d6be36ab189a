/*
 * Renders a map off-screen into an image and saves it as JPEG, optionally writing HTML imagemap
 * area tags for passes to a supplied writer. saveMapAsJPEG first reads size, font, icon and map
 * width from application properties under the prefix chosen by setMode, then derives a missing
 * width or height from the extent's ratio. getImage paints a white background and calls printMap,
 * which builds the transformation and draw settings, then draws relief, landscape, the optional
 * classic map, the center landmark and finally the imagemap tags. setCoordinate or setExtent must
 * come before saving, and a center landmark replaces any extent with a square around it.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Facility;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.LandmarkFontProvider;
import de.elbelio.tourenplaner.common.map.MapList;
import de.elbelio.tourenplaner.common.map.Pass;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.map.Relief;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Ausgabekarte als JPEG, optional mit HTML-Imagemap.
 * Groesse aus MapGeneration.*.Width / Heigth
 */
public class MapGenerationPanel extends TourenplanerMapPanel {

	private static final long serialVersionUID = -1;

	public final DrawSettings drawsettings = new DrawSettings();
	
	private Extent extent = null;

	private final boolean showrelief=true;
	private boolean showmap=false;
	private final boolean showlandscape=true;

	/**
	 * When null no imagemap is written; this class writes to the writer but never closes it.
	 */
	private OutputStreamWriter fHTMLout = null;

	private String propertyprefix = "MapGeneration.Location.";

	private String iconname="";

	private String defaultdetailurl = "";

	/**
	 * Static, so every instance shares it; initFromApplicationProperties overwrites it on each
	 * save.
	 */
	private static Font font = new Font(Font.SANS_SERIF, 0, 12);

	/**
	 * Center landmark: when set it defines the extent, is drawn in red with the icon, and is left
	 * out of the imagemap.
	 */
	private Landmark mark = null;

	/** Breite Ausgabekarte */
	int width = 600;
	/** Hoehe Ausgabekarte */
	int height = 600;
	/** Halbe Breite des Ausschnittes, konfiguriert in km, nach der Umrechnung in Grad */
	double mapwidth = 400.0;

	/** Schrifthoehe fuer Namen am Bergsymbol */
	int fontheight=12;
	/** Schriftart fuer Namen am Bergsymbol: 0: normal, 1: fett */
	int fontweight=0;
	/** Breite der Flaechen fuer HTML-Ausgabe */
	int areawidth=3;

	@Override
	public double getBorderFac() {
		return 0;
	}

	public void setMode(int mode) {
		// Any other mode keeps the Location prefix; showmap is only ever switched on here, never
		// back off.
		if(mode==2) {
			this.propertyprefix = "MapGeneration.Detail.";
			showmap=true;
		}
		else if(mode==3) {
			this.propertyprefix = "MapGeneration.Region.";
			showmap=true;
		}
	}

	public void setHTMLFilestream(OutputStreamWriter fHTMLout) {
		this.fHTMLout = fHTMLout;
	}

	private void initFromApplicationProperties() {
		// -1 marks a size as unset so saveMapAsJPEG can derive it from the extent; the key
		// "Heigth" must match the property file as spelled.
		this.width=TourenplanerApp.getApplicationPropertyInt(this.propertyprefix+"Width",-1);
		this.height=TourenplanerApp.getApplicationPropertyInt(this.propertyprefix+"Heigth",-1);
		this.fontheight=TourenplanerApp.getApplicationPropertyInt(this.propertyprefix+"Fontsize",12);
		this.iconname=TourenplanerApp.getApplicationPropertyString(this.propertyprefix+"SymbolImage","bullet_ball_red.gif");
		this.mapwidth=TourenplanerApp.getApplicationPropertyDouble(this.propertyprefix+"Mapwidth",400);

		// These two always use the Detail prefix, whatever mode was set.
		this.areawidth=TourenplanerApp.getApplicationPropertyInt("MapGeneration.Detail.AreaWidth",3);
		this.defaultdetailurl=TourenplanerApp.getApplicationPropertyString("MapGeneration.Detail.DefaultURL","");

		String weight=TourenplanerApp.getApplicationPropertyString(this.propertyprefix+"Fontweight","");
		if("bold".equalsIgnoreCase(weight)) {
			this.fontweight=1;
		}

		if(this.mark!=null) {
			Position3D pos = this.mark.getPosition();
			// Converts the configured km into degrees: the distance for one unit of y at the mark
			// is divided by 1000, e.g. 111000 gives 111, so 400 becomes about 3.6, and the extent
			// is a square of plus and minus that value around the mark.
			this.mapwidth/=(CoordinateUtils.getRealDistance(new Position3D(pos.x,pos.y), new Position3D(pos.x,pos.y+1))/1000);
			this.extent = new Extent(new Position3D(pos.getX()-this.mapwidth,pos.getY()-this.mapwidth),new Position3D(pos.getX()+this.mapwidth,pos.getY()+this.mapwidth));
		}

		// Style value 1 equals Font.BOLD, so fontweight maps directly to the font style.
		this.font = new Font(Font.SANS_SERIF, this.fontweight, this.fontheight);/* Fontart, Stil 0:normal, 1:fett, Schriftgroesse */
	}

	public int getMapWidth() {
		return this.width;
	}
	public int getMapHeight() {
		return this.height;
	}

	public boolean saveMapAsJPEG(String filename,float quality) {
		initFromApplicationProperties();
		
		// Both sizes unset is an error; if only one is missing it follows the extent ratio, e.g.
		// height 600 with ratio 1.5 gives width 400.
		if(this.width<0 && this.height<0) {
			System.out.println("MapGeneration.Region.Width und MapGeneration.Region.Heigth nicht gesetzt!");
			return false;
		}
		
		if(this.width<0) {
			this.width=(int)(this.height/this.extent.getHeightToWidthRatio());
		}
		else if(this.height<0) {
			this.height=(int)(this.width*this.extent.getHeightToWidthRatio());
		}

		try {
			BufferedImage img = getImage(width,height);

			if(img==null) {
				System.out.println("getImage() failed");
				return false;
			}

			// Any exception while rendering or writing is printed and leads to false.
			FileOutputStream out = new FileOutputStream(filename);
			javax.imageio.ImageIO.write(img,"jpeg",out);
			out.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public BufferedImage getImage(int width,int height) {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2= (Graphics2D)img.createGraphics();

		Paint oldpaint = g2.getPaint();

		// Uncovered pixels stay white in the JPEG; the old paint is restored so printMap starts
		// from the original paint.
		g2.setPaint(Color.white);
		g2.setBackground(Color.white);
		g2.fill3DRect(0,0,width,height, true);

		g2.setPaint(oldpaint);

		// A null image tells saveMapAsJPEG that rendering failed.
		if(printMap(g2,true,width,height)==false) {
			System.out.println("printMap failed()");
			return null;
		}
		
		g2.dispose();
		return img;
	}

	public void setCoordinate(Landmark center) {
		this.mark  = center;
	}
	
	public void setExtent(Extent extent) {
		this.extent = extent;
		
	}

	/** Maskiert Anfuehrungszeichen und spitze Klammern fuer HTML-Attribute */
	private static String escapeHtmlAttribute(String text) {
		// String.valueOf turns a null name into the text "null"; e.g. a"b becomes a&quot;b.
		return String.valueOf(text).replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	private boolean printMap(Graphics g, boolean bscreen, int width, int height) {
		Graphics2D g2 = (Graphics2D)g;
		Object oldAntiAliasingHint = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
		
		if(this.extent==null || this.extent.isValid()==false) {
			System.out.println("printMap: no extent");
			return false;
		}

		// Inherited corner fields that calcTransformation uses to set scale and offsets.
		ll = this.extent.getLl();
		ur = this.extent.getUr();
		calcTransformation(width,height);
		
		/* Parameter fuer drawlandmark bzw. drawdescription auf papier bereitstellen */
		this.drawsettings.scale = scale;
		this.drawsettings.offsetx = offsetx;
		this.drawsettings.offsety = offsety;
		// Example: a scale of 100 pixels per degree gives 0.01 degrees per pixel.
		this.drawsettings.gradperpixel = 1.0/scale;
		this.drawsettings.screenwidth = width;
		this.drawsettings.screenheight = height;
		// The screen extent covers the whole image; its user-coordinate counterpart supplies the
		// latitude for accuracy.
		this.drawsettings.screenextent.getLl().x=0;
		this.drawsettings.screenextent.getLl().y=0;
		this.drawsettings.screenextent.getUr().x=width;
		this.drawsettings.screenextent.getUr().y=height;
		this.drawsettings.userextent=this.drawsettings.screenToUser(this.drawsettings.screenextent);
		
		this.drawsettings.accuracy = CoordinateUtils.lonPerMeter(this.drawsettings.userextent.getLl().getY());
		this.drawsettings.setMarkElbelioPaesse(false);
		this.drawsettings.setConnectionStateMode(0x11);
		this.drawsettings.borderwidth=1.5f;
		this.drawsettings.regionborderwidth=0.7f;
		this.drawsettings.setShowHotels(false);
		
		Relief.getInstance().draw(this, g2, getExtent());
		paintLandscape(g2, this.drawsettings);
		
		if (this.showmap==true) {
			// The classic map starts each render with an empty label area and a zero label count.
			this.drawsettings.textLabels= new Area(new Rectangle(0,0,0,0));
			this.drawsettings.textLabelCount = 0;
			MapList.getInstance().drawClassicMap(g2, this.drawsettings);
		}

		if(this.mark!=null) {
			// For a facility, hotels are shown and the next landmark's facility list is briefly
			// replaced by one holding only this facility; after drawing, both the list and the
			// flag are restored.
			if(this.mark instanceof Facility) {
				/** temporaerer trick so dass auf jeden fall ein Facility gemalt wird */
				this.drawsettings.setShowHotels(true);
				
				List<Facility> facilities = ((Facility)this.mark).getNextLandmark().getFacilities();
				List<Facility> newList = new ArrayList<Facility>(); newList.add((Facility)this.mark);
				((Facility)this.mark).getNextLandmark().setFacilities(newList);
				this.mark.draw(g2,this.drawsettings,ImageProvider.getBufferedImage(iconname),Color.RED,font);
				this.drawsettings.setShowHotels(false);
				((Facility)this.mark).getNextLandmark().setFacilities(facilities);
			}
			else {
				this.mark.draw(g2,this.drawsettings,ImageProvider.getBufferedImage(iconname),Color.RED,font);
			}
		}
		// Each pass from listAllCols gets two rectangles, one around its icon and one under its
		// name, but only when on screen and not the center mark.
		if(this.fHTMLout!=null) {
			int defaulticonsize=10;
			List<Pass> landmarks = MapList.getInstance().listAllCols(null);
			Extent extent = new Extent(new Position3D(0.0,0.0),new Position3D(width,height));
			Font oldfont = g2.getFont();
			for(int i=0;i<landmarks.size();i++) {
				Landmark landmark = landmarks.get(i);
				// The ampersand is written as &amp; because it sits inside an HTML attribute.
				String url = "http://www.tourenportal.example/Paesse.pl?PassID=" + landmark.getId() + "&amp;Karte=1";
				// Ids of 1000000 or more link to the default detail URL and are skipped when that
				// is empty.
				if(landmark.getId()>=1000000) {
					if(this.defaultdetailurl.length()<=0) {
						continue;
					}
					url=this.defaultdetailurl;
				}
				if(this.mark==null || landmark.getId()!=this.mark.getId()) {
					Position3D scrpos = new Position3D(this.drawsettings.userToScreen(landmark.getPosition()));

					if(extent.contains(scrpos)) {
						try {
							StringBuffer sbRes;

							sbRes = new StringBuffer();
							sbRes.append("<area shape=\"rect\" coords=\"");
							// Example: screen position (100,50) with areawidth 3 gives coords
							// 97,47,103,53.
							sbRes.append((int)scrpos.getX()-this.areawidth);
							sbRes.append(","); sbRes.append((int)scrpos.getY()-this.areawidth);
							sbRes.append(",");  sbRes.append((int)scrpos.getX()+this.areawidth);
							sbRes.append(",");  sbRes.append((int)scrpos.getY()+this.areawidth);
							sbRes.append("\" href=\""); sbRes.append(url);
							sbRes.append("\" alt=\"");
							sbRes.append(escapeHtmlAttribute(landmark.getName())); sbRes.append("\" title=\"");
							sbRes.append(escapeHtmlAttribute(landmark.getName())); sbRes.append("\">");
							sbRes.append(TourenplanerApp.LINEFEED);
							
							this.fHTMLout.write(sbRes.toString());

							// Now write html area at bottom of name of point

							Font font = LandmarkFontProvider.getFont(landmark.getType(), landmark.getSize(),this.drawsettings.scale);
							g2.setFont(font);
							// textwidth is half the name width, centering the rectangle on x plus
							// half the icon; a 40 px name at x 100 spans 85 to 125, and with text
							// height 14 at y 50 the rows span 59 to 73.
							double textwidth=g2.getFontMetrics(g2.getFont()).stringWidth(landmark.getName())/2.0;
							double textheight=g2.getFontMetrics(g2.getFont()).getHeight();
							double x=scrpos.getX()+defaulticonsize/2.0-textwidth;
							double y=scrpos.getY()+textheight;

							sbRes = new StringBuffer();
							sbRes.append("<area shape=\"rect\" coords=\"");
							sbRes.append((int)x-1);
							sbRes.append(","); sbRes.append((int)(y-defaulticonsize/2.0));
							sbRes.append(",");  sbRes.append((int)(x+2.0*textwidth));
							sbRes.append(",");  sbRes.append((int)(y+textheight-defaulticonsize/2.0));
							sbRes.append("\" href=\""); sbRes.append(url);
							sbRes.append("\" alt=\"");
							sbRes.append(escapeHtmlAttribute(landmark.getName())); sbRes.append("\" title=\"");
							sbRes.append(escapeHtmlAttribute(landmark.getName())); sbRes.append("\" >");
							sbRes.append(TourenplanerApp.LINEFEED);
							
							this.fHTMLout.write(sbRes.toString());
						} catch (IOException e) {
							// A failed write is printed and the loop goes on with the next pass.
							e.printStackTrace();
						}
					}
				}
			}
			// Restores the font that the per-landmark label fonts replaced.
			g2.setFont(oldfont);
		}
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntiAliasingHint);
		return true;
	}
}
