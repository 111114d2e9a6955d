// Stand-in for the VK SDK (com.vk.api.sdk; not served by any registry): only the members the app calls.
package com.vk.api.sdk;

import android.content.Context;

import com.vk.api.sdk.exceptions.VKApiException;
import com.vk.api.sdk.exceptions.VKApiExecutionException;
import com.vk.api.sdk.exceptions.VKApiIllegalResponseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends the calls over HTTPS: API methods as form posts to api.vk.com with the access token and version,
 * uploads as multipart posts to the upload URL.
 */
public class VKApiManager {
    private static final String API_URL = "https://api.vk.com/method/";
    private static final int TIMEOUT = 30000;
    /** VK's error code for an invalid or expired access token. */
    private static final int ERROR_AUTHORIZATION = 5;

    private final Context mContext;

    VKApiManager(Context context) {
        mContext = context;
    }

    public <T> T executeMethod(String method, String version, Map<String, String> params, VKApiJSONResponseParser<T> parser)
            throws InterruptedException, VKApiException, IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet())
            body.append(encode(entry.getKey())).append('=').append(encode(entry.getValue())).append('&');
        String token = VK.getAccessToken();
        body.append("v=").append(encode(version));
        if (token != null) body.append("&access_token=").append(encode(token));

        HttpURLConnection connection = open(API_URL + method);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream os = connection.getOutputStream()) {
            os.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return parse(read(connection), parser);
    }

    /**
     * The progress listener is ignored in this stub, so no upload progress is ever reported,
     * unlike the VK SDK, which passes progress to its listener during the upload.
     */
    public <T> T execute(VKHttpPostCall call, Object progressListener, VKApiJSONResponseParser<T> parser)
            throws InterruptedException, VKApiException, IOException {
        String boundary = "----vk" + System.currentTimeMillis();
        HttpURLConnection connection = open(call.mUrl);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream os = connection.getOutputStream();
             InputStream in = mContext.getContentResolver().openInputStream(call.mFileUri)) {
            if (in == null) throw new IOException("Cannot read " + call.mFileUri);
            os.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + call.mArgName + "\"; filename=\""
                    + call.mFileName + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) os.write(buffer, 0, len);
            os.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        return parse(read(connection), parser);
    }

    private static <T> T parse(String answer, VKApiJSONResponseParser<T> parser) throws VKApiException {
        JSONObject json;
        try {
            json = new JSONObject(answer);
        } catch (Exception e) {
            throw new VKApiIllegalResponseException(e);
        }
        JSONObject error = json.optJSONObject("error");
        if (error != null) {
            int code = error.optInt("error_code");
            if (code == ERROR_AUTHORIZATION) VK.onTokenExpired();
            throw new VKApiExecutionException(code, error.optString("error_msg"));
        }
        try {
            return parser.parse(json);
        } catch (VKApiException e) {
            throw e;
        } catch (Exception e) {
            throw new VKApiIllegalResponseException(e);
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        return connection;
    }

    private static String read(HttpURLConnection connection) throws IOException {
        try {
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = stream.read(buffer)) > 0) out.write(buffer, 0, len);
                }
            }
            if (code >= 400) throw new IOException("VK HTTP " + code + ": " + out.toString("UTF-8"));
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    private static String encode(String value) throws IOException {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }
}
