/*
 * Runs the character screen, where screenIndex (1, 2 or 3) picks among the plain view, a guitar
 * keyboard overlay and an analog clock overlay, and setState switches between them by first
 * undoing the old state, then setting up the new one. The MessageHandler view reacts to each
 * animation name passed to updateVoiceRecorder: MuestraRegalo shows a random picture with a random
 * sound, RelojIn adds and places the clock and starts a one-second Timer, and RelojOut removes the
 * clock. The clock and its placement values are static, so the Timer thread reaches them through
 * the static updateClock. The tab buttons wired in setupViews drive the state changes, and onStop
 * cancels the Timer.
 */
package com.gi.talkingfelix;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.gi.playinglibrary.PlayingBaseActivity;
import com.gi.playinglibrary.core.animation.AnimationView;
import com.gi.playinglibrary.core.listener.ActivityLaunchListener;
import com.gi.playinglibrary.core.listener.FriendCollectionClickListener;
import com.gi.playinglibrary.core.listener.PopupDialogLauncher;
import com.gi.playinglibrary.core.data.PlayingData;
import com.gi.playinglibrary.core.model.AnimationClip;
import com.gi.playinglibrary.core.sound.AnimationHelper;
import com.gi.talkingfelix.config.AppConstants;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class Playing extends PlayingBaseActivity {
	
	/**
	 * Sound number from the last showRandomObject call, from 1 to 5.
	 */
	private int lastSoundIndex;
	private Random random;
	private List<Integer> objectImageIds;
	/**
	 * Index into objectImageIds of the picture shown last, or -1 before any has been shown.
	 */
	private int lastObjectIndex;
	/**
	 * Static, so the static updateClock can reach it from the Timer thread.
	 */
	public static AnalogClock clock;
	public static int clockX = 0;
	public static int clockY = 0;
	public static float scaleX;
	public static float scaleY;
	public static float imageWidth = 0;
	public static float imageHeight = 0;
	/**
	 * Non-null only while the clock state is running; setState and onStop cancel it and set it to
	 * null.
	 */
	public Timer timer;

	public class MessageHandler extends AnimationView {
		
		public MessageHandler(Activity activity, Handler handler,
				String initAnimationName, int fps, boolean autoScale) {
			super(activity, handler, initAnimationName, R.drawable.player, fps, autoScale);
		}
		
		/**
		 * Called with each animation name; any name other than MuestraRegalo also hides the random
		 * picture, so the picture stays up only during that animation.
		 */
		@Override
		protected void updateVoiceRecorder(String animation) {
			super.updateVoiceRecorder(animation);
			if (animation.equals("MuestraRegalo")){
				handler.post(new Runnable() {
					@Override
					public void run() {
						showRandomObject();
					}
				});
			}else if (animation.equals("RelojIn")){
				runOnUiThread (new Runnable(){
					public void run(){
						// The clock was already added in setupViews, and adding a view that still
						// has a parent throws, so it is detached first; a failed remove is logged
						// and ignored.
						try {
							container.removeView(clock);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						container.addView(clock);
						// Reads playingView's size, so it needs layout to have happened, which
						// holds once animations are playing.
						placeClock();
						// Called before the Timer is made: if leaving an old clock state cancels a
						// timer, the new one is not lost.
						setState(3);
						// The timer ticks every second, starting at once, and it runs on the timer
						// thread. A timer left from an earlier RelojIn is cancelled first; leaving
						// state 3 and onStop cancel this one.
						if (timer != null) {
							timer.cancel();
						}
						timer = new Timer();
						timer.scheduleAtFixedRate(new TimerTask(){

							@Override
							public void run() {
								updateClock();
								
							}
							
						},0,1000);
						clock.setVisibility(View.VISIBLE);
						clock.invalidate();
						
					}
				});
				}else if (animation.equals("RelojOut")){
				// Posting makes the visibility change and the removal run on the UI thread.
				clock.post(new Runnable(){

					@Override
					public void run() {
						clock.setVisibility(View.GONE);
						container.removeView(clock);
						
					}
					
				});
			}
			if (!animation.equals("MuestraRegalo")){
				handler.post(new Runnable() {
					@Override
					public void run() {
						hideObject();
					}
				});
			}
		}
		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Stops the Timer thread so it no longer redraws the clock while the activity is stopped.
		if (timer != null){
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}
	
	@Override
	protected void readConfig() {
		layoutId = R.layout.p_recording;
	}
	
	@Override
	protected View getContainerView() {
		return findViewById(R.id.root);
	}
	
	/**
	 * Sound plays only in the plain state 1, not in guitar mode or with the clock shown.
	 */
	@Override
	protected Boolean getSoundEnabled() {
		return screenIndex == 1;
	}
	
	@Override
	protected boolean isStateRestorable() {
		return screenIndex == 1 || screenIndex == 3 || screenIndex == 2;
	}
	
	@Override
	protected void setupLayout() {
		flurryKey = "YOUR_FLURRY_API_KEY";
	}

	@Override
	public void clearPurchaseView(String sku) {
		// A null sku leaves the screen as it is; otherwise the overlay is hidden and the root
		// container is emptied and hidden, and any error is logged.
		if (sku != null){
			hideOverlay(true);
			try {
				ViewGroup container = (ViewGroup) getContainerView();
				container.removeAllViews();
				container.setVisibility(View.GONE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void setupViews() {
		container = (FrameLayout) findViewById(R.id.container);
		// Made and added once, then hidden by a posted call; RelojIn re-adds it and shows it
		// later.
		clock = new AnalogClock(this);
		container.addView(clock);
		clock.post(new Runnable(){

			@Override
			public void run() {
				clock.setVisibility(View.GONE);		
			}
			
		});
		// Start in state 1 so the first setState call has a known state to undo.
		screenIndex = 1;
		overlayImage = (ImageView) findViewById(R.id.overlay_bg);
		overlayImage.setOnClickListener(new FriendCollectionClickListener(this, playingView, isShowAppsTab(), isShowTapTapKidsTab()));
		ImageView tabButton = (ImageView) findViewById(R.id.tabs_ecards);
		tabButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setState(1);
			}
		});
		// The same tabButton variable is reused for each tab; every listener is bound before the
		// variable is reassigned.
		tabButton = (ImageView) findViewById(R.id.tabs_recording);
		tabButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The sacarGuitarra animation starts on every tap, even when setState(2) returns
				// early because guitar mode is already on.
				playingView.showAnimation("sacarGuitarra");
				setState(2);										
			}
		});
		
		tabButton = (ImageView) findViewById(R.id.tabs_info);
		tabButton.setOnClickListener(new PopupDialogLauncher(this,
						R.drawable.alert_detalles));
		
		loadObjectImages();

		
		// These flags go as extras to the Ecard activity started by the ecard tab.
		Bundle extras = new Bundle();
    	extras.putBoolean(AppConstants.ECARD_ADS_ENABLED_KEY, isAdsEnabled());
		extras.putBoolean(AppConstants.ECARD_MARKET_REFERENCE_ENABLED_KEY, isMarketReferenceEnabled());
	    tabButton = (ImageView) findViewById(R.id.tabs_ecard);
    	tabButton.setOnClickListener(new ActivityLaunchListener((PlayingBaseActivity) this.activity, Ecard.class, extras));
	    // The overlay is hidden when in-app purchase is off or billing was already agreed;
	    // otherwise it stays.
	    hideOverlay(!isInAppEnabled() || isBillingAgreed());
	}
	
	@Override
	protected void setupListeners() {
		counterId = R.string.tab_ecard_counter;
		pendingCount = 0;
	}


	@Override
	protected void setupUi() {
		appDirName = ".TalkingFelix";
	}

	@Override
	protected void stopGame() {
		setState(1);
	}
	
	@Override
	protected AnimationView createPlayingView(String initialAnimation,
			int fps, boolean autoScale, String screenShotDir) {
		MessageHandler view = new MessageHandler(this, new Handler(), initialAnimation, fps, autoScale);
		// Sets the view's sensitivity to the base class's minimum auto-record amplitude.
		view.setSensitivity(getMinAutoRecordAmplitude());
		FrameLayout container = (FrameLayout) findViewById(R.id.modo_guitarra);
		// Binds the Piano1 sound set to the guitar container and to the 13 note views in the order
		// getObjectViews gives them.
		view.getAudioPlayer().attachView("Piano1", container, getObjectViews(), null, 3, "ModePiano");
		return view;
	}
	@Override
	protected Integer getOverlayImageId() {
		return R.id.overlay_image;
	}
	
	@Override
	public void hideOverlay(boolean hide) {
		// Only hiding is done here; hideOverlay(false) changes nothing.
		if (hide){
			final ImageView overlay = (ImageView) findViewById(R.id.overlay_image);
			overlay.post(new Runnable(){

				@Override
				public void run() {
					overlay.setVisibility(View.INVISIBLE);
					
				}
				
			});
			if (isInAppEnabled()){
				setInAppViewVisible(false);
			}
		}
	}

	// Screen states: 1 = normal, 2 = guitar mode, 3 = clock
	private void setState(int newState) {
		// Asking for the current state is a no-op, so repeated tab taps do nothing.
		if (screenIndex == newState)
			return;
		// Teardown of the old state; screenIndex still holds the old value here, which
		// playTransition and the check on state 1 below rely on.
		switch (screenIndex) {
		case 1:
			// Going from 1 to 3 keeps the ecard tab image as set for state 1.
			if(newState != 3){
				((ImageView) findViewById(R.id.tabs_ecards))
				.setImageResource(R.drawable.boton_ecard);
			}
			clock.post(new Runnable(){

				@Override
				public void run() {
					clock.setVisibility(View.GONE);						
				}
			});			
			break;
		case 2:
			// For example, going from 2 to 1 copies guardarGuitarra as guardarGuitarra___AUX with
			// alias Idle and shows it, so the guitar is put away and then Idle plays.
			playTransition(newState);
			((ImageView) findViewById(R.id.tabs_recording))
					.setImageResource(R.drawable.boton_record);
			
			break;
		case 3:
			if(newState != 1){
				((ImageView) findViewById(R.id.tabs_ecards))
				.setImageResource(R.drawable.boton_ecard);
			}
			clock.post(new Runnable(){

				@Override
				public void run() {
					clock.setVisibility(View.GONE);						
				}
			});
			
			// Leaving the clock state stops the per-second updates.
			if (timer != null){
				timer.cancel();
				timer.purge();
				timer = null;
			}
			
			break;
		}
		switch (newState) {
		case 1:
			((ImageView) findViewById(R.id.tabs_ecards))
			.setImageResource(R.drawable.boton_ecard_cerrar);
			hideGuitarAndClock();
			// After guitar mode, the copied clip already leads into Idle, so Idle is not started
			// twice.
			if (screenIndex!=2){
				playingView.showAnimation("Idle");
			}
			break;
		case 2:
			
			clock.post(new Runnable(){
				@Override
				public void run() {
					clock.setVisibility(View.GONE);
				}
				});
			((ImageView) findViewById(R.id.tabs_recording))
					.setImageResource(R.drawable.boton_record_cerrar);
			showGuitarView();
			break;
			
		case 3:
			clock.post(new Runnable(){

				@Override
				public void run() {
					clock.setVisibility(View.VISIBLE);					
				}
			});
			break;
		}

		// Updated last so both switches above see the old state.
		screenIndex = newState;
		

	}
	
	/**
	 * Works out where the clock goes on the character, using the first animation frame's pixel
	 * size and the view's size; the results go into the static clockX and clockY.
	 */
	private void placeClock(){
		
		BitmapFactory.Options dimensions = new BitmapFactory.Options();
		 
		 scaleX = 1;
		 scaleY = 1;
	     InputStream inputStream;
		try {
			// Decoding the frame gives its native width and height, which the scale is measured
			// against.
			inputStream = activity.getAssets().open("animations/player_0000.jpg");
			Bitmap bitmap = BitmapFactory.decodeStream(inputStream,  null, dimensions);
		    inputStream.close();
		    imageWidth = bitmap.getWidth();
			imageHeight = bitmap.getHeight();
			float canvasWidth = playingView.getWidth();
			float canvasHeight = playingView.getHeight();
			// For example, a 480 by 800 frame in a 720 by 1200 view gives scaleX and scaleY of
			// 1.5.
			scaleX = canvasWidth/imageWidth;
		    scaleY = canvasHeight/imageHeight;	
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// The clock sits at 0,0 unless the frame width is exactly 240, 320, 480 or 800; if the
		// asset failed to open, scale stays 1 and the previous imageWidth is used.
		clockX =  0;
		clockY =  0;
		// Each width has its own base point, scaled and cut to int; with width 480 and scaleX 1.5,
		// clockX = (int)(253 * 1.5) = 379.
		if(imageWidth == 240){
			clockX = (int) (125*scaleX);
			clockY = (int) (187*scaleY);
		}else if(imageWidth == 320){
			clockX = (int) (168*scaleX);
			clockY = (int) (282*scaleY);
		}else if(imageWidth == 480){
			clockX = (int) (253*scaleX);
			clockY = (int) (469*scaleY);
		}else if(imageWidth == 800){
			clockX = (int) (420*scaleX);
			clockY = (int) (748*scaleY);
		}
	}

	/**
	 * Called only while leaving state 2, so screenIndex passed on here is the old state.
	 */
	private void playTransition(int newState) {
		hideGuitarView();
		playGuitarSequence(screenIndex, newState);
		// Releases what the audio player holds, so guitar sounds stop once guitar mode ends.
		playingView.getAudioPlayer().releaseAll();
	}

	private void playGuitarSequence(int previousState, int newState) {
		String outAnimation;
		switch(previousState){
			case 2:
				outAnimation = "guardarGuitarra";
				break;
			default:
				outAnimation = "";
				break;
		}
		String inAnimation;
		switch(newState){
			case 2:
				inAnimation = "sacarGuitarra";
				break;
			default:
				inAnimation = "Idle";
				break;
		}
		// The copy with "___AUX" added to its label is stored in PlayingData and played, and its
		// alias names the animation that follows it; the stored guardarGuitarra clip is left
		// unchanged.
		if(outAnimation.length() > 0 && inAnimation.length() > 0){
			try{
				AnimationClip clip = PlayingData.getAnimation(outAnimation).copy();
				clip.setLabel(clip.getLabel() + "___AUX");
				clip.setAlias(inAnimation);
				PlayingData.putAnimation(clip);
				playingView.showAnimation(clip.getLabel());
			}catch (CloneNotSupportedException e){
				e.printStackTrace();
				setState(1);
			}
		}else{
			setState(1);
		}
	}
		
	/**
	 * Thirteen note views in a fixed order, passed to the audio player in that order.
	 */
	private List<ImageView> getObjectViews() {
		List<ImageView> objectViews = new ArrayList<ImageView>();
		objectViews.add((ImageView) findViewById(R.id.nota_a));
		objectViews.add((ImageView) findViewById(R.id.nota_asib));
		objectViews.add((ImageView) findViewById(R.id.nota_b));
		objectViews.add((ImageView) findViewById(R.id.nota_c));
		objectViews.add((ImageView) findViewById(R.id.nota_dsib));
		objectViews.add((ImageView) findViewById(R.id.nota_d));
		objectViews.add((ImageView) findViewById(R.id.nota_e));
		objectViews.add((ImageView) findViewById(R.id.nota_fsib));
		objectViews.add((ImageView) findViewById(R.id.nota_f));
		objectViews.add((ImageView) findViewById(R.id.nota_csib));
		objectViews.add((ImageView) findViewById(R.id.nota_gsib));
		objectViews.add((ImageView) findViewById(R.id.nota_g));
		objectViews.add((ImageView) findViewById(R.id.nota_hi));
		return objectViews;
	}
		
	private void hideGuitarAndClock() {
		
		final View guitar = findViewById(R.id.modo_guitarra);
		guitar.clearAnimation();
		guitar.post(new Runnable() {
			@Override
			public void run() {
				guitar.setVisibility(View.GONE);
			}
		});
		clock.post(new Runnable(){

			@Override
			public void run() {
				clock.setVisibility(View.GONE);
			}
		});
		
	}
	/**
	 * Clears any running animation first, so the show animation does not mix with a hide still in
	 * progress.
	 */
	private void showGuitarView() {
		final View guitar = findViewById(R.id.modo_guitarra);
		guitar.clearAnimation();
		setViewEnabled(guitar, true);
		// Enables the guitar view and runs AnimationHelper animation 9 on it; hideGuitarView runs
		// animation 5 after disabling it.
		AnimationHelper.animateView(guitar, 9,true);
	}
	
	private void hideGuitarView() {
		final View guitar = findViewById(R.id.modo_guitarra);
		guitar.clearAnimation();
		setViewEnabled(guitar, false);
		AnimationHelper.animateView(guitar,5,true);
	}
	
	private void loadObjectImages() {
		objectImageIds = new ArrayList<Integer>();
		// Starting at -1 means the first pick never matches it, so it is kept after one try.
		lastObjectIndex = -1;
		// Seeded with the current time, so the order of pictures and sounds differs between runs.
		random = new Random(System.currentTimeMillis());
		objectImageIds.add(R.drawable.p01);
		objectImageIds.add(R.drawable.p02);
		objectImageIds.add(R.drawable.p03);
		objectImageIds.add(R.drawable.p04);
		objectImageIds.add(R.drawable.p05);
		objectImageIds.add(R.drawable.p06);
		objectImageIds.add(R.drawable.p07);
		objectImageIds.add(R.drawable.p08);
	}
	
	private void showRandomObject() {
		int tries = 0;
		// Starting from the last index makes the loop run at least once; after 5 draws that all
		// match, the repeated picture is kept.
		int objectIndex = lastObjectIndex;
		int soundIndex = lastSoundIndex;
		hideObject();
		// try a few times to avoid repeating the previous object
		while ((objectIndex == lastObjectIndex) && (tries < 5)) {
			objectIndex = random.nextInt(objectImageIds.size());
			// Sound number from 1 to 5, drawn again on every try.
			soundIndex = random.nextInt(5) + 1;
			tries++;
		}
		lastObjectIndex = objectIndex;
		lastSoundIndex = soundIndex;
		Integer imageId = objectImageIds.get(objectIndex);
		final ImageView object = (ImageView) findViewById(R.id.random_object);
		object.setImageResource(imageId);
		try {
			// With soundIndex 3 the path becomes audio/basic/objeto_3.ogg; a failed play is logged
			// so the picture still appears.
			playingView.getAudioPlayer().playSound(playingView.getAudioPlayer().getEffectChannel(), "audio/basic/objeto_%@.ogg"
							.replace("%@", String.valueOf(soundIndex)), false,
							true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		animateIn(object);
	}

	/**
	 * Fades the picture from 0 to full alpha while scaling it from a quarter to full size, both
	 * over 750 ms and kept at their end values.
	 */
	private void animateIn(final ImageView object) {
		final AnimationSet set = new AnimationSet(true);
	    Animation fadeAnimation = new AlphaAnimation(0.0f, 1.0f);
	    fadeAnimation.setDuration(750);
	    fadeAnimation.setFillAfter(true);
	    
	    // With this four-argument constructor the scale pivots at the view's top-left corner.
	    Animation zoomAnimation = new ScaleAnimation( .25f, 1f, .25f, 1f);
       	zoomAnimation.setDuration(750);
	    zoomAnimation.setFillAfter(true);
	    
	    set.addAnimation(fadeAnimation );
	    set.addAnimation(zoomAnimation );
	    
		// The view change is posted to the UI thread, while the set is started right away on the
		// calling thread.
		object.post(new Runnable() {
			@Override
			public void run() {
				object.clearAnimation();
				object.setAnimation(set);
				object.setVisibility(View.VISIBLE);
			}
		});
		set.start();
	}
	
	/**
	 * Clearing the animation first drops the kept end state of a finished fade-in before the view
	 * is hidden.
	 */
	private void hideObject() {
		final ImageView object = (ImageView) findViewById(R.id.random_object);
		object.post(new Runnable() {
			@Override
			public void run() {
				object.clearAnimation();
				object.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Runs on the Timer thread: the clock's time is updated there, and the redraw is posted to the
	 * UI thread.
	 */
	public static void updateClock() {
		clock.updateTime();
		clock.post(new Runnable() {
			@Override
			public void run() {
				clock.invalidate();
			}
		});
	}

	
	

}
