/*
 * Turns one backend Notification record into a system notification. The constructor first sets the
 * descriptor and then the text and icons, all derived from the record through NotificationHelper,
 * and builds the notification last. The intent, visibility and dismiss behaviour are also taken
 * from the record. The base constructor used here does not build, so buildNotification must run
 * after setNotificationDescriptor, otherwise the builder stays null.
 */
package valnovex.phototracker.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import java.util.List;

import valnovex.phototracker.R;
import valnovex.phototracker.model.Notification;
import valnovex.phototracker.others.UserAvatarHelper;
import valnovex.phototracker.utils.BitmapUtils;

public class BackendNotification extends BaseNotification
{

    private Notification mNotification;

    public BackendNotification(Notification notification, Context context)
    {
        super(context);
        mNotification = notification;
        setNotificationDescriptor(NotificationHelper.getDescriptorByNotification(mNotification));

        setContentText(NotificationHelper.buildMessage(mNotification, context));
        setContentTitle(context.getResources().getString(R.string.app_name));
        // The avatar is copied before being cropped to a circle, so the bitmap returned by
        // UserAvatarHelper is not passed to the cropping call.
        Bitmap avatarBitmap = UserAvatarHelper.getAvatarImage(mNotification.getContragentUser(), getContext());
        Bitmap avatarBitmapNew = BitmapUtils.createCopyBitmap(avatarBitmap);
        Bitmap avatarCircleBitmap = BitmapUtils.getCircleBitmap(avatarBitmapNew);
        setLargeIcon(avatarCircleBitmap);
        setSmallIconResourceId(NotificationHelper.getIconByNotification(mNotification));
        buildNotification();
    }

    @Override
    protected List<Intent> getIntents() {
        return NotificationHelper.getIntentsByNotification(mNotification, getContext() );
    }

    @Override
    protected void onClear() {

    }

    @Override
    protected void onNotifyFinish() {

    }

    @Override
    protected boolean isNotificationVisible() {
        // Whether notify() actually posts depends on the record and the current settings, as
        // decided by NotificationHelper.
        return NotificationHelper.isShowPushNotification( mNotification, getContext() );
    }

    @Override
    protected PendingIntent getDismissPendingIntent() {
        // The dismiss intent carries both the descriptor id and the record's UUID, so the receiver
        // can tell which backend notification was swiped away.
        return NotificationBackendDismissReceiver.createPendingIntent(getContext(), getNotificationDescriptor().getId(), mNotification.getUUID());
    }

}
