/*
 * Sends the store's install-referrer broadcast to the app and checks that the referrer's query
 * parameters are logged as one Flurry event, with values decoded and no session left open; a
 * broadcast without a referrer logs nothing.
 */
package com.gi.talkingfelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.flurry.android.FlurryAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ReferrerTest {

    private static void install(String referrer) {
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER").setPackage("com.gi.talkingfelix");
        // A null referrer leaves the extra out entirely; idle then lets the receiver run.
        if (referrer != null) {
            intent.putExtra("referrer", referrer);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theStoresReferrerIsLoggedInAFlurrySession() {
        int before = FlurryAgent.getEvents().size();
        install("utm_source=store&utm_medium=banner&utm_campaign=spring%20sale");

        assertEquals(before + 1, FlurryAgent.getEvents().size());
        assertEquals("InstallReferrer", FlurryAgent.getEvents().get(before));
        Map<String, String> parameters = FlurryAgent.getParameters().get(before);
        assertEquals("store", parameters.get("utm_source"));
        assertEquals("banner", parameters.get("utm_medium"));
        // The %20 in the campaign arrives as a space, so values are URL-decoded.
        assertEquals("spring sale", parameters.get("utm_campaign"));
        assertNull(FlurryAgent.getSessionKey());

        install(null);
        assertEquals(before + 1, FlurryAgent.getEvents().size());
    }
}
