/*
 * Opens a date picker preset to a given date and reports the chosen day through a callback,
 * optionally forcing which weekday the calendar starts on.
 */
package valnovex.phototracker.utils;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

public class DatePickerDialogUtils {

    /**
     * Sentinel that keeps the locale's own first weekday; any other value goes to the picker,
     * which expects Calendar.SUNDAY through Calendar.SATURDAY.
     */
    private static final Integer FIRST_DAY_OF_WEEK_LOCALE_DEFAULT = -1;

    public interface onSelected {
        void onSelected(Date date);
    }

    public static void showDateDialog(Date date, int firstDayOfWeek, Context context, final onSelected callback) {
        // With a null date no dialog is shown and the callback never fires.
        if (Utils.isNull(date)) return;

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // Calendar.getInstance() starts at the current moment and set(year, month, day)
                // changes only the date fields, so the returned Date carries the time of day at
                // which the user confirmed.
                Calendar newDate = Calendar.getInstance();
                newDate.set(year, month, dayOfMonth);
                if (!Utils.isNull(callback)) {
                    callback.onSelected(newDate.getTime());
                }
            }
        }, year, month, day);

        // The int is boxed to Integer, so equals compares values.
        if (!FIRST_DAY_OF_WEEK_LOCALE_DEFAULT.equals(firstDayOfWeek)) {
            dialog.getDatePicker().setFirstDayOfWeek(firstDayOfWeek);
        }

        dialog.show();
    }

    public static void showDateDialog(Date date, Context context, final onSelected callback) {
        showDateDialog(date, FIRST_DAY_OF_WEEK_LOCALE_DEFAULT, context, callback);
    }

}
