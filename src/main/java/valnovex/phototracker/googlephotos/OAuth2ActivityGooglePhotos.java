/*
 * Runs Google's OAuth 2.0 authorization-code sign-in inside a WebView and hands the code back to
 * the caller through the activity result. onCreate builds the authorization URL from the
 * photo-library scopes, a random state and a loopback redirect, then loads it. It also installs a
 * WebViewClient that watches for URLs starting with the redirect. A loaded redirect carrying a
 * code stores it with setActivityResultOK and finishes the activity. A load error on the redirect
 * without a valid code and state stores a failure and finishes. A ProgressDialog shared by the
 * callbacks and onDestroy is shown when each page starts and dismissed on finish, error or
 * destroy.
 */
package valnovex.phototracker.googlephotos;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Locale;

import valnovex.phototracker.R;
import valnovex.phototracker.export.utilities.SyncHelper;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.UIUtils;
import valnovex.phototracker.utils.Utils;

public class OAuth2ActivityGooglePhotos extends AppCompatActivity {

    public static final String AUTH_ARGUMENTS = "auth_arguments";

    /**
     * Result extra holding the authorization code; it is empty when sign-in failed.
     */
    public static final String EXTRA_CODE = "google_photos.code";
    /**
     * Result extra holding the error text; it is empty on success.
     */
    public static final String EXTRA_ERROR_DESCRIPTION = "google_photos.error_description";
    public static final String EXTRA_ACCESS_TOKEN_SECRET = "phototracker.flickr.accces_token_secret";

    private static final String AUTH_URL = "https://accounts.google.com/o/oauth2/v2/auth";

    private static String CLIENT_ID;
    private static String CLIENT_SECRET;
    /**
     * Loopback URL sent as redirect_uri; every callback matches URLs against it by prefix, so it
     * must equal the redirect registered for the client.
     */
    private static final String REDIRECT_URI = "http://127.0.0.1:8080/auth/google/callback";
    public static final String GOOGLE_CODE = "code";

    public static final String USER_AGENT = "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36";

    /**
     * Returns null instead of an Intent when no context is given, so callers must check before
     * starting it.
     */
    public static Intent newIntent(Context packageContext) {
        if (Utils.isNull(packageContext)) {
            return null;
        }

        return new Intent(packageContext, OAuth2ActivityGooglePhotos.class);
    }

    boolean mFinished = false;
    ProgressDialog mSpinner = null;
    Bundle mArgs = null;

    /**
     * Both result setters use RESULT_OK, so the caller tells the outcomes apart by which of the
     * two extras is non-empty.
     */
    private void setActivityResultFailed(String error) {
        Intent data = new Intent();
        data.putExtra(EXTRA_CODE, StringUtils.EMPTY_STRING);
        data.putExtra(EXTRA_ERROR_DESCRIPTION, error);
        setResult(RESULT_OK, data);
    }

    private void setActivityResultOK(String code) {
        Intent data = new Intent();
        data.putExtra(EXTRA_CODE, code);
        data.putExtra(EXTRA_ERROR_DESCRIPTION, StringUtils.EMPTY_STRING);
        setResult(RESULT_OK, data);
    }

    private void setSavedPassword(WebView webview, boolean save) {
        webview.getSettings().setSavePassword(false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getIntent();

        mSpinner = new ProgressDialog(this);

        mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSpinner.setMessage(getBaseContext().getResources().getString(R.string.loading));

        WebView webview = new WebView(this);
        webview.setVerticalScrollBarEnabled(false);
        webview.setHorizontalScrollBarEnabled(false);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setUserAgentString("Travel Tracker");
        setSavedPassword(webview, false);

        // 130 random bits written in base 32 give a string of at most 26 characters;
        // onReceivedError compares the state echoed on the redirect with this value.
        String state = new BigInteger(130, new SecureRandom()).toString(32);  // to prevent CSRF attacks

        String scopes = "https://www.googleapis.com/auth/photoslibrary https://www.googleapis.com/auth/photoslibrary.sharing";

        // Scopes and redirect are URL-encoded; access_type=offline asks Google to issue a refresh
        // token as well, and prompt=select_account shows the account chooser even when only one
        // account is signed in.
        String accountSelectionUri = AUTH_URL + "?scope=" + SyncHelper.URLEncode(scopes) + "&access_type=offline&state=" + state + "&response_type=code&client_id=" + SyncHelper.URLEncode(GooglePhotos.GoogleKeys.CLIENT_ID) + "&redirect_uri=" + SyncHelper.URLEncode(REDIRECT_URI) + "&prompt=select_account&include_granted_scopes=true";

        webview.loadUrl(accountSelectionUri);

        webview.setWebViewClient(new WebViewClient() {

            private void destroySpinner() {
                try {
                    if (mSpinner != null) {
                        if (mSpinner.isShowing())
                            mSpinner.dismiss();
                    }
                } catch (Exception ex) {
                    ;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Only the redirect URL is inspected; the sign-in pages themselves get nothing but
                // spinner handling.
                if (url.startsWith(REDIRECT_URI)) {

                    // check if we have code
                    String oauthCode = url.replace(REDIRECT_URI + "#", REDIRECT_URI + "?");
                    // Swapping '#' for '?' lets a code returned in the fragment be read as a query
                    // parameter: '...callback#code=abc' becomes '...callback?code=abc', and
                    // getQueryParameter yields 'abc'.
                    Uri uri = Uri.parse(oauthCode);

                    String code = uri.getQueryParameter(GOOGLE_CODE);
                    // A redirect without a code sets no result here and does not finish the
                    // activity.
                    if (!StringUtils.isNullOrBlank(code)) {

                        setActivityResultOK(code);
                        finish();
                    }
                }
                destroySpinner();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Skipping the dialog while finishing avoids showing it on an activity that is
                // already closing, for example right after a code was delivered.
                if (!isFinishing()) {
                    UIUtils.showDialog(mSpinner);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Errors on URLs other than the redirect are ignored and do not end sign-in.
                if (!failingUrl.startsWith(REDIRECT_URI))
                    return;
                else {
                    Uri uri = Uri.parse(failingUrl);
                    String code = uri.getQueryParameter(GOOGLE_CODE);
                    String state1 = uri.getQueryParameter("state");
                    // A redirect that failed to load but carries a code and the state sent in the
                    // request is not treated as a failure; reading the code is left to
                    // onPageFinished.
                    if (!StringUtils.isNullOrBlank(code) && !StringUtils.isNullOrBlank(state1) && state1.equals(state))
                        return;
                }

                // Example: errorCode -2, description 'net error' and URL u give '-2 net error\nu'
                // as the error description.
                setActivityResultFailed(String.format(Locale.getDefault(), "%d %s\n%s", errorCode, description, failingUrl));
                finish();

                destroySpinner();
            }

            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Newer WebView versions call this overload; it forwards to the older one so both
                // paths share the redirect and state checks.
                onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        setContentView(webview);
    }

    @Override
    public void onDestroy() {
        // Dismissing here keeps the dialog's window from outliving the activity when it closes
        // while a page is still loading.
        if (mSpinner != null && mSpinner.isShowing()) {
            mSpinner.dismiss();
        }
        super.onDestroy();
    }

}
