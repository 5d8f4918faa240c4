/*
 * Frames are checked by sampling pixels of the static Bitmap that the BitmapSurfaceView shadow
 * draws into. The Bitmap is made at the view's laid-out size after setup. Each loss and return of
 * the surface is signalled by hand through the view's holder callbacks, in the order the host
 * uses.
 */
package com.gi.talkingfelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;

import com.gi.playinglibrary.core.animation.AnimationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Leaving Playing and coming back, with the host's surface a Bitmap that it destroys and makes again. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = StartApp.BitmapSurfaceView.class)
public class ResumeTest {
    private ActivityController<Playing> controller;
    private AnimationView view;

    /** True when the render thread draws the character on the surface within a second. */
    private boolean drawsFrames() throws Exception {
        // Clears the surface, then samples its centre pixel every 20 ms for up to one second; any
        // pixel that is not transparent counts as a drawn frame.
        Bitmap surface = StartApp.BitmapSurfaceView.surface;
        surface.eraseColor(Color.TRANSPARENT);
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end) {
            if (surface.getPixel(surface.getWidth() / 2, surface.getHeight() / 2) != Color.TRANSPARENT) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * The activity pauses and stops before the surface goes, and the surface returns only after
     * restart and resume.
     */
    private void leaveAndComeBack() {
        controller.pause().stop();
        view.surfaceDestroyed(view.getHolder());
        controller.restart().resume();
        view.surfaceCreated(view.getHolder());
    }

    @Test
    public void theCharacterAnimatesAndListensAgainAfterComingBack() throws Exception {
        controller = Robolectric.buildActivity(Playing.class, AppRun.splash()).setup();
        view = controller.get().getPlayingView();
        // setup has laid the view out, so its width and height give the surface size.
        StartApp.BitmapSurfaceView.surface = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.surfaceCreated(view.getHolder());
        assertTrue(drawsFrames());
        // The host may take the surface away and give it back while the screen stays resumed.
        view.surfaceDestroyed(view.getHolder());
        view.surfaceCreated(view.getHolder());
        assertTrue(drawsFrames());

        leaveAndComeBack();
        assertTrue(drawsFrames());
        // Back on screen, the voice recorder is listening again rather than cancelled.
        assertFalse(view.getVoiceRecorder().isCancelled());
        long now = System.currentTimeMillis();
        // A tap at the centre plays Cosquillas, after which the character returns to Idle.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        assertEquals("Cosquillas", view.getCurrentAnimation());
        assertTrue(AppRun.await(() -> "Idle".equals(view.getCurrentAnimation())));

        // In guitar mode the character draws again but does not listen.
        controller.get().findViewById(R.id.tabs_recording).performClick();
        leaveAndComeBack();
        assertTrue(drawsFrames());
        // In guitar mode frames resume, but the recorder stays cancelled.
        assertTrue(view.getVoiceRecorder().isCancelled());
        controller.pause().stop().destroy();
    }
}
