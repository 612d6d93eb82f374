package sg.com.norreto.skylink.sdk.rtc;

import org.webrtc.CameraVideoCapturer;

/**
 * Switches camera through the given handler, but only when the device has at least two cameras and
 * a capturer exists.
 */
final class CameraSwitchTask implements Runnable {
    final CameraVideoCapturer.CameraSwitchHandler handler;
    final MediaManager mediaManager;

    CameraSwitchTask(MediaManager mediaManager, CameraVideoCapturer.CameraSwitchHandler cameraSwitchHandler) {
        this.mediaManager = mediaManager;
        this.handler = cameraSwitchHandler;
    }

    public final void run() {
        String logPrefix = "[SMS][switchCamera]<" + SkylinkConnection.getThreadName() + "> ";
        SkylinkLogger.logDebug(MediaManager.TAG, logPrefix + "Starting... ");
        // Switching is impossible with fewer than two cameras or no capturer yet. For example,
        // numberOfCameras 1 gives warning 13 and no switch.
        if (this.mediaManager.numberOfCameras < 2 || this.mediaManager.videoCapturer == null) {
            String detail = " Failed to switch camera as we have less than 2 cameras (no. of cameras on device: "
                    + this.mediaManager.numberOfCameras + "), or if we have not obtained local video.";
            // The user warning holds the error-13 text plus the camera count. The debug log holds
            // only the detail.
            String warning = "[ERROR:" + Errors.VIDEO_SWITCH_CAMERA_ERROR + "] "
                    + Errors.getErrorString(Errors.VIDEO_SWITCH_CAMERA_ERROR) + detail;
            SkylinkLogger.logDebug(MediaManager.TAG, logPrefix + detail);
            MediaManager.skylinkConnection.notifyWarning(Errors.VIDEO_SWITCH_CAMERA_ERROR, warning, MediaManager.TAG);
            return;
        }
        // The cast requires videoCapturer to be a CameraVideoCapturer. The outcome arrives through
        // handler.
        SkylinkLogger.logDebug(MediaManager.TAG, logPrefix + "Switching camera.");
        ((CameraVideoCapturer) this.mediaManager.videoCapturer).switchCamera(this.handler);
    }
}
