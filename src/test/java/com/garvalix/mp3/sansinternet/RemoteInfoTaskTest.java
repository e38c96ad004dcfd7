/*
 * Runs RemoteInfoTask against local HTTP servers and records, in order, what it reports to its
 * DownloadListener. One test starts a StationServer, connects raw sockets as stream listeners and
 * polls until the parsed status line shows the expected counts. The other uses a plain HttpServer
 * whose status and page each case sets. It checks the error code and the empty metadata that
 * follow a page with no status line, a 404 and a stopped server. fetch clears the record, runs one
 * task and drains the main looper, so it returns only that fetch's callbacks.
 */
package com.garvalix.mp3.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garvalix.mp3.sansinternet.stubs.StationServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class RemoteInfoTaskTest {

    /** What the listener was called with, in order. */
    final List<Object> calls = new ArrayList<>();

    /**
     * Metadata is stored as is and errors as "url code" strings, so a whole call sequence compares
     * with one assertEquals.
     */
    final DownloadListener listener = new DownloadListener() {
        @Override
        public void onTrackLoaded(ShoutcastMetadata metadata) {
            calls.add(metadata);
        }

        @Override
        public void onError(String url, int code) {
            calls.add(url + " " + code);
        }
    };

    /** A plain web server, not a station: its /7.html is whatever status and page a test sets. */
    HttpServer webServer;
    /**
     * The handler reads status and page at each request, so a test sets them just before its
     * fetch.
     */
    int status;
    String page;

    @Before
    public void setUp() throws Exception {
        // Background work then runs inside execute on the test thread; the idle in fetch delivers
        // what the task posts to the main thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port, read back later through getAddress().
        webServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        webServer.createContext("/", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        webServer.start();
    }

    @After
    public void tearDown() {
        webServer.stop(0);
    }

    private List<Object> fetch(String url) {
        calls.clear();
        new RemoteInfoTask(listener).execute(url);
        shadowOf(Looper.getMainLooper()).idle();
        return calls;
    }

    @Test
    public void stationStatusLineParsesIntoEveryField() throws Exception {
        int port;
        // Opening and closing a ServerSocket on port 0 yields a free port number for the
        // StationServer to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        StationServer station = new StationServer(port, new File("stubs/files"), 96, "Artist, Song");
        station.start();
        // Three listeners connect, all from this host, and one goes away: current 2, peak 3, unique 1.
        List<Socket> listeners = new ArrayList<>();
        ShoutcastMetadata metadata;
        try {
            for (int i = 0; i < 3; i++) {
                Socket listener = new Socket("127.0.0.1", port);
                listener.getOutputStream().write("GET /stream HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                // Blocking on the first byte means the server's stream handler has already counted
                // this listener before the next one connects.
                listener.getInputStream().read();
                listeners.add(listener);
            }
            // The server lowers its count only when a write to the closed socket fails, so the
            // figure can lag. The loop refetches every 100 ms, for up to 10 s, until it reads 2.
            listeners.get(0).close();
            long deadline = System.currentTimeMillis() + 10000;
            do {
                Thread.sleep(100);
                fetch("http://127.0.0.1:" + port + "/stream");
                // Every fetch must produce exactly one callback, here the parsed metadata.
                assertEquals(1, calls.size());
                metadata = (ShoutcastMetadata) calls.get(0);
            } while (metadata.getCurrentListeners() != 2 && System.currentTimeMillis() < deadline);
        } finally {
            for (Socket listener : listeners) {
                listener.close();
            }
            station.stop();
        }
        assertEquals(2, metadata.getCurrentListeners());
        // Status is 1 while the server runs, MAX is the server's constant 32, and unique is 1
        // because every socket comes from 127.0.0.1.
        assertEquals(1, metadata.getStatus());
        assertEquals(3, metadata.getPeakListeners());
        assertEquals(32, metadata.getMaxListeners());
        assertEquals(1, metadata.getUniqueListeners());
        assertEquals(96, metadata.getBitrate());
        assertEquals("Artist, Song", metadata.getSongTitle());
    }

    /**
     * The screens remember the URL for -1 and -3 and don't ask again; after -2 (no answer) they
     * do. Each error is followed by empty(), which closes the "getting track info" dialog.
     */
    @Test
    public void answersWithoutStatusLineGiveErrorThenEmpty() {
        String url = "http://127.0.0.1:" + webServer.getAddress().getPort() + "/stream";
        status = 200;
        page = "<html><body><h1>Welcome</h1>, a page, not, a, status, line</body></html>";
        assertEquals(Arrays.asList(url + " -1", ShoutcastMetadata.empty()), fetch(url));

        status = 404;
        page = "<html><body>Not found</body></html>";
        assertEquals(Arrays.asList(url + " -3", ShoutcastMetadata.empty()), fetch(url));

        // With the server stopped the connection itself fails, which must yield -2 rather than the
        // -1 or -3 of an answered request.
        webServer.stop(0);
        assertEquals(Arrays.asList(url + " -2", ShoutcastMetadata.empty()), fetch(url));
    }
}
