// Stand-in for the maker's androidutilities library (not served): writes to the Android log.
package com.gi.androidutilities.utils.log;

import android.util.Log;

public class Logger {
	public static void info(String tag, String section, String message) {
		Log.i(tag, section + ": " + message);
	}

	public static void debug(String tag, String section, String message) {
		Log.d(tag, section + ": " + message);
	}

	public static void debug(String tag, String message) {
		Log.d(tag, String.valueOf(message));
	}

	public static void error(String tag, String message) {
		Log.e(tag, String.valueOf(message));
	}

	public static void log(String tag, String message) {
		Log.v(tag, message);
	}
}
