/*
 * Shows file and directory chooser dialogs. It prefers the LWJGL native file dialog when a stored
 * user-setting pattern matches this JVM's bit width and OS name, and falls back to a Swing
 * JFileChooser otherwise. Every public static entry point goes through fileDialog, which asks the
 * lazily created shared FileDialogSelector for a backend and wraps the chosen files in a
 * QFileDialog. Both backends reopen the dialog until the list predicate accepts the selection. The
 * native path reports the user's fallback choices through sentinel lists compared by identity, and
 * fileDialog turns these into a Swing retry, a lasting switch-off or an empty result.
 */
package de.elbelio.tourenplaner.client.gui;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.common.util.Nullsafe;
import de.elbelio.tourenplaner.common.util.QDSwing;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.util.nfd.NFDPathSet;
import org.lwjgl.util.nfd.NativeFileDialog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** file open/choose/save dialog with some sanity checks
 */
public class QFileDialog {

	private static final Logger LOG = LoggerFactory.getLogger(QFileDialog.class);
	
	/** extract the file extensions given as *.ext in a description */
	public static List<String> extensionsFromDescription(String description) {
		// Captures the alphanumeric text after each "*." in order, so "Tours (*.gpx, *.kml)"
		// yields [gpx, kml]; text without such a pattern yields an empty list.
		Matcher matcher = Pattern.compile("\\*\\.([a-zA-Z0-9]+)").matcher(description);
		
		ImmutableList.Builder<String> builder = ImmutableList.builder();
		while (matcher.find()) {
			builder.add(matcher.group(1));
		}
		return builder.build();
	}
	
	public Optional<File> singleResult() {
		// For a multi-selection only the first file is returned; a null result (Swing cancel) and
		// an empty one both give Optional.empty().
		return (result == null || result.isEmpty()) ? Optional.empty() : Optional.of(result.get(0));
	}
	public File firstOrNull() {
		return (result == null || result.isEmpty()) ? null : result.get(0);
	}
	public ImmutableList<File> selected() {
		// Returns null rather than an empty list when nothing was chosen.
		return (result == null || result.isEmpty()) ? null : result;
	}
	
	/** Check for a single chosen file; returning false rejects the selection. */
	public interface PredicateFile {
		/**
		 * The Swing backend always passes false; the native backend passes true because the native
		 * save dialog handles the overwrite question itself.
		 */
		boolean test(File f, boolean overwriteChecked); 
	}
	public interface PredicateListFile {
		boolean test(List<File> f, boolean overwriteChecked);
	}
	/**
	 * Adapts a single-file check to the list form: an empty list is rejected, and otherwise only
	 * the first file is tested.
	 */
	private static class SinglePredicateAsListPredicate implements PredicateListFile {
		final PredicateFile acceptCheck;
		private SinglePredicateAsListPredicate(PredicateFile acceptCheck) {
			this.acceptCheck = acceptCheck;
		}
		@Override
		public boolean test(List<File> fs, boolean checkedOverwrite) {
			return fs.size() > 0 && acceptCheck.test(fs.get(0), checkedOverwrite);
		}
	}
	
	public enum Multi {
		single,
		multi
	}
	public enum Direction {
		load,
		store
	}
	public enum Level {
		file,
		directory
	}
	
	
	public static Optional<File> fileReadDialog(File startdir, String suggestion, String filenameDescription, List<String> filenameEndings, PredicateFile acceptCheck) {
		// The per-file filter accepts everything, so only acceptCheck, applied to the single
		// chosen file, can reject the selection and reopen the dialog.
		return fileDialog(Multi.single, Direction.load, Level.file, startdir, suggestion, filenameDescription, filenameEndings, 
				(f, overwriteChecked) -> true, new SinglePredicateAsListPredicate(acceptCheck))
				.singleResult();
	}
	public static Optional<File> fileWriteDialog(File startdir, String suggestion, String filenameDescription, List<String> filenameEndings, PredicateFile acceptCheck) {
		return fileDialog(Multi.single, Direction.store, Level.file, startdir, suggestion, filenameDescription, filenameEndings,
				(f, overwriteChecked) -> true, new SinglePredicateAsListPredicate(acceptCheck))
				.singleResult()
				.map(file -> {
					// does it need some filename ending correction?
					if (filenameEndings.size() == 1 && !file.getName().endsWith("."+filenameEndings.get(0))) {
						String name = file.getName();
						String ending = filenameEndings.get(0);
						// only if there's no dot near the end
						int endingLen = 1+filenameEndings.stream().mapToInt(String::length).max().getAsInt();
						if (name.lastIndexOf(".") < name.length()-endingLen) {
							File corrected = new File(file.getParent(), name+"."+ending);
							// The corrected file was never shown in the dialog, so an existing one
							// is re-checked with overwriteChecked false; a rejection maps to null,
							// which makes the returned Optional empty.
							if (corrected.exists() && !acceptCheck.test(corrected, false)) {
								return null;
							}
							return corrected;
						}
					}
					return file;
				});
	}
	
	/**
	 * The per-file filter keeps only existing readable regular files, and the list check accepts
	 * any list, including an empty one.
	 */
	public static QFileDialog filesReadDialogOnlyExisting(File startdir, String filenameDescription, List<String> filenameEndings) {
		return fileDialog(Multi.multi, Direction.load, Level.file, startdir, null, filenameDescription, filenameEndings, 
				(f, overwriteChecked) -> f.exists() && f.isFile() && f.canRead(),
				(fs, owac) -> true);
	}
	
	public static Optional<File> directoryDialog(File startdir, String suggestion, String filenameDescription, PredicateFile acceptCheck) {
		return fileDialog(Multi.single, Direction.load, Level.directory, startdir, suggestion, filenameDescription, ImmutableList.of(),
				(f, overwriteChecked) -> true, new SinglePredicateAsListPredicate(acceptCheck))
				.singleResult();
	}
	public static Optional<File> directoryWriteDialog(File startdir, String suggestion, String filenameDescription, PredicateFile acceptCheck) {
		// Uses an inline lambda instead of SinglePredicateAsListPredicate, so the identity test in
		// fileDialogLwgl never replaces this check.
		return fileDialog(Multi.single, Direction.store, Level.directory, startdir, suggestion, filenameDescription, ImmutableList.of(),
				(f, overwriteChecked) -> true, (fs, owac) -> fs.size()>0 && acceptCheck.test(fs.get(0), owac))
				.singleResult();
	}
	
	private static QFileDialog fileDialog(Multi multi, Direction direction, Level level, File startdir, String suggestion, String filenameDescription, List<String> filenameEndings,
			PredicateFile filterIndividualFiles,
			PredicateListFile acceptOrRejectOutcome) {
		// Null inputs are normalised so that both backends can use them without further checks.
		if (filenameEndings == null) filenameEndings = ImmutableList.of();
		if (acceptOrRejectOutcome == null) acceptOrRejectOutcome = (f, owac) -> true;
		
		FileDialogSelector configured = configured();
		if (configured.tryNative) {
			try {
				List<File> fromNative = configured.fileDialogLwgl(multi, direction, level, startdir, suggestion, filenameDescription, filenameEndings, 
						filterIndividualFiles,
						acceptOrRejectOutcome);
				
				// The user chooses Swing once, Swing permanently or cancel; the answer replaces
				// the ask marker and is handled by the checks below.
				if (fromNative == unsupportedMarkerAsk) {
					fromNative = askForMarkersForFutureNfd("QUESTION_NO_NFD_ERROR");
				}
				if (fromNative == unsupportedMarkerOnce) {
					return new QFileDialog(configured.fileDialogSwing(multi, direction, level, startdir, suggestion, filenameDescription, filenameEndings, 
							filterIndividualFiles,
							acceptOrRejectOutcome));
				}
				if (fromNative == unsupportedMarkerPermanent) {
					// Overwrites the stored OS pattern and clears tryNative on the shared
					// selector, so later calls in this run go straight to Swing.
					UserSettings.getInstance().key_NATIVE_FILE_DIALOG_ENABLE_OS.set("disabled from dialog");
					configured().tryNative = false;
					return new QFileDialog(configured.fileDialogSwing(multi, direction, level, startdir, suggestion, filenameDescription, filenameEndings, 
							filterIndividualFiles,
							acceptOrRejectOutcome));
				}
				// Cancelling the question gives an empty result without showing Swing.
				if (fromNative == cancelMarker) {
					return new QFileDialog(ImmutableList.of());
				}
				return new QFileDialog(ImmutableList.copyOf(fromNative));
			}
			catch (NativeFailedException e) {
				e.printStackTrace();
				// A native failure disables native dialogs for the rest of the run only (the
				// setting is not changed), and control falls through to the Swing dialog below.
				configured.tryNative = false;
			}
		}
		return new QFileDialog(configured.fileDialogSwing(multi, direction, level, startdir, suggestion, filenameDescription, filenameEndings, 
				filterIndividualFiles,
				acceptOrRejectOutcome));
	}
	
	private QFileDialog(ImmutableList<File> result) {
		this.result = result;
	}
	
	public boolean isPresent() {
		return this.result != null && !this.result.isEmpty();
	}
	
	/** accept if no overwrite is needed, or overwrite is confirmed */
	public static PredicateFile requireFileAskForReplace = (file, overwriteChecked) -> {
		// The question is asked only when the file exists and no one has confirmed yet; "yes"
		// accepts, while "no" or a null answer reaches the final return false.
		if ((!overwriteChecked) && file.exists()) {
			Integer rc = QDSwing.determineOnAwtThread(() -> JOptionPane.showOptionDialog(
					TourenplanerApp.getMainWnd(), 
					TPStrings.get("QUESTION_REPLACEFILE"),
					TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE,
					 TourenplanerApp.getImageIcon("help2_48.png"),
					 QDSwing.dialogOptionsYesNo(),    //the titles of buttons
					 null)); //default button title
			if (rc != null) {
				if (rc.intValue() == JOptionPane.YES_OPTION) return true;
			}
		}
		else {
			// Reached when overwrite was already confirmed or the file does not exist; a directory
			// is still rejected with an error message.
			if (file.isDirectory()) {
				JOptionPane.showMessageDialog(TourenplanerApp.getMainWnd(), TPStrings.get("ERROR_DIRECTORY_ALREADY_EXISTS"), TPStrings.get("COMMON_MSGBOX_TITLE"),
						JOptionPane.ERROR_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
				return false;
			}	
			return true;
		}
		return false;
	};
	
	/** accept if file exists readable or display an error and don't accept */
	public static PredicateFile requireExistingFile = (file, overwriteChecked) -> {
		// Rejects directories first, so the readable-file check below applies only to
		// non-directories; each rejection shows a message box.
		if (file.isDirectory()) {
			JOptionPane.showMessageDialog(TourenplanerApp.getMainWnd(), TPStrings.get("ERROR_DIR_INSTEAD_OF_FILE"), TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.ERROR_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
			return false;
		}
		else if (file.exists() && file.canRead()) {
			return true;
		}
		else {
			JOptionPane.showMessageDialog(TourenplanerApp.getMainWnd(), TPStrings.get("ERROR_FILENOTFOUND"), TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.ERROR_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
		}
		return false;
	};
	
	/**
	 * Holds the one piece of mutable backend state, tryNative, shared by all dialogs through the
	 * static configured() instance.
	 */
	private static class FileDialogSelector {
		private boolean tryNative;
		/**
		 * Built from system properties, for example "64bit Linux", and matched against the user
		 * setting in the constructor.
		 */
		private final String nativeTriggerString = Nullsafe.string(System.getProperty("sun.arch.data.model")) +"bit "+Nullsafe.string(System.getProperty("os.name"));
		
		private FileDialogSelector() {
			String pattern = UserSettings.getInstance().key_NATIVE_FILE_DIALOG_ENABLE_OS.get();
			// Uses find(), so the setting's regex only needs to match part of the string; "Linux"
			// would match "64bit Linux".
			tryNative = !Nullsafe.string(pattern).isEmpty() && Pattern.compile(Nullsafe.string(pattern)).matcher(nativeTriggerString).find();
			if (!tryNative)
				LOG.warn("not using native file dialog because '{}' does not match /{}/", nativeTriggerString, pattern);
		}
		
		/**
		 * primitive use of dialog for platform independence. Keep in mind that the Swing stuff will have to run in GUI thread as per design!
		 * That is, use SwingUtilities.invokeAndWait(...) if necessary!
		 * You SHOULD call it from Swing GUI thread.
		 */
		public ImmutableList<File> fileDialogSwing(Multi multi, Direction direction, Level level, File startdir,
				String suggestion,
				String filenameDescription,
				List<String> fnEndings,
				PredicateFile filterIndividualFiles,
				PredicateListFile acceptCheck) {
			ImmutableList<File> files; 
			// A fresh chooser is built on each pass, so a rejected selection reopens the dialog
			// with the original start directory and suggestion.
			do {
				JFileChooser fc = new JFileChooser();
				fc.setMultiSelectionEnabled(multi == Multi.multi);
				fc.setFileSelectionMode(level == Level.directory ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY);
				
				if (Nullsafe.hasText(suggestion)) {
					fc.setSelectedFile(new File(startdir, suggestion));
				}
				
				// find an existing local directory (e.g. if startdir is a file or doesn't exist)
				File dir = startdir;
				// Walks up the parents until it reaches an existing directory; if none is found,
				// the chooser keeps its own default directory.
				while (dir != null && (dir.isFile() || (!dir.exists()))) {
					dir = dir.getParentFile();
				}
				if (dir != null) {
					fc.setCurrentDirectory(dir);
				}
				
				fc.setFileFilter(new FileFilter() {
					@Override
					public boolean accept(File file) {
						String filepath=file.getName().toLowerCase();
						// Directories always pass so the user can navigate. Endings are compared
						// without case, so "TOUR.GPX" matches "gpx". With no endings, only
						// directories are listed.
						return (file.isDirectory() || fnEndings.stream().anyMatch(it -> filepath.endsWith("."+it.toLowerCase())));
					}

					@Override
					public String getDescription() {
						return filenameDescription;
					}
				});

					int state;
					if (direction == Direction.store) state = fc.showSaveDialog(TourenplanerApp.getMainWnd());
					else state = fc.showOpenDialog(TourenplanerApp.getMainWnd());
					// Cancel returns null, which QFileDialog's accessors treat as no selection.
					if (state != JFileChooser.APPROVE_OPTION) return null;
				
				// Only multi-selections pass through the per-file filter; a single selection goes
				// to acceptCheck unfiltered.
				files = ImmutableList.copyOf((multi==Multi.multi)
						? Arrays.stream(fc.getSelectedFiles()).filter(f -> filterIndividualFiles.test(f, false)).collect(Collectors.toList())
						: Collections.singletonList(fc.getSelectedFile()));
			}
			while (!acceptCheck.test(files, false));
			return files;
		}
		
		/** wrapping native file dialog lwjgl library to work consistently with swing dialog wrapping */
		List<File> fileDialogLwgl(Multi multi, Direction direction, Level level, File startdir, String suggestion, String filenameDescription, List<String> endings,
				PredicateFile filterIndividualFiles,
				PredicateListFile acceptCheck)
					throws NativeFailedException {
			// On the event dispatch thread the native call runs on a helper thread. A modal
			// placeholder dialog keeps Swing events flowing until the helper hides it or the user
			// closes it.
			if (SwingUtilities.isEventDispatchThread()) {
				// run NFD on background thread with response via this
				final JFrame mainWnd = TourenplanerApp.getMainWnd();
				final Dialog tmp = new Dialog(mainWnd, TPStrings.get("NFD_PLACEHOLDER_DIALOG"), true) {};
				final AtomicReference<Map.Entry<NativeFailedException, List<File>>> resultHolder = new AtomicReference<>(null);
				final CountDownLatch countDownLatch = new CountDownLatch(1);
				final PredicateListFile finalAcceptCheck = acceptCheck;
				// The helper re-enters this method off the event dispatch thread, so it takes the
				// direct native path below.
				final Thread nfdToQdWait = new Thread(() -> {
					try {
						List<File> ret = fileDialogLwgl(multi, direction, level, startdir, suggestion, filenameDescription, endings, filterIndividualFiles, finalAcceptCheck);
						resultHolder.set(Maps.immutableEntry(null, ret));
					}
					catch (NativeFailedException e) {
						e.printStackTrace();
						resultHolder.set(Maps.immutableEntry(e, null));
					}
					// Counting down before hiding lets the check below skip showing the
					// placeholder when the native dialog has already finished.
					countDownLatch.countDown();
					tmp.setVisible(false);
				}, "NFD-to-QD-wait");
				tmp.addWindowListener(new WindowListener() {
					@Override
					public void windowOpened(WindowEvent e) {
					}
					@Override
					public void windowIconified(WindowEvent e) {
					}
					@Override
					public void windowDeiconified(WindowEvent e) {
					}
					@Override
					public void windowDeactivated(WindowEvent e) {
					}
					@Override
					public void windowClosing(WindowEvent e) {
						LOG.debug("NFD_PLACEHOLDER_DIALOG windowClosing");
						// Closing the placeholder stores the user's fallback choice as the result
						// and interrupts the helper thread.
						List<File> nfdResMarker = askForMarkersForFutureNfd("QUESTION_NO_NFD");
						resultHolder.set(Maps.immutableEntry(null, nfdResMarker));
						nfdToQdWait.interrupt();
						
						countDownLatch.countDown();
						tmp.setVisible(false);
					}
					@Override
					public void windowClosed(WindowEvent e) {
						LOG.debug("NFD_PLACEHOLDER_DIALOG windowClosed");
					}
					@Override
					public void windowActivated(WindowEvent e) {
					}
				});
				nfdToQdWait.start();
				// Placed next to the main window at least 200 pixels wide, or as wide as the
				// window if that is narrower; setVisible blocks here until the placeholder is
				// hidden.
				if (countDownLatch.getCount()>0) {
					Point location = mainWnd.getLocation();
					tmp.setLocation(location);
					tmp.setMinimumSize(new Dimension(Math.min(mainWnd.getWidth(), 200), 0));
					// modal, i.e. (maybe) blocking
					tmp.setVisible(true);
				}
				// Filled either by the helper thread (files or exception) or by windowClosing (a
				// marker list).
				Map.Entry<NativeFailedException, List<File>> nativeFailedExceptionListEntry = resultHolder.get();
				if (nativeFailedExceptionListEntry.getKey()!=null) {
					throw nativeFailedExceptionListEntry.getKey();
				}
				return nativeFailedExceptionListEntry.getValue();
			}
			// The native save dialog asks about overwriting itself, so the replace question of
			// requireFileAskForReplace is dropped here to avoid asking twice.
			if (acceptCheck instanceof SinglePredicateAsListPredicate && ((SinglePredicateAsListPredicate)acceptCheck).acceptCheck == requireFileAskForReplace) {
				// skip the replace question of requireFileAskForReplace for the native dialog
				acceptCheck = (f, owac) -> true;
			}
			String defaultPath = startdir.getAbsolutePath().replaceAll("([\\\\/])(?:\\.\\1)+", "$1");
					// collapse "/./" segments, e.g. /usr/./bin -> /usr/bin
					// and drop a trailing "/."
					defaultPath = defaultPath.replaceAll("[\\\\/][.]$", "");
			if (Nullsafe.hasText(suggestion)) {
					// The suggestion is appended so the native dialog opens with that name
					// preselected, and another "/./" the join creates is removed.
					defaultPath = new File(defaultPath, suggestion).getAbsolutePath().replace(File.separator+"."+File.separator, File.separator);
			}
			// Endings are passed as one comma-separated filter, so [gpx, kml] becomes "gpx,kml".
			String joinedEndings = Joiner.on(",").join(endings);
			
			if (multi != Multi.multi) {
				while (true) {
					// A one-slot pointer buffer receives the native path; it is allocated on every
					// pass and released in finally.
					PointerBuffer result = MemoryUtil.memAllocPointer(1);
					try {
						int resok;
						if (direction == Direction.store) {
							if (level != Level.directory)
								resok = NativeFileDialog.NFD_SaveDialog(joinedEndings, defaultPath, result);
							else
								resok = NativeFileDialog.NFD_PickFolder(defaultPath, result);
						}
						else {
							if (level != Level.directory)
								resok = NativeFileDialog.NFD_OpenDialog(joinedEndings, defaultPath, result);
							else
								resok = NativeFileDialog.NFD_PickFolder(defaultPath, result);
						}
						if (resok == NativeFileDialog.NFD_OKAY) {
							// The path is copied into a Java string before the native memory
							// behind it is freed.
							String stringUTF16 = result.getStringUTF8(0);
							File candidate = new File(stringUTF16);
							NativeFileDialog.nNFD_Free(result.get(0));
							if (filterIndividualFiles.test(candidate, true)) {
								ImmutableList<File> candidateList = ImmutableList.of(candidate);
								// A rejected selection loops back and reopens the native dialog.
								if (acceptCheck.test(candidateList, true)) {
									return candidateList;
								}
							}
						}
						else {
							if (resok == NativeFileDialog.NFD_CANCEL) {
								// A native cancel returns a plain empty list, which fileDialog
								// copies into an empty result.
								return ImmutableList.of();
							}
							else {
								// A native error becomes NativeFailedException, which makes
								// fileDialog switch to Swing for the rest of the run.
								String err = NativeFileDialog.NFD_GetError();
								throw new NativeFailedException(new RuntimeException("got resok==" + resok
										+ " (0 is NFD_ERROR) NFD_GetError():" + err));
							}
						}
					}
					catch (RuntimeException rte) {
						// Any runtime failure inside the native calls is wrapped the same way.
						throw new NativeFailedException(rte);
					}
					finally {
						MemoryUtil.memFree(result);
					}
				}
			}
			// multiple selection
			try{while (true) {
				try (NFDPathSet pathSet = NFDPathSet.calloc()) {
					if (level == Level.directory) {
						// Multi-selection of directories has no native call here, so the user is
						// asked which fallback to use.
						return unsupportedMarkerAsk;
					}
					else {
						int resok = NativeFileDialog.NFD_OpenDialogMultiple(joinedEndings, defaultPath, pathSet);
						if (resok == NativeFileDialog.NFD_OKAY) {
							long count = NativeFileDialog.NFD_PathSet_GetCount(pathSet);
							ImmutableList.Builder<File> builder = ImmutableList.builder();
							for (long i = 0; i < count; ++i) {
								String path = NativeFileDialog.NFD_PathSet_GetPath(pathSet, i);
								if (path != null) {
									File element = new File(path);
									if (filterIndividualFiles.test(element, true)) {
										builder.add(element);
									}
								}
							}
							// The paths were already copied into File objects, so the native path
							// set can be freed before the list is checked.
							NativeFileDialog.NFD_PathSet_Free(pathSet);
							ImmutableList<File> files = builder.build();
							if (acceptCheck.test(files, true)) {
								return files;
							}
						}
						else {
							if (resok == NativeFileDialog.NFD_CANCEL) {
								return ImmutableList.of();
							}
							else {
								// Unlike single selection, a native error here leads to the
								// fallback question instead of an exception.
								return unsupportedMarkerAsk;
							}
						}
					}
				}
			}}
			catch (RuntimeException rte) {
				throw new NativeFailedException(rte);
			}
		}
	}
	private static List<File> askForMarkersForFutureNfd(String questionNoNfd) {
		// The three buttons map by index to the markers below; the third is the default button.
		final Object[] buttons = QDSwing.dialogOptionButtons("QUESTION_NO_NFD_NOW", "QUESTION_NO_NFD_ALWAYS", "QUESTION_NO_NFD_CANCEL");
		int rc = JOptionPane.showOptionDialog(
				TourenplanerApp.getMainWnd(), 
				TPStrings.get(questionNoNfd),
				TPStrings.get("COMMON_MSGBOX_TITLE"),
				JOptionPane.DEFAULT_OPTION,
				JOptionPane.QUESTION_MESSAGE,
				 TourenplanerApp.getImageIcon("help2_48.png"),
				 buttons,    //the titles of buttons
				 buttons[2]); //default button title
		// 1 vs 0,-1
		final List<File> nfdResMarker;
		// showOptionDialog returns the index of the clicked button, or -1 when the window is
		// closed.
		if (rc == 1) nfdResMarker=unsupportedMarkerPermanent; // 1 is the middle button
		else if (rc == 0)
			nfdResMarker=unsupportedMarkerOnce; // 0 is the left button
		else
			nfdResMarker=cancelMarker; // -1 is the closing cross of the window
		return nfdResMarker;
	}
	
	private static FileDialogSelector configured = null;
	/**
	 * Created on first use, so the user setting is read once and later changes to tryNative
	 * persist for the run.
	 */
	private static FileDialogSelector configured() {
		if (configured == null) {
			configured = new FileDialogSelector();
		}
		return configured;
	}
	
	/** nfd error */
	static class NativeFailedException extends Exception {
		private static final long serialVersionUID = -1;
		NativeFailedException(RuntimeException rte) {
			super(rte);
		}
	}
	/**
	 * Sentinel lists are compared with == in fileDialog, never by content; their File entries only
	 * serve as unique instances.
	 */
	private static final List<File> unsupportedMarkerAsk = ImmutableList.of(new File(":unsupportedMarkerAsk"));
	private static final List<File> unsupportedMarkerPermanent = ImmutableList.of(new File(":unsupportedMarkerPermanent"));
	private static final List<File> unsupportedMarkerOnce = ImmutableList.of(new File(":unsupportedMarkerOnce"));
	private static final List<File> cancelMarker = ImmutableList.of(new File(":cancelMarker"));
	/**
	 * Null after a Swing cancel, otherwise the accepted files, which may be an empty list.
	 */
	final ImmutableList<File> result;
}
