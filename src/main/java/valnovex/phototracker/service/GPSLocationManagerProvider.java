/*
 * Gets a location through the platform LocationManager. It prefers the GPS provider, falls back to
 * the network provider when GPS is disabled, and does nothing when both are off. On Android R or
 * later, with the setting on, it makes a one-shot getCurrentLocation request. Otherwise it
 * registers continuous updates to mLocationListener and also reports the last known fix at once.
 * turnOffGPSLocation removes that registration.
 */
package valnovex.phototracker.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import androidx.core.location.LocationListenerCompat;

import java.util.function.Consumer;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.Settings;
import valnovex.phototracker.utils.Utils;

public class GPSLocationManagerProvider extends GPSBaseProvider {
    private static final String TAG = "GPSLocationManager";

    /**
     * At most one registration is kept. Each retrieve removes the previous listener before
     * replacing it, so repeated calls do not stack update subscriptions.
     */
    private LocationListenerCompat mLocationListener;

    public GPSLocationManagerProvider(Context context) {
        super(context);
    }

    public LocationListenerCompat getLocationListener() {
        return mLocationListener;
    }

    @Override
    public void retrieveCurrentGPSLocation(LocationListener listener) {
        try {
            LocationManager locationManager =
                    (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);

            if (Utils.isNull(locationManager))
                return;

            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (!Utils.isNull(mLocationListener))
                locationManager.removeUpdates(mLocationListener);
            // Continuous updates are forwarded as they arrive, without the age check that
            // getCheckedLocation applies to one-shot and last-known fixes.
            mLocationListener = new LocationListenerCompat() {
                @Override
                public void onLocationChanged(Location location) {
                    if (Utils.isNull(listener))
                        return;
                    listener.onLocationChanged(location);
                }
            };

            if (isGPSEnabled) {
                // LocationManager.getCurrentLocation with an executor exists from API level 30
                // (R), hence the version guard.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Settings.get(getContext()).isLocationManagerNewMethod()) {
                    locationManager.getCurrentLocation(LocationManager.GPS_PROVIDER, null, getGettingGPSLocationExecutor(),
                            new Consumer<Location>() {
                        @Override
                        public void accept(Location location) {
                            if (Utils.isNull(listener))
                                return;
                            // getCheckedLocation may turn a stale or missing fix into null, and
                            // this path passes that null to the listener instead of dropping it.
                            listener.onLocationChanged(getCheckedLocation(location));
                        }
                    });
                } else {
                    // requestLocationUpdates needs a looper on the calling thread
                    if (Utils.isNull(Looper.myLooper())) Looper.prepare();
                    // Updates come no more often than every 1000 ms and only after at least 1 m of
                    // movement. The null looper argument makes delivery use the current thread's
                    // looper, which is why one is prepared just above.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                            MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, getLocationListener(), null);
                    // Reports the cached fix immediately so the caller need not wait for the first
                    // update. It arrives as null if it is older than a minute.
                    Location locationTemp =
                            locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (!Utils.isNull(locationTemp)) {
                        listener.onLocationChanged(getCheckedLocation(locationTemp));
                    }
                }
            } else if (isNetworkEnabled) {
                // Uses the same register-then-last-known sequence as the GPS fallback branch, but
                // against the network provider.
                if (Utils.isNull(Looper.myLooper())) Looper.prepare();
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, getLocationListener(), null);
                Location locationTemp =
                        locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (!Utils.isNull(locationTemp)) {
                    listener.onLocationChanged(getCheckedLocation(locationTemp));
                }
            }
        } catch (Exception | OutOfMemoryError e) {
            Log.e(TAG, "retrieveCurrentGPSLocation: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
    }

    @Override
    public void turnOffGPSLocation() {
        try {
            LocationManager locationManager =
                    (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);

            if (Utils.isNull(locationManager))
                return;

            // Removes only the listener registered through requestLocationUpdates; one-shot
            // getCurrentLocation requests are not affected.
            locationManager.removeUpdates(getLocationListener());
        } catch (Exception e) {
            Log.e(TAG, "turnOffGPSLocation: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
    }

}
