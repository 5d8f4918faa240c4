/*
 * Robolectric tests of the in-app purchase flow. Each test first runs the splash through
 * AppRun.splash and keeps the intent it started, then opens Playing with that intent or a variant
 * of it. Tapping the overlay image asks for PlayingBillingAgreeActivity, which the test builds
 * itself from the requested intent. The subscription is kept both under "talking_suscription" in
 * the "talking_preferences" preferences and in BillingDatabase, and tests write these directly.
 * They check the overlay's visibility, toasts, the result code 9809 with its "extra_inapp_itemid"
 * extra, and isSubscribed.
 */
package com.gi.talkingfelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.gi.androidmarket.billing.db.BillingDatabase;
import com.gi.androidmarket.billing.market.BillingResponseHandler;
import com.gi.playinglibrary.billing.PlayingBillingAgreeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * The intent the splash's loading task started, used to open Playing in every test.
     */
    private Intent splashIntent;
    private ActivityController<Playing> controller;

    @Before
    public void splash() throws Exception {
        splashIntent = AppRun.splash();
    }

    @After
    public void leave() {
        // Stays null in tests that never open Playing. Only the last opened controller is torn
        // down here, so tests that open Playing more than once destroy the earlier ones
        // themselves.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private Playing open(Intent intent) {
        controller = Robolectric.buildActivity(Playing.class, intent).setup();
        // Runs the tasks posted to the main looper, so the screen's posted work is done before any
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static int overlay(Activity playing) {
        return playing.findViewById(R.id.overlay_image).getVisibility();
    }

    private static void subscribe(String product) {
        // commit writes synchronously, so a screen opened right after this reads the new value.
        RuntimeEnvironment.getApplication().getSharedPreferences("talking_preferences", Context.MODE_PRIVATE).edit()
                .putString("talking_suscription", product).commit();
    }

    private PlayingBillingAgreeActivity openBilling(Playing playing) {
        playing.findViewById(R.id.overlay_image).performClick();
        // Robolectric only records an activity started for a result. The billing screen is
        // therefore built here from the same intent, and its class is checked first.
        ShadowActivity.IntentForResult request = shadowOf(playing).getNextStartedActivityForResult();
        assertEquals(PlayingBillingAgreeActivity.class.getName(), request.intent.getComponent().getClassName());
        return Robolectric.buildActivity(PlayingBillingAgreeActivity.class, request.intent).setup().get();
    }

    @Test
    public void thePurchasePromptShowsOnlyWithInAppOnAndNothingBought() {
        // With the splash's own extras and nothing bought, the prompt shows.
        assertEquals(View.VISIBLE, overlay(open(splashIntent)));
        controller.destroy();

        // Turning In_App_Enabled off hides the prompt even though nothing is bought.
        assertEquals(View.INVISIBLE, overlay(open(new Intent(splashIntent).putExtra("In_App_Enabled", false))));
        controller.destroy();

        // A stored subscription to felix_premium also hides it.
        subscribe("felix_premium");
        assertEquals(View.INVISIBLE, overlay(open(splashIntent)));
    }

    @Test
    public void buyingIsAnsweredUnpaidAndCancelCloses() {
        Playing playing = open(splashIntent);
        PlayingBillingAgreeActivity billing = openBilling(playing);
        // The message template's "%@" is filled with the price taken from the extras.
        assertEquals("Get Felix Premium, with no ads, for 0,79 €", ((TextView) billing.findViewById(R.id.billing_message)).getText().toString());

        billing.findViewById(R.id.buy_button).performClick();
        // Buying is answered as unpaid: the purchase_cancelled toast shows, the billing screen
        // finishes and the prompt stays.
        assertEquals(billing.getString(R.string.purchase_cancelled), ShadowToast.getTextOfLatestToast());
        assertTrue(billing.isFinishing());
        assertEquals(View.VISIBLE, overlay(playing));

        PlayingBillingAgreeActivity again = openBilling(playing);
        again.findViewById(R.id.cancel_button).performClick();
        assertTrue(again.isFinishing());
        // Cancelling records no subscription either.
        assertFalse(PlayingBillingAgreeActivity.isSubscribed(playing, "felix_premium"));
    }

    @Test
    public void aSucceededPurchaseIsStoredReturnedAndClearsThePrompt() {
        Playing playing = open(splashIntent);
        PlayingBillingAgreeActivity billing = openBilling(playing);

        // The purchase success is reported straight to the handler with an order id, and the
        // looper is run so its observers act.
        BillingResponseHandler.purchaseSucceeded(billing, "order-1");
        shadowOf(Looper.getMainLooper()).idle();
        // The purchase observer already cleared the prompt on the playing screen.
        assertEquals(View.INVISIBLE, overlay(playing));
        assertEquals(View.GONE, playing.findViewById(R.id.root).getVisibility());
        assertTrue(PlayingBillingAgreeActivity.isSubscribed(playing, "felix_premium"));

        // The billing screen returns 9809 with the product id as its result.
        assertEquals(9809, shadowOf(billing).getResultCode());
        Intent result = shadowOf(billing).getResultIntent();
        assertEquals("felix_premium", result.getStringExtra("extra_inapp_itemid"));
        assertEquals(billing.getString(R.string.purchase_completed), ShadowToast.getTextOfLatestToast());
        assertTrue(billing.isFinishing());

        controller.destroy();
        // A new Playing reads the stored subscription, so the prompt is hidden from the start.
        // Passing it the same result also hides the root view.
        Playing next = open(splashIntent);
        assertEquals(View.INVISIBLE, overlay(next));
        shadowOf(next).receiveResult(new Intent(next, PlayingBillingAgreeActivity.class), 9809, result);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, next.findViewById(R.id.root).getVisibility());
    }

    @Test
    public void theSubscriptionIsReadFromPreferencesThenFromTheLastPurchase() {
        // An Activity that is built but not set up, used only as a Context for preferences and the
        // database.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        assertFalse(PlayingBillingAgreeActivity.isSubscribed(activity, "felix_premium"));
        BillingDatabase database = new BillingDatabase(activity);
        database.insertPurchase("felix_premium");
        database.insertPurchase("other_product");
        database.close();
        // With felix_premium inserted and then other_product, only the last purchase counts as
        // subscribed.
        assertFalse(PlayingBillingAgreeActivity.isSubscribed(activity, "felix_premium"));
        assertTrue(PlayingBillingAgreeActivity.isSubscribed(activity, "other_product"));
        // The answer is kept in preferences and read from there first.
        subscribe("felix_premium");
        // Once the preference names felix_premium, it wins over the database. A null product is
        // never subscribed.
        assertTrue(PlayingBillingAgreeActivity.isSubscribed(activity, "felix_premium"));
        assertFalse(PlayingBillingAgreeActivity.isSubscribed(activity, null));
    }

    @Test
    public void theBillingScreenFallsBackWhenExtrasAreMissing() {
        Bundle extras = new Bundle();
        // Only the message is given, so the price falls back to 2,99 €.
        extras.putString("In_App_Message", "Only %@");
        Intent noPrice = new Intent(RuntimeEnvironment.getApplication(), PlayingBillingAgreeActivity.class).putExtra("playing_extras", extras);
        PlayingBillingAgreeActivity billing = Robolectric.buildActivity(PlayingBillingAgreeActivity.class, noPrice).setup().get();
        assertEquals("Only 2,99 €", ((TextView) billing.findViewById(R.id.billing_message)).getText().toString());

        billing = Robolectric.buildActivity(PlayingBillingAgreeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PlayingBillingAgreeActivity.class)).setup().get();
        // With no extras at all, the billing_agree_message resource is used with the same fallback
        // price, and the product id is null.
        assertEquals(billing.getString(R.string.billing_agree_message).replace("%@", "2,99 €"),
                ((TextView) billing.findViewById(R.id.billing_message)).getText().toString());
        assertEquals(null, billing.getProductId());
    }
}
