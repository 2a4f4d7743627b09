/*
 * Turns a broadcast carrying push fields into a notification whose tap opens the "url" extra with
 * ACTION_VIEW. Both the notification id and the PendingIntent request code are pushid, so a later
 * push with the same id replaces the earlier one. The small icon is looked up by drawable name at
 * run time. The expanded text is added only when a news title is present.
 */
package com.velvelia.pushservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

// Posts the notification that PSService broadcasts to this game as "PSService.<package>".
public class PSReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent)
	{
		int pushid = intent.getIntExtra("pushid", 0);
		Log.d(PSService.LOG_TAG, "PSReceiver.onReceive pushid=" + pushid);
		// A missing "pushid" extra also reads as 0, so such broadcasts post nothing as well.
		if (pushid == 0) return; // the rerun ping of PSService.PSRunApp

		Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getStringExtra("url")));
		// Each boolean extra that is true adds its default bit; if none are set, no default sound,
		// vibration or lights are used.
		int defaults = 0;
		if (intent.getBooleanExtra("vibrate", false)) defaults |= Notification.DEFAULT_VIBRATE;
		if (intent.getBooleanExtra("sound", false)) defaults |= Notification.DEFAULT_SOUND;
		if (intent.getBooleanExtra("lights", false)) defaults |= Notification.DEFAULT_LIGHTS;

		// getIdentifier turns the "s_icon" name into a drawable id in this package. It returns 0
		// when no drawable has that name.
		Notification.Builder builder = new Notification.Builder(context)
				.setSmallIcon(context.getResources().getIdentifier(intent.getStringExtra("s_icon"), "drawable", context.getPackageName()))
				.setContentTitle(intent.getStringExtra("title"))
				.setContentText(intent.getStringExtra("text"))
				.setContentIntent(PendingIntent.getActivity(context, pushid, open, PendingIntent.FLAG_UPDATE_CURRENT))
				.setDefaults(defaults)
				.setAutoCancel(true);
		String newstitle = intent.getStringExtra("newstitle");
		if (newstitle != null)
		{
			// The expanded text is the news title, a line break, then the description.
			builder.setStyle(new Notification.BigTextStyle().bigText(newstitle + "\n" + intent.getStringExtra("newsdescr")));
		}
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(pushid, builder.build());
	}

	public static boolean isPackageInstalled(Context context, String packagename)
	{
		try {
			// Flags 0 asks for no extra package details; only whether the lookup throws matters.
			context.getPackageManager().getPackageInfo(packagename, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
