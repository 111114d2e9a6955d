/*
 * Opens the map editor for one track: the UUID travels in the intent under a literal key and is
 * passed on to TrackEditMapFragment.newInstance.
 */
package valnovex.phototracker.activity;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import java.util.UUID;

import valnovex.phototracker.fragment.TrackEditMapFragment;

public class TrackEditMapActivity extends SingleFragmentActivity {

    /**
     * The read-only flag is passed along as for TrackViewMapActivity; the editor does not read it.
     */
    public static Intent newIntent(Context packageContext, UUID trackUUID, boolean readOnlyMode) {
        Intent intent = new Intent(packageContext, TrackEditMapActivity.class);
        // This key string has to match the one createFragment reads; any mismatch gives the
        // fragment a null UUID.
        intent.putExtra("EXTRA_TRACK_UUID", trackUUID);
        intent.putExtra("EXTRA_READONLY_MODE", readOnlyMode);
        return intent;
    }

    @Override
    protected Fragment createFragment() {
        UUID trackUUID = (UUID) getIntent().getSerializableExtra("EXTRA_TRACK_UUID");
        return TrackEditMapFragment.newInstance(trackUUID);
    }
}
