/*
 * Shows a greeting card: a frame whose background the two arrow buttons cycle through four
 * drawables, an editable text field over it, and buttons to close or share. Sharing snapshots the
 * frame's drawing cache as a bitmap and hands it, with a subject and message, to
 * ImageCache.saveAndShare. Two boolean flags in the "playing_extras" bundle of the launching
 * intent decide whether ads load and whether the message includes the store link.
 */
package com.gi.talkingfelix;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.gi.playinglibrary.core.config.StoragePaths;
import com.gi.playinglibrary.core.sound.ImageCache;
import com.gi.talkingfelix.config.AppConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Ecard extends Activity{

	public Activity activity;
	public FrameLayout cardFrame;
	public EditText inputField;

    public boolean marketReferenceEnabled;
	/**
	 * Static and rebuilt on each onCreate. BackgroundCycler reads its size when constructed, so
	 * the list must be filled before setupListeners runs.
	 */
	public static List<Integer> backgroundIds;

	/**
	 * One index shared by both cyclers, so left and right clicks step through the same sequence.
	 */
	protected static int currentIndex;

	public ImageButton closeButton;
	public ImageButton shareButton;
	public ImageButton leftButton;
	public ImageButton rightButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ecard);

		cardFrame		= (FrameLayout)	findViewById(R.id.tarjeta_frame);

		closeButton		= (ImageButton)	findViewById(R.id.ibCerrar);
		shareButton		= (ImageButton)	findViewById(R.id.ibShare);
		inputField		= (EditText)	findViewById(R.id.etTexto);
		inputField.setVisibility(View.VISIBLE);

		leftButton		= (ImageButton)	findViewById(R.id.btFondoIzq);
		rightButton		= (ImageButton)	findViewById(R.id.btFondoDer);

		activity = this;
        this.marketReferenceEnabled = isMarketReferenceEnabled();

		backgroundIds = new ArrayList<Integer>();
		
		backgroundIds.add(R.drawable.tarjeta0);
		backgroundIds.add(R.drawable.tarjeta1);
		backgroundIds.add(R.drawable.tarjeta2);
		backgroundIds.add(R.drawable.tarjeta3);

		setupListeners();
		
		com.gi.adslibrary.manager.AdsManager.getInstance().loadAds(this, findViewById(R.id.ADS_MOB_AREA), isAdsEnabled());
	}

	public void setupListeners(){
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.finish();
			}
		});
		
		shareButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// The controls are hidden and the field disabled before the drawing cache is
				// taken, so the bitmap holds only the card and its text. They are restored after
				// sharing, even when saving throws IOException.
				inputField.setEnabled(false);
				cardFrame.setDrawingCacheEnabled(true);
				String share = StoragePaths.ecardPath;
				closeButton.setVisibility(View.GONE);
				shareButton.setVisibility(View.GONE);
				leftButton.setVisibility(View.GONE);
				rightButton.setVisibility(View.GONE);
				
				Bitmap bitmap = cardFrame.getDrawingCache();
				String emailSubject = activity.getResources().getString(R.string.ecard_email_subject);
				String url = "https://play.google.com/store/apps/details?id=" + activity.getPackageName();
                String emailMessage = new StringBuilder(activity.getResources().getString(R.string.ecard_email_message)).append("\n ").append(url).toString();
                String inviteMessage = activity.getResources().getString(R.string.ecard_email_message_invite);
                // With the flag set, the message is the invite text, then the base text, a newline
                // and the store link; otherwise it is the invite text alone.
                if(marketReferenceEnabled)
                    emailMessage = new StringBuilder(inviteMessage).append(emailMessage).toString();
                else
                    emailMessage = inviteMessage;
				try {
					ImageCache.saveAndShare(emailSubject, emailSubject, emailMessage, share, bitmap, activity, true);
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The shared bitmap is recycled, so the next share builds a fresh drawing cache.
				cardFrame.destroyDrawingCache();
				closeButton.setVisibility(View.VISIBLE);
				shareButton.setVisibility(View.VISIBLE);
				leftButton.setVisibility(View.VISIBLE);
				rightButton.setVisibility(View.VISIBLE);
				inputField.setEnabled(true);
			}
		});

		leftButton.setOnClickListener(new BackgroundCycler("izq"));
		rightButton.setOnClickListener(new BackgroundCycler("der"));
	}
	
	private boolean isAdsEnabled() {
		Bundle bundle = getIntent().getExtras();
		Bundle extras;
		boolean adsEnabled = false;
		// If there are no extras or no "playing_extras" bundle, ads stay off.
		if (bundle != null) {
			extras = bundle.getBundle("playing_extras");
			if (extras != null) {
				adsEnabled = extras.getBoolean(AppConstants.ECARD_ADS_ENABLED_KEY);
			}
		}
		return adsEnabled;
	}
    private boolean isMarketReferenceEnabled() {
        Bundle bundle = getIntent().getExtras();
        Bundle extras;
        boolean marketReferenceEnabled = false;
        if (bundle != null) {
            extras = bundle.getBundle("playing_extras");
            if (extras != null) {
                marketReferenceEnabled = extras.getBoolean(AppConstants.ECARD_MARKET_REFERENCE_ENABLED_KEY);
            }
        }
        return marketReferenceEnabled;
    }
	public class BackgroundCycler implements View.OnClickListener{

		private String dir;
		private int countOfBackgrounds;

		public BackgroundCycler(String dir) {
			super();
			this.dir = dir;
			this.countOfBackgrounds = backgroundIds.size();
			// Each new cycler resets the index, so after onCreate it is -1. The first click then
			// picks the last background for "izq" or the first for any other direction.
			currentIndex = -1;
		}

		public void onClick(View v) {
			if (dir.equals("izq")){
				if(currentIndex <= 0)
					currentIndex = countOfBackgrounds-1;
				else
					currentIndex--;
			} else {
				// The index wraps around. With four backgrounds, index 3 goes to 0 here, and index
				// 0 goes to 3 in the branch above.
				if(currentIndex >= countOfBackgrounds-1)
					currentIndex = 0;
				else
					currentIndex++;
			}
			cardFrame.setBackgroundResource(backgroundIds.get(currentIndex));
		}
	}

}
