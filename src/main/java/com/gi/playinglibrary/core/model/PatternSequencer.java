package com.gi.playinglibrary.core.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PatternSequencer {

	private static final String logTag = PatternSequencer.class.getSimpleName();

	/**
	 * Seeded from the clock, so the random order differs from run to run.
	 */
	private Random random = new Random(System.currentTimeMillis());

	public float xFactor;
	public float yFactor;
	public float widthFactor;
	public float heightFactor;
	public String label;
	public String angryAnimation;
	public int maxTimes;
	public int currentIndex;
	public float currentX;
	public float currentY;
	public List<String> animationsCallback;
	public boolean randomSequence;
	public List<String> validAnimations;
	public List<String> animationSequence;

	public PatternSequencer() {
		this(0.0f, 0.0f, 0.0f, 0.0f, "", "", 0, 0, false);
	}

	public PatternSequencer(float xFactor, float yFactor, float widthFactor, float heightFactor,
                            String label, String angryAnimation, int maxTimes, int currentIndex, boolean randomSequence) {
		super();

		this.xFactor = xFactor;
		this.yFactor = yFactor;

		this.widthFactor = widthFactor;
		this.heightFactor = heightFactor;

		this.label = label;
		this.angryAnimation = angryAnimation;
		this.maxTimes = maxTimes;

		this.currentIndex = currentIndex;
		this.currentX = 0.0f;
		this.currentY = 0.0f;

		this.animationsCallback = new ArrayList<String>();

		this.randomSequence = randomSequence;

		this.validAnimations = null;
		this.animationSequence = null;
	}

	/**
	 * Returns false unless both validAnimations and animationSequence are non-empty. Each regex must match the
	 * whole key (String.matches), and the loop stops at the first match. A null key throws once
	 * there are validAnimations to test.
	 */
	public boolean isValid(String key) {
		boolean result = false;
		if ((this.validAnimations != null) && (this.animationSequence != null) &&
				(this.validAnimations.size() > 0) && (this.animationSequence.size() > 0) ) {
			for (int pos = 0, size = this.validAnimations.size(); (pos < size) && (!result); pos++) {
				result |= key.matches(this.validAnimations.get(pos));
			}
		}
		Log.d(logTag, "IsValid: "+key+" -> "+this.validAnimations+" -> "+result);
		return (result);
	}

	/**
	 * Shuffle needs a non-null, non-empty animationSequence, or nextInt throws. When maxTimes > 0 it caps
	 * the index instead of the animationSequence size. For example, maxTimes 3 steps 0,1,2,0. With
	 * maxTimes 2, a random pick of 3 resets to 0.
	 */
	public void advance() {
		if (this.randomSequence) {
			this.currentIndex = random.nextInt(this.animationSequence.size());
		} else {
			this.currentIndex++;
		}
		if ((this.maxTimes > 0) && (this.currentIndex >= this.maxTimes)) {
			this.currentIndex = 0;
		} else if ((this.animationSequence != null) && (this.currentIndex >= this.animationSequence.size())) {
			this.currentIndex = 0;
		}
		return;
	}

	public float getXFactor() {
		return xFactor;
	}

	public float getYFactor() {
		return yFactor;
	}

	public float getWidthFactor() {
		return widthFactor;
	}

	public float getHeightFactor() {
		return heightFactor;
	}

	public String getLabel() {
		return label;
	}

	public List<String> getAnimationsCallback() {
		return animationsCallback;
	}

	@Override
	public String toString() {
		return "{ "+xFactor+" , "+yFactor+" . "+currentX+" , "+currentY+" }";
	}

}
