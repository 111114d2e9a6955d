/*
 * Shared base for the app's system notifications. Constructors store the application context,
 * content, icons and a NotificationDescriptor, and most of them call buildNotification. On Android
 * O and later that creates the descriptor's channel; it then prepares a NotificationCompat builder
 * with the subclass hook appendBuilder and the content and dismiss intents. notify() checks the
 * subclass's isNotificationVisible, sets the text and posts under the descriptor id, so later
 * posts replace the same entry. clear() and notifyFinish() cancel by that id and then call the
 * subclass hooks.
 */
package valnovex.phototracker.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.List;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.utils.ExceptionHelper;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public abstract class BaseNotification
{
    private static final String TAG = "BaseNotification";

    /**
     * Always the application context of the one passed in, or null if none was given.
     */
    private Context mContext;

    private NotificationDescriptor mNotificationDescriptor;
    private Bitmap mLargeIconBitmap;
    /**
     * Boxed, but used as the small icon resource; a builder without one cannot be built or posted.
     */
    private Integer mSmallIconResourceId;
    private String mContentText;
    private String mContentTitle;
    /**
     * When true the notification is ongoing, so the user cannot swipe it away.
     */
    private Boolean mAlwaysVisible;

    /**
     * Null until buildNotification succeeds and reset to null at its start; notify,
     * assignContentIntent and assignDismissIntent use it without a null check.
     */
    private NotificationCompat.Builder mStubNotificationBuilder;
    private Notification mStubNotification;

    /**
     * Builds nothing. Subclasses using this constructor must set the descriptor and content
     * themselves and then call buildNotification.
     */
    protected BaseNotification(Context context)
    {
        if( !Utils.isNull(context) )
            mContext = context.getApplicationContext();
        mAlwaysVisible = false;
    }

    protected BaseNotification(Context context, NotificationDescriptor descriptor, Integer contentTextResourceId, Integer contentTitleResourceId, Integer largeIconResourceId, Integer smallIconResourceId)
    {
        // With no context or resources the texts become empty strings; buildNotification then
        // returns early anyway because the context is null.
        this(context,
                descriptor,
                !Utils.isNull(context) && !Utils.isNull(context.getResources()) ? context.getResources().getString(contentTextResourceId) : StringUtils.EMPTY_STRING,
                !Utils.isNull(context) && !Utils.isNull(context.getResources()) ? context.getResources().getString(contentTitleResourceId) : StringUtils.EMPTY_STRING,
                largeIconResourceId,
                smallIconResourceId);
    }

    protected BaseNotification(Context context, NotificationDescriptor descriptor, String contentText, String contentTitle, Integer largeIconResourceId, Integer smallIconResourceId)
    {
        // The context must be assigned before setLargeIconResourceId, because that method decodes
        // nothing while mContext is null.
        if( !Utils.isNull(context) )
            mContext = context.getApplicationContext();
        mNotificationDescriptor = descriptor;
        setLargeIconResourceId(largeIconResourceId);
        mSmallIconResourceId = smallIconResourceId;
        mContentText = contentText;
        mContentTitle = contentTitle;
        mAlwaysVisible = false;
        buildNotification();
    }

    protected BaseNotification(Context context, NotificationDescriptor descriptor, String contentText, String contentTitle, Integer largeIconResourceId, Integer smallIconResourceId, Boolean alwaysVisible)
    {
        if( !Utils.isNull(context) )
            mContext = context.getApplicationContext();
        mNotificationDescriptor = descriptor;
        setLargeIconResourceId(largeIconResourceId);
        mSmallIconResourceId = smallIconResourceId;
        mContentText = contentText;
        mContentTitle = contentTitle;
        mAlwaysVisible = alwaysVisible;
        buildNotification();
    }

    /**
     * Variant with no large icon.
     */
    protected BaseNotification(Context context, NotificationDescriptor descriptor, String contentText, String contentTitle, Integer smallIconResourceId, Boolean alwaysVisible)
    {
        if( !Utils.isNull(context) )
            mContext = context.getApplicationContext();
        mNotificationDescriptor = descriptor;
        setLargeIconResourceId(null);
        mSmallIconResourceId = smallIconResourceId;
        mContentText = contentText;
        mContentTitle = contentTitle;
        mAlwaysVisible = alwaysVisible;
        buildNotification();
    }

    /**
     * Like cancelNotification, but exceptions are swallowed, so clear() and notifyFinish() never
     * throw from here.
     */
    private void clearNotification()
    {
        try {
            if( !Utils.isNull(mContext) ) {
                final NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(mNotificationDescriptor.getId());
            }
        }
        catch(Exception ex) {
        }
    }

    /**
     * Hook for subclasses to add options; the returned builder replaces the stored one, so an
     * override must return a builder.
     */
    protected NotificationCompat.Builder appendBuilder(NotificationCompat.Builder builder)
    {
        return builder;
    }

    protected void assignContentIntent()
    {
        PendingIntent pendingIntent = getPendingIntent();
        if( !Utils.isNull(pendingIntent) )
            mStubNotificationBuilder.setContentIntent(pendingIntent);
        // Auto-cancel is switched on even when no content intent exists, replacing the false set
        // in buildNotification.
        mStubNotificationBuilder.setAutoCancel(true);
    }

    protected void assignDismissIntent()
    {
        PendingIntent pendingIntent = getDismissPendingIntent();
        if( !Utils.isNull(pendingIntent) )
            mStubNotificationBuilder.setDeleteIntent(pendingIntent);
    }

    protected void buildNotification()
    {
        mStubNotificationBuilder = null;
        mStubNotification = null;

        // Without a descriptor or context both the builder and the notification stay null.
        if( Utils.isNull(mNotificationDescriptor) || Utils.isNull(mContext) )
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // The channel is created on every build; its id, name and importance all come from the
            // descriptor.
            NotificationChannel channel = new NotificationChannel(mNotificationDescriptor.getChannelId(),
                            mNotificationDescriptor.getChannelName(),
                            mNotificationDescriptor.getImportanceLevel());
            channel.setDescription(TAG);
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if( !Utils.isNull(notificationManager) )
                notificationManager.createNotificationChannel(channel);
        }

        mStubNotificationBuilder = new NotificationCompat.Builder(mContext, mNotificationDescriptor.getChannelId())
                                            .setTicker(mContext.getResources().getString(R.string.app_name))
                                            .setLargeIcon(mLargeIconBitmap)
                                            .setSmallIcon(mSmallIconResourceId)
                                            .setOngoing(mAlwaysVisible)
                                            .setAutoCancel(false);
        // Content text is not set here; it is added only when setNotification posts a message.
        if( !StringUtils.isNullOrBlank(mContentTitle) )
            mStubNotificationBuilder.setContentTitle(mContentTitle);

        // The hook runs before the intents are assigned, so the intents are set on whatever
        // builder it returns.
        mStubNotificationBuilder = appendBuilder(mStubNotificationBuilder);

        assignContentIntent();
        assignDismissIntent();

        mStubNotification =  mStubNotificationBuilder.build();
    }

    public void cancelNotification()
    {
        if( !Utils.isNull(mContext) ) {
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // Unlike clearNotification, exceptions here reach the caller, and a null descriptor
            // throws.
            notificationManager.cancel(mNotificationDescriptor.getId());
        }
    }

    public void clear()
    {
        clearNotification();
        onClear();
    }

    protected Context getContext()
    {
        return mContext;
    }

    protected PendingIntent getDismissPendingIntent() {
        return null;
    }

    protected abstract List<Intent> getIntents();

    public NotificationDescriptor getNotificationDescriptor()
    {
        return mNotificationDescriptor;
    }

    protected PendingIntent getPendingIntent() {
        try {
            // Any failure while building the intents is stored as the last error in Settings, and
            // null is returned, so no content intent is set.
            return NotificationHelper.getPendingIntentByIntents(getIntents(), mNotificationDescriptor.getId(), getContext());
        }
        catch(Exception ex){
            Settings.get(mContext).setLastErrorException(ExceptionHelper.getBackendException("BaseNotification.getContentPendingIntent:", ex));
        }
        return null;
    }

    public Notification getStubNotification()
    {
        return mStubNotification;
    }

    protected NotificationCompat.Builder getStubNotificationBuilder()
    {
        return mStubNotificationBuilder;
    }

    protected abstract boolean isNotificationVisible();

    public void notify(String message)
    {
        // Requires that buildNotification produced a builder; a hidden notification is never
        // posted.
        if( !isNotificationVisible() )
            return;

        mStubNotificationBuilder.setSmallIcon(mSmallIconResourceId);

        // A blank message falls back to the stored content text, for example notify(null) posts
        // mContentText.
        if( StringUtils.isNullOrBlank(message) )
            message = mContentText;
        setNotification(message);

        onAfterNotify();
    }

    public void notifyFinish()
    {
        clearNotification();
        onNotifyFinish();
    }

    protected void onAfterNotify()
    {
    }

    protected abstract void onClear();

    protected abstract void onNotifyFinish();

    protected void setContentText(String contentText)
    {
        mContentText = contentText;
    }

    protected void setContentTitle(String contentTitle)
    {
        mContentTitle = contentTitle;
    }

    protected void setLargeIcon(Bitmap largeIconBitmap)
    {
        mLargeIconBitmap = largeIconBitmap;
    }

    protected void setLargeIconResourceId(Integer largeIconResourceId)
    {
        if( !Utils.isNull(mContext) )
            mLargeIconBitmap = !Utils.isNull(largeIconResourceId) ? BitmapFactory.decodeResource(mContext.getResources(), largeIconResourceId) : null;
    }

    /**
     * The big text style lets a long message expand in full. The notification is rebuilt before
     * posting, so builder changes made after construction take effect. Errors are only logged.
     */
    protected void setNotification(String mes)
    {
        try
        {
            if( Utils.isNull(mContext) )
                return;

            mStubNotificationBuilder.setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(mes));
            mStubNotificationBuilder.setContentText(mes);
            mStubNotification = mStubNotificationBuilder.build();

            final NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if( Utils.isNull(notificationManager) )
                return;

            // Posting with the same descriptor id replaces the existing entry instead of adding
            // one.
            notificationManager.notify(mNotificationDescriptor.getId(), mStubNotification);
        }
        catch(Exception ex)
        {
            Log.e(TAG, ex.getMessage()+"\n"+Debug.getStackTrace(ex));
        }
    }

    public void setNotificationDescriptor(NotificationDescriptor notificationDescriptor)
    {
        mNotificationDescriptor = notificationDescriptor;
    }

    protected void setSmallIconResourceId(Integer smallIconResourceId)
    {
        mSmallIconResourceId = smallIconResourceId;
    }

}
