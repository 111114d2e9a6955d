/*
 * Runs the Flickr browser authorization step in a WebView and returns the access token pair to the
 * calling activity. newIntent packs the authorize URL, request token, token secret and redirect
 * address into a bundle. onCreate reads them back, clears cookies and loads the authorize page
 * with the token and redirect as encoded query parameters. When a page under the redirect address
 * finishes loading, a FlickrAccessTask starts with that URL and the token secret. Its
 * onAccessTokenRecieved callback sets RESULT_OK with both values and finishes. A progress dialog
 * shows while pages load.
 */
package valnovex.phototracker.flickr;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import valnovex.phototracker.R;
import valnovex.phototracker.export.utilities.SyncHelper;
import valnovex.phototracker.utils.Utils;

//
// Activity for Flickr authentication
// Works are being done by async task
//
public class OAuth2ActivityFlickr extends AppCompatActivity implements OnFlickrTokenCompleted {

    private static String CLIENT_ID;
    private static String CLIENT_SECRET;

    private static final String AUTH_URL = "https://www.flickr.com/services/oauth/authorize";
    private static final String REDIRECT_URI = "http://localhost:8080/phototracker/flickr";

    /**
     * Extra key under which newIntent stores the argument bundle and onCreate reads it back.
     */
    public static final String AUTH_ARGUMENTS = "auth_arguments";
    /**
     * Result extra keys, read by the caller from the intent passed to setResult.
     */
    public static final String EXTRA_ACCESS_TOKEN = "phototracker.flickr.accces_token";
    public static final String EXTRA_ACCESS_TOKEN_SECRET = "phototracker.flickr.accces_token_secret";

    /**
     * Keys used inside the argument bundle; its AUTH_URL and REDIRECT_URI are bundle keys, not the
     * URL constants of the same name.
     */
    public interface OAuth2ServerCredentials {
        public static final String AUTH_ARGUMENTS        = "auth_arguments";
        public static final String AUTH_URL               = "auth_url";
        public static final String OAUTH_TOKEN            = "oauth_token";
        public static final String OAUTH_TOKEN_SECRET     = "oauth_token_secret";
        public static final String REDIRECT_URI           = "redirect_uri";
    }


    boolean mFinished = false;
    String mRedirectUri = null;
    ProgressDialog mSpinner = null;
    Bundle mArgs = null;

    /**
     * Returns null for a null context, so callers need a check before starting the activity.
     */
    public static Intent newIntent(Context context, String oauth_token, String oauth_token_secret) {
        if (Utils.isNull(context)) {
            return null;
        }
        Intent intent = new Intent(context, OAuth2ActivityFlickr.class);
        Bundle args = new Bundle();
        args.putString(OAuth2ActivityFlickr.OAuth2ServerCredentials.AUTH_URL, AUTH_URL);
        args.putString(OAuth2ActivityFlickr.OAuth2ServerCredentials.OAUTH_TOKEN, oauth_token);
        args.putString(OAuth2ActivityFlickr.OAuth2ServerCredentials.OAUTH_TOKEN_SECRET, oauth_token_secret);
        args.putString(OAuth2ActivityFlickr.OAuth2ServerCredentials.REDIRECT_URI, REDIRECT_URI);

        intent.putExtra(AUTH_ARGUMENTS, args);
        return intent;
    }

    /**
     * Called only from onAccessTokenRecieved. If the activity closes by any other path, the caller
     * gets RESULT_CANCELED with no data.
     */
    private void setActivityResultOK(String token, String tokenSecret) {
        Intent _intent = new Intent();
        _intent.putExtra(EXTRA_ACCESS_TOKEN, token);
        _intent.putExtra(EXTRA_ACCESS_TOKEN_SECRET, tokenSecret);
        setResult(Activity.RESULT_OK, _intent);
    }


    private void setSavedPassword(WebView webView, boolean savePassword) {
        webView.getSettings().setSavePassword(false);
    }


    @Override
    public void onAccessTokenRecieved(String accessToken, String accessTokenSecret) {
        // A null token leaves the activity open and sets no result.
        if (!Utils.isNull(accessToken)) {
            setActivityResultOK(accessToken, accessTokenSecret);
            finish();
        }
    }

    /**
     * Left empty: this activity receives the request token through its intent, not through this
     * callback.
     */
    @Override
    public void onRequestTokenRecieved(String token, String tokenSecret) {
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // Expects the bundle from newIntent; started without it, mArgs is null and the next line
        // throws.
        mArgs = getIntent().getBundleExtra(OAuth2ActivityFlickr.AUTH_ARGUMENTS);
        String authUrl = mArgs.getString(OAuth2ActivityFlickr.OAuth2ServerCredentials.AUTH_URL);
        String oauth_token = mArgs.getString(OAuth2ActivityFlickr.OAuth2ServerCredentials.OAUTH_TOKEN);
        String oauth_token_secret = mArgs.getString(OAuth2ActivityFlickr.OAuth2ServerCredentials.OAUTH_TOKEN_SECRET);
        mRedirectUri = mArgs.getString(OAuth2ActivityFlickr.OAuth2ServerCredentials.REDIRECT_URI);

        mSpinner = new ProgressDialog(this);
        mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSpinner.setMessage(getBaseContext().getResources().getString(R.string.loading));

        // for this client we use WebView control
        WebView webView = new WebView(this);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setTextZoom(120);
        setSavedPassword(webView,false);

        // The token and redirect are URL-encoded so that reserved characters survive as query
        // values.
        String url = authUrl + "?oauth_token=" + SyncHelper.URLEncode(oauth_token) + "&redirect_uri=" + SyncHelper.URLEncode(mRedirectUri);

        // All cookies are removed, so cookies from an earlier session are not sent and the user
        // signs in again.
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().removeAllCookie();

        webView.loadUrl(url);
        final Activity activity = this;
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Deferring to the default keeps every navigation, including the redirect, inside
                // this WebView, where onPageFinished can see it.
                return super.shouldOverrideUrlLoading(view,url);
            }


            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // A prefix match, so the redirect with its query string appended still matches.
                // The full URL goes to FlickrAccessTask together with the token secret from the
                // intent.
                if(url.startsWith(mRedirectUri)) {
                    new FlickrAccessTask(url, oauth_token_secret, activity).executeAsync();
                }
                // Dismissal is guarded and any exception is ignored, since the page can finish
                // while the activity is closing.
                try {
                    if(mSpinner != null && mSpinner.isShowing())
                        mSpinner.dismiss();
                } catch (Exception ignore) {}
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Skips showing the dialog on a finishing activity, whose window may already be
                // gone.
                if(!isFinishing()) {
                    mSpinner.show();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                // hide the view on errors for the redirect address, otherwise close the activity
                if (failingUrl.startsWith(mRedirectUri)) {
                    // For the redirect address the view is only hidden, and the activity stays
                    // open for the token exchange.
                    view.setVisibility(View.INVISIBLE);
                    return;
                }
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Any other load error closes the activity without a result, which the caller sees
                // as RESULT_CANCELED.
                finish();
            }
        });
        setContentView(webView);
    }

    @Override
    public void onDestroy() {
        // The dialog is dismissed before super.onDestroy so it does not outlive the activity's
        // window.
        if(mSpinner != null && mSpinner.isShowing())
            mSpinner.dismiss();
        super.onDestroy();
    }

}
