package com.gi.playinglibrary.core.thread;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import com.gi.playinglibrary.res.DialogStrings;
import com.gi.playinglibrary.core.config.StoragePaths;
import com.gi.playinglibrary.core.data.PlayingData;
import com.gi.playinglibrary.core.model.AudioFile;
import com.gi.playinglibrary.core.model.RecordedSound;
import com.gi.playinglibrary.core.sound.WavWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Generates an avi video file and shares it to the chosen app.
 * 
 */
public class VideoShareThread extends Thread {

	/**
	 * Sampling rate of the audio file that is transformed to video.
	 */
	private static int sampleRate = 22050;

	/**
	 * Number of the channels needed.
	 */
	private static int channelCount = 2; // 1 for Mono, 2, for Stereo

	/**
	 * Number of the bytes needed per each sample in the sound being recorded.
	 */
	private static int bytesPerSample = 2; // (16bit)

	private final int stride = 3;

	private final int step = 1;

	private WavWriter encoder;

	private Resources resources;
	private Context context;

	private String packageName;

	private List<AudioFile> frames;
	private List<RecordedSound> recordings;

	private int titleResId;
	private int messageResId;

	private int frameSize;
	private float frameRate;

	public VideoShareThread(Resources resources, Context context, List<AudioFile> frames, List<RecordedSound> recordings, WavWriter encoder, int titleId, int messageId, int framerate) {
		super();
		this.resources = resources;
		this.context = context;
		this.packageName = context.getPackageName();
		this.frames = frames;
		this.recordings = recordings;
		this.encoder = encoder;
		this.frameRate = framerate;

		this.titleResId = titleId;
		this.messageResId = messageId;

		// Bytes of PCM audio per video frame. At 22050 Hz, 16-bit stereo, 22050 * 2 * 2 = 88200
		// bytes per second; at framerate 15 that gives 5880. Integer division truncates, and a
		// framerate of 0 throws ArithmeticException.
		this.frameSize = (sampleRate * bytesPerSample * channelCount) / framerate;
	}

	@Override
	public void run() {
		super.run();
		File out = null;
		String videoPath = "";
		byte[] audio = null;
		String suffix = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date());
		videoPath = StoragePaths.videoPrefix + suffix + ".avi";
		try {
			File soundFile = new File(StoragePaths.soundFile);
			// The raw audio track is first built in StoragePaths.soundFile, with one chunk per
			// sound slot, and is then read back whole.
			writeAudioTrack(soundFile, recordings, frames.size());
			out = new File(videoPath);

			FileInputStream fis = new FileInputStream(soundFile);
			int size = fis.available();
			// The buffer gets size % 4 extra zero bytes. For example, 10 bytes gives 10 + 2 = 12.
			// Only the bytes reported as available are read into it.
			audio = new byte[size + size % 4];
			fis.read(audio, 0, fis.available());
			fis.close();

			try {
				int totalVideoLength = frames.size();
				// If this constructor throws, encoder keeps the instance passed to the thread's
				// constructor, and the writes below use that one.
				encoder = new WavWriter(out, 320, 480, frameRate, totalVideoLength, audio.length / (bytesPerSample * channelCount), PlayingData.getRecorderSampleRate());
			} catch (Exception e) {
				e.printStackTrace();
			}

			int frameCount = frames.size();
			for (int i = 0; i < frameCount; i++) {
				try {
					AudioFile frame = frames.get(i);
					int frameId = 0;
					InputStream stream = null;
					// Three sources: prepared frames are looked up by name as a "drawable"
					// identifier in the app package, file frames by full path, and all others from
					// assets. A failure in one frame is logged and the remaining frames are still
					// written.
					if (frame.isPrepared()) {
						frameId = resources.getIdentifier(frame.getFileName(), "drawable", packageName);
						stream = resources.openRawResource(frameId);
					} else if (frame.isFromFile()) {
						stream = new FileInputStream(frame.getFullPath());
					} else {
						stream = context.getAssets().open(frame.getFullPath());
					}
					encoder.writeVideoFrame(stream);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			encoder.writeAudio(audio);
			encoder.finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The share intent is sent even if encoding failed. Title and message fall back to empty
		// strings when their resources are missing.
		String title = "";
		String message = "";
		try {
			title = resources.getString(titleResId);
		} catch (Exception e) {
		}
		try {
			message = resources.getString(messageResId);
		} catch (Exception e) {
		}
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		// context must be an Activity, or the cast below throws ClassCastException. The chooser
		// result comes back with request code 2.
		sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + videoPath));
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		sendIntent.putExtra(Intent.EXTRA_TEXT, message);
		sendIntent.setType("video/avi");
		((Activity) context).startActivityForResult(Intent.createChooser(sendIntent, context.getString(DialogStrings.shareChooserTitle)), 2);
	}

	/**
	 * Writes exactly frameCount chunks. Recordings must be ordered by ascending start frame: a
	 * recording whose start frame is passed without a match is never reached. A slot that starts a
	 * recording opens it. Other slots continue the current recording, and write silence once none
	 * is open or it is exhausted.
	 */
	private void writeAudioTrack(File file, List<RecordedSound> recordings, int frameCount) {

		FileOutputStream fos;
		try {
			fos = new FileOutputStream(file);
			if (recordings != null && recordings.size() > 0) {
				int remaining = 0;
				int audioCount = 0;
				byte[] emptyFrame = new byte[frameSize];
				int length = emptyFrame.length;
				for (int i = 0; i < length; i++) {
					emptyFrame[i] = 0;
				}

				RecordedSound recordedSound = recordings.get(0);

				int startFrame = recordedSound.getStartFrame();
				InputStream soundStream = null;
				int recordingCount = recordings.size();
				int frameSize = this.frameSize;

				AssetManager assetManager = resources.getAssets();
				String currentSoundFile = null;

				for (int i = 0; i < frameCount; i++) {

					// Get the recorded sound corresponding to the current
					// frame, if any
					if (i == startFrame && audioCount < recordingCount) {
						String fileName = recordedSound.getFileName();
						try {
							// Clean actual sound dedicated
							if (soundStream != null) {
								soundStream.close();
							}

							// File-based recordings are deleted once the next recording opens, or
							// at the end, so they are consumed by this call. Asset recordings are
							// left alone.
							if (currentSoundFile != null) {
								new File(currentSoundFile).delete();
							}

							// Getting sound dedicated to the video
							if (recordedSound.isAsset()) {
								currentSoundFile = null;
								soundStream = assetManager.open(fileName);
							} else {
								currentSoundFile = fileName;
								file = new File(fileName);
								soundStream = new FileInputStream(file);
							}
							// Assumes a 46-byte WAV header before the PCM data.
							soundStream.skip(46); // Skip header's wav
							remaining = soundStream.available();
							frameSize = this.frameSize;
							// The last chunk of a recording is shorter than frameSize and is not
							// padded. For example, 3000 remaining bytes with a frameSize of 5880
							// writes 3000 bytes.
							if (remaining < frameSize) {
								frameSize = remaining;
							}
							byte[] audioData = new byte[frameSize];
							soundStream.read(audioData, 0, audioData.length); // Reading sound in the Wav

							// Write the frame on the audio file (with the
							// duration of the video's framerate or less when it
							// is a small file), that is filled with silence
							// (empty frames) if the frame is empty.
							fos.write(audioData, 0, audioData.length);

						} catch (IOException e) {
							e.printStackTrace();
						}

						audioCount++;

						// Getting frame to which a new sound is associated
						if (audioCount < recordingCount) {
							recordedSound = recordings.get(audioCount);
							startFrame = recordedSound.getStartFrame();
						}

					} else {

						// Get current sound's remaining in case the sound is
						// more than video's framerate
						try {
							// With no stream open yet, the exception here yields -1, and the slot
							// becomes a silent frame.
							remaining = soundStream.available();
						} catch (Exception e) {
							remaining = -1;
						}
						try {
							if (soundStream != null && remaining > 0) {
								frameSize = this.frameSize;

								// less frameduration
								if (remaining < frameSize) {
									frameSize = remaining;
								}
								byte[] audioData = new byte[frameSize];
								soundStream.read(audioData, 0, audioData.length); // Reading sound in the Wav
								// Write the frame on the audio file (with the
								// duration of the video's framerate or less when it
								// is a small file), that is filled with silence
								// (empty frames) if the frame is empty.
								fos.write(audioData, 0, audioData.length);

							} else {
								fos.write(emptyFrame, 0, emptyFrame.length);
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				if (soundStream != null) {
					soundStream.close();
				}
				if (currentSoundFile != null) {
					new File(currentSoundFile).delete();
				}
			}
			fos.close();
		} catch (Exception e) {
			Log.e("Rapper", "Generate Video Process failed!");
			e.printStackTrace();
		}
	}

}
