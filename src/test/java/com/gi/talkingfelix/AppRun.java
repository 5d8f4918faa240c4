package com.gi.talkingfelix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.gi.playinglibrary.core.animation.AnimationView;
import com.gi.playinglibrary.core.config2.RemoteConfig;
import com.gi.playinglibrary.core.friendcollection.AppListParser;
import com.gi.playinglibrary.core.friendcollection.FriendCollectionManager;
import com.gi.playinglibrary.core.friendcollection.FriendItem;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.security.Permission;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part of a run: builds Main as Android would, lets the splash's loading task
 * finish, and answers the app's HTTP requests from this machine. The JVM's HTTP proxy is pointed at
 * a server on 127.0.0.1 that serves the bodies put in {@link #served}, keyed by host and path, and
 * answers 404 to anything else.
 */
public final class AppRun {
    public static final Map<String, byte[]> served = new ConcurrentHashMap<String, byte[]>();
    private static HttpServer server;

    public static synchronized void serve() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                URI uri = exchange.getRequestURI();
                byte[] body = served.get(uri.getHost() + uri.getPath());
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) {
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                }
                exchange.close();
            });
            server.start();
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        }
    }

    /** Starts Main, as a new process would, and waits until its loading task has started the next activity. */
    public static Intent splash() throws Exception {
        return follow(main());
    }

    public static ActivityController<Main> main() throws Exception {
        serve();
        for (Field singleton : new Field[] { RemoteConfig.class.getDeclaredField("INSTANCE"),
                FriendCollectionManager.class.getDeclaredField("instance") }) {
            singleton.setAccessible(true);
            singleton.set(null, null);
        }
        AppListParser.cachedResult = null;
        FriendItem.installedApps = null;
        return Robolectric.buildActivity(Main.class).setup();
    }

    private static class ExitStopped extends Error {
    }

    /** Runs the action with System.exit stopped; true when the action tried to exit. */
    public static boolean exits(Runnable action) {
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                // An Error, so that the app's own catch (Exception) blocks do not take it.
                throw new ExitStopped();
            }
        });
        try {
            action.run();
            shadowOf(Looper.getMainLooper()).idle();
            return false;
        } catch (ExitStopped e) {
            return true;
        } finally {
            System.setSecurityManager(previous);
        }
    }

    /** Runs the main looper until the condition holds, for up to 30 s. */
    public static boolean await(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        boolean met;
        while (!(met = condition.getAsBoolean()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return met;
    }

    public static Intent follow(ActivityController<?> controller) throws Exception {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(controller.get()).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Starts Playing from the splash. The tests draw the character's frames themselves: the render
     * thread that onResume started is stopped, as when the host takes the surface away, and the
     * character starts over from Idle.
     */
    public static ActivityController<Playing> playing() throws Exception {
        ActivityController<Playing> controller = Robolectric.buildActivity(Playing.class, splash()).setup();
        AnimationView view = controller.get().getPlayingView();
        view.surfaceDestroyed(view.getHolder());
        view.showAnimation("Idle");
        return controller;
    }
}
