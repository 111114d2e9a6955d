/*
 * Keeps one lazily created group notification that adds up download results across calls and shows
 * their combined summary. Each notify call adds the given counters into mResultCounters and
 * publishes the formatted text again through setNotification. onClear resets the totals. The tap
 * intent opens the start screen. Visibility follows the user's download-finished push setting.
 */
package valnovex.phototracker.notification;

import android.content.Context;
import android.content.Intent;

import java.util.List;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.activity.StartScreenActivity;
import valnovex.phototracker.utils.ListUtils;

public class DownloadGroupNotification extends BaseNotification {

    private static DownloadGroupNotification mDownloadGroupNotification;
    private DownloadResultNotificationCounters mResultCounters = new DownloadResultNotificationCounters();

    private DownloadGroupNotification(Context context) {
        super(context, NotificationDescriptor.DOWNLOAD_GROUP, R.string.backend_download_progress, R.string.backend_download_finish_title,
                R.mipmap.ic_launcher_notification, R.mipmap.ic_cloud_download);
    }

    /**
     * Only the first call's context is kept. Later calls return the same instance and ignore their
     * argument.
     */
    public static DownloadGroupNotification get(Context context) {

        if (mDownloadGroupNotification == null) {
            mDownloadGroupNotification = new DownloadGroupNotification(context);
        }
        return mDownloadGroupNotification;
    }

    @Override
    protected List<Intent> getIntents() {
        return ListUtils.createSingeObjectList(StartScreenActivity.newIntent(getContext()));
    }

    @Override
    protected boolean isNotificationVisible() {
        return Settings.get(getContext()).isDownloadFinishedPushNotification();
    }

    @Override
    protected void onNotifyFinish() {
    }

    @Override
    protected void onClear() {
        // Resets the sums, so the next notify starts its summary from zero.
        mResultCounters.clear();
    }

    public void notify(DownloadResultNotificationCounters resultCounters) {
        // Returning here drops these counts instead of holding them for later, so they never reach
        // the running totals.
        if (!isNotificationVisible()) {
            return;
        }
        // Example: batches of 3 tracks and then 2 tracks show 5 tracks until onClear runs.
        mResultCounters.addCounts(resultCounters);
        setNotification(mResultCounters.getFormatted(getContext()));
    }
}
