package valnovex.phototracker.contextmenu;

import java.io.Serializable;

/**
 * One item of a context menu: an icon, a title and an optional subtitle (null for none).
 */
public class MenuObject implements Serializable {
    private final int mIconResId;
    private final String mTitle;
    private final String mSubtitle;

    public MenuObject(int iconResId, String title, String subtitle) {
        mIconResId = iconResId;
        mTitle = title;
        mSubtitle = subtitle;
    }

    public int getIconResId() {
        return mIconResId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSubtitle() {
        return mSubtitle;
    }
}
