package com.gi.playinglibrary.core.model;

import java.util.ArrayList;
import java.util.List;

public class SoundGroup {

	private int groupId;

	private String groupName;

	private List<WeightedItem> weightedItems;

	private boolean active;


	public SoundGroup() {
		this(0, "", new ArrayList<WeightedItem>());
	}

	/**
	 * The weighted list is stored by reference and may be null. Groups start active.
	 */
	public SoundGroup(int groupId, String groupName, List<WeightedItem> weightedItems) {
		super();
		this.groupId = groupId;
		this.groupName = groupName;
		this.weightedItems = weightedItems;
		this.active = true;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public void setActive(boolean active) {
		this.active = active;
	}


}
