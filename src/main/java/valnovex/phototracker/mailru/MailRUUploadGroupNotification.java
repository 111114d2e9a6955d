/*
 * Keeps running totals of tracks and photos for a group-level MailRU notification built on
 * BaseNotification. One lazily created instance is shared through get; notify and notifySkip add
 * to the totals before posting text, and onClear resets both totals to zero. Because
 * isNotificationVisible returns false, both notify methods return before touching the totals or
 * posting anything.
 */
package valnovex.phototracker.mailru;

import android.content.Context;
import android.content.Intent;

import java.util.List;

import valnovex.phototracker.R;
import valnovex.phototracker.notification.BaseNotification;
import valnovex.phototracker.notification.NotificationDescriptor;

@Deprecated
// TODO: realize
public class MailRUUploadGroupNotification extends BaseNotification {

    /**
     * Created on the first get call with that call's Context and reused afterwards, so Context
     * arguments passed to later get calls are ignored.
     */
    private static MailRUUploadGroupNotification mUploadGroupNotification;

    private int mTracksCount;
    private int mPhotosCount;

    public MailRUUploadGroupNotification(Context context) {
        super(context, NotificationDescriptor.MAILRU_UPLOAD_GROUP,
                R.string.mailru,
                R.string.mailru,
                R.mipmap.ic_mailru,
                R.mipmap.ic_cloud_upload);
    }

    public static MailRUUploadGroupNotification get(Context context) {
        if (mUploadGroupNotification == null) {
            mUploadGroupNotification = new MailRUUploadGroupNotification(context);
        }
        return mUploadGroupNotification;
    }

    @Override
    protected List<Intent> getIntents() {
        return null;
    }

    @Override
    protected void onNotifyFinish() {

    }

    @Override
    protected boolean isNotificationVisible() {
        return false;
    }


    @Override
    protected void onClear() {
        setTracksCount(0);
        setPhotosCount(0);
    }

    public int getTracksCount() {
        return mTracksCount;
    }

    public void setTracksCount(int mTracksCount) {
        this.mTracksCount = mTracksCount;
    }

    private void addTracksCount(int mTracksCount) {
        this.mTracksCount += mTracksCount;
    }

    public int getPhotosCount() {
        return mPhotosCount;
    }

    public void setPhotosCount(int mPhotosCount) {
        this.mPhotosCount = mPhotosCount;
    }

    private void addPhotosCount(int mPhotosCount) {
        this.mPhotosCount += mPhotosCount;
    }



    /**
     * Adds the increments, then sets the finished title and a body formatted with the accumulated
     * totals; for example, notify(1, 3) followed by notify(1, 5) would show 2 tracks and 8 photos.
     */
    public void notify(int incTracksCount, int incPhotosCount) {
        if (!isNotificationVisible()) return;
        addTracksCount(incTracksCount);
        addPhotosCount(incPhotosCount);
        getStubNotificationBuilder().setContentTitle(getContext().getResources().getString(R.string.mailru_upload_group_finished_title));
        setNotification(getContext().getResources().getString(R.string.upload_group_finished, getTracksCount(), getPhotosCount()));
    }

    /**
     * Counts skipped items into the same totals but posts only the fixed skipped text, with no
     * counts and no title change.
     */
    public void notifySkip(int incTracksCount, int incPhotosCount) {
        if (!isNotificationVisible()) return;
        addTracksCount(incTracksCount);
        addPhotosCount(incPhotosCount);
        setNotification(getContext().getResources().getString(R.string.upload_group_skipped));
    }


}
