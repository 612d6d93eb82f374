package sg.com.norreto.skylink.sdk.rtc;

import org.webrtc.MediaSource;

/**
 * Turns local video capture off (mute) or on on the PC thread.
 */
final class MediaManager$11 implements Runnable {
    final boolean val$mute;
    final MediaManager mediaManager;

    MediaManager$11(MediaManager mediaManager, boolean mute) {
        this.mediaManager = mediaManager;
        this.val$mute = mute;
    }

    public final void run() {
        String str = "[SMS][toggleVideoSourcePCT]<";
        StringBuilder stringBuilder = new StringBuilder(str);
        stringBuilder.append(SkylinkConnection.getThreadName());
        stringBuilder.append("> ");
        String stringBuilder2 = stringBuilder.toString();
        // Must run on the PC thread; the log prefix goes into the check's message.
        SkylinkConnection.checkOnPcThread(stringBuilder2);
        if (this.mediaManager.videoSource == null) {
            String str2 = "Local Video Source is not available!";
            StringBuilder stringBuilder3 = new StringBuilder(stringBuilder2);
            stringBuilder3.append("Failed as ");
            stringBuilder3.append(str2);
            SkylinkLogger.logDebug(MediaManager.TAG, stringBuilder3.toString());
            MediaManager.skylinkConnection.notifyWarning(13, str2, MediaManager.TAG);
            return;
        }
        StringBuilder stringBuilder4 = new StringBuilder(stringBuilder2);
        stringBuilder4.append("Switching videoSource to ");
        StringBuilder stringBuilder5 = new StringBuilder(stringBuilder4.toString());
        // The branch follows the requested value, so the same request twice leaves capture as asked.
        if (this.val$mute) {
            stringBuilder5.append("OFF.");
            this.mediaManager.stopVideoSource();
        } else {
            stringBuilder5.append("ON.");
            MediaManager.startCapture(this.mediaManager);
        }
        SkylinkLogger.logDebug(MediaManager.TAG, stringBuilder5.toString());
        // The state is read after the start or stop call, so the log shows the result of the
        // switch.
        MediaSource.State state = this.mediaManager.videoSource.state();
        stringBuilder4 = new StringBuilder(stringBuilder2);
        stringBuilder4.append("VideoSource state: ");
        stringBuilder4.append(state);
        stringBuilder4.append(" | videoSourceStarted: ");
        stringBuilder4.append(MediaManager.videoSourceStarted);
        stringBuilder4.append(" | expected state: ");
        stringBuilder4.append(!this.val$mute);
        stringBuilder4.append(".");
        SkylinkLogger.logDebug(MediaManager.TAG, stringBuilder4.toString());
    }
}
