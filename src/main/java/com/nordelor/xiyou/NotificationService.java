/*
 * Service whose every start command launches a one-shot worker thread that posts hour-scheduled
 * local notifications from the Notification.xml asset. The thread posts only while the game
 * package is not the top task. It posts at most one message: the one whose hour id matches the
 * current hour, during minute 0. After a post it prunes every message whose hour has passed. The
 * timing list lives in a field shared across runs, so it is re-read from the asset only once
 * pruning has emptied it. Helper methods read a per-user switch and recovery timestamps from the
 * game's shared preferences, keyed by the stored user id.
 */
package com.nordelor.xiyou;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.Looper;

import com.nordelor.xiyou.baidu.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class NotificationService extends Service {
	public static final String ACTION = "com.nordelor.xiyou.NotificationService";
	private static final String packageName = "com.nordelor.xiyou";   // 游戏包名
	private Intent messageIntent = null;                          // 点击通知打开的界面

	private PendingIntent messagePendingIntent = null;
	
	private Notification messageNotification = null;
	private NotificationManager messageNotificationManager = null;
	
	private NotificationThread notificationThread = null;

	/**
	 * Messages with ids below 25, meaning hours of the day; filled by getMessage(1) and emptied by
	 * delTimingMesage.
	 */
	private List<TimingConfig> timingMessageList = null;          // 定时推送消息
	private List<TimingConfig> untimeMessageList = null;   	      //不定时推送消息
	
	Context appContext = null;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		
		// One Notification object is reused for every post, and its text and time fields are
		// overwritten each time.
		messageNotification = new Notification(R.drawable.icon, "", System.currentTimeMillis());
		// 默认提示音
		messageNotification.defaults |= Notification.DEFAULT_SOUND;
			
		// 点击后自动清除
		messageNotification.flags |= Notification.FLAG_AUTO_CANCEL;
			
		// 获取系统的通知管理器
		messageNotificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		messageIntent = new Intent(this, xyppp.class);
		messagePendingIntent = PendingIntent.getActivity(this, 0, messageIntent, 0);
		
		// getMessage and the preference helpers dereference appContext, so onCreate must run
		// before any of them.
		appContext = this.getApplicationContext();
		
		super.onCreate();
		
		System.out.println();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {		
		// 线程
		notificationThread = new NotificationThread();
		// Each start command creates a fresh thread. START_STICKY asks the system to recreate the
		// service if it is killed.
		notificationThread.start();	
		super.onStartCommand(intent, flags, startId);
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	
	public void initNotification() {
	
	}
	
	
	class NotificationThread extends Thread {
		@Override
		public void run() {
			// The thread's looper is prepared here and quit before it loops at the end, so the
			// thread ends after the check.
			Looper.prepare();
			
			// 更新推送消息
			System.out.println("现在时间：" + Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
			// The list is reloaded only when it is null or empty, so pruned hours come back only
			// after every hour has been removed.
			if(timingMessageList == null || timingMessageList.isEmpty()) 
				timingMessageList = getMessage(1);
			
			boolean appRunning = false;
			ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);  
			// getRunningTasks(1) yields at most the top task, so appRunning is true only when the
			// game's activity is in front.
			List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);  		
			if(!tasks.isEmpty()) {
				ComponentName topActivity = tasks.get(0).topActivity;
				if(topActivity.getPackageName().equals(packageName)) {
					appRunning = true;
					System.out.println("游戏运行中...");
				}
				else
					System.out.println("游戏在后台...");
			}
			
			if(!appRunning) {
				List<TimingConfig> tempLst = new ArrayList<TimingConfig>();
				// getTimingMessage returns one message or null, so a run posts at most one
				// notification.
				TimingConfig cf = getTimingMessage();
				if(cf != null)
					tempLst.add(cf);
				
				System.out.println("等待推送的定时消息数量：" + timingMessageList.size());
				System.out.println("本次推送的消息数量：" + tempLst.size());
				if(!tempLst.isEmpty()) {
					// 通知的时间
					messageNotification.when = System.currentTimeMillis();
					for(int i = 0; i < tempLst.size(); i++) {
						// 通知栏滚动字幕
						messageNotification.tickerText = tempLst.get(i).getContent();
						messageNotification.setLatestEventInfo(NotificationService.this, tempLst.get(i).getTitle(), tempLst.get(i).getContent(), messagePendingIntent);
						// Math.random()*8999+1000 truncates to an id from 1000 to 9998, so
						// successive posts usually get different ids and do not replace each
						// other.
						messageNotificationManager.notify((int) (Math.random() * 8999 + 1000), messageNotification);
					}
					
					// 删除定时消息
					delTimingMesage();
					tempLst.clear();
					System.out.println("剩余的定时消息数量：" + timingMessageList.size());
				}
			}
			System.out.println("**********************************");
			Looper.myLooper().quit();
			Looper.loop();
		}
	}

	
	/**
	 * 读取本地消息
	 * @param MsgType 1：定时消息，2：不定时消息
	 * @return 消息列表
	 */
	public List<TimingConfig> getMessage(int MsgType) {
		// Type 1 keeps ids below 25 and type 2 keeps ids of 25 and up: id 9 goes to type 1, id 26
		// to type 2. Any other type, or a missing or unparsable asset, returns an empty list.
		InputStream inputStream = null;
		List<TimingConfig> messageLst = new ArrayList<TimingConfig>();
		
		try {
			inputStream = appContext.getResources().getAssets().open("Notification.xml");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (inputStream != null) {
			try {
				List<TimingConfig> lst = ReadXml.getNotification(inputStream);
				for (TimingConfig cf : lst) {	
					if(MsgType == 1) {
						if (cf.getTimeId() < 25)
							messageLst.add(cf);
					}
					else if(MsgType == 2) {
						if (cf.getTimeId() >= 25)
							messageLst.add(cf);					
					}
				}
				inputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return messageLst;
	}
	
	/**
	 * 获取本地推送开关状态
	 * @param hour
	 */
	public boolean getSwitchState(int hour) {
		// The user id is read from the game's preferences file under USER_ID. Every per-user key
		// is that id plus a suffix.
		SharedPreferences settings = appContext.getSharedPreferences("Cocos2dxPrefsFile", MODE_PRIVATE);
		String user_id = settings.getString("USER_ID", null);
		if(user_id != null)
			System.out.println("玩家ID:" + user_id);
		else 
			System.out.println("user_id:null");
		
		// Defaults to true, so a missing user id or a missing switch key allows notifications.
		boolean bSwitch = true;
		if (user_id != null) {
			bSwitch=settings.getBoolean(user_id + "_SWITCH_VALUES4", true);
			System.out.println("本地推送开关状态：" + bSwitch);
		}
		
		return bSwitch;
	}

	
	public List<Integer> checkRecoverState() {
		SharedPreferences settings = appContext.getSharedPreferences("Cocos2dxPrefsFile", MODE_PRIVATE);
		String user_id = settings.getString("USER_ID", null);
		
		// 获取设置项的状态值
		boolean s5=settings.getBoolean(user_id + "_SWITCH_VALUES5", true);
		boolean s6=settings.getBoolean(user_id + "_SWITCH_VALUES6", true);
		boolean s7=settings.getBoolean(user_id + "_SWITCH_VALUES7", true);		
		
		List<Integer> lst = new ArrayList<Integer>();
		if (user_id != null) {
			// Stored times are epoch seconds saved as strings, and a non-numeric value makes
			// Integer.valueOf throw. An id is added once more than 60 seconds have passed, the
			// time is nonzero and its switch is on. For example, stored 1000 and now 1061 adds 25.
			long Time = System.currentTimeMillis() / 1000;
			int act_recover_time = Integer.valueOf(settings.getString(user_id + "_ATTACK_RECOVER_TIME", "0")); 
			int skill_recover_time = Integer.valueOf(settings.getString(user_id + "_SKILL_RECOVER_TIME", "0"));
			int weapon_output_time = Integer.valueOf(settings.getString(user_id + "_WEAPON_OUTPUT_TIME", "0"));
			
			if(Time > act_recover_time + 60 && act_recover_time != 0 && s5) 
				lst.add(25);
			if(Time > skill_recover_time + 60 && skill_recover_time != 0 && s6)
				lst.add(26);
			if(Time > weapon_output_time + 60 && weapon_output_time != 0 && s7) 
				lst.add(27);
		}
		
		return lst;
	}
	
	
	public void setUntimeMsgNormalTime(int time) {
		SharedPreferences settings = appContext.getSharedPreferences("Cocos2dxPrefsFile", MODE_PRIVATE);
		SharedPreferences.Editor editor=settings.edit();
		String id = settings.getString("USER_ID", null);
		if(id != null) {
			// 将对应的记录时间重置为0
			if(time == 25) {
				editor.putString(id + "_ATTACK_RECOVER_TIME", "0");
				editor.commit();
			}
			else if(time == 26) {
				editor.putString(id + "_SKILL_RECOVER_TIME", "0");
				editor.commit();
			}
			else if(time == 27) {
				editor.putString(id + "_WEAPON_OUTPUT_TIME", "0");
				editor.commit();
			}
		}
	}
	
	/**
	 * 删除已到时间的定时通知
	 */
	public void delTimingMesage() {
		int time = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		if (!timingMessageList.isEmpty()) {
			Iterator<TimingConfig> iter = timingMessageList.iterator();
			while (iter.hasNext()) {
				TimingConfig cf = iter.next();
				// Removes every hour up to and including the current one, posted or not. At hour
				// 20, ids 12 and 20 are removed and 21 is kept.
				if(cf.getTimeId() <= time) 	
					iter.remove();
			}
		}
	}
	
	
	/**
	 * 获取定时推送消息
	 * @return 定时推送信息
	 */
	public TimingConfig getTimingMessage() {
		Calendar c = Calendar.getInstance();
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);

		// Requires timingMessageList to be non-null. run assigns it before calling this method.
		if(!timingMessageList.isEmpty()) {
			boolean bSwitch = getSwitchState(hour);
			for (TimingConfig cf : timingMessageList) {
				// 整点时间的误差：1分钟
				if (cf.getTimeId() == hour && bSwitch && minute < 1) {
					return cf;
				}
			}
		}
		return null;
	}


}
