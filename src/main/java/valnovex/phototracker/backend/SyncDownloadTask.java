/*
 * Pulls server data into the local database on a background thread, choosing what to fetch from
 * the DownloadTypes value given at construction, then raises stored notifications and calls the
 * caller back. doWork runs one switch branch of SyncDownloadHelper calls in a fixed order. Both
 * the progress steps and mProgressCallback check for interruption, so a cancel stops the run
 * between downloads or inside a long one. Failures are caught inside doWork and become an error
 * notification only while the device is online, so doInBackground returns normally and
 * onPostExecute still shows notifications and calls mCallback with null. Only the sync
 * notification can be changed after construction.
 */
package valnovex.phototracker.backend;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.UUID;

import valnovex.phototracker.BackendException;
import valnovex.phototracker.ConnectivityStatus;
import valnovex.phototracker.R;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.database.notifications.NotificationDbHelper;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.model.Notification;
import valnovex.phototracker.model.POI;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.notification.BackendNotification;
import valnovex.phototracker.notification.ErrorNotification;
import valnovex.phototracker.notification.SyncNotification;
import valnovex.phototracker.others.OnTaskFinished;
import valnovex.phototracker.others.UserHelper;
import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class SyncDownloadTask extends AsyncTaskRunner<Void> {

    /**
     * Selects the branch in doWork. FULL fetches everything for the current user and friends; the
     * other values fetch smaller sets, narrowed by the filter UUIDs.
     */
    public enum DownloadTypes {
        FULL,
        FULL_FILTER_USER,
        ONLY_USERS,
        ONLY_PRIVATE_MESSAGES,
        ONLY_COMMENTS,
        CUSTOM_TRACK,
        POIS,
        CUSTOM_POI
    }
    public static final String TAG = "SyncDownloadTask";

    /**
     * Chosen at construction and read once by the switch in doWork.
     */
    private DownloadTypes mDownloadType;

    /**
     * Used by FULL_FILTER_USER, ONLY_PRIVATE_MESSAGES, ONLY_COMMENTS, POIS and CUSTOM_TRACK; for
     * POIS a null value switches to loading friends' POIs.
     */
    private UUID mFilterUserUUID;

    /**
     * Used by ONLY_COMMENTS and CUSTOM_TRACK; CUSTOM_TRACK also uses it to read the track back
     * from the local database after downloading it.
     */
    private UUID mFilterTrackUUID;

    /**
     * Only the full constructor sets this; CUSTOM_POI downloads the single POI it names.
     */
    private UUID mFilterPOIUUID;

    /**
     * Passed to the comment, track and POI helpers; constructors without this parameter set it to
     * false.
     */
    private boolean mForceReload;

    OnTaskFinished mCallback;

    /**
     * Optional. When null, progress only checks for interruption and resetProgress does nothing.
     */
    private SyncNotification mSyncNotification;

    private Context mContext;

    /**
     * Set only by the constructor that takes a list; showNotifications re-checks each entry
     * against the database before showing it.
     */
    List<Notification> mNotificationsToShow;

    //region Constructors

    public SyncDownloadTask(DownloadTypes downloadType, UUID filterUserUUID, UUID filterTrackUUID, Context context, OnTaskFinished callback) {
        // Delegates with force reload off and no sync notification.
        this(downloadType, filterUserUUID, filterTrackUUID, false, null, context, callback);
    }

    /**
     * Both filters are null and force reload is off. The list is stored after delegation because
     * the full constructor has no parameter for it.
     */
    public SyncDownloadTask(DownloadTypes downloadType, Context context, OnTaskFinished callback, List<Notification> notificationToShow) {
        this(downloadType, null, null, false, null, context, callback);

        mNotificationsToShow = notificationToShow;
    }

    public SyncDownloadTask(DownloadTypes downloadType, UUID filterUserUUID, UUID filterTrackUUID, boolean forceReload, Context context, OnTaskFinished callback) {
        this(downloadType, filterUserUUID, filterTrackUUID, forceReload, null, context, callback);
    }

    public SyncDownloadTask(DownloadTypes downloadType, UUID filterUserUUID, UUID filterTrackUUID, boolean forceReload, SyncNotification syncNotification, Context context, OnTaskFinished callback) {
        this(downloadType, filterUserUUID, filterTrackUUID, null, forceReload, syncNotification, context, callback);
    }

    /**
     * The only constructor that assigns fields and the one all others end in, so a new field must
     * be set here to reach every construction path.
     */
    public SyncDownloadTask(DownloadTypes downloadType, UUID filterUserUUID, UUID filterTrackUUID, UUID filterPOIUUID, boolean forceReload, SyncNotification syncNotification, Context context, OnTaskFinished callback) {
        mDownloadType = downloadType;
        mFilterUserUUID = filterUserUUID;
        mFilterTrackUUID = filterTrackUUID;
        mFilterPOIUUID = filterPOIUUID;
        mForceReload = forceReload;
        mSyncNotification = syncNotification;
        mContext = context;
        mCallback = callback;
    }

    //endregion

    //region AsyncTaskRunner implementation

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Void doInBackground(Void... params) throws InterruptedException {
        // doWork catches its own failures, so the result is always null and mCallback cannot tell
        // success from failure.
        doWork();
        return null;
    }

    @Override
    protected void onPostExecute() {
        // Notifications are shown before the callback, on the same path whether the download
        // succeeded, failed or was skipped.
        showNotifications();
        if (!Utils.isNull(mCallback)) {
            // Passes null because this task produces no result object.
            mCallback.onTaskCompleted(null);
        }
    }

    //endregion

    //region Private helpers

    SyncDownloadHelper.OnCallback mProgressCallback = new SyncDownloadHelper.OnCallback() {
        // The helpers call this during long track and POI downloads. checkInterrupted can throw
        // InterruptedException, which unwinds through the helper to the catch in doWork, where it
        // ends the run quietly.
        @Override
        public void onProgress() throws InterruptedException {
            checkInterrupted();
        }
    };

    private void doWork() throws InterruptedException {
        // A null context ends the work silently; onPostExecute still runs the callback.
        if (Utils.isNull(getContext())) {
            return;
        }
        // Downloads need a logged-in user; without one, nothing is fetched and only a log entry is
        // written.
        if (Utils.isNull(CurrentUser.get(getContext()).getCurrentUser())) {
            Log.e(TAG, "You need to be logged in to perform downloading operation");
            return;
        }

        try {
            switch (mDownloadType) {

                // FULL makes eleven progress steps after resetProgress. Each step checks for a
                // cancel and advances the notification by one labelled step.
                case FULL: {

                    resetProgress();

                    progress(R.string.users_title);
                    SyncDownloadHelper.downloadUsers(getContext());

                    progress(R.string.friends_title);
                    SyncDownloadHelper.downloadFriends(getContext());

                    progress(R.string.likes_title);
                    SyncDownloadHelper.downloadLikes(null, null, getContext());

                    progress(R.string.photo_likes_title);
                    SyncDownloadHelper.downloadPhotoLikes(null, null, getContext());

                    progress(R.string.comments_title);
                    SyncDownloadHelper.downloadComments(null, null, mForceReload, getContext());

                    progress(R.string.messages_title);
                    SyncDownloadHelper.downloadMessages(null, getContext());

                    progress(R.string.my_tracks_title);
                    SyncDownloadHelper.downloadMyTracks(mForceReload, getContext(), mProgressCallback);

                    progress(R.string.my_pois_title);
                    SyncDownloadHelper.downloadMyPOIs(mForceReload, getContext(), mProgressCallback);

                    // Most branches refresh the current user's additional info after their content
                    // downloads. Here it comes after the user's own tracks and POIs and before the
                    // friends' content.
                    UserHelper.updateUserAddInfo(CurrentUser.get(getContext()).getCurrentUser(), getContext());

                    progress(R.string.friend_tracks_title);
                    SyncDownloadHelper.downloadFriendsTracks(mForceReload, getContext(), mProgressCallback);

                    progress(R.string.friend_pois_title);
                    SyncDownloadHelper.downloadFriendsPOIs(mForceReload, getContext(), mProgressCallback);

                    progress(R.string.user_avatars_title);
                    SyncDownloadHelper.downloadAllSuitableUserAvatars(getContext());

                    break;
                }
                // Fetches the same kinds of data as FULL, limited to one user, without progress
                // steps, messages or the friend list. Tracks and POIs get a literal true in the
                // boolean position where FULL passes mForceReload.
                case FULL_FILTER_USER: {
                    SyncDownloadHelper.downloadUsers(getContext());
                    SyncDownloadHelper.downloadLikes(mFilterUserUUID, null, getContext());
                    SyncDownloadHelper.downloadPhotoLikes(mFilterUserUUID, null, getContext());
                    SyncDownloadHelper.downloadComments(mFilterUserUUID, null, mForceReload, getContext());

                    SyncDownloadHelper.downloadTracks(mFilterUserUUID, null, null, true, getContext(), mProgressCallback);
                    SyncDownloadHelper.downloadPOIsByUserUUID(mFilterUserUUID, true, getContext(), mProgressCallback);
                    UserHelper.updateUserAddInfo(CurrentUser.get(getContext()).getCurrentUser(), getContext());

                    SyncDownloadHelper.downloadAllSuitableUserAvatarsByFilterUser(mFilterUserUUID, getContext());

                    break;
                }
                // Refreshes only the user and friend lists.
                case ONLY_USERS: {
                    SyncDownloadHelper.downloadUsers(getContext());
                    SyncDownloadHelper.downloadFriends(getContext());
                    UserHelper.updateUserAddInfo(CurrentUser.get(getContext()).getCurrentUser(), getContext());
                    break;
                }
                case ONLY_PRIVATE_MESSAGES: {
                    SyncDownloadHelper.downloadMessages(mFilterUserUUID, getContext());
                    UserHelper.updateUserAddInfo(CurrentUser.get(getContext()).getCurrentUser(), getContext());
                    break;
                }
                case ONLY_COMMENTS: {
                    SyncDownloadHelper.downloadComments(mFilterUserUUID, mFilterTrackUUID, mForceReload, getContext());
                    UserHelper.updateUserAddInfo(CurrentUser.get(getContext()).getCurrentUser(), getContext());
                    break;
                }
                // With a user filter, only that user's POIs are loaded; otherwise friends' POIs
                // are loaded and the avatar step receives a null filter.
                case POIS: {
                    SyncDownloadHelper.downloadUsers(getContext());
                    if (!Utils.isNull(mFilterUserUUID)) {
                        SyncDownloadHelper.downloadPOIsByUserUUID(mFilterUserUUID, mForceReload, getContext(), mProgressCallback);
                    } else {
                        SyncDownloadHelper.downloadFriendsPOIs(mForceReload, getContext(), mProgressCallback);
                    }
                    UserHelper.updateUserAddInfo(CurrentUser.get(getContext()).getCurrentUser(), getContext());
                    SyncDownloadHelper.downloadAllSuitableUserAvatarsByFilterUser(mFilterUserUUID, getContext());
                    break;
                }
                // The downloaded POI is passed to the avatar step without a null check here.
                case CUSTOM_POI: {
                    SyncDownloadHelper.downloadUsers(getContext());
                    POI poi = SyncDownloadHelper.downloadPOIByUUID(mFilterPOIUUID, getContext(), mProgressCallback);
                    UserHelper.updateUserAddInfo(CurrentUser.get(getContext()).getCurrentUser(), getContext());
                    SyncDownloadHelper.downloadAllSuitableUserAvatarsByPOI(poi, getContext());
                    break;
                }
                case CUSTOM_TRACK: {
                    SyncDownloadHelper.downloadUsers(getContext());
                    SyncDownloadHelper.downloadLikes(mFilterUserUUID, mFilterTrackUUID, getContext());
                    SyncDownloadHelper.downloadPhotoLikes(mFilterUserUUID, mFilterTrackUUID, getContext());
                    SyncDownloadHelper.downloadComments(mFilterUserUUID, mFilterTrackUUID, mForceReload, getContext());

                    // Passes the user and track filters to downloadTracks, with null as the second
                    // argument and true for the boolean.
                    SyncDownloadHelper.downloadTracks(mFilterUserUUID, null, mFilterTrackUUID, true, getContext(), mProgressCallback);
                    UserHelper.updateUserAddInfo(CurrentUser.get(getContext()).getCurrentUser(), getContext());

                    // The track is read from the local database after downloadTracks to find its
                    // owner for avatars; if it is not stored, the avatar step is skipped.
                    Track track = TrackDbHelper.get(getContext()).getTrack(mFilterTrackUUID);
                    if (!Utils.isNull(track)) {
                        SyncDownloadHelper.downloadAllSuitableUserAvatarsByFilterUser(track.getUserUUID(), getContext());
                    }

                    break;
                }
                default:
                    break;
            } // end switch
        } catch (InterruptedException e) {
            // task was interrupted - nothing to do
        } catch (BackendException e) {
            // The text is the exception message, a newline, then the HTTP response's additional
            // error info, or an empty string when there is no response. While offline, the error
            // is dropped without notice.
            if (ConnectivityStatus.isConnected(getContext())) {
                ErrorNotification.get(getContext()).notify(
                        e.getMessage() + "\n" +
                                (!Utils.isNull(e.getHttpResponse()) ? e.getHttpResponse().getAdditionalErrorInfo() : StringUtils.EMPTY_STRING)
                );
            }
        } catch (Exception e) {
            // Other exceptions report only their message, again only while connected.
            if (ConnectivityStatus.isConnected(getContext())) {
                ErrorNotification.get(getContext()).notify(e.getMessage());
            }
        }
    }

    /**
     * The cancel check runs first, so every step can stop the task even when no notification is
     * attached. After that, the notification advances with the given string resource as its label.
     */
    private void progress(Integer resourceStringId) throws InterruptedException {
        checkInterrupted();
        if (Utils.isNull(mSyncNotification)) {
            return;
        }
        mSyncNotification.incProgress(resourceStringId);
    }

    /**
     * Called once at the start of FULL; does nothing without a notification.
     */
    private void resetProgress() {
        if (Utils.isNull(mSyncNotification)) {
            return;
        }
        mSyncNotification.resetProgress();
    }

    private void showNotifications() {
        if (Utils.isNull(mNotificationsToShow)) {
            return;
        }

        for (Notification notification : mNotificationsToShow) {
            //fresh loaded data
            Notification freshNotification = NotificationDbHelper.get(mContext).getNotification(notification.getUUID());

            // Rows that are missing, or that have no active value, are skipped.
            if (Utils.isNull(freshNotification) || Utils.isNull(freshNotification.getActive())) {
                //invalid
            } else
            if (freshNotification.getActive().equals(DbSchema.ACTIVE)) {
                // Only rows whose active value equals DbSchema.ACTIVE are raised, each as a
                // BackendNotification.
                BackendNotification backendNotification = new BackendNotification(freshNotification, mContext);
                backendNotification.notify(null);
            }
        }
    }

    //endregion

    //region Public helpers

    public Context getContext() {
        return mContext;
    }

    /**
     * Lets a caller attach or replace the progress notification after construction; progress steps
     * made before that call update nothing.
     */
    public void setSyncNotification(SyncNotification syncNotification) {
        mSyncNotification = syncNotification;
    }

    //endregion

}
