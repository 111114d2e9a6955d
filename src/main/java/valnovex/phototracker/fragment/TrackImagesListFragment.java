/*
 * Shows the photos of one track as a vertical list, where each row holds the image, its comment,
 * like and comment counters, and a popup menu of photo actions. onCreate loads the track from the
 * local track database using the UUID in the arguments. reloadListHolder rereads that track and
 * passes its photo list to TrackImagesListAdapter, which binds each row through
 * TrackImagesListHolder.bind. Row actions either change the track and write it back with
 * TrackDbHelper.update, or start activities and background tasks whose results reread the track
 * and reload the list. Comment editing and photo deletion depend on isCurrentTrackEditable, and
 * successful changes call setActivityResultOK.
 */
package valnovex.phototracker.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.flexbox.FlexboxLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.GenericFileProvider;
import valnovex.phototracker.R;
import valnovex.phototracker.activity.CommentListActivity;
import valnovex.phototracker.activity.PhotoInfoActivity;
import valnovex.phototracker.activity.TrackImagesPagerActivity;
import valnovex.phototracker.backend.GetPhotoLikesTask;
import valnovex.phototracker.backend.PhotoLikeTask;
import valnovex.phototracker.backend.SyncDownloadTask;
import valnovex.phototracker.backend.UploadTrackPhotoSupport;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.photo_likes.PhotoLikeDbHelper;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.database.users.UserDbHelper;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.TrackLike;
import valnovex.phototracker.model.TrackPhoto;
import valnovex.phototracker.model.TrackPhotoLike;
import valnovex.phototracker.model.Translation;
import valnovex.phototracker.model.User;
import valnovex.phototracker.others.GetProVersionHelper;
import valnovex.phototracker.others.OnTaskFinished;
import valnovex.phototracker.others.SwipeRefreshLayoutHelper;
import valnovex.phototracker.others.UserAvatarHelper;
import valnovex.phototracker.translate.OnTranslateCompleted;
import valnovex.phototracker.translate.TranslateUtils;
import valnovex.phototracker.utils.AsyncBitmapLoadAndShowTask;
import valnovex.phototracker.utils.BaseFragment;
import valnovex.phototracker.utils.BitmapUtils;
import valnovex.phototracker.utils.ClipboardUtils;
import valnovex.phototracker.utils.DpToPxAndPxToDpUtils;
import valnovex.phototracker.utils.FileTrackUtils;
import valnovex.phototracker.utils.FileUtils;
import valnovex.phototracker.utils.LocaleHelper;
import valnovex.phototracker.utils.MediaScannerUtils;
import valnovex.phototracker.utils.MessageUtils;
import valnovex.phototracker.utils.ProtectUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.TrackUtils;
import valnovex.phototracker.utils.Utils;

public class TrackImagesListFragment  extends BaseFragment {

    /**
     * Request codes for activities started from the rows. Only REQUEST_COMMENT gets its own branch
     * in onActivityResult; any other code goes to super.
     */
    private static final int REQUEST_PHOTO_INFO = 103;
    private static final int REQUEST_CODE_IMAGES_PAGER = 24;
    private static final int REQUEST_COMMENT = 22;

    /**
     * Argument keys. newInstance stores only the track UUID, so a fragment built through it finds
     * no photo name and leaves mPhotoName null.
     */
    private static final String EXTRA_TRACK_UUID = "phototracker.track_uuid";
    private static final String EXTRA_PHOTO_NAME  = "phototracker.photo_name";

    /**
     * Key under which onSaveInstanceState stores mCurrentTrackUUID.
     */
    private static final String SAVED_PARAM_CURRENT_TRACK_UUID = "PARAM_CURRENT_TRACK_UUID";
    private final static String TAG = "PhotoTracker";

    private TrackImagesListAdapter mAdapter;

    private RecyclerView photos_recycler_view;

    private ImageButton refresh_button;
    private SwipeRefreshLayout swipe_refresh_layout;

    private UUID mCurrentTrackUUID;

    /**
     * The fragment and every row holder share this track. After each change it is replaced by a
     * fresh database read, so holders see current data. It stays null when the fragment has no
     * arguments, and most methods return early in that case.
     */
    private Track mTrack;
    private String mPhotoName;

    /**
     * Shows a text dialog filled with the current comment. On OK the new text is set on the given
     * photo, and updateTrackPhoto copies it into a freshly read track and saves it. If the user
     * does not own the track, the method returns without showing anything.
     */
    private void editTrackPhotoComment(final TrackPhoto trackPhoto) {
        if(Utils.isNull(trackPhoto))
            return;
        if(!isCurrentTrackEditable())
            return;
        MessageUtils.showInputTextDialog(R.string.input_comment_track_title, trackPhoto.getComment(), getContext(), new MessageUtils.onDialogFinished() {
            @Override
            public void onOKPressed(String value) {
                trackPhoto.setComment(value);
                updateTrackPhoto(trackPhoto);
            }

            @Override
            public void onCancelPressed() {

            }
        });
    }

    /**
     * True only when the track, the signed-in user and the track's owner UUID are all non-null and
     * the owner UUID equals the user's UUID. With no signed-in user the result is false.
     */
    private boolean isCurrentTrackEditable() {
        User currentUser = CurrentUser.get(getContext()).getCurrentUser();
        return !Utils.isNull(mTrack)
                && !Utils.isNull(currentUser)
                && !Utils.isNull(mTrack.getUserUUID())
                && mTrack.getUserUUID().equals(currentUser.getUUID());
    }

    /**
     * Puts the track UUID into the arguments bundle, where onCreate reads it back under the same
     * key.
     */
    public static TrackImagesListFragment newInstance(UUID trackUUID) {
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_TRACK_UUID, trackUUID);
        TrackImagesListFragment fragment = new TrackImagesListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Replaces the in-memory track with a new database read by UUID instead of patching it. The
     * first call creates the adapter and attaches it to the RecyclerView, so the view must already
     * be assigned in onCreateView. Later calls swap in the new list and rebind every row. If the
     * track is no longer in the database, mTrack becomes null and later calls stop at the first
     * check.
     */
    private void reloadListHolder() {
        if(Utils.isNull(mTrack))
            return;
        mTrack = TrackDbHelper.get(getContext()).getTrack(mTrack.getUUID());
        if(Utils.isNull(mTrack))
            return;
        List<TrackPhoto> trackPhotos = mTrack.getPhotoFiles();

        if(Utils.isNull(mAdapter)) {
            mAdapter = new TrackImagesListAdapter(trackPhotos);
            photos_recycler_view.setAdapter(mAdapter);
        } else {
            mAdapter.setTrackPhotos(trackPhotos);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Downloads only the comments of this track in the background. On completion it rereads the
     * track, rebuilds the rows so the comment counters update, and turns off the refresh
     * indicator.
     */
    private void runSyncRefresh() {
        if(Utils.isNull(mTrack))
            return;
        // 1. Download comments
        new SyncDownloadTask(SyncDownloadTask.DownloadTypes.ONLY_COMMENTS,null, mTrack.getUUID(), getContext(), new OnTaskFinished() {
            @Override
            public void onTaskCompleted(UploadTrackPhotoSupport support) {
                reloadListHolder();
                setRefreshingOnUiThread(swipe_refresh_layout, false);
            }
            @Override public void onTaskFailed(String errorText) {}
            @Override public void onTaskGetCommentsCompleted(List<TrackComment> comments) {}
            @Override public void onTaskGetLikesCompleted(List<TrackLike> likes) {}
            @Override public void onTaskGetPhotoLikesCompleted(List<TrackPhotoLike> photoLikes) {}
        }).executeAsync();
    }

    /**
     * Posting to the RecyclerView delays the scroll until after the current layout pass, so the
     * layout manager and item count are ready. The scroll targets the last row: with 5 photos that
     * is position 4.
     */
    private void scrollListToBottom() {
        if(!Utils.isNull(mTrack.getTrackComments(mPhotoName)) && mAdapter.getItemCount() > 0) {
            photos_recycler_view.post(() -> {
                if(Utils.isNull(photos_recycler_view.getLayoutManager()))
                    return;
                photos_recycler_view.getLayoutManager().smoothScrollToPosition(photos_recycler_view, null, mAdapter.getItemCount() - 1);
            });
        }
    }

    /**
     * The track is read again before the photo is written, so changes saved since the last read
     * are not overwritten by an old copy. Photos are matched by name, only the first match is
     * updated, and the whole track is saved. If no name matches, nothing is written, but the list
     * is still reloaded and the result is still set to OK.
     */
    private void updateTrackPhoto(TrackPhoto trackPhoto) {
        if(Utils.isNull(mTrack))
            return;
        if(Utils.isNull(getContext()))
            return;
        // reread track and store changed photo comment into it
        mTrack = TrackDbHelper.get(getContext()).getTrack(mTrack.getUUID());
        for (TrackPhoto photo : mTrack.getPhotoFiles()) {
            if (photo.getName().equals(trackPhoto.getName())) {
                photo.setComment(trackPhoto.getComment());
                photo.setCommentTranslated(trackPhoto.getCommentTranslated());
                TrackDbHelper.get(getContext()).update(mTrack);
                break;
            }
        }
        // The list is reloaded only when the reread track has a photo list.
        if(!Utils.isNull(mTrack.getPhotoFiles()))
            reloadListHolder();
        setActivityResultOK();
    }

    /**
     * Results other than RESULT_OK are ignored. After comments change, reloadListHolder
     * immediately rereads the full track by the same UUID, so the light read here mainly supplies
     * that UUID.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_COMMENT:
                mTrack = TrackDbHelper.get(getContext()).getTrackLight(mTrack.getUUID());
                reloadListHolder();
                setActivityResultOK();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

    }

    /**
     * Without arguments both mTrack and mPhotoName stay null, and the rest of the fragment shows
     * an empty list.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(Utils.isNull(getArguments()))
            return;
        UUID trackUUID = (UUID) getArguments().getSerializable(EXTRA_TRACK_UUID);
        mTrack = TrackDbHelper.get(getContext()).getTrack(trackUUID);

        String photoname = getArguments().getString(EXTRA_PHOTO_NAME);

        mPhotoName = photoname;
    }

    /**
     * Both the refresh button and the swipe gesture lead to runSyncRefresh. reloadListHolder runs
     * last because it needs the RecyclerView and its layout manager already set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_track_images_list, container, false);

        resetTitleAndAddBackButton(v, R.id.toolbar);

        refresh_button = (ImageButton) v.findViewById(R.id.refresh_button);
        refresh_button.setOnClickListener(v1 -> {
            // A swipe shows the refresh spinner by itself, but a button click does not, so it is
            // turned on here by hand.
            setRefreshingOnUiThread(swipe_refresh_layout, true);
            runSyncRefresh();
        });
        // Refresh layout
        swipe_refresh_layout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_layout);
        SwipeRefreshLayoutHelper.init(swipe_refresh_layout);
        swipe_refresh_layout.setOnRefreshListener(() -> runSyncRefresh());

        photos_recycler_view = (RecyclerView)v.findViewById(R.id.photos_recycler_view);
        photos_recycler_view.setLayoutManager(new LinearLayoutManager(getContext()));

        reloadListHolder();

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putSerializable(SAVED_PARAM_CURRENT_TRACK_UUID, mCurrentTrackUUID);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * One list row. RecyclerView reuses holders, so mTrackPhoto changes on every bind. The click
     * listeners read it at click time and therefore act on the photo currently shown.
     */
    private class TrackImagesListHolder extends RecyclerView.ViewHolder {

        private ViewGroup track_loading_photo_frame;
        private ImageView track_photo_image;
        private ViewGroup comment_frame;
        private TextView comment_text_view;
        private FlexboxLayout like_frame;
        private ViewGroup like_and_comment_frame;
        private ImageButton like_item_track_button;
        private ProgressBar list_item_like_track_progress_frame;
        private TextView like_item_track_counter_textview;
        private ImageButton comment_item_track_button;
        private TextView comment_item_track_counter_textview;

        private TrackImagesListAdapter mTrackImagesListAdapter;
        private TrackPhoto mTrackPhoto;

        private View photo_like_and_comment;
        private ImageButton menu_button;

        /**
         * Looks up the row views and wires their listeners once. The like-and-comment bar is
         * inflated once per holder and kept in photo_like_and_comment, so updatePhotoLikesUI can
         * add it back after clearing like_frame.
         */
        public TrackImagesListHolder(View view) {
            super(view);

            track_loading_photo_frame = (ViewGroup)view.findViewById(R.id.track_loading_photo_frame);
            track_photo_image = (ImageView)view.findViewById(R.id.track_photo_image);
            track_photo_image.setOnClickListener(v -> {
                getAvailableActivity(activity -> {
                    // Opens the pager at the tapped photo with the whole photo list, read-only
                    // when the user does not own the track. The cast requires getPhotoFiles to
                    // return an ArrayList at run time.
                    Intent intent = TrackImagesPagerActivity.newIntent(mTrack.getUUID(), (ArrayList<TrackPhoto>)mTrack.getPhotoFiles(), mTrackPhoto.getPhotoFileName(), !isCurrentTrackEditable(), getContext());
                    activity.startActivityForResult(intent, REQUEST_CODE_IMAGES_PAGER);
                });
            });

            comment_frame = (ViewGroup)view.findViewById(R.id.comment_frame);
            comment_frame.setOnClickListener(v -> {
                editTrackPhotoComment(mTrackPhoto);
            });
            comment_text_view = (TextView)view.findViewById(R.id.comment_text_view);
            comment_text_view.setOnClickListener(v -> {
                editTrackPhotoComment(mTrackPhoto);
            });
            menu_button = (ImageButton)view.findViewById(R.id.menu_button);
            // Sets the menu click listener. bind calls this again, which replaces the listener on
            // the reused button.
            updateContextMenu();
            // like and add
            like_frame = (FlexboxLayout)view.findViewById(R.id.like_frame);
            // Inflating with a null parent drops the root layout params from the XML, so
            // like_frame's default params apply when the bar is added.
            photo_like_and_comment = getLayoutInflater().inflate(R.layout.photo_like_and_comment, null);
            like_and_comment_frame = (ViewGroup)photo_like_and_comment.findViewById(R.id.like_and_comment_frame);
            like_item_track_button = (ImageButton)photo_like_and_comment.findViewById(R.id.like_item_track_button);
            like_item_track_button.setOnClickListener(v -> {
                // The button is selected when the current user already likes the photo, so a click
                // sends the opposite: selected means unlike, unselected means like.
                likePhoto(!v.isSelected());
            });
            list_item_like_track_progress_frame = (ProgressBar)photo_like_and_comment.findViewById(R.id.list_item_like_track_progress_frame);
            like_item_track_counter_textview = (TextView)photo_like_and_comment.findViewById(R.id.like_item_track_counter_textview);
            comment_item_track_button = (ImageButton)photo_like_and_comment.findViewById(R.id.comment_item_track_button);
            comment_item_track_button.setOnClickListener(v -> {
                getAvailableActivity(activity -> {
                    Intent intent = CommentListActivity.newIntent(mTrack.getUUID(), mTrackPhoto.getName(), getContext());
                    activity.startActivityForResult(intent, REQUEST_COMMENT);
                });
            });
            comment_item_track_counter_textview = (TextView)photo_like_and_comment.findViewById(R.id.comment_item_track_counter_textview);
            like_frame.addView(photo_like_and_comment);
        }

        /**
         * Only the owner can delete. After confirmation the photo is removed from the in-memory
         * track and the track is saved. The local image file is then deleted if it exists, and the
         * list is rebuilt from the database.
         */
        private void deleteCurrentPhoto() {
            if(Utils.isNull(getContext()))
                return;
            if(Utils.isNull(mTrack))
                return;
            if(Utils.isNull(mTrackPhoto))
                return;
            if(!isCurrentTrackEditable())
                return;
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
            alertDialog.setCancelable(true);
            alertDialog.setTitle(R.string.confirm_delete_image_title);
            alertDialog.setMessage(getResources().getString(R.string.confirm_delete_image_message));
            alertDialog.setPositiveButton(R.string.confirm_delete_image_button_ok, (dialog, which) -> {
                // The file name is captured before the photo leaves the list.
                String photoFileName = mTrackPhoto.getPhotoFileName();
                mTrack.getPhotoFiles().remove(mTrackPhoto);
                TrackDbHelper.get(getContext()).update(mTrack);
                File photoFile = FileUtils.getPhotoFile(photoFileName, getContext());
                if (!Utils.isNull(photoFile) && photoFile.exists()) {
                    // removing photo  file
                    photoFile.delete();
                    // need to update gallery
                    MediaScannerUtils.scanFileMedia(photoFile.getAbsolutePath(), getContext());
                }
                reloadListHolder();
            });

            alertDialog.setNegativeButton(android.R.string.cancel,
                    (dialog, which) -> {
                    });
            AlertDialog alert = alertDialog.create();
            alert.show();
        }

        /**
         * Builds the small label placed before the liker avatars, with 3dp top and 2dp right
         * margins. It returns null when the fragment has no context.
         */
        private TextView getTitleView(int titleTextRes) {
            if(Utils.isNull(getContext()))
                return null;
            TextView textView = new TextView(getContext());
            textView.setText(titleTextRes);

            textView.setTextColor(ContextCompat.getColor(getContext(), R.color.material_drawer_primary_text));

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, DpToPxAndPxToDpUtils.convertDpToPixel(3), DpToPxAndPxToDpUtils.convertDpToPixel(2), 0);
            textView.setLayoutParams(layoutParams);
            return textView;
        }

        /**
         * A comment counts only when it has non-blank text.
         */
        private boolean isCommentExists() {
            if(Utils.isNull(mTrackPhoto))
                return false;
            if(StringUtils.isNullOrBlank(mTrackPhoto.getComment()))
                return false;
            return true;
        }

        /**
         * True when a comment exists and the UI language differs from the track language. For
         * example, a German track viewed in English gives true, and the same language on both
         * gives false.
         */
        private boolean isCommentTranslatable() {
            if(Utils.isNull(mTrackPhoto))
                return false;
            if(StringUtils.isNullOrBlank(mTrackPhoto.getComment()))
                return false;
            if(LocaleHelper.getCurrentLanguage(getContext()).equals(TrackUtils.getTrackLanguage(mTrack, getContext())))
                return false;
            return true;
        }

        /**
         * A translation counts only when its object exists and its text is non-blank.
         */
        private boolean isCommentTranslated() {
            if(Utils.isNull(mTrackPhoto))
                return false;
            if(Utils.isNull(mTrackPhoto.getCommentTranslated()))
                return false;
            if(StringUtils.isNullOrBlank(mTrackPhoto.getCommentTranslated().getText()))
                return false;
            return true;
        }

        /**
         * Shows the progress spinner, then sends the like or unlike. On success it fetches all
         * photo likes of the track, replaces the local copies, rereads the track and redraws the
         * like area. A failure at either step only hides the spinner again.
         */
        private void likePhoto(final Boolean doLike) {
            updateLikeProgress(true);
            getAvailableActivity(activity -> {
                new PhotoLikeTask(mTrack, mTrackPhoto.getName(), doLike, activity, new OnTaskFinished() {
                    @Override
                    public void onTaskCompleted(UploadTrackPhotoSupport trackPhotoCommentLike) {
                        // The follow-up fetch is started from the UI thread. Its results arrive in
                        // onTaskGetPhotoLikesCompleted, not in onTaskCompleted.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // sync reread photo likes
                                new GetPhotoLikesTask(mTrack, activity, new OnTaskFinished() {
                                    @Override
                                    public void onTaskCompleted(UploadTrackPhotoSupport trackPhotoCommentLike) {}
                                    @Override
                                    public void onTaskFailed(String message) {
                                        updateLikeProgress(false);
                                    }
                                    @Override
                                    public void onTaskGetCommentsCompleted(List<TrackComment> trackComments) {}
                                    @Override
                                    public void onTaskGetLikesCompleted(List<TrackLike> trackLikes) {}
                                    @Override
                                    public void onTaskGetPhotoLikesCompleted(List<TrackPhotoLike> photoLikes) {
                                        // delete previous photo likes
                                        for (TrackPhotoLike photoLike : PhotoLikeDbHelper.get(activity).getPhotoLikes(mTrack.getUUID())) {
                                            PhotoLikeDbHelper.get(activity).delete(photoLike); // all photos in this track
                                        }
                                        if(!Utils.isNull(photoLikes)) {
                                            for (TrackPhotoLike photoLike: photoLikes) {
                                                PhotoLikeDbHelper.get(activity).insert(photoLike); // all photos in this track
                                                // Each liker is stored locally only if missing, so
                                                // users already stored are not inserted twice.
                                                User likeDbUser = UserDbHelper.get(activity).getUserById(photoLike.getUser().getUUID());
                                                if(Utils.isNull(likeDbUser))
                                                    UserDbHelper.get(activity).insert(photoLike.getUser());
                                            }
                                        }
                                        mTrack = TrackDbHelper.get(activity).getTrack(mTrack.getUUID());
                                        updateLikeProgress(false);
                                        updatePhotoLikesUI();
                                        setActivityResultOK();
                                    }
                                }).executeAsync();
                            }
                        });
                    }
                    @Override public void onTaskFailed(String errorText) {
                        updateLikeProgress(false);
                    }
                    @Override public void onTaskGetCommentsCompleted(List<TrackComment> comments) {}
                    @Override public void onTaskGetLikesCompleted(List<TrackLike> likes) {}
                    @Override public void onTaskGetPhotoLikesCompleted(List<TrackPhotoLike> photoLikes) {}
                }).executeAsync();
            });
        }

        /**
         * Available only in the pro version. It shares the local photo file when present and
         * otherwise the cached copy, wrapped in a content URI from GenericFileProvider. Any
         * exception is logged and the share is not shown.
         */
        private void shareCurrentPhoto() {
            getAvailableActivity(activity -> {
                try {
                    if (Utils.isNull(getContext()))
                        return;
                    if (Utils.isNull(mTrackPhoto))
                        return;
                    if (!ProtectUtils.isProLegalVersion(getContext())) {
                        GetProVersionHelper.showDialog(getContext());
                        return;
                    }
                    File destinationFile = FileUtils.getPhotoFile(mTrackPhoto.getName(), getContext());
                    if (Utils.isNull(destinationFile) || !destinationFile.exists()) {
                        destinationFile = FileTrackUtils.getCachePhotoFile(mTrackPhoto, getContext());
                    }
                    Uri destinationUri = GenericFileProvider.getUriForFile(getContext(), destinationFile);

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, destinationUri);
                    shareIntent.setType("image/*");
                    activity.startActivity(shareIntent);
                } catch (Exception e) {
                    Log.e(TAG, "shareCurrentPhoto: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
                }
            });

        }

        /**
         * Available only in the pro version. It opens the info screen for the bound photo under
         * REQUEST_PHOTO_INFO.
         */
        private void showCurrentPhotoInfo() {
            if(Utils.isNull(getContext()))
                return;
            if(!ProtectUtils.isProLegalVersion(getContext())) {
                GetProVersionHelper.showDialog(getContext());
                return;
            }
            getAvailableActivity(activity -> {
                // PhotoInfoActivity
                Intent intent = PhotoInfoActivity.newIntent(mTrack.getUUID(), mTrackPhoto, getContext());
                activity.startActivityForResult(intent, REQUEST_PHOTO_INFO);
            });
        }

        /**
         * Translates the comment from the track language to the UI language. The result is applied
         * on the UI thread through updateTranslation, which also saves it. A failed translation
         * changes nothing.
         */
        private void translate() {
            if(Utils.isNull(mTrackPhoto))
                return;
            if(StringUtils.isNullOrBlank(mTrackPhoto.getComment()))
                return;
            final String textToTranslate = mTrackPhoto.getComment();
            String langFrom = TrackUtils.getTrackLanguage(mTrack, getContext());
            String langTo = LocaleHelper.getCurrentLanguage(getContext());
            TranslateUtils.translate(textToTranslate, langFrom, langTo, getContext(), new OnTranslateCompleted() {
                @Override
                public void onTaskCompleted(final Translation translation) {
                    getAvailableActivity(activity -> { activity.runOnUiThread(() -> {
                        updateTranslation(translation);
                    });});
                }
                @Override
                public void onTaskFailed(String message) {

                }
            });
        }

        /**
         * The counter and selection are reset first because the holder may still show another
         * photo's state. The counter shows the number of comments, or a single space when there
         * are none. The button is selected when the current user wrote any of them.
         */
        private void updateAdditionalCommentsUI() {
            if(Utils.isNull(mTrack))
                return;
            comment_item_track_counter_textview.setText(StringUtils.EMPTY_STRING);
            comment_item_track_button.setSelected(false);
            if(Utils.isNull(mTrackPhoto))
                return;
            User currentUser = CurrentUser.get(getContext()).getCurrentUser();
            List<TrackComment> comments = mTrack.getTrackComments(mTrackPhoto.getName());
            comment_item_track_counter_textview.setText(comments.isEmpty() ? StringUtils.ONE_SPACE_STRING : String.valueOf(comments.size()));
            for (TrackComment comment : comments) {
                if (!Utils.isNull(currentUser) && currentUser.getUUID().equals(comment.getUser().getUUID())) {
                    comment_item_track_button.setSelected(true);
                    break;
                }
            }
        }

        /**
         * The menu is built fresh on each click, so visibility reflects the state at that moment.
         * Info and share are always shown, delete only for the owner, copy only when there is a
         * comment, and the translation entries only when a translation exists.
         */
        private void updateContextMenu() {
            if(Utils.isNull(menu_button))
                return;
            menu_button.setOnClickListener(view -> {
                MenuBuilder menuBuilder =new MenuBuilder(getContext());
                MenuInflater inflater = new MenuInflater(getContext());
                MenuCompat.setGroupDividerEnabled(menuBuilder, true);
                inflater.inflate(R.menu.menu_photo_and_comment, menuBuilder);
                for (MenuItem item: menuBuilder.getVisibleItems()) {
                    User currentUser = CurrentUser.get(getContext()).getCurrentUser();
                    int itemId = item.getItemId();
                    if (itemId == R.id.menu_info_photo_item || itemId == R.id.menu_share_photo_item) {
                        item.setVisible(true);
                    } else if (itemId == R.id.menu_delete_photo_item) {
                        item.setVisible(isCurrentTrackEditable());
                    } else if (itemId == R.id.menu_edit_item) {
                        item.setVisible(false);
                        // Edit visibility: if a user is signed in or the track has an owner UUID,
                        // edit shows only when the two UUIDs match. If both are null, it shows.
                        // Example: signed-in user X on a track owned by Y means hidden.
                        if((!Utils.isNull(currentUser)) || (!Utils.isNull(mTrack.getUserUUID()))) {
                            if(!Utils.isNull(currentUser) && currentUser.getUUID().equals(mTrack.getUserUUID()))
                                item.setVisible(true);
                        }else{
                            item.setVisible(true);
                        }
                    } else if (itemId == R.id.menu_remove_item) {
                        // Remove is only enabled or disabled, never hidden. It is enabled when the
                        // signed-in user matches either the track's user object or its owner UUID.
                        item.setEnabled((!Utils.isNull(currentUser)) && (currentUser.getUUID().equals(mTrack.getUser().getUUID()) || currentUser.getUUID().equals(mTrack.getUserUUID())));
                    } else if (itemId == R.id.menu_copy_item) {
                        item.setVisible(!Utils.isNull(mTrackPhoto) && !StringUtils.isNullOrBlank(mTrackPhoto.getComment()));
                    } else if (itemId == R.id.menu_translate_item) {
                        item.setVisible(false);
                        if (isCommentExists()) {
                            item.setVisible(true);
                            String sourceLang = TrackUtils.getTrackLanguage(mTrack, getContext());
                            String currentLang = LocaleHelper.getCurrentLanguage(getContext());
                            // The translate title contains the emojis for the source and target
                            // languages.
                            item.setTitle(getString(R.string.menu_action_translate,
                                    StringUtils.getEmojiByLanguage(sourceLang),
                                    StringUtils.getEmojiByLanguage(currentLang)));
                        }
                    } else if (itemId == R.id.menu_copy_translation_item || itemId == R.id.menu_remove_translation_item) {
                        item.setVisible(isCommentTranslated());
                    }
                }
                // MenuPopupHelper anchors the popup to the menu button, and setForceShowIcon makes
                // the item icons appear.
                MenuPopupHelper menuHelper = new MenuPopupHelper(getContext(), menuBuilder, view);
                menuHelper.setForceShowIcon(true);
                menuBuilder.setCallback(new MenuBuilder.Callback() {
                    @Override
                    public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                        int itemId = item.getItemId();
                        if (itemId == R.id.menu_info_photo_item) {
                            showCurrentPhotoInfo();
                        } else if (itemId == R.id.menu_share_photo_item) {
                            shareCurrentPhoto();
                        } else if (itemId == R.id.menu_delete_photo_item) {
                            deleteCurrentPhoto();
                        } else if (itemId == R.id.menu_edit_item) {
                            editTrackPhotoComment(mTrackPhoto);
                        } else if (itemId == R.id.menu_copy_item) {
                            if(!Utils.isNull(mTrackPhoto)) {
                                ClipboardUtils.copy(mTrackPhoto.getComment(), getContext());
                            }
                        } else if (itemId == R.id.menu_translate_item) {
                            translate();
                        } else if (itemId == R.id.menu_copy_translation_item) {
                            if(!Utils.isNull(mTrackPhoto) && !Utils.isNull(mTrackPhoto.getCommentTranslated())
                                    && !StringUtils.isNullOrBlank(mTrackPhoto.getCommentTranslated().getText())) {
                                ClipboardUtils.copy(mTrackPhoto.getCommentTranslated().getText(), getContext());
                            }
                        } else if (itemId == R.id.menu_remove_translation_item) {
                            // Passing null clears the stored translation and saves the photo
                            // without it.
                            updateTranslation(null);
                        }
                        return false;
                    }

                    @Override
                    public void onMenuModeChange(MenuBuilder menu) {
                    }
                });
                menuHelper.show();
            });
        }

        /**
         * Shows either the spinner or the like button, never both. It runs on the UI thread
         * because task callbacks call it.
         */
        private void updateLikeProgress(final boolean visible) {
            getAvailableActivity(activity -> { activity.runOnUiThread(() -> {
                list_item_like_track_progress_frame.setVisibility(visible ? View.VISIBLE : View.GONE);
                like_item_track_button.setVisibility(visible ? View.GONE : View.VISIBLE);
            });});

        }

        /**
         * Rebuilds like_frame from scratch. The like bar goes first, then a "liked by" label only
         * if there is at least one like, then one avatar per liker. The button is selected if the
         * current user is among the likers, and the counter shows their number or a single space.
         */
        private void updatePhotoLikesUI() {
            getAvailableActivity(activity -> {
                if (Utils.isNull(mTrack)) // not added or sync
                    return;

                activity.runOnUiThread(() -> {
                    User currentUser = CurrentUser.get(getContext()).getCurrentUser();
                    like_item_track_counter_textview.setText(mTrack.getTrackActivePhotoLikes(mTrackPhoto.getName()).isEmpty() ? StringUtils.ONE_SPACE_STRING : String.valueOf(mTrack.getTrackActivePhotoLikes(mTrackPhoto.getName()).size()));
                    like_item_track_button.setSelected(false);

                    like_frame.removeAllViews();
                    // The bar is added back before the label and avatars so it keeps the first
                    // position.
                    like_frame.addView(photo_like_and_comment); // must be first

                    boolean firstUserTitle = true;
                    List<TrackPhotoLike> trackPhotoLikes = mTrack.getTrackActivePhotoLikes(mTrackPhoto.getName());
                    for (TrackPhotoLike photoLike : trackPhotoLikes) {
                        if (firstUserTitle) {
                            like_frame.addView(getTitleView(R.string.like_by));
                            firstUserTitle = false;
                        }
                        if (!Utils.isNull(currentUser) && currentUser.getUUID().equals(photoLike.getUser().getUUID())) {
                            like_item_track_button.setSelected(true);
                        }
                        View photoLikeView = UserAvatarHelper.getAvatarWithNameView(photoLike.getUser(), getLayoutInflater(), activity);
                        like_frame.addView(photoLikeView);
                    }
                });

            });

        }

        /**
         * Loads the bitmap in POOR quality in the background, sized to the screen width in pixels,
         * while track_loading_photo_frame shows loading.
         */
        private void updatePhotoUI() {
            getAvailableActivity(activity ->{
                Point screenSize = new Point();
                activity.getWindowManager().getDefaultDisplay().getSize(screenSize);
                if(!Utils.isNull(mTrackPhoto)) {
                    AsyncBitmapLoadAndShowTask task = new AsyncBitmapLoadAndShowTask(mTrackPhoto, BitmapUtils.BitmapQuality.POOR, track_photo_image, screenSize.x, getContext(), track_loading_photo_frame, null);
                    task.executeAsync();
                }
            });

        }

        /**
         * Stores the translation on the bound photo, or removes it when given null, and saves it
         * through updateTrackPhoto, which rereads the track and refreshes the list.
         */
        private void updateTranslation(Translation translation) {
            if(Utils.isNull(mTrackPhoto))
                return;
            if(Utils.isNull(getContext()))
                return;
            mTrackPhoto.setCommentTranslated(translation);
            updateTrackPhoto(mTrackPhoto);
        }

        /**
         * Refreshes every part of the row for the given photo: image, comment, likes, comment
         * counter, then menu.
         */
        public void bind(TrackPhoto trackPhoto, TrackImagesListAdapter trackImagesListAdapter) {
            mTrackPhoto = trackPhoto;
            mTrackImagesListAdapter = trackImagesListAdapter;

            updatePhotoUI();

            Spanned textSpanned = StringUtils.fromHtml(trackPhoto.getComment());
            // The comment is parsed as HTML, and LinkMovementMethod makes its links clickable.
            comment_text_view.setText(textSpanned);

            comment_text_view.setMovementMethod(LinkMovementMethod.getInstance());

            // Logic for likes
            updatePhotoLikesUI();

            // additional comments
            updateAdditionalCommentsUI();
            updateContextMenu();


        }
    }

    /**
     * Feeds the current photo list to the rows. The list is whatever reloadListHolder last read
     * from the track.
     */
    private class TrackImagesListAdapter extends RecyclerView.Adapter<TrackImagesListHolder> {

        private List<TrackPhoto> mTrackPhotos;

        public TrackImagesListAdapter(List<TrackPhoto> trackPhotos) {
            mTrackPhotos = trackPhotos;
        }

        @Override
        public int getItemCount() {
            if(Utils.isNull(mTrackPhotos))
                return 0;
            else
                return mTrackPhotos.size();
        }

        @Override
        public void onBindViewHolder(TrackImagesListHolder holder, int position) {
            TrackPhoto trackPhoto = mTrackPhotos.get(position);
            holder.bind(trackPhoto, this);
        }

        @Override
        public TrackImagesListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            View view = layoutInflater.inflate(R.layout.list_item_track_photo, parent, false);
            return new TrackImagesListHolder(view);
        }

        /**
         * Removes one row and notifies both the removal and a change from that position on, so
         * later rows rebind with their new positions.
         */
        public void removeAt(int position) {
            if(Utils.isNull(mTrackPhotos))
                return;
            mTrackPhotos.remove(position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, mTrackPhotos.size());
        }

        /**
         * Only swaps the list. The caller must notify the adapter, as reloadListHolder does with
         * notifyDataSetChanged.
         */
        public void setTrackPhotos(List<TrackPhoto> trackPhotos) {
            mTrackPhotos = trackPhotos;
        }
    }
}
