/*
 * Starts the GPS tracking service from an activity, either for an existing track by UUID or for a
 * new track of a given type, and then may open the running-track pager screen. Every public
 * overload builds its intent with TrackerGPSService.newIntent and passes it to one private method
 * that chooses the start call by platform level.
 */
package valnovex.phototracker;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import java.util.UUID;

import valnovex.phototracker.activity.TrackRunningPagerActivity;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.utils.Utils;

public class TrackerGPSServiceHelper {

	private static void startService(Intent intent, Activity context, boolean switchToTrackActivity) {
		// From Android 8.0 (API 26) background service starts are restricted, so the
		// foreground-service variant is used there.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(intent);
		}
		else {
			context.startService(intent);
		}
		if (switchToTrackActivity)
			startTrackActivity(context);
	}

    public static void startService(UUID trackUUID, Activity context) {
		startService(trackUUID, context,true);
	}

    public static void startService(UUID trackUUID, Activity context, boolean switchToTrackActivity) {
		Intent intent = TrackerGPSService.newIntent(trackUUID, context);
		startService(intent, context, switchToTrackActivity);
	}
	// start new track
	public static void startService(Track.TrackTypes currentTrackType, Activity context) {
		Intent intent = TrackerGPSService.newIntent(currentTrackType, context);
		startService(intent, context, true);
	}

    public static void startTrackActivity(Activity context) {
		if (Utils.isNull(context))
		    return;
        Intent intent = TrackRunningPagerActivity.newIntent(context);
        context.startActivity(intent);
    }
}
