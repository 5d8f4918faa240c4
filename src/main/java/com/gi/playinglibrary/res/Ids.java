package com.gi.playinglibrary.res;

import com.gi.playinglibrary.R;

public class Ids {
	public static final int splashBackground = R.id.splash_background;
	public static final int billingMessage = R.id.billing_message;
	public static final int buyButton = R.id.buy_button;
	public static final int cancelButton = R.id.cancel_button;
	public static final int restoreImage = R.id.restore_image;
}
