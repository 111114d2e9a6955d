/*
 * Checks that the sign-in activity's web view client intercepts the success redirect instead of
 * loading it, then finishes the activity with RESULT_OK and returns the refresh token and user id
 * parsed from the redirect URL's fragment; the activity is built with its own newIntent and driven
 * through Robolectric.
 */
package valnovex.phototracker.photos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import valnovex.phototracker.mailru.OAuth2ActivityMailRU;

/** Connecting Mail.ru as the photo cloud: the sign-in page hands back the refresh token and the user id. */
@RunWith(RobolectricTestRunner.class)
public class MailRUSignInTest {

    @Test
    public void theRedirectPageIsNotLoadedAndItsTokenAndUserIdComeBack() {
        Intent intent = OAuth2ActivityMailRU.newIntent(RuntimeEnvironment.getApplication());
        try (ActivityController<OAuth2ActivityMailRU> controller =
                     Robolectric.buildActivity(OAuth2ActivityMailRU.class, intent).setup()) {
            OAuth2ActivityMailRU page = controller.get();
            // The WebView is taken as the first child of the content frame, so this relies on the
            // activity setting the web view directly as its content view; any wrapping layout
            // would break this cast.
            WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);

            // The client is fetched through the shadow and called by hand in place of a real
            // navigation; the fragment carries refresh_token=abc and x_mailru_vid=42, which the
            // asserts below expect back as "abc" and "42".
            boolean overridden = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                    "http://connect.pelraro.ru/oauth/success.html#refresh_token=abc&x_mailru_vid=42");

            // true means the client consumed the URL, so the WebView does not go on to load the
            // redirect page.
            assertTrue(overridden);
            assertTrue(page.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
            Intent result = shadowOf(page).getResultIntent();
            assertEquals("abc", result.getStringExtra(OAuth2ActivityMailRU.EXTRA_REFRESH_TOKEN));
            assertEquals("42", result.getStringExtra(OAuth2ActivityMailRU.EXTRA_UID));
        }
    }
}
