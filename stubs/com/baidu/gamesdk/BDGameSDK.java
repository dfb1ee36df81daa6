// 百度游戏 SDK（登录、支付平台）的替身：没有可用的包，这里只让应用的启动能运行，不做登录和支付。
package com.baidu.gamesdk;

import android.app.Application;

/**
 * initApplication only prints the passed application's class name to standard output.
 */
public class BDGameSDK {

	public static void initApplication(Application application) {
		System.out.println("百度SDK初始化（替身）：" + application.getClass().getName());
	}
}
