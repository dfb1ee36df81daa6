// 游戏主界面的替身：真正的界面由游戏引擎绘制，这里不重建，只让点击通知能打开它。
package com.nordelor.xiyou;

import android.app.Activity;

/**
 * Empty Activity: starting it only runs the default Activity lifecycle.
 */
public class xyppp extends Activity {
}
