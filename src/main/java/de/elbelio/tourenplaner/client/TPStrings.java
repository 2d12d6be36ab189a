package de.elbelio.tourenplaner.client;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Die Texte des Programms, aus dem Resource-Bundle {@code de/elbelio/tourenplaner/client/TPStrings.properties}
 * (deutsch; die anderen Sprachen fallen darauf zurück). Platzhalter {0}, {1} ... werden durch die Argumente ersetzt.
 */
public class TPStrings {
	private static final String BUNDLE_NAME = "de.elbelio.tourenplaner.client.TPStrings";

	private static String forcedLanguage = null;

	private static ResourceBundle bundle = load();

	private static ResourceBundle load() {
		Locale locale = forcedLanguage == null ? Locale.getDefault() : new Locale(forcedLanguage);
		return ResourceBundle.getBundle(BUNDLE_NAME, locale);
	}

	/** @return der Text zum Schlüssel oder {@code null}, wenn es keinen gibt */
	public static String getOrNull(String key) {
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			return null;
		}
	}

	/** @return der Text zum Schlüssel, oder einen leeren Text, wenn es keinen gibt (die Aufrufer ersetzen ihn dann) */
	public static String get(String key) {
		String text = getOrNull(key);
		return text == null ? "" : text;
	}

	/** @return der Text zum Schlüssel, mit den Argumenten an den Stellen {0}, {1} ... */
	public static String get(String key, Object... arguments) {
		String text = get(key);
		for (int i = 0; i < arguments.length; i++) {
			text = text.replace("{" + i + "}", String.valueOf(arguments[i]));
		}
		return text;
	}

	/** Stellt die Sprache der Texte fest ein, unabhängig von der Sprache des Systems. */
	public static void forceLanguage(String language) {
		forcedLanguage = language;
		bundle = load();
	}

	/** @return die fest eingestellte Sprache, oder {@code null}, wenn die des Systems gilt */
	public static String getForceLanguage() {
		return forcedLanguage;
	}

	/** @return die Sprache, in der die Texte angezeigt werden sollen */
	public static String getPreferredLanguage() {
		return forcedLanguage != null ? forcedLanguage : Locale.getDefault().getLanguage();
	}
}
