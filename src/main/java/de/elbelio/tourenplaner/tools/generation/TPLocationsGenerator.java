/*
 * Writes an ISO-8859-1 XML file, at the path given by the tplocationsxml.targetfile property, with
 * one tp-location element for each pass and each Ort on every loaded map. Each element carries the
 * id, coordinates, altitude and name, plus comma-separated ids of the containing state and other
 * regions. run does the whole write itself, reading maps, location regions and references from
 * TourenplanerEngine. typeActive decides whether passes and Orte are written; here it admits both,
 * while the nested Standalone limits it to a given set and supplies a minimal Generation that logs
 * to standard output.
 */
package de.elbelio.tourenplaner.tools.generation;

import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.common.map.Facility;
import de.elbelio.tourenplaner.common.map.LocationReferenceList;
import de.elbelio.tourenplaner.common.map.LocationRegion;
import de.elbelio.tourenplaner.common.map.MapList;
import de.elbelio.tourenplaner.common.map.Ort;
import de.elbelio.tourenplaner.common.map.Pass;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.map.RegionMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Set;

public class TPLocationsGenerator extends Generator
{

	/**
	 * Gives at least one and at most six fractional digits, so 10 becomes "10.0" and 8.12345678
	 * becomes "8.123457"; the decimal separator follows the default locale, hence the comma-to-dot
	 * replacement wherever this format is used.
	 */
	private static final DecimalFormat fmtPosition=new DecimalFormat("##0.0#####");

	/**
	 * Receives the literal "Pass" or "Ort" from run; this class accepts both.
	 */
	boolean typeActive(String stringPassOrOrt)
	{
		return true;
	}

	public TPLocationsGenerator(long timeLimit, double updateFraction, Generation generation)
	{
		super(timeLimit, updateFraction, generation);
	}

	@Override
	List<GenerationTask> getAllGenerationTasks()
	{
		return null;
	}

	@Override
	String getOutputBaseDir()
	{
		return null;
	}

	@Override
	public boolean run()
	{
		// rc turns true only after the closing tag is written and the file is closed; any
		// exception before that is printed and reported through the error banner below.
		boolean rc=false;
		String sFile=generation.getProperty("tplocationsxml.targetfile");
		generation.log("Start tp-locations.xml-Generierung");
		List<LocationRegion> locationregions=TourenplanerEngine.getInstance().getLocationRegions();
		LocationReferenceList reflist=TourenplanerEngine.getInstance().getLocationReferences();
		MapList maplist=TourenplanerEngine.getLoadedMaps();
		try
		{
			List<Pass> cols;
			List<Ort> orte;
			List<Facility> hotels;
			OutputStreamWriter fXMLOut=new OutputStreamWriter(new FileOutputStream(sFile),StandardCharsets.ISO_8859_1);
			fXMLOut.write("<?xml version=\"1.0\" encoding=\"iso-8859-1\" ?>\r\n");
			fXMLOut.write("<tp-locations>\r\n");
			LocationRegion region;
			// The same Iterable is walked once per location type, so the passes of all maps come
			// before all Orte.
			Iterable<RegionMap> maps=maplist.getAllMaps();
			if (typeActive("Pass"))
			{
				for (RegionMap map:maps)
				{
					cols=map.listAllCols(null);
					
					for (Pass pass:cols)
					{
						Position3D pos=pass.getPosition();
						String		sStaaten			= "";
						StringBuilder	sRegionen	= new StringBuilder();
						// The staaten list is seeded with the location-region id mapped to the
						// map's country when that id is above zero; containing regions typed
						// "Staat" are then appended to it, and all other containing regions go to
						// regionen.
						Long locID=reflist.getLocationRegionID(map.getRegion().getCountryID());
						if ((locID!=null) && (locID>0))
						{
							sStaaten=locID.toString();
						}
						StringBuilder sStaatenBuilder=new StringBuilder(sStaaten);
						for (int k=0;k<locationregions.size();k++)
						{
							region=locationregions.get(k);
							if (region.contains(pos))
							{
								if (region.getType().equals("Staat"))
								{
									// An id is skipped only when it equals the whole list so far,
									// which keeps the seeded country id from being repeated: seed
									// "12" plus containing Staat regions 12 and 15 gives "12,15".
									if (sStaatenBuilder.toString().equals(""+region.getId()))
									{
										continue;
									}
									if (sStaatenBuilder.length()>0)
									{
										sStaatenBuilder.append(",");
									}
									sStaatenBuilder.append(region.getId());
								}
								else
								{
									if (sRegionen.toString().equals(""+region.getId()))
									{
										continue;
									}
									if (sRegionen.length()>0)
									{
										sRegionen.append(",");
									}
									sRegionen.append(region.getId());
								}
							}
						}
						sStaaten=sStaatenBuilder.toString();
						fXMLOut.write("   <tp-location  tp-id=\""+pass.getId()+"\" ");
						fXMLOut.write("LocationID=\"");
						// The LocationID attribute holds the pass id only when that id is below
						// 1000000, and is left empty otherwise.
						if (pass.getId()<1000000)
						{
							fXMLOut.write(String.valueOf(pass.getId()));
						}
						fXMLOut.write("\" typ=\"Pass\" lon=\""+fmtPosition.format(pos.getX()).replaceAll(",",".")+"\"");
						fXMLOut.write(" lat=\""+fmtPosition.format(pos.getY()).replaceAll(",",".")+"\" name=\""+escapeXml(pass.getName())+"\"");
						fXMLOut.write(" altitude=\""+fmtPosition.format(pass.getAltitude()).replaceAll(",",".")+"\"");
						fXMLOut.write(" staaten=\""+sStaaten+"\" regionen=\""+sRegionen+"\" />\r\n");
					}
				}
			}
			
			if (typeActive("Ort"))
			{
				for (RegionMap map:maps)
				{
					orte=map.listAllOrte(null);
					for (Ort ort:orte)
					{
						Position3D	pos			=ort.getPosition();
						fXMLOut.write("   <tp-location  tp-id=\""+ort.getId()+"\" ");
						fXMLOut.write("LocationID=\"");
						// For an Ort, LocationID comes from the reference list and stays empty
						// when there is no reference.
						Long	quaeldichid	=reflist.getLocationID(ort.getId());
						if (quaeldichid!=null)
						{
							fXMLOut.write(quaeldichid.toString());
						}
						StringBuilder sRegionen=new StringBuilder();
						StringBuilder sStaaten=new StringBuilder();
						// Collects states and regions the same way as for passes, using a negated
						// test instead of continue.
						Long locID=reflist.getLocationRegionID(map.getRegion().getCountryID());
						if ((locID!=null) && (locID>0))
						{
							sStaaten=new StringBuilder(locID.toString());
						}
						for (int k=0;k<locationregions.size();k++)
						{
							region=locationregions.get(k);
							if (region.contains(pos))
							{
								if (region.getType().equals("Staat"))
								{
									if (!sStaaten.toString().equals(""+region.getId()))
									{
										if (sStaaten.length()>0)
										{
											sStaaten.append(",");
										}
										sStaaten.append(region.getId());
									}
								}
								else
								{
									if (!sRegionen.toString().equals(""+region.getId()))
									{
										if (sRegionen.length()>0)
										{
											sRegionen.append(",");
										}
										sRegionen.append(region.getId());
									}
								}
							}
						}
						fXMLOut.write("\" typ=\"Ort\" lon=\""+fmtPosition.format(pos.getX()).replaceAll(",",".")+"\"");
						fXMLOut.write(" lat=\""+fmtPosition.format(pos.getY()).replaceAll(",",".")+"\" name=\""+escapeXml(ort.getName())+"\"");
						fXMLOut.write(" altitude=\""+fmtPosition.format(ort.getAltitude()).replaceAll(",",".")+"\"");
						fXMLOut.write(" staaten=\""+sStaaten+"\" regionen=\""+sRegionen+"\" />\r\n");
					}
				}
			}
			// Hotels are fetched for each map but produce no output.
			for (RegionMap map:maps)
			{
				hotels=map.listAllHotels(null);
				for (int i=0;i<hotels.size();i++)
				{
					// Hotels werden noch nicht ausgegeben
				}
			}
			fXMLOut.write("</tp-locations>\r\n");
			fXMLOut.close();
			rc=true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			rc=false;
		}
		generation.log("Ende tp-locations.xml-Generierung");
		if (!rc)
		{
			// A failed run is marked with this banner before the closing log paragraph.
			generation.log("######################## FEHLER ########################");
		}
		generation.logParagraph();
		return rc;
	}

	/**
	 * Runs the locations export on its own: the anonymous Generation answers only the target-file
	 * property with outFile's path, returns null for every other key, prints log lines to standard
	 * output and throws on any JDBC request.
	 */
	public static class Standalone extends TPLocationsGenerator {
		private Set<String> types;
		public Standalone(TourenplanerEngine tpe, File outFile, Set<String> types) {
			super(0,0d,new Generation() {
				final OutputStreamWriter flog = new OutputStreamWriter(System.err);

				@Override
				public String getProperty(String key) {
					if ("tplocationsxml.targetfile".equals(key)) {
						return outFile.getPath();
					}
					return null;
				}

				@Override
				public void logParagraph() {
					System.out.println(" ---");
				}

				@Override
				public void log(String sMessage) {
					System.out.println(sMessage);
				}

				@Override
				public Connection getJDBCConnection() {
					throw new UnsupportedOperationException("no JDBC");
				}
			});
			this.types=types;
		}

		/**
		 * Only types contained in the given set are written; for example, a set holding just "Ort"
		 * produces no pass elements.
		 */
		@Override
		boolean typeActive(String stringPassOrOrt)
		{
			return types.contains(stringPassOrOrt);
		}}
	
}
