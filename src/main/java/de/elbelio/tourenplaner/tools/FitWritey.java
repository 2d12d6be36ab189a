/*
 * Writes FIT messages to a sink that can be closed. FitExport calls write for each message and
 * then close once. The nested File implementation forwards every call, including the listener
 * callbacks, to a FileEncoder for the given file.
 */
package de.elbelio.tourenplaner.tools;

import com.garmin.fit.FileEncoder;
import com.garmin.fit.Fit;
import com.garmin.fit.Mesg;
import com.garmin.fit.MesgDefinition;
import com.garmin.fit.MesgDefinitionListener;
import com.garmin.fit.MesgListener;

interface FitWritey extends MesgDefinitionListener, MesgListener {

	void write(Mesg m);

	void close();

	/**
	 * The encoder is opened with FIT protocol version 2.0 as soon as this object is constructed.
	 */
	class File implements FitWritey {
		FileEncoder encoder;
		
		public File(java.io.File writeTo) {
			encoder = new FileEncoder(writeTo, Fit.ProtocolVersion.V2_0);
		}

		@Override
		public void write(Mesg m) {
			encoder.write(m);
		}

		@Override
		public void close() {
			encoder.close();
		}

		@Override
		public void onMesgDefinition(MesgDefinition mesgDefinition) {
			encoder.onMesgDefinition(mesgDefinition);
		}

		@Override
		public void onMesg(Mesg mesg) {
			encoder.onMesg(mesg);
		}
		
	}
}
