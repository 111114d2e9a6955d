/*
 * Opens the start screen and can pass a notification to it. Each intent builder starts from
 * newIntent and its flags; the notification variants add one UUID under the fragment's keys.
 * createFragment copies both keys from the intent into the fragment's arguments and keeps any
 * arguments newInstance has already set.
 */
package valnovex.phototracker.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.UUID;

import valnovex.phototracker.fragment.StartScreenFragment;
import valnovex.phototracker.model.Notification;
import valnovex.phototracker.utils.Utils;

/**
 * The launcher: the start screen with the map, the drawer and the bottom bar.
 */
public class StartScreenActivity extends SingleFragmentActivity {

    public static Intent newIntent(Context packageContext) {
        Intent intent = new Intent(packageContext, StartScreenActivity.class);
        // CLEAR_TOP together with SINGLE_TOP means that if the start screen is already in the
        // task, the activities above it are cleared and the existing instance is reused instead of
        // a new one being created.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /** Opens the start screen for a backend notification. */
    public static Intent newNotificationIntent(Notification notification, Context packageContext) {
        Intent intent = newIntent(packageContext);
        intent.putExtra(StartScreenFragment.EXTRA_NOTIFICATION_UUID, notification.getUUID());
        return intent;
    }

    /** Opens the start screen for a friend's online location notification. */
    public static Intent newUserLocationIntent(Notification notification, Context packageContext) {
        Intent intent = newIntent(packageContext);
        intent.putExtra(StartScreenFragment.EXTRA_USER_LOCATION_NOTIFICATION_UUID, notification.getUUID());
        return intent;
    }

    @Override
    protected Fragment createFragment() {
        Fragment fragment = StartScreenFragment.newInstance();
        // Reuses the bundle newInstance may have set, so adding the UUIDs does not drop arguments
        // that are already there.
        Bundle args = Utils.isNull(fragment.getArguments()) ? new Bundle() : fragment.getArguments();
        UUID notificationUUID = (UUID) getIntent().getSerializableExtra(StartScreenFragment.EXTRA_NOTIFICATION_UUID);
        UUID userLocationNotificationUUID = (UUID) getIntent().getSerializableExtra(StartScreenFragment.EXTRA_USER_LOCATION_NOTIFICATION_UUID);
        // Both keys are always written; an intent built by newIntent alone puts null under each
        // one.
        args.putSerializable(StartScreenFragment.EXTRA_NOTIFICATION_UUID, notificationUUID);
        args.putSerializable(StartScreenFragment.EXTRA_USER_LOCATION_NOTIFICATION_UUID, userLocationNotificationUUID);
        fragment.setArguments(args);
        return fragment;
    }
}
