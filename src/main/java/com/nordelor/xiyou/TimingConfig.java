/*
 * Mutable holder for one push message; ReadXml fills it from a Notification element's id
 * attribute, title and content.
 */
package com.nordelor.xiyou;

/**
 * 一条推送消息：timeId 小于 25 为整点时间，25 及以上为不定时消息
 */
public class TimingConfig {
	/**
	 * Stays 0, which counts as an hour id, until a setter runs.
	 */
	private int timeId;
	private String title;
	private String content;

	public int getTimeId() {
		return timeId;
	}

	public void setTimeId(int timeId) {
		this.timeId = timeId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
