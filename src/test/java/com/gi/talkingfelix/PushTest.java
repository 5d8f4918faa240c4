/*
 * Exercises push handling through the C2DM flow. Each test first initialises PushManager as the
 * splash does, then broadcasts an intent to the app, takes the service its receiver starts and
 * runs that service's handling on the test thread. Notifications are then read back from the
 * shadow NotificationManager. The tests cover registration and unregistration, custom and default
 * notifications, a message without payload, check messages, and a process whose manager was never
 * initialised.
 */
package com.gi.talkingfelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.gi.pushlibrary.PushManager;
import com.gi.pushlibrary.c2dm.C2DMBaseReceiver;
import com.gi.pushlibrary.c2dm.C2DMReceiver;
import com.gi.pushlibrary.model.PushConfig;
import com.gi.talkingfelix.push.PushConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Application app;

    @Before
    public void initPushAsTheSplashDoes() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PushConfiguration push = new PushConfiguration();
        // The default notification, app key and sender id all come from this app's push
        // configuration.
        PushManager.getInstance().init(app, new PushConfig(push.createDefaultNotification(app)), "47", push.getAppKey(),
                push.getSenderId(), true);
    }

    /** Broadcasts the C2DM intent to the app, as the host does, and runs the service that its receiver starts. */
    private void deliver(Intent intent) {
        // The broadcast is limited to this app and carries the package name as its category, as
        // C2DM deliveries do.
        app.sendBroadcast(intent.setPackage(app.getPackageName()).addCategory(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver only starts a service; the test checks that it is C2DMReceiver and then
        // runs that intent through it.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(C2DMReceiver.class.getName(), started.getComponent().getClassName());
        // handleIntent runs the service's work synchronously, so results are visible as soon as
        // deliver returns.
        Robolectric.buildIntentService(C2DMReceiver.class, started).create().handleIntent();
    }

    private static Intent message() {
        return new Intent(C2DMBaseReceiver.RECEIVE_ACTION);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void aRegistrationIdRegistersTheDeviceAndUnregisteringForgetsIt() {
        deliver(new Intent(C2DMBaseReceiver.REGISTRATION_ACTION).putExtra("registration_id", "reg-1"));
        assertTrue(PushManager.getInstance().isRegistered(app));

        deliver(new Intent(C2DMBaseReceiver.REGISTRATION_ACTION).putExtra("unregistered", "com.gi.talkingfelix"));
        assertFalse(PushManager.getInstance().isRegistered(app));
    }

    @Test
    public void aPayloadPostsTheCustomNotificationThatOpensTheApp() {
        // Start_class with a payload posts the app's own layout, with the payload as ticker text
        // and a content intent that opens Main.
        deliver(message().putExtra("payload", "Felix misses you").putExtra("title", "Felix").putExtra("type_intent", "Start_class"));

        Notification notification = notifications().get(0);
        assertEquals(R.layout.push_notification, notification.contentView.getLayoutId());
        assertEquals("Felix misses you", notification.tickerText.toString());
        Intent target = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Main.class.getName(), target.getComponent().getClassName());
    }

    @Test
    public void aMessageInANewProcessPostsItsNotificationWithTheAppsIcon() throws Exception {
        // Clearing the singleton by reflection makes the message arrive as in a fresh process with
        // no init; the notification must still get the app icon and the title extra.
        Field instance = PushManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        deliver(message().putExtra("payload", "Time to play").putExtra("title", "Morning").putExtra("type_intent", "Start_class"));

        Notification notification = notifications().get(0);
        assertEquals(R.drawable.app_icon, notification.icon);
        assertEquals("Time to play", notification.tickerText.toString());
        assertEquals("Morning", shadowOf(notification).getContentTitle().toString());
        assertEquals(Main.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aDefaultViewLinkNotificationOpensItsUrl() {
        // With default_notification set, a View_link message skips the custom layout and opens the
        // url extra.
        deliver(message().putExtra("payload", "New videos").putExtra("type_intent", "View_link")
                .putExtra("url", "https://videos.example/felix").putExtra("default_notification", "true"));

        Notification notification = notifications().get(0);
        assertTrue(notification.contentView == null || notification.contentView.getLayoutId() != R.layout.push_notification);
        Intent target = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, target.getAction());
        assertEquals("https://videos.example/felix", target.getDataString());
    }

    @Test
    public void aMessageWithoutPayloadPostsNothing() {
        deliver(message().putExtra("title", "Felix"));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void onlyACheckCarryingThisDevicesIdIsConfirmed() {
        // Registering first gives a device id to compare checks against; the count is read
        // beforehand so the assertion holds whatever was already stored.
        deliver(new Intent(C2DMBaseReceiver.REGISTRATION_ACTION).putExtra("registration_id", "reg-7"));
        int before = app.getSharedPreferences("push_preferences", Context.MODE_PRIVATE).getInt("confirmed_checks", 0);

        // The first check carries a foreign id and is ignored, while the second carries the same
        // id in upper case and is confirmed, so the comparison ignores case: one more confirmation
        // in total and no notification.
        deliver(message().putExtra("type_notification", "Check").putExtra("check_id", "other"));
        deliver(message().putExtra("type_notification", "Check").putExtra("check_id", "REG-7"));

        assertEquals(before + 1, app.getSharedPreferences("push_preferences", Context.MODE_PRIVATE).getInt("confirmed_checks", 0));
        assertTrue(notifications().isEmpty());
    }
}
