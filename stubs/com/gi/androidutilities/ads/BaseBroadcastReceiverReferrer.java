// Stand-in for the maker's androidutilities library (not served): receives the install referrer
// broadcast and parses its "referrer" extra, a URL-encoded query string, into referrerData.
package com.gi.androidutilities.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseBroadcastReceiverReferrer extends BroadcastReceiver {
	protected Map<String, String> referrerData;

	@Override
	public void onReceive(Context context, Intent intent) {
		referrerData = null;
		String referrer = intent.getStringExtra("referrer");
		if (referrer == null || referrer.length() == 0) {
			return;
		}
		referrerData = new HashMap<String, String>();
		for (String pair : referrer.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				referrerData.put(Uri.decode(pair.substring(0, equals)), Uri.decode(pair.substring(equals + 1)));
			}
		}
	}
}
