package com.gi.playinglibrary.core.friendcollection;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.util.ArrayList;

/**
 * A package installed on the device, as the PackageManager lists it.
 */
public class InstalledApp {
	public String packageName;

	public InstalledApp(String packageName) {
		this.packageName = packageName;
	}

	/**
	 * System packages are left out unless includeSystem is true.
	 */
	public static ArrayList<InstalledApp> listInstalled(Context context, boolean includeSystem) {
		ArrayList<InstalledApp> apps = new ArrayList<InstalledApp>();
		for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
			boolean system = info.applicationInfo != null && (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
			if (includeSystem || !system) {
				apps.add(new InstalledApp(info.packageName));
			}
		}
		return apps;
	}
}
