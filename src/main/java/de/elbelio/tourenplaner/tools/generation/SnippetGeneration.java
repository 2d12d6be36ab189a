/*
 * Command-line entry point that resolves the data, application, output and log directories, sets
 * up logging and an optional MySQL connection, loads all region data into the engine, and then
 * runs each enabled snippet generator one after another. main must call evaluateArgs before run,
 * because evaluateArgs loads the configuration from which run reads its switches, time limits and
 * connection string. Directory defaults come from the constructor per operating system; the
 * configuration file overrides them, and command-line arguments override both. Every generator
 * receives this object so it can read properties and write to the shared log.
 */
package de.elbelio.tourenplaner.tools.generation;

import de.elbelio.tourenplaner.client.AppDir;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.client.data.FileDataSource;
import de.elbelio.tourenplaner.common.audit.AuditService;
import de.elbelio.tourenplaner.common.util.CommonUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.jdesktop.swingx.util.OS;

/**
 * Einstiegsklasse zum Generieren der Snippets. Konfiguriert wird über Kommandozeilen-Parameter und eine Konfigurationsdatei.
 */
public class SnippetGeneration extends Generation
{
	
	private String dataroot;
	
	private String outdir;
	
	private String logdir;
	
	private String approot;
	
	private String paramfile=null;
	
	private boolean redirectSystemOut=true;
	
	private FileDataSource datasource=null;
	
	/**
	 * Fills in platform-specific default directories: Windows gets drive paths and every other OS
	 * gets Unix paths, each ending in a separator; evaluateArgs may replace any of them.
	 */
	public SnippetGeneration()
	{
		if (OS.isWindows())
		{
			dataroot="C:\\QD\\Tourenplaner\\bin\\data\\";
		}
		else
		{
			dataroot="/usr/tourenplaner/data/";
		}
		if (OS.isWindows())
		{
			approot="C:\\QD\\Tourenplaner\\bin\\";
		}
		else
		{
			approot="/usr/tourenplaner/bin/";
		}
		if (OS.isWindows())
		{
			outdir="C:\\QD\\Server\\snippets\\";
		}
		else
		{
			outdir="/srv/www/vhosts/snippets.example/httpdocs/data/snippets/";
		}
		if (OS.isWindows())
		{
			logdir="C:\\QD\\Server\\snippets\\log\\";
		}
		else
		{
			logdir="/srv/www/vhosts/snippets.example/httpdocs/data/snippets/log/";
		}
	
	}
	
	
	
	/**
	 * Program-Einstiegs-Punkt
	 * 
	 * @param args Parameter
	 */
	public static void main(String[] args)
	{
		SnippetGeneration generation=new SnippetGeneration();
		generation.evaluateArgs(args);
		generation.run();
	}
	
	/**
	 * Führt die Generierung mit allen aktivierten Generatoren aus.
	 */
	protected void run()
	{
		if (this.logdir==null)
		{
			System.out.println("ERROR: logdir not set!");
			return;
		}
		// The separator is ensured before the directory is created, because file names are
		// appended directly to logdir below.
		logdir=CommonUtils.makeSureDirEndsWithSepchar(logdir);
		CommonUtils.makeSureDirExists(logdir);
		// The redirect files are opened in append mode, so output from successive runs
		// accumulates; a failure here is only printed and the run continues.
		if (redirectSystemOut)
		{
			try
			{
				System.setOut(new PrintStream(new FileOutputStream(logdir+"Systemout.log",true)));
				System.setErr(new PrintStream(new FileOutputStream(logdir+"Systemerr.log",true)));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		// Each run writes its own log file named after the current time; if that file cannot be
		// opened, fLog becomes null and generation still goes ahead.
		String logFile=this.logdir+""+CommonUtils.getNowAsString(false)+".log";
		try
		{
			fLog=new OutputStreamWriter(new FileOutputStream(logFile));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			fLog=null;
		}
		// The database connection is optional: without general.jdbc_conn, or when connecting
		// fails, the failure is only logged and generation still proceeds.
		String connString=applicationConfig.getProperty("general.jdbc_conn");
		if (connString!=null)
		{
			try
			{
				log("Trying JDBC");
				Class.forName("com.mysql.jdbc.Driver");
				conn=DriverManager.getConnection(connString);
				log("JDBC successfully connected");
			}
			catch (java.lang.ClassNotFoundException e)
			{
				log("Exception in DriverManager.getConnection(): Treiber nicht gefunden : "+e.getMessage());
				e.printStackTrace();
			}
			catch (SQLException e)
			{
				log("Exception in DriverManager.getConnection(): Connect nicht moeglich : "+e.getMessage());
				e.printStackTrace();
			}
			catch (Exception e)
			{
				log("Exception in DriverManager.getConnection(): Sonstige Exception : "+e.getMessage());
				e.printStackTrace();
			}
		}
		// Settings and the data source are prepared before loadAllRegions, so the engine holds the
		// regions that generators such as RegionGenerator and TPLocationsGenerator read through
		// getLocationRegions.
		log("Lade Daten");
		AppDir.init(approot);
		UserSettings.init(approot);
		UserSettings.getInstance().key_PATH_DATADIR.set(dataroot);
		AuditService.init();
		TourenplanerApp.initApplicationProperties();
		datasource =new FileDataSource();
		datasource.open(true);
		TourenplanerEngine.getInstance().setDatasource(datasource);
		TourenplanerEngine.getInstance().loadAllRegions();
		log("Start SnippetGenerierung");
		logParagraph();
		// Generators run in this fixed order, each guarded by its general.generate switch, with
		// true passed as the fallback value; the first constructor argument is the time limit from
		// a limitseconds property (fallback 30, fixed 0 for the pass and locations generators),
		// and the second is the update fraction.
		Generator generation;
		if (Generator.getBooleanValueFromProperties(this, "general.generateProfile", true))
		{
			generation=new ProfileGenerator(Generator.getIntValueFromProperties(this, "profilegen.limitseconds", 30), 0.3, this);
			generation.run();
		}
		if (Generator.getBooleanValueFromProperties(this, "general.generatePassQDTP", true))
		{
			generation=new PassQDTPGenerator(0, 0.0, this);
			generation.run();
		}
		if (Generator.getBooleanValueFromProperties(this, "general.generatePassKML", true))
		{
			generation=new PassKMLGenerator(0, 0.0, this);
			generation.run();
		}
		if (Generator.getBooleanValueFromProperties(this, "general.generatePassXML", true))
		{
			generation=new PassXMLGenerator(0, 0.0, this);
			generation.run();
		}
		if (Generator.getBooleanValueFromProperties(this, "general.generateTPLocations", true))
		{
			generation=new TPLocationsGenerator(0, 0.0, this);
			generation.run();
		}
		if (Generator.getBooleanValueFromProperties(this, "general.generateNeighbour", true))
		{
			generation=new NeighbourGenerator(Generator.getIntValueFromProperties(this, "neighbour.limitseconds", 30), 0.2, this);
			generation.run();
		}
		if (Generator.getBooleanValueFromProperties(this, "general.generateHotelNeighbour", true))
		{
			generation=new HotelNeighbourGenerator(Generator.getIntValueFromProperties(this, "hotelneighbour.limitseconds", 30), 0.2, this);
			generation.run();
		}
		if (Generator.getBooleanValueFromProperties(this, "general.generateLocationMap", true))
		{
			generation=new LocationMapGenerator(Generator.getIntValueFromProperties(this, "locationmap.limitseconds", 30), 0.2, this);
			generation.run();
		}
		if (Generator.getBooleanValueFromProperties(this, "general.generateDetailMap", true))
		{
			generation=new DetailMapGenerator(Generator.getIntValueFromProperties(this, "detailmap.limitseconds", 30), 0.2, this);
			generation.run();
		}
		if (Generator.getBooleanValueFromProperties(this, "general.generateHotelLocationMap", true))
		{
			generation=new HotelLocationMapGenerator(Generator.getIntValueFromProperties(this, "hotellocationmap.limitseconds", 30), 0.2, this);
			generation.run();
		}
		if (Generator.getBooleanValueFromProperties(this, "general.generateHotelDetailMap", true))
		{
			generation=new HotelDetailMapGenerator(Generator.getIntValueFromProperties(this, "hoteldetailmap.limitseconds", 30), 0.2, this);
			generation.run();
		}
		if (Generator.getBooleanValueFromProperties(this, "general.generateRegions", true))
		{
			generation=new RegionGenerator(Generator.getIntValueFromProperties(this, "regiongen.limitseconds", 30), 1.0, this);
			generation.run();
		}
		
		// The connection is closed in its own try block, so a failure there is logged and the log
		// file is still closed; if closing the log fails, fLog is dropped.
		try
		{
			if (conn!=null)
			{
				try
				{
					conn.close();
					
				}
				catch (Exception e)
				{
					log("Exception in conn.close(): "+e.getMessage());
					e.printStackTrace();
				}
			}
			if (fLog!=null)
			{
				fLog.close();
			}
		}
		catch (Exception e)
		{
			fLog=null;
		}
		
	}
	
	/**
	 * Auswerten der Kommandozeilen-Parameter
	 * 
	 * @param args Parameter
	 */
	protected void evaluateArgs(String args[])
	{
		// Prefixes are matched against the lower-cased argument, so -DATA: works like -data:,
		// while the value keeps its original case; unrecognised arguments are ignored.
		String configfilename=null;
		for (String arg:args)
		{
			if (arg.toLowerCase().startsWith("-data:"))
			{
				dataroot=arg.substring("-data:".length());
			}
			else
			{
				if (arg.toLowerCase().startsWith("-out:"))
				{
					outdir=arg.substring("-out:".length());
				}
				else
				{
					if (arg.toLowerCase().startsWith("-app:"))
					{
						approot=arg.substring("-app:".length());
					}
					else
					{
						if (arg.toLowerCase().startsWith("-param:"))
						{
							paramfile=arg.substring("-param:".length());
						}
						else
						{
							if (arg.toLowerCase().startsWith("-log:"))
							{
								logdir=arg.substring("-log:".length());
							}
							else
							{
								if (arg.toLowerCase().startsWith("-conf:"))
								{
									configfilename=arg.substring("-conf:".length());
								}
								else
								{
									if (arg.equalsIgnoreCase("-nosystemredirect"))
									{
										redirectSystemOut=false;
									}
								}
							}
						}
					}
				}
			}
		}
		// configfilename comes only from -conf:; an IOException while reading the file is printed
		// and the earlier values remain.
		try
		{
			applicationConfig.load(new FileInputStream(configfilename));
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		// Command-line values are re-applied after the configuration is loaded, giving the
		// precedence argument, then file, then constructor default; for example, general.outdir in
		// the file plus -out:/tmp/s/ yields /tmp/s/, and without -out: the file's value is used.
		dataroot=argValue(args, "-data:", applicationConfig.getProperty("general.dataroot", dataroot));
		approot=argValue(args, "-app:", applicationConfig.getProperty("general.approot", approot));
		outdir=argValue(args, "-out:", applicationConfig.getProperty("general.outdir", outdir));
		logdir=argValue(args, "-log:", applicationConfig.getProperty("general.logdir", logdir));
	}
	
	/**
	 * Returns the text after the last argument that starts with prefix, or fallback when none
	 * does; prefix must be lower case because it is compared with the lower-cased argument.
	 */
	private static String argValue(String[] args, String prefix, String fallback)
	{
		for (String arg:args)
		{
			if (arg.toLowerCase().startsWith(prefix))
			{
				fallback=arg.substring(prefix.length());
			}
		}
		return fallback;
	}
	
}
