/*
 * Counts app launches in preferences and offers a rating dialog once a threshold is reached. A
 * stored -1 marks that the user chose Rate or Never, and it stops both the dialog and further
 * counting. Later resets the count to 0, so the wait starts over.
 */
package com.gi.playinglibrary.core.sound;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.gi.libraryutility.storage.preferences.PreferencesHelper;
import com.gi.playinglibrary.core.data.PlayingData;
import com.gi.playinglibrary.texts.Texts;

public class RateDialog extends AlertDialog{
	
	public static int launchCount;//-1 once the user rated or declined
	private static int minLaunches = 5;
	
	/**
	 * The visible dialog comes from the Builder, not from this AlertDialog, which is never shown
	 * itself.
	 */
	public RateDialog(final Context context, int theme, final String url) {
		super(context, theme);
			
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    builder.setTitle(Texts.rateTitle);
	    builder.setMessage(Texts.rateMessage);

	    builder.setPositiveButton("Rate", new OnClickListener(){
			public void onClick(DialogInterface dialog, int id) {
				PreferencesHelper.saveInt(context, "PREFERENCE COUNT FILENAME", "PREFERENCE COUNT", -1);
			    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			    context.startActivity(browserIntent);
			}
		});
	    builder.setNegativeButton("Never", new OnClickListener(){
			public void onClick(DialogInterface dialog, int id) {
				PreferencesHelper.saveInt(context, "PREFERENCE COUNT FILENAME", "PREFERENCE COUNT", -1);
			}
		});
	    builder.setNeutralButton("Later", new OnClickListener(){
			public void onClick(DialogInterface dialog, int id) {
				PreferencesHelper.saveInt(context, "PREFERENCE COUNT FILENAME", "PREFERENCE COUNT", 0);
			}
		});
	    
	    builder.create();
	    builder.show();
	}
	
	/**
	 * The threshold comes from PlayingData and falls back to 5. The dialog is posted on the given
	 * handler 5 seconds later, so that context must still be able to show a dialog then.
	 */
	public static void checkAndShow(final String url, Handler handler, final Context context){
		if(PlayingData.getMaxUsageBeforeRate()!=null)
			RateDialog.minLaunches = PlayingData.getMaxUsageBeforeRate();
		else
			RateDialog.minLaunches = 5;
		
		launchCount = PreferencesHelper.loadInt(context, "PREFERENCE COUNT FILENAME", "PREFERENCE COUNT");

		if(launchCount!=-1 && launchCount >= RateDialog.minLaunches){//-1 means the user already rated or declined

			handler.postDelayed(new Runnable() {
                @Override
                public void run() {
            		new RateDialog(context, android.R.style.Theme_Translucent_NoTitleBar, url);
                }
            }, 5*1000);
		}
		
		//This preference count makes 'minimum user count to show rate' work
		if(PreferencesHelper.loadInt(context, "PREFERENCE COUNT FILENAME", "PREFERENCE COUNT")!=-1){
			// The check runs before this increment. Counting from a stored 0 with a threshold of
			// 5, the sixth call sees 5 and shows the dialog.
			launchCount++;
			PreferencesHelper.saveInt(context, "PREFERENCE COUNT FILENAME", "PREFERENCE COUNT", launchCount);
		}
	}
}
