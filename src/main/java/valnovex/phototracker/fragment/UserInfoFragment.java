/*
 * Shows one user's profile (avatar, names, e-mail, join date, linked photo clouds and per-activity
 * track statistics) and lets the signed-in user edit their own. The user is found by the UUID in
 * the fragment arguments, read from the local database into mUser, and fetched through
 * UserHelper.getUser when it is not stored locally or on pull-to-refresh. Whether the profile is
 * the signed-in user's own, and whether it belongs to a friend, decides which rows, menu items and
 * buttons appear. Cloud-linking flows start other screens and come back through onActivityResult,
 * which stores the credential, saves and uploads the user, then calls updateUI.
 */
package valnovex.phototracker.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;
import java.util.UUID;

import valnovex.phototracker.R;
import valnovex.phototracker.ReportViolationHelper;
import valnovex.phototracker.RequestCodes;
import valnovex.phototracker.Settings;
import valnovex.phototracker.TravelTrackerApplication;
import valnovex.phototracker.activity.ChangePasswordActivity;
import valnovex.phototracker.activity.HiddenOnlineUsersListActivity;
import valnovex.phototracker.activity.HiddenTracksListActivity;
import valnovex.phototracker.activity.MessageListActivity;
import valnovex.phototracker.activity.TrackListActivity;
import valnovex.phototracker.backend.OnFriendOperationCompleted;
import valnovex.phototracker.backend.OnUserOperationCompleted;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.database.friends.FriendDbHelper;
import valnovex.phototracker.database.messages.MessageDbHelper;
import valnovex.phototracker.database.users.UserDbHelper;
import valnovex.phototracker.flickr.FlickrRunAuthHelper;
import valnovex.phototracker.googlephotos.GooglePhotosAuthTokenTask;
import valnovex.phototracker.googlephotos.GooglePhotosRunAuthHelper;
import valnovex.phototracker.mailru.MailRURunAuthHelper;
import valnovex.phototracker.model.User;
import valnovex.phototracker.model.UserAddInfo;
import valnovex.phototracker.others.GooglePhotosDialogHelper;
import valnovex.phototracker.others.SwipeRefreshLayoutHelper;
import valnovex.phototracker.others.UserHelper;
import valnovex.phototracker.others.UserHelperUI;
import valnovex.phototracker.utils.BaseFragment;
import valnovex.phototracker.utils.BitmapUtils;
import valnovex.phototracker.utils.DateUtils;
import valnovex.phototracker.utils.MessageUtils;
import valnovex.phototracker.utils.MetricsUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.ToastUtils;
import valnovex.phototracker.utils.TrackUtils;
import valnovex.phototracker.utils.UIUtils;
import valnovex.phototracker.utils.Utils;
import valnovex.phototracker.vk.VKRunAuth;

public class UserInfoFragment extends BaseFragment {

    /**
     * Argument key for the UUID of the user to show. newInstance writes it and getArgumentUserUUID
     * reads it back.
     */
    public static final String EXTRA_USER_UUID                = "UserInfoFragment.userUUID";
    /**
     * Extra placed in the result intent when the signed-in user deletes their own account. It
     * carries that account's UUID.
     */
    public static final String EXTRA_USER_UUID_TO_REMOVE      = "UserInfoFragment.userUUID.toRemove";

    /**
     * Request codes for dialogs that report back to this fragment as their target. The avatar
     * dialog's result only triggers an avatar redraw. The cloud-type dialog's result carries the
     * chosen type under the "PhotoCloudType" extra. These values share one switch with the other
     * codes handled in onActivityResult.
     */
    private static final int REQUEST_CODE_AVATAR_CHANGE       = 1;
    private static final int REQUEST_PHOTO_CLOUD_TYPE         = 2;

    private SwipeRefreshLayout swipe_refresh_layout;
    private ViewGroup user_not_found_frame;
    private ViewGroup scroll_sub_frame;
    private TextView title_text_view;
    private ImageButton private_messages_button;
    private TextView private_messages_counter_text_view;

    private CircleImageView avatar_image_view;
    private ImageView google_image_view;
    private ImageView has_flickr_image_view;
    private ImageView has_vk_image_view;
    private ImageView has_google_photos_image_view;
    private ImageView has_mailru_image_view;
    private RelativeLayout name_frame;
    private TextView name_text;
    private ImageButton name_edit_button;
    private RelativeLayout email_frame;
    private TextView email_text;
    private RelativeLayout create_time_stamp_frame;
    private RelativeLayout create_time_stamp_stub_frame;
    private TextView create_time_stamp_text;
    private TextView full_name_text;
    private ImageButton full_name_edit_button;
    private RelativeLayout password_frame;
    private TextView password_text;
    private ImageButton password_edit_button;
    private ViewGroup photo_cloud_frame;
    private ViewGroup photo_cloud_change_frame;
    private ImageView select_photo_cloud_button;
    private TextView select_photo_cloud_title;
    private ViewGroup photo_cloud_settings_frame;
    private ViewGroup google_photos_additional_info_frame;
    private TextView google_photos_additional_info_link_text_view;
    private TextView cloud_configured_textview;
    private TextView cloud_not_configured_textview;
    private TextView distance_metrics_text;
    private ViewGroup total_count_frame;
    private TextView total_count_text;
    private ViewGroup total_distance_frame;
    private TextView total_distance_text;
    private TextView total_likes_text;
    private TextView total_photo_likes_text;
    private TextView walk_count_text;
    private TextView walk_distance_text;
    private TextView walk_likes_text;
    private TextView walk_photo_likes_text;
    private TextView run_count_text;
    private TextView run_distance_text;
    private TextView run_likes_text;
    private TextView run_photo_likes_text;
    private TextView bike_count_text;
    private TextView bike_distance_text;
    private TextView bike_likes_text;
    private TextView bike_photo_likes_text;
    private TextView ski_count_text;
    private TextView ski_distance_text;
    private TextView ski_likes_text;
    private TextView ski_photo_likes_text;
    private TextView car_count_text;
    private TextView car_distance_text;
    private TextView car_likes_text;
    private TextView car_photo_likes_text;
    private TextView train_count_text;
    private TextView train_distance_text;
    private TextView train_likes_text;
    private TextView train_photo_likes_text;
    private TextView other_count_text;
    private TextView other_distance_text;
    private TextView other_likes_text;
    private TextView other_photo_likes_text;

    private MenuItem menu_share_user_item;
    private MenuItem menu_logoff_user_item;
    private MenuItem menu_delete_current_user;
    private MenuItem menu_add_friend;
    private MenuItem menu_hidden_online_users;
    private MenuItem menu_hidden_tracks;
    private MenuItem menu_delete_friend;
    private MenuItem menu_report_user_item;

    /**
     * Set when the avatar is tapped, so that an upload result arriving in this fragment's
     * onActivityResult can be forwarded to the dialog. It stays null until then.
     */
    private AvatarLargeDialogFragment mAvatarLargeDialogFragment;
    /**
     * The displayed user, reread from the local database by reloadUser. It is null when the
     * argument UUID is missing or the user is not stored locally yet, and every drawing method
     * checks for that state.
     */
    private User mUser;

    /**
     * Selects which text field inputValue edits and which view it updates afterwards.
     */
    private enum ChangeTypes {LOGIN_NAME, FULL_NAME}

    private User getUser()
    {
        return mUser;
    }

    private void setUser(User user)
    {
        mUser = user;
    }

    /**
     * True only when both the shown user and the signed-in user exist and their UUIDs match. A
     * null on either side counts as another user's profile, so edit rows and own-account menu
     * items stay hidden.
     */
    private boolean isCurrentUserMode()
    {
        User currentUser = CurrentUser.get(getContext()).getCurrentUser();
        if ( Utils.isNull(getUser()) || Utils.isNull(currentUser) )
            return false;
        return getUser().getUUID().equals(currentUser.getUUID());
    }

    /**
     * A non-blank Google id marks an account that signs in through Google. onCreateView hides the
     * e-mail and password rows for such accounts.
     */
    private boolean isUserGoogleAccount()
    {
        if ( Utils.isNull(getUser()) )
            return false;
        return !StringUtils.isNullOrBlank(getUser().getGoogleId());
    }

    /**
     * Loads the signed-in user's friend list from the local database and checks whether mUser is
     * in it. updateControlsUI runs this on a worker thread, while the messages button calls it on
     * the UI thread at tap time.
     */
    private boolean isUserIsFriendOfCurrentUser()
    {
        FriendDbHelper friendDbHelper = FriendDbHelper.get(getContext());
        List<User> friendUsers = friendDbHelper.getFriendUsers(true, Settings.SortModes.SORT_TIMESTAMP);
        return User.isExist(friendUsers, getUser());
    }

    /**
     * Redraws the cloud section from mUser. The section is visible only on the own profile, and
     * the selector shows the chosen cloud's icon and title. Both status labels are hidden first,
     * so a null user, or a type the switch does not list, leaves neither label visible.
     */
    private void updatePhotoCloudTypeControlsUI()
    {
        photo_cloud_frame.setVisibility(isCurrentUserMode() ? View.VISIBLE : View.GONE);
        select_photo_cloud_button.setImageResource(UserHelperUI.getPhotoCloudTypeImage(getUser()));
        select_photo_cloud_title.setText(UserHelperUI.getPhotoCloudTypeTitleResId(getUser()));
        cloud_configured_textview.setVisibility(View.GONE);
        cloud_not_configured_textview.setVisibility(View.GONE);

        // The icon and title above are set even when the user is null. Everything below reads user
        // fields and needs a loaded user.
        if (  Utils.isNull(getUser()) )
            return;

        // Each linked-service badge is shown only when its access flag is present and true. A null
        // flag counts as not linked and hides the badge.
        has_flickr_image_view.setVisibility((!Utils.isNull(getUser().getHasFlickrAccess())) && getUser().getHasFlickrAccess() ? View.VISIBLE : View.GONE);
        has_vk_image_view.setVisibility((!Utils.isNull(getUser().getHasVKAccess())) && getUser().getHasVKAccess() ? View.VISIBLE : View.GONE);
        has_google_photos_image_view.setVisibility((!Utils.isNull(getUser().getHasGooglePhotosAccess())) && getUser().getHasGooglePhotosAccess() ? View.VISIBLE : View.GONE);
        has_mailru_image_view.setVisibility((!Utils.isNull(getUser().getHasMailRUAccess())) && getUser().getHasMailRUAccess() ? View.VISIBLE : View.GONE);

        // Hidden by default. Only the Google Photos branch below shows the extra info link.
        google_photos_additional_info_frame.setVisibility(View.GONE);
        // A cloud counts as configured when its stored credential is non-blank: the Flickr access
        // token, the VK access token, the Google Photos refresh token or the MailRU refresh token.
        // NONE always shows the not-configured label.
        switch (getUser().getPhotoCloudType())
        {
            case NONE:
                cloud_not_configured_textview.setVisibility(View.VISIBLE);
                break;
            case FLICKR:
                updatePhotoCloudTypeTextViewUI(!StringUtils.isNullOrBlank(getUser().getFlickrAccessToken()));
                break;
            case VK:
                updatePhotoCloudTypeTextViewUI(!StringUtils.isNullOrBlank(UserHelper.getVKAccessToken(getUser())));
                break;
            case GOOGLE_PHOTOS:
                updatePhotoCloudTypeTextViewUI(!StringUtils.isNullOrBlank(UserHelper.getGooglePhotosRefreshToken(getUser())));
                google_photos_additional_info_frame.setVisibility(View.VISIBLE);
                break;
            case MAIL_RU:
                updatePhotoCloudTypeTextViewUI(!StringUtils.isNullOrBlank(getUser().getMailRURefreshToken()));
                break;
        }
    }

    /**
     * Shows exactly one of the two status labels: configured when the flag is true, not configured
     * otherwise.
     */
    private void updatePhotoCloudTypeTextViewUI(boolean configured)
    {
        cloud_configured_textview.setVisibility(configured ? View.VISIBLE : View.GONE);
        cloud_not_configured_textview.setVisibility(configured ? View.GONE : View.VISIBLE);
    }

    /**
     * Badge text for the unread counter. Zero gives an empty string, and any other count is padded
     * around a plus sign, so 5 becomes " +5 ".
     */
    private String getBadgeHolderString(long count)
    {
        if ( count == 0 )
            return StringUtils.EMPTY_STRING;
        else
            return " +" + String.valueOf(count) + " ";
    }

    /**
     * Counts new messages for the shown user in the local database. The badge view is gone, not
     * just blank, when the count is zero.
     */
    private void updatePrivateMessagesCounterUI()
    {
        MessageDbHelper messageDbHelper = MessageDbHelper.get(getContext());
        long newMessagesCount = messageDbHelper.getNewMessagesCount(mUser, 0L);

        private_messages_counter_text_view.setText(getBadgeHolderString(newMessagesCount));
        private_messages_counter_text_view.setVisibility(newMessagesCount > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Fills every profile field from mUser on the UI thread once an activity is available. It
     * first switches to the user-not-found layout and moves to the details layout only after the
     * null check, so a missing user leaves the placeholder showing and skips every field below. It
     * ends with updateControlsUI, which may hide the messages button again for users who are not
     * friends.
     */
    private void updateUserInfo()
    {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UIUtils.setVisibility(scroll_sub_frame, false);
                        UIUtils.setVisibility(user_not_found_frame, true);
                        UIUtils.setVisibility(private_messages_button, false);

                        if ( Utils.isNull(getUser()) )
                            return;

                        UIUtils.setVisibility(scroll_sub_frame, true);
                        UIUtils.setVisibility(user_not_found_frame, false);
                        UIUtils.setVisibility(private_messages_button, true);

                        updateAvatarUI();
                        // The Google badge appears whenever a Google id is stored, on any user's
                        // profile.
                        google_image_view.setVisibility(StringUtils.isNullOrBlank(getUser().getGoogleId()) ? View.GONE : View.VISIBLE);
                        name_text.setText(getUser().getName());
                        email_text.setText(getUser().getEmail());
                        create_time_stamp_text.setText(DateUtils.getDateFormatted(getUser().getCreateTimeStamp()));
                        // On the own profile the raw full name is shown, so an empty value stays
                        // empty for editing. For other users an empty full name falls back to the
                        // login name, the same rule as the title.
                        full_name_text.setText(isCurrentUserMode() ? getUser().getFullName() : StringUtils.coalesce(getUser().getFullName(), getUser().getName()));
                        updatePhotoCloudTypeControlsUI();

                        // MetricsUtils picks the unit label, either the miles string or the metric
                        // one. Every distance below goes through MetricsUtils.toMiles with the
                        // same context, so the numbers match the label.
                        String stringMetrics = MetricsUtils.getStringMetrics(R.string.distance_miles, R.string.distance_metrics, getContext());
                        distance_metrics_text.setText(stringMetrics);
                        // The statistics block is optional. When the additional info is null, the
                        // counters keep whatever they showed before.
                        UserAddInfo userAddInfo = getUser().getAddInfo();
                        if ( !Utils.isNull(userAddInfo) )
                        {
                            total_count_text.setText(String.valueOf((userAddInfo.getTotalTracksCount())));
                            // longValue drops the fraction, so a converted total of 12.9 is shown
                            // as 12. The same truncation applies to each per-activity distance
                            // below.
                            total_distance_text.setText(String.valueOf((MetricsUtils.toMiles(userAddInfo.getTotalDistance(), getContext()).longValue())));
                            total_likes_text.setText(String.valueOf((userAddInfo.getTotalLikesCount())));
                            total_photo_likes_text.setText(String.valueOf((userAddInfo.getTotalPhotoLikesCount())));

                            walk_count_text.setText(String.valueOf((userAddInfo.getTotalWalkCount())));
                            walk_distance_text.setText(String.valueOf((MetricsUtils.toMiles(userAddInfo.getTotalWalkDistance(), getContext()).longValue())));
                            walk_likes_text.setText(String.valueOf((userAddInfo.getTotalWalkLikesCount())));
                            walk_photo_likes_text.setText(String.valueOf((userAddInfo.getTotalWalkPhotoLikesCount())));

                            run_count_text.setText(String.valueOf((userAddInfo.getTotalRunCount())));
                            run_distance_text.setText(String.valueOf((MetricsUtils.toMiles(userAddInfo.getTotalRunDistance(), getContext()).longValue())));
                            run_likes_text.setText(String.valueOf((userAddInfo.getTotalRunLikesCount())));
                            run_photo_likes_text.setText(String.valueOf((userAddInfo.getTotalRunPhotoLikesCount())));

                            bike_count_text.setText(String.valueOf((userAddInfo.getTotalBikeCount())));
                            bike_distance_text.setText(String.valueOf((MetricsUtils.toMiles(userAddInfo.getTotalBikeDistance(), getContext()).longValue())));
                            bike_likes_text.setText(String.valueOf((userAddInfo.getTotalBikeLikesCount())));
                            bike_photo_likes_text.setText(String.valueOf((userAddInfo.getTotalBikePhotoLikesCount())));

                            ski_count_text.setText(String.valueOf((userAddInfo.getTotalSkiCount())));
                            ski_distance_text.setText(String.valueOf((MetricsUtils.toMiles(userAddInfo.getTotalSkiDistance(), getContext()).longValue())));
                            ski_likes_text.setText(String.valueOf((userAddInfo.getTotalSkiLikesCount())));
                            ski_photo_likes_text.setText(String.valueOf((userAddInfo.getTotalSkiPhotoLikesCount())));

                            car_count_text.setText(String.valueOf((userAddInfo.getTotalCarCount())));
                            car_distance_text.setText(String.valueOf((MetricsUtils.toMiles(userAddInfo.getTotalCarDistance(), getContext()).longValue())));
                            car_likes_text.setText(String.valueOf((userAddInfo.getTotalCarLikesCount())));
                            car_photo_likes_text.setText(String.valueOf((userAddInfo.getTotalCarPhotoLikesCount())));

                            train_count_text.setText(String.valueOf((userAddInfo.getTotalTrainCount())));
                            train_distance_text.setText(String.valueOf((MetricsUtils.toMiles(userAddInfo.getTotalTrainDistance(), getContext()).longValue())));
                            train_likes_text.setText(String.valueOf((userAddInfo.getTotalTrainLikesCount())));
                            train_photo_likes_text.setText(String.valueOf((userAddInfo.getTotalTrainPhotoLikesCount())));

                            other_count_text.setText(String.valueOf((userAddInfo.getTotalOtherCount())));
                            other_distance_text.setText(String.valueOf((MetricsUtils.toMiles(userAddInfo.getTotalOtherDistance(), getContext()).longValue())));
                            other_likes_text.setText(String.valueOf((userAddInfo.getTotalOtherLikesCount())));
                            other_photo_likes_text.setText(String.valueOf((userAddInfo.getTotalOtherPhotoLikesCount())));
                        }
                        updateControlsUI();
                    }
                });

            }
        });
    }

    /**
     * Decides which menu items and whether the messages button are visible. The friend check reads
     * the database, so it runs together with the ownership check on a new thread, and the results
     * are applied through runOnUiThread. It is called from onCreateView, from updateUserInfo and
     * updateUI, and from onCreateOptionsMenu after the items have been looked up.
     */
    private void updateControlsUI() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Both flags are computed once on the worker thread and captured as finals. The
                // UI-thread block still reads mUser directly for its null and active checks.
                final boolean bIsUserIsFriendOfCurrentUser = isUserIsFriendOfCurrentUser();
                final boolean bIsCurrentUserMode = isCurrentUserMode();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Visibility rules: share whenever a user is loaded. Log off, delete
                        // account and the two hidden-list items appear only on the own profile.
                        // Add friend appears only for another user who is active and not yet a
                        // friend. Delete friend and private messages appear only for a friend.
                        // Report appears for any other user.
                        setVisibility(menu_share_user_item, !Utils.isNull(getUser()));
                        setVisibility(menu_logoff_user_item, !Utils.isNull(getUser()) && bIsCurrentUserMode);
                        setVisibility(menu_delete_current_user, !Utils.isNull(getUser()) && bIsCurrentUserMode);
                        // The user's active state is compared with DbSchema.ACTIVE. A null state
                        // hides add friend.
                        setVisibility(menu_add_friend, !Utils.isNull(getUser()) && !bIsCurrentUserMode && !bIsUserIsFriendOfCurrentUser && !Utils.isNull(getUser().getActive()) && getUser().getActive().equals(DbSchema.ACTIVE));
                        setVisibility(menu_hidden_online_users, !Utils.isNull(getUser()) && bIsCurrentUserMode);
                        setVisibility(menu_hidden_tracks, !Utils.isNull(getUser()) && bIsCurrentUserMode);
                        setVisibility(menu_delete_friend, !Utils.isNull(getUser()) && !bIsCurrentUserMode && bIsUserIsFriendOfCurrentUser);
                        setVisibility(private_messages_button, !Utils.isNull(getUser()) && !bIsCurrentUserMode && bIsUserIsFriendOfCurrentUser);
                        setVisibility(menu_report_user_item, !Utils.isNull(getUser()) && !bIsCurrentUserMode);
                    }
                });

            }
        }).start();
    }

    /**
     * Opens the cloud-type picker with this fragment as its target. The choice returns through
     * onActivityResult under REQUEST_PHOTO_CLOUD_TYPE.
     */
    private void changePhotoCloudType() {
        if ( Utils.isNull(getUser()) )
            return;
        PhotoCloudTypesDialogFragment dialog = new PhotoCloudTypesDialogFragment();
        dialog.setTargetFragment(this, REQUEST_PHOTO_CLOUD_TYPE);
        dialog.show(getFragmentManager(), "PhotoCloudType");
    }

    /**
     * Starts linking the currently chosen cloud; callers check mUser for null first because the
     * switch reads it directly. For NONE it opens the type picker instead. When the cloud already
     * holds a credential, a cancelable dialog asks before relinking. On OK, the signed-in user's
     * stored credentials (not mUser's) are cleared, saved and uploaded, then the provider's
     * sign-in starts. With no credential stored, sign-in starts at once.
     */
    private void configureCurrentPhotoCloud() {
        switch (getUser().getPhotoCloudType())
        {
            case NONE:
                changePhotoCloudType();
                break;
            case FLICKR:
                if ( !StringUtils.isNullOrBlank(getUser().getFlickrAccessToken()) )
                {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                    alertDialogBuilder.setCancelable(true);
                    alertDialogBuilder.setIcon(R.mipmap.ic_flickr_round);
                    alertDialogBuilder.setTitle(R.string.flickr_already_configured_title);
                    alertDialogBuilder.setMessage(getResources().getString(R.string.flickr_already_configured_message));
                    alertDialogBuilder.setPositiveButton(R.string.flickr_configure_button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Token and secret are both blanked and written to the local database
                            // before the upload, so the uploaded copy no longer holds the old
                            // Flickr pair when the new sign-in begins.
                            User user = CurrentUser.get(getContext()).getCurrentUser();
                            if ( !Utils.isNull(user) ) {
                                user.setFlickrAccessToken(StringUtils.EMPTY_STRING);
                                user.setFlickrAccessTokenSecret(StringUtils.EMPTY_STRING);
                                UserDbHelper userDbHelper = UserDbHelper.get(getContext());
                                userDbHelper.update(user);

                                CurrentUser.get(getContext()).uploadCurrentUser();

                                getAvailableActivity(new ActivityEnabledListener() {
                                    @Override
                                    public void onActivityEnabled(FragmentActivity activity) {
                                        FlickrRunAuthHelper.run(activity);
                                    }
                                });
                            }
                        }
                    });
                    // Cancel does nothing and keeps the existing link.
                    alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
                else {
                    getAvailableActivity(new ActivityEnabledListener() {
                        @Override
                        public void onActivityEnabled(FragmentActivity activity) {
                            FlickrRunAuthHelper.run(activity);
                        }
                    });
                }
                break;

            case VK:
                if ( !StringUtils.isNullOrBlank(UserHelper.getVKAccessToken(getUser())) )
                {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                    alertDialogBuilder.setCancelable(true);
                    alertDialogBuilder.setIcon(R.mipmap.ic_vk);
                    alertDialogBuilder.setTitle(R.string.vk_already_configured_title);
                    alertDialogBuilder.setMessage(getResources().getString(R.string.vk_already_configured_message));
                    alertDialogBuilder.setPositiveButton(R.string.vk_configure_button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            User user = CurrentUser.get(getContext()).getCurrentUser();
                            if ( Utils.isNull(user) )
                                return;
                            // VK is saved through CurrentUser.saveCurrentUser, whereas the Flickr
                            // and MailRU branches write through UserDbHelper.update.
                            UserHelper.setVKAccessToken(user, StringUtils.EMPTY_STRING);

                            CurrentUser.get(getContext()).saveCurrentUser(user);
                            CurrentUser.get(getContext()).uploadCurrentUser();

                            // The sign-in outcome arrives through the callback registered in
                            // initVKAuth, not through onActivityResult.
                            VKRunAuth.get().launch();
                        }
                    });
                    alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
                else {
                    VKRunAuth.get().launch();
                }
                break;
            case GOOGLE_PHOTOS:
                // For Google Photos the confirmation is handled by GooglePhotosDialogHelper, which
                // receives mUser. Sign-in starts only from its onCompleted callback.
                GooglePhotosDialogHelper.showConfirmDialog(getUser(), getContext(), new GooglePhotosDialogHelper.OnFinished() {
                    @Override
                    public void onCompleted() {
                        getAvailableActivity(new ActivityEnabledListener() {
                            @Override
                            public void onActivityEnabled(FragmentActivity activity) {
                                GooglePhotosRunAuthHelper.run(activity);
                            }
                        });
                    }
                });
                break;

            case MAIL_RU:
                if ( !StringUtils.isNullOrBlank(getUser().getMailRURefreshToken()) )
                {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                    alertDialogBuilder.setCancelable(true);
                    alertDialogBuilder.setIcon(R.mipmap.ic_mailru);
                    alertDialogBuilder.setTitle(R.string.mailru_already_configured_title);
                    alertDialogBuilder.setMessage(getResources().getString(R.string.mailru_already_configured_message));
                    alertDialogBuilder.setPositiveButton(R.string.mailru_configure_button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            User user = CurrentUser.get(getContext()).getCurrentUser();
                            if ( !Utils.isNull(user) )
                            {
                                // The refresh token and the MailRU uid are blanked together. These
                                // are the same pair that the 200 branch of onActivityResult
                                // stores.
                                user.setMailRURefreshToken(StringUtils.EMPTY_STRING);
                                user.setMailRUUid(StringUtils.EMPTY_STRING);

                                UserDbHelper userDbHelper = UserDbHelper.get(getContext());
                                userDbHelper.update(user);

                                CurrentUser.get(getContext()).uploadCurrentUser();

                                getAvailableActivity(new ActivityEnabledListener() {
                                    @Override
                                    public void onActivityEnabled(FragmentActivity activity) {
                                        MailRURunAuthHelper.run(activity);
                                    }
                                });
                            }
                        }
                    });
                    alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
                else
                {
                    getAvailableActivity(new ActivityEnabledListener() {
                        @Override
                        public void onActivityEnabled(FragmentActivity activity) {
                            MailRURunAuthHelper.run(activity);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Rereads the shown user from the local database by the argument UUID and replaces mUser. It
     * runs before each full redraw, so rows written elsewhere show up.
     */
    private void reloadUser()
    {
        UserDbHelper userDbHelper = UserDbHelper.get(getContext());
        User user = userDbHelper.getUserById(getArgumentUserUUID());
        setUser(user);
    }

    /**
     * Returns the UUID stored by newInstance. It returns null when there are no arguments or the
     * key is absent, and callers treat null as "no user to show".
     */
    private UUID getArgumentUserUUID() {
        if( Utils.isNull(getArguments()) ) {
            return null;
        }
        UUID userUUID = (UUID) getArguments().getSerializable(EXTRA_USER_UUID);

        if ( Utils.isNull(userUUID) ) {
            return null;
        }

        return userUUID;
    }

    /**
     * Opens the shown user's track list. Both the total count row and the total distance row are
     * wired to it.
     */
    private void showUserFeed()
    {
        if ( Utils.isNull(getUser()) )
            return;
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                activity.startActivity(TrackListActivity.newIntent(getUser(), getContext()));
            }
        });
    }

    /**
     * Edits the login name or full name of the own profile through a text dialog prefilled with
     * the current value; other users' profiles return at once. On OK the value is set on mUser and
     * written to the local database. The cached signed-in user is then reloaded and uploaded, and
     * only the matching text view is updated on the UI thread.
     */
    private void inputValue(final ChangeTypes changeType)
    {
        if (Utils.isNull(getUser()) || !isCurrentUserMode() )
            return;
        MessageUtils.showInputTextDialog(changeType == ChangeTypes.LOGIN_NAME ? R.string.name_title : R.string.full_name_title,
                                         changeType == ChangeTypes.LOGIN_NAME ? getUser().getName() : getUser().getFullName(), getContext(), new MessageUtils.onDialogFinished() {
            @Override
            public void onCancelPressed() {
            }

            @Override
            public void onOKPressed(final String value) {
                // mUser may have been replaced or cleared while the dialog was open, so it is
                // checked again before writing.
                if (Utils.isNull(getUser()) )
                    return;
                switch (changeType)
                {
                    case LOGIN_NAME:
                        getUser().setName(value);
                        break;
                    case FULL_NAME:
                        getUser().setFullName(value);
                        break;
                }

                UserDbHelper userDbHelper = UserDbHelper.get(getContext());
                userDbHelper.update(getUser());

                // The cached signed-in user is reloaded before uploading, the same order used
                // after a cloud-type change.
                CurrentUser.get(getContext()).forceToReload();
                CurrentUser.get(getContext()).uploadCurrentUser();
                getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                switch (changeType) {
                                    case LOGIN_NAME:
                                        name_text.setText(value);
                                        break;
                                    case FULL_NAME:
                                        full_name_text.setText(value);
                                        break;
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Handles results from the dialogs and sign-in screens this fragment starts. Any result other
     * than RESULT_OK is dropped for every request code, including codes that would reach the
     * superclass. Each cloud branch stores the returned credential on the signed-in user, writes
     * it locally, uploads it and calls updateUI to redraw.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode)
        {
            case REQUEST_CODE_AVATAR_CHANGE:
                updateAvatarUI();
                break;
            case REQUEST_PHOTO_CLOUD_TYPE:

                // A cloud-type result without data, without the "PhotoCloudType" extra, or
                // arriving while no user is loaded changes nothing.
                if ( Utils.isNull(data) )
                    break;

                if ( !data.getExtras().containsKey("PhotoCloudType") || Utils.isNull(getUser()) )
                    break;

                // The chosen type is stored on mUser and written locally. The cached signed-in
                // user is reloaded and uploaded, then updateUI redraws the cloud section with the
                // new type.
                getUser().setPhotoCloudType((User.PhotoCloudTypes)data.getExtras().getSerializable("PhotoCloudType"));

                UserDbHelper.get(getContext()).update(getUser());

                CurrentUser.get(getContext()).forceToReload();
                CurrentUser.get(getContext()).uploadCurrentUser();
                updateUI();
                break;
            // This request is started by AvatarLargeDialogFragment. Its result is forwarded to
            // that dialog and this screen's result is marked OK, but only when the dialog
            // reference has been set.
            case AvatarLargeDialogFragment.REQUEST_CODE_UPLOAD_NEW_AVATAR:
                if (!Utils.isNull(mAvatarLargeDialogFragment)) {
                    mAvatarLargeDialogFragment.onActivityResult(requestCode, resultCode, data);

                    setActivityResultOK();
                }
                break;
            case RequestCodes.REQUEST_CODE_FLICKR_AUTH:

                // Flickr sign-in result. A blank access token leaves the account unchanged;
                // otherwise the token is stored together with the secret exactly as returned.
                String accessToken = data.getStringExtra("phototracker.flickr.accces_token");
                String accessTokenSecret = data.getStringExtra("phototracker.flickr.accces_token_secret");

                if ( !StringUtils.isNullOrBlank(accessToken) ) {
                    User user = CurrentUser.get(getContext()).getCurrentUser();
                    if ( !Utils.isNull(user) ) {
                        user.setFlickrAccessToken(accessToken);
                        user.setFlickrAccessTokenSecret(accessTokenSecret);

                        UserDbHelper userDbHelper = UserDbHelper.get(getContext());
                        userDbHelper.update(user);

                        CurrentUser.get(getContext()).uploadCurrentUser();
                        updateUI();
                    }
                }
                break;
            // This branch takes an authorization code from the "google_photos.code" extra. A blank
            // code shows an error box that includes the error description carried in the result.
            case 300:
                String responeCode = data.getStringExtra("google_photos.code");
                if ( StringUtils.isNullOrBlank(responeCode) ) {
                    MessageUtils.showMessageBox(getString(R.string.app_error_title),
                                                getString(R.string.google_photos_invalid_refresh_token) + "\n" +
                                                data.getStringExtra("google_photos.error_description"),
                                                R.mipmap.ic_error, getContext());
                    break;
                }

                // A signed-in user must exist before the code is exchanged, because the resulting
                // token is stored on that user.
                if (Utils.isNull(CurrentUser.get(getContext()).getCurrentUser() ) )
                    return;

                // GooglePhotosAuthTokenTask exchanges the code asynchronously. A non-blank result
                // is saved as the Google Photos refresh token, written, uploaded and redrawn; a
                // blank result is ignored without a message.
                GooglePhotosAuthTokenTask authTokenTask =
                        new GooglePhotosAuthTokenTask(responeCode, getContext(), new GooglePhotosAuthTokenTask.OnAuthCompleted() {
                            @Override
                            public void onCompleted(String result) {
                                if ( !StringUtils.isNullOrBlank(result) )
                                {
                                    User user = CurrentUser.get(getContext()).getCurrentUser();
                                    if ( !Utils.isNull(user) )
                                    {
                                        UserHelper.setGooglePhotosRefreshToken(user, result);
                                        UserDbHelper userDbHelper = UserDbHelper.get(getContext());
                                        userDbHelper.update(user);

                                        CurrentUser.get(getContext()).uploadCurrentUser();

                                        updateUI();
                                    }
                                }
                            }

                            @Override
                            public void onFailed(final String errorDesription) {
                                // The error box is built on the UI thread of an available
                                // activity, whatever thread the task reports on.
                                final UserInfoFragment self = UserInfoFragment.this;
                                self.getAvailableActivity(new ActivityEnabledListener() {
                                    @Override
                                    public void onActivityEnabled(FragmentActivity activity) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                MessageUtils.showMessageBox(getString(R.string.app_error_title), errorDesription, R.mipmap.ic_error, getContext());
                                            }
                                        });
                                    }
                                });
                            }
                        });
                authTokenTask.executeAsync();
                break;
            // This branch reads the "refresh_token" and "uid" extras. A blank refresh token
            // changes nothing; otherwise both values are stored as the MailRU credentials.
            case 200:
                String refreshToken = data.getStringExtra("refresh_token");
                String uid = data.getStringExtra("uid");

                if ( !StringUtils.isNullOrBlank(refreshToken) ) {
                    User user = CurrentUser.get(getContext()).getCurrentUser();
                    if ( !Utils.isNull(user) ) {
                        user.setMailRURefreshToken(refreshToken);
                        user.setMailRUUid(uid);

                        UserDbHelper userDbHelper = UserDbHelper.get(getContext());
                        userDbHelper.update(user);

                        CurrentUser.get(getContext()).uploadCurrentUser();
                        updateUI();
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Decodes the stored avatar through BitmapUtils and falls back to the default avatar icon when
     * decoding yields null. It also runs after the avatar dialog returns.
     */
    private void updateAvatarUI() {
        if ( Utils.isNull(getUser()) )
            return;
        Bitmap avatarBitmap = BitmapUtils.getBitmap(getUser().getAvatarBitmap());
        if (!Utils.isNull(avatarBitmap)) {
            avatar_image_view.setImageBitmap(avatarBitmap);
        } else {
            avatar_image_view.setImageResource(R.mipmap.ic_avatar);
        }
    }

    /**
     * Pull-to-refresh: shows the spinner, then asks UserHelper.getUser for the user with the
     * argument UUID. On success the spinner stops and the fragment reloads and redraws. On failure
     * only the spinner stops and the old data stays. onCreateView also runs it once when the user
     * is not in the local database.
     */
    private void startRefreshing() {
        setRefreshingOnUiThread(swipe_refresh_layout, true);

        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {

                final UUID userUUID = getArgumentUserUUID();

                if ( Utils.isNull(userUUID) )
                    return;

                UserHelper.getUser(userUUID, activity, new OnFriendOperationCompleted() {
                    @Override
                    public void onTaskCompleted() {

                        setRefreshingOnUiThread(swipe_refresh_layout, false);
                        // UserHelper.getUser has stored the user; mUser is read back before drawing.
                        reloadUser();
                        UserInfoFragment.this.updateUserInfo();
                    }

                    @Override
                    public void onTaskFailed(String errorDescription) {
                        setRefreshingOnUiThread(swipe_refresh_layout, false);
                    }
                });
            }
        });
    }

    /**
     * Inflates the user menu with group dividers, and uses the appcompat MenuBuilder to show icons
     * in the overflow list. The items are kept in fields so updateControlsUI can toggle them, and
     * it is called here because any earlier call had no items to update.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuCompat.setGroupDividerEnabled(menu, true);
        inflater.inflate(R.menu.menu_user, menu);
        if (menu instanceof MenuBuilder) {
            ((MenuBuilder) menu).setOptionalIconsVisible(true);
        }

        menu_share_user_item = menu.findItem(R.id.menu_share_user_item);

        menu_logoff_user_item = menu.findItem(R.id.menu_logoff_user_item);
        menu_delete_current_user = menu.findItem(R.id.menu_delete_current_user);
        menu_add_friend = menu.findItem(R.id.menu_add_friend);
        menu_hidden_online_users = menu.findItem(R.id.menu_hidden_online_users);
        menu_hidden_tracks = menu.findItem(R.id.menu_hidden_tracks);
        menu_delete_friend = menu.findItem(R.id.menu_delete_friend);
        menu_report_user_item = menu.findItem(R.id.menu_report_item);

        updateControlsUI();
    }

    /**
     * Builds the profile screen. mUser is loaded from the local database before any view is bound,
     * because the title and the ownership-based visibility choices below are made once, here, from
     * it. Views are then bound and given listeners, updateUserInfo fills them, a fetch starts if
     * the user was not found locally, and the VK sign-in callback is registered.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true); // pass menu to activity

        View view = inflater.inflate(R.layout.fragment_user_info, container, false);
        resetTitleAndAddBackButton(view, R.id.top_toolbar);
        reloadUser();


        swipe_refresh_layout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        SwipeRefreshLayoutHelper.init(swipe_refresh_layout);

        swipe_refresh_layout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                    startRefreshing();
                    }
                }
        );

        scroll_sub_frame = (ViewGroup) view.findViewById(R.id.scroll_sub_frame);
        user_not_found_frame = (ViewGroup) view.findViewById(R.id.user_not_found_frame);

        title_text_view = (TextView) view.findViewById(R.id.title_text_view);

        // The title is the full name, falling back to the login name, or a generic title when no
        // user is loaded.
        title_text_view.setText(Utils.isNull(getUser()) ? getString(R.string.user_info_title) : StringUtils.coalesce(getUser().getFullName(), getUser().getName()));

        private_messages_button = (ImageButton) view.findViewById(R.id.private_messages_button);
        // Ownership and friendship are checked again at tap time instead of relying on the
        // button's visibility.
        private_messages_button.setOnClickListener(v -> {
            if ( !isCurrentUserMode() && isUserIsFriendOfCurrentUser() ) {
                Intent intent = MessageListActivity.newIntent(mUser.getUUID(), getContext());
                startActivity(intent);
            }
        });

        private_messages_counter_text_view = (TextView) view.findViewById(R.id.private_messages_counter_text_view);

        updateControlsUI();
        updatePrivateMessagesCounterUI();

        // Captured for the avatar lambda below, which passes this fragment as the dialog's target.
        final UserInfoFragment self = this;

        avatar_image_view = (CircleImageView) view.findViewById(R.id.avatar_image_view);
        avatar_image_view.setOnClickListener(v -> {
            if ( Utils.isNull(getUser()) )
                return;
            // The dialog gets this fragment as target with REQUEST_CODE_AVATAR_CHANGE, so its
            // result returns to onActivityResult. It is kept so upload results can be forwarded to
            // it.
            mAvatarLargeDialogFragment = AvatarLargeDialogFragment.newInstance(getUser().getUUID());
            mAvatarLargeDialogFragment.setTargetFragment(self, REQUEST_CODE_AVATAR_CHANGE);
            mAvatarLargeDialogFragment.show(getParentFragmentManager(), "AvatarLarge");
        });
        google_image_view = (ImageView) view.findViewById(R.id.google_image_view);
        google_image_view.setOnClickListener(v -> {
            ToastUtils.showToastLong(R.string.google_account_hint, getContext());
        });

        has_flickr_image_view = (ImageView) view.findViewById(R.id.has_flickr_image_view);
        has_flickr_image_view.setOnClickListener(v -> {
            ToastUtils.showToastLong(R.string.flickr_hint, getContext());
        });

        has_vk_image_view = (ImageView) view.findViewById(R.id.has_vk_image_view);
        has_vk_image_view.setOnClickListener(v -> {
            ToastUtils.showToastLong(R.string.vk_hint, getContext());
        });

        has_google_photos_image_view = (ImageView) view.findViewById(R.id.has_google_photos_image_view);
        has_google_photos_image_view.setOnClickListener(v -> {
            ToastUtils.showToastLong(R.string.google_photos_hint, getContext());
        });

        has_mailru_image_view = (ImageView) view.findViewById(R.id.has_mailru_image_view);
        has_mailru_image_view.setOnClickListener(v -> {
            ToastUtils.showToastLong(R.string.mailru_hint, getContext());
        });

        name_frame = (RelativeLayout) view.findViewById(R.id.name_frame);
        // Some rows are chosen once, at creation. Login name, the join-date stub and the full-name
        // edit button appear only on the own profile. The e-mail and password rows also require a
        // non-Google account.
        name_frame.setVisibility(isCurrentUserMode() ? View.VISIBLE : View.GONE);

        name_text = (TextView) view.findViewById(R.id.name_text);
        // Taps on the name open the edit dialog, but inputValue returns immediately on another
        // user's profile.
        name_text.setOnClickListener(v -> {
            inputValue(ChangeTypes.LOGIN_NAME);
        });

        name_edit_button = (ImageButton) view.findViewById(R.id.name_edit_button);
        name_edit_button.setOnClickListener(v -> {
            inputValue(ChangeTypes.LOGIN_NAME);
        });

        email_frame = (RelativeLayout) view.findViewById(R.id.email_frame);
        email_frame.setVisibility(!isCurrentUserMode() || isUserGoogleAccount() ? View.GONE : View.VISIBLE);
        email_text = (TextView) view.findViewById(R.id.email_text);
        email_text.setOnClickListener(v -> {
            Toast.makeText(getContext(), R.string.cant_change_email, Toast.LENGTH_LONG).show();
        });

        create_time_stamp_frame = (RelativeLayout) view.findViewById(R.id.create_time_stamp_frame);

        create_time_stamp_stub_frame = (RelativeLayout) view.findViewById(R.id.create_time_stamp_stub_frame);
        create_time_stamp_stub_frame.setVisibility(isCurrentUserMode() ? View.VISIBLE : View.GONE);

        create_time_stamp_text = (TextView) view.findViewById(R.id.create_time_stamp_text);
        create_time_stamp_text.setOnClickListener(v -> {
            Toast.makeText(getContext(), R.string.create_time_stamp_hint, Toast.LENGTH_LONG).show();
        });

        full_name_text = (TextView) view.findViewById(R.id.full_name_text);
        // Another user's full name is selectable for copying. On the own profile, or with no user
        // loaded, it is not selectable and taps open the edit dialog instead.
        full_name_text.setTextIsSelectable(Utils.isNull(getUser()) || isCurrentUserMode() ? false : true);
        full_name_text.setOnClickListener(v -> {
            inputValue(ChangeTypes.FULL_NAME);
        });

        full_name_edit_button = (ImageButton) view.findViewById(R.id.full_name_edit_button);
        full_name_edit_button.setVisibility(isCurrentUserMode() ? View.VISIBLE : View.GONE);
        full_name_edit_button.setOnClickListener(v -> {
            inputValue(ChangeTypes.FULL_NAME);
        });

        password_frame = (RelativeLayout) view.findViewById(R.id.password_frame);
        password_frame.setVisibility(!isCurrentUserMode() || isUserGoogleAccount() ? View.GONE : View.VISIBLE);

        password_text = (TextView) view.findViewById(R.id.password_text);
        password_text.setOnClickListener(v -> {
              startActivity(ChangePasswordActivity.newIntent(getContext()));
            });

        password_edit_button = (ImageButton) view.findViewById(R.id.password_edit_button);
        password_edit_button.setOnClickListener(v -> {
              startActivity(ChangePasswordActivity.newIntent(getContext()));
            });

        photo_cloud_frame = (ViewGroup) view.findViewById(R.id.photo_cloud_frame);

        photo_cloud_change_frame = (ViewGroup) view.findViewById(R.id.photo_cloud_change_frame);
        photo_cloud_change_frame.setOnClickListener(v -> {
            if ( Utils.isNull(getUser()) )
                return;
            changePhotoCloudType();
        });

        select_photo_cloud_button = (ImageView) view.findViewById(R.id.select_photo_cloud_button);
        select_photo_cloud_title = (TextView) view.findViewById(R.id.select_photo_cloud_title);

        photo_cloud_settings_frame = (ViewGroup) view.findViewById(R.id.photo_cloud_settings_frame);
        photo_cloud_settings_frame.setOnClickListener(v -> {
            if( Utils.isNull(getUser()) )
                return;
            configureCurrentPhotoCloud();
        });

        cloud_configured_textview = (TextView) view.findViewById(R.id.cloud_configured_textview);
        cloud_not_configured_textview = (TextView) view.findViewById(R.id.cloud_not_configured_textview);

        google_photos_additional_info_frame = (ViewGroup) view.findViewById(R.id.google_photos_additional_info_frame);
        google_photos_additional_info_link_text_view = (TextView) view.findViewById(R.id.google_photos_additional_info_link_text_view);
        // Makes the links inside the Google Photos info text respond to taps.
        google_photos_additional_info_link_text_view.setMovementMethod(LinkMovementMethod.getInstance());

        distance_metrics_text = (TextView) view.findViewById(R.id.distance_metrics_text);

        total_count_frame = (ViewGroup) view.findViewById(R.id.total_count_frame);
        total_count_text = (TextView) view.findViewById(R.id.total_count_text);
        total_distance_frame = (ViewGroup) view.findViewById(R.id.total_distance_frame);
        total_distance_text = (TextView) view.findViewById(R.id.total_distance_text);
        total_likes_text = (TextView) view.findViewById(R.id.total_likes_text);
        total_photo_likes_text = (TextView) view.findViewById(R.id.total_photo_likes_text);

        walk_count_text = (TextView) view.findViewById(R.id.walk_count_text);
        walk_distance_text = (TextView) view.findViewById(R.id.walk_distance_text);
        walk_likes_text = (TextView) view.findViewById(R.id.walk_likes_text);
        walk_photo_likes_text = (TextView) view.findViewById(R.id.walk_photo_likes_text);

        run_count_text = (TextView) view.findViewById(R.id.run_count_text);
        run_distance_text = (TextView) view.findViewById(R.id.run_distance_text);
        run_likes_text = (TextView) view.findViewById(R.id.run_likes_text);
        run_photo_likes_text = (TextView) view.findViewById(R.id.run_photo_likes_text);

        bike_count_text = (TextView) view.findViewById(R.id.bike_count_text);
        bike_distance_text = (TextView) view.findViewById(R.id.bike_distance_text);
        bike_likes_text = (TextView) view.findViewById(R.id.bike_likes_text);
        bike_photo_likes_text = (TextView) view.findViewById(R.id.bike_photo_likes_text);

        ski_count_text = (TextView) view.findViewById(R.id.ski_count_text);
        ski_distance_text = (TextView) view.findViewById(R.id.ski_distance_text);
        ski_likes_text = (TextView) view.findViewById(R.id.ski_likes_text);
        ski_photo_likes_text = (TextView) view.findViewById(R.id.ski_photo_likes_text);

        car_count_text = (TextView) view.findViewById(R.id.car_count_text);
        car_distance_text = (TextView) view.findViewById(R.id.car_distance_text);
        car_likes_text = (TextView) view.findViewById(R.id.car_likes_text);
        car_photo_likes_text = (TextView) view.findViewById(R.id.car_photo_likes_text);

        train_count_text = (TextView) view.findViewById(R.id.train_count_text);
        train_distance_text = (TextView) view.findViewById(R.id.train_distance_text);
        train_likes_text = (TextView) view.findViewById(R.id.train_likes_text);
        train_photo_likes_text = (TextView) view.findViewById(R.id.train_photo_likes_text);

        other_count_text = (TextView) view.findViewById(R.id.other_count_text);
        other_distance_text = (TextView) view.findViewById(R.id.other_distance_text);
        other_likes_text = (TextView) view.findViewById(R.id.other_likes_text);
        other_photo_likes_text = (TextView) view.findViewById(R.id.other_photo_likes_text);

        // Tapping either total opens the user's track list through showUserFeed.
        total_count_frame.setOnClickListener(v -> {
                showUserFeed();
            });
        total_distance_frame.setOnClickListener(v -> {
            showUserFeed();
        });

        // Fields are filled from the local copy first. When nothing was found locally, the refresh
        // below fetches the user and redraws.
        updateUserInfo();

        if ( Utils.isNull(getUser()) )
            startRefreshing();

        // VK sign-in results arrive through this registered callback. configureCurrentPhotoCloud
        // relies on it when it calls launch.
        initVKAuth();

        return view;
    }

    /**
     * Signs the current user out through UserHelper. On success the screen closes with an OK
     * result; on failure it stays open with no message.
     */
    private void logoff()
    {
        UserHelper.logOffCurrentUser(getContext(), new OnUserOperationCompleted() {
            @Override
            public void onTaskCompleted(User user) {
                setActivityResultOKAndClose();
            }

            @Override
            public void onTaskFailed(String errorDescription) { }
        });
    }

    /**
     * Runs the chosen menu action. Actions that need an activity wait for getAvailableActivity,
     * while share and report run at once with mUser. Handled items return true whether or not
     * their action later succeeds.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_logoff_user_item:
                logoff();
                return true;
            case R.id.menu_delete_current_user:
                getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        // Ownership is checked again once the activity is ready, so the account
                        // delete runs only on the own profile.
                        if ( isCurrentUserMode() )
                        {
                            UserHelper.deleteCurrentUser(getContext(), activity, new OnUserOperationCompleted() {
                                @Override
                                public void onTaskCompleted(User user) {

                                    // After deleteCurrentUser reports success, the local session
                                    // is logged off. The screen then closes and returns the
                                    // deleted user's UUID under EXTRA_USER_UUID_TO_REMOVE.
                                    CurrentUser.get(getContext()).logOffUser();

                                    Intent data = new Intent();
                                    data.putExtra(EXTRA_USER_UUID_TO_REMOVE, getUser().getUUID());
                                    setActivityResultOKAndClose(data);
                                }

                                @Override
                                public void onTaskFailed(String errorDescription) { }
                            });
                        }
                    }
                });
                return true;
            case R.id.menu_add_friend:
                getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        UserHelper.sendFriendRequest(mUser, activity);
                    }
                });
                return true;
            case R.id.menu_hidden_online_users:
                getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        activity.startActivity(HiddenOnlineUsersListActivity.newIntent(getContext()));
                    }
                });
                return true;
            case R.id.menu_hidden_tracks:
                getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        activity.startActivity(HiddenTracksListActivity.newIntent(getContext()));
                    }
                });
                return true;
            case R.id.menu_delete_friend:
                getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        UserHelper.deleteFriend(mUser, activity, new OnFriendOperationCompleted() {
                            @Override
                            public void onTaskCompleted() {

                                // After a friend is removed, the user is reread and the controls
                                // are recomputed on the UI thread, so add friend can reappear
                                // while delete friend and messages hide. The screen's result is
                                // set to OK.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        reloadUser();
                                        updateControlsUI();
                                        setActivityResultOK();
                                    }
                                });

                            }

                            @Override
                            public void onTaskFailed(String errorDescription) {

                            }
                        });
                    }
                });
                return true;
            case R.id.menu_share_user_item:
                TrackUtils.shareUser(getUser(), getContext());
                return true;
            case R.id.menu_report_item:
                ReportViolationHelper.reportUser(getUser(), getContext());
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Registers login callbacks with the VKRunAuth singleton for the available activity. A
     * successful login stores the token through TravelTrackerApplication and redraws. A failed
     * login stores an empty token.
     */
    private void initVKAuth() {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {

                VKRunAuth.get().init(activity, new VKRunAuth.onCallback() {
                    @Override
                    public void onLogin(String vkAccessToken) {
                        TravelTrackerApplication.updateVKAccessToken(vkAccessToken, getContext());

                        updateUI();
                    }

                    @Override
                    public void onLoginFailed() {
                        TravelTrackerApplication.updateVKAccessToken(StringUtils.EMPTY_STRING, getContext());
                    }
                });
            }
        });
    }

    /**
     * Reloads and redraws on each resume, picking up rows changed while the screen was not in
     * front.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateUI();
    }

    /**
     * A lighter redraw than updateUserInfo. On the UI thread it rereads mUser and refreshes the
     * avatar, menu items, cloud section and unread counter, leaving names and statistics as drawn
     * before. It runs after cloud and VK changes and on resume.
     */
    @Override
    public void updateUI() {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        reloadUser();

                        updateAvatarUI();
                        updateControlsUI();
                        updatePhotoCloudTypeControlsUI();
                        updatePrivateMessagesCounterUI();
                    }
                });

            }
        });
    }

    /**
     * Creates the fragment with the user's UUID stored under EXTRA_USER_UUID. With a null UUID,
     * getArgumentUserUUID returns null and startRefreshing makes no fetch.
     */
    public static UserInfoFragment newInstance(UUID userUUID)
    {
        Bundle args = new Bundle();

        UserInfoFragment fragment = new UserInfoFragment();

        args.putSerializable(EXTRA_USER_UUID, userUUID);
        fragment.setArguments(args);

        return fragment;
    }
}
