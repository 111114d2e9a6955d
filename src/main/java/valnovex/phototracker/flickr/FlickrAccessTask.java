/*
 * Trades the authorised request token from Flickr's redirect URL for an access token on a
 * background thread, then hands the pair to the launching activity. doInBackground fills
 * mAccessToken and onPostExecute reads it, so the result exists only after the background step.
 * Any exception leaves the field null, and the activity then receives two nulls.
 */
package valnovex.phototracker.flickr;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.Utils;

/**
 * Exchanges the authorised request token of Flickr's redirect URL for the access token; the activity
 * (an OnFlickrTokenCompleted) gets it, or nulls on failure.
 */
public class FlickrAccessTask extends AsyncTaskRunner<Void> {

    private final String mRedirectUrl;
    private final String mTokenSecret;
    private final Activity mActivity;
    /**
     * Index 0 is the access token and index 1 its secret, in the order passed to
     * onAccessTokenRecieved. It stays null when the exchange threw.
     */
    private String[] mAccessToken;

    public FlickrAccessTask(String redirectUrl, String tokenSecret, Activity activity) {
        mRedirectUrl = redirectUrl;
        mTokenSecret = tokenSecret;
        mActivity = activity;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            Uri uri = Uri.parse(mRedirectUrl);
            // getQueryParameter returns null for a parameter missing from the redirect, and that
            // null is passed on to getAccessToken as is.
            mAccessToken = new Flickr(mActivity).getAccessToken(uri.getQueryParameter("oauth_token"),
                    mTokenSecret, uri.getQueryParameter("oauth_verifier"));
        } catch (Exception e) {
            Log.e(TAG, "doInBackground: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
        return null;
    }

    @Override
    protected void onPostExecute() {
        // An activity that does not implement the callback is told nothing, not even a failure.
        if (!(mActivity instanceof OnFlickrTokenCompleted))
            return;
        if (Utils.isNull(mAccessToken))
            ((OnFlickrTokenCompleted) mActivity).onAccessTokenRecieved(null, null);
        else
            ((OnFlickrTokenCompleted) mActivity).onAccessTokenRecieved(mAccessToken[0], mAccessToken[1]);
    }
}
