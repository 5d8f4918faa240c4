package com.gi.playinglibrary.core.thread;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioRecord.OnRecordPositionUpdateListener;
import android.media.MediaRecorder.AudioSource;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.gi.playinglibrary.core.animation.AnimationView;
import com.gi.playinglibrary.core.config.StoragePaths;
import com.gi.playinglibrary.core.data.PlayingData;
import com.gi.playinglibrary.core.model.ModeSettings;
import com.gi.playinglibrary.core.sound.TimeStretchPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Records microphone audio to a wav file whose name starts with StoragePaths.voicePrefix. Audio is
 * written only after a peak exceeds sensitivity, and recording ends after silenceLimit quiet
 * notifications. The result is 1 for a normal finish and 2 when cancelled.
 */
public class VoiceRecorder extends
		AsyncTask<Void, Integer, Integer> {
	
	public static final String tag = VoiceRecorder.class.getSimpleName();
	/**
	 * Shared by all instances. It is incremented on short recordings up to 5; the sixth short
	 * recording resets it to 0 and shows the settings hint.
	 */
	public static int problemCount = 0;
	
	//general data
	private AnimationView view;
	private ModeSettings settings;
	private AudioRecord recorder;
	private TimeStretchPlayer player;
	private volatile boolean cancelled = false, finished=false, talking=false;
	private long lastPublishTime=0, talkStartTime = 0;

	private int bufferSize, peakLevel, silentCount, silenceLimit, sampleRate, outputRate;
	private String filePath;
	private FileOutputStream outputStream;
	private byte buffer[];
	private float intervalSeconds, ratio;
	private long sensitivity;
	
	private Context context;

	
	/* Constructor */
	public VoiceRecorder(AnimationView view, ModeSettings settings,
			long maxSampleMillis, long sensitivity, int outputRate, int sampleRate, float ratio, float intervalSeconds, int maxSilenceOccurences){
			
		// A non-positive sensitivity falls back to StoragePaths.fallbackSensitivity.
		if(sensitivity>0)
			this.sensitivity = sensitivity;
		else
			this.sensitivity = StoragePaths.fallbackSensitivity;
		
		this.view = view;
		
		if (settings == null)
			settings = new ModeSettings();
		this.settings = settings;

		this.sampleRate = sampleRate;
		this.outputRate = outputRate;
		
		// Without a ratio, playback speed is outputRate / sampleRate, e.g. 44100 / 22050 = 2.0.
		if(ratio>0.0F)
			this.ratio=ratio;
		else
			this.ratio = ((float) outputRate) / sampleRate;
				
		this.intervalSeconds = intervalSeconds;
		this.silenceLimit = maxSilenceOccurences;
		
		this.context = view.getContext();
	}
	
	/* Constructor */
	public VoiceRecorder(AnimationView view, ModeSettings settings,
			long sensitivity, int sampleRate){
		// The player sample rate becomes outputRate. The interval is 0.5 s and the base silence
		// limit is 4.
		this(view, settings, 15000, sensitivity, PlayingData.getPlayerSampleRate(), sampleRate, PlayingData.getPitch(), 0.5F, 4);
	}


	
	//runs on UI thread before doInBackground
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		cancelled = false;
		talking = false;
		silentCount = 0;
		
		try {
			if (player != null)
				player.stop();
		} catch (Exception e) {
		}

		player = null;

		// The frame state is static on AnimationView, so it is reset before each recording.
		AnimationView.frameCounter = 0;
		AnimationView.selectedFrames = new ArrayList<Integer>();
		
		// This adjusts the sensitivity set by the constructor and must run before any peak is
		// compared.
		loadSensitivity(context);
	}
	
	//background method for recording
	@Override
	protected Integer doInBackground(Void... params) {
		int result = 1;
		
		try {
			// initRecorder has already started recording and attached the peak listener. A
			// recorder that cannot be made ends the task through the catch below.
			bufferSize = initRecorder();
			
			if(bufferSize<=0)
				bufferSize = 88200;
	
			// This replaces the base limit with a count of notifications. With 22050 Hz, a
			// 2048-byte buffer and 500 ms: 22050/2048 = 10, 1000/500 = 2, 10/2 = 5, ceil(5*4) =
			// 20. Both divisions are integer divisions, and intervalSeconds under 0.001 makes the
			// millisecond value 0, which throws.
			silenceLimit = scaleSilenceLimit(sampleRate, bufferSize, (int)(1000*intervalSeconds));
							
			buffer = new byte[bufferSize];
			peakLevel = 0;

			// The name has one-second resolution.
			String timeStamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date());
			filePath = StoragePaths.voicePrefix+timeStamp+".wav";
			
			// Write out the wav file
			File file = new File(filePath);
			try {
				outputStream = new FileOutputStream(file);
				recorder.startRecording();
				finished = false;
				talking = false;
				silentCount = 0;
			
				//loop until the silence limit has been reached or cancellation...
				while (!finished && !cancelled && (buffer = readBuffer(bufferSize)).length > 0) {
	
					// readBuffer always returns bufferSize bytes, so the loop ends only through
					// finished or cancelled. Those flags are set by onProgressUpdate, the periodic
					// listener or stopRecording.
					if (silentCount >= silenceLimit)
						finished = true;
					
					// Silence before speech is never written, so the file starts at the first loud
					// notification.
					if (talking && !finished) {
						try {
							outputStream.write(buffer);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

				peakLevel = -1;
				// stopRecording may already have released and nulled the recorder, so failures
				// here are ignored.
				try {
					recorder.stop();
				} catch (Exception e) {
				}
				try {
					recorder.release();
				} catch (Exception e) {
				}
	
				recorder = null;
	
				// Write a wav header
				writeWavHeader(outputStream, file, outputRate);
				outputStream.close();
				
			} catch (FileNotFoundException e) {
				// Without a file the recording is dropped and the microphone released.
				e.printStackTrace();
				stopRecording();
			}
			
		} catch (Exception e) { 
			// Any other failure cancels the task, which makes the result 2.
			e.printStackTrace();
			try {
				outputStream.close();
			} catch (Exception ex) {
			}
			stopRecording();
		}
		
		if(cancelled)
			result = 2;
		
		return result;
	}
	
	// Runs on UI thread when progress is published
	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
		
		int peak = progress[0];

		//set in list, only filled while speaking
		long currentTime = System.currentTimeMillis();
		float interval = 1000.0F*intervalSeconds;
		
		// While talking, at most one peak per interval is kept. frameCounter holds the highest
		// kept peak.
		if(talking){
			if((currentTime - lastPublishTime) > interval){
				lastPublishTime = currentTime;
				if(peak>AnimationView.frameCounter)
					AnimationView.frameCounter = peak;
				
				AnimationView.selectedFrames.add(peak);
			}
		}
		
		// A loud notification starts talking once and always clears the silence count.
		if (peak > sensitivity) {
			if (!talking && !cancelled) {
				talking = true;
				view.showAnimation(settings.getListenIn());
				
				//count talking Time ...
				talkStartTime = System.currentTimeMillis();
			}
			
			silentCount = 0;
		} else {
			// Quiet notifications count only after talking began, so waiting before speech never
			// ends the recording.
			if (talking) {
				silentCount++;
				
				if (silentCount >= silenceLimit)
					finished = true;
			}
		}
	}
	
	// Runs on UI thread after doInBackground
	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
	
		// After cancel(true), onCancelled runs instead of this method; talkStartTime > 0 means
		// speech was detected.
		if (result == 1 && talkStartTime > 0 && !cancelled) {
			
			view.showAnimation(settings.getListenOut());
			// From here talkStartTime holds the talking duration in ms.
			this.talkStartTime = System.currentTimeMillis() - talkStartTime;
			
			try {
				if (!cancelled) {
					PlayingData.addLevelAnimations(PlayingData.getAnimation(settings.getSpeaking()));
					List<Integer> animationFrames = new ArrayList<Integer>();
					
					if(PlayingData.frames!=null && PlayingData.frames.length>0){
						// This maps peaks onto frame indices below frames.length. With
						// frameCounter 9000 and 10 frames, divisor = 901 and peak 9000 gives index
						// 9.
						int divisor = (AnimationView.frameCounter/PlayingData.frames.length)+1;
						// One frame per 500 ms of stretched playback: 3000 ms at ratio 1.5 gives
						// 3000/750 = 4 frames.
						int animationFrameCount = (int)Math.ceil((float)talkStartTime / (500.0F*ratio));
						int recordedFrameCount = AnimationView.selectedFrames.size();

						for(int i=0; (i < recordedFrameCount && i < animationFrameCount); i++)
							animationFrames.add(AnimationView.selectedFrames.get(i)/divisor);
						
						this.view.speakFrames(settings.getSpeaking(), animationFrames, PlayingData.frames, ratio);					
					}
					
					// Start a new thread to play back the voice sample...
					this.player = new TimeStretchPlayer(view, filePath, outputRate, ratio);
					this.player.play();				
				}
				
				if (talkStartTime <= 2000){ //after repeated very short recordings, point the user to the settings
					if(problemCount<=4){
						problemCount++;
					}else{
						problemCount = 0;

						this.view.post(new Runnable(){
							@Override
							public void run() {
								Toast.makeText(context, "Record problems? Press \"menu\" button and enter Settings screen", Toast.LENGTH_LONG).show();							
							}
						});
					}
				}
				
				
			} catch (Exception e) {
				Log.e("SoundManager", "stopRecordAndPlaySound() -> Play recorded sound failed!");
				e.printStackTrace();
			}
		}
	}

	/**
	 * load settings for statement detection
	 */
	private void loadSensitivity(Context context) {
		try {
			SharedPreferences settings = context.getSharedPreferences("talking_prefs", Context.MODE_PRIVATE);
			int level = settings.getInt("talking_sensibility", 0);
	
			// Negative levels raise the threshold and positive levels lower it. Other values,
			// including the default 0, leave it unchanged.
			if (level == -1)
				this.sensitivity += 3000;
			else if (level == -2)
				this.sensitivity += 6000;
			else if (level == 1)
				this.sensitivity -= 1000;
			else if (level == 2)
				this.sensitivity -= 2000;
	
			// A threshold of zero or below would treat silence as speech, so it is clamped to 500.
			if (this.sensitivity <= 0)
				this.sensitivity = 500;
	
		} catch (Exception ex) {
			Log.e("Playing", "Preferences exception");
			ex.printStackTrace();
		}
	}

	private int initRecorder() {
		int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, 
			AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
		
		// A non-positive size is an error code from getMinBufferSize.
		if(minBufferSize<=0)
			minBufferSize = 2048;
		
		try {
			// Initialize audio recorder.
			recorder = new AudioRecord(AudioSource.MIC, sampleRate, 
					AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
			
			// The recorder stays uninitialized, for example, while another app holds the
			// microphone. The retry has no limit and blocks this thread until it succeeds.
			boolean needInit = (recorder.getState() == AudioRecord.STATE_UNINITIALIZED);
			
			while (needInit) {
				Thread.sleep(1000);
				recorder.release();
				recorder = new AudioRecord(AudioSource.MIC, sampleRate, 
						AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
				
				needInit = (recorder.getState() == AudioRecord.STATE_UNINITIALIZED);
			}

		} catch (Exception e) {
			e.printStackTrace();
			
			// Initialize audio recorder.
			recorder = new AudioRecord(AudioSource.MIC, sampleRate, 
					AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, 2048);
		}
		
		//notification interval
		recorder.setRecordPositionUpdateListener(new OnRecordPositionUpdateListener(){

			@Override
			public void onMarkerReached(AudioRecord record) {
				Log.i("AudioRecord", "MarkReachedCalled!");
			}

			// Measures the peak of the most recently read buffer and publishes it to
			// onProgressUpdate.
			@Override
			public void onPeriodicNotification(AudioRecord record) {

				if (silentCount >= silenceLimit)
					finished = true;
				else{
					peakLevel = peakAmplitude(buffer);
					publishProgress(peakLevel);
				}
			}    });
		
		// The period is in frames. A buffer of N bytes holds N/2 16-bit mono frames, so one
		// notification comes per two buffer reads, or sampleRate/N notifications per second.
		recorder.setPositionNotificationPeriod(minBufferSize);
		recorder.startRecording();
		
		return minBufferSize;
	}
		
	/* stop current recording */
	public void stopRecording() {
		// Setting both flags lets the read loop exit on its next check.
		cancelled = true;
		finished = true;
		
		if (player != null) {
			try {
				player.stop();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
	
			player = null;
		}

		if (recorder != null) {
			try {
				recorder.stop();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			try {
				recorder.release();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			recorder = null;
		}
		
		//release thread
		try {
			notifyAll();
		} catch (Exception ie) {

		}
		
		// After this call onPostExecute is skipped, so no playback follows.
		this.cancel(true);
	}

	/**
	 * Scales the silence limit by the number of buffers read per
	 * notification interval of the given milliseconds.
	 */
	private int scaleSilenceLimit(int sampleRate, int bufferSize, int millis) {
		float perInterval = buffersPerInterval(sampleRate, bufferSize, millis);
		return (int) Math.ceil(perInterval * silenceLimit);
	}

	private float buffersPerInterval(int sampleRate, int bufferSize, int millis) {
		float mult =  1000 / millis; //intervals per second
		return sampleRate / bufferSize / mult;
	}

	private int peakAmplitude(byte[] pcmData) {
		int maxSample = 0;		
		int sample = 0;
		
		if (pcmData != null) {
			for (int i = 0; i < pcmData.length - 2; i = i + 2) {
				sample = 0;
				
				// Samples are 16-bit little-endian. The high byte keeps its sign and the low byte
				// is masked, e.g. 0x10, 0xFF gives -240 and a magnitude of 240.
				sample = sample + (pcmData[i + 1] << 8);
				sample = sample + (pcmData[i] & 0xFF);
				                    
				sample = Math.abs(sample);
				
				if (sample > maxSample)
					maxSample = sample;
			}

			return maxSample;
		} else
			return 0;
	}
	
	public byte[] readBuffer(int bufferSize) {
		// A fresh array is returned each call; the loop stores it in buffer for the listener to
		// measure.
		byte[] buffer = new byte[bufferSize];
		//Allow the recorder to record the specified amount of bytes...
		recorder.read(buffer, 0, bufferSize);
		
		return buffer;
	}

	public void writeWavHeader(FileOutputStream out, File file, int sampleRate) {

		long totalAudioLen = file.length();
		// The RIFF size excludes the 8-byte RIFF prefix: 44 + len - 8 = len + 36.
		long totalDataLen = totalAudioLen + 36;
		
		// The helpers are big-endian, so the low four bytes are copied in reverse to get
		// little-endian fields.
		byte[] dataLenBytes = longToBytes(totalDataLen);
		byte[] lenBytes = longToBytes(totalAudioLen);
		byte[] sampleRateBytes = intToBytes(sampleRate);
		byte[] byteRateBytes = intToBytes(sampleRate * 2);
		
		byte[] header = new byte[44];
		
		header[0] = 'R'; // RIFF
		header[1] = 'I';
		header[2] = 'F';
		header[3] = 'F';
		header[4] = dataLenBytes[7]; // RIFF chunk size
		header[5] = dataLenBytes[6]; // RIFF chunk size
		header[6] = dataLenBytes[5]; // RIFF chunk size
		header[7] = dataLenBytes[4]; // RIFF chunk size
		header[8] = 'W'; // WAVE
		header[9] = 'A';
		header[10] = 'V';
		header[11] = 'E';
		header[12] = 'f'; // fmt 
		header[13] = 'm';
		header[14] = 't';
		header[15] = ' ';
		header[16] = 16; // 4 bytes: size of 'fmt ' chunk
		header[17] = 0;
		header[18] = 0;
		header[19] = 0;
		header[20] = 1; // | format = 1
		header[21] = 0;
		header[22] = 1; // channels: mono
		header[23] = 0;
		header[24] = sampleRateBytes[3]; // sampleRateBytes is big endian, the header takes it little endian
		header[25] = sampleRateBytes[2];
		header[26] = sampleRateBytes[1];
		header[27] = sampleRateBytes[0];
		header[28] = byteRateBytes[3]; // | byteRate = sampleRate * 2 bytes per mono 16-bit sample
		header[29] = byteRateBytes[2];
		header[30] = byteRateBytes[1];
		header[31] = byteRateBytes[0];
		header[32] = 2; // | block align
		header[33] = 0;
		header[34] = 16; // | bits per sample
		header[35] = 0;
		header[36] = 'd';
		header[37] = 'a';
		header[38] = 't';
		header[39] = 'a';
		header[40] = lenBytes[7]; // Length of data in file i.e. totalLen-44
		header[41] = lenBytes[6]; // Length of data in file i.e. totalLen-44
		header[42] = lenBytes[5]; // Length of data in file i.e. totalLen-44
		header[43] = lenBytes[4]; // Length of data in file i.e. totalLen-44
		
		try {
			// The caller's stream is closed here. The whole file is read into memory, and the file
			// is truncated and rewritten with the header in front.
			out.close(); //close file output save...
			
			FileInputStream fileIn = new FileInputStream(file);
			
			int fileLength = (int) file.length();
			byte[] fileBytes = new byte[fileLength + fileLength % 4];
			
			fileIn.read(fileBytes, 0, fileBytes.length);

			fileIn.close();
			
			FileOutputStream fileOut = new FileOutputStream(file);			
			
			fileOut.write(header);
			fileOut.write(fileBytes);
			
			fileOut.close();
			
		} catch (IOException e) {
			e.printStackTrace();
		}	
	}

	//Converts an Integer to a byte array
	public static byte[] intToBytes(final int i) {
		// Big-endian, e.g. 44100 gives 00 00 AC 44.
		return new byte[] { (byte) (i >>> 24), (byte) (i >>> 16 & 0xff),
				(byte) (i >>> 8 & 0xff), (byte) (i & 0xff) };
	}

	//Converts a Long to a byte array
	public static byte[] longToBytes(final long i) {
		return new byte[] { (byte) (i >>> 56), (byte) (i >>> 48 & 0xff),
				(byte) (i >>> 40 & 0xff), (byte) (i >>> 32 & 0xff),
				(byte) (i >>> 24 & 0xff), (byte) (i >>> 16 & 0xff),
				(byte) (i >>> 8 & 0xff), (byte) (i & 0xff) };
	}
	
}
