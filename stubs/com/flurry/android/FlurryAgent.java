// Plain stand-in for the Flurry analytics SDK (no artifact is served): keeps the open session's
// key and the events logged, and sends nothing.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlurryAgent {
	private static String sessionKey;
	private static final List<String> events = new ArrayList<String>();
	private static final List<Map<String, String>> parameters = new ArrayList<Map<String, String>>();

	public static void onStartSession(Context context, String apiKey) {
		sessionKey = apiKey;
	}

	public static void onEndSession(Context context) {
		sessionKey = null;
	}

	public static void logEvent(String eventId, Map<String, String> eventParameters) {
		if (sessionKey != null) {
			events.add(eventId);
			parameters.add(eventParameters == null ? null : new HashMap<String, String>(eventParameters));
		}
	}

	public static String getSessionKey() {
		return sessionKey;
	}

	public static List<String> getEvents() {
		return events;
	}

	public static List<Map<String, String>> getParameters() {
		return parameters;
	}
}
