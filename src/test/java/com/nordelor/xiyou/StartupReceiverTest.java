/*
 * Checks the app wiring from the manifest: the application class, the single BOOT_COMPLETED
 * receiver, and the alarm it leaves for NotificationService unless that service is already listed
 * as running.
 */
package com.nordelor.xiyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.nordelor.sdk.XYApplication;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class StartupReceiverTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));

	@Test
	public void appStartsAsXYApplication() {
		// Robolectric builds the application class named in the manifest, so this checks that
		// entry.
		assertTrue(app instanceof XYApplication);
	}

	/** 开机：清单登记的接收器安排每 60 秒启动一次推送服务，闹钟触发后服务运行检查 */
	@Test
	public void bootSchedulesTheServiceEveryMinute() throws Exception {
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(boot, 0);
		assertEquals(1, receivers.size());
		// The receiver is created from its manifest class name, so the test follows whatever
		// receiver is registered there.
		BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).getDeclaredConstructor().newInstance();
		receiver.onReceive(app, boot);

		// Exactly one alarm must exist after one boot broadcast.
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(60 * 1000, alarm.getIntervalMs());
		// Firing sends the alarm's PendingIntent, which is expected to start the service rather
		// than broadcast.
		alarms.fireAlarm(alarm);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(new ComponentName(app, NotificationService.class), started.getComponent());
		assertEquals(NotificationService.ACTION, started.getAction());
		// The started intent both builds the service and goes to onStartCommand, through the
		// shared helper that waits for the check to finish.
		NotificationServiceTest.start(Robolectric.buildService(NotificationService.class, started).create().get(), started);
	}

	@Test
	public void bootSchedulesNothingWhileTheServiceRuns() {
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, NotificationService.class);
		// The shadow lists NotificationService as running, which the receiver is expected to see
		// so it schedules nothing.
		shadowOf((ActivityManager) app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
		new StartupReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}
}
