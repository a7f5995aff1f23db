package storage;

import android.os.Environment;

import java.io.File;

/**
 * The app's folders on the shared storage: the base folder (the downloaded update package
 * {@code App.apk} goes here) and the log folder under it, which holds one {@code .txt} file per
 * day that the log upload zips and sends.
 */
public final class AppStoragePaths {

    public static final String BASE_PATH =
            new File(Environment.getExternalStorageDirectory(), "MeldavoPos").getAbsolutePath();

    public static final String LOG_DIRECTORY = BASE_PATH + "/logs";

    private AppStoragePaths() {
    }
}
