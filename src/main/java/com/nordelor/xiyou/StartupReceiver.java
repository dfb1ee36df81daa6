/*
 * Broadcast receiver that starts the notification service through NotificationBase, passing 60 and
 * the service class, unless a running service already has that class name.
 */
package com.nordelor.xiyou;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class StartupReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service rather than a limited number.
		List<ActivityManager.RunningServiceInfo> mServiceList = am.getRunningServices(Integer.MAX_VALUE);

		if (!ServiceIsStart(mServiceList, NotificationService.ACTION)) {
			System.out.println("启动推送服务...");
			NotificationBase.startNotificationService(context, 60, NotificationService.class, NotificationService.ACTION);
		} else {
			System.out.println("服务运行中...");
		}	
	}

	private boolean ServiceIsStart(List<ActivityManager.RunningServiceInfo> mServiceList, String className) {
		for (int i = 0; i < mServiceList.size(); i++) {
			// The ACTION string equals NotificationService's fully qualified class name, so it
			// matches the running service's class name.
			if (className.equals(mServiceList.get(i).service.getClassName()) == true) {
				return true;
			}
		}
			return false;
	}	
	
}
