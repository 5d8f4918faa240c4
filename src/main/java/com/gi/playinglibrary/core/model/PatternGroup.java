/*
 * Named group of pattern strings; the list is stored and returned by reference and starts null.
 */
package com.gi.playinglibrary.core.model;

import java.util.List;

public class PatternGroup {

	private String name;

	private List<String> patterns;

	public void setName(String name) {
		this.name = name;
	}

	public List<String> getPatterns() {
		return this.patterns;
	}

	public void setPatterns(List<String> patterns) {
		this.patterns = patterns;
	}

}
