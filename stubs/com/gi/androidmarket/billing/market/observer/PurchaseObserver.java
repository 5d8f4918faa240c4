// Plain stand-in for the maker's Android Market billing library (billing is not rebuilt): told of
// each completed purchase for the activity it watches.
package com.gi.androidmarket.billing.market.observer;

import android.app.Activity;

public abstract class PurchaseObserver {
	protected Activity activity;
	protected Purchase purchase;

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void purchaseSucceeded(Purchase purchase) {
		this.purchase = purchase;
		onPurchaseSucceeded();
	}

	protected abstract boolean onPurchaseSucceeded();

	public static class Purchase {
		private final String productId;

		public Purchase(String productId) {
			this.productId = productId;
		}

		public String getProductId() {
			return productId;
		}
	}
}
