package com.gi.pushlibrary.model;

/**
 * The app's push settings: the notification that incoming messages fill in, and the check id that a
 * Check message must carry to be confirmed.
 */
public class PushConfig {
	private PushNotification notification;
	private String checkId;

	public PushConfig(PushNotification notification) {
		this.notification = notification;
	}

	public PushNotification getNotification() {
		return notification;
	}

	public String getCheckId() {
		return checkId;
	}

	public void setCheckId(String checkId) {
		this.checkId = checkId;
	}
}
