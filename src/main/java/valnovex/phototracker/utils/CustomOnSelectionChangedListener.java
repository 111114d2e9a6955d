package valnovex.phototracker.utils;

import android.view.View;

/**
 * Told by CustomTextView whenever its selection changes.
 */
public interface CustomOnSelectionChangedListener {
    void onSelectionChanged(View view, int selStart, int selEnd);
}
