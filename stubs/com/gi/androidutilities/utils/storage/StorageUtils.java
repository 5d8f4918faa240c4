// Stand-in for the maker's androidutilities library (not served): free space of the data storage.
package com.gi.androidutilities.utils.storage;

import android.os.Environment;

import java.io.File;

public class StorageUtils {
	/**
	 * The usable space of the volume that holds the data directory (its nearest existing folder).
	 */
	public static long getAvailableBytes() {
		File folder = Environment.getDataDirectory();
		while (folder != null && !folder.exists()) {
			folder = folder.getParentFile();
		}
		return folder == null ? 0 : folder.getUsableSpace();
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
