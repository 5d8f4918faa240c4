/*
 * Runs the splash through AppRun and checks the Intent it ends on. The Intent must target Playing
 * and carry the ads, in-app purchase, auto-record amplitude and friend collection values. That
 * same Intent then starts Playing, and the test checks the four visible tabs, the AnimationView as
 * the container's first child and Idle as the starting animation.
 */
package com.gi.talkingfelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import com.gi.playinglibrary.core.animation.AnimationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launchingMainEndsOnPlayingWithTheSplashSettings() throws Exception {
        Intent next = AppRun.splash();

        assertEquals(Playing.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("Ads_enabled", false));
        assertTrue(next.getBooleanExtra("In_App_Enabled", false));
        assertEquals("felix_premium", next.getStringExtra("In_App_Id"));
        assertEquals("0,79", next.getStringExtra("In_App_Price"));
        assertEquals(2000L, next.getLongExtra("Min_Auto_Record_Amplitude", 0));
        assertEquals("apps", next.getStringExtra("FriendCollection_Default_DataId"));

        // setup drives create, start and resume, so the layout and the character view exist before
        // the checks.
        ActivityController<Playing> controller = Robolectric.buildActivity(Playing.class, next).setup();
        Playing playing = controller.get();
        for (int tab : new int[] { R.id.tabs_ecards, R.id.tabs_recording, R.id.tabs_info, R.id.tabs_ecard }) {
            assertEquals(View.VISIBLE, playing.findViewById(tab).getVisibility());
        }
        FrameLayout container = (FrameLayout) playing.findViewById(R.id.container);
        assertTrue(container.getChildAt(0) instanceof AnimationView);
        assertEquals("Idle", playing.getPlayingView().getCurrentAnimation());
        // The rest of the lifecycle runs so no activity is left resumed.
        controller.pause().stop().destroy();
    }
}
