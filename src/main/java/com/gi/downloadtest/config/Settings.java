/*
 * Holds app-wide configuration; PREFS_MODE is the mode DownloadService uses when opening shared
 * preferences.
 */
package com.gi.downloadtest.config;

import android.content.Context;

public class Settings {
	//Prefs
	public static int PREFS_MODE = Context.MODE_PRIVATE;
}
