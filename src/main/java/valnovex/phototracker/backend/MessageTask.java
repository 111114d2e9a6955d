/*
 * Sends one message to another user in the background and reports the outcome on completion.
 * doInBackground never invokes the callback: it records any backend failure in mErrorDescription,
 * and onPostExecute then calls onTaskFailed or onTaskCompleted depending on whether a description
 * was recorded. A backend error that signals lost access also marks the settings as needing a
 * fresh login.
 */
package valnovex.phototracker.backend;

import android.content.Context;

import valnovex.phototracker.BackendException;
import valnovex.phototracker.Settings;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.User;
import valnovex.phototracker.others.OnTaskMessagesFinished;
import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class MessageTask extends AsyncTaskRunner<Void> {

    private Context mContext;
    private Integer mServiceDesk;
    /**
     * Null until a failure is recorded; onPostExecute reads it to decide between success and
     * failure.
     */
    private String mErrorDescription;
    private String mMessage;
    private User mContragentUser;
    private TrackComment mParent;
    OnTaskMessagesFinished mCallback;

    public MessageTask(User contragentUser, String message, Integer serviceDesk, Context context, OnTaskMessagesFinished callback) {

        mContragentUser = contragentUser;
        mMessage = message;
        mServiceDesk = serviceDesk;
        mContext = context;
        mCallback = callback;
    }

    private String getErrorDescription() {
        return mErrorDescription;
    }

    /**
     * A null or blank description counts as success, so an exception whose message is blank is
     * reported as completed.
     */
    private boolean isErrorHappenned() {
        return !StringUtils.isNullOrBlank(getErrorDescription());
    }

    private void setErrorDescription(String description) {
        mErrorDescription = description;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // mContragentUser must be non-null, because its UUID is read here without a check.
            PhotoTrackerBackend.sendMessage(mContragentUser.getUUID(),
                    mMessage,
                    mServiceDesk,
                    mContext);
        } catch (BackendException e) {
            if (e.isUserNoAccess()) {
                // The re-login flag is set in addition to the error being reported, not instead of
                // it.
                Settings.get(mContext).setNeedToReLogin(true);
            }

            setErrorDescription(e.getMessage());
        }
        return null;
    }

    @Override
    protected void onPreExecute() { }

    @Override
    protected void onPostExecute() {
        // With no callback the outcome is silently dropped.
        if (Utils.isNull(mCallback)) {
            return;
        }

        if (isErrorHappenned()) {
            mCallback.onTaskFailed(getErrorDescription());
        } else {
            // The send produces no data, so success passes null.
            mCallback.onTaskCompleted(null);
        }
    }


}
