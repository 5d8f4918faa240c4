/*
 * Describes one playable animation clip: its frame range, loop and reverse settings, sound timing,
 * source location and interaction flags, plus a list of AudioFile frames. The path getters resolve
 * stored relative values against StoragePaths.baseFolder, so their results depend on whether
 * initPaths has run. clone delegates to copy, which gives a shallow copy that shares the frames
 * list.
 */
package com.gi.playinglibrary.core.model;

import com.gi.playinglibrary.core.config.StoragePaths;

import java.util.ArrayList;
import java.util.List;

public class AnimationClip implements Cloneable {

	private String name;
	private String label;
	private String alias;
	private String path;
	/**
	 * frameStart, frameEnd and loopFrame are stored as given; nothing here checks their order or
	 * range.
	 */
	private int frameStart;
	private int frameEnd;
	private int loopFrame;
	private boolean hasSound;
	private boolean loopMode;
	private boolean reverse;
	private long soundDelay;
	private String relativePath;
	private List<AudioFile> frames;
	private boolean fromExternal;
	private boolean fromAssets;

	private boolean absolute;
	private boolean clickable;
	private boolean clickableCallback;
	private boolean mustListen;

	/**
	 * basic is the only flag besides loop, sound and reverse that the full constructor takes; the
	 * other flags start false.
	 */
	private boolean basic;
	/**
	 * No constructor sets loopTimes, so it starts at 0 until setLoopTimes is called.
	 */
	private int loopTimes;

	@Override
	public Object clone()
			throws CloneNotSupportedException {
		// Delegating means clone and copy always produce the same shallow copy.
		return this.copy();
	}

	@Override
	public String toString() {
		// Reports the label, not the name, together with the frame range.
		return "Nombre: "+this.getLabel()+" frameStart: "+this.getFrameStart()+" frameEnd: "+this.getFrameEnd();
	}

	public AnimationClip() {
		// Default clip: named "DefaultMode", empty label, zero frames and sound delay, and every flag
		// false.
		this("DefaultMode", "", 0, 0, 0, false, false, false, 0, false);
	}

	public AnimationClip(String name, String label, int frameStart, int frameEnd,
			int loopFrame, boolean loopMode, boolean hasSound, boolean reverse, long soundDelay, boolean basic) {
		this.name = name;
		this.label = label;
		// alias starts null and both paths start as empty strings, so getPath on a fresh
		// non-absolute clip returns just the base folder once initPaths has run.
		this.alias = null;
		this.frameStart = frameStart;
		this.frameEnd = frameEnd;
		this.loopFrame = loopFrame;
		this.hasSound = hasSound;
		this.loopMode = loopMode;
		this.reverse = reverse;
		this.soundDelay = soundDelay;
		this.path = "";
		this.relativePath = "";
		// Each constructed clip gets a fresh empty frames list.
		this.frames = new ArrayList<AudioFile>();
		this.fromExternal = false;
		this.fromAssets = false;
		this.absolute = false;
		this.clickable = false;
		this.clickableCallback = false;
		this.mustListen = false;
		this.basic = basic;
	}

	/**
	 * super.clone already copies every field shallowly, including mustListen and loopTimes, which are not
	 * listed again below. The frames list is shared, so adding a frame to the copy also adds
	 * it to the original.
	 */
	public AnimationClip copy() throws CloneNotSupportedException {
		AnimationClip clone = (AnimationClip) super.clone();

		clone.name = this.name;
		clone.label = this.label;
		clone.alias = this.alias;
		clone.frameStart = this.frameStart;
		clone.frameEnd = this.frameEnd;
		clone.loopFrame = this.loopFrame;
		clone.hasSound = this.hasSound;
		clone.loopMode = this.loopMode;
		clone.reverse = this.reverse;
		clone.soundDelay = this.soundDelay;
		clone.path = this.path;
		clone.relativePath = this.relativePath;
		clone.frames = this.frames;
		clone.fromExternal = this.fromExternal;
		clone.fromAssets = this.fromAssets;
		clone.absolute = this.absolute;
		clone.clickable = this.clickable;
		clone.clickableCallback = this.clickableCallback;
		clone.basic = this.basic;

		return clone;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isAbsolute() {
		return absolute;
	}

	public void setAbsolute(boolean absolute) {
		this.absolute = absolute;
	}

	public String getPath() {
		// A relative path is prefixed with the base folder unless absolute is set or initPaths has
		// not run. For example, with baseFolder B and path "a.png" a non-absolute clip returns B +
		// "a.png"; a null path stays null.
		String ret = this.path;
		if (ret != null && absolute == false && StoragePaths.baseFolder != null) {
			ret = StoragePaths.baseFolder + ret;
		}
		return ret;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public boolean isReverse() {
		return reverse;
	}

	public void setReverse(boolean reverse) {
		this.reverse = reverse;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getAlias() {
		return this.alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public int getFrameStart() {
		return frameStart;
	}

	public void setFrameStart(int frameStart) {
		this.frameStart = frameStart;
	}

	public int getFrameEnd() {
		return frameEnd;
	}

	public void setFrameEnd(int frameEnd) {
		this.frameEnd = frameEnd;
	}

	public int getLoopFrame() {
		return loopFrame;
	}

	public void setLoopFrame(int loopFrame) {
		this.loopFrame = loopFrame;
	}

	public boolean hasSound() {
		return hasSound;
	}

	public void setHasSound(boolean hasSound) {
		this.hasSound = hasSound;
	}

	public boolean isLoopMode() {
		return loopMode;
	}

	public void setLoopMode(boolean loopMode) {
		this.loopMode = loopMode;
	}
	
	public boolean isClickable() {
		return clickable;
	}

	public void setClickable(boolean clickable) {
		this.clickable = clickable;
	}
	
	public boolean hasClickableCallback() {
		return clickableCallback;
	}

	public void setClickableCallback(boolean clickableCallback) {
		this.clickableCallback = clickableCallback;
	}
	
	public long getSoundDelay() {
		return soundDelay;
	}

	public void setSoundDelay(long soundDelay) {
		this.soundDelay = soundDelay;
	}

	/**
	 * Prefixing here depends on fromExternal, not on absolute as in getPath. The raw value is
	 * returned, possibly "", even when hasRelativePath is false.
	 */
	public String getRelativePath() {
		String ret = this.relativePath;
		if (ret != null && fromExternal && StoragePaths.baseFolder != null) {
			ret = StoragePaths.baseFolder + ret;
		}
		return ret;
	}

	public void setRelativePath(String relpath) {
		this.relativePath = relpath;
	}

	public boolean hasRelativePath() {
		// Both null and empty count as no relative path, and this check gates isFromAssets and
		// isFromExternal.
		return ((this.relativePath != null) && (this.relativePath.length() > 0));
	}

	/**
	 * The fromAssets flag only counts when a non-empty relative path exists.
	 */
	public boolean isFromAssets() {
		return this.fromAssets && hasRelativePath();
	}

	public void setFromAssets(boolean fromAssets) {
		this.fromAssets = fromAssets;
	}

	public boolean isFromExternal() {
		// The external flag is ignored without a non-empty relative path, while getRelativePath
		// uses the raw flag.
		return this.fromExternal && hasRelativePath();
	}
	
	public void setFromExternal(boolean fromExternal) {
		this.fromExternal = fromExternal;
	}

	public boolean isBasic() {
		return this.basic;
	}
	
	public void setBasic(boolean basic) {
		this.basic = basic;
	}

	public int getLoopTimes() {
		return this.loopTimes;
	}

	public void setLoopTimes(int loopTimes) {
		this.loopTimes = loopTimes;
	}

	/**
	 * Returns the live list, so callers that add frames change this clip and every copy sharing
	 * it.
	 */
	public List<AudioFile> getFrames() {
		return frames;
	}

	public void setFrames(List<AudioFile> frames) {
		this.frames = frames;
	}

	public boolean mustListenToUser() {
		return mustListen;
	}

	public void setMustListenToUser(boolean mustListen) {
		this.mustListen = mustListen;
	}
}
