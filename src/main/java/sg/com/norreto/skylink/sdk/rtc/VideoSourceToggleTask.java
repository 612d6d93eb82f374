/*
 * Runnable that stops local video capture when built with mute true and starts it when false. run
 * builds a log prefix with the current thread name, checks it is on the PC thread, then calls
 * stopVideoSource or the static MediaManager.startCapture and logs the source state afterwards.
 */
package sg.com.norreto.skylink.sdk.rtc;

import org.webrtc.MediaSource;

/**
 * Turns local video capture off (mute) or on on the PC thread.
 */
final class VideoSourceToggleTask implements Runnable {
    final boolean mute;
    final MediaManager mediaManager;

    VideoSourceToggleTask(MediaManager mediaManager, boolean mute) {
        this.mediaManager = mediaManager;
        this.mute = mute;
    }

    public final void run() {
        String logPrefix = "[SMS][toggleVideoSourcePCT]<" + SkylinkConnection.getThreadName() + "> ";
        SkylinkConnection.checkOnPcThread(logPrefix);
        // The early return is needed because the state read after toggling dereferences
        // videoSource. The caller learns of this failure only through the warning.
        if (this.mediaManager.videoSource == null) {
            String reason = "Local Video Source is not available!";
            SkylinkLogger.logDebug(MediaManager.TAG, logPrefix + "Failed as " + reason);
            MediaManager.skylinkConnection.notifyWarning(Errors.VIDEO_SWITCH_CAMERA_ERROR, reason, MediaManager.TAG);
            return;
        }
        String log = logPrefix + "Switching videoSource to ";
        // The branch follows the requested value, so the same request twice leaves capture as asked.
        if (this.mute) {
            log += "OFF.";
            this.mediaManager.stopVideoSource();
        } else {
            log += "ON.";
            MediaManager.startCapture(this.mediaManager);
        }
        SkylinkLogger.logDebug(MediaManager.TAG, log);
        // Read after the toggle. The expected value logged is the inverse of mute: for example,
        // mute false prints true.
        MediaSource.State state = this.mediaManager.videoSource.state();
        SkylinkLogger.logDebug(MediaManager.TAG, logPrefix + "VideoSource state: " + state
                + " | videoSourceStarted: " + MediaManager.videoSourceStarted
                + " | expected state: " + !this.mute + ".");
    }
}
