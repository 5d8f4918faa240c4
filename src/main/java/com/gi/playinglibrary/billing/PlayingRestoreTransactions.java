/*
 * Restore screen built on RestoreInAppTransactions that shows an icon chosen by the subclass. On
 * success it sets the "billing_sync_successful" flag, which
 * SplashBaseActivity.isBillingSyncSuccessful reads, so later launches go to the main activity
 * instead of billing. When the restore finishes, it opens the target activity with the extras this
 * screen received.
 */
package com.gi.playinglibrary.billing;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ImageView;

import com.gi.androidmarket.billing.RestoreInAppTransactions;
import com.gi.playinglibrary.PlayingBaseActivity;
import com.gi.playinglibrary.res.Ids;
import com.gi.playinglibrary.res.Layouts;

public abstract class PlayingRestoreTransactions extends RestoreInAppTransactions{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Layouts.restoreTransactions);

        ImageView imageView = (ImageView)findViewById(Ids.restoreImage);
        imageView.setBackgroundResource(getSuccessIconResId());
	}

	@Override
	protected void onRestoreSucceeded() {
		SharedPreferences prefs = context.getSharedPreferences("talking_preferences", Activity.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		// Once this flag is true, it sends later launches away from the billing screen.
		edit.putBoolean("billing_sync_successful", true);
		edit.commit();
	}

	@Override
	protected void onRestoreFinished() {
		Intent i = new Intent(this, getTargetActivityClass());
		// Passes on the extras this activity received from the splash, so the target gets the same
		// settings.
		i.putExtras(getIntent().getExtras());
		startActivity(i);
	}
	
	protected abstract Integer getSuccessIconResId();
	
	protected abstract Class<? extends PlayingBaseActivity> getTargetActivityClass();
}
