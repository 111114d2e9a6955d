/*
 * Provides one lazily created in-progress download notification, with the app name as title and
 * the system download icon. It keeps no state of its own. getIntents returns null, the finish and
 * clear hooks do nothing, and whether it shows depends on the download-processing push setting.
 */
package valnovex.phototracker.notification;

import android.content.Context;
import android.content.Intent;

import java.util.List;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;

public class DownloadNotification extends BaseNotification {

    /**
     * Despite its name, holds the single DownloadNotification instance.
     */
    private static DownloadNotification mDownloadGroupNotification;

    private DownloadNotification(Context context) {
        super(context, NotificationDescriptor.DOWNLOAD, R.string.backend_download_progress, R.string.app_name,
                R.mipmap.ic_launcher_notification, android.R.drawable.stat_sys_download);
    }

    public static DownloadNotification get(Context context) {

        // The context from the first call is the one kept. Contexts passed later are ignored.
        if (mDownloadGroupNotification == null) {
            mDownloadGroupNotification = new DownloadNotification(context);
        }
        return mDownloadGroupNotification;
    }

    @Override
    protected List<Intent> getIntents() {
        return null;
    }

    @Override
    protected boolean isNotificationVisible() {
        return Settings.get(getContext()).isDownloadProcessingPushNotification();
    }

    @Override
    protected void onNotifyFinish() {
    }

    @Override
    protected void onClear() {
    }

}
