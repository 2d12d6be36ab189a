/*
 * Builds one region generation task for every location region the engine holds, except those typed
 * "Staat". Its output goes to the directory named by the "regiongen.output" property, which is
 * created if missing and returned ending in a separator. Both the task list and the directory are
 * handed to the Generator base class through its overrides.
 */
package de.elbelio.tourenplaner.tools.generation;

import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.common.map.LocationRegion;
import de.elbelio.tourenplaner.common.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class RegionGenerator extends Generator
{



	public RegionGenerator(long timeLimit, double updateFraction, Generation generation)
	{
		super(timeLimit, updateFraction, generation);
	}

	@Override
	List<GenerationTask> getAllGenerationTasks()
	{
		List<GenerationTask> tasks=new ArrayList<GenerationTask>();
		List<LocationRegion> locationregions=TourenplanerEngine.getInstance().getLocationRegions();
		for (LocationRegion region:locationregions)
		{
			if ("Staat".equals(region.getType()))
			{
				continue;
			}
			RegionGenerationTask task=new RegionGenerationTask(region);
			tasks.add(task);
		}
		return tasks;
	}

	@Override
	String getOutputBaseDir()
	{
		String s = generation.getProperty("regiongen.output");
		CommonUtils.makeSureDirExists(s);
		return CommonUtils.makeSureDirEndsWithSepchar(s);
	}

	
}
