/*
 * Chooses the supported camera preview size nearest a requested width and height, scoring each
 * size by the sum of its absolute width and height differences and logging every candidate.
 */
package app.camera;

import android.hardware.Camera;

import java.util.Iterator;
import java.util.List;

public class PreviewSizeFinder {
    /**
     * Borrows CameraController's simple name, so these log lines share that class's tag.
     */
    static final String TAG = CameraController.class.getSimpleName();

    /**
     * Returns null for a null camera or for a null or empty list of supported sizes; otherwise
     * returns the supported preview size closest to the requested width and height.
     */
    public static CameraController.Dimensions getClosestPreviewSize2(Camera vParameters, int vWidth, int vHeight) {
        Logger.verbose(TAG, "getClosestPreviewSize(" + vWidth + ", " + vHeight + ")");

        if (vParameters == null) {
            return null;
        } else {
            List<Camera.Size> sizes = vParameters.getParameters().getSupportedPreviewSizes();
            if (sizes != null && sizes.size() != 0) {
                // Starting at Double.MAX_VALUE means the first size always scores lower, so
                // closest is set whenever the list is non-empty.
                double minDiffSoFar = 1.7976931348623157E308D;
                Camera.Size closest = null;
                Iterator iterator = sizes.iterator();

                while (iterator.hasNext()) {
                    Camera.Size size = (Camera.Size) iterator.next();
                    Logger.verbose(TAG, "Found preview size " + size.width + " x " + size.height);
                    // Example: for a request of 1280x720, a 1920x1080 size scores 640 + 360 = 1000
                    // and 1280x960 scores 240, so 1280x960 wins unless an exact match scores 0.
                    double diff = Math.abs((double) (size.height - vHeight)) + Math.abs((double) (size.width - vWidth));
                    // Strict less-than keeps the earliest size among ties.
                    if (diff < minDiffSoFar) {
                        minDiffSoFar = diff;
                        closest = size;
                    }
                }

                CameraController.Dimensions dimensions = new CameraController.Dimensions(closest.width, closest.height);

                return dimensions;
            } else {
                return null;
            }
        }
    }
}
