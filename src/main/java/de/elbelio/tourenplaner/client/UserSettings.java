/*
 * Holds the application's user settings as one typed key object per setting and loads and saves
 * them as key=value text. Each key registers itself in a shared list, and every load, snapshot and
 * save walks that list. Construction reads user.settings from the application directory, lets
 * qdtp.<key> environment variables win over it, snapshots the code defaults first and keeps each
 * file line that no key consumed. init must run once before getInstance, and a second init on a
 * different directory throws. saveToFile rebuilds the file from current values, keeping
 * non-default values, single-# comments and ignored lines, and writes defaults back as "##" lines
 * that the reader skips on the next load.
 */
package de.elbelio.tourenplaner.client;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.waldura.tw.DijkstraEngine;

import de.elbelio.tourenplaner.common.util.Nullsafe;
import de.elbelio.tourenplaner.common.util.OtherUtils;
import de.elbelio.tourenplaner.common.util.QDebug;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Benutzereinstellungen: werden aus user.settings im Anwendungsverzeichnis gelesen
 * (Umgebungsvariablen qdtp.$key haben Vorrang) und koennen wieder in eine Datei gespeichert werden.
 */
public class UserSettings {

	/**
	 * Static so the inner key classes can log parse failures through UserSettings.LOG.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(UserSettings.class);
	/**
	 * Captured when the instance is built; init puts it in its exception message when a second
	 * init names a different directory.
	 */
	private final String createdBy = QDebug.stackString();
	/**
	 * Used three ways: as the folder holding user.settings, as the default of path.data, and as
	 * the identity init compares against.
	 */
	private final String appdir;
	/**
	 * The single instance set by init and returned by getInstance; it stays null until init runs.
	 */
	protected static UserSettings theInstance = null;

	// einheitlich: [feature][.[unterfeat]] . [...] . [aktion|typ]
	// egal ob bool oder sonst was...

    // === Verhalten (z.B. Debug)

    private final List<SettingsKey<?,?>> allKeys = new ArrayList<>(); // filled by the constructor of SettingsKey

    /**
     * Each key's constructor adds itself to allKeys, which works only because allKeys is declared
     * above every key field and is therefore initialised first. Declaration order here is also the
     * order of allKeys, and so the order used by consumeMap and snapshot. A StringKey with a null
     * default such as this one produces no entry in snapshot and is never written to the file
     * while it stays null.
     */
    public final StringKey key_DEBUG_UI = new StringKey("debug.ui", null);
    public final StringKey key_DEBUG_OBSERVE_DISPATCHER = new StringKey("debug.observe.dispatcher", null);
	public final StringKey key_HTTPS_TRUST_ALL = new StringKey("https.trustall", null);

	/**
	 * documentation returns the key itself, typed as BooleanKey through the self-type parameter,
	 * so it can be chained onto the constructor in a field initialiser. The text is later written
	 * as "### " lines above this key when its value is saved.
	 */
	public final BooleanKey key_OUTLINE_QDTP_PATHS = new BooleanKey("tour.draw.outline.qdtp", true)
			.documentation("true to draw tour items on QDTP network with the appropriate color/pattern as outline, false to highlight brouter parts with outline");
	public final LongKey key_OUTLINE_WIDTH = new LongKey("tour.draw.outline.width", 3)
			.documentation("width of the outlines, 0 to disable");
	public final LongKey key_MAP_CLICK_SNAP_PIXELS = new LongKey("map.click.snap.pixels", 10)
			.documentation("snap radius of map clicks");

	/**
	 * The documentation text is built once, when the instance is constructed, from the current
	 * system properties; Nullsafe.string guards against a missing property.
	 */
	public final StringKey key_NATIVE_FILE_DIALOG_ENABLE_OS = new StringKey(
			"lwjgl.native.filedialog.for.os",
			"64bit.*Windows"
		)
			.documentation(
					"enabled for a regex that is found in the concatenation of your sun.arch.data.model and os.name system properties, with 'bit \' between"
							+ " (here: " + Nullsafe.string(System.getProperty("sun.arch.data.model"))
							+ "bit " + Nullsafe.string(System.getProperty("os.name"))
							+ ", the default classpath only includes support for 64 bit windows)"
			);

	// === Netzwerk

    public final StringKey key_HTTP_PROXY_HOST = new StringKey("http.proxyHost","");
    public final StringKey key_HTTP_PROXY_PORT = new StringKey("http.proxyPort","");
    public final StringKey key_HTTPS_PROXY_HOST = new StringKey("https.proxyHost","");
    public final StringKey key_HTTPS_PROXY_PORT = new StringKey("https.proxyPort","");

	// === intern ==

    // Dialog-Positionen
    public final LongKey key_GPSDIALOG_XPOS = new LongKey("dialog.gpsedit.xpos",150);
    public final LongKey key_GPSDIALOG_YPOS = new LongKey("dialog.gpsedit.ypos",150);

    // === Admin ====

    public final StringKey key_ADMIN_GEFILES_ROOT = new StringKey("admin.gefilesroot","");
    public final StringKey key_ADMIN_SERIALIZEROOT = new StringKey("admin.serializeroot","");

    // === Feature ====

	public final StringKey key_TIPP_UPLOAD_URL = new StringKey("tipp.upload.url","https://www.tourplanner.example/touren/neu/new_tt/");

	public final StringKey key_PATH_EXPORTTIPPDIR = new StringKey("path.exporttipp", null);

	// === Base Paths ===

	public final StringKey key_BROUTER_RD5_DIR = new StringKey("brouter.rd5.dir", "rd5");
	public final StringKey key_BROUTER_RD5_BASEURL = new StringKey("brouter.rd5.baseurl", "http://brouter.de/brouter/segments4/");
	public final StringKey key_BROUTER_PROFILE_DIR = new StringKey("brouter.profile.dir", "brouterprofiles");
	public final StringKey key_BROUTER_PROFILE_BASEURL = new StringKey("brouter.profile.baseurl", "http://brouter.de/brouter/profiles2/");

	public final StringKey key_MAPSFORGE_MAPFOLDER = new StringKey("mapsforge.mapfolder", "./mapsforge/maps");
	public final StringKey key_MAPSFORGE_DEMFOLDER = new StringKey("mapsforge.demfolder", "./mapsforge/dem");
	public final StringKey key_MAPSFORGE_THEMEFOLDER = new StringKey("mapsforge.themefolder", "./mapsforge/themes");
	/**
	 * The default is one long JSON text stored verbatim; StringKey neither parses nor checks it,
	 * it only passes the text through.
	 */
	public final StringKey key_MAPSFORGE_THEMESELECTEDS = new StringKey(
		"mapsforge.theme.selecteds",
		"{\"perTheme\":{\"Elements.xml\":{\"selected\":\"elmt-city\",\"layerRoots\":{\"elmt-cycling\":[\"elmt-background-b\",\"elmt-barriers-b\",\"elmt-cw_ext-b\",\"elmt-landscapefeat-b\",\"elmt-paved_emph-b\",\"elmt-restaurants-b\",\"elmt-settlements-b\"],\"elmt-city\":[\"elmt-background-c\",\"elmt-barriers-c\",\"elmt-restaurants-c\",\"elmt-settlements-c\"]}},\"Elevate.xml\":{\"selected\":\"elv-city\",\"layerRoots\":{\"elv-city\":[\"elv-background-c\",\"elv-barriers-c\",\"elv-landscapefeat-c\",\"elv-restaurants-c\",\"elv-settlements-c\",\"elv-tourism-c\"]}}}}"
	);
	public final BooleanKey key_MAPSFORGE_CACHE_PERSISTENT = new BooleanKey("mapsforge.cache.persistent", true);

	// === path ===

	/** Pfad zur Browserapplikation */
	public final StringKey key_PATH_BROWSER = new StringKey("path.browser","");
	/** Pfad zur GoogleEarth-Applikation */
	public final StringKey key_PATH_GOOGLEEARTH = new StringKey("path.googleearth","");
	/** Pfad zur PDF-Viewer Applikation */
	public final StringKey key_PATH_PDFVIEWER = new StringKey("path.pdfViewer","");

    // === PixelCalc ===

    public final StringKey key_PIXELCALC_PAGESIZEX = new StringKey("pixelcalc.pagesizex","");
    public final StringKey key_PIXELCALC_PAGESIZEY = new StringKey("pixelcalc.pagesizey","");
    public final StringKey key_PIXELCALC_MARGINX = new StringKey("pixelcalc.marginx","");
    public final StringKey key_PIXELCALC_MARGINY = new StringKey("pixelcalc.marginy","");

    // === GpsEdit ===

    public final StringKey key_GPSEDIT_MARKONLYONEEXISTING = new StringKey("gpsedit.markonlyoneexisting","");
    public final StringKey key_GPSEDIT_MARKEXISTING = new StringKey("gpsedit.markexisting","");
    /** Position des GpsDialogs */
    public final StringKey key_POSITION_GPSDIALOG = new StringKey("position.gpsdialog","");

    // === allgemeine Optionen ===

    public final StringKey key_PATH_LOADGPXDIR = new StringKey("path.loadgpx","~/");
    public final StringKey key_PATH_IMPORTGPXDIR = new StringKey("path.importgpx","C:\\QD\\Daten\\80 GoogleEarth");
    public final StringKey key_FEEDBACK_USER_NAME = new StringKey("feedback.user.name","");
    public final StringKey key_ADMIN_FEEDBACK_ROOT = new StringKey("admin.feedbackroot","C:\\QD\\Daten\\90 Feedback");

    public final StringKey key_OPTION_MAPDEFFILE = new StringKey("option.mapdeffile","");

    // --- Internals

    public final StringKey key_VIEW_TILEMAP = new StringKey("view.tilemap","OSM_MAPNIK");

	public final StringKey key_VIEW_HIGHLIGHTPATHS_AUTHOR = new StringKey("view.text.highlightpaths.author","");
	public final StringKey key_POSITION_MAINWND = new StringKey("position.mainwnd","75 34 1209 590");

	public final StringKey key_STARTUP_LASTREGIONS = new StringKey("startup.lastregions","");

	public final DoubleKey key_BROUTER_SMOOTHFACTOR = new DoubleKey("brouter.smoothFactor", 1);
	public final BooleanKey key_BROUTER_SMOOTHGRADIENT = new BooleanKey("brouter.smoothGradient", false);

	public final DoubleKey key_PROFILE_SMOOTHFACTOR = new DoubleKey("profile.smoothFactor", 1);
	public final BooleanKey key_PROFILE_SMOOTHGRADIENT = new BooleanKey("profile.smoothGradient", false);

	public final BooleanKey key_GPSDIALOG_SHOWLANDMARKS = new BooleanKey("dialog.gpsedit.showlandmarks",false);
	public final BooleanKey key_TCX_EXPORT_HEIGHT = new BooleanKey("tcxexport.height",false);
	public final BooleanKey key_TCX_EXPORT_CLIMB = new BooleanKey("tcxexport.climb",false);
	public final BooleanKey key_VIEW_HIGHLIGHTPATHS_SUPPRESS = new BooleanKey("view.text.highlightpaths.suppressOther",false);
	public final BooleanKey key_GPS_EXPORT_REDUCEWAYPOINTS = new BooleanKey("gpsexport.reducewaypoints",false);

	public final LongKey key_UPDATE_LASTSERIAL = new LongKey("update.lastserial",6L);
	public final LongKey key_UPDATE_LAST = new LongKey("update.lastupdate",0L);
	public final LongKey key_GPS_EXPORT_REDUCEWAYPOINTS_COUNT = new LongKey("gpsexport.reducewaypoints.count",-1L);
	public final LongKey key_GPS_EXPORT_SPEED = new LongKey("gpsexport.speed",30L);
	public final LongKey key_BROUTER_UPDATE_INTERVAL = new LongKey("update.interval.brouter",5L);

	public final LongKey key_VIEW_HIGHLIGHTPATHS_MIN = new LongKey("view.text.highlightpaths.minVersion",1);
	/**
	 * getInt casts this key's default, Long.MAX_VALUE, to int, which keeps only the low 32 bits
	 * and yields -1.
	 */
	public final LongKey key_VIEW_HIGHLIGHTPATHS_MAX = new LongKey("view.text.highlightpaths.maxVersion",Long.MAX_VALUE);

	public final LongKey key_PRINTMAP_PAGEORIENTATION = new LongKey("printmap.pageorientation",0L);

	// ====== Optionen

	/** Tipp des Tages beim Start anzeigen */
	public final BooleanKey key_STARTUP_TIPOFDAY = new BooleanKey("startup.tipofday",true);
	/** Letzten Kartenausschnitt beim Start anzeigen */
	public final BooleanKey key_STARTUP_SHOWLASTEXTENT = new BooleanKey("startup.showlastextent",true);
	public final StringKey key_STARTUP_LASTEXTENT = new StringKey("startup.lastextent","");
	/** Beim Starten alle Regions laden, die beim letzten Beenden geladen waren. */
	public final BooleanKey key_STARTUP_LOADLASTREGIONS  = new BooleanKey("startup.loadlastregions", false);
	/** Standard-Browser benutzen */
	public final BooleanKey key_PATH_USESTANDARDBROWSER = new BooleanKey("path.browser.usestandard",true);
	/** Pässe als Text anzeigen */
	public final BooleanKey key_VIEW_TEXTPAESSE = new BooleanKey("view.text.paesse",false);
	/** Orte als Text anzeigen */
	public final BooleanKey key_VIEW_TEXTORTE = new BooleanKey("view.text.orte",false);
	/** Regionen als Text anzeigen */
	public final BooleanKey key_VIEW_REGIONEN = new BooleanKey("view.text.regionen",false);
	/** Kreuzungen als Text anzeigen */
	public final BooleanKey key_VIEW_KREUZUNGEN = new BooleanKey("view.text.kreuzungen",false);
	/** Nicht akzeptierte Strassen anzeigen */
	public final BooleanKey key_VIEW_SHOW_NOT_ACCEPTED_ROADS = new BooleanKey("view.shownotacceptedroads",true);
	/** Nur aktuelle Etappe anzeigen */
	public final BooleanKey key_VIEW_ONLYCURRENTSTAGE = new BooleanKey("view.onlycurrentstage",false);
	/** Steile Straßen anzeigen */
	public final BooleanKey key_VIEW_SHOW_STEEP_ROADS = new BooleanKey("view.showsteeproads",false);
	public final BooleanKey key_VIEW_SHOW_ONEWAYS = new BooleanKey("view.showoneways",false);
	/** Maximale Steigung fuer Straßen */
	public final DoubleKey key_VIEW_SHOW_STEEP_ROADS_LIMIT = new DoubleKey("view.showsteeproads.limit",10);

	public final BooleanKey key_HIGHLIGHT_COLS_ACTIVE = new BooleanKey("view.highlight.cols.active", true);
	public final BooleanKey key_EXCLUDE_COLS_ACTIVE = new BooleanKey("view.exlude.done.cols.active", false);
	public final LongKey key_HIGHLIGHT_COLS_LISTID = new LongKey("view.highlight.cols.listid", -1L);
	public final BooleanKey key_HIGHLIGHT_COLS_PROXY = new BooleanKey("view.highlight.cols.proxy", false);
	public final DoubleKey key_HIGHLIGHT_COLS_TRANSPARENCY = new DoubleKey("view.highlight.cols.transparency", 0.2);

	public final LongKey key_MAP_NETWORK_SUBDIVIDE_MAX_ELEMENTS_PER_NODE = new LongKey("map.qdtp.local.tree.tuning", 500);

	/** Basispfad f&uuml;r Touren */
    public final StringKey key_PATH_TOURENDIR = new StringKey("path.touren","./Touren");
	public final BooleanKey key_TRIP_PATH_UPDATE = new BooleanKey("path.touren.update",false);

	/** Basispfad f&uuml;r Daten */
	public final StringKey key_PATH_DATADIR;

	public final BooleanKey key_VIEW_MARKQUAELDICH = new BooleanKey("view.text.markquaeldich",false);
	/** Relief anzeigen */
	public final BooleanKey key_VIEW_RELIEF = new BooleanKey("view.text.relief",false);
	/** Grenzen anzeigen */
	public final BooleanKey key_VIEW_BORDER = new BooleanKey("view.text.border",false);
	/** Seen anzeigen */
	public final BooleanKey key_VIEW_LAKES = new BooleanKey("view.text.lakes",false);
	/** Hotels anzeigen */
	public final BooleanKey key_VIEW_HOTELS = new BooleanKey("view.text.hotels",false);
	/**	Hervorgehobene Pfade */
	public final LongKey key_VIEW_HIGHLIGHTPATHS = new LongKey("view.text.highlightpaths", 0L);
	/**	Landmarks anzeigen */
	public final LongKey key_VIEW_SHOWLANDMARKS = new LongKey("view.text.showlandmarks", 16L);

	/**	Pfad-Akzeptanz. */
	public final LongKey key_PATH_ACCEPTEDSTATE = new LongKey("option.pathstate",50);
	/**	Verbotene Strassen akzeptieren */
	public final BooleanKey key_PATH_ACCEPTFORBIDDEN = new BooleanKey("option.acceptforbidden",false);
	/**	Faehren akzeptieren */
	public final BooleanKey key_PATH_ACCEPTFERRY = new BooleanKey("option.acceptferry",false);
	/**	Pflasterstrassen akzeptieren */
	public final LongKey key_PATH_ACCEPTCOBBLESTONE = new LongKey("option.acceptcobblestone",1);

	/** Sprache */
    public final StringKey key_LANGUAGE = new StringKey("option.language", "System");
	/** Automatische Updates */
	public final LongKey key_UPDATE_INTERVAL = new LongKey("update.interval",0L);

	/** Zeitpunkt des letzten Feedbacks */
	public final LongKey key_LAST_FEEDBACKAPPROVAL = new LongKey("feedback.lastapproval",0L);

	/** GpsDialog sichtbar */
	public final BooleanKey key_GPSDIALOG_SHOW = new BooleanKey("dialog.gpsedit.show",false);
	/** Bekannte Positionen werden angezeigt (true/false) */
	public final BooleanKey key_GPSEDIT_SHOWALLEXISTING = new BooleanKey("gpsedit.showallexisting",false);

    public final StringKey key_SPEEDCALC_PROFILES = new StringKey("speedcalc.profiles",null);
    public final StringKey key_SPEEDCALC_V0 = new StringKey("speedcalc.v0","30.0");
    public final StringKey key_SPEEDCALC_CLIMB = new StringKey("speedcalc.climb","600.0");
    public final StringKey key_SPEEDCALC_VMAX = new StringKey("speedcalc.vmax","60.0");

    /**
     * Registered like a LongKey and stored as a number in the file; the matching DijkstraEngine
     * mode is derived from that number.
     */
    public final DijkstraModeKey key_ROUTING_MODE = new DijkstraModeKey("routing.mode", DijkstraEngine.MODE_SHORTEST.modeNum);

	// ==== Serverseitige Prozesse =====
	/** SRTM-Root-Directory */
    public final StringKey key_ADMIN_SRTMROOT = new StringKey("admin.srtmroot","");

	// ==== Ende Serverseitige Prozesse =====

	// Höhenprofil
	/** Drucken mit transparentem Hintergrund */
    public final BooleanKey key_PROFILE_PRINTTRANSPARENT = new BooleanKey("profile.printtransparent",true);
    public final BooleanKey key_PROFILE_SHOWGRADIENTDOWN = new BooleanKey("profile.showgradientdown",true);
    public final BooleanKey key_PROFILE_SETZEROALTITUDE = new BooleanKey("profile.setzeroaltitude",true);
	public final BooleanKey key_PROFILE_SHOWNAMES = new BooleanKey("profile.shownames",true);
	public final BooleanKey key_PROFILE_SHOWALTITUDELINES = new BooleanKey("profile.showaltitudelines",false);
	public final BooleanKey key_PROFILE_UNIFORM_STAGE_SCALING = new BooleanKey("profile.uniform.stagescaling", false);
	public final LongKey key_PROFILE_EXPORTSIZE_WIDTH = new LongKey("profile.exportsize_width",1024L);
	public final LongKey key_PROFILE_EXPORTSIZE_HEIGHT = new LongKey("profile.exportsize_height",768L);

	// Darstellung Karte
	/** Gr&ouml;&szlig;e des Caches im Hauptspeicher */
	public final LongKey key_VIEW_TILECACHE_MAXINMEMORY = new LongKey("view.tilecache_maxinmemory",120L);
	/** Gr&ouml;&szlig;e des Caches auf der Festplatte in MB */
	public final LongKey key_VIEW_TILECACHE_DISK_MAX_MB = new LongKey("view.tilecache.disc.maxmb",400L);
	/** Maximales Alter von Kartenkaecheln auf der Festplatte [Tage] */
	public final LongKey key_VIEW_TILECACHE_DISK_MAX_DAYS = new LongKey("view.tilecache.disc.maxdays",7L);
	/** Grad der Kartentransparenz */
	public final DoubleKey key_VIEW_MAPTRANSPARENCY = new DoubleKey("view.tilemaptransparency",1.0);
	/** Karte mit Reliefdarstellung */
	public final BooleanKey key_VIEW_MAPSHADING = new BooleanKey("view.mapshading",false);
	/** Url-Scheme fuer Shading-Images */
	public final StringKey key_VIEW_MAPSHADING_URL = new StringKey("view.mapshading.urlscheme","");
	/** Karte nicht anzeigen */
	public final BooleanKey key_VIEW_SUPPRESSMAP = new BooleanKey("view.suppressmap",false);
	/** Touren-Planer-Karte nicht anzeigen */
	public final BooleanKey key_VIEW_SUPPRESSTPMAP = new BooleanKey("view.suppresstpmap",false);
	/** Symbole nicht anzeigen */
	public final BooleanKey key_VIEW_SUPPRESSSYMBOLS = new BooleanKey("view.suppresssymbols",false);
	/** Etappenlinien nicht anzeigen */
	public final BooleanKey key_VIEW_SUPPRESSSTAGE = new BooleanKey("view.suppressstage",false);

	/** Drucken von Karten in Graustufen */
    public final BooleanKey key_PRINTMAP_GREYSCALE = new BooleanKey("printmap.greyscale",false);
	/** Vergroesserungsfaktor fuer Texte in Karten */
	public final DoubleKey key_PRINTMAP_TEXTZOOM = new DoubleKey("printmap.textzoom",1.5);
	/** Transparenz der Pfade in Karten */
	public final DoubleKey key_PRINTMAP_TRANSPARENCY = new DoubleKey("printmap.transparency",0.8);

	/** Bildgroesse fuer exportiertes MapPNG */
	public final LongKey key_IMAGESIZE_MAPPNG_WIDTH = new LongKey("imagesize.mappng.width",1024L);
	/** Bildgroesse fuer exportiertes MapPNG */
	public final LongKey key_IMAGESIZE_MAPPNG_HEIGHT = new LongKey("imagesize.mappng.height",768L);
	/** Anzahl der Bilder, die bei SplitMapPNG gedruckt werden sollen */
	public final LongKey key_SPLIT_MAPPNG_SPLITCOUNT = new LongKey("splitmappng.splitcount",4L);

	/** Basispfad f&uuml;r GPX-Dateien */
    public final StringKey key_PATH_EXPORTGPXDIR = new StringKey("path.exportgpx",".");
	/** Basispfad f&uuml;r GPX-Dateien: Export mit relativen Pfaden */
    public final StringKey key_PATH_EXPORT_RELATIVE = new StringKey("path.exportgpx.relative",".");

    // === PixelCalc ===

	/** Seitenformat */
    public final StringKey key_PIXELCALC_PAGEFORMAT = new StringKey("pixelcalc.pageformat","A4");
	/** Aufloesung */
    public final StringKey key_PIXELCALC_RESOLUTION = new StringKey("pixelcalc.resolution","150");

    // ==== Tooltip ======
    public final BooleanKey key_TOOLTIP_SHOW_ID = new BooleanKey("tooltip.show.Id",false);
	public final BooleanKey key_TOOLTIP_SHOW_LANDMARKSIZE = new BooleanKey("tooltip.show.landmarkSize",false);

    // ==== Last Used File: 10 Stufen ====

    public final StringKey key_RUF_1 = new StringKey("recently.used.file.01","");
    public final StringKey key_RUF_2 = new StringKey("recently.used.file.02","");
    public final StringKey key_RUF_3 = new StringKey("recently.used.file.03","");
    public final StringKey key_RUF_4 = new StringKey("recently.used.file.04","");
    public final StringKey key_RUF_5 = new StringKey("recently.used.file.05","");
    public final StringKey key_RUF_6 = new StringKey("recently.used.file.06","");
    public final StringKey key_RUF_7 = new StringKey("recently.used.file.07","");
    public final StringKey key_RUF_8 = new StringKey("recently.used.file.08","");
    public final StringKey key_RUF_9 = new StringKey("recently.used.file.09","");
    public final StringKey key_RUF_10 = new StringKey("recently.used.file.10","");

	/**
	 * Holds references to the ten fields above, in order 1 to 10. It must stay declared after
	 * them, because an initialiser that runs earlier would copy nulls into the array.
	 */
	public final StringKey[] keys_RUF = {key_RUF_1, key_RUF_2, key_RUF_3, key_RUF_4, key_RUF_5, key_RUF_6, key_RUF_7, key_RUF_8, key_RUF_9, key_RUF_10};

    // ==== MySQL Database ===

    public final StringKey key_MYSQL_SERVER = new StringKey("mysql.server","localhost:3306/tourdb,tourdb_user,DB_PASSWORD_PLACEHOLDER");

	// ==== Export-Dialog ====

	public final BooleanKey key_XUI_FGPX = new BooleanKey("xport.ui.fgpx", true);
	public final BooleanKey key_XUI_FTCX = new BooleanKey("xport.ui.ftcx", false);
	public final BooleanKey key_XUI_FFIT = new BooleanKey("xport.ui.ffit", false);
	public final BooleanKey key_XUI_FKML = new BooleanKey("xport.ui.fkml", false);
	public final BooleanKey key_XUI_PROADBOOK = new BooleanKey("xport.ui.proadbook", false);
	public final BooleanKey key_XUI_JOINVARIANTS = new BooleanKey("xport.ui.joinvariants", false);
	public final BooleanKey key_XUI_PPROFILE = new BooleanKey("xport.ui.pprofile", false);
	public final BooleanKey key_XUI_PMAPA4 = new BooleanKey("xport.ui.pmapa4", false);
	public final BooleanKey key_XUI_PMAPPNG = new BooleanKey("xport.ui.pmappng", false);
	public final BooleanKey key_XUI_SUBFORTOUR = new BooleanKey("xport.ui.subfortour", false);
	public final BooleanKey key_XUI_SUBFROMTITLE = new BooleanKey("xport.ui.subfromtitle", false);
	public final BooleanKey key_XUI_SUBFORTYPE = new BooleanKey("xport.ui.subfortype", false);
	public final BooleanKey key_XUI_ALLSAMEDAY = new BooleanKey("xport.ui.allsameday", false);
	public final BooleanKey key_XUI_FULLCLEAR = new BooleanKey("xport.ui.fullclear", false);
	public final BooleanKey key_XUI_OVERWRITE = new BooleanKey("xport.ui.overwrite", true);
	public final BooleanKey key_XUI_SHAREDPREFIX = new BooleanKey("xport.ui.sharedprefix", false);
	public final BooleanKey key_XUI_OPENEXTERNALLY = new BooleanKey("xport.ui.openexternally", false);
	public final StringKey key_XUI_STARTTIME = new StringKey("xport.ui.starttime", "");
	public final StringKey key_XUI_SUBDIRNAME = new StringKey("xport.ui.subdirname", "tracks");

	// ==== KML-Export ====

	public final StringKey key_KMLEXP_REGIONCOUNTRIES = new StringKey("kmlexport.countries.regions", "D");
	/**
	 * A comma-separated list held as plain text; getStringFromStringArray splits only on '|', so
	 * it would return this value whole.
	 */
	public final StringKey key_KMLEXP_SPLITCOUNTRIES = new StringKey("kmlexport.countries.split", "A, CH, F, I");
	public final StringKey key_KMLEXP_SPLITREGIONS = new StringKey("kmlexport.regions.split", "106, 107, 108");
	public final StringKey key_KMLEXP_SELECTEDCOUNTRIES = new StringKey("kmlexport.countries.selected", "");
	public final StringKey key_KMLEXP_SERVERDIR = new StringKey("kmlexport.server.directory", "http://www.routes.example/data/ge/");

	/**
	 * Every key's value taken before the file and the environment are applied, so it reflects the
	 * defaults set in code, including path.data's directory-based one. saveToFile compares against
	 * it to decide what counts as a default, and keys whose value was null are absent from it.
	 */
	private final ImmutableMap<String, String> defaultsWithoutEnv;
	/**
	 * The lines of user.settings that no key consumed: comments stored under "##<line>" keys,
	 * unknown keys, and entries whose key is overridden from the environment.
	 */
	private final Map<String, String> unconsumedFileParts;
	/**
	 * The keys and values that came from qdtp.* environment variables; saveToFile uses it to keep
	 * these values out of the file.
	 */
	private final ImmutableMap<String, String> overridenByEnv;

	/**
	 * The order of steps matters. The file is read into fileMap, the environment overrides are
	 * collected, defaults are snapshotted while every key still holds its code default, and only
	 * then are the values applied. Consumed entries are removed from fileMap, so what remains
	 * becomes unconsumedFileParts.
	 */
	protected UserSettings(String appdir) {
		this.appdir = appdir;
		// Created in the constructor body, which runs after every field initialiser, so this key
		// is the last entry in allKeys. An empty appdir falls back to "./" as its default.
		key_PATH_DATADIR = new StringKey("path.data", Nullsafe.defaultIfEmpty(appdir, "./"));
		LinkedHashMap<String, String> fileMap = new LinkedHashMap<>();
		LinkedHashMap<String, String> envMap = new LinkedHashMap<>();
		File file = new File(new File(appdir), "user.settings");
		// With no file, fileMap stays empty and every key keeps its default unless an environment
		// variable sets it.
		if (file.exists()) {
			try {
				FileReader reader = new FileReader(file);
				// If reading fails part-way, the exception is only logged, and the lines read
				// before the failure stay in fileMap and are still applied.
				readFromReader(reader, true, fileMap);
			} catch (Exception e) {
				e.printStackTrace();
				LOG.error("Load user settings failed {}", e.getMessage());
			}
		}
		// environment variables qdtp.$key win over file and defaults
		for (SettingsKey<?, ?> key : allKeys) {
			// The variable name is the key with a "qdtp." prefix; for example
			// qdtp.map.click.snap.pixels overrides map.click.snap.pixels.
			String envOverride = System.getenv("qdtp." + key.key);
			if (envOverride != null) {
				// Works out which value the override replaces, the file's value or else the code
				// default, only so it can be reported in the warning.
				String ignored = fileMap.get(key.key);
				String ignoredSource;
				if (ignored != null) {
					ignoredSource = file.toString();
				} else {
					ignored = key.defForMap();
					ignoredSource = "defaults";
				}
				LOG.warn("using qdtp.{}='{}' from environment instead of '{}' from {}", key.key, envOverride, ignored,
						ignoredSource);
				envMap.put(key.key, envOverride);
			}
		}
		// Must come before consumeMap, which overwrites the keys' values.
		defaultsWithoutEnv = snapshot();
		LOG.info("Load user.settings: '{}'", file);
		overridenByEnv = ImmutableMap.copyOf(envMap);
		// dropConsumedKeys is true so that fileMap ends up holding only the leftovers stored in
		// unconsumedFileParts.
		consumeMap(fileMap, envMap, true);
		unconsumedFileParts = Collections.unmodifiableMap(fileMap);
	}

	/**
	 * Calling it again with the same directory does nothing; a different directory throws, naming
	 * both directories and the stack string recorded by the first instance.
	 */
	public static void init(String appdir) {
		if (theInstance != null) {
			if (theInstance.appdir.equals(appdir)) {
				return;
			}
			throw new RuntimeException("trying to call UserSettings.init on " + appdir
					+ " while already initialized on " + theInstance.appdir + " from " + theInstance.createdBy);
		}
		theInstance = new UserSettings(appdir);
	}

	/**
	 * Delegates with the AppDir's applicationDir, so the same-directory check applies to both
	 * overloads alike.
	 */
	public static void init(AppDir appDir) {
		init(appDir.applicationDir);
	}

	/**
	 * Never creates the instance itself; every caller depends on init having run earlier.
	 */
	public static UserSettings getInstance() {
		if (theInstance == null) {
			throw new RuntimeException("call UserSettings.init first (not lazy, because that causes bad surprises if we want some specific appdir and someone does a harmless-looking UserSettings.getInstance() before)");
		}
		return theInstance;
	}

	/**
	 * The environment value wins for each key. In that case the key's file entry is deliberately
	 * left in map, so that it survives into unconsumedFileParts and saveToFile can list it as
	 * ignored. A key with neither an environment value nor a file value keeps its current value.
	 */
	protected void consumeMap(Map<String, String> map, Map<String, String> envMap, boolean dropConsumedKeys) {
		for (SettingsKey<?, ?> key : allKeys) {
			if (envMap.containsKey(key.key)) {
				key.consumeMapVal(envMap.get(key.key));
				continue;
			}
			String val = map.get(key.key);
			if (val != null) {
				key.consumeMapVal(val);
				if (dropConsumedKeys) {
					map.remove(key.key);
				}
			}
		}
	}

	/**
	 * Collects each key's text form in allKeys order. Only a StringKey can yield null here,
	 * because the base valueForMap turns any value into text, and null entries are left out.
	 */
	final ImmutableMap<String, String> snapshot() {
		LinkedHashMap<String, String> state = new LinkedHashMap<>();
		for (SettingsKey<?, ?> key : allKeys) {
			String value = key.valueForMap();
			if (value != null) {
				state.put(key.key, value);
			}
		}
		return ImmutableMap.copyOf(state);
	}

	/**
	 * Parses one key=value per line, splitting at the first '=' and trimming both sides. For
	 * example "a = b=c" gives key "a" and value "b=c". A line without '=' becomes an untrimmed key
	 * with a null value. When the same key appears twice, the later line wins.
	 */
	private static Map<String, String> readFromReader(Reader reader, boolean allowDebug, Map<String, String> stringmap)
			throws IOException {
		LineNumberReader filein = new LineNumberReader(reader);
		int lineno = 0;
		String sZeile;
		while ((sZeile = filein.readLine()) != null) {
			lineno++;
			int idx = sZeile.indexOf('=');
			String sKey;
			String sValue;
			if (idx != -1) {
				sKey = sZeile.substring(0, idx).trim();
				sValue = sZeile.substring(idx + 1).trim();
			} else {
				sKey = sZeile;
				sValue = null;
			}
			// lines starting with ## are regenerated on save and therefore dropped
			if (sKey.isEmpty() || sKey.startsWith("##")) {
				continue;
			}
			// single # comments are kept, prefixed with the line number to keep them unique
			if (sKey.startsWith("#")) {
				sKey = "##" + lineno + sKey;
			}
			stringmap.put(sKey, sValue);
			if (allowDebug) {
				LOG.debug("Key {}: {}", sKey, sValue);
			}
		}
		filein.close();
		return stringmap;
	}

	/**
	 * Output order: single-token comments that match no setting, ignored unknown keys, keys
	 * ignored because of the environment, values that differ from the defaults (each followed by
	 * its commented-out variants), remaining commented-out variants, and finally the defaults as
	 * "## " lines. An IOException is recorded in the application's errorInfo list and is not
	 * rethrown.
	 */
	public void saveToFile(String filename) {
		List<String> errorInfo = TourenplanerApp.getApplicationInstance().errorInfo;
		errorInfo.add("--- Save user.settings: '" + filename + "'");
		try {
			File file = new File(filename);
			LOG.info("Saving UserSettings to: {}", file.getAbsolutePath());
			// OutputStreamWriter without a charset argument writes in the platform's default
			// encoding.
			OutputStreamWriter fOut = new OutputStreamWriter(new FileOutputStream(filename));
			LinkedHashMultimap<String, String> commentedByKey = LinkedHashMultimap.create();
			Map<String, List<String>> docs = new LinkedHashMap<>();
			List<String> otherComments = Lists.newArrayList();
			LinkedHashSet<Map.Entry<String, String>> ignoredFromEnv = Sets.newLinkedHashSet();
			LinkedHashSet<Map.Entry<String, String>> ignoredUnmatched = Sets.newLinkedHashSet();
			// Recognises comment keys stored by readFromReader. Group 2 is the comment without its
			// line number, and group 3 is a single token with no blanks or '=' after the '#'. For
			// example, "##12#map.click.snap.pixels" gives group 2 "#map.click.snap.pixels" and
			// group 3 "map.click.snap.pixels".
			Matcher matcher = Pattern.compile("^##(\\d+)(#\\s*([^\\s=]+)\\s*)").matcher("");
			for (Map.Entry<String, String> cur : unconsumedFileParts.entrySet()) {
				if (matcher.reset(cur.getKey()).matches()) {
					// A commented-out line for a real setting is kept so it can be written next to
					// that setting, as in "#map.click.snap.pixels=20". Keys with a null default
					// are not in defaultsWithoutEnv, so their comments go to otherComments.
					if (defaultsWithoutEnv.containsKey(matcher.group(3))) {
						commentedByKey.put(matcher.group(3), matcher.group(2) + "=" + Nullsafe.string(cur.getValue()));
						continue;
					}
					otherComments.add(matcher.group(2) + (cur.getValue() == null ? "" : "=" + cur.getValue()));
					continue;
				}
				// A comment whose text has blanks does not match the pattern. It reaches
				// ignoredUnmatched with its "##<line>" key and is written that way, so the reader
				// skips it on the next load.
				if (overridenByEnv.keySet().contains(cur.getKey())) {
					ignoredFromEnv.add(cur);
					continue;
				}
				ignoredUnmatched.add(cur);
			}
			// Sorting by key name gives the saved file alphabetical order, independent of the
			// declaration order.
			TreeMap<String, SettingsKey<?, ?>> currentOrdered = new TreeMap<>();
			for (SettingsKey<?, ?> key : allKeys) {
				currentOrdered.put(key.key, key);
				docs.put(key.key, key.documentation);
			}
			LinkedHashMap<String, SettingsKey<?, ?>> acutalToWrite = new LinkedHashMap<>();
			for (Map.Entry<String, SettingsKey<?, ?>> entry : currentOrdered.entrySet()) {
				String defFromCode = defaultsWithoutEnv.get(entry.getKey());
				String state = entry.getValue().valueForMap();
				// Reads as (overridden from the environment and still equal to that value) or null
				// or equal to the code default. For example, a current "20" against the default
				// "10" is written, and a value taken unchanged from qdtp.* is not persisted.
				if (overridenByEnv.containsKey(entry.getKey())
						&& Objects.equals(overridenByEnv.get(entry.getKey()), state) || state == null
						|| state.equals(defFromCode)) {
					continue;
				}
				acutalToWrite.put(entry.getKey(), entry.getValue());
			}
			for (String entry : otherComments) {
				writePair(fOut, false, entry, null, ImmutableMap.of());
			}
			// The header that introduces the actual values is written only when an ignored block
			// comes before it.
			boolean markActual = false;
			if (!ignoredUnmatched.isEmpty()) {
				writePair(fOut, false, "#### the following keys were ignored, perhaps they are outdated or typos", null,
						docs);
				for (Map.Entry<String, String> entry : ignoredUnmatched) {
					writePair(fOut, false, entry.getKey(), entry.getValue(), docs);
				}
				// Two calls with a null key write two blank lines to separate the blocks.
				writePair(fOut, false, null, null, docs);
				writePair(fOut, false, null, null, docs);
				markActual = true;
			}
			if (!ignoredFromEnv.isEmpty()) {
				writePair(fOut, false,
						"#### the following keys were ignored because there were environment variable overrides (qdtp.$key) ",
						null, docs);
				for (Map.Entry<String, String> entry : ignoredFromEnv) {
					writePair(fOut, false, entry.getKey(), entry.getValue(), docs);
				}
				writePair(fOut, false, null, null, docs);
				writePair(fOut, false, null, null, docs);
				markActual = true;
			}
			if (markActual) {
				writePair(fOut, false,
						"#### the following keys are the keys that were not ignored and that differ from the default",
						null, docs);
			}
			// For example, "map.click.snap.pixels=20" is written, with any doc lines above it, and
			// is followed by the "#map.click.snap.pixels=…" variants read from the old file.
			for (Map.Entry<String, SettingsKey<?, ?>> entry : acutalToWrite.entrySet()) {
				Set<String> commentedOutVersions = commentedByKey.get(entry.getKey());
				writePair(fOut, false, entry.getKey(), entry.getValue().valueForMap(), docs);
				if (commentedOutVersions != null) {
					for (String line : commentedOutVersions) {
						writePair(fOut, false, line, null, ImmutableMap.of());
					}
				}
			}
			// Some commented-out variants belong to keys that are not written above; this block
			// lists them, so that none are lost.
			if (!acutalToWrite.keySet().containsAll(commentedByKey.keySet())) {
				writePair(fOut, false, null, null, docs);
				writePair(fOut, false, null, null, docs);
				writePair(fOut, false, "#### commented out that match a setting key", null, docs);
				for (Map.Entry<String, Collection<String>> entry : commentedByKey.asMap().entrySet()) {
					if (!acutalToWrite.keySet().contains(entry.getKey())) {
						for (String line : entry.getValue()) {
							writePair(fOut, false, line, null, ImmutableMap.of());
						}
					}
				}
			}
			// True when at least one key is at its default, null or taken from the environment.
			if (currentOrdered.size() > acutalToWrite.size()) {
				writePair(fOut, false, null, null, docs);
				writePair(fOut, false, null, null, docs);
				writePair(fOut, false,
						"#### application defaults, commented out so that they won't be read as custom settings after an update of the application which might change the default",
						null, docs);
				writePair(fOut, false,
						"#### (lines with single # are ignored but kept for reference, lines with double ## will be overwritten)",
						null, docs);
				for (Map.Entry<String, SettingsKey<?, ?>> entry : currentOrdered.entrySet()) {
					if (!acutalToWrite.keySet().contains(entry.getKey())) {
						// doublecomment adds the "## " prefix, as in "##
						// map.click.snap.pixels=10", so the next load skips these lines and
						// defaults that change in code take effect. When defForMap gives null,
						// writePair writes nothing for that key.
						writePair(fOut, true, entry.getKey(), entry.getValue().defForMap(), docs);
					}
				}
			}
			// Reached only when every write succeeded.
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
			errorInfo.add("    " + e.toString());
			errorInfo.add("    " + e.getStackTrace()[0].toString());
		}
	}

	/**
	 * Orders entries by key and then by their Integer value; when either entry is null, only the
	 * keys, taken through Nullsafe.mappedOrNull, are compared.
	 */
	static final Comparator<Map.Entry<String, Integer>> commentedBeforeSameUncommented = (left, right) -> {
		if (left != null && right != null) {
			int keyRes = Ordering.natural().compare(left.getKey(), right.getKey());
			if (keyRes != 0) {
				return keyRes;
			}
			return Ordering.natural().compare(left.getValue(), right.getValue());
		}
		return Ordering.natural()
				.compare(Nullsafe.mappedOrNull(left, Map.Entry::getKey), Nullsafe.mappedOrNull(right, Map.Entry::getKey));
	};

	/**
	 * A null key writes just a line feed. A non-comment key with a null value writes nothing at
	 * all. Doc lines, if any, are written as "### " lines only when there is a value, and the
	 * reader skips them because they start with "##".
	 */
	private void writePair(Writer fOut, boolean doublecomment, String key, String val, Map<String, List<String>> docs)
			throws IOException {
		if (key != null) {
			if (val == null && !key.startsWith("#")) {
				return;
			}
			if (val != null) {
				for (String doc : Nullsafe.iterable(docs.get(key))) {
					fOut.append("### ").append(doc).append(TourenplanerApp.LINEFEED);
				}
			}
			if (doublecomment) {
				fOut.append("## ");
			}
			fOut.append(key);
			if (val != null) {
				fOut.append("=");
				fOut.append(val);
			}
		}
		fOut.append(TourenplanerApp.LINEFEED);
	}

	/**
	 * The self type S lets documentation return the concrete key class for chaining. An instance
	 * can exist only inside a UserSettings, since the constructor appends it to that outer
	 * object's allKeys.
	 */
	protected abstract class SettingsKey<X, S extends SettingsKey<X, S>> {
		public final String key;
		protected X defVal;

		protected SettingsKey(String key, X defVal) {
			this.key = key;
			this.defVal = defVal;
			UserSettings.this.allKeys.add(this);
		}

		public abstract X get();

		/**
		 * Called with text from the file or the environment. The subclasses keep their previous
		 * value when the text cannot be parsed.
		 */
		protected abstract void consumeMapVal(String value);

		private List<String> documentation = null;

		@SuppressWarnings("unchecked")
		protected S documentation(String text) {
			// Blank or null text is ignored, so the list stays null for keys without any
			// documentation.
			if (Nullsafe.hasText(text)) {
				if (documentation == null) {
					documentation = new ArrayList<>(1);
				}
				documentation.add(text);
			}
			return (S) this;
		}

		protected String valueForMap() {
			return valueForMap(get());
		}

		/**
		 * "" + value turns a null into the text "null"; StringKey overrides this so that null
		 * stays null, which lets snapshot and writePair skip it.
		 */
		protected String valueForMap(X defOrVal) {
			return "" + defOrVal;
		}

		protected String defForMap() {
			return valueForMap(defVal);
		}

		/**
		 * Produces the line this key would get in the saved file, without doc lines and with the
		 * line feed trimmed off. For a StringKey holding null, the result is "".
		 */
		public String fileRepresentation() {
			StringWriter sw = new StringWriter();
			try {
				UserSettings.this.writePair(sw, false, key, valueForMap(), ImmutableMap.of());
			} catch (IOException e) {
				e.printStackTrace();
			}
			return sw.toString().trim();
		}

		@Override
		public String toString() {
			// Shows the raw default, so a null String default appears as "null".
			return key + "=" + valueForMap() + " (default:" + defVal + ")";
		}
	}

	public class StringKey extends SettingsKey<String, StringKey> {
		private String val;

		public StringKey(String key, String defVal) {
			super(key, defVal);
			val = defVal;
		}

		@Override
		public String get() {
			return val;
		}

		public void set(String to) {
			val = to;
		}

		/**
		 * Takes the text as it is, with no check; an empty value from "key=" sets the empty
		 * string, not null.
		 */
		@Override
		protected void consumeMapVal(String s) {
			val = s;
		}

		@Override
		protected String valueForMap(String defOrVal) {
			return defOrVal;
		}
	}

	/**
	 * The default is boxed into defVal for the base class and also kept unboxed in val, which
	 * holds the live value.
	 */
	public class LongKey extends SettingsKey<Long, LongKey> {
		private long val;

		public LongKey(String key, long defVal) {
			super(key, defVal);
			val = defVal;
		}

		@Override
		public Long get() {
			return val;
		}

		public long getLong() {
			return val;
		}

		/**
		 * Narrows by dropping the high 32 bits; values beyond the int range change, as the
		 * Long.MAX_VALUE default shows, which yields -1.
		 */
		public int getInt() {
			return (int) val;
		}

		public void set(long to) {
			val = to;
		}

		/**
		 * Text that does not parse, including an empty value, is logged, and the previous value
		 * stays in place.
		 */
		@Override
		protected void consumeMapVal(String s) {
			try {
				val = Long.parseLong(s);
			} catch (NumberFormatException e) {
				UserSettings.LOG.error("failed to parse long {}={}", key, s);
			}
		}
	}

	public class DoubleKey extends SettingsKey<Double, DoubleKey> {
		private double val;

		public DoubleKey(String key, double defVal) {
			super(key, defVal);
			val = defVal;
		}

		@Override
		public Double get() {
			return val;
		}

		public double getDouble() {
			return val;
		}

		/**
		 * Unboxing means a null argument throws NullPointerException.
		 */
		public void set(Double to) {
			val = to;
		}

		public void set(double to) {
			val = to;
		}

		/**
		 * A parse failure is logged, and the earlier value, default or read from the file, is
		 * kept.
		 */
		@Override
		protected void consumeMapVal(String s) {
			try {
				val = Double.parseDouble(s);
			} catch (NumberFormatException e) {
				UserSettings.LOG.error("failed to parse double {}={}", key, s);
			}
		}
	}

	public class BooleanKey extends SettingsKey<Boolean, BooleanKey> {
		private boolean val;

		/**
		 * Takes a Boolean and unboxes it into val, so a null default would throw
		 * NullPointerException.
		 */
		public BooleanKey(String key, Boolean defVal) {
			super(key, defVal);
			val = defVal;
		}

		@Override
		public Boolean get() {
			return val;
		}

		public boolean getBoolean() {
			return val;
		}

		public void set(boolean to) {
			val = to;
		}

		/**
		 * Flips the value and returns the new state, for example false becomes true and true is
		 * returned.
		 */
		public boolean invert() {
			val = !val;
			return val;
		}

		/**
		 * Accepts exactly "true" or "false" (case-sensitive), or digits. "0" gives false and "2"
		 * gives true. "TRUE" and "-1" only log an error, and blank text leaves the value
		 * unchanged.
		 */
		@Override
		protected void consumeMapVal(String s) {
			if (!Nullsafe.hasText(s)) {
				return;
			}
			if (s.equals("true")) {
				val = true;
				return;
			}
			if (s.equals("false")) {
				val = false;
				return;
			}
			// numerical values: anything but 0 is true
			if (Pattern.compile("\\d+").matcher(s).matches()) {
				try {
					long parseLong = Long.parseLong(s);
					val = parseLong != 0L;
					return;
				} catch (NumberFormatException e) {
					UserSettings.LOG.error("failed to parse numerical boolean {}={}", key, s);
					return;
				}
			}
			UserSettings.LOG.error("failed to parse boolean {}={}", key, s);
		}
	}

	public class DijkstraModeKey extends LongKey {
		private DijkstraEngine.DjkMode mode;

		public DijkstraModeKey(String key, long defVal) {
			// LongKey's constructor assigns its field directly instead of calling set, so the
			// following set(defVal) is what first fills mode.
			super(key, defVal);
			set(defVal);
		}

		public DijkstraEngine.DjkMode getMode() {
			return mode;
		}

		/**
		 * Every change of the number goes through here, so mode always follows the stored long.
		 */
		@Override
		public void set(long to) {
			mode = DijkstraEngine.DjkMode.parse(Long.valueOf(to));
			super.set(to);
		}

		/**
		 * Lets LongKey parse the text, then recomputes mode from the resulting number; after a
		 * parse failure that number is the previous one.
		 */
		@Override
		protected void consumeMapVal(String s) {
			super.consumeMapVal(s);
			set(getLong());
		}
	}

	/**
	 * Example: the value "A4|150" with idx 1 gives "150", which is parsed to 150.0. An element
	 * that fails OtherUtils.isValid, or text that is not a number, gives 0.0.
	 */
	public static double getDoubleFromStringArray(StringKey key, int idx) {
		String value = getStringFromStringArray(key, idx);
		try {
			if (!OtherUtils.isValid(value)) {
				return 0.0;
			}
			return Double.parseDouble(value);
		} catch (NumberFormatException e) {
			return 0.0;
		}
	}

	/** Liefert das idx-te Element eines mit '|' getrennten Wertes, oder den ganzen Wert ohne '|' */
	public static String getStringFromStringArray(StringKey key, int idx) {
		String valueString = key.get();
		if (OtherUtils.isValid(valueString)) {
			// A value without '|' is returned whole for any idx, including negative or large ones.
			if (!valueString.contains("|")) {
				return valueString;
			}
			// String.split drops trailing empty strings, so "a||" splits to ["a"] and idx 1 yields
			// "". An index outside the array also yields "".
			String[] values = valueString.split("\\|");
			if (idx >= 0 && idx < values.length) {
				return values[idx];
			}
		}
		return "";
	}
}
