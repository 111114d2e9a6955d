package valnovex.phototracker.utils;

import android.content.Intent;

/**
 * Receives the result of a dialog the way onActivityResult receives an activity's result.
 */
public interface ActivityResultFinished {
    void onCompletedActivityResult(int requestCode, int resultCode, Intent data);
}
