package valnovex.phototracker.contextmenu;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What a context menu shows: its items, the item height and icon size in dp, and whether the
 * bottom option (a check box whose state is passed to the click listener) is shown.
 */
public class MenuParams implements Serializable {
    private final ArrayList<MenuObject> mMenuObjects;
    private final int mItemHeightDp;
    private final int mImageSizeDp;
    private boolean mShowBottomOption = false;

    public MenuParams(List<MenuObject> menuObjects, int itemHeightDp, int imageSizeDp) {
        mMenuObjects = new ArrayList<>(menuObjects);
        mItemHeightDp = itemHeightDp;
        mImageSizeDp = imageSizeDp;
    }

    public List<MenuObject> getMenuObjects() {
        return mMenuObjects;
    }

    public int getItemHeightDp() {
        return mItemHeightDp;
    }

    public int getImageSizeDp() {
        return mImageSizeDp;
    }

    public boolean isShowBottomOption() {
        return mShowBottomOption;
    }

    public void setShowBottomOption(boolean showBottomOption) {
        mShowBottomOption = showBottomOption;
    }
}
