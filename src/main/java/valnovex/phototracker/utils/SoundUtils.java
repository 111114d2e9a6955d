package valnovex.phototracker.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import androidx.annotation.RawRes;

import org.apache.sanselan.util.Debug;

/**
 * Short sounds.
 */
public class SoundUtils {

    private static final String TAG = "SoundUtils";

    /**
     * Plays the raw resource once; the player is released when it ends. Nothing is played without a
     * context or when the player cannot be made.
     */
    public static void playSound(@RawRes int soundResId, Context context) {
        if (Utils.isNull(context)) {
            return;
        }
        try {
            MediaPlayer mediaPlayer = MediaPlayer.create(context, soundResId);
            if (Utils.isNull(mediaPlayer)) {
                return;
            }
            mediaPlayer.setOnCompletionListener(MediaPlayer::release);
            mediaPlayer.start();
        } catch (Exception e) {
            Log.e(TAG, "playSound: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
    }
}
