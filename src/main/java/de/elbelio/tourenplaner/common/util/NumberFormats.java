package de.elbelio.tourenplaner.common.util;

import com.google.common.base.CharMatcher;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NumberFormats {

	/**
	 * Optional minus sign and up to 19 digits, with surrounding whitespace allowed. 19-digit
	 * values beyond Long.MAX_VALUE still match.
	 */
	static final Pattern longPattern = Pattern.compile("\\s*("
			+ "-?"
			+ "\\d{1,19}" +
            ")\\s*");
	/**
	 * 10 digits cover the int range, but values such as 9999999999 still match. Integer.parseInt
	 * then throws, and the fallback is returned.
	 */
	static final Pattern intPattern = Pattern.compile("\\s*("
			+ "-?"
			+ "\\d{1,10}" +
            ")\\s*");

    private static final DateTimeFormatter httpDateTime = DateTimeFormatter.RFC_1123_DATE_TIME;

    /**
     * convert an RFC 1123 (HTTP) date string to a unix timestamp.
     * Parse errors are not propagated; the fallback is returned instead.
     * @param string a date string in RFC 1123 format
     * @param fallback the default to be returned on null input or parse errors
     * @return the timestamp in seconds since the epoch
     */
    public static long parseTimestamp(String string, long fallback) {
        if (string == null)
            return fallback;
        try {
            TemporalAccessor parsed = httpDateTime.parse(string);
            // Only DateTimeParseException is caught. A DateTimeException thrown by Instant.from
            // would propagate.
            Instant instant = Instant.from(parsed);
            return instant.getEpochSecond();
        } catch (DateTimeParseException dtpe) {
            return fallback;
        }
    }

	public static int parseInt(String string, int fallback) {
        if (string == null)
            return fallback;
        Matcher matcher = intPattern.matcher(string);
        if (matcher.matches()) {
        	// Group 1 excludes the surrounding whitespace, which Integer.parseInt would reject.
        	String group1Matched = matcher.group(1);
        	try {
        		return Integer.parseInt(group1Matched);
        	}
			catch (NumberFormatException nfe)
			{
				return fallback;
			}
        }
        else {
        	return fallback;
        }
	}

	/**
	 * ASCII 0-9 only, the same set that \d matches in the patterns above.
	 */
	public static final CharMatcher asciiDigits = CharMatcher.inRange('0', '9');
}
