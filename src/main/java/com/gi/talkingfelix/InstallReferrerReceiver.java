package com.gi.talkingfelix;

import com.gi.playinglibrary.ads.PlayingBaseBroadcastReceiverReferrer;

/**
 * Logs the store's install referrer to this app's Flurry account.
 */
public class InstallReferrerReceiver extends PlayingBaseBroadcastReceiverReferrer {
	@Override
	protected String getFlurryApiKey() {
		return "YOUR_FLURRY_API_KEY";
	}
}
