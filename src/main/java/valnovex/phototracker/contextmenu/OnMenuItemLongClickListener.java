package valnovex.phototracker.contextmenu;

import android.view.View;

/**
 * A long click on a context menu item.
 */
public interface OnMenuItemLongClickListener {
    void onMenuItemLongClick(View view, int position);
}
