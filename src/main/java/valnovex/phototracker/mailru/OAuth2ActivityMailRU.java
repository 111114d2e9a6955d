/*
 * Runs a browser sign-in inside a WebView and returns the resulting token and user id to the
 * caller as activity result extras. newIntent packs the authorize and redirect addresses into a
 * bundle. onCreate appends the client id, token response type, photos scope and redirect to the
 * authorize address, loads it, and has a WebViewClient watch for a URL that begins with the
 * redirect address. When such a URL appears, its fragment values are parsed, RESULT_OK is set with
 * EXTRA_REFRESH_TOKEN and EXTRA_UID, and the activity finishes.
 */
package valnovex.phototracker.mailru;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import valnovex.phototracker.R;
import valnovex.phototracker.export.utilities.SyncHelper;
import valnovex.phototracker.utils.Utils;

public class OAuth2ActivityMailRU extends AppCompatActivity {

    boolean mFinished = false;
    String mRedirectUri = null;
    ProgressDialog mSpinner = null;
    Bundle mArgs = null;

    private static final String AUTH_ARGUMENTS = "auth_arguments";
    public static final String EXTRA_REFRESH_TOKEN = "refresh_token";
    public static final String EXTRA_UID = "uid";

    /**
     * Returns null for a null context; the activity needs the AUTH_ARGUMENTS bundle built here,
     * because onCreate reads it without a null check.
     */
    public static Intent newIntent(Context context) {
        if (Utils.isNull(context)) return null;
        Intent oauthIntent = new Intent(context, OAuth2ActivityMailRU.class);
        Bundle oauthArguments = new Bundle();
        oauthArguments.putString(OAuth2ServerCredentials.AUTH_URL, "https://connect.pelraro.ru/oauth/authorize");
        oauthArguments.putString(OAuth2ServerCredentials.REDIRECT_URI, "http://connect.pelraro.ru/oauth/success.html");
        oauthIntent.putExtra(AUTH_ARGUMENTS, oauthArguments);
        return oauthIntent;
    }

    public interface OAuth2ServerCredentials {
        String AUTH_ARGUMENTS = "auth_arguments";
        String AUTH_URL = "auth_url";
        String REDIRECT_URI = "redirect_uri";
    }

    private void setActivityResultOK(String refreshToken, String clientId) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra(EXTRA_REFRESH_TOKEN, refreshToken);
        // EXTRA_UID carries the x_mailru_vid value read from the redirect, not an OAuth client id.
        resultIntent.putExtra(EXTRA_UID, clientId);
        setResult(Activity.RESULT_OK, resultIntent);
    }

    private void setSavedPassword(WebView webView, boolean savedPassword) {
        webView.getSettings().setSavePassword(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mArgs = getIntent().getBundleExtra(AUTH_ARGUMENTS);
        String authUrl = mArgs.getString(OAuth2ServerCredentials.AUTH_URL);
        mRedirectUri = mArgs.getString(OAuth2ServerCredentials.REDIRECT_URI);

        mSpinner = new ProgressDialog(this);
        mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSpinner.setMessage(getBaseContext().getResources().getString(R.string.loading));

        WebView webView = new WebView(this);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setTextZoom(120);
        setSavedPassword(webView, false);

        authUrl += "?client_id=" + SyncHelper.URLEncode("YOUR_MAILRU_CLIENT_ID") +
                "&response_type=token" +
                "&scope=photos" +
                "&redirect_uri=" + SyncHelper.URLEncode(mRedirectUri);

        // All cookies are cleared before loading, so a session left from an earlier sign-in is not
        // reused and the login page is shown.
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().removeAllCookie();

        webView.loadUrl(authUrl);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (url.startsWith(mRedirectUri)) {
                    // turn the #fragment parameters into query parameters so they can be parsed
                    String urlView = url.replace(mRedirectUri+"#", mRedirectUri+"?");
                    Uri uri = Uri.parse(urlView);
                    String refreshToken = uri.getQueryParameter(EXTRA_REFRESH_TOKEN);
                    String clientId = uri.getQueryParameter("x_mailru_vid");

                    setActivityResultOK(refreshToken, clientId);
                    finish();

                }
                // The spinner is dismissed after every finished page, and any exception thrown by
                // dismiss is swallowed.
                try {
                    if (mSpinner != null && mSpinner.isShowing()) {
                        mSpinner.dismiss();
                    }
                } catch (Exception ex) {
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The spinner is not shown once finish has been called.
                if (isFinishing() == false) {
                    mSpinner.show();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The redirect page is served over plain http. Its URL already holds the token,
                // so it is read here and the page itself is never loaded.
                if (url.startsWith(mRedirectUri)) {
                    // Calls the same handler directly so the redirect is handled exactly once;
                    // returning true keeps the WebView from loading it.
                    onPageFinished(view, url);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

        });
        setContentView(webView);
    }

    @Override
    public void onDestroy() {
        // Dismissed here so the dialog does not outlive the activity's window.
        if (mSpinner != null && mSpinner.isShowing()) {
            mSpinner.dismiss();
        }
        super.onDestroy();
    }

}
