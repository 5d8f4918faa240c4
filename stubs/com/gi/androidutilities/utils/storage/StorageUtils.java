// Stand-in for the maker's androidutilities library (not served): free space of the data storage.
package com.gi.androidutilities.utils.storage;

import android.os.Environment;

public class StorageUtils {
	public static long getAvailableBytes() {
		return Environment.getDataDirectory().getUsableSpace();
	}

	/**
	 * Divides by 1024 once per unit: 0 gives bytes, 1 kilobytes, 2 megabytes.
	 */
	public static long convertBytes(long bytes, int unit) {
		for (int i = 0; i < unit; i++) {
			bytes /= 1024;
		}
		return bytes;
	}
}
