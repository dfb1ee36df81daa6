/*
 * Robolectric tests that drive NotificationService with a faked local time, preferences and system
 * managers, then check what it posts. The static start helper calls onStartCommand and waits on
 * the console for the service thread's end-of-check marker, so the assertions run after the check;
 * StartupReceiverTest reuses it. setClock shifts the default time zone rather than the clock, and
 * restoreZone undoes that after each test. Preference keys are prefixed by the USER_ID value, here
 * u1_.
 */
package com.nordelor.xiyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
	private static final int DAY = 24 * 3600 * 1000;
	/**
	 * Captured when the test object is built, before any setClock call, so restoreZone can put it
	 * back.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	private NotificationService service;
	private SharedPreferences prefs;
	private ShadowNotificationManager posted;

	@Before
	public void setUp() {
		service = Robolectric.setupService(NotificationService.class);
		// The tests put the user id, switches and timers that the service checks into this
		// preferences file.
		prefs = service.getSharedPreferences("Cocos2dxPrefsFile", Service.MODE_PRIVATE);
		posted = shadowOf((NotificationManager) service.getSystemService(NotificationManager.class));
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	/** 启动服务，等它的线程打印完本次检查（最多 5 秒） */
	static int start(NotificationService service, Intent intent) throws Exception {
		PrintStream console = System.out;
		ByteArrayOutputStream lines = new ByteArrayOutputStream();
		// Each byte goes both to the real console and into the buffer that the wait loop searches.
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				write(new byte[] {(byte) b}, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) {
				console.write(b, off, len);
				lines.write(b, off, len);
			}
		}, true, StandardCharsets.UTF_8));
		try {
			int result = service.onStartCommand(intent, 0, 1);
			// Polls every 50 ms up to 100 times, about 5 s; if the marker never appears, it
			// returns anyway and the assertions decide.
			for (int i = 0; i < 100 && !lines.toString().contains("*****"); i++)
				Thread.sleep(50);
			return result;
		} finally {
			System.setOut(console);
		}
	}

	private int start() throws Exception {
		return start(service, new Intent(service, NotificationService.class).setAction(NotificationService.ACTION));
	}

	/** 把默认时区拨到本地时间为 hour:minute:05 */
	private static void setClock(int hour, int minute) {
		// Epoch milliseconds do not depend on the zone, so this is the UTC time of day.
		long now = Calendar.getInstance().getTimeInMillis() % DAY;
		// This is the offset that turns now into the target. For example, now 23:00:00 UTC with a
		// target of 12:00:05 gives -39,595,000, and floorMod makes that 46,805,000.
		long offset = Math.floorMod(hour * 3600000L + minute * 60000L + 5000 - now, (long) DAY);
		// An offset above half a day is taken as negative, so 46,805,000 becomes -39,595,000 and
		// 23:00:00 UTC reads 12:00:05; the extra 5 s keeps the test inside the minute.
		TimeZone.setDefault(new SimpleTimeZone((int) (offset > DAY / 2 ? offset - DAY : offset), "test"));
	}

	@Test
	public void postsTheHoursMessage() throws Exception {
		setClock(12, 0);
		assertEquals(Service.START_STICKY, start());
		assertEquals(1, posted.size());
		Notification n = posted.getAllNotifications().get(0);
		assertEquals("午间体力已发放，赶快上线领取吧！", n.tickerText.toString());
		assertEquals("午间活动", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("午间体力已发放，赶快上线领取吧！", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(Notification.DEFAULT_SOUND, n.defaults & Notification.DEFAULT_SOUND);
		assertEquals(Notification.FLAG_AUTO_CANCEL, n.flags & Notification.FLAG_AUTO_CANCEL);
		assertNull(service.getTimingMessage());
		// 检查完后线程结束，不会每次启动多留一个
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof NotificationService.NotificationThread) {
				t.join(5000);
				assertFalse(t.isAlive());
			}
	}

	@Test
	public void postsNothingWhenGameInFrontSwitchOffOrPastFirstMinute() throws Exception {
		setClock(12, 0);
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(service, xyppp.class);
		ShadowActivityManager activities = shadowOf((ActivityManager) service.getSystemService(ActivityManager.class));
		activities.setTasks(Collections.singletonList(task));
		start();
		assertEquals(0, posted.size());

		activities.setTasks(Collections.emptyList());
		// With switch 4 off for user u1, the noon message is expected not to post; posted.size()
		// is cumulative across steps.
		prefs.edit().putString("USER_ID", "u1").putBoolean("u1_SWITCH_VALUES4", false).commit();
		start();
		assertEquals(0, posted.size());

		prefs.edit().clear().commit();
		// 12:01:05 is past the hour's first minute, so nothing should post.
		setClock(12, 1);
		start();
		assertEquals(0, posted.size());
	}

	@Test
	public void tappingTheNotificationOpensTheGame() throws Exception {
		setClock(9, 0);
		start();
		PendingIntent tap = posted.getAllNotifications().get(0).contentIntent;
		assertTrue(shadowOf(tap).isActivityIntent());
		tap.send();
		Intent opened = shadowOf(service.getApplication()).getNextStartedActivity();
		assertEquals(new ComponentName(service, xyppp.class), opened.getComponent());
		Robolectric.buildActivity(xyppp.class, opened).setup();
	}

	@Test
	public void readsMessagesInOrderAndSplitsThemAt25() throws Exception {
		String xml = "<list><Notification id=\"3\"><title>甲</title><content>一</content></Notification>"
				+ "<Notification id=\"30\"><title>乙</title><content>二</content></Notification></list>";
		List<TimingConfig> read = ReadXml.getNotification(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		assertEquals(List.of("3甲一", "30乙二"), read.stream().map(c -> c.getTimeId() + c.getTitle() + c.getContent()).toList());

		// Kind 1 yields the ids under 25 and kind 2 those from 25 up, in the order shown.
		assertEquals(List.of(9, 12, 18, 21), service.getMessage(1).stream().map(TimingConfig::getTimeId).toList());
		assertEquals(List.of(25, 26, 27), service.getMessage(2).stream().map(TimingConfig::getTimeId).toList());
	}

	/**
	 * Stores all three recover times for user u1 as decimal strings of epoch seconds.
	 */
	private void setTimers(long attack, long skill, long weapon) {
		prefs.edit().putString("USER_ID", "u1").putString("u1_ATTACK_RECOVER_TIME", "" + attack)
				.putString("u1_SKILL_RECOVER_TIME", "" + skill).putString("u1_WEAPON_OUTPUT_TIME", "" + weapon).commit();
	}

	@Test
	public void reportsTimersOlderThanAMinuteWithTheirSwitchOn() {
		long now = System.currentTimeMillis() / 1000;
		setTimers(now - 61, now - 61, now - 61);
		assertEquals(List.of(25, 26, 27), service.checkRecoverState());

		// Attack is only 30 s old and skill is 0, so neither is expected to count, and with switch
		// 7 off the 61 s old weapon timer is expected not to be reported either.
		setTimers(now - 30, 0, now - 61);
		prefs.edit().putBoolean("u1_SWITCH_VALUES7", false).commit();
		assertEquals(List.of(), service.checkRecoverState());

		// Without USER_ID nothing is expected, even with switch 7 back on and the weapon timer
		// still old.
		prefs.edit().putBoolean("u1_SWITCH_VALUES7", true).remove("USER_ID").commit();
		assertEquals(List.of(), service.checkRecoverState());
	}

	@Test
	public void resetsOnlyTheNamedTimer() {
		long old = System.currentTimeMillis() / 1000 - 61;
		setTimers(old, old, old);
		service.setUntimeMsgNormalTime(28);
		assertEquals(List.of(25, 26, 27), service.checkRecoverState());
		// Resetting 26 drops only 26, leaving 25 and 27 reported.
		service.setUntimeMsgNormalTime(26);
		assertEquals(List.of(25, 27), service.checkRecoverState());
		service.setUntimeMsgNormalTime(25);
		service.setUntimeMsgNormalTime(27);
		assertEquals(List.of(), service.checkRecoverState());
	}
}
