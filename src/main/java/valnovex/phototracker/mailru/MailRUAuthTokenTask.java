/*
 * Exchanges the current user's stored MailRU refresh token for a session key on a task runner and
 * hands the key to a callback. doInBackground reads the user from CurrentUser, calls MailRU.auth
 * with the token and then reads getSessionKey from the same MailRU instance, so auth must come
 * before that read.
 */
package valnovex.phototracker.mailru;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class MailRUAuthTokenTask extends AsyncTaskRunner<LatLng> {

    public interface OnMailRUAuthCompleted {
        void onCompleted(String sessionKey);
    }

    private Context mContext;
    /**
     * Invoked from inside doInBackground, not from onPostExecute, and only when a user exists, the
     * refresh token is non-blank and the session key is non-null; in every other case the caller
     * is never called back.
     */
    OnMailRUAuthCompleted mCallback;

    public MailRUAuthTokenTask(Context context, OnMailRUAuthCompleted callback) {
        mContext = context;
        mCallback = callback;
    }

    @Override
    protected Void doInBackground(LatLng... value) {
        User currentUser = CurrentUser.get(this.mContext).getCurrentUser();
        if (Utils.isNull(currentUser)) return null;
        MailRU mailRU = new MailRU(mContext);
        String refreshTokenId = currentUser.getMailRURefreshToken();
        if (StringUtils.isNullOrBlank(refreshTokenId)) return null;
        mailRU.auth(refreshTokenId);
        String sessionKey = mailRU.getSessionKey();
        if (!Utils.isNull(sessionKey)) {
            mCallback.onCompleted(sessionKey);
        }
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

}
