package com.gi.downloadtest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.gi.downloadtest.download.DownloadTask;
import com.gi.downloadtest.service.DownloadService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

/**
 * The download service as the host starts it, fetching from an HTTP server on 127.0.0.1 that
 * honours Range and can stall a response once or send it slowly.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private final byte[] publication = new byte[60000];
    private final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
    private volatile int cutAfter = -1;
    private volatile boolean slow;
    private volatile boolean missing;
    private volatile boolean truncate;
    private HttpServer server;
    private Application app;
    private File destination;

    @Before
    public void serve() throws Exception {
        new Random(7).nextBytes(publication);
        app = RuntimeEnvironment.getApplication();
        destination = new File(app.getFilesDir(), "publications");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(range);
            if (missing || !exchange.getRequestURI().getPath().equals("/pub/7.zip")) {
                byte[] page = "404 Not Found".getBytes();
                exchange.sendResponseHeaders(404, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
                return;
            }
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-", "$1"));
            exchange.sendResponseHeaders(from > 0 ? 206 : 200, publication.length - from);
            OutputStream out = exchange.getResponseBody();
            int end = cutAfter > 0 ? cutAfter : publication.length;
            boolean stall = cutAfter > 0;
            cutAfter = -1;
            try {
                for (int at = from; at < end; at += 1000) {
                    out.write(publication, at, Math.min(1000, end - at));
                    out.flush();
                    if (slow) {
                        Thread.sleep(50);
                    }
                }
                if (stall && !truncate) {
                    // Longer than the client's 3 s read timeout.
                    Thread.sleep(3500);
                }
            } catch (Exception e) {
                // The client went away.
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private Intent download(String path) {
        return new Intent(app, DownloadService.class).putExtra("download_id", 7L)
                .putExtra("downloadUrl", "http://127.0.0.1:" + server.getAddress().getPort() + path)
                .putExtra("downloadName", "Publication 7").putExtra("version", "3")
                .putExtra("destination_folder", destination.getPath() + "/");
    }

    private List<String> broadcasts() {
        return shadowOf(app).getBroadcastIntents().stream().map(Intent::getAction).collect(Collectors.toList());
    }

    private Intent last(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    private byte[] downloaded() throws Exception {
        return Files.readAllBytes(new File(destination, "7.zip").toPath());
    }

    @Test
    public void aStartedDownloadIsSavedAnnouncedAndItsVersionStored() throws Exception {
        Robolectric.buildIntentService(DownloadService.class, download("/pub/7.zip")).create().handleIntent();

        assertArrayEquals(publication, downloaded());
        assertEquals(Arrays.asList("New_Download_Added", "Download_Finished"), broadcasts());
        assertEquals(-1, last("New_Download_Added").getIntExtra("size", 0));
        assertEquals(7L, last("Download_Finished").getLongExtra("publicationId", 0));
        assertEquals(publication.length, last("Download_Finished").getIntExtra("size", 0));
        assertEquals("3", app.getSharedPreferences("Publication_Version_Preferences", Context.MODE_PRIVATE).getString("7", null));
    }

    @Test
    public void anInterruptedDownloadResumesFromTheBytesItHas() throws Exception {
        cutAfter = 21000;
        IntentServiceController<DownloadService> service = Robolectric.buildIntentService(DownloadService.class, download("/pub/7.zip")).create();
        service.handleIntent();
        assertEquals("Download_Error", broadcasts().get(1));
        int kept = service.get().getDownloads().get(7L).getState();
        assertEquals(4, kept);

        service.handleIntent();
        assertEquals("bytes=0-", ranges.get(0));
        assertTrue(ranges.get(1).matches("bytes=\\d+-") && !ranges.get(1).equals("bytes=0-"));
        assertArrayEquals(publication, downloaded());
        assertEquals("Download_Finished", broadcasts().get(3));
    }

    @Test
    public void aStreamThatEndsBeforeTheWholeFileIsAnErrorAndNoVersionIsStored() throws Exception {
        cutAfter = 21000;
        truncate = true;
        Robolectric.buildIntentService(DownloadService.class, download("/pub/7.zip")).create().handleIntent();
        assertEquals(Arrays.asList("New_Download_Added", "Download_Error"), broadcasts());
        assertNull(app.getSharedPreferences("Publication_Version_Preferences", Context.MODE_PRIVATE).getString("7", null));
    }

    @Test
    public void aDownloadSentAgainAfterAnErrorStatusFetchesTheWholeFile() throws Exception {
        missing = true;
        IntentServiceController<DownloadService> service = Robolectric.buildIntentService(DownloadService.class, download("/pub/7.zip")).create();
        service.handleIntent();
        assertEquals("Download_Error", broadcasts().get(1));

        missing = false;
        service.handleIntent();
        assertArrayEquals(publication, downloaded());
        assertEquals(publication.length, last("Download_Finished").getIntExtra("size", 0));
    }

    @Test
    public void aCompleteFileAlreadyThereIsNotWrittenAgain() throws Exception {
        destination.mkdirs();
        Files.write(new File(destination, "7.zip").toPath(), publication);
        new File(destination, "7.zip").setLastModified(1000);
        Robolectric.buildIntentService(DownloadService.class, download("/pub/7.zip")).create().handleIntent();
        assertEquals(1000, new File(destination, "7.zip").lastModified());
        assertEquals("Download_Finished", broadcasts().get(1));
    }

    @Test
    public void aBadStatusOrNoNetworkEndsInADownloadError() throws Exception {
        Robolectric.buildIntentService(DownloadService.class, download("/missing.zip")).create().handleIntent();
        assertEquals(Arrays.asList("New_Download_Added", "Download_Error"), broadcasts());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ranges.clear();
        Robolectric.buildIntentService(DownloadService.class, download("/pub/7.zip")).create().handleIntent();
        assertEquals("Download_Error", broadcasts().get(3));
        assertTrue(ranges.isEmpty());
        assertNull(last("Download_Finished"));
    }

    @Test
    public void aBoundClientSeesTheCurrentTaskAndCancellingOrLosingTheNetworkFailsIt() throws Exception {
        slow = true;
        for (int round = 0; round < 2; round++) {
            IntentServiceController<DownloadService> controller = Robolectric.buildIntentService(DownloadService.class, download("/pub/7.zip")).create();
            DownloadService service = ((DownloadService.DownloadBinder) controller.get().onBind(new Intent())).getService();
            // The service's worker thread runs the intent, as IntentService does on a device.
            Method handle = DownloadService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            Thread worker = new Thread(() -> {
                try {
                    handle.invoke(service, download("/pub/7.zip"));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
            worker.start();
            long end = System.currentTimeMillis() + 20000;
            while ((service.getCurrentDownload() == null || service.getCurrentDownload().getProgressPercent() <= 0)
                    && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            DownloadTask current = service.getCurrentDownload();
            assertSame(current, service.getDownloads().get(7L));
            if (round == 0) {
                current.cancel();
            } else {
                shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
                app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
                shadowOf(Looper.getMainLooper()).idle();
            }
            worker.join(20000);
            assertEquals(round == 0 ? 3 : 4, current.getState());
            assertEquals("Download_Error", last("Download_Error").getAction());
            assertTrue(current.getProgressPercent() < 100);
        }
    }
}
