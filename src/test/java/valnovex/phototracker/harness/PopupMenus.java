/*
 * Clicks an item in the last popup window shown by the application. It searches the popup's
 * content view depth-first for the first ListView, then clicks the row whose adapter item is a
 * MenuItem with the requested id and idles the main looper so the click handling runs. If no row
 * matches, the test fails.
 */
package valnovex.phototracker.harness;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.robolectric.RuntimeEnvironment;

/** The tests' click on a popup menu (MenuPopupHelper, ListPopupWindow) shown last. */
public final class PopupMenus {
    private PopupMenus() {}

    /** Clicks the item with this id in the popup menu shown last. */
    public static void clickPopupItem(int itemId) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = findList(popup.getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof MenuItem && ((MenuItem) item).getItemId() == itemId) {
                // The row is clicked with a null view, using i as both its position and its id.
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no adapter row holds a MenuItem with this id.
        fail("no popup item " + itemId);
    }

    private static ListView findList(View view) {
        // Depth-first search in child order, so the first ListView found wins; returns null if
        // there is none.
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
