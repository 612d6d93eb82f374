/*
 * Switches the local video track on or off to match a mute request that
 * MediaManager.muteLocalVideo posts on the PC thread, then tells the Peers through MuteSignaler.
 */
package sg.com.norreto.skylink.sdk.rtc;

final class LocalVideoMuteTask implements Runnable {
    final boolean mute;
    final MediaManager mediaManager;

    LocalVideoMuteTask(MediaManager mediaManager, boolean mute) {
        this.mediaManager = mediaManager;
        this.mute = mute;
    }

    public final void run() {
        // Proceeds only when the track differs from the request (enabled equal to mute, e.g. an
        // enabled track asked to mute), so a repeated request sends no second signal.
        if (!MediaManager.getSendConfig().hasVideoSend() || this.mediaManager.videoTrack == null || this.mediaManager.videoTrack.enabled() != this.mute) {
            return;
        }
        this.mediaManager.videoTrack.setEnabled(!this.mute);
        // A failed signal is only logged; the track stays toggled.
        try {
            SkylinkConnectionService service = MediaManager.skylinkConnection.connectionService;
            if (service != null) {
                MuteSignaler.sendVideoMute(this.mute, service);
            }
        } catch (SkylinkException e) {
            String log = "[ERROR:25] Unable to inform Peer(s) that we toggled video mute status!";
            SkylinkLogger.logError(MediaManager.TAG, log);
            SkylinkLogger.logDebug(MediaManager.TAG, log + " Reason: " + e.getMessage());
        }
    }
}
