/*
 * Wraps the legacy android.hardware.Camera API as a single shared controller that opens a camera
 * by facing, shows its preview in a SurfaceView, and passes preview frames to
 * BarcodeLicense.decodeBarcode. Public methods check the shared instance, then forward to the
 * inner Camera1Device, which does the camera work. Opening runs on a background HandlerThread
 * while the caller waits on a latch. Frames go to a decode thread, and a timeout thread calls
 * BarcodeLicense.release() when a decode runs past waitTimeMs. The previewOn, previewStarted and
 * surfaceCreated flags and the cameraIdle gate carry state between these threads and the surface
 * callbacks.
 */
package app.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import app.device.BarcodeLicense;
import app.device.SaveMode;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("deprecation")
public class CameraController {

    /**
     * Stays open while no camera release is pending; releaseCamera closes it, and openCamera
     * blocks on it for up to closeTimeoutMs before opening.
     */
    private ConditionVariable cameraIdle;
    private CameraListener callback;

    /**
     * Set when a caller asks for preview, even if the surface is not ready yet, so surfaceCreated
     * can start the preview later.
     */
    private boolean	previewOn;
    /**
     * True only after camera.startPreview() has succeeded; stopPreview clears it before it stops
     * the camera.
     */
    private boolean	previewStarted;
    /**
     * Set and cleared by the PreviewView surface callbacks; startPreview starts the camera only
     * while it is true.
     */
    private boolean	surfaceCreated;
    private boolean	torchOn;

    /**
     * Longest time openCamera waits on cameraIdle for a pending release before it goes on anyway.
     */
    private long closeTimeoutMs = 5000L;
    /**
     * How long a caller off the background thread waits on the latch for OpenCameraTask to finish.
     */
    private long openTimeoutMs = 1500L;
    private long pollIntervalMs = 100L;
    private long shortDelayMs = 50L;
    private long focusDelayMs = 500L;
    /**
     * Time budget for one decode; if FrameWaiter waits this long, it calls
     * BarcodeLicense.release().
     */
    private long waitTimeMs = 500L;

    private Object syncLock = new Object();
    private long lastOpenDurationMs = 0L;

    /**
     * Kept for creating the PreviewView and for looking up the window manager when computing
     * orientation.
     */
    private Context appCtx;
    private boolean synchronous;

    private CameraFacing facing;
    private FocusMode focusMode;
    private Resolution resolution;

    private boolean usesSurfaceTexture;
    private SurfaceTexture surfaceTexture;
    private SurfaceHolder surfaceHolder;
    private Handler layoutHandler;
    private Handler focusHandler;
    private Handler backgroundHandler;
    private Handler decodeHandler;
    private Handler timeOutHandler;
    private HandlerThread backgroundThread;
    private HandlerThread decodeThread;
    private HandlerThread timeOutThread;
    private CameraDevice device;
    private SaveMode saveMode;


    /**
     * Created lazily by getInstance; checkInstance throws whenever this is null.
     */
    private static CameraController instance;

    /**
     * Keeps the context from the first call; later calls return the same object and ignore their
     * argument.
     */
    public static CameraController getInstance(Context context) {
        if (instance == null)
            instance = new CameraController(context);
        return instance;
    }

    /**
     * Sets defaults (back camera, 640x480, normal focus, no torch) and starts the background,
     * decode and timeout threads before the device exists, so every handler is ready for the first
     * open.
     */
    private CameraController(Context context) {
        appCtx = context;

        synchronous = false;
        resolution = Resolution.Resolution_640x480;
        cameraIdle = new ConditionVariable(true);
        facing = CameraFacing.BackFacing;
        previewOn = false;
        previewStarted = false;
        torchOn = false;
        focusMode = FocusMode.Focus_Normal;

        usesSurfaceTexture = false;
        surfaceTexture = new SurfaceTexture(10);
        mainHandler = new Handler(Looper.getMainLooper());
        layoutHandler = new Handler(Looper.getMainLooper());
        // The no-argument Handler binds to the calling thread's Looper, so the constructor must
        // run on a thread that has one, or it throws.
        focusHandler = new Handler();

        startBackgroundThread();
        startTimeOutThread();

        device = new Camera1Device();
        saveMode = SaveMode.NOTSAVE;
    }

    /**
     * Posts a delayed RestartFocusTask on focusHandler after focusDelayMs.
     */
    public void waitForFrame() {
        checkInstance();

        device.scheduleFrameWait();
    }

    /**
     * Guard used by every public entry point; it throws IllegalStateException once the shared
     * instance is null.
     */
    private void checkInstance() {
        if (instance == null) {
            Logger.debug("DL", "Shared object has already been closed!");
            throw new IllegalStateException("Shared object has already been closed!");
        }
    }

    /**
     * Operations the controller forwards to the camera backend; Camera1Device is the only
     * implementation created here.
     */
    private interface CameraDevice {
        void setTorch(boolean flashMode);
        void startPreview();
        View getPreview();
        void releaseCamera(boolean b);
        void scheduleFrameWait();
        boolean setCameraFacing(CameraFacing cameraFacing);
        boolean openCamera();
        void stopPreview(boolean b);
        void startDecoding();
        void stopDecoding();
    }

    private Handler mainHandler;

    /**
     * If the background thread was never started, the task is logged and dropped rather than run.
     */
    private void postToBackground(Runnable task) {
        if (backgroundHandler != null) {
            Logger.debug("DL", "this.mCameraBackgroundHandler.post(runnable):" + task);
            backgroundHandler.post(task);
        } else
            Logger.debug("DL", "mCameraBackgroundHandler is null!");
    }

    /**
     * Called from surfaceCreated: it starts the preview only if one was requested and is not
     * already running.
     */
    private void startPreviewIfReady() {
        Logger.debug("DL", "this.cameraPreviewOn:" + previewOn + " this.mPreviewStarted:" + previewStarted);
        if (previewOn && !previewStarted)
            startCameraPreview();
    }

    /**
     * Maps each Resolution constant to its pixel size; the values are only targets, and
     * setDecoderResolution picks the closest size the camera supports.
     */
    private Dimensions toDimensions(Resolution resolution) {
        switch (resolution) {
            case Resolution_1920x1080:
                return new Dimensions(1920, 1080);
            case Resolution_1280x720:
                return new Dimensions(1280, 720);
            case Resolution_640x480:
                return new Dimensions(640, 480);
            case Resolution_352x288:
                return new Dimensions(352,288);
            case Resolution_1208x800 :
                return new Dimensions(1208,800);
            case Resolution_1280x800:
                return new Dimensions(1280,800);
            case Resolution_4160x3120:
                return new Dimensions(4160,3120);
        }
        // Reached only for a value with no case, giving 0x0.
        Logger.debug("DL", "Unknown value for resolution:" + resolution);
        return new Dimensions(0, 0);
    }

    public interface CameraListener {
    }

    /**
     * Immutable width and height pair; equals compares both fields, so 640x480 equals another
     * 640x480.
     */
    public static class Dimensions {
        public final int width;
        public final int height;

        public Dimensions(int w, int h) {
            width = w;
            height = h;
        }

        public boolean equals(Object object) {
            boolean same = false;
            if (object != null && object instanceof Dimensions) {
                Dimensions dim = (Dimensions) object;
                same = ((width == dim.width) && (height == dim.height));
            }
            return same;
        }

        public String toString() {
            return (width + "x" + height);
        }
    }

    public enum CameraFacing {
        BackFacing,
        FrontFacing;
    }

    public enum FocusMode {
        Focus_Normal,
        Focus_Fix_Normal,
        Focus_Far,
        Focus_Fix_Far;
    }

    public enum Resolution {
        Resolution_1920x1080,
        Resolution_1280x720,
        Resolution_640x480,
        Resolution_1208x800,
        Resolution_1280x800,
        Resolution_4160x3120,
        Resolution_352x288
    }
    /**
     * Order matters: decoding stops first so no new frames are queued, then the preview stops,
     * then the camera is released using the controller's synchronous setting.
     */
    public void closeCamera () {
        Logger.debug("DL", "closeCamera()");
        checkInstance();
        stopDecoding();
        stopCameraPreview();
        device.releaseCamera(synchronous);
    }

    public View getCameraPreview() {
        Logger.debug("DL", "getCameraPreview()");
        checkInstance();
        return device.getPreview();
    }

    public void setCallback (CameraListener cb) {
        Logger.debug("DL", "setCallback(" + cb + ")");
        checkInstance();
        callback = cb;
    }

    public boolean setCameraFacing(CameraFacing value) {
        checkInstance();
        return device.setCameraFacing(value);
    }

    /**
     * Idempotent: a second call only logs. The decode thread is created only on the branch that
     * creates the background thread.
     */
    public synchronized void startBackgroundThread() {
        Logger.debug("DL", "startBackgroundThread()");
        if (backgroundThread != null) {
            Logger.debug("DL", "Background thread already started!");
        } else {
            backgroundThread = new HandlerThread("CameraBackground", 10);
            backgroundThread.start();
            backgroundHandler = new Handler(backgroundThread.getLooper());
            Logger.debug("DL", "startDecodeBackgroundThread()");
            // Priority argument 10 is passed as given to both HandlerThreads.
            if (decodeThread == null) {
                decodeThread = new HandlerThread("DoDocodeBackground", 10);
                decodeThread.start();
                decodeHandler = new Handler(decodeThread.getLooper());
                } else {
                Logger.debug("DL", "The Decode thread already started!");
                }
        }
    }

    public void startCameraPreview() {
        Logger.debug("DL", "startCameraPreview()");
        checkInstance();
        device.startPreview();
    }

    public void startDecoding() {
        Logger.debug("DL", "startDecoding()");
        checkInstance();
        device.startDecoding();
    }

    /**
     * Idempotent; FrameWaiter tasks run on this thread so a decode can be timed without blocking
     * the decode thread.
     */
    public synchronized void startTimeOutThread() {
        if (timeOutThread != null) {
            Logger.debug("DL", "time out thread already started!");
        } else {
            timeOutThread = new HandlerThread("timeOutThread", 10);
            timeOutThread.start();
            timeOutHandler = new Handler(timeOutThread.getLooper());
        }
    }

    public void stopCameraPreview() {
        checkInstance();
        device.stopPreview(synchronous);
    }

    /**
     * Only clears the device's decoding flag; frames already posted to the decode thread still
     * run.
     */
    public synchronized void stopDecoding() {
        Logger.debug("DL", "stopDecoding()");
        checkInstance();
        device.stopDecoding();
    }

    /**
     * Stores the flag so startPreview can apply it again after a reopen, then applies it at once
     * if a camera is open.
     */
    public void setTorch(boolean torchOn) {
        checkInstance();
        this.torchOn = torchOn;
        device.setTorch(torchOn);
    }

     /**
      * Holds the opened Camera and its cached capabilities. It acts as the preview callback for
      * frames and as the owner of PreviewView. All open, release and preview operations on the
      * camera go through cameraLock.
      */
     public class Camera1Device implements Camera.PreviewCallback, CameraDevice {

        private Camera	camera;
        private boolean	ready;
        private int		cameraId;
        private PreviewView preview;
        private int frameCount = 0;
        /**
         * Guards the camera field and every call on it during open, release, stopping the preview
         * and focus changes.
         */
        private final Object cameraLock = new Object();
        /**
         * Handshake object between decodeFrame and FrameWaiter: decodeFrame sets done and notifies
         * under this lock.
         */
        private final Object decodeLock = new Object();
        private List<String> supportedFlashModes = null;
        private List<String> supportedFocusModes;

        /**
         * Passed to camera.autoFocus by startAutoFocus.
         */
        Camera.AutoFocusCallback autoFocusCallback = new AutoFocusListener(CameraController.this, this);

        private boolean autoFocusing = false;
        private boolean decoding = false;
        private volatile boolean previewStarting = false;

        private Camera1Device() {
            ready = true;
        }

        /**
         * Scans every camera id and returns true at the first whose facing matches; with no
         * cameras it returns false.
         */
        public boolean isFacingAvailable(CameraFacing camFacing) {
            int cameraCount = Camera.getNumberOfCameras();
            for (int i = 0; i < cameraCount; i++) {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK &&
                        camFacing == CameraFacing.BackFacing)
                    return true;
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT &&
                        camFacing == CameraFacing.FrontFacing)
                    return true;
            }
            return false;
        }

        /**
         * Opens the camera if needed. For Focus_Normal it tries continuous-picture, then auto,
         * then continuous-video, keeping the first one the camera lists and accepts. The
         * controller's focusMode changes only on success; other modes, or any exception such as a
         * missing mode list, give false.
         */
        public boolean setFocus(FocusMode focusMode) {
            Logger.debug("DL.Camera1", "setFocus("+ focusMode +")");
            if (!device.openCamera())
                return false;
            try {
                switch (focusMode) {
                    case Focus_Normal:
                        if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                            Logger.debug("DL.Camera1", "setFocusMode(FOCUS_MODE_CONTINUOUS_PICTURE)");
                            if (applyFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                                CameraController.this.focusMode = focusMode;
                                return true;
                            }
                        }
                        // Reached when continuous-picture is unsupported or could not be applied.
                        Logger.debug("DL.Camera1", "setFocusMode(FOCUS_MODE_AUTO)");
                        if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                            Logger.debug("DL.Camera1", "setFocusMode(FOCUS_MODE_AUTO)");
                            if (applyFocusMode(Camera.Parameters.FOCUS_MODE_AUTO)) {
                                CameraController.this.focusMode = focusMode;
                                return true;
                            }
                        }
                        if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                            Logger.debug("DL.Camera1", "setFocusMode(FOCUS_MODE_CONTINUOUS_VIDEO)");
                            if (applyFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                                CameraController.this.focusMode = focusMode;
                                return true;
                            }
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception localException) {
                Logger.debug("DL.Camera1", "setFocus(" + localException + ")");
            }

            return false;
        }

        /**
         * With no camera it just reopens the gate. A 1 ms block on a closed cameraIdle means
         * another release is under way, so the call does nothing. Otherwise it closes the gate,
         * which makes openCamera wait, and releases now or posts a StopFocusTask to the background
         * thread.
         */
        public void releaseCamera(boolean synchronous) {
            Logger.debug("DL.Camera1", "releaseCamera(synchronous " + synchronous + ")");
            if (camera == null) {
                Logger.debug("DL.Camera1", "releaseCamera(): camera already closed");
                cameraIdle.open();
            } else if (!cameraIdle.block(1L)) {
                Logger.debug("DL.Camera1", "releaseCamera(): releaseCamera() already pending");
            } else {
                cameraIdle.close();
                if (synchronous) {
                    releaseCameraSynchronous();
                } else {
                    postToBackground(new StopFocusTask(this));
                }
            }
        }

        /**
         * Returns null if the camera is null or its parameters cannot be read, so startAutoFocus
         * then skips focusing.
         */
        private String getFocusMode() {
            try {
                return camera.getParameters().getFocusMode();
            } catch (Exception localException) {
            }
            return null;
        }

        /**
         * Stops the preview first, then clears the preview callback before release so no frame
         * arrives for a released camera. cameraIdle ends open on both the null and the success
         * paths.
         */
        public void releaseCameraSynchronous() {
            Logger.debug("DL.Camera1", "releaseCameraSynchronous()");
            try {
                // Also clears the preview callback and resets the autofocus flags.
                stopCameraPreviewSynchronous();
                synchronized (cameraLock) {
                    if (camera == null) {
                        Logger.debug("DL.Camera1", "releaseCamera(): camera already closed");
                        cameraIdle.open();
                        return;
                    }
                    // Keeps openCamera waiting while release() runs; it reopens right after camera
                    // is nulled.
                    cameraIdle.close();
                    Logger.debug("DL.Camera1", "mCamera.setPreviewCallback(null)");
                    camera.setPreviewCallback(null);
                    Logger.debug("DL.Camera1", "mCamera.release()");
                    camera.release();
                    camera = null;
                    cameraIdle.open();
                }
            } catch (Exception e) {

                Logger.debug("DL.Camera1", "Error in releaseCameraSynchronous(): " + e);
            }

        }

        /**
         * focusHandler is bound to the thread that built the controller, so the task runs there
         * after focusDelayMs (500 ms by default).
         */
        public void scheduleFrameWait() {
            focusHandler.postDelayed(new RestartFocusTask(this), focusDelayMs);
        }

        /**
         * Switching facing means a full close and reopen: if a camera was open, it is stopped and
         * released synchronously. The cached mode lists are dropped, then the camera is reopened
         * with the new facing, and the preview restarts if it had been on.
         */
        public boolean setCameraFacing(CameraFacing facing) {
            if (!isFacingAvailable(facing))
                return false;
            // Same facing: nothing to reopen, so it reports success without touching the camera.
            if (CameraController.this.facing == facing) {
                CameraController.this.facing = facing;
                return true;
            }
            // Captured before stopPreview, which clears previewOn and previewStarted.
            boolean previewing = (previewOn) || (previewStarted);
            boolean open = camera != null;
            if (open) {
                stopPreview(true);
                releaseCamera(true);
            }
            // openCameraSynchronous reads this field to choose the camera id, so it must be set
            // before reopening.
            CameraController.this.facing = facing;
            supportedFocusModes = null;
            supportedFlashModes = null;
            // A camera that was closed stays closed; the new facing takes effect on the next open.
            if (open) {
                if (!openCamera())
                    return false;
                if (previewing)
                    startPreview();
            }
            return true;
        }

        /**
         * Marks the preview as wanted, then opens and configures the camera under cameraLock. The
         * camera starts only if the surface already exists; otherwise surfaceCreated later calls
         * back here through startPreviewIfReady. After starting, it applies the stored torch and
         * focus settings, since a reopened camera has lost them.
         */
        public void startPreview() {
            Logger.debug("DL.Camera1", "startCameraPreview()");
            // Set before any failure path, so a later surface creation still retries the start.
            previewOn = true;
            previewStarting = false;
            if (previewStarted) {
                Logger.debug("DL.Camera1", "startCameraPreview() preview already started");

            } else {
                try {

                    // Opening can block the caller for up to closeTimeoutMs plus openTimeoutMs.
                    if (!openCamera())
                        return;
                    synchronized (cameraLock) {
                        Logger.debug("DL.Camera1", "mHolder " + surfaceHolder);
                        Logger.debug("DL.Camera1", "mSurfaceCreated" + surfaceCreated);
                        // Without a created surface the display is not attached; the preview then
                        // starts only when surfaceCreated calls back.
                        if ((surfaceHolder != null) && (surfaceCreated)) {
                            Logger.debug("DL.Camera1", "mCamera.setPreviewDisplay(mHolder)");
                            camera.setPreviewDisplay(surfaceHolder);
                        }
                        int degrees = getCameraOrientation();
                        Logger.debug("DL.Camera1", "mCamera.setDisplayOrientation(" + degrees + ")");
                        // usesSurfaceTexture is false from the constructor, so this branch runs
                        // only if it is changed elsewhere.
                        if (usesSurfaceTexture)
                            camera.setPreviewTexture(surfaceTexture);
                        camera.setDisplayOrientation(degrees);
                        // Orientation and display are set either way, so a later start only needs
                        // this block.
                        if (surfaceCreated) {
                            Logger.debug("DL.Camera1", "mCamera.startPreview()");
                            camera.startPreview();
                            previewStarted = true;
                            applyTorch(torchOn);
                            setFocus(focusMode);
                        }
                    }
                } catch (Exception e) {
                    Logger.debug("DL.Camera1", "Exception: " + e);
                }
            }
        }

        public View getPreview() {
            if (preview == null)
                preview = new PreviewView(appCtx);
            return preview;
        }

        /**
         * Synchronized so two callers cannot open at once. It waits for any pending release,
         * returns at once if a camera is open, and otherwise opens on the background thread and
         * waits on a latch for the result.
         */
        public synchronized boolean openCamera() {
            // On timeout it logs and goes on, trying to open while the release may still be
            // running.
            if (!cameraIdle.block(closeTimeoutMs)) {
                Logger.debug("DL.Camera1", "openCamera():Timeout waiting camera to close!");
            }
            if (camera != null)
                return true;

            // Posting from the background thread would queue the task behind the current one, so
            // the latch wait would always time out; it opens directly instead.
            if (Thread.currentThread() == backgroundThread) {
                Logger.debug("DL.Camera1", "openCamera() called on background thread!");
                return openCameraSynchronous();
            }
            try {
                // One-element array lets OpenCameraTask hand its boolean result back to this
                // thread.
                boolean[] b = new boolean[1];
                CountDownLatch localCountDownLatch = new CountDownLatch(1);
                // 在后台线程异步打开相机
                postToBackground(new OpenCameraTask(this, b, localCountDownLatch));
                Logger.debug("DL.Camera1", "Waiting for camera to open...");
                // 等待相机打开完成，最多等待 openTimeoutMs 毫秒
                localCountDownLatch.await(openTimeoutMs, TimeUnit.MILLISECONDS);
                Logger.debug("DL.Camera1", "b[0]: " + b[0] + " this.mCamera:" + this.camera);
                // The await result is ignored. After a timeout b[0] is still false and this
                // returns false, even if the open finishes later and sets camera.
                if ((b[0]) && (camera != null))
                    return true;
            } catch (InterruptedException e) {
                Logger.debug("DL.Camera1", "Timeout waiting for camera to open");
            }
            return false;
        }

        /**
         * Tries each camera id whose facing matches the requested one. The first that opens is
         * kept and set up: its supported modes are cached, frames are routed here, and the stored
         * resolution is applied. An id whose open throws is skipped. Returns whether a camera
         * ended up open.
         */
        private boolean openCameraSynchronous() {
            Logger.debug("DL.Camera1", "openCameraSynchronous()");
            synchronized (cameraLock) {
                int count = Camera.getNumberOfCameras();
                for (int i = 0; i < count; i++) {
                    Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                    Camera.getCameraInfo(i, cameraInfo);
                    // Skips an id whose facing is back or front but not the requested one.
                    if (((cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) && (facing != CameraFacing.BackFacing))
                            || ((cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) && (facing != CameraFacing.FrontFacing))) {
                        continue;
                    }
                    Logger.debug("DL.Camera1", "mCamera = Camera.open(" + i + ")");
                    Logger.debug("camera", "===============" + i);
                    // A Camera.open that throws moves the loop on to the next id instead of
                    // failing.
                    try {
                        camera = Camera.open(i);
                        if (camera == null) {
                            Logger.debug("DL.Camera1", "Could not open camera!");
                            return false;
                        }
                        cameraId = i;
                        Camera.Parameters mParameters = camera.getParameters();
                        // Cached per open; setCameraFacing clears them, since another camera can
                        // list other modes.
                        supportedFlashModes = mParameters.getSupportedFlashModes();
                        supportedFocusModes = mParameters.getSupportedFocusModes();

                        Logger.debug("DL.Camera1", "mCamera.setPreviewCallBack(this)");
                        // Routes every preview frame to onPreviewFrame.
                        camera.setPreviewCallback(this);
                        setDecoderResolution(resolution);

                        // Posted to the main thread so PreviewView measures again against the
                        // newly chosen preview size.
                        layoutHandler.post(new LayoutTask(this));
                        break;

                    } catch (Exception e) {

                        Logger.debug("DL.Camera1", "Camera.open(): " + e);
                        continue;
                    }
                }
                return camera != null;
            }
        }

        /**
         * Clears previewOn first so a later surfaceCreated will not restart the preview. If
         * running, it turns the torch off, cancels autofocus, stops the preview, and always
         * releases the camera too, so stopping the preview closes it.
         */
        public void stopPreview(boolean synchronous) {
            Logger.debug("DL.Camera1", "stopCameraPreview(synchronous " + synchronous + ")");
            previewOn = false;
            if ((camera == null) || (!previewStarted)) {
                Logger.debug("DL.Camera1", "stopCameraPreview(): Preview is already stopped");
                return;
            }
            // Done while the camera is still open, since parameters cannot be set after release.
            applyTorch(false);
            previewStarted = false;
            camera.cancelAutoFocus();
            Logger.debug("DL.Camera1", "cancelled auto focus");

            try {
                if (synchronous)
                    stopCameraPreviewSynchronous();
                else
                    postToBackground(new CancelFocusTask(this));
            } catch (Exception e) {
                Logger.debug("DL.Camera1", "Error in stopCameraPreview(): " + e);
            }
            // Also reached when the posted stop has not run yet; releaseCamera then uses the same
            // synchronous choice.
            releaseCamera(synchronous);
        }

        /**
         * Safe to call with no camera; it returns without doing anything.
         */
        public void stopCameraPreviewSynchronous() {
            Logger.debug("DL.Camera1", "stopCameraPreviewSynchronous()");
            try {
                synchronized (cameraLock) {
                    if (camera == null) {
                        Logger.debug("DL.Camera1", "stopCameraPreviewSynchronous(): mCamera is null!");
                        return;
                    }
                    Logger.debug("DL.Camera1", "mCamera.setPreviewCallback(null)");
                    // Cleared before stopPreview so no further frames are delivered.
                    camera.setPreviewCallback(null);
                    Logger.debug("DL.Camera1", "mCamera.stopPreview()");
                    camera.stopPreview();
                    autoFocusing = false;
                    previewStarting = false;
                }
            } catch (Exception e) {
                Logger.debugWithError("DL.Camera1", "Error in stopCameraPreviewSynchronous():", e);
            }

        }

        public void startDecoding() {
            decoding = true;
        }

        public void stopDecoding() {
            decoding = false;
        }

        /**
         * Stores the resolution even with no camera, so the next open applies it. With a camera
         * open, it asks PreviewSizeFinder for the closest supported size and sets it as the
         * preview size.
         */
        public void setDecoderResolution(Resolution resolution) {
            Logger.debug("DL.Camera1", "setDecoderResolution(" + resolution + ")");
            // Written to the outer field, which openCameraSynchronous passes back in on each open.
            CameraController.this.resolution = resolution;
            if (camera != null)
                try {
                    Dimensions requestedDimensions = toDimensions(resolution);
                    Dimensions dimensions = PreviewSizeFinder.getClosestPreviewSize2(camera, requestedDimensions.width, requestedDimensions.height);
                    Camera.Parameters p = camera.getParameters();

                    Logger.debug("DL.Camera1", "p.setPreviewSize(" + requestedDimensions.width + ", " + requestedDimensions.height + ")");
                    p.setPreviewSize(dimensions.width, dimensions.height);
                    camera.setParameters(p);
                    // Kept in its own try, so a rejected picture size leaves the preview size
                    // already applied.
                    try {
                        p.setPictureSize(dimensions.width, dimensions.height);
                        camera.setParameters(p);
                    } catch (Exception e) {
                        Logger.debug("DL.Camera1", "Could not set picture size to match preview size: " + e);
                    }
                } catch (Exception e) {
                    Logger.debug("DL.Camera1", "setDecoderResolution(" + resolution + "):" + e);
                }
        }

        /**
         * Reads the current preview size for every frame, so decoding gets the right width and
         * height after a resolution change; the buffer is posted as is.
         */
        public void queueFrame(byte[] data) {
            if (!decoding)
                return;

            // Assumes camera is still set; onPreviewFrame catches anything this throws.
            Camera.Size size = camera.getParameters().getPreviewSize();

            decodeHandler.post(new DecodeTask(this, data, size.width, size.height));
        }

        /**
         * Runs on the decode thread. It starts a FrameWaiter on the timeout thread, decodes, then
         * marks the waiter done and wakes it. Afterwards it drops every frame still queued on the
         * decode thread, so frames that arrived during a slow decode are never decoded.
         */
        public void decodeFrame(final byte[] data, final int width, final int height) {

            // A new waiter per frame, so each decode gets its own done flag.
            FrameWaiter waiter = new FrameWaiter(decodeLock);
            if (CameraController.this.timeOutHandler != null)
                CameraController.this.timeOutHandler.post(waiter);

            long startTime = System.currentTimeMillis();
            BarcodeLicense.decodeBarcode(data, width, height);

            long endTime = System.currentTimeMillis();


            Logger.verbose("DL.doDecode", "It takes " + (endTime - startTime) + " ms to decode!");
            // Setting done under the lock covers both orders: a waiter that has not started yet
            // sees done and skips waiting.
            synchronized (decodeLock)
            {
                waiter.done = true;
                decodeLock.notify();
            }
            // Removes all pending decode tasks and any waiter not yet started.
            CameraController.this.decodeHandler.removeCallbacksAndMessages(null);
            if (CameraController.this.timeOutHandler != null)
                CameraController.this.timeOutHandler.removeCallbacksAndMessages(null);
        }

        /**
         * Frame callback from the camera; frames go on only while decoding is on.
         */
        public void onPreviewFrame(byte[] data, Camera camera) {
            // Ignores frames from a camera object other than the one currently held.
            if (this.camera != camera)
                return;
            if (decoding) {
                try {
                    queueFrame(data);
                } catch (Exception localException) {
                }
            }
            else {
                Logger.verbose("DL.Camera1", "Skipping startDecoding:" + decoding);
            }
        }

        // 等待解码完成，超过 waitTimeMs 仍未完成时调用 BarcodeLicense.release()
        public class FrameWaiter implements Runnable {

            private Object lock;
            private boolean done;

            public FrameWaiter(Object lock) {
                this.lock = lock;
            }

            /**
             * Example: waitTimeMs 500; a decode taking 800 ms lets wait return after about 500 ms,
             * passedTime is at least 500, and release() is called. A 100 ms decode notifies early,
             * passedTime is about 100, and nothing is released.
             */
            public void run() {
                long startTime = System.currentTimeMillis();
                try {
                    // If the decode already finished, it skips waiting, passedTime stays near
                    // zero, and release is not called.
                    synchronized (lock) {
                        if (!done)
                            lock.wait(waitTimeMs);
                    }
                } catch (InterruptedException e) {  }
                long passedTime = System.currentTimeMillis() - startTime;
                // Measured by wall time, so an interrupt or a late wake-up that still reaches
                // waitTimeMs also triggers release.
                if (passedTime >= waitTimeMs)
                    BarcodeLicense.release();
                if (timeOutHandler != null) {
                    timeOutHandler.removeCallbacksAndMessages(null);
                }
            }
        }

        /**
         * Carries one frame and its size from queueFrame to decodeFrame on the decode thread.
         */
        public class DecodeTask implements Runnable {
            private Camera1Device owner;
            private byte[] data;
            private int width;
            private int height;

            DecodeTask(Camera1Device owner, byte[] data, int width, int height) {
                this.owner = owner;
                this.data = data;
                this.width = width;
                this.height = height;
            }

            public void run() {
                Camera1Device.this.decodeFrame(this.data, this.width, this.height);
            }
        }

        /**
         * Runs openCameraSynchronous on the background thread, stores the result in the shared
         * array, then counts down the latch that openCamera awaits.
         */
        public class OpenCameraTask implements Runnable {
            private Camera1Device owner;
            private boolean[] results;
            private CountDownLatch latch;

            OpenCameraTask(Camera1Device owner, boolean[] results, CountDownLatch latch) {
                this.owner = owner;
                this.results = results;
                this.latch = latch;
            }

            public void run() {
                Logger.debug("DL.Camera1", "into run() method to open  Camera");
                long startTimestamp = System.currentTimeMillis();
                this.results[0] = openCameraSynchronous();
                Logger.debug("DL", "open camera cost " + (System.currentTimeMillis() - startTimestamp) + " ms");
                Logger.debug("DL", "this.b[0]: " + this.results[0] + " Camera1.this.mcamera:" + Camera1Device.this.camera);
                // Records how long the last background open took; the latch is released only after
                // this.
                lastOpenDurationMs = (System.currentTimeMillis() - startTimestamp);
                this.latch.countDown();
            }
        }

        /**
         * Sets torch or off flash mode only when a camera is open; a camera that rejects the mode
         * throws RuntimeException, which is logged and ignored.
         */
        public void applyTorch(boolean apply) {
            Logger.debug("DL.Camera1", "setTorch(" + apply + ")");
            if (camera != null)
                try {
                    Camera.Parameters parameters = camera.getParameters();
                    String flashMode;
                    if (apply) {
                        flashMode = Camera.Parameters.FLASH_MODE_TORCH;
                        Logger.verbose("DL.Camera1", "parameters.setFlashMode(FLASH_MODE_TORCH)");
                    } else {
                        flashMode = Camera.Parameters.FLASH_MODE_OFF;
                        Logger.verbose("DL.Camera1", "parameters.setFlashMode(FLASH_MODE_TORCH)");
                    }
                    parameters.setFlashMode(flashMode);
                    camera.setParameters(parameters);
                } catch (RuntimeException e) {
                    Logger.debug("DL.Camera1", "Could not set flash mode to " + apply + ":" + e);
                }
        }

        public void setTorch(boolean apply) {
            applyTorch(apply);
        }

        /**
         * Applies the mode under cameraLock and then tries to start autofocus; any exception,
         * including a null camera, gives false.
         */
        private boolean applyFocusMode(String focusMode) {
            try {
                synchronized (cameraLock) {
                    Camera.Parameters params = camera.getParameters();
                    params.setFocusMode(focusMode);
                    camera.setParameters(params);
                    startAutoFocus();

                    return true;
                }
            } catch (Exception localException) {
            }

            return false;
        }

        /**
         * Triggers a one-shot autofocus only when the camera is open, its current focus mode is
         * auto, and the preview is running; continuous modes skip it.
         */
        public void startAutoFocus() {
            Logger.debug("DL.Camera1", "startAutoFocus()" +
                    " mCamera=" + camera + " mFocusMode=" + focusMode + " mPreviewStarted=" + previewStarted);
            // Requires a started preview, so calls made during setup before startPreview are
            // skipped.
            if ((camera != null) && (Camera.Parameters.FOCUS_MODE_AUTO.equals(getFocusMode())) && (previewStarted))
                try {
                    Logger.debug("DL.Camera1", "mCamera.autoFocus(autoFocusCallBack)");
                    camera.autoFocus(autoFocusCallback);
                    autoFocusing = true;
                } catch (Exception e) {
                    Logger.debug("DL.Camera1", "mCamera.autoFocus(autoFocusCallback): " + e);
                }
            else
                Logger.debug("DL.Camera1", "Skipping mCamera.autoFocus(autoFocusCallback)");
        }

        /**
         * Combines display rotation with the sensor mounting angle to get the display orientation.
         * Example: back camera mounted at 90, display at 90 gives (90-90+360)%360 = 0. Front
         * camera mounted at 270, display at 0 gives 270, then (360-270)%360 = 90.
         */
        public int getCameraOrientation() {
            WindowManager windowManager = (WindowManager) appCtx.getSystemService("window");
            int rotation = windowManager.getDefaultDisplay().getRotation();
            int degrees = 0;
            switch (rotation) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
            }
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(this.cameraId, cameraInfo);
            int result;
            // The front camera is mirrored, so its angle is added and then inverted.
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (cameraInfo.orientation + degrees) % 360;
                result = (360 - result) % 360;
            } else {
                // Adding 360 keeps the result non-negative before the modulo.
                result = (cameraInfo.orientation - degrees + 360) % 360;
            }
            return result;
        }

        public View getCameraPreview() {
            if (preview == null)
                preview = new PreviewView(appCtx);
            Logger.debug("getCameraPreview","cameraPreview:" + preview.toString());
            return preview;
        }

        public void clearAutoFocusing() {
            this.autoFocusing = false;
        }

        // 在主线程请求预览重新布局
        public class LayoutTask implements Runnable {
            private Camera1Device owner;

            public LayoutTask(Camera1Device owner) {
                this.owner = owner;
            }

            @Override
            public void run() {
                this.owner.getCameraPreview().requestLayout();
            }
        }

        /**
         * Opens the camera if needed, so measuring the view can trigger an open; returns null if
         * it cannot open or read the size.
         */
        public Dimensions getPreviewSize()
        {
            if (!openCamera()) {
                return null;
            }
            try {
                Camera.Size size = camera.getParameters().getPreviewSize();

                return new Dimensions(size.width, size.height);
            } catch (Exception e) {

            }
            return null;
        }

        /**
         * Surface for the preview. It sizes itself to the camera's aspect ratio, and its surface
         * callbacks drive preview start and stop through the surfaceCreated flag.
         */
        public class PreviewView extends SurfaceView implements SurfaceHolder.Callback {

            private PreviewView(Context context) {
                super(context);
                // Stored in the outer field, which startPreview passes to setPreviewDisplay.
                surfaceHolder = getHolder();
                surfaceHolder.addCallback(this);
                surfaceHolder.setType(3);

                Logger.debug("DL.CameraPreview","CameraPreview()");
            }


            /**
             * Scales the view up until it covers the measured area while keeping the preview
             * aspect ratio, then shifts it to stay centred. Example: measured 1080x1920, preview
             * 640x480, orientation 90: 1080*640 < 1920*480, so width becomes 1920*480/640 = 1440,
             * height stays 1920, and translationX is (1080-1440)/2 = -180.
             */
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                int measuredWidth = getMeasuredWidth();
                int measuredHeight = getMeasuredHeight();
                int width = measuredWidth;
                int height = measuredHeight;

                Dimensions size = getPreviewSize();
                if (size != null) {
                    int previewWidth = size.width;
                    int previewHeight = size.height;
                    // At 0 or 180 degrees the preview width and height are swapped before the
                    // comparison.
                    int orientation = getCameraOrientation();
                    if ((orientation != 90) && (orientation != 270)) {
                        int tmpWidth = previewWidth;
                        previewWidth = previewHeight;
                        previewHeight = tmpWidth;
                    }
                    // 按预览宽高比放大并居中显示
                    if (width * previewWidth < height * previewHeight) {
                        width = height * previewHeight / previewWidth;
                    } else {
                        height = width * previewWidth / previewHeight;
                    }

                    Logger.debug("DL.Camera1","width:" + width + "  height:" + height);

                    setMeasuredDimension(width, height);
                    setTranslationX(((measuredWidth - width) / 2.0F));
                    setTranslationY(((measuredHeight - height) / 2.0F));
                }
            }

            /**
             * Chooses display orientation from screen rotation: 0 gives 90, 90 gives 0, 180 gives
             * 270, 270 gives 180. Surface width and height are set as the preview size, swapped
             * except at 270.
             */
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Logger.debug("DL.CameraPreview","surfaceChanged(" + width + ", " + height + ")");
                try {
                    if (camera != null)
                    {
                        Camera.Parameters parameters = camera.getParameters();
                        WindowManager windowManager = (WindowManager) appCtx.getSystemService("window");
                        Display localDisplay = windowManager.getDefaultDisplay();
                        if (localDisplay.getRotation() == Surface.ROTATION_0) {
                            parameters.setPreviewSize(height, width);
                            camera.setDisplayOrientation(90);
                        }
                        if (localDisplay.getRotation() == Surface.ROTATION_90) {
                            parameters.setPreviewSize(height, width);
                            camera.setDisplayOrientation(0);
                        }
                        if (localDisplay.getRotation() == Surface.ROTATION_180) {
                            parameters.setPreviewSize(height, width);
                            camera.setDisplayOrientation(270);
                        }
                        if (localDisplay.getRotation() == Surface.ROTATION_270) {
                            parameters.setPreviewSize(width, height);
                            camera.setDisplayOrientation(180);
                        }
                    }
                } catch (Exception e) {
                    Logger.debug("DL.SurfaceChangedException:" , e.toString());
                }
            }

            /**
             * The surface is now usable, so a preview requested earlier can start.
             */
            public void surfaceCreated(SurfaceHolder holder) {
                Logger.debug("DL.CameraPreview","surfaceCreated()");
                surfaceCreated = true;
                startPreviewIfReady();
            }

            /**
             * Clears the flag and stops the preview, which also releases the camera, using the
             * controller's synchronous setting.
             */
            public void surfaceDestroyed(SurfaceHolder holder) {
                Logger.debug("DL.CameraPreview","surfaceDestroyed");
                surfaceCreated = false;
                stopPreview(getOuter().synchronous);
            }
        }

        /**
         * Gives PreviewView access to the controller's synchronous flag.
         */
        CameraController getOuter()
        {
            return CameraController.this;
        }
    }
}
