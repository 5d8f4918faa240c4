package com.gi.playinglibrary.res;

import com.gi.playinglibrary.R;

public class Layouts {
	public static final int splash = R.layout.splash;
	public static final int billingAgree = R.layout.billing_agree;
	public static final int restoreTransactions = R.layout.restore_transactions;
}
