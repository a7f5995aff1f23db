/*
 * Handles Camera1 autofocus results: each callback logs the success flag, calls the controller's
 * waitForFrame, then calls clearAutoFocusing on the device, in that order.
 */
package app.camera;

import android.hardware.Camera;

public class AutoFocusListener implements Camera.AutoFocusCallback {
    private CameraController controller;
    private CameraController.Camera1Device callbacks;

    AutoFocusListener(CameraController controller, CameraController.Camera1Device callbacks) {
        this.callbacks = callbacks;
        this.controller = controller;
    }

    @Override
    public void onAutoFocus(boolean success, Camera theCamera) {
        Logger.debug("DL.Camera1", "onAutoFocus(success " + success + ")");

        controller.waitForFrame();

        callbacks.clearAutoFocusing();
    }
}
