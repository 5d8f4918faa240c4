/*
 * Calls the subclass's onFocusChanged when focus is set to true, and again each time the screen
 * turns on while focused. The first focused call registers a screen-on receiver on the given
 * activity. unregisterReceiver drops that receiver, so a later focused call registers a new one.
 * Setting focus to false only clears the flag and leaves the receiver registered.
 */
package com.gi.playinglibrary.core.sound;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class ActivityFocusTracker {
	private boolean focused;
	protected BroadcastReceiver receiver;
	@Override
	public String toString() {
		return "ActivityFocus " + focused + " mReceiver " + receiver;
	}
	
	public void setFocused(boolean focus, Activity activity) {
		focused = focus;
		if (focused) {
			onFocusChanged();
			// Registering only while receiver is null keeps repeated focus calls from stacking
			// duplicate receivers on the activity.
			if (receiver == null)
				registerReceiver(activity);
		}
	}
	
	private void onScreenOn() {
		if (focused) {
			onFocusChanged();
		}
	}
	
	private void registerReceiver(Activity activity) {
		if (receiver == null) {
			receiver = new ScreenOnReceiver();
			IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			activity.registerReceiver(receiver, filter);
		}
	}
	protected abstract void onFocusChanged();

	private class ScreenOnReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
				onScreenOn();
		}
	}

	public void unregisterReceiver(Activity activity) {
		if (receiver != null) {
			try {
				activity.unregisterReceiver(receiver);
			} catch (IllegalArgumentException ex) {
				// Ignore unregistering exception
			}
			receiver = null;
		}
	}
}
