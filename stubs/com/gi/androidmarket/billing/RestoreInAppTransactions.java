// Plain stand-in for the maker's Android Market billing library (billing is not rebuilt): the
// screen that restores earlier purchases; with billing not rebuilt there is nothing to restore.
package com.gi.androidmarket.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public abstract class RestoreInAppTransactions extends Activity {
	protected Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
	}

	protected abstract void onRestoreSucceeded();

	protected abstract void onRestoreFinished();
}
