// Stand-in for the maker's libraryutility (not served): integers kept in SharedPreferences.
package com.gi.libraryutility.storage.preferences;

import android.content.Context;

public class PreferencesHelper {
	public static void saveInt(Context context, String fileName, String key, int value) {
		context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit().putInt(key, value).commit();
	}

	public static int loadInt(Context context, String fileName, String key) {
		return context.getSharedPreferences(fileName, Context.MODE_PRIVATE).getInt(key, 0);
	}
}
