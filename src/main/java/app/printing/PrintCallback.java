package app.printing;

/**
 * Told how a receipt print ended: 0 when it printed, the printer's error code when it failed, or
 * -10000 when PrintManager found nothing to print. Called on the printer's thread.
 */
public interface PrintCallback {
    void onPrintResult(int status);
}
