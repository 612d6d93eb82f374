package sg.com.norreto.skylink.sdk.rtc;

import org.webrtc.CameraVideoCapturer;

/**
 * Callbacks for a camera switch. Success only updates bookkeeping, and failure becomes a warning.
 */
final class MediaManager$14 implements CameraVideoCapturer.CameraSwitchHandler {
    final MediaManager mediaManager;

    MediaManager$14(MediaManager mediaManager) {
        this.mediaManager = mediaManager;
    }

    public final void onCameraSwitchDone(final boolean isFrontFacing) {
        // Name bookkeeping is posted to the UI thread instead of being done on the calling thread.
        SkylinkConnection.runOnUiThread(new Runnable() {
            public final void run() {
                // After this, previousCameraName equals cameraName, which onCameraClosed treats as
                // the same camera.
                mediaManager.previousCameraName = mediaManager.cameraName;
                StringBuilder stringBuilder = new StringBuilder("Switched to new camera \"");
                stringBuilder.append(mediaManager.cameraName);
                stringBuilder.append("\" (facing front = ");
                stringBuilder.append(isFrontFacing);
                stringBuilder.append(").");
                SkylinkLogger.logInfo(MediaManager.TAG, stringBuilder.toString());
            }
        });
    }

    /**
     * Failure is not thrown. It is raised as warning 13 with the device's camera count.
     */
    public final void onCameraSwitchError(String str) {
        StringBuilder stringBuilder = new StringBuilder("[ERROR:");
        stringBuilder.append(13);
        stringBuilder.append("] Encountered error when switching camera, even though we have at least 2 cameras. Number of cameras on device: ");
        stringBuilder.append(this.mediaManager.numberOfCameras);
        stringBuilder.append(". Description: ");
        stringBuilder.append(str);
        MediaManager.skylinkConnection.notifyWarning(13, stringBuilder.toString(), MediaManager.TAG);
    }
}
