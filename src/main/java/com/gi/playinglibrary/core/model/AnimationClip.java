package com.gi.playinglibrary.core.model;

import com.gi.playinglibrary.core.config.StoragePaths;

import java.util.ArrayList;
import java.util.List;

/**
 * Clip description. getPath and getRelativePath resolve against StoragePaths.baseFolder when they
 * are read, so results change if initPaths runs later.
 */
public class AnimationClip implements Cloneable {

	private String name;
	private String label;
	private String alias;
	private String path;
	private int frameStart;
	private int frameEnd;
	private int loopCount;
	private boolean looping;
	private boolean hidden;
	private boolean enabled;
	private long duration;
	private String relativePath;
	private List<AudioFile> sounds;
	private boolean usesRelative;
	private boolean playOnce;

	private boolean absolute;
	private boolean locked;
	private boolean skipped;
	private boolean visible;

	private boolean highlighted;
	private int index;

	@Override
	public Object clone()
			throws CloneNotSupportedException {
		return this.copy();
	}

	@Override
	public String toString() {
		return "Nombre: "+this.getLabel()+" frameStart: "+this.getFrameStart()+" frameEnd: "+this.getFrameEnd();
	}

	public AnimationClip() {
		// Default clip: named "DefaultMode", empty label, zero frames and duration, and every flag
		// false.
		this("DefaultMode", "", 0, 0, 0, false, false, false, 0, false);
	}

	public AnimationClip(String name, String label, int frameStart, int frameEnd,
			int loopCount, boolean hidden, boolean looping, boolean enabled, long duration, boolean highlighted) {
		this.name = name;
		this.label = label;
		this.alias = null;
		this.frameStart = frameStart;
		this.frameEnd = frameEnd;
		this.loopCount = loopCount;
		this.looping = looping;
		this.hidden = hidden;
		this.enabled = enabled;
		this.duration = duration;
		this.path = "";
		this.relativePath = "";
		this.sounds = new ArrayList<AudioFile>();
		this.usesRelative = false;
		this.playOnce = false;
		this.absolute = false;
		this.locked = false;
		this.skipped = false;
		this.visible = false;
		this.highlighted = highlighted;
	}

	/**
	 * super.clone already copies every field shallowly, including visible and index, which are not
	 * listed again below. The sounds list is shared, so adding an AudioFile to the copy also adds
	 * it to the original.
	 */
	public AnimationClip copy() throws CloneNotSupportedException {
		AnimationClip clone = (AnimationClip) super.clone();

		clone.name = this.name;
		clone.label = this.label;
		clone.alias = this.alias;
		clone.frameStart = this.frameStart;
		clone.frameEnd = this.frameEnd;
		clone.loopCount = this.loopCount;
		clone.looping = this.looping;
		clone.hidden = this.hidden;
		clone.enabled = this.enabled;
		clone.duration = this.duration;
		clone.path = this.path;
		clone.relativePath = this.relativePath;
		clone.sounds = this.sounds;
		clone.usesRelative = this.usesRelative;
		clone.playOnce = this.playOnce;
		clone.absolute = this.absolute;
		clone.locked = this.locked;
		clone.skipped = this.skipped;
		clone.highlighted = this.highlighted;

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

	/**
	 * Unless absolute is set, the stored path is treated as relative to baseFolder. For example,
	 * baseFolder "/data/Playing/" and path "a.mp4" give "/data/Playing/a.mp4". Before initPaths
	 * the raw path is returned, and the default "" yields baseFolder itself.
	 */
	public String getPath() {
		String ret = this.path;
		if (ret != null && absolute == false && StoragePaths.baseFolder != null) {
			ret = StoragePaths.baseFolder + ret;
		}
		return ret;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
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

	public int getLoopCount() {
		return loopCount;
	}

	public void setLoopCount(int loopCount) {
		this.loopCount = loopCount;
	}

	public boolean isLooping() {
		return looping;
	}

	public void setLooping(boolean looping) {
		this.looping = looping;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}
	
	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}
	
	public boolean isSkipped() {
		return skipped;
	}

	public void setSkipped(boolean skipped) {
		this.skipped = skipped;
	}
	
	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	/**
	 * Prefixing here depends on usesRelative, not on absolute as in getPath. The raw value is
	 * returned, possibly "", even when hasRelativePath is false.
	 */
	public String getRelativePath() {
		String ret = this.relativePath;
		if (ret != null && usesRelative && StoragePaths.baseFolder != null) {
			ret = StoragePaths.baseFolder + ret;
		}
		return ret;
	}

	public void setRelativePath(String relpath) {
		this.relativePath = relpath;
	}

	public boolean hasRelativePath() {
		return ((this.relativePath != null) && (this.relativePath.length() > 0));
	}

	/**
	 * The playOnce flag only counts when a non-empty relative path exists.
	 */
	public boolean isPlayOnce() {
		return this.playOnce && hasRelativePath();
	}

	public void setPlayOnce(boolean playOnce) {
		this.playOnce = playOnce;
	}

	/**
	 * Reports false whenever the relative path is null or empty, even if the flag is set.
	 */
	public boolean isUsingRelative() {
		return this.usesRelative && hasRelativePath();
	}
	
	public void setUsesRelative(boolean usesRelative) {
		this.usesRelative = usesRelative;
	}

	public boolean isHighlighted() {
		return this.highlighted;
	}
	
	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}

	public int getIndex() {
		return this.index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public List<AudioFile> getSounds() {
		return sounds;
	}

	public void setSounds(List<AudioFile> sounds) {
		this.sounds = sounds;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
