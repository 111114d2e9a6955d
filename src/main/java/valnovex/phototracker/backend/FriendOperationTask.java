/*
 * Runs one friend or user backend operation, chosen by the mode, as a background task and reports
 * the outcome through a callback. Add, accept, decline and single-user download act on
 * mFriendUUID, while friend sync needs no UUID. The callback is invoked from doInBackground
 * itself, because onPreExecute and onPostExecute do nothing, so it runs on the same thread as the
 * backend call.
 */
package valnovex.phototracker.backend;

import android.content.Context;
import android.util.Log;

import java.util.UUID;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.BackendException;
import valnovex.phototracker.utils.AsyncTaskRunner;

public class FriendOperationTask extends AsyncTaskRunner<Void> {

    public static final String TAG = "FriendOperationTask";

    /**
     * For FRIEND_ADD, FRIEND_ACCEPT, FRIEND_DECLINE and USER_GET this is the target user; it is
     * null when the mode-only constructor is used.
     */
    UUID mFriendUUID;
    Modes mMode;
    private Context mContext;
    OnFriendOperationCompleted mCallback;

    public enum Modes {
        FRIEND_ADD,
        FRIEND_ACCEPT,
        FRIEND_DECLINE,
        FRIEND_SYNC_FRIENDS,
        USER_GET
    }

    public FriendOperationTask(UUID friendUUID, Modes mode, Context context, OnFriendOperationCompleted callback) {
        super();

        mFriendUUID = friendUUID;
        mMode = mode;
        mContext = context;
        mCallback = callback;
    }
    /**
     * Intended for FRIEND_SYNC_FRIENDS, which does not read mFriendUUID.
     */
    public FriendOperationTask(Modes mode, Context context, OnFriendOperationCompleted callback) {
        super();

        mFriendUUID = null;
        mMode = mode;
        mContext = context;
        mCallback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // Switching on a null mode throws NullPointerException, which the BackendException
            // catch below does not handle.
            switch (mMode) {
                case FRIEND_ADD:
                    PhotoTrackerBackend.addFriend(mFriendUUID, mContext);
                    break;
                case FRIEND_ACCEPT:
                    PhotoTrackerBackend.acceptFriend(mFriendUUID, mContext);
                    break;
                case FRIEND_DECLINE:
                    PhotoTrackerBackend.declineFriend(mFriendUUID, mContext);
                    break;
                case FRIEND_SYNC_FRIENDS:
                    SyncDownloadHelper.downloadFriends(mContext);
                    break;
                case USER_GET:
                    SyncDownloadHelper.downloadUser(mFriendUUID, mContext);
                    break;
            }

            // Reached only when the selected call returns without a BackendException; any other
            // exception escapes without either callback being invoked.
            mCallback.onTaskCompleted();
        } catch (BackendException e) {
            Log.e(TAG, "doInBackground: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
            // The failure callback receives only the exception message, and the full stack trace
            // goes to the log.
            mCallback.onTaskFailed(e.getMessage());
        }

        return null;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onPostExecute() {
    }
    
}
