/*
 * Pager page that embeds a map as a child fragment and keeps it showing the track the GPS service
 * is recording. After recreation the map is found again by its container id, so only one copy is
 * ever added. The service may bind before or after the view exists, so both onCreateView and
 * onBindService hand the service's current track to the map; whichever runs second completes the
 * link. The left arrow sends the pager back to its first page.
 */
package valnovex.phototracker.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.TrackerGPSService;
import valnovex.phototracker.others.BindTrackerGPSService;
import valnovex.phototracker.others.ViewPageUpdater;
import valnovex.phototracker.utils.BaseFragment;
import valnovex.phototracker.utils.Utils;

/**
 * Map page of the running track pager. Hosts an OpenStreetMap or Google map fragment
 * (depending on settings) that shows the track currently being recorded.
 */
public class MapRunningTrackFragment extends BaseFragment implements ViewPageUpdater, BindTrackerGPSService {
    /**
     * The same object as the child map fragment, seen through MapSupport. It stays null until
     * onCreateView creates or finds the map.
     */
    private MapSupport mMapFragment;
    private ImageButton mLeftArrowButton;
    private RelativeLayout mContainerFrame;
    /**
     * Set by onBindService, and null until then.
     */
    private TrackerGPSService mService;

    public static MapRunningTrackFragment newInstance() {
        return new MapRunningTrackFragment();
    }

    /**
     * Picks the implementation from the map-engine setting, in recording-track mode with no
     * initial data. The current track is passed only if the service is already bound.
     */
    private Fragment createMapFragment() {
        Settings.MapEngines engine = Settings.get(getContext()).getMapEngine();
        switch (engine) {
            case OPEN_STREET_MAP :
                mMapFragment = MapOpenStreetSupportFragment.newInstance(null, false, MapModes.RECORDING_TRACK);
                break;
            case GOOGLE_MAP :
                mMapFragment = MapGoogleSupportFragment.newInstance(null, false, MapModes.RECORDING_TRACK);
                break;
        }
        if (!Utils.isNull(mMapFragment)) {
            if (!Utils.isNull(mService)) {
                mMapFragment.setTrack(mService.getCurrentTrack());
            }
        }
        return (Fragment) mMapFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map_running_track, container, false);

        FragmentManager fm = getChildFragmentManager();
        // After a configuration change the child manager restores the earlier map, so a new one is
        // created only when the container is empty.
        Fragment mapFragment = fm.findFragmentById(R.id.map_container);
        if (mapFragment == null) {
            mapFragment = createMapFragment();
            fm.beginTransaction()
                    .add(R.id.map_container, mapFragment)
                    .commit();
        } else {
            mMapFragment = (MapSupport) mapFragment;
            if (!Utils.isNull(mService)) {
                mMapFragment.setTrack(mService.getCurrentTrack());
            }
        }

        mLeftArrowButton = view.findViewById(R.id.arrow_left_button);
        // Raised above its siblings so the map does not draw over the arrow.
        mLeftArrowButton.bringToFront();
        mLeftArrowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pager lives in the host activity, which is reached through
                // getAvailableActivity.
                getAvailableActivity(
                        new ActivityEnabledListener() {
                            @Override
                            public void onActivityEnabled(FragmentActivity activity) {
                                ((ViewPager) activity.findViewById(R.id.activity_pager_running_track_view_pager)).setCurrentItem(0);
                            }
                        }
                );
            }
        });

        mContainerFrame = view.findViewById(R.id.container_frame);

        return view;
    }

    /**
     * Refreshes the map's bitmaps when this page is selected. It does nothing while the map does
     * not exist yet.
     */
    @Override
    public void onPageSelected() {
        if (!Utils.isNull(mMapFragment)) {
            mMapFragment.updateBitmapsUI();
        }
    }

    /**
     * The service is kept even when the map is not built yet, so that onCreateView can pass the
     * track later.
     */
    @Override
    public void onBindService(TrackerGPSService service) {
        mService = service;
        if (!Utils.isNull(mMapFragment)) {
            if (!Utils.isNull(mService)) {
                mMapFragment.setTrack(mService.getCurrentTrack());
            }
        }
    }
}
