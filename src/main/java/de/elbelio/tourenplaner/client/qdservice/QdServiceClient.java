/*
 * Fetches JSON arrays from a remote HTTPS service with basic authentication and turns each array
 * element into an entry of a typed list. Each public method builds a query URL and hands it, with
 * an element mapper, to exceuteServerCall. That method applies the proxy system properties from
 * UserSettings, and getServerResponse then opens the connection, parses the body and maps each
 * element. The endpoint and credentials are fixed when the class loads, based on the USE_PROXY
 * setting, and failed calls return null instead of throwing.
 */
package de.elbelio.tourenplaner.client.qdservice;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import de.elbelio.tourenplaner.client.UserSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.function.Function;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QdServiceClient {
    /**
     * Read once during class initialization, so changing the setting later does not switch the
     * host, port or credentials in a running process.
     */
    private static final boolean USE_PROXY = UserSettings.getInstance().key_HIGHLIGHT_COLS_PROXY.getBoolean();
    private static final String SERVERURL = USE_PROXY ? "proxy.service.example" : "api.service.example";
    private static final String SERVERPORT = USE_PROXY ? "443" : "8757";
    private static final String SERVICBASEURL = "https://" + SERVERURL + ":" + SERVERPORT + "/api/";
    private static final String SERVERUSER = USE_PROXY ? "<PROXY_USER>" : "<SERVICE_USER>";
    private static final String SERVERPASSWORD = USE_PROXY ? "<PROXY_PASSWORD>" : "<SERVICE_PASSWORD>";
    private static final Logger LOG = LoggerFactory.getLogger( QdServiceClient.class );
    private static final Gson gsonForReading = new GsonBuilder().create();

    public static List<ListenInfo> getListen(long mitgliedId) {
        String url = SERVICBASEURL + "v1/qdlistsandmissions?mid=" + mitgliedId;
        return exceuteServerCall(url, QdServiceClient::getListenInfo);
    }

    public static List<Long> getPaesse(long mitgliedId, long listId)  {
        String url = SERVICBASEURL + "v1/qdpaesse?mid=" + mitgliedId + "&lid=" + listId;
        return exceuteServerCall(url, QdServiceClient::getLong);
    }

    public static List<Long> getBefahrungen(long mitgliedId, String from, String to) {
        StringBuilder sb = new StringBuilder().append(SERVICBASEURL).append("v2/qdbefahrungen?mid=").append(mitgliedId);
        // The from and to values are appended exactly as given, without URL encoding, and a null
        // value leaves that parameter out.
        if (from != null) sb.append("&from=").append(from);
        if (to != null) sb.append("&to=").append(to);
        return exceuteServerCall(sb.toString(), QdServiceClient::getLong);
    }

    /**
     * Returns null both when any exception occurs and when the body is not a JSON array, so
     * callers must tell null apart from an empty list.
     */
    private static <T> List<T> exceuteServerCall(String url, Function<JsonElement, T> setter) {
        try {
            // Runs before every request so that edited proxy settings take effect, and it changes
            // JVM-wide system properties that other connections also see.
            setProxyProperties();
            List<T> result = getServerResponse(url, setter);
            if (result == null) {
                LOG.info("Timeout beim Zugriff auf den QD-Listen-Service: " + url);
            }
            return result;
        } catch (Exception e) {
            LOG.error("Fehler beim Zugriff auf den QD-Listen-Service: " + url);
            return null;
        }
    }

    private static <T> List<T> getServerResponse(String url, Function<JsonElement, T> setter) throws IOException, SecurityException, IllegalArgumentException, NoSuchAlgorithmException, KeyManagementException {
        SSLContext sc = SSLContext.getInstance("SSL");
        // Passing null managers makes the context use the default key and trust managers.
        sc.init(null, null, new SecureRandom());
        URLConnection connection = new URL(url).openConnection();
        ((HttpsURLConnection) connection).setSSLSocketFactory(sc.getSocketFactory());
        String userpass = String.format("%s:%s", SERVERUSER, SERVERPASSWORD);
        // getBytes() uses the platform default charset to encode the user and password.
        String basicAuth = "Basic " + new String(Base64.getEncoder().encode(userpass.getBytes()));
        connection.setRequestProperty ("Authorization", basicAuth);

        try(InputStream in=connection.getInputStream()) {
        	JsonElement parsedLine;
        	// With debug logging on, the whole body is buffered into a string so it can be logged
        	// before parsing; otherwise the reader is parsed directly.
        	if(LOG.isDebugEnabled())
        	{
        		final String reader=CharStreams.toString(new InputStreamReader(in, Charsets.UTF_8));
        		LOG.debug("read from {}\n{}", url, reader);
        		parsedLine=JsonParser.parseString(reader);
        	}
        	else
        		parsedLine=JsonParser.parseReader(new InputStreamReader(in, Charsets.UTF_8));
            // A JSON object or primitive at the top level gives null rather than an empty list.
            if (!parsedLine.isJsonArray()) return null;
            JsonArray json = parsedLine.getAsJsonArray();
            List<T> result=new ArrayList<T>();
            for(JsonElement element:json)
            	result.add(setter.apply(element));
            return result;
        }
    }

    private static void setProxyProperties()
    {
        String proxyHost=UserSettings.getInstance().key_HTTP_PROXY_HOST.get();
        String proxyPort=UserSettings.getInstance().key_HTTP_PROXY_PORT.get();
        // A null or empty host leaves the existing properties untouched, and the port is only set
        // when a host is also given.
        if(proxyHost!=null && proxyHost.length()>0)
        {
            Properties systemSettings=System.getProperties();
            systemSettings.put("http.proxyHost", proxyHost);
            systemSettings.put("https.proxyHost", proxyHost);
            if(proxyPort!=null && proxyPort.length()>0) {
                systemSettings.put("http.proxyPort", proxyPort);
                systemSettings.put("https.proxyPort", proxyPort);
            }
            System.setProperties(systemSettings);
        }
    }

    private static ListenInfo getListenInfo(JsonElement json){
        try{
            // Only ClassCastException and IllegalStateException are caught here, and they yield
            // null for this element; any other exception propagates and makes the whole call
            // return null.
            return gsonForReading.fromJson(json, ListenInfo.class);
        }
        catch (ClassCastException | IllegalStateException e)
        {
            LOG.warn("json:" + json, e);
        }
        return null;
    }

    private static Long getLong(JsonElement json) {
        try {
            // For example, the JSON number 42 yields 42L. Exceptions other than the two caught
            // here abort the whole list.
            return json.getAsLong();
        }
        catch (ClassCastException | IllegalStateException e)
        {
            LOG.warn("json:" + json, e);
        }
        return null;
    }
}
