/*
 * Starts the stub on a free port and routes the JVM's HTTP proxy to it. It then shifts the default
 * time zone, sets a fixed ANDROID_ID and delivers BOOT_COMPLETED. The service is built from the
 * intent that the boot receiver requested, so it starts as it would on a device. It waits up to
 * five minutes until a psgetdata.php request has arrived and the service thread is sleeping. It
 * then destroys the service, stops the stub and prints each active notification with its title,
 * text and expanded text.
 */
package com.velvelia.pushservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import java.nio.file.Paths;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import pushserver.PushServerStub;

// The run, not a test: the program under Robolectric as a device runs it, on the stand-in servers.
// mvn -B test -Dtest=PSRun [-Dpsdata=<data folder>]  (the test command leaves it out)
@RunWith(RobolectricTestRunner.class)
public class PSRun {

	@Test
	public void run() throws Exception
	{
		// Port 0 lets the system pick a free port. The data folder comes from -Dpsdata, or
		// stubs/data if that is not set.
		PushServerStub stub = new PushServerStub(0, Paths.get(System.getProperty("psdata", "stubs/data")));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(stub.port()));
		// a time zone in which it is now 18 o'clock, so that the first poll asks the server
		int offset = Math.floorMod(18 - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 12, 24) - 12;
		// %+03d gives a sign and two digits, for example "GMT+09:00" or "GMT-02:00".
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
		// Sends Android Log output, including the LOG_TAG lines, to the console.
		ShadowLog.stream = System.out;

		Application app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c0d2e1b4a67");
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// Uses the intent PSBootReceiver asked for, so the service gets the same start intent as
		// on a device.
		Intent started = shadowOf(app).getNextStartedService();
		ServiceController<PSService> service = Robolectric.buildService(PSService.class, started).create().startCommand(0, 1);

		System.out.println("run: waiting for the first poll (3 minutes)");
		long end = System.currentTimeMillis() + 5 * 60 * 1000;
		// TIMED_WAITING is taken as the task sleeping between polls. Idling inside the loop
		// delivers the broadcasts the task posts to the main looper, so their notifications are
		// posted before the check.
		while (System.currentTimeMillis() < end && !(stub.requests.stream().anyMatch(r -> r.contains("/psgetdata.php"))
				&& service.get().PSServiceTask.getState() == Thread.State.TIMED_WAITING))
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(200);
		}
		shadowOf(Looper.getMainLooper()).idle();
		// The service is destroyed before the stub stops, and the notifications are read only
		// after both.
		service.destroy();
		stub.stop();

		for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications())
		{
			Notification n = posted.getNotification();
			System.out.println("posted: id=" + posted.getId() + " title=" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
					+ " text=" + n.extras.getCharSequence(Notification.EXTRA_TEXT)
					+ " expanded=" + n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
		}
	}
}
