/*
 * Tests AudioCacheService under Robolectric by sending the intents a screen sends, then running by
 * hand each IntentService the cache service queued, and finally checking the broadcasts and cache
 * state that result. A StationServer on a free local port serves the files under stubs/files for
 * the downloads. It is started before each test and stopped after it. Robolectric only records
 * started services, so each queued job needs its own runStartedService call, and the calls take
 * the jobs in the order they were queued.
 */
package com.garvalix.mp3.sansinternet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import com.garvalix.mp3.sansinternet.stubs.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

/** The cache jobs as a screen starts them, with the stand-in station answering the downloads. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * One prefix serves both the extras put on requests and the extras read back from broadcasts.
     */
    private static final String EXTRA = "com.garvalix.mp3.sansinternet.extra.";

    private Application app;
    private StationServer station;
    /**
     * Ends with a slash, so each test URI is base plus a file name under stubs/files, for example
     * base + "remote.mp3".
     */
    private String base;

    @Before
    public void startStation() throws Exception {
        app = RuntimeEnvironment.getApplication();
        int port;
        // Binding port 0 makes the OS pick a free port. The socket closes when the try block ends,
        // so StationServer can then bind that same port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        station = new StationServer(port, new File("stubs/files"), 128, "Test");
        station.start();
        base = "http://127.0.0.1:" + port + "/";
    }

    @After
    public void stopStation() {
        station.stop();
    }

    /** Starts AudioCacheService with the intent a screen sends from its context menu. */
    private AudioCacheService send(String action, String uri) {
        // The action is the fixed prefix plus the verb, so "DOWNLOAD" becomes
        // ...AudioCache.action.DOWNLOAD. The explicit component routes the intent to
        // AudioCacheService.
        Intent intent = new Intent("com.garvalix.mp3.sansinternet.AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(EXTRA + "FROM_URI", uri);
        intent.putExtra(EXTRA + "AUTOPLAY", true);
        // create() and then startCommand with startId 1 run onStartCommand at once on the test
        // thread. Any job it hands on is only queued, and runStartedService must run it.
        return Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1).get();
    }

    /** Runs the service the cache service started last, then delivers its broadcasts. */
    private void runStartedService() throws Exception {
        // getNextStartedService removes the oldest queued start intent, so two calls in a row run
        // two jobs in queue order.
        Intent intent = shadowOf(app).getNextStartedService();
        // The job class is taken from the intent's component, so one helper can run whichever
        // IntentService was queued. asSubclass throws if that class is not an IntentService.
        Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
        // handleIntent calls onHandleIntent on the test thread, so the job has finished when this
        // call returns.
        Robolectric.buildIntentService(type, intent).create().handleIntent();
        // Idling the main looper delivers pending broadcasts and posted callbacks, which is how
        // AudioCacheService learns the job's outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Scans every broadcast and keeps overwriting found, so the latest match wins. It returns null
     * when nothing matched.
     */
    private Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().equals("com.garvalix.mp3.sansinternet.AudioCache.broadcast." + action)) found = intent;
        }
        return found;
    }

    @Test
    public void downloadLandsInTheCacheWithTheSameBytes() throws Exception {
        String uri = base + "remote.mp3";
        AudioCacheService service = send("DOWNLOAD", uri);
        runStartedService();

        Intent downloaded = lastBroadcast("DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(downloaded.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        assertEquals(service.getFilePath(uri), downloaded.getStringExtra(EXTRA + "TO_PATH"));
        // A byte-for-byte comparison of the served file with the cached copy.
        assertArrayEquals(Files.readAllBytes(new File("stubs/files/remote.mp3").toPath()),
                Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
        assertTrue(service.isDownloaded(uri));
    }

    @Test
    public void htmlAnswerIsRefusedWithError() throws Exception {
        // The assertions below expect the refusal message to name text/html, which ties the error
        // to the content type of the answer.
        String uri = base + "remote.html";
        AudioCacheService service = send("DOWNLOAD", uri);
        runStartedService();

        Intent error = lastBroadcast("ERROR");
        assertEquals(uri, error.getStringExtra(EXTRA + "FILE"));
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheState.ERROR, service.getStatus(uri));
        // A refused download leaves no file at the cache path and sends no DOWNLOADED broadcast.
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertEquals(null, lastBroadcast("DOWNLOADED"));
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String uri = base + "remote.mp3";
        AudioCacheService service = send("DOWNLOAD", uri);
        runStartedService();
        File file = new File(service.getFilePath(uri));
        assertTrue(file.exists());

        // AsyncTask work then runs inline on the calling thread, so the delete's background step
        // ends inside onStartCommand. The following idle delivers its result and the DELETED
        // broadcast.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent delete = new Intent("com.garvalix.mp3.sansinternet.AudioCache.action.DELETE", null, app, AudioCacheService.class);
        delete.putExtra(EXTRA + "FROM_URI", uri);
        // The command goes to the same instance, with startId 2, so the entry recorded by the
        // download is the one deleted.
        service.onStartCommand(delete, 0, 2);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(file.exists());
        assertFalse(service.isDownloaded(uri));
        assertEquals(uri, lastBroadcast("DELETED").getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void indexSavedUnderOneFileLoadsBackUnderIt() throws Exception {
        // Bound without a start intent. Loading and saving happen only through selectCache.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create().bind();
        AudioCacheService service = controller.get();
        String uri = base + "remote.mp3";

        // A cache file that does not exist yet loads as an empty cache.
        service.selectCache("Audio68750_cache.dat");
        // A single queued job here: the load of the named cache file.
        runStartedService();
        assertEquals("Audio68750_cache.dat", lastBroadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));
        service.setFilePath(uri, "/cache/remote.mp3");
        service.setPlayable(uri, true);

        // Switching saves the current file, then loads the other one.
        service.selectCache("Audio71044_cache.dat");
        runStartedService();
        // The second job is the load of Audio71044_cache.dat. It has no entry for uri, so
        // containsItem turns false.
        runStartedService();
        assertFalse(service.containsItem(uri));

        service.selectCache("Audio68750_cache.dat");
        runStartedService();
        // Save of Audio71044 first, then load of Audio68750. The entry comes back with its path,
        // and getFileName yields the last path segment, "remote.mp3".
        runStartedService();
        assertTrue(service.isDownloaded(uri));
        assertEquals("/cache/remote.mp3", service.getFilePath(uri));
        assertEquals("remote.mp3", service.getFileName(uri));
    }

    @Test
    public void cancelStopsARunningDownloadAndDropsThePartFile() throws Exception {
        // The assertions below need this download to still be running when it is cancelled.
        String uri = base + "stream";
        AudioCacheService service = send("DOWNLOAD", uri);
        // The downloader runs on its own worker thread, as on a device.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, shadowOf(app).getNextStartedService());
        downloader.create().startCommand(0, 1);
        awaitStatus(service, uri, CacheState.DOWNLOADING);

        service.cancelDownload(uri);
        // The cancel intent goes to the same downloader instance, so it reaches the download
        // already in progress.
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        awaitStatus(service, uri, CacheState.CANCELLED);
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    /**
     * Polls up to 100 times at 50 ms each, about five seconds. Each turn idles the main looper so
     * broadcasts from the worker thread reach the service. The final assert then reports the
     * actual state if the wait ran out.
     */
    private void awaitStatus(AudioCacheService service, String uri, CacheState state) throws InterruptedException {
        for (int i = 0; i < 100 && service.getStatus(uri) != state; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(state, service.getStatus(uri));
    }
}
