/*
 * Resolves the application's root directory once per process and keeps it in a static singleton
 * that the static accessors read. The root comes from an "-appdir:" argument, from an explicit
 * path, or otherwise from the working directory. init must run before any accessor: the first
 * accessor call creates a default instance, and any later init then throws. relativize resolves
 * leading "./" and "../" components against that root.
 */
package de.elbelio.tourenplaner.client;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runtime config, 
 */
public class AppDir {
	private static AppDir theInstance = null;
	
	/**
	 * The returned string always ends with the platform separator, unlike the path of the File
	 * from applicationRoot.
	 */
	public static String applicationDir(){
		return getInstance().applicationDir;
	}

	public static File applicationRoot() {
		return getInstance().applicationDirFile;
	}
	
	/**
	 * Takes a path that may be absolute or relative, returns outcome
	 * as absolute path.
	 * 
	 * Recognizes "." and ".." directories only as leading path
	 * components.
	 */
	public static String relativize(String maybeRelativePath) {
		String s = maybeRelativePath.trim();
		if (!s.startsWith(".")) {
			// complete path, take as is
			return s;
		}

		// Runs of the same separator collapse to one, so "..//x" becomes "../x" before the loop
		// below can match it.
		s = s.replaceAll("([/\\\\])\\1+", "$1");		
		// replace double / and \\
		
		Matcher m = Pattern.compile("^\\.\\.[/\\\\](.*)").matcher(s);
		File parent = applicationRoot();
		// Each leading "../" moves one level up from the root. For example, root /a/b/c with
		// "../../data" leaves s as "data" and parent as /a, which gives "/a/data".
		while(m.matches()) {
			s = m.group(1);
			m.reset(s);
			parent = parent.getParentFile();
		}
		s = s.replaceFirst("^(\\.[/\\\\])+", "");		
		
		if (".".equals(s)) {
			s = "";
		}
		String ret = parent + File.separator + s;
		return ret;
	}
	
	public final String applicationDir;
	public final File applicationDirFile;
	
	
	private AppDir() {
		File f = new File(".").getAbsoluteFile().getParentFile();
		if (!f.getPath().endsWith(File.separator)) {
			applicationDir = f.getPath() + File.separator;
		} else {
			applicationDir = f.getPath();
		}
		applicationDirFile = f;
	}
	
	private AppDir(String appdir) {
		// Trailing separators are stripped, along with a "." component just before them, so
		// "/opt/app/./" and "/opt/app/" both give "/opt/app".
		File f = new File(appdir.replaceAll("([/\\\\]*\\.)?[/\\\\]+$", "")).getAbsoluteFile();
		if (!f.getPath().endsWith(File.separator)) {
			applicationDir = f.getPath() + File.separator;
		} else {
			applicationDir = f.getPath();
		}
		applicationDirFile = f;
	}
	
	public AppDir(String[] args) {
		String dir = ".";
		// Options match case-insensitively. A later "-appdir:" overrides an earlier one, and all
		// other arguments are ignored.
		for(String s: args) {
			if (s.toLowerCase().startsWith("-appdir:")) {
				dir = s.substring("-appdir:".length());
			} else if (s.toLowerCase().startsWith("-system.out:")) {
				String outfile = s.substring("-system.out:".length());
				try {
					FileOutputStream fos = new FileOutputStream(outfile);
					PrintStream ps = new PrintStream(fos);
					System.setOut(ps);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		File f;
		if (".".equals(dir)) {
			f = new File(".").getAbsoluteFile().getParentFile();
		} else {
			f = new File(dir).getAbsoluteFile();
		}
		if (!f.getPath().endsWith(File.separator)) {
			applicationDir = f.getPath() + File.separator;
		} else {
			applicationDir = f.getPath();
		}
		applicationDirFile = f;
	}

	private static AppDir getInstance() {
		if (theInstance == null) {
			theInstance = new AppDir();
		}
		return theInstance;
	}

	public static AppDir init(String[] args) {
		if (theInstance != null) {
			throw new RuntimeException("RuntimeConfig is expected to be initialized exactly once");
		}
		theInstance = new AppDir(args);
		return theInstance;
	}
	
	public static AppDir init(String approot) {
		if (theInstance != null) {
			throw new RuntimeException("RuntimeConfig is expected to be initialized exactly once");
		}
		theInstance = new AppDir(approot);
		return theInstance;
	}
}
