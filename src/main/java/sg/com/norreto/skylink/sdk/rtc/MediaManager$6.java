package sg.com.norreto.skylink.sdk.rtc;

import java.util.List;

import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.RendererCommon;

/**
 * Events handler for local camera capture. It tracks the current and previous camera names, builds
 * the local track and view when a camera opens, and on close decides whether to reset state,
 * restore it or restart capture.
 */
final class MediaManager$6 implements CameraVideoCapturer.CameraEventsHandler {
    /**
     * Starts at 50, and reportError sets it to 50 again before each use.
     */
    int errorCode = 50;
    /**
     * Set on every opening (4 front-facing, 5 otherwise) and read later by LocalVideoViewTask, so
     * the task sees the most recent opening's value.
     */
    int infoCode;
    final NamedLock val$lock;
    final MediaManager mediaManager;

    // Creates the local video view on the UI thread and hands it to the user.
    class LocalVideoViewTask implements Runnable {
        final String val$cameraName;
        final String val$formatsInfo;

        LocalVideoViewTask(String cameraName, String formatsInfo) {
            this.val$cameraName = cameraName;
            this.val$formatsInfo = formatsInfo;
        }

        public final void run() {
            String str = "[SMS][camOpen]<";
            StringBuilder stringBuilder = new StringBuilder(str);
            stringBuilder.append(SkylinkConnection.getThreadName());
            stringBuilder.append("> ");
            String str2 = "Local VideoView: Created.";
            String str3 = "Local VideoView: Sending to user...";
            String stringBuilder2 = stringBuilder.toString();
            // The lock helpers bracket the synchronized block so waiting, acquiring and releasing
            // can be traced.
            Utils.lockWaiting(MediaManager$6.this.val$lock);
            synchronized (MediaManager$6.this.val$lock) {
                Utils.lockAcquired(MediaManager$6.this.val$lock);
                // Once disconnecting has begun, no view is created or sent.
                if (MediaManager.skylinkConnection.isDisconnecting()) {
                    return;
                }
                StringBuilder stringBuilder3 = new StringBuilder(stringBuilder2);
                stringBuilder3.append("Local VideoView: Creating...");
                SkylinkLogger.logDebug(MediaManager.TAG, stringBuilder3.toString());
                // The local view is keyed by this client's own peer id and uses the current
                // videoTrack, which the PC-thread step has already set.
                mediaManager.localVideoView = mediaManager.createVideoView(mediaManager.videoTrack, RendererCommon.ScalingType.SCALE_ASPECT_FIT, MediaManager.skylinkConnection.getPeerId(), MediaManager$6.this.val$lock);
                if (mediaManager.localVideoView == null) {
                    MediaManager$6.this.reportError(stringBuilder2, "Local VideoView could not be created!");
                    return;
                }
                stringBuilder3 = new StringBuilder(stringBuilder2);
                stringBuilder3.append(str2);
                SkylinkLogger.logDebug(MediaManager.TAG, stringBuilder3.toString());
                // The camera name is recorded only after the view exists, so a failed view leaves
                // it unchanged.
                MediaManager.setLocalCameraName(mediaManager, this.val$cameraName);
                stringBuilder3 = new StringBuilder(stringBuilder2);
                stringBuilder3.append(str3);
                SkylinkLogger.logDebug(MediaManager.TAG, stringBuilder3.toString());
                // infoCode is read from the outer handler at this moment, not captured when the
                // task was built.
                MediaManager.sendLocalVideoView(mediaManager.videoViewListener, MediaManager$6.this.infoCode, this.val$formatsInfo, mediaManager.localVideoView);
                stringBuilder3 = new StringBuilder(stringBuilder2);
                stringBuilder3.append("Local VideoView: Sent to user.");
                SkylinkLogger.logDebug(MediaManager.TAG, stringBuilder3.toString());
            }
            Utils.lockReleased(MediaManager$6.this.val$lock);
        }
    }

    MediaManager$6(MediaManager mediaManager, NamedLock namedLock) {
        this.mediaManager = mediaManager;
        this.val$lock = namedLock;
    }

    /**
     * Records the newly opening camera, then checks enumerator, capturer and source. It then
     * creates or reuses the track on the PC thread and hands the view work to the UI thread.
     */
    public final void onCameraOpening(final String cameraName) {
        int code;
        // The old name must be saved before it is overwritten. onCameraClosed compares the two to
        // tell a camera change from a reopen.
        mediaManager.previousCameraName = mediaManager.cameraName;
        mediaManager.cameraName = cameraName;
        mediaManager.videoDevice = MediaManager.getVideoDevice(mediaManager, cameraName);
        // State is updated before any of the checks below, so even a failed open leaves
        // videoSourceStarted true and the new camera name stored.
        MediaManager.videoSourceStarted = true;
        mediaManager.videoConfig = mediaManager.getVideoConfig(mediaManager.videoDevice);
        MediaManager.updateCameraState(mediaManager);
        String str2 = "[SMS][camOpen]<";
        StringBuilder stringBuilder = new StringBuilder(str2);
        stringBuilder.append(SkylinkConnection.getThreadName());
        stringBuilder.append("> ");
        String stringBuilder2 = stringBuilder.toString();
        String[] messages = new String[]{""};
        boolean[] flags = new boolean[]{true};
        CameraEnumerator enumerator = mediaManager.getCameraEnumerator();
        if (enumerator == null) {
            reportError(stringBuilder2, "CameraEnumerator could not be obtained!");
            return;
        }
        // Front-facing gives info code 4, anything else 5. Its text heads the formats message sent
        // with the view.
        if (enumerator.isFrontFacing(cameraName)) {
            code = 4;
        } else {
            code = 5;
        }
        this.infoCode = code;
        // formatsInfo example: the info text, CRLF, then This camera, "<name>" opened and has
        // following formats: [..]. followed by CRLF.
        stringBuilder = new StringBuilder(String.valueOf(Info.getInfoString(this.infoCode)));
        stringBuilder.append("\r\n");
        String stringBuilder3 = stringBuilder.toString();
        List supportedFormats = enumerator.getSupportedFormats(cameraName);
        stringBuilder = new StringBuilder(String.valueOf(stringBuilder3));
        stringBuilder.append("This camera, \"");
        stringBuilder.append(cameraName);
        stringBuilder.append("\" opened and has following formats: ");
        stringBuilder.append(supportedFormats.toString());
        stringBuilder.append(".\r\n");
        stringBuilder3 = stringBuilder.toString();
        StringBuilder stringBuilder4 = new StringBuilder(String.valueOf(stringBuilder2));
        stringBuilder4.append(stringBuilder3);
        SkylinkLogger.logDebug(MediaManager.TAG, stringBuilder4.toString());
        // The capturer and source checks come after the formats log, so the formats are logged
        // even when one of them is missing.
        if (mediaManager.videoCapturer == null) {
            reportError(stringBuilder2, "Local VideoCapturer was not created!");
            return;
        }
        stringBuilder4 = new StringBuilder(String.valueOf(stringBuilder2));
        stringBuilder4.append("Local VideoCapturer: Created.\r\n");
        SkylinkLogger.logDebug(MediaManager.TAG, stringBuilder4.toString());
        if (mediaManager.videoSource == null) {
            reportError(stringBuilder2, "Local VideoSource was not created!");
            return;
        }
        stringBuilder4 = new StringBuilder(String.valueOf(stringBuilder2));
        stringBuilder4.append("Local VideoSource: Created.\r\n");
        SkylinkLogger.logDebug(MediaManager.TAG, stringBuilder4.toString());
        final String formatsInfo = stringBuilder3;
        // The track is created on the PC thread before the UI task is queued, so videoTrack is set
        // when the view is built.
        SkylinkConnection.runOnPcThread(new Runnable() {
            public final void run() {
                boolean trackExists = true;
                String str = "[SMS][camOpen]<";
                StringBuilder stringBuilder = new StringBuilder(str);
                stringBuilder.append(SkylinkConnection.getThreadName());
                stringBuilder.append("> ");
                String stringBuilder2 = stringBuilder.toString();
                // An existing track is reused. A new one is created only when none exists, and
                // failure ends the open with warning 50.
                if (mediaManager.videoTrack == null) {
                    MediaManager.createVideoTrack(mediaManager);
                    if (MediaManager.isVideoTrackCreated(mediaManager)) {
                        stringBuilder = new StringBuilder(stringBuilder2);
                        stringBuilder.append("Local VideoTrack: Created.\r\n");
                        SkylinkLogger.logDebug(MediaManager.TAG, stringBuilder.toString());
                        // false here only means the track was just created. It suppresses the
                        // reuse log below.
                        trackExists = false;
                    } else {
                        MediaManager$6.this.reportError(stringBuilder2, "Local VideoTrack could not be created!");
                        return;
                    }
                }
                if (trackExists) {
                    StringBuilder stringBuilder3 = new StringBuilder(stringBuilder2);
                    stringBuilder3.append("Local VideoTrack: Using existing track. TrackId: ");
                    stringBuilder3.append(mediaManager.videoTrackId);
                    stringBuilder3.append(".");
                    SkylinkLogger.logDebug(MediaManager.TAG, stringBuilder3.toString());
                }
                SkylinkConnection.runOnUiThread(new LocalVideoViewTask(cameraName, formatsInfo));
            }
        });
    }

    /**
     * Reports a failed open as warning 50 through notifyWarning and logs it. Callers return right
     * after, so no view is sent.
     */
    private void reportError(String str, String str2) {
        this.errorCode = 50;
        StringBuilder stringBuilder = new StringBuilder(String.valueOf(str2));
        stringBuilder.append(" Camera(s) exist and was started on device, but due to this error, video call with this camera will not be possible!");
        String stringBuilder2 = stringBuilder.toString();
        SkylinkLogger.logError(MediaManager.TAG, stringBuilder2);
        MediaManager.skylinkConnection.notifyWarning(this.errorCode, stringBuilder2, MediaManager.TAG);
        StringBuilder stringBuilder3 = new StringBuilder(str);
        stringBuilder3.append("Failed to get local VideoView! ");
        stringBuilder3.append(stringBuilder2);
        stringBuilder3.append(" Warned user on error via LifeCycleListener.onWarning.");
        SkylinkLogger.logDebug(MediaManager.TAG, stringBuilder3.toString());
    }

    /**
     * Camera errors go straight to the lifecycle listener as warning 50. No camera state is
     * changed.
     */
    public final void onCameraError(String str) {
        StringBuilder stringBuilder = new StringBuilder("[SMS][camErr]<");
        stringBuilder.append(SkylinkConnection.getThreadName());
        stringBuilder.append("> Camera encountered error in opening! ");
        stringBuilder = new StringBuilder(String.valueOf(stringBuilder.toString()));
        stringBuilder.append("Video call will not be possible with this Camera! ");
        stringBuilder.append("Error: ");
        stringBuilder.append(str);
        stringBuilder.append(".");
        StringBuilder stringBuilder2 = new StringBuilder("[ERROR]: ");
        stringBuilder2.append(stringBuilder.toString());
        str = stringBuilder2.toString();
        MediaManager.skylinkConnection.getLifeCycleListener().onWarning(50, str);
        SkylinkLogger.logError(MediaManager.TAG, str);
    }

    /**
     * Only cameraName is cleared. With a non-null previousCameraName, a later close then counts as
     * a camera change, since previous.equals(null) is false.
     */
    public final void onCameraDisconnected() {
        StringBuilder stringBuilder = new StringBuilder("[SMS][camDiscon]<");
        stringBuilder.append(SkylinkConnection.getThreadName());
        stringBuilder.append("> Current camera (");
        stringBuilder.append(mediaManager.cameraName);
        stringBuilder.append(") has disconnected.");
        SkylinkLogger.logDebug(MediaManager.TAG, stringBuilder.toString());
        mediaManager.cameraName = null;
    }

    public final void onCameraFreezed(String str) {
        StringBuilder stringBuilder = new StringBuilder("[SMS][camFroze]<");
        stringBuilder.append(SkylinkConnection.getThreadName());
        stringBuilder.append("> Error: ");
        stringBuilder.append(str);
        stringBuilder.append(".");
        StringBuilder stringBuilder2 = new StringBuilder("[DEBUG]: ");
        stringBuilder2.append(stringBuilder.toString());
        SkylinkLogger.logDebug(MediaManager.TAG, stringBuilder2.toString());
    }

    /**
     * First frames trigger nothing here.
     */
    public final void onFirstFrameAvailable() {
    }

    /**
     * Chooses the camera state after a close, then decides why the camera closed and whether
     * capture must restart.
     */
    public final void onCameraClosed() {
        String str = "[SMS][camClose]<";
        StringBuilder stringBuilder = new StringBuilder(str);
        stringBuilder.append(SkylinkConnection.getThreadName());
        stringBuilder.append("> ");
        str = stringBuilder.toString();
        StringBuilder stringBuilder2 = new StringBuilder(str);
        stringBuilder2.append("Camera closed with following stats:\nvideoSourceStarted: \"");
        stringBuilder2.append(MediaManager.videoSourceStarted);
        stringBuilder2.append("\",currentVideoDevice: \"");
        stringBuilder2.append(mediaManager.videoDevice);
        stringBuilder2.append("\",Current cameraName: \"");
        stringBuilder2.append(mediaManager.cameraName);
        stringBuilder2.append("\",Previous cameraName: \"");
        stringBuilder2.append(mediaManager.previousCameraName);
        stringBuilder2.append("\".");
        SkylinkLogger.logDebug(MediaManager.TAG, stringBuilder2.toString());
        // Same camera when no previous name exists or the names match. For example, previous "A"
        // and current "A" is the same; previous "A" and current "B" is not.
        boolean sameCamera = mediaManager.previousCameraName == null || mediaManager.previousCameraName.equals(mediaManager.cameraName);
        // Taken before restoreCameraState runs; the reason branches below use this copy.
        boolean changingResolution = mediaManager.isChangingResolution;
        String str2 = mediaManager.cameraName;
        boolean resetState = true;
        // A camera change outside a resolution change keeps all state for the new camera. The log
        // then names the previous camera as the one closed.
        if (!sameCamera) {
            if (mediaManager.isChangingResolution) {
                str2 = mediaManager.cameraName;
            } else {
                str2 = mediaManager.previousCameraName;
                resetState = false;
            }
        }
        // Same camera, or a resolution change: a resolution change restores the saved camera
        // state, otherwise every camera field is cleared.
        if (resetState) {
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
        StringBuilder stringBuilder3 = new StringBuilder(str);
        stringBuilder3.append("Closed camera \"");
        stringBuilder3.append(str2);
        stringBuilder3.append("\" ");
        str2 = stringBuilder3.toString();
        // cameraName is null here after a full reset, or after onCameraDisconnected cleared it.
        if (mediaManager.cameraName == null) {
            str2 = new StringBuilder(String.valueOf(str2)).append("and no camera is currently opened, ").toString();
        }
        // Reasons are checked in order: disconnecting, explicit stop, resolution change. An
        // unrequested close while still connected restarts the video source.
        if (MediaManager.skylinkConnection.isDisconnecting()) {
            StringBuilder stringBuilder4 = new StringBuilder(String.valueOf(str2));
            stringBuilder4.append("due to disconnecting from room.");
            SkylinkLogger.logDebug(MediaManager.TAG, stringBuilder4.toString());
        } else if (mediaManager.stopRequested) {
            MediaManager.stopCapturing(mediaManager);
            if (MediaManager.skylinkConnection.isDisconnecting() || MediaManager.skylinkConnection.isDisconnected()) {
                StringBuilder stringBuilder4 = new StringBuilder(String.valueOf(str2));
                stringBuilder4.append("due to disconnecting from room.");
                SkylinkLogger.logDebug(MediaManager.TAG, stringBuilder4.toString());
            } else {
                StringBuilder stringBuilder5 = new StringBuilder(String.valueOf(str2));
                stringBuilder5.append("due to call to stop/toggle VideoSource.");
                SkylinkLogger.logDebug(MediaManager.TAG, stringBuilder5.toString());
            }
            // If the camera status check fails, the resolution queries are skipped.
            if (!MediaManager.checkCameraStatus(str, null)) {
                return;
            }
            MediaManager.skylinkConnection.getInputVideoResolution();
            MediaManager.skylinkConnection.getSentVideoResolution(null);
        } else if (changingResolution) {
            StringBuilder stringBuilder6 = new StringBuilder(String.valueOf(str2));
            stringBuilder6.append("due to changing video resolution. Usually, a camera will open again soon.");
            SkylinkLogger.logDebug(MediaManager.TAG, stringBuilder6.toString());
        } else if (!(MediaManager.skylinkConnection.isDisconnecting() || MediaManager.skylinkConnection.isDisconnected())) {
            StringBuilder stringBuilder7 = new StringBuilder(String.valueOf(str2));
            stringBuilder7.append("but camera was not asked to shut down by Skylink! Trying to startVideoSource again...");
            SkylinkLogger.logDebug(MediaManager.TAG, stringBuilder7.toString());
            // Reached only when the close was not requested, no resolution change is under way,
            // and the connection is neither disconnecting nor disconnected.
            mediaManager.startVideoSource(true);
        } else {
            StringBuilder stringBuilder8 = new StringBuilder(String.valueOf(str2));
            stringBuilder8.append("due to disconnecting from room.");
            SkylinkLogger.logDebug(MediaManager.TAG, stringBuilder8.toString());
        }
    }
}
