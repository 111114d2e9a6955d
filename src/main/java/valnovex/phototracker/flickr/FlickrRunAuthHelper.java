/*
 * Runs the first leg of Flickr's OAuth sign-in. A background task asks Flickr for a request token;
 * on completion the activity opens OAuth2ActivityFlickr with that token and its secret.
 * mRequestToken is written in doInBackground and read in onPostExecute. A failure leaves it null,
 * so a no-connection toast appears instead of the authorisation page.
 */
package valnovex.phototracker.flickr;

import android.app.Activity;
import android.util.Log;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.R;
import valnovex.phototracker.RequestCodes;
import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.ToastUtils;
import valnovex.phototracker.utils.Utils;

/**
 * Starts the Flickr sign-in: gets a request token, then opens Flickr's authorisation page; the access
 * token comes back to the activity as result 28.
 */
public class FlickrRunAuthHelper {
    private static final String TAG = "FlickrRunAuthHelper";

    public static void run(final Activity activity) {
        // A null activity starts nothing, because the task needs it both as the Flickr context and
        // to launch the page.
        if (Utils.isNull(activity)) return;
        new AsyncTaskRunner<Void>() {
            // Index 0 is the request token and index 1 its secret, passed in that order to
            // OAuth2ActivityFlickr.newIntent.
            private String[] mRequestToken;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    mRequestToken = new Flickr(activity).getRequestToken();
                } catch (Exception e) {
                    Log.e(TAG, "run: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
                }
                return null;
            }

            @Override
            protected void onPostExecute() {
                if (Utils.isNull(mRequestToken)) {
                    ToastUtils.showToastLong(R.string.no_connection, activity);
                    return;
                }
                // The outcome comes back through the activity's onActivityResult under
                // REQUEST_CODE_FLICKR_AUTH, so that activity must handle this code.
                activity.startActivityForResult(OAuth2ActivityFlickr.newIntent(activity, mRequestToken[0], mRequestToken[1]), RequestCodes.REQUEST_CODE_FLICKR_AUTH);
            }
        }.executeAsync();
    }
}
