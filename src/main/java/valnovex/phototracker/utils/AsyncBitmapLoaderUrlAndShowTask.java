/*
 * Loads an image by URL off the UI thread and shows it in an image view, with an optional loading
 * panel. It mirrors the photo-based loader but holds plain references and has no Google Photos
 * fallback. onPreExecute shows the panel for a non-blank URL and clears the view's tag.
 * doInBackground fetches the original or a width-scaled bitmap. onPostExecute hides the panel,
 * sets the bitmap, fits zoom for a TouchImageView, tags the view with the URL and calls the
 * callback. The image view is dereferenced without a null check, so it must be non-null.
 */
package valnovex.phototracker.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ortiz.touchview.TouchImageView;

/**
 * Loads bitmap asynchronously by URL string.
 */
public class AsyncBitmapLoaderUrlAndShowTask extends AsyncTaskRunner<Void> {

    private ImageView mImageView;
    private String mUrl;
    private int mScaleWidth;
    private int mScaleWidthPortrait;
    private Context mContext;
    private ViewGroup mLoadingPanel;
    private Bitmap mResultBitmap;
    /**
     * The callback takes no arguments, so callers learn only that loading ended, not whether a
     * bitmap was produced.
     */
    OnTaskFinished mCallback = null;

    public AsyncBitmapLoaderUrlAndShowTask(String url, ImageView imageView, int scaleWidthLandscape, int scaleWidthPortrait,
                                Context context, ViewGroup loadingPanel, OnTaskFinished callback) {
        mUrl = url;
        mImageView = imageView;
        mScaleWidth = scaleWidthLandscape;
        mScaleWidthPortrait = scaleWidthPortrait;
        mContext = context;
        mLoadingPanel = loadingPanel;
        mCallback = callback;
    }

    public AsyncBitmapLoaderUrlAndShowTask(String url, ImageView imageView, int scaleWidth,
                                           Context context, ViewGroup loadingPanel, OnTaskFinished callback) {
        this (url, imageView, scaleWidth, scaleWidth, context, loadingPanel, callback);
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        // A blank URL leaves the result null. onPostExecute then sets a null bitmap, which clears
        // the view, and still tags it with the URL.
        if (StringUtils.isNullOrBlank(mUrl))
            return null;
        if (mScaleWidth == 0)
            mResultBitmap = BitmapHandler.get(mContext).getBitmapOriginalByURL(mUrl);
        else {
            // This is an exact class comparison, so a subclass of TouchImageView takes the scaled
            // path. The photo-based loader uses instanceof instead.
            if (mImageView.getClass().equals(TouchImageView.class))
                mResultBitmap = BitmapHandler.get(mContext).getBitmapOriginalByURL(mUrl);
            else
                mResultBitmap = BitmapHandler.get(mContext).getBitmapScaleToFitWidth(
                    mUrl, mScaleWidth, mScaleWidthPortrait);
        }
        return null;
    }

    @Override
    protected void onPostExecute() {
        if (!Utils.isNull(mLoadingPanel))
            mLoadingPanel.setVisibility(View.GONE);
        mImageView.setImageBitmap(mResultBitmap);
        if ((mImageView.getClass().equals(TouchImageView.class)) && (!Utils.isNull(mResultBitmap)) ) {
            // Same zoom fitting as the photo loader: with a width of 1080 and a 540 px image, the
            // zoom becomes 2.0; anything at or below 1.0 is clamped to 1.0.
            float minZoom = (float) mScaleWidth / mResultBitmap.getWidth();
            if (minZoom > 1.0f) {
                ((TouchImageView) mImageView).setMinZoom(minZoom);
                ((TouchImageView) mImageView).setZoom(minZoom);
            }
            else {
                ((TouchImageView) mImageView).setMinZoom(1.0f);
                ((TouchImageView) mImageView).setZoom(1.0f);
            }
        }
        // The tag is set even when no bitmap loaded, so it marks which URL the view was last asked
        // to show.
        mImageView.setTag(mUrl);
        if (!Utils.isNull(mCallback))
            mCallback.onCompleted();
    }

    @Override
    protected void onPreExecute() {
        if (mLoadingPanel != null)
            UIUtils.setVisibility(mLoadingPanel, !StringUtils.isNullOrBlank(mUrl));
        // The tag is cleared at the start so the view is not marked with a URL until this load
        // finishes.
        mImageView.setTag(null);
    }

    public interface OnTaskFinished {
        void onCompleted();
    };

}
