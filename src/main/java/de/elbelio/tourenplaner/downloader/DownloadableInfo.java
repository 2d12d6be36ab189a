/*
 * Declares the metadata callback and cancel handle that getRemoteTimestamp uses.
 */
package de.elbelio.tourenplaner.downloader;

import java.io.IOException;

public interface DownloadableInfo {
	interface LastModifiedCallback {
		interface Cancellable {
			void cancel();
		}
		void onMetadata(Sidecar s, IOException failure);
	}
}
