/*
 * Maps a height to a semi-transparent color from a subclass-supplied table of rows {height, red,
 * green, blue} sorted by ascending height. In mode 0 the constructor expands the table into ten
 * linear steps per interval, and lookups pick the step just below the height; otherwise the color
 * is interpolated from the raw table on each call. Heights within getMinHeight of zero are drawn
 * white.
 */
package de.elbelio.tourenplaner.common.util;

import java.awt.Color;

public abstract class ColorScheme {

	/**
	 * Default alpha 0xC0, which is 192 of 255.
	 */
	private final short opacity=(short)0xC0;
	
	protected int mode;
	
	protected abstract short[][] getHeightSteps();
	protected abstract double getMinHeight();
	
	private final short[][] generatedHeightSteps;

	/**
	 * getHeightSteps runs here, before subclass fields are initialised, so it must not depend on
	 * them.
	 */
	public ColorScheme() {
		mode=0;

		final short[][] heightSteps=getHeightSteps();

		// One row per tenth of each interval plus the final step; for example, 4 steps give 31
		// rows.
		generatedHeightSteps=new short[(heightSteps.length-1)*10+1][4];

		int idx=0;
		for(int k=0;k<heightSteps.length;k++) {
			if(k<heightSteps.length-1) {
				int diff=heightSteps[k+1][0]-heightSteps[k][0];
				double delta=diff/10.0;
				for(int i=0;i<10;i++) {
					// quot equals i/10; for example, steps {0,0,0,0} and {100,200,100,0} yield
					// rows at heights 0, 10 … 90 with red 0, 20 … 180, then the last row at 100
					// with red 200.
					double quot=(i*delta)/diff;
					double height=heightSteps[k][0]+i*delta;
					int red=heightSteps[k][1]+(int)(quot*(heightSteps[k+1][1]-heightSteps[k][1]));
					int green=heightSteps[k][2]+(int)(quot*(heightSteps[k+1][2]-heightSteps[k][2]));
					int blue=heightSteps[k][3]+(int)(quot*(heightSteps[k+1][3]-heightSteps[k][3]));

					generatedHeightSteps[idx+i][0]=(short)height;
					generatedHeightSteps[idx+i][1]=(short)red;
					generatedHeightSteps[idx+i][2]=(short)green;
					generatedHeightSteps[idx+i][3]=(short)blue;										
				}
			} else {
				generatedHeightSteps[idx][0]=heightSteps[k][0];
				generatedHeightSteps[idx][1]=heightSteps[k][1];
				generatedHeightSteps[idx][2]=heightSteps[k][2];
				generatedHeightSteps[idx][3]=heightSteps[k][3];				
			}
			idx+=10;
		}
	}

	public Color getColor(double height) {
		return getColor(height,opacity);
	}
	
	public Color getColor(double height,short forcedOpacity) {
		if(Math.abs(height)<=getMinHeight()) return Color.WHITE;

		Color col=null;
		
		if(mode==0) { //generated steps, ten per hand-edited interval
			// Scans from the top and stops at k=1, so row 0 is the fallback for heights at or
			// below row 1.
			for(int k=generatedHeightSteps.length-1;k>0 && col==null;k--) {
				if(height>generatedHeightSteps[k][0]) {
					col=new Color(generatedHeightSteps[k][1],generatedHeightSteps[k][2],generatedHeightSteps[k][3],forcedOpacity);
				}				
			}
			if(col==null) col=new Color(generatedHeightSteps[0][1],generatedHeightSteps[0][2],generatedHeightSteps[0][3],forcedOpacity);
		} else { //hand-edited
			final short[][] heightSteps=getHeightSteps();
			
			for(int k=heightSteps.length-1;k>=0 && col==null;k--) {
				if(height>heightSteps[k][0]) {
					if(k==heightSteps.length-1) col=new Color(heightSteps[k][1],heightSteps[k][2],heightSteps[k][3],forcedOpacity);
					else {
						double quot=(height-heightSteps[k][0])/(heightSteps[k+1][0]-heightSteps[k][0]);
						int red=heightSteps[k][1]+(int)(quot*(heightSteps[k+1][1]-heightSteps[k][1]));
						int green=heightSteps[k][2]+(int)(quot*(heightSteps[k+1][2]-heightSteps[k][2]));
						int blue=heightSteps[k][3]+(int)(quot*(heightSteps[k+1][3]-heightSteps[k][3]));						
						try {
							// An out-of-range component makes Color throw; col stays null and the
							// loop tries the next lower step.
							col=new Color(red,green,blue,forcedOpacity);
						} catch(Exception e) { e.printStackTrace(); }
					}
				}				
			}
			if(col==null) col=new Color(heightSteps[0][1],heightSteps[0][2],heightSteps[0][3],forcedOpacity);
		}
		
		return col;
	}
	
}
