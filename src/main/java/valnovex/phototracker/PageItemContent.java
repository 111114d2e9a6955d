/*
 * Serializable description of one page of a tracking period: its start and end dates, period type
 * and the month's first day, plus a display title rebuilt whenever a date changes. The title
 * format depends on the type and on whether the two dates share a month or year, using the default
 * locale's names. Equality is by calendar day of both dates and by type.
 */
package valnovex.phototracker;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import valnovex.phototracker.utils.DateUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class PageItemContent implements Serializable {

    private Date    mDateFrom;
    private Date    mDateTo;
    private Settings.TrackPeriodTypes mPeriodTitleType;
    private String  mPeriodTitle;
    private Integer mFirstDayOfMonth;

    // firstDayOfMonth defaults to 1 when null
    public PageItemContent(Date dateFrom, Date dateTo, Settings.TrackPeriodTypes periodTitleType, Integer firstDayOfMonth) {
        mDateFrom = dateFrom;
        mDateTo = dateTo;
        mPeriodTitleType = periodTitleType;
        // Stored non-null, so getMonthTitle can call equals on it.
        mFirstDayOfMonth = Utils.coalesce(firstDayOfMonth, 1);

        // Runs last, after every field it reads is set.
        updateTitle();
    }

    private String getMonthTitle(Date dateFrom, Date dateTo) {
        String monthTitle =
            StringUtils.capitalize(DateUtils.getMonthAndYearFormatted(dateFrom));

        // A month starting on day 1 is titled just by month and year; otherwise the day span
        // follows in brackets, with the start month only when months differ and years only when
        // years differ, e.g. days 15 to 14 across two months of one year give "<Month Year> (15
        // <Mon> - 14 <Mon> )".
        if( !mFirstDayOfMonth.equals(1) ) {
            monthTitle +=
                " (" + (new SimpleDateFormat("d", Locale.getDefault())).format(dateFrom) +
                    ( (DateUtils.getMonth(dateFrom) != DateUtils.getMonth(dateTo)) ?
                        " " + StringUtils.capitalize((new SimpleDateFormat("MMM", Locale.getDefault())).format(dateFrom)) :
                        StringUtils.EMPTY_STRING
                    ) +
                    ( (DateUtils.getYear(dateFrom) != DateUtils.getYear(dateTo)) ?
                        " " + (new SimpleDateFormat("yyyy", Locale.getDefault())).format(dateFrom) :
                        StringUtils.EMPTY_STRING
                    ) +
                " - " +  (new SimpleDateFormat("d", Locale.getDefault())).format(mDateTo) + " " + StringUtils.capitalize((new SimpleDateFormat("MMM", Locale.getDefault())).format(dateTo)) +
                    (
                        (DateUtils.getYear(dateFrom) != DateUtils.getYear(dateTo)) ?
                            " " + (new SimpleDateFormat("yyyy", Locale.getDefault())).format(dateTo) :
                            StringUtils.EMPTY_STRING
                    ) +
                " )";
        }
        return monthTitle;
    }

    private void updateTitle() {
        // No period type gives an empty title.
        if(Utils.isNull(mPeriodTitleType) ) {
            mPeriodTitle =  StringUtils.EMPTY_STRING ;
            return;
        }
        switch (mPeriodTitleType) {
            case WEEK:
            case ALL:
                // WEEK and ALL: within one month this gives "3 - 9 <Mon> <yyyy>"; across months
                // the start month is added, and across years the start year too.
                mPeriodTitle =  (new SimpleDateFormat("d", Locale.getDefault())).format(mDateFrom) +
                                ( (DateUtils.getMonth(mDateFrom) != DateUtils.getMonth(mDateTo)) ?
                                        " " + StringUtils.capitalize((new SimpleDateFormat("MMM", Locale.getDefault())).format(mDateFrom)) :
                                        StringUtils.EMPTY_STRING
                                ) +
                                ( (DateUtils.getYear(mDateFrom) != DateUtils.getYear(mDateTo)) ?
                                        " " + (new SimpleDateFormat("yyyy", Locale.getDefault())).format(mDateFrom) :
                                        StringUtils.EMPTY_STRING
                                ) +
                                " - " +  (new SimpleDateFormat("d", Locale.getDefault())).format(mDateTo) +
                                " " + StringUtils.capitalize((new SimpleDateFormat("MMM", Locale.getDefault())).format(mDateTo)) + " " +
                                (new SimpleDateFormat("yyyy", Locale.getDefault())).format(mDateTo);
                break;
            case MONTH:
                mPeriodTitle = getMonthTitle(mDateFrom, mDateTo);
                break;
            case QUARTER:
            case HALF_YEAR:
                // The start shows month alone when both dates share a year, else month and year;
                // the end always shows both, e.g. "<Mon1> - <Mon2> <yyyy>".
                mPeriodTitle =  StringUtils.capitalize( ( DateUtils.getYear(mDateFrom) != DateUtils.getYear(mDateTo) ) ?
                        DateUtils.getMonthAndYearFormatted(mDateFrom) :
                        DateUtils.getMonthFormatted(mDateFrom)
                                                        );
                mPeriodTitle += " - ";
                mPeriodTitle += StringUtils.capitalize( DateUtils.getMonthAndYearFormatted(mDateTo) );
                break;
            case YEAR:
                // Only the start date's year is shown.
                mPeriodTitle = (new SimpleDateFormat("yyyy", Locale.getDefault())).format(mDateFrom);
                break;
            default:
                // Any type not listed above gets an empty title.
                mPeriodTitle = StringUtils.EMPTY_STRING;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if(Utils.isNull(obj)) {
            return false;
        }
        if(obj instanceof PageItemContent) {
            PageItemContent item = (PageItemContent)obj;
            // Times of day are dropped before comparing, so two items on the same days with the
            // same type are equal; first day of month and title are ignored.
            return  Utils.equalsNull(
                        DateUtils.resetTimeToDateStart( getDateFrom() ),
                        DateUtils.resetTimeToDateStart( item.getDateFrom() )
                    ) &&
                    Utils.equalsNull(
                        DateUtils.resetTimeToDateStart( getDateTo() ),
                        DateUtils.resetTimeToDateStart( item.getDateTo() )
                    ) &&
                    Utils.equalsNull(getPeriodTitleType(), item.getPeriodTitleType() );
        }
        // Anything that is not a PageItemContent falls back to Object identity.
        return super.equals(obj);
    }

    public Date getDateFrom() {
        return mDateFrom;
    }

    public Date getDateTo() {
        return mDateTo;
    }

    public String getPeriodTitle() {
        return mPeriodTitle;
    }

    public Settings.TrackPeriodTypes getPeriodTitleType() {
        return mPeriodTitleType;
    }

    public void setDateFrom(Date dateFrom) {
        mDateFrom = dateFrom;
        // Rebuilding the title here overwrites any text set through setPeriodTitle.
        updateTitle();
    }

    public void setDateTo(Date dateTo) {
        mDateTo = dateTo;
        updateTitle();
    }

    public void setPeriodTitle(String periodTitle) {
        // Kept only until the next setDateFrom or setDateTo.
        mPeriodTitle = periodTitle;
    }
}
