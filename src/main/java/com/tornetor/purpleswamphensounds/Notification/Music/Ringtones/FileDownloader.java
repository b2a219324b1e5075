/*
 * Downloads one URI per request on the IntentService worker thread and reports each step as a
 * local broadcast built by answer(). If the target exists and overwrite is off, the download is
 * skipped. Otherwise it sends DOWNLOADING, checks the HTTP status and content type, streams the
 * body into the target path plus ".tmp" while sending PROGRESS after each read, renames the
 * temporary file onto the target, and sends DOWNLOADED. Any IOException removes the temporary file
 * and sends ERROR with the exception's message.
 */
package com.tornetor.purpleswamphensounds.Notification.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches the URI of each request into a file on its worker thread, through a temporary file
 * that is renamed when complete. Every broadcast it answers with carries the request's extras.
 */
public class FileDownloader extends IntentService {
    private static final String NAME = "FileDownloader";

    // Broadcasts sent by this service
    private static final String BROADCAST_DOWNLOADED = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_DOWNLOADING = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_ERROR = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.FileDownloader.broadcast.ERROR";

    // Intent extras
    private static final String EXTRA_FROM_URI = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.extra.TO_PATH";
    private static final String EXTRA_ERROR_MESSAGE = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.extra.ERROR_MESSAGE";
    private static final String EXTRA_ACCEPT_HEADER = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.extra.ACCEPT_HEADER";
    private static final String EXTRA_OVERWRITE = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.extra.TOTAL_BYTES";

    public FileDownloader() {
        super(NAME);
    }

    private Intent answer(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request, so each answer carries EXTRA_FROM_URI,
        // EXTRA_TO_PATH and any extras the caller added, letting receivers match answers to
        // requests.
        intent.putExtras(request);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        // The request must carry EXTRA_TO_PATH; new File(null) throws NullPointerException, which
        // no catch below handles.
        File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        // An existing file counts as done without any network access, so a DOWNLOADED answer does
        // not prove this request fetched it.
        if (!intent.getBooleanExtra(EXTRA_OVERWRITE, false) && file.exists()) {
            send(answer(BROADCAST_DOWNLOADED, intent));
            return;
        }

        send(answer(BROADCAST_DOWNLOADING, intent));

        // A partial download never sits at the target path, which the exists() check above relies
        // on. The suffix matches AudioCacheMap.createTempPath when EXTRA_TO_PATH is the map's file
        // path.
        File tempFile = new File(file.getPath() + ".tmp");
        HttpURLConnection connection = null;
        try {
            // openConnection does not contact the server; the request goes out at getResponseCode
            // below, so the Accept header has to be set before that.
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA_FROM_URI)).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            int code = connection.getResponseCode();
            // Only 2xx counts as success; a 404, for example, becomes an IOException such as "HTTP
            // 404 Not Found" and is sent in ERROR.
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }

            // "text/html; charset=utf-8" counts as text/html
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (contentType != null && unacceptable != null &&
                    unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type " + contentType);
            }

            // getContentLength is -1 when the length is unknown or larger than Integer.MAX_VALUE,
            // so receivers can get EXTRA_TOTAL_BYTES of -1 and must not divide by it.
            long total = connection.getContentLength();
            long progress = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    // progress is a long count of the bytes written so far. Each read returns at
                    // most 16384 bytes, so a 40000-byte body gives at least three PROGRESS
                    // broadcasts, the last with 40000.
                    progress += count;

                    // One broadcast per read, each copying all the request's extras.
                    Intent progressIntent = answer(BROADCAST_PROGRESS, intent);
                    progressIntent.putExtra(EXTRA_PROGRESS_BYTES, progress);
                    progressIntent.putExtra(EXTRA_TOTAL_BYTES, total);
                    send(progressIntent);
                }
            }

            // renameTo reports failure only by returning false; turning that into an IOException
            // sends it through the catch below, which deletes the temporary file and sends ERROR.
            if (!tempFile.renameTo(file)) {
                throw new IOException("Unable to rename " + tempFile + " to " + file);
            }
            send(answer(BROADCAST_DOWNLOADED, intent));
        } catch (IOException e) {
            // Deleting a temporary file that was never created just returns false, and a target
            // file written earlier is left untouched.
            tempFile.delete();

            Intent errorIntent = answer(BROADCAST_ERROR, intent);
            errorIntent.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
            send(errorIntent);
        } finally {
            if (connection != null) {
                // Runs on every path, success or failure, after try-with-resources has closed the
                // streams.
                connection.disconnect();
            }
        }
    }
}
