// Plain stand-in for the maker's Android Market billing library (billing is not rebuilt): every
// purchase request is answered unpaid (cancelled). Only a test's own call to
// BillingResponseHandler.purchaseSucceeded completes one.
package com.gi.androidmarket.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public abstract class InAppBilling extends Activity {
	protected Context context;
	protected BillingService billingService;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		billingService = new BillingService();
		registerPurchaseObserver();
		onBillingSupported();
	}

	public void requestPurchase() {
		onPurchaseCancelled();
	}

	public abstract String getProductId();

	public abstract String getProductName();

	public abstract void onBillingSupported();

	public abstract void onBillingNotSupported();

	public abstract void onPurchaseCancelled();

	public abstract void registerPurchaseObserver();

	public abstract void onPurchaseCompleted(String signedData, Integer responseCode, String orderId, PurchaseState purchaseState);

	/**
	 * With no billing server there is nobody to confirm the notifications to.
	 */
	public static class BillingService {
		public void confirmNotifications(int responseCode, String[] notificationIds) {
		}
	}
}
