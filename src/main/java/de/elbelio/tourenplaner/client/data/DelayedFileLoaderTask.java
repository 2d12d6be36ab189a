/*
 * Reads a list of gzip-compressed, Java-serialized partial maps from one directory on whatever
 * thread runs the task, then merges them into a region map on the Swing event thread. A file that
 * fails to read is reported and skipped, so the merge goes ahead with the parts that did load.
 * After merging, unresolved paths are looked up in the loaded maps and the hierarchy is
 * repackaged. Only then does the optional callback receive the map.
 */
package de.elbelio.tourenplaner.client.data;

import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.common.map.Map;
import de.elbelio.tourenplaner.common.map.RegionMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lade delayedFiles im Hintergrund
 *
 */

public class DelayedFileLoaderTask implements Runnable
{
    private static final Logger LOG = LoggerFactory.getLogger(DelayedFileLoaderTask.class);
	private final RegionMap map;
	private final Consumer<RegionMap> whenComplete;
	private final List<String> delayedFileParts;
	private final String dir;

	public DelayedFileLoaderTask(List<String> delayedFileParts, String dir, RegionMap map, Consumer<RegionMap> whenComplete)
	{
		this.delayedFileParts = delayedFileParts;
		this.dir = dir;
		this.map = map;
		this.whenComplete = whenComplete;
	}


	@Override
	public void run()
	{
		List<Map> partmaps = new ArrayList<>(delayedFileParts.size());

		for (String filename:delayedFileParts)
		{
			LOG.debug("Lese nachträglich: {}/{}",dir,filename);

			// Each file name is resolved against dir, and try-with-resources closes the stream
			// even when reading fails.
			try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(new File(dir, filename)))))
			{
				Map partmap = (Map) in.readObject();

				// The "dl:" prefix plus the file name labels each part map by its source file.
				partmap.nickname = "dl:" + filename;

				partmaps.add(partmap);
			}
			catch (IOException | ClassNotFoundException e)
			{
				System.out.println("Fehler beim Lesen von: " + filename);
				e.printStackTrace();
			}
		}

		// Einbau der Teilkarten im Swing-Thread
		SwingUtilities.invokeLater(() ->
		{
			for (Map partmap:partmaps)
			{
				map.integrateMap(partmap);
			}

			TourenplanerEngine.getLoadedMaps().findUnresolvedPaths(map);
			map.repackageHierarchy();
			if (whenComplete != null) whenComplete.accept(map);
		});
	}
}
