/*
 * Loads a JSON catalog of apps from a URL once, turns it into a FriendCatalog and keeps it in a
 * static cache, so every later call returns that same object whatever URL it is given. The
 * top-level "urlFacebook" string becomes the catalog name. Each of the "apps" and "tapTapKidsApps"
 * arrays becomes a list of FriendItem, stored in a map under the same key. The method is
 * synchronized, so concurrent first calls do not load the document twice. Errors are printed and
 * leave the catalog partly or fully empty.
 */
package com.gi.playinglibrary.core.friendcollection;

import android.util.Log;

import com.gi.libraryutility.json.JsonLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppListParser {

	/**
	 * Null until the first call. Because it is public, setting it back to null makes the next call
	 * load again.
	 */
	public static FriendCatalog cachedResult = null;

	public static synchronized FriendCatalog loadAppList(String url) {
		FriendCatalog result = new FriendCatalog();
		if (cachedResult == null) {
			Map<String, List<FriendItem>> itemsByCategory = new HashMap<String, List<FriendItem>>();
			List<FriendItem> appsList = null;
			List<FriendItem> tapTapKidsAppsList = null;

			JSONObject jsonObj = null;
			Log.d("JSONParser", "URL: " + url);
			try {
				jsonObj = (JSONObject) JsonLoader.load(url, "UTF-8", false);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (jsonObj != null) {

				try {
					// A missing "urlFacebook" throws here and goes to the outer catch, so neither
					// array is read and the catalog gets no name and no map.
					String urlFacebook = jsonObj.getString("urlFacebook");
					// Each array is read in its own try, so a failure in one does not stop the
					// other.
					try {
						JSONArray apps = jsonObj.getJSONArray("apps");
						if (apps != null) {
							appsList = new ArrayList<FriendItem>();
							int length = apps.length();
							for (int i = 0; i < length; i++) {
								JSONObject app = apps.getJSONObject(i);

								FriendItem item = new FriendItem();

								String packageName = app.getString("package");
								String activityName = app.getString("activityName");
								String title = app.getString("name");
								String status = app.getString("status");
								String imageUrl = app.getString("logo");
								String storeUrl = app.getString("urlMarket");
								String infoUrl = app.getString("urlVideo");
								String free = app.getString("free");
								String subtitle = app.getString("showFriendCollection");
								// The JSON keys do not match the setters: "free" goes to badge,
								// "showFriendCollection" to subtitle, "inAppUrl" to category and
								// "intersitialPercentage" to showChance.
								String category = app.getString("inAppUrl");
								String showChance = app.getString("intersitialPercentage");

								item.setPackageName(packageName);
								item.setActivityName(activityName);
								item.setTitle(title);
								item.setStatus(status);
								item.setImageUrl(imageUrl);
								item.setStoreUrl(storeUrl);
								item.setInfoUrl(infoUrl);
								item.setBadge(free);
								item.setSubtitle(subtitle);
								item.setShowChance(showChance);
								item.setCategory(category);

								appsList.add(item);
							}
							// This runs only after the whole loop, so one entry with a missing
							// field drops the entire category.
							itemsByCategory.put("apps", appsList);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						// Same per-entry parsing as above, for the second key.
						JSONArray tapTapKidsApps = jsonObj.getJSONArray("tapTapKidsApps");
						if (tapTapKidsApps != null) {
							tapTapKidsAppsList = new ArrayList<FriendItem>();
							int length = tapTapKidsApps.length();
							for (int i = 0; i < length; i++) {
								JSONObject app = tapTapKidsApps.getJSONObject(i);

								FriendItem item = new FriendItem();

								String packageName = app.getString("package");
								String activityName = app.getString("activityName");
								String title = app.getString("name");
								String status = app.getString("status");
								String imageUrl = app.getString("logo");
								String storeUrl = app.getString("urlMarket");
								String infoUrl = app.getString("urlVideo");
								String free = app.getString("free");
								String subtitle = app.getString("showFriendCollection");
								String category = app.getString("inAppUrl");
								String showChance = app.getString("intersitialPercentage");

								item.setPackageName(packageName);
								item.setActivityName(activityName);
								item.setTitle(title);
								item.setStatus(status);
								item.setImageUrl(imageUrl);
								item.setStoreUrl(storeUrl);
								item.setInfoUrl(infoUrl);
								item.setBadge(free);
								item.setSubtitle(subtitle);
								item.setShowChance(showChance);
								item.setCategory(category);

								tapTapKidsAppsList.add(item);
							}
							itemsByCategory.put("tapTapKidsApps", tapTapKidsAppsList);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					result.setName(urlFacebook);
					result.setItemsByCategory(itemsByCategory);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// This is stored even when loading failed, so later calls return it without trying the
			// URL again.
			cachedResult = result;
		} else {
			result = cachedResult;
		}
		return result;
	}

}
