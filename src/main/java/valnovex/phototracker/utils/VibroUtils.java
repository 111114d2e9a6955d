/*
 * Gives touch feedback as one vibration of fixed length: both public methods pass a duration to
 * one private method, which does nothing when there is no context or no vibrator.
 */
package valnovex.phototracker.utils;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * Short vibrations as touch feedback.
 */
public class VibroUtils {

    private static final long SHORT_MS = 30;
    private static final long MEDIUM_MS = 80;

    public static void vibroShort(Context context) {
        vibro(context, SHORT_MS);
    }

    public static void vibroMedium(Context context) {
        vibro(context, MEDIUM_MS);
    }

    private static void vibro(Context context, long milliseconds) {
        if (Utils.isNull(context)) {
            return;
        }
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (Utils.isNull(vibrator) || !vibrator.hasVibrator()) {
            return;
        }
        // Android 8.0 and later take a one-shot VibrationEffect at the device's default strength;
        // older releases only have the plain duration overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(milliseconds);
        }
    }
}
