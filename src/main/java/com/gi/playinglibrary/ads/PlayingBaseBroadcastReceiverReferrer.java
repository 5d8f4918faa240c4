/*
 * Install referrer receiver that logs the referrer data as a Flurry event, once the base class has
 * parsed it. A short Flurry session is opened and closed around the event.
 */
package com.gi.playinglibrary.ads;

import android.content.Context;
import android.content.Intent;

import com.flurry.android.FlurryAgent;
import com.gi.androidutilities.ads.BaseBroadcastReceiverReferrer;

public abstract class PlayingBaseBroadcastReceiverReferrer extends BaseBroadcastReceiverReferrer {

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);

		// referrerData is filled by super.onReceive. When it is null, no session is opened and
		// nothing is logged.
		if (referrerData != null) {
			// Invoke the Flurry SDK with your API key.
			FlurryAgent.onStartSession(context.getApplicationContext(), getFlurryApiKey());

			// The event is logged between session start and end, so it belongs to this session.
			FlurryAgent.logEvent("InstallReferrer", referrerData);

			// End the Flurry session
			FlurryAgent.onEndSession(context.getApplicationContext());
		}
	}

	protected abstract String getFlurryApiKey();
}
