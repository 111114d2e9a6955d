/*
 * Offers a single-choice dialog over the period pages held by PageItemsHolder and maps each track
 * period type to an icon resource. The dialog's titles are copied in list order, so a tapped row
 * index points straight back to the same PageItemContent, which is handed to the callback after
 * the dialog closes. The icon lookup gives null and every type not named in its switch the same
 * "all" calendar icon.
 */
package valnovex.phototracker.others;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

import valnovex.phototracker.PageItemContent;
import valnovex.phototracker.PageItemsHolder;
import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.Utils;

/**
 * The period pages of the current track period type: choosing one and the icon of each type.
 */
public class TrackPeriodTypeHelperUI {

    public interface OnPeriodSelected {
        void onSelected(PageItemContent pageItemContent);
    }

    /**
     * Lists the pages of the current period type with the current one checked; the chosen page
     * goes to the callback. Types without pages (all, favorites) show nothing.
     */
    public static void selectPeriodDialog(PageItemContent currentPageItem, Context context, OnPeriodSelected callback) {
        // Returns without showing anything when either the context or the callback is null.
        if (Utils.isNullVarArgs(context, callback)) {
            return;
        }
        final List<PageItemContent> pageItems = PageItemsHolder.get(context).getPageItems();
        if (ListUtils.isEmpty(pageItems)) {
            return;
        }
        String[] titles = new String[pageItems.size()];
        for (int i = 0; i < pageItems.size(); i++) {
            titles[i] = pageItems.get(i).getPeriodTitle();
        }
        new AlertDialog.Builder(context)
                .setSingleChoiceItems(titles, pageItems.indexOf(currentPageItem), (dialog, which) -> {
                    dialog.dismiss();
                    // which is the tapped row's index, and it is also the page's index in
                    // pageItems because the titles were filled in the same order.
                    callback.onSelected(pageItems.get(which));
                })
                .show();
    }

    /**
     * A null type and any type not named in the switch both get the all-calendar icon, so the null
     * check only keeps the enum switch from throwing on null.
     */
    public static int getPeriodTypeImage(Settings.TrackPeriodTypes periodType) {
        if (Utils.isNull(periodType)) {
            return R.mipmap.ic_calendar_all_white;
        }
        switch (periodType) {
            case FAVORITES:
                return R.mipmap.ic_not_main_white;
            case WEEK:
                return R.mipmap.ic_calendar_7_white;
            case MONTH:
                return R.mipmap.ic_calendar_31_white;
            case QUARTER:
                return R.mipmap.ic_calendar_31_3_white;
            case HALF_YEAR:
                return R.mipmap.ic_calendar_half_year_white;
            case YEAR:
                return R.mipmap.ic_calendar_year_white;
            default:
                return R.mipmap.ic_calendar_all_white;
        }
    }
}
