/*
 * Base state for a download in progress: its URL, request headers, temp target file and completion
 * callback, a cancel flag, and the client callbacks that Downloadable notifies on progress and
 * result.
 */
package de.elbelio.tourenplaner.downloader;

import com.google.common.collect.ImmutableMap;

import de.elbelio.tourenplaner.common.util.Nullsafe;
import de.elbelio.tourenplaner.common.util.WeakrefCleaningIterable;

import java.io.File;
import java.util.Map;

public class AbstractRunningDownload implements RunningDownload {
	protected final String url;
	protected final Map<String, String> extraHeaders;
	protected final File tempTarget;
	protected final DownloadFactory.InternalCallback whenDone;
	/**
	 * Volatile, so a cancel on one thread is seen by threads that read the flag without locking.
	 */
	protected volatile boolean stopped = false;

	AbstractRunningDownload(String url, Map<String, String> extraHeaders, File writeTo,
			DownloadFactory.InternalCallback whenDone) {
		super();
		this.tempTarget = writeTo;
		this.url = url;
		// Copying into an ImmutableMap means later changes to the caller's map cannot alter the
		// request headers.
		this.extraHeaders = ImmutableMap.copyOf(Nullsafe.map(extraHeaders));
		this.whenDone = whenDone;
	}

	@Override
	public void cancel(boolean clear) {
		// Only the flag is set here, and the clear argument is ignored.
		stopped = true;
	}

	final WeakrefCleaningIterable<ClientCallback> activeClientCallbacks = new WeakrefCleaningIterable<>();

	public void attachCallback(ClientCallback clientCallback) {
		activeClientCallbacks.add(clientCallback);
	}
}
