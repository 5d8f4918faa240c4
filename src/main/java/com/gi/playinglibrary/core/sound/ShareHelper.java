package com.gi.playinglibrary.core.sound;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class ShareHelper {

	/**
	 * Opens a chooser for ACTION_SEND. pathMedia is parsed as a URI string, and a null subject or
	 * caption is sent as an empty string.
	 */
	public static void share(Activity act, String shareMsg, String sub,
			String caption, String mediaType, String pathMedia,
			boolean hasImageAttach, boolean forResult, int actionId) {

		Intent share = new Intent(android.content.Intent.ACTION_SEND);

		if (hasImageAttach && pathMedia != null) {
			Uri contentUri = Uri.parse(pathMedia);
			share.putExtra(android.content.Intent.EXTRA_STREAM, contentUri);
		}

		if (caption == null) {
			caption = "";
		}
		if (sub == null) {
			sub = "";
		}
		share.putExtra(android.content.Intent.EXTRA_SUBJECT, sub);
		share.putExtra(android.content.Intent.EXTRA_TEXT, caption);
		share.setType(mediaType);
		if (forResult) {
			act.startActivityForResult(
					Intent.createChooser(share, new String(shareMsg)), actionId);
		} else {
			act.startActivity(Intent.createChooser(share, new String(shareMsg)));
		}
	}

}
