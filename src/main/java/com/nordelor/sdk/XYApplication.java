/*
 * Initializes the Baidu game SDK once, when the app process creates its Application object.
 */
package com.nordelor.sdk;

import android.app.Application;

import com.baidu.gamesdk.BDGameSDK;

public class XYApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		
		// 百度SDK初始化
		BDGameSDK.initApplication(this);
	}
}
