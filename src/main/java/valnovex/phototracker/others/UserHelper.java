/*
 * Runs user and friend actions that go through a confirmation dialog and often a backend task:
 * deleting or logging off the current user, asking for re-login, adding or removing a friend, and
 * fetching a user. A friend change starts a FriendOperationTask for that change. On success a
 * second task syncs the friend list, which stops the shared progress spinner and reports to the
 * caller's callback. Token accessors choose the pro or standard field of the user with the same
 * ProtectUtils.isProVersion check for reads and writes. updateUserAddInfo recomputes
 * per-track-type counts, distances and likes from local tables and saves them on the user.
 */
package valnovex.phototracker.others;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import java.util.UUID;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.backend.FriendOperationTask;
import valnovex.phototracker.backend.OnFriendOperationCompleted;
import valnovex.phototracker.backend.OnUserOperationCompleted;
import valnovex.phototracker.backend.UserOperation;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.friends.FriendDbHelper;
import valnovex.phototracker.database.likes.LikeDbHelper;
import valnovex.phototracker.database.photo_likes.PhotoLikeDbHelper;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.database.users.UserDbHelper;
import valnovex.phototracker.model.Friend;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.User;
import valnovex.phototracker.model.UserAddInfo;
import valnovex.phototracker.utils.Md5Utils;
import valnovex.phototracker.utils.MessageUtils;
import valnovex.phototracker.utils.ProtectUtils;
import valnovex.phototracker.utils.SpinnerProgress;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class UserHelper {

    /**
     * Asks for confirmation, then deletes. Google accounts go straight to deletion; others must
     * type their password, and its Md5Utils.convertPassMd5 form must equal the stored password.
     */
    public static void deleteCurrentUser(final Context context, final Activity activity, final OnUserOperationCompleted onCompleted) {
        if( Utils.isNull(context) || Utils.isNull(activity) ) {
            return;
        }
        // Read once when the dialog opens, so every later callback acts on this same object even
        // if the current user changes meanwhile.
        final User currentUser = CurrentUser.get(context).getCurrentUser();
        MessageUtils.showMessageBox(R.string.delete_current_user_confirm_title,
                context.getString(R.string.delete_current_user_confirm_message, StringUtils.coalesce(currentUser.getFullName(), currentUser.getName())),
                R.string.delete_current_user_confirm_button_ok, android.R.string.cancel,
                R.mipmap.ic_delete_user, context,
                new MessageUtils.onDialogFinished() {
                    @Override
                    public void onOKPressed(String editText) {
                        if( currentUser.isGoogleAccount() ) {
                            runDeleteUser(currentUser, context, onCompleted);
                        } else {
                            MessageUtils.showInputPasswordTextDialog(R.string.input_password, context, new MessageUtils.onDialogFinished() {
                                @Override
                                public void onOKPressed(String editText) {
                                    // A wrong password shows an error box and ends the flow; the
                                    // password dialog is not offered again.
                                    if( !currentUser.getPassword().equals(Md5Utils.convertPassMd5(editText)) ) {
                                        MessageUtils.showMessageBox(R.string.app_error_title, R.string.wrong_password, context);
                                    } else {
                                        runDeleteUser(currentUser, context, onCompleted);
                                    }
                                }

                                @Override
                                public void onCancelPressed() {
                                }
                            });
                        }
                    }

                    @Override
                    public void onCancelPressed() {
                    }
        });
    }

    /**
     * Confirms, shows a spinner, and sends a FRIEND_DECLINE task for the friend. The caller's
     * onTaskCompleted runs only after the follow-up sync succeeds. A failed decline stops the
     * spinner with the message and calls onTaskFailed, but a failed sync only stops the spinner.
     */
    public static void deleteFriend(final User friendUser, final Activity activity, final OnFriendOperationCompleted onCompleted) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);
        builder.setTitle(R.string.delete_friend_confirm_title);
        // The message ends with the full name, or the account name when coalesce skips the full
        // name.
        builder.setMessage(activity.getResources().getString(R.string.delete_friend_confirm_message) + "\n\n" + StringUtils.coalesce(friendUser.getFullName(), friendUser.getName()));
        builder.setPositiveButton(R.string.delete_friend_confirm_button_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The spinner is handed on to syncFriends, which stops it; here it is
                        // stopped only when the decline itself fails.
                        final SpinnerProgress spinnerProgress = SpinnerProgress.newInstanceAndStart(R.string.backend_progress_message, activity);
                        new FriendOperationTask(friendUser.getUUID(), FriendOperationTask.Modes.FRIEND_DECLINE, activity, new OnFriendOperationCompleted() {
                            @Override
                            public void onTaskCompleted() {
                                syncFriends(activity, spinnerProgress, onCompleted);
                            }
                            @Override
                            public void onTaskFailed(String resultMessage) {
                                if( !Utils.isNull(spinnerProgress) ) {
                                    spinnerProgress.stop(resultMessage);
                                }
                                if( !Utils.isNull(onCompleted) ) {
                                    onCompleted.onTaskFailed(resultMessage);
                                }
                            }
                        })
                        .executeAsync();
                    }
        });
        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Pro builds keep a separate token field. setGooglePhotosRefreshToken chooses its field with
     * the same check, so a token read back in a build matches what that build stored.
     */
    public static String getGooglePhotosRefreshToken(final User user) {
        if( ProtectUtils.isProVersion() ) {
            return user.getGooglePhotosRefreshTokenPro();
        }
        return user.getGooglePhotosRefreshToken();
    }

    /**
     * Starts a USER_GET task for the UUID and forwards both outcomes; no dialog or spinner is
     * shown, and a null callback is allowed.
     */
    public static void getUser(final UUID friendUserUUID, final Activity activity, final OnFriendOperationCompleted onCompleted) {
        new FriendOperationTask(friendUserUUID, FriendOperationTask.Modes.USER_GET, activity, new OnFriendOperationCompleted() {
            @Override
            public void onTaskCompleted() {
                if (!Utils.isNull(onCompleted)) {
                    onCompleted.onTaskCompleted();
                }
            }

            @Override
            public void onTaskFailed(String resultMessage) {
                if (!Utils.isNull(onCompleted)) {
                    onCompleted.onTaskFailed(resultMessage);
                }
            }
        }).executeAsync();
    }

    /**
     * Same pro or standard field choice as the Google Photos token, paired with setVKAccessToken.
     */
    public static String getVKAccessToken(final User user) {
        if( ProtectUtils.isProVersion() ) {
            return user.getVKAccessTokenPro();
        }
        return user.getVKAccessToken();
    }

    /**
     * Returns without a dialog when there is no context or no current user. On confirm the user is
     * logged off and onTaskCompleted is called with null; cancel does nothing.
     */
    public static void logOffCurrentUser(final Context context, final OnUserOperationCompleted onCompleted) {
        if( Utils.isNull(context) ) {
            return;
        }
        User currentUser = CurrentUser.get(context).getCurrentUser();
        if( Utils.isNull(currentUser) ) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        builder.setTitle(R.string.phototracker_logoff_confirm_title);
        // The confirm text is a format string filled with the account name, not the full name.
        builder.setMessage(String.format(context.getResources().getString(R.string.phototracker_logoff_confirm_message).toString(), currentUser.getName()));
        builder.setPositiveButton(R.string.phototracker_logoff_confirm_button_ok, (dialogInterface1, i1) -> {
            CurrentUser.get(context).logOffUser();
            onCompleted.onTaskCompleted(null);
        });
        builder.setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> {
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public static void reLogin(final Context context, final OnUserOperationCompleted onCompleted) {
        if( Utils.isNull(context) ) {
            return;
        }
        // The flag is cleared first, so it stays false when there is no current user or the dialog
        // is cancelled; only the confirm button sets it true.
        Settings.get(context).setNeedToReLogin(false);
        User currentUser = CurrentUser.get(context).getCurrentUser();
        if( Utils.isNull(currentUser) ) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        builder.setTitle(R.string.need_to_re_login_title);
        builder.setMessage(R.string.need_to_re_login);
        builder.setIcon(R.mipmap.ic_alert);
        builder.setPositiveButton(R.string.need_to_re_login_button_ok, (dialogInterface1, i1) -> {
            // Set before logging off and before the callback, so anything they trigger already
            // sees the re-login request.
            Settings.get(context).setNeedToReLogin(true);
            CurrentUser.get(context).logOffUser();
            onCompleted.onTaskCompleted(null);
        });
        builder.setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> {
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Deletes the local friend link through a Friend entity that holds the current user and the
     * given user; returns on null input.
     */
    private static void removeFriendOfCurrentUser(final User friend, final Context context) {
        if( Utils.isNull(friend) || Utils.isNull(context) ) {
            return;
        }
        Friend friendEntity = new Friend();
        friendEntity.setUser(CurrentUser.get(context).getCurrentUser());
        friendEntity.setFriendUser(friend);
        FriendDbHelper.get(context).delete(friendEntity);
    }

    /**
     * Deletion runs through UserOperation with a null third argument; the result reaches the
     * caller only through onCompleted.
     */
    private static void runDeleteUser(final User user, final Context context, final OnUserOperationCompleted onCompleted) {
        new UserOperation(user, context, null, onCompleted).delete();
    }

    /**
     * Confirms, then sends a FRIEND_ADD task behind a spinner. On success the friend list is
     * synced with no caller callback and a confirmation box is shown. On failure the spinner is
     * only stopped with the message.
     */
    public static void sendFriendRequest(final User friendUser, final Activity activity) {
        if( Utils.isNull(friendUser) || Utils.isNull(activity) ) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);
        builder.setTitle(R.string.add_friend_confirm_title);
        builder.setMessage(activity.getResources().getString(R.string.add_friend_confirm_message) + "\n\n" + StringUtils.coalesce(friendUser.getFullName(), friendUser.getName()));
        builder.setPositiveButton(R.string.add_friend_confirm_button_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final SpinnerProgress spinnerProgress = SpinnerProgress.newInstanceAndStart(R.string.backend_progress_message, activity);
                        new FriendOperationTask(friendUser.getUUID(), FriendOperationTask.Modes.FRIEND_ADD, activity, new OnFriendOperationCompleted() {
                            @Override
                            public void onTaskCompleted() {
                                if( Utils.isNull(activity) ) {
                                    return;
                                }
                                // syncFriends runs asynchronously, so the box below appears
                                // without waiting for the sync; the sync stops the spinner when it
                                // ends.
                                syncFriends( activity, spinnerProgress, null );
                                // A finishing activity gets no box. runOnUiThread puts the dialog
                                // on the UI thread whichever thread delivers this callback.
                                if( activity.isFinishing() ) {
                                    return;
                                }
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MessageUtils.showMessageBox(R.string.add_friend_request_confirm_title, R.string.add_friend_request_confirm_message, activity);
                                    }
                                });
                            }
                            @Override
                            public void onTaskFailed(String resultMessage) {
                                if( !Utils.isNull(spinnerProgress) ) {
                                    spinnerProgress.stop(resultMessage);
                                }
                            }
                        })
                        .executeAsync();
                    }
        });
        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Writes the pro or standard field chosen by the same check as getGooglePhotosRefreshToken;
     * only the user object changes, and nothing is saved here.
     */
    public static void setGooglePhotosRefreshToken(final User user, final String googlePhotosRefreshToken) {
        if( ProtectUtils.isProVersion() ) {
            user.setGooglePhotosRefreshTokenPro(googlePhotosRefreshToken);
        } else {
            user.setGooglePhotosRefreshToken(googlePhotosRefreshToken);
        }
    }

    /**
     * Mirrors getVKAccessToken's field choice; the user is not persisted here.
     */
    public static void setVKAccessToken(final User user, final String vkAccessToken) {
        if( ProtectUtils.isProVersion() ) {
            user.setVKAccessTokenPro(vkAccessToken);
        } else {
            user.setVKAccessToken(vkAccessToken);
        }
    }

    /**
     * Starts a FRIEND_SYNC_FRIENDS task, and both spinner and callback may be null. On success the
     * callback runs before the spinner stops. On failure only the spinner shows the message, so
     * the callback hears neither success nor failure.
     */
    private static void syncFriends(final Context context, final SpinnerProgress spinnerProgress, final OnFriendOperationCompleted onCompleted) {
        new FriendOperationTask(FriendOperationTask.Modes.FRIEND_SYNC_FRIENDS, context, new OnFriendOperationCompleted() {
            @Override
            public void onTaskCompleted() {
                // A null context skips both the callback and the spinner stop, which leaves the
                // spinner running.
                if( Utils.isNull(context) ) {
                    return;
                }
                if( !Utils.isNull(onCompleted) ) {
                    onCompleted.onTaskCompleted();
                }
                if( !Utils.isNull(spinnerProgress) ) {
                    spinnerProgress.stop();
                }
            }
            @Override
            public void onTaskFailed(String resultMessage) {
                if( !Utils.isNull(spinnerProgress) ) {
                    spinnerProgress.stop(resultMessage);
                }
            }
        })
        .executeAsync();
    }

    /**
     * Refreshes the statistics in the user's add-info and saves the user. Each total is requested
     * from the matching table helper with a track type, where null means all types, plus the value
     * now stored in that field. Build info is then refreshed, and the record is set back on the
     * user before UserDbHelper.update writes it.
     */
    public static void updateUserAddInfo(User user, Context context) {
        if( Utils.isNull(user) || Utils.isNull(context) ) {
            return;
        }
        // The record is changed in place; the later setAddInfo hands the same object back.
        UserAddInfo userAddInfo = user.getAddInfo();
        userAddInfo.setTotalTracksCount( TrackDbHelper.get(context).getTracksCount(null, userAddInfo.getTotalTracksCount()) );
        userAddInfo.setTotalWalkCount( TrackDbHelper.get(context).getTracksCount(Track.TrackTypes.WALK_TRACK_TYPE, userAddInfo.getTotalWalkCount()) );
        userAddInfo.setTotalRunCount( TrackDbHelper.get(context).getTracksCount(Track.TrackTypes.RUN_TRACK_TYPE, userAddInfo.getTotalRunCount()) );
        userAddInfo.setTotalBikeCount( TrackDbHelper.get(context).getTracksCount(Track.TrackTypes.BIKE_TRACK_TYPE, userAddInfo.getTotalBikeCount()) );
        userAddInfo.setTotalSkiCount( TrackDbHelper.get(context).getTracksCount(Track.TrackTypes.SKI_TRACK_TYPE, userAddInfo.getTotalSkiCount()) );
        userAddInfo.setTotalCarCount( TrackDbHelper.get(context).getTracksCount(Track.TrackTypes.CAR_TRACK_TYPE, userAddInfo.getTotalCarCount()) );
        userAddInfo.setTotalTrainCount( TrackDbHelper.get(context).getTracksCount(Track.TrackTypes.TRAIN_TRACK_TYPE, userAddInfo.getTotalTrainCount()) );
        userAddInfo.setTotalOtherCount( TrackDbHelper.get(context).getTracksCount(Track.TrackTypes.OTHER_TRACK_TYPE, userAddInfo.getTotalOtherCount()) );
        userAddInfo.setTotalDistance( TrackDbHelper.get(context).getTotalDistance(null, userAddInfo.getTotalDistance()) );
        userAddInfo.setTotalWalkDistance( TrackDbHelper.get(context).getTotalDistance(Track.TrackTypes.WALK_TRACK_TYPE, userAddInfo.getTotalWalkDistance()) );
        userAddInfo.setTotalRunDistance( TrackDbHelper.get(context).getTotalDistance(Track.TrackTypes.RUN_TRACK_TYPE, userAddInfo.getTotalRunDistance()) );
        userAddInfo.setTotalBikeDistance( TrackDbHelper.get(context).getTotalDistance(Track.TrackTypes.BIKE_TRACK_TYPE, userAddInfo.getTotalBikeDistance()) );
        userAddInfo.setTotalSkiDistance( TrackDbHelper.get(context).getTotalDistance(Track.TrackTypes.SKI_TRACK_TYPE, userAddInfo.getTotalSkiDistance()) );
        userAddInfo.setTotalCarDistance( TrackDbHelper.get(context).getTotalDistance(Track.TrackTypes.CAR_TRACK_TYPE, userAddInfo.getTotalCarDistance()) );
        userAddInfo.setTotalTrainDistance( TrackDbHelper.get(context).getTotalDistance(Track.TrackTypes.TRAIN_TRACK_TYPE, userAddInfo.getTotalTrainDistance()) );
        userAddInfo.setTotalOtherDistance( TrackDbHelper.get(context).getTotalDistance(Track.TrackTypes.OTHER_TRACK_TYPE, userAddInfo.getTotalOtherDistance()) );
        userAddInfo.setTotalLikesCount( LikeDbHelper.get(context).getLikesCount(null, userAddInfo.getTotalLikesCount()) );
        userAddInfo.setTotalWalkLikesCount( LikeDbHelper.get(context).getLikesCount(Track.TrackTypes.WALK_TRACK_TYPE, userAddInfo.getTotalWalkLikesCount()) );
        userAddInfo.setTotalRunLikesCount( LikeDbHelper.get(context).getLikesCount(Track.TrackTypes.RUN_TRACK_TYPE, userAddInfo.getTotalRunLikesCount()) );
        userAddInfo.setTotalBikeLikesCount( LikeDbHelper.get(context).getLikesCount(Track.TrackTypes.BIKE_TRACK_TYPE, userAddInfo.getTotalBikeLikesCount()) );
        userAddInfo.setTotalSkiLikesCount( LikeDbHelper.get(context).getLikesCount(Track.TrackTypes.SKI_TRACK_TYPE, userAddInfo.getTotalSkiLikesCount()) );
        userAddInfo.setTotalCarLikesCount( LikeDbHelper.get(context).getLikesCount(Track.TrackTypes.CAR_TRACK_TYPE, userAddInfo.getTotalCarLikesCount()) );
        userAddInfo.setTotalTrainLikesCount( LikeDbHelper.get(context).getLikesCount(Track.TrackTypes.TRAIN_TRACK_TYPE, userAddInfo.getTotalTrainLikesCount()) );
        userAddInfo.setTotalOtherLikesCount( LikeDbHelper.get(context).getLikesCount(Track.TrackTypes.OTHER_TRACK_TYPE, userAddInfo.getTotalOtherLikesCount()) );
        userAddInfo.setTotalPhotoLikesCount( PhotoLikeDbHelper.get(context).getPhotoLikesCount(null, userAddInfo.getTotalPhotoLikesCount()) );
        userAddInfo.setTotalWalkPhotoLikesCount( PhotoLikeDbHelper.get(context).getPhotoLikesCount(Track.TrackTypes.WALK_TRACK_TYPE, userAddInfo.getTotalWalkPhotoLikesCount()) );
        userAddInfo.setTotalRunPhotoLikesCount( PhotoLikeDbHelper.get(context).getPhotoLikesCount(Track.TrackTypes.RUN_TRACK_TYPE, userAddInfo.getTotalRunPhotoLikesCount()) );
        userAddInfo.setTotalBikePhotoLikesCount( PhotoLikeDbHelper.get(context).getPhotoLikesCount(Track.TrackTypes.BIKE_TRACK_TYPE, userAddInfo.getTotalBikePhotoLikesCount()) );
        userAddInfo.setTotalSkiPhotoLikesCount( PhotoLikeDbHelper.get(context).getPhotoLikesCount(Track.TrackTypes.SKI_TRACK_TYPE, userAddInfo.getTotalSkiPhotoLikesCount()) );
        userAddInfo.setTotalCarPhotoLikesCount( PhotoLikeDbHelper.get(context).getPhotoLikesCount(Track.TrackTypes.CAR_TRACK_TYPE, userAddInfo.getTotalCarPhotoLikesCount()) );
        userAddInfo.setTotalTrainPhotoLikesCount( PhotoLikeDbHelper.get(context).getPhotoLikesCount(Track.TrackTypes.TRAIN_TRACK_TYPE, userAddInfo.getTotalTrainPhotoLikesCount()) );
        userAddInfo.setTotalOtherPhotoLikesCount( PhotoLikeDbHelper.get(context).getPhotoLikesCount(Track.TrackTypes.OTHER_TRACK_TYPE, userAddInfo.getTotalOtherPhotoLikesCount()) );
        // Unlike the other totals, the friends count is not given its stored value; 0L is passed
        // instead.
        userAddInfo.setTotalFriendsCount( FriendDbHelper.get(context).getFriendsCount(0L) );
        // Refreshes the pro flag, installer and app version in the same record before the save.
        UserAddInfoHelper.updateApplicationInfo(userAddInfo, context);
        user.setAddInfo(userAddInfo);
        UserDbHelper.get(context).update(user);
    }

}
