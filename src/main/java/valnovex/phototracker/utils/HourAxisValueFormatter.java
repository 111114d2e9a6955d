/*
 * Formats chart axis values as short clock times in a chosen time zone. Each axis value is a
 * millisecond offset added to a fixed reference timestamp. One Date and one DateFormat are reused
 * for every label.
 */
package valnovex.phototracker.utils;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class HourAxisValueFormatter implements IAxisValueFormatter {

    private DateFormat mDataFormat;
    private Date mDate;
    private long referenceTimestamp;

    public HourAxisValueFormatter(long referenceTimestamp, String tzId) {
        this.referenceTimestamp = referenceTimestamp;
        this.mDataFormat = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);
        // An unrecognised zone id makes TimeZone.getTimeZone fall back to GMT rather than fail.
        mDataFormat.setTimeZone(TimeZone.getTimeZone(tzId));
        this.mDate = new Date();
    }

    private String getHour(long timestamp) {
        try{
            // The shared Date is reset on every call, so no new object is allocated per label.
            mDate.setTime(timestamp);
            return mDataFormat.format(mDate);
        }
        catch(Exception ex){
            // If formatting throws, the label becomes "xx" and chart drawing goes on.
            return "xx";
        }
    }

    /**
     * The float offset is truncated to whole milliseconds, so a reference of 1000000 and a value
     * of 60000.7 format the instant 1060000.
     */
    @Override
    public String getFormattedValue(float value, AxisBase axis) {

        // Convert timestamp to hour:minute
        return getHour(referenceTimestamp+(long)value);
    }

}
