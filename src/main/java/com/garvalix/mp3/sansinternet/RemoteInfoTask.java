package com.garvalix.mp3.sansinternet;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches a live stream's status from the SHOUTcast v1 page /7.html on the stream's host and
 * port. Its body is one line, "CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE", e.g.
 * {@code <html><body>3,1,7,32,5,128,Some Song</body></html>}. When there is no such line the
 * listener gets onError(streamUrl, code) and then ShoutcastMetadata.empty(), so the dialog still
 * shows the item. The screens remember the URL for codes -1 and -3, which say the address gives
 * no status line, and don't fetch it again; after -2 they try again next time.
 */
public class RemoteInfoTask extends LoadTask<String, ShoutcastMetadata> {

    /** The server answered with a page that is not the status line. */
    static final int ERROR_NOT_STATUS_LINE = -1;
    /** No answer: the connection failed or broke off. */
    static final int ERROR_NO_ANSWER = -2;
    /** There is no status page there: the URL is not valid, or the server answered an error status. */
    static final int ERROR_NO_STATUS_PAGE = -3;

    /** A status page is short; a server that sends more is sending something else. */
    private static final int MAX_PAGE_LENGTH = 4096;
    /**
     * AsyncTasks run one after another, so a server that never answers would hold up every later
     * task without a time limit.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    private final DownloadListener listener;
    private String url;
    private int errorCode;

    public RemoteInfoTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(url);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // A SHOUTcast v1 server sends the status page to browsers only; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_NO_STATUS_PAGE;
                return null;
            }
            ShoutcastMetadata metadata = parse(readPage(connection.getInputStream()));
            if (metadata == null)
                errorCode = ERROR_NOT_STATUS_LINE;
            return metadata;
        } catch (MalformedURLException e) {
            errorCode = ERROR_NO_STATUS_PAGE;
            return null;
        } catch (IOException e) {
            errorCode = ERROR_NO_ANSWER;
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        if (metadata == null) {
            listener.onError(url, errorCode);
            metadata = ShoutcastMetadata.empty();
        }
        listener.onTrackLoaded(metadata);
    }

    /** The page's first MAX_PAGE_LENGTH characters. */
    private static String readPage(InputStream in) throws IOException {
        Reader reader = new InputStreamReader(in, "UTF-8");
        try {
            StringBuilder page = new StringBuilder();
            char[] buffer = new char[1024];
            int count;
            while (page.length() < MAX_PAGE_LENGTH && (count = reader.read(buffer)) != -1)
                page.append(buffer, 0, count);
            return page.toString();
        } finally {
            reader.close();
        }
    }

    /** The status line in the page's body, or null when the body is not one. */
    private static ShoutcastMetadata parse(String page) {
        String lowerCase = page.toLowerCase(Locale.US);
        int start = lowerCase.indexOf("<body>");
        int end = lowerCase.indexOf("</body>", start);
        if (start < 0 || end < 0)
            return null;
        // The song title is last and may itself hold commas.
        String[] fields = page.substring(start + "<body>".length(), end).trim().split(",", 7);
        if (fields.length != 7)
            return null;
        try {
            return new ShoutcastMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
