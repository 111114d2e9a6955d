/*
 * Revokes a stored Google Photos refresh token and then signals completion. doInBackground creates
 * a GooglePhotos client, calls revoke only when the old token is non-blank, and invokes
 * onCompleted from doInBackground; onPostExecute does nothing.
 */
package valnovex.phototracker.googlephotos;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class GooglePhotosRevokeTokenTask extends AsyncTaskRunner<LatLng> {

    private Context mContext;
    OnRevokeCompleted mCallback;
    private String mOldRefreshToken;

    public GooglePhotosRevokeTokenTask(String oldRefreshToken, Context context, OnRevokeCompleted callback){
        super();
        this.mOldRefreshToken = oldRefreshToken;
        this.mContext = context;
        this.mCallback = callback;
    }

    @Override
    protected Void doInBackground(LatLng... latLng) {
        GooglePhotos googlePhotos = new GooglePhotos(mContext);
        if(!StringUtils.isNullOrBlank(mOldRefreshToken)){
            googlePhotos.revoke(mOldRefreshToken);
        }

        // onCompleted fires whether or not a revoke was attempted and carries no result, so
        // callers learn only that the task ran. A null callback is allowed.
        if(!Utils.isNull(mCallback))
            mCallback.onCompleted();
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

    public interface OnRevokeCompleted{
        void onCompleted();
    }
}
