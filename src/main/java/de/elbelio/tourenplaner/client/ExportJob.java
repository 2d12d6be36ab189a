/*
 * Writes tour days to disk in several formats, one file per day and format, after preparing and
 * optionally clearing the target folders. run prepares the folders on the calling thread, then
 * schedules one task per day and format on a new ForkJoinPool and returns without waiting.
 * Progress and errors come back only through UiCallbacks. Sequential formats run one after another
 * inside a single pool task, while the rest run in parallel. A worker that meets an existing file
 * blocks on an overwrite question answered on the Swing event thread, and simulateFullClear counts
 * in advance the files a full clear looks at.
 */
package de.elbelio.tourenplaner.client;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.util.concurrent.SettableFuture;

import de.elbelio.tourenplaner.client.gui.GMMImagePrinter;
import de.elbelio.tourenplaner.client.gui.RoadbookMapOptionDialog;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.util.Nullsafe;
import de.elbelio.tourenplaner.common.util.QDSwing;
import de.elbelio.tourenplaner.tools.CRSTool;
import de.elbelio.tourenplaner.tools.FitExport;
import de.elbelio.tourenplaner.tools.GPXTool;
import de.elbelio.tourenplaner.tools.KMLTool;
import de.elbelio.tourenplaner.tools.PdfExport;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class ExportJob implements Runnable {
	final File rootdir;
	final String subDirName;
	final String sharedPrefix;
	private final String singleName;
	final List<Map.Entry<Day, String>> days;
	/**
	 * This is the total task count, days times formats, and it serves as the denominator of the
	 * progress fraction.
	 */
	private final int elements;
	final List<Format> formats;
	final boolean overwrite;
	final boolean fullClear;
	final boolean subForTour;
	final boolean subForFormat;
	final boolean allSameDay;
	final Date startTime;
	final int reducePointsTo;
	final Long speed;
	private final boolean joinVariants;
	private final boolean andOpen;
	private final UiCallbacks uiCallbacks;

	public ExportJob(File rootdir, String baseName, String sharedPrefix,
			String singleName,
			List<Map.Entry<Day, String>> days,
			List<Format> formats, boolean overwrite, boolean fullClear,
			boolean subForTour, boolean subForFormat,
			boolean allSameDay, Date startTime, Integer reducePointsTo,
			Long speed, boolean joinVariants, boolean andOpen,
			UiCallbacks oneForDone) {
		this.rootdir = rootdir;
		this.subDirName = Nullsafe.string(baseName);
		this.sharedPrefix = Nullsafe.string(sharedPrefix);
		this.singleName = Nullsafe.string(singleName);
		this.days = days;
		this.formats = formats;
		this.overwrite = overwrite;
		this.fullClear = fullClear;
		this.subForTour = subForTour;
		this.subForFormat = subForFormat;
		this.allSameDay = allSameDay;
		this.startTime = startTime;
		// A null limit means no point reduction and is stored as Integer.MAX_VALUE.
		this.reducePointsTo = reducePointsTo == null ? Integer.MAX_VALUE : reducePointsTo;
		this.speed = speed;
		this.joinVariants = joinVariants;
		this.andOpen = andOpen;
		this.uiCallbacks = oneForDone;
		this.elements = days.size() * formats.size();
	}


	public static interface UiCallbacks {
		/**
		 * Called from the worker threads after each finished export
		 * with the fraction of exports done so far.
		 * @param percentage fraction done, between 0 and 1
		 */
		void progressOneForDone(float percentage);
		
		/**
		 * Receives localized messages for failed deletes, folder creations and writes. It is
		 * called both from run's calling thread and from pool workers.
		 */
		void addError(String errordisplay);
	}

	/**
	 * Each constant pairs a file ending, which also names its format subfolder, with the method
	 * that writes one day. roadbook, profile and map all share "pdf" and therefore one folder, and
	 * they differ by file-name suffix. Only pngmap is sequential, so its per-day dialogs appear
	 * one at a time.
	 */
	public static enum Format {
		// folder, sequentialExport
		gpx("gpx", (job, day, name, folder, cal) -> job.gpxWriteDay(day, name, folder, cal)),
		tcx("tcx", (job, day, name, folder, cal) -> job.tcxWriteDay(day, name, folder, cal)), 
		fit("fit", (job, day, name, folder, cal) -> job.fitWriteDay(day, name, folder, cal)),
		kml("kml", (job, day, name, folder, cal) -> job.kmlWriteDay(day, name, folder, cal)),
		roadbook("pdf", (job, day, name, folder, cal) -> job.roadbookWriteDay(day, name, folder, cal)),
		profile("pdf", (job, day, name, folder, cal) -> job.profileWriteDay(day, name, folder, cal)),
		map("pdf", (job, day, name, folder, cal) -> job.mapWriteDay(day, name, folder, cal)),
		pngmap("png", true, (job, day, name, folder, cal) -> job.pngmapWriteDay(day, name, folder, cal));

		public final boolean sequential;
		public final String formatEnding;
		private final DayWrite exporter;

		Format(String foldername, DayWrite exporter) {
			this(foldername, false, exporter);
		}

		Format(String foldername, boolean sequentialExport, DayWrite exporter) {
			this.sequential = sequentialExport;
			this.formatEnding = foldername;
			this.exporter = exporter;
		}
		/**
		 * The job is passed in so that the enum constants can call its package-private writers.
		 */
		interface DayWrite {
			void write(ExportJob job, Day day, String dayname, File folder, GregorianCalendar cal);
		}
	}

	
	/**
	 * All worker tasks share this counter; each task that completes normally adds one.
	 */
	private final AtomicInteger done = new AtomicInteger(0);
	/**
	 * Holds the distinct endings of all formats: six in total, because the three PDF formats
	 * collapse into one.
	 */
	public static ImmutableSet<String> allEndings = ImmutableSet.copyOf(Arrays.stream(Format.values()).map(f -> f.formatEnding).collect(Collectors.toSet()));
	
	/**
	 * @return the number of files that would be deleted with "full clear" today, 
	 * including all output files, all files in intermediate results folders, and
	 * non-file objects that prevent folders from being created.
	 */
	public static int simulateFullClear(File rootDir, String baseName, String sharedPrefix, List<ExportJob.Format> formats, boolean subForTour, boolean subForFormat) {
		// Counts in the places where run deletes under fullClear: a non-directory blocking the
		// tour or format folder, files directly in the tour folder, files in each format folder,
		// or, without subfolders, files with a matching ending.
		int ret = 0;
		File tourFolder = rootDir;
		if (subForTour) {
			tourFolder = new File(tourFolder, baseName);
			if (tourFolder.exists() && !tourFolder.isDirectory()) {
				ret++;
			}
			if (tourFolder.isDirectory()) {
				for (File file: Nullsafe.iterable(tourFolder.listFiles())) {
					if (file.isFile()) {
						ret++;
					}
				}
			}
		}
		Set<String> selectedEndings = formats.stream().map(f -> f.formatEnding).collect(Collectors.toSet());
		// Inside a tour subfolder every known ending is considered, but directly in the root only
		// the selected ones are.
		for (String formatEnding: (tourFolder == rootDir ? selectedEndings: allEndings)) {
			if (subForFormat) {
				File folder = tourFolder;
				folder = new File(folder, formatEnding);
				if (folder.exists()) {
					if (!folder.isDirectory()) {
						ret++;
						// A blocking non-directory counts once, and there is no folder behind it
						// to look into.
						continue;
					}
					for (File file: Nullsafe.iterable(folder.listFiles())) {
						if (file.isFile()) {
							ret++;
						}
					}
				}	
			} else if (tourFolder != rootDir) {
				for (File file: Nullsafe.iterable(tourFolder.listFiles())) {
					if (file.isFile() && file.getName().endsWith("."+formatEnding)) {
						ret++;
					}
				}
			} else if (Nullsafe.hasText(sharedPrefix)) {
				for (File file: Nullsafe.iterable(rootDir.listFiles())) {
					if (file.isFile() && file.getName().endsWith("."+formatEnding) && file.getName().startsWith(sharedPrefix)) {
						ret++;
					}
				}
				
			}
		}
		return ret;
	}
	
	@Override
	public void run() {
		// Folders are prepared synchronously before any task is scheduled, so every task finds its
		// folder already created.
		File tourFolder = this.rootdir;
		if (subForTour) {
			tourFolder = new File(tourFolder, subDirName);
			// A plain file in place of the tour folder is deleted only when overwrite or fullClear
			// is set; otherwise it stays and no folder is made.
			if (tourFolder.exists() && !tourFolder.isDirectory() &&
					(overwrite || fullClear)) {
				observeSuccessDelete(tourFolder);
			}
			if (!tourFolder.exists()) {
				observeSuccessCreate(tourFolder, File::mkdirs);
			} else {
				if (fullClear) {
					for (File file: Nullsafe.iterable(tourFolder.listFiles())) {
						if (file.isFile()) {
							observeSuccessDelete(file);
						}
					}
				}				
			}
		}
		Set<String> selectedEndings = formats.stream().map(f -> f.formatEnding).collect(Collectors.toSet());
		for (String formatEnding: (tourFolder == this.rootdir ? selectedEndings: allEndings)) {
			File folder = tourFolder;
			if (subForFormat) {
				folder = new File(folder, formatEnding);
				if (folder.exists() && !folder.isDirectory() &&
						(overwrite || fullClear)) {
					observeSuccessDelete(folder);
				}
				// Folders are created only for selected endings. An existing folder is emptied by
				// fullClear even when its ending is not selected.
				if (!folder.exists() && selectedEndings.contains(formatEnding)) {
					observeSuccessCreate(folder, File::mkdirs);
				} else {
					if (fullClear) {
						for (File file: Nullsafe.iterable(folder.listFiles())) {
							if (file.isFile()) {
								observeSuccessDelete(file);
							}
						}
					}				
				}
			} else if (fullClear) {
				if (tourFolder != this.rootdir) {
					for (File file: Nullsafe.iterable(tourFolder.listFiles())) {
						if (file.isFile() && file.getName().endsWith("."+formatEnding)) {
							observeSuccessDelete(file);
						}
					}
				} else if (Nullsafe.hasText(sharedPrefix)) {
					for (File file: Nullsafe.iterable(this.rootdir.listFiles())) {
						if (file.isFile() && file.getName().endsWith("."+formatEnding) && file.getName().startsWith(sharedPrefix)) {
							observeSuccessDelete(file);
						}
					}
					
				}
			}
			if (!folder.exists() && selectedEndings.contains(formatEnding)) {
				observeSuccessCreate(folder, File::mkdirs);
			}
		}
		
		// Title day numbers drive the dates as soon as any day carries one, unless all days use
		// the start date.
		final boolean useDayFromTitle = !allSameDay && days.stream().anyMatch(d -> d.getKey().getShortDayFromTitle() != null);
		
		
		final ForkJoinPool forkJoinPool = new ForkJoinPool();
		Multimap<ExportJob.Format, Runnable> sequentialFormats = LinkedHashMultimap.create();
		List<Runnable> nonSequentialTasks = Lists.newArrayList();
		for (Map.Entry<Day, String> dayEntry: days) {
			final Day day = dayEntry.getKey();
			final String name;
			// singleName replaces the entry's name only when exactly one day is exported;
			// sharedPrefix is put in front of either name.
			if (days.size() == 1 && Nullsafe.hasText(singleName)) {
				name = Nullsafe.string(sharedPrefix) + singleName;
			} else {
				name = Nullsafe.string(sharedPrefix) + dayEntry.getValue();
			}
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(startTime);
			// maxFromTitle restarts at 0 for each day, so a day without a title key gets the start
			// date, while a key numbered 3 moves the date two days on. Without title keys, the
			// offset is the day's position in the tour minus one.
			int maxFromTitle = 0;
			if (!allSameDay) {
				if (useDayFromTitle) {
					Day.ShortDayKey shortDayFromTitle = day.getShortDayFromTitle();
					int dayOffset = shortDayFromTitle == null ? maxFromTitle : shortDayFromTitle.number -1 ;
					maxFromTitle = Math.max(maxFromTitle, dayOffset);
					cal.add(Calendar.DAY_OF_MONTH, dayOffset);
				} else {
					cal.add(Calendar.DAY_OF_MONTH, day.getDayInTour() -1);
				}
			}
			for (ExportJob.Format format: formats) {
				File finalTourFolder = tourFolder;
				// Each task writes one file and then increments the shared counter. For example, 3
				// days and 2 formats make elements 6, so the sixth finished task reports 1.0 and,
				// with andOpen, opens the tour or root folder on the event thread. A task whose
				// writer throws never reaches the counter.
				Runnable r = () -> {
				File folder = finalTourFolder;
				if (subForFormat) {
					folder = new File(folder, format.formatEnding);
				}
				format.exporter.write(this, day, name, folder, cal);
				int done = this.done.incrementAndGet();
				final float updateProgress = ((float) done) / this.elements;
				uiCallbacks.progressOneForDone(updateProgress);
				if (updateProgress >= 1 && andOpen && Desktop.isDesktopSupported()) {
					SwingUtilities.invokeLater(() -> {
						try {
							Desktop.getDesktop().open(finalTourFolder);
						} catch (IOException e) {
							throw new RuntimeException(e);
						}
					});		
				}
				};
				// LinkedHashMultimap keeps insertion order, so sequential tasks run grouped by
				// format and, within one format, in day order.
				if (format.sequential) {
					sequentialFormats.put(format, r);
				} else {
					nonSequentialTasks.add(r);
				}
			}
		}
		if (!sequentialFormats.isEmpty()) {
			// All sequential tasks share one pool task and so never overlap each other, though
			// they can overlap the parallel tasks.
			forkJoinPool.execute(() -> {
				for(Collection<Runnable> days : sequentialFormats.asMap().values()) {
					for(Runnable d : days) {
						d.run();
					}
				}
			});
		}
		// The pool is never awaited; completion is only visible through the progress callback.
		for(Runnable r: nonSequentialTasks) {
			forkJoinPool.execute(r);			
		}
	}


	/**
	 * Reports a failed delete to the UI and returns the outcome, which every caller ignores before
	 * carrying on.
	 */
	private boolean observeSuccessDelete(File file) {
		boolean deleted = file.delete();
		if (!deleted) {
			uiCallbacks.addError(TPStrings.get("EXPORTUI_FAIL_DELETE_x", file));
		}
		return deleted;
	}


	private boolean observeSuccessCreate(File file, Function<File, Boolean> verb) {
		// A null or false result from the creating function counts as a failure.
		boolean done = Boolean.TRUE == verb.apply(file);
		if (!done) {
			uiCallbacks.addError(TPStrings.get("EXPORTUI_FAIL_CREATE_x", file));
		}
		return done;
	}

	
	/**
	 * This is set when the user picks the third answer; after that, each later question for this
	 * job is answered yes without a dialog. It is only read and written inside queued event-thread
	 * tasks.
	 */
	boolean overwriteAll = false;
	
	/**
	 * Pending overwrite questions; only touched on the EDT, so the
	 * questions are shown one after another.
	 */
	private Queue<Runnable> writeCheckQueue = new ArrayDeque<>();
	
	/**
	 * Returns true when the file must not be written. A missing file never blocks, and with
	 * overwrite the file is deleted without asking. Otherwise the worker posts a question to the
	 * event thread and blocks until it is answered.
	 */
	private boolean checkBlockedByExisting(final File file) {
		if (!file.exists()) {
			return false;
		}
		if (overwrite) {
			observeSuccessDelete(file);
			return false;
		}
		final SettableFuture<Boolean> overwriteThis = SettableFuture.create();
		SwingUtilities.invokeLater(() -> {
			// Questions from parallel workers are chained: a newly queued one starts at once only
			// if the queue was empty, and each answered question removes itself and starts the
			// next. This holds even while a modal dialog's event loop handles further posts, so
			// only one dialog shows at a time.
			boolean queueWasEmpty = writeCheckQueue.isEmpty();
			writeCheckQueue.add((Runnable) () -> {
					if (overwriteAll) {
						overwriteThis.set(true);
					} else {
						int selectedOrAbort = JOptionPane.showOptionDialog(
								TourenplanerApp.getMainWnd(),
								file + "\n"
								+ TPStrings.get("QUESTION_REPLACEFILE"),
								TPStrings.get("COMMON_MSGBOX_TITLE"),
								JOptionPane.DEFAULT_OPTION,
								JOptionPane.QUESTION_MESSAGE,
								TourenplanerApp.getImageIcon("help2_48.png"),
								QDSwing.dialogOptionButtons("OPTION_YES","OPTION_NO", "OPTION_ALL"),
								null);
						if (selectedOrAbort == JOptionPane.YES_OPTION) {
							overwriteThis.set(true);
						} else if (selectedOrAbort == 2) {
							overwriteAll = true;
							overwriteThis.set(true);
						} else {
							overwriteThis.set(false);
						}
					}
					writeCheckQueue.remove();
					Runnable peek = writeCheckQueue.peek();
					if (peek != null) {
						peek.run();
					}
			});
			if (queueWasEmpty) {
				Runnable peek = writeCheckQueue.peek();
				if (peek != null) {
					peek.run();
				}
			}
		});
		// An interrupted or failed wait also counts as blocked.
		try {
			Boolean allowOverwrite = overwriteThis.get();
			return !allowOverwrite;
		} catch (InterruptedException | ExecutionException e) {
			e.printStackTrace();
			return true;
		}
	}

	void gpxWriteDay(Day day, String dayname, File folder, GregorianCalendar cal) {
		File file = new File(folder, dayname + ".gpx");
		if (checkBlockedByExisting(file)) {
			return;
		}
		try {
			GPXTool.perThread.mainOrLocal().writeTourGPX(day, file, reducePointsTo, speed, cal, dayname);
		} catch (Exception e) {
			e.printStackTrace();
			// The reported path is relative to rootdir; for example, root /out and file
			// /out/gpx/T1.gpx show "/gpx/T1.gpx".
			uiCallbacks.addError(TPStrings.get("EXPORTUI_FAIL_WRITE_x_y",
					file.getAbsolutePath().substring(rootdir.getAbsolutePath().length()),
					e.getLocalizedMessage()));
		}
	}

	void tcxWriteDay(Day day, String dayname, File folder, GregorianCalendar cal) {
		File file = new File(folder, dayname + ".tcx");
		if (checkBlockedByExisting(file)) {
			return;
		}
		try {
			CRSTool.perThread.mainOrLocal().writeDayCRS(day.tour, day, file, reducePointsTo, speed, cal, dayname, true);
		} catch (IOException e) {
			e.printStackTrace();
			uiCallbacks.addError(TPStrings.get("EXPORTUI_FAIL_WRITE_x_y",
					file.getAbsolutePath().substring(rootdir.getAbsolutePath().length()),
					e.getLocalizedMessage()));
		}
	}

	void fitWriteDay(Day day, String dayname, File folder, GregorianCalendar cal) {
		File file = new File(folder, dayname + ".fit");
		if (checkBlockedByExisting(file)) {
			return;
		}
		// The FIT writer's auto-prefix is enabled only when no shared prefix was given.
		new FitExport().withDatetime(cal).withAutoprefix(!Nullsafe.hasText(sharedPrefix)).withTitle(dayname).writeDayFile(day, file);
	}

	void kmlWriteDay(Day day, String dayname, File folder, GregorianCalendar cal) {
		// This writer makes no overwrite check, and FileOutputStream truncates any existing file;
		// the name also carries a fixed prefix.
		File file = new File(folder, "elbelio_" + dayname + ".kml");
		try {
			KMLTool.writeDayKML(day.tour, day, new FileOutputStream(file), null, null);
		} catch (Exception e) {
			e.printStackTrace();
			uiCallbacks.addError(TPStrings.get("EXPORTUI_FAIL_WRITE_x_y",
					file.getAbsolutePath().substring(rootdir.getAbsolutePath().length()),
					e.getLocalizedMessage()));
		}
	}

	void roadbookWriteDay(Day day, String dayname, File folder, GregorianCalendar cal) {
		File file = new File(folder, dayname + ".pdf");
		if (checkBlockedByExisting(file)) {
			return;
		}
		// The enforcer collects tile-loading failures, and the finally block shows its notice even
		// when the PDF write throws.
		GMMImagePrinter.NotificationDialogTileLoadEnforcer enforcer = new GMMImagePrinter.NotificationDialogTileLoadEnforcer();
		try {
			PdfExport.perThread.mainOrLocal().saveToPDF(file, day, enforcer, joinVariants, joinVariants);
		} catch (Exception e) {
			e.printStackTrace();
			uiCallbacks.addError(TPStrings.get("EXPORTUI_FAIL_WRITE_x_y",
					file.getAbsolutePath().substring(rootdir.getAbsolutePath().length()),
					e.getLocalizedMessage()));
		} finally {
			enforcer.showNotificationIfSomeFailed(TourenplanerApp.getMainWnd());
		}
	}

	void profileWriteDay(Day day, String dayname, File folder, GregorianCalendar cal) {
		// The "_Profil" suffix keeps this file apart from the roadbook PDF in the shared pdf
		// folder.
		File file = new File(folder, dayname + "_Profil.pdf");
		if (checkBlockedByExisting(file)) {
			return;
		}
		PdfExport.perThread.mainOrLocal().saveProfileToPDF(file.getAbsolutePath(), day.tour, day);
	}

	void mapWriteDay(Day day, String dayname, File folder, GregorianCalendar cal) {
		File file = new File(folder, dayname + "_Karte.pdf");
		if (checkBlockedByExisting(file)) {
			return;
		}
		// The page orientation comes from the user setting and is narrowed to int.
		PdfExport.perThread.mainOrLocal().saveMapToPDF(file.getAbsolutePath(), day.tour, day, (int) UserSettings.getInstance().key_PRINTMAP_PAGEORIENTATION.getLong());
	}
	
	void pngmapWriteDay(Day day, String dayname, File folder, GregorianCalendar cal) {
		// No overwrite check is made here either.
		File file = new File(folder, dayname + "_Karte.png");
		final SettableFuture<RoadbookMapOptionDialog> outcome = SettableFuture.create();
		// The size dialog is built and shown on the event thread while this worker waits on
		// outcome, which is set only after setVisible returns.
		SwingUtilities.invokeLater(() -> {
			RoadbookMapOptionDialog sizedialog = new RoadbookMapOptionDialog(TourenplanerApp.getMainWnd(), day, null);
			sizedialog.setTitle(dayname);
			sizedialog.initFromDaySplitSettings(day.getSplitSettings());
			sizedialog.setResizable(true);
			sizedialog.pack();
			sizedialog.center();
			sizedialog.setVisible(true);
			outcome.set(sizedialog);
		});
		try {
			RoadbookMapOptionDialog sizedialog = outcome.get();
			// A cancelled dialog writes nothing and reports no error.
			if (sizedialog.cancelled) {
				return;
			}
			String filename = file.getAbsolutePath();
			try {
				PdfExport.perThread.mainOrLocal().saveMapToRoadbookPDF(filename, null, day,
						sizedialog.countSplits,
						sizedialog.splitLengths,
						sizedialog.iWidth,
						sizedialog.iHeight,
						sizedialog.pageorientation);		
			} catch (Exception e) {
				e.printStackTrace();
				uiCallbacks.addError(TPStrings.get("EXPORTUI_FAIL_WRITE_x_y",
						file.getAbsolutePath().substring(rootdir.getAbsolutePath().length()),
						e.getLocalizedMessage()));
			}
			
		} catch (InterruptedException | ExecutionException e) {
			// An interrupted wait is only printed and is not reported to the UI.
			e.printStackTrace();
		}
	}
}
