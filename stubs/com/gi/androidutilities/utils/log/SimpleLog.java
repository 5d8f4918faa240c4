// Stand-in for the maker's androidutilities library (not served): writes to the Android log.
package com.gi.androidutilities.utils.log;

import android.util.Log;

public class SimpleLog {
	public static void i(String tag, String message) {
		Log.i(tag, message);
	}
}
