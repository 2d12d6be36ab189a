/*
 * Command-line entry point that reads a data directory, an output file and one or more location
 * types from its arguments, then loads all regions and runs the standalone locations generator
 * into the file. The arguments are checked in one pass and every missing one is reported. The
 * process then exits with status 1 before any data is opened.
 */
package de.elbelio.tourenplaner.tools;

import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.client.data.FileDataSource;
import de.elbelio.tourenplaner.common.audit.AuditService;
import de.elbelio.tourenplaner.common.util.Nullsafe;
import de.elbelio.tourenplaner.tools.generation.TPLocationsGenerator;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TPXmlGenerator {
	private static final Logger LOG = LoggerFactory.getLogger(TPXmlGenerator.class);

	static {
		// Runs once when the class is loaded, before main starts.
		AuditService.init();
	}

	public static void main(String[] args) {
		// Each Matcher is reused through reset for every argument, and arguments that match none
		// of the three patterns are ignored silently.
		Matcher datamatch = Pattern.compile("\\s*-data:(.*)\\s*").matcher("");
		Matcher outmatch = Pattern.compile("\\s*-out:(.*)\\s*").matcher("");
		Matcher typematch = Pattern.compile("\\s*-type:(Pass|Ort)\\s*").matcher("");
		File dataPath = null;
		File outFile = null;
		// The LinkedHashSet drops repeated types and keeps their given order; for example,
		// -type:Ort -type:Pass -type:Ort yields Ort, Pass.
		Set<String> types = new LinkedHashSet<>();
		for (String arg : Nullsafe.iterable(args)) {
			if (datamatch.reset(arg).matches()) {
				// The first accepted value wins; a rejected path is set back to null, so a later
				// valid -data can still be taken.
				if (dataPath != null) {
					System.out.println("repeated argument " + arg + " ignored");
				} else {
					dataPath = new File(datamatch.group(1));
					if (!dataPath.isDirectory()) {
						System.err.println("" + dataPath + " is not a directory");
						dataPath = null;
					}
				}
			}
			if (outmatch.reset(arg).matches()) {
				if (outFile != null) {
					System.out.println("repeated argument " + arg + " ignored");
				} else {
					outFile = new File(outmatch.group(1));
					// Resolving against the working directory gives a relative name such as
					// out.xml a parent to check; that parent is null only for a root path.
					File outDir = outFile.getAbsoluteFile().getParentFile();
					if (outDir == null || !outDir.isDirectory()) {
						System.err.println("" + outFile.getAbsoluteFile().getParent() + " is not a directory");
						outFile = null;
					}
				}
			}
			if (typematch.reset(arg).matches()) {
				types.add(typematch.group(1));
			}
		}
		boolean exit = false;
		if (dataPath == null) {
			System.err.println("no data directory, pass as -data:MYPATH");
			exit = true;
		}
		if (outFile == null) {
			System.err.println("no out file, pass as -out:MYPATHTOFILE");
			exit = true;
		}
		if (types.isEmpty()) {
			System.err.println("no types selected, pass as -type:Pass (or as -type:Ort or as -type:Pass -type:Ort, yes it's all case sensitive)");
			exit = true;
		}
		if (exit) {
			System.exit(1);
		}
		// Settings, data source, engine and regions are all set up from the same absolute data
		// path before generation starts.
		UserSettings.init(dataPath.getAbsolutePath());
		FileDataSource datasource = new FileDataSource(dataPath.getAbsolutePath());
		datasource.open(true);
		TourenplanerEngine tpe = TourenplanerEngine.getInstance();
		tpe.setDatasource(datasource);
		tpe.loadAllRegions();
		new TPLocationsGenerator.Standalone(tpe, outFile, types).run();
		System.out.println("written to "+ outFile);
	}
}
