/*
 * Plays sound clips on several MediaPlayers and tells an AnimationView which sound played and
 * which animation to show. playAnimationSound takes a sound from the active ImageHighlighter's
 * entry and plays it on a round-robin pool. playAnimation plays a clip's sound on loopPlayer. Both
 * paths end in playSoundDelayed, which resets, loads, prepares and starts a player, or hands that
 * work to an AsyncTask. attachView sets the active view and rebuilds the pool, so it must run
 * before playAnimationSound. Players started at once are recorded in playersById so that
 * releaseAll can stop them.
 */
package com.gi.playinglibrary.core.sound;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.gi.playinglibrary.core.animation.AnimationView;
import com.gi.playinglibrary.core.listener.SoundTouchListener;
import com.gi.playinglibrary.core.data.PlayingData;
import com.gi.playinglibrary.core.thread.TimedSequenceThread;
import com.gi.playinglibrary.core.model.AnimationClip;
import com.gi.playinglibrary.core.model.SoundBank;
import com.gi.playinglibrary.core.model.SoundEntry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SoundManager {

	private TimedSequenceThread controller;
	/**
	 * Keyed by each player's hashCode. playSoundDelayed fills it when it starts a player, and
	 * releaseAll reads it.
	 */
	protected Map<Integer, MediaPlayer> playersById;
	protected MediaPlayer loopPlayer;
	protected AudioSettings audioSettings;
	protected AnimationView listener;
	protected ActivePlayers activePlayers;
	private List<MediaPlayer> playerPool;
	/**
	 * The pool slot the next playPooled call uses. It wraps to 0 at the pool size.
	 */
	private int next;
	protected MediaPlayer defaultPlayer;
	protected Map<String, List<String>> soundsByAnimation;
	/**
	 * Each attached highlighter under the key given to attachView. The map is created on the first
	 * attach.
	 */
	protected Map<String, ImageHighlighter> viewsByKey;
	protected ImageHighlighter activeView;
	protected int index;
	protected TimeStretchPlayer timeStretcher;
	protected Context context;
	protected List<Integer> playerIds = new ArrayList<Integer>();

	public SoundManager(Context c, AnimationView animationView) {
		context = c;
		playersById = new HashMap<Integer, MediaPlayer>();
		loopPlayer = null;
		audioSettings = null;
		index = 0;
		listener = animationView;

		defaultPlayer = new MediaPlayer();
		defaultPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// The loop runs from 0 through playerPoolSize inclusive, so the first pool holds five
		// players. attachView later replaces it with poolSize players.
		final int playerPoolSize = 4;
		playerPool = new ArrayList<MediaPlayer>();
		for (int i = 0; i <= playerPoolSize; i++) {
			playerPool.add(new MediaPlayer());
		}
	}

	public void releaseAll() {
		// Each recorded player is stopped and reset but not released, so it stays reusable.
		if (playersById != null && playersById.size() > 0) {
			for (MediaPlayer m : playersById.values()) {
				stopPlayer(m, false);
			}
		}

		if (activePlayers != null) {
			activePlayers.stopAll();
		}

		if (audioSettings != null) {
			audioSettings.markChanged();
		}

		if (timeStretcher != null) {
			timeStretcher.stop();
		}
		hideController();

		// The effect channel is reset as well, which leaves it idle and ready for a new source.
		if (defaultPlayer != null) {
			try {
				defaultPlayer.stop();
			} catch (IllegalStateException ex) {
				// catch exception when the player has not been started yet
			}
			defaultPlayer.reset();
		}
	}
	
	public void hideController(){
		if(controller != null) controller.setCancelled(true);
	}
	
	public void playAnimationSound(int pos, long delay) throws InterruptedException {
		// Does nothing until attachView has set an active view.
		if(activeView != null){
			String currentAnimation = activeView.getLabel();
			SoundEntry entry = activeView.getEntry(pos);
			if (entry != null) {
				String soundName = entry.getSoundPath(currentAnimation);
				if(soundName != null){
					// The tap's sound goes to the next pooled player, and then the view marks key
					// pos as selected.
					playPooled(soundName, delay, entry.isAbsolute());
					activeView.select(pos);
					
					Map<String, String> extras = entry.getExtras();
					// An extra mapped to the current label takes precedence over a random pattern.
					if(extras != null && extras.containsKey(currentAnimation)){
						String animationName = extras.get(currentAnimation);
						listener.showAnimation(animationName);
					}else{
						
						// The active view must have a sound bank that holds an entry for the
						// current label at this point.
						List<String> patterns = activeView.getSoundBank().getPatterns().get(currentAnimation).getPatterns();
						
						if (patterns != null && patterns.size() > 0) {
							
							// Math.random() is below 1, so the product stays below size. With 3
							// patterns, 0.7 gives 2.1, which is cast to index 2.
							int rnd = (int) ((Math.random() * patterns.size()) % patterns.size());
							
							String animName = patterns.get(rnd);
							listener.showAnimation(animName);
						}
					}
				}
	
			}
		}
	}

	/**
	 * With a delay, the loop player is kept and only started later, but the listener is told at
	 * once.
	 */
	public void playAnimation(String animationKey, long delay, boolean loop) {
		AnimationClip loopSound = PlayingData.getAnimation(animationKey);
		if(loopSound != null){
			String resourceName = loopSound.getPath();
			if(resourceName != null){
				// loopPlayer is replaced by the returned player, which playSoundDelayed creates on
				// first use.
				loopPlayer = playSoundDelayed(loopPlayer, resourceName, delay, loop, loopSound.isAbsolute());
				listener.playSound(resourceName, loopSound.isAbsolute());
			}else{
				Log.e("SoundManager", "No se pudo obtener el sonido de la animación");
			}
		}else{
			Log.e("SoundManager", "No se pudo obtener el sonido de la animación");
		}
	}

	public MediaPlayer playSound(MediaPlayer player, String soundName, boolean looping, boolean inAssets) {
		return playSoundDelayed(player, soundName, 0, looping, inAssets);
	}

	/**
	 * An empty name returns the player untouched. With a delay, an AsyncTask takes over and the
	 * same player, created here if there is none, is returned at once. Otherwise the player is
	 * reset or created, prepared synchronously and started.
	 */
	public MediaPlayer playSoundDelayed(MediaPlayer player, String soundName, long delay, boolean looping, boolean inAssets) {
		if (soundName == null || soundName.length() == 0) {
			return player;
		}
		if (delay > 0) {
			if (player == null) {
				player = new MediaPlayer();
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			}
			// When the task fires, it plays through playSound on this same object, which stops and
			// resets it first.
			new DelayedPlayTask(player, soundName, delay, looping, inAssets).execute();

		} else {
			try {
				if (player != null) {
					try {
						// Stopping a player that was never started throws IllegalStateException,
						// which is logged. reset then returns the player to idle so that
						// setDataSource is allowed.
						player.stop();
					} catch (IllegalStateException ex) {
						ex.printStackTrace();
					}
					player.reset();
				} else {
					player = new MediaPlayer();
					player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				}
				try {
					setDataSource(soundName, inAssets, player);
				} catch (IOException ex) {
					ex.printStackTrace();
				}
				try {
					player.setLooping(looping);
					// An IOException from prepare is not caught here. The outer catch takes it,
					// which skips start and registration, and the player is still returned.
					player.prepare();
				} catch (IllegalStateException ex) {
					ex.printStackTrace();
				}
				try {
					player.start();

				} catch (IllegalStateException ex) {
					ex.printStackTrace();
				}
				// Keying by hashCode stores a reused player only once.
				if (playersById != null && !playersById.containsKey(player.hashCode())) {
					playersById.put(player.hashCode(), player);
				}
				// A delayed task also ends here through playSound, so this field tracks the player
				// that started last.
				currentPlayer = player;
				return player;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return player;
	}
	protected MediaPlayer currentPlayer;
	protected class DelayedPlayTask extends AsyncTask<Void, Void, Void> {

		private MediaPlayer player;
		private String soundName;
		private long delay;
		private boolean looping;
		private boolean assets;

		public DelayedPlayTask(MediaPlayer player, String soundName, long delay, boolean looping, boolean assets) {
			this.player = player;
			this.soundName = soundName;
			this.delay = delay;
			this.looping = looping;
			this.assets = assets;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Runs on the AsyncTask background thread. An interrupt only ends the wait early,
				// and the sound still plays.
				Thread.sleep(this.delay);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the main thread, where playSound with no delay plays at once.
			playSound(player, soundName, looping, assets);
		}

	}

	public void stopPlayer(MediaPlayer player, boolean release) {
		if (player != null) {
			try {
				player.stop();
			} catch (IllegalStateException ex) {
				ex.printStackTrace();
			}
			player.reset();
		}
		// release is called outside the null check, so release=true needs a non-null player.
		if (release) {
			player.release();
		}
	}

	private void setDataSource(String soundName, boolean inAssets, MediaPlayer player) throws IOException {
		if (inAssets) {
			// An asset may sit inside a larger file, so the descriptor's offset and length are
			// passed along. The descriptor is closed once the player has its source.
			AssetFileDescriptor afd = context.getAssets().openFd(soundName);
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
		} else {
			player.setDataSource(soundName);
		}

	}

	public ImageHighlighter attachView(String key, ViewGroup viewGroup, List<ImageView> keyImages, Drawable defaultImage, int poolSize,
			String defaultAnimation) {
		// Each call replaces the active view. Earlier highlighters stay reachable only through
		// viewsByKey.
		activeView = new ImageHighlighter(viewGroup, keyImages, defaultImage, defaultAnimation);
		Map<String, SoundBank> pianos = PlayingData.getPianos();
		if (pianos != null && pianos.containsKey(key)) {
			activeView.setSoundBank(pianos.get(key));
		}
		viewGroup.setOnTouchListener(new SoundTouchListener(this));
		// Old pool players are removed from playersById before they are released, so releaseAll
		// never touches a released player.
		if (playerPool != null) {
			for (MediaPlayer player : playerPool) {
				playersById.remove(player.hashCode());
				player.release();
			}
			playerPool.clear();
		}
		playerPool = new ArrayList<MediaPlayer>();
		for (int i = 0; i < poolSize; i++) {
			playerPool.add(new MediaPlayer());
		}
		// Restarts at slot 0, because the old index may exceed the new pool size.
		next = 0;
		
		setAnimation(defaultAnimation);
		if(viewsByKey == null){
			viewsByKey = new HashMap<String, ImageHighlighter>();
		}
		viewsByKey.put(key, activeView);
		return activeView;
	}

	public void setAnimation(String animationName) {
		if (activeView != null) {
			activeView.setLabel(animationName);
			// getSounds returns null when soundsByAnimation is unset or lacks the name, so the
			// view can receive null names.
			activeView.setNames(getSounds(animationName));
		}
	}

	public List<String> getSounds(String animationName) {
		List<String> names = null;
		if (soundsByAnimation != null && soundsByAnimation.containsKey(animationName)) {
			names = soundsByAnimation.get(animationName);
		}
		return names;
	}

	public void playPooled(String soundName, long delay, boolean inAssets) throws InterruptedException {
		// With a pool of 3, successive calls use slots 0, 1, 2 and then 0 again. A pool of size 0
		// makes get(0) throw.
		MediaPlayer player = playerPool.get(next);
		player = playSoundDelayed(player, soundName, delay, false, inAssets);
		// Stored back because playSoundDelayed returns the player it actually used, which can be a
		// new one.
		playerPool.set(next, player);
		next++;
		if (next >= playerPool.size()) {
			next = 0;
		}
		// The listener is told at once, even when the sound itself is delayed.
		listener.playSound(soundName, inAssets);
	}

	public MediaPlayer getLoopPlayer() {
		return loopPlayer;
	}

	public ImageHighlighter getActiveView() {
		return activeView;
	}

	public MediaPlayer getEffectChannel() {
		return defaultPlayer;
	}

	public TimeStretchPlayer getTimeStretcher() {
		return timeStretcher;
	}
}
