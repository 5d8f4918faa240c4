// Plain stand-in for the maker's ads library (ad services are not rebuilt).
package com.gi.adslibrary.util;

public class AdsConstants {
	public static final String LOG_TAG = "Ads";
}
