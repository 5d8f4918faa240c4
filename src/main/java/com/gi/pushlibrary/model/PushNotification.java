package com.gi.pushlibrary.model;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * What a push message shows and where a tap on it leads. A new notification has the app's icon and
 * name, opens the app's launcher activity (Start_class) and has an empty check id.
 */
public class PushNotification {

	public enum Type {
		Notification, Check
	}

	public enum IntentType {
		Start_class, View_link
	}

	private Type type = Type.Notification;
	private IntentType intentType = IntentType.Start_class;
	private String iconName;
	private String title;
	private String text;
	private String localizedTitle;
	private String payload;
	private String url;
	private String className;
	private String checkId = "";
	private boolean checkAlive;
	private boolean defaultNotification;

	public PushNotification(Context context) {
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		ComponentName component = launcher != null ? launcher.getComponent() : null;
		if (component != null) {
			className = component.getClassName();
		}
		iconName = context.getResources().getResourceEntryName(context.getApplicationInfo().icon);
		title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	/**
	 * An unknown name leaves the type unchanged.
	 */
	public void setType(String name) {
		for (Type value : Type.values()) {
			if (value.name().equalsIgnoreCase(name)) {
				type = value;
			}
		}
	}

	public IntentType getIntentType() {
		return intentType;
	}

	public void setAction(IntentType intentType) {
		this.intentType = intentType;
	}

	/**
	 * A missing or unknown name leaves the message without a target.
	 */
	public void setIntentType(String name) {
		intentType = null;
		for (IntentType value : IntentType.values()) {
			if (value.name().equalsIgnoreCase(name)) {
				intentType = value;
			}
		}
	}

	public String getIconName() {
		return iconName;
	}

	public void setIconName(String iconName) {
		this.iconName = iconName;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setLocalizedTitle(String localizedTitle) {
		this.localizedTitle = localizedTitle;
	}

	public String getPayload() {
		return payload;
	}

	public void setPayload(String payload) {
		this.payload = payload;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getClassName() {
		return className;
	}

	public String getCheckId() {
		return checkId;
	}

	public void setCheckId(String checkId) {
		this.checkId = checkId;
	}

	public boolean isCheckAlive() {
		return checkAlive;
	}

	public void setCheckAlive(String checkAlive) {
		this.checkAlive = Boolean.parseBoolean(checkAlive);
	}

	public boolean isDefaultNotification() {
		return defaultNotification;
	}

	public void setDefaultNotification(String defaultNotification) {
		this.defaultNotification = Boolean.parseBoolean(defaultNotification);
	}
}
