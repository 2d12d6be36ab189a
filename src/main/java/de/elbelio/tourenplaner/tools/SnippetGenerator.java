/*
 * Command-line batch job that loads all region data from a file data source and runs ElbelioTool
 * once per output type. Each type is written to its own subdirectory of the output root, and step
 * timings go to a timestamped log file. Directories start from per-OS defaults, are overridden by
 * -data:/-out:/-app: arguments and then by a -param: XML file, which is applied last and so wins.
 * main must call evaluateArgs before generateSnippets, because initData and the output paths read
 * these fields.
 */
package de.elbelio.tourenplaner.tools;

import de.elbelio.tourenplaner.client.AppDir;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.client.data.FileDataSource;
import de.elbelio.tourenplaner.client.data.TourenplanerDataSource;
import de.elbelio.tourenplaner.common.audit.AuditService;
import de.elbelio.tourenplaner.common.util.CommonUtils;
import de.elbelio.tourenplaner.common.util.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

import org.jdesktop.swingx.util.OS;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

/**
 * generiert die Snippets fuer die Website
 */
public class SnippetGenerator {

    /**
     * Handed to UserSettings as the data directory in initData.
     */
    private String dataroot;
    private String approot;
    private String outdir;
    private String logdir;
    
    /**
     * Stays null when the log file cannot be opened; log passes it to CommonUtils.log either way.
     */
    private OutputStreamWriter fLogfile = null;
    
    /**
     * Set only by the -param: argument.
     */
    private String paramfile = null;
    
    /**
     * Time-of-day stamp for each log line.
     */
    final SimpleDateFormat log_date = new SimpleDateFormat("HH:mm:ss");
  
    private TourenplanerDataSource datasource = null;
    
    
    /**
     * Defaults chosen by operating system; the arguments and parameter file may replace all of
     * them.
     */
    public SnippetGenerator() {
        if (OS.isWindows()) {
            this.dataroot = "c:\\projekte\\quaeldich\\Tourenplaner\\bin\\data\\";
        } else {
            this.dataroot =  "/opt/tourenplaner/data/";
        }
        if (OS.isWindows()) {
            this.approot = "c:\\projekte\\quaeldich\\Tourenplaner\\bin\\";
        } else {
            this.approot =  "/opt/tourenplaner/bin/";
        }
        if (OS.isWindows()) {
            this.outdir = "c:\\projekte\\quaeldich\\Server\\snippets\\";
        } else {
            this.outdir =  "/srv/www/vhosts/snippet-host.example/httpdocs/data/snippets/";
        }
        if (OS.isWindows()) {
            this.logdir = "c:\\projekte\\quaeldich\\Server\\snippets\\log\\";
        } else {
            this.logdir =  "/srv/www/vhosts/snippet-host.example/httpdocs/data/snippets/log/";
        }
    }

    public static void main(String[] args) {
        SnippetGenerator generator = new SnippetGenerator();
        generator.evaluateArgs(args);        
        generator.generateSnippets();
    }
    
    protected void generateSnippets() {
        // logdir is given a trailing separator first, because the log file name is appended to it
        // directly.
        this.logdir = CommonUtils.makeSureDirEndsWithSepchar(this.logdir);
        CommonUtils.makeSureDirExists(this.logdir);
        
        GregorianCalendar today = (GregorianCalendar) GregorianCalendar.getInstance();
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMDD_HHmmss");
        String logfilename = this.logdir + dateformat.format(today.getTime()) + "_snippet.log";
        try {
            fLogfile = new OutputStreamWriter(new FileOutputStream(logfilename));            
        } catch (Exception e) {
            System.out.println("UNABLE to open Logfile: " + logfilename);
        }
        
        log("Lade Daten ...");
        
        // Loads every region, so it must run before the engine's map list is handed to
        // ElbelioTool.
        initData();
        
        String rootdir = CommonUtils.makeSureDirEndsWithSepchar(outdir);

        // ElbelioTool reads this static field, so it is set once before any task runs.
        ElbelioTool.maplist = TourenplanerEngine.getLoadedMaps();
        
        CommonUtils.makeSureDirExists(rootdir + "img");
        CommonUtils.makeSureDirExists(rootdir + "include");
        CommonUtils.makeSureDirExists(rootdir + "include" + File.separatorChar + "html");
        CommonUtils.makeSureDirExists(rootdir + "qdtp");
        CommonUtils.makeSureDirExists(rootdir + "qdtp" + File.separatorChar + "qdtp");
        
        // Tasks run one after another in this order, each blocking until done; the descriptions
        // are only log text.
        doElbelioToolTask(rootdir + "qdtp" + File.separatorChar + "qdtp", "passqdtp", "5b/10 generate passqdtp");
        
        doElbelioToolTask(rootdir, "passxml", "1/10 generate passXML");

        doElbelioToolTask(rootdir + "include" + File.separatorChar + "html" + File.separatorChar + "nachbarn", "neighbour", "2/10 generate neighbour");

        doElbelioToolTask(rootdir + "img" + File.separatorChar + "lage", "locationmap", "3/10 generate locationmap");
        doElbelioToolTask(rootdir + "img" + File.separatorChar + "detail", "detailmap", "4/10 generate detailnmap");

        doElbelioToolTask(rootdir + "qdtp" + File.separatorChar + "kml", "passkml", "5/10 generate passkml");
        
        doElbelioToolTask(rootdir + "img" + File.separatorChar + "locations", "regions", "6/10 generate regions");

        doElbelioToolTask(rootdir + "include" + File.separatorChar + "html" + File.separatorChar + "hotelnachbarn", "hotelneighbour", "7/10 generate hotelneighbour");

        doElbelioToolTask(rootdir + "img" + File.separatorChar + "hotellage", "hotellocationmap", "8/10 generate hotellocationmap");
        doElbelioToolTask(rootdir + "img" + File.separatorChar + "hoteldetail", "hoteldetailmap", "9/10 generate hoteldetailnmap");

        doElbelioToolTask(rootdir, "tplocations", "10/10 generate tplocations");
        
        // The log is closed only after the last task.
        if (fLogfile != null) {
           try {
                    fLogfile.close();
            } catch (IOException ignoredException) {
            }
        }
    }
    
    /**
     * Ensures the target directory exists, then runs one ElbelioTool pass. Time is logged in whole
     * seconds by integer division, e.g. 2500 ms logs "1 s"... as 2500/1000 gives "2 s".
     */
    private void doElbelioToolTask(String outdir, String type, String desc) {
        log("=======================================================");
        log("Starting step " + desc);
        long start = System.currentTimeMillis();
        CommonUtils.makeSureDirExists(outdir);
        ElbelioTool.main(new String[] {"-outdir:" + outdir, "-type:" + type});
        long end = System.currentTimeMillis();
        log("Time used: " + (end - start)/1000 + " s");        
    }

    /**
     * Order matters: AppDir and UserSettings come first, and the data directory is set before the
     * data source opens and the engine loads all regions.
     */
    public void initData() {
        AppDir.init(".");
        UserSettings.init(approot);
        UserSettings.getInstance().key_PATH_DATADIR.set(dataroot);
        AuditService.init();  
        TourenplanerApp.initApplicationProperties();
        datasource = new FileDataSource();
        datasource.open(true);
        TourenplanerEngine.getInstance().setDatasource(datasource);
        TourenplanerEngine.getInstance().loadAllRegions();
    }
    
    protected void evaluateArgs(String[] args) {
        // Prefixes are matched case-insensitively, but the value keeps its case. A repeated
        // argument overrides the earlier one, and unknown arguments are ignored.
        for (String arg : args) {
            if (arg.toLowerCase().startsWith("-data:")) {
                this.dataroot = arg.substring("-data:".length());
            } else if (arg.toLowerCase().startsWith("-out:")) {
                this.outdir = arg.substring("-out:".length());
            } else if (arg.toLowerCase().startsWith("-app:")) {
                this.approot = arg.substring("-app:".length());
            } else if (arg.toLowerCase().startsWith("-param:")) {
                this.paramfile = arg.substring("-param:".length());
            }
        }
        // Read after all arguments, so its directories override any given on the command line.
        if (this.paramfile != null) {
            parseParamFile(this.paramfile);
        }
    }
    
    /**
     * Only "directories" children of the root are evaluated. Any failure, including a missing
     * file, is printed and ignored, and the directories keep their earlier values.
     */
    protected void parseParamFile(String paramfile) {
        InputStream in;
        try {
            in = new FileInputStream(paramfile);
            SAXBuilder parser = new SAXBuilder();
            // keine externen Entities aufloesen
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document doc = parser.build(in);
            for (Element child : doc.getRootElement().getChildren()) {
                if ("directories".equals(child.getName())) {
                    evaluateDirectories(child);
                } 
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Only these four element names are read; others are ignored. This is the only way to change
     * logdir.
     */
    protected void evaluateDirectories(Element current) {
        for (Element child : current.getChildren()) {
            if ("dataroot".equals(child.getName())) {
                this.dataroot = XMLUtils.getInhalt(child);
            } else if ("approot".equals(child.getName())) {
                this.approot = XMLUtils.getInhalt(child);
            } else if ("outdir".equals(child.getName())) {
                this.outdir = XMLUtils.getInhalt(child);
            } else if ("logdir".equals(child.getName())) {
                this.logdir = XMLUtils.getInhalt(child);
            }
        }
    }

    protected void log(String sMessage) {
        CommonUtils.log(fLogfile, sMessage, log_date);        
    }
    
  }
