/*
 * Reads an app's icon and caption from a ResolveInfo, such as one entry of an intent query,
 * through the context's package manager; both return null when the info or the context is missing.
 */
package valnovex.phototracker.utils;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

/**
 * Icon and label of an app found through the package manager.
 */
public class PackageUtils {

    public static Drawable loadIcon(ResolveInfo resolveInfo, Context context) {
        if (Utils.isNullVarArgs(resolveInfo, context)) return null;
        return resolveInfo.loadIcon(context.getPackageManager());
    }

    public static CharSequence loadLabel(ResolveInfo resolveInfo, Context context) {
        if (Utils.isNullVarArgs(resolveInfo, context)) return null;
        return resolveInfo.loadLabel(context.getPackageManager());
    }
}
