package valnovex.phototracker.tracks;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static valnovex.phototracker.tracks.TracksTestSupport.await;
import static valnovex.phototracker.tracks.TracksTestSupport.newTrack;
import static valnovex.phototracker.tracks.TracksTestSupport.signIn;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;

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
import org.robolectric.shadows.ShadowToast;

import standin.RunKeeperStandIn;
import standin.StandInServer;
import valnovex.phototracker.R;
import valnovex.phototracker.export.RunKeeperExport;
import valnovex.phototracker.export.utilities.OAuth2Activity;
import valnovex.phototracker.model.Track;

/** Job 19: connect the RunKeeper account, then upload a track to it. */
@RunWith(RobolectricTestRunner.class)
public class RunKeeperTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theSignInGivesATokenAndATrackGoesToRunKeeperWithItsPath() throws Exception {
        try (StandInServer server = StandInServer.start()) {
            RunKeeperStandIn runKeeper = new RunKeeperStandIn().addTo(server);
            Activity settings = Robolectric.buildActivity(Activity.class).setup().get();

            String token;
            try (ActivityController<OAuth2Activity> signIn = Robolectric.buildActivity(OAuth2Activity.class,
                    OAuth2Activity.newIntent(settings)).setup()) {
                WebView page = (WebView) ((ViewGroup) signIn.get().findViewById(android.R.id.content)).getChildAt(0);
                // the authorize page (the stand-in approves at once) redirects back with a code
                HttpURLConnection authorize = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
                authorize.setInstanceFollowRedirects(false);
                String redirect = authorize.getHeaderField("Location");
                shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect);
                await(() -> signIn.get().isFinishing());
                assertEquals(Activity.RESULT_OK, shadowOf(signIn.get()).getResultCode());
                token = new JSONObject(shadowOf(signIn.get()).getResultIntent().getStringExtra("auth_config")).getString("access_token");
            }

            Track track = newTrack(signIn(context));
            track.setComment("Evening walk");
            new RunKeeperExport(track, context).setAccessToken(token).export();
            await(() -> context.getString(R.string.tracks_runkeeper_uploaded).equals(ShadowToast.getTextOfLatestToast()));

            assertEquals(1, runKeeper.activities.size());
            JsonObject sent = runKeeper.activities.get(0);
            assertEquals("Walking", sent.get("type").getAsString());
            assertEquals("Evening walk", sent.get("notes").getAsString());
            assertEquals(120, sent.get("duration").getAsDouble(), 1e-6);
            assertEquals(track.getDistance() * 1000, sent.get("total_distance").getAsDouble(), 1e-6);
            JsonArray path = sent.getAsJsonArray("path");
            assertEquals(3, path.size());
            assertEquals("start", path.get(0).getAsJsonObject().get("type").getAsString());
            assertEquals("end", path.get(2).getAsJsonObject().get("type").getAsString());
            assertEquals(60, path.get(1).getAsJsonObject().get("timestamp").getAsDouble(), 1e-6);
            assertEquals(3, sent.getAsJsonArray("heart_rate").size());

            // a token RunKeeper does not know is refused and nothing is stored
            new RunKeeperExport(track, context).setAccessToken("revoked").export();
            await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(
                    context.getString(R.string.tracks_runkeeper_failed, "").trim()));
            assertEquals(1, runKeeper.activities.size());
        }
    }
}
