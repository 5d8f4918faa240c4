package com.gi.playinglibrary.core.model;

import java.util.ArrayList;
import java.util.List;

public class SoundGroup {

	private int songNumber;

	private String songPath;

	private List<WeightedItem> weightedItems;

	private boolean fromAssets;


	public SoundGroup() {
		this(0, "", new ArrayList<WeightedItem>());
	}

	/**
	 * The weighted list is stored by reference and may be null. Groups start marked as from assets.
	 */
	public SoundGroup(int songNumber, String songPath, List<WeightedItem> weightedItems) {
		super();
		this.songNumber = songNumber;
		this.songPath = songPath;
		this.weightedItems = weightedItems;
		this.fromAssets = true;
	}

	public void setSongNumber(int songNumber) {
		this.songNumber = songNumber;
	}

	public void setSongPath(String songPath) {
		this.songPath = songPath;
	}

	public void setFromAssets(boolean fromAssets) {
		this.fromAssets = fromAssets;
	}


}
