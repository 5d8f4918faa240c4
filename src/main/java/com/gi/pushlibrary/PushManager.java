package com.gi.pushlibrary;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.gi.common.push.exception.PushRegistrationException;
import com.gi.core.network.exception.RequestException;
import com.gi.pushlibrary.model.PushConfig;
import com.gi.pushlibrary.model.PushNotification;

/**
 * Registers the device for C2DM push messages. The push server is not rebuilt: the registration id,
 * which is also the id that the server's Check messages carry, and the confirmed checks are kept on
 * the device in the "push_preferences" preferences.
 */
public class PushManager {
	public static final String REGISTER_ACTION = "com.google.android.c2dm.intent.REGISTER";
	private static final String PREFERENCES = "push_preferences";
	private static PushManager instance;

	private PushConfig config;
	private String appId;
	private String appSecret;
	private String senderId;

	public static PushManager getInstance() {
		if (instance == null) {
			instance = new PushManager();
		}
		return instance;
	}

	public void init(Context context, PushConfig config, String appId, String appSecret, String senderId, boolean enabled)
			throws PushRegistrationException {
		if (senderId == null || senderId.length() == 0) {
			throw new PushRegistrationException("No sender id");
		}
		this.config = config;
		this.appId = appId;
		this.appSecret = appSecret;
		this.senderId = enabled ? senderId : null;
	}

	public boolean isRegistered(Context context) {
		return preferences(context).getString("registration_id", null) != null;
	}

	/**
	 * Asks the C2DM service for a registration id; it answers with a REGISTRATION intent.
	 */
	public void register(Context context) {
		if (senderId == null) {
			return;
		}
		Intent intent = new Intent(REGISTER_ACTION);
		intent.setPackage("com.google.android.gsf");
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		intent.putExtra("sender", senderId);
		context.startService(intent);
	}

	public void registerDevice(Context context, String registrationId) throws RequestException {
		if (registrationId == null || registrationId.length() == 0) {
			throw new RequestException("No registration id for " + appId);
		}
		preferences(context).edit().putString("registration_id", registrationId).commit();
	}

	public void unregisterDevice(Context context) {
		preferences(context).edit().remove("registration_id").commit();
	}

	public PushConfig getConfig(Context context) {
		if (config == null) {
			config = new PushConfig(new PushNotification(context));
		}
		config.setCheckId(preferences(context).getString("registration_id", null));
		return config;
	}

	public void confirmCheck(Context context) {
		SharedPreferences preferences = preferences(context);
		preferences.edit().putInt("confirmed_checks", preferences.getInt("confirmed_checks", 0) + 1).commit();
	}

	private SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
