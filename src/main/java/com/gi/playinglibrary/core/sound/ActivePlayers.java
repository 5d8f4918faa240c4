/*
 * Keeps MediaPlayers keyed by integer and stops them one at a time or all together. A stopped
 * player is reset to its idle state rather than released, so it can take a new source.
 */
package com.gi.playinglibrary.core.sound;

import android.media.MediaPlayer;

import java.util.HashMap;
import java.util.Map;

public class ActivePlayers {
	private Map<Integer, MediaPlayer> players = new HashMap<Integer, MediaPlayer>();
	private Map<Integer, String> soundNames;

	public void stopPlayer(Integer key) {
		if (players.containsKey(key)) {
			MediaPlayer player = players.get(key);

			try {
				player.stop();
			} catch (IllegalStateException ex) {
				ex.printStackTrace();
			}

			player.reset();
		}
	}

	public void stopAll() {
		// Both maps must be set, or stopAll stops nothing.
		if (players == null || soundNames == null) {
			return;
		}

		for (Integer key : players.keySet()) {
			stopPlayer(key);
		}

	}

}
