/*
 * Fetches a bitmap by URL through BitmapHandler and shows it in an ImageView, with an optional
 * loading panel. onPreExecute shows the panel only for a non-blank URL and clears the view's tag.
 * doInBackground stores either the original bitmap or a width-scaled one in mResultBitmap.
 * onPostExecute hides the panel and shows that bitmap, and for a TouchImageView it sets the zoom
 * from the target width. It then writes the URL into the tag and calls the callback. While a load
 * runs the view's tag is null; once the image is shown the tag holds the URL.
 */
package valnovex.phototracker.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ortiz.touchview.TouchImageView;

public class AsyncBitmapLoaderFlickrAndShowTask extends AsyncTaskRunner<Void> {

    private String mUrl;
    private ImageView mImageView;
    private int mScaleWidth;
    private int mScaleWidthPortrait;
    private ViewGroup mLoadingPanel;
    private Context mContext;
    /**
     * Written by doInBackground and read by onPostExecute; it stays null for a blank URL.
     */
    private Bitmap mResultBitmap;
    OnTaskFinished mCallback;

    public AsyncBitmapLoaderFlickrAndShowTask(String url, ImageView imageView, int scaleWidth, int scaleWidthPortrait,
                                              Context context, ViewGroup loadingPanel, OnTaskFinished callback) {
        mUrl = url;
        mImageView = imageView;
        mScaleWidth = scaleWidth;
        mScaleWidthPortrait = scaleWidthPortrait;
        mContext = context;
        mLoadingPanel = loadingPanel;
        mCallback = callback;
    }

    /**
     * This variant uses the same width for both the landscape and portrait scaling.
     */
    public AsyncBitmapLoaderFlickrAndShowTask(String url, ImageView imageView, int scaleWidth, Context context, RelativeLayout loadingPanel, OnTaskFinished callback) {
        mUrl = url;
        mImageView = imageView;
        mScaleWidth = scaleWidth;
        mScaleWidthPortrait = scaleWidth;
        mContext = context;
        mLoadingPanel = loadingPanel;
        mCallback = callback;
    }

    @Override
    protected  Void doInBackground(Void... params) {
        // With a blank URL no bitmap is loaded, so onPostExecute sets a null bitmap on the view.
        if(StringUtils.isNullOrBlank(mUrl))
            return null;
        // A width of 0 means load at original size.
        if(mScaleWidth == 0)
            mResultBitmap = BitmapHandler.get(mContext).getBitmapOriginalByURL(mUrl);
        else {
            // This is an exact class match, so subclasses of TouchImageView take the scaled path.
            if(mImageView.getClass().equals(TouchImageView.class)) {
                mResultBitmap = BitmapHandler.get(mContext).getBitmapOriginalByURL(mUrl);
            }
            else {
                // scale preview
                mResultBitmap = BitmapHandler.get(mContext).getBitmapScaleToFitWidth(mUrl, mScaleWidth, mScaleWidthPortrait);
            }
        }
        return null;
    }

    /**
     * Callback invoked after the image has been loaded and shown
     */
    public interface OnTaskFinished {
        void onCompleted();
    }

    @Override
    protected void onPostExecute() {
        // hide progress panel
        if(!Utils.isNull(mLoadingPanel))
            mLoadingPanel.setVisibility(View.GONE);
        // load downloaded image into preview
        mImageView.setImageBitmap(mResultBitmap);
        // in case touch image view
        if(mImageView.getClass().equals(TouchImageView.class) && !Utils.isNull(mResultBitmap)) {
            // Example: a target width of 1080 with a 540-pixel-wide bitmap gives a scale of 2.0,
            // used as both minimum and current zoom. A 2000-pixel bitmap gives 0.54, so the zoom
            // falls back to 1.0.
            float scale = ((float)mScaleWidth) / mResultBitmap.getWidth();
            if(scale > 1) {
                ((TouchImageView) mImageView).setMinZoom(scale);
                ((TouchImageView) mImageView).setZoom(scale);
            }
            else {
                ((TouchImageView) mImageView).setMinZoom(1.0f);
                ((TouchImageView) mImageView).setZoom(1.0f);
            }
        }
        // store new URL in image view tag
        mImageView.setTag(mUrl);

        // The callback runs last, after the bitmap and the tag are set.
        if(!Utils.isNull(mCallback))
            mCallback.onCompleted();
    }

    @Override
    protected void onPreExecute() {
        // show progress panel only in case image will be loaded
        if(mLoadingPanel != null)
            mLoadingPanel.setVisibility(StringUtils.isNullOrBlank(mUrl) ? View.GONE : View.VISIBLE);
        // remove old URL from image view tag
        mImageView.setTag(null);
    }

}
