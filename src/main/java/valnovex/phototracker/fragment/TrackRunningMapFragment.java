/*
 * Shows the live recording map as a page of a ViewPager2, with a TRACK_RECORD map child recreated
 * on every onResume. The track comes from the bound TrackerGPSService. Both createMapFragment and
 * onBindService pass the service's current track to the map once both exist, so either can happen
 * first. The left arrow returns the pager to page 0, and onPageSelected refreshes the map's
 * bitmaps.
 */
package valnovex.phototracker.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import valnovex.phototracker.R;
import valnovex.phototracker.others.ViewPageUpdater;
import valnovex.phototracker.service.BindTrackerGPSService;
import valnovex.phototracker.service.TrackerGPSService;
import valnovex.phototracker.utils.UIUtils;
import valnovex.phototracker.utils.Utils;

public class TrackRunningMapFragment extends BaseMapContainerFragment implements ViewPageUpdater, BindTrackerGPSService {

    /**
     * Null until onBindService supplies the service.
     */
    private TrackerGPSService mService;
    /**
     * Set both in createMapFragment and in the onResume callback.
     */
    private MapSupport mMapFragment;

    public static TrackRunningMapFragment newInstance() {
        return new TrackRunningMapFragment();
    }

    @Override
    protected Fragment createMapFragment(MapModes mapMode, boolean readOnly) {
        // readOnly is ignored. The base is always called with false.
        mMapFragment = (MapSupport) super.createMapFragment(mapMode, false);
        // When the service is not bound yet, onBindService hands the track over later instead.
        if (!Utils.isNull(mMapFragment) && !Utils.isNull(mService)) {
            mMapFragment.setTrack(mService.getCurrentTrack());
        }
        return (Fragment) mMapFragment;
    }

    @Override
    public void onBindService(TrackerGPSService trackerGPSService) {
        mService = trackerGPSService;
        // Mirrors createMapFragment: whichever of the two runs second connects the map to the
        // service's track.
        if (!Utils.isNull(mMapFragment) && !Utils.isNull(mService)) {
            mMapFragment.setTrack(mService.getCurrentTrack());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with mService and mMapFragment, across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_running_track_map, container, false);
        ImageButton arrow_left_button = (ImageButton) v.findViewById(R.id.arrow_left_button);
        UIUtils.bringToFront(arrow_left_button);
        UIUtils.setOnClickListener(arrow_left_button, (View view) -> {
            getAvailableActivity((FragmentActivity fragmentActivity) -> {
                // The pager is looked up by id in the hosting activity, and the cast assumes that
                // layout is present.
                ViewPager2 pageParent = (ViewPager2) fragmentActivity.findViewById(R.id.activity_pager_running_track_view_pager);
                pageParent.setCurrentItem(0);
            });
        });
        return v;
    }

    @Override
    public void onPageSelected() {
        // Does nothing until a map child has been created.
        if (!Utils.isNull(mMapFragment)) {
            mMapFragment.updateBitmapsUI();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The map is recreated on every resume rather than in onCreateView, and the callback
        // replaces mMapFragment with the new child.
        reCreateAndAttachMapFragment(MapModes.TRACK_RECORD, false, new onReCreateMapCallback() {
            @Override
            public void onComplete(Fragment mapContainerFragment) {
                mMapFragment = (MapSupport) mapContainerFragment;
            }
        });

    }
}
