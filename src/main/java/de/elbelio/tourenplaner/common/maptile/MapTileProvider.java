/*
 * Describes one map tile source and fetches its tiles over HTTP with OkHttp. getImage builds a
 * cache key and reuses the LoadedTile kept by MapTileProviderList or creates a new one. It fills
 * the base URL's placeholders via getURL and hands the request to load, which picks a shared
 * client for the provider and mode and enqueues the call. The callbacks meet in onResponseOrError,
 * which sets the tile's icon and status (0 idle or cancelled, 1 loading, 2 loaded, 3 failed), may
 * retry, and notifies the observer. The static clients, disk cache and status summary are shared
 * by all providers, and dump writes the definition back as XML.
 */
package de.elbelio.tourenplaner.common.maptile;

import com.google.common.collect.Maps;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

import de.elbelio.tourenplaner.client.AppDir;
import de.elbelio.tourenplaner.client.FeedbackClient;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.client.gui.GMDrawSettings;
import de.elbelio.tourenplaner.client.gui.GMMapPanel;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.util.QDebug;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapTileProvider {
	private static final Logger LOG = LoggerFactory.getLogger(MapTileProvider.class);

	/**
	 * Also prefixes each tile's cache key in the shared list, so providers with equal ids share
	 * cached tiles.
	 */
	public String id = null;
	public String name = null;
	public String copyright = null;
	public String baseurl = null;
	public String referer = null;
	public int minzoom = 2;
	public int maxzoom = 18;
	public boolean multipleserver = false;
	/**
	 * Inclusive host-number range for {S} and {AS}; with 0 and 1 a tile goes to host 0 or 1, or to
	 * a or b.
	 */
	public int multipleserver_min = 0;
	public int multipleserver_max = 1;
	public Extent initialextent = null;
	public GMDrawSettings drawSettings = null;
	/**
	 * Caps this provider's concurrent requests; null means 4, and dump writes it only when
	 * positive.
	 */
	public Integer maxparallel;
    /**
     * Sent as User-Agent, with {VERSION} replaced by the application version.
     */
    public String useragent;
	/**
	 * Built on first need by matchedReferrer and kept from then on.
	 */
	private RefererAdder referrerAdder;

	
	/**
	 * Cancelled calls reach onResponseOrError as cancelled and reset their tile to status 0, so a
	 * later getImage loads it again.
	 */
	public static void cancelAll() {
        final MapTileProviderList memcache = MapTileProviderList.getInstance();
		LOG.debug("cancelling on zooom: {} {}", okClientStatus, memcache);
		memcache.removeFailed();
		
		// The loop variable shadows the static map, but the for expression is evaluated outside
		// its scope, so values() reads the map.
		for (final OkHttpClient okClient : okClient.values()) {
			okClient.dispatcher().cancelAll();
		}
		
	}

    /**
     * The handler is null when the referer is empty, and the method returns null when baseurl is
     * null and no adder exists yet.
     */
    private RefererAdder.ReferrerAddingURLStreamHandler matchedReferrer() {
    	if (referrerAdder != null) {
    		return referrerAdder.urlStreamHandler;
    	} else if (baseurl == null) {
    		return null;
    	}
    	referrerAdder = new RefererAdder(this.referer);
    	return referrerAdder.urlStreamHandler;
    }


    static class RefererAdder {
    	final ReferrerAddingURLStreamHandler urlStreamHandler;

		private RefererAdder(final String referer) {
			if (referer!=null && !referer.isEmpty()) {
				urlStreamHandler = new ReferrerAddingURLStreamHandler(referer);
			} else {
				urlStreamHandler = null;
			}
		}
		
    	
	    /**
	     * Opens connections through the default handler, then sets the Referer header on HTTP
	     * connections.
	     */
	    static class ReferrerAddingURLStreamHandler extends URLStreamHandler {
	    	public final String referer;
	
	    	public ReferrerAddingURLStreamHandler(final String referer) {
				this.referer = referer;
	    	}
		    /**
		     * Non-HTTP connections pass through unchanged.
		     */
		    URLConnection applyToConnection(final URLConnection connection) {
		    	if (connection instanceof HttpURLConnection) {
		    		final HttpURLConnection conn = (HttpURLConnection) connection;
		    		conn.setRequestProperty("Referer", referer);
		    	}
		    	return connection;
		    }
	    	
	    	/**
	    	 * Re-parsing the external form binds the URL to the default handler for its protocol,
	    	 * so opening it does not call back into this handler.
	    	 */
	    	private URL defaultStreamSourceUrl(final URL u) throws MalformedURLException {
	    		return new URL(u.toExternalForm());
	    	}
	    	
	    	@Override
	    	protected URLConnection openConnection(final URL url) throws IOException {
	    	    return applyToConnection(defaultStreamSourceUrl(url).openConnection());
	    	}

	    	@Override
	    	protected URLConnection openConnection(final URL url, final Proxy proxy) throws IOException {
	    	    return applyToConnection(defaultStreamSourceUrl(url).openConnection(proxy));
	    	}
		 }
    }

	// URL placeholders: {X}, {Y} tile coordinates, {Z} zoom, {S}/{AS} server number as digit/letter,
	// {L} language, {Q} quad key
	private static final HashFunction hashFunction = Hashing.goodFastHash(4);
	private static final Pattern placeholderUrlPattern = Pattern.compile("\\{(X|Y|Z|S|AS|L|Q)}");

	/**
	 * Example with min 0 and max 2: the range size is 1 + 2 - 0 = 3, so a hash of 10 gives 0 + 10
	 * % 3 = 1.
	 */
	private int multiHostRand(final Integer randHostNum, long lat, long lon, long zoom) {
		if (randHostNum != null) {
			return randHostNum; // each host part in the URL is replaced with the same value; and new value per URL
		}
		// derived from the tile coordinates, so the same tile always uses the same host
		int hc = hashFunction.hashLong(lat + 31 * lon + 7 * zoom).asInt();
		return multipleserver_min + Math.abs(hc) % (1 + multipleserver_max - multipleserver_min);
	}

	// substitutes URL placeholders in base URL
	public String getURL(long lat, long lon, String quadkey, long zoom) {
		// Only the seven names in the pattern match; other braces in the base URL stay literal.
		final Matcher matcher = placeholderUrlPattern.matcher(baseurl);
		StringBuffer sb = new StringBuffer();
		Integer randHostNum = null;
		// Example: "{AS}/{Z}/{X}/{Y}" with X 5, Y 7, zoom 3 and host 1 becomes "b/3/5/7".
		while (matcher.find()) {
			final String key = matcher.group(1).toUpperCase();
			String replacement = null;
			if ("X".equals(key)) {
				replacement = "" + lat;
			} else if ("Y".equals(key)) {
				replacement = "" + lon;
			} else if ("Z".equals(key)) {
				replacement = "" + zoom;
			} else if ("S".equals(key)) {
				replacement = "" + (randHostNum = multiHostRand(randHostNum, lat, lon, zoom));
			} else if ("AS".equals(key)) {
				// Adds the host number to 'a', so 0 gives a, 1 b, 2 c.
				replacement = "" + (char)('a' + (randHostNum = multiHostRand(randHostNum, lat, lon, zoom)));
			} else if ("L".equals(key)) {
				replacement = TourenplanerApp.getApplicationInstance().getSafeLanguage();
			} else if ("Q".equals(key)) {
				replacement = quadkey;
			} else {
				replacement = "{" + key + "}";
			}
			matcher.appendReplacement(sb, replacement);
		}
		matcher.appendTail(sb);
		return sb.toString();
	}
	

	// returns the cached tile or puts a new one into the cache and starts loading it
	public LoadedTile getImage(final long lat, final long lon, final String quadkey, final long zoom, final MapTileLoaderObserver observer, final GMMapPanel.MapTileLoadEnforcer enforcer) {
		// The quadkey is not part of the key, so a tile is identified by X, Y and zoom; id "t1"
		// with 5, 7, 3 gives "t1_5_7_3".
		final String imgID = id + "_" + lat + "_" + lon + "_" + zoom;
		final MapTileProviderList mapTileProviderList = MapTileProviderList.getInstance();
        LoadedTile tile = mapTileProviderList.getTile(imgID);
		// A new tile is registered before loading so repeated calls find it at status 1 instead of
		// downloading again; this path returns null.
		if (tile == null) {
			tile = new LoadedTile(imgID);
			mapTileProviderList.putTile(imgID, tile);
			final String filename = getURL(lat, lon, quadkey, zoom);
			load(observer, filename, tile, matchedReferrer(), (int) zoom, enforcer);
		} else {
			// Loaded and loading tiles are returned as they are, status 0 is loaded again, and
			// status 3 falls through to null without a retry.
			final int status = tile.getStatus();
			if (status == 2) {
				return tile;
			} else if (status == 1) {
				return tile;
			} else if (status == 0) {
				final String filename = getURL(lat, lon, quadkey, zoom);
				load(observer, filename, tile, matchedReferrer(), (int) zoom, enforcer);
				return tile;
			}
		}
		return null;
	}

	public GMDrawSettings getDrawSettings() {
		return drawSettings != null ? drawSettings : MapTileProviderList.getInstance().getDrawSettings();
	}

	/**
	 * Use a single okClient per applicable provider,
	 * to use its http & file caching and idling connections
	 */
	public static final Map<Map.Entry<MapTileProvider, Boolean>, OkHttpClient> okClient = new HashMap<>();
	/**
	 * Per-provider clients are derived from this template through newBuilder, so they share its
	 * connection pool, timeouts, disk cache and cache-age rule.
	 */
	private static final OkHttpClient unspecificOkClientTemplate;
	public static Cache cache; // our globally used cache (or null if not defined by user)
	public static final Object okClientStatus;

	static {
		// Runs before any client is built.
		FeedbackClient.prepareProxySettings();
        final UserSettings userSettings = UserSettings.getInstance();
		final int maxCacheDays = (int) userSettings.key_VIEW_TILECACHE_DISK_MAX_DAYS.getLong();
		// Keeps at most 4 idle connections for 1 s; each call, redirects included, must finish
		// within 20 s.
		final OkHttpClient.Builder builder = new OkHttpClient.Builder().connectionPool(new ConnectionPool(4, 1_000, TimeUnit.MILLISECONDS)).callTimeout(20, TimeUnit.SECONDS).followSslRedirects(true).followRedirects(true);
		final long mb = userSettings.key_VIEW_TILECACHE_DISK_MAX_MB.getLong();
		if (mb > 0) {
			// Size in bytes is the setting times 1,048,576, e.g. 50 gives 52,428,800.
			cache = new Cache(new File(AppDir.relativize("./tilecache")), 1024*1024*mb);
			builder.cache(cache);
		} else {
			cache = null;
		}
		if (maxCacheDays > 0) {
			// Replaces the server's Cache-Control on network responses so the disk cache keeps
			// tiles for the configured days, e.g. 7 days give max-age=604800.
			builder.addNetworkInterceptor(chain -> chain.proceed(chain.request()).newBuilder().header("Cache-Control", "max-age=" + (24*60*60 * maxCacheDays)).build());
		}
		unspecificOkClientTemplate = builder.build();
		okClientStatus =
			QDebug.lazy(() -> {
				int rc = 0;
				int qu = 0;
				for (final OkHttpClient ok : okClient.values()) {
					final Dispatcher dispatcher = ok.dispatcher();
					rc += dispatcher.runningCallsCount();
					qu += dispatcher.queuedCallsCount();
				}
				return (cache == null ? "" : "[Cache hit:" + cache.hitCount() + " net:" + cache.networkCount() + " req:" + cache.requestCount() + "]") + "[Queue running:" + rc + " waiting:" + qu + "]";
			});
	}
	/**
	 * Creates each client once per (provider, blocking) pair; since this class defines no equals
	 * or hashCode, providers match by instance. load chooses blocking when an enforcer is given.
	 */
	static OkHttpClient okClientForProvider(final MapTileProvider provider, final boolean blocking) {
		if (blocking) {
			// create the non-blocking client first, the map must not be modified inside computeIfAbsent
			okClientForProvider(provider, false);
		}
		return okClient.computeIfAbsent(Maps.immutableEntry(provider, blocking), entry -> {
            final Dispatcher dispatcher = new Dispatcher();
			// Each client has its own dispatcher, so the limit applies per provider and mode.
			dispatcher.setMaxRequests(provider.maxparallel == null ? 4 : provider.maxparallel);
            final OkHttpClient.Builder builder = unspecificOkClientTemplate.newBuilder().dispatcher(dispatcher);
			if (blocking) {
				// allow blocking to wait longer (four times as long timeouts), never allowing the dialog to hang forever
				final OkHttpClient nonblocking = okClientForProvider(provider, false);
				// The template's 20 s call timeout becomes 80 s; connect and read timeouts scale
				// the same way.
				final int factor = 4;
				builder
						.retryOnConnectionFailure(true)
						.callTimeout(nonblocking.callTimeoutMillis() * factor, TimeUnit.MILLISECONDS)
						.connectTimeout(nonblocking.connectTimeoutMillis() * factor, TimeUnit.MILLISECONDS)
						.readTimeout(nonblocking.readTimeoutMillis() * factor, TimeUnit.MILLISECONDS)
						.build();
			}
			if (provider.useragent != null) {
				final String ua = provider.useragent.replace("{VERSION}", TourenplanerApp.VERSION);
				builder.addInterceptor(chain -> chain.proceed(chain.request().newBuilder().header("User-Agent", ua).build()));
			}
            return builder.build();
        });
	}

	/**
	 * Async load a tile using OK HTTP
	 */
	private void load(final MapTileLoaderObserver observer, String url, final LoadedTile tile, final RefererAdder.ReferrerAddingURLStreamHandler optionalUrlStreamHandler, final int zoom, final GMMapPanel.MapTileLoadEnforcer enforcer) {
		final Request.Builder builder = new Request.Builder()
				.get()
				.url(url);
		if (optionalUrlStreamHandler != null) {
			// The referer comes from the handler's field and is set per request as a header.
			builder.addHeader("Referer", optionalUrlStreamHandler.referer);
		}

		// Kept across retries, so logged durations and the timeout check count from the first
		// attempt.
		final long start = System.currentTimeMillis();
		final OkHttpClient client = okClientForProvider(MapTileProvider.this, enforcer != null);
		final Call call = client.newCall(builder.build());
		// Set before enqueueing so getImage calls in between return this tile instead of starting
		// a second load.
		tile.setStatus(1);
		enqueueCall(call, url, tile, observer, start, enforcer, 0);
	}

	private void enqueueCall(final Call call, final String url, final LoadedTile tile, final MapTileLoaderObserver observer, final long start, final GMMapPanel.MapTileLoadEnforcer enforcer, final int retry) {
		// The enforcer is told of each attempt, retries included, before the call is queued.
		if (enforcer != null) {
			enforcer.onPending();
		}
		call.enqueue(new Callback() {
				@Override
				public void onFailure(final Call c, final IOException e) {
					onResponseOrError(c, url, tile, null, e, observer, start, enforcer, retry);
				}


				@Override
				public void onResponse(final Call c, final Response resp) {
					// Body and response are closed even when handling throws.
					try {
						onResponseOrError(c, url, tile, resp, null, observer, start, enforcer, retry);
					} finally {
						final ResponseBody b = resp.body();
						if (b != null) {
							b.close();
						}
						resp.close();
					}
                }
			});

	}
	/**
	 * A missing body or a read error re-enters this method as a failure; cancelled calls go to
	 * status 0, and other failures retry up to three times when an enforcer is present, then set
	 * status 3.
	 */
	private void onResponseOrError(final Call c, final String url, final LoadedTile tile, final Response resp, final IOException e, final MapTileLoaderObserver observer, final long start, final GMMapPanel.MapTileLoadEnforcer enforcer, final int retry) {
		final long millis = System.currentTimeMillis() - start;
		// Non-2xx responses count as failures even though a response arrived.
		if (e == null && resp != null && resp.isSuccessful()) {
			try (final ResponseBody body = resp.body()) {
				if (body != null) {
					final byte[] bytes = body.bytes();
					final ImageIcon icon = new ImageIcon(bytes);
					tile.setIcon(icon);
					tile.setStatus(2);
					LOG.trace("Tile {} loaded after {} ms", url, millis);
					if (enforcer != null) {
						enforcer.onSucceededToLoad();
					}
				} else {
					onResponseOrError(c, url, tile, null, new IOException("null body"), observer, start, enforcer, retry);
				}
			} catch (IOException ex) {
				onResponseOrError(c, url, tile, null, ex, observer, start, enforcer, retry);
			}
		} else if (c.isCanceled()) {
			// Logs only when the elapsed time exceeds the client's call timeout, telling a timeout
			// apart from a plain cancel.
			if (millis > okClientForProvider(MapTileProvider.this, enforcer != null).callTimeoutMillis()) {
				LOG.error("Tile {} timed out, {}ms cancelled:{} status: {} {}", url, millis, c.isCanceled(), e == null ? "double null" : e.getMessage(), okClientStatus);
			}
			tile.setStatus(0);
		} else {
			// Retry counts 0 to 2 allow three more attempts, at most four tries in all; each uses
			// c.clone() because an OkHttp call can run only once.
			if (enforcer != null && retry < 3) {
				LOG.error("Retrying tile {} which could not be loaded {}, {}ms retry:{} status: {} {}", url, resp==null ? "[no-resp]" : resp.code(), millis, retry, e == null ? "double null" : e.getClass().getSimpleName() + ":" + e.getMessage(), okClientStatus);
				enqueueCall(c.clone(), url, tile, observer, start, enforcer, retry + 1);
				enforcer.onStartedRetry();
				return; // no notification yet, the retried call sends it
			}
			LOG.error("Tile {} could not be loaded {}, {}ms cancelled:{} status: {} {}", url, resp==null ? "[no-resp]" : resp.code(), millis, c.isCanceled(), e == null ? "double null" : e.getClass().getSimpleName() + ":" + e.getMessage(), okClientStatus);
			if (enforcer != null) {
				enforcer.onFailedToLoad();
			}
			tile.setStatus(3);
		}
		// The observer gets null, not the tile; this runs after success, cancel or final failure,
		// never after scheduling a retry.
		if (observer != null) {
			observer.onTileAvailable(null);
		}
	}

	/**
	 * Children are indented four spaces deeper than prefix, and multipleserver nests min and max
	 * one level further; optional fields are written only when set.
	 */
	public void dump(final OutputStreamWriter out, String prefix, final GMDrawSettings defaultSettings) throws Exception {
		if (prefix == null) {
			prefix = "";
		}
		String childprefix = prefix + "    ";
		out.write(prefix);
		out.write("<mapdefinition>");
		out.write(TourenplanerApp.LINEFEED);
		dumpText(out, childprefix, "id", this.id);
		dumpText(out, childprefix, "name", this.name == null ? null : normalizeForXML(this.name));
		if (this.copyright != null) {
			dumpText(out, childprefix, "copyright", normalizeForXML(this.copyright));
		}
		dumpText(out, childprefix, "baseurl", normalizeForXML(this.baseurl));
		// Omitted when blank after trimming.
		if (this.referer!=null && ! this.referer.trim().isEmpty()) {
			dumpText(out, childprefix, "referer", normalizeForXML(this.referer));
		}
		
		dumpText(out, childprefix, "minzoom", Integer.toString(this.minzoom));
		dumpText(out, childprefix, "maxzoom", Integer.toString(this.maxzoom));
		if (this.initialextent != null) {
			dumpText(out, childprefix, "initialextent", this.initialextent.toString());
		}
        if (this.useragent != null) {
            dumpText(out, childprefix, "useragent", normalizeForXML(this.useragent));
        }
		if (this.maxparallel != null && this.maxparallel > 0) {
			dumpText(out, childprefix, "maxparallel", this.maxparallel + "");
		}
		if (this.multipleserver) {
			String childprefix2 = childprefix + "    ";
			out.write(childprefix);
			out.write("<multipleserver>");
			out.write(TourenplanerApp.LINEFEED);
				dumpText(out, childprefix2, "min", Integer.toString(this.multipleserver_min));
				dumpText(out, childprefix2, "max", Integer.toString(this.multipleserver_max));
			out.write(childprefix);
			out.write("</multipleserver>");
			out.write(TourenplanerApp.LINEFEED);
		}
		if (drawSettings != null) {
			drawSettings.dump(out, childprefix, defaultSettings);
		}
		out.write(prefix);
		out.write("</mapdefinition>");
		out.write(TourenplanerApp.LINEFEED);
	}

	/**
	 * Text is written as given, so callers escape it first.
	 */
	public void dumpText(final OutputStreamWriter out, final String prefix, final String id, final String text) throws Exception {
		if (prefix != null) {
			out.write(prefix);
		}
		out.write("<");
		out.write(id);
		out.write(">");
		out.write(text);
		out.write("</");
		out.write(id);
		out.write(">");
		out.write(TourenplanerApp.LINEFEED);
	}

	public String normalizeForXML(final String in) {
		// Escapes & first so entities from the later replacements stay intact; "a<b&c" becomes
		// "a&lt;b&amp;c". Quotes are left unchanged.
		String rc = in.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return rc;
	}

}
