/*
 * Opens a full-screen map fragment for a single track, passing the track UUID and a read-only flag
 * through intent extras.
 */
package valnovex.phototracker.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import java.util.UUID;

import valnovex.phototracker.fragment.TrackViewMapFragment;

public class TrackViewMapActivity extends SingleFragmentActivity {

    /**
     * trackUUID is stored without a check, so a null UUID reaches the fragment as null.
     */
    public static Intent newIntent(Context packageContext, UUID trackUUID, boolean readOnlyMode) {
        Intent intent = new Intent(packageContext, TrackViewMapActivity.class);
        intent.putExtra("EXTRA_TRACK_UUID", trackUUID);
        intent.putExtra("EXTRA_READONLY_MODE", readOnlyMode);

        return intent;
    }

    @Override
    protected Fragment createFragment() {
        UUID trackUUID = (UUID) getIntent().getSerializableExtra("EXTRA_TRACK_UUID");
        // An intent without the flag opens the map in editable mode, because the default is false.
        boolean readOnlyMode = getIntent().getBooleanExtra("EXTRA_READONLY_MODE", false);
        return TrackViewMapFragment.newInstance(trackUUID, readOnlyMode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_FULLSCREEN is applied after super.onCreate and hides the status bar for this
        // window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

}
