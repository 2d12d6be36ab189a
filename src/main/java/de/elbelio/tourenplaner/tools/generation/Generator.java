package de.elbelio.tourenplaner.tools.generation;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Abstrakte Klasse für Generatoren
 */
public abstract class Generator {
    protected final long timeLimit; // Zeitlimit für alle Operationen
    protected final double updateFraction; // Welcher Prozentsatz von bereits
					   // bestehenden Tasks upgedatet
					   // werden soll
    protected long allTasksCount = 0;
    protected final Generation generation;

    protected List<GenerationTask> newGenerationTasks = null; // Liste der
							      // Operationen,
							      // bei denen die
							      // Quelldatei neu
							      // generiert
							      // werden muss
    protected List<GenerationTask> updateGenerationTasks = null; // Liste der
								 // Operationen,
								 // bei denen die
								 // Quelldatei
								 // bereits
								 // existiert

    /**
     *
     * @param timeLimit
     *            : Begrenzung der Laufzeit in Sekunden
     * @param updateFraction
     *            : Werte von 0.0 (keine Neugenerierung bei vorhandenen Dateien)
     *            bis 1.0 (alles wird neu generiert).
     *            <p>
     *            Es werden immer zuerst die noch nicht erzeugten Operationen
     *            ausgeführt. Falls dann noch Zeit bleibt, nur dann werden auch
     *            entsprechend Operationen mit bereits vorhandenen Dateien erneut
     *            erzeugt.
     */
    public Generator(long timeLimit, double updateFraction,
	    Generation generation) {
	// Seconds become milliseconds here; for example 600 gives 600000. Every later limit and log
	// value is in ms.
	this.timeLimit = timeLimit * 1000L;
	this.updateFraction = updateFraction;
	this.generation = generation;
    }

    /**
     * Main Routine
     */
    public boolean run() {
	boolean rc = true;

	// Must come first, because it fills both task lists that the two phases below use and then
	// clear.
	getGenerationTasks();

	long start = System.currentTimeMillis();
	generation.log("Starte Neu-Generierung " + this.getClass().getName()
		+ " : Limit: " + timeLimit + " , "
		+ newGenerationTasks.size() + " Tasks");
	rc &= runGeneration(newGenerationTasks, timeLimit);
	newGenerationTasks.clear();
	newGenerationTasks = null;
	// New tasks run first, and the update phase only gets the time they left over, which can be
	// negative.
	long timeused = System.currentTimeMillis() - start;
	generation.logParagraph();
	generation.log("Starte Update-Generierung "
		+ this.getClass().getName() + " : Limit: "
		+ (timeLimit - timeused) + " , " + updateGenerationTasks.size()
		+ " Tasks  (" + updateFraction + " / " + allTasksCount + ")");
	// A negative remaining limit makes runGeneration run no task at all.
	rc &= runGeneration(updateGenerationTasks, timeLimit - timeused);
	generation.log("Ende Update-Generierung " + this.getClass().getName());
	updateGenerationTasks.clear();
	updateGenerationTasks = null;
	generation.logParagraph();

	return rc;
    }

    /**
     * Generationstasks ausführen, bis das Zeitlimit (ms) abgelaufen ist
     */
    public boolean runGeneration(List<GenerationTask> tasks, long timeLimit) {
	boolean rc = true;
	String outputDir = getOutputBaseDir();
	long start = System.currentTimeMillis();
	boolean bExpired = false;
	// The limit is checked only after each task, so a started task always finishes and the total
	// can exceed the limit by one task. With a limit of 0 or more, at least one task runs.
	if (timeLimit < 0)
	    bExpired = true;
	for (int i = 0; i < tasks.size() && !bExpired; i++) {
	    GenerationTask task = tasks.get(i);
	    generation.log("Generiere " + i + ": " + task.getName());
	    // A failed task turns the result false but does not stop the loop.
	    rc &= task.generate(outputDir);
	    long current = System.currentTimeMillis();
	    if (current - start > timeLimit) {
		bExpired = true;
	    }
	}

	if (bExpired) {
	    generation.log("Abbruch wg. Zeitablauf ");
	}
	return rc;
    }

    /**
     * Alle GeneratorTasks bestimmen
     */
    abstract List<GenerationTask> getAllGenerationTasks();

    /**
     * Name des Basisoutputverzeichnisses
     *
     */
    abstract String getOutputBaseDir();

    /**
     * Aus Liste aller möglichen Tasks diejenigen heraussuchen, die ausgeführt
     * werden sollen.
     */
    protected void getGenerationTasks() {
	Random rnd = new Random();
	// Subclasses may create the directory here, and it is called again at the start of each
	// runGeneration.
	String outputDir = getOutputBaseDir();
	newGenerationTasks = new ArrayList<>();
	updateGenerationTasks = new ArrayList<>();
	List<GenerationTask> alltasks = getAllGenerationTasks();

	for (GenerationTask task : alltasks) {
	    if (task.targetFileExists(outputDir)) {
		// Each task with an existing file is picked with probability updateFraction. The small
		// offset keeps 0.0 from ever picking one, even if nextDouble returns 0.0; with 1.0 every
		// task is picked.
		if (rnd.nextDouble() + 0.00000001 <= updateFraction) {
		    updateGenerationTasks.add(task);
		}
	    } else {
		newGenerationTasks.add(task);
	    }
	}
	// Counts the tasks whose target file already exists, whether picked or not: 120 tasks with 20
	// new ones give 100.
	allTasksCount = alltasks.size() - newGenerationTasks.size();
    }

    /**
     * Hole aus den Properties den int-Wert oder gib den uebergebenen Defaultwert
     * zurück
     */
    protected int getIntValueFromProperties(String key, int defaultValue) {
	return getIntValueFromProperties(generation, key, defaultValue);
    }

    protected static int getIntValueFromProperties(Generation generation,
	    String key, int defaultValue) {
	// A missing or non-integer value silently yields defaultValue.
	int rc = defaultValue;
	String s = generation.getProperty(key);
	if (s != null) {
	    try {
		int val = Integer.parseInt(s);
		rc = val;
	    } catch (Exception e) {
	    }
	}
	return rc;
    }

    /**
     * Hole aus den Properties den boolschen-Wert oder gib den uebergebenen
     * Defaultwert zurück
     */
    protected boolean getBooleanValueFromProperties(String key,
	    boolean defaultValue) {
	return getBooleanValueFromProperties(generation, key, defaultValue);
    }

    protected static boolean getBooleanValueFromProperties(
	    Generation generation, String key, boolean defaultValue) {
	boolean rc = defaultValue;
	String s = generation.getProperty(key);
	// An empty or missing value keeps the default. Anything other than true or false, in any case,
	// is reported on stdout and also keeps the default.
	if (s != null && s.length() > 0) {
	    if ("true".equalsIgnoreCase(s)) {
		rc = true;
	    } else if ("false".equalsIgnoreCase(s)) {
		rc = false;
	    } else {
		System.out.println("Cannot recognize boolean Property: " + key
			+ " , " + s);
	    }
	}
	return rc;
    }

    /** fuer Attributwerte in den erzeugten XML-Dateien; ein fehlender Name bleibt "null" */
    protected static String escapeXml(String s) {
	// The ampersand is replaced first so the entities added afterwards are not escaped again.
	return String.valueOf(s).replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
