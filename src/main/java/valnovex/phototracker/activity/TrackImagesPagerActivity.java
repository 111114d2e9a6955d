/*
 * Shows a full-screen pager over a photo list chosen by mode. In FLICKR mode onCreate copies the
 * photos held by FlickrPhotosHolder. Otherwise it takes a TrackPhoto list from the saved state or
 * the intent and, for a track with no list passed, from the stored track. Outside FLICKR mode,
 * mPhotos, which the adapter and updateUI read, is the same object as mTrackPhotos, so edits and
 * deletions on mTrackPhotos reach the pager directly. Every change goes through storePhotos, which
 * writes a track's list to the database and resets the activity result to the current list.
 */
package valnovex.phototracker.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import valnovex.phototracker.R;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.flickr.FlickrHelper;
import valnovex.phototracker.flickr.FlickrPhoto;
import valnovex.phototracker.flickr.FlickrPhotosHolder;
import valnovex.phototracker.model.BasePhoto;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackPhoto;
import valnovex.phototracker.utils.AsyncBitmapLoadAndShowTask;
import valnovex.phototracker.utils.AsyncBitmapLoaderUrlAndShowTask;
import valnovex.phototracker.utils.BaseActivity;
import valnovex.phototracker.utils.BitmapUtils;
import valnovex.phototracker.utils.FileUtils;
import valnovex.phototracker.utils.MediaScannerUtils;
import valnovex.phototracker.utils.MessageUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.TouchImageViewBase;
import valnovex.phototracker.utils.Utils;

/**
 * Full-screen pager over the photos of a track, of a POI or of the Flickr photos found on the map. The
 * owner of a track or POI may edit a caption or delete a photo; the (changed) photo list goes back to
 * the caller, read with getTrackPhotos. A track's changes are also stored; a POI's caller stores them.
 */
public class TrackImagesPagerActivity extends BaseActivity {

    /**
     * TRACK and POI page over editable TrackPhotos; FLICKR pages over Flickr results, and
     * onCreateOptionsMenu never offers editing for it.
     */
    private enum Modes { TRACK, POI, FLICKR }

    private static final String EXTRA_MODE = "phototracker.pager_mode";
    private static final String EXTRA_UUID = "phototracker.track_uuid";
    /**
     * The same key carries the list in the start intent, the saved instance state and the result
     * intent.
     */
    private static final String EXTRA_PHOTOS = "phototracker.track_photos";
    private static final String EXTRA_PHOTO_NAME = "phototracker.photo_name";
    private static final String EXTRA_READ_ONLY = "phototracker.read_only";

    private Modes mMode;
    private UUID mUUID;
    private boolean mReadOnly;
    /**
     * The editable photo list; it stays null in FLICKR mode, where only mPhotos is set.
     */
    private ArrayList<TrackPhoto> mTrackPhotos;
    /**
     * The list the pager shows; in TRACK and POI mode it is the very object held in mTrackPhotos.
     */
    private List<? extends BasePhoto> mPhotos;

    private Toolbar mToolbar;
    private ViewPager2 mViewPager;
    private TextView mCommentTextView;

    /**
     * photos may be null: the track's stored photos are shown then.
     */
    public static Intent newIntent(UUID trackUUID, ArrayList<TrackPhoto> photos, String photoName, boolean readOnly, Context context) {
        return newIntent(Modes.TRACK, trackUUID, photos, photoName, readOnly, context);
    }

    /**
     * FLICKR mode always opens read-only and passes no list, because onCreate takes its photos
     * from FlickrPhotosHolder.
     */
    public static Intent newIntentFlickr(UUID trackUUID, String flickrPhotoName, Context context) {
        return newIntent(Modes.FLICKR, trackUUID, null, flickrPhotoName, true, context);
    }

    /**
     * A POI pager always allows editing; its changes reach only the result, because storePhotos
     * writes to the database only in TRACK mode.
     */
    public static Intent newIntentPOI(UUID poiUUID, ArrayList<TrackPhoto> photos, String photoName, Context context) {
        return newIntent(Modes.POI, poiUUID, photos, photoName, false, context);
    }

    /**
     * Every builder goes through here, so all five extras are written in one place; a null photos
     * list becomes a null extra.
     */
    private static Intent newIntent(Modes mode, UUID uuid, ArrayList<TrackPhoto> photos, String photoName, boolean readOnly, Context context) {
        Intent intent = new Intent(context, TrackImagesPagerActivity.class);
        intent.putExtra(EXTRA_MODE, mode);
        intent.putExtra(EXTRA_UUID, uuid);
        intent.putExtra(EXTRA_PHOTOS, photos);
        intent.putExtra(EXTRA_PHOTO_NAME, photoName);
        intent.putExtra(EXTRA_READ_ONLY, readOnly);
        return intent;
    }

    /**
     * The photo list the pager returned (null without result data).
     */
    @SuppressWarnings("unchecked")
    public static ArrayList<TrackPhoto> getTrackPhotos(Intent data) {
        if (Utils.isNull(data)) return null;
        // Reads the key setResultPhotos writes; the cast assumes that the result came from this
        // activity.
        return (ArrayList<TrackPhoto>) data.getSerializableExtra(EXTRA_PHOTOS);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_images_pager);

        mMode = (Modes) getIntent().getSerializableExtra(EXTRA_MODE);
        mUUID = (UUID) getIntent().getSerializableExtra(EXTRA_UUID);
        // With no extra present the pager defaults to read-only.
        mReadOnly = getIntent().getBooleanExtra(EXTRA_READ_ONLY, true);
        String photoName = getIntent().getStringExtra(EXTRA_PHOTO_NAME);

        if (mMode == Modes.FLICKR) {
            // The holder's list is copied, so the pages keep their own list even if the holder's
            // list later changes; a null holder list gives an empty pager.
            mPhotos = Utils.isNull(FlickrPhotosHolder.get().getFlickrPhotos()) ? new ArrayList<FlickrPhoto>()
                    : new ArrayList<>(FlickrPhotosHolder.get().getFlickrPhotos());
        } else {
            // After recreation the saved list takes priority over the intent's, so edits made
            // before the restart are kept.
            mTrackPhotos = (ArrayList<TrackPhoto>) (Utils.isNull(savedInstanceState)
                    ? getIntent().getSerializableExtra(EXTRA_PHOTOS) : savedInstanceState.getSerializable(EXTRA_PHOTOS));
            // Only TRACK mode falls back to the database; a POI opened without a list shows no
            // photos.
            if (Utils.isNull(mTrackPhotos) && mMode == Modes.TRACK && !Utils.isNull(mUUID)) {
                Track track = TrackDbHelper.get(this).getTrack(mUUID);
                if (!Utils.isNull(track) && !Utils.isNull(track.getPhotoFiles()))
                    mTrackPhotos = new ArrayList<>(track.getPhotoFiles());
            }
            // An empty list stands in for null, so later code can call size and remove without
            // null checks.
            if (Utils.isNull(mTrackPhotos))
                mTrackPhotos = new ArrayList<>();
            mPhotos = mTrackPhotos;
            // The result is set at once, so a caller finishing without edits still gets RESULT_OK
            // with the current list.
            setResultPhotos();
        }

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        if (!Utils.isNull(getSupportActionBar()))
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationOnClickListener(v -> finish());
        mCommentTextView = findViewById(R.id.comment_text_view);

        mViewPager = findViewById(R.id.view_pager);
        mViewPager.setAdapter(new PhotoPagerAdapter());
        mViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                updateUI();
            }
        });
        // Jumps without animation to the named photo, or to page 0; updateUI is also called
        // directly so the title, comment and menu are set even if no page-change callback follows.
        mViewPager.setCurrentItem(findPhotoIndex(photoName), false);
        updateUI();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the edited list for recreation; in FLICKR mode null is saved, and onCreate
        // rebuilds the list from the holder anyway.
        outState.putSerializable(EXTRA_PHOTOS, mTrackPhotos);
    }

    /**
     * Linear search by name where the first match wins; a null or unknown name gives 0. Example:
     * names a, b, c and "b" give index 1.
     */
    private int findPhotoIndex(String photoName) {
        for (int i = 0; i < mPhotos.size(); i++) {
            if (!Utils.isNull(photoName) && photoName.equals(mPhotos.get(i).getName()))
                return i;
        }
        return 0;
    }

    private BasePhoto getCurrentPhoto() {
        int index = mViewPager.getCurrentItem();
        // The bounds check returns null for an empty list, where the current item is 0 and the
        // size is 0.
        return index >= 0 && index < mPhotos.size() ? mPhotos.get(index) : null;
    }

    /**
     * The title shows a 1-based position: the third of five pages passes 3 and 5 to
     * photo_pager_title. invalidateOptionsMenu rebuilds the menu, so its items match the current
     * photo.
     */
    private void updateUI() {
        BasePhoto photo = getCurrentPhoto();
        if (!Utils.isNull(getSupportActionBar()))
            getSupportActionBar().setTitle(mPhotos.isEmpty() ? StringUtils.EMPTY_STRING
                    : getString(R.string.photo_pager_title, mViewPager.getCurrentItem() + 1, mPhotos.size()));
        String comment = Utils.isNull(photo) ? null : photo.getComment();
        // A blank comment hides the view entirely instead of leaving an empty strip on screen.
        mCommentTextView.setText(StringUtils.isNullOrBlank(comment) ? null : StringUtils.fromHtml(comment));
        mCommentTextView.setVisibility(StringUtils.isNullOrBlank(comment) ? View.GONE : View.VISIBLE);
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_photo_and_comment, menu);
        // Edit and delete appear only in a writable TRACK or POI pager with a current photo; every
        // other item in the menu stays hidden.
        boolean editable = !mReadOnly && mMode != Modes.FLICKR && !Utils.isNull(getCurrentPhoto());
        for (int i = 0; i < menu.size(); i++) {
            int itemId = menu.getItem(i).getItemId();
            menu.getItem(i).setVisible(editable && (itemId == R.id.menu_edit_item || itemId == R.id.menu_delete_photo_item));
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_edit_item) {
            // The cast holds because these items are visible only outside FLICKR mode, where every
            // page is a TrackPhoto.
            editComment((TrackPhoto) getCurrentPhoto());
            return true;
        } else if (itemId == R.id.menu_delete_photo_item) {
            deletePhoto((TrackPhoto) getCurrentPhoto());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void editComment(final TrackPhoto photo) {
        if (Utils.isNull(photo)) return;
        MessageUtils.showInputTextDialog(R.string.input_comment_track_title, photo.getComment(), this, new MessageUtils.onDialogFinished() {
            @Override
            public void onOKPressed(String value) {
                // The photo is an element of mTrackPhotos, so changing its comment changes the
                // list that storePhotos then saves and returns.
                photo.setComment(value);
                storePhotos();
                updateUI();
            }

            @Override
            public void onCancelPressed() {
            }
        });
    }

    private void deletePhoto(final TrackPhoto photo) {
        if (Utils.isNull(photo)) return;
        new AlertDialog.Builder(this)
                .setCancelable(true)
                .setTitle(R.string.confirm_delete_image_title)
                .setMessage(R.string.confirm_delete_image_message)
                .setPositiveButton(R.string.confirm_delete_image_button_ok, (dialog, which) -> {
                    // The index is taken before the removal because notifyItemRemoved needs the
                    // old position.
                    int index = mTrackPhotos.indexOf(photo);
                    mTrackPhotos.remove(photo);
                    storePhotos();
                    // a track's photo file goes with it; a POI's stays until its caller saves the POI
                    if (mMode == Modes.TRACK) {
                        File photoFile = FileUtils.getPhotoFile(photo.getPhotoFileName(), this);
                        if (!Utils.isNull(photoFile) && photoFile.exists()) {
                            photoFile.delete();
                            MediaScannerUtils.scanFileMedia(photoFile.getAbsolutePath(), this);
                        }
                    }
                    // Removing the last photo closes the pager; the result storePhotos has just
                    // set holds the empty list.
                    if (mTrackPhotos.isEmpty()) {
                        finish();
                        return;
                    }
                    // Reports the single removed page, so ViewPager2 moves to a neighbouring page
                    // instead of rebinding everything.
                    mViewPager.getAdapter().notifyItemRemoved(index);
                    updateUI();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * A track's photo list is written to its stored row; every change is returned to the caller.
     */
    private void storePhotos() {
        // The track is read again and only its photo list is replaced, so its other stored fields
        // stay as they were; POI and FLICKR modes write nothing here.
        if (mMode == Modes.TRACK && !Utils.isNull(mUUID)) {
            Track track = TrackDbHelper.get(this).getTrack(mUUID);
            if (!Utils.isNull(track)) {
                track.setPhotoFiles(mTrackPhotos);
                TrackDbHelper.get(this).update(track);
            }
        }
        setResultPhotos();
    }

    /**
     * A new result intent is built each time, so the caller receives the list as it stood after
     * the last change.
     */
    private void setResultPhotos() {
        Intent data = new Intent();
        data.putExtra(EXTRA_PHOTOS, mTrackPhotos);
        setResult(Activity.RESULT_OK, data);
    }

    private class PhotoPageHolder extends RecyclerView.ViewHolder {
        private final TouchImageViewBase mImageView;
        private final ViewGroup mLoadingFrame;

        PhotoPageHolder(View view) {
            super(view);
            mImageView = view.findViewById(R.id.track_photo_image);
            mLoadingFrame = view.findViewById(R.id.track_loading_photo_frame);
        }

        /**
         * The old bitmap is cleared first because holders are recycled; otherwise the previous
         * page's image would stay visible until the new load ends. TrackPhotos load from their
         * file at GOOD quality and FlickrPhotos load from their URL; any other kind of photo stays
         * blank.
         */
        void bind(BasePhoto photo) {
            int width = getResources().getDisplayMetrics().widthPixels;
            mImageView.setImageBitmap(null);
            if (photo instanceof TrackPhoto) {
                new AsyncBitmapLoadAndShowTask((TrackPhoto) photo, BitmapUtils.BitmapQuality.GOOD, mImageView,
                        width, TrackImagesPagerActivity.this, mLoadingFrame, null).executeAsync();
            } else if (photo instanceof FlickrPhoto) {
                new AsyncBitmapLoaderUrlAndShowTask(FlickrHelper.getPhotoUrl((FlickrPhoto) photo, TrackImagesPagerActivity.this),
                        mImageView, width, TrackImagesPagerActivity.this, mLoadingFrame, null).executeAsync();
            }
        }
    }

    private class PhotoPagerAdapter extends RecyclerView.Adapter<PhotoPageHolder> {
        @NonNull
        @Override
        public PhotoPageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new PhotoPageHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_photo_page, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull PhotoPageHolder holder, int position) {
            // The position indexes mPhotos, the same list getItemCount measures, so both follow
            // deletions made on mTrackPhotos.
            holder.bind(mPhotos.get(position));
        }

        @Override
        public int getItemCount() {
            return mPhotos.size();
        }
    }
}
