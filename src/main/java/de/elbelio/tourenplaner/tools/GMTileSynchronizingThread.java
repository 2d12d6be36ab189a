/*
 * Keeps one region's tile cache in step with fresh map data; it runs as a Runnable, one task per
 * region. It loads the region's old data from ref_dataroot and its new data from new_dataroot, and
 * compares them. It passes only the changed paths and landmarks to a GMTileGenerator, which writes
 * through the shared WriteAggregator. It then copies the new region file and the region's tile
 * files over the reference copies, so the next run compares against this state. For a region ID
 * that is not among the loaded maps, it only prints diagnostics.
 */
package de.elbelio.tourenplaner.tools;

import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.client.data.FileDataSource;
import de.elbelio.tourenplaner.common.map.Border;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.common.map.RegionMap;
import de.elbelio.tourenplaner.common.util.FileCopy;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * Haelt den Cache synchron - hierin ist quasi eine Instanz je Region
 */
public class GMTileSynchronizingThread implements Runnable
{
    private final String region;
    private final String ref_dataroot;
    private final String new_dataroot;
    private final String[] args;
    
    /**
     * Handed to the GMTileGenerator that run creates, so every tile write goes through this
     * aggregator.
     */
    private final GMTileGenerator.WriteAggregator writeAggregator;
    
    public GMTileSynchronizingThread(String _region, String _ref_dataroot, String _new_dataroot, String[] _args,
        GMTileGenerator.WriteAggregator _writeAggregator)
    {
        region = _region;
        ref_dataroot = _ref_dataroot;
        new_dataroot = _new_dataroot;
        args = _args;
        writeAggregator = _writeAggregator;
    }

    @Override
    public void run()
    {
        // A null result means the region is not among the loaded maps, and run takes the
        // diagnostic branch below.
        Region thisregion = TourenplanerEngine.getLoadedMaps().getRegionByID(region);
        String regionname = "unknown";
        if(thisregion != null)
        {
            regionname = thisregion.getName();
            RegionMap refMap;
            // With no <id>.gz under ref_dataroot, refMap stays null and compareMaps receives null
            // as the old map.
            if(new File(ref_dataroot,thisregion.getID() + ".gz").exists())
            {
                // lade alte Regionsdaten
                refMap = FileDataSource.loadRegionFromFiles(ref_dataroot, thisregion, null, null);
            }
            else
                refMap = null;

            // lade aktuelle Regionsdaten
            RegionMap newMap = FileDataSource.loadRegionFromFiles(new_dataroot, thisregion, null, null);
            
            // Each map that was loaded gets its hash maps rebuilt before the comparison; a null
            // map is skipped.
            if(refMap != null)
                refMap.rebuildHashmaps();
            if(newMap != null)
                newMap.rebuildHashmaps();

            // finde alle Unterschiede 
            RegionMap changedmap = GMTileSynchronizer.compareMaps(refMap, newMap);
            
            // invalidiere
            long lStart = System.currentTimeMillis();
            System.out.println("("+region+" - "+regionname+") Geändert: " + changedmap.getAllPaths().size()
                + " Pfade, " + changedmap.getAllLandmarks().size() + " Landmarks");
            GMTileGenerator generator = new GMTileGenerator(writeAggregator);
            // Tiles are regenerated only when at least one path or landmark changed. The generator
            // is created anyway, so the timing line can report getGeneratedCount.
            if(changedmap.getAllPaths().size() + changedmap.getAllLandmarks().size() > 0)
            {
                List<RegionMap> maplist = new ArrayList<RegionMap>();
                maplist.add(changedmap);
                // erzeuge neue Daten
                generator.evaluateArgs(args);
                // Set after evaluateArgs, so findAffectedTiles works only on the one-element list
                // holding the change map.
                generator.bDataAlreadyInitialized = true; // Daten nicht nochmals laden
                generator.findAffectedTiles(maplist,false);
            }
            
            // überschreibe alte Daten
            String newFilename = new_dataroot + region +".gz";
            // Both names are built by plain concatenation, unlike the File(parent, child) check
            // above, so both data roots must end with a path separator.
            String oldFilename = ref_dataroot + region +".gz";
            // The region file is copied even when nothing changed, so the reference copy always
            // matches the new data afterwards.
            FileCopy.copyFile(newFilename,oldFilename);
            
            // alte Tiles der Region in ref_dataroot löschen
            File fdir = new File(ref_dataroot);
            // The filter matches only "<region>_*.gz", so the region file "<region>.gz" copied
            // above is not deleted here.
            File[] fileParts = fdir.listFiles(new RegionFilenameFilter());
            // Old tiles are deleted before the new ones are copied, so tiles that no longer exist
            // under new_dataroot do not remain in the reference root.
            for(File filePart : fileParts)
                filePart.delete();
            
            // neue Tiles übernehmen
            fdir = new File(new_dataroot);
            fileParts = fdir.listFiles(new RegionFilenameFilter());
            for(File filePart : fileParts)
            {
                newFilename = filePart.getAbsolutePath();
                oldFilename = ref_dataroot + filePart.getName();
                FileCopy.copyFile(newFilename,oldFilename);
            }
            // Elapsed milliseconds become whole seconds, rounded half up: 2600 ms gives 2.6 + 0.5
            // = 3.1, printed as 3.
            System.out.println("("+region+" - "+regionname+") Dauer: " + ((long)((double)(System.currentTimeMillis() - lStart)/1000.0+0.5))
                +" s , Tiles: " + generator.getGeneratedCount());
        }
        else
        {
            System.out.println("unkown region "+region);
            // Only region "180" gets further diagnostics; any other unknown region just produces
            // the message above.
            if("180".equals(region))
            {
                long unknownLaGomera = Long.parseLong(region);
                Region dummyRegion = new Region(unknownLaGomera,"HereBeDragons");
                // The anonymous Border subclass fills its inherited points list in an instance
                // initializer, giving a square from -400 to 400 on both axes.
                dummyRegion.setBoundary(new Border()
                {
                    {
                        points.add(new Position3D(-400.0,-400.0));
                        points.add(new Position3D( 400.0,-400.0));
                        points.add(new Position3D( 400.0, 400.0));
                        points.add(new Position3D(-400.0, 400.0));
                    }
                });
                RegionMap unknown = FileDataSource.loadRegionFromFiles(new_dataroot, dummyRegion, null, null);
                // The map loaded for region 183 is used only for the printed comparison of
                // landmark and path counts.
                RegionMap actualR = TourenplanerEngine.getLoadedMaps().getMapByRegion(183L);
                long actualLaGomeraId = actualR.getRegion().getID();
                System.out.println("unkown region id:"+unknownLaGomera+" marks:"+unknown.getAllLandmarks().size()+" paths:"+unknown.getAllPaths().size());
                System.out.println(" La Gomera    id:"+actualLaGomeraId+" marks:"+actualR.getAllLandmarks().size()+" paths:"+actualR.getAllPaths().size());
            }
        }
    }
    
    /**
     * Inner (non-static) class, so it reads the enclosing task's region field.
     */
    private class RegionFilenameFilter implements FilenameFilter
    {
        final String pattern = region+"_";
        
        @Override
        public boolean accept(File dir, String name)
        {
            // A file is accepted only if it ends with ".gz" and starts with the region ID followed
            // by "_".
            if(!name.endsWith(".gz"))
                return false;
            if(!name.startsWith(pattern))
                return false;
            return true;
        }
    }
}
