/*
 * Ein kleiner arbeitender Stellvertreter (stand-in) fuer die Server, mit denen der Tourenplaner spricht
 * und die es hier nicht gibt; geschrieben aus ihren Aufrufern (FileDataSource.loadVersions/sendFeedback,
 * UpdateDialog und downloader/, FeedbackClient, ExportUi.tourUpload, QdtpLink, QdServiceClient,
 * BrouterEmbedding). Ein Port fuer alles: er nimmt Anfragen als HTTP-Proxy an (absolute Adresse in der
 * Anfragezeile; CONNECT fuer https-Adressen, TLS endet hier mit einem selbst signierten Zertifikat)
 * und auch direkt (URL-Schluessel der UserSettings). Er unterscheidet die Dienste am Pfad:
 *
 *   /data/tp/{v}/version.xml     Liste der *.gz in dataDir (name, id, size), currentversion = DATAFILE_VERSION
 *   /data/tp/{v}/{datei}         die Datendatei aus dataDir (mit ETag, Last-Modified, Range)
 *   /TPServer/Feedback?...       haengt die Meldung an recordDir/feedback.txt (Format von FeedbackInfo.toString,
 *                                wie FeedbackImport es liest), Antwort OK
 *   /TPServer/Statistics?...     haengt die Anfrage an recordDir/statistics.txt, Antwort OK
 *   /checkAccount.php            Anmeldung (POST ID, Pwd) am Testkonto: Antwort Benutzer-Id und Login-Cookie, sonst denied
 *   POST /touren/...             Tipp-/Tour-Upload des angemeldeten Benutzers nach recordDir/uploads/{id}/, Antwort 302
 *   GET /touren/uploads/{id}/{datei}  eine hochgeladene Datei (z.B. als qdtp-Adresse einer .qdtplink-Datei)
 *   /api/v1/qdlistsandmissions, /api/v1/qdpaesse, /api/v2/qdbefahrungen
 *                                QdService aus dataDir/qdservice.json:
 *                                {"lists":[{"id":1,"name":"..","group":1,"from":"2020-01-01","to":null,"cols":[12,13]}],
 *                                 "climbed":[{"col":12,"date":"2021-07-03"}]}
 *   /brouter/{ordner}/{datei}    rd5/brf-Dateien aus dataDir/segments4 bzw. dataDir/profiles2
 *
 * Aufruf: StandInServer port dataDir recordDir [name:passwort:id]   (Vorgabe test:test:4711)
 * Beim ersten Start legt er recordDir/standin.p12 (Schluessel) und recordDir/standin-trust.p12
 * (Trust-Store fuer -Djavax.net.ssl.trustStore, Passwort changeit) an.
 */
package de.elbelio.tourenplaner.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.data.FeedbackInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
	private static final Pattern DATA = Pattern.compile("/data/tp/[^/]+/([\\w.-]+)");
	private static final Pattern UPLOADED = Pattern.compile("/touren/uploads/(\\d+)/([\\w.-]+)");
	private static final Pattern QDSERVICE = Pattern.compile("/api/(v1/qdlistsandmissions|v1/qdpaesse|v2/qdbefahrungen)");
	private static final Pattern BROUTER = Pattern.compile("/brouter/(segments4|profiles2)/([\\w.-]+)");
	private static final String COOKIE = "tpsession";
	private static final char[] STOREPASS = "changeit".toCharArray();
	/** die https-Adressen, die das Programm benutzt */
	private static final String SAN = "dns:www.bikeroutes.example,dns:bikeroutes.example,dns:www.tourplanner.example,"
			+ "dns:api.service.example,dns:proxy.service.example,dns:localhost,ip:127.0.0.1";

	private final File dataDir;
	private final File recordDir;
	private final String user;
	private final String password;
	private final long userId;
	/** Login-Cookie -> Benutzer-Id, auch in recordDir/sessions.txt */
	private final Map<String, Long> sessions = new HashMap<>();
	private final ServerSocket front;
	private final HttpServer http;
	private final HttpsServer https;

	public static void main(String[] args) throws Exception {
		StandInServer server = new StandInServer(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]),
				args.length > 3 ? args[3] : "test:test:4711");
		System.out.println("StandInServer auf Port " + server.getPort() + ", Daten " + server.dataDir + ", Protokolle "
				+ server.recordDir);
	}

	public StandInServer(int port, File dataDir, File recordDir, String account) throws Exception {
		this.dataDir = dataDir;
		this.recordDir = recordDir;
		String[] parts = account.split(":");
		user = parts[0];
		password = parts[1];
		userId = Long.parseLong(parts[2]);
		recordDir.mkdirs();
		File sessionFile = new File(recordDir, "sessions.txt");
		if (sessionFile.exists()) {
			for (String line : Files.readAllLines(sessionFile.toPath())) {
				String[] s = line.split(" ");
				sessions.put(s[0], Long.parseLong(s[1]));
			}
		}

		InetSocketAddress loopback = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
		http = HttpServer.create(loopback, 0);
		https = HttpsServer.create(loopback, 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/", ex -> {
				try {
					handle(ex);
				} catch (Exception e) {
					e.printStackTrace();
					send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
				} finally {
					ex.close();
				}
			});
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
		front = new ServerSocket(port);
		Thread acceptor = new Thread(() -> {
			while (!front.isClosed()) {
				try {
					Socket client = front.accept();
					new Thread(() -> forward(client), "standin-forward").start();
				} catch (IOException e) {
					// Server beendet
				}
			}
		}, "standin-accept");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return front.getLocalPort();
	}

	public void stop() throws IOException {
		front.close();
		http.stop(0);
		https.stop(0);
	}

	/**
	 * Reicht eine Verbindung an den inneren Server: CONNECT wird bestaetigt und der Tunnel geht an den
	 * https-Server (der das TLS beendet), alles andere an den http-Server.
	 */
	private void forward(Socket client) {
		try (Socket c = client) {
			InputStream in = client.getInputStream();
			String first = readLine(in);
			if (first == null)
				return;
			int target = http.getAddress().getPort();
			byte[] head = (first + "\n").getBytes(StandardCharsets.ISO_8859_1);
			if (first.startsWith("CONNECT ")) {
				for (String header = readLine(in); header != null && !header.trim().isEmpty(); header = readLine(in)) {
					// Kopfzeilen des CONNECT werden nicht gebraucht
				}
				client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				target = https.getAddress().getPort();
				head = new byte[0];
			}
			try (Socket server = new Socket(InetAddress.getLoopbackAddress(), target)) {
				server.getOutputStream().write(head);
				Thread up = new Thread(() -> {
					try {
						in.transferTo(server.getOutputStream());
						server.shutdownOutput();
					} catch (IOException e) {
						// Verbindung geschlossen
					}
				}, "standin-up");
				up.start();
				server.getInputStream().transferTo(client.getOutputStream());
			}
		} catch (IOException e) {
			// Verbindung geschlossen
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n')
			line.write(c);
		return c == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
	}

	private void handle(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath();
		Matcher m;
		if ((m = DATA.matcher(path)).matches()) {
			if ("version.xml".equals(m.group(1)))
				send(ex, 200, "text/xml", versionXml().getBytes(StandardCharsets.UTF_8));
			else
				sendFile(ex, new File(dataDir, m.group(1)));
		} else if ("/TPServer/Feedback".equals(path)) {
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			long qid = q.getOrDefault("QID", "").matches("\\d+") ? Long.parseLong(q.get("QID")) : -1;
			FeedbackInfo info = new FeedbackInfo(q.get("OBJECTTYPE"), q.get("MODE"), Long.parseLong(q.get("ID")), q.get("VAL"));
			record("feedback.txt", info.toString(qid));
			send(ex, 200, "text/plain", "OK\n".getBytes(StandardCharsets.UTF_8));
		} else if ("/TPServer/Statistics".equals(path)) {
			record("statistics.txt", Instant.now() + " " + ex.getRequestURI().getRawQuery());
			send(ex, 200, "text/plain", "OK\n".getBytes(StandardCharsets.UTF_8));
		} else if ("/checkAccount.php".equals(path)) {
			checkAccount(ex);
		} else if ((m = UPLOADED.matcher(path)).matches()) {
			sendFile(ex, new File(new File(new File(recordDir, "uploads"), m.group(1)), m.group(2)));
		} else if (path.startsWith("/touren/") && "POST".equals(ex.getRequestMethod())) {
			upload(ex);
		} else if ((m = QDSERVICE.matcher(path)).matches()) {
			send(ex, 200, "application/json", qdService(m.group(1), query(ex.getRequestURI().getRawQuery())).toString()
					.getBytes(StandardCharsets.UTF_8));
		} else if ((m = BROUTER.matcher(path)).matches()) {
			sendFile(ex, new File(new File(dataDir, m.group(1)), m.group(2)));
		} else {
			send(ex, 404, "text/plain", ("unbekannt: " + path).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** version.xml, wie FileDataSource.loadVersions sie liest; id ist die Region vor '_' bzw. ".gz", sonst 0 */
	private String versionXml() {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>\n<qdtp_data>\n")
				.append("<currentversion>").append(TourenplanerApp.DATAFILE_VERSION).append("</currentversion>\n");
		File[] files = dataDir.listFiles(f -> f.isFile() && f.getName().endsWith(".gz")
				// feedback.gz ist die Datei des Programms, kein Server-Stand
				&& !"feedback.gz".equals(f.getName()));
		Arrays.sort(files);
		for (File file : files) {
			String name = file.getName();
			String region = name.substring(0, name.indexOf('_') > 0 ? name.indexOf('_') : name.length() - 3);
			sb.append("<file_info><name>").append(name).append("</name><id>").append(region.matches("\\d+") ? region : "0")
					.append("</id><size>").append(file.length()).append("</size></file_info>\n");
		}
		return sb.append("</qdtp_data>\n").toString();
	}

	/** FeedbackClient.checkAccountBlocking: Formular ID, Pwd; Antwort die Benutzer-Id und das Login-Cookie oder "denied" */
	private void checkAccount(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.ISO_8859_1));
		}
		if (!user.equals(form.get("ID")) || !password.equals(form.get("Pwd"))) {
			send(ex, 200, "text/plain", "denied".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String session = UUID.randomUUID().toString();
		synchronized (sessions) {
			sessions.put(session, userId);
		}
		record("sessions.txt", session + " " + userId);
		// ohne Domain: FeedbackClient liest das Cookie fuer bikeroutes.example und schickt es an jede Adresse
		ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session + "; Max-Age=2592000; Path=/");
		send(ex, 200, "text/plain", String.valueOf(userId).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * ExportUi.tourUpload: multipart/form-data des angemeldeten Benutzers; die Dateien kommen nach
	 * recordDir/uploads/{id}/, die Antwort leitet auf die hochgeladene .qdtp-Datei weiter.
	 */
	private void upload(HttpExchange ex) throws IOException {
		Long uploader = null;
		String cookies = ex.getRequestHeaders().getFirst("Cookie");
		Matcher c = Pattern.compile(COOKIE + "=([\\w-]+)").matcher(cookies == null ? "" : cookies);
		if (c.find()) {
			synchronized (sessions) {
				uploader = sessions.get(c.group(1));
			}
		}
		if (uploader == null) {
			send(ex, 403, "text/plain", "denied".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String boundary = ex.getRequestHeaders().getFirst("Content-Type").replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		File dir = new File(new File(recordDir, "uploads"), String.valueOf(uploader));
		dir.mkdirs();
		StringBuilder log = new StringBuilder(Instant.now() + " " + uploader + " " + ex.getRequestURI());
		String qdtp = null;
		for (String part : body.split(Pattern.quote("--" + boundary))) {
			int headEnd = part.indexOf("\r\n\r\n");
			if (headEnd < 0)
				continue;
			String head = part.substring(0, headEnd);
			String content = part.substring(headEnd + 4, part.length() - 2);
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
			Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
			if (filename.find()) {
				String file = new File(filename.group(1)).getName();
				Files.write(new File(dir, file).toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
				log.append(' ').append(file);
				if (file.endsWith(".qdtp"))
					qdtp = file;
			} else if (name.find()) {
				log.append(' ').append(name.group(1)).append('=').append(content);
			}
		}
		record("uploads.txt", log.toString());
		String host = ex.getRequestHeaders().getFirst("Host");
		ex.getResponseHeaders().add("Location", (ex instanceof HttpsExchange ? "https://" : "http://") + host
				+ "/touren/uploads/" + uploader + "/" + (qdtp == null ? "" : qdtp));
		send(ex, 302, "text/plain", new byte[0]);
	}

	/** QdServiceClient: Listen, Paesse einer Liste und befahrene Paesse (von..bis) des Testkontos */
	private JsonArray qdService(String call, Map<String, String> q) throws IOException {
		JsonArray result = new JsonArray();
		File file = new File(dataDir, "qdservice.json");
		if (!String.valueOf(userId).equals(q.get("mid")) || !file.exists())
			return result;
		JsonObject qd = JsonParser.parseString(Files.readString(file.toPath())).getAsJsonObject();
		if ("v1/qdlistsandmissions".equals(call))
			return qd.getAsJsonArray("lists");
		if ("v1/qdpaesse".equals(call)) {
			for (JsonElement list : qd.getAsJsonArray("lists")) {
				if (list.getAsJsonObject().get("id").getAsString().equals(q.get("lid")))
					return list.getAsJsonObject().getAsJsonArray("cols");
			}
			return result;
		}
		for (JsonElement climbed : qd.getAsJsonArray("climbed")) {
			JsonObject entry = climbed.getAsJsonObject();
			String date = entry.get("date").getAsString();
			if ((q.get("from") == null || date.compareTo(q.get("from")) >= 0) && (q.get("to") == null || date.compareTo(q.get("to")) <= 0)
					&& !result.contains(entry.get("col")))
				result.add(entry.get("col"));
		}
		return result;
	}

	/**
	 * Eine Datei mit ETag, Last-Modified und Content-Length, wie Downloadable sie auswertet;
	 * "Range: bytes=n-" mit passendem If-Range setzt einen abgebrochenen Download fort (206).
	 */
	private void sendFile(HttpExchange ex, File file) throws IOException {
		if (!file.isFile()) {
			send(ex, 404, "text/plain", ("nicht da: " + file.getName()).getBytes(StandardCharsets.UTF_8));
			return;
		}
		String etag = "\"" + file.length() + "-" + file.lastModified() + "\"";
		ex.getResponseHeaders().add("ETag", etag);
		ex.getResponseHeaders().add("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
				.format(Instant.ofEpochMilli(file.lastModified()).atZone(ZoneOffset.UTC)));
		ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
		String range = ex.getRequestHeaders().getFirst("Range");
		String ifRange = ex.getRequestHeaders().getFirst("If-Range");
		long offset = 0;
		if (range != null && range.matches("bytes=\\d+-") && (ifRange == null || ifRange.equals(etag))) {
			offset = Math.min(Long.parseLong(range.substring(6, range.length() - 1)), file.length());
			ex.getResponseHeaders().add("Content-Range", "bytes " + offset + "-" + (file.length() - 1) + "/" + file.length());
		}
		ex.sendResponseHeaders(offset > 0 ? 206 : 200, file.length() - offset == 0 ? -1 : file.length() - offset);
		try (InputStream in = new FileInputStream(file)) {
			in.skipNBytes(offset);
			in.transferTo(ex.getResponseBody());
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().add("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
	}

	private static Map<String, String> query(String rawQuery) {
		Map<String, String> q = new HashMap<>();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return q;
	}

	private synchronized void record(String file, String line) throws IOException {
		Files.write(new File(recordDir, file).toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	/** Schluessel aus recordDir/standin.p12; fehlt er, legt keytool ihn an, dazu den Trust-Store fuer das Programm */
	private SSLContext sslContext() throws Exception {
		File keys = new File(recordDir, "standin.p12");
		if (!keys.exists()) {
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool",
					"-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=Tourenplaner StandIn", "-ext", "SAN=" + SAN, "-storetype", "PKCS12",
					"-keystore", keys.getPath(), "-storepass", new String(STOREPASS)).inheritIO().start();
			if (keytool.waitFor() != 0)
				throw new IOException("keytool fehlgeschlagen");
			KeyStore trust = KeyStore.getInstance("PKCS12");
			trust.load(null, null);
			trust.setCertificateEntry("standin", load(keys).getCertificate("standin"));
			try (OutputStream out = new FileOutputStream(new File(recordDir, "standin-trust.p12"))) {
				trust.store(out, STOREPASS);
			}
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(load(keys), STOREPASS);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		return ssl;
	}

	private static KeyStore load(File file) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(file)) {
			store.load(in, STOREPASS);
		}
		return store;
	}
}
