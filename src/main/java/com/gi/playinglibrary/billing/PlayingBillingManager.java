/*
 * Purchase observer shared by the whole process. On success it stores the product id under the
 * same subscription key as PlayingBillingAgreeActivity. When the observed activity is a
 * PlayingBaseActivity, it then clears that product's purchase view on the UI thread. The activity
 * and purchase fields come from the PurchaseObserver base.
 */
package com.gi.playinglibrary.billing;

import android.app.Activity;
import android.content.SharedPreferences;

import com.gi.androidmarket.billing.market.observer.PurchaseObserver;
import com.gi.playinglibrary.PlayingBaseActivity;

public class PlayingBillingManager extends PurchaseObserver {
	protected static PlayingBillingManager instance;

	/**
	 * Created on the first call and reused afterwards, so every registration shares this one
	 * observer.
	 */
	public static PlayingBillingManager getInstance() {
		if (instance == null) {
			instance = new PlayingBillingManager();
		}
		return instance;
	}
	
	@Override
	protected boolean onPurchaseSucceeded() {
		// Sets suscription on preferences
		SharedPreferences prefs = activity.getSharedPreferences("talking_preferences", Activity.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("talking_suscription", purchase.getProductId());
		edit.commit();
		
		// Clear in app purchase view
		if ((activity != null) && (activity instanceof PlayingBaseActivity)) {
			// View changes must run on the main thread, so the clear is posted through
			// runOnUiThread.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					((PlayingBaseActivity)activity).clearPurchaseView(purchase.getProductId());
				}
			});
		}
		
		return true;
	}
}
