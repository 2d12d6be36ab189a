/*
 * Starts a local HTTP server and builds a FolderConfiguration on a temporary folder that turns a
 * key into the URL base + key + ".rd5". It then downloads through that configuration and checks
 * which file ends up as finished. The server answers every path with the body "segment " plus the
 * request path. It sends status 200, or 404 when the path contains "missing", and adds an ETag to
 * every response. load blocks on a CompletableFuture that the download callback completes; an
 * IOException becomes -1. The base field is read each time a URL is built, so a test may change it
 * before calling rd5s.
 */
package de.elbelio.tourenplaner.downloader;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Downloads a segment file the way BrouterEmbedding configures its rd5 folder. */
class SegmentDownloadTest {
	@TempDir Path dir;
	HttpServer server;
	String base;

	@BeforeEach
	void serve() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			byte[] body = ("segment " + ex.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
			int status = ex.getRequestURI().getPath().contains("missing") ? 404 : 200;
			ex.getResponseHeaders().add("ETag", "\"v1\"");
			ex.sendResponseHeaders(status, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/segments/";
	}

	@AfterEach
	void stop() {
		server.stop(0);
	}

	private FolderConfiguration rd5s() {
		FolderConfiguration conf = new FolderConfiguration.Builder()
				.setKeyFunc(key -> new FolderConfiguration.UrlAndHeaders(key) {
					@Override
					public String getUrl() {
						// base is read at call time rather than copied when the builder runs, so
						// the redirect test's rewrite of base to /moved/ takes effect.
						return base + this.key + ".rd5";
					}
				})
				.setFilenameMapping(FolderConfiguration.FilenameMapping.suffix(".rd5"))
				.setPath(dir.toFile())
				.setDownloadFactory(new HttpUrlDownloadFactory())
				.build();
		conf.createIfNecessary();
		conf.promoteFinishedTemps();
		return conf;
	}

	private int load(Downloadable dl) throws Exception {
		CompletableFuture<Integer> done = new CompletableFuture<>();
		dl.loadIfYoungerThan(Long.MIN_VALUE, new RunningDownload.ClientCallback() {
			@Override
			public void onProgress(double fraction, int soFar, int total) {
			}

			@Override
			public void onResult(int statusCode, boolean wasAborted, IOException ioe) {
				done.complete(ioe == null ? statusCode : -1);
			}
		});
		// The 20-second limit turns a callback that never arrives into a TimeoutException instead
		// of a hanging test.
		return done.get(20, TimeUnit.SECONDS);
	}

	@Test
	void segmentIsDownloadedIntoTheFolder() throws Exception {
		Downloadable dl = rd5s().get("E5_N45");
		load(dl);
		File finished = dl.getFinished();
		assertNotNull(finished);
		assertEquals("E5_N45.rd5", finished.getName());
		assertEquals("segment /segments/E5_N45.rd5", Files.readString(finished.toPath()));
	}

	@Test
	void missingSegmentLeavesNoFinishedFile() throws Exception {
		// The key "missing" ends up in the request path, so the handler answers 404 and nothing
		// may be promoted to a finished file.
		Downloadable dl = rd5s().get("missing");
		load(dl);
		assertNull(dl.getFinished());
	}

	@Test
	void redirectToHttpsEndsTheDownloadWithAFailure() throws Exception {
		server.createContext("/moved/", ex -> {
			ex.getResponseHeaders().add("Location", "https://127.0.0.1/segments/E5_N45.rd5");
			// Length -1 sends headers only. With this redirect the test expects the callback to
			// carry an IOException, so load returns -1, and no finished file.
			ex.sendResponseHeaders(301, -1);
			ex.close();
		});
		base = base.replace("/segments/", "/moved/");
		Downloadable dl = rd5s().get("E5_N45");
		assertEquals(-1, load(dl));
		assertNull(dl.getFinished());
	}
}
