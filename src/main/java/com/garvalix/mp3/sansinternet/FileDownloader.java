/*
 * Downloads a URI to a file on the IntentService worker thread, one queued intent at a time, and
 * reports each step by broadcast. onStartCommand runs on the main thread and records cancel
 * requests in the shared synchronized set before the intent is queued. copy polls that set between
 * reads, so a cancel can reach a download that is already running. onHandleIntent sends
 * DOWNLOADING, makes the request, checks the status and MIME type, and ends with DOWNLOADED,
 * CANCELLED or ERROR, each carrying the source URI.
 */
package com.garvalix.mp3.sansinternet;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI into TO_PATH with an HTTP GET that sends the given Accept header, one
 * download at a time. An answer of one of the UNACCEPTABLE_MIME_TYPES is refused. It broadcasts
 * DOWNLOADING when it starts, then DOWNLOADED, CANCELLED or ERROR with a message; a partly
 * written file is deleted.
 */
public class FileDownloader extends IntentService {

    /** URIs whose cancel request arrived; the download in progress checks it between reads. */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /** A cancel request is noted at once, as the download it stops still holds the worker thread. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ("com.garvalix.mp3.sansinternet.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra("com.garvalix.mp3.sansinternet.extra.FROM_URI"));
        }
        // The cancel intent is still queued, so onHandleIntent can clear an entry that no copy
        // consumed.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.garvalix.mp3.sansinternet.extra.FROM_URI");
        // A cancel that copy already consumed makes this remove a no-op. Otherwise removing it
        // stops a later download of the same URI from being cancelled by a stale request.
        if ("com.garvalix.mp3.sansinternet.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // The download it was meant for has ended by now.
            cancelled.remove(fromUri);
            return;
        }
        String toPath = intent.getStringExtra("com.garvalix.mp3.sansinternet.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.garvalix.mp3.sansinternet.extra.ACCEPT_HEADER");
        boolean autoplay = intent.getBooleanExtra("com.garvalix.mp3.sansinternet.extra.AUTOPLAY", false);
        boolean overwrite = intent.getBooleanExtra("com.garvalix.mp3.sansinternet.extra.OVERWRITE", false);
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.garvalix.mp3.sansinternet.extra.UNACCEPTABLE_MIME_TYPES");

        File file = new File(toPath);
        // An existing file is reported as DOWNLOADED without any request, and no DOWNLOADING
        // broadcast is sent first.
        if (!overwrite && file.exists()) {
            broadcastDownloaded(fromUri, toPath, autoplay);
            return;
        }
        Intent downloading = newBroadcast("com.garvalix.mp3.sansinternet.FileDownloader.broadcast.DOWNLOADING", fromUri);
        downloading.putExtra("com.garvalix.mp3.sansinternet.extra.TO_PATH", toPath);
        sendBroadcast(downloading);

        HttpURLConnection connection = null;
        try {
            // openConnection does not send the request; getResponseCode does. A malformed URL
            // throws an IOException, which the catch below reports.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Only 200 counts as success. For example, a 404 sends the ERROR message "HTTP 404 Not
            // Found".
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(fromUri, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            // The MIME type without parameters such as "; charset=utf-8"
            String contentType = connection.getContentType();
            // For example, "Audio/MPEG; charset=x" becomes "audio/mpeg". With no Content-Type
            // header the value is "", which is refused only if the list holds "".
            String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase(Locale.US) : "";
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                broadcastError(fromUri, "Unacceptable MIME type " + mimeType);
                return;
            }
            // FileOutputStream truncates the target, so an overwrite starts from an empty file.
            if (copy(connection.getInputStream(), file, fromUri)) {
                broadcastDownloaded(fromUri, toPath, autoplay);
            } else {
                file.delete();
                sendBroadcast(newBroadcast("com.garvalix.mp3.sansinternet.FileDownloader.broadcast.CANCELLED", fromUri));
            }
        } catch (IOException e) {
            // This catches failures from both the request and the copy. The partial file is
            // deleted, and the exception's text becomes the message.
            file.delete();
            broadcastError(fromUri, e.toString());
        } finally {
            // The finally block also runs on the early returns for a bad status or MIME type.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Returns false when a cancel request for the URI stopped the copy. */
    private boolean copy(InputStream in, File file, String fromUri) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                // The check comes after the read and before the write, so the chunk in hand is
                // dropped. remove returns true only once, which consumes the request.
                if (cancelled.remove(fromUri)) {
                    return false;
                }
                out.write(buffer, 0, count);
            }
            return true;
        } finally {
            // Both streams are closed on the cancelled path too.
            out.close();
            in.close();
        }
    }

    private Intent newBroadcast(String action, String fromUri) {
        Intent intent = new Intent(action);
        // An intent matches a filter only if the filter lists every category the intent has.
        // Receivers must therefore declare CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvalix.mp3.sansinternet.extra.FROM_URI", fromUri);
        return intent;
    }

    private void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent intent = newBroadcast("com.garvalix.mp3.sansinternet.FileDownloader.broadcast.DOWNLOADED", fromUri);
        intent.putExtra("com.garvalix.mp3.sansinternet.extra.TO_PATH", toPath);
        // AUTOPLAY is echoed from the request, so the receiver decides whether to play.
        intent.putExtra("com.garvalix.mp3.sansinternet.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String message) {
        Intent intent = newBroadcast("com.garvalix.mp3.sansinternet.FileDownloader.broadcast.ERROR", fromUri);
        intent.putExtra("com.garvalix.mp3.sansinternet.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }
}
