/*
 * Static helpers that convert between Date, Calendar, strings and epoch values. They parse and
 * format with fixed patterns for storage ("yyyyMMdd"), REST ("yyyy-MM-dd") and display, using
 * either the default locale or Android's user-configured formats. They also do the calendar
 * arithmetic for recurring dates on a month or week cycle, compare dates by day, month, year or
 * time of day, and format durations. Every SimpleDateFormat and Calendar is built inside the call
 * that uses it, so the class keeps no mutable state between calls. Most Calendar work uses
 * Calendar.getInstance(), so results follow the device's default time zone and locale. Inputs
 * flagged by Utils.isNull mostly short-circuit to null, StringUtils.EMPTY_STRING, false or 0, and
 * parse failures are logged and return null.
 */
package valnovex.phototracker.utils;

import android.content.Context;
import android.util.Log;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.sanselan.util.Debug;

public class DateUtils {

    private static final String TAG = "DateUtils";

    /**
     * Pads to at least two digits, e.g. 7 becomes "07"; a value of 100 or more keeps all its
     * digits.
     */
    public static final String LEAD_ZEROS_TIME_FORMAT = "%02d";

    /**
     * Reads the same "dd-MM-yyyy" layout that getShortDateFormatted writes, e.g. "19-03-2017",
     * with the result at midnight local time.
     */
    public static Date parseDate(String rawDateString) {
        return parseDate(rawDateString, "dd-MM-yyyy");
    }

    /**
     * DateFormat.parse(String) stops once the pattern is satisfied, so any text after the date,
     * such as a time part, is ignored and the result is at midnight local time.
     */
    public static Date parseDateFromFNS_RU(String rawDateString) {
        // 2017-03-19T02:50
        return parseDate(rawDateString, "yyyy-MM-dd");
    }

    /**
     * Every field is numeric, so SimpleDateFormat splits the 14 digits by field width, and the
     * result keeps the time down to seconds.
     */
    public static Date parseDateFromFNS_UA(String rawDateString) {
        // 20180107085104
        return parseDate(rawDateString, "yyyyMMddHHmmss");
    }

    /**
     * Uses the caller's DateFormat as given, so its time zone and leniency apply. A blank or
     * null-flagged input returns null without logging, and a ParseException is logged only when
     * needLogError is set.
     */
    public static Date parseDate(String rawDateString, java.text.DateFormat dateFormat, boolean needLogError) {
        if (StringUtils.isNullOrBlank(rawDateString) || Utils.isNull(dateFormat))
        {
            return null;
        }
        try {
            return dateFormat.parse(rawDateString);
        } catch (ParseException e) {
            if(needLogError) {
                Log.e(TAG, "parseDate: " + e.toString() + "\n" + Debug.getStackTrace(e));
            }
        }
        return null;
    }

    /**
     * Only a null-flagged string returns early; a blank one reaches parse, fails, and is logged
     * before null is returned. An invalid pattern makes the SimpleDateFormat constructor throw,
     * and that is not caught here. Month and day names in the pattern are matched in the default
     * locale.
     */
    public static Date parseDate(String rawDateString, String format) {
        if(Utils.isNull(rawDateString))
        {
            return null;
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.getDefault());
        try {
            return dateFormat.parse(rawDateString);
        } catch (ParseException e) {
            Log.e(TAG, "parseDate: " + e.toString() + "\n" + Debug.getStackTrace(e));
        }
        return null;
    }

    /**
     * Takes a 1-based month number, e.g. 3 maps to index 2, the third title. A null-flagged value,
     * 0 or 13 fall back to the first title. getMonthTitles rebuilds its array on each call, and
     * any exception is logged and yields StringUtils.EMPTY_STRING.
     */
    public static String getTitleByMonth(Integer monthNumber) {
        String result = StringUtils.EMPTY_STRING;
         try {
             if(Utils.isNull(monthNumber)) {
                 return DateUtils.getMonthTitles()[0];
             }
             if ((monthNumber-1 < 0) || (monthNumber-1 >= DateUtils.getMonthTitles().length)) {
                 return DateUtils.getMonthTitles()[0];
             }
            return DateUtils.getMonthTitles()[monthNumber-1];
        }
        catch (Exception ex)
        {
            Log.e(TAG, "getTitleByMonth: " + ex.toString() + "\n" + Debug.getStackTrace(ex));
        }
        return result;
    }

    /**
     * Locale.US keeps the output in ASCII digits whatever the device locale is; the default time
     * zone is used, e.g. 19 March 2017 becomes "20170319".
     */
    private static SimpleDateFormat getDateSQLFormat() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US);
    }

    /**
     * Any exception from formatting is logged, and StringUtils.EMPTY_STRING is returned in place
     * of a value.
     */
    public static String Date2SQL(Date date) {
        String result = StringUtils.EMPTY_STRING;
        try {
            result = getDateSQLFormat().format(date);
        } catch (Exception ex) {
            Log.e(TAG, "Date2SQL: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
        }
        return result;
    }

    private static SimpleDateFormat getYearSQLFormat() {
        return new SimpleDateFormat("yyyy", Locale.US);
    }

    /**
     * Same fixed-width digits as Date2SQL, e.g. "2017", but with no exception handling, so a
     * failure reaches the caller; Date2YearAndMonthSQL gives e.g. "201703" the same way.
     */
    public static String Date2YearSQL(Date date) {
       return getYearSQLFormat().format(date);
    }

    private static SimpleDateFormat getYearAndMonthSQLFormat() {
        return new SimpleDateFormat("yyyyMM", Locale.US);
    }

    public static String Date2YearAndMonthSQL(Date date) {
        return getYearAndMonthSQLFormat().format(date);
    }

    /**
     * Private factory for the REST pattern; the public overload below with the same name formats a
     * Date with it.
     */
    private static SimpleDateFormat getDateRestApiFormat() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    }

    /**
     * A null-flagged date yields StringUtils.EMPTY_STRING; otherwise e.g. 19 March 2017 becomes
     * "2017-03-19".
     */
    public static String getDateRestApiFormat(Date date) {
        if(Utils.isNull(date)) { return StringUtils.EMPTY_STRING; }
        return getDateRestApiFormat().format(date);
    }

    /**
     * English day and month names in the default time zone with no zone in the text, e.g. "Sun, 19
     * Mar 2017 02:50:00".
     */
    public static String formatTime(long timeMillis) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
        return dateFormat.format(new Date(timeMillis));
    }

    /**
     * Inverse of Date2SQL, giving midnight local time. An empty or malformed string throws
     * ParseException, which is logged, and null is returned.
     */
    public static Date SQL2Date(String sql) {
        Date result = null;
        if(Utils.isNull(sql)) { return result; }
        try {
            result = getDateSQLFormat().parse(sql);
        } catch (ParseException e) {
            Log.e(TAG, e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
        return result;
    }

    /**
     * Integer division truncates toward zero, e.g. 1999 ms gives 1 and -1500 ms gives -1. The Long
     * is unboxed, so a null argument throws.
     */
    public static long toUnixDate(Long timeMillis) {
        return timeMillis / 1000L;
    }

    public static long toUnixDate(Date date) {
        return date.getTime() / 1000;
    }

    /**
     * Takes seconds and multiplies by 1000, so the resulting Date is always on a whole second.
     */
    public static Date fromUnixDate(long unixTimeStamp) {
        return new Date(unixTimeStamp*1000L);
    }

    /**
     * Compares by epoch milliseconds; on a tie date2 is returned, and max below does the same.
     */
    public static Date min(Date date1, Date date2) {
        if (date1.getTime() >= date2.getTime())
            return date2;
        else
            return  date1;
    }

    public static Date max(Date date1, Date date2) {
        if (date1.getTime() <= date2.getTime())
            return date2;
        else
            return  date1;
    }

    /**
     * Only the day field changes; month, year and time of day are kept. Calendar is lenient by
     * default, so a day past the month's end rolls forward, e.g. day 31 in April 2017 becomes 1
     * May.
     */
    public static Date getMonthStartDate(Date date, Integer startDay) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.DAY_OF_MONTH, startDay);
        return cal.getTime();
    }

    /**
     * Sets the start day and then adds one month, e.g. 19 March 2017 with startDay 5 gives 5 April
     * 2017. The add first resolves an overflowing day, so 31 February 2017 becomes 3 March and
     * then 3 April.
     */
    public static Date getMonthEndDate(Date date, Integer startDay) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        cal.set(Calendar.DAY_OF_MONTH, startDay);
        cal.add(Calendar.MONTH, 1);
        return cal.getTime();
    }

    /**
     * Builds standalone ("LLLL") month names in the default locale, passed through
     * StringUtils.capitalize, one for each month from the calendar's actual minimum to its actual
     * maximum.
     */
    public static String[] getMonthTitles() {
        String[] result;
        SimpleDateFormat sdf = new SimpleDateFormat("LLLL", Locale.getDefault());
        Calendar minCal = Calendar.getInstance();
        // Moves to the first day before the month is changed in the loop; otherwise on the 31st,
        // setting February would roll into March and produce a duplicate title.
        minCal.set(Calendar.DAY_OF_MONTH, minCal.getActualMinimum(Calendar.DAY_OF_MONTH));
        List<String> monthTitles = new ArrayList<>();

        for(int i = minCal.getActualMinimum(Calendar.MONTH); i <= minCal.getActualMaximum(Calendar.MONTH); i++) {
            minCal.set(Calendar.MONTH, i);
            monthTitles.add(StringUtils.capitalize(sdf.format(minCal.getTime())));
        }
        result = monthTitles.toArray(new String[0]);
        return  result;
    }

    /**
     * Counts the week rows the calendar's current month spans under that calendar's
     * first-day-of-week setting, e.g. 5 or 6; a null-flagged calendar gives 0.
     */
    public static int getTotalWeeks(Calendar calendar) {
        if(Utils.isNull(calendar)) { return 0; }
        return calendar.getActualMaximum(Calendar.WEEK_OF_MONTH);
    }

    /**
     * getShortWeekdays is indexed by the Calendar.DAY_OF_WEEK constants 1 to 7 (index 0 is
     * unused), so DAY_OF_WEEK can index it directly.
     */
    public static String getWeekDayTitle(Date date) {
        String result;
        String[] dayNames = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        cal.setTime(date);
        result = StringUtils.capitalize(dayNames[cal.get(Calendar.DAY_OF_WEEK)]);
        return result;
    }

    public static int getDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Returns Calendar.MONTH, which is 0-based (January is 0), unlike the 1-based number
     * getTitleByMonth takes.
     */
    public static int getMonth(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.get(Calendar.MONTH);
    }

    /**
     * Delegates to commons-lang3, which returns a new Date; a negative variance moves back. A
     * null-flagged date returns null.
     */
    public static Date addDays(Date date, int variance) {
        try {
            if (Utils.isNull(date)) {
                return null;
            }
            return org.apache.commons.lang3.time.DateUtils.addDays(date, variance);
        } catch (Exception | NoClassDefFoundError e) {
            Log.e(TAG, "addDays: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
        return null;
    }

    /**
     * startDay must be a Calendar day-of-week constant (SUNDAY = 1 to SATURDAY = 7), because the
     * loop only stops on a match. The time of day is kept, e.g. a Wednesday with startDay SUNDAY
     * steps back three days.
     */
    public static Date getWeekStartDate(Date date, Integer startDay) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        while (cal.get(Calendar.DAY_OF_WEEK) != startDay) {
            cal.add(Calendar.DATE, -1);
        }
        return cal.getTime();
    }

    // sunday -> saturdays
    public static Date getWeekEndDate(Date date, Integer startDay) {
        // The end is six days after the week start at the same time of day, e.g. a start on Sunday
        // gives the following Saturday.
        Date startDate = getWeekStartDate(date, startDay);
        Calendar cal = Calendar.getInstance();
        cal.setTime(startDate);
        cal.add(Calendar.DATE, 6);
        return cal.getTime();
    }

    public static int getYear(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.get(Calendar.YEAR);
    }

    /**
     * getNextDateYear, getNextDateHalfYear, getNextDateQuarter and getNextDateTwoMonths all pass a
     * 1-based anchor month with cycles of 12, 6, 3 and 2 months.
     */
    public static Date getNextDateYear(Date date, int monthNum, int dayOfMonth) {
        return getNextDateMonthByMonthCount(date, monthNum, dayOfMonth, 12);
    }

    public static Date getNextDateHalfYear(Date date, int monthNum, int dayOfMonth) {
        return getNextDateMonthByMonthCount(date, monthNum, dayOfMonth, 6);
    }

    public static Date getNextDateQuarter(Date date, int monthNum, int dayOfMonth) {
        return getNextDateMonthByMonthCount(date, monthNum, dayOfMonth, 3);
    }

    public static Date getNextDateTwoMonths(Date date, int monthNum, int dayOfMonth) {
        return getNextDateMonthByMonthCount(date, monthNum, dayOfMonth, 2);
    }

    /**
     * Passes -1 as the month, so the cycle is anchored on the given date's own month and steps one
     * month at a time.
     */
    public static Date getNextDateMonth(Date date, int dayOfMonth) {
        return getNextDateMonthByMonthCount(date, -1, dayOfMonth, 1);
    }

    /**
     * Finds the first date on or after the given day that falls on dayOfMonth, clamped to the
     * month's length, in the anchor month or a month reached by whole monthCount steps from it.
     * Comparison is by calendar day, and the time of day of date is kept. Example: 19 March 2017,
     * anchor month 1, day 15, count 3 gives a 15 January candidate, which is earlier, so the loop
     * steps to 15 April 2017.
     */
    private static Date getNextDateMonthByMonthCount(Date date, int monthNum, int dayOfMonth, int monthCount) {
        Calendar calReference = Calendar.getInstance();
        calReference.setTime(date);

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // month number starting from 1, -1 keeps the month of the given date
        if(monthNum-1 >=0) {
            // Calendar.set is lenient and does not clamp, so the day goes to 1 first; setting a
            // shorter month while on day 31 would otherwise overflow into the next month.
            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
            cal.set(Calendar.MONTH, monthNum - 1);
        }

        int currentTrainMonthDay = dayOfMonth;
        // Clamps to the month's length, e.g. getNextDateMonth from 1 February 2017 with day 30
        // gives 28 February.
        cal.set(Calendar.DAY_OF_MONTH, Math.min(currentTrainMonthDay, cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
        // cal has the same time of day as date, so a candidate on the same calendar day compares
        // equal and is returned as it is.
        if(beforeDate(calReference, cal)||(calReference.getTime().equals(cal.getTime()))) {
            return cal.getTime();
        }
        // Puts cal back on the given date before stepping when no anchor month was given.
        if(monthNum == -1) {
            cal.setTime(date);
        }
        // Each step resets to day 1 before adding months and then reapplies the clamped day, so a
        // short month doesn't shift later results, e.g. 30 January, 28 February, 30 March.
        do {
            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
            cal.add(Calendar.MONTH, monthCount);
            int currentMonthDay = dayOfMonth;
            cal.set(Calendar.DAY_OF_MONTH, Math.min(currentMonthDay, cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
        } while (!beforeDate(calReference, cal));
        return cal.getTime();
    }

    /**
     * The given day counts, so a date already on weekDay is returned unchanged; otherwise the
     * result is up to six days later, e.g. Wednesday 22 March 2017 with Calendar.MONDAY gives 27
     * March.
     */
    public static Date getNextDateWeek(Date date, int weekDay) {
        Calendar calReference = Calendar.getInstance();
        calReference.setTime(date);

        Calendar cal = (Calendar) calReference.clone();
        // weekDay must be a Calendar.DAY_OF_WEEK constant; any other value never matches, and the
        // loop ends on the date seven days later.
        for(int i=0; i<7; i++) {
            if((cal.get(Calendar.DAY_OF_WEEK) == weekDay)) { // Calendar.DAY_OF_WEEK days of week
                return cal.getTime();
            }
            cal.add(Calendar.DATE, 1);
        }
        return cal.getTime();
    }

    // Two weeks
    public static Date getNextDateTwoWeeks(Date date, int weekDay) {
        // Skips seven days and then searches, so the result is the first matching weekday 7 to 13
        // days after date.
        Calendar calReference = Calendar.getInstance();
        calReference.setTime(date);

        Calendar cal = (Calendar) calReference.clone();
        cal.add(Calendar.DATE, 1 * 7);
        return getNextDateWeek(cal.getTime(), weekDay);
    }

    // Four weeks
    public static Date getNextDate4Weeks(Date date, int weekDay) {
        // Skips 21 days and then searches, so the result lands 21 to 27 days after date.
        Calendar calReference = Calendar.getInstance();
        calReference.setTime(date);

        Calendar cal = (Calendar) calReference.clone();
        cal.add(Calendar.DATE, 3 * 7);
        return getNextDateWeek(cal.getTime(), weekDay);
    }

    /**
     * True only when first falls on a strictly earlier calendar day in the default time zone; time
     * of day is ignored, and a null-flagged input gives false.
     */
    public static boolean beforeDate(Date first, Date second) {
        if((Utils.isNull(first)) || (Utils.isNull(second))) {
            return false;
        }
        Calendar firstCal = Calendar.getInstance();
        Calendar secondCal = Calendar.getInstance();
        firstCal.setTime(first);
        secondCal.setTime(second);
        return beforeDate(firstCal, secondCal);
    }

    /**
     * Compares year, then month, then day, each in its calendar's own time zone; era is not
     * checked, and the same day gives false.
     */
    public static boolean beforeDate(Calendar first, Calendar second) {
        boolean result = false;
        if((Utils.isNull(first)) || (Utils.isNull(second))) {
            return false;
        }
        int y1 = first.get(Calendar.YEAR);
        int m1 = first.get(Calendar.MONTH);
        int d1 = first.get(Calendar.DAY_OF_MONTH);
        int y2 = second.get(Calendar.YEAR);
        int m2 = second.get(Calendar.MONTH);
        int d2 = second.get(Calendar.DAY_OF_MONTH);
        if (y1 < y2)
            return true;
        else if (y1 > y2)
            return false;
        if (m1 > m2)
            return false;
        else if (m1 < m2)
            return true;
        if (d1 < d2)
            return true;

        return result;
    }

    /**
     * A same-day tie is broken by hour, minute and second, with milliseconds ignored, e.g.
     * 10:00:05 is before 10:00:30 on the same day; equal times give false.
     */
    public static boolean beforeDateTime(Date first, Date second) {
        boolean result = false;
        if((Utils.isNull(first)) || (Utils.isNull(second))) {
            return false;
        }

        // Both sides move to 23:59:59.999 of their day, so these two checks decide dates on
        // different days.
        if (resetTimeToDateEnd(first).before(resetTimeToDateEnd(second))) {
            return true;
        }

        if (resetTimeToDateEnd(first).after(resetTimeToDateEnd(second))) {
            return false;
        }

        Calendar firstCal = Calendar.getInstance();
        Calendar secondCal = Calendar.getInstance();
        firstCal.setTime(first);
        secondCal.setTime(second);
        int h1 = firstCal.get(Calendar.HOUR_OF_DAY);
        int m1 = firstCal.get(Calendar.MINUTE);
        int s1 = firstCal.get(Calendar.SECOND);
        int h2 = secondCal.get(Calendar.HOUR_OF_DAY);
        int m2 = secondCal.get(Calendar.MINUTE);
        int s2 = secondCal.get(Calendar.SECOND);
        if (h1 < h2)
            return true;
        else if (h1 > h2)
            return false;
        if (m1 > m2)
            return false;
        else if (m1 < m2)
            return true;
        if (s1 < s2)
            return true;

        return result;
    }

    /**
     * Returns -1, 0 or 1 from Long.compare. A null-flagged input also gives 0, the same result as
     * equal times. Milliseconds count.
     */
    public static int compareTime(Date first, Date second) {
        if((Utils.isNull(first)) || (Utils.isNull(second))) {
            return 0;
        }
        Calendar firstCal = Calendar.getInstance();
        firstCal.setTime(first);
        Calendar secondCal = Calendar.getInstance();
        secondCal.setTime(second);
        // move the first time onto the date of the second so only the time of day is compared
        firstCal.set(Calendar.DAY_OF_MONTH, secondCal.get(Calendar.DAY_OF_MONTH));
        firstCal.set(Calendar.MONTH, secondCal.get(Calendar.MONTH));
        firstCal.set(Calendar.YEAR, secondCal.get(Calendar.YEAR));
        // All three date fields are set before the time is recomputed, so the order of the set
        // calls does not cause an overflow.
        return Long.compare(firstCal.getTimeInMillis(), secondCal.getTimeInMillis());
    }

    /**
     * Same date means same era, year and day of year in the default calendar; the Calendar
     * overload below does the field check.
     */
    public static boolean isSameDate(Date first, Date second) {
        boolean result = false;
        if((Utils.isNull(first)) || (Utils.isNull(second))) {
            return false;
        }
        Calendar firstCal = Calendar.getInstance(Locale.getDefault());
        Calendar secondCal = Calendar.getInstance(Locale.getDefault());
        firstCal.setTime(first);
        secondCal.setTime(second);
        result = isSameDate(firstCal, secondCal);
        return result;
    }

    public static boolean isSameDate(Calendar cal1, Calendar cal2) {
        boolean result = false;
        if((Utils.isNull(cal1)) || (Utils.isNull(cal2))) {
            return false;
        }
        if ((cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR))) result = true;
        return result;
    }

    public static boolean isSameMonth(Date first, Date second) {
        boolean result = false;
        if((Utils.isNull(first)) || (Utils.isNull(second))) {
            return false;
        }
        Calendar firstCal = Calendar.getInstance(Locale.getDefault());
        Calendar secondCal = Calendar.getInstance(Locale.getDefault());
        firstCal.setTime(first);
        secondCal.setTime(second);
        result = isSameMonth(firstCal, secondCal);
        return result;
    }

    public static boolean isSameMonth(Calendar cal1, Calendar cal2) {
        boolean result = false;
        if((Utils.isNull(cal1)) || (Utils.isNull(cal2))) {
            return false;
        }
        if ((isSameYear(cal1, cal2) &&
                cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH))) result = true;
        return result;
    }

    public static boolean isSameYear(Date first, Date second) {
        boolean result = false;
        if((Utils.isNull(first)) || (Utils.isNull(second))) {
            return false;
        }
        Calendar firstCal = Calendar.getInstance(Locale.getDefault());
        Calendar secondCal = Calendar.getInstance(Locale.getDefault());
        firstCal.setTime(first);
        secondCal.setTime(second);
        result = isSameYear(firstCal, secondCal);
        return result;
    }

    public static boolean isSameYear(Calendar cal1, Calendar cal2) {
        boolean result = false;
        if((Utils.isNull(cal1)) || (Utils.isNull(cal2))) {
            return false;
        }
        if ((cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR))) result = true;
        return result;
    }

    public static boolean isSameMonthDay(Date first, Date second) {
        boolean result = false;
        if((Utils.isNull(first)) || (Utils.isNull(second))) {
            return false;
        }
        Calendar firstCal = Calendar.getInstance(Locale.getDefault());
        Calendar secondCal = Calendar.getInstance(Locale.getDefault());
        firstCal.setTime(first);
        secondCal.setTime(second);
        result = isSameMonthDay(firstCal, secondCal);
        return result;
    }

    /**
     * Only day-of-month is compared, so 5 March and 5 July give true.
     */
    public static boolean isSameMonthDay(Calendar cal1, Calendar cal2) {
        boolean result = false;
        if((Utils.isNull(cal1)) || (Utils.isNull(cal2))) {
            return false;
        }
        if ((cal1.get(Calendar.DATE) == cal2.get(Calendar.DATE))) result = true;
        return result;
    }

    /**
     * Compares with the current instant in the default time zone, using the era, year and
     * day-of-year fields of each calendar.
     */
    public static boolean isToday(Calendar cal) {
        if((Utils.isNull(cal))) {
            return false;
        }
        Calendar todayCal = Calendar.getInstance();
        return isSameDate(cal, todayCal);
    }

    /**
     * Saturday and Sunday are fixed as the weekend, whatever the locale.
     */
    public static boolean isWeekendDate(Calendar cal) {
        if (Utils.isNull(cal)) {
            return false;
        }
        return cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
    }

    public static boolean isWeekendDate(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return isWeekendDate(cal);
    }

    /**
     * The result is first minus second in whole days, so it is positive when first is later; both
     * are first cut to local midnight.
     */
    public static long daysBetween(Date first, Date second) {
        long result = 0;
        if((Utils.isNull(first)) || (Utils.isNull(second))) {
            return result;
        }
        Date startDate = resetTimeToDateStart(first);
        Date endDate = resetTimeToDateStart(second);
        if((Utils.isNull(startDate)) || (Utils.isNull(endDate))) {
            return result;
        }
        TimeZone tz = TimeZone.getDefault();
        // Adding each instant's zone offset removes the daylight-saving shift. A 23-hour
        // spring-forward day would otherwise truncate to 0 days; with the offsets it measures 24
        // hours, which is 1 day.
        long diff = (startDate.getTime() + tz.getOffset(startDate.getTime())) - (endDate.getTime() + tz.getOffset(endDate.getTime()));

        return TimeUnit.MILLISECONDS.toDays(diff);
    }

    /**
     * Counts calendar months as second minus first, which is the opposite sign from daysBetween;
     * days are ignored, so 31 January to 1 February gives 1.
     */
    public static long monthsBetween(Date first, Date second) {
        long result = 0;

        if((Utils.isNull(first)) || (Utils.isNull(second))) {
            return result;
        }
        Calendar firstCal = Calendar.getInstance();
        firstCal.setTime(first);
        // Months since year zero, e.g. November 2017 gives 2017*12+10 = 24214 and February 2018
        // gives 24217, a difference of 3.
        long firstMonths = firstCal.get(Calendar.YEAR)*12 + firstCal.get(Calendar.MONTH);
        Calendar secondCal = Calendar.getInstance();
        secondCal.setTime(second);
        long secondMonths = secondCal.get(Calendar.YEAR)*12 + secondCal.get(Calendar.MONTH);
        result = secondMonths - firstMonths;

        return result;
    }

    /**
     * Writes the "dd-MM-yyyy" form that parseDate(String) reads back. A null-flagged date or any
     * exception gives StringUtils.EMPTY_STRING, and the exception is logged.
     */
    public static String getShortDateFormatted(Date date) {

        try {
            if (Utils.isNull(date)) {
                return StringUtils.EMPTY_STRING;
            }
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
            return dateFormat.format(date);
        } catch (Exception ex) {
            Log.e(TAG, "getShortDateFormatted: " + ex.toString() + "\n" + Debug.getStackTrace(ex));
        }
        return StringUtils.EMPTY_STRING;
    }

    /**
     * MMMM gives the in-sentence form of the month name and LLLL the standalone form; some
     * languages spell these differently.
     */
    public static String getDateFormatted(Date date) {
        if(Utils.isNull(date)) {
            return StringUtils.EMPTY_STRING;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
        return dateFormat.format(date);
    }

    public static String getDateFormatted(Date date, String localeString) {
        if(Utils.isNull(date)) {
            return StringUtils.EMPTY_STRING;
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy", LocaleUtils.getLocaleFromString(localeString));
        return dateFormat.format(date);
    }

    /**
     * Uses the user's long date format from Android settings; any exception falls back to
     * getDateFormatted.
     */
    public static String getDateFormattedLocale(Date date, Context context) {
        if(Utils.isNull(date)) {
            return StringUtils.EMPTY_STRING;
        }

        try {
            return android.text.format.DateFormat.getLongDateFormat(context).format(date);
        } catch (Exception e) {
            return getDateFormatted(date);
        }
    }

    /**
     * If formatting with the pattern throws, the error is logged and the "dd-MM-yyyy" short form
     * is returned instead.
     */
    private static String getDateFormattedLocaleDefault(Date date, String datePattern) {
        try {
            if (Utils.isNull(date)) {
                return StringUtils.EMPTY_STRING;
            }

            SimpleDateFormat dateFormat = new SimpleDateFormat(datePattern, Locale.getDefault());
            return dateFormat.format(date);
        } catch (Exception ex) {
            Log.e(TAG, "getDateFormattedLocaleDefault: " + ex.toString() + "\n" + Debug.getStackTrace(ex));
        }
        return getShortDateFormatted(date);
    }

    /**
     * "d" has no leading zero, e.g. "2 November" in English.
     */
    public static String getMiddleDateFormattedLocaleDefault(Date date) {
        return getDateFormattedLocaleDefault(date, "d MMMM");
    }

    // 2Nov
   public static String getMiddleSmallDateFormattedLocaleDefault(Date date) {
        return getDateFormattedLocaleDefault(date, "d MMM");
    }

   /**
    * The quoted 'T' is a literal, giving e.g. "2017-03-19T02:50"; parseDateFromFNS_RU reads back
    * only the date part.
    */
   public static String formatDateToFNS_RU(Date date) {
        return getDateFormattedLocaleDefault(date, "yyyy-MM-dd'T'HH:mm");
    }

    public static String getShortDateFormattedLocale(Date date, Context context) {
        if(Utils.isNull(date)) {
            return StringUtils.EMPTY_STRING;
        }

        try {
            return android.text.format.DateFormat.getDateFormat(context).format(date);
        } catch (Exception e) {
            return getShortDateFormatted(date);
        }
    }

    /**
     * The hour is 24-hour and both fields are padded, e.g. "09:05". TimeZone.getTimeZone returns
     * GMT for an ID it doesn't recognise.
     */
    public static String getShortTimeFormatted(Date date, String timeZoneId) {
        if(Utils.isNull(date))
        {
            return StringUtils.EMPTY_STRING;
        }
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
        cal.setTime(date);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        return String.format(Locale.getDefault(), LEAD_ZEROS_TIME_FORMAT, hour) + ":" + String.format(Locale.getDefault(), LEAD_ZEROS_TIME_FORMAT, minute);
    }

    /**
     * Same as getShortTimeFormatted but in the default time zone; it serves as the fallback for
     * the Android-formatted variant.
     */
    public static String getShortTimeSimpleFormatted(Date date) {
        if(Utils.isNull(date))
        {
            return StringUtils.EMPTY_STRING;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        return String.format(Locale.getDefault(), LEAD_ZEROS_TIME_FORMAT, hour) + ":" + String.format(Locale.getDefault(), LEAD_ZEROS_TIME_FORMAT, minute);
    }

    /**
     * Follows the user's 12- or 24-hour setting; any exception falls back to the padded 24-hour
     * form.
     */
    public static String getShortTimeFormattedLocale(Date date, Context context) {
        if(Utils.isNull(date)) {
            return StringUtils.EMPTY_STRING;
        }

        try {
            return android.text.format.DateFormat.getTimeFormat(context).format(date);
        } catch (Exception e) {
            return getShortTimeSimpleFormatted(date);
        }
    }

    /**
     * Hours do not wrap at 24 and seconds are dropped, e.g. 90061 s gives 25 hours and 1501 % 60 =
     * 1 minute, so "25:01".
     */
    public static String getShortDurationSecondsFormatted(long durationSeconds) {
        int hours = (int) (durationSeconds / 3600);
        int minutes = (int) (durationSeconds / 60) % 60;
        return String.format(Locale.getDefault(), LEAD_ZEROS_TIME_FORMAT, hours) + ":" + String.format(Locale.getDefault(), LEAD_ZEROS_TIME_FORMAT, minutes);
    }

    // duration in millisecond
    public static String getShortDurationFormatted(long durationMilliseconds) {
        // Same as above for milliseconds, e.g. 5,430,000 ms gives 1 hour and 90 % 60 = 30 minutes,
        // so "01:30".
        int hours = (int) (durationMilliseconds / (1000 * 60 * 60));
        int minutes = (int) (durationMilliseconds / (1000 * 60)) % 60;
        return String.format(Locale.getDefault(), LEAD_ZEROS_TIME_FORMAT, hours) + ":" + String.format(Locale.getDefault(), LEAD_ZEROS_TIME_FORMAT, minutes);
    }

    /**
     * Only the seconds within the minute, 0 to 59, e.g. 61,500 ms gives "01".
     */
    public static String getSecondsDurationFormatted(long durationMilliseconds) {
        long seconds = (int) (durationMilliseconds / 1000) % 60;
        return String.format(Locale.getDefault(), LEAD_ZEROS_TIME_FORMAT, seconds);
    }

    // duration in millisecond
    public static String getDurationFormatted(long durationMilliseconds) {
        return getDurationFormatted(durationMilliseconds, false);
    }

    /**
     * 3,723,000 ms gives 1 hour, 62 % 60 = 2 minutes and 3723 % 60 = 3 seconds, so "01:02:03".
     */
    public static String getDurationFormatted(long durationMilliseconds, boolean hideHours) {
        String result = "";

        int hours = (int) (durationMilliseconds / (1000 * 60 * 60));
        int minutes = (int) (durationMilliseconds / (1000 * 60)) % 60;
        long seconds = (int) (durationMilliseconds / 1000) % 60;
        // The hour part is dropped both when it is zero and when hidden; a hidden hour is not
        // folded into the minutes, so the same value gives "02:03".
        if((hours != 0) && (!hideHours)) {
            result += String.format(Locale.getDefault(), "%02d", hours) + ":";
        } else {
            result += StringUtils.EMPTY_STRING;
        }
        result += String.format(Locale.getDefault(), "%02d", minutes) + ":" + String.format(Locale.getDefault(), "%02d", seconds);
        return result;

    }

    /**
     * Returns milliseconds since midnight UTC rather than local midnight, e.g. 90,000,000 gives
     * 3,600,000 (01:00 UTC). Java's % keeps the sign, so dates before 1970 give negative values; a
     * null-flagged input gives 0.
     */
    public static long getTimePart(Date dt){
        if(Utils.isNull(dt)) {
            return 0;
        }
        // milliseconds in one day
        return dt.getTime() % 86400000L;
    }

    /**
     * Treats 0 as "no date" and returns null, so the epoch instant itself can't be produced here.
     */
    public static Date getDateNull(long millis) {
        Date result = null;
        if(millis == 0) {
            return result;
        }
        result = new Date(millis);
        return result;
    }

    /**
     * Local midnight of the same day; a null-flagged input returns null.
     */
    public static Date resetTimeToDateStart(Date dt) {
        if (Utils.isNull(dt)) {
            return null;
        }
        Date result = null;

        Calendar cal = Calendar.getInstance();
        cal.setTime(dt);

        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        result = cal.getTime();
        return result;
    }

    /**
     * Local midnight on day 1 of the same month.
     */
    public static Date resetTimeToMonthStart(Date dt) {
        if (Utils.isNull(dt)) {
            return null;
        }
        Date result = null;

        Calendar cal = Calendar.getInstance();
        cal.setTime(dt);

        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        result = cal.getTime();
        return result;
    }

    /**
     * Has no null check, unlike resetTimeToDateStart; beforeDateTime screens out null-flagged
     * inputs before calling it.
     */
    public static Date resetTimeToDateEnd(Date dt){
        Date result = null;

        Calendar cal = Calendar.getInstance();
        cal.setTime(dt);

        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Steps to the next local midnight and back one millisecond, giving the day's last
        // instant, 23:59:59.999.
        cal.add(Calendar.DATE, 1);
        cal.add(Calendar.MILLISECOND, -1);

        result = cal.getTime();
        return result;
    }

    /**
     * Returns the first argument that Utils.isNull does not flag; if all are flagged or none are
     * given, it returns null.
     */
    public static Date coalesce(Date... dateList) {
        Date result = null;

        for(Date date : dateList) {
            if (!Utils.isNull(date)) {
                return date;
            }
        }

        return result;
    }

    /**
     * Like getShortTimeFormatted but with padded seconds, e.g. "09:05:07", in the given zone.
     */
    public static String getTimeFormatted(Date date, String timeZoneId) {
        if(Utils.isNull(date)) { return StringUtils.EMPTY_STRING; }
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
        cal.setTime(date);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        return String.format(Locale.getDefault(), LEAD_ZEROS_TIME_FORMAT, hour) + ":" + String.format(Locale.getDefault(), LEAD_ZEROS_TIME_FORMAT, minute) + ":" + String.format(Locale.getDefault(), LEAD_ZEROS_TIME_FORMAT, second);
    }

    /**
     * Unlike getShortTimeFormattedLocale, there is no fallback here: exceptions reach the caller,
     * and a null-flagged formatter gives StringUtils.EMPTY_STRING.
     */
    public static String getTimeFormattedLocaleDefault(Date date, Context context) {
        if(Utils.isNull(date)) { return StringUtils.EMPTY_STRING; }
        java.text.DateFormat df = android.text.format.DateFormat.getTimeFormat(context);
        String result = StringUtils.EMPTY_STRING;
        if(!Utils.isNull(df)) {
            result = df.format(date);
        }
        return result;
    }

    /**
     * Standalone month name and year in the default locale, not passed through capitalize, unlike
     * getMonthTitles.
     */
    public static String getMonthAndYearFormatted(Date date) {
        if(Utils.isNull(date))
        {
            return StringUtils.EMPTY_STRING;
        }

        SimpleDateFormat format = new SimpleDateFormat("LLLL yyyy", Locale.getDefault());
        return format.format(date);
    }

    public static String getMonthFormatted(Date date) {
        if(Utils.isNull(date)) {
            return StringUtils.EMPTY_STRING;
        }
        SimpleDateFormat format = new SimpleDateFormat("LLLL", Locale.getDefault());
        return format.format(date);
    }

    /**
     * Uses the in-sentence MMMM form with the locale taken from localeString, unlike the
     * standalone LLLL overload above.
     */
    public static String getMonthFormatted(Date date, String localeString) {
        if(Utils.isNull(date)) {
            return StringUtils.EMPTY_STRING;
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM yyyy", LocaleUtils.getLocaleFromString(localeString));
        return dateFormat.format(date);
    }

    /**
     * Only two full names are returned, Sunday at index 0 and Monday at index 1, in the default
     * locale.
     */
    public static String[] getWeekdayTitlesForFirstDay() {
        String[] result;

        String[] dayNames = new DateFormatSymbols().getWeekdays();


        List<String> weekdayTitles = new ArrayList<>();

        weekdayTitles.add(StringUtils.capitalize(dayNames[Calendar.SUNDAY]));
        weekdayTitles.add(StringUtils.capitalize(dayNames[Calendar.MONDAY]));

        result = weekdayTitles.toArray(new String[0]);
        return result;
    }

    /**
     * Takes a 1-based index matching Calendar.DAY_OF_WEEK, so 1 is Sunday and 2 is Monday.
     * Out-of-range values such as 0 or 8 return the Monday title, and a null-flagged index gives
     * StringUtils.EMPTY_STRING.
     */
    public static String getWeekdayTitleByIndex(Integer index) {
        String result = StringUtils.EMPTY_STRING;

        if(Utils.isNull(index)) {
            return result;
        }

        String[] allTitles = getWeekdayTitles();

        if(index-1 < 0 || index-1>= allTitles.length) {
            allTitles = getWeekdayTitles();
            return allTitles[1]; // second day - monday
        } else {
            return allTitles[index -1];
        }
    }

    /**
     * Seven full weekday names starting from Sunday, so the title for a Calendar.DAY_OF_WEEK value
     * d sits at index d-1.
     */
    public static String[] getWeekdayTitles() {
        String[] result;

        String[] dayNames = new DateFormatSymbols().getWeekdays();


        List<String> weekdayTitles = new ArrayList<>();

        weekdayTitles.add(StringUtils.capitalize(dayNames[Calendar.SUNDAY]));
        weekdayTitles.add(StringUtils.capitalize(dayNames[Calendar.MONDAY]));
        weekdayTitles.add(StringUtils.capitalize(dayNames[Calendar.TUESDAY]));
        weekdayTitles.add(StringUtils.capitalize(dayNames[Calendar.WEDNESDAY]));
        weekdayTitles.add(StringUtils.capitalize(dayNames[Calendar.THURSDAY]));
        weekdayTitles.add(StringUtils.capitalize(dayNames[Calendar.FRIDAY]));
        weekdayTitles.add(StringUtils.capitalize(dayNames[Calendar.SATURDAY]));

        result = weekdayTitles.toArray(new String[0]);
        return result;
    }

    /**
     * The date part and a 24-hour "HH:mm" in the default zone, joined by one space.
     */
    public static String getTimeStampFormatted(Date date) {
        return String.format("%s %s", getDateFormatted(date), getShortTimeFormatted(date, TimeZone.getDefault().getID()));
    }

    /**
     * The date follows the user's long date format, but the time is always 24-hour "HH:mm" in the
     * default zone.
     */
    public static String getTimeStampFormattedLocale(Date date, Context context) {
        return String.format("%s %s", getDateFormattedLocale(date, context), getShortTimeFormatted(date, TimeZone.getDefault().getID()));
    }

    /**
     * Joins an abbreviated weekday and day such as "Sun, 19" with a standalone short month, using
     * StringUtils.ONE_SPACE_STRING between them; both parts have their first letter capitalised by
     * commons-lang3.
     */
    public static String getDateWithDayOfWeekFormatted(Date date) {
        if(Utils.isNull(date)) {
            return StringUtils.EMPTY_STRING;
        }

        Calendar calNow = Calendar.getInstance();
        Calendar calDate = Calendar.getInstance();
        calDate.setTime(date);

        SimpleDateFormat formatDoW = new SimpleDateFormat("EEE, dd", Locale.getDefault()); //doW
        SimpleDateFormat format;
        int yearNow = calNow.get(Calendar.YEAR);
        int yearDate = calDate.get(Calendar.YEAR);

        // The year is shown only when it differs from the current year, e.g. "Mar" this year but
        // "Mar 2016" for an earlier one.
        if (yearNow == yearDate) {
            format = new SimpleDateFormat("LLL", Locale.getDefault());
        }
        else {
            format = new SimpleDateFormat("LLL yyyy", Locale.getDefault());
        }
        String dayOfWeek = formatDoW.format(date);
        String month = format.format(date);
        return org.apache.commons.lang3.StringUtils.capitalize(dayOfWeek) + StringUtils.ONE_SPACE_STRING + org.apache.commons.lang3.StringUtils.capitalize(month);
    }
}
