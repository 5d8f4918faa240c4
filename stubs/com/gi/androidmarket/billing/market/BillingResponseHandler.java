// Plain stand-in for the maker's Android Market billing library (billing is not rebuilt): hands
// purchase results to the registered observers. Nothing in the app calls purchaseSucceeded; it is
// there for a test's own call only.
package com.gi.androidmarket.billing.market;

import com.gi.androidmarket.billing.InAppBilling;
import com.gi.androidmarket.billing.PurchaseState;
import com.gi.androidmarket.billing.db.BillingDatabase;
import com.gi.androidmarket.billing.market.observer.PurchaseObserver;

import java.util.ArrayList;
import java.util.List;

public class BillingResponseHandler {
	private static final List<PurchaseObserver> observers = new ArrayList<PurchaseObserver>();

	public static synchronized void register(PurchaseObserver observer) {
		if (observer != null && !observers.contains(observer)) {
			observers.add(observer);
		}
	}

	public static synchronized void purchaseSucceeded(InAppBilling billing, String orderId) {
		String productId = billing.getProductId();
		BillingDatabase database = new BillingDatabase(billing);
		database.insertPurchase(productId);
		database.close();
		for (PurchaseObserver observer : observers) {
			observer.purchaseSucceeded(new PurchaseObserver.Purchase(productId));
		}
		billing.onPurchaseCompleted(null, 0, orderId, PurchaseState.PURCHASED);
	}
}
