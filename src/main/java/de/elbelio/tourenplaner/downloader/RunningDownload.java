/*
 * Handle for cancelling a running download, plus the callback clients implement to receive
 * progress and the final result.
 */
package de.elbelio.tourenplaner.downloader;

import java.io.IOException;

public interface RunningDownload {
    void cancel(boolean clear);

    public static interface ClientCallback {
        void onProgress(double fraction, int soFar, int total);

        void onResult(int statusCode, boolean wasAborted, IOException ioe);
    }
}
