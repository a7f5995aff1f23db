package app.camera;

/**
 * Runnable that calls stopCameraPreviewSynchronous on the given device when run.
 */
public class CancelFocusTask implements Runnable {
    private CameraController.Camera1Device target;

    CancelFocusTask(CameraController.Camera1Device target) {
        this.target = target;
    }

    @Override
    public void run() {
        target.stopCameraPreviewSynchronous();
    }
}
