/*
 * Adapts key masks and shortcut texts to the host OS: on macOS, Command replaces Control and
 * shortcut labels are rewritten to Mac names.
 */
package de.elbelio.tourenplaner.common.util;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.regex.Pattern;

import org.jdesktop.swingx.util.OS;

public class OsCompatibility {

	public static String toLowerCaseIfCaseInsensitiveSystem(String in)
	{
		// Only Windows is treated as case-insensitive; on other systems the input is returned
		// unchanged.
		if (in != null && OS.isWindows())
		{
			return in.toLowerCase();
		}
		return in;
	}

	
	/**
	 * The masks are chosen once, when the class loads.
	 */
	public static int KE_CTRLMETA_DOWN_MASK = OS.isMacOSX() ? KeyEvent.META_DOWN_MASK : KeyEvent.CTRL_DOWN_MASK;
	public static int AE_CTRLMETA_MASK = OS.isMacOSX() ? ActionEvent.META_MASK : ActionEvent.CTRL_MASK;
	public static int IE_CTRLMETA_MASK = OS.isMacOSX() ? InputEvent.META_MASK : InputEvent.CTRL_MASK;
	public static int IE_CTRLMETA_DOWN_MASK = OS.isMacOSX() ? InputEvent.META_DOWN_MASK : InputEvent.CTRL_DOWN_MASK;
	
	
	
	/**
	 * The lookbehind skips matches inside words, so "Ctrl+S" or "STRG+S" become "Cmd+S" with the
	 * Command symbol, while "xctrl+" stays as it is.
	 */
	final static Pattern macRewriterCtrlSearch = Pattern.compile("(?<!\\w)(ctrl|strg)\\+", Pattern.CASE_INSENSITIVE);
	final static Pattern macRewriterAltSearch = Pattern.compile("(?<!\\w)alt\\+", Pattern.CASE_INSENSITIVE);
	
	public static String macString(String message, Object[] variables) {
		if(!OS.isMacOSX())
			return message;
		String ret = message;
		ret=macRewriterCtrlSearch.matcher(ret).replaceAll("\u2318Cmd+");
		ret=macRewriterAltSearch.matcher(ret).replaceAll("\u2325Option+");
		return ret;
	}
	
}
