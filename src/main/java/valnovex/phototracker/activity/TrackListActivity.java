/*
 * Builds launch intents that carry a list mode plus one kind of target (a track, page item,
 * notification, user or list of track UUIDs) as extras, and turns those extras into a
 * TrackListFragment. An incoming ACTION_VIEW link with a track_id query parameter is rewritten
 * into the same extras at the start of onCreate, so internal launches and links reach the fragment
 * through the same keys. createFragment reads every key whatever the mode, and keys that were
 * never set reach the fragment as null. Most factories return null instead of an intent when their
 * target is null or empty, so callers must check the result before starting it.
 */
package valnovex.phototracker.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.UUID;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.PageItemContent;
import valnovex.phototracker.fragment.TrackListFragment;
import valnovex.phototracker.model.Notification;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class TrackListActivity extends SingleFragmentActivity {
    private static final String TAG = "TrackListActivity";

    /**
     * Shared base for most factories: it sets only the mode, and each caller adds its own target
     * extra under a fixed key.
     */
    private static Intent newIntent(TrackListFragment.Modes mode, Context context) {
        Intent intent = new Intent(context, TrackListActivity.class);
        intent.putExtra("EXTRA_TRACK_LIST_MODE", mode);

        return intent;
    }

    public static Intent newIntent(TrackListFragment.Modes mode, UUID trackUUID, Context context) {
        // A null track UUID yields no intent at all, so an intent never carries this mode without
        // its track.
        if (Utils.isNull(trackUUID)) {
            return null;
        }

        Intent intent = newIntent(mode, context);
        intent.putExtra("EXTRA_TRACK_UUID", trackUUID);

        return intent;
    }

    /**
     * Unlike its siblings this factory has no null check: it always returns an intent, and a null
     * page item is simply stored as a null extra.
     */
    public static Intent newIntent(TrackListFragment.Modes mode, PageItemContent pageItemContent, Context context) {
        Intent intent = new Intent(context, TrackListActivity.class);
        intent.putExtra("EXTRA_TRACK_LIST_MODE", mode);
        intent.putExtra("EXTRA_PAGE_ITEM", pageItemContent);

        return intent;
    }

    public static Intent newIntent(TrackListFragment.Modes mode, Notification notification, Context context) {
        if (Utils.isNull(notification)) {
            return null;
        }

        Intent intent = newIntent(mode, context);
        // Only the notification's UUID travels in the intent, not the notification object itself.
        intent.putExtra("EXTRA_NOTIFICATION_UUID", notification.getUUID());

        return intent;
    }

    public static Intent newIntent(User user, Context context) {
        if (Utils.isNull(user)) {
            return null;
        }

        // User launches always use FEED mode, with the user's UUID as the target.
        Intent intent = newIntent(TrackListFragment.Modes.FEED, context);
        intent.putExtra("EXTRA_USER_UUID", user.getUUID());

        return intent;
    }

    public static Intent newIntentCustomTrack(UUID trackUUID, Context context) {
        if (Utils.isNull(trackUUID)) {
            return null;
        }

        // Uses the same EXTRA_TRACK_UUID key as the three-argument track factory, but the mode is
        // fixed to CUSTOM_TRACK.
        Intent intent = newIntent(TrackListFragment.Modes.CUSTOM_TRACK, context);
        intent.putExtra("EXTRA_TRACK_UUID", trackUUID);

        return intent;
    }

    public static Intent newIntentTrackList(ArrayList<UUID> trackList, Context context) {
        // A list that ListUtils.isEmpty rejects returns null; otherwise the ArrayList is stored
        // whole as a serializable extra.
        if (ListUtils.isEmpty(trackList)) {
            return null;
        }

        Intent intent = newIntent(TrackListFragment.Modes.CUSTOM_TRACK_LIST, context);
        intent.putExtra("EXTRA_TRACK_LIST_UUIDS", trackList);

        return intent;
    }

    /**
     * Handles only ACTION_VIEW intents that carry data, for example a link ending in ?track_id=
     * followed by a UUID string, which becomes mode CUSTOM_TRACK with that UUID as the track
     * extra. Other intents are left untouched.
     */
    private void processDeepLinkingIntent() {
        if (Utils.isNull(getIntent())) {
            return;
        }

        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            if (!Utils.isNull(getIntent().getData())) {
                try {
                    String track_id = getIntent().getData().getQueryParameter("track_id");
                    // A missing or blank track_id leaves the intent's existing extras as they are.
                    if (StringUtils.isNullOrBlank(track_id)) {
                        return;
                    }

                    getIntent().putExtra("EXTRA_TRACK_LIST_MODE", TrackListFragment.Modes.CUSTOM_TRACK);
                    // UUID.fromString throws IllegalArgumentException for text that is not a UUID;
                    // the catch below handles it.
                    getIntent().putExtra("EXTRA_TRACK_UUID", UUID.fromString(track_id));
                } catch (Exception e) {
                    // Failures are only logged, so the activity still starts with whatever extras
                    // the intent holds at this point.
                    Log.e(TAG, e.getMessage() + "\n" + Debug.getStackTrace(e));
                }
            }
        }
    }

    @Override
    protected Fragment createFragment() {
        TrackListFragment.Modes mode =
                (TrackListFragment.Modes)getIntent().getSerializableExtra("EXTRA_TRACK_LIST_MODE");

        UUID notificationUUID = (UUID)getIntent().getSerializableExtra("EXTRA_NOTIFICATION_UUID");
        UUID trackUUID = (UUID) getIntent().getSerializableExtra("EXTRA_TRACK_UUID");

        // The cast is unchecked; it assumes the extra was stored by newIntentTrackList as an
        // ArrayList of UUIDs.
        ArrayList<UUID> trackUUIDs = (ArrayList<UUID>) getIntent().getSerializableExtra("EXTRA_TRACK_LIST_UUIDS");
        UUID userUUID = (UUID) getIntent().getSerializableExtra("EXTRA_USER_UUID");

        PageItemContent pageItemContent = (PageItemContent)getIntent().getSerializableExtra("EXTRA_PAGE_ITEM");

        // Every target is passed through, and TrackListFragment decides from the mode which of
        // them to use.
        return TrackListFragment.newInstance(mode, notificationUUID, trackUUID, trackUUIDs, userUUID, pageItemContent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // finish() runs after the default back handling, so pressing back always ends this
        // activity.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the deep-link extras are already in place during the base
        // class setup.
        processDeepLinkingIntent();

        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action-bar Up button takes the same path as back and closes the activity.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
