/*
 * Robolectric tests of video recording, which menu item 1 of the Playing screen toggles on and
 * off. Frames are drawn by hand, as in AnimationTest. The send intent inside the share chooser is
 * then read, and the AVI file it points to is parsed at fixed byte offsets. The first test checks
 * the RIFF layout, the idx1 index, the JPEG frames and the audio chunk, in which the laugh starts
 * at the frame where Cosquillas began and silence surrounds it. The second test checks that
 * pausing the screen while recording cancels the video.
 */
package com.gi.playinglibrary.core.animation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;

import com.gi.talkingfelix.AppRun;
import com.gi.talkingfelix.Playing;
import com.gi.talkingfelix.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    /**
     * Audio bytes per video frame: 22050 samples/s × 2 bytes × 2 channels / 12 frames/s = 7350
     * bytes.
     */
    private static final int FRAME_AUDIO = 22050 * 2 * 2 / 12;
    private ActivityController<Playing> controller;
    private AnimationView view;
    private Canvas canvas;

    @Before
    public void startPlaying() throws Exception {
        controller = AppRun.playing();
        view = controller.get().getPlayingView();
        // The Bitmap is not kept, because these tests check the written file, not pixels.
        canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
    }

    @After
    public void leave() {
        controller.pause().stop().destroy();
    }

    private void draw(int frames) {
        for (int i = 0; i < frames; i++) {
            view.animThread.drawFrame(canvas);
        }
    }

    /**
     * Reads the whole asset into memory, closing the stream even when reading fails.
     */
    private static byte[] asset(String path) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    /**
     * Reads four bytes at the given offset as a chunk or list id.
     */
    private static String tag(ByteBuffer avi, int at) {
        return new String(avi.array(), at, 4);
    }

    @Test
    public void aRecordedVideoHoldsTheDrawnFramesAndTheSoundsAtTheirFramesAndIsShared() throws Exception {
        ShadowActivity activity = shadowOf(controller.get());
        // The first click starts recording, and the click after the draws below stops it.
        activity.clickMenuItem(1);
        // Two Idle frames come before the sound, so the track begins with 2 × 7350 silent bytes.
        draw(2);
        view.showAnimation("Cosquillas");
        // Cosquillas' three frames, one call that goes back to Idle, then four Idle frames.
        draw(8);
        activity.clickMenuItem(1);

        Intent[] chooser = new Intent[1];
        // Each poll takes the next activity started for a result and keeps the last one found.
        // Waiting stops once that intent is a chooser.
        AppRun.await(() -> {
            ShadowActivity.IntentForResult started = activity.getNextStartedActivityForResult();
            chooser[0] = started == null ? chooser[0] : started.intent;
            return chooser[0] != null && Intent.ACTION_CHOOSER.equals(chooser[0].getAction());
        });
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/avi", send.getType());
        assertEquals(controller.get().getString(R.string.video_share_title), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(controller.get().getString(R.string.video_share_text), send.getStringExtra(Intent.EXTRA_TEXT));

        // EXTRA_STREAM carries a file path, which is read directly. The buffer is little-endian to
        // match RIFF sizes.
        ByteBuffer avi = ByteBuffer.wrap(Files.readAllBytes(Paths.get(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath())))
                .order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", tag(avi, 0));
        // The RIFF size leaves out its own 8-byte id and size.
        assertEquals(avi.capacity() - 8, avi.getInt(4));
        assertEquals("AVI ", tag(avi, 8));
        assertEquals("hdrl", tag(avi, 20));
        // Each stream's strl list holds its own header and format, and both fit in hdrl.
        assertEquals("strl", tag(avi, 96));
        assertEquals("vids", tag(avi, 108));
        // The first strl LIST has its id at 88, its size at 92 and "strl" at 96, so it ends at 88
        // + 8 + size, which must be 212. The second LIST has its size at 216 and "strl" at 220.
        assertEquals(88 + 8 + avi.getInt(92), 212);
        assertEquals("strl", tag(avi, 220));
        assertEquals("auds", tag(avi, 232));
        // The hdrl size, stored at 16, counts from 20, so hdrl must end exactly where the second
        // strl does.
        assertEquals(20 + avi.getInt(16), 212 + 8 + avi.getInt(216));
        assertEquals("movi", tag(avi, 322));
        // The movi size at 318 counts from 322, so idx1 starts at 322 + size, right after movi.
        int idx1 = 318 + 8 + avi.getInt(318) - 4;
        assertEquals("idx1", tag(avi, idx1));
        // idx1 must be the last chunk and end at the end of the file.
        assertEquals(avi.capacity(), idx1 + 8 + avi.getInt(idx1 + 4));
        // Nine frames drawn while recording, then the one sound track.
        int entries = avi.getInt(idx1 + 4) / 16;
        assertEquals(10, entries);
        for (int i = 0; i < 9; i++) {
            int at = avi.getInt(idx1 + 8 + 16 * i + 8);
            assertEquals("00dc", tag(avi, at));
            // Each frame chunk's data, after its 8-byte header, starts with the JPEG start marker
            // FF D8.
            assertEquals((byte) 0xFF, avi.get(at + 8));
            assertEquals((byte) 0xD8, avi.get(at + 9));
        }
        int audioAt = avi.getInt(idx1 + 8 + 16 * 9 + 8);
        assertEquals("01wb", tag(avi, audioAt));

        // Frames 0 and 1 are silent, the laugh starts at frame 2 and runs 4.8 frames, then silence.
        byte[] laugh = asset("audio/basic/risa.wav");
        // The bytes after the first 46 of the WAV asset are compared as the laugh's samples.
        byte[] pcm = Arrays.copyOfRange(laugh, 46, laugh.length);
        int size = avi.getInt(audioAt + 4);
        // avih and the video stream declare the nine frames; the audio stream its 4-byte sample frames.
        assertEquals(9, avi.getInt(48));
        assertEquals(9, avi.getInt(140));
        assertEquals(size, 4 * avi.getInt(264));
        // With 7350 bytes per frame, the size is 4 × 7350 + pcm.length = 29400 + pcm.length. That
        // leaves 14700 zero bytes after the laugh, which the last check reads.
        assertEquals(9 * FRAME_AUDIO - 5 * FRAME_AUDIO + pcm.length, size);
        byte[] track = Arrays.copyOfRange(avi.array(), audioAt + 8, audioAt + 8 + size);
        assertArrayEquals(new byte[2 * FRAME_AUDIO], Arrays.copyOfRange(track, 0, 2 * FRAME_AUDIO));
        assertArrayEquals(pcm, Arrays.copyOfRange(track, 2 * FRAME_AUDIO, 2 * FRAME_AUDIO + pcm.length));
        assertArrayEquals(new byte[size - 2 * FRAME_AUDIO - pcm.length], Arrays.copyOfRange(track, 2 * FRAME_AUDIO + pcm.length, size));
        // Leaves a copy at target/last-video.avi, relative to the working directory. Files.write
        // throws if that directory does not exist.
        Files.write(Paths.get("target", "last-video.avi"), avi.array());
    }

    @Test
    public void leavingTheScreenWhileRecordingDropsTheVideo() {
        shadowOf(controller.get()).clickMenuItem(1);
        // Pausing with recording on turns the sound off and shows the video_cancelled toast.
        controller.pause();
        assertFalse(view.isSoundOn());
        assertEquals(controller.get().getString(R.string.video_cancelled), ShadowToast.getTextOfLatestToast());
        // Resumed again so that the @After pause, stop and destroy chain starts from a resumed
        // activity.
        controller.resume();
    }
}
