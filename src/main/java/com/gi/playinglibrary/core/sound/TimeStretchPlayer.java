/*
 * Plays a 16-bit mono WAV file with changed rate, tempo and pitch, using SoundTouch and a
 * streaming AudioTrack. The constructor loads the PCM body into memory and configures SoundTouch.
 * startPlayback turns that body into samples on a new thread and feeds them to SoundTouch chunk by
 * chunk. Each processed chunk goes to the track and, on request, to a second file. The volatile
 * stopped flag is shared between that thread and stop(), which ends playback between chunks.
 */
package com.gi.playinglibrary.core.sound;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.badlogic.gdx.audio.transform.SoundTouch;
import com.gi.playinglibrary.core.animation.AnimationView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TimeStretchPlayer {
	static {
		// Loads the native library once with the class. A failure is only logged.
		try {
			System.loadLibrary("gdx-audio");
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	private String filePath;
	private int sampleRate;
	private int trackSampleRate;
	private int bufferSize;
	private AudioTrack audioTrack;
	public SoundTouch soundTouch;
	private float playbackRate;
	private byte[] pcmData;
	private Thread playThread;
	/**
	 * The largest number of samples handed to SoundTouch per loop: 128 * 1024 = 131072.
	 */
	private static int chunkSize = 128 * 1024;
	private AnimationView listener;
	private volatile boolean stopped;

	public TimeStretchPlayer(AnimationView listener, String filePath, int sampleRate, float playbackRate) {
		// Defaults are the music stream, mono, 16-bit PCM and a track buffer of 88200 bytes.
		this(listener, filePath, sampleRate, playbackRate, AudioManager.STREAM_MUSIC, AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT, 44100 * 2);
	}

	private TimeStretchPlayer(AnimationView listener, String filePath, int sampleRate, float playbackRate, int streamType,
			int channelConfiguration, int audioFormat, int bufferSize) {
		this.filePath = filePath;
		this.sampleRate = sampleRate;
		this.trackSampleRate = this.sampleRate;
		this.bufferSize = bufferSize;
		this.playbackRate = playbackRate;
		// Starts out stopped, so isPlaying() is false until startPlayback runs.
		this.stopped = true;

		this.audioTrack = new AudioTrack(streamType, this.trackSampleRate, channelConfiguration, audioFormat, bufferSize,
				AudioTrack.MODE_STREAM);

		File f = new File(filePath);
		FileInputStream inputStream;
		try {
			inputStream = new FileInputStream(f);
			// skip the 44-byte WAV header
			inputStream.skip(44);
			// The whole PCM body after the header stays in memory, so each playback converts it
			// to samples again.
			pcmData = new byte[inputStream.available()];
			// On a file stream, available() gives the bytes left after the skipped header, so the
			// buffer is sized to the body. A failed open leaves pcmData null.
			inputStream.read(pcmData, 0, pcmData.length);
			inputStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.listener = listener;
		configureSoundTouch();
	}

	private void configureSoundTouch() {
		this.soundTouch = new SoundTouch();
		this.soundTouch.setSetting(SoundTouch.SETTING_USE_AA_FILTER, 1);
		this.soundTouch.setSetting(SoundTouch.SETTING_AA_FILTER_LENGTH, 32);
		// SoundTouch is set for 22050 Hz mono input whatever sampleRate was given.
		this.soundTouch.setSampleRate(22050);
		this.soundTouch.setChannels(1);

	}

	/**
	 * Sets tempo and pitch, then decodes, processes and plays the clip on a new thread. stopped is
	 * cleared before the thread starts, so isPlaying() is true at once, and the volume that stop
	 * muted is restored.
	 */
	public void startPlayback(float rate, float tempo, float pitchSemi, final boolean saveToFile) {
		stopped = false;
		audioTrack.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());
		
		System.gc();
		
		this.soundTouch.setRate(this.playbackRate);
		this.soundTouch.setTempo(tempo);
		this.soundTouch.setPitch(pitchSemi);

		playThread = new Thread() {
			@Override
			public void run() {
				super.run();
				// convert little-endian 16-bit PCM bytes to samples
				short[] shortArray = new short[pcmData.length / 2];
				int shortArrIndex = 0;
				for (int i = 0; i < pcmData.length; i += 2) {
					try {
						// Bytes i and i+1 form one sample, low byte first: 0x34, 0x12 gives
						// 0x1234. An odd trailing byte makes i+1 out of range, and the swallowed
						// exception drops that byte.
						shortArray[shortArrIndex++] = (short) ((pcmData[i + 1] << 8) & 0xff00 | (pcmData[i] & 0xff));
					} catch (Exception e) {

					}
				}
				int nSamples = chunkSize;
				// A clip shorter than one chunk is sent in a single chunk.
				if (shortArray.length < nSamples)
					nSamples = shortArray.length;

				FileOutputStream wavOut = null;
				long totalBytesWritten = 0;

				if (saveToFile) {
					// filePath itself changes, so each saving playback appends another "mod". The
					// cue added below points at this new path.
					filePath = filePath + "mod";
					File f = new File(filePath);
					try {
						wavOut = new FileOutputStream(f);
						// placeholder header bytes
						wavOut.write(new byte[46], 0, 46);
						totalBytesWritten = 46;
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				audioTrack.play();

				// stopped is checked before each chunk, so stop() takes effect only after the
				// current chunk is written.
				for (int i = 0; !stopped && i < shortArray.length; i += nSamples) {
					

					// The last chunk is shortened: 300000 samples give chunks of 131072, 131072
					// and 37856.
					if (i + nSamples > shortArray.length) {
						nSamples = shortArray.length - i;
					}
					// The buffer has room for four times the input, so output up to four times
					// longer fits in one receive.
					short[] samples = new short[nSamples * 4];
					soundTouch.putSamples(shortArray, i, nSamples);
					int receivedCount = soundTouch.receiveSamples(samples, 0, samples.length);
					soundTouch.flush();
					// An odd count is raised by one, so one more sample from the buffer is played
					// and saved. It is zero if SoundTouch did not write it.
					int paddedCount = padToEven(samples, receivedCount);
					// Only the first chunk starts the speaking animation and, when sound is on,
					// adds a cue to SoundLibrary.
					if (i == 0){
						listener.showAnimation("DinamicSpeaking");
						if(listener.isSoundOn()){
							SoundLibrary.getInstance().addCue(filePath, false);
						}
					}
					// In stream mode the write blocks until the track takes the data, which paces
					// the loop to playback.
					audioTrack.write(samples, 0, paddedCount);
					if (saveToFile && wavOut != null) {
						// Saved samples are little-endian, as WAV data is.
						ByteBuffer byteBuf = ByteBuffer.allocate(paddedCount * 2).order(ByteOrder.LITTLE_ENDIAN);
						for (int j = 0; j < paddedCount; j++) {
							byteBuf.putShort(samples[j]);
						}
						try {
							wavOut.write(byteBuf.array(), 0, byteBuf.capacity());
							totalBytesWritten += byteBuf.capacity();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				if (saveToFile && wavOut != null) {
					// Appends totalBytesWritten % 4 zero bytes. For example, 58 bytes written gives 2
					// more.
					long remainder = totalBytesWritten % 4;
					if (remainder > 0) {
						byte[] b = new byte[(int) remainder];
						try {
							wavOut.write(b, 0, b.length);
							wavOut.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				// stopped is set here too, so isPlaying() turns false when playback ends on its
				// own.
				soundTouch.clear();
				stopped = true;
				audioTrack.stop();
			}
		};
		playThread.start();
	}
	
	public void play(){
		// Uses the constructor's rate with tempo 1, pitch argument 1 and no saved copy.
		this.startPlayback(this.playbackRate, 1, 1, false);
	}

	private int padToEven(short[] in, int length) {
		// 3 becomes 4 and 4 stays 4.
		if (length % 2 != 0)
			length += 1;
		return length;
	}

	/**
	 * Only sets a flag that the thread checks between chunks. The track is muted until the next
	 * playback starts.
	 */
	public void stop() {
		stopped = true;
		try{
			audioTrack.stop();
			audioTrack.setStereoVolume(0, 0);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public boolean isPlaying() {
		return !stopped;
	}

}
