/*
 * Tests PSService against a fresh stub serving stubs/data, reached through the JVM's HTTP proxy
 * settings. Covers what a start leaves behind: a stored run time, a 45-minute RTC_WAKEUP watchdog
 * and a pushid 0 ping. Also covers one getPSData pass with its notifications and group-ad
 * broadcast, and one statistics hit URL. Last, it checks how PSRunApp arms and cancels the alarm
 * and stops a stale service. Task threads left sleeping are interrupted and joined so no poll
 * outlives its test.
 */
package com.velvelia.pushservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.nio.file.Paths;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import pushserver.PushServerStub;

@RunWith(RobolectricTestRunner.class)
public class PSServiceTest {

	private static final String OWN = "PSService.com.velvelia.pushservice";
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
	private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
	private PushServerStub stub;

	@Before
	public void startStandIn() throws Exception
	{
		// A new stub per test on a free port, so requests recorded by one test never show up in
		// another.
		stub = new PushServerStub(0, Paths.get("stubs/data"));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(stub.port()));
	}

	@After
	public void stopStandIn()
	{
		stub.stop();
	}

	private static String componentOf(Intent intent)
	{
		return intent.getComponent().getClassName();
	}

	/**
	 * Waits up to 10 seconds for the task thread to sleep or end, and returns it either way, so
	 * callers must check its state themselves.
	 */
	private static Thread sleepingTask(ServiceController<PSService> controller) throws InterruptedException
	{
		Thread task = controller.get().PSServiceTask;
		long end = System.currentTimeMillis() + 10000;
		while (task.isAlive() && task.getState() != Thread.State.TIMED_WAITING && System.currentTimeMillis() < end) Thread.sleep(10);
		return task;
	}

	@Test
	public void startStoresRunTimeArmsWatchdogAndDestroyEndsLoop() throws Exception
	{
		ServiceController<PSService> controller = Robolectric.buildService(PSService.class).create().startCommand(0, 1);
		Thread task = sleepingTask(controller);

		assertNotEquals("", PSInit.GetLastRunTime(app));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// The alarm must be 45 minutes ahead, with 10 seconds of tolerance.
		assertEquals(System.currentTimeMillis() + 45 * 60 * 1000, alarm.triggerAtTime, 10000);
		// The ping must be the first broadcast the start sends.
		Intent ping = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals(OWN, ping.getAction());
		assertEquals(0, ping.getIntExtra("pushid", -1));

		controller.startCommand(0, 2); // the watchdog's start on a running service leaves its thread alone
		controller.destroy();
		task.interrupt(); // cuts the 3 minute sleep short
		task.join(10000);
		assertFalse(task.isAlive());
	}

	@Test
	public void getPSDataPostsInstalledGamesAndSendsGroupAdToInstalledMember()
	{
		PSService service = Robolectric.buildService(PSService.class).create().get();
		String server = PSInit.GetPSUrl(app);
		// Calls getPSData directly on the test thread, with no start command and no task thread.
		service.getPSData("UTF-8", server + "psgetdata.php?psaid=a1&pslocale=en&hash=0", server, "en");
		shadowOf(Looper.getMainLooper()).idle();

		// The stub data must yield three posted notifications. The expanded text of 101 joins
		// title and description with line breaks, and 103 must not be posted.
		assertEquals(3, notifications.size());
		assertEquals("Islands update\nTen new levels.\nThree new bosses.",
				notifications.getNotification(101).extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		assertNull(notifications.getNotification(103));
		// The group ad must be the third broadcast, aimed at this package's own action with pushid
		// 104.
		Intent groupAd = shadowOf(app).getBroadcastIntents().get(2);
		assertEquals(OWN, groupAd.getAction());
		assertEquals(104, groupAd.getIntExtra("pushid", 0));
		assertEquals("com.velvelia.pushservice", groupAd.getStringExtra("gamepackage"));
		assertEquals("Puzzle Path", groupAd.getStringExtra("newstitle")); // a news reply of one line
	}

	@Test
	public void statisticHitReachesCollector() throws Exception
	{
		// Example: pushid 7 becomes ea "ShowNotification: 7", u42 becomes el, UA-1 becomes tid and
		// c9 becomes cid. poll waits up to 20 seconds for the stub to record the hit.
		PSService.PSSendStatistic(app, "u42", "", 7, "UA-1", "c9");
		assertEquals("http://www.google-analytics.com/collect?v=1&tid=UA-1&cid=c9&t=event&ec=PSService"
				+ "&ea=ShowNotification: 7&el=u42&ul=" + Locale.getDefault().getLanguage()
				+ "&an=com.velvelia.pushservice&aid=com.velvelia.pushservice&qt=2500&z=185",
				stub.requests.poll(20, TimeUnit.SECONDS));
	}

	@Test
	public void watchdogAlarmStartsServiceCancelsAndStopsStaleService() throws Exception
	{
		PSInit.SetLastRunTime(app, PSInit.currentdatetime(app));
		// With a fresh run time, a watchdog armed for 60 seconds must start the service when its
		// alarm fires, and must not stop it.
		PSService.PSRunApp(app, true, 60000);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(System.currentTimeMillis() + 60000, alarm.triggerAtTime, 10000);
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PSService.class.getName(), componentOf(shadowOf(app).getNextStartedService()));
		assertNull(shadowOf(app).getNextStoppedService());

		// false must cancel the armed alarm.
		PSService.PSRunApp(app, false, 0);
		assertNull(alarms.peekNextScheduledAlarm());

		// An old run time makes the next PSRunApp(false) stop the service.
		PSInit.SetLastRunTime(app, "2026-01-01 00:00:00");
		PSService.PSRunApp(app, false, 0);
		assertEquals(PSService.class.getName(), componentOf(shadowOf(app).getNextStoppedService()));
		// A new start after the stop must again reach the sleeping poll loop.
		ServiceController<PSService> later = Robolectric.buildService(PSService.class).create().startCommand(0, 1);
		Thread task = sleepingTask(later); // a later start polls again
		assertEquals(Thread.State.TIMED_WAITING, task.getState());
		later.destroy();
		task.interrupt();
		task.join(10000);
	}
}
