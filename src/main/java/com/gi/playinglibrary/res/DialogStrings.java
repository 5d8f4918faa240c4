package com.gi.playinglibrary.res;

import com.gi.playinglibrary.R;

public class DialogStrings {
	public static final int billingAgreeMessage = R.string.billing_agree_message;
	public static final int billingNotSupported = R.string.billing_not_supported;
	public static final int purchaseCancelled = R.string.purchase_cancelled;
	public static final int purchaseCompleted = R.string.purchase_completed;
	public static final int toastMessage = R.string.video_cancelled;
	public static final int shareChooserTitle = R.string.share_chooser_title;
}
