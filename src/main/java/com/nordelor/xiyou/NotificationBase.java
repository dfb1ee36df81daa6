/*
 * Registers the service class with AlarmManager so the system keeps starting it on a fixed
 * wall-clock period, with the action set on the intent so the service can tell these starts apart.
 */
package com.nordelor.xiyou;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class NotificationBase {

	/**
	 * 定时启动推送服务：立即一次，之后每 seconds 秒一次
	 */
	public static void startNotificationService(Context context, int seconds, Class<?> cls, String action) {
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, cls);
		intent.setAction(action);
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);
		// The long multiply keeps large periods from overflowing int; RTC alarms do not wake a
		// sleeping device.
		manager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), seconds * 1000L, pendingIntent);
	}
}
