/*
 * Builds a date and time block that starts with the separator, so beforeSeparator can cut it back
 * off a combined string. Also snaps second-based timestamps to fixed UTC times of day.
 */
package app.analytics;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public abstract class SaleDateUtil {
	public static String separator = "\u2063";

	public static String formatDateTimeText(long startDate, long endDate, String startTime, String endTime) {
        String dateText;
        DateFormat dateFormat = new SimpleDateFormat("EEE M/d");
        // Inputs are seconds, multiplied by 1000 for Date, then formatted in UTC as a short
        // weekday name plus unpadded month/day, independent of the device time zone.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date sd = new Date(startDate*1000);
        Date ed = new Date(endDate*1000);
        String sdstr = dateFormat.format(sd);
        String edstr = dateFormat.format(ed);
        if(startDate == endDate) {
            dateText = SaleDateUtil.separator + "\n\n" + "Date: " + sdstr;
        }
        else {
            dateText = SaleDateUtil.separator + "\n\n" + "Date: " + sdstr + " - " + edstr;
        }
        // An end time that is empty, equals unknown or contains optional counts as missing, and
        // only the start time is shown.
        if(endTime.length() > 0 && !endTime.equals("unknown") && !endTime.contains("optional")) {
            dateText += "\n" + startTime + " - " + endTime;
        }
        else {
            dateText += "\n" + "Start time: " + startTime;
        }

        return dateText;
	}

	/**
	* Set the timestamps time to 8 am to get the morning timestamp
 	*/
    public static long getMorningTimestamp(long timestamp) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(timestamp * 1000);
        // Seconds are kept as given, so an input at 14:30:45 UTC returns 08:00:45 on that day;
        // only getStartOfDay also zeroes the seconds.
        c.set(Calendar.HOUR_OF_DAY, 8);
        c.set(Calendar.MINUTE, 0);
        return c.getTimeInMillis() / 1000;
    }


	/**
	 * Set the timestamps time to 23:59 to get the evening timestamp
	 */
	public static long getEveningTimestamp(long timestamp) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis(timestamp * 1000);
		// Same rule as the morning case: the result is 23:59 plus the input's original seconds.
		c.set(Calendar.HOUR_OF_DAY, 23);
		c.set(Calendar.MINUTE, 59);
		return c.getTimeInMillis() / 1000;
	}

	/**
	 * Set the timestamps time to midnight  to get start of day timestamp
	 */
	public static long getStartOfDay(long timestamp) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis(timestamp * 1000);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		return c.getTimeInMillis() / 1000;
	}

	public static String beforeSeparator(String dateText) {
		// Text before the separator, i.e. without the appended date/time part
		String[] dateParts = dateText.split(SaleDateUtil.separator);
		String pre = dateParts[0];
		return pre;
	}
}
