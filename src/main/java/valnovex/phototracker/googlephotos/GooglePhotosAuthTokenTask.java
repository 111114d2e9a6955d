/*
 * Exchanges an authorization code for a Google Photos refresh token and reports the outcome
 * through OnAuthCompleted. doInBackground builds a GooglePhotos client, hands it the code and
 * calls auth(). Exactly one of onCompleted or onFailed is then invoked from doInBackground itself,
 * while onPostExecute does nothing.
 */
package valnovex.phototracker.googlephotos;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import valnovex.phototracker.R;
import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class GooglePhotosAuthTokenTask extends AsyncTaskRunner<LatLng> {

    private Context mContext;
    OnAuthCompleted mCallback;
    private String mCode;

    /**
     * The callback is invoked without a null check, so it must be non-null.
     */
    public GooglePhotosAuthTokenTask(String code, Context context, OnAuthCompleted callback){
        super();
        this.mCode = code;
        this.mContext = context;
        this.mCallback = callback;
    }

    @Override
    protected Void doInBackground(LatLng... latLng) {
        GooglePhotos googlePhotos = new GooglePhotos(mContext);
        googlePhotos.setCode(mCode);
        boolean result = googlePhotos.auth();

        if(!result){
            mCallback.onFailed(
                    StringUtils.coalesce(googlePhotos.getErrorDescription(), mContext.getString(R.string.google_photos_invalid_refresh_token)));
            return null;
        }

        // A successful auth() is not enough: a null refresh token is still reported through
        // onFailed. The text is the client's error description, coalesced with the
        // invalid-refresh-token message.
        String refreshToken = googlePhotos.getRefreshToken();
        if(!Utils.isNull(refreshToken))
            mCallback.onCompleted(refreshToken);
        else
            mCallback.onFailed(
                    StringUtils.coalesce(googlePhotos.getErrorDescription(), mContext.getString(R.string.google_photos_invalid_refresh_token)));
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPostExecute() {

    }

    public interface OnAuthCompleted{
        void onCompleted(String refreshToken);
        void onFailed(String errorDescription);
    }
}
