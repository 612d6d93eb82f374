/*
 * Mutes or unmutes the local audio track, then tells Peers of the new state through MuteSignaler
 * when a connection service exists.
 */
package sg.com.norreto.skylink.sdk.rtc;

final class LocalAudioMuteTask implements Runnable {
    final boolean mute;
    final MediaManager mediaManager;

    LocalAudioMuteTask(MediaManager mediaManager, boolean mute) {
        this.mediaManager = mediaManager;
        this.mute = mute;
    }

    public final void run() {
        // The task goes on only if audio is sent, a track exists, and enabled() equals mute. That
        // last test means the track is not yet in the wanted state, as when muting an enabled
        // track.
        if (!MediaManager.getSendConfig().hasAudioSend() || this.mediaManager.audioTrack == null || this.mediaManager.audioTrack.enabled() != this.mute) {
            return;
        }
        this.mediaManager.audioTrack.setEnabled(!this.mute);
        try {
            SkylinkConnectionService service = MediaManager.skylinkConnection.connectionService;
            if (service != null) {
                MuteSignaler.sendAudioMute(this.mute, service);
            }
        } catch (SkylinkException e) {
            // A send failure is only logged, and the local toggle stays in effect.
            String log = "[ERROR:24] Unable to inform Peer(s) that we toggled Audio mute status!";
            SkylinkLogger.logError(MediaManager.TAG, log);
            SkylinkLogger.logDebug(MediaManager.TAG, log + " Reason: " + e.getMessage());
        }
    }
}
