package download;

/**
 * What a {@link FileDownloadTask} reports. onProgress comes from the download thread;
 * onError and onFinish come on the main thread, once, when the download ends.
 */
public interface DownloadListener {

    /**
     * @param progress percent downloaded, 0 to 100 (stays 0 when the server gives no length)
     */
    void onProgress(int progress);

    void onError(Exception e);

    void onFinish();
}
