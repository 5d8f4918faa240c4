/*
 * Runs the splash against served remote configs and checks what it passes on: extras in the
 * Playing intent, the ads configuration, zip addresses, the update dialog and push registration.
 * Each test serves a config under CONFIG, then either runs the whole splash through AppRun.splash
 * or keeps the Main controller so it can act on a dialog before following it to the next screen.
 * After each test the config is dropped and the default locale is reset, since the served map and
 * Locale are shared across tests.
 */
package com.gi.talkingfelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import com.gi.adslibrary.manager.AdsManager;
import com.gi.playinglibrary.core.data.PlayingData;
import com.gi.playinglibrary.core.model.ArchiveInfo;
import com.gi.pushlibrary.PushManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    static final String CONFIG = "config.example/Playing/Config/Felix/3.0/config_felix.json";

    @After
    public void forgetConfig() {
        AppRun.served.remove(CONFIG);
        // One test switches the default locale to Spanish, so it is set back here.
        Locale.setDefault(Locale.US);
    }

    private static void serveConfig(String json) {
        AppRun.served.put(CONFIG, json.replace('\'', '"').getBytes());
    }

    /**
     * Builds an enabled update dialog for the given version with English and Spanish texts;
     * blocking fills dialogBloquing.
     */
    private static String splashDialog(String version, boolean blocking) {
        return "{'parameters':{'SplashDialog':{'dialogEnable':true,'dialogBloquing':" + blocking + ",'versionName':'" + version
                + "','urlLink':'https://store.example/felix','detailsDialog':["
                + "{'language':'en','message':'A new Felix is out','button_ok':'Update','button_cancel':'Later'},"
                + "{'language':'es','message':'Hay un Felix nuevo','button_ok':'Actualizar','button_cancel':'Luego'}]}}}";
    }

    /**
     * Waits for an alert but returns null rather than failing if none came.
     */
    private static AlertDialog awaitDialog() throws Exception {
        AppRun.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void remoteConfigValuesReachThePlayingIntentAndTheAds() throws Exception {
        serveConfig("{'parameters':{'TapJoy':{'enabled':true,'appId':'tj-id','appKey':'tj-key'},"
                + "'freeUrl':'market://free','premiumUrl':'market://premium','freeAmazon':'amzn://free','premiumAmazon':'amzn://premium'},"
                + "'zips':[{'id':1,'version':'2','downloadUrl':'http://files.example/@~/extras.zip','md5':'9a0364b9'},{'id':5,'version':'1'}],"
                + "'ads':{'network':'house'}}");

        Intent next = AppRun.splash();

        assertTrue(next.getBooleanExtra("Tapjoy_Enabled", false));
        assertEquals("tj-id", next.getStringExtra("Tapjoy_Id"));
        assertEquals("tj-key", next.getStringExtra("Tapjoy_Key"));
        // The app is sold on an alternate market, so that market's links are passed on.
        assertEquals("amzn://free", next.getStringExtra("MarketUrlFree"));
        assertEquals("amzn://premium", next.getStringExtra("MarketUrlPremium"));
        assertEquals("house", AdsManager.getInstance().getConfiguration().getString("network"));
        // The plist's zip 1 takes the versioned address; the unknown zip 5 is not added.
        Field sourceUrl = ArchiveInfo.class.getDeclaredField("sourceUrl");
        sourceUrl.setAccessible(true);
        assertEquals("http://files.example/2/extras.zip", sourceUrl.get(PlayingData.getZips().get(1L)));
        assertNull(PlayingData.getZips().get(5L));
    }

    @Test
    public void aMissingOrBrokenConfigDoesNotStopTheStart() throws Exception {
        // With no config served at all, the splash still goes to Playing and adds no Tapjoy_Id
        // extra.
        Intent next = AppRun.splash();
        assertEquals(Playing.class.getName(), next.getComponent().getClassName());
        assertNull(next.getStringExtra("Tapjoy_Id"));

        // A body that is not JSON is handled the same way.
        serveConfig("<html>not json</html>");
        assertEquals(Playing.class.getName(), AppRun.splash().getComponent().getClassName());
    }

    @Test
    public void versionsNotAboveTheAppsOwnGoStraightOn() throws Exception {
        // Equal, older and shorter versions all go straight to Playing; each version is used as
        // the assertion message, so a failure names it.
        for (String version : new String[] { "3.0.0", "2.9.9", "3.0", "2.10.0" }) {
            serveConfig(splashDialog(version, false));
            assertEquals(version, Playing.class.getName(), AppRun.splash().getComponent().getClassName());
            assertNull(version, ShadowAlertDialog.getLatestAlertDialog());
        }
    }

    @Test
    public void aNewerVersionAsksInTheDeviceLanguageAndCancelGoesOn() throws Exception {
        // The Spanish locale picks the es texts out of detailsDialog.
        Locale.setDefault(new Locale("es"));
        serveConfig(splashDialog("3.1", false));
        ActivityController<Main> main = AppRun.main();

        AlertDialog dialog = awaitDialog();
        assertEquals("Hay un Felix nuevo", shadowOf(dialog).getMessage().toString());
        assertEquals("Actualizar", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Luego", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // While the dialog is up, the splash has not moved on.
        assertNull(shadowOf(main.get()).getNextStartedActivity());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(Playing.class.getName(), AppRun.follow(main).getComponent().getClassName());
    }

    @Test
    public void aBlockingUpdateOnlyOffersTheStoreLink() throws Exception {
        // The default locale is English here, so the en texts show; a blocking dialog hides or
        // drops the cancel button.
        serveConfig(splashDialog("4.0.0", true));
        ActivityController<Main> main = AppRun.main();
        AlertDialog dialog = awaitDialog();
        assertEquals("A new Felix is out", shadowOf(dialog).getMessage().toString());
        View cancel = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(cancel == null || cancel.getVisibility() != View.VISIBLE);

        // OK opens the link, then the app exits; the exit is stopped here so the test can go on.
        boolean exited = AppRun.exits(() -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        assertTrue(exited);
        Intent view = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://store.example/felix", view.getDataString());
    }

    @Test
    public void comingBackToTheSplashWhileItLoadsStartsTheNextScreenOnce() throws Exception {
        ActivityController<Main> main = AppRun.main();
        // Pausing and resuming while the load runs must not start the next screen a second time.
        main.pause().resume();
        assertEquals(Playing.class.getName(), AppRun.follow(main).getComponent().getClassName());
        // Loading tasks run one after another: once this marker has run, no other load is left.
        CountDownLatch loaded = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
        assertTrue(loaded.await(30, TimeUnit.SECONDS));
        // Delivers anything the finished loads posted to the main thread, so a late second start
        // would be caught by the next check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    @Test
    public void theSplashRegistersForPushWithTheAppsSenderId() throws Exception {
        AppRun.splash();
        Intent register = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The splash asks for registration with the app's sender id, but the device counts as
        // registered only once a registration id arrives.
        assertEquals(PushManager.REGISTER_ACTION, register.getAction());
        assertEquals("talkingfelix.push@example.com", register.getStringExtra("sender"));
        assertFalse(PushManager.getInstance().isRegistered(RuntimeEnvironment.getApplication()));
    }
}
