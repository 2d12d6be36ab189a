/*
 * Offscreen image for GMMapPanel painting. getPaintTo returns a cleared Graphics2D for the caller
 * to draw into. It returns null when reuse was requested, the size is unchanged and the map extent
 * equals the one from the last paint, so the old image can be shown again through paintTo. Each
 * getPaintTo call resets the reuse flag. MFWindowBuffer keeps a mapsforge AwtBitmap around the
 * opaque image and wraps it again whenever the image is recreated.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.common.map.Extent;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;

import org.mapsforge.map.awt.graphics.AwtBitmap;

/** Klasse zur Verwaltung eines Offscreen-Puffers zum Zwischenspeichern bereits gezeichneter Inhalte */
public class WindowBuffer 
	{
	public static class MFWindowBuffer extends WindowBuffer
		{
		AwtBitmap mfWrappedBuf;

		MFWindowBuffer()
			{
			super(false);
			}

		@Override
		Graphics2D getPaintTo(GMMapPanel panel, int width, int height, Graphics2D parentG2D)
			{
			// Comparing references detects whether the superclass call replaced buf.
			BufferedImage before=buf;
			Graphics2D paintTo = super.getPaintTo(panel, width, height, parentG2D);
			if (buf!=before)
				mfWrappedBuf=new AwtBitmap(buf);
			return paintTo;	
			}
		
		public AwtBitmap getMapsforgeBuf()
			{return mfWrappedBuf;}
		
		public void setDirty()
			{reuse=false;}
		}
	
	/* Offscreen-Bild */
	BufferedImage buf=null;
	private final int imageType;
	private final Color backgroundPaint;
	Graphics2D g2d;
	protected boolean reuse;
	Extent reuseExtent = new Extent();
	
	WindowBuffer(boolean withAlpha)
		{
		// With alpha the background is fully transparent white; without alpha it is opaque white.
		imageType=withAlpha ? BufferedImage.TYPE_4BYTE_ABGR : BufferedImage.TYPE_3BYTE_BGR;
		backgroundPaint=withAlpha ? new Color(255,255,255,0) : Color.WHITE;
		}

	public void dirty()
		{ reuse=false; }
	
	public void reuseOnNextPaint()
		{ reuse=true; }
	
	Graphics2D getPaintTo(GMMapPanel panel, int width, int height, Graphics2D parentG2D)
		{
		Extent currentMapExtent = panel.getExtent();
		// Neues Offscreen-Image anlegen, wenn die Größe gewechselt hat
		if (buf==null || buf.getWidth()!=width || buf.getHeight()!=height)
			{
			// The old Graphics2D is released before a new one is created for the new image.
			if (buf!=null) g2d.dispose();
			buf=new BufferedImage(width,height,imageType);
			g2d=buf.createGraphics();
			if (this.imageType == BufferedImage.TYPE_3BYTE_BGR || this.imageType == BufferedImage.TYPE_4BYTE_ABGR)
				{
				// Mit Antialiasing für Grafik und Texte
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				}
			}
		else if (reuse && Extent.areIdentical(reuseExtent, currentMapExtent))
			{
			// Reuse applies to one paint only; the next call redraws unless reuseOnNextPaint is
			// called again.
			reuse=false;
			return null;
			}
		
		// Stored so the next call can tell whether the map has moved since this paint.
		reuseExtent.copyFrom(currentMapExtent);
		g2d.setBackground(backgroundPaint);
		g2d.clearRect(0,0, buf.getWidth(),buf.getHeight());
		g2d.setPaint(backgroundPaint);
		g2d.fillRect(0,0, buf.getWidth(),buf.getHeight());
		reuse=false;
		return g2d;
		}

	public void paintTo(Graphics2D parent, BufferedImageOp op)
		{
		// buf stays null until getPaintTo has run once.
		parent.drawImage(buf, op, 0, 0);
		}
	}
