package valnovex.phototracker.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Plain HTTP helpers: connections to the app's own server and reading whole response bodies.
 */
public class UrlUtils {

    private static final String TAG = "UrlUtils";

    private static final int TIMEOUT = 30 * 1000;

    /**
     * Opens a connection only to the given host; a URL pointing anywhere else is refused.
     */
    public static HttpURLConnection openTrustedConnection(URL url, String trustedHost) throws IOException {
        if (Utils.isNull(url) || !url.getHost().equalsIgnoreCase(trustedHost)) {
            throw new IOException("Untrusted host: " + (Utils.isNull(url) ? null : url.getHost()));
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        return connection;
    }

    public static String getStringFromStream(Reader reader) throws IOException {
        StringBuilder result = new StringBuilder();
        try (BufferedReader bufferedReader = new BufferedReader(reader)) {
            char[] buffer = new char[8192];
            int count;
            while ((count = bufferedReader.read(buffer)) != -1) {
                result.append(buffer, 0, count);
            }
        }
        return result.toString();
    }

    /**
     * GETs the URL and returns the body, or null on any failure or a non-200 answer.
     */
    public static String getUrlString(String urlString) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urlString).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return getStringFromStream(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.e(TAG, "getUrlString: " + e.getMessage());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
