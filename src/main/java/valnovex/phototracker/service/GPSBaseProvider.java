/*
 * Base for the two location sources. The static factory picks one from the GPS provider setting,
 * and subclasses implement a one-shot retrieve and a turn-off. Subclasses share
 * getCheckedLocation, which rejects fixes more than a minute old. They also share this instance's
 * thread pool for delivering callbacks off the caller's thread.
 */
package valnovex.phototracker.service;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import java.util.Calendar;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.Settings;
import valnovex.phototracker.utils.Utils;

public abstract class GPSBaseProvider {
    private static final String TAG = "GPSBaseProvider";

    /**
     * 1000 * 60 * 1 = 60000 ms, the largest age getCheckedLocation accepts.
     */
    protected static final long LOCATION_TIME_TO_OLD = 1000*60*1; // 1 min

    // The minimum distance to change Updates in meters
    protected static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 1;
    // The minimum time between updates in milliseconds
    protected static final long MIN_TIME_BW_UPDATES = 1000;

    private final Context mContext;
    /**
     * Each provider instance owns its own pool of up to 20 threads.
     */
    private final Executor mGettingLocationExecutor = Executors.newFixedThreadPool(20);

    public GPSBaseProvider(Context context) {
        mContext = context;
    }

    /**
     * Any setting value other than the fused constant, including null, yields the LocationManager
     * provider, because the comparison calls equals on the constant.
     */
    public static GPSBaseProvider buildGPSProvider(Context context) {
        if (Settings.GPSProviders.GOOGLE_PLAY_FUSED_LOCATION_PROVIDER.equals(Settings.get(context).getGPSProvider())) {
            return new GPSFusedLocationProvider(context);
        } else {
            return new GPSLocationManagerProvider(context);
        }
    }

    public interface LocationListener {
        public void onLocationChanged(Location location);
    }

    public abstract void retrieveCurrentGPSLocation(LocationListener listener);
    public abstract void turnOffGPSLocation();

    /**
     * Returns null for a null fix, for one older than 60000 ms, or if anything throws. Example: a
     * fix taken 90000 ms ago gives diff 90000 > 60000, so it returns null. A fix stamped in the
     * future gives a negative diff and is returned.
     */
    protected Location getCheckedLocation(Location location) {
        try {
            if (Utils.isNull(location)) {
                Log.w(getClass().getName(), "Can't detect GPS location");
                return null;
            }

            long curTimePart = Calendar.getInstance().getTimeInMillis();
            long locTimePart = location.getTime();
            long diffTime = curTimePart - locTimePart;
            if ( diffTime > LOCATION_TIME_TO_OLD) {
                return null;
            }

            return location;
        } catch (Exception e) {
            Log.e(TAG, "getCheckedLocation: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
            return null;
        }
    }

    protected Context getContext() {
        return mContext;
    }

    protected Executor getGettingGPSLocationExecutor() {
        return mGettingLocationExecutor;
    }

}
