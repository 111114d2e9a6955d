/*
 * Helpers for the app's services. One scans the running services for a class by its name. The
 * others promote a service to the foreground, passing the service type only on systems that accept
 * one.
 */
package valnovex.phototracker.utils;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.Build;

/**
 * Running-state checks and foreground starts for the app's own services.
 */
public class ServiceUtils {

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (Utils.isNull(manager))
            return false;
        // Only the caller's own services are listed, which is all this is asked about.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // The match is on the fully qualified class name, so any running service of that class
            // counts.
            if (serviceClass.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

    public static void startForegroundLocation(Service service, int id, Notification notification) {
        startForeground(service, id, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    }

    public static void startForegroundDataSync(Service service, int id, Notification notification) {
        startForeground(service, id, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }

    private static void startForeground(Service service, int id, Notification notification, int foregroundServiceType) {
        // The typed startForeground exists from API 29; older systems get the two-argument call
        // and no type. The id is the notification's id while the service stays in the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            service.startForeground(id, notification, foregroundServiceType);
        else
            service.startForeground(id, notification);
    }
}
