/*
 * Keeps the last run time as a "yyyy-MM-dd HH:mm:ss" string in the private "PSService"
 * preferences, reads the push server URL from a string resource, and compares two such strings.
 * currentdatetime formats in the default time zone, which is the same format checktimediff parses.
 */
package com.velvelia.pushservice;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PSInit {

	private static final String PREFS = "PSService";
	private static final String LAST_RUN_TIME = "lastruntime";
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public static String currentdatetime(Context context)
	{
		return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date());
	}

	public static void SetLastRunTime(Context context, String datetime)
	{
		// commit writes synchronously, so a GetLastRunTime straight after sees the new value.
		prefs(context).edit().putString(LAST_RUN_TIME, datetime).commit();
	}

	public static String GetLastRunTime(Context context)
	{
		// Gives "" before anything is stored, and checktimediff then returns false because ""
		// cannot be parsed.
		return prefs(context).getString(LAST_RUN_TIME, "");
	}

	public static String GetPSUrl(Context context)
	{
		return context.getString(R.string.psurl);
	}

	// true where current is at most seconds after last; false where either can't be read
	public static boolean checktimediff(String last, String current, int seconds)
	{
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		try {
			// Example with 900 seconds: 17:00:00 to 17:15:00 is 900000 ms, which is not above
			// 900000, so true; one more second gives false. If current is earlier than last, the
			// difference is negative and the result is true.
			return format.parse(current).getTime() - format.parse(last).getTime() <= seconds * 1000L;
		} catch (ParseException e) {
			return false;
		}
	}

	private static SharedPreferences prefs(Context context)
	{
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
