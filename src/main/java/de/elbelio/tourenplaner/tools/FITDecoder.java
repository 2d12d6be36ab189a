/*
 * Reads a Garmin FIT stream and collects each record that has a position into one Path. readInput
 * hooks this object to a broadcaster, and the SDK calls onMesg for every record message.
 * Coordinates are converted from semicircles to degrees. The Path is created on the first usable
 * record and added to loadedpaths. currentpath is never reset, so a second readInput on the same
 * object appends to that same Path.
 */
package de.elbelio.tourenplaner.tools;

import com.garmin.fit.Decode;
import com.garmin.fit.MesgBroadcaster;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.RecordMesgListener;

import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.dataimport.gps.GPSImport;

import java.io.InputStream;

/**
 * Import von Garmin-FIT-Dateien (Aktivitaeten und Kurse): die Record-Nachrichten mit Position ergeben einen Path.
 */
public class FITDecoder extends GPSImport implements RecordMesgListener {
	private Path currentpath=null;

	@Override
	public boolean readInput(InputStream in) {
		boolean rc;

		try {
			Decode decode = new Decode();
			MesgBroadcaster broadcaster = new MesgBroadcaster(decode);
			broadcaster.addListener(this);
			// Returns false when the SDK reports a failed read; any exception is printed and also
			// gives false.
			rc = decode.read(in, broadcaster, broadcaster);
		} catch (Exception e) {
			e.printStackTrace();
			rc=false;
		}

		return rc;
	}

	@Override
	public void onMesg(RecordMesg record) {
		Integer lat = record.getPositionLat();
		Integer lon = record.getPositionLong();
		// nur Punkte mit vollstaendiger Position uebernehmen
		if (lat==null || lon==null) {
			return;
		}
		Float alt = record.getEnhancedAltitude();
		if (alt==null) {
			alt = record.getAltitude();
		}
		// Enhanced altitude is preferred, then plain altitude, then 0 when neither is set.
		double z = alt==null ? 0 : alt;

		if (currentpath==null) {
			currentpath=new Path();
			loadedpaths.add(currentpath);
		}
		currentpath.add(new Position3D(degreesFrom(lon), degreesFrom(lat), z), null);
	}

	// semicircles to degrees
	private static double degreesFrom(int semicircles) {
		// 2^31 semicircles make 180 degrees, so 2^30 semicircles give 90.0.
		return semicircles * (180 / Math.pow(2, 31));
	}
}
