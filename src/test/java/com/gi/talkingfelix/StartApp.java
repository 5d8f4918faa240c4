package com.gi.talkingfelix;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import com.gi.playinglibrary.core.animation.AnimationView;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start (the README's start command, not part of the test run): Robolectric hosts the
 * app, Main is built as Android would, the splash's loading task finishes, the activity it starts
 * is followed to Playing, and each screen is saved as a PNG under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = StartApp.BitmapSurfaceView.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ActivityController<Main> main = AppRun.main();
        save(main.get(), "screen-main.png", null);
        ActivityController<Playing> playing = Robolectric.buildActivity(Playing.class, AppRun.follow(main)).setup();
        // The host creates the character's surface and shows what its render thread drew there.
        AnimationView character = playing.get().getPlayingView();
        BitmapSurfaceView.surface = Bitmap.createBitmap(character.getWidth(), character.getHeight(), Bitmap.Config.ARGB_8888);
        character.surfaceCreated(character.getHolder());
        Thread.sleep(300);
        character.surfaceDestroyed(character.getHolder());
        save(playing.get(), "screen-playing.png", character);
        playing.pause().stop().destroy();
    }

    /** The host's compositor for the character's SurfaceView: its surface is a Bitmap. */
    @Implements(SurfaceView.class)
    public static class BitmapSurfaceView extends ShadowSurfaceView {
        static Bitmap surface;
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas(Rect dirty) {
                return surface == null ? null : new Canvas(surface);
            }
        };

        @Override
        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    /** Draws the window; a SurfaceView's surface goes behind the window's views, as on a device. */
    private static void save(Activity activity, String name, SurfaceView surfaceView) throws Exception {
        View root = activity.getWindow().getDecorView();
        Drawable background = root.getBackground();
        if (surfaceView != null) {
            int[] at = new int[2];
            surfaceView.getLocationInWindow(at);
            LayerDrawable layers = new LayerDrawable(new Drawable[] { background,
                    new BitmapDrawable(activity.getResources(), BitmapSurfaceView.surface) });
            layers.setLayerInset(1, at[0], at[1], root.getWidth() - at[0] - surfaceView.getWidth(),
                    root.getHeight() - at[1] - surfaceView.getHeight());
            root.setBackground(layers);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        root.setBackground(background);
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(activity.getClass().getSimpleName() + " screen saved to " + file.getAbsolutePath());
    }
}
