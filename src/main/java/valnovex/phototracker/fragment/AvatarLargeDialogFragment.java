/*
 * Dialog that shows one user's avatar at large size. The user is looked up by the UUID argument in
 * onCreate. When that user is the signed-in one, the avatar and edit buttons open a single-image
 * document picker. The picked Uri comes back through onActivityResult, goes to UserAvatarHelper,
 * and the image is redrawn. For any other user, tapping the avatar just dismisses the dialog.
 */
package valnovex.phototracker.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.FragmentActivity;

import java.util.UUID;

import valnovex.phototracker.R;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.users.UserDbHelper;
import valnovex.phototracker.model.User;
import valnovex.phototracker.others.UserAvatarHelper;
import valnovex.phototracker.utils.BaseDialogFragment;
import valnovex.phototracker.utils.BitmapUtils;
import valnovex.phototracker.utils.MessageUtils;
import valnovex.phototracker.utils.Utils;

public class AvatarLargeDialogFragment extends BaseDialogFragment {

    /**
     * Bundle key for the user's UUID, written by newInstance and read in onCreate.
     */
    public static final String EXTRA_USER_UUID = "AvatarLargeDialogFragment.userUUID";

    /**
     * Request code for the image picker, matched in onActivityResult to tell its result apart from
     * others.
     */
    public static final int REQUEST_CODE_UPLOAD_NEW_AVATAR = 50;

    private ImageButton mAvatarButton;
    private ImageButton mEditButton;
    private ImageButton mCloseButton;

    /**
     * Null when no UUID was passed or no user matched it. Every reader checks for null first.
     */
    private User mUser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mUser = null;
        Bundle args = getArguments();
        // getArguments() must not be null, so the fragment has to be created through newInstance.
        UUID userUUID = (UUID) args.getSerializable(EXTRA_USER_UUID);
        if (!Utils.isNull(userUUID)) {
            mUser = UserDbHelper.get(getContext()).getUserById(userUUID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_avatar_large, container, false);

        mAvatarButton = view.findViewById(R.id.avatar_button);
        mAvatarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isCurrentUserMode()) {
                    changeAvatar();
                } else {
                    dismiss();
                }
            }
        });

        mEditButton = view.findViewById(R.id.edit_button);
        // Visibility is set once, when the view is created.
        mEditButton.setVisibility(isCurrentUserMode() ? View.VISIBLE : View.GONE);
        mEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeAvatar();
            }
        });

        mCloseButton = view.findViewById(R.id.close_button);
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        updateUserAvatarUI();

        return view;
    }

    private void changeAvatar() {

        // Repeats the ownership check, so only the signed-in user's own avatar can ever be
        // replaced.
        if (!isCurrentUserMode())
            return;

        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                // Asks for one openable image. If no app can handle the intent, a message box is
                // shown instead of starting an activity.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                intent.setType("image/*");
                if (!Utils.isNull(intent.resolveActivity(activity.getPackageManager()))) {
                    activity.startActivityForResult(intent, REQUEST_CODE_UPLOAD_NEW_AVATAR);
                } else {
                    MessageUtils.showMessageBox(R.string.no_file_explorer_title, R.string.no_file_explorer_message,
                            R.mipmap.ic_attach, activity);
                }
            }
        });
    }

    public static AvatarLargeDialogFragment newInstance(UUID userUUID) {
        Bundle args = new Bundle();

        AvatarLargeDialogFragment fragment = new AvatarLargeDialogFragment();
        args.putSerializable(EXTRA_USER_UUID, userUUID);
        fragment.setArguments(args);

        return fragment;
    }

    private void updateUserAvatarPicture(Uri fileUri) {

        if (!isCurrentUserMode())
            return;

        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                // After the helper runs, the avatar is redrawn from mUser's stored bitmap.
                UserAvatarHelper.updateUserAvatarPicture(fileUri, mUser, getContext(), activity);
                updateUserAvatarUI();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled or failed picks are ignored for every request code.
        if (resultCode != Activity.RESULT_OK)
            return;

        switch (requestCode) {
            case REQUEST_CODE_UPLOAD_NEW_AVATAR:
                // A result with no data, or a user who is no longer the owner, stops here before
                // setActivityResultOK is called.
                if (Utils.isNull(data) || !isCurrentUserMode())
                    return;

                updateUserAvatarPicture(data.getData());
                setActivityResultOK();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void updateUserAvatarUI() {
        // Falls back to the ic_avatar resource when there is no user or when the stored avatar
        // yields a null bitmap.
        Bitmap bitmap = Utils.isNull(mUser) ? null : BitmapUtils.getBitmap(mUser.getAvatarBitmap());
        if (!Utils.isNull(bitmap)) {
            mAvatarButton.setImageBitmap(bitmap);
        } else {
            mAvatarButton.setImageResource(R.mipmap.ic_avatar);
        }
    }

    /**
     * True only when both users exist and their UUIDs are equal. It is false if either one is
     * null.
     */
    private boolean isCurrentUserMode() {
        User currentUser = CurrentUser.get(getContext()).getCurrentUser();
        return (!Utils.isNull(mUser) && !Utils.isNull(currentUser) && mUser.getUUID().equals(currentUser.getUUID()));
    }
}
