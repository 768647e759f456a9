/*
 * Stand-in for the Nokia UI API's Sound (the phone's sound device), which no package registry
 * serves. WAV data is handed on to the MMAPI player of the phone; tone data is held and not
 * sounded. A phone without a sound line plays nothing, and no call throws.
 */
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class Sound {

	private Player player;

	public Sound(byte[] data, int type) {
		if (type == 5 && data != null) { // 5 is WAV, 1 a tone
			try {
				player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
			} catch (Throwable e) {
				player = null;
			}
		}
	}

	/**
	 * Plays from the start, loop times; 0 loops without end.
	 */
	public void play(int loop) {
		if (player == null)
			return;
		try {
			if (loop != 1)
				player.setLoopCount(loop == 0 ? -1 : loop);
			player.setMediaTime(0);
			player.start();
		} catch (Throwable e) {
		}
	}

	public void stop() {
		if (player == null)
			return;
		try {
			player.stop();
		} catch (Throwable e) {
		}
	}
}
