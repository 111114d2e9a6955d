/*
 * Deprecated group notification that accumulates track and photo counts across uploads and shows
 * them in one Google Photos summary. A single shared instance comes from get(context). notify and
 * notifySkip add to the counters before posting text, and onClear resets both counters to zero.
 * Because isNotificationVisible returns false here, both notify methods return at their first
 * check, so the counters change only through the setters and onClear.
 */
package valnovex.phototracker.googlephotos;

import android.content.Context;
import android.content.Intent;

import java.util.List;

import valnovex.phototracker.R;
import valnovex.phototracker.notification.BaseNotification;
import valnovex.phototracker.notification.NotificationDescriptor;

@Deprecated
public class GooglePhotosUploadGroupNotification extends BaseNotification {

    /**
     * Lazily created by get; the Context passed on the first call is the one kept, and later
     * contexts are ignored.
     */
    private static GooglePhotosUploadGroupNotification mGooglePhotosUploadGroupNotification;
    private int mTracksCount;
    private int mPhotosCount;

    public GooglePhotosUploadGroupNotification(Context context) {
        super(context, NotificationDescriptor.GOOGLE_PHOTOS_UPLOAD_GROUP, R.string.google_photos, R.string.google_photos, R.mipmap.ic_google_photos, R.mipmap.ic_cloud_upload);
    }

    private void addPhotosCount(int photosCount) {
        mPhotosCount += photosCount;
    }

    private void addTracksCount(int tracksCount) {
        mTracksCount += tracksCount;
    }

    public static GooglePhotosUploadGroupNotification get(Context context){
        if(mGooglePhotosUploadGroupNotification==null)
            mGooglePhotosUploadGroupNotification = new GooglePhotosUploadGroupNotification(context);
        return mGooglePhotosUploadGroupNotification;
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
        return false;
    }

    public void notify(int tracksCount, int photosCount) {
        if (!isNotificationVisible())
            return;

        addTracksCount(tracksCount);
        addPhotosCount(photosCount);
        getStubNotificationBuilder().setContentTitle(getContext().getResources().getString(R.string.google_photos_upload_group_finished_title));
        // The body string takes the running totals, tracks first: after earlier totals of 1 and
        // 10, notify(2, 2) formats 3 and 12.
        setNotification(getContext().getResources().getString(R.string.upload_group_finished, getTracksCount(), getPhotosCount()));
    }

    public void notifySkip(int tracksCount, int photosCount) {
        if (!isNotificationVisible())
            return;

        addTracksCount(tracksCount);
        addPhotosCount(photosCount);
        // Skip only raises the totals. Its message carries no counts and, unlike notify, does not
        // set the finished title.
        setNotification(getContext().getResources().getString(R.string.upload_group_skipped));
    }

    @Override
    protected void onClear() {
        setTracksCount(0);
        setPhotosCount(0);
    }

    @Override
    protected void onNotifyFinish() {

    }

    public void setPhotosCount(int photosCount) {
        this.mPhotosCount = photosCount;
    }

    public void setTracksCount(int tracksCount) {
        this.mTracksCount = tracksCount;
    }
}
