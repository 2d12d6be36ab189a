/*
 * Holds one relief tile file, derives its geographic extent from the file name, and loads the
 * image on demand, either as is or copied into an ARGB BufferedImage.
 */
package de.elbelio.tourenplaner.common.map;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

public class ReliefPart  {
	
	private final String filename;
	private final String path;
	private Extent extent=null;
	
	public ReliefPart(String path, String filename, int iExtent) throws Exception {
		this.filename=filename;
		this.path=path;
		setExtentFromFilename(iExtent);
	}
	public Image getImage() {
		return new ImageIcon(path).getImage();
	}
	
	public BufferedImage getBufferedImage(){
        Image img = getImage();

        BufferedImage bufferedimg=
            new BufferedImage(img.getWidth(null),img.getHeight(null),
            BufferedImage.TYPE_INT_ARGB);
        Graphics g = bufferedimg.getGraphics();
        g.drawImage(img,0,0,null);
        g.dispose();

        return(bufferedimg) ;
    }

	public Extent getExtent() {
		return extent;
	}
	
	public String getPath() {
		return path;
	}
	
	/**
	 * Reads the latitude from characters 1-2 and the longitude from character 4 up to the
	 * four-character extension, negating the longitude only for 'W'. For example, "N47E011.jpg"
	 * with iExtent 1 gives (11,47) to (12,48).
	 */
	private void setExtentFromFilename(int iExtent) throws Exception {
		String latitude=filename.substring(1,3);
		char westeast = filename.charAt(3);
		String longitude=filename.substring(4,filename.length()-4);
		int ilatitude = Integer.parseInt(latitude);
		int ilongitude = Integer.parseInt(longitude);
		if (westeast == 'W') ilongitude = -ilongitude;
		extent = new Extent(new Position3D(ilongitude,ilatitude),new Position3D(ilongitude+iExtent,ilatitude+iExtent));
	}

}
