/*
 * Keeps one shared, in-memory list of period pages (week, month, quarter, half-year or year,
 * depending on the current period type setting) loaded from the track database, and maps dates and
 * page items to positions in that list. The list is first read in the constructor. Lookups go
 * through getPageItems or readPageItemsIfNeed, which read it again whenever the field is null.
 * Only a weak reference to the Context is held. Once that Context is gone, readPageItems returns
 * early and keeps whatever list is already loaded. setPageItems replaces the list directly without
 * touching the database.
 */
package valnovex.phototracker;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.utils.DateUtils;
import valnovex.phototracker.utils.ListUtils;

import static valnovex.phototracker.utils.Utils.isNull;

public class PageItemsHolder {

    /**
     * Created by the first call to get. Contexts passed to later calls are ignored, so the holder
     * keeps reading through the first Context it was given.
     */
    private static PageItemsHolder mPageItemsHolder = null;

    private List<PageItemContent> mPageItems;
    /**
     * Held weakly so the holder does not keep the Context alive. After it is collected, getContext
     * returns null and the list can no longer be reloaded.
     */
    private final WeakReference<Context> mWeakContext;

    private PageItemsHolder(Context context) {
        super();
        this.mWeakContext = new WeakReference<>(context);
        readPageItems();
    }

    public static PageItemsHolder get(Context context) {
        if (isNull(mPageItemsHolder)) {
            mPageItemsHolder = new PageItemsHolder(context);
        }
        return mPageItemsHolder;
    }

    /**
     * Steps index positions away from baseItem. It returns baseItem itself when baseItem is not in
     * the list or the target falls outside it. Example: with 5 items and baseItem at position 4, a
     * step of 1 gives 5, which is not below size 5, so baseItem comes back unchanged.
     */
    private PageItemContent getNearPageItem(PageItemContent baseItem, int index) {
        readPageItemsIfNeed();
        int approxPageItemIndex = getPageIndexByPageItem(baseItem);
        if (approxPageItemIndex == -1) return baseItem;
        int neededPageIndex = approxPageItemIndex + index;
        PageItemContent result = baseItem;
        if (neededPageIndex >= 0 &&
            neededPageIndex < getPageItems().size()) {
            result =  getPageItems().get(neededPageIndex);
        }
        return result;
    }

    /**
     * The position comes from ListUtils.getIndex. Callers in this class treat -1 as not found and
     * 0 or more as found.
     */
    private int getPageIndexByPageItem(PageItemContent pageItem) {
        readPageItemsIfNeed();
        return ListUtils.getIndex(getPageItems(), pageItem);
    }

    private void readPageItemsIfNeed() {
        if (isNull(mPageItems)) {
            readPageItems();
        }
    }

    /**
     * Returns null when getApproxPageIndexByDate finds no page (-1). Otherwise it returns the page
     * at that index.
     */
    public PageItemContent getApproxPageByDate(Date monthDate) {
        PageItemContent result = null;
        int pageIndex = getApproxPageIndexByDate(monthDate);
        if (pageIndex >= 0 &&
           (pageIndex < getPageItems().size())) {
            result = getPageItems().get(pageIndex);
        };
        return result;
    }

    /**
     * Two passes over the list. The first returns the first period whose dateFrom and dateTo both
     * enclose the date, ends included. If none does, the second keeps the last position, in list
     * order, of a period ending before the date. Example: for periods A, B, D and a date falling
     * between the end of B and the start of D, A and B both end earlier, so the result is 1 (B). A
     * date before every period still gives -1.
     */
    public int getApproxPageIndexByDate(Date monthDate) {
        readPageItemsIfNeed();
        if (isNull(getPageItems()) || isNull(monthDate)) {
            return -1;
        }

        // Time of day is cleared so the date is compared against period boundaries by day. A null
        // result from the reset is treated as not found.
        monthDate = DateUtils.resetTimeToDateStart(monthDate);
        if (isNull(monthDate)) {
            return -1;
        }

        int pageIndex = 0;
        int result = -1;
        for (PageItemContent pageItem : getPageItems()) {
            if ((monthDate.after(pageItem.getDateFrom()) || monthDate.equals(pageItem.getDateFrom())) &&
                (monthDate.before(pageItem.getDateTo() ) || monthDate.equals(pageItem.getDateTo())) ) {
                result = pageIndex;
                break;
            }
            pageIndex++;
        }

        // no exact period found - take the last period that ends before the date
        if (result == -1) {
            pageIndex = 0;
            for (PageItemContent pageItem : getPageItems()) {
                if (monthDate.after(pageItem.getDateTo())) {
                    result = pageIndex;
                }
                pageIndex++;
            }
        }

        return result;
    }

    public Context getContext() {
        if (isNull(mWeakContext)) return null;
        return mWeakContext.get();
    }

    public PageItemContent getNextPageItem(PageItemContent baseItem) {
        return getNearPageItem(baseItem, 1);
    }

    /**
     * Exact match only, using the same inclusive test as the first pass of
     * getApproxPageIndexByDate. There is no fallback to an earlier period; it returns -1 instead.
     */
    public int getPageIndexByDate(Date monthDate) {
        readPageItemsIfNeed();
        if (isNull(getPageItems()) || isNull(monthDate)) {
            return -1;
        }

        monthDate = DateUtils.resetTimeToDateStart(monthDate);
        if (isNull(monthDate)) {
            return -1;
        }

        int pageIndex = 0;
        for (PageItemContent pageItem : getPageItems()) {
            if ((monthDate.after(pageItem.getDateFrom()) || monthDate.equals(pageItem.getDateFrom())) &&
                (monthDate.before(pageItem.getDateTo()) || monthDate.equals(pageItem.getDateTo())) ) {
                return pageIndex;
            }
            pageIndex++;
        }
        return -1;
    }

    /**
     * Returns null when no period contains the date. Otherwise it returns the page at the matched
     * index.
     */
    public PageItemContent getPageItemByDate(Date monthDate) {
        readPageItemsIfNeed();
        int pageIndex = getPageIndexByDate(monthDate);
        if (pageIndex == -1) {
            return null;
        } else {
            return getPageItems().get(pageIndex);
        }
    }

    public List<PageItemContent> getPageItems() {
        readPageItemsIfNeed();
        return mPageItems;
    }

    public PageItemContent getPrevPageItem(PageItemContent baseItem) {
        return getNearPageItem(baseItem, -1);
    }

    public boolean isExists(PageItemContent monthPageItem) {
        return getPageIndexByPageItem(monthPageItem) >= 0;
    }

    public boolean isFirstItem(PageItemContent monthPageItem) {
        int approxPageItemIndex = getPageIndexByPageItem(monthPageItem);
        return approxPageItemIndex == 0;
    }

    public boolean isLastItem(PageItemContent monthPageItem) {
        int approxPageItemIndex = getPageIndexByPageItem(monthPageItem);
        return approxPageItemIndex == getPageItems().size() - 1;
    }

    /**
     * Chooses the database query that matches the configured period type. Any other type gives an
     * empty list. If the Context is gone, it returns without assigning, so the previous list, or
     * null, stays in place.
     */
    public void readPageItems() {
        Context context = getContext();
        if (isNull(context)) return;
        Settings.TrackPeriodTypes trackPeriodType = Settings.get(context).getCurrentTrackPeriodType();
        switch (trackPeriodType) {
            case WEEK:  mPageItems = TrackDbHelper.get(context).getWeekPeriods(); break;
            case MONTH: mPageItems = TrackDbHelper.get(context).getMonthPeriods(); break;
            case QUARTER: mPageItems = TrackDbHelper.get(context).getQuarterPeriods(); break;
            case HALF_YEAR: mPageItems = TrackDbHelper.get(context).getHalfYearPeriods(); break;
            case YEAR: mPageItems = TrackDbHelper.get(context).getYearPeriods(); break;
            default: mPageItems = new ArrayList<>(); break;
        }
    }

    /**
     * Stores the given list as is. Passing null makes the next lookup reload the list from the
     * database.
     */
    public void setPageItems(List<PageItemContent> pageItems) {
        this.mPageItems = pageItems;
    }

}
