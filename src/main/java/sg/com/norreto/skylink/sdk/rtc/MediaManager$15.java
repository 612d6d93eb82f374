package sg.com.norreto.skylink.sdk.rtc;

import org.webrtc.CameraVideoCapturer;

/**
 * Switches camera through the given handler, but only when the device has at least two cameras and
 * a capturer exists.
 */
final class MediaManager$15 implements Runnable {
    final CameraVideoCapturer.CameraSwitchHandler val$handler;
    final MediaManager mediaManager;

    MediaManager$15(MediaManager mediaManager, CameraVideoCapturer.CameraSwitchHandler cameraSwitchHandler) {
        this.mediaManager = mediaManager;
        this.val$handler = cameraSwitchHandler;
    }

    public final void run() {
        String str = "[SMS][switchCamera]<";
        StringBuilder stringBuilder = new StringBuilder(str);
        stringBuilder.append(SkylinkConnection.getThreadName());
        stringBuilder.append("> ");
        String stringBuilder2 = stringBuilder.toString();
        StringBuilder stringBuilder3 = new StringBuilder(stringBuilder2);
        stringBuilder3.append("Starting... ");
        SkylinkLogger.logDebug(MediaManager.TAG, stringBuilder3.toString());
        // i becomes 1 when switching is impossible. For example, numberOfCameras 1, or no capturer
        // yet, gives warning 13 and no switch.
        int i = 0;
        if (this.mediaManager.numberOfCameras < 2 || this.mediaManager.videoCapturer == null) {
            i = 1;
        }
        if (i != 0) {
            String str2 = " Failed to switch camera as we have less than 2 cameras (no. of cameras on device: ";
            String str3 = "] ";
            StringBuilder stringBuilder4 = new StringBuilder(str2);
            stringBuilder4.append(this.mediaManager.numberOfCameras);
            stringBuilder4.append("), or if we have not obtained local video.");
            str2 = stringBuilder4.toString();
            stringBuilder3 = new StringBuilder("[ERROR:13");
            stringBuilder3.append(str3);
            // The user warning holds the error-13 text plus the camera count. The debug log holds
            // only the detail.
            stringBuilder3.append(Errors.getErrorString(13));
            stringBuilder3.append(str2);
            str3 = stringBuilder3.toString();
            StringBuilder stringBuilder5 = new StringBuilder(stringBuilder2);
            stringBuilder5.append(str2);
            SkylinkLogger.logDebug(MediaManager.TAG, stringBuilder5.toString());
            MediaManager.skylinkConnection.notifyWarning(13, str3, MediaManager.TAG);
            return;
        }
        stringBuilder = new StringBuilder(stringBuilder2);
        stringBuilder.append("Switching camera.");
        // The cast requires videoCapturer to be a CameraVideoCapturer. The outcome arrives through
        // val$handler.
        SkylinkLogger.logDebug(MediaManager.TAG, stringBuilder.toString());
        ((CameraVideoCapturer) this.mediaManager.videoCapturer).switchCamera(this.val$handler);
    }
}
