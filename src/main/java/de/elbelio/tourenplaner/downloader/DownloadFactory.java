/*
 * Creates downloads that report back through InternalCallback: onHeaders decides whether the body
 * is read, progress forwards transfer state, and result delivers the outcome.
 */
package de.elbelio.tourenplaner.downloader;

import java.io.File;
import java.util.Map;

public interface DownloadFactory {
	/**
	 * Downloadable passes a null writeTo and clientCallback for header-only requests, and passes a
	 * rangeEtag with the temp file length as rangeOffset to resume.
	 */
	AbstractRunningDownload createDownload(String url, Map<String, String> extraHeaders, File writeTo, InternalCallback whenDone,
									  RunningDownload.ClientCallback clientCallback, String rangeEtag, int rangeOffset);

	interface InternalCallback {
		/**
		 * @return true to continue reading data
		 */
		boolean onHeaders(int httpStatus, Iterable<Map.Entry<String, String>> headers);

		void result(int responseCode, int bytes, Exception failure);

		void progress(RunningDownload loading, double progress, int loadedBytes, int expectedBytes);
	}
}
