/*
 * Holds a named catalog of FriendItem lists keyed by category string, built directly or obtained
 * through load, which hands a URL to AppListParser. getItemsFor is the lookup the panel uses and
 * gives an empty list for a null or unknown category.
 */
package com.gi.playinglibrary.core.friendcollection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FriendCatalog {
	private String name;
	private Map<String, List<FriendItem>> itemsByCategory;
	
	public FriendCatalog() {
		this("", new HashMap<String, List<FriendItem>>());
	}
	
	public FriendCatalog(
			String name,
			Map<String, List<FriendItem>> itemsByCategory) {
		
		this.name = name;
		this.itemsByCategory = itemsByCategory;
	}

	/**
	 * Static and synchronized, so concurrent loads run one at a time on the class lock.
	 */
	public static synchronized FriendCatalog load(
			String urlString){
		
		return AppListParser.loadAppList(urlString);
	}
	
	
	public void setName(
			String name){
		
		this.name = name;
	}
	
	public List<FriendItem> getItemsFor(
			String category){
		
		List<FriendItem> list = new ArrayList<FriendItem>();
		
		// A found entry is the map's own list, not a copy, so a caller that edits it edits the
		// catalog; a null category, null map or absent key returns a new empty list instead.
		if (category != null && itemsByCategory != null && itemsByCategory.containsKey(category))
			list = itemsByCategory.get(category);
		
		return list;
	}
	
	public void setItemsByCategory(
			Map<String, List<FriendItem>> itemsByCategory){
		
		this.itemsByCategory = itemsByCategory;
	}
}
