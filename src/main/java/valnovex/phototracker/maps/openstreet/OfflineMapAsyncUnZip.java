/*
 * Unzips an offline map archive into the osmdroid map cache directory in the background.
 * onPreExecute clears the error text and starts a spinner. doInBackground runs the unzip and
 * records any failure in mErrorMessage. onPostExecute stops the spinner and calls onUpdateUI(true)
 * only when no error was recorded. mErrorMessage is the state these phases share, and a failed
 * unzip produces no callback at all.
 */
package valnovex.phototracker.maps.openstreet;

import android.app.Activity;
import android.util.Log;

import java.io.File;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.R;
import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.SpinnerProgress;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;
import valnovex.phototracker.utils.ZipUtils;

public class OfflineMapAsyncUnZip extends AsyncTaskRunner<Void> {

    private OfflineMapsHelper.OfflineMapItem mOfflineMapItem;
    private Activity mActivity;
    private OfflineMapsHelper.OnUpdateCallback mCallback;

    /**
     * When true, the spinner is neither started nor stopped.
     */
    private boolean mSilentMode = false;

    // Progress spinner shown while unzipping
    private SpinnerProgress mSpinnerProgress;

    private String mErrorMessage = StringUtils.EMPTY_STRING;

    public OfflineMapAsyncUnZip(OfflineMapsHelper.OfflineMapItem offlineMapItem,
                                Activity activity,
                                OfflineMapsHelper.OnUpdateCallback callback) {
        mOfflineMapItem = offlineMapItem;
        mActivity = activity;
        mCallback = callback;
    }

    /**
     * Any exception, whether from locating the cache directory or from unzipping, is stored with
     * its stack trace. That stored text, not the boolean returned here, decides success later.
     */
    private boolean doWork() {
        try {
            File dir = OfflineMapsHelper.getMapCacheOsmdroidDirectory(getActivity());
            ZipUtils.unzipLarge(mOfflineMapItem.getFile(), dir);
        } catch (Exception e) {
            mErrorMessage = "AsyncUnZip: " + e.getMessage() + "\n" + Debug.getStackTrace(e);
            Log.e("AsyncTaskRunner", mErrorMessage);
            return false;
        }
        return true;
    }

    private Activity getActivity() {
        return mActivity;
    }

    @Override
    protected Void doInBackground(Void... params) {
        doWork();
        return null;
    }

    @Override
    protected void onPostExecute() {
        // Exceptions raised while stopping the spinner are swallowed so that the callback step
        // still runs.
        try {
            if (!mSilentMode) {
                if (!Utils.isNull(mActivity)) {
                    mSpinnerProgress.stop();
                }
            }
        } catch (Exception e) {
        }

        if (StringUtils.isNullOrBlank(mErrorMessage)) {
            mCallback.onUpdateUI(true);
        }
    }

    @Override
    protected void onPreExecute() {
        // Clearing the message first means only a failure in this run can suppress the success
        // callback.
        mErrorMessage = StringUtils.EMPTY_STRING;

        if (!mSilentMode) {
            if (!Utils.isNull(getActivity())) {
                mSpinnerProgress = SpinnerProgress.newInstanceAndStart(R.string.unzip_progress_message, getActivity());
            }
        }
    }

}
