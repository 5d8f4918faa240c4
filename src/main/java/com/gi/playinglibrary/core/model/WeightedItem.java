/*
 * Pairs a string value with a float weight; both are fixed at construction, since there are no
 * setters.
 */
package com.gi.playinglibrary.core.model;

public class WeightedItem {

	private String value;

	private float weight;


	public WeightedItem() {
		this("", 0.0f);
	}

	public WeightedItem(String value, float weight) {
		this.value = value;
		this.weight = weight;
	}

	public String getValue() {
		return value;
	}

	public float getWeight() {
		return weight;
	}


}
