/*
 * Holds a static changed flag, which markChanged sets, and a public default sample rate.
 */
package com.gi.playinglibrary.core.sound;

public class AudioSettings{
	private static boolean changed = false;
	public static int defaultSampleRate = 44100 * 2;
	public void markChanged() {
		changed = true;
	}

}
