package com.gi.talkingfelix.push;

import android.content.Context;

import com.gi.playinglibrary.core.notification.NotificationFactory;
import com.gi.pushlibrary.model.PushNotification;
import com.gi.talkingfelix.R;

/**
 * This app's push settings and the notification shown when a message brings no text of its own.
 */
public class PushConfiguration extends NotificationFactory {

	public String getSenderId() {
		return "talkingfelix.push@example.com";
	}

	public String getAppKey() {
		return "felix-push-app-key";
	}

	public PushNotification createDefaultNotification(Context context) {
		return buildNotification(context);
	}

	@Override
	protected String getTitle() {
		return "Talking Felix";
	}

	@Override
	protected String getText() {
		return "";
	}

	@Override
	protected int getTitleResId() {
		return R.string.app_name;
	}
}
