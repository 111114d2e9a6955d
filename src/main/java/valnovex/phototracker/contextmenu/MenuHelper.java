package valnovex.phototracker.contextmenu;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import java.util.List;

import valnovex.phototracker.utils.DpToPxAndPxToDpUtils;
import valnovex.phototracker.utils.Utils;

/**
 * Builds context menu items and parameters, and places a menu next to its anchor.
 */
public class MenuHelper {

    public static final int IMAGE_ITEM_SIZE_DEFAULT = 24;
    public static final int MIN_ITEM_HEIGHT_DEFAULT = 48;

    public static MenuObject getMenuObject(int iconResId, String title) {
        return new MenuObject(iconResId, title, null);
    }

    public static MenuObject getMenuObject(int iconResId, String title, String subtitle) {
        return new MenuObject(iconResId, title, subtitle);
    }

    public static MenuParams getMenuParams(List<MenuObject> menuObjects, int itemHeightDp, int imageSizeDp) {
        return new MenuParams(menuObjects, itemHeightDp, imageSizeDp);
    }

    /**
     * The top of the menu in screen pixels: just below the anchor when the whole menu fits there,
     * otherwise just above it (not above the screen top). For example, an anchor at 1500..1600 px
     * on a 1920 px screen with a 3 x 168 px menu gives 1500 - 504 = 996.
     */
    public static int getMenuYPos(FragmentActivity activity, MenuParams menuParams, View anchor) {
        if (Utils.isNullVarArgs(activity, menuParams, anchor)) {
            return 0;
        }
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        int menuHeight = menuParams.getMenuObjects().size() * DpToPxAndPxToDpUtils.convertDpToPixel(menuParams.getItemHeightDp());
        int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        int below = location[1] + anchor.getHeight();
        if (below + menuHeight <= screenHeight) {
            return below;
        }
        return Math.max(0, location[1] - menuHeight);
    }
}
