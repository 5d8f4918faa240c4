/*
 * Drives the voice loop of Playing. The fake microphone fills each read with the current level as
 * little-endian 16-bit samples and sleeps as long as those mono samples last at 22050 Hz.
 * notifyPeriod reaches into the VoiceRecorder's private AudioRecord, fires its position listener,
 * idles the main looper and waits about one buffer's time. speak waits until the recorder is live,
 * raises the level and sends notifications; silenceUntil drops to zero and notifies until an
 * animation shows. Tests cover the loudness threshold, the saved WAV, the pitch-shifted playback
 * counted by CountingAudioTrack, cancellation, failure paths, the short-recording hint and
 * sensitivity levels.
 */
package com.gi.talkingfelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.os.Looper;

import com.gi.playinglibrary.core.animation.AnimationView;
import com.gi.playinglibrary.core.config.StoragePaths;
import com.gi.playinglibrary.core.data.PlayingData;
import com.gi.playinglibrary.core.thread.VoiceRecorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Listening and answering. The microphone gives samples of the loudness set in {@link #level}; the
 * host's periodic position notifications, which Robolectric does not send, are delivered here as the
 * device would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VoiceTest.CountingAudioTrack.class)
public class VoiceTest {
    /**
     * Static so the shadow, which Robolectric constructs, can reach it; startPlaying zeroes it
     * before each test.
     */
    private static final AtomicInteger trackSamples = new AtomicInteger();
    /**
     * Set on the test thread and read in readInByteArray on the recorder's thread, hence volatile.
     */
    private volatile short level;

    /** Counts the 16-bit samples written to any AudioTrack, which ShadowAudioTrack does not. */
    @Implements(AudioTrack.class)
    public static class CountingAudioTrack extends ShadowAudioTrack {
        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            trackSamples.addAndGet(size);
            return size;
        }
    }
    private ActivityController<Playing> controller;
    private AnimationView view;

    @Before
    public void startPlaying() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offset, int size, boolean blocking) {
                // Each pair of bytes gets level low byte first: 9000 (0x2328) is written as 0x28
                // then 0x23. The i + 1 bound leaves a trailing odd byte untouched.
                for (int i = offset; i + 1 < offset + size; i += 2) {
                    audioData[i] = (byte) level;
                    audioData[i + 1] = (byte) (level >> 8);
                }
                // A microphone gives 22050 mono samples a second.
                try {
                    // size bytes hold size / 2 samples, so a 4410-byte read sleeps 4410 * 1000 / 2
                    // / 22050 = 100 ms.
                    Thread.sleep(size * 1000L / 2 / 22050);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the recorder's thread can still see it was
                    // interrupted.
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        // Zeroed so samples counted in one test don't carry into the next.
        trackSamples.set(0);
        controller = AppRun.playing();
        view = controller.get().getPlayingView();
    }

    @After
    public void leave() {
        controller.pause().stop().destroy();
        // Removes the static microphone source so later tests don't read from it.
        ShadowAudioRecord.clearSource();
    }

    /**
     * Reads a private field declared on type, so fields of a superclass need that class passed.
     */
    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Sends one periodic notification of the current recorder, as the device does while recording. */
    private boolean notifyPeriod() throws Exception {
        return notifyPeriod(true);
    }

    /**
     * Returns false while the recorder or its buffer is not set up yet, which lets callers wait
     * for a live recorder.
     */
    private boolean notifyPeriod(boolean paced) throws Exception {
        VoiceRecorder task = view.getVoiceRecorder();
        AudioRecord record = (AudioRecord) field(task, VoiceRecorder.class, "recorder");
        if (record == null || field(task, VoiceRecorder.class, "buffer") == null) {
            return false;
        }
        ((AudioRecord.OnRecordPositionUpdateListener) field(record, AudioRecord.class, "mPositionListener")).onPeriodicNotification(record);
        shadowOf(Looper.getMainLooper()).idle();
        // One notification comes for every buffer's worth of frames.
        Thread.sleep(!paced ? 1 : (Integer) field(task, VoiceRecorder.class, "bufferSize") * 1000L / 22050);
        return true;
    }

    private void speak(int loudness, int notifications) throws Exception {
        // Waits for the first notification that reaches a live recorder before the loudness
        // changes.
        AppRun.await(() -> {
            try {
                return notifyPeriod();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        level = (short) loudness;
        // Gives the recorder time to read samples at the new loudness before the counted
        // notifications.
        Thread.sleep(200);
        for (int i = 0; i < notifications; i++) {
            notifyPeriod();
        }
    }

    private void silenceUntil(String animation, boolean paced) throws Exception {
        level = 0;
        Thread.sleep(200);
        AppRun.await(() -> {
            try {
                notifyPeriod(paced);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            // Every round sends one notification at level 0 before checking, so silence keeps
            // being reported until the character reaches the animation.
            return animation.equals(view.getCurrentAnimation());
        });
    }

    @Test
    public void loudInputIsRecordedThenRepeatedFasterWhileTheCharacterSpeaks() throws Exception {
        // 9000 is above the threshold in force, so three loud notifications start listening.
        speak(9000, 3);
        assertEquals("Listen_In", view.getCurrentAnimation());

        // Silence ends the recording and the character answers with the recorded voice.
        silenceUntil("DinamicSpeaking", true);
        assertTrue(PlayingData.getAnimation("DinamicSpeaking").getFrames().size() > 0);
        // Every voice_ file beside the voice prefix is a candidate; the longest one is the
        // recording under test.
        File[] voices = new File(StoragePaths.voicePrefix).getParentFile().listFiles((dir, name) -> name.startsWith("voice_"));
        // Earlier listeners that were stopped leave their empty files too.
        File voice = voices[0];
        for (File file : voices) {
            voice = file.length() > voice.length() ? file : voice;
        }
        byte[] header = new byte[44];
        try (FileInputStream in = new FileInputStream(voice)) {
            assertEquals(44, in.read(header));
        }
        assertEquals("RIFF", new String(header, 0, 4));
        // The microphone's samples are mono and 16-bit: one 2-byte block per sample.
        ByteBuffer format = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        // In the 44-byte WAV header, offset 22 is the channel count, 24 the sample rate, 28 the
        // byte rate and 32 the block align. Mono 16-bit makes the byte rate twice the sample rate.
        assertEquals(1, format.getShort(22));
        assertEquals(format.getInt(24) * 2, format.getInt(28));
        assertEquals(2, format.getShort(32));
        // Data bytes after the header, two per sample: a 44144-byte file holds 22050 samples.
        long samples = (voice.length() - 44) / 2;
        assertTrue(samples > 0);

        // Played back at the plist's pitch rate of 1.5: two samples out for every three in.
        AppRun.await(() -> trackSamples.get() >= samples / 1.5 - 2);
        // With 9000 samples recorded, 6000 should reach the track; the wait ends within 2 of that
        // and the check allows 3.
        assertEquals(samples / 1.5, trackSamples.get(), 3);
    }

    @Test
    public void quietInputIsIgnoredAndLeavingStopsListening() throws Exception {
        // Five notifications at 1500 stay under the threshold in force, so listening never starts.
        speak(1500, 5);
        assertEquals("Idle", view.getCurrentAnimation());
        VoiceRecorder task = view.getVoiceRecorder();
        // Pausing cancels the recorder task. The resume lets the @After's pause, stop and destroy
        // start from a resumed activity.
        controller.pause();
        assertTrue(task.isCancelled());
        controller.resume();
    }

    @Test
    public void aRecordingThatCannotBeSavedLetsGoOfTheMicrophone() throws Exception {
        String prefix = StoragePaths.voicePrefix;
        // voicePrefix is static and is pointed into a folder the test expects not to exist, so the
        // voice file cannot be created; finally restores it.
        StoragePaths.voicePrefix = StoragePaths.baseFolder + "missing/voice_";
        try {
            view.restartVoiceRecorder();
            VoiceRecorder task = view.getVoiceRecorder();
            assertTrue(AppRun.await(() -> task.getStatus() == AsyncTask.Status.FINISHED));
            // A null recorder shows the microphone was released after the save failed.
            assertNull(field(task, VoiceRecorder.class, "recorder"));
        } finally {
            StoragePaths.voicePrefix = prefix;
        }
    }

    @Test
    public void aSampleRateTheMicrophoneRefusesEndsListeningWithoutACrash() throws Exception {
        // recorderSampleRate is a private static in PlayingData; it is set to 1 so the microphone
        // refuses the rate.
        Field rate = PlayingData.class.getDeclaredField("recorderSampleRate");
        rate.setAccessible(true);
        Object saved = rate.get(null);
        AtomicReference<Throwable> crash = new AtomicReference<Throwable>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Records any exception that escapes a thread without its own handler; the previous
        // handler comes back in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
        try {
            rate.set(null, 1);
            view.restartVoiceRecorder();
            VoiceRecorder task = view.getVoiceRecorder();
            assertTrue(AppRun.await(() -> task.getStatus() == AsyncTask.Status.FINISHED));
            // Leaves time for a late exception on another thread after the task reports FINISHED.
            Thread.sleep(200);
            assertNull(crash.get());
            assertTrue(task.isCancelled());
        } finally {
            rate.set(null, saved);
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void theSixthShortRecordingInARowShowsTheSettingsHint() throws Exception {
        // Five earlier short recordings make this one the sixth; showing the hint resets the count
        // to 0.
        VoiceRecorder.problemCount = 5;
        speak(9000, 1);
        // A device with a small buffer notifies often, so the silence ends the recording quickly.
        silenceUntil("DinamicSpeaking", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().toString().contains("Settings"));
        assertEquals(0, VoiceRecorder.problemCount);
    }

    @Test
    public void theSettingsChoiceSetsTheSensitivityOfTheNextRecording() throws Exception {
        // Menu item 2 opens the sensitivity chooser, and item 0 stores level -2, the least
        // sensitive, whose threshold is 8000.
        shadowOf(controller.get()).clickMenuItem(2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(-2, controller.get().getSharedPreferences("talking_prefs", Context.MODE_PRIVATE).getInt("talking_sensibility", 0));

        // Pause and resume start a new recording, which reads the stored level.
        controller.pause().resume();
        // 7000 stays under 8000 and leaves Idle; 9000 passes it and starts listening.
        speak(7000, 4);
        assertEquals("Idle", view.getCurrentAnimation());
        speak(9000, 2);
        assertEquals("Listen_In", view.getCurrentAnimation());
    }

    @Test
    public void sensitivityLevelsMoveTheThresholdAndNeverReachZero() throws Exception {
        // Indexed by level + 2, so -2 gives 8000 and 2 gives 500; no level reaches zero.
        long[] thresholds = { 8000, 5000, 2000, 1000, 500 };
        for (int level = -2; level <= 2; level++) {
            // commit writes synchronously, so restartVoiceRecorder reads the new level.
            controller.get().getSharedPreferences("talking_prefs", Context.MODE_PRIVATE).edit().putInt("talking_sensibility", level).commit();
            view.restartVoiceRecorder();
            // The expected value is a boxed long, so the check passes only if sensitivity also
            // holds a long of that value.
            assertEquals("level " + level, thresholds[level + 2], field(view.getVoiceRecorder(), VoiceRecorder.class, "sensitivity"));
        }
    }
}
