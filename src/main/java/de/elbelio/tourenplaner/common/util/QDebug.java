/*
 * Debug helpers for logging. They produce stack traces trimmed to start at the application's own
 * code, toString wrappers evaluated only when formatted, short identity tags for objects and
 * component chains, and a toast on the active map. stackString prints a fresh exception and passes
 * the text to removeQDebugFromStack. id is the shared formatter behind lazyId and
 * eagerComponentPath.
 */
package de.elbelio.tourenplaner.common.util;

import com.google.common.base.Charsets;
import com.google.common.base.Strings;

import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.gui.IMapPanelInterface;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayDeque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QDebug {

    private static final Logger LOG = LoggerFactory.getLogger(QDebug.class);

    /** true when debug logging is enabled for this class */
    public static boolean logactive = LOG.isDebugEnabled();

    /** for eclipse debugger breakpoint to make it more visible that a breakpoint is not a permanent code */
    public static boolean breakPointActive = false;

    public static interface Stringable {

        public String string();
    }

    /**
     * The trace is printed into UTF-8 bytes and decoded back with the same charset, so it survives
     * as a string without loss.
     */
    private static String stackString(final Throwable t, final boolean keepException
            , final boolean keepMesssage, final String addedNote) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final PrintWriter pw = new PrintWriter(new OutputStreamWriter(out, Charsets.UTF_8));
        t.printStackTrace(pw);
        pw.close();
        final String raw = new String(out.toByteArray(), Charsets.UTF_8);
        return removeQDebugFromStack(raw, keepException, keepMesssage, true, addedNote);
    }

    static String removeQDebugFromStack(final String in, final boolean keepException
            , final boolean keepMesssage, final boolean addNote, final String addedNote
    ) {
        String raw = in;
        // Groups: $1 is the exception line, $2 its message, $3 the whitespace after it, and $6 the
        // start of the first own frame. keepMesssage overrides keepException when both are set. If
        // the pattern does not match from the very start, the text is returned unchanged.
        String replacement = addedNote + "$3$6";
        if (keepException) {
            replacement = "$1" + addedNote + "$3$6";
        }
        if (keepMesssage) {
            replacement = "$2" + addedNote + "$3$6";
        }
        // drops the leading QDebug frames and any foreign frames up to the first own frame
        raw = in.replaceAll("^([^\\s:]+(?:: (.*))?)(\\s+)((?:\\Qat de.elbelio.tourenplaner.common.util"
                + ".QDebug\\E[.$]\\S+\\s+)+)((?:at (?!\\Qde.elbelio.tourenplaner\\E.*)\\S+\\s+)*)"
                + "(at \\Qde.elbelio.tourenplaner\\E)", replacement);
        return raw;
    }

    public static String stackString() {
        return stackString(new RuntimeException(), false, false, " [[QDebug shortened]]");
    }

    /**
     * Each toString calls the closure again. Passed as an SLF4J argument, the work is therefore
     * done only when the message is actually formatted.
     */
    public static Stringable lazy(final Stringable toStringClosure) {
        return new Stringable() {
            @Override
            public String string() {
               return toString();
            }

            @Override
            public String toString() {
                return toStringClosure.string();
            }
        };
    }

    public static Stringable lazyId(final Object any) {
        return lazy(() -> QDebug.id(any));
    }

    public static void toastOnCurrentMap(final String message) {
        final IMapPanelInterface activeMapPanel = TourenplanerApp.getApplicationInstance().getActiveMapPanel();
        if (activeMapPanel != null) {
            activeMapPanel.overlays().toast(1500, message);
        }
        // Logged whether or not a map panel is active.
        LOG.debug("toast {}", message);
    }

    /**
     * Collects up to depth components, from the component outwards, then prints them outermost
     * first. With depth 3, a button in a panel in a frame gives "[JFrame#…/JPanel#…/JButton#…]".
     */
    public static String eagerComponentPath(final Component component, final int depth) {
        final ArrayDeque<Component> tmp = new ArrayDeque<>(depth);
        for (Component cur = component; tmp.size() < depth && cur != null; cur = cur.getParent()) {
            tmp.add(cur);
        }
        final StringBuilder sb = new StringBuilder();
        sb.append("[");
        String sep = "";
        while (!tmp.isEmpty()) {
            sb.append(sep).append(QDebug.id(tmp.removeLast()));
            sep = "/";
        }
        sb.append("]");
        return sb.toString();
    }

    public static String id(final Object any) {
        return id(any, 3);
    }

    /**
     * The tag is the class name without its package plus the last len hex digits of the identity
     * hash, zero-padded. Hash 0x1a gives "01a" and 0x12345 gives "345". A nested class keeps its
     * outer prefix, as in "Outer.Inner", and an anonymous one shows as "Outer$1".
     */
    public static String id(final Object any, final int len) {
        if (any == null) {
            return "#null";
        }
        String hex = Integer.toString(System.identityHashCode(any), 16);
        if (hex.length() < len) {
            hex = Strings.padStart(hex, len, '0');
        } else {
            hex = hex.substring(hex.length() - len);
        }
        String ret;
        final Class<?> aClass = any.getClass();
        ret = aClass.getCanonicalName();
        if (ret == null) {
            ret = aClass.getName();
        }
        if (ret == null) {
            ret = aClass.getSimpleName();
        }

        final Package aPackage = aClass.getPackage();
        final int packageLen = aPackage == null ? 0 : Nullsafe.string(aPackage.getName()).length() + 1;
        if (packageLen < ret.length()) {
            ret = ret.substring(packageLen);
        }
        return ret + "#" + hex;
    }
}
