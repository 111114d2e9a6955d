/*
 * Keeps a track's social controls (likes, comments, photo likes and comments, location comments)
 * in step with the Track model, and provides small text helpers for TextViews. Liking runs two
 * async tasks in turn: LikeTask sends the like, then GetLikesTask fetches the like list, which
 * replaces the track's local like rows before the caller's OnFinished runs. The update*UI methods
 * each post their work to the UI thread, read counts from the Track, and set counters through
 * updateTextViewWithBlink. That method blinks the view, and can play a sound, when an online
 * track's shown value changes. updateLikeProgress swaps the like button for a progress bar while a
 * like is in flight.
 */
package valnovex.phototracker.others;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.ContextMenu;
import android.view.Gravity;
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

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;

import com.google.android.flexbox.FlexboxLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valnovex.phototracker.R;
import valnovex.phototracker.backend.GetLikesTask;
import valnovex.phototracker.backend.LikeTask;
import valnovex.phototracker.backend.UploadTrackPhotoSupport;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.database.likes.LikeDbHelper;
import valnovex.phototracker.database.users.UserDbHelper;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.TrackLike;
import valnovex.phototracker.model.TrackPhotoLike;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.ClipboardUtils;
import valnovex.phototracker.utils.DpToPxAndPxToDpUtils;
import valnovex.phototracker.utils.SoundUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.UIUtils;
import valnovex.phototracker.utils.Utils;

public class ControlsHelperUI {

    /**
     * Receives the liked track once the fetched likes have been stored locally.
     */
    public interface OnFinished {
        void onCompleted(Track track);
    }

    /**
     * `like` is passed unchanged to LikeTask. The progress bar shows before the first task starts
     * and is hidden on either task's failure or after the likes are stored.
     */
    public static void likeTrack(final Track trackToLike, final FragmentActivity activity, Boolean like, final ImageButton likeButton,
                                 final ProgressBar likeProgressFrame,
                                 final OnFinished callback) {
        // All four arguments are required; callback may be null.
        if( Utils.isNull(trackToLike) || Utils.isNull(activity) || Utils.isNull(likeButton) || Utils.isNull(likeProgressFrame) )
            return;

        updateLikeProgress(activity, likeButton, likeProgressFrame, true);
        new LikeTask(trackToLike, like, activity, new OnTaskFinished() {
            @Override
            public void onTaskCompleted(UploadTrackPhotoSupport resultUploadTrackPhotoSupport) {
                if( Utils.isNull(activity) )
                    return;
                // The follow-up GetLikesTask is created and started on the UI thread once LikeTask
                // reports success.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        new GetLikesTask(trackToLike, activity, new OnTaskFinished() {
                            @Override
                            public void onTaskGetLikesCompleted(List<TrackLike> resultTrackLikes) {
                                // Every local like of this track is deleted first, so likes gone
                                // from the fetched list also leave the local store. For example,
                                // with 3 local likes and 2 fetched, exactly those 2 remain. If the
                                // fetch returns null, the track ends with no local likes.
                                List<TrackLike> currentTrackLikes = LikeDbHelper.get(activity).getLikes(trackToLike.getUUID());
                                for( TrackLike trackLike : currentTrackLikes  )
                                    LikeDbHelper.get(activity).delete(trackLike);
                                if( !Utils.isNull(resultTrackLikes) ) {
                                    for (TrackLike trackLike : resultTrackLikes) {
                                        // Each fetched like is deleted and then inserted, so a row
                                        // that already exists is replaced, not duplicated.
                                        LikeDbHelper.get(activity).delete(trackLike);
                                        LikeDbHelper.get(activity).insert(trackLike);
                                        // insert user if missing
                                        User user = UserDbHelper.get(activity).getUserById(trackLike.getUser().getUUID());
                                        // A user row is added only when none exists for that UUID,
                                        // so existing user rows are left as they are.
                                        if( Utils.isNull(user) )
                                            UserDbHelper.get(activity).insert(trackLike.getUser());
                                    }
                                }

                                // The callback runs before the progress bar is hidden.
                                if( !Utils.isNull(callback) )
                                    callback.onCompleted(trackToLike);
                                updateLikeProgress(activity, likeButton, likeProgressFrame, false);
                            }

                            @Override
                            public void onTaskCompleted(UploadTrackPhotoSupport resultUploadTrackPhotoSupport) {
                            }

                            @Override
                            public void onTaskGetCommentsCompleted(List<TrackComment> resultTrackComments) {
                            }

                            @Override
                            public void onTaskGetPhotoLikesCompleted(List<TrackPhotoLike> resultTrackPhotoLikes) {
                            }

                            @Override
                            public void onTaskFailed(String taskInfo) {
                                // A failed fetch hides the progress bar and brings back the
                                // button; the callback is not called. The like itself has already
                                // been sent by this point.
                                updateLikeProgress(activity, likeButton, likeProgressFrame, false);
                            }
                        }).executeAsync();
                    }
                });
            }

            @Override
            public void onTaskGetLikesCompleted(List<TrackLike> resultTrackLikes) {
            }

            @Override
            public void onTaskGetCommentsCompleted(List<TrackComment> resultTrackComments) {
            }

            @Override
            public void onTaskGetPhotoLikesCompleted(List<TrackPhotoLike> resultTrackPhotoLikes) {
            }

            @Override
            public void onTaskFailed(String taskInfo) {
                // A failed like also hides the progress bar without calling the callback, and no
                // fetch is started.
                updateLikeProgress(activity, likeButton, likeProgressFrame, false);
            }
        }).executeAsync();
    }
    /**
     * bLikingInProgress true shows the progress bar and hides the like button; false does the
     * reverse. The change is posted to the UI thread, so task callbacks can call this from any
     * thread.
     */
    public static void updateLikeProgress(FragmentActivity activity, final ImageButton likeButton,
                                          final ProgressBar likeProgressFrame, final boolean bLikingInProgress) {
        if( Utils.isNull(activity) || Utils.isNull(likeButton) || Utils.isNull(likeProgressFrame) )
            return;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                likeProgressFrame.setVisibility(bLikingInProgress ? View.VISIBLE : View.GONE);
                likeButton.setVisibility(bLikingInProgress ? View.GONE : View.VISIBLE);
            }
        });
    }

    /**
     * Sets the comment counter to the comment count, or an empty string when there are none. The
     * comment button is selected when TrackCommentHelper finds a comment by the current user.
     */
    public static void updateCommentsUI(final Track track, final TextView commentCounterTextView,
                                        final ImageButton commentButton, final Integer soundResourceId, final Activity activity) {
        if (Utils.isNull(track) || Utils.isNull(commentCounterTextView) || Utils.isNull(commentButton) ||
                Utils.isNull(activity) )
            return;

        activity.runOnUiThread(new Runnable() {
            public void run() {
                User currentUser = CurrentUser.get(activity).getCurrentUser();
                List<TrackComment> trackComments = track.getTrackComments(null);
                updateTextViewWithBlink(track, commentCounterTextView,
                        trackComments.isEmpty() ? "" : String.valueOf(trackComments.size()),
                        StringUtils.EMPTY_STRING, soundResourceId );
                commentButton.setSelected(TrackCommentHelper.isCurrentUserCommented(trackComments, activity) );
            }
        });
    }

    /**
     * Rebuilds the like counter, the like button's selected state and the row of avatars for users
     * who liked the track.
     */
    public static void updateLikesUI(final Track track, final TextView likeCounterTextView,
                                     final ImageButton likeButton, final FlexboxLayout userNamesFrame,
                                     final LayoutInflater layoutInflater,
                                     final Integer soundResourceId,
                                     final Activity activity) {
        if (Utils.isNull(track) || Utils.isNull(likeCounterTextView) || Utils.isNull(likeButton) ||
                Utils.isNull(userNamesFrame) || Utils.isNull(layoutInflater) || Utils.isNull(activity) )
            return;

        activity.runOnUiThread(new Runnable() {
            public void run() {
                User currentUser = CurrentUser.get(activity).getCurrentUser();
                updateTextViewWithBlink(track, likeCounterTextView,
                        track.getTrackLikes().isEmpty() ? "" : String.valueOf(track.getTrackLikes().size()),
                        StringUtils.EMPTY_STRING, soundResourceId);
                // The button is deselected and the avatar frame cleared before rebuilding, so
                // repeated calls do not stack duplicate avatars.
                likeButton.setSelected(false);
                userNamesFrame.removeAllViews();
                // The "like by" title is added only when at least one like exists; with no likes
                // the frame stays empty.
                if( !Utils.isNull(track.getTrackLikes()) && track.getTrackLikes().size() > 0 ) {
                    userNamesFrame.addView(getTitleView(R.string.like_by, activity));
                    for( TrackLike trackLike : track.getTrackLikes() ) {
                        // The button is selected only for a like by the current user that is
                        // active; a null active flag counts as active. Every like, active or not,
                        // still adds an avatar below.
                        if( !Utils.isNull(currentUser) && currentUser.getUUID().equals(trackLike.getUser().getUUID()) &&
                                (Utils.isNull(trackLike.getActive()) || (!Utils.isNull(trackLike.getActive()) &&
                                        trackLike.getActive().equals(DbSchema.ACTIVE))) ) {
                            likeButton.setSelected(true);
                        }
                        View avatarWithNameView = UserAvatarHelper.getAvatarWithNameView(trackLike.getUser(), layoutInflater, activity);
                        userNamesFrame.addView(avatarWithNameView);
                    }
                }
            }
        });
    }

    /**
     * Builds the small heading shown before an avatar row, with wrap-content size, a 3 dp top
     * margin and a 2 dp right margin.
     */
    private static TextView getTitleView(int resourceId, Context context) {
        TextView textView = new TextView(context);
        textView.setText(resourceId);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, DpToPxAndPxToDpUtils.convertDpToPixel(3),
                DpToPxAndPxToDpUtils.convertDpToPixel(2), 0);
        textView.setLayoutParams(layoutParams);
        return textView;
    }

    /**
     * Shows one avatar per liking user and the number of active photo likes. The counter and
     * avatar frame stay hidden unless at least one active photo like exists.
     */
    public static void updatePhotoLikesUI(final Track track, final TextView likePhotosCounterTextView,
                                          final FlexboxLayout photosUserNamesFrame,
                                          final ImageView likePhotosButton,
                                          final LayoutInflater layoutInflater,
                                          final Integer soundResourceId,
                                          final Activity activity) {
        if (Utils.isNull(track) || Utils.isNull(likePhotosCounterTextView) || Utils.isNull(photosUserNamesFrame) ||
                Utils.isNull(likePhotosButton) || Utils.isNull(layoutInflater) || Utils.isNull(activity) )
            return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                User currentUser = CurrentUser.get(activity).getCurrentUser();
                // Both views are hidden and reset first, so a track that has lost all its photo
                // likes ends with nothing shown.
                likePhotosCounterTextView.setVisibility(View.GONE);
                photosUserNamesFrame.setVisibility(View.GONE);
                likePhotosButton.setSelected(false);
                photosUserNamesFrame.removeAllViews();
                // The heading is always added, but the frame is made visible only in the non-empty
                // branch below.
                photosUserNamesFrame.addView(getTitleView(R.string.photos_like_by, activity));
                if( !track.getTrackActivePhotoLikes().isEmpty() ) {
                    updateTextViewWithBlink(track, likePhotosCounterTextView,
                            String.valueOf(track.getTrackActivePhotoLikes().size()),
                            StringUtils.EMPTY_STRING, soundResourceId );
                    // Users are keyed by the name StringUtils.coalesce picks from full name and
                    // name. One user liking 3 photos therefore gives a counter of 3 but a single
                    // avatar. Two users with the same name also share one avatar, and HashMap
                    // order sets the avatar order.
                    Map<String, User> allLikeUserNames = new HashMap<>();
                    for( TrackPhotoLike trackPhotoLike : track.getTrackActivePhotoLikes() ) {
                        // The button is selected if any active photo like belongs to the current
                        // user.
                        if( !Utils.isNull(currentUser) && currentUser.getUUID().equals(trackPhotoLike.getUser().getUUID()) )
                            likePhotosButton.setSelected(true);
                        allLikeUserNames.put(StringUtils.coalesce(trackPhotoLike.getUser().getFullName(),
                                trackPhotoLike.getUser().getName()), trackPhotoLike.getUser());
                    }
                    for( User user : allLikeUserNames.values() ) {
                        photosUserNamesFrame.addView(UserAvatarHelper.getAvatarWithNameView(user, layoutInflater, activity));
                    }
                    photosUserNamesFrame.setVisibility(View.VISIBLE);
                    likePhotosCounterTextView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * The counter is hidden and the button deselected first. With photo comments present, the
     * count is shown and the button is selected when TrackCommentHelper finds one by the current
     * user.
     */
    public static void updatePhotoCommentsUI(final Track track, final TextView commentPhotosCounterTextView,
                                             final ImageView commentPhotosButton,
                                             final LayoutInflater layoutInflater,
                                             final Integer soundResourceId,
                                             final Activity activity) {
        if (Utils.isNull(track) || Utils.isNull(commentPhotosCounterTextView) || Utils.isNull(commentPhotosButton) ||
                Utils.isNull(layoutInflater) || Utils.isNull(activity) )
            return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                commentPhotosCounterTextView.setVisibility(View.GONE);
                commentPhotosButton.setSelected(false);
                if( !track.getTrackPhotoComments().isEmpty() ) {
                    updateTextViewWithBlink(track, commentPhotosCounterTextView,
                            String.valueOf(track.getTrackPhotoComments().size()), StringUtils.EMPTY_STRING,
                            soundResourceId);
                    commentPhotosCounterTextView.setVisibility(View.VISIBLE);
                    commentPhotosButton.setSelected( TrackCommentHelper.isCurrentUserCommented(
                            track.getTrackPhotoComments(), activity));
                }
            }
        });
    }

    /**
     * The whole location-comment frame is hidden unless the track has location comments, and then
     * shows their count and the current user's selected state.
     */
    public static void updateLocationCommentsUI(final Track track, final ViewGroup comment_locations_frame,
                                             final TextView commentLocationCountTextView,
                                             final ImageView commentLocationButton,
                                             final LayoutInflater inflater,
                                             final Integer soundResourceId,
                                             final Activity activity) {
        if (Utils.isNull(track) || Utils.isNull(comment_locations_frame) || Utils.isNull(commentLocationCountTextView) ||
                Utils.isNull(commentLocationButton) || Utils.isNull(inflater) || Utils.isNull(activity) )
            return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                comment_locations_frame.setVisibility(View.GONE);
                if( !track.getTrackLocationComments().isEmpty() ) {
                    comment_locations_frame.setVisibility(View.VISIBLE);
                    updateTextViewWithBlink(track, commentLocationCountTextView,
                            String.valueOf(track.getTrackLocationComments().size()),StringUtils.EMPTY_STRING,
                            soundResourceId);
                    commentLocationButton.setSelected(
                            TrackCommentHelper.isCurrentUserCommented(
                                    track.getTrackLocationComments(), activity));
                }

            }
        });
    }

    /**
     * Returns a listener that, when a context menu is requested on the view, shows a PopupMenu
     * from R.menu.menu_text anchored to that view. The passed ContextMenu is left unused.
     */
    public static View.OnCreateContextMenuListener createContextMenuListener(final TextView textView, final Context context) {
        final Context contextToCall = context;
        return new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Gravity.RIGHT aligns the popup with the right edge of the anchor view.
                PopupMenu popup = new PopupMenu(v.getContext(), v, Gravity.RIGHT);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.menu_text, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Only the copy item does anything; it copies from the given textView
                        // through ClipboardUtils.
                        if (item.getItemId() == R.id.menu_copy_item) {
                            ClipboardUtils.copy(textView, contextToCall);
                        }
                        return false;
                    }
                });
                popup.show();
            }
        };
    }

    /**
     * Same as the five-argument form without a sound.
     */
    public static void updateTextViewWithBlink(final Track track, final TextView textView,
                                               final String text, final String emptyText) {
        updateTextViewWithBlink(track, textView, text, emptyText, null);
    }

    public static void updateTextViewWithBlink(final Track track, final TextView textView,
                                               final String text, final String emptyText, final Integer soundResId) {
        if( Utils.isNull(textView) )
            return;

        // The blink, and the sound when soundResId is set, happen only for an online track whose
        // view shows non-blank text that differs from both emptyText and the new text. For example
        // "3" changing to "4" blinks, while a blank view getting "1" does not. The new text is set
        // in every case.
        if( !Utils.isNull(track) && track.isOnline()
                && !StringUtils.isNullOrBlank(textView.getText().toString()) && !textView.getText().equals(emptyText) &&
                !textView.getText().equals(text) ) {
            UIUtils.blink(textView);
            if( !Utils.isNull(soundResId) )
                SoundUtils.playSound(soundResId, textView.getContext());
        }
        textView.setText(text);
    }

    /**
     * HTML form of updateTextViewWithBlink. It compares the view's current text with the
     * plain-text rendering of html, or with an empty string when html is blank, and plays no
     * sound.
     */
    public static void updateTextViewWithBlinkHtml(final Track track, final TextView textView,
                                                   final String html, final String emptyText) {
        if( Utils.isNull(textView) )
            return;

        if( !Utils.isNull(track) && track.isOnline()
                && !StringUtils.isNullOrBlank(textView.getText().toString()) && !textView.getText().equals(emptyText) &&
                !textView.getText().toString().equals(StringUtils.isNullOrBlank(html) ? StringUtils.EMPTY_STRING
                        : StringUtils.fromHtml(html).toString()) ) {
            UIUtils.blink(textView);
        }
        if( StringUtils.isNullOrBlank(html) ) {
            textView.setText(StringUtils.EMPTY_STRING);
        } else {
            textView.setText(StringUtils.fromHtml(html));
            // LinkMovementMethod lets links in the rendered HTML respond to taps. Blank html only
            // clears the text and leaves the movement method as it was.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Sets rendered HTML without any blink; blank or null html clears the text and leaves the link
     * settings untouched.
     */
    public static void setTextHtml(final TextView textView, final String html, final boolean bMakeLinksClickableAndVisible) {
        if( Utils.isNull(textView) )
            return;
        if( StringUtils.isNullOrBlank(html) )
            textView.setText(StringUtils.EMPTY_STRING);
        else {
            // The auto-link mask is set before setText because TextView applies it when text is
            // set. With the flag false, both auto-linking and clickable links are turned off.
            textView.setAutoLinkMask(bMakeLinksClickableAndVisible ? Linkify.ALL : 0);
            textView.setLinksClickable(bMakeLinksClickableAndVisible);
            //noinspection deprecation
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // From Android N the two-argument fromHtml with FROM_HTML_MODE_LEGACY is used;
                // older releases use the one-argument form.
                textView.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
            } else {
                //noinspection deprecation
                textView.setText(Html.fromHtml(html));
            }
            // Scrolls back to the top-left so a reused view does not keep the scroll position of
            // its earlier text.
            textView.scrollTo(0, 0);
        }
    }

}
