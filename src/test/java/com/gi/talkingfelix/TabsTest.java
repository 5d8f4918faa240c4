/*
 * Starts Playing through AppRun before each test, with Robolectric media hooks in place. Every
 * player reports a 400 ms duration, each created player's shadow is collected, and each
 * file-descriptor data source is named by its offset in the package file. These hooks let plays()
 * match a started player to an asset. Helpers idle the main looper, read the resource behind an
 * ImageView, click, count started players and tap a key in its panel's coordinates. The tests
 * drive the guitar, clock, gift, info and ecard tabs, and the @After undoes the static hooks.
 */
package com.gi.talkingfelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.gi.playinglibrary.core.animation.AnimationView;
import com.gi.playinglibrary.core.data.PlayingData;
import com.gi.playinglibrary.core.sound.SoundManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {
    private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
    private ActivityController<Playing> controller;
    private Playing playing;
    private AnimationView view;

    @Before
    public void startPlaying() throws Exception {
        // Each data source reports a 400 ms duration and a zero preparation delay, so players
        // prepare and start without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
        // Every MediaPlayer created from here on adds its shadow to players, which startedPlayers
        // and plays read.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Every asset is read from the one package file, so its offset there names it.
        DataSource.setFileDescriptorTransform((fd, offset) -> String.valueOf(offset));
        controller = AppRun.playing();
        playing = controller.get();
        view = playing.getPlayingView();
    }

    @After
    public void leave() {
        // The create listener and the descriptor transform are static, so they are cleared here or
        // later tests would still feed this list.
        controller.pause().stop().destroy();
        ShadowMediaPlayer.setCreateListener(null);
        DataSource.reset();
    }

    private void idle() {
        // Runs every task queued on the main looper, so posted UI work and callbacks are done
        // before a check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int image(int id) {
        // Reads, from the drawable's Robolectric shadow, the resource id it was created from,
        // which the tests compare with R.drawable ids.
        return shadowOf(((ImageView) playing.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void click(int id) {
        playing.findViewById(id).performClick();
        idle();
    }

    private long startedPlayers() {
        // Counts only players in STARTED at this moment; a player that was stopped, paused or
        // completed no longer counts.
        return players.stream().filter(p -> p.getState() == ShadowMediaPlayer.State.STARTED).count();
    }

    private boolean plays(String asset) throws IOException {
        // Builds the same offset string the transform in startPlaying produced for this asset, so
        // it equals the DataSource of any player that opened it.
        DataSource source = DataSource.toDataSource(String.valueOf(playing.getAssets().openFd(asset).getStartOffset()));
        return players.stream().anyMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED && source.equals(p.getDataSource()));
    }

    private void touchKey(ViewGroup panel, int id) {
        View key = playing.findViewById(id);
        int[] keyAt = new int[2], panelAt = new int[2];
        key.getLocationInWindow(keyAt);
        panel.getLocationInWindow(panelAt);
        // Centre of the key relative to the panel's top-left. For a 40x80 key at window (130, 500)
        // in a panel at (100, 400), the tap lands at (30 + 20, 100 + 40) = (50, 140).
        float x = keyAt[0] - panelAt[0] + key.getWidth() / 2f, y = keyAt[1] - panelAt[1] + key.getHeight() / 2f;
        long now = System.currentTimeMillis();
        // A down and, 10 ms later, an up at one point are sent to the panel, not the key, so the
        // panel's own touch handling decides which key was hit.
        panel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void theGuitarComesOutItsKeysPlayTheirNotesAndItIsPutAway() throws Exception {
        ViewGroup guitar = (ViewGroup) playing.findViewById(R.id.modo_guitarra);
        click(R.id.tabs_recording);
        assertEquals("sacarGuitarra", view.getCurrentAnimation());
        assertEquals(View.VISIBLE, guitar.getVisibility());
        assertTrue(playing.findViewById(R.id.nota_a).isEnabled());
        assertEquals(R.drawable.boton_record_cerrar, image(R.id.tabs_recording));
        assertEquals(R.drawable.boton_ecard, image(R.id.tabs_ecards));

        // The panel is measured exactly at its current width and height before keys are touched.
        guitar.measure(View.MeasureSpec.makeMeasureSpec(guitar.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(guitar.getHeight(), View.MeasureSpec.EXACTLY));
        // The count is taken before the tap, so the check below is relative and players already
        // running don't spoil it.
        long before = startedPlayers();
        touchKey(guitar, R.id.nota_a);
        idle();
        // Key 0 has its own animation in the plist and lights up while pressed.
        assertEquals("Toca2", view.getCurrentAnimation());
        assertEquals(R.drawable.key_pressed, image(R.id.nota_a));
        assertEquals(before + 1, startedPlayers());
        assertTrue(plays("audio/basic/nota_10.wav"));
        touchKey(guitar, R.id.nota_asib);
        idle();
        assertTrue(plays("audio/basic/nota_11.wav"));
        // Either playing animation is accepted after the second key, since the test does not fix
        // which one follows.
        assertTrue(view.getCurrentAnimation().matches("Toca[12]"));

        click(R.id.tabs_ecards);
        assertEquals("guardarGuitarra___AUX", view.getCurrentAnimation());
        assertEquals("Idle", PlayingData.getAnimation("guardarGuitarra___AUX").getAlias());
        assertEquals("Idle", PlayingData.getAnimation("guardarGuitarra").getAlias());
        assertFalse(playing.findViewById(R.id.nota_a).isEnabled());
        assertEquals(View.GONE, guitar.getVisibility());
        // Zero, not before: putting the guitar away stops every started player, not only those the
        // keys started.
        assertEquals(0, startedPlayers());
        assertEquals(R.drawable.boton_record, image(R.id.tabs_recording));
        assertEquals(R.drawable.boton_ecard_cerrar, image(R.id.tabs_ecards));

        // Back while the guitar is out puts it away instead of leaving, so the activity must not
        // be finishing.
        click(R.id.tabs_recording);
        playing.onBackPressed();
        idle();
        assertEquals("guardarGuitarra___AUX", view.getCurrentAnimation());
        assertFalse(playing.isFinishing());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aGuitarAttachedAgainReleasesItsOldPlayersAndPlaysFromItsNewPool() throws Exception {
        ViewGroup guitar = (ViewGroup) playing.findViewById(R.id.modo_guitarra);
        click(R.id.tabs_recording);
        guitar.measure(View.MeasureSpec.makeMeasureSpec(guitar.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(guitar.getHeight(), View.MeasureSpec.EXACTLY));
        // One key played moves the pool of three to its second player.
        touchKey(guitar, R.id.nota_a);

        SoundManager sounds = view.getAudioPlayer();
        Field pool = SoundManager.class.getDeclaredField("playerPool");
        pool.setAccessible(true);
        // playerPool is private in SoundManager. It is copied before attachView so the old players
        // can still be checked after the pool is replaced.
        List<MediaPlayer> old = new ArrayList<MediaPlayer>((List<MediaPlayer>) pool.get(sounds));
        // getObjectViews is private in Playing; it gives the key ImageViews handed to attachView.
        Method keys = Playing.class.getDeclaredMethod("getObjectViews");
        keys.setAccessible(true);
        sounds.attachView("Piano1", guitar, (List<ImageView>) keys.invoke(playing), null, 1, "ModePiano");
        for (MediaPlayer player : old) {
            // Robolectric reports a released MediaPlayer as END, so every old player must have
            // been released by the new attach.
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        }
        touchKey(guitar, R.id.nota_asib);
        idle();
        assertTrue(plays("audio/basic/nota_11.wav"));
    }

    @Test
    public void theClockShowsTheTimeWhereTheFrameHasItAndStopsWithItsState() throws Exception {
        view.showAnimation("RelojIn");
        idle();
        FrameLayout container = (FrameLayout) playing.findViewById(R.id.container);
        assertEquals(View.VISIBLE, Playing.clock.getVisibility());
        assertEquals(container, Playing.clock.getParent());
        // The frames are 320 wide, so the clock goes at (168, 282) of the frame, scaled to the view.
        assertEquals((int) (168 * (view.getWidth() / 320f)), Playing.clockX);
        // Heights scale by 480 the same way. On an 800-high view, y is (int) (282 * 800 / 480) =
        // 470.
        assertEquals((int) (282 * (view.getHeight() / 480f)), Playing.clockY);
        assertNotNull(playing.timer);
        // Coming in again replaces the ticking timer.
        Timer first = playing.timer;
        view.showAnimation("RelojIn");
        idle();
        assertNotSame(first, playing.timer);
        // A cancelled java.util.Timer throws IllegalStateException on schedule, which proves the
        // replaced timer was cancelled and not left ticking.
        assertThrows(IllegalStateException.class, () -> first.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));

        // Waits past one-second ticks so the clock has set its hands from the current time.
        Thread.sleep(1100);
        Time now = new Time();
        now.setToNow();
        Field minute = AnalogClock.class.getDeclaredField("minuteAngle");
        minute.setAccessible(true);
        // minuteAngle holds minutes with the seconds as a fraction, e.g. 12 min 30 s gives 12.5.
        // The 2/60 tolerance allows two seconds between the last tick and now.
        assertEquals(now.minute + now.second / 60f, (Float) minute.get(Playing.clock), 2 / 60f);

        view.showAnimation("RelojOut");
        idle();
        assertEquals(View.GONE, Playing.clock.getVisibility());
        assertNull(Playing.clock.getParent());
        // Leaving through the ecards tab is what clears the timer here, after the clock was
        // hidden.
        click(R.id.tabs_ecards);
        assertNull(playing.timer);
    }

    @Test
    public void aGiftAppearsWithItsSoundOnlyWhileItsAnimationPlays() {
        ImageView gift = (ImageView) playing.findViewById(R.id.random_object);
        // last starts at 0, which no Android resource id equals, so the first round always passes
        // the not-equal check.
        int last = 0;
        for (int i = 0; i < 12; i++) {
            view.showAnimation("MuestraRegalo");
            idle();
            assertEquals(View.VISIBLE, gift.getVisibility());
            int shown = shadowOf(gift.getDrawable()).getCreatedFromResId();
            assertTrue(isGift(shown));
            // Each showing must pick a different gift than the one before, across twelve rounds.
            assertNotEquals(last, shown);
            last = shown;
            ShadowMediaPlayer.State sound = shadowOf(view.getAudioPlayer().getEffectChannel()).getState();
            // The effect channel may already have finished its 400 ms sound, so STARTED and
            // PLAYBACK_COMPLETED both count as having played.
            assertTrue(sound.toString(), sound == ShadowMediaPlayer.State.STARTED || sound == ShadowMediaPlayer.State.PLAYBACK_COMPLETED);
        }
        view.showAnimation("Idle");
        idle();
        assertEquals(View.GONE, gift.getVisibility());
    }

    private static boolean isGift(int id) {
        // Linear search over the eight gift drawables p01 to p08.
        for (int gift : new int[] { R.drawable.p01, R.drawable.p02, R.drawable.p03, R.drawable.p04, R.drawable.p05, R.drawable.p06,
                R.drawable.p07, R.drawable.p08 }) {
            if (gift == id) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theInfoTabShowsTheDetailsUntilTapped() {
        click(R.id.tabs_info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ImageView image = (ImageView) dialog.findViewById(R.id.dialog_image);
        assertEquals(R.drawable.alert_detalles, shadowOf(image.getDrawable()).getCreatedFromResId());
        // Tapping the image inside the dialog dismisses it, checked after the looper runs.
        image.performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theEcardTabOpensTheCardWithTheAdsAndMarketSettings() {
        click(R.id.tabs_ecard);
        // The ecard is started for a result, and its settings travel in the playing_extras bundle,
        // not as top-level extras.
        Intent intent = shadowOf(playing).getNextStartedActivityForResult().intent;
        assertEquals(Ecard.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBundleExtra("playing_extras").getBoolean("Ads_enabled"));
        assertTrue(intent.getBundleExtra("playing_extras").getBoolean("Market_reference_enabled"));
    }
}
