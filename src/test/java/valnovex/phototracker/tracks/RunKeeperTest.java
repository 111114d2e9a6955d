/*
 * Drives the RunKeeper connection through the app's own screens under Robolectric. The first test
 * clicks the settings entry, hands a sign-in result back to the settings screen, and checks that
 * the token from its auth_config JSON ends up in Settings. The second test signs in against a
 * RunKeeperStandIn on a StandInServer and stores the token. It then uploads a track from the track
 * list's row menu and inspects the JSON that reached the server. The token, track and server all
 * live in that one test, so the steps must run in order: token first, then track, then upload,
 * then the refused export.
 */
package valnovex.phototracker.tracks;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static valnovex.phototracker.tracks.TracksTestSupport.await;
import static valnovex.phototracker.harness.PopupMenus.clickPopupItem;
import static valnovex.phototracker.tracks.TracksTestSupport.newTrack;
import static valnovex.phototracker.tracks.TracksTestSupport.signIn;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.RunKeeperStandIn;
import standin.StandInServer;
import valnovex.phototracker.PageItemContent;
import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.activity.SettingsActivity;
import valnovex.phototracker.activity.TrackListActivity;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.export.RunKeeperExport;
import valnovex.phototracker.export.utilities.OAuth2Activity;
import valnovex.phototracker.fragment.SettingsFragment;
import valnovex.phototracker.fragment.TrackListFragment;
import valnovex.phototracker.model.Track;

/** Job 19: connect the RunKeeper account from the settings, then upload a track from the track list. */
@RunWith(RobolectricTestRunner.class)
public class RunKeeperTest {
    /**
     * The Robolectric application serves as the Context for Settings, the database helpers and
     * every intent builder below.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theSettingsEntryStartsTheRunKeeperSignInAndItsTokenIsKept() throws Exception {
        try (ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class,
                SettingsActivity.newIntent(context)).setup()) {
            ((SettingsFragment) c.get().getCurrentFragment()).findPreference("runkeeper_auth").performClick();
            // The click is expected to launch the sign-in for a result, because its answer comes
            // back below through receiveResult.
            ShadowActivity.IntentForResult signIn = shadowOf(c.get()).getNextStartedActivityForResult();
            assertEquals(OAuth2Activity.class.getName(), signIn.intent.getComponent().getClassName());
            // the sign-in's answer goes back to the settings screen as the result of request 71
            shadowOf(c.get()).receiveResult(signIn.intent, Activity.RESULT_OK,
                    new Intent().putExtra("auth_config", "{\"access_token\":\"rk-token\"}"));
            // The settings screen reads access_token out of the auth_config JSON string, which
            // here gives rk-token.
            assertEquals("rk-token", Settings.get(context).getRunkeeperAccessToken());
        }
    }

    @Test
    public void theSignInGivesATokenAndATrackGoesToRunKeeperWithItsPath() throws Exception {
        // The try-with-resources block closes the server when the test ends, even after a failed
        // assertion.
        try (StandInServer server = StandInServer.start()) {
            RunKeeperStandIn runKeeper = new RunKeeperStandIn().addTo(server);
            // A bare Activity, used only as the Context that OAuth2Activity.newIntent needs.
            Activity settings = Robolectric.buildActivity(Activity.class).setup().get();

            String token;
            try (ActivityController<OAuth2Activity> signIn = Robolectric.buildActivity(OAuth2Activity.class,
                    OAuth2Activity.newIntent(settings)).setup()) {
                // The sign-in page is the first child of the content view. Robolectric's WebView
                // loads nothing, so the test follows the page's navigation by hand.
                WebView page = (WebView) ((ViewGroup) signIn.get().findViewById(android.R.id.content)).getChildAt(0);
                // the authorize page (the stand-in approves at once) redirects back with a code
                HttpURLConnection authorize = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
                // With redirects turned off, the connection stops at the authorize answer, so its
                // Location header holds the redirect URL rather than the page it points to.
                authorize.setInstanceFollowRedirects(false);
                String redirect = authorize.getHeaderField("Location");
                // Handing the redirect to the activity's own WebViewClient plays the browser's
                // part; after that the activity is expected to finish with a token.
                shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect);
                // The token arrives off the test thread, so the test waits for the activity to
                // finish before it reads the result.
                await(() -> signIn.get().isFinishing());
                assertEquals(Activity.RESULT_OK, shadowOf(signIn.get()).getResultCode());
                // The token travels the same way as in the first test: as a JSON string under
                // auth_config.
                token = new JSONObject(shadowOf(signIn.get()).getResultIntent().getStringExtra("auth_config")).getString("access_token");
            }

            // The assertions below expect the track from newTrack to hold three points with heart
            // rate.
            Track track = newTrack(signIn(context));
            track.setComment("Evening walk");
            TrackDbHelper.get(context).insert(track);
            // The token from this sign-in is stored in Settings, so the upload carries the token
            // RunKeeperStandIn just handed out.
            Settings.get(context).setRunkeeperAccessToken(token);
            // the row's menu on the track list, then the confirm dialog's Upload
            try (ActivityController<TrackListActivity> list = Robolectric.buildActivity(TrackListActivity.class,
                    TrackListActivity.newIntent(TrackListFragment.Modes.MY_TRACKS, (PageItemContent) null, context)).setup()) {
                RecyclerView rows = list.get().findViewById(R.id.recycler_view);
                // Rows fill in asynchronously; one row is expected because only this track was
                // inserted.
                await(() -> rows.getChildCount() == 1);
                rows.getChildAt(0).findViewById(R.id.list_item_menu_button).performClick();
                clickPopupItem(R.id.menu_runkeeper_item);
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                // The tracks_runkeeper_uploaded toast is the only sign that the upload finished,
                // so the test waits for it before looking at the server.
                await(() -> context.getString(R.string.tracks_runkeeper_uploaded).equals(ShadowToast.getTextOfLatestToast()));
            }

            // Exactly one activity was received; a repeated upload would show up here as two.
            assertEquals(1, runKeeper.activities.size());
            JsonObject sent = runKeeper.activities.get(0);
            assertEquals("Walking", sent.get("type").getAsString());
            assertEquals("Evening walk", sent.get("notes").getAsString());
            // Duration is in seconds: 120 for a track whose points span two minutes, which fits
            // the middle point's 60 below.
            assertEquals(120, sent.get("duration").getAsDouble(), 1e-6);
            // getDistance is in kilometres and total_distance in metres, hence the factor of 1000;
            // for example, 0.4 km is sent as 400.
            assertEquals(track.getDistance() * 1000, sent.get("total_distance").getAsDouble(), 1e-6);
            JsonArray path = sent.getAsJsonArray("path");
            // There is one path entry per track point: the first is typed start, the last is typed
            // end, and the middle one carries its offset of 60 seconds from the start.
            assertEquals(3, path.size());
            assertEquals("start", path.get(0).getAsJsonObject().get("type").getAsString());
            assertEquals("end", path.get(2).getAsJsonObject().get("type").getAsString());
            assertEquals(60, path.get(1).getAsJsonObject().get("timestamp").getAsDouble(), 1e-6);
            // There is one heart-rate sample per point, so three for this track.
            assertEquals(3, sent.getAsJsonArray("heart_rate").size());

            // a token RunKeeper does not know is refused and nothing is stored
            new RunKeeperExport(track, context).setAccessToken("revoked").export();
            // Formatting the failure string with an empty detail and trimming it leaves its fixed
            // prefix, so the match holds whatever reason follows. String.valueOf keeps the check
            // from throwing while no toast text exists.
            await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(
                    context.getString(R.string.tracks_runkeeper_failed, "").trim()));
            // The count is still one, because the refused upload added nothing.
            assertEquals(1, runKeeper.activities.size());
        }
    }
}
