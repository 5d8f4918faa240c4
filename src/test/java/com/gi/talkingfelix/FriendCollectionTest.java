/*
 * Drives the friend-collection panel of Playing end to end under Robolectric. A fake catalog and
 * its logos are put into AppRun.served, the splash intent opens Playing, and a tap on the overlay
 * opens the panel, whose list fills asynchronously. Two of the catalog's packages are installed in
 * the shadow package manager before each test, so rows can differ by installed state. Other tests
 * call the catalog loader, image cache, mediation event and installed-app listing directly. Shared
 * static state, such as the served catalog, AppListParser.cachedResult and the manager's displayed
 * flag, is reset so it does not leak into later tests.
 */
package com.gi.talkingfelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gi.playinglibrary.core.friendcollection.AppListParser;
import com.gi.playinglibrary.core.friendcollection.FriendCatalog;
import com.gi.playinglibrary.core.friendcollection.FriendCollectionManager;
import com.gi.playinglibrary.core.friendcollection.FriendCollectionMediationEvent;
import com.gi.playinglibrary.core.friendcollection.FriendItem;
import com.gi.playinglibrary.core.friendcollection.InstalledApp;
import com.gi.playinglibrary.core.sound.ImageCache;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FriendCollectionTest {
    static final String CATALOG = "files.example/Playing/FriendCollection/friend_collection_others.json";
    private ActivityController<Playing> controller;
    private Playing playing;

    /**
     * Builds one catalog entry in single quotes, which callers turn into double quotes, so no
     * value may contain an apostrophe. The logo address is built from name and the market link
     * from pkg, which lets serveCatalog serve each logo and lets the tap test predict the store
     * link; chance fills intersitialPercentage.
     */
    static String app(String pkg, String activity, String name, String status, String video, String chance) {
        return "{'package':'" + pkg + "','activityName':'" + activity + "','name':'" + name + "','status':'" + status
                + "','logo':'http://files.example/logos/" + name + ".png','urlMarket':'market://details?id=" + pkg + "','urlVideo':'" + video
                + "','free':'true','showFriendCollection':'true','inAppUrl':'','intersitialPercentage':'" + chance + "'}";
    }

    /**
     * Felix, Installed, Broken, Store and Soon go under apps in that order, which fixes the row
     * positions the tests use (0 is Felix, 4 is Soon); Kids sits alone under tapTapKidsApps.
     * ownChance reaches only this app's own entry, only Installed has an activity name and a video
     * link, and only Soon is not published.
     */
    static void serveCatalog(String ownChance) throws Exception {
        String catalog = "{'urlFacebook':'https://social.example/felix','apps':["
                + app("com.gi.talkingfelix", "", "Felix", "published", "", ownChance) + ","
                + app("com.example.installed", "com.example.installed.Start", "Installed", "published", "https://videos.example/installed", "") + ","
                + app("com.example.broken", "", "Broken", "published", "", "") + ","
                + app("com.example.store", "", "Store", "published", "", "") + ","
                + app("com.example.soon", "", "Soon", "not_published", "", "") + "],'tapTapKidsApps':["
                + app("com.example.kids", "", "Kids", "published", "", "") + "]}";
        AppRun.served.put(CATALOG, catalog.replace('\'', '"').getBytes());
        // Every logo is the app icon read from the resources folder, served under the address
        // app() builds for each name, so icons can load without a network.
        byte[] logo = Files.readAllBytes(Paths.get("res/drawable/app_icon.png"));
        for (String name : new String[] { "Felix", "Installed", "Broken", "Store", "Soon", "Kids" }) {
            AppRun.served.put("files.example/logos/" + name + ".png", logo);
        }
    }

    /**
     * Only Installed and Broken are installed; Store, Soon and Kids stay uninstalled, which drives
     * the badges and actions checked below.
     */
    @Before
    public void installOtherApps() {
        for (String pkg : new String[] { "com.example.installed", "com.example.broken" }) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
    }

    /**
     * The served map is shared with other tests, so the catalog is dropped along with any activity
     * the test built.
     */
    @After
    public void leave() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        AppRun.served.remove(CATALOG);
    }

    /**
     * Returns the panel's list once its adapter is set; the adapter arrives asynchronously, so
     * AppRun.await polls for it and the test fails if it never comes.
     */
    private ListView openPanel(String ownChance) throws Exception {
        serveCatalog(ownChance);
        // The character's frames run, as on the host, so listening pauses for the panel.
        controller = Robolectric.buildActivity(Playing.class, AppRun.splash()).setup();
        playing = controller.get();
        // The overlay tap opens the panel as a dialog; idling the main looper runs the posted show
        // so getLatestDialog can find it.
        playing.findViewById(R.id.overlay_bg).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog panel = ShadowDialog.getLatestDialog();
        ListView list = (ListView) panel.findViewById(R.id.friend_list);
        assertTrue(AppRun.await(() -> list.getAdapter() != null));
        return list;
    }

    /**
     * Passing null as the convert view makes the adapter build a fresh row on each call, so a row
     * reflects the state at that moment.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Gives the resource id the drawable was made from, so assertions can compare against
     * R.drawable ids.
     */
    private static int image(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /**
     * Runs up to one second of posted main-thread work, so the panel's closing slide and its
     * callbacks finish before isShowing is checked.
     */
    private void closeAndSettle(Dialog panel) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void theSplashLoadsTheCatalogAndThePanelListsItsApps() throws Exception {
        ListView list = openPanel("");
        // The installed-app list is filled during the load, so Installed from installOtherApps
        // must be in it.
        assertTrue(FriendItem.installedApps.stream().anyMatch(app -> app.packageName.equals("com.example.installed")));
        ListAdapter adapter = list.getAdapter();
        // Five rows: every entry under apps, including this app and the unpublished one; Kids
        // belongs to the other tab.
        assertEquals(5, adapter.getCount());

        View installed = row(list, 1);
        assertEquals("Installed", ((TextView) installed.findViewById(R.id.item_title)).getText().toString());
        assertEquals(View.VISIBLE, installed.findViewById(R.id.installed_badge).getVisibility());
        assertEquals(R.drawable.action_open, image(installed, R.id.action_button));
        assertEquals(R.drawable.item_installed_background, background(installed));
        assertEquals(R.drawable.info_icon, image(installed, R.id.info_button));
        // The logo is fetched in the background, so the icon is polled until the served image is
        // set.
        ImageView icon = (ImageView) installed.findViewById(R.id.item_icon);
        assertTrue(AppRun.await(() -> icon.getDrawable() != null));

        // Store is not installed and has no video link, so it gets the download action and an info
        // button that is hidden but still takes its space.
        View store = row(list, 3);
        assertEquals(View.GONE, store.findViewById(R.id.installed_badge).getVisibility());
        assertEquals(R.drawable.action_download, image(store, R.id.action_button));
        assertEquals(R.drawable.item_published_background, background(store));
        assertEquals(View.INVISIBLE, store.findViewById(R.id.info_button).getVisibility());

        View soon = row(list, 4);
        assertEquals(View.VISIBLE, soon.findViewById(R.id.unpublished_badge).getVisibility());
        assertEquals(R.drawable.action_not_published, image(soon, R.id.action_button));
        assertEquals(R.drawable.item_not_published_background, background(soon));
    }

    @Test
    public void theKidsAndAppsTabsSwitchTheListAndTheLook() throws Exception {
        ListView list = openPanel("");
        Dialog panel = ShadowDialog.getLatestDialog();
        // The tab click swaps both the list's contents and the panel's look; idle runs any posted
        // update before the checks.
        panel.findViewById(R.id.tab_kids).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Kids", ((FriendItem) list.getAdapter().getItem(0)).getTitle());
        assertEquals(R.drawable.tab_kids_background, background(panel.findViewById(R.id.main_panel)));
        assertEquals(R.drawable.tab_kids_icon, shadowOf(((ImageView) panel.findViewById(R.id.tab_icon)).getDrawable()).getCreatedFromResId());

        panel.findViewById(R.id.tab_apps).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, list.getAdapter().getCount());
        assertEquals(R.drawable.tab_apps_background, background(panel.findViewById(R.id.main_panel)));
    }

    @Test
    public void tapsLaunchInstalledAppsOpenTheStoreOrOfferAnUpdate() throws Exception {
        ListView list = openPanel("");
        // A tap on an uninstalled row views its market link, which app() built from the package.
        row(list, 3).performClick();
        Intent store = shadowOf(playing.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.example.store", store.getDataString());

        row(list, 1).findViewById(R.id.info_button).performClick();
        assertEquals("https://videos.example/installed", shadowOf(playing.getApplication()).getNextStartedActivity().getDataString());

        View installed = row(list, 1);
        // Launching another app also makes this one exit, which AppRun.exits reports while
        // stopping it; the launch targets the activity name given in the catalog.
        assertTrue(AppRun.exits(() -> installed.findViewById(R.id.action_button).performClick()));
        Intent launch = shadowOf(playing.getApplication()).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.installed", "com.example.installed.Start"), launch.getComponent());

        // The broken app's default activity, com.example.broken.Main, is missing.
        shadowOf(playing.getApplication()).checkActivities(true);
        // With activity checking on, starting an intent that resolves to no activity fails, so the
        // broken launch does not exit and the update dialog is offered instead.
        View broken = row(list, 2);
        assertFalse(AppRun.exits(() -> broken.performClick()));
        // Checking is switched off before the dialog's button is pressed, or the market intent
        // would fail to resolve as well.
        shadowOf(playing.getApplication()).checkActivities(false);
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(playing.getString(R.string.update_dialog_message), shadowOf(update).getMessage().toString());
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.example.broken", shadowOf(playing.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void thisAppsRowAndTheCloseButtonSlideThePanelOutBackToIdle() throws Exception {
        ListView list = openPanel("");
        Dialog panel = ShadowDialog.getLatestDialog();
        // Cosquillas is started first so the check below shows that closing the panel returns the
        // character to Idle.
        playing.getPlayingView().showAnimation("Cosquillas");
        // Row 0 is this app's own entry; tapping it closes the panel.
        row(list, 0).performClick();
        closeAndSettle(panel);
        assertFalse(panel.isShowing());
        assertEquals("Idle", playing.getPlayingView().getCurrentAnimation());
        assertFalse(FriendCollectionManager.getInstance().isLoading());

        // A second opening checks that the close button slides the panel out the same way.
        playing.findViewById(R.id.overlay_bg).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog again = ShadowDialog.getLatestDialog();
        again.findViewById(R.id.close_button).performClick();
        closeAndSettle(again);
        assertFalse(again.isShowing());
    }

    @Test
    public void aCertainShowChanceKeepsThePanelOpen() throws Exception {
        // A chance of 100 on this app's own entry keeps both the close button and back from
        // dismissing the panel.
        openPanel("100");
        Dialog panel = ShadowDialog.getLatestDialog();
        panel.findViewById(R.id.close_button).performClick();
        closeAndSettle(panel);
        assertTrue(panel.isShowing());
        panel.onBackPressed();
        closeAndSettle(panel);
        assertTrue(panel.isShowing());
    }

    @Test
    public void aLogoFetchedBeforeStillShowsWhileOffline() throws Exception {
        // No catalog is served here, so only the cached file can supply this logo.
        AppRun.serve();
        Application app = RuntimeEnvironment.getApplication();
        // The cached copy lies in the cache folder's .tmp directory, named after the last part of
        // the logo address.
        File logo = new File(app.getCacheDir(), ".tmp/Old.png");
        logo.getParentFile().mkdirs();
        Files.copy(Paths.get("res/drawable/app_icon.png"), logo.toPath());
        // A modified time one second after the epoch makes the copy as old as it can be, so the
        // test shows that age alone does not discard it while offline.
        logo.setLastModified(1000);
        // A null active network makes the device count as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertNotNull(new ImageCache(app).fetchDrawable("http://files.example/logos/Old.png"));
        assertTrue(logo.exists());
    }

    @Test
    public void theMediationEventFillsOnlyForThePlayingScreenWhileDisplayed() throws Exception {
        serveCatalog("");
        controller = AppRun.playing();
        playing = controller.get();
        // Index 0 records a filled ad and index 1 a failure; an array lets the anonymous listener
        // write to them.
        boolean[] received = new boolean[2];
        CustomEventInterstitialListener listener = new CustomEventInterstitialListener() {
            public void onReceivedAd() {
                received[0] = true;
            }

            public void onFailedToReceiveAd() {
                received[1] = true;
            }
        };
        FriendCollectionMediationEvent event = new FriendCollectionMediationEvent();
        // A request from any activity other than Playing must fail without filling.
        event.requestInterstitialAd(listener, Robolectric.buildActivity(Ecard.class).get(), "label", null, null);
        assertTrue(received[1] && !received[0]);

        // The failure flag is cleared before each request so the previous result cannot satisfy
        // the next check.
        received[1] = false;
        event.requestInterstitialAd(listener, playing, "label", null, null);
        assertTrue(received[0] && !received[1]);
        // Showing the interstitial opens the friend panel, and cleanAds reports that it dismissed
        // it.
        event.showInterstitial();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog panel = ShadowDialog.getLatestDialog();
        assertNotNull(panel.findViewById(R.id.friend_list));
        assertTrue(panel.isShowing());
        assertTrue(event.cleanAds());
        assertFalse(panel.isShowing());

        // While the manager is not marked displayed, even Playing gets a failure; the flag is set
        // back afterwards because the manager's instance outlives the test.
        FriendCollectionManager.getInstance().setDisplayed(false);
        received[1] = false;
        event.requestInterstitialAd(listener, playing, "label", null, null);
        assertTrue(received[1]);
        FriendCollectionManager.getInstance().setDisplayed(true);
    }

    @Test
    public void aCatalogEntryMissingAFieldDropsItsWholeList() throws Exception {
        AppRun.serve();
        // Dropping free from A's entry leaves it missing a field, which empties the whole apps
        // list while the kids list still loads.
        String catalog = "{'urlFacebook':'x','apps':[" + app("a.b", "", "A", "published", "", "").replace(",'free':'true'", "")
                + "],'tapTapKidsApps':[" + app("c.d", "", "C", "published", "", "") + "]}";
        AppRun.served.put(CATALOG, catalog.replace('\'', '"').getBytes());
        // The parser keeps its last result in a static field, so it is cleared before each load to
        // force a fresh parse, and again at the end for later tests.
        AppListParser.cachedResult = null;
        FriendCatalog loaded = FriendCatalog.load("http://" + CATALOG);
        assertTrue(loaded.getItemsFor("apps").isEmpty());
        assertEquals(1, loaded.getItemsFor("tapTapKidsApps").size());
        // A null or unknown list name yields an empty list rather than an error.
        assertTrue(loaded.getItemsFor(null).isEmpty());
        assertTrue(loaded.getItemsFor("games").isEmpty());

        // A catalog with no tapTapKidsApps list gives an empty kids list.
        AppRun.served.put(CATALOG, "{'apps':[]}".replace('\'', '"').getBytes());
        AppListParser.cachedResult = null;
        assertTrue(FriendCatalog.load("http://" + CATALOG).getItemsFor("tapTapKidsApps").isEmpty());
        AppListParser.cachedResult = null;
    }

    @Test
    public void installedAppsLeaveOutSystemPackagesUnlessAsked() {
        // A package flagged as system gives the listing's filter something to drop.
        PackageInfo system = new PackageInfo();
        system.packageName = "com.example.system";
        system.applicationInfo = new android.content.pm.ApplicationInfo();
        system.applicationInfo.packageName = system.packageName;
        system.applicationInfo.flags = android.content.pm.ApplicationInfo.FLAG_SYSTEM;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(system);
        assertFalse(InstalledApp.listInstalled(RuntimeEnvironment.getApplication(), false).stream()
                .anyMatch(app -> app.packageName.equals("com.example.system")));
        assertTrue(InstalledApp.listInstalled(RuntimeEnvironment.getApplication(), true).stream()
                .anyMatch(app -> app.packageName.equals("com.example.system")));
    }
}
