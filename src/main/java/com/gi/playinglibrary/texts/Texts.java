package com.gi.playinglibrary.texts;

import com.gi.playinglibrary.R;

public class Texts {
	public static final int rateTitle = R.string.rate_title;
	public static final int rateMessage = R.string.rate_message;
}
