/*
 * Keeps one process-wide cache of the signed-in user and that user's avatar bitmap. The user is
 * looked up in the local user database by the access token stored in Settings. getCurrentUser
 * reloads lazily whenever the cached user has been cleared, so saving, logging off and
 * forceToReload only clear the cache or change the token, and the next read picks up the change.
 * The upload methods read the current user and pass it to background operations.
 */
package valnovex.phototracker.database;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import java.util.UUID;

import valnovex.phototracker.Settings;
import valnovex.phototracker.backend.OnUserOperationCompleted;
import valnovex.phototracker.backend.UserAvatarOperation;
import valnovex.phototracker.backend.UserOperation;
import valnovex.phototracker.database.users.UserDbHelper;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.BitmapUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class CurrentUser {
    private Context mContext = null;

    /**
     * Created on the first call to get and returned to every later caller.
     */
    private static CurrentUser mCurrentUser = null;

    private User mUser = null;
    private Bitmap mUserAvatarBitmap = null;

    public static CurrentUser get(Context context) {
        if( mCurrentUser == null ) {
            mCurrentUser = new CurrentUser(context);
        }

        return mCurrentUser;
    }

    private CurrentUser(Context context) {
        // Keeps the application context rather than the caller's, because this instance lives as
        // long as the process.
        mContext = context.getApplicationContext();
    }

    private User getUser() {
        return mUser;
    }
    private Bitmap getUserAvatarBitmap() {
        return mUserAvatarBitmap;
    }
    private void readAvatarBitmap() {
        if( Utils.isNull(getUser()))
            return;

        setUserAvatarBitmap(BitmapUtils.getBitmap(getUser().getAvatarBitmap()));
    }

    private void setUser(User user) {
        mUser = user;
        // Clearing the bitmap here means an avatar can never stay attached to a different user.
        setUserAvatarBitmap(null);
    }
    private void setUserAvatarBitmap(Bitmap value) {
        mUserAvatarBitmap = value;
    }

    public void forceToReload() {
        setUser(null);
        setUserAvatarBitmap(null);
    }

    public User getCurrentUser()
    {
        // A cached user is returned without reading the token again, so a token changed elsewhere
        // is only seen after the cache is cleared.
        if( !Utils.isNull( getUser() ))
            return getUser();

        setUser(null);

        String token = Settings.get(mContext).getPhotoTrackerAccessToken();
        if( !StringUtils.isNullOrBlank(token)) {
            // UUID.fromString throws IllegalArgumentException if the stored token is not in UUID
            // form.
            setUser(UserDbHelper.get(mContext).getUserByAccessToken(UUID.fromString(token)));
            readAvatarBitmap();
        }

        return getUser();
    }

    public Bitmap getCurrentUserAvatarBitmap()
    {
        if( Utils.isNull(getUser())) {
            // checking if token is changed from external sources
            String token = Settings.get(mContext).getPhotoTrackerAccessToken();
            if( !StringUtils.isNullOrBlank(token)) {
                setUser(UserDbHelper.get(mContext).getUserByAccessToken(UUID.fromString(token)));
            }
        }

        if( Utils.isNull(getUser())) {
            return null;
        }
        // The avatar is decoded again on every call, even when a bitmap is already cached.
        readAvatarBitmap();
        return getUserAvatarBitmap();
    }

    public void logOffUser()
    {
        Settings.get(mContext).setPhotoTrackerAccessToken(StringUtils.EMPTY_STRING);
        // Only the user is cleared, not the bitmap; the avatar getter still returns null, because
        // the token is now blank and the user stays null.
        mUser = null;
    }

    public void saveCurrentUser(User user)
    {
        setUser(null);
        if( !Utils.isNull(user)) {
            // With no row for this token, any existing row for the user is deleted before
            // inserting; otherwise the row is updated in place.
            if( Utils.isNull(UserDbHelper.get(mContext).getUserByAccessToken(user.getAccessToken())))
            {
                UserDbHelper.get(mContext).delete(user);
                UserDbHelper.get(mContext).insert(user);
            }else     UserDbHelper.get(mContext).update(user);
            // Stored as a string so getCurrentUser can parse it back into a UUID.
            Settings.get(mContext).setPhotoTrackerAccessToken( user.getAccessToken().toString() );
        }else Settings.get(mContext).setPhotoTrackerAccessToken( StringUtils.EMPTY_STRING );

        // Reloads the cache from the database at once, so later reads see the saved row.
        getCurrentUser();
    }

    public void uploadCurrentUser() {
        User user = getCurrentUser();
        if( !Utils.isNull(user) ) {
            UserOperation task = new UserOperation(user, mContext, null, new OnUserOperationCompleted() {

                @Override
                public void onTaskCompleted(User user) {
                    // The current user is checked again because it may have logged off while the
                    // operation ran.
                    if (!Utils.isNull(getCurrentUser()) && !Utils.isNull(user)) {
                        getCurrentUser().setShowAdds(user.getShowAdds());
                        saveCurrentUser(getCurrentUser());
                        // Clears the cache after saving, so the next read comes from the database.
                        forceToReload();
                    }
                }

                @Override
                public void onTaskFailed(String error) {

                }
            });
            task.change();
        }
    }

    public void uploadCurrentUserAvatar( Context context, Activity parentActivity) {
        User user = getCurrentUser();
        if( !Utils.isNull(user) ) {
            // Uses the context passed in, not the stored application context; both callbacks are
            // empty, so nothing local changes when the operation finishes.
            UserAvatarOperation task = new UserAvatarOperation(user.getUserAvatar(), false, context, parentActivity, new OnUserOperationCompleted() {

                @Override
                public void onTaskCompleted(User user) {
                }

                @Override
                public void onTaskFailed(String error) {

                }
            });
            task.change();
        }
    }
}
