package de.elbelio.tourenplaner.common.util;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.filechooser.FileFilter;

/**
 * Static helpers for file names, file-chooser filters, string checks and dialog placement.
 */
public class OtherUtils {
    /**
     * Matches a description that already ends in a wildcard list such as "Bilder (*.png)", so no
     * second list is appended.
     */
    private static final Pattern DESC_PATERN = Pattern.compile(".*\\(\\*\\..*\\)");

    /**
     * Cuts at the last dot in the whole string, so "a.tar.gz" gives "a.tar" and a dot in a
     * directory part also counts; null and names without a dot come back unchanged.
     */
    public static String removeFileExtension(String filename) {
        int idx = (filename != null) ? filename.lastIndexOf('.') : -1;
        return (idx != -1) ? filename.substring(0, idx) : filename;
    }

    /**
     * Ergänzt einen Ordner-String, um ein angehängtes Dateiseparator-Zeichen.
     *
     * @param filename Der Name der Datei
     * @return Dateipfad mit angehängtem Dateiseparator-Zeichen
     */
    public static String addDelimiter(String filename) {
        if (filename != null) {
            if (!filename.endsWith(File.separator)) {
                filename = filename + File.separator;
            }
        }
        return filename;
    }

    /**
     * Erzeugt ein Verzeichnis mit dem in dirString angegebenen Namen.
     *
     * Anmkerkung: Es wird für das Verzeichnis nur ein Verzeichnis angelegt, wenn das Verzeichnis nicht schon existiert.
     * Damit ist es reentrant.
     *
     * Anmerkung: Es werden keine verschachtelten Verzeichnisse erzeugt.
     *
     * @param rootdir der Name des Verzeichnisses
     */
    public static void createNotExistingDirectory(String rootdir) {
        File root = new File(rootdir);
        if (!root.exists()) {
            root.mkdir();
        }
    }

    /**
     * Unlike isNotBlank, a string of only spaces counts as valid here.
     */
    public static boolean isValid(String value) {
        return value != null && !value.isEmpty();
    }

    public static boolean isNotBlank(final CharSequence value) {
        return value != null && !value.toString().trim().isEmpty();
    }

    /**
     * Suppliers run in order and only until one yields a non-blank value, so later ones are never
     * evaluated; null arrays, null suppliers and null results are skipped, and "" means none
     * matched.
     */
    @SafeVarargs
    public static String firstNonblank(final Supplier<String>... fallbacks) {
        if (fallbacks != null) {
            for (final Supplier<String> fb : fallbacks) {
                if (fb != null) {
                    final String value = fb.get();
                    if (value != null) {
                        final String trimmed = value.trim();
                        if (!trimmed.isEmpty()) {
                            return trimmed;
                        }
                    }
                }
            }
        }
        return "";
    }

    /**
     * A null array makes the for-each throw NullPointerException, unlike the supplier variant.
     */
    public static String firstNonblank(final String... fallbacks) {
        for (final String fb : fallbacks) {
            if (fb != null) {
                final String trimmed = fb.trim();
                if (!trimmed.isEmpty()) {
                    return trimmed;
                }
            }
        }
        return "";
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Liefert einen Filefilter, für einen bestimmten Dateityp und einen Beschreibungstext. Der Beschreibungstext braucht
     * nicht die Dateityp-Angabe enthalten, diese wird bei Bedarf nachträglich angehängt.
     *
     * @param type Der Type gibt den Dateityp an
     * @param descriptionKey Der Schlüssel des Strings, der die Beschreibung enthält
     * @param acceptAll Auch andere Dateitypen erlauben
     * @return der passende Filefilter
     */
    public static FileFilter getFileFilter(final String type, final String descriptionKey, final boolean acceptAll) {
        return new FileFilter() {
            @Override
            public boolean accept(File f) {
                // The name is lower-cased but type is not, so type must be lower case, e.g.
                // ".csv"; without a leading dot any name ending in those letters also matches.
                return acceptAll || f.isDirectory() || (type != null && f.getName().toLowerCase().endsWith(type));
            }

            @Override
            public String getDescription() {
                return getExtensionString(descriptionKey, Collections.singleton(type));
            }
        };
    }

    /**
     * Liefert einen Filefilter, für einen bestimmten Dateityp und einen Beschreibungstext. Der Beschreibungstext braucht
     * nicht die Dateityp-Angabe enthalten, diese wird bei Bedarf nachträglich angehängt.
     *
     * @param type Der Type gibt den Dateityp an
     * @param description Der Schlüssel des Strings, der die Beschreibung enthält
     * @return der passende Filefilter
     */
    public static FileFilter getFileFilter(final String type, final String description) {
        return getFileFilter(type, description, false);
    }

    /**
     * Liefert einen Filefilter, für mehrere 'Dateiextensions'. Der Beschreibungstext braucht nicht die Dateityp-Angabe
     * enthalten, diese wird bei Bedarf nachträglich angehängt.
     *
     * @param types Ein Array der Dateityp
     * @param descriptionKey Der Schlüssel des Strings, der die Beschreibung enthält
     * @return der passende Filefilter
     */
    public static FileFilter getFileFilter(final String[] types, final String descriptionKey) {
        return new FileFilter() {
            // Types are compared with the lower-cased text from the last dot on ("Route.CSV" gives
            // ".csv"), so entries must be lower case and include the dot.
            final Set<String> typeSet = new HashSet<>(Arrays.asList(types));

            @Override
            public boolean accept(File f) {
                int idx = f.getName().lastIndexOf(".");
                // A name without a dot yields the whole name here, but idx >= 0 below rejects it
                // anyway.
                String type = f.getName().substring(idx >= 0 ? idx : 0).toLowerCase();
                return f.isDirectory() || (idx >= 0 && typeSet.contains(type));
            }

            @Override
            public String getDescription() {
                return getExtensionString(descriptionKey, typeSet);
            }
        };
    }

    /**
     * Anzeigen eines Dialogs "mittig" im Mianframe
     *
     * @param dialog Der jeweilige Dialog
     * @param mainwnd Der Mainframe über den Dialog. Ist sie nicht angegeben wird das Hauptfenster der Applikation
     * ("TourenplanerApp.getMainWnd()") verwendet.
     */
    public static void centerDialog(JDialog dialog, Frame mainwnd) {
        if (mainwnd == null) {
            mainwnd = TourenplanerApp.getMainWnd();
        }

        if (mainwnd != null && dialog != null) {
            Dimension dim = mainwnd.getSize();
            Point p = mainwnd.getLocation();
            Dimension dlgDim = dialog.getSize();

            // Example: frame at (100,50) sized 800x600 and a 200x100 dialog give (400,300); a
            // dialog larger than the frame gets a negative offset.
            Point newpos = new Point(p.x + (int) (dim.getWidth() - dlgDim.getWidth()) / 2,
                    p.y + (int) (dim.getHeight() - dlgDim.getHeight()) / 2);
            dialog.setLocation(newpos);
        }
    }

    private static String getTpString(String descriptionKey) {
        final String description = TPStrings.get(descriptionKey);
        // A missing or empty translation falls back to the key itself, so plain text can be passed
        // as the key.
        return isValid(description) ? description : descriptionKey;
    }

    private static String getExtensionString(final String descriptionkey, final Set<String> extensions) {
        final String description = getTpString(descriptionkey);
        if (DESC_PATERN.matcher(description).matches()) {
            return description;
        }

        // Builds "*" + ext per entry, e.g. {".csv", ".txt"} gives "Desc (*.csv, *.txt)" in set
        // order; an empty set makes setLength(-2) throw.
        StringBuilder sb = new StringBuilder();
        for (String ext : extensions) {
            sb.append("*").append(ext).append(", ");
        }
        sb.setLength(sb.length() - 2);
        return String.format("%s (%s)", description, sb.toString());
    }
}
