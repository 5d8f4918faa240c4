/*
 * Static storage locations and audio settings shared across the model classes, which prefix
 * relative paths with baseFolder. The path fields stay null until initPaths runs.
 */
package com.gi.playinglibrary.core.config;

import android.content.Context;

import com.gi.playinglibrary.core.sound.FilesDownloader;

public class StoragePaths {

	public static boolean initialized = false;
	public static String baseFolder;
	public static String ecardPath;
	public static String videoPrefix;
	public static String voicePrefix;
	public static String soundFile;
	public static String audioFolder = "audio/basic/";
	public static String speakingName = "Speaking";

	public static long defaultSensitivity = 10000;
	public static long fallbackSensitivity = 8000;

	public static void initPaths(Context ctx, String dataFolder, String speakingString, String soundFolder) {
			// A null or empty dataFolder falls back to "Playing". The four derived paths are plain
			// concatenations, so a baseFolder of B gives soundFile B + "sound.wav" with no
			// separator inserted.
			baseFolder = FilesDownloader.getStoragePath(ctx, (dataFolder == null || dataFolder.length() == 0) ? "Playing" : dataFolder );
			ecardPath = baseFolder + "ecard.jpg";
			videoPrefix = baseFolder + "video_";
			voicePrefix = baseFolder + "voice_";
			soundFile = baseFolder + "sound.wav";
			if (speakingString != null && !speakingString.equals("")) {
				speakingName = speakingString;
			}
			if (soundFolder != null && !soundFolder.equals("")) {
				audioFolder = soundFolder;
			}
	}


}
