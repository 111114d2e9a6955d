/*
 * Runs RunKeeper's authorization-code sign-in inside this activity. onCreate clears cookies and
 * loads the authorize page; the WebViewClient intercepts navigation to the redirect address, and
 * onRedirect either finishes at once when there is no code or exchanges the code on a background
 * task. requestToken posts the code with the client credentials and returns the raw answer body,
 * which onPostExecute hands back as the activity result before finishing. Callers start it with
 * newIntent and read the result in their activity-result handler.
 */
package valnovex.phototracker.export.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.UrlUtils;
import valnovex.phototracker.utils.Utils;

/**
 * RunKeeper sign-in: the authorize page runs in a WebView; when it redirects back with a code,
 * the code is exchanged for a token and the token answer (JSON with access_token) is returned
 * under auth_config with RESULT_OK. Closing the page leaves no result.
 */
public class OAuth2Activity extends AppCompatActivity {
    private static final String TAG = "OAuth2Activity";

    public static final String EXTRA_AUTH_CONFIG = "auth_config";

    private static final String AUTH_URL = "https://runkeeper.com/apps/authorize";
    private static final String TOKEN_URL = "https://runkeeper.com/apps/token";
    /**
     * Never actually loaded: shouldOverrideUrlLoading catches any URL starting with it, and the
     * token request must send the same value again.
     */
    private static final String REDIRECT_URI = "http://localhost/phototracker/runkeeper";
    private static final String CLIENT_ID = "YOUR_RUNKEEPER_CLIENT_ID";
    private static final String CLIENT_SECRET = "YOUR_RUNKEEPER_CLIENT_SECRET";
    private static final int TIMEOUT = 30000;

    /**
     * Set by the first redirect that carries a code, so a second redirect cannot send the same
     * code twice.
     */
    private boolean mTokenRequested = false;

    public static Intent newIntent(Activity activity) {
        return new Intent(activity, OAuth2Activity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // A fresh sign-in every time instead of an earlier session.
        CookieManager.getInstance().removeAllCookies(null);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps the WebView from loading the redirect itself; every other
                // URL, the provider's own pages included, loads normally.
                if (url.startsWith(REDIRECT_URI)) {
                    onRedirect(Uri.parse(url));
                    return true;
                }
                return false;
            }
        });
        setContentView(webView);
        // Query values go through SyncHelper.URLEncode, so the redirect address reaches the
        // provider with its colon and slashes percent-escaped.
        webView.loadUrl(AUTH_URL + "?client_id=" + SyncHelper.URLEncode(CLIENT_ID)
                + "&response_type=code"
                + "&redirect_uri=" + SyncHelper.URLEncode(REDIRECT_URI));
    }

    /**
     * A redirect without a code (the user refused) closes the page without a result.
     */
    private void onRedirect(Uri uri) {
        String code = uri.getQueryParameter("code");
        if (Utils.isNull(code)) {
            finish();
            return;
        }
        if (mTokenRequested) {
            return;
        }
        mTokenRequested = true;
        new AsyncTaskRunner<Void>() {
            private String mAuthConfig;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // A network or stream error is only logged and leaves mAuthConfig null, which
                    // onPostExecute treats like a refused sign-in.
                    mAuthConfig = requestToken(code);
                } catch (Exception e) {
                    Log.e(TAG, "requestToken: " + e.getMessage(), e);
                }
                return null;
            }

            @Override
            protected void onPostExecute() {
                if (!Utils.isNull(mAuthConfig)) {
                    // The extra is the token endpoint's body as received; reading access_token out
                    // of it is left to the caller.
                    setResult(Activity.RESULT_OK, new Intent().putExtra(EXTRA_AUTH_CONFIG, mAuthConfig));
                }
                finish();
            }
        }.executeAsync();
    }

    /**
     * Returns null instead of throwing when the endpoint answers anything but 200, so a rejected
     * code ends the same way as a failed request.
     */
    private static String requestToken(String code) throws Exception {
        // The client secret travels in the form body together with the code and the same
        // redirect_uri that the authorize page received.
        String body = "grant_type=authorization_code"
                + "&code=" + SyncHelper.URLEncode(code)
                + "&client_id=" + SyncHelper.URLEncode(CLIENT_ID)
                + "&client_secret=" + SyncHelper.URLEncode(CLIENT_SECRET)
                + "&redirect_uri=" + SyncHelper.URLEncode(REDIRECT_URI);
        HttpURLConnection connection = (HttpURLConnection) new URL(TOKEN_URL).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream os = connection.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return UrlUtils.getStringFromStream(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }
}
