/*
 * A text view that passes each selection change to any number of registered listeners, giving each
 * one the view and the new selection bounds, before the normal text-view handling runs.
 */
package valnovex.phototracker.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.List;

public class CustomTextView extends AppCompatTextView {

    private List<CustomOnSelectionChangedListener> mOnSelectionChangedListeners = new ArrayList<>();

    public CustomTextView(Context context) {
        super(context);
    }

    public CustomTextView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public CustomTextView(Context context, AttributeSet attr, int def) {
        super(context, attr, def);
    }

    /**
     * The same listener may be added twice and is then called twice. A null listener is accepted
     * and skipped when notifying, and removing drops one occurrence.
     */
    public void addOnSelectionChangedListener(CustomOnSelectionChangedListener l) {
        mOnSelectionChangedListeners.add(l);
    }

    public void removeOnSelectionChangedListener(CustomOnSelectionChangedListener l) {
        mOnSelectionChangedListeners.remove(l);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        // may be called from the super constructor before the list is initialized
        if (Utils.isNull(mOnSelectionChangedListeners)) return;

        // Listeners run in the order they were added, all before super.onSelectionChanged.
        for (CustomOnSelectionChangedListener l : mOnSelectionChangedListeners) {
            if (!Utils.isNull(l)) {
                l.onSelectionChanged(this, selStart, selEnd);
            }
        }
        super.onSelectionChanged(selStart, selEnd);
    }
}
