package com.gi.talkingfelix.config;

/**
 * Keys of the "playing_extras" bundle that Playing hands to Ecard.
 */
public class AppConstants {
	public static final String ECARD_ADS_ENABLED_KEY = "Ads_enabled";
	public static final String ECARD_MARKET_REFERENCE_ENABLED_KEY = "Market_reference_enabled";
}
