/*
 * Handles camera events from the WebRTC capturer for local video. On opening, it records the
 * camera in MediaManager and picks a front or non-front info code. It checks that the capturer and
 * source exist, then creates or reuses the video track on the PC thread. Last, on the UI thread
 * and under the shared NamedLock, it builds the local video view and hands it to the user's
 * listener. A failed step ends this chain with a VIDEO_CAMERA_ERROR warning. On closing, it
 * compares the previous and current camera names and the resolution-change flag to decide whether
 * camera state is reset, restored or kept, and whether capture stops or restarts.
 */
package sg.com.norreto.skylink.sdk.rtc;

import java.util.List;

import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.RendererCommon;

final class LocalCameraEventsHandler implements CameraVideoCapturer.CameraEventsHandler {
    /**
     * Holds VIDEO_CAMERA_ERROR from the start, and reportError sets it to that value again.
     */
    int errorCode = Errors.VIDEO_CAMERA_ERROR;
    /**
     * Set on each onCameraOpening and read later by LocalVideoViewTask, so the view is sent with
     * the code of the latest opening.
     */
    int infoCode;
    final NamedLock lock;
    final MediaManager mediaManager;

    // Creates the local video view on the UI thread and hands it to the user.
    class LocalVideoViewTask implements Runnable {
        final String cameraName;
        final String formatsInfo;

        LocalVideoViewTask(String cameraName, String formatsInfo) {
            this.cameraName = cameraName;
            this.formatsInfo = formatsInfo;
        }

        public final void run() {
            String logPrefix = "[SMS][camOpen]<" + SkylinkConnection.getThreadName() + "> ";
            Utils.lockWaiting(lock);
            synchronized (lock) {
                Utils.lockAcquired(lock);
                // If a disconnect began while this task waited in the UI queue or on the lock, no
                // view is made.
                if (MediaManager.skylinkConnection.isDisconnecting()) {
                    return;
                }
                SkylinkLogger.logDebug(MediaManager.TAG, logPrefix + "Local VideoView: Creating...");
                // Uses the track that the PC-thread step created or reused, and passes the same
                // lock on to createVideoView.
                mediaManager.localVideoView = mediaManager.createVideoView(mediaManager.videoTrack, RendererCommon.ScalingType.SCALE_ASPECT_FIT, MediaManager.skylinkConnection.getPeerId(), lock);
                if (mediaManager.localVideoView == null) {
                    reportError(logPrefix, "Local VideoView could not be created!");
                    return;
                }
                SkylinkLogger.logDebug(MediaManager.TAG, logPrefix + "Local VideoView: Created.");
                // The camera name is recorded only once a view exists.
                MediaManager.setLocalCameraName(mediaManager, this.cameraName);
                SkylinkLogger.logDebug(MediaManager.TAG, logPrefix + "Local VideoView: Sending to user...");
                MediaManager.sendLocalVideoView(mediaManager.videoViewListener, infoCode, this.formatsInfo, mediaManager.localVideoView);
                SkylinkLogger.logDebug(MediaManager.TAG, logPrefix + "Local VideoView: Sent to user.");
            }
            Utils.lockReleased(lock);
        }
    }

    LocalCameraEventsHandler(MediaManager mediaManager, NamedLock namedLock) {
        this.mediaManager = mediaManager;
        this.lock = namedLock;
    }

    /**
     * The current name moves to previousCameraName before it is replaced. This lets onCameraClosed
     * tell a switch to another camera (names differ) from a reopening of the same one.
     */
    public final void onCameraOpening(final String cameraName) {
        mediaManager.previousCameraName = mediaManager.cameraName;
        mediaManager.cameraName = cameraName;
        mediaManager.videoDevice = MediaManager.getVideoDevice(mediaManager, cameraName);
        MediaManager.videoSourceStarted = true;
        // The video config is derived from the device just looked up for this camera name.
        mediaManager.videoConfig = mediaManager.getVideoConfig(mediaManager.videoDevice);
        MediaManager.updateCameraState(mediaManager);
        String logPrefix = "[SMS][camOpen]<" + SkylinkConnection.getThreadName() + "> ";
        CameraEnumerator enumerator = mediaManager.getCameraEnumerator();
        // MediaManager state has already been updated at this point, so a failure here leaves the
        // new camera recorded but no view.
        if (enumerator == null) {
            reportError(logPrefix, "CameraEnumerator could not be obtained!");
            return;
        }
        if (enumerator.isFrontFacing(cameraName)) {
            this.infoCode = Info.CAM_SWITCH_FRONT;
        } else {
            this.infoCode = Info.CAM_SWITCH_NON_FRONT;
        }
        List supportedFormats = enumerator.getSupportedFormats(cameraName);
        // The info string and supported formats are sent to the user along with the view.
        final String formatsInfo = Info.getInfoString(this.infoCode) + "\r\n" + "This camera, \"" + cameraName
                + "\" opened and has following formats: " + supportedFormats.toString() + ".\r\n";
        SkylinkLogger.logDebug(MediaManager.TAG, logPrefix + formatsInfo);
        // Both capturer and source must already have been created by the capturer-creation step
        // before the track can be built from them.
        if (mediaManager.videoCapturer == null) {
            reportError(logPrefix, "Local VideoCapturer was not created!");
            return;
        }
        SkylinkLogger.logDebug(MediaManager.TAG, logPrefix + "Local VideoCapturer: Created.\r\n");
        if (mediaManager.videoSource == null) {
            reportError(logPrefix, "Local VideoSource was not created!");
            return;
        }
        SkylinkLogger.logDebug(MediaManager.TAG, logPrefix + "Local VideoSource: Created.\r\n");
        // Track creation moves to the PC thread, and view creation then moves on to the UI thread.
        SkylinkConnection.runOnPcThread(new Runnable() {
            public final void run() {
                // Stays true only when an existing track is reused. It is set to false when a new
                // track is created here, and this picks the log line.
                boolean trackExists = true;
                String logPrefix = "[SMS][camOpen]<" + SkylinkConnection.getThreadName() + "> ";
                if (mediaManager.videoTrack == null) {
                    MediaManager.createVideoTrack(mediaManager);
                    if (MediaManager.isVideoTrackCreated(mediaManager)) {
                        SkylinkLogger.logDebug(MediaManager.TAG, logPrefix + "Local VideoTrack: Created.\r\n");
                        trackExists = false;
                    } else {
                        reportError(logPrefix, "Local VideoTrack could not be created!");
                        return;
                    }
                }
                if (trackExists) {
                    SkylinkLogger.logDebug(MediaManager.TAG, logPrefix + "Local VideoTrack: Using existing track. TrackId: "
                            + mediaManager.videoTrackId + ".");
                }
                // The camera name and formats text of this opening go with the task, so the view
                // reports them even if another opening happens meanwhile.
                SkylinkConnection.runOnUiThread(new LocalVideoViewTask(cameraName, formatsInfo));
            }
        });
    }

    /**
     * Logs the reason and sends it to the user as a warning through notifyWarning.
     */
    private void reportError(String logPrefix, String reason) {
        this.errorCode = Errors.VIDEO_CAMERA_ERROR;
        String warning = reason + " Camera(s) exist and was started on device, but due to this error, video call with this camera will not be possible!";
        SkylinkLogger.logError(MediaManager.TAG, warning);
        MediaManager.skylinkConnection.notifyWarning(this.errorCode, warning, MediaManager.TAG);
        SkylinkLogger.logDebug(MediaManager.TAG, logPrefix + "Failed to get local VideoView! " + warning
                + " Warned user on error via LifeCycleListener.onWarning.");
    }

    public final void onCameraError(String error) {
        String warning = "[ERROR]: [SMS][camErr]<" + SkylinkConnection.getThreadName()
                + "> Camera encountered error in opening! Video call will not be possible with this Camera! Error: "
                + error + ".";
        // The warning goes directly to the LifeCycleListener with the same code that reportError
        // uses, and no camera state is changed.
        MediaManager.skylinkConnection.getLifeCycleListener().onWarning(Errors.VIDEO_CAMERA_ERROR, warning);
        SkylinkLogger.logError(MediaManager.TAG, warning);
    }

    public final void onCameraDisconnected() {
        SkylinkLogger.logDebug(MediaManager.TAG, "[SMS][camDiscon]<" + SkylinkConnection.getThreadName()
                + "> Current camera (" + mediaManager.cameraName + ") has disconnected.");
        // Only the current name is cleared. For example, with previousCameraName "A", a later
        // onCameraClosed compares "A" with null, treats this as a different camera, and keeps
        // state unless resolution is changing.
        mediaManager.cameraName = null;
    }

    public final void onCameraFreezed(String error) {
        SkylinkLogger.logDebug(MediaManager.TAG, "[DEBUG]: [SMS][camFroze]<" + SkylinkConnection.getThreadName()
                + "> Error: " + error + ".");
    }

    public final void onFirstFrameAvailable() {
    }

    public final void onCameraClosed() {
        String logPrefix = "[SMS][camClose]<" + SkylinkConnection.getThreadName() + "> ";
        SkylinkLogger.logDebug(MediaManager.TAG, logPrefix + "Camera closed with following stats:\nvideoSourceStarted: \""
                + MediaManager.videoSourceStarted + "\",currentVideoDevice: \"" + mediaManager.videoDevice
                + "\",Current cameraName: \"" + mediaManager.cameraName
                + "\",Previous cameraName: \"" + mediaManager.previousCameraName + "\".");
        // Example of a switch from camera "1" to "0": opening "0" set previous to "1" and current
        // to "0". When "1" then closes, sameCamera is false, so without a resolution change the
        // closed name is "1" and the state of "0" is kept.
        boolean sameCamera = mediaManager.previousCameraName == null || mediaManager.previousCameraName.equals(mediaManager.cameraName);
        // The flag is read once here, before any restore, and later picks the log branch.
        boolean changingResolution = mediaManager.isChangingResolution;
        String closedCameraName = mediaManager.cameraName;
        boolean resetState = true;
        if (!sameCamera) {
            if (mediaManager.isChangingResolution) {
                closedCameraName = mediaManager.cameraName;
            } else {
                closedCameraName = mediaManager.previousCameraName;
                resetState = false;
            }
        }
        if (resetState) {
            // During a resolution change the saved camera state is restored rather than cleared,
            // since the camera is expected to open again.
            if (mediaManager.isChangingResolution) {
                MediaManager.restoreCameraState(mediaManager);
            } else {
                MediaManager.videoSourceStarted = false;
                mediaManager.videoDevice = null;
                mediaManager.previousCameraName = null;
                mediaManager.cameraName = null;
                mediaManager.videoConfig = null;
                MediaManager.updateCameraState(mediaManager);
            }
        }
        String log = logPrefix + "Closed camera \"" + closedCameraName + "\" ";
        if (mediaManager.cameraName == null) {
            log += "and no camera is currently opened, ";
        }
        // Checks run in order: disconnecting first, then an explicit stop, then a resolution
        // change, then an unexpected close.
        if (MediaManager.skylinkConnection.isDisconnecting()) {
            SkylinkLogger.logDebug(MediaManager.TAG, log + "due to disconnecting from room.");
        } else if (mediaManager.stopRequested) {
            // An explicit stop finishes the capture shutdown. If checkCameraStatus fails, the
            // method returns before the resolution getters are called.
            MediaManager.stopCapturing(mediaManager);
            if (MediaManager.skylinkConnection.isDisconnecting() || MediaManager.skylinkConnection.isDisconnected()) {
                SkylinkLogger.logDebug(MediaManager.TAG, log + "due to disconnecting from room.");
            } else {
                SkylinkLogger.logDebug(MediaManager.TAG, log + "due to call to stop/toggle VideoSource.");
            }
            if (!MediaManager.checkCameraStatus(logPrefix, null)) {
                return;
            }
            MediaManager.skylinkConnection.getInputVideoResolution();
            MediaManager.skylinkConnection.getSentVideoResolution(null);
        } else if (changingResolution) {
            SkylinkLogger.logDebug(MediaManager.TAG, log + "due to changing video resolution. Usually, a camera will open again soon.");
        } else if (!(MediaManager.skylinkConnection.isDisconnecting() || MediaManager.skylinkConnection.isDisconnected())) {
            SkylinkLogger.logDebug(MediaManager.TAG, log + "but camera was not asked to shut down by Skylink! Trying to startVideoSource again...");
            mediaManager.startVideoSource(true);
        } else {
            SkylinkLogger.logDebug(MediaManager.TAG, log + "due to disconnecting from room.");
        }
    }
}
