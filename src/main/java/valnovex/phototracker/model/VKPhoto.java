/*
 * Pairs a photo URL with its pixel height. Static helpers sort a list of these by height,
 * ascending and in place, then return the URL of the smallest, middle or largest entry. All three
 * helpers reorder the caller's list and return null for an empty list.
 */
package valnovex.phototracker.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import valnovex.phototracker.utils.ListUtils;

public class VKPhoto implements Serializable {

    private String mUrl;
    private int mHeight;

    public VKPhoto(int height, String url) {
        this.mHeight = height;
        this.mUrl = url;
    }

    /**
     * After sorting, the last entry is the tallest, so its URL is returned.
     */
    public static String getVKSrc_large(List<VKPhoto> vkPhotos) {
        if (ListUtils.isEmpty(vkPhotos)) {
            return null;
        }
        sortVKPhotos(vkPhotos);
        VKPhoto result = ListUtils.getLast(vkPhotos);
        return result.mUrl;
    }

    /**
     * Takes index size / 2 after sorting. Four photos give index 2, the third smallest, and three
     * photos give index 1, the exact middle.
     */
    public static String getVKSrc_medium(List<VKPhoto> vkPhotos) {
        if (ListUtils.isEmpty(vkPhotos)) {
            return null;
        }
        sortVKPhotos(vkPhotos);
        VKPhoto result = vkPhotos.get(vkPhotos.size() / 2);
        return result.mUrl;
    }

    public static String getVKSrc_small(List<VKPhoto> vkPhotos) {
        if (ListUtils.isEmpty(vkPhotos)) {
            return null;
        }
        sortVKPhotos(vkPhotos);
        VKPhoto result = ListUtils.getFirst(vkPhotos);
        return result.mUrl;
    }

    /**
     * Collections.sort is stable, so photos of equal height keep their relative order. The int
     * heights are widened for Long.compare, which orders them ascending.
     */
    public static void sortVKPhotos(List<VKPhoto> items) {
        Collections.sort(items
                , new Comparator<VKPhoto>() {
                    @Override
                    public int compare(VKPhoto lhs, VKPhoto rhs) {
                        return Long.compare(lhs.mHeight, rhs.mHeight);
                    }
                });
    }

    public int getHeight() {
        return mHeight;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setHeight(int height) {
        this.mHeight = height;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }
}
