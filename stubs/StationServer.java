/*
 * Stand-in for the radio stations' HTTP servers, which can't be had: a small server on 127.0.0.1
 * for the app's remote and stream tracks.
 * - a file of its folder: the file's bytes, as audio (audio/mpeg for .mp3);
 * - any *.html path: a page as text/html (the file's, if the folder has it), the answer the
 *   app's downloader must refuse;
 * - /stream: a live stream that sends the folder's remote.mp3 over and over at the bitrate;
 * - /7.html: the SHOUTcast v1 status line CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE,
 *   counted from the /stream listeners it serves.
 * Run: java stubs/StationServer.java (port 8765, folder stubs/files).
 */
package com.garvalix.mp3.sansinternet.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StationServer {

    /** Listeners the station takes at most, the MAX of the status line. */
    static final int MAX_LISTENERS = 32;

    private final int port;
    private final File folder;
    private final int bitrate;
    private final String songTitle;

    private HttpServer server;
    private ExecutorService executor;
    private volatile boolean running;
    private int currentListeners;
    private int peakListeners;
    private final Set<String> uniqueListeners = new HashSet<String>();

    public StationServer(int port, File folder, int bitrate, String songTitle) {
        this.port = port;
        this.folder = folder;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        // Each listener of /stream holds a thread as long as it listens.
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        running = true;
        server.start();
    }

    public void stop() {
        running = false;
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/7.html")) {
                String line;
                synchronized (this) {
                    line = currentListeners + "," + (running ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS
                            + "," + uniqueListeners.size() + "," + bitrate + "," + songTitle;
                }
                send(exchange, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/stream")) {
                stream(exchange);
            } else if (path.contains("..")) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                File file = new File(folder, path);
                if (path.endsWith(".html")) {
                    byte[] page = file.isFile() ? Files.readAllBytes(file.toPath())
                            : ("<html><body>" + path + "</body></html>").getBytes(StandardCharsets.UTF_8);
                    send(exchange, "text/html", page);
                } else if (file.isFile()) {
                    send(exchange, path.endsWith(".mp3") ? "audio/mpeg" : "audio/" + path.substring(path.lastIndexOf('.') + 1),
                            Files.readAllBytes(file.toPath()));
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
            }
        } finally {
            exchange.close();
        }
    }

    private void send(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    /** Sends remote.mp3 again and again, paced at the bitrate, until the listener or the server stops. */
    private void stream(HttpExchange exchange) throws IOException {
        byte[] audio = Files.readAllBytes(new File(folder, "remote.mp3").toPath());
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-br", Integer.toString(bitrate));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            while (running) {
                out.write(audio);
                out.flush();
                Thread.sleep(audio.length * 8L / bitrate);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away, or the server stopped.
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    public static void main(String[] args) throws IOException {
        StationServer station = new StationServer(8765, new File("stubs/files"), 128, "Silence (stand-in station)");
        station.start();
        System.out.println("Stand-in station on http://127.0.0.1:8765/ serving stubs/files; Ctrl+C stops it.");
    }
}
