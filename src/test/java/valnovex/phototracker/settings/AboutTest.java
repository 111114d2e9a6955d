/*
 * Opens AboutDialogActivity and checks the version text, the pro frames, and the chooser intents
 * started for feedback mail and app info, plus the mail that ReportViolationHelper builds for a
 * reported track. Every outgoing intent is read from the shadow application's queue of started
 * activities through chosen, which unwraps the ACTION_CHOOSER wrapper. Each getNextStartedActivity
 * call takes one entry off that queue, so the order of the clicks decides which intent each chosen
 * call returns.
 */
package valnovex.phototracker.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import valnovex.phototracker.R;
import valnovex.phototracker.ReportViolationHelper;
import valnovex.phototracker.activity.AboutDialogActivity;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.utils.EnvironmentUtils;

/** About screen (job 59), e-mail to the developer and app info (job 61), reporting content (job 62). */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    /**
     * Each test gets a new Application from Robolectric, so the queue of started activities starts
     * empty for each test.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    /** The intent inside the chooser the app started last. */
    private Intent chosen() {
        Intent chooser = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The actual mail or share intent travels inside the chooser as EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void aboutShowsTheVersionAndOffersPro() {
        try (ActivityController<AboutDialogActivity> controller = Robolectric.buildActivity(AboutDialogActivity.class).setup()) {
            Activity activity = controller.get();
            String version = ((TextView) activity.findViewById(R.id.app_version_view)).getText().toString();
            // Guards the next check: with an empty version, the prefix test would pass on the
            // title and a space alone.
            assertFalse(EnvironmentUtils.getAppVersion(mApp).isEmpty());
            // The text must start with the title, a space and the version, and must also name the
            // package.
            assertTrue(version, version.startsWith(mApp.getString(R.string.app_version_title) + " " + EnvironmentUtils.getAppVersion(mApp)));
            assertTrue(version, version.contains(mApp.getPackageName()));
            // not a licensed pro install here
            assertEquals(View.VISIBLE, activity.findViewById(R.id.buy_pro_frame).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.already_pro_frame).getVisibility());
        }
    }

    @Test
    public void mailToTheDeveloperAndAppInfoCarryTheDetails() {
        try (ActivityController<AboutDialogActivity> controller = Robolectric.buildActivity(AboutDialogActivity.class).setup()) {
            controller.get().findViewById(R.id.app_email_textview).performClick();
            Intent mail = chosen();
            assertEquals(Intent.ACTION_SENDTO, mail.getAction());
            // EXTRA_EMAIL holds an array of addresses; here it is exactly the feedback address
            // from resources.
            assertArrayEquals(new String[]{mApp.getString(R.string.app_feedback_email_text)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
            String body = mail.getStringExtra(Intent.EXTRA_TEXT);
            assertTrue(body, body.contains("Android: ") && body.contains("Map engine: "));

            // The second click queues a second chooser, which the next chosen call reads.
            controller.get().findViewById(R.id.info_textview).performClick();
            Intent info = chosen();
            assertEquals(Intent.ACTION_SEND, info.getAction());
            assertTrue(info.getStringExtra(Intent.EXTRA_TEXT).contains(mApp.getPackageName()));
        }
    }

    @Test
    public void reportedTrackIsMailedWithItsId() {
        Track track = new Track();
        track.setComment("Rude words");
        try (ActivityController<AboutDialogActivity> controller = Robolectric.buildActivity(AboutDialogActivity.class).setup()) {
            // The controller closes before the intent is read; the started activity stays queued
            // on the application.
            ReportViolationHelper.reportTrack(track, controller.get());
        }
        Intent mail = chosen();
        // Only the suffix is checked, so whatever comes before track_violation in the subject may
        // change freely.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(mApp.getString(R.string.track_violation)));
        // A new Track supplies its own UUID, which the body must quote after "Track id: ".
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Track id: " + track.getUUID()));
    }
}
