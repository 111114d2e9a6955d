/*
 * Requests a single high-accuracy fix from the Play services fused location client. The result is
 * passed through getCheckedLocation and then handed to the listener on the base class's executor.
 * A null or stale result is dropped, so the listener is not called at all. Turning off only
 * flushes the client.
 */
package valnovex.phototracker.service;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.utils.Utils;

public class GPSFusedLocationProvider extends GPSBaseProvider {
    private static final String TAG = "GPSFusedLocation";

    private final FusedLocationProviderClient mFusedLocationClient;
    /**
     * Replaced on every retrieve call; it holds only the most recent request's callback.
     */
    private OnSuccessListener<Location> mOnSuccessListener;

    public GPSFusedLocationProvider(Context context) {
        super(context);
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getContext());
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext());
    }

    @Override
    public void retrieveCurrentGPSLocation(LocationListener listener) {
        try {
            mOnSuccessListener = new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    // Got last known location. In some rare situations this can be null.
                    if (Utils.isNull(location))
                        return;
                    // Stale fixes become null here and are dropped like missing ones, so callers
                    // get no signal that a request produced nothing.
                    location = getCheckedLocation(location);
                    if (Utils.isNull(location))
                        return;
                    // Logic to handle location object
                    if (!Utils.isNull(listener))
                        listener.onLocationChanged(location);
                }
            };
            // The null second argument means no cancellation token is supplied. The success
            // callback runs on a pool thread, not the calling thread.
            mFusedLocationClient.getCurrentLocation(
                            LocationRequest.PRIORITY_HIGH_ACCURACY,
                            null)
                    .addOnSuccessListener(getGettingGPSLocationExecutor(), mOnSuccessListener);

        } catch (Exception | OutOfMemoryError e) {
            Log.e(TAG, "getCurrentGPSLocation: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
    }

    @Override
    public void turnOffGPSLocation() {
        try {
            // Only one-shot getCurrentLocation requests are made here, so there is no update
            // registration to remove.
            mFusedLocationClient.flushLocations();
        } catch (Exception e) {
            Log.e(TAG, "turnOffGPSLocation: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
    }

}
