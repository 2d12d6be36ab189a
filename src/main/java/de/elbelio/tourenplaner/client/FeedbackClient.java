/*
 * Talks to the bikeroutes.example web service through one lazily built OkHttp client that all
 * callers share. That client sends the application's login cookie together with cookies the server
 * set during this run. Proxy values are copied into JVM properties before the client is built, and
 * TLS checking can be switched off by a setting. checkAccountBlocking posts credentials and turns
 * the reply into LoginData, which store, read and unstore keep as JSON in a file under the
 * application directory. The nested classes let uploads report progress and let a cancel request
 * reach a cancellable that is attached later.
 */
package de.elbelio.tourenplaner.client;

import com.google.common.base.Charsets;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import de.elbelio.tourenplaner.common.util.Nullsafe;
import de.elbelio.tourenplaner.common.util.Progress;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Sink;
import okio.Timeout;

public class FeedbackClient {
	private final TourenplanerApp tpa;

	public FeedbackClient(TourenplanerApp tourenplanerApp) {
		tpa = tourenplanerApp;
	}
	/**
	 * Cookies received from any response during this run, keyed by host and cookie name, so a
	 * newer cookie with the same host and name replaces the older one; unstore clears them.
	 */
	private final Map<Map.Entry<String,String>,Cookie> runtimeCookies = new HashMap<>();
	/**
	 * Built on the first get and reused afterwards, so the proxy properties and the trust setting
	 * are read only once; later changes to either are not picked up by this client.
	 */
	public final Supplier<OkHttpClient> feedbackOkHttp = Suppliers.memoize(() -> {
		prepareProxySettings();
		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		trustAllIfConfigured(builder);
		builder.cookieJar(new CookieJar() {

			@Override
			public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
				for(Cookie c:cookies) {
					runtimeCookies.put(Maps.immutableEntry(url.host(), c.name()), c);
				}
				
			}

			@Override
			public List<Cookie> loadForRequest(HttpUrl url) {
				// Cookies are sent only while the application holds a login cookie; without one,
				// even the runtime cookies are withheld.
				TourenplanerApp app = TourenplanerApp.getApplicationInstance();
				String loginCookie = app.getLoginCookie();
				if(loginCookie != null) {
					if("proxied".equals(url.host())) {
						url = url.newBuilder().host("www.bikeroutes.example").build();
					}
					Cookie parsedLoginCookie = Cookie.parse(url, loginCookie);
					ArrayList<Cookie> ret = new ArrayList<>();
					if(parsedLoginCookie != null) {
						ret.add(parsedLoginCookie);
					}
					for(Cookie c: runtimeCookies.values()){
						// Skips a runtime cookie equal to the login cookie so it is not sent
						// twice, and keeps only cookies whose domain and path match the URL.
						if(!c.equals(parsedLoginCookie) && c.matches(url)){ 
							ret.add(c);
						}
					}
					return ret;
				}
				return ImmutableList.of();
			}});
		return builder.build();
	});



	/**
	 * Runs once per JVM: the static flag is set before any lookup, so later calls return at once
	 * even when no proxy was found. Host and port are each the first non-empty value from user
	 * settings (HTTP, then HTTPS), then environment variables, then system properties.
	 */
	static public void prepareProxySettings() {
		if(transferredProxy) {
			return;
		}
		transferredProxy = true;
		UserSettings instance = UserSettings.getInstance();
		String proxyHost = Nullsafe.<String>firstNonemptySupplied(instance.key_HTTP_PROXY_HOST::get, instance.key_HTTPS_PROXY_HOST::get, ()-> System.getenv("http.proxyHost"),()-> System.getenv("https.proxyHost"),()->System.getProperty("http.proxyHost"), ()->System.getProperty("https.proxyHost"), null);
		String proxyPort = Nullsafe.<String>firstNonemptySupplied(instance.key_HTTP_PROXY_PORT::get, instance.key_HTTPS_PROXY_PORT::get, ()-> System.getenv("http.proxyPort"),()-> System.getenv("https.proxyPort"),()->System.getProperty("http.proxyPort"), ()->System.getProperty("https.proxyPort"), null);
		// HTTP and HTTPS properties get the same host; a port is written only together with a
		// host, so a port on its own is ignored.
		if(proxyHost != null && proxyHost.length()>0) {
			Properties systemSettings = System.getProperties();
			systemSettings.put("https.proxyHost", proxyHost);
			systemSettings.put("http.proxyHost", proxyHost);
			if(proxyPort != null && proxyPort.length()>0) {
				systemSettings.put("https.proxyPort", proxyPort);
				systemSettings.put("http.proxyPort", proxyPort);
			}
			System.setProperties(systemSettings);
		}
	}
	
	static private boolean transferredProxy = false;

	/**
	 * Lets cancel be called before the real cancellable exists: a delegate set after cancel is
	 * cancelled at once instead of being stored, and cancel clears the delegate so a second cancel
	 * does not reach it again.
	 */
	public static class CancellableWithStateAndDelegate implements Progress.Cancellable {
		private boolean cancelled = false;
		private Progress.Cancellable delegate;
		public synchronized void setDelegate(Progress.Cancellable delegate) {
			if(cancelled) {
				delegate.cancel();
			} else {
				this.delegate = delegate;
			}
		}
		public synchronized void cancel() {
			cancelled = true;
			Progress.Cancellable d = delegate;
			if(d != null) {
				d.cancel();
			}
			this.delegate = null;
		}
		public synchronized boolean isCancelled() {
			return cancelled;
		}
		
	}
	/**
	 * Result of a successful login check; Gson writes and reads it in the stored.login file using
	 * these field names.
	 */
	public static class LoginData {
		public final long userId;
		public final String elbelioUser;
		public final String cookie;
		public final long expiresAtMillis;
		LoginData(String elbelioUser, long userId, String cookie, long expiresAtMillis){
			this.elbelioUser = elbelioUser;
			this.userId = userId;
			this.cookie = cookie;
			this.expiresAtMillis = expiresAtMillis;
		}
	}
	
	LoginData checkAccountBlocking(String username, String password) throws IOException {
		
		// The credentials go out as an ISO-8859-1 form post. A body of denied, in any letter case,
		// means refusal; any other body must parse as the numeric user id, or the error is printed
		// and null is returned.
		Response response = feedbackOkHttp.get().newCall(new Request.Builder().url("https://www.bikeroutes.example/checkAccount.php")
				.post(new FormBody.Builder(Charsets.ISO_8859_1).add("ID", username).add("Pwd", password).build()).build()).execute();
		String responseBody = response.body().string().trim();
		if(responseBody.toLowerCase().equals("denied")) {
			return null;
		}
		try {
			
			String cookie = response.header("Set-Cookie");
			// Stays Long.MIN_VALUE when there is no Set-Cookie header or the cookie has no expiry.
			// MIN_VALUE is never above the current time, so read treats such a stored login as
			// expired and deletes the file.
			long expiresAt = Long.MIN_VALUE;
			if(cookie != null) {
				Cookie parsedCookie = Cookie.parse(HttpUrl.get("https://bikeroutes.example/"), cookie);
				if(parsedCookie != null && parsedCookie.persistent()) {
					expiresAt = parsedCookie.expiresAt();
				}
			}
			return new LoginData(username, Long.parseLong(responseBody), cookie, expiresAt);
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
		}
		return null;
	}
	private File cookiePath() {
		TourenplanerApp tpa = this.tpa;
		return new File(TourenplanerApp.getApplicationDir(), "stored.login");
	}
	/**
	 * Overwrites any earlier stored login; write errors are only printed.
	 */
	public void store(LoginData loginData) {
		try(BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(cookiePath()), Charsets.UTF_8))){
			new Gson().toJson(loginData, writer);
		} catch(IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Also drops the runtime cookies. The login cookie that requests carry comes from
	 * TourenplanerApp.getLoginCookie and is not changed here.
	 */
	public void unstore() {
		File loginFile = cookiePath();
		if(loginFile.exists()) {
			loginFile.delete();
		}
		runtimeCookies.clear();
	}
	/**
	 * Returns null when the file is missing, unreadable, unparsable or expired.
	 */
	public LoginData read(){
		File loginFile = cookiePath();
		if(loginFile.exists()) {
			boolean delete = false;
			try(BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(loginFile), Charsets.UTF_8))){
				LoginData loginData = new Gson().fromJson(reader, LoginData.class);
				if(loginData != null && loginData.expiresAtMillis > System.currentTimeMillis()) {
					return loginData;
				}
				// only an expired login is removed
				delete = loginData != null;
			} catch(IOException | JsonParseException e) {
				// A file that cannot be read or parsed is kept, because delete stays false on this
				// path.
				e.printStackTrace();
			}
			if(delete) {
				loginFile.delete();
			}
		}
		return null;
	}
	/**
	 * Wraps another body so that each chunk written reports progress, and once cancelled the
	 * upload aborts with an IOException at the next write.
	 */
	public static class ProgressCancellableRequestBody  extends RequestBody implements Progress.Cancellable {

		final RequestBody wrapped;
		/**
		 * total is taken from the wrapped body at construction and is -1 when the length is
		 * unknown or could not be read; done counts the bytes passed through.
		 */
		long total, done = 0;
		private final Progress progress;
		private boolean cancelled;
		@Override
		public long contentLength() throws IOException {
			return total;
		}

		public ProgressCancellableRequestBody(RequestBody wrapped, Progress progress) {
			this.wrapped = wrapped;
			try {
				this.total = wrapped.contentLength();
			} catch (IOException e) {
				this.total = -1;
			}
			// A null progress becomes a no-op, so writes need no null check.
			this.progress = progress != null ? progress : (p)->{};
		}

		@Override
		public MediaType contentType() {
			return wrapped.contentType();
		}

		@Override
		public void writeTo(BufferedSink sink) throws IOException {
			// Forwards every write to the real sink, reporting progress and aborting once cancelled.
			Sink wrapperSink = new Sink() {
				@Override
				public void write(Buffer source, long byteCount) throws IOException {
					if(cancelled) {
						throw new IOException("cancelled");
					}
					sink.write(source, byteCount);

					// Each chunk is pushed on to the real sink before its progress is reported.
					sink.flush();

					done += byteCount;
					if(total>0) {
						progress.progress((double)done/total);
					}else {
						// With an unknown length the fraction approaches 1 without reaching it:
						// after 4 bytes it is 0.75, after 100 bytes 0.99.
						progress.progress(1-1.0/done);
					}
				}

				@Override
				public void flush() throws IOException {
					sink.flush();
				}

				@Override
				public Timeout timeout() {
					return sink.timeout();
				}

				@Override
				public void close() throws IOException {
					sink.close();
				}
			};

			BufferedSink bufferedSink = Okio.buffer(wrapperSink);
			// let the wrapped body write through the progress-reporting sink
			wrapped.writeTo(bufferedSink);

			// Flushing makes the last buffered bytes pass through write and get counted; close
			// then also closes the real sink through the wrapper.
			bufferedSink.flush();
			bufferedSink.close();

		}

		@Override
		public void cancel() {
			// Only sets the flag; the next chunk written throws.
			cancelled = true;
		}

	}

	/**
	 * Leaves the builder untouched unless the HTTPS trust-all setting is exactly the string true.
	 * Otherwise it installs a trust manager whose checks accept every chain and a hostname
	 * verifier that accepts every host. If the TLS context cannot be created, the error is printed
	 * and the builder is returned without these.
	 */
	public static OkHttpClient.Builder trustAllIfConfigured(OkHttpClient.Builder builder) {
		if(!"true".equals(UserSettings.getInstance().key_HTTPS_TRUST_ALL.get())){
			return builder;
		}
		try {
			final X509TrustManager x509TrustManager = new X509TrustManager() {
				final X509Certificate[] issuers = new X509Certificate[0];
				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return issuers;
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType)
				        throws CertificateException {
				}

				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType)
				        throws CertificateException {
				}
			};
			final TrustManager[] trustAllCerts = new TrustManager[]{x509TrustManager};

			final SSLContext sslContext = SSLContext.getInstance("SSL");
			sslContext.init(null, trustAllCerts, new SecureRandom());
			builder.sslSocketFactory(sslContext.getSocketFactory(), x509TrustManager);
			HostnameVerifier hostnameVerifier = (hostname, session) -> true;
			builder.hostnameVerifier(hostnameVerifier);
		} catch (NoSuchAlgorithmException | KeyManagementException e) {
			e.printStackTrace();
		}
		return builder;
	}
}
