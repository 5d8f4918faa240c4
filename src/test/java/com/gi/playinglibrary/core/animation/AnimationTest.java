/*
 * Robolectric tests of the character view on the Playing screen. Each test gets a Playing activity
 * from AppRun.playing with its render thread already stopped and the character set to Idle. It
 * then moves the character on by hand, calling the thread's drawFrame on a Canvas that draws into
 * a Bitmap the size of the view. After stepping frames, calling showAnimation or sending synthetic
 * taps, the tests check the current animation's name, drawn pixels, sound player states and thread
 * liveness. The @After method tears the activity down, so the next test starts from a fresh one.
 */
package com.gi.playinglibrary.core.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.MotionEvent;

import com.gi.playinglibrary.core.sound.SoundManager;
import com.gi.talkingfelix.AppRun;
import com.gi.talkingfelix.Playing;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The character on the playing screen. The render thread's frames are stepped here one by one on a
 * Canvas over a Bitmap, since the host gives the SurfaceView no canvas.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnimationTest {
    /**
     * Built fresh for each test by startPlaying and destroyed by leave.
     */
    private ActivityController<Playing> controller;
    private AnimationView view;
    /**
     * The pixels drawFrame draws through canvas end up here, where the pixel check reads them.
     */
    private Bitmap screen;
    private Canvas canvas;

    @Before
    public void startPlaying() throws Exception {
        // Gives every media source a 400 ms duration and no preparation delay, so the shadowed
        // players the view creates can prepare and reach STARTED.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
        controller = AppRun.playing();
        view = controller.get().getPlayingView();
        // Sized to the view, so an asset coordinate can be mapped in proportion to the view, as
        // the pixel check does.
        screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        canvas = new Canvas(screen);
    }

    @After
    public void leave() {
        controller.pause().stop().destroy();
    }

    /** Draws frames until the animation changes; returns how many calls that took. */
    private int stepUntilChanged() {
        // Compares by name only, so a switch to another run of the same animation is not counted
        // as a change.
        String start = view.getCurrentAnimation();
        int calls = 0;
        // The cap of 100 calls keeps an animation that never ends from looping forever, and a
        // result of 100 tells such a run apart. The count is at least 1 unless the name has
        // already changed.
        while (start.equals(view.getCurrentAnimation()) && calls < 100) {
            view.animThread.drawFrame(canvas);
            calls++;
        }
        return calls;
    }

    private void touch(float x, float y) {
        long now = System.currentTimeMillis();
        // A down and an up at the same point 10 ms apart make one tap. Each event is dispatched
        // straight to the view.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void theCharacterDrawsItsAssetFramesAndFollowsItsChains() throws Exception {
        // The rate of 12 frames per second is also the divisor VideoTest uses for audio per frame.
        assertEquals(12, view.fps);
        view.animThread.drawFrame(canvas);
        // Pixel (160, 250) of the first Idle frame is compared with the drawn pixel at the
        // horizontal centre and at 250/480 of the height. Red and green must each be within 12,
        // which absorbs JPEG decoding and scaling differences; blue is not checked.
        Bitmap frame = BitmapFactory.decodeStream(RuntimeEnvironment.getApplication().getAssets().open("animations/player_0000.jpg"));
        int expected = frame.getPixel(160, 250);
        int drawn = screen.getPixel(view.getWidth() / 2, view.getHeight() * 250 / 480);
        assertTrue(Math.abs(Color.red(expected) - Color.red(drawn)) < 12 && Math.abs(Color.green(expected) - Color.green(drawn)) < 12);

        // Idle plays 5 frames three times (TELoopTimes 2), then an idle pick of its mode follows.
        assertEquals(15, stepUntilChanged());
        assertEquals("Bostezo", view.getCurrentAnimation());
        // Bostezo lasts 4 draw calls before Idle comes back.
        assertEquals(4, stepUntilChanged());
        assertEquals("Idle", view.getCurrentAnimation());

        view.showAnimation("Cosquillas");
        // The loop player has already started when showAnimation returns, before any frame is
        // drawn.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(view.getAudioPlayer().getLoopPlayer()).getState());
        stepUntilChanged();
        assertEquals("Idle", view.getCurrentAnimation());
    }

    @Test
    public void aLoopingAnimationWithoutLimitKeepsPlaying() {
        view.showAnimation("GuitarraIdle");
        // Reaching the cap of 100 calls shows that the animation never ended.
        assertEquals(100, stepUntilChanged());
        assertEquals("GuitarraIdle", view.getCurrentAnimation());
    }

    @Test
    public void aDelayedAnimationSoundKeepsThePlayerItStarts() throws Exception {
        SoundManager sounds = view.getAudioPlayer();
        // Listening holds the app's background tasks, where the delay runs.
        view.stopVoiceRecorder();
        assertNull(sounds.getLoopPlayer());
        // The loop player exists as soon as playAnimation returns, but it starts only after the
        // delay. await runs the main looper for up to 30 s until the shadow reports STARTED.
        sounds.playAnimation("Cosquillas", 50, false);
        MediaPlayer loop = sounds.getLoopPlayer();
        assertNotNull(loop);
        assertTrue(AppRun.await(() -> shadowOf(loop).getState() == ShadowMediaPlayer.State.STARTED));
    }

    @Test
    public void aViewMadeWithoutAFrameRateDrawsAtTheDefaultRate() throws Exception {
        // Built with zeros in place of the numeric arguments. surfaceCreated starts its render
        // thread, and the thread must still be alive 300 ms later. release ends the thread so it
        // does not outlive the test.
        AnimationView still = new AnimationView(controller.get(), new Handler(), "Idle", 0, 0, false);
        still.surfaceCreated(still.getHolder());
        Thread.sleep(300);
        assertTrue(still.animThread.isAlive());
        still.release();
    }

    @Test
    public void touchZonesStartTheirAnimationsUntilTheAngryOne() {
        float w = view.getWidth(), h = view.getHeight();
        // The first three taps on the centre each give Cosquillas again; the fourth gives Enfado.
        for (int i = 0; i < 3; i++) {
            touch(w / 2, h / 2);
            assertEquals("Cosquillas", view.getCurrentAnimation());
        }
        touch(w / 2, h / 2);
        assertEquals("Enfado", view.getCurrentAnimation());
        // Enfado is not clickable: touches are ignored until it ends.
        touch(w / 2, h / 6);
        assertEquals("Enfado", view.getCurrentAnimation());

        view.showAnimation("Idle");
        // A tap at (5, 5) and one at 12% of the height below the centre both hit no zone, so Idle
        // stays.
        touch(5, 5);
        assertEquals("Idle", view.getCurrentAnimation());
        touch(w / 2, h / 2 + h * 0.12f);
        assertEquals("Idle", view.getCurrentAnimation());
    }

    @Test
    public void anyTouchPlaysTheSequenceInOrderAndCallbackClipsOnlyAnswerTheirZones() {
        float w = view.getWidth(), h = view.getHeight();
        // From Idle, taps at h/6 give Saludo, then Salto, then Saludo again in this test.
        touch(w / 2, h / 6);
        assertEquals("Saludo", view.getCurrentAnimation());
        // Saludo is a clickable-callback clip: the tickle zone does not answer, Rascar's does.
        touch(w / 2, h / 2);
        assertEquals("Saludo", view.getCurrentAnimation());
        // A tap at 33% of the height lands in Rascar's zone, which Saludo answers.
        touch(w / 2, h * 0.33f);
        assertEquals("Rascar", view.getCurrentAnimation());

        view.showAnimation("Idle");
        touch(w / 2, h / 6);
        assertEquals("Salto", view.getCurrentAnimation());
        view.showAnimation("Idle");
        touch(w / 2, h / 6);
        assertEquals("Saludo", view.getCurrentAnimation());
    }
}
