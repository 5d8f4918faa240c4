package com.gi.downloadtest.download;

import android.content.Context;
import android.widget.ProgressBar;

/**
 * The progress bar a client may attach to a DownloadTask.
 */
public class DownloadProgessBar extends ProgressBar {
	public DownloadProgessBar(Context context) {
		super(context);
	}
}
