/*
 * Runs one fetch per start on CacheWorker's thread, sending interim states through answer and
 * returning the final state. The intent itself carries the progress and error extras back, since
 * answer copies its extras. The cancelled flag is checked between reads, and the target file is
 * deleted on cancel or error.
 */
package com.meldelia.dago;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, asking for ACCEPT_HEADER. Answers DOWNLOADING when it
 * starts, PROGRESS (PROGRESS_BYTES of TOTAL_BYTES) as bytes arrive, then DOWNLOADED, CANCELLED
 * when the service is stopped, or ERROR with ERROR_MESSAGE when the fetch fails or the answer's
 * type is one of UNACCEPTABLE_MIME_TYPES. Only a whole download leaves a file.
 */
public class FileDownloader extends CacheWorker {
    public FileDownloader() {
        super(false);
    }

    String work(Intent intent) {
        answer(intent, "DOWNLOADING");
        File file = new File(intent.getStringExtra("com.meldelia.dago.extra.TO_PATH"));
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(intent.getStringExtra("com.meldelia.dago.extra.FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.meldelia.dago.extra.ACCEPT_HEADER"));
            try {
                InputStream in = connection.getInputStream();
                String type = connection.getContentType();
                ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.meldelia.dago.extra.UNACCEPTABLE_MIME_TYPES");
                // Only the part before ';' is compared, so text/html; charset=utf-8 matches
                // text/html.
                if (type != null && unacceptableTypes != null && unacceptableTypes.contains(type.split(";")[0].trim())) {
                    throw new IOException("Unacceptable content type " + type);
                }
                // getContentLength gives -1 when the server sends no length.
                long total = connection.getContentLength();
                long done = 0;
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[65536];
                    int read;
                    while (!cancelled && (read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                        done += read;
                        // At most one PROGRESS for each percent when the length is known
                        if (total <= 0 || done * 100 / total != (done - read) * 100 / total) {
                            intent.putExtra("com.meldelia.dago.extra.PROGRESS_BYTES", done);
                            intent.putExtra("com.meldelia.dago.extra.TOTAL_BYTES", total);
                            answer(intent, "PROGRESS");
                        }
                    }
                } finally {
                    out.close();
                }
            } finally {
                connection.disconnect();
            }
            // A loop ended by cancellation leaves a partial file, which is removed here.
            if (cancelled) {
                file.delete();
                return "CANCELLED";
            }
            return "DOWNLOADED";
        } catch (IOException e) {
            file.delete();
            intent.putExtra("com.meldelia.dago.extra.ERROR_MESSAGE", e.toString());
            return "ERROR";
        }
    }
}
