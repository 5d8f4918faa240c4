/*
 * Confirmation screen for buying one in-app item, built on InAppBilling. onCreate sets up the
 * layout with a default price. onResume reads the product id, name, message and price from the
 * "playing_extras" bundle, and the base billing flow reads them back through getProductId and
 * getProductName. When the purchase completes, the product id is stored as the subscription in
 * shared preferences, the order is confirmed, and the result is returned with code 9809.
 * isSubscribed checks a product id against the cached subscription, filling the cache from the
 * billing database when needed.
 */
package com.gi.playinglibrary.billing;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.gi.androidmarket.billing.InAppBilling;
import com.gi.androidmarket.billing.PurchaseState;
import com.gi.androidmarket.billing.db.BillingDatabase;
import com.gi.androidmarket.billing.market.BillingResponseHandler;
import com.gi.playinglibrary.res.DialogStrings;
import com.gi.playinglibrary.res.Ids;
import com.gi.playinglibrary.res.Layouts;

public class PlayingBillingAgreeActivity extends InAppBilling{

	/**
	 * Filled in onResume from the intent extras. Without extras, id and name are set to null.
	 */
	private String inAppId;
	private String inAppName;
	private String inAppMessage;
	private String inAppPrice;
		
	@Override
	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(Layouts.billingAgree);

		// Setea el mensaje que va a mostrar en la pantalla
		TextView message = (TextView)findViewById(Ids.billingMessage);
		// The "%@" placeholder gets a fixed default price. onResume may replace this text with the
		// message from the extras.
		message.setText(getString(DialogStrings.billingAgreeMessage).replace("%@", "2,99 €"));

		// Configura el boton "Comprar"
		Button btnOk = (Button) findViewById(Ids.buyButton);
		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				requestPurchase();
			}
		});

		// Configura el boton "Cancelar"
		Button btnCancel = (Button) findViewById(Ids.cancelButton);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();			
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Datos de la compra
		Intent intent = getIntent();
		// Extras are read on every resume, so an intent delivered through onNewIntent is applied
		// here.
		if (intent.hasExtra("playing_extras")) {
			Bundle extras = intent.getExtras().getBundle("playing_extras");                    
	    	inAppId = extras.getString("In_App_Id");
	    	inAppName = extras.getString("In_App_Name");
	    	inAppMessage = extras.getString("In_App_Message");
	    	inAppPrice = extras.getString("In_App_Price");
	    	
			// Setea el mensaje que va a mostrar en la pantalla
	    	if (inAppMessage != null) {
				TextView tvMessage = (TextView)findViewById(Ids.billingMessage);
				
				String price = inAppPrice;
				if (price == null) {
					// A missing price falls back to "2,99", so a message "Buy for %@" shows "Buy
					// for 2,99 €".
					price = "2,99";
				}
				
				tvMessage.setText(inAppMessage.replace("%@", price + " €"));
	    	}

		} else {
	    	// Only id and name are cleared here; the message and price keep their earlier values.
	    	inAppId = null;
	    	inAppName = null;
		}
    }

    @Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
    
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	// Replaces the stored intent, so that getIntent in onResume returns the latest one.
    	setIntent(intent);
    }

	/**
	 * Prefers the cached preference. When it is missing, it reads column 0 of the last purchase
	 * row and caches any non-null value. It returns true only for a non-null id equal to the
	 * stored value: stored "premium" with id "premium" gives true. An empty table gives false,
	 * because moveToLast fails.
	 */
	public static boolean isSubscribed(Activity context, String id) {
		SharedPreferences prefs = context.getSharedPreferences("talking_preferences", Activity.MODE_PRIVATE);
		String suscription = prefs.getString("talking_suscription", null);
		if (suscription == null)  {
			BillingDatabase billingDataBase = new BillingDatabase(context);
			Cursor c = billingDataBase.queryPurchases();
			if (c.moveToLast()) {
				suscription = c.getString(0);
				if (suscription != null)  {
					SharedPreferences.Editor edit = prefs.edit();
					edit.putString("talking_suscription", suscription);
					edit.commit();
				}
			}
			// The cursor and the database are closed whether or not a row was found.
			c.close();
			billingDataBase.close();
		}
		
		return ((id != null) && (suscription != null) && suscription.equals(id));
	}

	@Override
	public String getProductId() {
		return inAppId;
	}

	@Override
	public String getProductName() {
		return inAppName;
	}

	@Override
	public void onBillingSupported() {
	}

	@Override
	public void onBillingNotSupported() {
		Toast.makeText(this, DialogStrings.billingNotSupported, Toast.LENGTH_SHORT).show();
  		finish();
	}
	
	@Override
	public void onPurchaseCancelled() {
		Toast.makeText(this, DialogStrings.purchaseCancelled, Toast.LENGTH_SHORT).show();
  		finish();
	}

	@Override
	public void registerPurchaseObserver() {
		// Purchase responses go to the shared PlayingBillingManager instance.
		BillingResponseHandler.register(PlayingBillingManager.getInstance());
	}
	
	@Override
	public void onPurchaseCompleted(String signedData, Integer responseCode, String orderId, PurchaseState purchaseState) {
		SharedPreferences prefs = context.getSharedPreferences("talking_preferences", Activity.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		// Uses the same preferences key as isSubscribed and PlayingBillingManager, so later checks
		// see this product.
		edit.putString("talking_suscription", getProductId());
		edit.commit();
		
		String[] items = new String[1];
		items[0] = orderId;
		// Confirms only the order id of this purchase.
		billingService.confirmNotifications(responseCode, items);
		
		Intent intent = new Intent();
		intent.putExtra("extra_inapp_itemid", getProductId());;
		// Callers must check for result code 9809 to read the purchased item id.
		setResult(9809, intent);

		Toast.makeText(this, DialogStrings.purchaseCompleted, Toast.LENGTH_SHORT).show();
		
		finish();
	}
}
