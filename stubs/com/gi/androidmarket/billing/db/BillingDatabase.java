// Plain stand-in for the maker's Android Market billing library (billing is not rebuilt): the
// local record of completed purchases, one product id a row, oldest first.
package com.gi.androidmarket.billing.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BillingDatabase extends SQLiteOpenHelper {
	public BillingDatabase(Context context) {
		super(context, "purchase.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE purchased (_id INTEGER PRIMARY KEY AUTOINCREMENT, productId TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public Cursor queryPurchases() {
		return getReadableDatabase().query("purchased", new String[] { "productId" }, null, null, null, null, "_id");
	}

	public void insertPurchase(String productId) {
		ContentValues values = new ContentValues();
		values.put("productId", productId);
		getWritableDatabase().insert("purchased", null, values);
	}
}
