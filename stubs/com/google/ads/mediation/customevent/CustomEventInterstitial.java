// Plain stand-in for the ad SDK's mediation API (ad services are not rebuilt): what the SDK calls on
// an interstitial custom event.
package com.google.ads.mediation.customevent;

import android.app.Activity;

import com.google.ads.mediation.MediationAdRequest;

public interface CustomEventInterstitial {
	void requestInterstitialAd(CustomEventInterstitialListener listener, Activity activity, String label,
			String serverParameter, MediationAdRequest mediationAdRequest);

	void showInterstitial();
}
