package app.camera;

/**
 * Runnable that calls startAutoFocus on the given device when run.
 */
public class RestartFocusTask implements Runnable {
    private CameraController.Camera1Device target;

    RestartFocusTask(CameraController.Camera1Device target) {
        this.target = target;
    }

    @Override
    public void run() {
        target.startAutoFocus();
    }
}
