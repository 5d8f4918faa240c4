package com.gi.playinglibrary.core.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PatternSequencer {

	private static final String logTag = PatternSequencer.class.getSimpleName();

	/**
	 * Seeded from the clock, so shuffle order differs from run to run.
	 */
	private Random random = new Random(System.currentTimeMillis());

	public float startX;
	public float startY;
	public float endX;
	public float endY;
	public String label;
	public String pattern;
	public int maxCycles;
	public int currentIndex;
	public float currentX;
	public float currentY;
	public List<String> matchList;
	public boolean shuffle;
	public List<String> regexes;
	public List<String> sequence;

	public PatternSequencer() {
		this(0.0f, 0.0f, 0.0f, 0.0f, "", "", 0, 0, false);
	}

	public PatternSequencer(float startX, float startY, float endX, float endY,
                            String label, String pattern, int cycles, int currentIndex, boolean shuffle) {
		super();

		this.startX = startX;
		this.startY = startY;

		this.endX = endX;
		this.endY = endY;

		this.label = label;
		this.pattern = pattern;
		this.maxCycles = cycles;

		this.currentIndex = currentIndex;
		this.currentX = 0.0f;
		this.currentY = 0.0f;

		this.matchList = new ArrayList<String>();

		this.shuffle = shuffle;

		this.regexes = null;
		this.sequence = null;
	}

	/**
	 * Returns false unless both regexes and sequence are non-empty. Each regex must match the
	 * whole key (String.matches), and the loop stops at the first match. A null key throws once
	 * there are regexes to test.
	 */
	public boolean isValid(String key) {
		boolean result = false;
		if ((this.regexes != null) && (this.sequence != null) &&
				(this.regexes.size() > 0) && (this.sequence.size() > 0) ) {
			for (int pos = 0, size = this.regexes.size(); (pos < size) && (!result); pos++) {
				result |= key.matches(this.regexes.get(pos));
			}
		}
		Log.d(logTag, "IsValid: "+key+" -> "+this.regexes+" -> "+result);
		return (result);
	}

	/**
	 * Shuffle needs a non-null, non-empty sequence, or nextInt throws. When maxCycles > 0 it caps
	 * the index instead of the sequence size. For example, maxCycles 3 steps 0,1,2,0. With
	 * maxCycles 2, a random pick of 3 resets to 0.
	 */
	public void advance() {
		if (this.shuffle) {
			this.currentIndex = random.nextInt(this.sequence.size());
		} else {
			this.currentIndex++;
		}
		if ((this.maxCycles > 0) && (this.currentIndex >= this.maxCycles)) {
			this.currentIndex = 0;
		} else if ((this.sequence != null) && (this.currentIndex >= this.sequence.size())) {
			this.currentIndex = 0;
		}
		return;
	}

	public float getStartX() {
		return startX;
	}

	public float getStartY() {
		return startY;
	}

	public float getEndX() {
		return endX;
	}

	public float getEndY() {
		return endY;
	}

	public String getLabel() {
		return label;
	}

	public List<String> getMatchList() {
		return matchList;
	}

	@Override
	public String toString() {
		return "{ "+startX+" , "+startY+" . "+currentX+" , "+currentY+" }";
	}

}
