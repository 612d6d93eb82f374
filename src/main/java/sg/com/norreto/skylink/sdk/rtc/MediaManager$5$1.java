package sg.com.norreto.skylink.sdk.rtc;

import org.webrtc.CameraEnumerator;

/**
 * On the PC thread, builds the camera capturer, then its video source, then starts capture.
 * Opening results come back later through the camera events handler.
 */
final class MediaManager$5$1 implements Runnable {
    final MediaManager$5 this$1;

    MediaManager$5$1(MediaManager$5 outer) {
        this.this$1 = outer;
    }

    public final void run() {
        String str = "[SMS][createCamCap]<";
        StringBuilder stringBuilder = new StringBuilder(str);
        stringBuilder.append(SkylinkConnection.getThreadName());
        stringBuilder.append("> ");
        String stringBuilder2 = stringBuilder.toString();
        SkylinkConnection.checkOnPcThread(stringBuilder2);
        CameraEnumerator enumerator = this.this$1.mediaManager.getCameraEnumerator();
        // Without an enumerator nothing is created and no warning is raised, only a debug log.
        if (enumerator == null) {
            StringBuilder stringBuilder3 = new StringBuilder("");
            stringBuilder3.append("Local cameraVideoCapturer could not be created as we could not get CameraEnumerator!");
            SkylinkLogger.logDebug(MediaManager.TAG, stringBuilder3.toString());
            return;
        }
        stringBuilder = new StringBuilder(String.valueOf(stringBuilder2));
        stringBuilder.append("Local cameraVideoCapturer: Android Permission for InfoCode: ");
        stringBuilder.append(1001);
        stringBuilder.append(" was GRANTED. Local video can now be started...");
        SkylinkLogger.logDebug(MediaManager.TAG, stringBuilder.toString());
        stringBuilder = new StringBuilder(String.valueOf(stringBuilder2));
        stringBuilder.append("Local cameraVideoCapturer: Creating...");
        SkylinkLogger.logDebug(MediaManager.TAG, stringBuilder.toString());
        // The events handler is given the same lock this setup was started with.
        this.this$1.mediaManager.videoCapturer = enumerator.createCapturer(this.this$1.val$cameraName, MediaManager.createCameraEventsHandler(this.this$1.mediaManager, this.this$1.val$lock));
        // A null capturer stops here with warning 50. No source is built and capture is not
        // started.
        if (this.this$1.mediaManager.videoCapturer == null) {
            MediaManager.skylinkConnection.notifyWarning(50, "[SMS][createCamCap] Local cameraVideoCapturer: Could not be created! Local video cannot be started!", MediaManager.TAG);
            return;
        }
        stringBuilder = new StringBuilder(String.valueOf(stringBuilder2));
        stringBuilder.append("Local cameraVideoCapturer: Created.");
        SkylinkLogger.logDebug(MediaManager.TAG, stringBuilder.toString());
        stringBuilder = new StringBuilder(String.valueOf(stringBuilder2));
        stringBuilder.append("Local VideoSource: Creating...");
        SkylinkLogger.logDebug(MediaManager.TAG, stringBuilder.toString());
        // The source is built from the capturer, so the capturer must exist first and capture
        // starts only afterwards.
        this.this$1.mediaManager.videoSource = this.this$1.mediaManager.pcFactoryManager.getPcFactory().createVideoSource(this.this$1.mediaManager.videoCapturer);
        stringBuilder = new StringBuilder(String.valueOf(stringBuilder2));
        stringBuilder.append("Local VideoSource: Created.");
        SkylinkLogger.logDebug(MediaManager.TAG, stringBuilder.toString());
        MediaManager.startCapture(this.this$1.mediaManager);
        StringBuilder stringBuilder4 = new StringBuilder(String.valueOf(stringBuilder2));
        stringBuilder4.append("Local cameraVideoCapturer: Started capture.");
        SkylinkLogger.logDebug(MediaManager.TAG, stringBuilder4.toString());
    }
}
