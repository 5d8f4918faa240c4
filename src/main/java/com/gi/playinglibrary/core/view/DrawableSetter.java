/*
 * When run, sets the given drawable on the given ImageView, for example after being posted to a
 * view's queue; a null view is skipped.
 */
package com.gi.playinglibrary.core.view;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class DrawableSetter implements Runnable {

	private ImageView imageView;

	private Drawable drawable;

	public DrawableSetter(ImageView imageView, Drawable drawable) {
		this.imageView = imageView;
		this.drawable = drawable;
	}

	@Override
	public void run() {
		if (imageView != null) {
			imageView.setImageDrawable(drawable);
		}
	}

}
