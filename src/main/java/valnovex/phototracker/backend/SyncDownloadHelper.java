/*
 * Pulls one kind of server data at a time through PhotoTrackerBackend and writes it into the local
 * database helpers, mostly passing the newest stored server time stamp as since. Users referenced
 * inside friends, likes, comments and messages are inserted first when unknown, so dependent rows
 * find their user stored. Tracks and POIs are processed item by item with an optional progress
 * callback, which may stop the work by throwing InterruptedException. Any BackendException
 * propagates to the caller, and rows already written stay in place.
 */
package valnovex.phototracker.backend;

import android.content.Context;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import valnovex.phototracker.BackendException;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.database.blobs.BlobDbHelper;
import valnovex.phototracker.database.comments.CommentDbHelper;
import valnovex.phototracker.database.friends.FriendDbHelper;
import valnovex.phototracker.database.likes.LikeDbHelper;
import valnovex.phototracker.database.messages.MessageDbHelper;
import valnovex.phototracker.database.photo_likes.PhotoLikeDbHelper;
import valnovex.phototracker.database.poi.POIDbHelper;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.database.user_avatars.UserAvatarDbHelper;
import valnovex.phototracker.database.users.UserDbHelper;
import valnovex.phototracker.model.Blob;
import valnovex.phototracker.model.Friend;
import valnovex.phototracker.model.Message;
import valnovex.phototracker.model.POI;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.TrackLike;
import valnovex.phototracker.model.TrackPhotoLike;
import valnovex.phototracker.model.User;
import valnovex.phototracker.model.UserAvatar;
import valnovex.phototracker.utils.Utils;

/**
 * Downloads server data into the local database, one kind at a time. Rows changed locally and
 * not uploaded yet (sync NOT_SYNC) are never overwritten. The current user's own row is kept as
 * stored: the server sends other users without their access tokens.
 */
public class SyncDownloadHelper {

    /**
     * Called after each processed track or POI; throwing InterruptedException ends the current
     * loop and propagates to the caller.
     */
    public interface OnCallback {
        void onProgress() throws InterruptedException;
    }

    //region Users and friends

    public static void downloadUsers(Context context) throws BackendException {
        List<User> users = PhotoTrackerBackend.getUsers(UserDbHelper.getMaxServerTimeStamp(context), context);
        // Each returned user goes through storeUser, so the current user's row is never replaced.
        for (User user : users) {
            storeUser(user, context);
        }
    }

    public static void downloadUser(UUID userUUID, Context context) throws BackendException {
        storeUser(PhotoTrackerBackend.getUser(userUUID, context), context);
    }

    private static void storeUser(User user, Context context) {
        // Null users are ignored; other users are inserted when unknown and otherwise overwritten
        // with the server copy.
        if (Utils.isNull(user) || isCurrentUser(user.getUUID(), context))
            return;
        if (Utils.isNull(UserDbHelper.get(context).getUserById(user.getUUID())))
            UserDbHelper.get(context).insert(user);
        else
            UserDbHelper.get(context).update(user);
    }

    private static void storeUserIfMissing(User user, Context context) {
        // Unlike storeUser, an existing row is never updated, so user copies nested in other
        // objects cannot overwrite a stored user.
        if (!Utils.isNull(user) && Utils.isNull(UserDbHelper.get(context).getUserById(user.getUUID())))
            UserDbHelper.get(context).insert(user);
    }

    private static boolean isCurrentUser(UUID userUUID, Context context) {
        User currentUser = CurrentUser.get(context).getCurrentUser();
        // False when nobody is logged in.
        return !Utils.isNull(currentUser) && currentUser.getUUID().equals(userUUID);
    }

    /**
     * Replaces the current user's friend rows (both directions) with the server's.
     */
    public static void downloadFriends(Context context) throws BackendException {
        // The server list is fetched before anything is deleted, so a failed request leaves the
        // local friend rows untouched.
        List<Friend> friends = PhotoTrackerBackend.getFriends(context);
        List<Friend> localFriends = FriendDbHelper.get(context).getFriends();
        if (!Utils.isNull(localFriends)) {
            for (Friend friend : localFriends)
                FriendDbHelper.get(context).delete(friend);
        }
        // Both users of a friendship are ensured locally before the friend row that refers to them
        // is inserted.
        for (Friend friend : friends) {
            storeUserIfMissing(friend.getUser(), context);
            storeUserIfMissing(friend.getFriendUser(), context);
            FriendDbHelper.get(context).insert(friend);
        }
    }

    //endregion

    //region Likes, comments, messages

    public static void downloadLikes(UUID userUUID, UUID trackUUID, Context context) throws BackendException {
        // Delete then insert is used for every like, new or stored; likes stored locally but
        // missing from the answer are not touched.
        for (TrackLike like : PhotoTrackerBackend.getLikes(userUUID, trackUUID, context)) {
            storeUserIfMissing(like.getUser(), context);
            LikeDbHelper.get(context).delete(like);
            LikeDbHelper.get(context).insert(like);
        }
    }

    public static void downloadPhotoLikes(UUID userUUID, UUID trackUUID, Context context) throws BackendException {
        // The same delete-then-insert for photo likes, with the liking user stored first when
        // unknown.
        for (TrackPhotoLike photoLike : PhotoTrackerBackend.getPhotoLikes(userUUID, trackUUID, context)) {
            storeUserIfMissing(photoLike.getUser(), context);
            PhotoLikeDbHelper.get(context).delete(photoLike);
            PhotoLikeDbHelper.get(context).insert(photoLike);
        }
    }

    /**
     * Without a filter only comments changed since the newest stored one are asked for, unless
     * forceReload.
     */
    public static void downloadComments(UUID userUUID, UUID trackUUID, boolean forceReload, Context context) throws BackendException {
        // Example: stored comments with server time stamps 120, null and 340 give since = 340;
        // with a user or track filter, or with forceReload, since stays 0 and every matching
        // comment is asked for.
        long since = 0;
        if (!forceReload && Utils.isNull(userUUID) && Utils.isNull(trackUUID)) {
            for (TrackComment comment : CommentDbHelper.get(context).getComments())
                since = Math.max(since, Utils.isNull(comment.getServerTimeStamp()) ? 0 : comment.getServerTimeStamp());
        }
        for (TrackComment comment : PhotoTrackerBackend.getComments(userUUID, trackUUID, since, context)) {
            storeUserIfMissing(comment.getUser(), context);
            TrackComment localComment = CommentDbHelper.get(context).getCommentById(comment.getUUID());
            // New comments are inserted; a stored comment is updated only while its sync state is
            // SYNC, so a locally changed one waiting for upload stays as is.
            if (Utils.isNull(localComment))
                CommentDbHelper.get(context).insert(comment);
            else if (DbSchema.SYNC.equals(localComment.getSync()))
                CommentDbHelper.get(context).updateSilent(comment);
        }
    }

    /**
     * Messages of the current user (with one user when userUUID is given) changed since the
     * newest stored one. A stored message keeps its local read state.
     */
    public static void downloadMessages(UUID userUUID, Context context) throws BackendException {
        User currentUser = CurrentUser.get(context).getCurrentUser();
        // With nobody logged in there is no message scope, so nothing is fetched.
        if (Utils.isNull(currentUser))
            return;
        long since = 0;
        // since is taken from the same scope that is asked for, all conversations or only the one
        // with userUUID, so the newest message of one conversation cannot hide older changes in
        // the others.
        List<Message> localMessages = Utils.isNull(userUUID)
                ? MessageDbHelper.get(context).getMessages(currentUser.getUUID())
                : MessageDbHelper.get(context).getMessages(currentUser.getUUID(), userUUID);
        for (Message message : localMessages)
            since = Math.max(since, Utils.isNull(message.getServerTimeStamp()) ? 0 : message.getServerTimeStamp());
        for (Message message : PhotoTrackerBackend.getMessages(userUUID, since, context)) {
            storeUserIfMissing(message.getFromUser(), context);
            storeUserIfMissing(message.getToUser(), context);
            Message localMessage = MessageDbHelper.get(context).getMessage(message.getUUID());
            if (Utils.isNull(localMessage)) {
                MessageDbHelper.get(context).insert(message);
            } else {
                // The server copy takes over the stored New flag before updateSilent, so the local
                // read state survives the overwrite.
                message.setNew(localMessage.getNew());
                MessageDbHelper.get(context).updateSilent(message);
            }
        }
    }

    //endregion

    //region Tracks

    public static void downloadMyTracks(boolean forceReload, Context context, OnCallback callback) throws BackendException, InterruptedException {
        User currentUser = CurrentUser.get(context).getCurrentUser();
        if (Utils.isNull(currentUser))
            return;
        // Only tracks owned by the current user are asked for; nothing happens when nobody is
        // logged in.
        storeTracks(PhotoTrackerBackend.getTracks(currentUser.getUUID(), null, false, context), forceReload, context, callback);
    }

    public static void downloadFriendsTracks(boolean forceReload, Context context, OnCallback callback) throws BackendException, InterruptedException {
        storeTracks(PhotoTrackerBackend.getTracks(null, null, true, context), forceReload, context, callback);
    }

    /**
     * Tracks of one user or one track. The second argument is unused.
     */
    public static void downloadTracks(UUID userUUID, Object unused, UUID trackUUID, boolean forceReload, Context context, OnCallback callback) throws BackendException, InterruptedException {
        storeTracks(PhotoTrackerBackend.getTracks(userUUID, trackUUID, false, context), forceReload, context, callback);
    }

    /**
     * The light list tells which tracks changed on the server; only those (all with forceReload)
     * are fetched in full and stored with their likes, comments and photo likes.
     */
    private static void storeTracks(List<Track> tracks, boolean forceReload, Context context, OnCallback callback) throws BackendException, InterruptedException {
        for (Track lightTrack : tracks) {
            // Tracks whose stored sync state is anything other than SYNC are skipped without a
            // progress callback, so the number of callbacks can be lower than the list size.
            Track localTrack = TrackDbHelper.get(context).getTrackLight(lightTrack.getUUID());
            if (!Utils.isNull(localTrack) && !DbSchema.SYNC.equals(localTrack.getSync()))
                continue;
            // Example: stored stamp 200 and server stamp 300 lead to a full fetch; equal stamps
            // lead to none unless forceReload.
            if (forceReload || Utils.isNull(localTrack) || isNewer(lightTrack.getServerTimeStamp(), localTrack.getServerTimeStamp())) {
                // One extra request per changed track; a failure here stops the loop and leaves
                // earlier tracks stored.
                Track track = PhotoTrackerBackend.getTrack(lightTrack.getUUID(), context);
                if (Utils.isNull(localTrack))
                    TrackDbHelper.get(context).insertSynced(track);
                else
                    TrackDbHelper.get(context).updateSynced(track);
                TrackDbHelper.get(context).updateTrackAdditionalInfo(track);
            }
            if (!Utils.isNull(callback))
                callback.onProgress();
        }
    }

    private static boolean isNewer(Long remoteServerTimeStamp, Long localServerTimeStamp) {
        // A missing local stamp always counts as newer; a missing remote stamp, with a local one
        // present, never does. Example: remote 300 against local 200 gives true, 200 against 200
        // gives false.
        return Utils.isNull(localServerTimeStamp) || (!Utils.isNull(remoteServerTimeStamp) && remoteServerTimeStamp > localServerTimeStamp);
    }

    //endregion

    //region POIs

    public static void downloadMyPOIs(boolean forceReload, Context context, OnCallback callback) throws BackendException, InterruptedException {
        User currentUser = CurrentUser.get(context).getCurrentUser();
        if (Utils.isNull(currentUser))
            return;
        // Own POIs only, fetched with the current user's UUID; with no user there is no request.
        storePOIs(PhotoTrackerBackend.getPOIs(currentUser.getUUID(), false, context), forceReload, context, callback);
    }

    public static void downloadFriendsPOIs(boolean forceReload, Context context, OnCallback callback) throws BackendException, InterruptedException {
        storePOIs(PhotoTrackerBackend.getPOIs(null, true, context), forceReload, context, callback);
    }

    public static void downloadPOIsByUserUUID(UUID userUUID, boolean forceReload, Context context, OnCallback callback) throws BackendException, InterruptedException {
        storePOIs(PhotoTrackerBackend.getPOIs(userUUID, false, context), forceReload, context, callback);
    }

    /**
     * The store is forced, so a synced local copy is always overwritten; the POI is returned as
     * fetched.
     */
    public static POI downloadPOIByUUID(UUID poiUUID, Context context, OnCallback callback) throws BackendException, InterruptedException {
        POI poi = PhotoTrackerBackend.getPOI(poiUUID, context);
        storePOIs(Collections.singletonList(poi), true, context, callback);
        return poi;
    }

    private static void storePOIs(List<POI> pois, boolean forceReload, Context context, OnCallback callback) throws InterruptedException {
        for (POI poi : pois) {
            POI localPOI = POIDbHelper.get(context).getPOIById(poi.getUUID());
            // Unknown POIs are inserted even without forceReload; stored ones change only while
            // synced and when forced or newer. Unlike tracks, the POI list is stored directly with
            // no second request, and progress is reported for every POI, skipped or not.
            if (Utils.isNull(localPOI))
                POIDbHelper.get(context).insertSynced(poi);
            else if (DbSchema.SYNC.equals(localPOI.getSync())
                    && (forceReload || isNewer(poi.getServerTimeStamp(), localPOI.getServerTimeStamp())))
                POIDbHelper.get(context).updateSynced(poi);
            if (!Utils.isNull(callback))
                callback.onProgress();
        }
    }

    //endregion

    //region Avatars

    /**
     * Avatars changed since the newest stored one, of users stored locally.
     */
    public static void downloadAllSuitableUserAvatars(Context context) throws BackendException {
        // Example: stored avatar stamps 50 and 90 give since = 90; with none stored, since is 0
        // and all avatars are asked for.
        long since = 0;
        for (UserAvatar userAvatar : UserAvatarDbHelper.get(context).getUserAvatars())
            since = Math.max(since, Utils.isNull(userAvatar.getServerTimeStamp()) ? 0 : userAvatar.getServerTimeStamp());
        storeUserAvatars(PhotoTrackerBackend.getUserAvatars(null, since, context), false, context);
    }

    public static void downloadAllSuitableUserAvatarsByFilterUser(UUID userUUID, Context context) throws BackendException {
        if (Utils.isNull(userUUID))
            return;
        // since is 0, so every avatar of that user comes back, yet without force only newer ones
        // are downloaded again.
        storeUserAvatars(PhotoTrackerBackend.getUserAvatars(userUUID, 0, context), false, context);
    }

    public static void downloadAllSuitableUserAvatarsByPOI(POI poi, Context context) throws BackendException {
        if (Utils.isNull(poi))
            return;
        downloadAllSuitableUserAvatarsByFilterUser(poi.getUserUUID(), context);
    }

    /**
     * Always fetches the user's avatar image again.
     */
    public static void downloadUserAvatarWithBlobById(UUID userUUID, Context context) throws BackendException {
        // A null userUUID drops the user filter from the query.
        storeUserAvatars(PhotoTrackerBackend.getUserAvatars(userUUID, 0, context), true, context);
    }

    private static void storeUserAvatars(List<UserAvatar> userAvatars, boolean forceReload, Context context) throws BackendException {
        for (UserAvatar userAvatar : userAvatars) {
            // Avatars of users not stored locally, or without a blob reference, are skipped, so
            // the blob fetch below always has a blob to take the UUID from.
            if (Utils.isNull(UserDbHelper.get(context).getUserById(userAvatar.getUserUUID())) || Utils.isNull(userAvatar.getBlob()))
                continue;
            UserAvatar localAvatar = UserAvatarDbHelper.get(context).getUserAvatar(userAvatar.getUserUUID());
            if (!Utils.isNull(localAvatar)) {
                // A local avatar marked NOT_SYNC is kept; other local ones are replaced only when
                // forced or newer.
                if (DbSchema.NOT_SYNC.equals(localAvatar.getSync()))
                    continue;
                if (!forceReload && !isNewer(userAvatar.getServerTimeStamp(), localAvatar.getServerTimeStamp()))
                    continue;
            }
            // One extra request per avatar fetches the image data, since the avatar list carries
            // only the blob UUID.
            Blob blob = PhotoTrackerBackend.getBlob(userAvatar.getBlob().getUUID(), context);
            if (Utils.isNull(BlobDbHelper.get(context).getBlobById(blob.getUUID())))
                BlobDbHelper.get(context).insert(blob);
            else
                BlobDbHelper.get(context).update(blob);
            // The avatar now holds the full blob and is marked SYNC before it is written back by
            // delete and insert.
            userAvatar.setBlob(blob);
            userAvatar.setSync(DbSchema.SYNC);
            UserAvatarDbHelper.get(context).delete(userAvatar);
            UserAvatarDbHelper.get(context).insert(userAvatar);
        }
    }

    //endregion
}
