package com.gi.pushlibrary.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes the C2DM REGISTRATION and RECEIVE broadcasts and hands each intent on to the
 * {@link C2DMReceiver} service, which handles it off the main thread.
 */
public class C2DMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(intent).setClass(context, C2DMReceiver.class));
	}
}
