/*
 * A standalone batch entry point. The static initializer picks a data root by operating system,
 * initializes the user settings, the audit service and a file data source, and loads all regions
 * into the engine, all before main runs. main then walks one directory and passes each .qdtp file
 * whose name parses as prefix_number_number to TourenTool.processAnfahrt, which writes into an
 * output subfolder.
 */
package de.elbelio.tourenplaner.common;

import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.client.data.FileDataSource;
import de.elbelio.tourenplaner.common.audit.AuditService;
import de.elbelio.tourenplaner.tools.TourenTool;

import java.io.File;
import java.util.StringTokenizer;

import org.jdesktop.swingx.util.OS;

public class SQZCalculator {

    public static double FACTOR_A = 1.;
    public static double FACTOR_B = 1.;

    private static String dataroot;

    static {
        // Runs once when the class is loaded, before main.
        if ((OS.isWindows())) {
            dataroot = "C:\\QD\\Server\\data\\tp\\4\\";
        } else {
            dataroot = "/opt/tourenplaner/";
        }
        UserSettings.init(dataroot);

        AuditService.init();

        FileDataSource datasource = new FileDataSource();
        datasource.open(false);

        TourenplanerEngine.getInstance().setDatasource(datasource);
        TourenplanerEngine.getInstance().loadAllRegions();

    }

    public static void main(String[] arg) {

        String dirname;

        dirname = "C:\\QD\\Daten\\70 Passanfahrten\\";
        printDirectory(dirname);

    }

    public static void printDirectory(String dirname){
        String filename;
        File inDir = new File(dirname);
        File[] files = inDir.listFiles();

        // listFiles returns null for a missing or unreadable directory, and iterating that null
        // throws NullPointerException.
        for (File file : files) {
            filename = file.getAbsolutePath();
            if (filename.endsWith(".qdtp")) {
                String s = filename.substring(0, filename.length() - ".qdtp".length());
                // file name must have the form <prefix>_<number>_<number>; parsing validates it
                StringTokenizer tok = new StringTokenizer(s, "_");
                // A name with fewer than three parts throws NoSuchElementException and a
                // non-numeric part throws NumberFormatException; either ends the whole run.
                tok.nextToken();
                Long.parseLong(tok.nextToken());
                Long.parseLong(tok.nextToken());
                // The output path is built by appending the subfolder to dirname, so dirname must
                // end with a separator.
                TourenTool.getInstance(null,null).processAnfahrt(filename, dirname + "output\\");
            }
        }
    }


}
