/*
 * Deprecated group notification meant to total the tracks and photos across several VK uploads. It
 * is kept as one shared instance. Each notify or notifySkip call would add to the running totals
 * and show either a finished text with both totals or a skipped text. isNotificationVisible
 * returns false, though, so both methods return before counting or showing anything. onClear
 * resets both totals to zero.
 */
package valnovex.phototracker.vk;

import android.content.Context;
import android.content.Intent;

import java.util.List;

import valnovex.phototracker.R;
import valnovex.phototracker.notification.BaseNotification;
import valnovex.phototracker.notification.NotificationDescriptor;

@Deprecated
public class VKUploadGroupNotification extends BaseNotification {

    private int mPhotosCount;
    private int mTracksCount;

    /**
     * One instance per process. It holds whatever context was passed to the first get().
     */
    private static VKUploadGroupNotification mUploadGroupNotification;

    public VKUploadGroupNotification(Context context) {
        super(context
                , NotificationDescriptor.VK_UPLOAD_GROUP
                , R.string.vk,
                R.string.vk,
                R.mipmap.ic_vk,
                R.mipmap.ic_cloud_upload);
    }

    /**
     * Later calls ignore their context argument once the instance exists.
     */
    public static VKUploadGroupNotification get(Context context) {
        if (mUploadGroupNotification == null) {
            mUploadGroupNotification = new VKUploadGroupNotification(context);
        }
        return mUploadGroupNotification;
    }

    private void addPhotosCount(int photosCount) {
        mPhotosCount += photosCount;
    }

    private void addTracksCount(int tracksCount) {
        mTracksCount += tracksCount;
    }

    @Override
    protected List<Intent> getIntents() {
        return null;
    }

    public int getPhotosCount() {
        return mPhotosCount;
    }

    public int getTracksCount() {
        return mTracksCount;
    }

    @Override
    protected boolean isNotificationVisible() {
        // Because this returns false, notify and notifySkip stop at their first check, and the
        // totals change only through the setters or onClear.
        return false;
    }

    @Override
    protected void onNotifyFinish() {
    }

    /**
     * When shown, the totals accumulate across calls. For example, notify(1, 5) then notify(1, 3)
     * displays 2 tracks and 8 photos under the finished title.
     */
    public void notify(int tracksCount, int photosCount) {

        if (!isNotificationVisible()) {
            return;
        }

        addTracksCount(tracksCount);
        addPhotosCount(photosCount);

        getStubNotificationBuilder().setContentTitle(getContext().getResources().getString(R.string.vk_upload_group_finished_title));

        setNotification(getContext().getResources().getString(
                R.string.upload_group_finished,
                getTracksCount(),
                getPhotosCount()));
    }

    /**
     * Adds to the same totals as notify but shows the skipped text. It leaves the content title
     * untouched.
     */
    public void notifySkip(int tracksCount, int photosCount) {
        if (!isNotificationVisible()) {
            return;
        }

        addTracksCount(tracksCount);
        addPhotosCount(photosCount);

        setNotification(getContext().getResources().getString(
                R.string.upload_group_skipped));
    }

    /**
     * Zeroing both counts lets the next group start totaling afresh.
     */
    @Override
    protected void onClear() {
        setTracksCount(0);
        setPhotosCount(0);
    }

    public void setPhotosCount(int photosCount) {
        mPhotosCount = photosCount;
    }

    public void setTracksCount(int tracksCount) {
        mTracksCount = tracksCount;
    }

}
