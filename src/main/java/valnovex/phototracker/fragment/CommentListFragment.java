/*
 * Shows the comments of one track, either those for one photo name or a single comment thread, and
 * lets the user post, reply to, delete, sync, copy, translate and report them. onCreate resolves
 * the arguments from newInstance into the track, an optional thread root and a photo name.
 * onCreateView wires the input bar and calls reloadListHolder, which re-reads the database and
 * feeds CommentListAdapter. Each new or deleted comment is written through CommentDbHelper first
 * and then handed to startUploadCommentToTravelTracker, whose callbacks reload the list or remove
 * rows. mParentComment is the reply target shared by the send button, the reply banner and the row
 * holders.
 */
package valnovex.phototracker.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;
import java.util.UUID;

import valnovex.phototracker.ConnectivityStatus;
import valnovex.phototracker.R;
import valnovex.phototracker.ReportViolationHelper;
import valnovex.phototracker.Settings;
import valnovex.phototracker.activity.UserInfoActivity;
import valnovex.phototracker.backend.SyncDownloadTask;
import valnovex.phototracker.backend.SyncUploadHelper;
import valnovex.phototracker.backend.UploadTrackPhotoSupport;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.database.comments.CommentDbHelper;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.TrackLike;
import valnovex.phototracker.model.TrackPhotoLike;
import valnovex.phototracker.model.Translation;
import valnovex.phototracker.model.User;
import valnovex.phototracker.others.ControlsHelperUI;
import valnovex.phototracker.others.OnTaskFinished;
import valnovex.phototracker.others.SwipeRefreshLayoutHelper;
import valnovex.phototracker.others.TrackCommentHelper;
import valnovex.phototracker.others.UserAvatarHelper;
import valnovex.phototracker.translate.OnTranslateCompleted;
import valnovex.phototracker.translate.TranslateUtils;
import valnovex.phototracker.utils.BaseFragment;
import valnovex.phototracker.utils.ClipboardUtils;
import valnovex.phototracker.utils.DateUtils;
import valnovex.phototracker.utils.GpsUtils;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.LocaleHelper;
import valnovex.phototracker.utils.MessageUtils;
import valnovex.phototracker.utils.SoftKeyboardListener;
import valnovex.phototracker.utils.SpinnerProgress;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.TrackUtils;
import valnovex.phototracker.utils.Utils;

public class CommentListFragment extends BaseFragment {

    private static final String TAG = "PhotoTracker";

    /**
     * Argument keys written by newInstance and read back in onCreate; the two UUIDs are stored as
     * Serializable values.
     */
    private static final String EXTRA_TRACK_UUID = "EXTRA_TRACK_UUID";
    private static final String EXTRA_TRACK_COMMENT_UUID = "EXTRA_TRACK_COMMENT_UUID";
    private static final String EXTRA_PHOTO_NAME = "EXTRA_PHOTO_NAME";

    private static final String SAVED_PARAM_CURRENT_TRACK_UUID = "PARAM_CURRENT_TRACK_UUID";

    private SwipeRefreshLayout swipe_refresh_layout;

    private RecyclerView comment_recycler_view;
    private CircleImageView avatar_image_view;
    private EditText comment_text;
    private ImageButton send_button;

    private ImageButton refresh_button;

    private RelativeLayout parent_comment_frame;

    private TextView reply_username_text_view;
    private TextView reply_message_text_view;
    private ImageButton delete_parent_comment_button;

    private Track mTrack;
    /**
     * Root of the thread being shown. When null, the fragment lists the track's comments for
     * mPhotoName instead.
     */
    private TrackComment mTrackMainComment;
    private String mPhotoName;
    private UUID mCurrentTrackUUID;
    /**
     * Created on the first reloadListHolder call that finds the track and reused afterwards, so
     * later reloads only swap its list.
     */
    private CommentListAdapter mAdapter;

    /**
     * Comment that the next post replies to; null means a top-level post. It is set from a row's
     * reply link and cleared by the banner's delete button or when that comment is deleted.
     */
    TrackComment mParentComment = null;

    /**
     * A null comment UUID makes onCreate show the comments for the photo name instead of a single
     * thread.
     */
    public static CommentListFragment newInstance(UUID trackId, UUID trackCommentId, String photoName) {
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_TRACK_UUID, trackId);
        args.putSerializable(EXTRA_TRACK_COMMENT_UUID, trackCommentId);
        args.putString(EXTRA_PHOTO_NAME, photoName);
        CommentListFragment fragment = new CommentListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The work is posted to the UI thread because upload callbacks may arrive on another thread.
     * The saved draft is cleared as well; otherwise onCreateView would restore the text that was
     * just posted.
     */
    private void clearTextAndReload() {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        comment_text.setText(StringUtils.EMPTY_STRING);
                        Settings.get(getContext()).setLastCommentInputText(StringUtils.EMPTY_STRING);
                        reloadListHolder();
                    }
                });
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments mTrack stays null, so reloadListHolder, runSyncRefresh and the send
        // button all return early.
        if(Utils.isNull(getArguments()))
            return;

        UUID trackId = (UUID)getArguments().getSerializable(EXTRA_TRACK_UUID);
        // A null result is treated throughout as a missing track.
        mTrack = TrackDbHelper.get(getContext()).getTrackLight(trackId);

        mTrackMainComment = null;
        UUID trackCommentUUID = (UUID)getArguments().getSerializable(EXTRA_TRACK_COMMENT_UUID);
        if(!Utils.isNull(trackCommentUUID)) {
            // A non-null UUID narrows the fragment to one thread. If the lookup finds nothing,
            // mTrackMainComment stays null and the photo list is shown.
            mTrackMainComment = CommentDbHelper.get(getContext()).getCommentById(trackCommentUUID);
        }

        mPhotoName = getArguments().getString(EXTRA_PHOTO_NAME);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_comment_list, container, false);

        resetTitleAndAddBackButton(v, R.id.comments_toolbar);

        refresh_button = (ImageButton) v.findViewById(R.id.refresh_button);
        // setRefreshing must be called by hand because SwipeRefreshLayout only shows its indicator
        // automatically for a swipe gesture. runSyncRefresh hides it again when the download
        // completes.
        refresh_button.setOnClickListener(clickedView -> {
            setRefreshingOnUiThread(swipe_refresh_layout, true);
            runSyncRefresh();
        });

        swipe_refresh_layout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_layout);
        SwipeRefreshLayoutHelper.init(swipe_refresh_layout);
        swipe_refresh_layout.setOnRefreshListener(() -> {runSyncRefresh();});

        comment_recycler_view = (RecyclerView) v.findViewById(R.id.comment_recycler_view);
        comment_recycler_view.setLayoutManager(new LinearLayoutManager(getContext()));

        parent_comment_frame = (RelativeLayout)v.findViewById(R.id.parent_comment_frame);
        reply_username_text_view = (TextView)v.findViewById(R.id.reply_username_text_view);
        reply_message_text_view = (TextView)v.findViewById(R.id.reply_message_text_view);
        delete_parent_comment_button = (ImageButton)v.findViewById(R.id.delete_parent_comment_button);
        delete_parent_comment_button.setOnClickListener(clickedView -> {
            setParentComment(null);
        });
        // The reply banner can be dismissed only in photo-list mode. In thread mode the root
        // comment, set as the reply target at the end of this method, stays fixed.
        delete_parent_comment_button.setVisibility(Utils.isNull(mTrackMainComment) ? View.VISIBLE : View.GONE);

        // This runs before comment_text and the other input views are looked up; reloadListHolder
        // only needs the recycler view.
        reloadListHolder();

        avatar_image_view = (CircleImageView) v.findViewById(R.id.avatar_image_view);
        avatar_image_view.setImageBitmap(UserAvatarHelper.getAvatarImage(CurrentUser.get(getContext()).getCurrentUser(), getContext()));
        avatar_image_view.setOnClickListener(clickedView -> {
            User user = CurrentUser.get(getContext()).getCurrentUser();
            if(Utils.isNull(user))
                return;
            Intent intent = UserInfoActivity.newIntent(user, getContext());
            startActivity(intent);
        });

        // Brings the banner in line with mParentComment before any reply is chosen.
        updateCommentFrameUI();

        comment_text = (EditText)v.findViewById(R.id.comment_text);
        // Restores the draft that onPause saved. Settings holds a single draft value, not one per
        // track.
        comment_text.setText(Settings.get(getContext()).getLastCommentInputText());

        getAvailableActivity(activity -> {
            // The open state is ignored: the list scrolls to its last comment whenever the
            // keyboard opens or closes.
            SoftKeyboardListener.setKeyboardListener(activity, isOpen -> { scrollCommentListToBottom(); });
        });

        send_button = (ImageButton)v.findViewById(R.id.send_button);
        // Blank text is ignored. Nothing is sent unless the track still exists.
        send_button.setOnClickListener(clickedView -> {
            if(StringUtils.isNullOrBlank(comment_text.getText().toString()))
                return;

            // The track may have been deleted since the list was loaded.
            if(Utils.isNull(mTrack))
                return;

            // Comments on this entry must be replies, so a top-level post shows an error dialog
            // instead.
            if("COMMENT_LOCATION".equals(mPhotoName) && Utils.isNull(mParentComment)) {
                MessageUtils.showMessageBox(R.string.app_error_title, R.string.location_comment_error_message, R.mipmap.ic_error, getContext());
                return;
            }

            TrackComment comment;
            // In thread mode the post copies the root comment's photo name and coordinates, so it
            // stays on the same photo and place. Otherwise it uses the photo name argument and the
            // parent's coordinates, or 0.0 and 0.0 for a top-level post; bindComment hides the
            // location row for that pair.
            if(!Utils.isNull(mTrackMainComment)) {
                comment = TrackCommentHelper.createCommentObject(mTrack.getUUID(), comment_text.getText().toString(), mTrackMainComment.getPhotoName(),
                        mTrackMainComment.getLatitude(), mTrackMainComment.getLongitude(), getContext());
            } else {
                comment = TrackCommentHelper.createCommentObject(mTrack.getUUID(), comment_text.getText().toString(), mPhotoName,
                        !Utils.isNull(mParentComment) ? mParentComment.getLatitude() : 0.0,
                        !Utils.isNull(mParentComment) ? mParentComment.getLongitude() : 0.0,
                        getContext());
            }
            // A null result stores nothing and leaves the text in the box.
            if (Utils.isNull(comment))
                return;

            // This links replies to the chosen parent. In thread mode that parent is the root
            // comment or one of its replies.
            if(!Utils.isNull(mParentComment)) {
                comment.setParentCommentUUID(mParentComment.getUUID());
            }

            // The comment is stored locally before the upload, so it is kept even when the upload
            // fails or is skipped.
            CommentDbHelper.get(getContext()).insert(comment);
            setActivityResultOK();

            // Both outcomes clear the box and reload. A failed upload leaves the stored comment in
            // place.
            startUploadCommentToTravelTracker(comment, new SyncUploadHelper.OnFinished(){
                @Override
                public void onCompleted(TrackComment trackComment) {
                    clearTextAndReload();
                }
                @Override
                public void onFailed(String message) {
                    clearTextAndReload();
                }
            });
        });

        // This runs last so the banner shows the root comment and every post from this screen
        // replies into that thread.
        if(!Utils.isNull(mTrackMainComment)){
            setParentComment(mTrackMainComment);
        }

        return v;
    }

    /**
     * Rebuilds the list from the database. It returns early when the track is unknown or has been
     * deleted.
     */
    private void reloadListHolder() {

        if (Utils.isNull(mTrack))
            return;

        // it may be deleted
        mTrack = TrackDbHelper.get(getContext()).getTrackLight(mTrack.getUUID());
        // With the track gone, mTrack is now null, so the send button and the refresh path return
        // early from here on.
        if (Utils.isNull(mTrack))
            return;

        List<TrackComment> trackCommentList;
        // Thread mode loads the root comment with its replies. Otherwise it takes the track's
        // comments for mPhotoName; a null photo name is passed through unchanged.
        if(!Utils.isNull(mTrackMainComment)) {
            trackCommentList = CommentDbHelper.get(getContext()).getActiveCommentWithChildsById(mTrack.getUUID(), mTrackMainComment.getUUID());
        } else {
            trackCommentList = mTrack.getTrackComments(mPhotoName);
        }

        // The first call creates and attaches the adapter. Later calls swap the list and redraw
        // every row.
        if (mAdapter == null) {
            mAdapter = new CommentListAdapter(trackCommentList);
            comment_recycler_view.setAdapter(mAdapter);
        } else {
            mAdapter.setTrackComments(trackCommentList);
            mAdapter.notifyDataSetChanged();
        }

        scrollCommentListToBottom();
    }

    /**
     * Downloads the latest comments for this track in the background and then reloads from the
     * database.
     */
    private void runSyncRefresh(){

        if (Utils.isNull(mTrack))
            return;

        // ONLY_COMMENTS limits the download to comments of this one track. The null argument is
        // passed as is.
        new SyncDownloadTask(SyncDownloadTask.DownloadTypes.ONLY_COMMENTS, null, mTrack.getUUID(), getContext(), new OnTaskFinished() {
            @Override
            public void onTaskFailed(String text) {}
            @Override
            public void onTaskGetLikesCompleted(List<TrackLike> trackLikeList) {}
            @Override
            public void onTaskGetCommentsCompleted(List<TrackComment> trackComment) {}
            @Override
            public void onTaskGetPhotoLikesCompleted(List<TrackPhotoLike> trackPhotoLikeList) {}
            // Only this callback reloads the list and hides the refresh indicator; the other
            // callbacks do nothing here.
            @Override
            public void onTaskCompleted(UploadTrackPhotoSupport uploadTrackPhotoSupport) {
                reloadListHolder();
                setRefreshingOnUiThread(swipe_refresh_layout, false);
            }
        }).executeAsync();
    }

    /**
     * Scrolls only when at least one comment is present. Posting defers the scroll until the
     * recycler view has laid out the current data, and the runnable checks the view again because
     * it runs later. With 7 comments it scrolls smoothly to position 6.
     */
    private void scrollCommentListToBottom() {
        if(!Utils.isNull(mAdapter) && !Utils.isNull(mAdapter.getTrackComments()) && (mAdapter.getItemCount() > 0))
        comment_recycler_view.post(new Runnable() {
            @Override
            public void run() {
                if(Utils.isNull(comment_recycler_view) || Utils.isNull(comment_recycler_view.getLayoutManager()))
                    return;
                comment_recycler_view.getLayoutManager().smoothScrollToPosition(comment_recycler_view, null, mAdapter.getItemCount() - 1);
            }
        });
    }

    @Override
    public void onPause() {
        // Only a non-blank draft is saved, so leaving with an empty box keeps the draft stored
        // earlier. After a post, clearTextAndReload is what empties it.
        if (!Utils.isNull(comment_text) && !StringUtils.isNullOrBlank(comment_text.getText().toString())) {
            Settings.get(getContext()).setLastCommentInputText(comment_text.getText().toString());
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(SAVED_PARAM_CURRENT_TRACK_UUID, mCurrentTrackUUID);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are dropped before they reach the base class.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Resets the banner to hidden and empty, then fills it from mParentComment if one is set.
     * Resetting first means that clearing the reply target leaves no stale text. The list then
     * scrolls to its bottom.
     */
    private void updateCommentFrameUI() {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        parent_comment_frame.setVisibility(View.GONE);
                        reply_username_text_view.setText(StringUtils.EMPTY_STRING);
                        reply_message_text_view.setText(StringUtils.EMPTY_STRING);

                        if(!Utils.isNull(mParentComment)) {
                            parent_comment_frame.setVisibility(View.VISIBLE);
                            // Uses the full name only, unlike bindComment, which falls back to the
                            // plain name.
                            reply_username_text_view.setText(mParentComment.getUser().getFullName());
                            reply_message_text_view.setText(mParentComment.getComment());
                        }

                        scrollCommentListToBottom();
                    }
                });
            }
        });
    }

    /**
     * Single entry point for changing the reply target, so mParentComment and the banner stay in
     * step.
     */
    private void setParentComment(TrackComment comment) {
        mParentComment = comment;
        updateCommentFrameUI();
    }

    /**
     * Finds the row by equals on the comment instead of a stored position, because rows may have
     * moved or been reloaded since the delete started. A comment no longer in the list is ignored.
     */
    private void removeCommentRow(TrackComment comment) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(Utils.isNull(mAdapter) || Utils.isNull(mAdapter.getTrackComments()))
                    return;
                int position = mAdapter.getTrackComments().indexOf(comment);
                if(position >= 0)
                    mAdapter.removeAt(position);
            }
        });
    }

    /**
     * Uploads one comment with a progress spinner and forwards the outcome to onFinished.
     * onFinished may be null.
     */
    private void startUploadCommentToTravelTracker(TrackComment comment, SyncUploadHelper.OnFinished onFinished){
        if(Utils.isNull(comment) || Utils.isNull(getContext()))
            return;

        User currentUser = CurrentUser.get(getContext()).getCurrentUser();
        // When there is no connection or no current user, the upload is skipped and the list
        // reloads right away. onFinished is not called on this path, nor when the comment or
        // context is null.
        if(!ConnectivityStatus.isConnected(getContext()) || Utils.isNull(currentUser)) {
            clearTextAndReload();
            return;
        }

        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                // The spinner is stopped on both outcomes before the caller's callback runs.
                SpinnerProgress spinnerProgress = SpinnerProgress.newInstanceAndStart(R.string.backend_progress_message, activity);
                // The upload receives a one-element list built from this comment.
                SyncUploadHelper.startUploadCommentsToTravelTracker(ListUtils.createSingeObjectArrayList(comment), getContext(),
                        new SyncUploadHelper.OnFinished() {
                            @Override
                            public void onCompleted(TrackComment trackComment) {
                                SpinnerProgress.stopSpinner(spinnerProgress);

                                if(!Utils.isNull(onFinished))
                                    onFinished.onCompleted(trackComment);
                            }

                            @Override
                            public void onFailed(String errorMessage) {
                                SpinnerProgress.stopSpinner(spinnerProgress);

                                if(!Utils.isNull(onFinished))
                                    onFinished.onFailed(errorMessage);
                            }
                        });
            }
        });
    }

    /**
     * Row view for one comment. mTrackComment and mCommentListAdapter are replaced on every
     * bindComment, so listeners set up once in the constructor act on whatever comment is bound
     * when they fire.
     */
    private class CommentListHolder extends RecyclerView.ViewHolder {

        TrackComment mTrackComment;
        CommentListAdapter mCommentListAdapter;

        private RelativeLayout mCommentFrame;
        private CircleImageView mAvatarImageView;
        private TextView mUserNameTextView;
        private TextView mCommentTextView;
        private ViewGroup location_frame;
        private TextView location_text_view;
        private ImageButton location_share_button;

        private TextView mTimeStampTextView;
        private TextView mReplyTextView;
        private ImageButton comment_menu_button;
        private ImageButton sync_flag_button;
        private ImageButton translate_button;

        private ViewGroup translate_frame;
        private TextView translate_title_text_view;
        private TextView translate_text_view;
        private TextView translate_yandex_text_view;

        /**
         * After confirmation the comment is deleted softly: it is marked DELETED and NOT_SYNC and
         * updated in the database, so the deletion itself is uploaded. If it was the reply target,
         * the banner is cleared.
         */
        private void removeComment() {
            MessageUtils.showMessageBox(R.string.remove_comment_confirm_title,
                    R.string.remove_comment_confirm_message, R.string.remove_confirm_button_ok, android.R.string.cancel,
                    R.drawable.ic_trash_gray_3, getContext(), new MessageUtils.onDialogFinished() {
                        @Override
                        public void onOKPressed(String notUsed) {

                            mTrackComment.setActive(DbSchema.DELETED);
                            mTrackComment.setSync(DbSchema.NOT_SYNC);
                            CommentDbHelper.get(getContext()).update(mTrackComment);
                            if(mTrackComment.equals(mParentComment))
                                setParentComment(null);

                            setActivityResultOK();

                            final TrackComment deletedComment = mTrackComment;
                            startUploadCommentToTravelTracker(deletedComment, new SyncUploadHelper.OnFinished(){
                                @Override
                                public void onCompleted(TrackComment trackComment) {
                                    // The row is found by the deleted comment when the upload
                                    // finishes, on the UI thread, since this holder may have been
                                    // rebound in the meantime.
                                    removeCommentRow(deletedComment);
                                }
                                @Override
                                public void onFailed(String message) {
                                    removeCommentRow(deletedComment);
                                }
                            });
                        }
                        @Override
                        public void onCancelPressed() {}
                    }
            );
        }

        /**
         * Asks whether to upload a comment still marked as not synced, then uploads the bound
         * comment. Both outcomes reload the list so the row's sync flag is redrawn.
         */
        private void runSync(){
            MessageUtils.showMessageBox(
                    R.string.not_synced_toast_title,
                    R.string.not_synced_toast_message,
                    R.string.mark_for_upload_ok,
                    R.string.mark_for_upload_cancel,
                    getContext(),
                    new MessageUtils.onDialogFinished() {
                        @Override
                        public void onOKPressed(String notUsed) {
                            startUploadCommentToTravelTracker(mTrackComment, new SyncUploadHelper.OnFinished(){
                                @Override
                                public void onCompleted(TrackComment trackComment) {
                                    clearTextAndReload();
                                }
                                @Override
                                public void onFailed(String message) {
                                    clearTextAndReload();
                                }
                            });
                        }
                        @Override
                        public void onCancelPressed() {}
                    }
            );
        }

        /**
         * Opens the profile of the comment's author. Nothing happens when no comment or user is
         * bound.
         */
        private void showUserInfo() {
            if(!Utils.isNull(mTrackComment) && !Utils.isNull(mTrackComment.getUser())) {
                Intent intent = UserInfoActivity.newIntent(mTrackComment.getUser(), getContext());
                startActivity(intent);
            }
        }

        /**
         * True when a comment is bound and its text is not blank. This gates the translate menu
         * item.
         */
        private boolean isCommentExists() {
            return !Utils.isNull(mTrackComment) && !StringUtils.isNullOrBlank(mTrackComment.getComment());
        }

        /**
         * A comment is translatable when its text is not blank and the language TrackUtils assigns
         * to it differs from the current app language.
         */
        private boolean isCommentTranslatable() {
            return !Utils.isNull(mTrackComment) &&
                    !StringUtils.isNullOrBlank(mTrackComment.getComment()) &&
                    !LocaleHelper.getCurrentLanguage(getContext()).equals(TrackUtils.getTrackCommentLanguage(mTrackComment, getContext()));
        }

        /**
         * True only when a stored translation with non-blank text exists.
         */
        private boolean isCommentTranslated() {
            return !Utils.isNull(mTrackComment) &&
                    !Utils.isNull(mTrackComment.getCommentTranslated()) &&
                    !StringUtils.isNullOrBlank(mTrackComment.getCommentTranslated().getText());
        }

        /**
         * Translates from the comment's language into the current app language. The result arrives
         * through a callback, so it is moved to the UI thread before updateTranslation. Failures
         * are ignored and leave the row unchanged.
         */
        private void translate() {
            if(Utils.isNull(mTrackComment) || StringUtils.isNullOrBlank(mTrackComment.getComment()))
                return;
            String from = TrackUtils.getTrackCommentLanguage(mTrackComment, getContext());
            String to = LocaleHelper.getCurrentLanguage(getContext());
            TranslateUtils.translate(mTrackComment.getComment(), from, to, getContext(), new OnTranslateCompleted() {
                @Override
                public void onTaskCompleted(Translation responseTranslation) {
                    getAvailableActivity(new ActivityEnabledListener() {
                        @Override
                        public void onActivityEnabled(FragmentActivity activity) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateTranslation(responseTranslation);
                                }
                            });
                        }
                    });
                }
                @Override
                public void onTaskFailed(String errorMessage) {}
            });
        }

        /**
         * The popup is built at click time, so the state of each item reflects the bound comment
         * and the current user at that moment. This method runs from the constructor and again on
         * every bind.
         */
        private void updateCommentContextMenu() {
            if(Utils.isNull(comment_menu_button))
                return;
            comment_menu_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Utils.isNull(getContext()))
                        return;
                    MenuBuilder menuBuilder = new MenuBuilder(getContext());
                    MenuInflater inflater = new MenuInflater(getContext());
                    MenuCompat.setGroupDividerEnabled(menuBuilder, true);
                    inflater.inflate(R.menu.menu_common, menuBuilder);

                    User currentUser = CurrentUser.get(getContext()).getCurrentUser();
                    boolean enableMenuItem;
                    for (MenuItem aMenuItem : menuBuilder.getVisibleItems()) {
                        switch (aMenuItem.getItemId()) {
                            case R.id.menu_edit_item: {
                                aMenuItem.setVisible(false);
                                break;
                            }
                            case R.id.menu_remove_item: {
                                // Removal is enabled for the comment's author or the track owner.
                                // With no current user the item stays disabled.
                                enableMenuItem = (!Utils.isNull(currentUser) && (currentUser.getUUID().equals( mTrackComment.getUser().getUUID()) || currentUser.getUUID().equals( mTrack.getUserUUID())));
                                aMenuItem.setEnabled(enableMenuItem);
                                break;
                            }
                            case R.id.menu_copy_item: {
                                aMenuItem.setVisible(!StringUtils.isNullOrBlank(mTrackComment.getComment()));
                                break;
                            }
                            case R.id.menu_translate_item: {
                                aMenuItem.setVisible(false);
                                if (isCommentExists()) {
                                    aMenuItem.setVisible(true);
                                    // The title is formatted with emoji for the track's language
                                    // and the current app language.
                                    aMenuItem.setTitle(CommentListFragment.this.getString(R.string.menu_action_translate,
                                            StringUtils.getEmojiByLanguage(
                                                    TrackUtils.getTrackLanguage(CommentListFragment.this.mTrack, getContext())),
                                            StringUtils.getEmojiByLanguage(LocaleHelper.getCurrentLanguage(getContext()))));
                                }
                                break;
                            }
                            case R.id.menu_copy_translation_item:
                            case R.id.menu_remove_translation_item: {
                                // Copy translation and remove translation share one rule: they are
                                // visible only while a translation is stored.
                                aMenuItem.setVisible(isCommentTranslated());
                                break;
                            }
                            case R.id.menu_report_item: {
                                aMenuItem.setVisible(!StringUtils.isNullOrBlank(mTrackComment.getComment()));
                                break;
                            }
                        }
                    }

                    MenuPopupHelper menuHelper = new MenuPopupHelper(getContext(), menuBuilder, view);
                    menuHelper.setForceShowIcon(true);
                    menuBuilder.setCallback(new MenuBuilder.Callback() {
                        @Override
                        public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.menu_edit_item: {
                                    break;
                                }
                                case R.id.menu_remove_item: {
                                    removeComment();
                                    break;
                                }
                                case R.id.menu_copy_item: {
                                    if(!Utils.isNull(mTrackComment)) {
                                        ClipboardUtils.copy(mTrackComment.getComment(), getContext());
                                    }
                                    break;
                                }
                                case R.id.menu_translate_item: {
                                    translate();
                                    break;
                                }
                                case R.id.menu_copy_translation_item: {
                                    if(!Utils.isNull(mTrackComment) && !Utils.isNull(mTrackComment.getCommentTranslated()) &&
                                            !StringUtils.isNullOrBlank(mTrackComment.getCommentTranslated().getText())) {
                                        ClipboardUtils.copy(mTrackComment.getCommentTranslated().getText(), getContext());
                                    }
                                    break;
                                }
                                case R.id.menu_remove_translation_item: {
                                    updateTranslation(null);
                                    break;
                                }
                                case R.id.menu_report_item: {
                                    ReportViolationHelper.reportTrackComment(mTrackComment, getContext());
                                    break;
                                }
                            }
                            // Returns false for every item, so the selection is reported as not
                            // consumed.
                            return false;
                        }
                        @Override
                        public void onMenuModeChange(MenuBuilder menu) {}
                    });
                    menuHelper.show();
                }
            });
        }

        /**
         * Stores the translation on the bound comment, where null removes it, and persists the
         * change with updateSilent. The row is then refreshed at the holder's position, read on
         * the UI thread; updateAt skips NO_POSITION when the holder is no longer bound.
         */
        private void updateTranslation(Translation responseTranslation) {
            if(Utils.isNull(mTrackComment) || Utils.isNull(getContext()))
                return;
            mTrackComment.setCommentTranslated(responseTranslation);
            CommentDbHelper.get(getContext()).updateSilent(mTrackComment);
            getAvailableActivity(new ActivityEnabledListener() {
                @Override
                public void onActivityEnabled(FragmentActivity activity) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mCommentListAdapter.updateAt(getAdapterPosition(), mTrackComment);
                        }
                    });
                }
            });
        }

        /**
         * Looks up the row's views once. The click listeners read mTrackComment at click time, so
         * they stay valid after the row is rebound.
         */
        public CommentListHolder(View view) {
            super(view);
            mCommentFrame = (RelativeLayout)view.findViewById(R.id.comment_frame);
            mAvatarImageView = (CircleImageView)view.findViewById(R.id.list_item_avatar_image_view);
            mAvatarImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showUserInfo();
                }
            });
            mUserNameTextView = (TextView)view.findViewById(R.id.list_item_username_text_view);
            mUserNameTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showUserInfo();
                }
            });
            mCommentTextView = (TextView)view.findViewById(R.id.list_item_comment_text_view);
            // Lets the user select and copy part of the comment text.
            mCommentTextView.setTextIsSelectable(true);

            location_frame = (ViewGroup) view.findViewById(R.id.location_frame);
            location_text_view = (TextView) view.findViewById(R.id.location_text_view);
            location_share_button = (ImageButton) view.findViewById(R.id.location_share_button);
            location_share_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TrackUtils.shareLocation(mTrackComment, getContext());
                }
            });

            mTimeStampTextView = (TextView)view.findViewById(R.id.list_item_timestamp_text_view);
            mReplyTextView = (TextView)view.findViewById(R.id.list_item_reply_text_view);
            mReplyTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Makes this row's comment the target of the next post and shows it in the
                    // banner.
                    setParentComment(mTrackComment);
                }
            });
            comment_menu_button = (ImageButton) view.findViewById(R.id.comment_menu_button);
            updateCommentContextMenu();

            sync_flag_button = (ImageButton)view.findViewById(R.id.sync_flag_button);
            sync_flag_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    runSync();
                }
            });

            translate_button = (ImageButton) view.findViewById(R.id.translate_button);
            translate_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    translate();
                }
            });

            translate_frame = (ViewGroup) view.findViewById(R.id.translate_frame);
            // Hidden until bindComment finds a stored translation.
            translate_frame.setVisibility(View.GONE);
            translate_title_text_view = (TextView) view.findViewById(R.id.translate_title_text_view);
            translate_text_view = (TextView) view.findViewById(R.id.translate_text_view);
            translate_text_view.setOnCreateContextMenuListener(ControlsHelperUI.createContextMenuListener(translate_text_view, getContext()));
            translate_yandex_text_view = (TextView) view.findViewById(R.id.translate_yandex_text_view);
            // Lets the user tap links inside the attribution text.
            translate_yandex_text_view.setMovementMethod(LinkMovementMethod.getInstance());
        }

        /**
         * Fills every view of the row from the comment and resets any state left over from the
         * row's previous comment.
         */
        public void bindComment(TrackComment comment, CommentListAdapter commentListAdapter) {
            mTrackComment = comment;
            mCommentListAdapter = commentListAdapter;

            float scale = getResources().getDisplayMetrics().density;
            // Indents replies by 20 dp per level, converted to pixels and rounded. Level 2 at
            // density 3.0 gives 2 * 20 * 3 + 0.5 = 120.5, which the cast turns into 120 px; level
            // 0 gives no padding.
            int leftMarginPixels = (int) (mTrackComment.getLevel() * 20L * scale + 0.5f);
            mCommentFrame.setPadding(leftMarginPixels, 0, 0, 0);
            mAvatarImageView.setImageBitmap(UserAvatarHelper.getAvatarImage(mTrackComment.getUser(), getContext()));
            mUserNameTextView.setText(StringUtils.coalesce(mTrackComment.getUser().getFullName(), mTrackComment.getUser().getName()));

            // The stored text is rendered as HTML with tappable links.
            Spanned commentSpannedText = StringUtils.fromHtml(mTrackComment.getComment());
            mCommentTextView.setText(commentSpannedText);
            mCommentTextView.setMovementMethod(LinkMovementMethod.getInstance());

            // Unsynced comments show a flag button that starts runSync.
            sync_flag_button.setVisibility(mTrackComment.isSynced() ? View.GONE : View.VISIBLE);

            // Reset on every bind because holders are recycled; otherwise the translation of a
            // previous comment would stay visible.
            translate_frame.setVisibility(View.GONE);
            if(!Utils.isNull(mTrackComment.getCommentTranslated())) {
                translate_frame.setVisibility(View.VISIBLE);
                translate_text_view.setText(mTrackComment.getCommentTranslated().getText());
                translate_title_text_view.setText(getString(R.string.translate_action_title,
                        StringUtils.getEmojiByLanguage(mTrackComment.getCommentTranslated().getLanguageFrom()),
                        StringUtils.getEmojiByLanguage(mTrackComment.getCommentTranslated().getLanguageTo())));
            }

            // The translate button appears only for translatable comments that have no stored
            // translation yet.
            translate_button.setVisibility(isCommentTranslatable() && !isCommentTranslated() ? View.VISIBLE : View.GONE);

            // Both coordinates at 0.0 mean no location, as set for top-level posts outside thread
            // mode. If either coordinate is non-zero, the location row is shown.
            location_frame.setVisibility((mTrackComment.getLatitude() != 0.0) || (mTrackComment.getLongitude() != 0.0) ? View.VISIBLE : View.GONE);
            String googleMapString = GpsUtils.formatGoogleMap(mTrackComment.getLatitude(), mTrackComment.getLongitude(), true);
            location_text_view.setText(String.format("%s", googleMapString));

            // Shows the date followed by the time, formatted in the comment's own time zone.
            mTimeStampTextView.setText(String.format("%s %s", DateUtils.getDateFormatted(mTrackComment.getTimeStamp()), DateUtils.getTimeFormatted(mTrackComment.getTimeStamp(), mTrackComment.getTimeZone())));

            // The menu listener is set again for the newly bound comment.
            updateCommentContextMenu();
        }
    }

    /**
     * Holds the list handed over by reloadListHolder. removeAt and updateAt change that list
     * object in place.
     */
    private class CommentListAdapter extends RecyclerView.Adapter<CommentListHolder> {

        private List<TrackComment> mTrackComments;

        public CommentListAdapter(List<TrackComment> trackComments) {
            mTrackComments = trackComments;
        }

        @Override
        public int getItemCount() {
            return mTrackComments.size();
        }

        public List<TrackComment> getTrackComments() {
            return mTrackComments;
        }

        @Override
        public void onBindViewHolder(CommentListHolder holder, int position) {
            TrackComment trackComment = mTrackComments.get(position);
            holder.bindComment(trackComment, this);
        }

        @Override
        public CommentListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            View view = layoutInflater.inflate(R.layout.list_item_comment, parent, false);
            return new CommentListHolder(view);
        }

        /**
         * Removes the row, then refreshes the rows from that position on so their bound positions
         * stay current.
         */
        public void removeAt(int position) {
            ListUtils.remove(mTrackComments, position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, mTrackComments.size());
        }

        /**
         * Callers must follow this with a notify call, as reloadListHolder does with
         * notifyDataSetChanged.
         */
        public void setTrackComments(List<TrackComment> trackComments) {
            mTrackComments = trackComments;
        }

        public void updateAt(int position, TrackComment comment) {
            // NO_POSITION comes from a holder that is no longer bound, and the update is then
            // skipped.
            if(position == RecyclerView.NO_POSITION)
                return;
            mTrackComments.set(position, comment);
            // Rebinds just the one changed row.
            notifyItemRangeChanged(position, 1);
        }
    }
}
