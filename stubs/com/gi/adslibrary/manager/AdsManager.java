// Plain stand-in for the maker's ads library (ad services are not rebuilt): keeps the ads
// configuration it is given and shows no ad; the ad area stays hidden.
package com.gi.adslibrary.manager;

import android.app.Activity;
import android.view.View;

import org.json.JSONObject;

public class AdsManager {
	private static AdsManager instance;
	private JSONObject configuration;

	public static AdsManager getInstance() {
		if (instance == null) {
			instance = new AdsManager();
		}
		return instance;
	}

	public void load(JSONObject configuration) {
		this.configuration = configuration;
	}

	public JSONObject getConfiguration() {
		return configuration;
	}

	public void loadAds(Activity activity, View adsArea, boolean enabled) {
		if (adsArea != null) {
			adsArea.setVisibility(View.GONE);
		}
	}
}
