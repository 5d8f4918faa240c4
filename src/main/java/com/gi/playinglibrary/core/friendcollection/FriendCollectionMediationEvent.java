/*
 * Lets an ad mediation layer treat the friend panel as an interstitial. A request succeeds only
 * while the manager is marked displayed and the activity is a PlayingBaseActivity, which is kept
 * for showInterstitial. Showing rechecks the flag and opens the panel with that activity's playing
 * view and tab settings, and cleanAds dismisses it.
 */
package com.gi.playinglibrary.core.friendcollection;

import android.app.Activity;
import android.util.Log;

import com.gi.adslibrary.mediation.BasicMediationEvent;
import com.gi.adslibrary.util.AdsConstants;
import com.gi.playinglibrary.PlayingBaseActivity;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;

public class FriendCollectionMediationEvent extends BasicMediationEvent implements CustomEventInterstitial{

	private static final String TAG = FriendCollectionMediationEvent.class.getSimpleName();
	
	private PlayingBaseActivity activity;
	
	@Override
	public void requestInterstitialAd(
			CustomEventInterstitialListener listener, Activity activity,
			String label, String serverParameter, MediationAdRequest mediationAdRequest) {
		
		Log.d(AdsConstants.LOG_TAG, "FriendCollection -> Listener Interstitial - Se puede mostrar");
		if (FriendCollectionManager.getInstance().isDisplayed()){
			try {
				// A cast failure is reported as a failed ad instead of propagating.
				this.activity = (PlayingBaseActivity) activity;
				listener.onReceivedAd();
			} catch (Exception e) {
				listener.onFailedToReceiveAd();
			}
		}else{
			listener.onFailedToReceiveAd();
		}
	}

	@Override
	public void showInterstitial() {
		Log.d(AdsConstants.LOG_TAG, "FriendCollection -> Listener Interstitial - Se muestra");
		try {
			if(FriendCollectionManager.getInstance().isDisplayed()){
				// If no request succeeded, activity is null and this call throws inside the try,
				// where it is only printed.
				FriendCollectionManager.getInstance().show(activity, activity.getPlayingView(), activity.isShowAppsTab(), activity.isShowTapTapKidsTab());
			}	
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public boolean cleanAds() {
		// Stays false only if dismiss throws.
		boolean isOk = false;
		try {
			FriendCollectionManager.getInstance().dismiss();
			isOk = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isOk;
	}

	@Override
	public String getPublisher() {
		return "friend_collection";
	}

	

}
