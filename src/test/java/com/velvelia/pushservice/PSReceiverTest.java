/*
 * Sends real broadcasts under Robolectric and idles the main looper so the receivers for them run,
 * then checks the result in the shadow notification manager or shadow application. The
 * "PSService.<package>" action must reach PSReceiver and post or skip a notification.
 * BOOT_COMPLETED must make PSBootReceiver request a start of PSService.
 */
package com.velvelia.pushservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PSReceiverTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowNotificationManager notifications =
			shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

	private void broadcast(Intent intent)
	{
		app.sendBroadcast(intent);
		// Receivers run on the main looper, so without idling it nothing would have happened yet
		// when the asserts run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void broadcastPostsItsNotification()
	{
		broadcast(new Intent("PSService.com.velvelia.pushservice").putExtra("pushid", 7)
				.putExtra("title", "Bonus").putExtra("text", "Double coins").putExtra("s_icon", "small_icon_notify")
				.putExtra("url", "market://details?id=com.velvelia.pushservice"));
		Notification n = notifications.getNotification(7);
		assertEquals("Bonus", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Double coins", n.extras.getString(Notification.EXTRA_TEXT));
		// "small_icon_notify" must resolve through getIdentifier to this resource id.
		assertEquals(R.drawable.small_icon_notify, n.getSmallIcon().getResId());
		assertEquals("market://details?id=com.velvelia.pushservice",
				shadowOf(n.contentIntent).getSavedIntent().getDataString());
	}

	@Test
	public void rerunPingPostsNothing()
	{
		// pushid 0 must make PSReceiver return before it builds anything.
		broadcast(new Intent("PSService.com.velvelia.pushservice").putExtra("pushid", 0).putExtra("muid", ""));
		assertEquals(0, notifications.size());
	}

	@Test
	public void bootCompletedStartsTheService()
	{
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Only the start request is recorded here; the service is not created.
		assertEquals(PSService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
