/*
 * Reads, shows and replaces a user's avatar picture. Reading follows the user's avatar to its blob
 * bytes and falls back to a bundled default icon. The name-with-avatar view pairs that bitmap with
 * the full or account name and opens the user info screen on tap. Replacing accepts a bitmap, or a
 * content URI that is resolved to a file and decoded first. It shrinks the image to a fixed width,
 * stores the bytes in a blob row linked to an avatar row, then tells the current-user holder to
 * reload and upload the avatar.
 */
package valnovex.phototracker.others;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;

import valnovex.phototracker.R;
import valnovex.phototracker.activity.UserInfoActivity;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.blobs.BlobDbHelper;
import valnovex.phototracker.database.user_avatars.UserAvatarDbHelper;
import valnovex.phototracker.database.users.UserDbHelper;
import valnovex.phototracker.model.Blob;
import valnovex.phototracker.model.User;
import valnovex.phototracker.model.UserAvatar;
import valnovex.phototracker.utils.BitmapUtils;
import valnovex.phototracker.utils.FileUtils;
import valnovex.phototracker.utils.MessageUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class UserAvatarHelper {

    /**
     * Target width in pixels for stored avatars; the height follows the source aspect ratio.
     */
    private static final int AVATAR_PHOTO_SIZE = 200;

    /**
     * A null at any level (user, avatar, blob or data) selects the default mipmap icon instead of
     * the stored bytes.
     */
    public static Bitmap getAvatarImage(final User user, final Context context) {
        if( !Utils.isNull(user) && !Utils.isNull(user.getUserAvatar()) && !Utils.isNull(user.getUserAvatar().getBlob()) && !Utils.isNull(user.getUserAvatar().getBlob().getData()) ) {
            return BitmapUtils.getBitmap(user.getUserAvatar().getBlob().getData());
        }
        return BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_avatar);
    }

    public static View getAvatarWithNameView(final User user, LayoutInflater layoutInflater, final Activity activity) {
        if( Utils.isNull(user) || Utils.isNull(layoutInflater) || Utils.isNull(activity) ) {
            return null;
        }

        View view = layoutInflater.inflate(R.layout.user_with_avatar, null);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUserInfo(user, activity);
            }
        });
        CircleImageView avatarImageView = (CircleImageView) view.findViewById(R.id.avatar_image_view);

        // Called before getAvatarImage so that whatever it loads into the user object is in place
        // when the avatar is read from it.
        UserDbHelper.get(activity).readAdditionalInfo(user);
        Bitmap bitmap = getAvatarImage(user, activity);
        avatarImageView.setImageBitmap(BitmapUtils.createCopyBitmap(bitmap));

        TextView userName = (TextView) view.findViewById(R.id.username_text_view);
        // Shows the full name when coalesce picks it, otherwise the account name.
        userName.setText(StringUtils.coalesce(user.getFullName(), user.getName()));

        return view;
    }

    public static void showUserInfo(final User user, final Activity activity) {
        if( Utils.isNull(user) || Utils.isNull(activity) ) {
            return;
        }
        Intent intent = UserInfoActivity.newIntent(user, activity);
        activity.startActivity(intent);
    }

    /**
     * Returns early on a null bitmap, user or context; activity is not checked here and is only
     * passed on to the upload call.
     */
    public static void updateUserAvatarPicture(final Bitmap bitmap, final User user, final Context context, Activity activity) {
        if( Utils.isNull(bitmap) || Utils.isNull(user) || Utils.isNull(context) ) {
            return;
        }

        // Keeps the aspect ratio at the fixed width: an 800x600 source gives factor 4.0 and a
        // 200x150 result, while a 100x50 source gives factor 0.5 and is enlarged to 200x100.
        double factor = (double)bitmap.getWidth() / AVATAR_PHOTO_SIZE;
        Bitmap resultBitmap = Bitmap.createScaledBitmap(bitmap, AVATAR_PHOTO_SIZE, (int)((double)bitmap.getHeight() / factor), true);
        // createScaledBitmap can return the same object when no resize is needed, so the source is
        // recycled only when a new bitmap was made; after that the caller's bitmap can no longer
        // be drawn.
        if( resultBitmap != bitmap ) {
            bitmap.recycle();
        }

        byte[] blobData = BitmapUtils.getByteArray(resultBitmap);
        // If encoding yields no bytes, nothing is written to the database and no reload or upload
        // happens.
        if( Utils.isNull(blobData) ) {
            return;
        }

        UserAvatar userAvatar = user.getUserAvatar();
        // A user with no avatar gets a new one keyed by its UUID; if the table has no row for that
        // UUID, one is inserted after a delete of the same key, otherwise the existing row is
        // updated.
        if( Utils.isNull(userAvatar) ) {
            userAvatar = new UserAvatar(user.getUUID());
            if( Utils.isNull(UserAvatarDbHelper.get(context).getUserAvatar(userAvatar.getUserUUID())) ) {
                UserAvatarDbHelper.get(context).delete(userAvatar);
                UserAvatarDbHelper.get(context).insert(userAvatar);
            } else {
                UserAvatarDbHelper.get(context).update(userAvatar);
            }
        }

        Blob blob = userAvatar.getBlob();
        // A blob with no UUID counts as absent: a new blob row is created the same
        // delete-then-insert way, and the update below fills it with the bytes.
        if( Utils.isNull(blob) || Utils.isNull(blob.getUUID()) ) {
            blob = Blob.createNewInstance();
            BlobDbHelper.get(context).delete(blob);
            BlobDbHelper.get(context).insert(blob);
        }
        blob.setData(blobData);
        BlobDbHelper.get(context).update(blob);

        // The avatar row is saved after the blob so that it points at a blob row that already
        // holds the data.
        userAvatar.setBlob(blob);
        UserAvatarDbHelper.get(context).update(userAvatar);

        // The holder is marked for reload before the upload starts, so the upload follows the rows
        // just written.
        CurrentUser.get(context).forceToReload();
        CurrentUser.get(context).uploadCurrentUserAvatar(context, activity);
    }

    /**
     * A blank resolved path ends silently. A read failure shows an error box with the exception
     * message and stops before any database change.
     */
    public static void updateUserAvatarPicture(Uri uri, final User user, final Context context, Activity activity) {
        String srcFullName = FileUtils.getPathFromUri(context, uri);
        if( StringUtils.isNullOrBlank(srcFullName) ) {
            return;
        }
        File file = new File(srcFullName);
        Bitmap bitmap;
        try {
            // Reads at original quality; shrinking happens in the bitmap overload.
            bitmap = BitmapUtils.readBitmap(file, BitmapUtils.BitmapQuality.ORIGINAL);
        } catch (IOException ex) {
            MessageUtils.showMessageBox("Change avatar error", ex.getMessage(), context);
            return;
        }

        updateUserAvatarPicture(bitmap, user, context, activity);
    }

}
