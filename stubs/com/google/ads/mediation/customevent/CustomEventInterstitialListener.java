// Plain stand-in for the ad SDK's mediation API (ad services are not rebuilt): how a custom event
// reports a fill.
package com.google.ads.mediation.customevent;

public interface CustomEventInterstitialListener {
	void onReceivedAd();

	void onFailedToReceiveAd();
}
