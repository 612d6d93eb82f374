/*
 * Once camera permission is granted, this task creates the camera capturer and the video source
 * and starts capture. It uses the camera name and lock of the granting task and checks that it is
 * running on the PC thread. A missing CameraEnumerator is only logged, while a capturer that
 * cannot be created raises a VIDEO_CAMERA_ERROR warning to the user.
 */
package sg.com.norreto.skylink.sdk.rtc;

import org.webrtc.CameraEnumerator;

final class LocalVideoCapturerCreateTask implements Runnable {
    final VideoPermissionGrantedTask grantedTask;

    LocalVideoCapturerCreateTask(VideoPermissionGrantedTask outer) {
        this.grantedTask = outer;
    }

    public final void run() {
        String logPrefix = "[SMS][createCamCap]<" + SkylinkConnection.getThreadName() + "> ";
        SkylinkConnection.checkOnPcThread(logPrefix);
        MediaManager mediaManager = this.grantedTask.mediaManager;
        CameraEnumerator enumerator = mediaManager.getCameraEnumerator();
        if (enumerator == null) {
            SkylinkLogger.logDebug(MediaManager.TAG, "Local cameraVideoCapturer could not be created as we could not get CameraEnumerator!");
            return;
        }
        SkylinkLogger.logDebug(MediaManager.TAG, logPrefix + "Local cameraVideoCapturer: Android Permission for InfoCode: "
                + Info.PERM_VIDEO_CAM + " was GRANTED. Local video can now be started...");
        SkylinkLogger.logDebug(MediaManager.TAG, logPrefix + "Local cameraVideoCapturer: Creating...");
        // The capturer gets an events handler built from this MediaManager and the granting task's
        // lock, so its camera events work on the same MediaManager and lock.
        mediaManager.videoCapturer = enumerator.createCapturer(this.grantedTask.cameraName, MediaManager.createCameraEventsHandler(mediaManager, this.grantedTask.lock));
        if (mediaManager.videoCapturer == null) {
            MediaManager.skylinkConnection.notifyWarning(Errors.VIDEO_CAMERA_ERROR, "[SMS][createCamCap] Local cameraVideoCapturer: Could not be created! Local video cannot be started!", MediaManager.TAG);
            return;
        }
        SkylinkLogger.logDebug(MediaManager.TAG, logPrefix + "Local cameraVideoCapturer: Created.");
        SkylinkLogger.logDebug(MediaManager.TAG, logPrefix + "Local VideoSource: Creating...");
        // The source wraps the capturer, so it can only be made after the null check above.
        mediaManager.videoSource = mediaManager.pcFactoryManager.getPcFactory().createVideoSource(mediaManager.videoCapturer);
        SkylinkLogger.logDebug(MediaManager.TAG, logPrefix + "Local VideoSource: Created.");
        // Capture starts only after both videoCapturer and videoSource are stored, because the
        // camera-open handling in LocalCameraEventsHandler reports an error if either is null.
        MediaManager.startCapture(mediaManager);
        SkylinkLogger.logDebug(MediaManager.TAG, logPrefix + "Local cameraVideoCapturer: Started capture.");
    }
}
