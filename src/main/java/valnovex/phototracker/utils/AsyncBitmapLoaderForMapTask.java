/*
 * Builds small circular thumbnails for map markers in the background and stores them in a shared
 * map keyed by photo file name. A progress view is visible while the task runs. The work happens
 * only when the map mini-photos setting is on. Photos already in the map are skipped, so running
 * the task again loads only the missing ones. When done, the task hides the progress view and
 * calls the callback with null.
 */
package valnovex.phototracker.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import java.util.HashMap;
import java.util.List;

import valnovex.phototracker.Settings;
import valnovex.phototracker.model.TrackPhoto;
import valnovex.phototracker.others.OnTaskFinished;

public class AsyncBitmapLoaderForMapTask extends AsyncTaskRunner<Void> {

    private Context mContext;
    private HashMap<String, Bitmap> mBitmapHashMap;
    private List<TrackPhoto> mTrackPhotosCopy;
    private View mLoadingProgressbar;
    private OnTaskFinished mCallback = null;

    public AsyncBitmapLoaderForMapTask(List<TrackPhoto> trackPhotosCopy, HashMap<String, Bitmap> bitmapHashMap,
                                       Context context, View loadingProgressbar, OnTaskFinished callback) {
        mTrackPhotosCopy = trackPhotosCopy;
        mBitmapHashMap = bitmapHashMap;
        mContext = context;
        mLoadingProgressbar = loadingProgressbar;
        mCallback = callback;
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        // A null map is replaced so the loop below can store into it. That new map is held only by
        // this task.
        if (Utils.isNull(mBitmapHashMap))
            mBitmapHashMap = new HashMap<>();
        if (Settings.get(mContext).isMapMiniPhotos()) {
            if (!Utils.isNull(mTrackPhotosCopy)) {
                for (TrackPhoto trackPhoto : mTrackPhotosCopy) {
                    // A cached bitmap for the same file name is reused, so duplicate file names
                    // are loaded once.
                    Bitmap bitmap = mBitmapHashMap.get(trackPhoto.getPhotoFileName());
                    if (Utils.isNull(bitmap)) {
                        // The photo is loaded at 60 dp converted to pixels, at the lowest quality.
                        // That is enough for a marker-sized image and keeps memory low.
                        bitmap = BitmapHandler.get(mContext).getBitmapScaleToSize(
                                trackPhoto, DpToPxAndPxToDpUtils.convertDpToPixel(60),
                                BitmapUtils.BitmapQuality.VERY_POOR);
                        // The square bitmap is cropped to a circle before being cached, so the map
                        // stores the marker-ready image.
                        bitmap = BitmapUtils.getCircleBitmap(bitmap);
                        mBitmapHashMap.put(trackPhoto.getPhotoFileName(), bitmap);
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute() {
        UIUtils.setVisibility(mLoadingProgressbar, false);
        // The callback carries no result. Callers read the thumbnails from the map they passed in.
        if (!Utils.isNull(mCallback))
            mCallback.onTaskCompleted(null);
    }

    @Override
    protected void onPreExecute() {
       UIUtils.setVisibility(mLoadingProgressbar, true);
    }

}
