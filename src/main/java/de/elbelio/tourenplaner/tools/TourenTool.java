/*
 * Renders altitude-profile and gradient charts of a tour file as GIF images. processAnfahrt loads
 * a .qdtp file through TourLoader and then calls saveGraphics six times: mode 0 for the _profile
 * files and mode 1 for the _gradient files, each at 1024x768, at 600x450 and as a 150x50 thumbnail
 * without axes. saveGraphics draws the chart with ProfilePanel.getImage, reduces its colours in
 * place with the NeuQuant quantizer and writes it with GIFEncoder. A lazily created static
 * instance is handed out by getInstance, and errors are printed rather than thrown.
 */
package de.elbelio.tourenplaner.tools;

import de.elbelio.tourenplaner.client.data.ProfileScalingInfo;
import de.elbelio.tourenplaner.client.gui.ProfilePanel;
import de.elbelio.tourenplaner.common.tour.Profile;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.util.GIFEncoder;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import nl.loremipsum.gif.filters.NeuQuantQuantizerOP;

/** Erzeugt Profil- und Steigungsgrafiken zu Tourdateien */
public class TourenTool
{
	
    /**
     * Created on the first getInstance call and returned on every later call.
     */
    private static TourenTool theInstance = null;
    
    public static TourenTool getInstance(String tourenRootDir, String dataDir)
    {
        if (theInstance == null)
        {
            theInstance = new TourenTool();
        }
        return theInstance;
    }
    
	public void processAnfahrt(String qdtpFilename, String outputDir)
    {
    	File file = new File(qdtpFilename);
    	// Ensures a trailing separator so that file names can be appended directly.
    	if(!outputDir.endsWith(""+File.separatorChar)){
    		outputDir += File.separatorChar;
    	}
		String name = file.getName();
		// Files without the .qdtp extension are ignored silently.
		if(!name.endsWith(".qdtp")){
			return;
		}
		// Base name used for every output file, for example "alpen.qdtp" gives "alpen_profile.gif"
		// and "alpen_gradient_150.gif".
		String s = name.substring(0,name.length()-".qdtp".length());
		try
		{
			Tour tour = TourLoader.loadTour(file.getAbsoluteFile());
			
			File tourOutputDir = new File(outputDir);
			// mkdir creates only the last directory level, so the parent of outputDir must already
			// exist.
			if(!tourOutputDir.exists()){
				tourOutputDir.mkdir();
			}
			
			String gifName = outputDir+s+"_profile.gif";
    		saveGraphics(gifName, tour.getProfile(), 0, 1024,768, true);
    		gifName = outputDir+s+"_profile_600.gif";
    		saveGraphics(gifName, tour.getProfile(), 0, 600, 450, true);
    		gifName = outputDir+s+"_profile_150.gif";
    		// Thumbnails are drawn without axes, which in saveGraphics also turns off the names.
    		saveGraphics(gifName, tour.getProfile(), 0, 150, 50, false);

    		gifName = outputDir+s+"_gradient.gif";
    		saveGraphics(gifName, tour.getProfile(), 1, 1024,768, true); 
    		gifName = outputDir+s+"_gradient_600.gif";
    		saveGraphics(gifName, tour.getProfile(), 1, 600, 450, true);
    		gifName = outputDir+s+"_gradient_150.gif";
    		saveGraphics(gifName, tour.getProfile(), 1, 150, 50, false);
    		
			
		}
		catch (Exception e)
		{
			// Failures while loading the tour or creating the directory land here and skip every
			// image; failures while writing a single image are caught inside saveGraphics, so the
			// remaining images are still written.
			e.printStackTrace();
		}
	}
	
	
	
	private void saveGraphics(String filename, Profile profile, int mode, int width, int height, boolean showAxes) {
		try
		{
            boolean showNames = true;
            boolean startatzero = false;
            boolean bHighResolution = false;
            double gradientScale = 0.1;
            // Names are shown only together with axes.
            if(!showAxes){
                showNames = false;
            }
			BufferedImage img = ProfilePanel.getImage(width,height, showNames, showAxes, 
					true, profile, new ProfileScalingInfo(profile, false), false, mode, 0.1,
					null,false);
		    // Quantizes the image in place to a palette that fits the 256-colour limit of GIF
		    // before encoding.
		    new NeuQuantQuantizerOP().filter(img, img);
			GIFEncoder encode = new GIFEncoder(img);
			OutputStream output = new BufferedOutputStream(new FileOutputStream(filename));
			encode.Write(output);
			output.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
