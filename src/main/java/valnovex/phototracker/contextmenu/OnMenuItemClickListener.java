package valnovex.phototracker.contextmenu;

import android.view.View;

/**
 * A click on a context menu item. isChecked is the state of the menu's bottom option (false when
 * it is not shown).
 */
public interface OnMenuItemClickListener {
    void onMenuItemClick(View view, int position, boolean isChecked);
}
