/*
 * A seek bar preference whose title can wrap onto several lines; the constructors only forward to
 * the parent.
 */
package valnovex.phototracker.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;
import androidx.preference.SeekBarPreference;

public class TwoLineSeekBarPreference extends SeekBarPreference {

    public TwoLineSeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TwoLineSeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TwoLineSeekBarPreference(Context context) {
        super(context);
    }

    /**
     * After the parent binds the row, the standard title view is looked up and single-line mode is
     * turned off. Rows without that view are left unchanged.
     */
    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        TextView title = (TextView)holder.itemView.findViewById(android.R.id.title);
        if (title != null) {
            title.setSingleLine(false);
        }
    }
}
