/*
 * Checks the rating prompt on Playing against the launch count stored in preferences. Each launch
 * opens Playing from the splash intent, advances the clock and returns the newest alert. Rate and
 * No both store -1, which stops further prompts, while Later stores 0 so counting starts again.
 */
package com.gi.talkingfelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.gi.libraryutility.storage.preferences.PreferencesHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RateTest {
    private Intent playing;

    @Before
    public void splash() throws Exception {
        // The splash yields the intent for Playing, including the Market_Url extra that the Rate
        // button opens.
        playing = AppRun.splash();
    }

    private static int launches() {
        return PreferencesHelper.loadInt(RuntimeEnvironment.getApplication(), "PREFERENCE COUNT FILENAME", "PREFERENCE COUNT");
    }

    private static void setLaunches(int count) {
        PreferencesHelper.saveInt(RuntimeEnvironment.getApplication(), "PREFERENCE COUNT FILENAME", "PREFERENCE COUNT", count);
    }

    /** Opens Playing, waits the given seconds and returns the prompt shown by then, if any. */
    private AlertDialog launch(int seconds) {
        // getLatestAlertDialog keeps returning an earlier dialog, so the tests use assertSame with
        // a previous prompt to show that no new one appeared.
        ActivityController<Playing> controller = Robolectric.buildActivity(Playing.class, playing).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        controller.pause().stop().destroy();
        return prompt;
    }

    @Test
    public void fromTheMaxUsageLaunchOnThePromptShowsAfterFiveSecondsAndRateEndsIt() {
        // The first three launches show nothing, even after six seconds, and leave the count at 3.
        for (int i = 0; i < 3; i++) {
            assertNull(launch(6));
        }
        assertEquals(3, launches());
        ActivityController<Playing> controller = Robolectric.buildActivity(Playing.class, playing).setup();
        // On the fourth launch nothing shows at four seconds, but the prompt is there two seconds
        // later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.rate_title), shadowOf(prompt).getTitle().toString());

        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(playing.getStringExtra("Market_Url"), market.getDataString());
        // Rate stores -1, and a later launch neither prompts again nor changes it.
        assertEquals(-1, launches());
        controller.pause().stop().destroy();
        assertSame(prompt, launch(6));
        assertEquals(-1, launches());
    }

    @Test
    public void laterStartsTheCountAgainAndNeverStopsThePrompts() {
        // Starting from 3 shows the prompt; Later resets the count to 0, and the next launch
        // counts to 1 without prompting.
        setLaunches(3);
        AlertDialog prompt = launch(6);
        prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, launches());
        assertSame(prompt, launch(6));
        assertEquals(1, launches());

        // A count of 5 prompts as well, and No stores -1 just as Rate does.
        setLaunches(5);
        prompt = launch(6);
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, launches());
    }
}
