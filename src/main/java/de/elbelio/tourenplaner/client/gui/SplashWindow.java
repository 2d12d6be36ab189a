package de.elbelio.tourenplaner.client.gui;

import java.awt.SplashScreen;

/**
 * Der Startbildschirm: die JVM zeigt ihn beim Start an (java -splash:BILD oder SplashScreen-Image im Manifest);
 * das Programm schliesst ihn, sobald das Hauptfenster sichtbar ist.
 */
public class SplashWindow {

	/** Schliesst den Startbildschirm, falls einer angezeigt wird. */
	public static void disposeSplash() {
		SplashScreen splash = SplashScreen.getSplashScreen();
		if (splash != null) {
			splash.close();
		}
	}
}
