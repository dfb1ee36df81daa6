/*
 * Pull-parses a notification XML stream into TimingConfig objects. Each Notification element's
 * first attribute becomes the hour id, and its title and content child texts fill the object. The
 * object is appended to the list when the element closes.
 */
package com.nordelor.xiyou;

import android.util.Xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class ReadXml {

	public static List<TimingConfig> getNotification(InputStream xml) throws Exception {
		List<TimingConfig> lst = null;                 // 推送列表
		TimingConfig tiNot = null;
		// 获得pull解析器对象
		XmlPullParser pullParser = Xml.newPullParser();
		// 指定解析的文件和编码格式
		pullParser.setInput(xml, "UTF-8"); 

		int event = pullParser.getEventType();    // 得到第一个事件类型
		while(event != XmlPullParser.END_DOCUMENT) {   
			switch (event) {  
			case XmlPullParser.START_DOCUMENT:  
				// The list exists only after the START_DOCUMENT event, and it is what the method
				// returns.
				lst = new ArrayList<TimingConfig>();
				break;
			case XmlPullParser.START_TAG:  
				if("Notification".equals(pullParser.getName())) {  
					// The id is taken from the first attribute by position, not by name. A
					// non-integer value throws NumberFormatException out of the method.
					int id = Integer.valueOf(pullParser.getAttributeValue(0));
					tiNot = new TimingConfig();
					tiNot.setTimeId(id);
				}		
				// title and content must sit inside a Notification element, because tiNot is null
				// outside one.
				if("title".equals(pullParser.getName())) {
					tiNot.setTitle(pullParser.nextText());
				}
				if("content".equals(pullParser.getName())) {
					tiNot.setContent(pullParser.nextText());
				}
				break;	
			
			case XmlPullParser.END_TAG:  
				if("Notification".equals(pullParser.getName())) {
					lst.add(tiNot);
					tiNot = null;
				}
				break;  
			default:
				break;
			}

			// 用于获取下一个解析事件
			event = pullParser.next();   
		}

		return lst;   
	}

}
