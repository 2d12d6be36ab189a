/*
 * Command-line tool that finds region data files differing between a reference directory and a new
 * directory, and reruns tile processing for those regions. main parses options into static fields,
 * then lets a GMTileGenerator parse the same arguments and load its data. testFiles then compares
 * file sizes, groups changed files by region and runs a GMTileSynchronizingThread per region with
 * the shared WriteAggregator. That aggregator is shut down before the process exits. compareMaps
 * removes from newMap's path and landmark lists the entries that exist in refMap by id and are
 * reported unchanged.
 */
package de.elbelio.tourenplaner.tools;

import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.RegionMap;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ForkJoinPool;

// TODO noch nicht fertig implementiert. Muss den Pfaden und Landmarks ggf. ein hasChanged mitgeben...

public class GMTileSynchronizer {

    private static String productive_dataroot = null;
    private static String ref_dataroot = null;
    private static String new_dataroot = null;
    /**
     * Defaults to 1 unless -use_threads: gives a valid integer.
     */
    static int number_threads = 1;
    /**
     * Defaults to 3 unless -png_compression: gives a valid integer.
     */
    static int png_compression = 3;
    private static String deltatilesroot = null;
    
    public static void main(String[] args) {
        
        evaluateArgs(args);
        GMTileGenerator.WriteAggregator writeAggregator = new  GMTileGenerator.WriteAggregator(); 
        // This generator is used only to parse the same arguments and to call initData before any
        // region is processed. It shares writeAggregator, which is shut down only after all
        // regions have run.
        GMTileGenerator dummyGeneratorForStaticInit = new GMTileGenerator(writeAggregator);
        dummyGeneratorForStaticInit.evaluateArgs(args);
        dummyGeneratorForStaticInit.initData();
        testFiles(args, writeAggregator);
        writeAggregator.shutdownWriter();
        // Exits explicitly once the writer has been shut down, ending the process even if other
        // threads are still alive.
        System.exit(0);
    }

    /**
     * Option prefixes are matched on the lower-cased argument, but the value keeps its original
     * case. Unknown arguments are ignored, and a repeated option overwrites the earlier one. An
     * invalid number keeps the previous value.
     */
    protected static void evaluateArgs(String[] args) {
        for(String arg: args) {
            if(arg.toLowerCase().startsWith("-data:")){
                productive_dataroot = arg.substring("-data:".length());
                System.out.println("Lade Daten von             : "+productive_dataroot);
            } else if(arg.toLowerCase().startsWith("-refdata:")){
                ref_dataroot = arg.substring("-refdata:".length());
                System.out.println("Bisherige Referenzdaten    : "+ref_dataroot);
            } else if(arg.toLowerCase().startsWith("-newdata:")){
                new_dataroot = arg.substring("-newdata:".length());
                System.out.println("Zu vergleichende neue Daten: "+new_dataroot);
            } else if(arg.toLowerCase().startsWith("-deltatiles:")){
                deltatilesroot = arg.substring("-deltatiles:".length());
                System.out.println("Schreibe tiles nach        : "+deltatilesroot);
            } else if(arg.toLowerCase().startsWith("-png_compression:")){
                String test = arg.substring("-png_compression:".length());
                try{
                    png_compression = Integer.parseInt(test);
                } catch (NumberFormatException nfe){
                    System.out.println("Invalid argument png_compression: "+test);
                }
            } else if(arg.toLowerCase().startsWith("-use_threads:")){
                String test = arg.substring("-use_threads:".length());
                try{
                    number_threads= Integer.parseInt(test);
                } catch (NumberFormatException nfe){
                    System.out.println("Invalid argument use_threads: "+test);
                }
                System.out.println("Verwende Threads           : "+number_threads);
            }
        }
        // All three roots must have been given, because each is dereferenced here. A missing
        // trailing separator is appended, e.g. /data/ref becomes /data/ref/, so that later string
        // concatenation with a file name forms a valid path.
        if(!ref_dataroot.endsWith(""+File.separatorChar)){
            ref_dataroot+=File.separatorChar;
        }
        if(!new_dataroot.endsWith(""+File.separatorChar)){
            new_dataroot+=File.separatorChar;
        }
        if(!productive_dataroot.endsWith(""+File.separatorChar)){
            productive_dataroot+=File.separatorChar;
        }
    }

    private static void testFiles(String[] args, GMTileGenerator.WriteAggregator writeAggregator) {
        List<String> oldFiles = new ArrayList<String>();
        List<String> newFiles = new ArrayList<String>();
        HashSet<String> hsChangedRegions = new HashSet<String>();
        
        File newdatarootDir = new File(new_dataroot);
        File[] newdataFiles = newdatarootDir.listFiles();
        for(File newdataFile : newdataFiles){
            File newFile = newdataFile;
            // Only names such as 12.gz or 12_3.gz are considered.
            if(!newdataFile.getName().matches("\\d+(:?_\\d+)?\\.gz")){
                System.out.println("ignoring "+newdataFile);
                continue;
            }
            String oldFileName = ref_dataroot+newFile.getName();
            File oldFile = new File(oldFileName);
            String region = null;
            // Change detection uses only the file length: a same-size file counts as unchanged,
            // and a file missing from the reference directory counts as changed.
            if(oldFile.exists()){
                if(newFile.length() != oldFile.length()){
                    newFiles.add(newFile.getAbsolutePath());
                    oldFiles.add(oldFileName);
                    region = getRegionnameFromFilename(newFile.getName());
                }
            } else {
                newFiles.add(newFile.getAbsolutePath());
                oldFiles.add(oldFileName);
                region = getRegionnameFromFilename(newFile.getName());
            }
            // A set is used, so several changed files of one region trigger that region only once.
            if(region != null){
                hsChangedRegions.add(region);
            }
        }
        
        new ForkJoinPool(number_threads);
        System.out.println("starting regions "+hsChangedRegions);
        for(String region : hsChangedRegions){
            // run() is called directly, so regions are processed one after another on the calling
            // thread.
            new GMTileSynchronizingThread(region, ref_dataroot, new_dataroot, args, writeAggregator).run();
        }
    }

    /**
     * Returns the prefix before the first underscore, or before the first dot when there is none.
     * Both 12_3.gz and 12.gz give 12.
     */
    protected static String getRegionnameFromFilename(String filename) {
        String region = null;
        String test = null;
        int idx = filename.indexOf("_");
        if(idx == -1){
            idx = filename.indexOf(".");
            test = filename.substring(0, idx);
        } else if(idx != -1){
            test = filename.substring(0, idx);
        } else {
            System.out.println("Cannot handle '"+filename+"'");
        }
        region = test;
        return region;
    }

    public static RegionMap compareMaps(RegionMap refMap, RegionMap newMap){
        // Without a reference map, every path and landmark counts as new, and newMap is returned
        // untouched.
        if(refMap == null){
            return newMap;
        }
        List<Path> newPaths = newMap.getAllPaths();
        // Iterating backwards lets remove(i) drop entries without shifting the indices still to be
        // visited.
        for (int i= newPaths.size()-1; i >= 0; i--) {
        	Path newPath = newPaths.get(i);
        	Path refPath = refMap.getPathByID(newPath.getId());
        	if (refPath != null && !newPath.isChanged(refPath)) {
        		newPaths.remove(i);
			}
		}

		List<Landmark> newMarks = newMap.getAllLandmarks();
        for (int i= newMarks.size()-1; i >= 0; i--) {
        	Landmark newMark = newMarks.get(i);
			Landmark refMark = refMap.getLandmarkByID(newMark.getId());
			if(refMark != null && !newMark.isChanged(refMark)){
				newMarks.remove(i);
			}
		}

		return newMap;
    }
}
