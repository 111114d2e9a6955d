/*
 * Loads a stored photo's bitmap off the UI thread and shows it in an image view, with a loading
 * panel covering the wait. onPreExecute shows the panel and the view only when there is a photo.
 * doInBackground picks either the full bitmap or one scaled to a width. onPostExecute hides the
 * panel, sets the bitmap, fits the zoom for a TouchImageView and tags the view with the photo's
 * file name. It then tells the callback whether the photo should instead be fetched through its
 * Google Photos share token. The context and views are held through weak references, so each may
 * already be gone when it is used.
 */
package valnovex.phototracker.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ortiz.touchview.TouchImageView;

import java.lang.ref.WeakReference;

import valnovex.phototracker.model.TrackPhoto;

/**
 * Loads bitmap asynchronously.
 */
public class AsyncBitmapLoadAndShowTask extends AsyncTaskRunner<Void> {

    private final TrackPhoto mTrackPhoto;
    private final valnovex.phototracker.utils.BitmapUtils.BitmapQuality mBitmapQuality;
    /**
     * Landscape target width in pixels. Zero asks for no scaling, and a TouchImageView also uses
     * it as the width to fit when setting the zoom.
     */
    private final int mScaleWidth;
    private final int mScaleWidthPortrait;
    private final WeakReference<Context> mWeakContext;
    private final WeakReference<ImageView> mWeakImageView;
    private final WeakReference<ViewGroup> mWeakLoadingPanel;
    private Bitmap mResultBitmap;
    /**
     * Optional listener, called at the end of onPostExecute when it is non-null.
     */
    private OnTaskFinished mCallback = null;

    public AsyncBitmapLoadAndShowTask(TrackPhoto trackPhoto, valnovex.phototracker.utils.BitmapUtils.BitmapQuality bitmapQuality,
                                      ImageView imageView, int scaleWidthLandscape, int scaleWidthPortrait, Context context,
                                      ViewGroup loadingPanel, OnTaskFinished callback) {
        mTrackPhoto = trackPhoto;
        mBitmapQuality = bitmapQuality;
        mScaleWidth = scaleWidthLandscape;
        mScaleWidthPortrait = scaleWidthPortrait;
        mWeakContext = new WeakReference<>(context);
        mWeakImageView = new WeakReference<>(imageView);
        mWeakLoadingPanel = new WeakReference<>(loadingPanel);
        mCallback = callback;
    }

    public AsyncBitmapLoadAndShowTask(TrackPhoto trackPhoto, valnovex.phototracker.utils.BitmapUtils.BitmapQuality bitmapQuality,
                                      ImageView imageView, int scaleWidth, Context context, ViewGroup loadingPanel,
                                      OnTaskFinished callback) {
        // Uses one width for both orientations.
        this (trackPhoto, bitmapQuality, imageView, scaleWidth, scaleWidth, context, loadingPanel, callback);
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        if ( (Utils.isNull(mTrackPhoto)) || (Utils.isNull(mWeakContext)) )
            return null;
        Context context = mWeakContext.get();
        if (Utils.isNull(context))
            return null;
        // A zero width means the caller wants the bitmap unscaled.
        if (mScaleWidth == 0)
            mResultBitmap = BitmapHandler.get(context).getBitmap(mTrackPhoto, mBitmapQuality);
        else {
            ImageView imageView = mWeakImageView.get();
            // A zoomable view gets the unscaled bitmap so the user can zoom into full detail, and
            // onPostExecute fits it to the width through zoom instead. If the view reference has
            // been cleared, instanceof is false and the scaled path is taken.
            if (imageView instanceof TouchImageView)
                mResultBitmap = BitmapHandler.get(context).getBitmap(mTrackPhoto, mBitmapQuality);
            else
                mResultBitmap = BitmapHandler.get(context).getBitmapScaleToFitWidth(
                        mTrackPhoto, mScaleWidth, mScaleWidthPortrait, mBitmapQuality);
        }
        return null;
    }

    @Override
    protected void onPostExecute() {
        if (!Utils.isNull(mWeakLoadingPanel)) {
            ViewGroup loadingPanel = mWeakLoadingPanel.get();
            UIUtils.setVisibility(loadingPanel, false);
        }
        if (!Utils.isNull(mWeakImageView)) {
            ImageView imageView = mWeakImageView.get();
            UIUtils.setVisibility(imageView,true);
            if (!Utils.isNull(imageView)) {
                imageView.setImageBitmap(mResultBitmap);
                if ((imageView instanceof TouchImageView) && (!Utils.isNull(mResultBitmap))) {
                    // Worked example: with mScaleWidth 1080 and a 540 px bitmap, minZoom is 2.0,
                    // so the image opens filling the width. With a 2160 px bitmap, minZoom is 0.5
                    // and the else branch clamps it to 1.0. With mScaleWidth 0, minZoom is 0 and
                    // also becomes 1.0.
                    float minZoom = (float) mScaleWidth / mResultBitmap.getWidth();
                    if (minZoom > 1.0f) {
                        ((TouchImageView) imageView).setMinZoom(minZoom);
                        ((TouchImageView) imageView).setZoom(minZoom);
                    } else {
                        ((TouchImageView) imageView).setMinZoom(1.0f);
                        ((TouchImageView) imageView).setZoom(1.0f);
                    }
                }
                // The tag records which photo the view now shows. It is null when there is no
                // photo.
                imageView.setTag(Utils.isNull(mTrackPhoto) ? null : mTrackPhoto.getPhotoFileName());
            }
        }
        if (!Utils.isNull(mCallback)) {
            // True only when no bitmap was produced and the photo has a non-blank Google Photos
            // share token. This lets the caller fall back to loading the image remotely.
            boolean isLoadFromGooglePhotos = (Utils.isNull(mResultBitmap)) && (!Utils.isNull(mTrackPhoto))
                    && (!StringUtils.isNullOrBlank(mTrackPhoto.getGooglePhotosShareToken()));
            mCallback.onCompleted(isLoadFromGooglePhotos);
        }
    }

    @Override
    protected void onPreExecute() {
        if (!Utils.isNull(mWeakLoadingPanel)) {
            ViewGroup loadingPanel = mWeakLoadingPanel.get();
            // The panel is shown only when there is a photo to load. Its tag is cleared so no
            // earlier value stays attached while the new load runs.
            UIUtils.setVisibility(loadingPanel,!Utils.isNull(mTrackPhoto));
            if (!Utils.isNull(loadingPanel))
                loadingPanel.setTag(null);
        }
        if (!Utils.isNull(mWeakImageView)) {
            ImageView imageView = mWeakImageView.get();
            // The view is hidden when there is no photo, and onPostExecute makes it visible again.
            UIUtils.setVisibility(imageView,!Utils.isNull(mTrackPhoto));
        }
    }

    public interface OnTaskFinished {
        void onCompleted(boolean isLoadFromGooglePhotos);
    };

}
