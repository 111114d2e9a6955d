/*
 * Opens a track's photo gallery, optionally aimed at one photo. The track UUID goes to
 * TrackImagesListFragment.newInstance, and the photo name is then added to the arguments bundle
 * that call created.
 */
package valnovex.phototracker.activity;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import java.util.UUID;

import valnovex.phototracker.fragment.TrackImagesListFragment;

/**
 * The photo gallery of one track.
 */
public class TrackImagesListActivity extends SingleFragmentActivity {

    private static final String EXTRA_TRACK_UUID = "phototracker.track_uuid";
    private static final String EXTRA_PHOTO_NAME = "phototracker.photo_name";

    public static Intent newIntent(UUID trackUUID, String photoName, Context context) {
        Intent intent = new Intent(context, TrackImagesListActivity.class);
        intent.putExtra(EXTRA_TRACK_UUID, trackUUID);
        intent.putExtra(EXTRA_PHOTO_NAME, photoName);
        return intent;
    }

    @Override
    protected Fragment createFragment() {
        UUID trackUUID = (UUID) getIntent().getSerializableExtra(EXTRA_TRACK_UUID);
        // getArguments is used without a null check, which relies on newInstance having set a
        // bundle; a null photo name is stored as it is.
        TrackImagesListFragment fragment = TrackImagesListFragment.newInstance(trackUUID);
        // the fragment reads the photo name from its arguments under the same key
        fragment.getArguments().putString(EXTRA_PHOTO_NAME, getIntent().getStringExtra(EXTRA_PHOTO_NAME));
        return fragment;
    }
}
