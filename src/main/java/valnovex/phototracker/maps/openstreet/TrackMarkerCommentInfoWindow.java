/*
 * Shows an osmdroid info bubble for one comment placed on a track's map. Each time it opens, it
 * reloads the track and the comment from the local database by UUID. It then fills in the avatar,
 * author name, text, date and position, and wires buttons for syncing, removing, sharing
 * coordinates, opening the comment list and opening the track. Removing a comment first records
 * the deletion locally and then tries to upload it. The marker overlay leaves the map once that
 * upload completes or fails, or is skipped because the device is offline or no user is signed in.
 * The context is held weakly, so each entry point returns early once it has been released.
 */
package valnovex.phototracker.maps.openstreet;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayWithIW;
import org.osmdroid.views.overlay.infowindow.BasicInfoWindow;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

import valnovex.phototracker.ConnectivityStatus;
import valnovex.phototracker.R;
import valnovex.phototracker.activity.CommentListActivity;
import valnovex.phototracker.activity.TrackListActivity;
import valnovex.phototracker.backend.Sync;
import valnovex.phototracker.backend.SyncUploadHelper;
import valnovex.phototracker.backend.UploadTrackPhotoSupport;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.database.comments.CommentDbHelper;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.database.users.UserDbHelper;
import valnovex.phototracker.fragment.MapSupport;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.TrackLike;
import valnovex.phototracker.model.TrackPhotoLike;
import valnovex.phototracker.model.User;
import valnovex.phototracker.others.OnTaskFinished;
import valnovex.phototracker.others.TrackCommentHelper;
import valnovex.phototracker.others.UserAvatarHelper;
import valnovex.phototracker.utils.BitmapUtils;
import valnovex.phototracker.utils.DateUtils;
import valnovex.phototracker.utils.GpsUtils;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.MessageUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.TrackUtils;
import valnovex.phototracker.utils.Utils;

/**
 * Bubble bound to one track comment by UUID rather than by object, so every open reflects the
 * current database row.
 */
public class TrackMarkerCommentInfoWindow extends BasicInfoWindow {

    private MapSupport mCallback;
    /**
     * Decides whether the more-info button, which opens the track list for this track, is visible.
     */
    private boolean mShowGoButton;
    private UUID mTrackUUID;
    private UUID mTrackCommentUUID;
    /**
     * Weak so the bubble does not keep its Activity alive; every use re-checks both the reference
     * and its target for null.
     */
    private WeakReference<Context> mWeakContext;

    public TrackMarkerCommentInfoWindow(UUID trackUUID, UUID trackCommentUUID,
                                        MapView mapView,
                                        boolean showGoButton,
                                        MapSupport callback,
                                        Context context) {
        // The base class builds mView from this layout, and onOpen later looks up each child view
        // in it by id.
        super(R.layout.marker_track_comment_openstreet, mapView);

        this.mTrackUUID = trackUUID;
        this.mTrackCommentUUID = trackCommentUUID;
        this.mShowGoButton = showGoButton;
        this.mCallback = callback;
        this.mWeakContext = new WeakReference<Context>(context);
    }

    /**
     * Asks for confirmation; cancel leaves everything unchanged. On OK the comment is soft-deleted
     * in the database rather than removed, and object is the overlay item that is taken off the
     * map after the upload attempt.
     */
    private void removeComment(final TrackComment trackComment,
                        final Object object,
                        final Context context) {
        if (Utils.isNull(trackComment))
            return;

        MessageUtils.showMessageBox(R.string.remove_comment_confirm_title,
                                    R.string.remove_comment_confirm_message,
                                    R.string.remove_confirm_button_ok,
                                    android.R.string.cancel,
                                    R.drawable.ic_trash_gray_3,
                                    context,
                                    new MessageUtils.onDialogFinished() {
                                        @Override
                                        public void onCancelPressed() {

                                        }

                                        @Override
                                        public void onOKPressed(String enteredText) {
                                            close();
                                            // mark as deleted and not synced so the deletion gets uploaded
                                            trackComment.setSync(DbSchema.NOT_SYNC);
                                            trackComment.setActive(DbSchema.DELETED);
                                            // Persists the deleted and not-synced flags before any
                                            // network work, so the local deletion stands even if
                                            // the upload below fails or is skipped.
                                            CommentDbHelper.get(context).update(trackComment);
                                            // Tells the hosting screen that data changed, so it
                                            // can report a result to its caller.
                                            if (!Utils.isNull(mCallback))
                                                mCallback.setActivityResultOK();
                                            startUploadCommentToTravelTracker(trackComment, object, context);
                                        }
                                    });
    }

    /**
     * object is the item given to onOpen, i.e. the overlay that carries this bubble; removing it
     * from the overlay list is what makes the deleted comment's marker disappear.
     */
    private void removeMarker(Object object) {
        if (Utils.isNull(mMapView))
            return;

        mMapView.getOverlays().remove(object);
    }

    /**
     * Runs when the not-synced flag is tapped. After confirmation it closes the bubble and starts
     * a Sync run; every listener callback returns without acting on its result, so nothing in this
     * bubble changes afterwards.
     */
    private void runSync(final Object object, final TrackComment trackComment) {
        if (Utils.isNull(mWeakContext))
            return;

        final Context context = mWeakContext.get();
        if (Utils.isNull(context))
            return;

        MessageUtils.showMessageBox(R.string.not_synced_toast_title,
                                    R.string.not_synced_toast_message,
                                    R.string.mark_for_upload_ok,
                                    R.string.mark_for_upload_cancel,
                                    context,
                                    new MessageUtils.onDialogFinished() {
                                        @Override
                                        public void onCancelPressed() {
                                        }

                                        @Override
                                        public void onOKPressed(String enteredText) {
                                            close();
                                            new Sync(context, new OnTaskFinished() {
                                                                  public void onTaskFailed(String error) {
                                                                  }

                                                                  public void onTaskCompleted(UploadTrackPhotoSupport uploadTrackPhotoSupport_notUsed) {
                                                                      if (Utils.isNull(trackComment))
                                                                          return;
                                                                  }

                                                                  public void onTaskGetCommentsCompleted(List<TrackComment> comments) {
                                                                  }

                                                                  public void onTaskGetLikesCompleted(List<TrackLike> likes) {
                                                                  }

                                                                  public void onTaskGetPhotoLikesCompleted(List<TrackPhotoLike> likes) {
                                                                  }
                                                              }
                                            ).run();
                                        }
                                    });
    }

    /**
     * Uploads the single deleted comment. If the device is offline or no user is signed in, the
     * upload is skipped and the marker is removed at once, leaving the row marked deleted and not
     * synced in the database.
     */
    private void startUploadCommentToTravelTracker(TrackComment trackComment, Object object, Context context) {
        if ( (Utils.isNull(trackComment)) || (Utils.isNull(context)))
            return;

        final User currentUser = CurrentUser.get(context).getCurrentUser();
        if ( (!ConnectivityStatus.isConnected(context)) || (Utils.isNull(currentUser)) ) {
            removeMarker(object);
            return;
        }

        // The upload helper takes a list, so the one comment is wrapped in a single-element list.
        List<TrackComment> comments = ListUtils.createSingeObjectArrayList(trackComment);
        // The marker is removed on success and on failure alike, because the deletion is already
        // recorded locally either way.
        SyncUploadHelper.startUploadCommentsToTravelTracker(comments, context, new SyncUploadHelper.OnFinished() {
            @Override
            public void onCompleted(TrackComment trackComment) {
                removeMarker(object);
            }

            @Override
            public void onFailed(String msg) {
                removeMarker(object);
            }
        });
    }

    @Override
    public void onClose() {
        super.onClose();
    }

    /**
     * Reloads the track and the comment on every open. If the map, context, track or comment is
     * missing, it returns before any view setup or base-class handling.
     */
    @Override
    public void onOpen(Object item) {
        if (Utils.isNull(mMapView))
            return;
        if (Utils.isNull(mWeakContext))
            return;

        final Context context = mWeakContext.get();
        if (Utils.isNull(context))
            return;

        final Track track = TrackDbHelper.get(context).getTrackLight(mTrackUUID);
        if (Utils.isNull(track))
            return;

        final TrackComment trackComment = CommentDbHelper.get(context).getCommentById(mTrackCommentUUID);
        if (Utils.isNull(trackComment))
            return;

        // close all info windows on the map first
        InfoWindow.closeAllInfoWindowsOn(mMapView);

        // Base setup runs first so the values set below replace anything it wrote into the shared
        // views, such as the title.
        super.onOpen(item);

        CircleImageView userPhotoImageView = (CircleImageView) mView.findViewById(R.id.avatar_image_view);
        // user stays null when the comment has no user or the lookup finds none; the name field
        // then shows an empty string, and the full name is preferred over the plain name when both
        // exist.
        User user = null;
        if (!Utils.isNull(trackComment.getUser())) {
            user = UserDbHelper.get(context).getUserById(trackComment.getUser().getUUID());
        }
        userPhotoImageView.setImageBitmap(BitmapUtils.createCopyBitmap(UserAvatarHelper.getAvatarImage(user, context)));
        TextView completeStatusImageView = (TextView) mView.findViewById(R.id.username_text_view);
        completeStatusImageView.setText(!Utils.isNull(user) ? StringUtils.coalesce(user.getFullName(), user.getName()) : StringUtils.EMPTY_STRING);

        ImageView syncStatusImageView = (ImageView) mView.findViewById(R.id.sync_flag_image_view);
        // The flag shows for any sync state other than SYNC, for example NOT_SYNC after a local
        // edit or deletion. Tapping it offers a manual sync.
        syncStatusImageView.setVisibility(!trackComment.getSync().equals(DbSchema.SYNC) ? View.VISIBLE : View.GONE);
        syncStatusImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                runSync(item, trackComment);
            }
        });

        ImageButton removeImageButton = (ImageButton) mView.findViewById(R.id.remove_button);
        removeImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeComment(trackComment, item, context);
            }
        });
        // Only users allowed to edit the track can delete its comments, so the button is hidden
        // for everyone else.
        removeImageButton.setVisibility(TrackUtils.isCurrentUserCanEditTrack(track, context) ? View.VISIBLE : View.GONE);

        TextView titleTextView = (TextView) mView.findViewById(R.id.bubble_title);
        titleTextView.setText(trackComment.getComment());

        TextView createDateTextView = (TextView)mView.findViewById(R.id.create_date_text_view);
        // The date and time come from the same timestamp, but the time is formatted in the time
        // zone stored with the comment.
        createDateTextView.setText(String.format("%s %s",
                DateUtils.getShortDateFormatted(trackComment.getTimeStamp()), DateUtils.getTimeFormatted(trackComment.getTimeStamp(), trackComment.getTimeZone())));

        // The position 0,0 counts as "no location". The location row, share button, comment-frame
        // click and reply count are set up only when either coordinate is nonzero, so lat 0.0 with
        // lon 12.5 still counts as located.
        if ((trackComment.getLatitude() != 0.0d) || (trackComment.getLongitude() != 0.0d)) {

            TextView currentLocationTextView = (TextView) mView.findViewById(R.id.current_location_text_view);
            currentLocationTextView.setText(String.format("%s", GpsUtils.formatGoogleMap(trackComment.getLatitude(), trackComment.getLongitude(), true)));

            ImageButton shareCoordinatesImageButton = (ImageButton) mView.findViewById(R.id.bubble_share_coordinates_button);
            shareCoordinatesImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TrackUtils.shareLocation(trackComment, context);
                }
            });

            // Tapping the comment body closes the bubble, marks the activity result, and opens the
            // comment list for this track focused on this comment.
            ViewGroup commentFrameViewGroup = mView.findViewById(R.id.comment_frame_view);
            commentFrameViewGroup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    close();
                    if (!Utils.isNull(mCallback))
                        mCallback.setActivityResultOK();

                    context.startActivity(CommentListActivity.newIntent(track.getUUID(), "COMMENT_LOCATION", trackComment.getUUID(), context));
                }
            });

            // Replies to this comment within the track. The add button is drawn selected when the
            // current user is among the repliers, and the count shows how many replies there are.
            List<TrackComment> childComments = CommentDbHelper.get(context).getChildComments(track.getUUID(), trackComment);
            ImageView addCommentImageButton = (ImageView) mView.findViewById(R.id.add_comment_button);
            addCommentImageButton.setSelected(TrackCommentHelper.isCurrentUserCommented(childComments, context));

            TextView commentCountTextView = (TextView) mView.findViewById(R.id.sub_comment_count_text_view);
            commentCountTextView.setText(String.format(Locale.getDefault(), "%d", childComments.size()));

        }

        Button moreInfoButton = (Button) mView.findViewById(R.id.bubble_moreinfo);
        moreInfoButton.setVisibility(mShowGoButton ? View.VISIBLE : View.GONE);
        moreInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The bubble is closed through its overlay when the item is an OverlayWithIW, then
                // the track list opens for this track. Unlike the comment-frame click, this does
                // not set an activity result.
                if (!Utils.isNull(item) && (item instanceof OverlayWithIW)) {
                    ((OverlayWithIW)item).closeInfoWindow();
                }
                Intent intent = TrackListActivity.newIntentCustomTrack(track.getUUID(), context);
                context.startActivity(intent);
            }
        });
    }
}
