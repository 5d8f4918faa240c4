/*
 * Describes one sound by integer key, with per-scheme sound paths, names, a placement rectangle,
 * offset and scale values, and free-form string extras. Entries sort by key, which is the order
 * SoundBank uses when listing and adding them.
 */
package com.gi.playinglibrary.core.model;

import com.gi.playinglibrary.core.config.StoragePaths;

import java.util.HashMap;
import java.util.Map;

public class SoundEntry implements Comparable {

	private int key;
	private Map<String,String> soundPaths;
	private String baseName;
	private String altName;

	private boolean absolute;

	public float left;
	public float top;
	public float width;
	public float height;

	public float offsetX;
	public float offsetY;
	public float scaleX;
	public float scaleY;

	private Map<String,String> extras;

	public SoundEntry() {
		this(0, "", "", "", 0.0f, 0.0f, 0.0f, 0.0f);
	}

	public SoundEntry(int key, String soundPath, String baseName, String altText,
                      float left, float top, float width, float height) {
		super();
		this.key = key;
		soundPaths = new HashMap<String,String>();

		this.baseName = baseName;
		this.altName = altText;
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;

		extras = new HashMap<String,String>();

		// Offsets and scales always start at 0.0, whatever the constructor arguments.
		offsetX = 0.0f;
		offsetY = 0.0f;
		scaleX = 0.0f;
		scaleY = 0.0f;

		// Entries start absolute, so getSoundPath returns stored paths unchanged until
		// setAbsolute(false) is called.
		absolute = true;
	}

	public int getKey() {
		return key;
	}

	public void setKey(int key) {
		this.key = key;
	}

	public String getSoundPath(String scheme) {
		// An unknown scheme gives null, which is never prefixed. With absolute false and
		// baseFolder B, a stored "x.wav" returns B + "x.wav"; before initPaths runs it is returned
		// bare.
		String ret = soundPaths.get(scheme);
		if (ret != null && absolute == false && StoragePaths.baseFolder != null) {
			ret = StoragePaths.baseFolder + ret;
		}
		return ret;
	}

	public void putSoundPath(String scheme, String path) {
		soundPaths.put(scheme, path);
	}

	public String getSecondaryName() {
		return altName;
	}

	public void setSecondaryName(String secondaryName) {
		altName = secondaryName;
	}

	public String getBaseName() {
		return baseName;
	}

	public void setBaseName(String text) {
		baseName = text;
	}

	public void setLeft(float value) {
		left = value;
	}

	public void setTop(float value) {
		top = value;
	}

	public void setWidth(float value) {
		width = value;
	}

	public void setHeight(float value) {
		height = value;
	}
	
	public boolean isAbsolute() {
		return absolute;
	}

	public void setAbsolute(boolean absolute) {
		this.absolute = absolute;
	}

	public Map<String,String> getExtras() {
		return extras;
	}

	public void putExtra(String key, String value) {
		extras.put(key, value);
	}

	public int compareByKey(SoundEntry second) {
		// A null other entry compares as equal. Otherwise keys compare numerically, so key 3
		// against key 7 gives a negative result.
		return second == null ? 0 : Integer.valueOf(this.key).compareTo(second.getKey());
	}

	@Override
	public int compareTo(Object second) {
		return this.compareByKey((SoundEntry) second);
	}

	@Override
	public String toString() {
		return "Key: " +this.key +" SoundPath: "+this.soundPaths;
	}
}
