package app.camera;

/**
 * Runnable that calls releaseCameraSynchronous on the given device when run.
 */
public class StopFocusTask implements Runnable {
    private CameraController.Camera1Device target;

    StopFocusTask(CameraController.Camera1Device target) {
        this.target = target;
    }

    @Override
    public void run() {
        target.releaseCameraSynchronous();
    }
}
