package valnovex.phototracker.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import valnovex.phototracker.R;
import valnovex.phototracker.fragment.TrackRunningControlsFragment;
import valnovex.phototracker.fragment.TrackRunningMapFragment;
import valnovex.phototracker.others.ViewPageUpdater;
import valnovex.phototracker.service.BindTrackerGPSService;
import valnovex.phototracker.service.TrackerGPSService;
import valnovex.phototracker.utils.BaseActivity;
import valnovex.phototracker.utils.Utils;

/**
 * The track being recorded: page 0 holds its figures and controls, page 1 its map. The activity
 * binds the running TrackerGPSService and hands it to every page that implements
 * BindTrackerGPSService.
 */
public class TrackRunningPagerActivity extends BaseActivity {

    private ViewPager2 mViewPager;
    private TrackerGPSService mService;
    private boolean mIsBound;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mService = ((TrackerGPSService.LocalBinder) binder).getService();
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                bindPage(fragment);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    public static Intent newIntent(Context context) {
        return new Intent(context, TrackRunningPagerActivity.class);
    }

    private void bindPage(Fragment fragment) {
        if (!Utils.isNull(mService) && fragment instanceof BindTrackerGPSService) {
            ((BindTrackerGPSService) fragment).onBindService(mService);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_running_pager);

        // Pages created after the binding get the service as soon as they are attached.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentAttached(@NonNull FragmentManager fm, @NonNull Fragment fragment, @NonNull Context context) {
                bindPage(fragment);
            }
        }, false);

        mViewPager = findViewById(R.id.activity_pager_running_track_view_pager);
        // The map page handles its own drags, so pages change only through the page buttons.
        mViewPager.setUserInputEnabled(false);
        mViewPager.setAdapter(new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                return position == 0 ? TrackRunningControlsFragment.newInstance() : TrackRunningMapFragment.newInstance();
            }

            @Override
            public int getItemCount() {
                return 2;
            }
        });
        mViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // FragmentStateAdapter tags each page "f" + its item id, which is its position here.
                Fragment fragment = getSupportFragmentManager().findFragmentByTag("f" + position);
                if (fragment instanceof ViewPageUpdater) {
                    ((ViewPageUpdater) fragment).onPageSelected();
                }
            }
        });
    }

    /**
     * Attaches to the service only while it runs (flags 0): a paused track is not restarted by
     * opening this screen.
     */
    @Override
    protected void onStart() {
        super.onStart();
        mIsBound = bindService(TrackerGPSService.newIntent(this), mConnection, 0);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mIsBound) {
            unbindService(mConnection);
            mIsBound = false;
        }
    }
}
