/*
 * Opens the chart for one track: newIntent stores the track UUID under a literal key, which
 * createFragment reads back for the fragment.
 */
package valnovex.phototracker.activity;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import java.util.UUID;

import valnovex.phototracker.fragment.TrackChartFragment;

public class TrackChartActivity extends SingleFragmentActivity {

    public static Intent newIntent(Context packageContext, UUID trackUUID) {
        Intent intent = new Intent(packageContext, TrackChartActivity.class);
        // This key must match the string read in createFragment; a missing extra reaches the
        // fragment as null.
        intent.putExtra("EXTRA_TRACK_UUID", trackUUID);
        return intent;
    }

    @Override
    protected Fragment createFragment() {
        UUID trackUUID = (UUID) getIntent().getSerializableExtra("EXTRA_TRACK_UUID");
        return TrackChartFragment.newInstance(trackUUID);
    }
}
