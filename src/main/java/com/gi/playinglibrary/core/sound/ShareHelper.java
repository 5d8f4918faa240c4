/*
 * Builds an ACTION_SEND intent with subject, text, MIME type and an optional stream URI, then
 * launches it through a system chooser titled shareMsg.
 */
package com.gi.playinglibrary.core.sound;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class ShareHelper {

	public static void share(Activity activity, String shareMsg, String subject,
			String caption, String mediaType, String pathMedia,
			boolean hasImageAttach, boolean forResult, int actionId) {

		Intent share = new Intent(Intent.ACTION_SEND);

		if (hasImageAttach && pathMedia != null) {
			Uri contentUri = Uri.parse(pathMedia);
			share.putExtra(Intent.EXTRA_STREAM, contentUri);
		}

		// A null caption or subject becomes an empty string, so both extras are always put.
		if (caption == null) {
			caption = "";
		}
		if (subject == null) {
			subject = "";
		}
		share.putExtra(Intent.EXTRA_SUBJECT, subject);
		share.putExtra(Intent.EXTRA_TEXT, caption);
		share.setType(mediaType);
		// actionId is used only as the request code when forResult is true.
		if (forResult) {
			activity.startActivityForResult(
					Intent.createChooser(share, shareMsg), actionId);
		} else {
			activity.startActivity(Intent.createChooser(share, shareMsg));
		}
	}

}
