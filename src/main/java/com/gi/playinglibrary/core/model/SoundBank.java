/*
 * Holds a named collection of sound entries keyed by integer id, along with sound groups and
 * pattern groups. Entries are added and listed in ascending key order, using SoundEntry's key
 * comparison.
 */
package com.gi.playinglibrary.core.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SoundBank {

	private String name;

	private Map<Integer, SoundEntry> soundsById;

	private List<SoundGroup> groups;

	private Map<String, PatternGroup> patternsByKey;

	private boolean loaded;

	public SoundBank() {
		this("", new HashMap<Integer, SoundEntry>(), new ArrayList<SoundGroup>(), new HashMap<String, PatternGroup>());
	}

	public SoundBank(String name, Map<Integer, SoundEntry> soundsById, List<SoundGroup> groups, HashMap<String, PatternGroup> patternsByKey) {
		this.name = name;
		this.soundsById =soundsById;
		this.groups = groups;
		this.patternsByKey = patternsByKey;

		loaded = true;
	}

	public void setName(String bankname) {
		name = bankname;
	}

	public SoundEntry getEntry(int key) {
		SoundEntry result = null;
		// Negative keys and a missing map return null without a lookup.
		if (soundsById != null && key >= 0 && soundsById.containsKey(key)) {
			result = soundsById.get(key);
		}
		return result;
	}

	public List<SoundEntry> getEntries() {
		// Each call builds a new sorted list, so reordering or removing items from it leaves the
		// bank's map untouched; an empty bank gives an empty list.
		List<SoundEntry> result = new ArrayList<SoundEntry>();
		if (soundsById != null && soundsById.size() > 0) {
			result.addAll(soundsById.values());
			Collections.sort(result);
		}
		return result;
	}

	public void addEntries(List<SoundEntry> entries) {
		if (soundsById == null) {
			soundsById = new HashMap<Integer, SoundEntry>();
		}
		if (entries != null) {
			// This sorts the caller's list in place. The sort is stable, so when two entries share
			// a key the later one in the list replaces the earlier one in the map.
			Collections.sort(entries);
			for (SoundEntry entry : entries) {
				soundsById.put(entry.getKey(), entry);
			}
		}
	}

	public void setGroups(List<SoundGroup> groups) {
		this.groups = groups;
	}

	public Map<String, PatternGroup> getPatterns() {
		return patternsByKey;
	}

}
