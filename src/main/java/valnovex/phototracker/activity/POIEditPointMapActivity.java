/*
 * Opens the map editor for one POI. newIntent puts the POI's UUID in the intent under the
 * fragment's own key, and createFragment copies that value into the new fragment's arguments.
 */
package valnovex.phototracker.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.UUID;

import valnovex.phototracker.fragment.POIEditPointMapFragment;

/**
 * Hosts the map editor that moves a POI's point.
 */
public class POIEditPointMapActivity extends SingleFragmentActivity {

    public static Intent newIntent(Context packageContext, UUID poiUUID) {
        Intent intent = new Intent(packageContext, POIEditPointMapActivity.class);
        intent.putExtra(POIEditPointMapFragment.EXTRA_POI_UUID, poiUUID);
        return intent;
    }

    @Override
    protected Fragment createFragment() {
        // The fragment reads the POI's UUID from its arguments.
        Bundle args = new Bundle();
        // A missing extra is read as null and copied as null, so the fragment then finds no UUID
        // in its arguments.
        args.putSerializable(POIEditPointMapFragment.EXTRA_POI_UUID, getIntent().getSerializableExtra(POIEditPointMapFragment.EXTRA_POI_UUID));
        POIEditPointMapFragment fragment = new POIEditPointMapFragment();
        fragment.setArguments(args);
        return fragment;
    }

}
