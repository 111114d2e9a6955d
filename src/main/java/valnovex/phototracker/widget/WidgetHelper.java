/*
 * Walks all installed widget providers, keeps only this app's own and sends each one an update
 * broadcast listing its widget ids.
 */
package valnovex.phototracker.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;

import valnovex.phototracker.utils.Utils;

/**
 * Asks every home screen widget of this app to redraw, e.g. after a restore replaced the database.
 */
public class WidgetHelper {

    public static void forceUpdateAllWidgets(Context context) {
        if (Utils.isNull(context)) return;
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        if (Utils.isNull(appWidgetManager)) return;
        for (AppWidgetProviderInfo info : appWidgetManager.getInstalledProviders()) {
            // Providers of other apps are skipped, so the broadcasts go only to this app's
            // receivers.
            if (!context.getPackageName().equals(info.provider.getPackageName())) continue;
            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.setComponent(info.provider);
            // The receiver gets the ids of the widgets currently placed for this provider.
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetManager.getAppWidgetIds(info.provider));
            context.sendBroadcast(intent);
        }
    }
}
