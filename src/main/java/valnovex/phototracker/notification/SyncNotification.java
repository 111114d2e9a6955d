/*
 * Progress notification for SyncService that also lets the user stop the sync. Progress runs in
 * steps from 0 to MAX_PROGRESS, and each step updates the notification text with an optional step
 * message. Tapping the notification or its stop action sends a STOP_ACTION broadcast. The receiver
 * for it is registered in onAfterNotify, so it exists only after the base class has posted the
 * notification. On that broadcast the receiver cancels the app's notifications and binds to
 * SyncService to call stopService, then unbinds.
 */
package valnovex.phototracker.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.List;

import valnovex.phototracker.R;
import valnovex.phototracker.activity.StartScreenActivity;
import valnovex.phototracker.service.SyncService;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class SyncNotification extends BaseNotification {

    private int mProgress;

    /**
     * Connects only to stop the service: once bound it calls stopService and unbinds immediately,
     * so the binding never outlives one stop request.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            SyncService syncService = ((SyncService.LocalBinder)service).getService();
            syncService.stopService();

            getContext().unbindService(mServiceConnection);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    private static final String STOP_ACTION = "STOP_ACTION";

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast this receiver gets clears all of the app's notifications, not just
            // this one, before the action is checked.
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
            if ( STOP_ACTION.equals(intent.getAction()) ) {
                Intent serviceIntent = SyncService.newIntent(getContext());
                // Binding with flags 0 does not auto-create the service, so the stop callback only
                // arrives if SyncService is already running.
                getContext().bindService(serviceIntent, mServiceConnection, 0);
            }
        }
    };

    /**
     * Number of sync steps shown on the progress bar; incProgress never goes past it.
     */
    private static final int MAX_PROGRESS = 12;

    public SyncNotification(Context context) {
        super(context
            , NotificationDescriptor.SYNC_SERVICE
            , StringUtils.EMPTY_STRING
            , StringUtils.EMPTY_STRING
            , R.mipmap.ic_launcher_notification
            , android.R.drawable.stat_sys_download
            , true);
    }

    @Override
    protected NotificationCompat.Builder appendBuilder(NotificationCompat.Builder notificationBuilder) {
        // The content tap and the stop button share this one broadcast PendingIntent, so tapping
        // the notification body also stops the sync.
        Intent stopActionIntent = new Intent();
        stopActionIntent.setAction(STOP_ACTION);
        stopActionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingStopActionIntent = PendingIntent.getBroadcast(getContext(), 1, stopActionIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        notificationBuilder.setContentIntent(pendingStopActionIntent);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.addAction(0, getContext().getString(R.string.sync_service_stop_action), pendingStopActionIntent);
        return notificationBuilder;
    }

    @Override
    protected List<Intent> getIntents() {
        // A single-entry list holding the start-screen intent.
        Intent intent = StartScreenActivity.newIntent(getContext());
        return ListUtils.createSingeObjectList(intent);
    }

    public void incProgress(Integer stepMessageResId) {
        // Adds one step but stays at MAX_PROGRESS: at 11 it becomes 12, and at 12 it stays 12.
        mProgress = (mProgress < MAX_PROGRESS) ? mProgress + 1 : MAX_PROGRESS;
        updateProgress(stepMessageResId);
    }

    @Override
    protected boolean isNotificationVisible() {
        return true;
    }

    @Override
    protected void onAfterNotify() {
        // The receiver is registered after the base class's post-notify work, and as not exported,
        // so only broadcasts from this app reach it.
        super.onAfterNotify();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(STOP_ACTION);
        ContextCompat.registerReceiver(getContext(), mBroadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onClear() {
    }

    @Override
    protected void onNotifyFinish() {
    }

    /**
     * Sets the count back to zero and refreshes the notification with no step message.
     */
    public void resetProgress() {
        mProgress = 0;
        updateProgress(null);
    }

    protected void updateProgress(Integer stepMessageResId) {
        if( !isNotificationVisible())
            return;
        NotificationCompat.Builder builder = getStubNotificationBuilder();
        // Determinate bar out of MAX_PROGRESS on the base class's stub builder.
        builder.setProgress(MAX_PROGRESS, mProgress, false);
        // A null resource id gives an empty step message inside the sync_service_progress format.
        String text = getContext().getString(R.string.sync_service_progress, (Utils.isNull(stepMessageResId))? StringUtils.EMPTY_STRING : getContext().getString(stepMessageResId));
        setNotification(text);
    }

}
