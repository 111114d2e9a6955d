/*
 * Keeps one shared summary notification that adds up the tracks and photos reported by upload
 * tasks and shows a finished or skipped message. get builds the instance on first use. notify and
 * notifySkip add their counts to running totals and then set the text, while onClear sets both
 * totals back to zero. Both notify methods first check isNotificationVisible, which here returns
 * false, so they return before touching the counts or the text.
 */
package valnovex.phototracker.flickr;

import android.content.Context;
import android.content.Intent;

import java.util.List;

import valnovex.phototracker.R;
import valnovex.phototracker.notification.BaseNotification;
import valnovex.phototracker.notification.NotificationDescriptor;

//
// User will be notificated that:
// X tracks, Y photos have been skipped/uploaded
//
@Deprecated
public class FlickrUploadGroupNotification extends BaseNotification {

    /**
     * Shared instance, created by the first call to get and returned by every later call.
     */
    private static FlickrUploadGroupNotification mFlickrUploadGroupNotification = null;
    /**
     * Running totals, summed across calls to notify and notifySkip until onClear resets them to 0.
     */
    private int mTracksCount;
    private int mPhotosCount;

    public static FlickrUploadGroupNotification get(Context context) {
        if(null == mFlickrUploadGroupNotification) {
            mFlickrUploadGroupNotification = new FlickrUploadGroupNotification(context);
        }
        return mFlickrUploadGroupNotification;
    }

    public FlickrUploadGroupNotification(Context context) {
        super(context, NotificationDescriptor.FLICKR_UPLOAD_GROUP, R.string.flickr,
              R.string.flickr, R.mipmap.ic_flickr, R.mipmap.ic_cloud_upload);
    }

    public int getTracksCount() {
        return mTracksCount;
    }

    public void setTracksCount(int tracksCount) {
        mTracksCount = tracksCount;
    }

    public int getPhotosCount() {
        return mPhotosCount;
    }

    public void setPhotosCount(int photosCount) {
        mPhotosCount = photosCount;
    }

    /**
     * Adds rather than replaces, so notify(1, 3) followed by notify(1, 2) leaves totals of 2
     * tracks and 5 photos.
     */
    private void addTracksCount(int count) {
        mTracksCount += count;
    }

    private void addPhotosCount(int count) {
        mPhotosCount += count;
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

    public void notify(int tracksCount, int photosCount) {

        if( !isNotificationVisible() )
            return;

        addTracksCount(tracksCount);
        addPhotosCount(photosCount);

        // The title goes on the shared builder before setNotification is called with the formatted
        // totals; notifySkip sets no title of its own.
        getStubNotificationBuilder().setContentTitle(getContext().getResources().getString(R.string.flickr_upload_group_finished_title) );
        setNotification(getContext().getResources().getString(R.string.upload_group_finished, getTracksCount(), getPhotosCount() ) );
    }

    public void notifySkip(int tracksCount, int photosCount) {

        if( !isNotificationVisible() )
            return;

        addTracksCount(tracksCount);
        addPhotosCount(photosCount);

        setNotification(getContext().getResources().getString(R.string.upload_group_skipped) );
    }

    @Override
    protected void onNotifyFinish() {
        // Not needed for this type of notification
    }

    @Override
    protected List<Intent> getIntents() {
        return null;
    }
}
