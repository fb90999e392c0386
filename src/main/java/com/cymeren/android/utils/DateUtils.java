/*
 * Turns millisecond timestamps into display text in the default locale and time zone. The two
 * action methods map a scan action to a label string resource, leaving the label empty for any
 * other action. They then join that label with a formatted date. The footer and current-time
 * helpers need no context.
 */
package com.cymeren.android.utils;

import android.content.Context;

import com.cymeren.android.R;
import com.cymeren.android.core.MSecureScanListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateUtils {

	public static String getFormattedDateFromMillis(Context context,
			MSecureScanListener.Actions action, long dateTimeMillis) {
		String actionName = "";

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(dateTimeMillis);
		// Abbreviated month, two-digit day, four-digit year, the literal word "at", then the time
		// on a 24-hour clock.
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy 'at' HH:mm");

		switch (action) {
		case DB_UPDATE:
			actionName = context.getString(R.string.action_update);
			break;
		case FULL_SCAN:
			actionName = context.getString(R.string.action_full_scan);
			break;
		case APPS_SCAN:
			actionName = context.getString(R.string.action_app_scan);
			break;
		// Other actions keep an empty label, so the output still formats, just without an action
		// name.
		default:
			break;
		}
		// The resource string supplies the layout; the label fills its first %s slot and the
		// formatted date fills its second.
		return String.format(context.getString(R.string.action_template),
				actionName, sdf.format(cal.getTime()));
	}

	public static String getFormattedDate(Context context,
			MSecureScanListener.Actions action, long dateTimeMillis) {
		String actionName = "";

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(dateTimeMillis);
		SimpleDateFormat sdf = new SimpleDateFormat("dd MMM, yyyy");

		switch (action) {
		case DB_UPDATE:
			actionName = context.getString(R.string.action_update);
			break;
		case FULL_SCAN:
			actionName = context.getString(R.string.action_full_scan);
			break;
		case APPS_SCAN:
			actionName = context.getString(R.string.action_app_scan);
			break;
		default:
			break;
		}

		// Two lines: "Last" plus the label, then the date with the day first and the month
		// abbreviated.
		String output = "Last " + actionName + "\n" + sdf.format(cal.getTime());

		return output;
	}

	public static String getFormattedDateForFooter(long dateTimeMillis) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(dateTimeMillis);
		// Numeric date with the month first, unlike the day-first formats above.
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
		return sdf.format(cal.getTime());

	}

	public static long getCurrentDateMillis() {
		Calendar cal = Calendar.getInstance();
		return cal.getTimeInMillis();
	}

}
