/*
 * doInBackground does the whole transfer on the background thread and returns null or the
 * exception that stopped it. onPostExecute, on the main thread, turns that result into onFinish or
 * onError. Progress goes straight to the listener from the background thread, not through
 * publishProgress.
 */
package download;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file over HTTP into a folder, under the name given. The file is written beside
 * its final name first and renamed when complete, so a broken download leaves no partial file
 * under that name.
 */
public class FileDownloadTask extends AsyncTask<Void, Integer, Exception> {

    /**
     * Applies separately to connecting and to each read, so a slow but steady download does not
     * time out.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    private final String url;
    private final String directory;
    private final String fileName;
    private final DownloadListener listener;

    public FileDownloadTask(String url, String directory, String fileName, DownloadListener listener) {
        this.url = url;
        this.directory = directory;
        this.fileName = fileName;
        this.listener = listener;
    }

    @Override
    protected Exception doInBackground(Void... voids) {
        HttpURLConnection connection = null;
        File dir = new File(directory);
        File target = new File(dir, fileName);
        // The part file sits in the same folder, so the rename below stays within one directory.
        File part = new File(dir, fileName + ".part");
        try {
            // An existing folder is used as is; a missing one that mkdirs cannot create ends the
            // task with an IOException.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            // -1 when the server sends no length; progress then stays 0 and the length check below
            // is skipped.
            long total = connection.getContentLengthLong();
            long done = 0;
            int lastPercent = -1;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked once per buffer, so a cancel takes effect at the next chunk; the
                    // throw lands in the catch, which deletes the part file.
                    if (isCancelled()) {
                        throw new IOException("download cancelled");
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // For example 4096 of 10000 bytes gives 40; multiplying in long before
                    // dividing keeps the fraction and avoids overflow on large files.
                    int percent = total > 0 ? (int) (done * 100 / total) : 0;
                    // Reports only when the whole percent changes, not once per 8 KB read.
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        listener.onProgress(percent);
                    }
                }
            }
            // A stream that ends early without an error would otherwise be renamed as complete.
            if (total > 0 && done != total) {
                throw new IOException("download ended after " + done + " of " + total + " bytes");
            }
            // The old file is removed first because renameTo is not guaranteed to replace an
            // existing target.
            if (target.exists() && !target.delete()) {
                throw new IOException("cannot replace " + target);
            }
            if (!part.renameTo(target)) {
                throw new IOException("cannot rename " + part + " to " + target);
            }
            // A final 100 even when the length was unknown and every earlier report was 0.
            listener.onProgress(100);
            return null;
        } catch (Exception e) {
            // Any failure drops the partial file so a later attempt starts clean; the exception is
            // returned, not thrown, so onPostExecute can hand it to onError.
            part.delete();
            return e;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Exception error) {
        if (error == null) {
            listener.onFinish();
        } else {
            listener.onError(error);
        }
    }
}
