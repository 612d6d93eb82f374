/*
 * Receives the outcome of a WebRTC camera switch started by CameraSwitchTask. On success it
 * records, on the UI thread, the current cameraName as previousCameraName and logs it. On failure
 * it reports Errors.VIDEO_SWITCH_CAMERA_ERROR as a warning that includes the device's camera
 * count.
 */
package sg.com.norreto.skylink.sdk.rtc;

import org.webrtc.CameraVideoCapturer;

final class CameraSwitchResultHandler implements CameraVideoCapturer.CameraSwitchHandler {
    final MediaManager mediaManager;

    CameraSwitchResultHandler(MediaManager mediaManager) {
        this.mediaManager = mediaManager;
    }

    public final void onCameraSwitchDone(final boolean isFrontFacing) {
        // Moves to the UI thread before touching mediaManager's camera fields, so these fields are
        // only read and written there.
        SkylinkConnection.runOnUiThread(new Runnable() {
            public final void run() {
                mediaManager.previousCameraName = mediaManager.cameraName;
                SkylinkLogger.logInfo(MediaManager.TAG, "Switched to new camera \"" + mediaManager.cameraName
                        + "\" (facing front = " + isFrontFacing + ").");
            }
        });
    }

    public final void onCameraSwitchError(String errorDescription) {
        MediaManager.skylinkConnection.notifyWarning(Errors.VIDEO_SWITCH_CAMERA_ERROR, "[ERROR:"
                + Errors.VIDEO_SWITCH_CAMERA_ERROR
                + "] Encountered error when switching camera, even though we have at least 2 cameras. Number of cameras on device: "
                + this.mediaManager.numberOfCameras + ". Description: " + errorDescription, MediaManager.TAG);
    }
}
