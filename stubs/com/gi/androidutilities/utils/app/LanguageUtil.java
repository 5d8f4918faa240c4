// Stand-in for the maker's androidutilities library (not served): the app's version name from its
// manifest and the device language.
package com.gi.androidutilities.utils.app;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Locale;

public class LanguageUtil {
	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}
}
