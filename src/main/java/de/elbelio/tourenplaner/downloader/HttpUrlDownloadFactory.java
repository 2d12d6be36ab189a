/*
 * Starts an HTTP GET for each download on its own thread and streams the response body into the
 * download's temporary target. The factory only builds a Loading, whose constructor starts that
 * thread at once. runOnThread opens the connection, optionally resuming with If-Range and Range
 * headers, and hands the response headers to the internal callback. It then copies the body in 1
 * KB chunks while reporting progress, and reports the status code, byte count and any IOException
 * through the callback's result method. cancel sets a volatile flag that the copy loop polls
 * between chunks.
 */
package de.elbelio.tourenplaner.downloader;

import com.google.common.base.Charsets;
import com.google.common.collect.Maps;

import de.elbelio.tourenplaner.common.util.Nullsafe;
import de.elbelio.tourenplaner.common.util.NumberFormats;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

public class HttpUrlDownloadFactory implements DownloadFactory {

    @Override
    public AbstractRunningDownload createDownload(String url, Map<String, String> extraHeaders, File writeTo,
                                                  DownloadFactory.InternalCallback internalCallback, RunningDownload.ClientCallback attachDownload,
                                                  String etagForIfRange, int offsetForIfRange) {
        // The returned download is already running, because the Loading constructor starts its
        // thread.
        return new Loading(url, extraHeaders, writeTo, internalCallback, attachDownload, etagForIfRange, offsetForIfRange);
    }

    public class Loading extends AbstractRunningDownload {
            /**
             * Field initializers run after the super constructor returns, so url is already set
             * when the thread name is built; the thread itself only runs runOnThread.
             */
            private final Thread thread = new Thread(HttpUrlDownloadFactory.this.getClass().getName() + ":" + url) {
                @Override
                public void run() {runOnThread();}; };
            private final String etagForIfRange;
            private final int offsetForIfRange;

            Loading(String url, Map<String, String> extraHeaders,
                    final File writeTo,
                    final DownloadFactory.InternalCallback whenDone,
                    RunningDownload.ClientCallback attachDownload,
                    String etagForIfRange, int offsetForIfRange) {
                super(url, extraHeaders, writeTo, whenDone);
                this.etagForIfRange = etagForIfRange;
                // Without an etag no resume is attempted, so the offset is forced to 0 and the
                // progress arithmetic below adds nothing.
                this.offsetForIfRange = etagForIfRange==null?0:offsetForIfRange;
                if (attachDownload != null) {
                    attachCallback(attachDownload);
                }
                // Started last so the thread sees the etag fields, the offset and any attached
                // callback already in place.
                thread.start();
            }

            /**
             * Volatile because cancel writes it from a caller's thread while the download thread
             * reads it in the copy loop.
             */
            private volatile boolean stopped = false;

            private void runOnThread() {
                // Counts only bytes received in this request, not the resumed offset; the
                // IOException handler also reports this count.
                int total = 0;
                try {
                    URL url = new URL(this.url);
                    HttpURLConnection conn;
                    // A JVM system property takes precedence and the environment variable of the
                    // same name is the fallback; a missing value becomes an empty string, so the
                    // test below chooses between a direct and a proxied connection.
                    String proxyHost = Nullsafe.string(System.getProperty("http.proxyHost", System.getenv("http.proxyHost"))),
                            proxyPort = Nullsafe.string(System.getProperty("http.proxyPort", System.getenv("http.proxyPort")));
                    if (!proxyHost.isEmpty()) {
                        java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP,
                                new java.net.InetSocketAddress(proxyHost,
                                        proxyPort.isEmpty() ? 8080 : Integer.parseInt(proxyPort)));
                        conn = (HttpURLConnection) url.openConnection(proxy);
                    } else {
                        conn = (HttpURLConnection) url.openConnection();
                    }
                    conn.setInstanceFollowRedirects(true);
                    for (Map.Entry<String, String> entry : this.extraHeaders.entrySet()) {
                        conn.setRequestProperty(entry.getKey(), entry.getValue());
                    }
                    // Resume needs both an etag and a positive offset: if the etag still matches,
                    // the server answers 206 with the rest of the file, otherwise it sends a full
                    // 200 response.
                    if (this.etagForIfRange != null && this.offsetForIfRange > 0) {
                        conn.setRequestProperty("If-Range", this.etagForIfRange);
                        conn.setRequestProperty("Range", "bytes="+this.offsetForIfRange+"-");
                    }
                    conn.connect();
                    int expected = -1, responseCode;
                    {
                        String x = conn.getHeaderField("Content-Length");
                        // Stays -1 unless the header is a plain digit string, which selects the
                        // unknown-length progress branch below.
                        if (x != null && NumberFormats.asciiDigits.matchesAllOf(x)) expected = Integer.parseInt(x);
                    }
                    // Any non-2xx status ends here: the error body, decoded as ISO-8859-1, is
                    // appended to the exception message, and the catch at the bottom reports it as
                    // 400, so a 404 gives result(400, 0, e) with a message starting with 404.
                    if ((responseCode = conn.getResponseCode()) / 100 != 2) {
                        String msg = "";
                        if (conn.getErrorStream() != null) {
                            try (InputStreamReader reader = new InputStreamReader(conn.getErrorStream(), Charsets.ISO_8859_1)) {
                                msg = com.google.common.io.CharStreams.toString(reader);
                            }
                        }
                        throw new IOException(responseCode+" "+conn.getResponseMessage()+"\n"+msg);
                    }
                    // The callback sees the headers lazily through this Iterable and can skip the
                    // body download by returning false.
                    boolean abort = ! whenDone.onHeaders(responseCode,new Iterable<Map.Entry<String, String>>() {

                        @Override
                        public Iterator<Map.Entry<String, String>> iterator() {
                            return new Iterator<Map.Entry<String, String>>() {
                                int i = 0;
                                // Looked up when the iterator is created, so hasNext is a plain
                                // null check; each call to iterator() starts again from index 0.
                                Map.Entry<String, String> next = peek();

                                @Override
                                public boolean hasNext() {
                                    return next != null;
                                }

                                @Override
                                public Map.Entry<String, String> next() {
                                    Map.Entry<String, String> ret = next;
                                    next = peek();
                                    return ret;
                                }

                                // Skips header entries without a key (e.g. the status line).
                                private Map.Entry<String, String> peek() {
                                    // -1 marks an exhausted iterator, so later calls stop without
                                    // touching the connection.
                                    if (i < 0) return null;
                                    for (; ; ) {
                                        // A null value marks the end of the header list.
                                        String val = conn.getHeaderField(i);
                                        if (val == null) {
                                            i = -1;
                                            return null;
                                        }
                                        String key = conn.getHeaderFieldKey(i++);
                                        if (key != null) {
                                            Map.Entry<String, String> ret = Maps.immutableEntry(key, val);
                                            return ret;
                                        }
                                    }
                                }
                            };
                        }
                    });
                    // The body is read only if the callback accepted the headers and a temp target
                    // exists; otherwise the connection is closed and -1 is reported as the byte
                    // count.
                    if ( ! abort && tempTarget != null) {
                        try (java.io.InputStream inputStream = new java.io.BufferedInputStream(conn.getInputStream());
                             java.io.OutputStream outputStream = new java.io.BufferedOutputStream(new java.io.FileOutputStream(tempTarget, responseCode==206))) {
                            byte[] buf = new byte[1024];
                            // The stop flag is checked once per chunk, so a cancel takes effect
                            // only after the current read returns.
                            while (!stopped) {
                                int r = inputStream.read(buf);
                                if (r == -1) break;
                                outputStream.write(buf, 0, r);
                                total += r;
                                if (expected > 0) {
                                    // A 206 Content-Length covers only the remaining bytes, so the
                                    // offset is added to both sides: with offset 1000, length 3000
                                    // and 1500 bytes read, the fraction is 2500/4000 = 0.625.
                                    whenDone.progress(this, (double) (total+this.offsetForIfRange) / (expected+this.offsetForIfRange), total+this.offsetForIfRange, expected+this.offsetForIfRange);
                                } else if (total > 0) {
                                    // With an unknown length, the first argument carries this
                                    // request's byte count and the total is 0.
                                    whenDone.progress(this, total, total+this.offsetForIfRange, 0);
                                }
                            }
                        } finally {
                            // Runs even if reading or writing throws, before the IOException
                            // reaches the outer catch.
                            conn.disconnect();
                        }
                        if (stopped) {
                            // 106 marks a successful transfer that was stopped by cancel
                            whenDone.result(responseCode == 200 || responseCode==206 ? 106 : responseCode, total, null);
                            return;
                        }
                        whenDone.result(responseCode, total, null);
                    } else {
                        conn.disconnect();
                        whenDone.result(responseCode,-1,null);
                    }
                } catch (IOException e) {
                    // URL parsing, connection and stream failures all end here, reported as status
                    // 400 with the bytes copied so far.
                    whenDone.result(400, total, e);
                }
            }

            @Override
            public void cancel(boolean clear) {
                // The flag is set after the superclass cancel; the download thread notices it only
                // at its next loop check.
                super.cancel(clear);
                this.stopped = true;
            }
    }
}
