/*
 * Reports whether the device can supply locations and unregisters location listeners, using the
 * system LocationManager each time. checkLocationServices treats location as available when either
 * the GPS or the network provider is enabled. When both are off, it can show a dialog whose
 * positive button opens the system location settings screen. removeLocationListener and
 * turnOffGPSLocation both unregister a listener with removeUpdates and catch failures instead of
 * passing them to the caller. No state is kept between calls; every method looks up the
 * LocationManager again.
 */
package valnovex.phototracker.service;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationListener;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.R;
import valnovex.phototracker.utils.UIUtils;
import valnovex.phototracker.utils.Utils;

/** class to provide gps location services state **/
public class TrackerLocationServicesHelper {

	/**
	 * Log tag used when removeLocationListener logs a caught failure.
	 */
	private static final String TAG = "TrackerLocationServices";

    /**
     * Function to check GPS/wifi enabled
     * @return boolean
     * <p/>
     * if onlyShowSnackbar == true then the settings alert is not shown
     */
    public static boolean checkLocationServices(final Context context, boolean onlyShowSnackbar) {
        // A null context or a missing location manager counts as location being off, so the method
        // returns false without showing a dialog.
        if (Utils.isNull(context)) {
            return false;
        }
        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (Utils.isNull(locationManager)) {
            return false;
        }

        // getting GPS status
        final boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // getting network status
        final boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // The check fails only when both providers are off: with GPS off and network on, the
        // method still returns true, so a network-based fix is accepted.
        if (!isGPSEnabled && !isNetworkEnabled) {
            // When onlyShowSnackbar is true, the dialog is skipped and the caller only receives
            // false.
            if (!onlyShowSnackbar) {
                showLocationServicesSettingsAlert(context);
            }
            return false;
        }
        return true;
    }

    /**
     * Function to remove GPS listener
     */
    public static void removeLocationListener(Context context, LocationListener locationListener) {
        // Errors such as OutOfMemoryError are caught along with exceptions, so any failure here is
        // logged with its stack trace and never reaches the caller.
        try {
            if (Utils.isNull(context) || Utils.isNull(locationListener)) {
                return;
            }
            final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (Utils.isNull(locationManager)) {
                return;
            }
            locationManager.removeUpdates(locationListener);
        } catch (Exception | OutOfMemoryError e) {
            Log.e(TAG, "removeListener: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
    }

    /**
     * Function to show settings alert dialog
     * On pressing Settings button will lauch Settings Options
     */
    private static void showLocationServicesSettingsAlert(final Context context) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

        // Setting Dialog Title
        alertDialog.setTitle(R.string.gps_title);

        // Setting Dialog Message
        alertDialog.setMessage(R.string.gps_message);

        // On pressing Settings button
        alertDialog.setPositiveButton(context.getResources().getString(R.string.gps_settings), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is shown without blocking, so checkLocationServices has already
                // returned false by the time the user reaches this settings screen.
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                context.startActivity(intent);
            }
        });

        // on pressing cancel button
        alertDialog.setNegativeButton(context.getResources().getString(R.string.gps_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // Showing Alert Message
        UIUtils.showDialog(alertDialog.create());
    }

    /** turn off GPS **/
    public static void turnOffGPSLocation(final Context context, final LocationListener locationListener) {
        try {
            // Unlike removeLocationListener, this method does not null-check the context or the
            // listener. Any Exception raised is caught and printed, but Errors are not caught.
            final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (Utils.isNull(locationManager)) {
                return;
            }
            locationManager.removeUpdates(locationListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
