package com.gi.pushlibrary.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Turns the C2DM intents into callbacks: REGISTRATION gives onRegistered, onUnregistered or
 * onError, and RECEIVE gives onMessage.
 */
public abstract class C2DMBaseReceiver extends IntentService {
	public static final String REGISTRATION_ACTION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String RECEIVE_ACTION = "com.google.android.c2dm.intent.RECEIVE";

	public C2DMBaseReceiver(String name) {
		super(name);
	}

	public abstract void onRegistered(Context context, String registrationId);

	public abstract void onUnregistered(Context context);

	public abstract void onError(Context context, String error);

	protected abstract void onMessage(Context context, Intent intent);

	@Override
	protected void onHandleIntent(Intent intent) {
		if (REGISTRATION_ACTION.equals(intent.getAction())) {
			String error = intent.getStringExtra("error");
			if (error != null) {
				onError(this, error);
			} else if (intent.getStringExtra("unregistered") != null) {
				onUnregistered(this);
			} else {
				onRegistered(this, intent.getStringExtra("registration_id"));
			}
		} else if (RECEIVE_ACTION.equals(intent.getAction())) {
			onMessage(this, intent);
		}
	}
}
